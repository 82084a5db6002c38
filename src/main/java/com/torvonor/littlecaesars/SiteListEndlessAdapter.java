/*
 * Wraps SiteListAdapter in an EndlessAdapter that shows a spinning loading row and requests the
 * next page of branches from the location listener, for search or the full list. cacheInBackground
 * only sends the request and advances the page; the data returns through the locationUpdate
 * broadcast, whose receiver rebinds the wrapped adapter and calls onDataReady. The receiver is
 * registered in the constructor, and onFinish must be called to unregister it.
 */
package com.torvonor.littlecaesars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class SiteListEndlessAdapter extends EndlessAdapter {

    private RotateAnimation rotate = null;
    public static final int NUM_LOADING_IMAGES = 11;
    private boolean mSearchMode;
    private ImageView mLoadingImView;

    private int mCurPage = 1;
    private int mLoadingImCtr = 1;

    private TorvoNorApplicationClass appState;

    public SiteListEndlessAdapter(Context context, boolean searchMode, ExtendedListView listView) {
        super(context, new SiteListAdapter(context, searchMode, listView), R.layout.list_loading);
        appState = (TorvoNorApplicationClass) context
                .getApplicationContext();
        mSearchMode = searchMode;
        setRunInBackground(false);
        context.registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.locationUpdate"));
        rotate = UtilFunctions.getLoadingAnimation();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable; taps are handled by the buttons inside each card.
        return false;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        UtilFunctions.logIfDebug("SiteListEndlessAdapter", "getPendingView. ");
        View v = super.getPendingView(parent);
        // This id makes SiteListAdapter inflate a new card instead of reusing the loading row.
        v.setId(SiteListAdapter.PENDING_ITEM_ID);
        mLoadingImView = (ImageView) v.findViewById(R.id.loadingIm);
        mLoadingImView.startAnimation(rotate);
        return v;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        UtilFunctions.logIfDebug("SiteListEndlessAdapter", "cacheInBackground. "
                + "mCurPage = " + mCurPage);
        if (mSearchMode) {
            appState.locListener.searchLocation(null, mCurPage, 0);
        } else {
            appState.locListener.getSitesList(mCurPage);
        }
        // Pages start at 1 and advance once per request; returning true keeps the loading row for
        // more pages.
        mCurPage++;
        return (true);
    }

    @Override
    protected void appendCachedData() {
        ((SiteListAdapter) getWrappedAdapter()).notifyDataSetChanged();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            UtilFunctions.logIfDebug("SiteListEndlessAdapter", "refreshing data. ");
            ((SiteListAdapter) getWrappedAdapter()).refreshSites();
            onDataReady();
        }
    };

    public void onFinish() {
        getContext().unregisterReceiver(mReceiver);
    }
}

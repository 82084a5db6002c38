/*
 * Supplies pager pages, one per TokenInfo, from a list chosen at construction using shared app
 * state. A QR punch-card branch shows only the locked punch card. A user with status gets status
 * pages, and selecting a page moves the dots and the icon flipper. Other users get the join token.
 * Because getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every page.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RewardsPagerAdapter extends PagerAdapter {
    private Context mContext;
    private TorvoNorApplicationClass appState;
    private LayoutInflater mInflater;
    private BranchInfo mBrInfo;
    private StatusIconFlipper mFlipper;
    private ArrayList<TokenInfo> mTokenInfoList;
    private boolean mHasPunchCard;

    public RewardsPagerAdapter(Context context, BranchInfo brInfo, final DotsLayout dots, final ViewPager pager, final StatusIconFlipper flipper) {
        mContext = context;
        appState = (TorvoNorApplicationClass) mContext.getApplicationContext();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBrInfo = brInfo;
        mFlipper = flipper;
        // This needs a non-empty punch card list and a punch method of exactly "qr". A null punch
        // method throws here.
        mHasPunchCard = (!appState.instorePunchCardList.isEmpty() && mBrInfo.getPunchMethod().equals("qr"));
        mTokenInfoList = new ArrayList<TokenInfo>();
        if (mHasPunchCard) {
            dots.setVisibility(View.GONE);
            mTokenInfoList.add(appState.getLockedPunchCard());
        } else if (appState.hasStatus) {
            // Silver users see their status token and then gold. Gold users see only gold, and the
            // flipper loses its child at index 1. Any other status adds only platinum. Platinum
            // comes last when present, so silver with all three tokens gives three pages.
            if (mBrInfo.getUserStatus().equals("silver")) {
                if (appState.statusTokenInfo != null) mTokenInfoList.add(appState.statusTokenInfo);
                if (appState.goldTokenInfo != null) mTokenInfoList.add(appState.goldTokenInfo);
            } else if (mBrInfo.getUserStatus().equals("gold")) {
                if (appState.goldTokenInfo != null) mTokenInfoList.add(appState.goldTokenInfo);
                mFlipper.removeViewAt(1);
            }
            if (appState.platinumTokenInfo != null) mTokenInfoList.add(appState.platinumTokenInfo);
            UtilFunctions.logIfDebug("instore", "num tokens: " + mTokenInfoList.size() + " status = " + mBrInfo.getUserStatus());
            // The list is complete at this point, so getCount gives the dots the real page count.
            dots.init(getCount(), Color.WHITE, true);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                  @Override
                  public void onPageScrollStateChanged(int n) {
                  }
                  @Override
                  public void onPageScrolled(int n, float f, int i) {
                  }
                  @Override
                  public void onPageSelected(int pos) {
                      // The same page index picks both the highlighted dot and the flipper child.
                      dots.setColoredIdx(pos);
                      mFlipper.fadeToIdx(pos);
                  }
            });
        } else {
            dots.setVisibility(View.GONE);
            if (appState.joinTokenInfo != null) mTokenInfoList.add(appState.joinTokenInfo);
        }
    }

    public void refreshPunchCardDisplay() {
        if (mHasPunchCard) {
            // A new list is built, and getLockedPunchCard is queried again on every refresh.
            mTokenInfoList = new ArrayList<TokenInfo>();
            mTokenInfoList.add(appState.getLockedPunchCard());
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount(){
        return mTokenInfoList.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object obj){
        // This works because instantiateItem returns the page view itself as the key.
        return v == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast assumes the container is a ViewPager.
        View myView = mTokenInfoList.get(position).getStatusDetailsView(mInflater, container);
        ((ViewPager) container).addView(myView);
        return myView;
    }

    @Override
    public void destroyItem(View container, int position, Object object){
        ((ViewPager) container).removeView((View)object);
    }

    // Allows content to refresh
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

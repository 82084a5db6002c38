package com.torvonor.littlecaesars;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending ("loading") row after its rows while more data is
 * expected. When that row is first shown, cacheInBackground() asks for more at once on the UI
 * thread, and the subclass calls onDataReady() once its data has arrived. cacheInBackground()
 * returns whether to keep the pending row after that; an exception from it ends the appending.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mPendingView = null;
	private boolean mKeepOnAppending = true;
	/** The answer of the last cacheInBackground, applied by onDataReady. */
	private boolean mNextKeepOnAppending = true;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Asks for more data. Returns true while more is expected after it.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Puts the fetched data into the wrapped adapter (on the UI thread).
	 */
	protected abstract void appendCachedData();

	/** Its one caller passes false, the only way this adapter runs. */
	public void setRunInBackground(boolean runInBackground) {
	}

	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * The view of the pending row: the pending layout given to the constructor.
	 */
	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
	}

	/**
	 * Called on the UI thread when the data asked for by cacheInBackground has arrived: appends it
	 * and drops the pending row, so that a new one asks for the next data.
	 */
	public void onDataReady() {
		mKeepOnAppending = mNextKeepOnAppending;
		appendCachedData();
		mPendingView = null;
		notifyDataSetChanged();
	}

	private void stopAppending() {
		mKeepOnAppending = false;
		mPendingView = null;
		notifyDataSetChanged();
	}

	private void loadMore() {
		try {
			mNextKeepOnAppending = cacheInBackground();
		} catch (Exception e) {
			UtilFunctions.logIfDebug("EndlessAdapter", "cacheInBackground failed: " + e);
			// Not from inside getView: the row count changes together with the notification.
			mHandler.post(new Runnable() {
				public void run() {
					stopAppending();
				}
			});
		}
	}

	private boolean isPendingRow(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	/** The pending row is never recycled into a row of the wrapped adapter. */
	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !mKeepOnAppending && mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isPendingRow(position)) {
			if (mPendingView == null) {
				mPendingView = getPendingView(parent);
				loadMore();
			}
			return mPendingView;
		}
		return mWrapped.getView(position, convertView, parent);
	}
}

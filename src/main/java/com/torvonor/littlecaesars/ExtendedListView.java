package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * ListView of the Nearby sites. It keeps the site list its adapter shows (setSiteList) and, while
 * the user scrolls, shows how far away the site at the top of the list is.
 */
public class ExtendedListView extends ListView {

	private static final long HIDE_DIST_DELAY = 1000;

	private ArrayList<BranchInfo> mSiteList;
	private OnScrollListener mOuterScrollListener;
	private boolean mShowDist = false;
	private final Paint mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final float mDensity;

	private final Runnable mHideDist = new Runnable() {
		public void run() {
			mShowDist = false;
			invalidate();
		}
	};

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mBGPaint.setColor(0xB4000000);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(14 * mDensity);
		super.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					postDelayed(mHideDist, HIDE_DIST_DELAY);
				} else {
					removeCallbacks(mHideDist);
					mShowDist = true;
					invalidate();
				}
				if (mOuterScrollListener != null) {
					mOuterScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mShowDist) {
					invalidate();
				}
				if (mOuterScrollListener != null) {
					mOuterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/** The list shown by the adapter (the application's own list, or null). */
	public void setSiteList(ArrayList<BranchInfo> siteList) {
		mSiteList = siteList;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOuterScrollListener = l;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ArrayList<BranchInfo> sites = mSiteList;
		int pos = getFirstVisiblePosition();
		if (!mShowDist || sites == null || pos < 0 || pos >= sites.size()) {
			return;
		}
		String dist = AllSpotsListAcitivity.convertDist(sites.get(pos).getDistance());
		float pad = 8 * mDensity;
		float textW = mTextPaint.measureText(dist);
		float textH = mTextPaint.descent() - mTextPaint.ascent();
		mRect.set(getWidth() - textW - 3 * pad, pad, getWidth() - pad, pad + textH + pad);
		canvas.drawRoundRect(mRect, mRect.height() / 2, mRect.height() / 2, mBGPaint);
		canvas.drawText(dist, mRect.left + pad, mRect.top + pad / 2 - mTextPaint.ascent(), mTextPaint);
	}
}

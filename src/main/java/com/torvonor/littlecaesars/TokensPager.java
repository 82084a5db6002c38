/*
 * A ViewPager that pages itself: after an adapter is set it advances one page every five seconds,
 * wrapping from the last page to the first, until the user first drags it or stopAnimation is
 * called. It swaps the pager's private scroller by reflection for a FixedSpeedScroller with
 * duration 400. It keeps ancestors from intercepting sideways swipes and forwards page selections
 * to an optional OnPageSelectedListener.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

public class TokensPager extends ViewPager {
	
	public TokensPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		try {
			Field mScroller;
			// Reads ViewPager's private mScroller field; if it cannot be found or set, the
			// exception is logged, the pager keeps its own scroller, and the over-scroll setting
			// below is skipped too.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);

			DecelerateInterpolator sInterpolator = new DecelerateInterpolator();

			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(),
					sInterpolator);
			scroller.setDuration(400);
			mScroller.set(this, scroller);

			try {
				// A NoSuchMethodError from this call is printed and ignored.
				this.setOverScrollMode(View.OVER_SCROLL_NEVER);
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}

		} catch (NoSuchFieldException e) {
			UtilFunctions.logIfDebug("instore", " TokensPager got exception: "+e.getMessage());
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			UtilFunctions.logIfDebug("instore", " TokensPager got exception: "+e.getMessage());
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			UtilFunctions.logIfDebug("instore", " TokensPager got exception: "+e.getMessage());
			e.printStackTrace();
		}

		this.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// The first drag stops auto-flipping for good.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					mPagerAnimationOn = false;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (positionOffsetPixels > 0) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}				
			}

			@Override
			public void onPageSelected(int position) {
				if (mListener != null) {
					mListener.onPageSelected(position);
				}
			}
		});
	}

	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);

		// A new adapter restarts the flip loop rather than starting a second one.
		if (mHandler != null)
			mHandler.removeCallbacks(mFlipPager);
		// A Handler built with no arguments binds to the calling thread's looper, so setAdapter
		// has to run on a looper thread such as the UI thread.
		mHandler = new Handler();
		mHandler.postDelayed(mFlipPager, PAGER_ANIMATION_TIME);
	}
	
	private static final long PAGER_ANIMATION_TIME = 5000;
	
	private Handler mHandler;

	private Runnable mFlipPager = new Runnable() {
		@Override
		public void run() {
			if (mPagerAnimationOn) {
				if (TokensPager.this.getAdapter() != null && TokensPager.this.getAdapter().getCount() > 1) {
					// Wraps around: with three pages, page 2 moves to page 0.
					int next = (TokensPager.this.getCurrentItem() + 1) % TokensPager.this.getAdapter().getCount();
					TokensPager.this.setCurrentItem(next, true);
				}
				
				// Reposts only while the flag is on; once it is cleared nothing reposts, and
				// because setAdapter does not turn the flag back on, its later post returns at
				// once.
				mHandler.postDelayed(this, PAGER_ANIMATION_TIME);
			}
		}};

	private boolean mPagerAnimationOn = true;

	public void stopAnimation() {
		mPagerAnimationOn = false;
	}
	
	public interface OnPageSelectedListener {
		public void onPageSelected(int pos);
	}
	
	private OnPageSelectedListener mListener;

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		mListener = listener;
	}
}

/*
 * Decides whether a touch gesture belongs to the list's vertical scroll or to its rows.
 * ACTION_DOWN saves the start point and clears the curl flag. The first move then settles the
 * direction: a mostly vertical move is intercepted so the list scrolls, while a mostly horizontal
 * one is marked as curling and left with the touched row until the next down.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class NearbyPlacesListView extends ListView {
	
	private boolean mIsCurling = false;
	private float mOldX;
	private float mOldY;
	private static final String TAG = "PageCurlView";
	
	private void bringTouchedToFront(float touchY) {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			UtilFunctions.logIfDebug(TAG, "bottom: " + i + ": " + v.getBottom());
			if (v.getBottom() > touchY) {
				this.bringChildToFront(v);
				break;
			}
		}
	}
	
	public NearbyPlacesListView(Context context) {
		super(context);
	}

	public NearbyPlacesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NearbyPlacesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean toReturn = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		    // Each new gesture starts undecided, and mOldX/mOldY become the reference point for
		    // the direction test.
		    mIsCurling = false;
		    mOldX = ev.getX();
		    mOldY = ev.getY();
		    toReturn = super.onInterceptTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
		    if (!mIsCurling) {
		    	float deltaX = ev.getX() - mOldX;
	    		float deltaY = ev.getY() - mOldY;
		    	UtilFunctions.logIfDebug(TAG, "deltaX = " + deltaX);
	    		UtilFunctions.logIfDebug(TAG, "deltaY = " + deltaY);

		    	// Anything steeper than 45 degrees counts as vertical. For example, dx=10, dy=30
		    	// gives a ratio of 3 and is intercepted, while dx=30, dy=10 gives 0.33 and is not.
		    	// With dx=0 and any nonzero dy the ratio is infinite, so the move counts as
		    	// vertical. With no movement at all the ratio is NaN, which fails the test and is
		    	// treated as horizontal.
		    	if (Math.abs(deltaY/deltaX) > 1) {
		    		UtilFunctions.logIfDebug(TAG, "Vertical Motion!");
		    		toReturn = true;
	    		} else {
	    			UtilFunctions.logIfDebug(TAG, "touch Y: " + ev.getY());
	    			// Once this flag is set, later moves skip the test and return false, so the
	    			// list never takes over this gesture.
	    			mIsCurling = true;
	    			UtilFunctions.logIfDebug(TAG, "Horizontal Motion!");
	    		}
		    }
			break;
		default:
			toReturn = super.onInterceptTouchEvent(ev);
			break;
		}
		return toReturn;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

}

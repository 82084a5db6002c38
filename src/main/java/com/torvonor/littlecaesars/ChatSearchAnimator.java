/*
 * Moves the screen up by the top bar's height and narrows the search field by the cancel text's
 * width while searching, then reverses both. show and hide each start a 400 ms Animation on the
 * root view whose applyTransformation calls transformViews with the elapsed fraction. mIsShowing
 * makes repeated show or hide calls do nothing. Sizes are read once, on the first show, so the
 * views must already be laid out by then.
 */
package com.torvonor.littlecaesars;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class ChatSearchAnimator{

	private static final int X_DELTA_DIP = 75;
	private static final float ANIM_DURATION = 400;
	private static final long ANIM_STEP_DELAY = 0;

	private boolean mIsInitialized = false;
	private boolean mIsShowing = false;

	private MyEditText mEditTxt;
	private TextView mCancelTxt;
	private View mRootView;

	private float mXDelta;
	private float mYDelta;
	private int mInitWidth;
	
	private long mAnimStartTS;
	private Handler mHandler = new Handler();
	
	public boolean isShowing(){
		return mIsShowing;
	}
	
	public ChatSearchAnimator(MyEditText editTxt, 
			TextView cancelTxt, View root){
		mEditTxt = editTxt;
		mCancelTxt = cancelTxt;
		mRootView = root;
	}

	/**
	 * Reads the sizes that transformViews scales: top-bar height, cancel-text layout width and the
	 * field's current width; measured sizes are zero before layout.
	 */
	private void init(){
		mYDelta = mRootView.findViewById(R.id.topBarLayout).getHeight();
		
		mXDelta = mCancelTxt.getLayoutParams().width;
		
		mInitWidth = mEditTxt.getWidth();
		mIsInitialized = true;
	}

	/**
	 * Example: fraction 0.5 with mXDelta 150 and mYDelta 96 gives xDel 75 and yDel 48, so the
	 * root's top padding becomes -48 and the field is 75 narrower than mInitWidth; fraction 0
	 * restores the start.
	 */
	private void transformViews(float fraction){
		int xDel = (int)(mXDelta*fraction);
		int yDel = (int)(mYDelta*fraction);

		UtilFunctions.logIfDebug("instore", "frac = " + fraction + 
				" mXDelta = " + mXDelta + " xDel = " + xDel);

		mRootView.setPadding(0, -yDel, 0, 0);
		mEditTxt.getLayoutParams().width = mInitWidth - xDel;
		mEditTxt.requestLayout();
	}

	public void show(){
		if(!mIsShowing){
			if(!mIsInitialized) init();
			mIsShowing = true;
			Animation animation = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			    	transformViews(interpolatedTime);
			    }

			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};

			animation.setDuration((long)ANIM_DURATION);
			mRootView.startAnimation(animation);
			
		}
	}

	public void hide(){
		if(mIsShowing){
			mIsShowing = false;
			Animation animation = new Animation() {
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			    	// Runs the fraction from 1 back to 0, so the views return to their starting
			    	// layout.
			    	transformViews(1.0f-interpolatedTime);
			    }

			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};

			animation.setDuration((long)ANIM_DURATION);
			mRootView.startAnimation(animation);
		}
	}
	
	/**
	 * Snaps straight to the unshifted state with no animation; before the first show there are no
	 * sizes, so it does nothing.
	 */
	public void reset(){
		if(mIsInitialized){
			transformViews(0);
			mIsShowing = false;
		}
	}

}

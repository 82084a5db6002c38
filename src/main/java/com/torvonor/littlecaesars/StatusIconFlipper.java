/*
 * Shows one child at a time as a status icon and cross-fades between children through fadeToIdx.
 * Every 10 seconds it plays a sequence: flip to the last child, rotate it 180° and back to 360°,
 * then flip to the page recorded in mCurPage. mAnimInPrgrs is shared between the sequence and
 * fadeToIdx: during the sequence, fadeToIdx only records the page, and the closing flip goes
 * there. The timer starts in the constructor and ends with stopRotateAnimation.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ViewFlipper;

public class StatusIconFlipper extends ViewFlipper {
	/**
	 * Both values are in milliseconds.
	 */
	private static final long ROTATE_ANIM_INTERVAL = 10000;
	private static final long ROTATION_DURATION = 700;
	private boolean mAnimInPrgrs = false;
	private Runnable mAnimRunnable;
	private boolean mRotateAnimEnabled = true;
	private int mCurPage = 0;
	
	public StatusIconFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);

		
		mAnimRunnable = new Runnable() {
			public void run() {
				// The runnable posts itself again only while the flag is set. stopRotateAnimation
				// removes the pending post and clears the flag, so even a run already in progress
				// does not repost.
				if (mRotateAnimEnabled) {
					setBackgroundResource(com.torvonor.littlecaesars.R.drawable.rotate_bg);
					doRotateAnimation();
					
					postDelayed(this, ROTATE_ANIM_INTERVAL);
				}
			}
		};
		
		postDelayed(mAnimRunnable, ROTATE_ANIM_INTERVAL);		
	}

	public void stopRotateAnimation() {
		removeCallbacks(mAnimRunnable);
		mRotateAnimEnabled = false;
	}
	
	public void fadeToIdx(int idx) {
		// The index is stored even while the sequence runs, so the sequence's final flip lands on
		// the latest requested page.
		mCurPage = idx;
		if (!mAnimInPrgrs) {
			
			// The background switches back to the white circle here; the timer sets rotate_bg.
			setBackgroundResource(com.torvonor.littlecaesars.R.drawable.white_circle);
			setInAnimation(getContext(), com.torvonor.littlecaesars.R.anim.fade_in);
			setOutAnimation(getContext(), com.torvonor.littlecaesars.R.anim.fade_out);
			setDisplayedChild(idx);
		}
	}
	
	public void doRotateAnimation() {
		mAnimInPrgrs = true;
		
		// The rotation always plays on the last child.
		final int nextIndex = getChildCount() - 1;
		final View toView = getChildAt(nextIndex);
		
		// This is the second half of the turn, from 180° to 360° around the child's center, after
		// a 500 ms offset. fillAfter keeps the final angle.
		final RotateAnimation rotBackAnim = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
		rotBackAnim.setDuration(ROTATION_DURATION);
		rotBackAnim.setInterpolator(new OvershootInterpolator());
		rotBackAnim.setStartOffset(500);
		rotBackAnim.setFillAfter(true);
		
		rotBackAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}		
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				// The last step flips to mCurPage. Only when that flip ends is mAnimInPrgrs
				// cleared, which lets fadeToIdx change children again.
				AnimationFactory.flipTransition(StatusIconFlipper.this, AnimationFactory.FlipDirection.RIGHT_LEFT, mCurPage,
						new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) {
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationEnd(Animation animation) {
								mAnimInPrgrs = false;
							}
				
				});
			}
		});
		
		// This is the first half of the turn, from 0° to 180°, with the same 700 ms duration and
		// 500 ms offset.
		final RotateAnimation rotAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
		rotAnim.setDuration(ROTATION_DURATION);
		rotAnim.setInterpolator(new OvershootInterpolator());
		rotAnim.setStartOffset(500);
		rotAnim.setFillAfter(true);
		
		rotAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}		
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				toView.startAnimation(rotBackAnim);
			}
		});
		
		// The chain runs in order: flip to the last child, then rotAnim, then rotBackAnim, then
		// the flip to mCurPage. Each step starts from the previous step's onAnimationEnd, and the
		// two rotations add 2 × (500 + 700) = 2400 ms.
		AnimationFactory.flipTransition(StatusIconFlipper.this, AnimationFactory.FlipDirection.LEFT_RIGHT, nextIndex,
				new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						toView.startAnimation(rotAnim);
					}
		});
	}
	
}

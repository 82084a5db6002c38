package com.torvonor.littlecaesars;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flips between the children of a ViewAnimator: the shown child turns edge-on about its
 * vertical axis, then the target child turns in from the other edge.
 */
public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	private static final long HALF_FLIP_DURATION = 250;

	/**
	 * Flips viewAnimator to the child at toIndex. The listener hears the start of the flip and,
	 * exactly once, its end (when the target child has turned in).
	 */
	public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection dir, int toIndex,
			final Animation.AnimationListener listener) {
		float sign = (dir == FlipDirection.LEFT_RIGHT) ? 1 : -1;

		Animation outAnim = new FlipAnimation(0, 90 * sign);
		outAnim.setDuration(HALF_FLIP_DURATION);
		outAnim.setInterpolator(new AccelerateInterpolator());

		final Animation inAnim = new FlipAnimation(-90 * sign, 0);
		inAnim.setDuration(HALF_FLIP_DURATION);
		inAnim.setStartOffset(HALF_FLIP_DURATION);
		inAnim.setInterpolator(new DecelerateInterpolator());

		final boolean[] ended = { false };
		final Runnable end = new Runnable() {
			public void run() {
				if (ended[0]) {
					return;
				}
				ended[0] = true;
				if (listener != null) {
					listener.onAnimationEnd(inAnim);
				}
			}
		};
		inAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			public void onAnimationRepeat(Animation animation) {
				if (listener != null) {
					listener.onAnimationRepeat(animation);
				}
			}

			public void onAnimationEnd(Animation animation) {
				end.run();
			}
		});

		viewAnimator.setOutAnimation(outAnim);
		viewAnimator.setInAnimation(inAnim);
		viewAnimator.setDisplayedChild(toIndex);
		// A view that is not drawn never runs its animation; the end still comes, a little later.
		viewAnimator.postDelayed(end, 2 * HALF_FLIP_DURATION + 300);
	}

	/** Turns a view about its vertical axis, from one angle to another (degrees). */
	private static class FlipAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final Camera mCamera = new Camera();
		private float mCenterX;
		private float mCenterY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}

/*
 * Draws three filled dots, all vertically centered: a small one touching the left edge, a small
 * one touching the right edge, and a larger one in the middle. Their diameters are 4dp and 10dp
 * converted by the screen density. The color starts as card_grey and can be changed through
 * setColor.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ThreeCirclesView extends View {

	private static int SMALL_CIRCLE_SIZE = 4, BIG_CIRCLE_SIZE = 10;
	private Paint mPaint;
	private RectF mLeftRect, mRightRect, mMidRect;
	private float mSmallSize, mBigSize;
	
	public ThreeCirclesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// For example, at density 2 the diameters become 8 px and 20 px.
		mSmallSize = SMALL_CIRCLE_SIZE * getResources().getDisplayMetrics().density;
		mBigSize = BIG_CIRCLE_SIZE * getResources().getDisplayMetrics().density;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.card_grey));
	}
	
	/**
	 * This does not invalidate the view; the new color shows on the next draw.
	 */
	public void setColor(int color) {
		mPaint.setColor(color);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A null mLeftRect is the signal for onDraw to rebuild all three rectangles.
		mLeftRect = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// All three rects are computed on the first draw after a size change.
		if (mLeftRect == null) {
			// For example, with width 100, height 20 and density 2, left is (0,6,8,14), right is
			// (92,6,100,14) and the middle is (40,0,60,20).
			mLeftRect = new RectF(0, (getHeight() - mSmallSize)/2, mSmallSize, (getHeight() + mSmallSize)/2);
			mRightRect = new RectF(getWidth() - mSmallSize, (getHeight() - mSmallSize)/2, getWidth(),  (getHeight() + mSmallSize)/2);
			mMidRect = new RectF((getWidth() - mBigSize)/2, (getHeight() - mBigSize)/2, (getWidth() + mBigSize)/2, (getHeight() + mBigSize)/2);
		}
		
		canvas.drawOval(mLeftRect, mPaint);
		canvas.drawOval(mRightRect, mPaint);
		canvas.drawOval(mMidRect, mPaint);
		
		super.onDraw(canvas);
		
	}

}

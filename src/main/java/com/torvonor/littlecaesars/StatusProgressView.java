/*
 * Draws a horizontal, pill-shaped progress bar. A translucent white track covers the full width,
 * and an opaque white fill is progress × width wide. Both use a corner radius of half the height.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class StatusProgressView extends View {
	/**
	 * This is a fraction of the width, and setProgress does not clamp it. For example, 0.25 on a
	 * 200 px view gives a 50 px fill.
	 */
	private float mProgress;
	private Paint mPaint;
	private RectF mBounds, mOnBounds;
	private final static int ON_COLOR = Color.WHITE, OFF_COLOR = Color.parseColor("#80FFFFFF");
	
	public StatusProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	public float getProgress() {
		return mProgress;
	}
	
	public void setProgress(float prgrs) {
		mProgress = prgrs;
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing the track makes the next onDraw rebuild it at the new size.
		mBounds = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBounds == null) {
			mBounds = new RectF(0, 0, getWidth(), getHeight());
		}
		// The fill is rebuilt every draw. The track is sized again only when the size changes.
		mOnBounds = new RectF(0, 0, mProgress * getWidth(), getHeight());
			
		mPaint.setColor(OFF_COLOR);
		// The radius uses integer division, so a height of 21 px gives a radius of 10.
		canvas.drawRoundRect(mBounds, getHeight()/2, getHeight()/2, mPaint);	
		
		UtilFunctions.logIfDebug("TokenInfo", "w = " + mBounds.right);
		UtilFunctions.logIfDebug("TokenInfo", "on w = " + mOnBounds.right);
		
		mPaint.setColor(ON_COLOR);
		canvas.drawRoundRect(mOnBounds, getHeight()/2, getHeight()/2, mPaint);
	}
	
}

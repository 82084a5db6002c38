/*
 * Paints a solid background in the first color. Once startAnim runs, it also draws a diagonal
 * gradient band along the bottom while sliding the whole view up out of its place. The band's
 * rectangle and gradient are built lazily on the first draw, from the view's size at that moment.
 * setColors clears them so the next draw rebuilds them with the new colors.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class PromoteBGView extends View {

	private static final float ANIM_SPEED = 0.5f;
	private static final float GRADIENT_FRACTION = 0.5f;

	private int mColor1;
	private int mColor2;
	private float mGradHeight;
	private Paint mPaint;
	private Paint mGradPaint;
	private RectF mBottomRect;
	private RectF mGradRect;
	private int mGradPosition;
	private boolean mIsAnimating = false;
	private long mAnimTS;
	
	public PromoteBGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColor1 = getResources().getColor(R.color.gold);
		mColor2 = getResources().getColor(R.color.platinum);
		mGradPaint = new Paint();
		mGradPaint.setStyle(Paint.Style.FILL);
		
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor2);
		// 400 dip converted to pixels; at density 2 the band is 800 px tall.
		mGradHeight = 400f*getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		UtilFunctions.logIfDebug("PromoteBGView", "onDraw! w = " + getWidth() + " h = " + getHeight());
		
		super.onDraw(canvas);
		canvas.drawColor(mColor1);
		
		if (mGradRect == null) {
			mGradRect = new RectF(0, getHeight()-mGradHeight, getWidth(), getHeight());
			// The gradient runs from 25% to 75% of the band's height while moving across only 15%
			// of the width. CLAMP leaves solid color1 above the gradient and solid color2 below
			// it. For a 1000 px view with an 800 px band, the rectangle's top is at 200 and the
			// gradient spans y=400 to y=800.
			mGradPaint.setShader(new LinearGradient(
					0, mGradRect.top+mGradHeight*0.25f,
					mGradRect.right*0.15f, mGradRect.top+mGradHeight*0.75f, 
					mColor1,
					mColor2,
					Shader.TileMode.CLAMP));
		}
		
		if (mIsAnimating)
			canvas.drawRect(mGradRect, mGradPaint);
	}
	
	public void startAnim() {
		mIsAnimating = true;
		// Moves the view up by its own height over 1.6 s. setFillAfter keeps it at the end
		// position instead of letting it snap back.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -getHeight());
		anim.setFillAfter(true);
		anim.setDuration(1600);
		startAnimation(anim);
	}

	public void setColors(int col1, int col2) {
		mColor1 = col1;
		mColor2 = col2;
		mGradRect = null;
		invalidate();
	}
}

/*
 * Renders the text inside a pill-shaped outline with a partial fill bar, caching the finished
 * image in an offscreen bitmap. onDraw rebuilds that bitmap only while mBmp is null. It strokes
 * the outline, lets the parent draw the text into the bitmap, then paints the fill with SRC_OUT so
 * the text pixels are cut out of the fill. setFillFraction and setTextColor drop the cached bitmap
 * so the next draw rebuilds it.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

public class NumVisitsTextView extends FontableTextView {
	
	private Paint mPaint;
	private Paint mFillPaint;
	private Canvas offscreen;
	private Bitmap mBmp;
	private RectF mBounds;
	private RectF mFillBounds;
	/**
	 * The share of the track beyond one round cap that the fill covers. A value of 0 removes the
	 * cap as well.
	 */
	private float mFillFraction = 0.95f;
	
	public NumVisitsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		mFillPaint.setColor(getResources().getColor(R.color.platinum));
	}
	
	public void setFillFraction(float fraction) {
		mFillFraction = fraction;
		mBmp = null;
		mBounds = null;
		invalidate();
	}
	
	@Override
	public void setTextColor(int color) {
		mFillPaint.setColor(color);
		super.setTextColor(color);
		mBmp = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBmp == null) {
			float cornerRad = getHeight()/2;
			mBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			offscreen = new Canvas(mBmp);
			if (mBounds == null) {
				mBounds = new RectF(0, 0, getWidth(), getHeight());
				mBounds.inset(2, 2);
				float fillRight;
				if (mFillFraction == 0)
					fillRight = 0;
				else
					fillRight = (getWidth()-getHeight())*mFillFraction + getHeight();
				mFillBounds = new RectF(0, 0, fillRight, getHeight());
				mFillBounds.inset(4, 4);
			}
			
			offscreen.drawRoundRect(mBounds, getHeight()/2, getHeight()/2, mPaint);
			super.onDraw(offscreen);
			// Because it is drawn last with SRC_OUT, the fill appears only where the outline and
			// text left the bitmap transparent, so the text reads as a hole in the fill.
			offscreen.drawRoundRect(mFillBounds, cornerRad, cornerRad, mFillPaint);
		}
		canvas.drawBitmap(mBmp, 0, 0, null);
	}
}

/*
 * Paints a rounded-rectangle background behind its children: a fill in the instore_bg color and an
 * outline one density unit wide in the color given to setBGColor, which sets both paints' styles.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ColoredLinearLayout extends LinearLayout {
	private static final int CORNER_RADIUS_DIP = 8;
	private Paint mBGFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mBounds;
	private float mCornerRad;
	public ColoredLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setBGColor(int color) {
		mBGPaint.setStyle(Paint.Style.STROKE);
		mBGPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		mBGPaint.setColor(color);
		
		mBGFillPaint.setStyle(Paint.Style.FILL);
		mBGFillPaint.setColor( getResources().getColor(R.color.instore_bg));
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Bounds are computed once on first draw and inset by 1 pixel so the outline is not
		// clipped at the edges.
		if (mBounds == null) {
			mBounds = new RectF(1, 1, getWidth()-1, getHeight()-1);
			// 8 dip times density; at density 2.0 this gives a 16-pixel radius.
			mCornerRad = CORNER_RADIUS_DIP*getResources().getDisplayMetrics().density;
		}
		canvas.drawRoundRect(mBounds, mCornerRad, mCornerRad, mBGFillPaint);
		canvas.drawRoundRect(mBounds, mCornerRad, mCornerRad, mBGPaint);
		// Called after the background, so children draw on top of it.
		super.dispatchDraw(canvas);
	}
}

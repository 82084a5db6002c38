/*
 * Paints a white rounded rectangle, outlined by a default stroke paint, behind the layout's
 * children; the bounds are fixed at the first draw.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CategoryListItem extends LinearLayout {
	private static final float CORNER_RADIUS = 5;

	private Paint mBGPaint;
	private Paint mFillPaint;
	private RectF mBounds;

	public CategoryListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBGPaint.setStyle(Paint.Style.STROKE);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.WHITE);
		// ViewGroups skip onDraw by default; this flag enables it so the background is painted.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBounds == null) {
			mBounds = new RectF(0, 0, getWidth(), getHeight()); 
		}
		canvas.drawRoundRect(mBounds, CORNER_RADIUS, CORNER_RADIUS, mBGPaint);
		canvas.drawRoundRect(mBounds, CORNER_RADIUS, CORNER_RADIUS, mFillPaint);
		
		super.onDraw(canvas);
	}
	
	
}

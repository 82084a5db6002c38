/*
 * Draws a white rounded card with a soft grey drop shadow. onDraw paints a rectangle inset by the
 * shadow radius, leaving the shadow room inside the view.
 */
package com.torvonor.littlecaesars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CardBGView extends View {
	private static final int SHADOW_OFFSET = 1;

	private static final int SHADOW_RADIUS = 2;

	private static final int SHADOW_COLOR = Color.parseColor("#d8d8d8");
	
	private Paint mPaint;
	
	private RectF mBounds;
	

	public CardBGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	@SuppressLint("NewApi")
	private void init() {

        // Shadow layers on shapes are drawn by the software renderer, so from API 11 the view uses
        // a software layer.
        if (android.os.Build.VERSION.SDK_INT>=11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
        
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		mPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET, SHADOW_COLOR);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bounds come from the size at the first draw and are reused afterwards.
		if (mBounds == null) {
			mBounds = new RectF(SHADOW_RADIUS, SHADOW_RADIUS, getWidth() - SHADOW_RADIUS, getHeight() - SHADOW_RADIUS);
		}
		canvas.drawRoundRect(mBounds, 16, 16, mPaint);
	}
}

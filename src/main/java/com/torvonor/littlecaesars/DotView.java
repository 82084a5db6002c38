/*
 * Draws one dot for a row of dots. In normal mode it shows the empty_dot image and, when colored,
 * draws a filled circle in the paint color on top of it. In reward mode it skips the image and
 * draws only the circle, fully opaque when colored and faded to alpha 100 otherwise.
 * setIsReward(true) forces the paint to white.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class DotView extends ImageView {
	private static final int PADDING_DIP = 5;
	
	private Paint mPaint;
	private boolean mIsReward = false;
	private boolean mIsColored = false;
	
	public DotView(Context ctxt) {
		super(ctxt);
		
		init();
	}
	
	private void init() {
		// Horizontal padding is 5 dip converted to pixels; for example, density 2.0 gives 10 px on
		// the left and right.
		int dpPadding = (int) (PADDING_DIP * getResources().getDisplayMetrics().density);
		
		setPadding(dpPadding, 0, dpPadding, 0);
		setImageResource(R.drawable.empty_dot);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		if (mIsReward) {
			if (mIsColored)
				mPaint.setAlpha(255);
			else
				mPaint.setAlpha(100);
			
			// The radius is half the height, so the circle spans the view's full height and is
			// centred in it.
			c.drawCircle(getWidth()/2, getHeight()/2, getHeight()/2, mPaint);
		}
		else {
			super.onDraw(c);
			
			if (mIsColored)
				c.drawCircle(getWidth()/2, getHeight()/2, getHeight()/2, mPaint);
		}
	}

	public void setColored(boolean b) {
		mIsColored = b;
		invalidate();
	}

	/**
	 * This does not invalidate the view. A later setIsReward(true) replaces this color with white.
	 */
	public void setColor(int col) {
		mPaint.setColor(col);
	}

	public void setIsReward(boolean isReward) {
		mIsReward = isReward;
		if (isReward)
			mPaint.setColor(Color.WHITE);
	}
}

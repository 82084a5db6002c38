/*
 * Custom view that sets up an anti-aliased fill-and-stroke paint when inflated from layout
 * attributes and leaves all drawing to the base View.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Chat user pic view.
 */
public class ChatUserPicView extends View {
	private Paint mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TransitionDrawable mDrawable;


	/**
	 * Layout inflation calls this two-argument constructor, so the view can be declared in XML.
	 */
	public ChatUserPicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}


}

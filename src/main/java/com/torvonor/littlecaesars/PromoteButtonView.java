/*
 * Draws a pill-shaped button filled with a horizontal two-color gradient. After startTransition,
 * the color boundary sweeps from left to right in timed steps until the whole fill shows the
 * second color. A press darkens the fill, and a release calls the listener stored by
 * setOnClickListener. The bounds and band width come from the view's size on the first draw, so
 * the sweep relies on that draw having run.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PromoteButtonView extends FontableTextView 
{
	private RectF mBounds;
	private OnClickListener mListener;
	private float mGradPosition = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor1, mColor2;
	private float mGradWidth;
	private LightingColorFilter mColorFilter;
	private View mPromoteView;
	
	public PromoteButtonView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mColor1 = getResources().getColor(R.color.gold_dark);
		mColor2 = getResources().getColor(R.color.platinum_dark);
		// Multiplies each color channel by 0xAA/0xFF, about two thirds, to darken the fill while
		// the button is pressed.
		mColorFilter = new LightingColorFilter(0xFFAAAAAA, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if(mBounds == null)
		{
			mBounds = new RectF(0, 0, getWidth(), getHeight());
			mGradWidth = getWidth()/5;
		}
		// CLAMP paints mColor2 left of the band and mColor1 right of it. So at position 0 the
		// visible button is all mColor1, and once the position passes width plus band width it is
		// all mColor2.
		mPaint.setShader(new LinearGradient(mGradPosition - mGradWidth, 0, mGradPosition, 0, mColor2, mColor1, Shader.TileMode.CLAMP));
		// A corner radius of half the height turns each end into a semicircle; the text is drawn
		// afterwards by super.onDraw so it sits on top of the fill.
		canvas.drawRoundRect(mBounds, getHeight()/2, getHeight()/2, mPaint);
		super.onDraw(canvas);
	}

	private Runnable animStep = new Runnable() 
	{	
		public void run() 
		{
			// Example: a width of 240 gives a band of 48 and a step of 20, so the run stops once
			// the position reaches 288, after 15 steps 40 ms apart.
			mGradPosition += getWidth() / 12;
			invalidate();
			if (mGradPosition < getWidth() + mGradWidth) 
				postDelayed(animStep, 40);
		}
	};
	
	/**
	 * Replaces View's own click registration, so clicks are delivered only from onTouchEvent on
	 * ACTION_UP, wherever the finger was lifted.
	 */
	public void setOnClickListener(OnClickListener listener)
	{
		mListener = listener;
	}
	
	public void setColors(int color1, int color2) 
	{
		mColor1 = color1;
		mColor2 = color2;
	}
	
	public void startTransition(View promoteView) 
	{
		mPromoteView = promoteView;
		postDelayed(animStep, 100);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{	
			case MotionEvent.ACTION_DOWN:
				mPaint.setColorFilter(mColorFilter);
				break;
						
			case MotionEvent.ACTION_UP:
				if(mListener != null)
					mListener.onClick(this);
				// falls through to clear the pressed tint
				
			case MotionEvent.ACTION_CANCEL:
				mPaint.setColorFilter(null);
				break;
		}
		invalidate();
		return true;
	}
}

/*
 * A white rounded panel with an upward arrow near its right edge, painted behind the layout's
 * children. It starts collapsed to zero height and GONE. show() makes it visible and scales it
 * open downward from the top padding over 300 ms. hide() scales it flat the same way, then clears
 * the animation and sets it GONE. The panel and arrow shapes are measured once, on the first draw
 * that has a nonzero height.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

public class InstorePopupMenuView extends LinearLayout {
	
	public static final float CORNER_RADIUS = 12;
	private static final float ARROW_HEIGHT	= 10;
	/**
	 * The arrow tip sits at 87% of the full width, measured from the left edge.
	 */
	private static final float ARROW_POSITION = 0.87f;		//0-1, position from left to right
	
	private RectF	mBounds;
	private Path	mPath;
	private Paint	mBGPaint;
	
	private boolean mIsShown = false;
	
	public InstorePopupMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBGPaint.setColor(Color.WHITE);
		// A zero-length scale to height 0 with fill-after keeps the view flattened until show()
		// replaces this animation.
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0);		//flatten
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(0);
		startAnimation(scaleAnim);
		setVisibility(View.GONE);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas){		
		//draw rectangle
		if (getHeight() > 0){
			// Built once from the first size seen, so later size or padding changes keep the
			// original shapes.
			if (mBounds == null){
				// The panel top is pushed down by ARROW_HEIGHT to leave room for the arrow above
				// it.
				mBounds = new RectF(getPaddingLeft(), getPaddingTop() + ARROW_HEIGHT, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
				
				//draw triangle
				mPath = new Path();
				// The tip is at the top padding, with a base 2*ARROW_HEIGHT wide one ARROW_HEIGHT
				// lower. For example, width 400 puts the tip at x 348 and the base from 338 to
				// 358.
				mPath.moveTo(getWidth() * ARROW_POSITION, getPaddingTop());
				mPath.lineTo(getWidth() * ARROW_POSITION + ARROW_HEIGHT, getPaddingTop() + ARROW_HEIGHT);
				mPath.lineTo(getWidth() * ARROW_POSITION - ARROW_HEIGHT, getPaddingTop() + ARROW_HEIGHT);
				mPath.close();
			}
			canvas.drawPath(mPath, mBGPaint);
			canvas.drawRoundRect(mBounds, CORNER_RADIUS,
					CORNER_RADIUS, mBGPaint);
		}
		//draw children
		super.dispatchDraw(canvas);
	}
	
	public void show(){
		mIsShown = true;
		// The pivot y is the top padding, where the arrow tip is, so the panel grows downward from
		// the arrow.
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 0, 1, 0, getPaddingTop());		//expand
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(300);
		scaleAnim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {}

			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {
				// Made visible as the animation starts, so the expansion itself is seen.
				setVisibility(View.VISIBLE);
			}
		});
		startAnimation(scaleAnim);
	}
	
	public void hide(){
		mIsShown = false;
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, 1, 0, 0, getPaddingTop());		//flatten
		scaleAnim.setFillAfter(true);
		scaleAnim.setDuration(300);
		scaleAnim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				//clear animation after it is done
				clearAnimation();
				// Removing the fill-after flattening before hiding means the next show() starts
				// from its own scale-from-zero animation.
				setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
		});
		startAnimation(scaleAnim);
	}
}

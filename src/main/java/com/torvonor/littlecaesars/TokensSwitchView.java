/*
 * A three-segment switch for unlocked, locked and redeemed tokens that shows one of three
 * caller-supplied views at a time. The matching child TextView is drawn in white over a filled
 * segment, while the other children use the switch colour. Touch picks a segment from the x
 * position, shows a dark grey press highlight while held, and switches on release. onDraw paints
 * the selected fill, then the press highlight, then the rounded outline and two dividers.
 * setColorAndViews must run before use, since it supplies the views and colour and sets the first
 * state.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TokensSwitchView extends LinearLayout {
	private static final int CORNER_RADIUS_DIP = 8;
	private static final int STATE_UNLOCKED = 0;
	private static final int STATE_LOCKED = 1;
	private static final int STATE_REDEEMED = 2;
	
	private float mCornerRad;
	
	private int mColor;
	private Paint mStrokePaint;
	private Paint mFillPaint;
	private Paint mPressPaint;
	private RectF mBounds;
	private int mLeftBorderX;
	private int mRightBorderX;
	private RectF mLeftRect;
	private RectF mMidRect;
	private RectF mRightRect;
	private RectF mLeftStraightRect;
	private RectF mRightStraightRect;
	/**
	 * Starts at -1 so the first setState always applies; mPressedState uses -1 for no highlight.
	 */
	private int mState = -1;
	private int mPressedState = -1;
	private ArrayList<View> mViews = new ArrayList<View>();
	
	public TokensSwitchView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		init();
	}
	
	private void init() {
		setWillNotDraw(false);

		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);

        mPressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPressPaint.setStyle(Paint.Style.FILL);
		mPressPaint.setColor(getResources().getColor(R.color.dark_grey));

		mCornerRad = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
	}
		
	public void setColorAndViews(View unLockedView, View lockedView, View redeemedView, int color) {
		// Added in the order unlocked, locked, redeemed, so list indexes match the STATE
		// constants.
		mViews.add(unLockedView);
		mViews.add(lockedView);
		mViews.add(redeemedView);
		mColor = color;
		
		mStrokePaint.setColor(color);
		mFillPaint.setColor(color);
        
		setState(STATE_LOCKED);
	}
	
	private void setState(int state) {
		if (state != mState) {
			mState = state;
			
			// Expects the children to be TextViews in the same order as the views list.
			for (int i=0; i<getChildCount(); i++) {
				mViews.get(i).setVisibility(View.GONE);
				((TextView)getChildAt(i)).setTextColor(mColor);
			}
			
			mViews.get(mState).setVisibility(View.VISIBLE);
			((TextView)getChildAt(mState)).setTextColor(Color.WHITE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Geometry is computed once, on the first draw, from the size at that time; e.g. width 300
		// gives dividers at 100 and 200.
		if (mBounds == null) {
			mBounds = new RectF(
					1,1,getWidth()-1,getHeight()-1);
			
			mLeftBorderX = getWidth() / 3;
			mRightBorderX = getWidth() * 2 / 3;
			
			mLeftRect = new RectF(
					0,0,mLeftBorderX,getHeight());
			mMidRect = new RectF(
					mLeftBorderX,0,mRightBorderX,getHeight());
			mRightRect = new RectF(
					mRightBorderX,0,getWidth(),getHeight());
			
			// A rounded end segment rounds all four corners, so this plain rectangle covers its
			// inner half to square the side facing the middle; for width 300 it spans 50 to 100,
			// and the right one 200 to 250.
			mLeftStraightRect = new RectF(
					mLeftBorderX/2,0,mLeftBorderX,getHeight());
			mRightStraightRect = new RectF(
					mRightBorderX,0,getWidth() * 5/6,getHeight());
		}
		
		switch (mState) {
		case STATE_UNLOCKED:
			canvas.drawRoundRect(mLeftRect, mCornerRad, mCornerRad, mFillPaint);
			canvas.drawRect(mLeftStraightRect, mFillPaint);
			break;
		case STATE_LOCKED:
			canvas.drawRect(mMidRect, mFillPaint);
			break;
		case STATE_REDEEMED:
			canvas.drawRoundRect(mRightRect, mCornerRad, mCornerRad, mFillPaint);
			canvas.drawRect(mRightStraightRect, mFillPaint);
			break;
		}
		
        switch (mPressedState) {
		case STATE_UNLOCKED:
			canvas.drawRoundRect(mLeftRect, mCornerRad, mCornerRad, mPressPaint);
			canvas.drawRect(mLeftStraightRect, mPressPaint);
			break;
		case STATE_LOCKED:
			canvas.drawRect(mMidRect, mPressPaint);
			break;
		case STATE_REDEEMED:
			canvas.drawRoundRect(mRightRect, mCornerRad, mCornerRad, mPressPaint);
			canvas.drawRect(mRightStraightRect, mPressPaint);
			break;
		}

		canvas.drawRoundRect(mBounds, mCornerRad, mCornerRad, mStrokePaint);
		canvas.drawLine(mLeftBorderX, 0, mLeftBorderX, getHeight(), mStrokePaint);
		canvas.drawLine(mRightBorderX, 0, mRightBorderX, getHeight(), mStrokePaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Segment index from x: with mLeftBorderX 100, x 250 gives 2 (redeemed) and x 310 gives 3,
		// which a release ignores.
		int newState = (int)((event).getX() / mLeftBorderX);

        if ((event).getAction() == MotionEvent.ACTION_DOWN ||
                (event).getAction() == MotionEvent.ACTION_MOVE) {
            if (newState != mState) {
                // Pressing the segment that is already selected shows no highlight.
                mPressedState = newState;
            } else {
                mPressedState = -1;
            }
        } else if ((event).getAction() == MotionEvent.ACTION_UP) {
			//Ignore releases outside the three segments
			if (newState >= 0 && newState < mViews.size()) {
				setState(newState);
			}
            mPressedState = -1;
		} else {
            mPressedState = -1;
        }

        invalidate();
		
		return true;
	}
}

/*
 * Lays out its children and then draws a frame bitmap over them. The frame is built when the view
 * first draws with a non-zero size, and rebuilt by setStatusBmp. Card rectangles are computed once
 * from the padding and size. Only the status marker is painted into the frame, aligned to the
 * inner card's left edge.
 */
package com.torvonor.littlecaesars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class InstoreTopCardLayout extends RelativeLayout {
	/**
	 * Dip constants are turned into pixels in the constructor by multiplying by the display
	 * density.
	 */
	private static final float BOTTOM_OFFSET_DIP = 3;
	private static final float CORNER_RADIUS_DIP = 15;
	private static final float MID_RECT_HEIGHT_DIP = 5;
	private static final float WHITE_PADDING_DIP = 1.5f;
	private static final int SHADOW_COLOR = Color.parseColor("#26000000");
	private static final int SHADOW_RADIUS_DIP = 10;
	private static final int SHADOW_OFFSET = 10;
	private static final int FRAME_COLOR = Color.parseColor("#F0F0F0");
	private static final int OUTER_COLOR = Color.parseColor("#D5D5D5");
	private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOuterRect;
	private RectF mGrayRect;
	private RectF mWhiteRect;
	private RectF mCutRect;
	private float mCornerRadius;
	private int mBGColor;
	private float mBottomOffset;
	private float mMidRectHeight;
	private float mWhitePad;
	private float mDensity;
	private Paint mCutPaint;
	private Paint mPaint;
	private Bitmap mCardFrame;
	private Bitmap mStatusMarkerBmp;
	private float mShadowRadius;
	private LinearGradient mColorGrad;
	
	@SuppressLint("NewApi")
	public InstoreTopCardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mFramePaint.setStyle(Paint.Style.FILL);
		mFramePaint.setColor(FRAME_COLOR);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		
		mCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCutPaint.setStyle(Paint.Style.FILL);
		mCutPaint.setColor(Color.RED);
		// DST_OUT erases the destination wherever this paint is opaque; the red colour serves only
		// as a fully opaque source.
		mCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		mDensity = getResources().getDisplayMetrics().density;
		
		mCornerRadius = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
		mBottomOffset = BOTTOM_OFFSET_DIP * getResources().getDisplayMetrics().density;
		mMidRectHeight = MID_RECT_HEIGHT_DIP * getResources().getDisplayMetrics().density;
		mWhitePad = WHITE_PADDING_DIP * getResources().getDisplayMetrics().density;
		mShadowRadius = SHADOW_RADIUS_DIP * getResources().getDisplayMetrics().density;
		mBGColor = getResources().getColor(
				R.color.instore_bg);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// If the size is still zero, createCardFrame leaves mCardFrame null, so it is tried again
		// on the next draw.
		if(mCardFrame == null) {
			createCardFrame();
		}
		super.dispatchDraw(canvas);
		
		
		// The frame is drawn after the children, so it appears on top of them.
		if(mCardFrame != null) {
			canvas.drawBitmap(mCardFrame, 0, 0 , null);
		}
		
	}
	
	public void setStatusBmp(int resID) {
		mStatusMarkerBmp = BitmapFactory.decodeResource(getResources(), resID);
		
		// Rebuilds at once. Before layout nothing is created and the first draw builds the frame
		// instead.
		createCardFrame();
		invalidate();
	}
	
	private void createCardFrame() {
		if(getWidth() != 0 && getHeight() != 0) {
			mCardFrame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas frameCanvas = new Canvas(mCardFrame);
			
			// Rectangles are computed only on the first build; a later size change keeps the old
			// ones.
			if(mWhiteRect == null) {
				mOuterRect = new RectF(getPaddingLeft(), getPaddingTop(),
						getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
				
				mGrayRect = new RectF(mOuterRect);
				mGrayRect.inset(1, 1);
				
				// The white card is the gray rectangle with its bottom raised by 3dp, for example
				// 6px at density 2.
				mWhiteRect = new RectF(mGrayRect.left, mGrayRect.top, mGrayRect.right, mGrayRect.bottom - mBottomOffset);

				mCutRect = new RectF(mWhiteRect);
				
				mCutRect.inset(mWhitePad, mWhitePad);
				
				float midRectOffset = (getHeight() - mMidRectHeight) / 2;
				
				UtilFunctions.logIfDebug("instore", "HorizontalCardLayout dispatchDraw! midRectOffset = " + midRectOffset);
			}
		
		
			
			if(mStatusMarkerBmp != null) {
				// The marker is placed 20dp below the top padding.
				frameCanvas.drawBitmap(mStatusMarkerBmp, mWhiteRect.left, getPaddingTop() + 20 * mDensity, null);
			}
		}
		
		
		
	}
	
}

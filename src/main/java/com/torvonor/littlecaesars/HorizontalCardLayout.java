/*
 * Turns a RelativeLayout into a card whose content area keeps a fixed height-to-width ratio. On
 * the first measure pass with a wider-than-tall size, setSizes pads the excess dimension equally
 * on both sides, then sizes and places three child views as fractions of the remaining content
 * area. The constructor turns DIP constants into pixels and prepares three fill paints.
 * createCardFrame uses these paints and the padded content bounds to render a background bitmap.
 * The soft-light helpers derive a lighter and a darker opaque variant from the color given to
 * setColor.
 */
package com.torvonor.littlecaesars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HorizontalCardLayout extends RelativeLayout {
	
	private Bitmap mCardFrame;
	private int mColor;
	private LinearGradient mColorGrad;
	private Paint mPaint;
	private Paint mCutPaint;
	private Paint mFramePaint;
	
	private static final float CORNER_RADIUS_DIP = 15;
	/**
	 * Target content height divided by width; setSizes trims whichever dimension exceeds it into
	 * padding.
	 */
	private static final float HEIGHT_WIDTH_RATIO = 0.5298013f;
	private static final float BOTTOM_OFFSET_DIP = 3;
	private static final float WHITE_PADDING_DIP = 1.5f;
	private static final int SHADOW_COLOR = Color.parseColor("#50000000");
	private static final float USER_NAME_LEFT_MARGIN = (float) 0.34531695;
	private static final float USER_NAME_TOP_MARGIN = (float) 0.121428571;
	private static final float SITE_NAME_LEFT_MARGIN = (float) 0.638599811;
	private static final float SITE_NAME_TOP_MARGIN = (float) 0.25;
	private static final float MID_RECT_HEIGHT_DIP = 5;
	private static final int FRAME_COLOR = Color.parseColor("#CDCDCD");
	private static final int BG_COLOR = Color.parseColor("#343537");
	
	private float mCornerRadius;
	private float mBottomOffset;
	private RectF mWhiteRect;
	private RectF mGrayRect;
	private RectF mCutRect;
	private float mWhitePad;
	/**
	 * Set once by setSizes and never reset, so the ratio padding and child sizing run a single
	 * time per instance.
	 */
	private boolean mSizesAreSet = false;
	private static final int SHADOW_OFFSET = 10;
	private static final int SHADOW_RADIUS = 8;

	@SuppressLint("NewApi")
	public HorizontalCardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// On platforms where setLayerType does not exist the call throws NoSuchMethodError, which
		// is swallowed so construction still completes.
		try {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} catch (java.lang.NoSuchMethodError e) {
		}
		
		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFramePaint.setStyle(Paint.Style.FILL);
		mFramePaint.setColor(FRAME_COLOR);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		
		mCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCutPaint.setStyle(Paint.Style.FILL);
		mCutPaint.setColor(Color.RED);
		// DST_OUT clears destination pixels wherever this opaque paint draws, so its red color
		// never shows; only its alpha matters.
		mCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		// Converts DIP to pixels, e.g. 15 dip at density 2.0 gives a 30 px corner radius.
		mCornerRadius = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
		mBottomOffset = BOTTOM_OFFSET_DIP * getResources().getDisplayMetrics().density;
		mWhitePad = WHITE_PADDING_DIP * getResources().getDisplayMetrics().density;
	}
	
	public void setColor(int color){
		mColor = color;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		UtilFunctions
		.logIfDebug("HorizontalCardLayout", "onLayout! width = " + this.getWidth() + " height = " + this.getHeight());
		
		super.onLayout(changed, l, t, r, b);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		UtilFunctions
				.logIfDebug("HorizontalCardLayout", "onMeasure! width = " + widthSize + " height = " + heightSize);
		
		// Portrait or square measure specs skip setSizes, leaving padding and child sizes
		// untouched until a wider-than-tall pass arrives.
		if (widthSize > heightSize) {
			setSizes(widthSize - getPaddingLeft() - getPaddingRight(), heightSize - getPaddingBottom() - getPaddingTop());
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void createCardFrame(){
		// Needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height.
		mCardFrame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas frameCanvas = new Canvas(mCardFrame);
		
		// Rects are built only on the first call, so they keep the padding and size in effect at
		// that moment even if the view later changes.
		if (mWhiteRect == null){
			mWhiteRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), 
					getHeight() - getPaddingBottom() - mBottomOffset);
			mGrayRect = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), 
					getHeight() - getPaddingBottom());
			mCutRect = new RectF(mWhiteRect);
			mCutRect.inset(mWhitePad, mWhitePad);
		}
		
		frameCanvas.drawColor(BG_COLOR);
		mPaint.setShader(null);
		mFramePaint.setShadowLayer(SHADOW_RADIUS, 0, SHADOW_OFFSET, SHADOW_COLOR);
		// Draw order matters: the shadowed gray rect first, then the white rect, which stops
		// mBottomOffset short of the gray bottom so a gray strip stays visible below it.
		frameCanvas.drawRoundRect(mGrayRect, mCornerRadius, mCornerRadius, mFramePaint);
		frameCanvas.drawRoundRect(mWhiteRect, mCornerRadius, mCornerRadius, mPaint);
		// Punches out the interior inset by mWhitePad, leaving a transparent window framed by a
		// white ring mWhitePad wide.
		frameCanvas.drawRoundRect(mCutRect, mCornerRadius, mCornerRadius, mCutPaint);
	}
	
	private void setSizes(int w, int h){
		// Without this guard each later measure would add the extra padding again on top of the
		// existing padding.
		if (mSizesAreSet == false){
			// Keep the card at its fixed aspect ratio by padding the excess dimension
			float curRatio = (float) h / w;
			// Example: w=1000, h=600 gives ratio 0.6, so newHeight=(int)529.8=529 and
			// addPad=(600-529)/2=35 is added to both top and bottom.
			if (curRatio > HEIGHT_WIDTH_RATIO){
				int newHeight = (int) (HEIGHT_WIDTH_RATIO * w);
				int addPad = (h - newHeight) / 2;
				setPadding(getPaddingLeft(), getPaddingTop() + addPad, getPaddingRight(), getPaddingBottom() + addPad);
				h = newHeight;
			} else if (curRatio < HEIGHT_WIDTH_RATIO){
				// Example: w=1000, h=400 gives newWidth=755 and addPad=245/2=122 per side; the odd
				// leftover pixel stays in the content width.
				int newWidth = (int) (h / HEIGHT_WIDTH_RATIO);
				int addPad = (w - newWidth) / 2;
				setPadding(getPaddingLeft() + addPad, getPaddingTop(), getPaddingRight() + addPad, getPaddingBottom());
				w = newWidth;
			}
			
			mSizesAreSet = true;
			
			// Assumes children with these ids already exist when the first qualifying measure
			// runs.
			RoundedImageView userPicView = (RoundedImageView) findViewById(R.id.instoreBigCardUserPic);
			userPicView.setOval(true);
			userPicView.setBorderColor(Color.WHITE);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) userPicView.getLayoutParams();
			// The picture is a square half the content height, e.g. 264 px when h=529.
			lp.height = (int) (0.50 * h);
			lp.width = (int) (0.50 * h);
			
			RelativeLayout.LayoutParams userNameLp = (RelativeLayout.LayoutParams) findViewById(R.id.bigCardUserNameTxt).getLayoutParams();
			userNameLp.leftMargin = (int) (w * USER_NAME_LEFT_MARGIN);
			userNameLp.topMargin = (int) (h * USER_NAME_TOP_MARGIN);
			
			RelativeLayout.LayoutParams statusImLp = (RelativeLayout.LayoutParams) findViewById(R.id.bigCardStatusIm).getLayoutParams();
			statusImLp.leftMargin = (int) (w * USER_NAME_LEFT_MARGIN);
			statusImLp.topMargin = (int) (h * SITE_NAME_TOP_MARGIN);
			
			 UtilFunctions.logIfDebug("HorizontalCardLayout", "setSizes! lp.height = " + statusImLp.height + " lp.width  = " + statusImLp.width);
		}
	}
	
	private int getSoftLightWhite(){
		// The square root lifts each channel, e.g. 64 becomes (int)(255*sqrt(0.251))=127.
		int redVal = (int) (255*Math.sqrt(Color.red(mColor)/255.0f));
		int greenVal = (int) (255*Math.sqrt(Color.green(mColor)/255.0f));
		int blueVal = (int) (255*Math.sqrt(Color.blue(mColor)/255.0f));
		return Color.argb(255, redVal, greenVal, blueVal);
	}
	
	private int getSoftLightBlack(){
		// Squaring darkens each channel, e.g. 64 becomes (int)(255*0.063)=16.
		int redVal = (int) (255*Math.pow(Color.red(mColor)/255.0f, 2));
		int greenVal = (int) (255*Math.pow(Color.green(mColor)/255.0f, 2));
		int blueVal = (int) (255*Math.pow(Color.blue(mColor)/255.0f, 2));
		return Color.argb(255, redVal, greenVal, blueVal);
	}

}

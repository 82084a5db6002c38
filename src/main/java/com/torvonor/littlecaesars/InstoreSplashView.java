/*
 * Draws a full-screen overlay and then reveals what lies beneath it. The overlay is a tinted fill
 * over an optional cover picture, with a radial glow near the bottom and child views on top.
 * showSeeYourApp inflates a layout with two counter-rotating circles and the site name. startCnt,
 * which needs that layout because it looks up seeAppCntTxt, runs a 3-2-1 countdown. When the
 * countdown ends, startErasing moves drawing into an offscreen bitmap, where a transparent circle
 * grows from the countdown's centre each frame until the view hides itself. mColor must be set
 * through setBGColor before the first draw, because the glow is built from it only once.
 */
package com.torvonor.littlecaesars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InstoreSplashView extends RelativeLayout {
	private Paint mPaint;
	private float mCenterX;
	private float mCenterY;
	private float mRadius;
	private int mColor;
	/**
	 * Set once the glow gradient is built in dispatchDraw. A later setBGColor call changes the
	 * fill colour but not the glow colour.
	 */
	private boolean mColorIsSet = false;
	private boolean mIsSeeAppMode = false;
	/**
	 * Makes startCnt run its countdown only once per view.
	 */
	private boolean mCntInPrgrs = false;
	private boolean mIsErasing = false;
	private Bitmap mEraseBmp;
	private Canvas mEraseCnvs;
	private Paint mErasePaint;
	/**
	 * Radius in pixels of the transparent hole; it grows by 15dp on each erasing frame.
	 */
	private int mEraseRadius = 0;
	private float mEraseCenterY;
	/**
	 * Counts onAnimationRepeat calls; at 2 the digit switches to "2" and at 4 it switches to "1".
	 */
	private int mRepeatCnt = 0;
	private Bitmap mCoverPicBmp;
	/**
	 * Alpha applied by the two-argument setBGColor: (int)(0.7 * 255) = 178.
	 */
	private static final float ALPHA_FACTOR = 0.7f;
	
	public InstoreSplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups are flagged as not drawing by default; clearing the flag lets this view paint
		// its own background.
		setWillNotDraw(false);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_OVER));
	}
	
	private void drawCoverPic(Canvas canvas) {
		if(mCoverPicBmp != null) {
			float xRatio = (float) getWidth() / (float) mCoverPicBmp.getWidth();
			float yRatio = (float) getHeight() / (float) mCoverPicBmp.getHeight();
			
			// The larger ratio makes the picture cover both dimensions. Example: a 1080x1920 view
			// and a 540x1280 bitmap give ratios 2 and 1.5, so scale is 2 and the image is
			// 1080x2560, overhanging the bottom by 640px.
			float scale = Math.max(xRatio, yRatio);
			
			Matrix matrix = new Matrix();
			// The top edge stays at 0 and the scaled width is centred on the view, so it overhangs
			// equally on both sides.
			matrix.postScale(scale, scale);
			matrix.postTranslate((getWidth() - scale * mCoverPicBmp.getWidth()) / 2, 0);
			canvas.drawBitmap(mCoverPicBmp, matrix, null);
			
		}
	} 
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The glow depends on getWidth and getHeight, so it is built at the first draw, when the
		// size is known.
		if(!mColorIsSet) {
			setSoftLightColor();
		}
		

		drawCoverPic(canvas);
		
		if(mIsErasing) {
			// The offscreen bitmap keeps last frame's pixels, so it is cleared and the whole
			// scene, children included, is redrawn into it before the hole is punched.
			mEraseBmp.eraseColor(Color.TRANSPARENT);
			mEraseCnvs.drawColor(mColor);
			mEraseCnvs.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
			super.dispatchDraw(mEraseCnvs);
			// The CLEAR paint zeroes the bitmap's pixels inside the circle. When the bitmap is
			// composited, the cover picture already drawn on the real canvas, and whatever lies
			// under the view, show through.
			mEraseCnvs.drawCircle(mCenterX, mEraseCenterY, mEraseRadius, mErasePaint);
			
			canvas.drawBitmap(mEraseBmp, 0, 0, null);
			if(mEraseRadius < getHeight()) {
				// mEraseRadius is an int, so the compound add truncates. At density 2 the radius
				// grows 30px per frame, so a 1920px-high view takes 64 frames.
				mEraseRadius += 15.0f * getResources().getDisplayMetrics().density;
				this.invalidate();
			}
			else {
				// Once the radius reaches the view height, invalidation stops and the overlay
				// removes itself from layout.
				this.setVisibility(View.GONE);
			}
		}
		else {
			//Draw rectangle
			canvas.drawColor(mColor); 
			canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);	
			super.dispatchDraw(canvas);
		}
	}
	
	private void startErasing() {
		// Needs a laid-out, non-zero size; it is called only when the countdown animation ends,
		// well after layout.
		mEraseBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mEraseCnvs = new Canvas(mEraseBmp);
		mErasePaint = new Paint();
		mErasePaint.setAntiAlias(true);
		mErasePaint.setStyle(Paint.Style.FILL);
		mErasePaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR));
		mIsErasing = true;
		this.invalidate();
	}
	
	public void setBGColor(int color) {
		// Keeps the alpha of the given colour, unlike the two-argument overload.
		mColor = color;
	}
	
	public void setBGColor(int color, String picUrl) {
		mCoverPicBmp = ImageLoader.getInstance(getContext())
				.getBitmapIfInCache(picUrl);
		// Any alpha in the given colour is replaced by 178.
		mColor = Color.argb((int)(ALPHA_FACTOR * 255), Color.red(color), Color.green(color), Color.blue(color));
	}
	
	private static int darkenColor(int color) {
		float [] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		final float FACTOR = 0.8f;
		// Only HSV value is scaled, so hue and saturation stay the same; value 1.0 becomes 0.8.
		// HSVToColor returns an opaque colour, so the 0.7 alpha of mColor is dropped.
		hsv[2] *= FACTOR;
		return Color.HSVToColor(hsv);
	}
	
    public void showSeeYourApp(String siteName) {
    	
		setmIsSeeAppMode(true);
    	// Clears earlier children so the preview layout is the only content.
    	this.removeAllViews();
    	LayoutInflater inflater = (LayoutInflater)
			getContext().getSystemService
			(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.preview_app_cnt, this); 
		
		final int darkColor = darkenColor(mColor);
		TextView siteNameTxt = (TextView) findViewById(R.id.seeAppSiteName);
		siteNameTxt.setText(siteName);
		
		final ImageView outerCirc = (ImageView) findViewById(R.id.seeAppOuterCirc);
		final ImageView innerCirc = (ImageView) findViewById(R.id.seeAppInnerCirc);
		innerCirc.setImageDrawable(UtilFunctions.getColorFilledImage(
				R.drawable.instore_see_app_in_action_inner_circle, darkColor, this.getContext()));
		
		// The rotations start on the next global layout, and the listener removes itself so they
		// start only once.
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// 180 x 8 = 1440 degrees, four turns in 8000ms, so one turn every 2s about the
				// view's centre; innerRotate turns the other way.
				Animation outerRotate= new RotateAnimation(0.0f, 180.0f*8,
		                      Animation.RELATIVE_TO_SELF, 0.5f, 
		                      Animation.RELATIVE_TO_SELF, 0.5f);

				outerRotate.setDuration(8000);
				outerRotate.setRepeatCount(Animation.INFINITE);
				Animation innerRotate= new RotateAnimation(0.0f, 180.0f*(-8),
		                      Animation.RELATIVE_TO_SELF, 0.5f, 
		                      Animation.RELATIVE_TO_SELF, 0.5f);
				innerRotate.setDuration(8000);
				innerRotate.setRepeatCount(Animation.INFINITE);
				
				outerCirc.startAnimation(outerRotate);
				innerCirc.startAnimation(innerRotate);
				// Before API 16 the removal method has the older name
				// removeGlobalOnLayoutListener.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				    getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
    }
    
    public void startCnt() {
    	if(!mCntInPrgrs) {
    		mCntInPrgrs = true;
    		final TextView cnt = (TextView) findViewById(R.id.seeAppCntTxt);
    		
    		cnt.setTextColor(darkenColor(mColor));
			final Animation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnim.setDuration(500);
			// Five repeats give six 500ms runs, 3s in total. With REVERSE the digit grows and
			// shrinks three times, once each for 3, 2 and 1.
			scaleAnim.setRepeatCount(5);
			scaleAnim.setRepeatMode(Animation.REVERSE);
			// The sixth run is a reverse run, so the animation ends at scale 0, and fill-after
			// keeps the digit hidden.
			scaleAnim.setFillAfter(true);
			scaleAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					cnt.setText("3");
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					UtilFunctions.logIfDebug("instore", " InstoreSplashView onAnimationRepeat  " + mRepeatCnt);
					mRepeatCnt++;
					if(mRepeatCnt == 2) {
						cnt.setText("2");
					}
					else if (mRepeatCnt == 4) {
						cnt.setText("1");
					}
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					View v = findViewById(R.id.seeAppCntLayout);
					// Vertical centre of the countdown block, from its top relative to its parent
					// plus half its height (integer division), used as the hole's centre.
					mEraseCenterY = v.getTop() + v.getHeight() / 2;
					startErasing();
				}
			});
			// Starts the countdown 200ms after the call.
			cnt.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					cnt.startAnimation(scaleAnim);
				}
			}, 200);
    	}
    }
    
    private void setSoftLightColor() {
    	// The square root brightens each channel toward white. Example: red 64 becomes sqrt(0.251)
    	// = 0.501 x 255, which is 127.
    	int redVal = (int)(Math.sqrt((float)Color.red(mColor) / 255.0f) * 255.0);
    	int greenVal = (int)(Math.sqrt((float)Color.green(mColor) / 255.0f) * 255.0);
    	int blueVal = (int)(Math.sqrt((float)Color.blue(mColor) / 255.0f) * 255.0);
    	
    	UtilFunctions.logIfDebug("instore", "InstoreSplashView setSoftLightColor. Original: red = " + Color.red(mColor) + " green = " + Color.green(mColor) +
    			" blue = " + Color.blue(mColor));
    	UtilFunctions.logIfDebug("instore", "InstoreSplashView setSoftLightColor. redVal = " + redVal + " greenVal = " + greenVal);
    	
    	int startColor = Color.argb(255, redVal, greenVal, blueVal);
    	// Same colour with zero alpha; with CLAMP, everything past the radius stays transparent.
    	int endColor = Color.argb(0, redVal, greenVal, blueVal);
    	
    	mCenterX = getWidth() / 2;
    	// Glow centre sits 70dp above the bottom edge, with a radius of half the view width.
    	mCenterY = getHeight() - 70 * getResources().getDisplayMetrics().density; 
    	mRadius = getWidth() / 2; 
    	RadialGradient grad = new RadialGradient(mCenterX, mCenterY, mRadius,
        		startColor, endColor, Shader.TileMode.CLAMP);
    	
    	mPaint.setShader(grad);
    	
    	mColorIsSet = true;
    }

	public boolean isSeeAppMode() {
		return mIsSeeAppMode;
	}

	public void setmIsSeeAppMode(boolean mIsSeeAppMode) {
		this.mIsSeeAppMode = mIsSeeAppMode;
	}
}

/*
 * Draws a textured frame with a rounded window on top of this layout's children. After the
 * children are drawn, dispatchDraw checks the cached frame bitmap against the current view size.
 * On a mismatch, createWindowFrame paints the whole area with a card-background shader and then
 * clears a rounded rectangle inset from the edges, so the children show through the hole. The
 * background shader is decoded once and kept in a static field that every instance shares. Touch
 * events are only logged and then passed to RelativeLayout unchanged.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NearbyPlaceLayout extends RelativeLayout {

	private static final float PADDING_LEFT_DIP = 6f;
	private static final float PADDING_TOP_DIP = 4f;
	private Bitmap windowFrame;
	private Paint mFramePaint;
	/**
	 * Decoded on the first getShader call and then shared by all instances. CLAMP stretches the
	 * image's edge pixels outward when the view is larger than the bitmap.
	 */
	private static BitmapShader mShader;

	public static BitmapShader getShader(Resources res) {
		if (mShader == null) {
			Bitmap bg = BitmapFactory.decodeResource(res, R.drawable.nearby_card_bg);
			mShader = new BitmapShader(bg, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		}
		return mShader;
	}
	
	public NearbyPlaceLayout(Context context) {
		super(context);
	}

	public NearbyPlaceLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NearbyPlaceLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// The frame is built on the first draw, using the view size at that moment, and rebuilt
		// whenever the view size changes.
		if (windowFrame == null || windowFrame.getWidth() != getWidth() || windowFrame.getHeight() != getHeight())
			createWindowFrame();
		
		// Drawn after super.dispatchDraw so the frame lies over the edges of the children rather
		// than being hidden beneath them.
		canvas.drawBitmap(windowFrame, 0, 0, null);
	}

	protected void createWindowFrame() {
		windowFrame = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas osCanvas = new Canvas(windowFrame);
		
		// Padding and corner radius are converted from dip to pixels. At density 2 the window is
		// inset 12 px at left and right and 8 px at top and bottom, with 24 px corners.
		float padTop = PADDING_TOP_DIP * getResources().getDisplayMetrics().density;
		float padLeft = PADDING_LEFT_DIP * getResources().getDisplayMetrics().density;
		
		RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
		RectF innerRectangle = new RectF(padLeft, padTop, getWidth()-padLeft, getHeight()-padTop);
		float cornerRadius = 12f * getResources().getDisplayMetrics().density;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(getShader(getResources()));
		
		osCanvas.drawRect(outerRectangle, paint);

		paint.setColor(0xFFFF0000);
		// SRC_OUT keeps the source only where the destination is transparent. Where the card
		// background just drawn is opaque, the rounded inner area therefore becomes transparent
		// and forms the window.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		osCanvas.drawRoundRect(innerRectangle, cornerRadius, cornerRadius, paint);

		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFramePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    UtilFunctions.logIfDebug("NearbyPlaceLayout", "onInterceptTouchEvent ACTION = " + ev.getAction() + " x = " + ev.getX() + " y = " + ev.getY());
	    return super.onInterceptTouchEvent(ev);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      UtilFunctions.logIfDebug("NearbyPlaceLayout", "onTouchEvent ACTION = " + event.getAction() + " x = " + event.getX() + " y = " + event.getY());
      return super.onTouchEvent(event);
    }
}

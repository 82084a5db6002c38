/*
 * Extends ImageView with three extras. It can show a loading animation by swapping numbered
 * drawables on a Handler. It can free its bitmap through recycle. It reports touch-down to an
 * optional listener. startLoading creates the handler and posts the first frame, stopLoading
 * removes the pending frame, and recycle does nothing while loading is active. onDraw catches
 * drawing exceptions and logs the position it was given.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SpecialImageView extends ImageView {
	/**
	 * The animation frames are the drawables loading_1 through loading_11.
	 */
	public static final int NUM_LOADING_IMAGES = 11;
	private int mLoadingImCtr = 1;
	private Handler mHandler;
	/**
	 * This is true from startLoading until stopLoading. It blocks a second start and makes recycle
	 * a no-op.
	 */
	private boolean mLoadingDialogShown;
	private DownUpTouchListener mListener;
	private int mPosition;
	
	public interface DownUpTouchListener {
		public void onDown();
		public void onUp();
	}
	
	public SpecialImageView(Context context) {
		super(context);
	}
	
	public SpecialImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SpecialImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor sets a listener and position; the others leave the listener null, so
	 * onDown never fires for them.
	 */
	public SpecialImageView(Context context, DownUpTouchListener listener, int pos) {
		super(context);
		mListener = listener;
		mPosition = pos;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		UtilFunctions.logIfDebug("gallery", "got touchEvent!!! action = " + event.getAction());
		if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
			mListener.onDown();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Detaches the drawable's callback, recycles its bitmap and then clears the image, so the view
	 * no longer holds the recycled bitmap.
	 */
	public void recycle() {
		if (!mLoadingDialogShown) {
			if (getDrawable() != null) {
				UtilFunctions.logIfDebug("gallery", "drawable is not null");
				getDrawable().setCallback(null);
				if (getDrawable() instanceof BitmapDrawable) {
					UtilFunctions.logIfDebug("gallery", "drawable is bitmap!");
					BitmapDrawable bd = (BitmapDrawable) getDrawable();
					Bitmap bm = bd.getBitmap();
					if (bm != null) {
						UtilFunctions.logIfDebug("gallery", "recycling bitmap!");
						((BitmapDrawable) getDrawable()).getBitmap().recycle();
						setImageBitmap(null);
					}
				}
			
			}
		}
	}
	
	/**
	 * Must follow startLoading, because mHandler is created there.
	 */
	public void stopLoading() {
		mHandler.removeCallbacks(mLoadingStep);
		mLoadingDialogShown = false;
	}
	
	public void startLoading() {
		if (!mLoadingDialogShown) {
			mLoadingDialogShown = true;
			// The new Handler uses the calling thread's looper, so every frame runs on that
			// thread.
			mHandler = new Handler();
			mHandler.post(mLoadingStep);
		}
		else {
			UtilFunctions.logIfDebug("TorvoNor", "Loading dialog already shown!");
		}
	}
	
	
	
	// Cycles through the loading_1 .. loading_N drawables every 60 ms
	private Runnable mLoadingStep = new Runnable() {
		public void run() {
			int curImage = 0;
			
			// The counter wraps from 11 back to 1. Because it starts at 1 and is advanced before
			// use, the first frame shown is loading_2.
			if (mLoadingImCtr == NUM_LOADING_IMAGES)
				mLoadingImCtr = 1;
			else
				mLoadingImCtr++;
			
			try {
				// Reflection looks up the R.drawable field named loading_N. If the lookup fails,
				// the exception is caught, the next frame is not posted, and the animation stops.
				curImage = com.torvonor.littlecaesars.R.drawable.class
						.getField(
								"loading_" + String.valueOf(mLoadingImCtr))
						.getInt(null);
				
				setImageResource(curImage);
				mHandler.postDelayed(this, 60);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception from drawing is printed and logged with mPosition instead of propagating.
		try {
			super.onDraw(canvas);
		}
		catch (Exception e) {
			e.printStackTrace();
			UtilFunctions.logErrIfDebug("gallery", "Exception in onDraw!!!! position " + mPosition);
		}
	}
}

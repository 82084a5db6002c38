/*
 * Draws a slowly panning, cross-fading slideshow of three drawables across the whole view. On the
 * first draw it loads the bitmaps, sizes a source window with the view's aspect ratio and starts
 * mAnimStep. Every 30 ms mAnimStep moves the window one pixel to the right and fades the next
 * bitmap in near the current bitmap's right edge. Removing the step when the view is detached
 * stops the loop.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class SignupBGView extends View {

	private ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
	private Bitmap mCurBmp, mNextBmp;
	private Rect mBounds, mCurRect, mNextRect, mOrigRect;
	private Paint mPaint;
	/**
	 * Index of the bitmap to queue next. It starts at 2 because bitmaps 0 and 1 are current and
	 * next on the first draw; after that it cycles 2, 0, 1.
	 */
	private int mCurIdx = 2;
	
	public SignupBGView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		
		mPaint = new Paint();
		// Paint for the next bitmap, which stays invisible until the fade starts.
		mPaint.setAlpha( 0 );
	}

	private Runnable mAnimStep = new Runnable() {
		@Override
		public void run() {
			// Example: with a 500-pixel-wide bitmap the fade begins once the right edge passes
			// 480. Alpha then rises by 20 per step, capped at 255 after 13 steps. The next window
			// moves in step with the current one.
			if ( mCurRect.right > mCurBmp.getWidth()-20 ) {
				mPaint.setAlpha( Math.min( mPaint.getAlpha()+20, 255 ));
				mNextRect.offset( 1, 0 );
			}
			mCurRect.offset( 1, 0 );
			// The next bitmap keeps its already-moved window so the pan continues smoothly, and
			// the newly queued bitmap starts from mOrigRect.
			if ( mCurRect.right >= mCurBmp.getWidth() ) {
				mCurBmp = mNextBmp;
				mCurRect = mNextRect;
				mNextBmp = mBmps.get( mCurIdx );
				mNextRect = new Rect( mOrigRect );
				mCurIdx = ( mCurIdx + 1 ) % 3;
				mPaint.setAlpha( 0 );
			}
			
			postDelayed( this, 30 );
			invalidate();
		}
	};
	
	@Override
	protected void onDraw( Canvas canvas ) {
		// A null mBounds marks the first draw, which is when getWidth and getHeight hold real
		// sizes. Example: a 1080x1920 view gives a ratio of 0.5625; a 1000-pixel bitmap then gives
		// w = 800 and h = 1422.
		if ( mBounds == null ) {
			mBmps.add( BitmapFactory.decodeResource(getResources(), R.drawable.signup_bg1 ));
			mBmps.add( BitmapFactory.decodeResource(getResources(), R.drawable.signup_bg2 ));
			mBmps.add( BitmapFactory.decodeResource(getResources(), R.drawable.signup_bg3 ));
			mCurBmp = mBmps.get( 0 );
			mNextBmp = mBmps.get( 1 );
			
			mBounds = new Rect( 0, 0, getWidth(), getHeight());
			
			float ratio = (float)getWidth() / (float)getHeight();
			int w = (int)( mCurBmp.getWidth() * 0.8f );
			int h = (int)( w / ratio );
			mOrigRect = new Rect( 0, 0, w, h );
			
			UtilFunctions.logIfDebug("TorvoNor", "ratio = " + ratio + " w = " + w + " getWidth() = " + getWidth() + " getHeight()" + getHeight());
			
			mCurRect = new Rect( mOrigRect );
			mNextRect = new Rect( mOrigRect );
			
			postDelayed( mAnimStep, 100 );
		}
		
		// The current bitmap is drawn opaque, and the next one is drawn on top with the fading
		// paint.
		canvas.drawBitmap( mCurBmp, mCurRect, mBounds, null );
		canvas.drawBitmap( mNextBmp, mNextRect, mBounds, mPaint );
		
		super.onDraw( canvas );
	}
	
	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks( mAnimStep );
		super.onDetachedFromWindow();
	}

}

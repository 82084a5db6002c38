/*
 * TextView with a custom font, optional rotation and a drawn background: an outlined or filled
 * rounded rectangle or oval, plus a filled overlay shown while pressed whose corners can each be
 * squared off. Setters such as setBGColor, setPushDistanceMode, setRoundCorners and
 * setChangingSize store flags and paints that onDraw reads; the geometry is computed on the first
 * draw that needs it and then reused. onTouchEvent flips the pressed flag that onDraw checks, and
 * onLayout and shrinkToFit lower the text size one unit at a time until the text fits or mMinSize
 * is reached.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class FontableTextView extends TextView {

    /**
     * Corner radius in dp, converted to pixels in onDraw; push distance mode uses 5 px instead.
     */
    private static final int CORNER_RADIUS_DIP = 8;
    
    /**
     * Lower bound on text size, shared by setFitToWidth and setChangingSize, so the later of those
     * calls sets it for both modes.
     */
    private float mMinSize;
    private boolean mFitToWidth = false;
    
    private boolean mHasBG = false;    
    private boolean mOvalBG = false;
    private boolean mHasColor = false;
	private boolean mRndTopLeft = false;
	private boolean mRndTopRight = false;
	private boolean mRndBottomRight = false;
	private boolean mRndBottomLeft = false;
	private boolean mIsPresed = false;
	private boolean mHasChangingSize = false;
	private boolean mPushDistanceMode = false;	
	
	private float mAngle = 0;
	private float mCornerRad;		
	private int mTextColor;
	
	private Paint mBGPaint;
	private Paint mBGFillPaint;
	//max number of lines allowed to draw for CHANGING SIZE MODE
	private int mMaxLines;
	/**
	 * Current text size in dip for changing-size mode, starting at maxSize and decremented by
	 * shrinkToFit.
	 */
	private int mCurSize;
	
	private RectF mBounds;
	private RectF mInnerBounds;
	
	//corner rectangles, for drawing square topLeft, bottomRight, etc
	private RectF mTopLeftRec;
	private RectF mTopRightRec;
	private RectF mBottomRightRec;
	private RectF mBottomLeftRec;
	
	@SuppressWarnings("unused")
	public FontableTextView(Context context){ 
		super(context);
	}

	public FontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		UtilFunctions.setCustomFont(this, context, attrs, R.styleable.com_torvonor_littlecaesars_FontableTextView, R.styleable.com_torvonor_littlecaesars_FontableTextView_font);
		
		
		// The angle attribute defaults to 0, which draws the text without rotation.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_torvonor_littlecaesars_FontableTextView);
	
		setAngle(a.getFloat(R.styleable.com_torvonor_littlecaesars_FontableTextView_angle, 0));
		
		a.recycle();
	} 

	public FontableTextView(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);
		UtilFunctions.setCustomFont(this, context, attrs, R.styleable.com_torvonor_littlecaesars_FontableTextView, R.styleable.com_torvonor_littlecaesars_FontableTextView_font);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_torvonor_littlecaesars_FontableTextView);
		
		setAngle(a.getFloat(R.styleable.com_torvonor_littlecaesars_FontableTextView_angle, 0));
		
		a.recycle();
	}
	
	@Override protected void onDraw(Canvas canvas) {        	
        // Geometry is built once, on the first draw with a background or color, and kept while
        // mBounds is non-null, so it reflects the view size at that draw.
        if ((mHasBG || mHasColor) && mBounds == null){
        	        	
    		mBounds = new RectF(0,0,getWidth(),getHeight());    		
    		// For an oval on a view taller than wide, vertical padding of half the difference
    		// makes the oval a circle; width 100 and height 140 give a pad of 20 and inner bounds
    		// from (1,21) to (99,119), a 98 by 98 circle.
    		if (mOvalBG && getHeight() > getWidth()){    			
    			float verPad = (getHeight() - getWidth()) / 2;
    			this.setPadding(0, (int)verPad, 0, (int)verPad);
    			mInnerBounds = new RectF(1,1 + verPad,getWidth() - 1,getHeight() - 1 - verPad);
    		} else {
    			// Inner bounds sit 1 px inside the view so the stroke, centered on the path, is
    			// not clipped at the edges.
    			mInnerBounds = new RectF(1,1,getWidth() - 1,getHeight() - 1);
    		}
    		
    		if (mPushDistanceMode){
        		mCornerRad = 5;
        	} else {        
        		final float scale = getResources().getDisplayMetrics().density;        		
        		mCornerRad = CORNER_RADIUS_DIP * scale;
        	}
    		
    		// Square patches of side mCornerRad at each corner, drawn over the pressed fill to
    		// square off any corner not marked round.
    		mTopLeftRec = new RectF(mBounds.left,mBounds.top,mBounds.left + mCornerRad,mBounds.top + mCornerRad);
    		mTopRightRec = new RectF(mBounds.right - mCornerRad,mBounds.top,mBounds.right,mBounds.top + mCornerRad);
    		mBottomRightRec = new RectF(mBounds.right - mCornerRad,mBounds.bottom - mCornerRad,mBounds.right,mBounds.bottom);
    		mBottomLeftRec = new RectF(mBounds.left,mBounds.bottom - mCornerRad,mBounds.left + mCornerRad,mBounds.bottom);	
    		
       	}
        
        if (mHasBG){        	
        	UtilFunctions.logIfDebug("instore", "FontableTextView onDraw hasBG. getHeight() = " + getHeight() + " getWidth() = " + getWidth());
        	if (mOvalBG){
        		canvas.drawOval(mInnerBounds, mBGPaint);
        	} else {            
        		UtilFunctions.logIfDebug("instore", "FontableTextView onDraw drawing roundRect. color = " + mBGPaint.getColor() + " mInnerBounds dims = " + mInnerBounds.width() + " X " + mInnerBounds.height());
        		canvas.drawRoundRect(mInnerBounds, mCornerRad, mCornerRad, mBGPaint);
        	}
        }
        
        // The pressed overlay fills the full bounds, not the inset ones, and appears only for
        // views configured by setBGColor while a touch is down.
        if (mHasColor && mIsPresed){        	   
			canvas.drawRoundRect(mBounds, mCornerRad, mCornerRad, mBGFillPaint);
			
			if (!mRndTopLeft) canvas.drawRect(mTopLeftRec, mBGFillPaint);
			if (!mRndTopRight) canvas.drawRect(mTopRightRec, mBGFillPaint);
			if (!mRndBottomLeft) canvas.drawRect(mBottomLeftRec, mBGFillPaint);
			if (!mRndBottomRight) canvas.drawRect(mBottomRightRec, mBGFillPaint);         
        }           
        
        if (mAngle == 0){
        	super.onDraw(canvas);
        } else {
            canvas.save();
            // Rotation is about the view center, and save/restore keeps it from affecting later
            // drawing on the canvas.
            canvas.rotate(mAngle, getWidth()/2, getHeight()/2);
            super.onDraw(canvas);
            canvas.restore();
        }
	
        if (mHasChangingSize){
        	shrinkToFit();
        }
	}
	
	public void setAngle(float deg) {
        mAngle = deg;
    }
	
	
	
	/**
	 * Uses one color for both the text and the background.
	 */
	public void setBGColor(int txtAndBgColor, boolean drawBG, boolean fillBG){
		setBGColor(txtAndBgColor,txtAndBgColor, drawBG, fillBG, false);
	}
		
	//drawBG - should draw background
	//fillBG - should fill
	public void setBGColor(int txtColor, int bgColor, boolean drawBG, boolean fillBG){
		setBGColor(txtColor, bgColor, drawBG, fillBG, false);		
	}
	
	//drawBG - should draw background
	//fillBG - should fill
	public void setBGColor(int txtColor, int bgColor, boolean drawBG, boolean fillBG, boolean ovalBG){
		// mHasColor is always set, enabling the pressed overlay, while drawBG alone decides
		// whether the idle background is drawn; the outline is 1 dp wide.
		mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (fillBG){
			mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			mBGPaint.setStyle(Paint.Style.STROKE);
		}
		final float scale = getResources().getDisplayMetrics().density;
		mBGPaint.setStrokeWidth(scale);
		mBGPaint.setColor(bgColor);        
		mHasBG = drawBG;
		mOvalBG = ovalBG;
	
		mBGFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBGFillPaint.setStyle(Paint.Style.FILL);
		mBGFillPaint.setColor(bgColor);
	
		mHasColor = true;
		mTextColor = txtColor;
		setTextColor(txtColor);        
	}
	
	
	public void setRoundCorners(boolean rndTL, boolean rndTR, boolean rndBR, boolean rndBL){
		mRndTopLeft = rndTL;
		mRndTopRight = rndTR;
		mRndBottomRight = rndBR;
		mRndBottomLeft = rndBL;
	}
	
	public void disableColor(){
		mHasColor = false;
		mHasBG = false;
	}
	
	//sets a filled background mode used for push distance
	public void setPushDistanceMode(int bgColor) {
		// Draws a filled background with a 5 px corner radius and leaves mHasColor unchanged, so
		// no pressed overlay or text color swap is added.
		mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		final float scale = getResources().getDisplayMetrics().density;
		mBGPaint.setStrokeWidth(scale);
		mBGPaint.setColor(bgColor);        
		mHasBG = true;
		mPushDistanceMode = true;
	}
	
	/**
	 * Setting a click listener makes the view clickable, which lets onTouchEvent run the pressed
	 * effect; the corner flags choose which overlay corners stay round.
	 */
	public void setOnClickListener(boolean rndTL, boolean rndTR, boolean rndBR, boolean rndBL, View.OnClickListener listener){
		mRndTopLeft = rndTL;
		mRndTopRight = rndTR;
		mRndBottomRight = rndBR;
		mRndBottomLeft = rndBL;
		
		this.setOnClickListener(listener);
	}
	
	/**
	 * Starts the text at maxSize dip with at most maxLines lines; shrinkToFit, called at the end
	 * of each draw, lowers it from there.
	 */
	public void setChangingSize(int minSize, int maxSize, int maxLines){
		mHasChangingSize = true;
		mMaxLines = maxLines;
		mMinSize = minSize;
		mCurSize = maxSize;
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mCurSize);
		this.setMaxLines(mMaxLines);
	}
	
	protected void shrinkToFit(){
		
        // Compares the baseline of the last line, as returned by getLineBounds, with the content
        // height; for example a height of 100 and a last baseline at 120 drop the size by 1 dip
        // and check again, recursing until it fits or reaches mMinSize.
        int h = getHeight()-this.getPaddingBottom()-this.getPaddingTop();
	    int lines = getLineCount();
	    Rect r = new Rect();
	    getLineBounds(0, r);
	    int y2 = getLineBounds(lines-1, r);
	    if (y2 > h && mCurSize > mMinSize)
	    {
	    	mCurSize--;
	    	this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mCurSize);
	        shrinkToFit();
	    }		
	}
	
	//adjusts text size to fit given width, down to a minimum size
	public void setFitToWidth(float minSize){
		mFitToWidth = true;
		mMinSize = minSize;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mOvalBG){
			// An oval view sets its text size to 65% of its width in pixels, so a 100 px wide view
			// uses 65 px text.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(getWidth() * 0.65));
	    }
		
		if (mFitToWidth){
			 // Shrinks the view's own paint by 1 px per step until the measured text width fits
			 // the view width or mMinSize is reached; because the paint is changed directly rather
			 // than through setTextSize, invalidate is needed to redraw.
			 TextPaint tp = getPaint();				
			 float textWidth = tp.measureText(getText().toString());
			 float curSize = tp.getTextSize();
			 
			 while (textWidth > getWidth() && curSize > mMinSize){
				 
				 UtilFunctions.logIfDebug("instore", "FontableTextView changing size! curSize = " + curSize);
				 curSize-=1;
				 tp.setTextSize(curSize);
				 textWidth = tp.measureText(getText().toString());
			 }
			 
			 invalidate();
		}
	
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		//if has color and the view is clickable then change text color as well
		if (mHasColor && this.isClickable()){
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				setTextColor(Color.WHITE);
				mIsPresed = true;
				invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				setTextColor(mTextColor);
				mIsPresed = false;
				invalidate();
			}
		}
		
		return super.onTouchEvent(event);
	}
}

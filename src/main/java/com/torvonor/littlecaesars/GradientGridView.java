/*
 * A two-column GridView that, after its first frame, draws its children filled with a diagonal
 * gradient of one color. The gradient runs from transparent at top-left to alpha 128 at
 * bottom-right. Before the first draw the caller must set the row count, color, stamp size, parent
 * view and content grid. The first dispatchDraw uses these to set equal spacing and padding on
 * this grid and the content grid and to build the gradient bitmap. getGradSubSection then crops
 * stamp-sized squares from that bitmap for a given cell.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GradientGridView extends GridView {
	
	public static final int END_ALPHA = 128;

	/**
	 * A double, so it may be fractional; used in the spacing and row arithmetic.
	 */
	private double mNumRows;

	private int mColor;

	private Bitmap mGradBitmap;

	private int mStampSize;
	
	private View mParent;
	
	private boolean mSpacingAdjusted = false;

	private int mVerticalSpacing;
	
	private GridView mContentGrid;
	public GradientGridView (Context context){
		super(context);
	}

	public GradientGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GradientGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNumRows(double numRows){
		mNumRows = numRows;
	}

	public void setColor(int color){
		mColor = color;
	}
	
	private void makeGradBmp(int bmpHeight, int bmpWidth){
	   	UtilFunctions.logIfDebug("instore", "GradientGridView makeGradBmp. height = " + bmpHeight + " width = " + bmpWidth);

		mGradBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas cnvs = new Canvas(mGradBitmap);
		
		int startColor = Color.argb(0, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
		int endColor = Color.argb(END_ALPHA, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
		
		GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {startColor, endColor});
		gradDrawable.setBounds(0, 0, bmpWidth, bmpHeight);
		gradDrawable.draw(cnvs);
	}
	
	private void adjustSpacing(){
    	// Gives equal gaps above, between and below the rows. For example, parent height 1000, 3
    	// rows and stamp 200 give (1000-600)/4 = 100.
    	mVerticalSpacing = (int)((mParent.getHeight() - (mNumRows * mStampSize)) / (mNumRows + 1.0));

    	UtilFunctions.logIfDebug("instore", "GradientGridView adjustSpacing. parent height = " + mParent.getHeight() + " numRows = " + mNumRows + " getChildCount() = " + getChildCount());

    	//child width = width of visible area / 2
    	int horPad = (int)(((getWidth() / 2f) - mStampSize) / 3f);
    	UtilFunctions.logIfDebug("instore", "GradientGridView adjustSpacing. horPad = " + horPad);
    	// The gradient is sized to the parent's height, not this view's height.
    	makeGradBmp(mParent.getHeight(), getWidth());
    	this.setVerticalSpacing(mVerticalSpacing);
    	this.setPadding(horPad, 0, horPad, 0);
    	mContentGrid.setVerticalSpacing(mVerticalSpacing);
    	mContentGrid.setPadding(horPad, 0, horPad, 0);
    	mSpacingAdjusted = true;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		UtilFunctions.logIfDebug("instore", "GradientGridView dispatchDraw. height = " + this.getHeight() + " getWidth()= " + this.getWidth());
    	// The first frame draws unmasked while layout applies the new spacing. The flag is never
    	// cleared, so later size changes do not recompute spacing or the gradient.
    	if (!mSpacingAdjusted){
    		adjustSpacing();
    		super.dispatchDraw(canvas);
    	} else {
		    final Rect rect = new Rect(0, 0, this.getWidth(), this.getHeight());
		    // A full-size bitmap is allocated on every masked frame.
		    Bitmap bmp = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas offscreenCanvas = new Canvas(bmp);  
		    super.dispatchDraw(offscreenCanvas);
		    Paint paint = new Paint();
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    UtilFunctions.logIfDebug("instore", "GradientGridView dispatchDraw. rect: height = " + rect.height() + " width = " + rect.width());
		    // SRC_IN keeps gradient pixels only where the children drew, scaled by their alpha.
		    // The null source rect stretches the whole gradient, whose height is the parent's,
		    // onto this view's bounds.
		    offscreenCanvas.drawBitmap(mGradBitmap, null, rect, paint);
		    canvas.drawBitmap(bmp, 0, 0, null);
    	}
	}

	/**
	 * Positions run row-major over two columns: pos 5 is row 2, column 1. With width 720, stamp
	 * 200 and spacing 100, its crop starts at x = 720*2/3 - 100 = 380 and y = 2*(100+200) = 600.
	 * This needs makeGradBmp to have run, and Bitmap.createBitmap throws if the square falls
	 * outside the gradient.
	 */
	public Bitmap getGradSubSection(int pos) {
	   	//determine the offsets based on pos
    	int vertPosOffset = pos / 2;
    	int horPosOffset = pos % 2;
    	float rowFraction = vertPosOffset / (float)mNumRows;
    	int vertOffset = vertPosOffset * (mVerticalSpacing + mStampSize);
    	float horFraction = (horPosOffset + 1) / 3f;
    	int horOffset = (int)(mGradBitmap.getWidth() * horFraction - mStampSize/2);
    	UtilFunctions.logIfDebug("instore", "GradientGridView getGradSubSection. pos = " + pos + " vertOffset = " + vertOffset + " horOffset = " + horOffset + " bitmap height = " + mGradBitmap.getHeight() + " width = " + mGradBitmap.getWidth());
    	return Bitmap.createBitmap(mGradBitmap, horOffset, vertOffset, mStampSize, mStampSize);
	}

	public void setContentGrid(GridView gridView) {
		mContentGrid = gridView;
	}

	public void setStampSize(int stampSize) {
		mStampSize = stampSize;
	}

	public void setParent(View view) {
		mParent = view;
	}
}

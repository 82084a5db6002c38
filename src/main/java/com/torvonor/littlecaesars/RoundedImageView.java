/*
 * Draws an ImageView's content cut to an oval or a rounded rectangle. Content is painted into an
 * offscreen layer, clearOutside erases everything outside the shape, the layer is restored, and
 * drawBorder strokes on top. With round_background the cut happens in draw, so the background is
 * included and onDraw only paints fill and image; otherwise onDraw does the cut. Without the oval
 * flag or a positive radius nothing is cut, and the border goes straight over the content. mPath
 * and mRect are reused by each drawing pass.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside an oval or a rectangle with rounded corners, with an optional border.
 * The image keeps the ImageView scale type; whatever falls outside the shape is cleared. With
 * round_background the view's background is cut to the shape too.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Indexed by the android:scaleType enum value read in the constructor, so the order must
	 * follow that enum's order.
	 */
	private static final ScaleType[] SCALE_TYPES = { ScaleType.MATRIX, ScaleType.FIT_XY,
			ScaleType.FIT_START, ScaleType.FIT_CENTER, ScaleType.FIT_END, ScaleType.CENTER,
			ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE };

	private float mCornerRadius = 0;
	private float mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;
	private boolean mRoundBackground = false;
	private boolean mIsOval = false;
	private int mFillColor = Color.TRANSPARENT;

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * CLEAR mode makes every pixel it covers transparent; inside a saved layer it erases only that
	 * layer.
	 */
	private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		initPaints();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		int scaleIdx = a.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
		if (scaleIdx >= 0 && scaleIdx < SCALE_TYPES.length) {
			setScaleType(SCALE_TYPES[scaleIdx]);
		}
		// Dimensions are read as whole pixels, and an absent attribute gives 0, which means no
		// rounding and no border.
		mCornerRadius = a.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
		mRoundBackground = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
		mIsOval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
		a.recycle();
	}

	private void initPaints() {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setOval(boolean oval) {
		mIsOval = oval;
		invalidate();
	}

	/** Border width in pixels. */
	public void setBorderWidth(int width) {
		mBorderWidth = width;
		invalidate();
	}

	public void setBorderWidthDip(int widthDip) {
		// Converts dip to pixels, rounding to the nearest: 2 dip at density 1.5 gives (int)(3.0 +
		// 0.5) = 3 px.
		setBorderWidth((int) (widthDip * getResources().getDisplayMetrics().density + 0.5f));
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
		invalidate();
	}

	/** Colour painted inside the shape under the image (transparent by default). */
	protected void setFillColor(int color) {
		mFillColor = color;
		invalidate();
	}

	/**
	 * A zero radius without the oval flag is a plain rectangle, which needs no layer and no
	 * clearing.
	 */
	private boolean isShaped() {
		return mIsOval || mCornerRadius > 0;
	}

	@Override
	public void draw(Canvas canvas) {
		// When the background is not cut, the normal drawing path runs, and onDraw cuts the image
		// alone if needed.
		if (!mRoundBackground || !isShaped()) {
			super.draw(canvas);
			return;
		}
		// Background and image together are cut to the shape.
		int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.draw(canvas);
		clearOutside(canvas);
		canvas.restoreToCount(saved);
		drawBorder(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Here draw has already opened the layer and will clear the outside and add the border
		// afterwards, so only the fill and the image are painted.
		if (mRoundBackground && isShaped()) {
			drawFillAndContent(canvas);
			return;
		}
		if (!isShaped()) {
			drawFillAndContent(canvas);
			drawBorder(canvas);
			return;
		}
		// The offscreen layer lets CLEAR erase only this view's pixels and not what the parent
		// drew beneath it.
		int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		drawFillAndContent(canvas);
		clearOutside(canvas);
		canvas.restoreToCount(saved);
		drawBorder(canvas);
	}

	private void drawFillAndContent(Canvas canvas) {
		if (mFillColor != Color.TRANSPARENT) {
			canvas.drawColor(mFillColor);
		}
		drawContent(canvas);
	}

	/** Draws the image as ImageView does; subclasses may move or scale it first. */
	protected void drawContent(Canvas canvas) {
		super.onDraw(canvas);
	}

	private void clearOutside(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		if (mIsOval) {
			mPath.addOval(mRect, Path.Direction.CW);
		} else {
			mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		// INVERSE_WINDING fills everything outside the path, so only the inside of the shape
		// survives.
		mPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mPath, mClearPaint);
	}

	/** The border lies wholly inside the shape. */
	private void drawBorder(Canvas canvas) {
		if (mBorderWidth <= 0) {
			return;
		}
		// A stroke is centred on its path, so insetting the rect by half the width keeps the
		// stroke inside the view: a width of 4 insets by 2.
		float half = mBorderWidth / 2f;
		mRect.set(half, half, getWidth() - half, getHeight() - half);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(mBorderColor);
		if (mIsOval) {
			canvas.drawOval(mRect, mBorderPaint);
		} else {
			// Shrinks the radius so the inner curve follows the outer one: radius 10 with border 4
			// gives 8, and the result never goes below 0.
			float r = Math.max(mCornerRadius - half, 0);
			canvas.drawRoundRect(mRect, r, r, mBorderPaint);
		}
	}
}

/*
 * Draws an image with a shadow strip along its bottom and, on top, a patterned frame with rounded
 * inner corners. setFrame scales the drawable so its width fills the new frame. onDraw then draws
 * the image, the shadow bitmap across the bottom, and a cached frame bitmap built by
 * createWindowFrame. The pattern shader, the Resources and the shadow bitmap are static and shared
 * by every instance, and the shadow is decoded with the Resources stored by the first instance's
 * init.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YelpImageView extends ImageView {
    private Drawable mDrawable;

    /**
     * Built on the first getShader call, from whichever Resources that call passed, and reused
     * afterwards.
     */
    private static BitmapShader mShader;
    private static Resources mResources;
    private static Bitmap mShadowBmp;

    private Path mClipPath;
    private Paint mRoundPaint;
    private Paint mShadowPaint;
    private Paint mFramePaint;
    private RectF mViewRect;

    private Bitmap windowFrame;
    private Bitmap windowInitFrame;

    private Rect mShadowSrcRect = new Rect();
    private Rect mShadowDstRect = new Rect();

    private int mInitialHeight = 0;
    private boolean mMatrixIsSet = false;

    public static BitmapShader getShader(Resources res) {
        if (mShader == null) {
            Bitmap bg = BitmapFactory.decodeResource(res, R.drawable.nearby_card_pattern);
            mShader = new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return mShader;
    }

    /**
     * Needs mResources, which init sets, so an instance must have been constructed before this is
     * called.
     */
    private static Bitmap getShadowBitmap() {
        if (mShadowBmp == null)
            mShadowBmp = BitmapFactory.decodeResource(mResources, R.drawable.myclubs_membership_overlay);
        
        return mShadowBmp;
    }

    public YelpImageView(Context context) {
        super(context);
        init();
    }

    public YelpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YelpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Only the first instance's Resources are kept, for the shared shadow decode.
        if (mResources == null)
            mResources = getResources();

        mClipPath = new Path();
        mViewRect = new RectF();
        
        mShadowPaint = new Paint();
        mShadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        
        if (getDrawable() == null)
            UtilFunctions.logIfDebug("YelpImageView", "drawable is null!!!");

        mRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRoundPaint.setColor(Color.RED);
        mRoundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Scales the image to cover the view. If the view is no larger than the drawable in both
     * directions, the scale stays 1; otherwise the larger fit ratio is used. For example, a
     * 300x200 view and a 150x150 drawable give ratios 2 and 1.33, so the scale is 2 and the image
     * is 300x300, anchored at the top-left.
     */
    private void adjustMatrix() {
        if (getDrawable() == null)
            return;

        float originalImageWidth = getDrawable().getIntrinsicWidth();
        float originalImageHeight = getDrawable().getIntrinsicHeight();
        float usedScaleFactor = 1;

        if (getWidth() <= originalImageWidth && getHeight() <= originalImageHeight) {
        }
        else {
            float fitHorizontallyScaleFactor = getWidth() / originalImageWidth;
            float fitVerticallyScaleFactor = getHeight() / originalImageHeight;

            usedScaleFactor = Math.max(fitHorizontallyScaleFactor, fitVerticallyScaleFactor);
        }

        UtilFunctions.logIfDebug("YelpImageView", "frameWidth = " + getWidth() + " frameHeight = " + getHeight());
        UtilFunctions.logIfDebug("YelpImageView", "drawableWidth = " + originalImageWidth + " drawableHeight = " + originalImageHeight + " scale = "
                + usedScaleFactor);

        float scaledWidth = originalImageWidth * usedScaleFactor;
        float scaledHeight = originalImageHeight * usedScaleFactor;

        Matrix matrix = getImageMatrix();
        matrix.reset();
        matrix.setScale(usedScaleFactor, usedScaleFactor, 0, 0);
        setImageMatrix(matrix);
    }

    /**
     * Scales to cover the padded area, with no translation. Cross-multiplying compares the aspect
     * ratios without division, and a relatively wider drawable is scaled to fit the height. For
     * example, a 200x100 drawable in a 100x100 area gives 20000 > 10000 and scale 1, so the width
     * spills past the 100 px area.
     */
    private void adjustMatrix(Drawable drawable) {
        if (drawable == null)
            return;

        UtilFunctions.logIfDebug("YelpImageView", "adjustMatrix! w = " + getWidth() + " h = " + getHeight());

        // Set before the size check, so it is true even when nothing was scaled because the view
        // has no area yet.
        mMatrixIsSet = true;
        Matrix matrix = getImageMatrix();

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth > 0 && availableHeight > 0) {
            float scale;
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            if (drawableWidth * availableHeight > drawableHeight * availableWidth) {
                scale = (float) availableHeight / (float) drawableHeight;
            } else {
                scale = (float) availableWidth / (float) drawableWidth;
            }
            UtilFunctions.logIfDebug("YelpImageView", "drawableWidth = " + drawableWidth + " drawableHeight = " + drawableHeight + " scale = "
                    + scale);

            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        UtilFunctions.logIfDebug("YelpImageView", "onDraw! w = " + getWidth() + " h = " + getHeight());
        float radius = 10;
        float padding = radius / 2;
        int w = getWidth();
        int h = getHeight();

        // The shadow keeps its own height and is stretched to the full view width at the bottom
        // edge. For example, a 40 px shadow in a 300x200 view lands in the rectangle from (0,160)
        // to (300,200).
        mShadowSrcRect.set(0, 0, getShadowBitmap().getWidth(), getShadowBitmap().getHeight());
        mShadowDstRect.set(0, h - getShadowBitmap().getHeight(), w, h);
        mViewRect.set(padding, padding, w - padding, h - padding);

        // Image first, then shadow, then frame, so each later layer covers the earlier ones.
        super.onDraw(canvas);

        canvas.drawBitmap(getShadowBitmap(), mShadowSrcRect, mShadowDstRect, mShadowPaint);

        // The first drawn height is remembered. At any other height or width, the frame is rebuilt
        // on every draw.
        if (mInitialHeight == 0)
            mInitialHeight = h;
        else if (mInitialHeight != h || windowInitFrame.getWidth() != w)
            createWindowFrame();

        // On the first draw this creates both windowFrame and windowInitFrame, so windowInitFrame
        // is non-null before the size check above reads its width on later draws.
        if (windowFrame == null)
            createWindowFrame();

        // windowInitFrame serves the first size, and windowFrame serves any other.
        if (mInitialHeight != h || windowInitFrame.getWidth() != w)
            canvas.drawBitmap(windowFrame, 0, 0, null);
        else {
            canvas.drawBitmap(windowInitFrame, 0, 0, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UtilFunctions.logIfDebug("YelpImageView", "onLayout! w = " + getWidth() + " h = " + getHeight());
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
        // Requests a redraw for the new bounds before the base class applies them.
        invalidate();
        if (getDrawable() != null) {
            if (getDrawable() instanceof TransitionDrawable) {
                TransitionDrawable dr = (TransitionDrawable) getDrawable();
                UtilFunctions.logIfDebug("YelpImageView", "Transition drawableWidth = " + dr.getDrawable(1).getIntrinsicWidth());
                UtilFunctions.logIfDebug("YelpImageView", "Transition drawableHeight = " + dr.getDrawable(1).getIntrinsicHeight());
            }

            UtilFunctions.logIfDebug("YelpImageView", " drawableWidth = " + getDrawable().getIntrinsicWidth());
            UtilFunctions.logIfDebug("YelpImageView", " drawableHeight = " + getDrawable().getIntrinsicHeight());
        }

        float usedScaleFactor = 1;

        if (getDrawable() != null) {
            float frameWidth = frameRight - frameLeft;
            float frameHeight = frameBottom - frameTop;

            float originalImageWidth = getDrawable().getIntrinsicWidth();
            float originalImageHeight = getDrawable().getIntrinsicHeight();

            float fitHorizontallyScaleFactor = frameWidth / originalImageWidth;
            float fitVerticallyScaleFactor = frameHeight / originalImageHeight;

            // Only the width ratio is used, so the image always fills the width and its height
            // follows. For example, a 320 px wide frame and a 160x120 drawable give scale 2 and
            // content 240 px tall.
            usedScaleFactor = fitHorizontallyScaleFactor;

            UtilFunctions.logIfDebug("YelpImageView", "frameWidth = " + frameWidth + " frameHeight = " + frameHeight);
            UtilFunctions.logIfDebug("YelpImageView", "drawableWidth = " + originalImageWidth + " drawableHeight = " + originalImageHeight + " scale = "
                    + usedScaleFactor);

            float scaledWidth = originalImageWidth * usedScaleFactor;
            float scaledHeight = originalImageHeight * usedScaleFactor;

            // The matrix is reset and scaled about the origin with no translation, so the content
            // stays anchored at the top-left.
            Matrix matrix = getImageMatrix();
            matrix.reset();
            matrix.setScale(usedScaleFactor, usedScaleFactor, 0, 0);
            setImageMatrix(matrix);
        }

        // The scale above uses the frame size from the arguments, because getWidth and getHeight
        // still return the old size until super.setFrame runs.
        return super.setFrame(frameLeft, frameTop, frameRight, frameBottom);
    }

    /**
     * Builds a view-sized bitmap that holds the pattern only outside a rounded inner rectangle.
     * That rectangle is inset by the left, right and bottom padding but starts at y 0, so there is
     * no top band. The corner radius is 6 dp, for example 12 px at density 2.
     */
    protected void createWindowFrame() {
        windowFrame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); // the bitmap where we will draw
        Canvas osCanvas = new Canvas(windowFrame);
        RectF outerRectangle = new RectF(0, 0, getWidth(), getHeight());
        RectF innerRectangle = new RectF(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float cornerRadius = 6 * getResources().getDisplayMetrics().density;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        paint.setShader(getShader(getResources()));
        osCanvas.drawRect(outerRectangle, paint); // draw the rectangle in the full bitmap size
        // now we're gonna display a round rectangle in the bitmap
        // to keep only the corners
        paint.setColor(Color.RED);
        // SRC_OUT clears the pattern wherever the round rect is drawn, so the image shows through
        // the inner area.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        osCanvas.drawRoundRect(innerRectangle, cornerRadius, cornerRadius, paint);

        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Copied only once, at the first size, and drawn whenever the view is back at that size;
        // later rebuilds replace only windowFrame.
        if (windowInitFrame == null)
            windowInitFrame = Bitmap.createBitmap(windowFrame);
    }
}

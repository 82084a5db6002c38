/*
 * Draws one punch-card stamp in three layers: a background bitmap, then a tinted frame, then a
 * tinted check mark. init must run before measuring or drawing, because onMeasure and onDraw read
 * the frame drawable it sets. The background is built on the first draw. It is either this
 * position's gradient slice from the shared GradientGridView or, with no grid, a half-transparent
 * fill of the stamp color, and it is then cut to the shape of a mask bitmap.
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
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PunchCardStampView extends View {
    private Drawable mFrameDrawable;
    private Drawable mCheckDrawable;
    private int mColor;
    private GradientGridView mGridView;
    private int mPosition;
    private Bitmap mBGBitmap;
    private Bitmap mBGClip;

    public PunchCardStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * is10 picks the ten-stamp or the five-stamp artwork set. The frame and check are tinted with
     * color, while the mask is filled red because only its alpha matters later.
     */
    public void init(int color, int pos, boolean is10, GradientGridView gridView) {
        if (is10) {
            mFrameDrawable = UtilFunctions.getColorFilledImage(R.drawable.instore_punchcard_10_frame_clip, color, getContext());
            mCheckDrawable = UtilFunctions.getColorFilledImage(R.drawable.instore_punchcard_10v_clip, color, getContext());
            mBGClip = UtilFunctions.getColorFilledBitmap(R.drawable.instore_punchcard_10_fill_clip, Color.RED, getContext());
        } else {
            mFrameDrawable = UtilFunctions.getColorFilledImage(R.drawable.instore_punchcard_5_frame_clip, color, getContext());
            mCheckDrawable = UtilFunctions.getColorFilledImage(R.drawable.instore_punchcard_5v_clip, color, getContext());
            mBGClip = UtilFunctions.getColorFilledBitmap(R.drawable.instore_punchcard_5_fill_clip, Color.RED, getContext());
        }
        mColor = color;
        mGridView = gridView;
        mPosition = pos;
        // Both drawables get the frame's intrinsic size at the origin so that they overlay
        // exactly, even if the check's own size differs.
        Rect bounds = new Rect(0,0, mFrameDrawable.getIntrinsicWidth(), mFrameDrawable.getIntrinsicHeight());
        UtilFunctions.logIfDebug("instore", "PunchCardStampView init. pos = " + pos + " width = " + bounds.width() + " height = " + bounds.height());
        mFrameDrawable.setBounds(bounds);
        mCheckDrawable.setBounds(bounds);
    }

    private void makeGradBmp() {
        mBGBitmap = Bitmap.createBitmap(mBGClip.getWidth(), mBGClip.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cnvs = new Canvas(mBGBitmap);
        if (mGridView == null) {
            UtilFunctions.logIfDebug("instore", "PunchCardStampView grid is null!");
            // Alpha 128 of 255 is about 50% opacity, so opaque red 0xFFFF0000 becomes 0x80FF0000.
            int bgColor = Color.argb(128, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
            cnvs.drawColor(bgColor);
        } else {
            cnvs.drawBitmap(mGridView.getGradSubSection(mPosition), 0, 0, null);
        }
        Paint pnt = new Paint();
        // DST_IN keeps the background only where the mask is opaque, scaled by the mask's alpha,
        // so the gradient takes the stamp's fill shape.
        pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        cnvs.drawBitmap(mBGClip, 0, 0, pnt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UtilFunctions.logIfDebug("instore", "PunchCardStampView onMeasure. height = " + getHeight() + " size = " + View.MeasureSpec.getSize(heightMeasureSpec) + " mode = " + View.MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's spec is ignored, and the view is always the frame's intrinsic size.
        setMeasuredDimension(mFrameDrawable.getIntrinsicWidth(), mFrameDrawable.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        UtilFunctions.logIfDebug("instore", "PunchCardStampView onDraw. width = " + mFrameDrawable.getBounds().width() + " height = " + mFrameDrawable.getBounds().height());
        super.onDraw(canvas);
        // This is built only once, so a later init call keeps the first background.
        if (mBGBitmap == null) makeGradBmp();
        canvas.drawBitmap(mBGBitmap, 0, 0, null);
        mFrameDrawable.draw(canvas);
        mCheckDrawable.draw(canvas);
    }
}

/*
 * Draws a white, semi-transparent tab that spans the view width, with rounded top corners, as a
 * backing layer.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RewardStackView extends View {
    private static final float ARC_RADIUS = 12.0f;
    private Paint mBGPaint;
    private Path mPathBottom;
    private Path mPathTop;
    private RectF mBounds;
    private RectF mLowerBounds;

    public RewardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBGPaint.setColor(Color.WHITE);
    }

    /**
     * The path starts at the bottom-left and arcs from 180 to 270 degrees up to the top edge. It
     * runs along the top, then arcs down on the right. Each arc oval is twice the view height, so
     * each arc ends at the bottom edge, and close seals the base. The radius is 12 px and is not
     * scaled by density.
     */
    private void makePaths() {
        mPathBottom = new Path();
        mPathBottom.moveTo(0, getHeight());
        mPathBottom.arcTo(new RectF(0, 0, 2 * ARC_RADIUS, getHeight() * 2), 180, 90);
        mPathBottom.lineTo(getWidth() - ARC_RADIUS, 0);
        mPathBottom.arcTo(new RectF(getWidth() - 2 * ARC_RADIUS, 0, getWidth(), getHeight() * 2), 270, 90);
        mPathBottom.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPathBottom == null)  {
            makePaths();
        }
        // Alpha 100 of 255 is about 39% opacity. The path keeps the size of the first draw.
        mBGPaint.setAlpha(100);
        canvas.drawPath(mPathBottom, mBGPaint);
    }
}

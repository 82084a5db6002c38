/*
 * Draws a black frame with rounded inner corners over the children, so the content looks inset and
 * rounded. dispatchDraw lets the children draw first, then lays the frame bitmap on top.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundedFrameLayout extends RelativeLayout {
    private Bitmap mFrame;
    private RectF mBounds;

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A view-sized bitmap is filled black. DST_OUT with an opaque paint then erases a rounded
     * rectangle inset 2 px, leaving a 2 px border and filled corners. The corner radius is 3 dp,
     * so density 2 gives 6 px. The frame is built once and keeps the first size.
     */
    private void createFrame() {
        float cornerRad = 3 * getResources().getDisplayMetrics().density;
        mFrame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mBounds = new RectF(0, 0, getWidth(), getHeight());
        mBounds.inset(2, 2); // mBounds = inset bounds
        Canvas canvas = new Canvas(mFrame);
        canvas.drawColor(Color.BLACK);
        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setStyle(Paint.Style.FILL);
        pnt.setColor(Color.RED);
        pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawRoundRect(mBounds, cornerRad, cornerRad, pnt);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFrame == null) {
            createFrame();
        }
        canvas.drawBitmap(mFrame, 0, 0, null);
    }


}

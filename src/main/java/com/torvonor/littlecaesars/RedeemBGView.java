/*
 * Fills a rounded rectangle covering the view with a bitmap shader. setBitmap sets that shader and
 * uses the bundled punch-card background when it is given null.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RedeemBGView extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mBounds;
    private static final float CORNER_RADIUS_DIP = 18.0f;

    public RedeemBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setBitmap(Bitmap bmp) {
        if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(), R.drawable.punchcard_bg);
        // The bitmap is drawn at its own size from the top-left and is not scaled. CLAMP repeats
        // its edge pixels across any remaining area.
        mPaint.setShader((new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBounds == null) {
            mBounds = new RectF(0, 0, getWidth(), getHeight());
        }
        // 18 dp is converted to pixels, so density 2.0 gives a 36 px corner. The bounds are fixed
        // at the size of the first draw.
        float cornerRad = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(mBounds, cornerRad, cornerRad, mPaint);
    }
}

/*
 * Fills the view with a radial gradient that runs from transparent at the center to opaque black
 * at the edge.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RadialGradBGView extends View {
    private Paint mPaint = new Paint();
    private Shader radialGradientShader;

    public RadialGradBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The center is at (radius, radius), half the shorter side, so a 400x300 view gives
        // (150,150). The gradient radius is the full width. The shader is made once and keeps the
        // first size.
        float radius = (w > h) ? (h / 2.0f) : (w / 2.0f);
        if (radialGradientShader == null) {
            radialGradientShader = new RadialGradient(radius, radius, w, 0x00000000,
                    0xFF000000, Shader.TileMode.CLAMP);
        }
        mPaint.setShader(radialGradientShader);
        canvas.drawRect(0, 0, w, h, mPaint);
    }
}

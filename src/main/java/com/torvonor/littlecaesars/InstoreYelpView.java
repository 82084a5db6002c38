/*
 * Paints a full-view backdrop from one color: a square-root-lightened fill, a faint pattern tinted
 * with that color and scaled to cover the view, then a darkening gradient toward the bottom.
 * setBGColor stores the color and invalidates, so the layers are drawn by drawSoftLightColor on
 * the next onDraw.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class InstoreYelpView extends View{
    /**
     * Color set through setBGColor; it is 0 until then, so the fill draws black, and its alpha
     * never reaches the fill.
     */
    private int mColor;
    private Paint mPaint;

    public InstoreYelpView(Context context, AttributeSet attrs){
        super(context, attrs);
        mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    public void setBGColor(int color){
        mColor = color;
        invalidate();
    }

    private void drawSoftLightColor(Canvas canvas){

        // The square root lifts each channel toward 255. For example, red 64 gives 255 *
        // sqrt(64/255), about 127, while 0 and 255 stay unchanged.
        int newRed   = (int) (255 * Math.sqrt(Color.red(mColor)/255.0f));
        int newGreen = (int) (255 * Math.sqrt(Color.green(mColor)/255.0f));
        int newBlue  = (int) (255 * Math.sqrt(Color.blue(mColor)/255.0f));

        canvas.drawColor(Color.argb(255, newRed, newGreen, newBlue));


        // Draw the pattern
        Drawable d = UtilFunctions.getColorFilledImage(R.drawable.yelp_placeholder_pattern, mColor,
                getContext());
        if(d != null){
            d.setAlpha(75);
            float ratioX = (float) this.getWidth()  / (float) d.getIntrinsicWidth();
            float ratioY = (float) this.getHeight() / (float) d.getIntrinsicHeight();
            // The larger ratio makes the pattern cover both sides. A 400x300 view with a 200x200
            // drawable gives ratio 2 and bounds of 400x400, which are cropped from the top-left.
            float ratio  = Math.max(ratioX, ratioY);

            d.setBounds(0, 0, (int) ((float) d.getIntrinsicWidth() * ratio),
                    (int) ((float) d.getIntrinsicHeight() * ratio));
            d.draw(canvas);
        }

        // Draw the gradient
        int c1 = Color.argb(0, 0, 0, 0);
        // Black at alpha 100 of 255 at the bottom, fading to transparent at the top, drawn over
        // the fill and pattern with SRC_OVER.
        int c2 = Color.argb(100, 0, 0, 0);
        LinearGradient lg = new LinearGradient(0, 0, 0, this.getHeight(),
                c1, c2, Shader.TileMode.CLAMP);
        mPaint.setShader(lg);

        canvas.drawPaint(mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        drawSoftLightColor(canvas);
    }

}

/*
 * Shows its children one after another, sliding each new child up from below while the old one
 * leaves upward, and paints white fades over the top and bottom edges. The constructor sets both
 * animations and the interval, but flipping only begins once startFlippingDelayed is called.
 * dispatchDraw adds the fades after the children are drawn.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

public class UserDetailsFlipper extends ViewFlipper {

    /**
     * Wait in milliseconds before startFlippingDelayed begins flipping.
     */
    private static final int     FLIP_DELAY         = 10000;
    /**
     * Milliseconds each child stays shown once flipping has started.
     */
    private static final int     FLIP_INTERVAL      = 3000;
    private static final long    ANIMATION_DURATION = 400;
    /**
     * Share of the view height that each edge fade covers.
     */
    private static final float   GRADIENT_FRACTION  = 0.2f;

    private LinearGradient mTopGradient;
    private LinearGradient mBottomGradient;
    private Paint          mPaint;

    public UserDetailsFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TranslateAnimation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
            0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        final TranslateAnimation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

        inAnim.setDuration(UserDetailsFlipper.ANIMATION_DURATION);
        outAnim.setDuration(UserDetailsFlipper.ANIMATION_DURATION);
        // inAnim runs from 1 to 0 and outAnim from 0 to -1, so views move upward.
        setInAnimation(inAnim);
        setOutAnimation(outAnim);

        setFlipInterval(UserDetailsFlipper.FLIP_INTERVAL);

        mPaint = new Paint();
    }

    /**
     * Flipping starts 10000 ms after this call and then advances every 3000 ms; each call posts
     * another start.
     */
    public void startFlippingDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startFlipping();
            }
        }, UserDetailsFlipper.FLIP_DELAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the fades land on top of them.
        super.dispatchDraw(canvas);

        // The gradients are built once, from the height at the first draw, and a later height
        // change keeps these bounds. For example, height 200 gives a top fade from white at 0 to
        // clear at 40, and a bottom fade from white at 200 to clear at 160.
        if (mTopGradient == null) {
            final int color = Color.WHITE;
            final int transparentColor = Color.argb(0, 0xff, 0xff, 0xff);

            final float topGradientBndY = UserDetailsFlipper.GRADIENT_FRACTION * getHeight();
            final float bottomGradientBndY = (1 - UserDetailsFlipper.GRADIENT_FRACTION) * getHeight();
            mTopGradient = new LinearGradient(0, 0, 0, topGradientBndY, color, transparentColor, Shader.TileMode.CLAMP);
            mBottomGradient = new LinearGradient(0, getHeight(), 0, bottomGradientBndY, color, transparentColor,
                    Shader.TileMode.CLAMP);
        }

        // With CLAMP, each gradient stays clear beyond its transparent end, so filling the whole
        // canvas only tints the edge band and any area past the white end.
        mPaint.setShader(mTopGradient);
        canvas.drawPaint(mPaint);
        mPaint.setShader(mBottomGradient);
        canvas.drawPaint(mPaint);
    }
}

/*
 * Text view preset for reward labels. Both constructors apply the same font, 21 dp white centered
 * text and a dark drop shadow.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

public class RewardTextView extends FontableTextView {
    public static final float CORNER_RADIUS = 12.0f;
    private static final float ARROW_HEIGHT = 0.0f;
    private static final float SIDE_PADDING = 20.0f;
    private Paint mBGPaint;
    private RectF mBounds;
    private RectF mLowerBounds;
    private Path mPath;

    public RewardTextView(Context context) {
        super(context);
        init();
    }

    public RewardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBGPaint.setColor(Color.WHITE);
        UtilFunctions.setCustomFont(this, getContext(), "museo_sans_300.otf");
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21.0f);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // The shadow has a 2 px blur, is offset 2 px downward, and is black at alpha 0xb0, about
        // 69%.
        setShadowLayer(2, 0, 2, Color.parseColor("#b0000000"));
    }

    public void setColor(int color) {
    }
}

/*
 * Fills the whole view with a top-to-bottom gradient that runs from a lighter, fully opaque
 * version of the set color down to that color itself.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

// simple view that draws a vertical gradient from a lightened opaque version of the color to the color
public class InstoreMenuTopView extends View {
	private Paint		mFillPaint;
	private int 		mColor;
	/**
	 * Set on the first draw, after which the same shader is reused, so the gradient keeps the
	 * color and height that were in effect at that draw.
	 */
	private boolean 	mGradientIsSet = false;
	
	public InstoreMenuTopView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }
	
	private void init(){
		mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFillPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setColor(int color, boolean hasYelp){
		mColor = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (!mGradientIsSet){
			mFillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), getSoftLightColorOpaque(mColor), mColor, Shader.TileMode.CLAMP));
			mGradientIsSet = true;
		}
		canvas.drawPaint(mFillPaint);
	}
	
	public static int getSoftLightColorOpaque(int color)
	{
		// Taking the square root of each normalized channel brightens it while leaving the ends
		// fixed, e.g. red 64 gives sqrt(64/255)=0.501, so 127; 0 stays 0 and 255 stays 255.
		int red = (int)(Math.sqrt(Color.red(color) / 255.0f) * 255.0);
	    int green = (int)(Math.sqrt(Color.green(color) / 255.0f) * 255.0);
	    int blue = (int)(Math.sqrt(Color.blue(color) / 255.0f) * 255.0);
	    // Alpha is forced to 255, so the top of the gradient is opaque even when the set color is
	    // translucent.
	    return Color.argb(255, red, green, blue);
	}
	
}

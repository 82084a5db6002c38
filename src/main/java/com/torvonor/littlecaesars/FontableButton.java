/*
 * Button that applies a custom font from XML attributes and, once init is called, draws a
 * pill-shaped outline or fill in a given color that darkens while pressed. init builds a two-entry
 * state list from the inner RoundedRecDrawable and sets the text color to match the chosen style.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class FontableButton extends Button {

	@SuppressWarnings("unused")
	public FontableButton(Context context){ 
		super(context);
	}

	public FontableButton(Context context, AttributeSet attrs) {  
		super(context, attrs);
		UtilFunctions.setCustomFont(this, context, attrs, R.styleable.com_torvonor_littlecaesars_FontableButton , R.styleable.com_torvonor_littlecaesars_FontableButton_font);
	}

	public FontableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UtilFunctions.setCustomFont(this, context, attrs, R.styleable.com_torvonor_littlecaesars_FontableButton , R.styleable.com_torvonor_littlecaesars_FontableButton_font);
	}

	/**
	 * Must be called after construction; until then this class installs no rounded background.
	 */
	public void init(int color, boolean fillBG){
		StateListDrawable bgStates = new StateListDrawable();	
		// The pressed entry is added first because a StateListDrawable uses the first matching
		// entry and the empty state set matches every state; added in reverse order, the pressed
		// color would never show. The pressed color is darkenColor with factor 0.8.
		bgStates.addState(new int[]{android.R.attr.state_pressed}, new RoundedRecDrawable(UtilFunctions.darkenColor(color, 0.8f), fillBG));
		bgStates.addState(new int[]{}, new RoundedRecDrawable(color, fillBG));
		UtilFunctions.setBGDrawable(this, bgStates);		
		
		// A filled button gets white text on the colored fill; an outlined one uses the outline
		// color for its text.
		if (fillBG){
			setTextColor(Color.WHITE);
		} else {
			setTextColor(color);
		}
	}
	
	
	private class RoundedRecDrawable extends Drawable{

		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
		
		public RoundedRecDrawable(int color, boolean fillBG){
			
			mPaint.setColor(color);	
			if (fillBG){
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				mPaint.setStyle(Paint.Style.STROKE);
				// Outline width is 1.5 dp, for example 3 px at density 2.
				final float scale = getResources().getDisplayMetrics().density;
				mPaint.setStrokeWidth(1.5f * scale);
			}
		}
		
		
		@Override
		public void draw(Canvas canvas) {
			// Bounds are inset by 5 px on every side, and the corner radius is half the button's
			// integer height, so a 45 px tall button gets radius 22 and reads as a pill.
			RectF bnds = new RectF(getBounds());
			bnds.inset(5, 5);
			canvas.drawRoundRect(bnds, FontableButton.this.getHeight() / 2, FontableButton.this.getHeight() / 2, mPaint);						
		}

		@Override
		public void setAlpha(int alpha) {		
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 0;
		}		
	}
}

package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Round branch logo. A downloaded logo (setHasCustomLogo(true)) fills the circle with the real
 * scale type; the generated category icon (false) sits smaller in the middle of a white circle.
 * Oval with a white border unless the layout says otherwise.
 */
public class InstoreLogoView extends RoundedImageView {

	/** Share of the width left free on each side of a generated icon. */
	private static final float ICON_INSET = 0.18f;

	private ScaleType mRealScaleType = ScaleType.CENTER_CROP;
	private boolean mHasCustomLogo = true;

	public InstoreLogoView(Context context) {
		super(context);
		setOval(true);
		setBorderColor(Color.WHITE);
		setScaleType(mRealScaleType);
	}

	public InstoreLogoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		if (!a.hasValue(R.styleable.RoundedImageView_is_oval)) {
			setOval(true);
		}
		if (!a.hasValue(R.styleable.RoundedImageView_border_color)) {
			setBorderColor(Color.WHITE);
		}
		if (a.hasValue(R.styleable.RoundedImageView_android_scaleType)) {
			mRealScaleType = getScaleType();
		} else {
			setScaleType(mRealScaleType);
		}
		a.recycle();
	}

	/** The scale type used for a real (custom) logo or picture. */
	public void setRealScaleType(ScaleType scaleType) {
		mRealScaleType = scaleType;
		if (mHasCustomLogo) {
			setScaleType(scaleType);
		}
	}

	public void setHasCustomLogo(boolean hasCustomLogo) {
		mHasCustomLogo = hasCustomLogo;
		setScaleType(hasCustomLogo ? mRealScaleType : ScaleType.FIT_CENTER);
		setFillColor(hasCustomLogo ? Color.TRANSPARENT : Color.WHITE);
	}

	@Override
	protected void drawContent(Canvas canvas) {
		if (mHasCustomLogo) {
			super.drawContent(canvas);
			return;
		}
		float scale = 1 - 2 * ICON_INSET;
		int saved = canvas.save();
		canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		super.drawContent(canvas);
		canvas.restoreToCount(saved);
	}
}

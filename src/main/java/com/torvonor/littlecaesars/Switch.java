/*
 * Draws an on/off switch beside a CompoundButton's text. The constructor reads the drawables,
 * labels and sizes from the style, falling back to ON/OFF and density-scaled defaults. onMeasure
 * sizes the thumb from the wider label and makes the track at least two thumbs wide.
 * getCompoundPaddingRight reserves that width so the inherited text layout leaves room for it.
 * onDraw paints the track at the right edge, vertically centred, then the thumb on the right half
 * when checked or the left half when not, then the current label centred on the thumb.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch for platforms without one: a track with a thumb that carries the on or off text,
 * drawn right of the button's own text. A tap toggles it.
 * Styled by R.styleable.Switch through the theme attribute switchStyle; without a thumb or track
 * drawable both are painted plainly. setThumbColor sets the colour of the thumb when on.
 */
public class Switch extends CompoundButton {

	/**
	 * These colours are used when no thumb or track drawable is styled; the on colour is also the
	 * starting value of mThumbColor.
	 */
	private static final int ON_THUMB_COLOR = 0xFF33B5E5;
	private static final int OFF_THUMB_COLOR = 0xFF8C8C8C;
	private static final int TRACK_COLOR = 0xFFD0D0D0;

	private Drawable mThumbDrawable;
	private Drawable mTrackDrawable;
	private CharSequence mTextOn;
	private CharSequence mTextOff;
	private int mThumbTextPadding;
	private int mSwitchMinWidth;
	private int mSwitchPadding;
	private int mThumbColor = ON_THUMB_COLOR;

	/**
	 * Computed in onMeasure and read by getCompoundPaddingRight and onDraw, so they stay zero
	 * until the first measure.
	 */
	private int mSwitchWidth;
	private int mSwitchHeight;
	private int mThumbWidth;
	private Paint mPaint;
	private Paint mTextPaint;
	private final RectF mRect = new RectF();

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.switchStyle);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Removes the inherited check-mark drawable, so only the painted switch shows.
		setButtonDrawable((Drawable) null);
		float density = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Starts at the button's own text size; a switchTextAppearance may replace it below.
		mTextPaint.setTextSize(getTextSize());
		mTextPaint.setColor(Color.WHITE);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
		mThumbDrawable = a.getDrawable(R.styleable.Switch_thumb);
		mTrackDrawable = a.getDrawable(R.styleable.Switch_track);
		mTextOn = a.getText(R.styleable.Switch_textOn);
		mTextOff = a.getText(R.styleable.Switch_textOff);
		// Defaults scale with density: at density 2, a text padding of 12 dp becomes 24 px and a
		// minimum width of 80 dp becomes 160 px.
		mThumbTextPadding = a.getDimensionPixelSize(R.styleable.Switch_thumbTextPadding, (int) (12 * density));
		mSwitchMinWidth = a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, (int) (80 * density));
		mSwitchPadding = a.getDimensionPixelSize(R.styleable.Switch_switchPadding, (int) (16 * density));
		int appearance = a.getResourceId(R.styleable.Switch_switchTextAppearance, 0);
		a.recycle();

		if (appearance != 0) {
			// Only textSize and textColor are taken from the appearance; whichever is unset keeps
			// the current size or falls back to white.
			TypedArray ta = context.obtainStyledAttributes(appearance, R.styleable.Android);
			mTextPaint.setTextSize(ta.getDimensionPixelSize(R.styleable.Android_android_textSize, (int) mTextPaint.getTextSize()));
			mTextPaint.setColor(ta.getColor(R.styleable.Android_android_textColor, Color.WHITE));
			ta.recycle();
		}
		if (mTextOn == null) {
			mTextOn = "ON";
		}
		if (mTextOff == null) {
			mTextOff = "OFF";
		}
		if (mThumbDrawable != null) {
			// The callback lets the drawables ask this view to redraw; verifyDrawable accepts them
			// for that.
			mThumbDrawable.setCallback(this);
		}
		if (mTrackDrawable != null) {
			mTrackDrawable.setCallback(this);
		}
		setClickable(true);
	}

	/** Colour of the thumb while the switch is on. */
	public void setThumbColor(int color) {
		mThumbColor = color;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textW = Math.max(mTextPaint.measureText(mTextOn, 0, mTextOn.length()),
				mTextPaint.measureText(mTextOff, 0, mTextOff.length()));
		// The thumb fits the wider label plus padding on both sides: labels 40 and 30 px wide with
		// 24 px padding give 40 + 48 = 88 px.
		mThumbWidth = (int) Math.ceil(textW) + 2 * mThumbTextPadding;
		// Height is the text's line height plus a single padding, not a padding on each side.
		int thumbHeight = (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent()) + mThumbTextPadding;
		if (mThumbDrawable != null) {
			mThumbWidth = Math.max(mThumbWidth, mThumbDrawable.getIntrinsicWidth());
			thumbHeight = Math.max(thumbHeight, mThumbDrawable.getIntrinsicHeight());
		}
		if (mTrackDrawable != null) {
			thumbHeight = Math.max(thumbHeight, mTrackDrawable.getIntrinsicHeight());
		}
		// The track holds two thumbs, so the thumb sits fully on either half: an 88 px thumb with
		// a 160 px minimum gives a 176 px track.
		mSwitchWidth = Math.max(mSwitchMinWidth, 2 * mThumbWidth);
		mSwitchHeight = thumbHeight;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int minHeight = mSwitchHeight + getPaddingTop() + getPaddingBottom();
		// Only ever raises the height, and resolveSize still respects an exact or at-most spec
		// from the parent.
		if (getMeasuredHeight() < minHeight) {
			setMeasuredDimension(getMeasuredWidth(), resolveSize(minHeight, heightMeasureSpec));
		}
	}

	/** Keeps the button's own text clear of the switch drawn at the right. */
	@Override
	public int getCompoundPaddingRight() {
		int padding = super.getCompoundPaddingRight() + mSwitchWidth;
		// The gap between the text and the switch is added only when there is text.
		if (!TextUtils.isEmpty(getText())) {
			padding += mSwitchPadding;
		}
		return padding;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int right = getWidth() - getPaddingRight();
		int left = right - mSwitchWidth;
		// Centres the switch in the height between the paddings; an odd leftover pixel is rounded
		// toward the top.
		int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mSwitchHeight) / 2;
		int bottom = top + mSwitchHeight;
		boolean on = isChecked();
		int thumbLeft = on ? right - mThumbWidth : left;
		int thumbRight = thumbLeft + mThumbWidth;
		// The plain track and thumb get a 3 dp corner radius.
		float radius = 3 * getResources().getDisplayMetrics().density;

		if (mTrackDrawable != null) {
			mTrackDrawable.setBounds(left, top, right, bottom);
			mTrackDrawable.draw(canvas);
		} else {
			mPaint.setColor(TRACK_COLOR);
			mRect.set(left, top, right, bottom);
			canvas.drawRoundRect(mRect, radius, radius, mPaint);
		}

		int thumbColor = on ? mThumbColor : OFF_THUMB_COLOR;
		if (mThumbDrawable != null) {
			// The drawable thumb is tinted only when the switch is on; null removes the tint, so
			// the off state shows the drawable's own colours.
			mThumbDrawable.setColorFilter(on ? new PorterDuffColorFilter(mThumbColor, PorterDuff.Mode.SRC_ATOP) : null);
			mThumbDrawable.setBounds(thumbLeft, top, thumbRight, bottom);
			mThumbDrawable.draw(canvas);
		} else {
			mPaint.setColor(thumbColor);
			// A disabled plain thumb is drawn at half opacity; setColor runs first because it also
			// sets the alpha.
			mPaint.setAlpha(isEnabled() ? 255 : 128);
			mRect.set(thumbLeft, top, thumbRight, bottom);
			canvas.drawRoundRect(mRect, radius, radius, mPaint);
		}

		CharSequence text = on ? mTextOn : mTextOff;
		float textW = mTextPaint.measureText(text, 0, text.length());
		// Shifts the vertical centre by the midpoint of ascent and descent, so the glyphs are
		// centred on the thumb rather than the baseline.
		float baseline = (top + bottom) / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2f;
		canvas.drawText(text, 0, text.length(), (thumbLeft + thumbRight - textW) / 2f, baseline, mTextPaint);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Passes the button's pressed, enabled and checked states to both drawables, so state-list
		// drawables follow the button.
		int[] state = getDrawableState();
		if (mThumbDrawable != null) {
			mThumbDrawable.setState(state);
		}
		if (mTrackDrawable != null) {
			mTrackDrawable.setState(state);
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who) || who == mThumbDrawable || who == mTrackDrawable;
	}
}

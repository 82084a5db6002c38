package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * The round "+" action button of the in-store screens, in the branch colour. A tap opens it: the
 * darken view covers the screen and the three big actions (check in / share visit, add a picture,
 * rate) show. A tap on the dark area, on the button again or on an action closes it; an action
 * then runs its listener. The views come from the screen's layout through init, which may be
 * called again to change the colour.
 */
public class InstoreActionButton extends View {

	private static final int SIZE_DIP = 56;
	private static final long FADE_DURATION = 200;

	private int mColor = Color.GRAY;
	private boolean mIsOpen = false;
	private View mDarkenView;
	private View mLocView;
	private View mPicView;
	private View mRateView;
	private String mCheckInLabel;
	private OnClickListener mCheckInListener;
	private OnClickListener mPicListener;
	private OnClickListener mRateListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public InstoreActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	private void setup() {
		setClickable(true);
		super.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mIsOpen) {
					close(true);
				} else {
					open();
				}
			}
		});
	}

	public void init(int color, View darkenView, View bigLocView, View bigPicView, View bigRateView) {
		mColor = color;
		mDarkenView = darkenView;
		mLocView = bigLocView;
		mPicView = bigPicView;
		mRateView = bigRateView;

		if (mDarkenView != null) {
			mDarkenView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					close(true);
				}
			});
		}
		initAction(mLocView, mCheckInLabel != null ? mCheckInLabel : "Check in", 0);
		initAction(mPicView, "Add photo", 1);
		initAction(mRateView, "Rate", 2);
		if (!mIsOpen) {
			setActionsVisible(false, false);
		}
		invalidate();
	}

	private void initAction(View v, String defaultLabel, final int which) {
		if (v == null) {
			return;
		}
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(mColor);
		bg.setCornerRadius(100 * getResources().getDisplayMetrics().density);
		v.setBackgroundDrawable(bg);
		TextView label = labelOf(v);
		if (label != null) {
			label.setTextColor(Color.WHITE);
			if (which == 0 || label.getText().length() == 0) {
				label.setText(defaultLabel);
			}
		}
		v.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				close(false);
				OnClickListener l = which == 0 ? mCheckInListener : (which == 1 ? mPicListener : mRateListener);
				if (l != null) {
					l.onClick(view);
				}
			}
		});
	}

	/** The view itself when it is a TextView, else the first TextView inside it. */
	private static TextView labelOf(View v) {
		if (v instanceof TextView) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = labelOf(g.getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Label and action of the location item ("Check in" or "Share visit"); replaces the earlier one. */
	public void setCheckInListener(String label, OnClickListener listener) {
		mCheckInLabel = label;
		mCheckInListener = listener;
		TextView t = labelOf(mLocView);
		if (t != null) {
			t.setText(label);
		}
	}

	public void setPicListener(OnClickListener listener) {
		mPicListener = listener;
	}

	public void setRateListener(OnClickListener listener) {
		mRateListener = listener;
	}

	private void open() {
		mIsOpen = true;
		setActionsVisible(true, true);
		invalidate();
	}

	private void close(boolean animate) {
		mIsOpen = false;
		setActionsVisible(false, animate);
		invalidate();
	}

	private void setActionsVisible(boolean visible, boolean animate) {
		View[] views = { mDarkenView, mLocView, mPicView, mRateView };
		for (View v : views) {
			if (v == null) {
				continue;
			}
			int newVis = visible ? View.VISIBLE : View.GONE;
			if (animate && v.getVisibility() != newVis) {
				AlphaAnimation fade = visible ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
				fade.setDuration(FADE_DURATION);
				v.startAnimation(fade);
			} else {
				v.clearAnimation();
			}
			v.setVisibility(newVis);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility != View.VISIBLE && mIsOpen) {
			close(false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (SIZE_DIP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		if (radius <= 0) {
			return;
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(isPressed() ? UtilFunctions.darkenColor(mColor, 0.8f) : mColor);
		canvas.drawCircle(cx, cy, radius, mPaint);

		// A white "+" that turns into an "x" while open.
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(radius / 7f);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		float arm = radius * 0.45f;
		int saved = canvas.save();
		if (mIsOpen) {
			canvas.rotate(45, cx, cy);
		}
		canvas.drawLine(cx - arm, cy, cx + arm, cy, mPaint);
		canvas.drawLine(cx, cy - arm, cx, cy + arm, mPaint);
		canvas.restoreToCount(saved);
	}
}

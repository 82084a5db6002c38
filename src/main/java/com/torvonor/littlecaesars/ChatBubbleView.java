/*
 * Draws a rounded chat bubble with a side arrow behind a LinearLayout's children. init sets the
 * side and fill color and pads the content so it clears the arrow. dispatchDraw paints the
 * rectangle and the arrow before the children. The arrow path is cached and dropped by init and
 * onSizeChanged, so it is rebuilt for a new side or size.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatBubbleView extends LinearLayout
{
	public static final int DIRECTION_LEFT = 0, DIRECTION_RIGHT = 1;
	private static final int DEFAULT_PADDING = 10;
	private static final int ARROW_WIDTH = 6;
	private static final int ARROW_HEIGHT = 12;
	private static final int ARROW_MARGIN_TOP = 15;
	private static final int CORNER_RADIUS = 8;
	/**
	 * Sizes are in dp and are converted to pixels once per view. At density 2 the arrow is 12 by
	 * 24 px and starts 30 px down, and the corners have a 16 px radius.
	 */
	private int mArrowWidth = (int) (ARROW_WIDTH * getResources()
			.getDisplayMetrics().density);
	private int mArrowHeight = (int) (ARROW_HEIGHT * getResources()
			.getDisplayMetrics().density);
	private int mArrowMarginTop = (int) (ARROW_MARGIN_TOP * getResources()
			.getDisplayMetrics().density);
	private int mCornerRad = (int) (CORNER_RADIUS * getResources()
			.getDisplayMetrics().density);
	private int mDirection;
	private RectF mRectBnds;
	private Paint mPaint;
	private Path mArrowPath;

	/**
	 * @param context
	 *            see {@link android.view.View}
	 * @param attrs
	 *            see {@link android.view.View}
	 */
	public ChatBubbleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		setWillNotDraw(false); // Enable calling onDraw method
	}

	/**
	 *
	 * @param direct
	 *            either ChatBubbleView.DIRECTION_LEFT or
	 *            ChatBubbleView.DIRECTION_RIGHT
	 *
	 * @param color
	 *            fill color of the bubble
	 */
	public void init(int direct, int color)
	{
		mDirection = direct;
		// The arrow side gets the extra arrow width: at density 2 the padding is 20 px and that
		// side's padding is 32 px.
		int pad = (int) (DEFAULT_PADDING * getResources().getDisplayMetrics().density);
		int bigPad = pad + mArrowWidth;
		if (mDirection == DIRECTION_LEFT){
			setPadding(bigPad, pad, pad, pad);
		}
		else
		{
			setPadding(pad, pad, bigPad, pad);
		}
		mPaint.setColor(color);
		mArrowPath = null;
	}

	private RectF getRectBnds()
	{
		if (mDirection == DIRECTION_LEFT){
			// The rectangle leaves a strip of arrow width on the arrow side, which the arrow path
			// fills.
			mRectBnds = new RectF(mArrowWidth, 0, getWidth(), getHeight());
		}
		else
		{
			mRectBnds = new RectF(0, 0, getWidth() - mArrowWidth, getHeight());
		}
		return mRectBnds;
	}
	private Path getArrowPath(){
		// The path is built once and cached until init or a size change. For DIRECTION_RIGHT its x
		// positions use the width at the draw that built it.
		if (mArrowPath == null)
		{
			// The triangle runs from the bubble edge x1 out to the view edge x2 at mid height. At
			// density 2 it spans y 30 to 54, with its tip at 42.
			int arrTop = mArrowMarginTop, arrBottom = arrTop + mArrowHeight, arrMid = arrTop
					+ (mArrowHeight / 2);
			int x1, x2;
			if (mDirection == DIRECTION_LEFT)
			{
				x1 = mArrowWidth;
				x2 = 0;
			}
			else
			{
				x1 = getWidth() - mArrowWidth;
				x2 = getWidth();
			}
			mArrowPath = new Path();
			mArrowPath.setFillType(Path.FillType.EVEN_ODD);
			mArrowPath.moveTo(x1, arrTop);
			mArrowPath.lineTo(x2, arrMid);
			mArrowPath.lineTo(x1, arrBottom);
			mArrowPath.lineTo(x1, arrTop);
			mArrowPath.close();
		}
		return mArrowPath;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mArrowPath = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Drawing before super.dispatchDraw keeps the bubble behind the children.
		canvas.drawRoundRect(getRectBnds(), mCornerRad, mCornerRad, mPaint);
		canvas.drawPath(getArrowPath(), mPaint);
		super.dispatchDraw(canvas);
	}
}

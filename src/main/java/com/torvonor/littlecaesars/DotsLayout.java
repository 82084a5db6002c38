/*
 * Holds a row of DotView children, of which at most one is colored. init rebuilds the row, and
 * setColoredIdx moves the colored mark from the current dot to another.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DotsLayout extends LinearLayout {
	/**
	 * Kept across init calls, so a rebuilt row colors the same index. If that index is at or
	 * beyond numDots, no dot is colored.
	 */
	private int mCurColoredIdx = 0;
	
	public DotsLayout(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
	}
	
	public void init(int numDots, int color, boolean isReward) {
		removeAllViews();
		
		for (int i = 0; i < numDots; i++) {
			DotView dot = new DotView(getContext());
			dot.setColor(color);
			dot.setIsReward(isReward);
			if (i == mCurColoredIdx)
				dot.setColored(true);
			if (isReward) {
				// Reward dots match the parent's height and wrap their width.
				LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				addView(dot, lp);
			}
			else {
				addView(dot);
			}
		}
	}

	/**
	 * The index must name an existing child.
	 */
	public void setColoredIdx(int i) {
		((DotView) getChildAt(mCurColoredIdx)).setColored(false);
		((DotView) getChildAt(i)).setColored(true);
		
		mCurColoredIdx = i;
	}
}

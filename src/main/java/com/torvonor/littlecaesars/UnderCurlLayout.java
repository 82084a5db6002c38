/*
 * A LinearLayout whose drawPage renders the layout and then its children onto a canvas the caller
 * supplies.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class UnderCurlLayout extends LinearLayout {

	public UnderCurlLayout(Context context) {
		super(context);
	}

	public UnderCurlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void drawPage(Canvas canvas) {
		super.draw(canvas);
		super.dispatchDraw(canvas);
	}
}

/*
 * Shows a token icon with an optional small business badge in its bottom-right corner. The whole
 * view is held at a fixed angle by a zero-length RotateAnimation that is applied again on every
 * layout. Icons are set either by resource ID or by a "type%business" string whose parts are
 * resolved through reflection to wheel_icon_ and small_icon_ drawables. Only the constructor
 * taking a density creates the two image views; the other constructors leave them null.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TokenView extends RelativeLayout {

	private ImageView mTokTypeIm, mBizTypeIm;

	/**
	 * The angle is in degrees. setAngle does not request a layout, so the new angle applies at the
	 * next onLayout.
	 */
	private float mAngle = 0;
	
	public void setAngle(float ang) {
		mAngle = ang;
	}
	
	public TokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TokenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public TokenView(Context context, Float density) {
		super(context);
		// Clipping is turned off so the rotated content and the badge can draw outside the view's
		// bounds.
		setClipChildren(false); 
		setClipToPadding(false);
		
		mTokTypeIm = new ImageView(context);
		mBizTypeIm = new ImageView(context);
		
		
		
		addView(mTokTypeIm);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The fixed ID lets the badge's layout rules align it to the bottom and right edges of the
		// token image.
		mTokTypeIm.setId(1234);
		mTokTypeIm.setAdjustViewBounds(false);
		
		params.addRule(ALIGN_BOTTOM, 1234);
		params.addRule(ALIGN_RIGHT, 1234);
		
		
		// The badge gets raw pixel padding only for densities 1, 1.5 and 2; any other density gets
		// none.
		if(density == 1){
			mBizTypeIm.setPadding(2, 2, 2, 2);
		}else if(density == 1.5){
			mBizTypeIm.setPadding(4, 4, 4, 4);
		}else if(density == 2){
			mBizTypeIm.setPadding(5, 5, 5, 5);
		}
		
		addView(mBizTypeIm, params);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The start and end angles are equal, the duration is 0 and fillAfter is set, so the view
		// simply stays rotated around its center. For example, with mAngle 45 on an 80×80 view, it
		// is held at 45° around the pivot (40,40).
		RotateAnimation anim = new RotateAnimation(mAngle, mAngle, this.getWidth()*.5f, this.getHeight()*.5f);
		anim.setFillAfter(true);
		anim.setDuration(0);
		this.startAnimation(anim);
	}
	
	public void setTokenImage(int resID) {
		mTokTypeIm.setImageResource(resID);
		// Setting the token by resource ID always hides the badge.
		mBizTypeIm.setVisibility(View.GONE);
	}

	public void setTokenImage(String tokenID) {
		// For example, "a%b" selects wheel_icon_a and small_icon_b. A string without "%" sets only
		// the token icon and hides the badge.
		String [] tokType = tokenID.split("%"); // 0: token type. 1: business type.

		int tokIconRes, bizIconRes;
		String tokIconField = "wheel_icon_" + tokType[0];
		
		if(tokType[0].equals("plane")){
		}
		
		// If the token lookup fails, nothing changes. If only the badge lookup fails, the token
		// icon is already set and the badge keeps its previous visibility.
		try {
			tokIconRes = R.drawable.class.getField(tokIconField).getInt(null);

			mTokTypeIm.setImageResource(tokIconRes);
			if (tokType.length > 1) {
				String bizIconField = "small_icon_" + tokType[1];
				bizIconRes = R.drawable.class.getField(bizIconField).getInt(null);
				mBizTypeIm.setImageResource(bizIconRes);
				mBizTypeIm.setVisibility(View.VISIBLE);
			} else {
				mBizTypeIm.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

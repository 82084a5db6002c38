/*
 * Builds one tappable, rounded, colored row for a branch's social or web link. The constructor
 * lays out an icon, a thin separator, a label and an arrow, then calls setItemType to pick the
 * fill color, label text and icon for the type key. It then stores the URL that BranchInfo gives
 * for that key. dispatchDraw paints the rounded fill behind the children, and onTouchEvent darkens
 * that fill while the row is pressed. On release the row opens ChannelsActivity with the stored
 * URL and the label as its title.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SocialBarItemView extends LinearLayout {
		
	public static final String TYPE_WEB = "additional_mobile";
	public static final String TYPE_FB = "fb";
	public static final String TYPE_TWITTER = "twitter_mobile";
	public static final String TYPE_YELP = "yelp_mobile";
	public static final String TYPE_FOURSQUARE = "four_mobile";
	public static final String TYPE_INSTAGRAM = "instagram_mobile";
	public static final String TYPE_TRIP = "tripadvisor_mobile";
	
	private RectF mBounds;
	private Paint mPaint;
	private TextView mTxtView;
	private ImageView mIconView;
	
	private String mUrl;
	
	/**
	 * Builds a new list on each call, in a fixed order: web, fb, twitter, yelp, foursquare,
	 * instagram, trip, so callers may change it freely.
	 */
	public static ArrayList<String> getAllTypes() {
		ArrayList<String> typArr = new ArrayList<String>();
		
		typArr.add(TYPE_WEB);
		typArr.add(TYPE_FB);
		typArr.add(TYPE_TWITTER);
		typArr.add(TYPE_YELP);
		typArr.add(TYPE_FOURSQUARE);
		typArr.add(TYPE_INSTAGRAM);
		typArr.add(TYPE_TRIP);
		
		return typArr;
	}
	
	public SocialBarItemView(Context context, String typ, BranchInfo brInfo) {
		super(context);
		
		this.setOrientation(HORIZONTAL);
		// Each row fills the parent's width and is 50dp tall, with a 10dp top margin separating
		// stacked rows; dpToPx converts dp to pixels for the screen density.
		LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, UtilFunctions.dpToPx(getResources(), 50));
		int pad = UtilFunctions.dpToPx(getResources(), 12);
		this.setPadding(pad, 0, pad, 0);
		lpView.topMargin = UtilFunctions.dpToPx(getResources(), 10);
		this.setLayoutParams(lpView);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		mIconView = new ImageView(context);
		LinearLayout.LayoutParams lpIcon = new LayoutParams(UtilFunctions.dpToPx(getResources(), 40), LayoutParams.WRAP_CONTENT);
		// Only the Facebook icon is pinned to the bottom of the row; every other icon is centered
		// by the row's vertical gravity.
		if (typ.equals(TYPE_FB))
			lpIcon.gravity = Gravity.BOTTOM;
		mIconView.setLayoutParams(lpIcon);

		mTxtView = new FontableTextView(context);
		// A width of 0 with weight 1 gives the label all the space left over by the icon,
		// separator and arrow, which pushes the arrow to the right edge.
		LinearLayout.LayoutParams lpTxt = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lpTxt.weight = 1;
		lpTxt.leftMargin = UtilFunctions.dpToPx(getResources(), 20);
		UtilFunctions.setCustomFont(mTxtView, context, "museo_sans_700.otf");
		mTxtView.setTextColor(Color.WHITE);
		mTxtView.setLayoutParams(lpTxt);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		
		// The order of the addView calls sets the left-to-right order: icon, separator, label,
		// arrow.
		addView(mIconView);
		
		View sep = new View(context);
		sep.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		LayoutParams lpSep = new LayoutParams(UtilFunctions.dpToPx(getResources(), 1), LayoutParams.FILL_PARENT);
		lpSep.leftMargin = UtilFunctions.dpToPx(getResources(), 12);
		addView(sep, lpSep);
		addView(mTxtView);
		
		ImageView arrowView = new ImageView(context);
		arrowView.setImageResource(R.drawable.instore_row_social_arrow);
		addView(arrowView);
		
		// Must run after mPaint, mTxtView and mIconView exist, because setItemType writes to all
		// three.
		setItemType(typ, brInfo);
		
		mUrl = brInfo.getSocialURL(typ);
	}
	
	/**
	 * A key that matches no branch leaves the paint at its default opaque black, the label empty
	 * and no icon.
	 */
	public void setItemType(String typ, BranchInfo brInfo) {
		
		if (typ.equals(TYPE_FB)) {
			mPaint.setColor(Color.parseColor("#435FA0"));
			mTxtView.setText("Facebook page");
			mIconView.setImageResource(R.drawable.instore_row_social_facebook);
		}
		else if (typ.equals(TYPE_FOURSQUARE)) {
			mPaint.setColor(Color.parseColor("#00ADEF"));
			mTxtView.setText("Foursquare");
			mIconView.setImageResource(R.drawable.instore_row_social_foursquare);
		}
		else if (typ.equals(TYPE_TRIP)) {
			mPaint.setColor(Color.parseColor("#599C3F"));
			mTxtView.setText("Trip advisor");
			mIconView.setImageResource(R.drawable.instore_row_social_tripadvisor);
		}
		else if (typ.equals(TYPE_TWITTER)) {
			mPaint.setColor(Color.parseColor("#50AAF1"));
			mTxtView.setText("Twitter page");
			mIconView.setImageResource(R.drawable.instore_row_social_twitter);
		}
		else if (typ.equals(TYPE_INSTAGRAM)) {
			mPaint.setColor(Color.parseColor("#4C7EA9"));
			mTxtView.setText("Instagram profile");
			mIconView.setImageResource(R.drawable.instore_row_social_instagram);
		}
		else if (typ.equals(TYPE_YELP)) {
			mPaint.setColor(Color.parseColor("#C60C00"));
			mTxtView.setText("Yelp page");
			mIconView.setImageResource(R.drawable.instore_row_social_yelp);
		}
		else if (typ.equals(TYPE_WEB)) {
			// The web row takes the branch's own color and name instead of fixed brand values.
			mPaint.setColor(brInfo.getColor1());
			mTxtView.setText(brInfo.getBranchName());
			mIconView.setImageResource(R.drawable.instore_row_social_web);
		}
		
	}

	private void startAct() {
		Intent in = new Intent(getContext(), ChannelsActivity.class);
		in.putExtra("com.torvonor.littlecaesars.ChannelsActivity.extraUrl", mUrl);
		// The title sent is the label text, so for the web row it is the branch name.
		in.putExtra("com.torvonor.littlecaesars.ChannelsActivity.extraTitle", mTxtView.getText());
		in.putExtra("com.torvonor.littlecaesars.InStoreTopBarActivity.firstTime", false);
		// FLAG_ACTIVITY_NEW_TASK lets the start work even when getContext() is not an Activity.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(in);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rectangle is computed once, from the size at the first draw.
		if (mBounds == null)
			mBounds = new RectF(0, 0, getWidth(), getHeight());
		// This is drawn before super.dispatchDraw so the children render on top of the rounded
		// fill; the corner radius is 8 px.
		canvas.drawRoundRect(mBounds, 8, 8, mPaint);
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			// The filter multiplies each channel by 128/255, roughly halving it. For example,
			// #435FA0 becomes about #212F50.
			mPaint.setColorFilter(new LightingColorFilter(Color.argb(255,128,128,128), 0));
			break;
		case MotionEvent.ACTION_CANCEL: 
			mPaint.setColorFilter(null);
			break;
		// Only ACTION_UP opens the activity; ACTION_CANCEL just removes the darkening.
		case MotionEvent.ACTION_UP:
			mPaint.setColorFilter(null);
			startAct();
			break;
		}
		invalidate();
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	
}

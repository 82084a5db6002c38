/*
 * Models one reward token for a branch and renders it into several Android layouts: the card built
 * by createView, a list row, a status panel, a redeemed card and a large details panel. A token is
 * built either from a server JSON object, which fills its type, status, counts and dates, or
 * locally from a type string alone. createView sets isInMainMenu and then calls setToViews, which
 * routes to setToViewsLocked or setToViewsUnLocked by type and status. User actions leave the
 * class as broadcast intents: redeem dialog, share, invite, token refresh and lucky animation. The
 * dice roll shares two flags between a background thread and main-thread animation callbacks, and
 * a Handler-driven runnable keeps the expiry countdown running.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class TokenInfo {
	
	/**
	 * Number of dice frames loaded by doDiceAnimation, whose frame names carry the suffixes 01 to
	 * 15; the frame counter wraps back to 0 after index NUM_DICE_IMAGES - 1.
	 */
	public static final int NUM_DICE_IMAGES = 15;
	
	/**
	 * tokenType is compared against these strings, and it comes from "token_type" in the JSON or
	 * from the local constructor. TYPE_IMM_FREE and TYPE_IMM_VM are the exception: they are
	 * compared against immType, which is read from settings "reward_type" of an immediate token.
	 */
	public static final String TYPE_DEFAULT 	= "default";
	public static final String TYPE_FB_DEFAULT 	= "fbDefault";
	public static final String TYPE_FBSHARE 	= "fbsharescount";
	public static final String TYPE_FBINVITE 	= "fbinvitescount";
	public static final String TYPE_FBJOIN 		= "fbjoinscount";
	public static final String TYPE_FBCONVERT 	= "fbconvertscount";
	public static final String TYPE_JOIN 		= "join";
	public static final String TYPE_INTERVAL 	= "interval";
	public static final String TYPE_IMMEDIATE 	= "immediate";
	public static final String TYPE_IMM_FREE 	= "immediate_freetext";
	public static final String TYPE_IMM_VM   	= "immediate_vmoney";
	public static final String TYPE_RANDOM 		= "randomwalkin";
	public static final String TYPE_PUNCHCARD 	= "punchcard";
	public static final String TYPE_WALKIN 		= "walkinscount";
	public static final String TYPE_ACHIEVEMENT = "achievement";
	public static final String TYPE_BIRTHDAY 	= "birthday";
	public static final String TYPE_LOCAL 		= "geotrap";	
	public static final String TYPE_REMINDER 	= "visitreminder";
	public static final String TYPE_STATUS 		= "status";
	public static final String TYPE_CLOSE 		= "close";
	
	/**
	 * Keys for the extras that redeemToken puts on the showRedeemDialog broadcast, so a receiver
	 * can read back the branch, code, reward, cause, added date and flags.
	 */
	public static final String EXTRA_BRID        = "com.torvonor.littlecaesars.TokenInfo.extraBrid";
	public static final String EXTRA_TOKEN_CODE  = "com.torvonor.littlecaesars.TokenInfo.extraTokenCode";
	public static final String EXTRA_REWARD      = "com.torvonor.littlecaesars.TokenInfo.extraReward";
	public static final String EXTRA_REDEEM_CAUSE= "com.torvonor.littlecaesars.TokenInfo.extraRedeemCause";
	public static final String EXTRA_ADDED_DATE  = "com.torvonor.littlecaesars.TokenInfo.extraAddedDate";
	public static final String EXTRA_IS_FRESH    = "com.torvonor.littlecaesars.TokenInfo.extraIsFresh";
	public static final String EXTRA_ADD_VIEW    = "com.torvonor.littlecaesars.TokenInfo.extraAddView";
	public static final String EXTRA_FROM_PUNCHCARD = "com.torvonor.littlecaesars.TokenInfo.extraFromPunchcard";
	public static final String EXTRA_IS_JOIN     = "com.torvonor.littlecaesars.TokenInfo.extraIsJoin";
	public static final String EXTRA_BRANCHINFO  = "com.torvonor.littlecaesars.TokenInfo.extraBranchInfo";
	
	private static final String FB_SHARE_TXT 		= "Share this visit on Facebook";
	private static final String FB_ALREADY_SHARED_TXT = "Would you like to automatically share future visits?";
	private static final String VM_DESC_TXT 		= "Use this voucher next time you're in store";
	
	/**
	 * Shared parser for the server timestamps; the JSON constructor sets its zone to UTC each time
	 * it runs, so "added_at" and "redeemed_at" are read as UTC.
	 */
	public static final SimpleDateFormat DATE_FORMAT_IN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The JSON constructor maps status "locked" to 0 and "unlocked" to 1; any other value,
	 * including a missing one, becomes STATUS_REDEEMED. A locally built token keeps the int
	 * default of 0, which is locked.
	 */
	public static final int STATUS_LOCKED 		= 0;
	public static final int STATUS_UNLOCKED 	= 1;
	public static final int STATUS_REDEEMED 	= 2;
	
	public static final int LUCKY_TOKEN_COLOR = Color.parseColor("#be3f94");
	
	private int status;
	/**
	 * Written by the rollDice thread and read by the frame loop: the animation cannot finish until
	 * mDiceIsDone is true, and mLuckyWon picks the win or no-dice ending.
	 */
	private boolean mDiceIsDone = false;
	private boolean mLuckyWon	= false;
	/**
	 * Set only when a roll ends without a win, so that later setToViewsLocked calls show the
	 * no-dice layout in place of the Roll Dice button.
	 */
	private boolean mAlreadyRolled = false;
	private int mDiceImCtr;
	private int mDiceImTotalCtr;
	private Drawable iconDrawable;
	/**
	 * Set by createView before the views are filled; it steers colours, icons and branch choices
	 * in setToViews, makeIconDrawable, setToViewsLocked and setToViewsUnLocked.
	 */
	private boolean isInMainMenu;
	/**
	 * The holder last passed to setToViews, so that showFBShared can update the card later without
	 * being handed its views again.
	 */
	private TokenViews mHolder;
	private Drawable mCloseImage;
	private TextView  mCloseTxtView;
	private String    mCloseTxtStr;
	/**
	 * Created lazily by the first countdown start and reused afterwards, so removeCallbacks on it
	 * can clear an earlier post of mUpdateTime.
	 */
	private Handler   mTimeHandler;
	private boolean mIsFresh = false;
	/**
	 * True while the details panel is filled; the countdown keeps running when it is false but
	 * then skips writing the remaining time.
	 */
	private boolean mIsDetailsShown = false;
	private boolean mDoStampAnim = false;

	private BranchInfo branch;
	private String tokenType;
	private String reward;
	private String immType;
	/**
	 * The JSON constructor sets only the dates matching the status: redeemDate for redeemed
	 * tokens, addedDate and expireDate for unlocked ones. Any other date stays null.
	 */
	private Date redeemDate,addedDate,expireDate;
	private JSONObject settings;
	private boolean canRoll;
	private int reached;
	/**
	 * visitsLeft is computed once in the JSON constructor as visitsCount - reached; with count 5
	 * and reached 2 it holds 3.
	 */
	private int visitsCount, visitsLeft;
	private int tokenId;
	private TextView mTimeLeftTxtView;
	private String tokenCode;
	private TorvoNorApplicationClass appState;
	
	public int getVisitsLeft() {
		return visitsLeft;
	}

	public int getReached() {
		return reached;
	}

	public String getTokenCode() {
		return tokenCode;
	}

	/**
	 * Both change reached only; visitsLeft keeps the value computed at construction.
	 */
	protected void incReached(){
		reached ++;
	}
	protected void resetReached(){
		reached =0;
	}
	
	/**
	 * Local token with no JSON, so settings stays null and the status stays locked. Only
	 * TYPE_DEFAULT gets a placeholder reward text; every other type keeps a null reward.
	 */
	public TokenInfo(BranchInfo brInfo, Context con, String tokType, boolean doStampAnim){
		mDoStampAnim = doStampAnim;
		branch = brInfo;
		tokenType = tokType;
		if (tokType.equals(TokenInfo.TYPE_DEFAULT)){
			reward = "Come by soon! There'll be a lot of giving going on.";
		}
	}

	/**
	 * Fills every server-driven field from one token object. optString returns "" for a missing
	 * key, so the string comparisons below never meet a null tokenType.
	 */
	public TokenInfo(BranchInfo brInfo, JSONObject tokInfo, Context con){
		branch = brInfo;
		tokenType = tokInfo.optString("token_type");
		if (tokenType.equals(TokenInfo.TYPE_ACHIEVEMENT)){
			// The application object is kept only for achievement tokens, because getDescText
			// reads the gold and platinum token infos from it for locked achievements.
			appState = (TorvoNorApplicationClass)(con.getApplicationContext());
		}
		reward = tokInfo.optString("reward");
		settings = tokInfo.optJSONObject("settings");
		// immType is set only for immediate tokens that have settings; for every other token it
		// stays null.
		if (tokenType.equals(TYPE_IMMEDIATE) && settings != null){
			immType = settings.optString("reward_type");
		}
		
		// Only the exact string "1" allows a roll; isCanRoll further requires the token to still
		// be locked.
		canRoll = tokInfo.optString("can_roll").equals("1")?true:false;
		
		DATE_FORMAT_IN.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// parseInt("") throws, so a missing or non-numeric "reached" is swallowed and reached
		// stays 0.
		try {
			reached = Integer.parseInt(tokInfo.optString("reached"));
		} catch (Exception e){
		}
		
		try {
			tokenId = Integer.parseInt(tokInfo.optString("tid"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Punch cards take their total from settings "size", other types from "count". With no
		// settings object, the access throws inside the try and visitsCount and visitsLeft both
		// stay 0.
		try {
			if (tokenType.equals(TokenInfo.TYPE_PUNCHCARD)){
				visitsCount = Integer.parseInt(settings.optString("size"));
			} else {
				visitsCount = Integer.parseInt(settings.optString("count"));
			}
			visitsLeft = visitsCount - reached;			
			
		} catch (Exception e){
		}
		
		tokenCode = tokInfo.optString("token_code");
		// The status must be set before the date blocks below, because they choose which dates to
		// parse by calling getStatus.
		setStatus(tokInfo.optString("status").equals("locked")?STATUS_LOCKED:((tokInfo.optString("status").equals("unlocked"))?STATUS_UNLOCKED:STATUS_REDEEMED));
		if (getStatus()==STATUS_REDEEMED){
			String redDate = tokInfo.optString("redeemed_at");
			try {
				redeemDate = TokenInfo.DATE_FORMAT_IN.parse(redDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		if (getStatus()==STATUS_UNLOCKED){
			String addDate = tokInfo.optString("added_at");
			String expDate = tokInfo.optString("expires_at");
			try {
				addedDate = TokenInfo.DATE_FORMAT_IN.parse(addDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			try {
				// The expiry date gets its own UTC parser instead of the shared DATE_FORMAT_IN;
				// the result feeds the countdown and getExpireDateStr.
				SimpleDateFormat expDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				expDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				expireDate = expDateFormat.parse(expDate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// The fresh flag is read only for unlocked tokens; redeemToken later forwards it as
			// EXTRA_IS_FRESH.
			mIsFresh = tokInfo.optString("fresh").equals("1");
		}
	}
	
	public boolean isFresh() {
		return mIsFresh;
	}

	public TokenInfo(BranchInfo brInfo, Context con, String tokType){
		this(brInfo, con, tokType, false);
	}

	/**
	 * Both conditions are needed: the server's can_roll flag and a token that has not yet been
	 * unlocked or redeemed.
	 */
	public boolean isCanRoll() {
		return canRoll && getStatus()==TokenInfo.STATUS_LOCKED;
	}

	/**
	 * Inflates a fresh status panel on every call, with no view reuse. An unlocked token hides the
	 * progress and count and shows a centred title for join tokens only. Any other token shows
	 * reached against visitsCount, so 3 of 10 reads "3 / 10" with progress 0.3.
	 */
	public View getStatusDetailsView(LayoutInflater inflater, ViewGroup parent){
		View v = inflater.inflate(R.layout.status_info_view, parent, false);
		StatusProgressView prgrsView = (StatusProgressView)(v.findViewById(R.id.statusPrgrs));
		TextView rewardTxt = (TextView)(v.findViewById(R.id.statusRewardTxt));
		TextView typeTxt = (TextView)(v.findViewById(R.id.statusTypeTxt));
		TextView cntTxt = (TextView)(v.findViewById(R.id.statusCntTxt));
		
		rewardTxt.setText(reward);
		
		if (getStatus() == TokenInfo.STATUS_UNLOCKED) {
			prgrsView.setVisibility(View.GONE);
			cntTxt.setVisibility(View.GONE);
			if (tokenType.equals(TokenInfo.TYPE_JOIN)) {
				typeTxt.setText(getTitleText());
				typeTxt.setGravity(Gravity.CENTER);
				typeTxt.setPadding(0, UtilFunctions.dpToPx(v.getResources(), 30), 0, 0);
			} else {
				typeTxt.setVisibility(View.GONE);
			}
		} else {
			cntTxt.setText(getReached()+" / "+this.visitsCount);
			// Float division, so a visitsCount of 0 gives NaN or Infinity instead of throwing.
			float prgr = (float)(getReached()) / (float)(this.visitsCount);
			UtilFunctions.logIfDebug("TokenInfo","prgr = "+prgr);
			prgrsView.setProgress(prgr);

			// Punch card first, then the weight picks the label. Weight 1 or 0 sets no text, so
			// typeTxt keeps whatever the layout holds.
			if (tokenType.equals(TokenInfo.TYPE_PUNCHCARD)) {
				typeTxt.setText("Punch Card");
			} else if (getWeight()==2) {
				typeTxt.setText("Gold Status");
			} else if (getWeight()==3) {
				typeTxt.setText("Platinum Status");
			}
		}
		return v;
	}
	/**
	 * Standard list-row recycling: a holder is created and stored as the tag only when a new row
	 * is inflated. A recycled convertView must therefore come from this same layout so its tag is
	 * a TokenViews with these three views.
	 */
	public View getRewardListItemView(LayoutInflater inflater, View convertView, ViewGroup parent){
		View v = convertView;
		TokenViews holder;
		
		if (v == null){
			v = inflater.inflate(R.layout.reward_list_item, parent, false);
			holder = new TokenViews();
			
			holder.iconImage = (ImageView)(v.findViewById(R.id.rewardIconIm));
			holder.rewardTxt = (TextView)(v.findViewById(R.id.rewardTxt));
			holder.lockImage = (ImageView)(v.findViewById(R.id.rewardLockIm));
			
			v.setTag(holder);
			
		}
		holder = (TokenViews)(v.getTag());
		
		// The small icon resource; for punch cards getIconResID returns 0.
		holder.iconImage.setImageResource(getIconResID(false));
		holder.rewardTxt.setText(reward);
		// Only locked tokens show the lock; unlocked and redeemed rows hide it.
		if (getStatus() != STATUS_LOCKED){
			holder.lockImage.setVisibility(View.GONE);
		} else {
			holder.lockImage.setVisibility(View.VISIBLE);
		}
		
		return v;
	}
	
	/**
	 * Only clears the flag. A running countdown keeps rescheduling itself but no longer writes to
	 * the time view.
	 */
	public void hideDetails(){
		mIsDetailsShown = false;
	}
	/**
	 * Fills the large details panel, whose views can be reused from one token to the next. The
	 * button is configured by a chain of independent type checks, and later blocks override
	 * earlier ones. The unlocked block near the end overrides label, clip and listener for any
	 * unlocked token. clipID keeps the last chosen button icon, and btnColor starts at the branch
	 * colour and turns grey for inactive buttons.
	 */
	public void setDetailsToViews(final RewardDetailsViews views, final Context con){
		mIsDetailsShown = true;
		int clipID = 0;
		int btnColor = branch.getColor1();

		views.rewardTxt.setText(reward);
		views.titleTxt.setText(getTitleText());
		views.descTxt.setText(getDescText());	
		views.iconImage.setImageResource(getIconResID(true));
		
		// The listener is cleared first because the panel may still carry one from the previous
		// token; types with no listener branch then get an inert button.
		views.buttonTxt.setOnClickListener(null);
		
		// The background is reset to transparent so that a gold or platinum background from an
		// earlier achievement token does not remain.
		views.detailsLayout.setBackgroundColor(Color.parseColor("#00000000"));
		
		if (tokenType.equals(TokenInfo.TYPE_FBSHARE)){
			views.buttonTxt.setText("Check in");
			clipID = R.drawable.instore_reward_checkin_clip;
			views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_selector);
			views.buttonTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBCheckin(v.getContext());
				}
			});
		}
		if (tokenType.equals(TokenInfo.TYPE_FBINVITE)||tokenType.equals(TokenInfo.TYPE_FBJOIN)||tokenType.equals(TokenInfo.TYPE_FBCONVERT)){
			views.buttonTxt.setText("Invite friends");
			clipID = R.drawable.instore_reward_invite_clip;
			views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_selector);
			views.buttonTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBInvite(v.getContext());
				}
			});
			
		}
		if (tokenType.equals(TokenInfo.TYPE_ACHIEVEMENT)) {
		
 			if (getWeight() == 2) {
				views.detailsLayout.setBackgroundColor(Color.parseColor("#b2d6ae33"));
			}
 			if (getWeight() == 3) {
 				views.detailsLayout.setBackgroundResource(R.drawable.reward_platinum_bg);
 			}

		}
		
		// Grey "Use it" marks a reward that exists but cannot be used until the token is unlocked;
		// no listener is set here.
		if (tokenType.equals(TokenInfo.TYPE_ACHIEVEMENT) ||tokenType.equals(TokenInfo.TYPE_INTERVAL)||tokenType.equals(TokenInfo.TYPE_PUNCHCARD)){
			views.buttonTxt.setText("Use it");
			clipID = R.drawable.instore_reward_useit_clip;
			if (getStatus() != STATUS_UNLOCKED){
				views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_off);
				btnColor = Color.parseColor("#666666");
			}
		}
		// For a locked lucky token the button appearance follows isCanRoll, but no click listener
		// is attached in this panel.
		if (tokenType.equals(TokenInfo.TYPE_RANDOM)&&getStatus()==TokenInfo.STATUS_LOCKED){
			views.buttonTxt.setText("Roll dice");
			clipID = R.drawable.instore_reward_dice_clip;
			if (isCanRoll()){
				views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_selector);
			} else {
				views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_off);
				btnColor = Color.parseColor("#666666");
			}
		}
		if (tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			try {
				// In hhLayout, child 0 is the times text and children 1 to 7 are day markers. All
				// seven are hidden first, then each index in wdays (0 to 6) shows child idx + 1.
				JSONArray wdays = settings.getJSONArray("wdays");
				for (int i=0; i<7;i++){
					views.hhLayout.getChildAt(i+1).setVisibility(View.GONE);
				}
				for (int i=0; i<wdays.length();i++){
					int idx = Integer.valueOf(wdays.getString(i));
					views.hhLayout.getChildAt(idx+1).setVisibility(View.VISIBLE);
				}
				// "from" and "to" are "HHmm" strings, shown in 12-hour format
				String fromStr = "";
				int fromHour = Integer.valueOf(settings.getString("from").substring(0,2));
				String fromMinute = settings.getString("from").substring(2,4);
				// Worked cases: "0000" becomes hour 12, which is not above 12, so it reads "12:00
				// am"; "1200" becomes 24 and reads "12:00 pm"; "1730" reads "5:30 pm"; "0930"
				// reads "9:30 am".
				if( fromHour==12 || fromHour==0){
					fromHour += 12;
				}
				if (fromHour > 12){
					fromStr += (fromHour-12)+":"+fromMinute+" pm - ";
				} else {
					fromStr += (fromHour)+":"+fromMinute+" am - ";
				}

				String toStr = "";
				int toHour = Integer.valueOf(settings.getString("to").substring(0,2));
				String toMinute = settings.getString("to").substring(2,4);
				if( toHour==12 || toHour==0){
					toHour += 12;
				}
				if (toHour > 12){
					toStr += (toHour-12)+":"+toMinute+" pm";
				} else {
					toStr += (toHour)+":"+toMinute+" am";
				}
				String timesStr = fromStr+toStr;
				TextView timesView = (TextView)(views.hhLayout.getChildAt(0));
				timesView.setVisibility(View.VISIBLE);
				timesView.setText(timesStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			views.hhLayout.setVisibility(View.VISIBLE);
		} else {
			views.hhLayout.setVisibility(View.GONE);
		}
		
		// Happy-hour tokens hide the reward line and put the reward into the description,
		// overriding the getDescText value set earlier.
		if (tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			views.rewardTxt.setVisibility(View.GONE);
			views.descTxt.setText(reward);
		} else {
			views.rewardTxt.setVisibility(View.VISIBLE);
		}
		
		// For any unlocked token the button fades in the redeem overlay, and that overlay's later
		// button fades it back out; the redeem action itself lives in the overlay.
		if (getStatus()==TokenInfo.STATUS_UNLOCKED){
			views.buttonTxt.setText("Use it");
			clipID = R.drawable.instore_reward_useit_clip;
			views.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_selector);
			views.buttonTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UtilFunctions.fadeViewIn(views.redeemLayout);
					views.redeemLayout.findViewById(R.id.redeemLaterBtn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UtilFunctions.fadeViewOut(views.redeemLayout);
						}
					});
				}
			});
			
		}

		// Immediate tokens swap the description for a live countdown. Virtual-money vouchers show
		// a fixed voucher line and put the reward on the button.
		if (tokenType.equals(TokenInfo.TYPE_IMMEDIATE)){
			views.descTxt.setVisibility(View.GONE);
			if (immType.equals(TokenInfo.TYPE_IMM_VM)){
				views.rewardTxt.setText(VM_DESC_TXT);
				views.buttonTxt.setText(getReward());
				
			}
			views.timeLeftTxt.setVisibility(View.VISIBLE);
			mTimeLeftTxtView = views.timeLeftTxt;
			// removeCallbacks before post keeps repeated fills from stacking several one-second
			// loops on the same handler.
			if (mTimeHandler == null ) {
				mTimeHandler = new Handler();
			}
			mTimeHandler.removeCallbacks(mUpdateTime);
			mTimeHandler.post(mUpdateTime);
		} else {
			views.timeLeftTxt.setVisibility(View.GONE);
			views.descTxt.setVisibility(View.VISIBLE);
		}
		
		// The chosen clip is tinted with btnColor, so inactive buttons get a grey icon to match
		// their grey text.
		if (clipID != 0 ){
			views.buttonTxt.setCompoundDrawablesWithIntrinsicBounds(
					UtilFunctions.getColorFilledImage(clipID, btnColor, con), null, null, null);
		}
		views.buttonTxt.setTextColor(btnColor);
		
	}
	// Counts down to the expiry date every second; asks for a token refresh once expired
	private Runnable mUpdateTime = new Runnable() {

		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			// Needs expireDate, which the JSON constructor sets only for unlocked tokens. Example:
			// 90061000 ms gives 90061 s, 1501 min and 25 h, so minutes 1 and seconds 1. Because
			// hours is above 23 this becomes 1 day 1 hour, shown as "1D 1H 1M". 3725000 ms shows
			// "01:02:05".
			long millis = expireDate.getTime() - curTime;
			UtilFunctions.logIfDebug("instore", "exp = "+expireDate.getTime() + " cur = "+curTime+ " millis = "+millis);
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			int hours = minutes / 60;
			minutes = minutes % 60;
			seconds = seconds % 60;
			// At or past expiry it asks for a token refresh by broadcast and stops rescheduling
			// itself.
			if (millis <= 0){
				mTimeLeftTxtView.getContext().
				sendBroadcast(new Intent("com.torvonor.littlecaesars.doRefreshTokens"));
			} else {
				if (mIsDetailsShown){
					if (hours > 23){
						int days = hours / 24;
						hours = hours % 24;
						setDaysTxt(days, hours, minutes);
					} else {
						mTimeLeftTxtView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
					}
				}
				// The loop continues every second while time remains, even when the details panel
				// is hidden.
				mTimeHandler.postDelayed(this, 1000);
			}
			
		}
	};
	/**
	 * Sharing text built from the branch name, the reward and this token's code.
	 */
	public String getSendSMSTxt(){
		return "Passing my reward at "+branch.getBranchName()+" - on to you - "+getReward()+" http://www.rewards-app.example/send_to_friend?code="+getTokenCode();
	}
	/**
	 * Builds a resource name from the token type, adds "_big" for the details panel and reads the
	 * static int field of that name from the drawable class by reflection. Any name with no field,
	 * including "" or "_big" when no branch matched, throws inside the try and yields 0.
	 */
	private int getIconResID(boolean isBig){
		String iconStr = "";
		int iconID = 0;

		// punch cards have no reward icon
		if (tokenType.equals(TYPE_PUNCHCARD)){
			return iconID;
		}
		if (tokenType.equals(TYPE_JOIN)){
			iconStr = "instore_reward_icon_welcome";
		} else if (tokenType.equals(TYPE_FB_DEFAULT)&&branch.isAlreadyShared()){
			iconStr = "instore_reward_icon_fb_check_in";
		} else if (tokenType.equals(TYPE_FB_DEFAULT)&&!branch.isAlreadyShared()){
			iconStr = "instore_reward_icon_fb_check_in";
		} else if (tokenType.equals(TYPE_FBSHARE)){
			iconStr = "instore_reward_icon_fb_check_in";
		} else if (tokenType.equals(TYPE_FBINVITE)||tokenType.equals(TYPE_FBJOIN)||tokenType.equals(TYPE_FBCONVERT)){
			iconStr = "instore_reward_icon_fb_friends";
		} else if (tokenType.equals(TYPE_RANDOM)){
			iconStr = "instore_reward_icon_lucky";
		} else if (tokenType.equals(TYPE_ACHIEVEMENT)){
			// Achievement icons follow settings "weight" 1, 2 or 3; any other weight leaves the
			// name empty and the lookup ends at 0.
			if (settings.optString("weight").equals("1"))	iconStr = "instore_reward_icon_silver";
			if (settings.optString("weight").equals("2"))	iconStr = "instore_reward_icon_gold";
			if (settings.optString("weight").equals("3"))	iconStr = "instore_reward_icon_platinum";
		} else if (tokenType.equals(TYPE_INTERVAL)){
			iconStr = "instore_reward_icon_hh";
		} else if (tokenType.equals(TYPE_IMMEDIATE)){
			if (immType.equals(TYPE_IMM_FREE))	iconStr = "instore_reward_icon_imm_free";
			if (immType.equals(TYPE_IMM_VM))	iconStr = "instore_reward_icon_imm_vm";
		} else if (tokenType.equals(TYPE_BIRTHDAY)){
			iconStr = "instore_reward_icon_birthday";
		} else if (tokenType.equals(TYPE_LOCAL)){
			iconStr = "instore_reward_icon_geotrap";
		} else if (tokenType.equals(TYPE_REMINDER)){
			iconStr = "instore_reward_icon_reminders";
		}
		try {
			if (isBig) iconStr += "_big";
			iconID = (R.drawable.class.getField(iconStr).getInt(null));
		} catch (Exception e){
			e.printStackTrace();
		}

		return iconID;
	}
	/**
	 * Chooses a tint and a clip for the card icon and stores the result in iconDrawable for
	 * setToViews. The tint is the branch colour in the main menu, for locked tokens and for happy
	 * hour; otherwise it is grey. The first matching clip wins, so an unlocked token in the main
	 * menu always gets the unlocked clip, whatever its type.
	 */
	private void makeIconDrawable(Context con){
		int iconClipID = 0, iconColor;
		if (isInMainMenu ||getStatus()==STATUS_LOCKED || tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			iconColor = branch.getColor1();
		} else {
			iconColor = Color.GRAY;
		}
		
				
		if (isInMainMenu && getStatus()==TokenInfo.STATUS_UNLOCKED) {
			iconClipID = R.drawable.instore_token_icon_unlocked_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_WALKIN)&&isInMainMenu){
			iconClipID = R.drawable.instore_token_icon_checkin_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_PUNCHCARD)){
			iconClipID = R.drawable.instore_token_icon_pcard_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_DEFAULT)){
			iconClipID = R.drawable.instore_token_icon_checkin_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_FB_DEFAULT)&&branch.isAlreadyShared()){
			iconClipID = R.drawable.instore_token_icon_fb_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_FB_DEFAULT)&&!branch.isAlreadyShared()){
			iconClipID = R.drawable.instore_token_icon_fbbig_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_FBSHARE)||tokenType.equals(TokenInfo.TYPE_FBINVITE)||tokenType.equals(TokenInfo.TYPE_FBJOIN)||tokenType.equals(TokenInfo.TYPE_FBCONVERT)){
			iconClipID = R.drawable.instore_token_icon_fb_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_RANDOM)){
			iconClipID = R.drawable.instore_token_icon_rolldice_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_WALKIN)){
			// Walk-in clips follow weight 1, 2 or 3; other weights leave clip id 0.
			if (settings.optString("weight").equals("1"))	iconClipID = R.drawable.instore_token_icon_newbie_clip;
			if (settings.optString("weight").equals("2"))	iconClipID = R.drawable.instore_token_icon_regular_clip;
			if (settings.optString("weight").equals("3"))	iconClipID = R.drawable.instore_token_icon_vip_clip;
		} else if (tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			iconClipID = R.drawable.instore_token_icon_happyhour_clip;
		}
		iconDrawable = UtilFunctions.getColorFilledImage(iconClipID, iconColor, con, false);

		
	}
	public void redeemToken(Context con) {
		redeemToken(con, true);
	}
	/**
	 * Sends everything the redeem dialog needs as one broadcast. addView is passed through
	 * unchanged, and the one-argument overload sends true.
	 */
	public void redeemToken(Context con, boolean addView) {

		Intent redeemIntent = new Intent("com.torvonor.littlecaesars.showRedeemDialog");
		redeemIntent.putExtra(EXTRA_BRID, branch.getBranchID());
		redeemIntent.putExtra(EXTRA_TOKEN_CODE, tokenCode);
		redeemIntent.putExtra(EXTRA_REWARD, reward);
		redeemIntent.putExtra(EXTRA_REDEEM_CAUSE, getRedeemDescText());
		String addedDateStr;
		java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(con);		
		// If formatting the added date throws, for example when addedDate is null, the exception
		// is caught and the EXTRA_ADDED_DATE extra is left off.
		try {
			addedDateStr = "received on "+sdfDate.format(addedDate)+ " for";
			redeemIntent.putExtra(EXTRA_ADDED_DATE, addedDateStr);
		} catch (Exception e){
			e.printStackTrace();
		}		
		redeemIntent.putExtra(EXTRA_IS_FRESH, mIsFresh);
		redeemIntent.putExtra(EXTRA_ADD_VIEW, addView);
		redeemIntent.putExtra(EXTRA_IS_JOIN, tokenType.equals(TYPE_JOIN));
		con.sendBroadcast(redeemIntent);
	}
	/**
	 * Returns "" when there is no added date. Otherwise it uses the device's locale date format,
	 * giving text that reads as "received on <date> for", which getRedeemDescText can complete.
	 */
	public String getAddedDateStr(Context con){
		String addedDateStr;
		if (addedDate == null){
			addedDateStr = "";
		} else {
			java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(con);		
			addedDateStr = "received on "+sdfDate.format(addedDate)+ " for";
		}
		return addedDateStr;
	}
	/**
	 * Returns "" when there is no expiry, so callers can append the result without checking.
	 */
	public String getExpireDateStr(Context con){
		String expireDateStr;
		if (expireDate == null){
			expireDateStr = "";
		} else {
			java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(con);		
			expireDateStr = "| Valid thru "+sdfDate.format(expireDate);
		}
		return expireDateStr;
	}
	public Date getExpireDate(){
		return expireDate;
	}
	/**
	 * Both actions only send a broadcast; the actual share or invite happens in whatever receives
	 * it.
	 */
	private void doFBCheckin(Context con){
		Intent intent = new Intent("com.torvonor.littlecaesars.doFBCheckIn");
		con.sendBroadcast(intent);
	}
	private void doFBInvite(Context con){
		Intent intent = new Intent("com.torvonor.littlecaesars.doFBInvite");
		con.sendBroadcast(intent);
	}

	/**
	 * The server call runs on a background thread. Both flags start false, and mDiceIsDone becomes
	 * true once the call has ended, after a reply with ERR "0" has stored the token list. A win
	 * means the stored lucky token is now unlocked.
	 */
	private void rollDice(final Context con){
		mDiceIsDone = false;
		mLuckyWon = false;
		new Thread(){
			@Override
			public void run(){
				Map<String,String>param = new HashMap<String,String>();
				TorvoNorApplicationClass appState = (TorvoNorApplicationClass)(con.getApplicationContext());
				param.put("Session", appState.Session);
				param.put("brid", branch.getBranchID());
				param.put("roll", "1");
				// The request carries the session, the branch id and roll=1. A reply with ERR "0"
				// replaces the application's token list.
				JSONObject result = JSONHelper.callFunction("insideapp/refresh", param);
				try {
					if (result.getString("ERR").equals("0")){
						appState.setInstoreTokenList(result.getJSONArray("tokens"));
						// The win is judged from the application's lucky token after the list
						// update, not from this object's own status.
						if (appState.luckyTokenInfo.getStatus() == TokenInfo.STATUS_UNLOCKED) {
							mLuckyWon = true;
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// A failed roll ends the dice too, without a win.
				mDiceIsDone=true;
			}
		}.start();
		
		
	}
	/**
	 * Runs the roll sequence. The details fade out, the dice layout fades in and the frames cycle.
	 * The dice then fade out and end in the lucky broadcast or the no-dice layout. rollDice starts
	 * first so the server call overlaps the animation.
	 */
	private void doDiceAnimation(final View detailsView,final  View diceView, final View noDiceView){
		final ImageView diceImageView = (ImageView)(diceView.findViewById(R.id.luckyDiceImage));
		ImageView noDiceImageView = (ImageView)(noDiceView.findViewById(R.id.luckyNoDiceImage));
		final Context con = diceView.getContext();
		noDiceImageView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_token_icon_nodice_clip, branch.getColor1(), con));
		((TextView)(noDiceView.findViewById(R.id.luckyNoDiceTxt1))).setTextColor(branch.getColor1());
		((TextView)(noDiceView.findViewById(R.id.luckyNoDiceTxt2))).setTextColor(branch.getColor1());
		rollDice(con);
		final Handler handler = new Handler();
		final Animation noDiceFadeIn = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.fade_in);
		noDiceFadeIn.setFillAfter(true);
		final ArrayList<Drawable> diceDrawables = new ArrayList<Drawable>(NUM_DICE_IMAGES);
		String frameNum;
		int curClipID;
		try {
			// Frame names get a two-digit suffix, so i = 3 looks up the field ending "_03" and i =
			// 12 the one ending "_12".
			for (int i=1;i<=NUM_DICE_IMAGES;i++){
				frameNum = "";
				if (i<10){
					frameNum+="0";
				}
				frameNum+=String.valueOf(i);
				curClipID = (R.drawable.class.getField("instore_lucky_token_dice_clip_"+frameNum).getInt(null));
				diceDrawables.add(UtilFunctions.getColorFilledImage(curClipID, branch.getColor1(), diceView.getContext()));
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		diceImageView.setImageDrawable(diceDrawables.get(mDiceImCtr));
		final Animation diceFadeOut = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.fade_out);
		diceFadeOut.setFillAfter(true);
		diceFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// A win hands off to the lucky animation by broadcast. A loss shows the no-dice
				// view and sets mAlreadyRolled so later card refreshes go straight to that view.
				if (mLuckyWon) {
					con.sendBroadcast(new Intent("com.torvonor.littlecaesars.doLuckyAnimation"));
					
				} else {
					noDiceView.setVisibility(View.VISIBLE);
					noDiceView.startAnimation(noDiceFadeIn);
					mAlreadyRolled = true;
				}
			}
		});
		// Cycles through the dice frames every 40 ms, wrapping from the last index back to 0. It
		// stops only once more than 50 frames have run and the roll result has arrived. Counting
		// from 1, that is at least 51 frames, roughly two seconds. A failed roll also sets
		// mDiceIsDone, and ends as a roll without a win.
		final Runnable diceAnimStep = new Runnable(){
			@Override
			public void run(){
				if (mDiceImCtr == NUM_DICE_IMAGES - 1) {
					mDiceImCtr = 0;
				} else {
					mDiceImCtr++;
				}
				try {
					diceImageView.setImageDrawable(diceDrawables.get(mDiceImCtr));
					if (mDiceImTotalCtr++>50 && mDiceIsDone) {
						diceView.startAnimation(diceFadeOut);
					} else {
						handler.postDelayed(this, 40);						
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		
		final Animation diceFadeIn = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.fade_in);
		diceFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.post(diceAnimStep);
			}
		});
		
		Animation detailsFadeOut = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.fade_out);
		detailsFadeOut.setFillAfter(true);
		detailsFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				diceView.setVisibility(View.VISIBLE);
				diceView.startAnimation(diceFadeIn);
			}
		});
		
		

		
		// The counters are reset after the first fade starts. The frame loop begins only after two
		// fades have ended, so it sees mDiceImCtr 0 and mDiceImTotalCtr 1.
		detailsView.startAnimation(detailsFadeOut);
		mDiceImCtr =0;
		mDiceImTotalCtr =1;
	}
	public void setDoStampAnim(boolean doStampAnim){
		mDoStampAnim = doStampAnim;
	}
	/**
	 * Switches the card last given to setToViews into its shared state and does nothing if no card
	 * has been set. The toggle reads and writes a boolean preference keyed "fbWalkin" plus the
	 * business id, defaulting to false. commit writes it synchronously on each change.
	 */
	public void showFBShared(){
		if (mHolder!=null){
			mHolder.bottomBtn.setVisibility(View.GONE);
			mHolder.rewardTxt.setText(FB_ALREADY_SHARED_TXT);
			mHolder.titleTxt.setText("shared");
			mHolder.rootView.findViewById(R.id.autoShareLayout).setVisibility(View.VISIBLE);
			mHolder.iconImage.setImageDrawable(UtilFunctions.getColorFilledImage(
							R.drawable.instore_token_icon_fb_clip, 
							branch.getColor1(), 
							mHolder.iconImage.getContext()));
			Switch fbSwitch = (Switch)(mHolder.rootView.findViewById(R.id.autoShareSwitch));
		    final String fbFieldName = "fbWalkin"+branch.getBusinessID();
	    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mHolder.rootView.getContext());
	    	fbSwitch.setChecked(prefs.getBoolean(fbFieldName, false));
			fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    prefs.edit().putBoolean(fbFieldName, isChecked).commit();
				}
			});

		}
	}

	
	/**
	 * Fills the shared parts of a card and then dispatches. An FB default token gets share
	 * handling first; otherwise locked tokens go to setToViewsLocked, and unlocked or redeemed
	 * tokens go to setToViewsUnLocked. Storing mHolder first lets showFBShared reach these views.
	 */
	public void setToViews(final TokenViews views){
		mHolder = views;
		if (isInMainMenu){
			views.bgImage.setImageResource(R.drawable.rounded_rectangle_white);
		}
		if (views.rewardTxt != null) {
			((FontableTextView)(views.rewardTxt)).setChangingSize(14, 21, 3);
			views.rewardTxt.setText(reward);
		}
		if (views.titleTxt != null) {
			views.titleTxt.setText(getTitleText());
			views.titleTxt.setTextColor(branch.getColor1());
		}
		if (views.iconImage != null) {
			makeIconDrawable(views.iconImage.getContext());
			views.iconImage.setImageDrawable(iconDrawable);
		}
		if (views.bottomBtn != null) {
			views.bottomBtn.setTextColor(branch.getColor1());
		}
		// Outside the main menu these types show three dots, one filled at index weight - 1. FB
		// join counts as weight 2 and FB convert as 3, and walk-ins read settings "weight". With
		// weight 2, child 1 is filled and keeps its text, while children 0 and 2 are outlined and
		// emptied.
		if ((tokenType.equals(TYPE_WALKIN)||
				tokenType.equals(TYPE_FBJOIN)||
				tokenType.equals(TYPE_FBCONVERT))&&
			!isInMainMenu){
			int txtColor = Color.WHITE;
			int bgColor;
			int tokWeight;
			if (getStatus()==TokenInfo.STATUS_LOCKED){
				bgColor = branch.getColor1(); 
			} else {
				bgColor = Color.GRAY; 
			}
			if (tokenType.equals(TYPE_FBJOIN)){
				tokWeight = 2;
			} else if (tokenType.equals(TYPE_FBCONVERT)){
				tokWeight = 3;
			} else{
				tokWeight = Integer.valueOf(settings.optString("weight"));
			}
			for (int i=0;i<3;i++){
				FontableTextView txtView = ((FontableTextView)(views.dotsLayout.getChildAt(i)));
				if (tokWeight == i+1){
					txtView.setBGColor(txtColor, bgColor, true, true, true);
				} else {
					txtView.setBGColor(txtColor, bgColor, true, false, true);
					txtView.setText("");
				}
			}
			views.dotsLayout.setVisibility(View.VISIBLE);
		}
		if (views.pcTogoTxt != null){
			if ((tokenType.equals(TYPE_PUNCHCARD)||
				tokenType.equals(TYPE_FBINVITE)||
				tokenType.equals(TYPE_FBJOIN)||
				tokenType.equals(TYPE_FBCONVERT)||
				tokenType.equals(TYPE_WALKIN))&& 
				(getStatus()==TokenInfo.STATUS_LOCKED||!isInMainMenu)){
				views.pcTogoTxt.setVisibility(View.VISIBLE);
				// A locked card shows progress and any other card shows the full count: reached 3
				// of 10 reads "3/10" while locked and "10/10" once unlocked.
				int shownCount = getStatus()==TokenInfo.STATUS_LOCKED?reached:visitsCount;
				views.pcTogoTxt.setText(String.valueOf(shownCount)+"/"+String.valueOf(visitsCount));
			} else {
				views.pcTogoTxt.setVisibility(View.GONE);
			}
		}
		if (tokenType.equals(TYPE_FB_DEFAULT)){
			if (branch.isAlreadyShared()) {
				showFBShared();
			} else {
				views.bottomBtn.setText("Share on Facebook");
				views.bottomBtn.setVisibility(View.VISIBLE);
				views.rewardTxt.setText(FB_SHARE_TXT);
				views.pressIm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doFBCheckin(v.getContext());
					}
				});
			}
		} else if (getStatus()==TokenInfo.STATUS_LOCKED){
			setToViewsLocked(views);
		} else if ((getStatus()==TokenInfo.STATUS_UNLOCKED)||(getStatus()==TokenInfo.STATUS_REDEEMED)){
			setToViewsUnLocked(views);
		}
	}
	/**
	 * Builds text such as "2D 5H 30M" with the numbers in white and the unit letters grey at 0.6
	 * size. The size span also covers the trailing space. Each colour span covers only the first
	 * character, so in "12" only the "1" carries the white span.
	 */
	private void setDaysTxt(int days, int hours, int minutes){
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString txtSpn;
		String txtStr;
		float sizeRatio = (float)0.6;
		txtStr = String.valueOf(days);
		txtSpn = new SpannableString(txtStr);
		txtSpn.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, 0);
		builder.append(txtSpn);
		txtSpn = new SpannableString("D ");
		txtSpn.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 1, 0);
		txtSpn.setSpan(new RelativeSizeSpan(sizeRatio), 0, 2, 0);
		builder.append(txtSpn);

		txtStr = String.valueOf(hours);
		txtSpn = new SpannableString(txtStr);
		txtSpn.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, 0);
		builder.append(txtSpn);
		txtSpn = new SpannableString("H ");
		txtSpn.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 1, 0);
		txtSpn.setSpan(new RelativeSizeSpan(sizeRatio), 0, 2, 0);
		builder.append(txtSpn);

		txtStr = String.valueOf(minutes);
		txtSpn = new SpannableString(txtStr);
		txtSpn.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, 0);
		builder.append(txtSpn);
		txtSpn = new SpannableString("M");
		txtSpn.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 1, 0);
		txtSpn.setSpan(new RelativeSizeSpan(sizeRatio), 0, 1, 0);
		builder.append(txtSpn);

		mTimeLeftTxtView.setText(builder,TextView.BufferType.SPANNABLE);
	}
	/**
	 * In the main menu, and always for happy hour, an unlocked card keeps its normal look and
	 * immediate tokens start the countdown. Elsewhere the card is drawn as used, with grey
	 * strike-through text and the redeemed background. The Redeem press handler is set whenever a
	 * bottom button exists.
	 */
	public void setToViewsUnLocked(final TokenViews views){
		
		if (views.bottomBtn != null) {
			views.bottomBtn.setText("Redeem");
			views.bottomBtn.setVisibility(View.VISIBLE);
			views.pressIm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redeemToken(v.getContext());
				}
			});
		}
		// The same removeCallbacks-then-post order as in setDetailsToViews keeps only one
		// countdown loop on the handler.
		if (isInMainMenu||tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			if (tokenType.equals(TokenInfo.TYPE_IMMEDIATE)){
				views.timeLeftTxt.setVisibility(View.VISIBLE);
				if (mTimeHandler == null ) {
					mTimeHandler = new Handler();
				}
				mTimeHandler.removeCallbacks(mUpdateTime);
				mTimeHandler.post(mUpdateTime);
			}
			if (views.bottomTxt != null) {
				views.bottomTxt.setVisibility(View.GONE);
			}
		} else {
			if (views.bottomTxt != null && views.bottomBtn != null) {
				views.bottomBtn.setVisibility(View.GONE);
			}
			views.rewardTxt.setTextColor(Color.GRAY);
			views.titleTxt.setTextColor(Color.GRAY);
			views.rewardTxt.setPaintFlags(views.rewardTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			views.titleTxt.setPaintFlags(views.titleTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			views.pcTogoTxt.setPaintFlags(views.titleTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			views.pcTogoTxt.setTextColor(Color.GRAY);

			views.bgImage.setImageResource(R.drawable.rounded_rec_bg_redeemed);

		}
	}
	public void setToViewsLocked(final TokenViews views){
		// All seven day cells are first painted grey, then each wdays index (0 to 6) is recoloured
		// with the branch colour. Here the index maps straight to the child, unlike the offset of
		// one in the details panel. The hours use the same 12-hour formatting, so "1730" reads
		// "5:30 pm".
		if (tokenType.equals(TokenInfo.TYPE_INTERVAL)){
			try {
				views.intervalLayout.setVisibility(View.VISIBLE);
				JSONArray wdays = settings.getJSONArray("wdays");
				for (int i=0; i<7;i++){
					((FontableTextView)(views.intervalDaysLayout.getChildAt(i))).
						setBGColor(
								Color.WHITE, 
								views.intervalLayout.getResources().getColor(R.color.card_grey), 
								true, true, true);
				}
				for (int i=0; i<wdays.length();i++){
					int idx = Integer.valueOf(wdays.getString(i));
					((FontableTextView)(views.intervalDaysLayout.getChildAt(idx))).
						setBGColor(
								Color.WHITE, 
								branch.getColor1(), 
								true, true, true);
				}
				String fromStr = "";
				int fromHour = Integer.valueOf(settings.getString("from").substring(0,2));
				String fromMinute = settings.getString("from").substring(2,4);
				if( fromHour==12 || fromHour==0){
					fromHour += 12;
				}
				if (fromHour > 12){
					fromStr += (fromHour-12)+":"+fromMinute+" pm - ";
				} else {
					fromStr += (fromHour)+":"+fromMinute+" am - ";
				}

				String toStr = "";
				int toHour = Integer.valueOf(settings.getString("to").substring(0,2));
				String toMinute = settings.getString("to").substring(2,4);
				if( toHour==12 || toHour==0){
					toHour += 12;
				}
				if (toHour > 12){
					toStr += (toHour-12)+":"+toMinute+" pm";
				} else {
					toStr += (toHour)+":"+toMinute+" am";
				}
				String timesStr = fromStr+toStr;
				TextView timesView = views.intervalHoursTxt;
				timesView.setVisibility(View.VISIBLE);
				timesView.setText(timesStr);
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		} else {
			views.intervalLayout.setVisibility(View.GONE);
		}
		// Walk-in cards in the main menu show a stamp and a disabled "Visit Rewarded" button when
		// the branch reports the user on site; otherwise the press starts an instant check-in.
		if (tokenType.equals(TYPE_WALKIN)&&isInMainMenu) {
			if (branch.isOnSite()) {
				PunchCardStampView stampView = ((PunchCardStampView)(views.rootView.findViewById(R.id.punchcardStamp)));
				stampView.init(getBranch().getColor1(), 0, true, null);
				stampView.setVisibility(View.VISIBLE);
				views.bottomBtn.setText("Visit Rewarded");
				views.bottomBtn.setTextColor(Color.BLACK);
				views.bottomBtn.disableColor();
			} else {
				views.bottomBtn.setText("Check In");
				views.bottomBtn.setVisibility(View.VISIBLE);
				views.pressIm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckInActivity.doInstantCheckIn(branch, views.rootView);
					}
				});
			}

		} else if (tokenType.equals(TYPE_RANDOM)&&canRoll) {
			if (mAlreadyRolled){
				ImageView noDiceImageView = (ImageView)(views.luckyNoDiceLayout.findViewById(R.id.luckyNoDiceImage));
				Context con = views.luckyNoDiceLayout.getContext();
				noDiceImageView.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_token_icon_nodice_clip, branch.getColor1(), con));
				((TextView)(views.luckyNoDiceLayout.findViewById(R.id.luckyNoDiceTxt1))).setTextColor(branch.getColor1());
				((TextView)(views.luckyNoDiceLayout.findViewById(R.id.luckyNoDiceTxt2))).setTextColor(branch.getColor1());
				views.luckyNoDiceLayout.setVisibility(View.VISIBLE);
				views.detailsLayout.setVisibility(View.GONE);
			} else {
				views.bottomBtn.setText("Roll Dice");
				views.bottomBtn.setVisibility(View.VISIBLE);
				views.pressIm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDiceAnimation(views.detailsLayout, views.luckyDiceLayout, views.luckyNoDiceLayout);
					}
				});
			}
		} else if (tokenType.equals(TYPE_FBSHARE)){
			views.bottomBtn.setText("Share");
			views.bottomBtn.setVisibility(View.VISIBLE);
			views.pressIm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBCheckin(v.getContext());
				}
			});
		} else if (tokenType.equals(TYPE_FBINVITE)){
			views.bottomBtn.setText("Invite Friends");
			views.bottomBtn.setVisibility(View.VISIBLE);
			views.pressIm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doFBInvite(v.getContext());
				}
			});
		} else {
			views.bottomBtn.setVisibility(View.GONE);
		}
		
		// A lucky token without roll permission gets an explanatory note; every other case hides
		// the bottom text.
		if (tokenType.equals(TokenInfo.TYPE_RANDOM)&&!canRoll){
			views.bottomTxt.setText("This is only available when checked in");
			views.bottomTxt.setVisibility(View.VISIBLE);
		} else {
			views.bottomTxt.setVisibility(View.GONE);	
		}
		

	}
	
	public View createView(LayoutInflater inflater, ViewGroup parent){
		return  createView(inflater, parent, false);	
	}
	
	/**
	 * Inflates a card, caches its child views in a holder stored as the view tag and fills it.
	 * isInMainMenu must be set before setToViews because it steers the colour and branch choices.
	 * Each call overwrites it and mHolder, so one token shown in two places keeps the settings of
	 * the last card made.
	 */
	public View createView(LayoutInflater inflater, ViewGroup parent, boolean isInMain){
		isInMainMenu = isInMain;
		TokenViews holder = new TokenViews();
		View v = inflater.inflate(R.layout.instore_card, parent, false);
		
		holder.iconImage 	= (ImageView)(v.findViewById(R.id.cardTypeIm));
		holder.bgImage 		= (ImageView)(v.findViewById(R.id.cardBG));
		holder.pressIm	 	= (ImageView)(v.findViewById(R.id.cardPressedImage));
		holder.titleTxt 	= (TextView)(v.findViewById(R.id.cardTypeTxt));
		holder.rewardTxt 	= (TextView)(v.findViewById(R.id.cardRewardTxt));
		holder.pcTogoTxt 	= (TextView)(v.findViewById(R.id.cardTogoTxt));
		holder.intervalLayout= (LinearLayout)(v.findViewById(R.id.happyHourLayout));
		holder.intervalDaysLayout= (LinearLayout)(v.findViewById(R.id.happyHourDays));
		holder.intervalHoursTxt= (TextView)(v.findViewById(R.id.happyHourTimes));
		holder.bottomBtn 	= (FontableTextView)(v.findViewById(R.id.bottomBtn));
		holder.bottomTxt 	= (TextView)(v.findViewById(R.id.bottomTxt));
		holder.timeLeftTxt 	= (TextView)(v.findViewById(R.id.timeLeftTxt));
		holder.detailsLayout = (RelativeLayout)(v.findViewById(R.id.tokenDetailsLayout));
		holder.luckyDiceLayout = (LinearLayout)(v.findViewById(R.id.luckyDiceLayout));
		holder.luckyNoDiceLayout = (LinearLayout)(v.findViewById(R.id.luckyNoDiceLayout));
		holder.dotsLayout 	= (LinearLayout)(v.findViewById(R.id.threeDotsLayout));
		
		holder.rootView = v;
		
		v.setTag(holder);

		setToViews(holder);
		
		return v;
	}
	/**
	 * A compact reward chip in the branch colour; tapping it runs the same redeem broadcast as the
	 * card's Redeem button.
	 */
	public View createUnlockedView(LayoutInflater inflater, ViewGroup parent){
		View v = inflater.inflate(R.layout.token_reward_layout, parent, false);
		FontableTextView rewardView = ((FontableTextView)(v.findViewById(R.id.cardRewardTxt)));
		rewardView.setText(reward);
		
		rewardView.setBGColor(Color.BLACK, branch.getColor1(), true, false);
		rewardView.setOnClickListener(true, true, true, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redeemToken(v.getContext());
			}
		});
		return v;

	}
	
	public View createRedeemedView(LayoutInflater inflater, ViewGroup parent){
		TokenViews holder = new TokenViews();
		View v = inflater.inflate(R.layout.instore_card_redeemed, parent, false);
		
		holder.rewardTxt 	= (TextView)(v.findViewById(R.id.cardRewardTxt));
		holder.bottomTxt 	= (TextView)(v.findViewById(R.id.redeemDateTxt));
		
		v.setTag(holder);

		setToRedeemedView(holder);
		
		return v;
	}
	
	/**
	 * Reads "redeemed on <date> at <time>" using the device's date and time formats. It needs
	 * redeemDate, which the JSON constructor parses only for redeemed tokens.
	 */
	public void setToRedeemedView(TokenViews views){
			((FontableTextView)(views.rewardTxt)).setChangingSize(14, 21, 3);
			views.rewardTxt.setText(reward);
			java.text.DateFormat sdfDate = android.text.format.DateFormat.getDateFormat(views.rewardTxt.getContext());
			java.text.DateFormat sdfTime = android.text.format.DateFormat.getTimeFormat(views.rewardTxt.getContext());
			views.bottomTxt.setText("redeemed on "+sdfDate.format(redeemDate)+" at "+sdfTime.format(redeemDate));
		
	}
	
	public BranchInfo getBranch() {
		return branch;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getReward() {
		return reward;
	}

	public JSONObject getSettings() {
		return settings;
	}
	
	/**
	 * Picks the description by status: unlocked tokens get a reward message, and all other
	 * statuses get a call to action with live counts. FB join with 1 left reads "When 1 more
	 * joins". Walk-ins with count "1" read "visit 1 time and receive" and with "3" read "visit 3
	 * times and receive". A JSONException from a missing count is caught and "" is returned.
	 */
	public String getDescText(){
		String retVal = "";
		try {
			if (getStatus()==TokenInfo.STATUS_UNLOCKED){
				if (tokenType.equals(TYPE_PUNCHCARD)) {
					retVal = "You've just completed your punch card";
				} else if (tokenType.equals(TYPE_JOIN)) {
					retVal = "Welcome to the club! Here's a small gift to get you started with a smile";
				} else if (tokenType.equals(TYPE_RANDOM)) {
					retVal = "It's your lucky day - you've won ";
				} else if (tokenType.equals(TYPE_BIRTHDAY)) {
					retVal = "Come celebrate your birthday with us and get this reward:";
				} else if (tokenType.equals(TYPE_LOCAL)) {
					retVal = "Come over and enjoy this reward:";
				} else if (tokenType.equals(TYPE_REMINDER)) {
					retVal = "We miss you! Drop by for a visit and enjoy this reward:";
				} else if (tokenType.equals(TYPE_ACHIEVEMENT)){
					retVal = "You've received a reward";
					if (settings.optString("weight").equals("1"))	retVal = "Welcome to the club! Here\ufffds a small gift to get you started with a smile";
					if (settings.optString("weight").equals("2"))	retVal = "You are now a member of our Gold Elite. Here\ufffds the first of many Platinum perks you\ufffdll enjoy";
					if (settings.optString("weight").equals("3"))	retVal = "You are now a member of our Platinum Elite. Here\ufffds the first of many Platinum perks you\ufffdll enjoy";
				} else {
					retVal = "You've received a reward";
				}
			} else {
				if (tokenType.equals(TYPE_FBSHARE)){
					retVal = "Share your visit on Facebook and get this reward";
				} else if (tokenType.equals(TYPE_FBINVITE)){
					retVal = "You've invited "+getReached()+ " friends. Invite "+ getVisitsLeft()+ " more and get";
				} else if (tokenType.equals(TYPE_FBJOIN)){
					retVal = "So far "+getReached()+" of the friends you invited have joined. When "+getVisitsLeft() + " more join"+(getVisitsLeft()==1?"s":"")+" , you'll get";
				} else if (tokenType.equals(TYPE_FBCONVERT)){
					retVal = "So far "+getReached()+" of the friends you invited have visited. When "+getVisitsLeft() + " more visit"+(getVisitsLeft()==1?"s":"")+" , you'll get";
				} else if (tokenType.equals(TYPE_INTERVAL)) {
					retVal = "Happy Hours, walk in and receive";
				} else if (tokenType.equals(TYPE_RANDOM)){
					retVal = isCanRoll()?"Is it your lucky day? Roll the dice to find out!":
						(getBranch().isOnSite()?"No dice - try again next visit!":"Check in to find out if you've won!");
				} else if (tokenType.equals(TYPE_PUNCHCARD)){
					retVal = "Complete our Punch Card and receive";
				} else if (tokenType.equals(TYPE_WALKIN)){
					retVal = "visit "+settings.getString("count")+" time"+(settings.getString("count").equals("1")?"":"s")+" and receive";
				} else if (tokenType.equals(TYPE_ACHIEVEMENT)){
					// Locked achievements quote the distance stored on the application's gold or
					// platinum token, not on this one; weight 1 gives an empty text.
					if (settings.optString("weight").equals("1"))	retVal = "";
					if (settings.optString("weight").equals("2"))	retVal = "You are "+appState.goldTokenInfo.getVisitsLeft() + " visit"+(appState.goldTokenInfo.getVisitsLeft()==1?"":"s")+" away from getting the gold reward";
					if (settings.optString("weight").equals("3"))	retVal = "You are "+appState.platinumTokenInfo.getVisitsLeft()+ " visit"+(appState.platinumTokenInfo.getVisitsLeft()==1?"":"s")+" away from getting the platinum reward";
				} else if (tokenType.equals(TYPE_BIRTHDAY)) {
					retVal = "Come celebrate your birthday with us and get this reward:";
				} else if (tokenType.equals(TYPE_LOCAL)) {
					retVal = "Come over and enjoy this reward:";
				} else if (tokenType.equals(TYPE_REMINDER)) {
					retVal = "We miss you! Drop by for a visit and enjoy this reward:";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * The cause that the redeem dialog shows after the added-date text. Walk-in count "3" gives
	 * "visiting 3 times" and FB invite count "1" gives "inviting 1 friend". A missing key throws
	 * JSONException, which is caught, and "" is returned.
	 */
	public String getRedeemDescText(){
		String retVal = "";
		try {
			if (tokenType.equals(TYPE_FBSHARE)) {
				retVal = "sharing your visit to Facebook";
			} else if (tokenType.equals(TYPE_FBINVITE)){
				retVal = "inviting "+settings.getString("count")+" friend"+(settings.getString("count").equals("1")?"":"s");
			} else if (tokenType.equals(TYPE_FBJOIN)){
				retVal = settings.getString("count")+ " friends you invited joined";
			} else if (tokenType.equals(TYPE_FBCONVERT)){
				retVal = settings.getString("count")+ " friends you invited visited";
			} else if (tokenType.equals(TYPE_JOIN)){
				retVal = "joining our loyalty club";
			} else if (tokenType.equals(TYPE_INTERVAL)){
				retVal = "visiting during our happy hour";
			} else if (tokenType.equals(TYPE_RANDOM)) {
				retVal = "winning our lucky token";
			} else if (tokenType.equals(TYPE_PUNCHCARD)) {
				retVal = "completing our punch card";
			} else if (tokenType.equals(TYPE_IMMEDIATE)) {
				retVal = "being a loyal customer";
			} else if (tokenType.equals(TYPE_ACHIEVEMENT)&&settings.getString("weight").equals("1")) {
				retVal = "achieving silver status";
			} else if (tokenType.equals(TYPE_ACHIEVEMENT)&&settings.getString("weight").equals("2")) {
				retVal = "achieving gold status";
			} else if (tokenType.equals(TYPE_ACHIEVEMENT)&&settings.getString("weight").equals("3")) {
				retVal = "achieving platinum status";
			} else if (tokenType.equals(TYPE_WALKIN)){
				retVal = "visiting "+settings.getString("count")+" time"+(settings.getString("count").equals("1")?"":"s");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * The broad catch covers immediate tokens with no immType and achievements with no settings,
	 * which then get "". Unknown types also return "".
	 */
	public String getTitleText(){
		String retVal = "";
		try {
			if (tokenType.equals(TYPE_DEFAULT)) {
				retVal = "check-in";				
			} else if (tokenType.equals(TYPE_FBSHARE)) {
				retVal = "Facebook check in";
			} else if (tokenType.equals(TYPE_FBINVITE)||tokenType.equals(TYPE_FBJOIN)||tokenType.equals(TYPE_FBCONVERT)){
				retVal = "Facebook friends";
			} else if (tokenType.equals(TYPE_JOIN)) {
				retVal = "Welcome Reward";
			} else if (tokenType.equals(TYPE_INTERVAL)) {
				retVal = "Happy Hour";
			} else if (tokenType.equals(TYPE_IMMEDIATE)){
				if (immType.equals(TYPE_IMM_FREE))	retVal="General offer";
				if (immType.equals(TYPE_IMM_VM))	retVal="Virtual Cash";
			} else if (tokenType.equals(TYPE_RANDOM)) {
				retVal = "Lucky Reward";
			} else if (tokenType.equals(TYPE_PUNCHCARD)) {
				retVal = "High five!";
			} else if (tokenType.equals(TYPE_ACHIEVEMENT)){
				if (settings.optString("weight").equals("1"))	retVal = "Welcome Reward";
				if (settings.optString("weight").equals("2"))	retVal = "Gold Reward";
				if (settings.optString("weight").equals("3"))	retVal = "Platinum Reward";
			} else if (tokenType.equals(TYPE_BIRTHDAY)) {
				retVal = "Birthday special";
			} else if (tokenType.equals(TYPE_LOCAL)) {
				retVal = "Local offer";
			} else if (tokenType.equals(TYPE_REMINDER)) {
				retVal = "Visit reminder";							
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Missing or non-numeric "weight" makes parseInt throw NumberFormatException, which is caught,
	 * so the result is 0. The status panel and details panel then show no tier label or
	 * background.
	 */
	public int getWeight(){
		int retVal = 0;
		try {
			retVal = Integer.parseInt(settings.optString("weight"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Cached child views of a token layout. createView fills all fields except lockImage, the list
	 * row fills only icon, reward and lock, and the redeemed card fills only reward and bottom
	 * text. Code using a holder must stay within the fields its layout set.
	 */
	public static class TokenViews{ 
		ImageView iconImage, lockImage, bgImage, pressIm;
		LinearLayout dotsLayout, intervalLayout, intervalDaysLayout;
		RelativeLayout detailsLayout;
		LinearLayout luckyDiceLayout, luckyNoDiceLayout;
		View rootView;
		TextView rewardTxt, bottomTxt, titleTxt, pcTogoTxt, timeLeftTxt, intervalHoursTxt;
		FontableTextView bottomBtn;
	}
	public static class RewardDetailsViews{ 
		TextView rewardTxt,descTxt, titleTxt, timeLeftTxt;
		TextView buttonTxt;
		ImageView iconImage;
		LinearLayout hhLayout;
		LinearLayout redeemLayout;
		View detailsLayout;
		
		/**
		 * Looks up the details panel children once. setDetailsToViews expects hhLayout to hold the
		 * times text at child 0 followed by seven day children.
		 */
		public RewardDetailsViews(View v){
			rewardTxt = (TextView)(v.findViewById(R.id.bigRewardTxt));			
			descTxt = (TextView)(v.findViewById(R.id.bigRewardDescTxt));			
			titleTxt = (TextView)(v.findViewById(R.id.bigRewardTitleTxt));			
			buttonTxt = (TextView)(v.findViewById(R.id.bigRewardButtonTxt));			
			timeLeftTxt = (TextView)(v.findViewById(R.id.bigRewardTimeLeftTxt));			
			iconImage = (ImageView)(v.findViewById(R.id.bigRewardIconIm));			
			hhLayout = (LinearLayout)(v.findViewById(R.id.daysHoursLayout));			
			redeemLayout = (LinearLayout)(v.findViewById(R.id.redeemLayout));			
			detailsLayout = v.findViewById(R.id.rewardDetailsLayout);			
		}
		
	}
	/**
	 * Parsed from "tid" in the JSON constructor; stays 0 when that value is missing or not a
	 * number.
	 */
	public int getTokenId() {
		return tokenId;
	}
	public void setTokenId(int tokenId) {
		this.tokenId = tokenId;
	}

}

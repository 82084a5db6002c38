/*
 * Shows three reward lists, unlocked, locked and redeemed, switched by a TokensSwitchView.
 * updateList rebuilds all three from appState.instoreTokenList and installs fresh adapters. It
 * runs on token refresh and on each resume, except a resume that returns from a QR scan. The
 * locked list is built from groups. Ordinary locked tokens each get a one-item row, followed by at
 * most one interval group, one Facebook group and one walk-ins group. A group of more than one
 * token is shown as a swipeable pager.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class InstoreTokenListActivity extends InStoreTopBarActivity {
	private TorvoNorApplicationClass appState;
	private LayoutInflater mInflater;
	private ListView mUnlockedListView;
	private ListView mLockedListView;
	private ListView mRedeemedListView;
	private TokensSwitchView mSwitchView;
	private ArrayList<TokenInfo> mUnlockedTokens = new ArrayList<TokenInfo>();
	/**
	 * Each inner list is one row of the locked list.
	 */
	private ArrayList<ArrayList<TokenInfo>> mLockedTokens = new ArrayList<ArrayList<TokenInfo>>();
	private ArrayList<TokenInfo> mRedeemedTokens = new ArrayList<TokenInfo>();
	
	@Override
	protected void onRefreshTokens(boolean fbShared) {
		super.onRefreshTokens(fbShared);
		
		updateList();
	}
	
	private void updateList() {
		mUnlockedTokens.clear();
		mLockedTokens.clear();
		mRedeemedTokens.clear();
		
		// These capacities are only initial sizes; the lists grow as needed.
		ArrayList<TokenInfo> fbTokens = new ArrayList<TokenInfo>(3);
		ArrayList<TokenInfo> walkinsTokens = new ArrayList<TokenInfo>(3);
		ArrayList<TokenInfo> hhTokens = new ArrayList<TokenInfo>(1);
		for(TokenInfo tok : appState.instoreTokenList) {
			// Create unlocked tokens list
			if(tok.getStatus() == TokenInfo.STATUS_UNLOCKED)
				mUnlockedTokens.add(tok);
			// Status lists are filled independently of type, so a token can also join a type group
			// below. For example, an unlocked fbconvertscount token goes into both mUnlockedTokens
			// and fbTokens.
			if(tok.getStatus() == TokenInfo.STATUS_REDEEMED) {
				mRedeemedTokens.add(tok);
			}
			
			// Create locked tokens list
			if(tok.getTokenType().equals("interval")) {
				// Keeps one interval token: the first one seen, replaced by any later locked one.
				// [unlocked A, locked B, locked C] keeps C; [locked B, unlocked D] keeps B.
				if(hhTokens.isEmpty() || tok.getStatus() == TokenInfo.STATUS_LOCKED) {
					hhTokens.clear();
					hhTokens.add(tok);
				}
				
			}
			else if(tok.getTokenType().equals("punchcard") || tok.getTokenType().equals("achievement")) {
				// Do nothing
			}
			else if(tok.getTokenType().equals("fbconvertscount")) {
				fbTokens.add(tok);
			}
			else if(tok.getTokenType().equals("fbjoinscount")) {
				// With two Facebook tokens already present, joins goes between them. Inserting
				// invites, convert, joins gives [invites], then [invites, convert], then [invites,
				// joins, convert].
				if(fbTokens.size() == 2) {
					fbTokens.add(1, tok);
				}
				else if (fbTokens.size() == 1 && fbTokens.get(0).getTokenType().equals("fbconvertscount")) {
					// With only a convert token present, joins goes before it. Inserting convert,
					// joins, invites gives [joins, convert], then [invites, joins, convert].
					fbTokens.add(0, tok);
				}
				else {
					fbTokens.add(tok);
				}
			}
			else if(tok.getTokenType().equals("fbinvitescount")) {
				// Invites always goes to the front of the Facebook group.
				fbTokens.add(0, tok);
			}
			
			
			else if(tok.getTokenType().equals("walkinscount")) {
				walkinsTokens.add(tok);
			}
			else {
				// Other types appear in the locked list only while locked, one row each. Punchcard
				// and achievement tokens never appear there.
				if(tok.getStatus() == TokenInfo.STATUS_LOCKED) {
					ArrayList<TokenInfo> singleTokList = new ArrayList<TokenInfo>(1);
					singleTokList.add(tok);
					mLockedTokens.add(singleTokList);
				}
			}
		}
		
		// Groups are appended after the single-token rows, in the order interval, Facebook,
		// walk-ins.
		if(!hhTokens.isEmpty()) {
			mLockedTokens.add(hhTokens);
		}
		if(fbTokens.size() > 0) {
			mLockedTokens.add(fbTokens);
		}
		if(walkinsTokens.size() > 0) {
			mLockedTokens.add(walkinsTokens);
		}
		
		UtilFunctions.logIfDebug("instore", "mUnlockedTokens.size() = " + mUnlockedTokens.size());
		UtilFunctions.logIfDebug("instore", "mLockedTokens.size() = " + mLockedTokens.size());
		UtilFunctions.logIfDebug("instore", "mRedeemedTokens.size() = " + mRedeemedTokens.size());
		
		// New adapters on every rebuild make each list read the freshly filled collections.
		mUnlockedListView.setAdapter(new UnlockedTokensAdapter());
		mLockedListView.setAdapter(new LockedTokensAdapter());
		mRedeemedListView.setAdapter(new RedeemedTokensAdapter());
		
		if(mLockedTokens.isEmpty()) {
			findViewById(R.id.noLockedTxt).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.noLockedTxt).setVisibility(View.GONE);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tokens_multi_list);
		setTopBarTitle("Rewards");
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appState = (TorvoNorApplicationClass) getApplication();
		mUnlockedListView = (ListView) findViewById(R.id.unlockedList);
		mLockedListView = (ListView) findViewById(R.id.lockedList);
		mRedeemedListView = (ListView) findViewById(R.id.redeemedList);
		mSwitchView = (TokensSwitchView) findViewById(R.id.tokensSwitch);
		
		// The switch view gets the unlocked and locked containers, the redeemed list and the
		// branch's primary colour.
		mSwitchView.setColorAndViews(this.findViewById(R.id.unlockedLayout),
				this.findViewById(R.id.lockedLayout), mRedeemedListView,
				getBranchInfo().getColor1());
		
		ImageView noTokensImage = (ImageView) findViewById(R.id.noTokensIm);
		Drawable noTokensDr = UtilFunctions.getColorFilledImage(
				R.drawable.tokens_empty_clip, getBranchInfo().getColor1(), getBaseContext(), false);
		noTokensImage.setImageDrawable(noTokensDr);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning from a QR scan only clears the flag, without rebuilding the lists.
		if(isQRScanInPrgrs()) {
			setQRScanInPrgrs(false);
		}
		else {
			updateList();
		}
	}
	
	
	private class LockedTokensAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View retVal = null;
            // A group of one or more tokens for this row.
            final ArrayList<TokenInfo> tokList = mLockedTokens.get(position);
            if(retVal == null) {
            	if(tokList.size() > 1) {
            		retVal = mInflater.inflate(R.layout.instore_card_pager, parent, false);
            		ViewPager pager = (ViewPager) retVal.findViewById(R.id.viewPager);
            		
            		int firstLockedPos = 0;
            		// Finds the first locked token so the pager opens on it. If none is locked,
            		// the index equals the size, and ViewPager clamps it to the last page.
            		for(; firstLockedPos < tokList.size() && tokList.get(firstLockedPos).getStatus() != TokenInfo.STATUS_LOCKED; firstLockedPos++);
            		
            		pager.setAdapter(new TokensPagerAdapter(InstoreTokenListActivity.this.getBaseContext(), tokList, false));
            		pager.setCurrentItem(firstLockedPos);
            	}
            	else {
            		// A single-token group uses the token's own view instead of a pager.
            		retVal = tokList.get(0).createView(mInflater, parent);
            	}
            	
            }
            return retVal;
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the lists do not rely on ids.
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return mLockedTokens.size();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
		    // All rows are disabled, so they cannot be clicked or selected.
		    return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
		    return false;
		}
	}
	
	private class RedeemedTokensAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View retVal = null;
            if(retVal == null) {
            	// A new view is built for each row from the token's redeemed layout.
            	retVal = mRedeemedTokens.get(position).createRedeemedView(mInflater, parent);
            }
            else {
            	TokenInfo.TokenViews holder = (TokenInfo.TokenViews)retVal.getTag();
            	mRedeemedTokens.get(position).setToViews(holder);
            }
            return retVal;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return mRedeemedTokens.size();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
		    return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
		    return false;
		}
	}
	
	private class UnlockedTokensAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View retVal = null;
            // Row 0 is always a header, because getCount adds one. When there are no unlocked
            // tokens, the header is hidden and the activity's noUnlockedTxt is shown in its place.
            if(position == 0) {
            	TextView header = (TextView) mInflater.inflate(R.layout.unlocked_tokens_header, parent,
                        false);
            	retVal = header;
            	if(mUnlockedTokens.isEmpty()) {
            		header.setVisibility(View.INVISIBLE);
            		findViewById(R.id.noUnlockedTxt).setVisibility(View.VISIBLE);
            	}
            	else
            		findViewById(R.id.noUnlockedTxt).setVisibility(View.GONE);
            	
            }
            else {
            	if(retVal == null)
            		retVal = mUnlockedTokens.get(position - 1).createUnlockedView(mInflater, parent);
            	else {
                	TokenInfo.TokenViews holder = (TokenInfo.TokenViews)retVal.getTag();
                	mUnlockedTokens.get(position - 1).setToViews(holder);
                }
            }
            
            
            return retVal;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return mUnlockedTokens.size() + 1;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
		    return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
		    return false;
		}
	}
	
	@Override
    protected void onActivityResult(  
        int requestCode,
        int resultCode,
        Intent data) 
    {   
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes results to FacebookHelper after base handling, so a Facebook sign-in started from
		// this screen completes here.
		FacebookHelper.authCallBack(this, requestCode, resultCode, data);
    }
	
}

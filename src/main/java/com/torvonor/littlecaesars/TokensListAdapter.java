/*
 * Sorts a list of tokens into three row sets for a sectioned list: unlocked and redeemed tokens by
 * status, and locked rows grouped by token type, with punchcard tokens left out of the locked
 * rows. Each set gets its own BaseAdapter whose getView builds a fresh row from the token.
 * Unlocked and redeemed rows come from the token's own view factories. A locked row becomes a
 * single card, or a swipeable ViewPager backed by TokensPagerAdapter when it holds several tokens.
 * All three adapters read the lists filled in the constructor.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class TokensListAdapter extends SeparatedListAdapter  {
	private LayoutInflater   mInflater;
	private ArrayList<TokenInfo> mUnlockedTokens = new ArrayList<TokenInfo>();
	/**
	 * Each entry is one locked row: a one-token list for an ungrouped type, or the collected
	 * Facebook or walk-in group, which is shown as a pager.
	 */
	private ArrayList<ArrayList<TokenInfo>> mLockedTokens = new ArrayList<ArrayList<TokenInfo>>();
	private ArrayList<TokenInfo> mRedeemedTokens = new ArrayList<TokenInfo>();
	private final Context mContext;
	 
	public TokensListAdapter(Context ctx, ArrayList<TokenInfo> tokens) {
		super(ctx);
		mContext = ctx;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Add views to the different token type adapters based on status and type
		ArrayList<TokenInfo> fbTokens = new ArrayList<TokenInfo>(3);
		ArrayList<TokenInfo> walkinsTokens = new ArrayList<TokenInfo>(3);
		// Status and type are checked separately, so a non-punchcard token that is unlocked or
		// redeemed is also placed in a locked row.
		for (TokenInfo tok : tokens) {
			//First check for unlocked or redeemed token
			if (tok.getStatus() == TokenInfo.STATUS_UNLOCKED) {
				this.mUnlockedTokens.add(tok);
			}
			if (tok.getStatus() == TokenInfo.STATUS_REDEEMED) {
				this.mRedeemedTokens.add(tok);
			}
			//Then group tokens based on type
			if (!tok.getTokenType().equals("punchcard")) {
				if (tok.getTokenType().equals("fbconvertscount")) {
					fbTokens.add(tok);
				} else if (tok.getTokenType().equals("fbjoinscount")) {
					// Keeps the Facebook group ordered invites, joins, converts whatever the input
					// order; e.g. converts then invites gives [invites, converts], and joins then
					// lands at index 1.
					if (fbTokens.size() == 2) {
						//Place between two elements
						fbTokens.add(1, tok);
					} else if (fbTokens.size() == 1 && fbTokens.get(0).getTokenType().equals("fbconvertscount")) {
						//If fbconvertscount added already
						fbTokens.add(0, tok);
					} else {
						fbTokens.add(tok);
					}
				} else if (tok.getTokenType().equals("fbinvitescount")) {
					// Invites always go to the front, so with joins and converts already in order
					// the result stays invites, joins, converts.
					fbTokens.add(0, tok);
				} else if (tok.getTokenType().equals("walkinscount")) {
					walkinsTokens.add(tok);
				} else {
					// Any other type gets a row of its own, added in input order ahead of the
					// grouped rows.
					ArrayList<TokenInfo> singleTokList = new ArrayList<TokenInfo>(1);
					singleTokList.add(tok);
					this.mLockedTokens.add(singleTokList);					
				}
			}
		}
		//Grouped lists go after the single-token lists
		if (fbTokens.size() > 0) {
			this.mLockedTokens.add(fbTokens);
		}
		if (walkinsTokens.size() > 0) {
			this.mLockedTokens.add(walkinsTokens);
		}
		
		UtilFunctions.logIfDebug("instore", "mUnlockedTokens.size() = "+mUnlockedTokens.size());
		UtilFunctions.logIfDebug("instore", "mLockedTokens.size() = "+mLockedTokens.size());
		UtilFunctions.logIfDebug("instore", "mRedeemedTokens.size() = "+mRedeemedTokens.size());

		BaseAdapter unlockedAdapter = new BaseAdapter(){  
		    public int getCount() {  
		        return mUnlockedTokens.size();  
		    }   
		    public Object getItem(int position) {   
		        return null;  
		    }   
		    public long getItemId(int position) {   
		        return 0;  
		    }   
		    public View getView(int position, View convertView, ViewGroup parent) {  
		        View v = null;  
		        if (v == null) {  
		        	v = mUnlockedTokens.get(position).createUnlockedView(mInflater, parent);
		        } else {  
		            TokenInfo.TokenViews holder = (TokenInfo.TokenViews)v.getTag();
		            mUnlockedTokens.get(position).setToViews(holder);
		        }  
		        return v;  
		    }  
		};
		BaseAdapter lockedAdapter = new BaseAdapter(){  
		    public int getCount() {  
		        return mLockedTokens.size();  
		    }   
		    public Object getItem(int position) {   
		        return null;  
		    }   
		    public long getItemId(int position) {   
		        return 0;  
		    }   
		    public View getView(int position, View convertView, ViewGroup parent) {  
		        View v = null;  
		        ArrayList<TokenInfo> tokList = mLockedTokens.get(position);
		        if (v == null) {  
		        	if (tokList.size() > 1) {
		        		//Do a viewpager and add to it
		        		v = mInflater.inflate(R.layout.instore_card_pager, parent, false);
		        		final ViewPager pager = (ViewPager) v.findViewById(R.id.viewPager);	 
		        		// A negative margin makes neighbouring cards overlap and peek in: a 480 px
		        		// wide screen gives -48, while screens wider than 640 px use a fixed -100.
		        		pager.setPageMargin((int)(v.getContext().getResources().getDisplayMetrics().widthPixels / -10f));
		        		if (v.getContext().getResources().getDisplayMetrics().widthPixels > 640) {
		        			pager.setPageMargin(-100);
		        		}
		        		// Keeps two pages on each side alive, so the peeking neighbours stay
		        		// built.
		        		pager.setOffscreenPageLimit(2);
		        		//Ensure the pager never locks the listview when swiping horizontally
		        		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int pos) {}
							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								// Only once the page has moved sideways does it ask the parents
								// above not to intercept, so a drag that never moves the page is
								// still left to the list.
								if (positionOffsetPixels > 0) {
									pager.getParent().requestDisallowInterceptTouchEvent(true);
						        }
							}								
							@Override
							public void onPageScrollStateChanged(int arg0) {}
						});

		        		//Find the first token that is locked, to default select it
		        		int firstLockedPos;
		        		// If no token in the row is locked, the loop ends at tokList.size(), which
		        		// ViewPager clamps to the last page.
		        		for (firstLockedPos=0; firstLockedPos < tokList.size(); firstLockedPos++) {
		        			if (tokList.get(firstLockedPos).getStatus() == TokenInfo.STATUS_LOCKED) {
		        				break;
		        			}
		        		}

		        		// The pager adapter takes its own copy of the row's list and is told it is
		        		// not in the main menu.
		        		pager.setAdapter(new TokensPagerAdapter(mContext, tokList, false));
		        		pager.setCurrentItem(firstLockedPos);
		        	} else {
		        		// A one-token row is the token's plain card, with no pager.
		        		v = tokList.get(0).createView(mInflater, parent);
		        	}
		        }
		        return v;  
		    }  
		};
		BaseAdapter redeemedAdapter = new BaseAdapter(){  
		    public int getCount() {  
		        return mRedeemedTokens.size();  
		    }   
		    public Object getItem(int position) {   
		        return null;  
		    }   
		    public long getItemId(int position) {   
		        return 0;  
		    }   
		    public View getView(int position, View convertView, ViewGroup parent) {  
		        View v = null;  
		        if (v == null) {  
		        	v = mRedeemedTokens.get(position).createRedeemedView(mInflater, parent);
		        } else {  
		            TokenInfo.TokenViews holder = (TokenInfo.TokenViews)v.getTag();
		            mRedeemedTokens.get(position).setToViews(holder);
		        }  
		        return v;  
		    }  
		};
	}
}

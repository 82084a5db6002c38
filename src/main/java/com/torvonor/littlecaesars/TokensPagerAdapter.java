/*
 * Supplies pager pages from a list of tokens, one view per token, built by the token's createView
 * with no parent and the main-menu flag given at construction. Because getItemPosition always
 * answers POSITION_NONE, every notifyDataSetChanged, such as the one in updateTokens, makes the
 * pager drop and rebuild all its pages.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public class TokensPagerAdapter extends PagerAdapter {
	private ArrayList<TokenInfo> mTokens = new ArrayList<TokenInfo>();
	private boolean   mIsInMainMenu;
	private LayoutInflater mInflater;

    public TokensPagerAdapter(Context ctx, ArrayList<TokenInfo> tokens, boolean isInMainMenu) {
    	mIsInMainMenu = isInMainMenu;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The constructor copies the caller's list, but updateTokens below keeps the list it is
    	// given.
    	mTokens = new ArrayList<TokenInfo>(tokens);
    	UtilFunctions.logIfDebug("instore", "TokensPagerAdapter mTokens.size() = "+mTokens.size());
    }
	
	public Object instantiateItem(View collection, int position) {
		UtilFunctions.logIfDebug("instore", "TokensPagerAdapter instantiateItem position = "+position+" type = "+mTokens.get(position).getTokenType()+" size = "+mTokens.size());
    
		View myView = mTokens.get(position).createView(mInflater, null, mIsInMainMenu);
		
    	((ViewPager) collection).addView(myView);

		return myView;
    }
    
    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
        return mTokens.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void finishUpdate(View arg0) {}
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void updateTokens(ArrayList<TokenInfo> tokList){
		mTokens = tokList;		
		this.notifyDataSetChanged();
	}
}

/*
 * Runs the owner-side chat screen, which has three tabs in a ViewFlipper: conversations sorted by
 * timestamp, broadcast groups by member status, and a searchable contact list. onCreate loads the
 * branch's two user lists from mDBSource, attaches two UsersAdapter instances and a
 * BroadcastListAdapter, and wires the tab touch listeners that call setDisplayState. onNewMessage
 * reloads both lists and recounts the status tiers; onResume redraws from the lists already held
 * and resets the search animation. Tapping a user row, or a broadcast row with members, opens
 * ChatActivity with extras naming the target.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class ChatOwnerActivity extends InStoreTopBarActivity{

	/**
	 * Row positions in BroadcastListAdapter; each value also indexes BROADCAST_STATUS_ARRAY, so
	 * both must keep the same order.
	 */
	private static final int BROADCAST_ITEM_ALL = 0;
	private static final int BROADCAST_ITEM_PLATINUM = 1;
	private static final int BROADCAST_ITEM_GOLD = 2;
	private static final int BROADCAST_ITEM_SILVER = 3;

	/**
	 * Status string for each broadcast row, passed to getOwnerConversation and as the bcStatus
	 * extra; for example, position 2 maps to "gold".
	 */
	private static final String[] BROADCAST_STATUS_ARRAY = {"all", "platinum", "gold", "silver"};
	/**
	 * Child indexes in the ViewFlipper, so they must match the child order in chat_owner_layout.
	 */
	private static final int DISPLAY_STATE_CONV = 0;
	private static final int DISPLAY_STATE_BROADCAST = 1;
	private static final int DISPLAY_STATE_SEARCH = 2;

	private ViewFlipper mFlipper;

	private ArrayList<ChatUserInfo> mConvUsersList;
	private UsersAdapter mConvAdapter;

	private ArrayList<ChatUserInfo> mAllUsersList;
	private UsersAdapter mAllUsersAdapter;

	/**
	 * One list reused by every search: it is cleared and refilled on each text change, then handed
	 * to mAllUsersAdapter.
	 */
	private ArrayList<ChatUserInfo> mSearchUsersList = new ArrayList<ChatUserInfo>();

	/**
	 * Tier counts written by updateBroadcastDisplay and read by BroadcastListAdapter.getView.
	 */
	private int mNumSilver;
	private int mNumGold;
	private int mNumPlatinum;

	private ImageView mConvBtn;
	private ImageView mBrCstBtn;
	private ImageView mSrchBtn;

	private ChatSearchAnimator mSearchAnimator;
	
	/**
	 * Shows flipper child idx, sets the title and tints the chosen tab icon with the branch color
	 * while graying the other two; an idx outside the three states only changes the flipper child.
	 */
	private void setDisplayState(int idx){
		mFlipper.setDisplayedChild(idx);
		switch(idx){
		case DISPLAY_STATE_CONV:
			setTopBarTitle("Conversations");
			mConvBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_users_tab, getBranchInfo().getColor1(), getBaseContext()));
			mBrCstBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_broadcast_tab, Color.GRAY, getBaseContext()));
			mSrchBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_search_tab, Color.GRAY, getBaseContext()));
			break;
		case DISPLAY_STATE_BROADCAST:
			setTopBarTitle("Broadcast");
			mConvBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_users_tab, Color.GRAY, getBaseContext()));
			mBrCstBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_broadcast_tab, getBranchInfo().getColor1(), getBaseContext()));
			mSrchBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_search_tab, Color.GRAY, getBaseContext()));
			break;
		case DISPLAY_STATE_SEARCH:
			setTopBarTitle("Contacts");
			mConvBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_users_tab, Color.GRAY, getBaseContext()));
			mBrCstBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_broadcast_tab, Color.GRAY, getBaseContext()));
			mSrchBtn.setImageDrawable(UtilFunctions.getColorFilledImage(R.drawable.instore_owner_chat_search_tab, getBranchInfo().getColor1(), getBaseContext()));
			break;
		}
	}
	
	/**
	 * Case-insensitive substring match on user name, for example "an" matches both "Dana" and
	 * "ANN"; an empty string matches every user, so clearing the text lists everyone again.
	 */
	private void searchUsers(CharSequence subStr){
		mSearchUsersList.clear();
		for(ChatUserInfo usr : mAllUsersList){
			if(usr.getUserName().toLowerCase().contains(
					subStr.toString().toLowerCase())){
				mSearchUsersList.add(usr);
			}
		}
		// From here the contacts adapter holds mSearchUsersList instead of mAllUsersList, until
		// onNewMessage gives it the full list back.
		mAllUsersAdapter.setUsersList(mSearchUsersList);
	}
	
	/**
	 * Statuses are compared as exact lowercase strings, so any other status counts only toward All
	 * Members. A new adapter is set each time so the rows redraw with the fresh counts.
	 */
	private void updateBroadcastDisplay(){
		mNumSilver = 0;
		mNumGold = 0;
		mNumPlatinum = 0;
		for(ChatUserInfo usrInfo : mAllUsersList){
			if(usrInfo.getUserStatus().equals("silver")) mNumSilver++;
			else if(usrInfo.getUserStatus().equals("gold")) mNumGold++;
			else if(usrInfo.getUserStatus().equals("platinum")) mNumPlatinum++;
		}
		ListView bcView = (ListView)findViewById(R.id.chatBroadcastList);
		bcView.setAdapter(new BroadcastListAdapter());
	}

	/**
	 * Replaces both lists with fresh queries, which also drops any search filter on the contacts
	 * tab; hasTok is not used here.
	 */
	@Override
	public void onNewMessage(boolean hasTok){
		mAllUsersList = mDBSource.getUsersList(getBranchInfo().getBranchID());
		mConvUsersList = mDBSource.getUsersListSortByTS(getBranchInfo().getBranchID());
		mConvAdapter.setUsersList(mConvUsersList);
		mAllUsersAdapter.setUsersList(mAllUsersList);
		updateBroadcastDisplay();
	}

    @Override
    protected void onResume() {
        // Redraws rows without querying the database, so changes made to the held ChatUserInfo
        // objects, such as resetUnseen on a row click, now show.
        mConvAdapter.notifyDataSetChanged();
        mAllUsersAdapter.notifyDataSetChanged();
        updateBroadcastDisplay();
        // Returns the search bar and root view to their unshifted layout, in case leaving the
        // screen interrupted a shown search.
        mSearchAnimator.reset();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_owner_layout);
		disableBottomMenu();

		// The lists must exist before the adapters are built, and updateBroadcastDisplay below
		// reads mAllUsersList.
		mAllUsersList = mDBSource.getUsersList(getBranchInfo().getBranchID());
		mConvUsersList = mDBSource.getUsersListSortByTS(getBranchInfo().getBranchID());

		mConvAdapter = new UsersAdapter(mConvUsersList);
		mAllUsersAdapter = new UsersAdapter(mAllUsersList);

		ListView allView = (ListView) findViewById(R.id.chatUsersList);
		allView.setAdapter(mAllUsersAdapter);

		ListView convView = (ListView) findViewById(R.id.chatConvList);
		convView.setAdapter(mConvAdapter);
		
		updateBroadcastDisplay();

		mFlipper = (ViewFlipper)findViewById(R.id.chatFlipper);
		mConvBtn = (ImageView)findViewById(R.id.chatConvBtn);
		mBrCstBtn = (ImageView)findViewById(R.id.chatBroadcastBtn);
		mSrchBtn = (ImageView)findViewById(R.id.chatSearchBtn);

		// Needs mFlipper and the three tab images found first.
		setDisplayState(DISPLAY_STATE_CONV);

		// Each tab image switches the flipper to its own state on finger lift.
		mConvBtn.setOnTouchListener(new FlipListener(DISPLAY_STATE_CONV));
		mBrCstBtn.setOnTouchListener(new FlipListener(DISPLAY_STATE_BROADCAST));
		mSrchBtn.setOnTouchListener(new FlipListener(DISPLAY_STATE_SEARCH));

		final MyEditText srchEdit = (MyEditText)findViewById(R.id.chatUsersSearchEdit);
		TextView cancelTxt = (TextView)findViewById(R.id.chatSearchCancelTxt);
		// Every text change refilters the contact list.
		srchEdit.setTextListener(new MyEditText.TextChangeListener() {
			@Override
			public void onTextChange(CharSequence text) {
				searchUsers(text);
			}
		});

		// Sizes are measured lazily on the first show, once the views have been laid out.
		mSearchAnimator = new ChatSearchAnimator(srchEdit, cancelTxt, findViewById(R.id.instoreRootView));
		// The keyboard appearing or disappearing drives the search-bar animation.
		srchEdit.setKeyboardListener(new MyEditText.KeyboardListener() {
			@Override
			public void onKeyboardChange(boolean isShown) {
				if(isShown) mSearchAnimator.show();
				else mSearchAnimator.hide();
			}
			@Override
			public void onDone() {}
		});
		
		// Hides the keyboard through the field's window token, then clears the text and focus, and
		// finally animates back; hide does nothing if the bar is not shown.
		cancelTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(srchEdit.getWindowToken(), 0);
				srchEdit.setText("");
				srchEdit.clearFocus();
				mSearchAnimator.hide();
			}
		});
	}

	/**
	 * Four fixed rows, one per BROADCAST_ITEM_* position, each inflated fresh with no view
	 * recycling. isEnabled is false so the list does not treat rows as selectable items; taps come
	 * from each row's own click listener.
	 */
	private class BroadcastListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = getLayoutInflater().inflate(R.layout.chat_broadcast_list_item, parent, false);
			RoundedImageView iconView = (RoundedImageView)v.findViewById(R.id.chatBCIconIm);
			final TextView titleView = (TextView)v.findViewById(R.id.chatBCItemTitleTxt);
			TextView numUsersView = (TextView)v.findViewById(R.id.chatBCNumUsersTxt);
			// Rows with zero members get no time, no last message and no click listener, and their
			// conversation is not queried.
			boolean hasUsers = false;
			switch(position){
			case BROADCAST_ITEM_ALL:
				iconView.setBorderWidthDip(1);
				iconView.setOval(true);
				iconView.setBorderColor(getBranchInfo().getColor1());
				iconView.setImageResource(R.drawable.instore_chat_broadcast_all);
				titleView.setText("All Members");
				numUsersView.setText(mAllUsersList.size() + " ");
				hasUsers = (mAllUsersList.size() > 0);
				break;
			case BROADCAST_ITEM_PLATINUM:
				iconView.setImageResource(R.drawable.instore_chat_broadcast_platinum);
				titleView.setText("Platinum Members");
				numUsersView.setText(mNumPlatinum + " ");
				hasUsers = (mNumPlatinum > 0);
				break;
			case BROADCAST_ITEM_GOLD:
				iconView.setImageResource(R.drawable.instore_chat_broadcast_gold);
				titleView.setText("Gold Members");
				numUsersView.setText(mNumGold + " ");
				hasUsers = (mNumGold > 0);
				break;
			case BROADCAST_ITEM_SILVER:
				iconView.setImageResource(R.drawable.instore_chat_broadcast_silver);
				titleView.setText("Silver Members");
				numUsersView.setText(mNumSilver + " ");
				hasUsers = (mNumSilver > 0);
				break;
			}
			if(hasUsers){
				ChatConversation bcConv = mDBSource.getOwnerConversation(getBranchInfo().getBranchID(), 
						BROADCAST_STATUS_ARRAY[position]);
				TextView lastTSView = (TextView)v.findViewById(R.id.chatBCTimeTxt);
				bcConv.setTimeStr(lastTSView);
				TextView lastMsgView = (TextView)v.findViewById(R.id.chatBCLastMsgTxt);
				lastMsgView.setText(bcConv.getLastMessageBody());
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent actIntent = new Intent();
						actIntent.setClass(getBaseContext(), ChatActivity.class);
						// The userName extra carries the row title, for example "Gold Members",
						// rather than a person's name.
						actIntent.putExtra("com.torvonor.littlecaesars."+
								"InStoreTopBarActivity.firstTime", false);
						actIntent.putExtra("com.torvonor.littlecaesars."+
								"ChatActivity.bcStatus", BROADCAST_STATUS_ARRAY[position]);
						actIntent.putExtra("com.torvonor.littlecaesars."+
								"ChatActivity.userName", titleView.getText().toString());
						startActivity(actIntent);
						overridePendingTransition(R.anim.left_trans_in, R.anim.left_trans_out);
					}
				});
			}
			return v;
		}

	}

	/**
	 * Holds a reference to the caller's list, not a copy; setUsersList swaps in another list and
	 * redraws.
	 */
	private class UsersAdapter extends BaseAdapter{

		private ArrayList<ChatUserInfo> mUsersList;

		public UsersAdapter(ArrayList<ChatUserInfo> usrList){
			mUsersList = usrList;
		}

		public void setUsersList(ArrayList<ChatUserInfo> usrList){
			mUsersList = usrList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mUsersList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Building the row view and reusing convertView are delegated to ChatUserInfo.getView.
			final ChatUserInfo usrInfo = mUsersList.get(position);
			View v = usrInfo.getView(getLayoutInflater(), 
					convertView, parent, getBranchInfo().getColor1());
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the unseen count before opening the chat, so the badge is gone when
					// onResume redraws this row.
					usrInfo.getConversation().resetUnseen(mDBSource);
					Intent actIntent = new Intent();
					actIntent.setClass(getBaseContext(), ChatActivity.class);
					actIntent.putExtra("com.torvonor.littlecaesars."+
							"InStoreTopBarActivity.firstTime", false);
					actIntent.putExtra("com.torvonor.littlecaesars."+
							"ChatActivity.userID", usrInfo.getUserId());
					actIntent.putExtra("com.torvonor.littlecaesars."+
							"ChatActivity.userName", usrInfo.getUserName());
					actIntent.putExtra("com.torvonor.littlecaesars."+
							"ChatActivity.userPicUrl", usrInfo.getPicURL());
					startActivity(actIntent);
					overridePendingTransition(R.anim.left_trans_in, R.anim.left_trans_out);
				}
			});
			return v;
		}
	}

	/**
	 * Switches tabs only on ACTION_UP. Returning true consumes every touch event on the tab image,
	 * so no other click handling runs on it.
	 */
	private class FlipListener implements View.OnTouchListener{
		private int mIdx;
		public FlipListener(int idx){
			mIdx = idx;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				setDisplayState(mIdx);
				break;
			}
			return true;
		}
	}

}

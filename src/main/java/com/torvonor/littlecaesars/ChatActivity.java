/*
 * Runs one chat screen in one of three modes, chosen in onCreate from the intent: an owner talking
 * to a user (EXTRA_USER_ID), an owner broadcast (EXTRA_BC_STATUS), or a user talking to the
 * branch. The conversation comes from mDBSource and is shown through ChatListAdapter, which reads
 * messages by position. Typing toggles the send button through hasTxt, enableSend and disableSend.
 * Sending text or a picked image goes through saveAndSendMessage, which stores the message, sends
 * it and refreshes the list. Unseen counts are reset when the screen opens and when it pauses.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ChatActivity extends InStoreTopBarActivity
{
	public static final String EXTRA_USER_PIC_URL = "com.torvonor.littlecaesars.ChatActivity.userPicUrl";
	public static final String EXTRA_USER_NAME = "com.torvonor.littlecaesars.ChatActivity.userName";
	public static final String EXTRA_USER_ID = "com.torvonor.littlecaesars.ChatActivity.userID";
	public static final String EXTRA_BC_STATUS = "com.torvonor.littlecaesars.ChatActivity.bcStatus";
	private ChatConversation mConversation;
	private ChatListAdapter mAdapter;
	private ListView mListView;
	private Bitmap mBizBmp, mUserBmp;
	private boolean mIsOwner;
	private boolean mIsBroadcast;
	private MyEditText mEditText;
	private TextView mSendBtn;
	private boolean mHasText = false;
	private String mUserID;
	public static final int REQUEST_CODE_SELECT_PIC = 123;

	/**
	 * Helper method to check if there is text in the message.
	 *
	 * @param text
	 *            input string to check for text
	 * @return true if has a character other than ' ' & '\n'
	 */
	private static boolean hasTxt(String text)
	{
		boolean hasTxt = false;
		UtilFunctions.logIfDebug("MyEditText ", "hasTxt?. length = "
				+ text.length());
		// Scans each position for a character other than a space or newline. For " \n" every
		// position starts with one of them, so it returns false, while " a" returns true at index
		// 1. An empty string returns false, and a tab counts as text.
		for (int i = 0; i < text.length(); ++i)
		{
			if (!text.substring(i).startsWith(" ")
					&& !text.substring(i).startsWith("\n"))
			{
				hasTxt = true;
				break;
			}
		}
		return hasTxt;
	}

	private void disableSend()
	{
		// Start and end alpha are both 0.5 with fill-after, so the button is held at half opacity
		// at once. Clearing the touch listener stops it from sending.
		Animation fadeOut = new AlphaAnimation(0.5f, 0.5f);
		fadeOut.setFillAfter(true);
		mSendBtn.startAnimation(fadeOut);
		mSendBtn.setOnTouchListener(null);
		mHasText = false;
	}

	private void enableSend()
	{

		// mHasText is set so that the text listener calls enableSend only on the change from empty
		// to non-empty, not on every keystroke.
		mHasText = true;
		Animation fadeIn = new AlphaAnimation(0.5f, 1);
		fadeIn.setDuration(150);
		fadeIn.setFillAfter(true);
		mSendBtn.startAnimation(fadeIn);
		UtilFunctions.buttonEffect(mSendBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String bodyStr = mEditText.getText().toString();
				saveAndSendMessage(bodyStr, false, "");
			}
		});
	}

	private void saveAndSendMessage(String bodyStr, boolean isImage, String mimeType)
	{
		ChatMessage mes;
		// A broadcast uses ChatBroadcastMessage with mUserID, which in this mode holds the
		// EXTRA_BC_STATUS value. Otherwise a ChatMessage is built with 0 for the owner side and 1
		// for the user side, and 1 or 0 for isImage. For an image, bodyStr is the file path.
		if (mIsBroadcast)
		{
			mes = new ChatBroadcastMessage(bodyStr, System.currentTimeMillis(),
					getBranchInfo().getBranchID(), mUserID);
		}
		else
		{
			mes = new ChatMessage(bodyStr,
					mIsOwner ? 0 : 1,
					mIsOwner, false, false, true,
					System.currentTimeMillis(),
					getBranchInfo().getBranchID(), mConversation.getUserId(), isImage?1:0);
		}
		mes.setIsFromKeyboard(true);
		if (isImage){
			mes.setMimeType(mimeType);
		}
		UtilFunctions.logIfDebug("ChatDBSource",
				"message body length: = " + mEditText.getText().length());
		// The message is written through mDBSource before sendToServer receives the same source.
		// The edit text is cleared and send is disabled before the network step starts.
		long rowId = mDBSource.insertNewMessage(mes);
		UtilFunctions.logIfDebug("ChatDBSource", "message rowId = " + rowId);
		mEditText.setText("");
		disableSend();
		mes.sendToServer(mDBSource);
		// Called last, so the list redraws after the message has been stored.
		mAdapter.notifyDataSetChanged();

	}

	private void showAttachPicDialog(){
		// ACTION_PICK on external images, wrapped in a chooser. The result comes back to
		// onActivityResult under REQUEST_CODE_SELECT_PIC.
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent,
				"Select Picture from"), REQUEST_CODE_SELECT_PIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SELECT_PIC && resultCode == RESULT_OK)
		{
			Uri selectedImageUri = data.getData();

			String tempPath = getPath(selectedImageUri, this);
			// The MIME type is read from the content resolver and passed along with the path, so
			// the image message carries it.
			String mimeType = getContentResolver().getType(selectedImageUri);

			UtilFunctions.logIfDebug("ChatDBSource", "onActivityResult. tempPath = " + tempPath);
			UtilFunctions.logIfDebug("ChatDBSource", "onActivityResult. mimeType = " + mimeType);
			// A picture without a file path has nothing to upload, so nothing is sent.
			if (tempPath != null)
				saveAndSendMessage(tempPath, true, mimeType);
		}
	}
	/**
	 * Resolves a content Uri to the file path in the DATA column. Only the first row is read.
	 * Calling loadInBackground directly runs the query on the calling thread. Returns null when
	 * the query gives no cursor, no DATA column or no rows.
	 */
	public String getPath(Uri uri, Activity activity) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		@SuppressWarnings("deprecation")
		CursorLoader loader = new CursorLoader(activity, uri, projection,
				null, null, null);
		Cursor cursor = loader.loadInBackground();
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.MediaColumns.DATA);
		String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		cursor.close();
		return path;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Resetting before super.onPause marks messages that arrived while the screen was open as
		// seen.
		mConversation.resetUnseen(mDBSource);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main_layout);
		disableBottomMenu();
		mUserID = getIntent().getStringExtra(EXTRA_USER_ID);
		// EXTRA_USER_ID takes precedence over EXTRA_BC_STATUS. mUserID ends up null only in the
		// regular user chat.
		if (mUserID != null)
		{
			UtilFunctions.logIfDebug("ChatDBSource", "mIsOwner. mUserID = "
					+ mUserID);
			mIsOwner = true;
			mConversation = mDBSource.getOwnerConversation(
					getBranchInfo().getBranchID(), mUserID);
		}
		else
		{
			mUserID = getIntent().getStringExtra(EXTRA_BC_STATUS);
			if (mUserID != null){
				UtilFunctions
						.logIfDebug("ChatDBSource", "mIsBroadcast. mUserID = "
								+ mUserID);
				mIsBroadcast = true;
				// In broadcast mode the status string takes the place of a user id, so each
				// broadcast type gets its own owner conversation keyed by branch and status.
				mConversation = mDBSource.getOwnerConversation(
						getBranchInfo().getBranchID(), mUserID);
			}
			else
			{
				UtilFunctions.logIfDebug("ChatDBSource", "regular chat");
				mConversation = mDBSource.getUserConversation(getBranchInfo()
						.getBranchID());
				setTopBarTitle(getBranchInfo().getBranchName());
				// Only this mode sets mUserBmp; the owner modes pass null to createItemView.
				mUserBmp = appState.profilePicture;
			}
		}
		// A passed user name overrides any title set above.
		if (getIntent().hasExtra(EXTRA_USER_NAME))
		{
			setTopBarTitle(getIntent().getStringExtra(EXTRA_USER_NAME));
		}
		mConversation.resetUnseen(mDBSource);
		mListView = (ListView) findViewById(R.id.chatList);
		mListView.setItemsCanFocus(false);
		mAdapter = new ChatListAdapter();
		mEditText = (MyEditText) findViewById(R.id.chatMessageEdit);
		mListView.setAdapter(mAdapter);
		mSendBtn = (TextView) findViewById(R.id.chatSendBtnTxt);
		mSendBtn.setTextColor(getBranchInfo().getColor1());
		// Send starts disabled, with mHasText false, until the first text change that hasTxt
		// accepts.
		disableSend();
		mEditText.setTextListener(new MyEditText.TextChangeListener()
		{
			@Override
			public void onTextChange(CharSequence text)
			{

				UtilFunctions.logIfDebug("MyEditText ", "onTextChange. text = "
						+ text);
				if (hasTxt(text.toString()))
				{
					if (!mHasText)
						enableSend();
				}
				else if (mHasText)
				{
					disableSend();
				}

			}
		});
		ImageView attachPicBtn = (ImageView) findViewById(R.id.attachPicBtn);
		UtilFunctions.buttonEffect(attachPicBtn,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showAttachPicDialog();
					}
				});
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// finish runs first, then the exit animation is chosen: owners of the branch get the
		// right_trans pair and others get the vertical slide-out.
		if (mDBSource.isOwner(getBranchInfo().getBranchID()))
		{
			overridePendingTransition(R.anim.right_trans_in,
					R.anim.right_trans_out);
		}
		else
		{
			overridePendingTransition(R.anim.no_anim, R.anim.vertical_slide_out);
		}
	}

	@Override
	public void onNewMessage(boolean hasTok)
	{
		// A message carrying a token refreshes tokens first, and onRefreshTokens then redraws the
		// list. Other messages redraw it at once, so the token state read in getView is current.
		if (hasTok)
			refreshTokens(false, false);
		else
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onRefreshTokens(boolean fbShared)
	{
		mAdapter.notifyDataSetChanged();
	}

	private class ChatListAdapter extends BaseAdapter
	{
		/**
		 * Every row is disabled, so list selection never fires. Clicks go only through the
		 * listener that getView sets on live token rows.
		 */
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

		@Override
		public int getCount()
		{
			return mConversation.getSize();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Token state is resolved on every draw: a token missing from appState is marked
			// expired, a redeemed one is marked redeemed, and only a live one gets its expiry date
			// and a click handler.
			final ChatMessage mes = mConversation.getMessage(position);
			View.OnClickListener listener = null;
			if (mes.isToken())
			{
				TokenInfo tok = appState.getTokenById(mes.getTokenId());
				if (tok == null)
				{
					mes.setIsExpired(true);
				}
				else if (tok.getStatus() == TokenInfo.STATUS_REDEEMED)
				{
					mes.setIsRedeemed(true);
				}
				else
				{
					mes.setExpDate(tok.getExpireDate());
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The click opens the rewards list for this token, not marked as first
							// time, and finishes the chat.
							Intent actIntent = new Intent(getBaseContext(),
									InstoreRewardListActivity.class);
							actIntent
									.putExtra(
											"com.torvonor.littlecaesars.InStoreTopBarActivity.firstTime",
											false);
							actIntent
									.putExtra(
											"com.torvonor.littlecaesars.InStoreTopBarActivity.activityType",
											ACTIVITY_REWARDS);
							actIntent
									.putExtra(
											"com.torvonor.littlecaesars.InStoreTopBarActivity.tokenID",
											mes.getTokenId());
							startActivity(actIntent);
							overridePendingTransition(R.anim.left_trans_in,
									R.anim.no_anim);
							finish();
						}
					};
				}
			}
			View v = mes.createItemView(getLayoutInflater(), parent,
					getBranchInfo(), mUserBmp, getIntent()
							.getStringExtra(EXTRA_USER_PIC_URL), mListView);
			// Setting null for non-token, expired or redeemed rows leaves them with no click
			// handler.
			v.setOnClickListener(listener);
			return v;
		}

	}
}

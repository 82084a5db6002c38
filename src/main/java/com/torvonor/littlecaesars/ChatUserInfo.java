/*
 * Holds one chat contact parsed from JSON, together with its ChatConversation, and builds that
 * contact's list row. getView inflates a row or reuses a recycled one through the ViewHolder tag,
 * then bindView fills in the name, status color, time, last message, unseen badge and picture. The
 * constructor does not set the conversation, so setConversation must come before getView or
 * getLastTS, which use it without a null check; hasMessages returns false for a null conversation.
 */
package com.torvonor.littlecaesars;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONObject;

public class ChatUserInfo {

	private String mUserId;
	private String mUserName;
	private String mPicURL;
	private String mUserStatus;
	private ChatConversation mConversation;

	public String getUserStatus() {
		return mUserStatus;
	}

	public void setUserStatus(String mUserStatus) {
		this.mUserStatus = mUserStatus;
	}

	/**
	 * optString yields an empty string for a missing key, so a user with no status gets the gray
	 * label " member".
	 */
	public ChatUserInfo(JSONObject json){
		mUserId = json.optString("user_id");
		mUserName = json.optString("user_name");
		mUserStatus = json.optString("user_status");
		mPicURL = json.optString("picture_url");
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int indColor){
		View v = convertView;
		ViewHolder holder;
		if(v == null){
			v = inflater.inflate(R.layout.chat_user_list_item, parent, false);

			holder = new ViewHolder();
			holder.messageTxt = (TextView)v.findViewById(R.id.chatUserMessageTxt);
			holder.userNameTxt = (TextView)v.findViewById(R.id.chatUserNameTxt);
			holder.statusTxt = (TextView)v.findViewById(R.id.chatUserStatusTxt);
			holder.timeTxt = (TextView)v.findViewById(R.id.chatUserTimeTxt);
			holder.alertTxt = (FontableTextView)v.findViewById(R.id.chatUserAlertTxt);
			holder.picView = (RoundedImageView)v.findViewById(R.id.chatUserPicIm);
			
			// Oval shape and border width are set once per inflation; bindView sets the border
			// color on every bind.
			holder.picView.setOval(true);
			holder.picView.setBorderWidthDip(2);
			holder.picView.setBorderColor(Color.GRAY);

			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		bindView(holder, indColor);
		return v;
	}

	/**
	 * Recycled rows keep old colors and visibility, so both branches must set them. A status
	 * outside the three tiers shows in gray.
	 */
	private void bindView(ViewHolder holder, int indColor){
		holder.userNameTxt.setText(mUserName);
		
		mConversation.setTimeStr(holder.timeTxt);

		holder.messageTxt.setText(mConversation.getLastMessageBody());
		holder.statusTxt.setText(mUserStatus + " member");
		if(getUserStatus().equals("silver")){
			holder.statusTxt.setTextColor(holder.statusTxt.getResources().getColor(R.color.silver));
		}else if(getUserStatus().equals("gold")){
			holder.statusTxt.setTextColor(holder.statusTxt.getResources().getColor(R.color.gold));
		}else if(getUserStatus().equals("platinum")){
			holder.statusTxt.setTextColor(holder.statusTxt.getResources().getColor(R.color.menu_blue));
		}else{
			holder.statusTxt.setTextColor(Color.GRAY);
		}
		// Any unseen messages tint the time text and picture border with indColor and show the
		// count in a badge, for example "3"; with none, both go gray and the badge is removed from
		// layout.
		int numNew = mConversation.getNumUnseen();
		if(numNew > 0){
			holder.timeTxt.setTextColor(indColor);
			holder.picView.setBorderColor(indColor);
			holder.alertTxt.setBGColor(Color.WHITE, indColor, true, true, true);
			holder.alertTxt.setVisibility(View.VISIBLE);
			holder.alertTxt.setText(String.valueOf(numNew));
		}
		else{
			holder.timeTxt.setTextColor(Color.GRAY);
			holder.picView.setBorderColor(Color.GRAY);
			holder.alertTxt.setVisibility(View.GONE);
		}

		
		// A recycled row always gets either a new image request or the placeholder, so it never
		// keeps the previous user's picture.
		if(mPicURL != null && !mPicURL.equals("")){
			ImageLoader imLoader = ImageLoader.getInstance(holder.picView.getContext());
			imLoader.DisplayImage(mPicURL, holder.picView, null, false, false, true, null);
		} else{
			holder.picView.setImageResource(R.drawable.instore_profile_person);
		}
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getPicURL() {
		return mPicURL;
	}

	public void setPicURL(String mPicURL) {
		this.mPicURL = mPicURL;
	}

	public ChatConversation getConversation() {
		return mConversation;
	}

	public void setConversation(ChatConversation mConversation) {
		this.mConversation = mConversation;
	}
	
	public Date getLastTS(){
		return mConversation.getLastMessageTS();
	}
	
	public boolean hasMessages(){
		return (mConversation != null) ? mConversation.hasMessages() : false;
	}

	/**
	 * Caches the row's subviews on its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView messageTxt;
		TextView userNameTxt;
		TextView statusTxt;
		TextView timeTxt;
		FontableTextView alertTxt;
		RoundedImageView picView;
		String picUrl;
	}
}

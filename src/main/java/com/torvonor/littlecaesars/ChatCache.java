/*
 * Holds chat conversations in memory: user-side ones keyed by branch id, owner-side ones keyed by
 * branch id joined with user id, and per-branch user lists whose entries point at owner
 * conversations. The get methods create an empty conversation on a miss, so callers always receive
 * one. The add methods append to an existing conversation or start a new one with the message.
 */
package com.torvonor.littlecaesars;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatCache
{
	private Map<String, ChatConversation> mUserCons;
	private Map<String, ChatConversation> mOwnerCons;
	private final static String TAG = "ChatDBSource";
	private Map<String, ArrayList<ChatUserInfo>> mUserListMap;

	public ChatCache()
	{
		mUserCons = new HashMap<String, ChatConversation>();
		mOwnerCons = new HashMap<String, ChatConversation>();
		mUserListMap = new HashMap<String, ArrayList<ChatUserInfo>>();
	}

	public ChatConversation getUserConversation(String brid)
	{
		ChatConversation con = mUserCons.get(brid);
		if (con == null)
		{
			con = new ChatConversation(brid, "");
			mUserCons.put(brid, con);
		}
		return con;
	}

	public void addUserMessage(ChatMessage mes)
	{
		String brid = mes.getBrid();
		if (mUserCons.containsKey(brid))
		{
			mUserCons.get(brid).addMessage(mes);
		}
		else
		{
			mUserCons.put(brid, new ChatConversation(brid, "", mes));
		}
	}

	/**
	 * Looks up by mes.getKey(), while getOwnerConversation builds keys as brid + userID. Both
	 * reach the same entry only if getKey follows that form.
	 */
	public synchronized void addOwnerMessage(ChatMessage mes)
	{
		if (mOwnerCons.containsKey(mes.getKey()))
		{
			mOwnerCons.get(mes.getKey()).addMessage(mes);
		}
		else
		{
			mOwnerCons.put(mes.getKey(), new ChatConversation(mes.getBrid(),
					mes.getUserId(), mes));
		}
	}

	public synchronized ChatConversation getOwnerConversation(String brid,
			String userID)
	{
		String key = brid + userID;
		ChatConversation con = mOwnerCons.get(key);
		if (con == null)
		{
			con = new ChatConversation(brid, userID);
			mOwnerCons.put(key, con);
		}
		return con;
	}
	public synchronized void addUserList(String brid, JSONArray usrArr){
		UtilFunctions.logIfDebug(TAG, "addUserList brid = " + brid + " length = " + usrArr.length());
		// The comparator returns 0 only for equal users. Otherwise it orders by name and returns
		// -1 on a tie, so two different users with the same name are both kept.
		SortedSet<ChatUserInfo> sortedSet = new TreeSet<ChatUserInfo>(new Comparator<ChatUserInfo>()
		{
			@Override
			public int compare(ChatUserInfo lhs, ChatUserInfo rhs)
			{
				return lhs.equals(rhs) ? 0 : lhs.getUserName().compareTo(
						rhs.getUserName()) > 0 ? 1 : -1;
			}
		});
		for (int j = 0; j < usrArr.length(); j++)
		{
			// An entry that fails to parse is skipped, and the rest are still added.
			try
			{
				ChatUserInfo usrInfo = new ChatUserInfo(usrArr.getJSONObject(j));
				// Linking here creates owner conversations for users who have no messages yet.
				usrInfo.setConversation(getOwnerConversation(brid, usrInfo.getUserId()));
				sortedSet.add(usrInfo);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		ArrayList<ChatUserInfo> usrList = new ArrayList<ChatUserInfo>(sortedSet);
		// Replaces any earlier list for the branch.
		mUserListMap.put(brid, usrList);
	}

	public ArrayList<ChatUserInfo> getUsersList(String brid)
	{
		UtilFunctions.logIfDebug(TAG, "getUsersList... brid = " + brid);
		// Returns the stored list itself, or a new empty list when the branch has none.
		return mUserListMap.containsKey(brid)
				? mUserListMap.get(brid)
				: new ArrayList<ChatUserInfo>();

	}
	public ArrayList<ChatUserInfo> getUsersListSortByTS(String brid){
		ArrayList<ChatUserInfo> list;
		if (mUserListMap.containsKey(brid)){
			ArrayList<ChatUserInfo> usrList = mUserListMap.get(brid);
			SortedSet<ChatUserInfo> sortedSet = new TreeSet<ChatUserInfo>(new Comparator<ChatUserInfo>()
			{
				@Override
				public int compare(ChatUserInfo lhs, ChatUserInfo rhs)
				{
					// Keeps only users with messages, newest first: for last timestamps 5 and 9,
					// the user at 5 compares as 1 and lands after the one at 9.
					return lhs.equals(rhs) ? 0 : lhs.getLastTS().before(rhs.getLastTS()) ? 1 : -1;
				}
			});
			for (ChatUserInfo usr : usrList){
				if (usr.hasMessages())
					sortedSet.add(usr);
			}

			list = new ArrayList<ChatUserInfo>(sortedSet);

		}
		else
		{
			list = new ArrayList<ChatUserInfo>();
		}
		return list;
	}
	public int getNumNewCons(String brid){
		int numNew = 0;
		if (mUserListMap.containsKey(brid)){
			ArrayList<ChatUserInfo> usrList = mUserListMap.get(brid);
			for (ChatUserInfo usr :usrList){
				// Counts users, not messages: a user with 3 unseen messages adds 1.
				if (usr.getConversation().getNumUnseen() > 0)
					++numNew;
			}
		}
		return numNew;
	}
}

package com.torvonor.littlecaesars;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A club the user is a member of, read from one card of the getMyCards reply. The card object is
 * kept as it is (it is the same object appState.memberships holds), and one BranchInfo is built
 * per entry of its "Branches".
 */
public class MembershipInfo {
	private JSONObject mCard;
	private ArrayList<BranchInfo> mBranches = new ArrayList<BranchInfo>();

	/**
	 * Throws when the card has no branches or a branch cannot be read (e.g. a bad colour or
	 * coordinate), so such a card is left out by the callers.
	 */
	public MembershipInfo(JSONObject card) throws JSONException {
		mCard = card;
		JSONArray branches = card.getJSONArray("Branches");
		for (int i = 0; i < branches.length(); i++) {
			mBranches.add(new BranchInfo(card, branches.getJSONObject(i)));
		}
		if (mBranches.isEmpty()) {
			throw new JSONException("no branches in card " + card.optString("BusinessID"));
		}
	}

	public String getBusinessName() {
		return mCard.optString("BusinessName");
	}

	public String getBusinessID() {
		return mCard.optString("BusinessID");
	}

	/**
	 * The first branch of the card.
	 */
	public BranchInfo getMainBranch() {
		return mBranches.get(0);
	}

	public List<BranchInfo> getBranches() {
		return mBranches;
	}

	public String getSmallLogoUrl() {
		return mCard.optString("small_logo_url");
	}

	/**
	 * The notification distance code of the club: 1 in-store (also when the card has none),
	 * -805 within 805 m, -3218 within 3218 m, 0 anywhere.
	 */
	public int getUpdateLevel() {
		return mCard.optInt("NotificationDistance", LocationPollerService.NOTIFY_IN_STORE);
	}

	/**
	 * Stores the code in the card (as appState.updateMembership does, a string) and for each of
	 * its branches in the watchdog's branch preferences. The server is told by UpdatesListener.
	 */
	public void setUpdateLevel(int level, Context con) {
		try {
			mCard.put("NotificationDistance", String.valueOf(level));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (BranchInfo branch : mBranches) {
			LocationPollerService.updateNotifyDistance(level, branch.getBranchID(), con);
		}
	}
}

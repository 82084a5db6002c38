/*
 * Plain holder for one reward entry: ID, place name, details, date text and redeemed flag, plus an
 * Intent and an icon int. All fields are public, mutable and set by the constructor.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;

public class RewardDataItem {

	public String RewardID;
	public String SpotName;
	public String RewardDetails;
	public String RewardDate;
	public boolean Redeemed;

    public Intent intent;
    public int icon;

	public RewardDataItem(String RewardID, String SpotName, String RewardDetails, String RewardDate, boolean Redeemed, Intent intent, int icon){
		this.RewardID = RewardID;
		this.SpotName = SpotName;
		this.RewardDetails = RewardDetails;
		this.RewardDate = RewardDate;
		this.Redeemed = Redeemed;
		this.intent = intent;
		this.icon = icon;
	}
}

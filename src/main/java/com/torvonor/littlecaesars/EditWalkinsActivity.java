/*
 * Lists every business in the application's memberships, each with a switch saved as the boolean
 * preference "fbWalkin" plus the BusinessID. onCreate builds one map per business. A SimpleAdapter
 * binds the name and icon, and the overridden getView binds the switch to that row's preference
 * key.
 */
package com.torvonor.littlecaesars;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditWalkinsActivity extends MenuActivity {
	private ListView mListView;
	private SharedPreferences mSettings;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setActLayout(R.layout.fb_share_walkins);
		setTopBarTitle("Share Walk-ins");
		setKeepLocationActive(true);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setDivider(null);
		
		mSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Any exception while building the list, such as a missing JSON key, is caught and
		// printed. The list is then left without an adapter.
		try {
			TorvoNorApplicationClass app = (TorvoNorApplicationClass) getApplicationContext();
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			
			for (JSONObject site : app.memberships.values()) {
				// Each map holds the name, the current enabled flag, the preference key and the
				// icon resource id.
				Map<String, Object> siteToAdd = new HashMap<String, Object>();
				siteToAdd.put("name", site.getString("BusinessName"));
				
				String fbFieldName = "fbWalkin" + site.getString("BusinessID");
				Boolean fbEnabled = mSettings.getBoolean(fbFieldName, false);
				UtilFunctions.logIfDebug("walkins", "field: " + fbFieldName + " name: " + site.getString("BusinessName") + "  enabled: " + fbEnabled);
				siteToAdd.put("enabled", fbEnabled);
				siteToAdd.put("fbFieldName", fbFieldName);
				
				// The default icon is big_icon_10. Reflection looks up the R.drawable field
				// "big_icon_" plus the Icon value: Icon 3 finds big_icon_3, and an unknown value
				// keeps the default.
				int categoryImage = R.drawable.big_icon_10;
				try {
					categoryImage = R.drawable.class.getField("big_icon_" + site.get("Icon")).getInt(null);
				} catch (NoSuchFieldException ex) {}
				siteToAdd.put("icon", categoryImage);
				
				data.add(siteToAdd);
			}
			
			SimpleAdapter siteAdapter = new SimpleAdapter(
					getBaseContext(), data, R.layout.fb_walkins_list_item,
					new String[] { "name", "icon" }, new int[] { R.id.spotName,
							R.id.spotIcon }) {
				
				@Override
			    public View getView(int position, View convertView, ViewGroup parent) {
					View resultView = super.getView(position, convertView, parent);
					
					Switch sw = (Switch)resultView.findViewById(R.id.toggleFb);
					final Map<String, Object> site = (Map<String, Object>) this.getItem(position);
					final String fieldName = (String) site.get("fbFieldName");
					// The old listener is removed before setChecked, so a recycled row's previous
					// listener does not fire and write another business's key.
					sw.setOnCheckedChangeListener(null);
					sw.setChecked((Boolean) site.get("enabled"));
					sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn, boolean checked) {
							UtilFunctions.logIfDebug("walkins", "changing " + fieldName + " to " + checked);
							mSettings.edit().putBoolean(fieldName, checked).commit();
							// The map is updated as well, so a row scrolled back into view shows
							// the new state.
							site.put("enabled", checked);
						}
					});
					
					return resultView;	
			    }
			};
			mListView.setAdapter(siteAdapter);
		
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

}

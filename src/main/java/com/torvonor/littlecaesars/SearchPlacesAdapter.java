/*
 * Drives a search list under a custom edit text in one of two modes chosen at construction. Place
 * mode geocodes the typed address through the Google geocoding web service and lists the matches
 * after a fixed current-location row. Name mode asks the app's server for businesses by name
 * prefix near the stored location. Text and keyboard listeners on the edit text start the searches
 * and show or hide the list. Each search runs on a new thread and posts its JSON results to
 * mHandler, which swaps them in and re-attaches the adapter. A click then either stores the picked
 * coordinates or opens the chosen branch.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlacesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private MyEditText mEditText;
	/**
	 * In name mode this is seeded from the app's location listener and sent with every server
	 * query; in place mode a row click sets it, and the current-location row sets it to null.
	 */
	private Location mLocation;

	private ListView mListView;
	/**
	 * Latest result array from either source; it starts empty so getCount works before any search
	 * returns.
	 */
	private JSONArray mSearchResults;
	/**
	 * Branch objects built from mSearchResults in the same order, only in name mode; getNameView
	 * indexes it by list position.
	 */
	private ArrayList<BranchInfo> mNameSearchResults;

	private boolean mIsSearchByName;
	/**
	 * Set only in name mode, together with mImageLoader; the name rows and their clicks depend on
	 * both.
	 */
	private TorvoNorApplicationClass appState;
	private ImageLoader mImageLoader;

	public Location getLocation() {
		return mLocation;
	}

	public SearchPlacesAdapter(ListView listView, MyEditText editText,
			boolean searchByName, Context con) {
		mContext = con;
		mIsSearchByName = searchByName;
		if (searchByName) {
			appState = ((TorvoNorApplicationClass) con
					.getApplicationContext());
			mLocation = appState.locListener.getLocation();
			mImageLoader = appState.getImageLoader();
		}

		mSearchResults = new JSONArray();
		mInflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = listView;
		// Attaching now with the empty array means place mode already shows its single
		// current-location row.
		mListView.setAdapter(this);

		mEditText = editText;
		mEditText.setTextListener(new MyEditText.TextChangeListener() {

			@Override
			public void onTextChange(CharSequence text) {
				UtilFunctions.logIfDebug("MyEditText", "TextChangeListener! text: " + text);
				// Queries start at two characters, but getServerPlaces adds its own
				// three-character minimum, so a two-character entry searches only in place mode.
				if (text.length() > 1) {
					if (mIsSearchByName) {
						getServerPlaces(text.toString());
					} else {
						getGooglePlaces(text.toString());
					}
				}
			}
		});

		mEditText.setKeyboardListener(new MyEditText.KeyboardListener() {

			@Override
			public void onKeyboardChange(boolean isShown) {
				if (isShown) {
					showListView();
					if (!mIsSearchByName) {
						// In place mode, reopening the keyboard refreshes the results for whatever
						// text is already there, even when it is empty.
						getGooglePlaces(mEditText.getText().toString());
					}
				} else
					mListView.setVisibility(View.GONE);
			}

			@Override
			public void onDone() {
			}
		});
	}

	/**
	 * Built during field initialisation on the thread that creates the adapter, so results posted
	 * from worker threads are applied on that thread. Setting the adapter again makes the list
	 * rebuild every row from the new data.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			mSearchResults = (JSONArray) msg.obj;
			if (mIsSearchByName) {
				mNameSearchResults = new ArrayList<BranchInfo>();
				for (int i = 0; i < mSearchResults.length(); i++)
					mNameSearchResults.add(new BranchInfo(mSearchResults
							.optJSONObject(i), true));
			}
			mListView.setAdapter(SearchPlacesAdapter.this);
			return false;
		}
	});

	private void showListView() {
		// Fades in only when hidden, so each keyboard show doesn't restart the animation;
		// visibility flips at animation start so the list doesn't appear before the fade begins.
		if (!isShown()) {
			Animation fadeInAnim = AnimationUtils.loadAnimation(mListView
					.getContext(), R.anim.fade_in);
			fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					mListView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mListView.startAnimation(fadeInAnim);
		}
	}

	private void getGooglePlaces(final String query) {
		new Thread() {
			@Override
			public void run() {
				// Spaces become '+' in the address parameter; other characters go in unchanged.
				String gUrl = "https://maps.googleapis.com/maps/api/geocode/json?address="
						+ query.replace(" ", "+") + "&sensor=true";

				try {
					JSONArray searchRes = JSONHelper.loadJSONFromURL(gUrl)
							.getJSONArray("results");
					Message msg = Message.obtain(mHandler, 0, searchRes);
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void getServerPlaces(final String query) {
		if (query.length() >= 3) {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> param = new HashMap<String, String>();
					param.put("long",
							String.valueOf(mLocation.getLongitude()));
					param.put("lat", String.valueOf(mLocation.getLatitude()));
					param.put("prefix", query);

					try {
						// Sends the stored position and the prefix to the server function; its
						// "results" array goes to mHandler just like geocoding results.
						JSONArray searchRes = JSONHelper.callFunction(
								"businessNamePrefixByDistanceSearch", param)
								.getJSONArray("results");
						Message msg = Message.obtain(mHandler, 0, searchRes);
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Clears the text and focus, hides the list and the soft keyboard, and drops the current
	 * results.
	 */
	public void reset() {
		mEditText.setText("");
		mEditText.clearFocus();
		mListView.setVisibility(View.GONE);
		mSearchResults = new JSONArray();

		InputMethodManager imm = (InputMethodManager) mListView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	public boolean isShown() {
		return (mListView.getVisibility() == View.VISIBLE);
	}

	public void showKeyboard() {
		UtilFunctions.logIfDebug("MyEditText", "showing keyboard!");
		((InputMethodManager) mListView.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public int getCount() {
		// Place mode reserves position 0 for the current-location row: with three geocoding
		// results the count is four, and position 2 shows result index 1.
		return mIsSearchByName ? mSearchResults.length() : mSearchResults
				.length() + 1;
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
		return (mIsSearchByName ? getNameView(position, convertView, parent)
				: getPlaceView(position, convertView, parent));
	}

	private View getPlaceView(final int position, View convertView, ViewGroup parent) {
		View v;
		String adr = "";
		JSONObject placeInfo = null;
		if (position == 0) {
			v = mInflater.inflate(R.layout.search_place_list_item_cur_loc,
					parent, false);
		} else {
			v = mInflater.inflate(R.layout.search_place_list_item, parent,
					false);
			TextView nameView = (TextView) v.findViewById(R.id.placeName);
			try {
				// Offset by one because of the leading current-location row.
				placeInfo = mSearchResults.getJSONObject(position - 1);
				adr = placeInfo.getString("formatted_address");
				nameView.setText(adr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		final JSONObject fPlaceInfo = placeInfo;
		final String fAdr = adr;
		// clicking on a cell in the list
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing the current-location row clears mLocation and leaves the text empty,
				// since adr stays empty for that row; any other row turns the lat and lng under
				// geometry/location into a new Location.
				if (position == 0) {
					mLocation = null;
				} else {
					mLocation = new Location("gps");
					JSONObject placeLoc = fPlaceInfo.optJSONObject("geometry")
							.optJSONObject("location");
					mLocation.setLatitude(Double.valueOf(placeLoc
							.optString("lat")));
					mLocation.setLongitude(Double.valueOf(placeLoc
							.optString("lng")));
				}

				mEditText.setText(fAdr);
				mListView.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
		});

		return v;
	}

	private Context mContext;

	private View getNameView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position >= mSearchResults.length()) {
			v = mInflater.inflate(R.layout.search_club_name_list_footer,
					parent, false);
		} else {
			v = mInflater.inflate(R.layout.search_club_name_list_item, parent,
					false);
			// mHandler rebuilds mNameSearchResults together with mSearchResults, so the position
			// indexes line up.
			final BranchInfo brInfo = mNameSearchResults.get(position);

			TextView nameView = (TextView) v.findViewById(R.id.placeName);
			nameView.setText(brInfo.getBranchName());

			TextView distView = (TextView) v.findViewById(R.id.placeDist);
			distView.setText(brInfo.getAddress());

			RoundedImageView iconView = (RoundedImageView) v
					.findViewById(R.id.placeIcon);
			iconView.setOval(true);

			String iconURL = brInfo.getSmallLogoUrl();
			// Uses the remote logo when a URL is present, otherwise the category icon tinted menu
			// blue.
			if ((iconURL != null) && !iconURL.equals(""))
				mImageLoader.DisplayImage(iconURL, iconView);
			else
				iconView.setImageDrawable(UtilFunctions.getColorFilledImage(
						brInfo.getCategoryResID(), iconView.getResources()
								.getColor(R.color.menu_blue), iconView
								.getContext()));

			// clicking on a cell in the list
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mContext is the constructor's Context cast to Activity here, so name mode
					// needs an Activity as its context.
					appState.startInStore(brInfo, (Activity) mContext);
					InputMethodManager imm = (InputMethodManager) mListView
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
			});
		}
		return v;
	}
}

/*
 * Shows the user's club memberships as a list with one row per membership, each pointing at the
 * branch nearest the device, plus an invisible empty row at the end. onCreate works out pixel
 * sizes and the animation speed and registers a broadcast receiver. onResume then either builds
 * the list, once memberships are valid and not yet listed, or shows a loading dialog and starts a
 * fetch thread; the receiver rebuilds the list when a valid membershipsUpdate broadcast arrives.
 * Row clicks, closeDetails and the edit-mode methods share the fields clubIsOpen, curOpenPos,
 * openInPrgrs and mEditMode. Height animations are runnables posted on mHandler that rerun every
 * ANIMATION_STEP milliseconds until the target height is reached.
 */
package com.torvonor.littlecaesars;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembershipsListActivity extends MenuActivity {
	/**
	 * True while one row's Yelp strip is open; the open listener sets it, and a close click and
	 * startEdit clear it.
	 */
	private boolean clubIsOpen = false;
	/**
	 * Set when an open animation starts and cleared 500 ms after it reaches full height; while it
	 * is set the open listener ignores clicks.
	 */
	private boolean openInPrgrs = false;
	/**
	 * Adapter position of the open row; getView compares each position with it, so a recycled view
	 * is drawn open only for that position.
	 */
	private int curOpenPos;
	private View curOpenView; // open club or club that is being opened
	// yelp icon height sizes
	private int yelp_height_open;
	private int yelp_height_closed;
	private DisplayMetrics metrics;
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private static final int YELP_HEIGHT_OPEN_DIP = 70;
	private static final int YELP_HEIGHT_CLOSED_DIP = 131;
	private static final int ITEM_HEIGHT_DIP = 175;
	private static final long ANIMATION_DURATION = 250; // in milliseconds
	private static final long ANIMATION_STEP = 30;
	private int animationDelta;
	/**
	 * Pixels per millisecond for both height animations, so a full open or close takes about
	 * ANIMATION_DURATION no matter how late the handler runs each step.
	 */
	private float animationSpeed;
	/**
	 * Backs mAdapter as a list of maps; the last entry is always an empty map that getView draws
	 * as the invisible trailing row.
	 */
	private List myData;
	private ImageLoader mImageLoader;
	private TorvoNorApplicationClass appState;
	private Bitmap yelpPlaceHolder;
	private static final int DUMMY_HEIGHT_DIP = 70;
	/**
	 * Time of the previous open step; each step moves by the time since then, not by a fixed
	 * amount.
	 */
	private long openAnimTS;
	/**
	 * Same as openAnimTS but for the close animation; closeDetails resets it before posting the
	 * first step.
	 */
	private long closeAnimTS;
	/**
	 * Created while the activity is constructed on the main thread, so the posted animation steps
	 * run there and can change view layout params.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Rebuilds the list when memberships are refreshed; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// A failed refresh leaves the memberships not valid; the list shown stays.
			if ("com.torvonor.littlecaesars.membershipsUpdate".equals(action) && appState.membershipsIsValid) {
				updateList();
			}
		}
	};

	/**
	 * Row child views looked up once at inflation and stored as the row's tag, so a recycled row
	 * skips the findViewById calls.
	 */
	static class ViewHolder {
		ImageView iconView;
		ImageView yelpView;
		RelativeLayout yelpLayout;

		ImageView removeBtn;

		ImageView launchImg;
		ImageView updatesImg;
		ImageView showMapImg;

		SeekBar seekBar;
	}

	/**
	 * While true, each row shows its remove button, open clicks are ignored, and getView draws
	 * every row closed.
	 */
	private boolean mEditMode = false;
	/**
	 * Set by updateList so that onResume builds the list only once; later rebuilds come from the
	 * broadcast receiver.
	 */
	private boolean mListUpdated = false;

	@Override
	protected void onMenuChange(boolean isActive) {
		// Do nothing here
	}

	/**
	 * Builds an intent for MembershipTabActivity from a site object, turning string fields into
	 * extras. The icon resource is found by reflection on the R.drawable field named "big_icon_"
	 * plus SiteCategory (for example category 3 gives big_icon_3), and big_icon_10 is kept when no
	 * such field exists.
	 */
	public static Intent activityIntentWithExtras(JSONObject site) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();

		int icon = R.drawable.big_icon_10;
		try {
			try {
				icon = R.drawable.class.getField(
						"big_icon_"
								+ site.get("SiteCategory")).getInt(null);
			} catch (NoSuchFieldException e) {
				// no icon for current site category
			}

			String name = site.getString("SiteName");
			// get returns an Object, so only a JSON string "1" counts; a numeric 1 is an Integer
			// and does not equal the string.
			boolean hasPunchCard = site.get("hasPunchCard").equals("1");

			intent.setClassName("com.torvonor.littlecaesars", "com.torvonor.littlecaesars.MembershipTabActivity");

			extras.putString("SiteID", site.getString("SiteID"));
			extras.putString("SpotName", name);

			extras.putString("SpotLong", site.getString("Longitude"));
			extras.putString("SpotLat", site.getString("Latitude"));
			extras.putString("FacebookLikeString",
					site.getString("FacebookLikeString"));
			extras.putString("checkInType", site.getString("checkInType"));
			extras.putString("SpotPhone", site.getString("SitePhone"));
			extras.putString("JoinedOn", site.getString("JoinedOn"));
			extras.putString("EnableNotifications",
					site.getString("EnableNotifications"));
			extras.putString("VisitCount", site.getString("VisitCount"));
			extras.putString("CardID", site.getString("CardID"));
			extras.putString("PunchCardCustomImageName",
					site.getString("PunchCardCustomImageName"));

			extras.putInt("CategoryImage", icon);

			extras.putBoolean("hasPunchCard", hasPunchCard);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		intent.putExtras(extras);
		return intent;
	}

	/**
	 * Rebuilds myData and a new adapter from appState.memberships on every call, and closes the
	 * small loading dialog shown in onCreate.
	 */
	private void updateList() {
		mListUpdated = true;
		stopSmallLoadingDialog();
		// Local copy that shadows the field; both come from the same application context.
		final TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplicationContext();
		Location myLoc = appState.locListener.getLocation();
		final View emptyLayout = findViewById(R.id.emptyMemsLayout);
		if (appState.memberships!= null && !appState.memberships.isEmpty()) {

			emptyLayout.setVisibility(View.GONE);

			myData = new ArrayList();

			// Each membership becomes one map. Any JSON or parse error skips only that site,
			// because it is caught inside the loop.
			for (JSONObject site : appState.memberships.values()) {
				try {
					Map<String, Object> siteToAdd = new HashMap<String, Object>();
					int icon = R.drawable.big_icon_10;
					try {
						// The row icon is found by reflection on R.drawable, as in
						// activityIntentWithExtras, but keyed by "Icon" and not "SiteCategory".
						icon = R.drawable.class.getField(
								"big_icon_"
										+ site.get("Icon")).getInt(null);
					} catch (NoSuchFieldException e) {
						// no icon for current site category
					}

					String name = site.getString("BusinessName");
					UtilFunctions.logIfDebug("TorvoNor", "Site Name: " + name
									+ " category: " + site.get("Icon"));

					// getting the closest branch

					final JSONArray branches = site.getJSONArray("Branches");
					// getJSONObject(0) throws when Branches is empty, which skips the site. The
					// first branch is kept when there is no location; otherwise the loop picks the
					// nearest. For example, branches at 500 m and 200 m give the second one.
					JSONObject mainBranch = branches.getJSONObject(0);
					long minDist = Long.MAX_VALUE;
					if (myLoc != null) {
						int br = 0;
						while (branches.length() > br) {
							JSONObject curBranch = branches.getJSONObject(br);
							// optString gives an empty string for a missing coordinate, and
							// parseDouble then throws, so the whole site is skipped.
							long dist = LocationPollerService
									.distanceInMeters(myLoc.getLatitude(),
											myLoc.getLongitude(), Double
													.parseDouble(curBranch
															.optString("Latitude")),
											Double.parseDouble(curBranch
													.optString("Longitude")));
							if (dist < minDist) {
								mainBranch = curBranch;
								minDist = dist;
							}
							br++;
						}
					}

					String website;
					String phone;
					String reviewCount = "0";
					int yelpRate = 0;

					try {
						// A YelpRate of "4.5" looks up the field yelp45; any failure leaves
						// yelpRate at 0.
						yelpRate = R.drawable.class.getField(
								"yelp"
										+ mainBranch.getString("YelpRate")
												.replace(".", ""))
								.getInt(null);
					} catch (Exception e) {

					}

					// Stats, BusinessURL, BranchPhone and YelpReviewCount must be present: a
					// missing key throws and skips the site, while a JSON null becomes an empty
					// string.
					JSONObject stats = site.getJSONObject("Stats");

					website = site.get("BusinessURL").equals(JSONObject.NULL) ? ""
							: site.getString("BusinessURL");

					phone = mainBranch.get("BranchPhone").equals(JSONObject.NULL) ? ""
							: mainBranch.getString("BranchPhone");

					reviewCount = mainBranch.get("YelpReviewCount").equals(
							JSONObject.NULL) ? ""
							: mainBranch.getString("YelpReviewCount");

					// SimpleAdapter binds spotName and spotIcon to views; the row listeners in
					// getView read branchInfo and memInfo.
					siteToAdd.put("spotName", name);
					siteToAdd.put("spotIcon", icon);
					siteToAdd.put("branchInfo", new BranchInfo(site, mainBranch));
					siteToAdd.put("memInfo", new MembershipInfo(site));

					myData.add(siteToAdd);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// adding a dummy element - an invisible empty item at the end of
			// the list
			myData.add(new HashMap<String, Object>());

			// The from/to arrays bind only the icon and name; getView does everything else by
			// hand.
			mAdapter = new SimpleAdapter(getBaseContext(), myData,
					R.layout.my_clubs_list_item, new String[] { "spotIcon",
							"spotName" }, new int[] { R.id.SpotIcon,
							R.id.SpotName }) {

				// Rows cannot be selected through the list itself, so all interaction goes through
				// the listeners on the child views.
				@Override
				public boolean isEnabled(int position) {
					return false;
				}

				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					UtilFunctions.logIfDebug("MembershipsList",
									"getView was called for position "
											+ position + " mEditMode = "
											+ mEditMode);

					if (convertView == null) {
						UtilFunctions.logIfDebug("MembershipsList",
										"convertView is null!");
					}

					final TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplicationContext();

					View v = convertView;

					// A new holder is made each call but is replaced by the stored tag when a view
					// is recycled.
					ViewHolder holder = new ViewHolder();

					if (v == null) {
						LayoutInflater vi = getLayoutInflater();
						// inflate list item view and remember pointers to
						// loaded views
						v = vi.inflate(R.layout.my_clubs_list_item, parent,
								false);
						holder.iconView = (ImageView) v
								.findViewById(R.id.SpotIcon);
						holder.yelpView = (ImageView) v
								.findViewById(R.id.yelpIm);
						holder.yelpLayout = (RelativeLayout) v
								.findViewById(R.id.yelpLayout);
						holder.removeBtn = (ImageView) v
								.findViewById(R.id.removeBtn);
						holder.launchImg = (ImageView) v
								.findViewById(R.id.launch_button);
						holder.updatesImg = (ImageView) v
								.findViewById(R.id.updates_button);
						holder.showMapImg = (ImageView) v
								.findViewById(R.id.map_button);
						holder.seekBar = (SeekBar) v
								.findViewById(R.id.updatesSeek);
						v.setTag(holder);
					} else {
						holder = (ViewHolder) v.getTag();
					}

					// SimpleAdapter reuses the view it is given, so resultView is v with the icon
					// and name bound, and holder still matches it.
					final View resultView = super.getView(position, v, parent);

					final int pos = position;

					@SuppressWarnings("unchecked")
					final Map<String, Object> siteItem = (Map<String, Object>) this
							.getItem(position);

					// The empty map is the trailing dummy row: it is hidden, but it still takes
					// DUMMY_HEIGHT_DIP of space at the bottom of the list.
					if (siteItem.isEmpty()) {
						resultView.setVisibility(View.INVISIBLE);
						resultView.getLayoutParams().height = (int) (DUMMY_HEIGHT_DIP * metrics.density);
					}

					else {
						resultView.setVisibility(View.VISIBLE);
						resultView.getLayoutParams().height = (int) (ITEM_HEIGHT_DIP * metrics.density);

						final MembershipInfo memInfo = (MembershipInfo) siteItem
								.get("memInfo");

						final String siteID = memInfo.getBusinessID();

						// setting the opening club details animation
						String yelpURL;

						// The placeholder is set first so a recycled row does not show the
						// previous club's Yelp image while the loader fetches the new one.
						holder.yelpView.setImageBitmap(yelpPlaceHolder);

						yelpURL = appState.yelpURLs.get(siteID);
						mImageLoader.DisplayImage(yelpURL, holder.yelpView);

						// A colored category icon is shown first, and the loader then puts the
						// business logo over it.
						holder.iconView.setImageDrawable(UtilFunctions.getColoredIcon(memInfo
								.getMainBranch(), getBaseContext()));

						mImageLoader.DisplayImage(memInfo.getSmallLogoUrl(),
								holder.iconView);

						final RelativeLayout yelpLayout = holder.yelpLayout;

						LayoutParams lp = yelpLayout.getLayoutParams();

						// Open state comes from curOpenPos and mEditMode, not from the recycled
						// view's own height, since that view may last have shown another position.
						if (!mEditMode && clubIsOpen && curOpenPos == position) {
							UtilFunctions.logIfDebug("MembershipsList",
											"getView was called for open position "
													+ position);
							UtilFunctions
									.logIfDebug("MembershipsList",
											"layout height = " + lp.height);
							lp.height = yelp_height_open;
							curOpenView = resultView;
							// The arrow of the open row is shown turned, as its open animation leaves it.
							RotateAnimation turned = new RotateAnimation(180, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							turned.setFillAfter(true);
							yelpLayout.findViewById(R.id.openClub).startAnimation(turned);
						} else {
							lp.height = yelp_height_closed;
							yelpLayout.findViewById(R.id.openClub).clearAnimation();
						}

						setViewEditMode(resultView, mEditMode);

						// Listeners are set again on every bind because recycled views would
						// otherwise keep closures over an old pos and memInfo.
						holder.removeBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showRemoveDialog(resultView, pos, memInfo);
							}
						});

						// Each run shrinks the strip by the elapsed time times animationSpeed. For
						// example, at density 2 the height starts at 262 px; with a speed of 0.488
						// px/ms, a 30 ms gap gives a 14 px step. Once the next step would reach
						// 140 px or go below it, the height snaps to 140 and the rerun stops.
						final Runnable openAnimStep = new Runnable() {

							@Override
							public void run() {
								long timeNow = System.currentTimeMillis();
								long timePassed = timeNow - openAnimTS;
								openAnimTS = timeNow;
								int delta = (int) (timePassed * animationSpeed);
								if (lp.height - delta > yelp_height_open) {
									lp.height -= delta;
									// setting animation to re-run until the
									// desired height is achieved
									mHandler.postDelayed(this, ANIMATION_STEP);
								} else {
									lp.height = yelp_height_open;
									// clearing the in-progress flag after
									// 500 msec
									mHandler.postDelayed(new Runnable() {

										@Override
										public void run() {
											openInPrgrs = false;
										}
									}, 500);
								}
								yelpLayout.requestLayout();
							}

						};

						// Attached to yelpLayout, so v here is that layout and its height shows
						// the row's state.
						android.view.View.OnClickListener openListener = new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// in edit mode, or while a row is opening, nothing happens
								if (!mEditMode && !openInPrgrs) {
									ImageView img = (ImageView) v
											.findViewById(R.id.openClub);
									// Only a strip at exactly the open height counts as open; a
									// strip still closing is treated as closed and starts opening
									// again.
									boolean isOpen = v.getLayoutParams().height == yelp_height_open ? true
											: false;

									if (isOpen) {

										closeDetails(v);
										clubIsOpen = false;

									}

									else {
										UtilFunctions.logIfDebug("MembershipsList",
														"clubIsOpen = "
																+ clubIsOpen
																+ " curOpenPos = "
																+ curOpenPos);
										// closeDetails() only finds rows that are on screen. If
										// the open row has scrolled away, nothing animates, and
										// getView later draws it closed because curOpenPos moves.
										if (clubIsOpen) { // close the open one
															// before opening a
															// new one
											closeDetails();
										}

										clubIsOpen = true;
										curOpenPos = pos;
										UtilFunctions.logIfDebug("MembershipsList",
														"Current open position: "
																+ pos);
										curOpenView = v;
										openInPrgrs = true;
										openAnimTS = System
												.currentTimeMillis();
										mHandler.post(openAnimStep);

										// The arrow turns 0 to 180 degrees over
										// ANIMATION_DURATION, and fillAfter keeps it turned after
										// the animation ends.
										RotateAnimation rotateAnimation = new RotateAnimation(
												0, 180,
												Animation.RELATIVE_TO_SELF,
												0.5f,
												Animation.RELATIVE_TO_SELF,
												0.5f);
										rotateAnimation
												.setInterpolator(new LinearInterpolator());
										rotateAnimation
												.setDuration(ANIMATION_DURATION);
										rotateAnimation.setFillAfter(true);
										img.startAnimation(rotateAnimation);
									}
								}

							}

						};

						yelpLayout.setOnClickListener(openListener);

						// in-store button action
						UtilFunctions.buttonEffect(holder.launchImg,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										CrittercismHelper.leaveBreadcrumb("membershipList_startInstore");
										TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplicationContext();
										appState.startInStore(
												(BranchInfo) siteItem
														.get("branchInfo"),
												MembershipsListActivity.this);
									}
								});

						// map button click action
						UtilFunctions.buttonEffect(holder.showMapImg,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										CrittercismHelper.leaveBreadcrumb("membershipList_showMap");
										Intent intent = new Intent(
												getBaseContext(),
												ShowMapActivity.class);
										intent
												.putExtra(
														"com.torvonor.littlecaesars.mapBranchInfo",
														(BranchInfo) siteItem
																.get("branchInfo"));
										intent.putExtra("firstTime", false);
										startActivity(intent);
									}
								});

						// notifications level slider click action
						UtilFunctions.buttonEffect(holder.updatesImg,
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Slides the flipper to its next child: the new child
										// comes in from the right and the old one leaves to the
										// left.
										TranslateAnimation anim1 = new TranslateAnimation(
												Animation.RELATIVE_TO_SELF,
												1.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f);
										TranslateAnimation anim2 = new TranslateAnimation(
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												-1.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f,
												Animation.RELATIVE_TO_SELF,
												0.0f);

										anim1.setDuration(300);
										anim2.setDuration(300);

										ViewFlipper flipper = (ViewFlipper) resultView
												.findViewById(R.id.isMemberFlipper);

										flipper.setInAnimation(anim1);
										flipper.setOutAnimation(anim2);

										flipper.showNext();

										// The back arrow's listener is set each time this button
										// is pressed, and it plays the reverse slide with
										// showPrevious.
										resultView
												.findViewById(
														R.id.updates_less_arrow)
												.setOnClickListener(
														new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																TranslateAnimation anim3 = new TranslateAnimation(
																		Animation.RELATIVE_TO_SELF,
																		-1.0f,
																		Animation.RELATIVE_TO_SELF,
																		0.0f,
																		Animation.RELATIVE_TO_SELF,
																		0.0f,
																		Animation.RELATIVE_TO_SELF,
																		0.0f);
																TranslateAnimation anim4 = new TranslateAnimation(
																		Animation.RELATIVE_TO_SELF,
																		0.0f,
																		Animation.RELATIVE_TO_SELF,
																		1.0f,
																		Animation.RELATIVE_TO_SELF,
																		0.0f,
																		Animation.RELATIVE_TO_SELF,
																		0.0f);

																anim3
																		.setDuration(300);
																anim4
																		.setDuration(300);

																ViewFlipper flipper = (ViewFlipper) resultView
																		.findViewById(R.id.isMemberFlipper);

																flipper
																		.setInAnimation(anim3);
																flipper
																		.setOutAnimation(anim4);

																flipper
																		.showPrevious();
															}
														});
									}
								});

						// level slider code
						holder.seekBar
								.setOnSeekBarChangeListener(new UpdatesListener(
										resultView, siteID, memInfo
												.getUpdateLevel(), appState.Session,
										new UpdatesListener.OnLevelChangeListener() {
											public void onLevelChange(int newLevel) {
												UtilFunctions.logIfDebug("MembershipsList",
														"setting notification level siteID  = "
																+ siteID);
												memInfo
														.setUpdateLevel(
																newLevel,
																getApplicationContext());
												for (BranchInfo site : appState.allSites) {
													UtilFunctions.logIfDebug("MembershipsList",
																	"checking site: "
																			+ site
																					.getBusinessID());
													if (site
															.getBusinessID()
															.equals(siteID)) {
														UtilFunctions.logIfDebug("MembershipsList",
																		"found site!!!");
														site
																.setNotificationLevel(
																		newLevel,
																		getApplicationContext());
													}
												}
											}
										}));

						((ViewGroup) resultView)
								.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					}
					return resultView;
				}
			};

			mListView.setAdapter(mAdapter);

		} else {
			// Reached when memberships are null or empty: the empty layout is shown instead, with
			// a button that opens the nearby screen.
			emptyLayout.setVisibility(View.VISIBLE);
			View nearbyBtn = findViewById(R.id.nearbyBtn);
			nearbyBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startNearby();					
				}
			});		
		}

	}

	/**
	 * Closes whichever visible row has its strip at the open height. If more than one matches, the
	 * last child checked wins. Nothing happens unless clubIsOpen is set, and clubIsOpen itself is
	 * left for callers to change.
	 */
	private void closeDetails() {

		View openView = null;

		for (int i = 0; i < mListView.getChildCount(); i++) {
			View listItem = mListView.getChildAt(i);			
			final RelativeLayout yelpLayout = (RelativeLayout) listItem.findViewById(R.id.yelpLayout);
			LayoutParams lp = yelpLayout.getLayoutParams();
			if (lp.height == yelp_height_open) {
				openView = yelpLayout;
			}
		}
		if (clubIsOpen && openView != null) {
			closeDetails(openView);
		}
	}

	/**
	 * Grows the given strip by elapsed time times animationSpeed, reposting every ANIMATION_STEP
	 * until the next step would reach the closed height, then snaps to it; at the same time the
	 * arrow turns back from 180 to 0 degrees.
	 */
	private void closeDetails(final View clubView) {
		UtilFunctions.logIfDebug("MembershipsList", "Close started!!! animationSpeed = " + animationSpeed);

		closeAnimTS = System.currentTimeMillis();

		final Runnable closeAnimStep = new Runnable() {
			@Override
			public void run() {

				long timeNow = System.currentTimeMillis();
				long timePassed = timeNow - closeAnimTS;
				closeAnimTS = timeNow;
				int delta = (int) (timePassed * animationSpeed);

				ViewGroup.LayoutParams lp = clubView.getLayoutParams();
				if (lp.height + delta < yelp_height_closed) {
					lp.height += delta;
					mHandler.postDelayed(this, ANIMATION_STEP);
					UtilFunctions.logIfDebug("MembershipsList", "Close animation step!  delta = " + delta);
				} else {
					lp.height = yelp_height_closed;
					UtilFunctions.logIfDebug("MembershipsList", "Close finished!!!");
				}
				clubView.requestLayout();
			}
		};

		// initiate first animation
		mHandler.post(closeAnimStep);

		ImageView img = (ImageView) clubView.findViewById(R.id.openClub);

		RotateAnimation rotateAnimation = new RotateAnimation(180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(ANIMATION_DURATION);

		rotateAnimation.setFillAfter(true);
		img.startAnimation(rotateAnimation);

	}

	/**
	 * Only the positive button removes the club; either button closes the dialog.
	 */
	private void showRemoveDialog(final View itemView, final int pos,
			final MembershipInfo memInfo) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					removeClub(itemView, pos, memInfo);
					break;

				default:
					break;
				}
				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(memInfo.getBusinessName());
		builder.setMessage("Are you sure you want to leave this club?")
				.setPositiveButton("Leave Club", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener).show();
	}

	/**
	 * Slides the row's inner layout left over 500 ms and calls leaveBrand right away, without
	 * waiting for the slide; the row is taken out of the list only when the animation ends.
	 */
	private void removeClub(final View itemView, final int pos,
			final MembershipInfo memInfo) {
		TranslateAnimation anim2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		anim2.setDuration(500);

		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// myData is a raw List and pos is an int, so this removes by index; pos is the
				// position captured when the row was last bound, and notifyDataSetChanged rebinds
				// the later rows with their new positions.
				myData.remove(pos);
				mAdapter.notifyDataSetChanged();
			}
		});

		itemView.findViewById(R.id.innerLayout).startAnimation(anim2);

		final TorvoNorApplicationClass appState = (TorvoNorApplicationClass) getApplicationContext();

		// Leaves using the membership's main branch ID.
		appState.leaveBrand(memInfo.getMainBranch().getBranchID());

	}

	/**
	 * Turning edit mode off also clears any animation still on the inner layout, such as the slide
	 * from removeClub.
	 */
	private void setViewEditMode(View itemView, boolean editOn) {
		if (editOn) {
			ImageView removeBtn = (ImageView) itemView.findViewById(R.id.removeBtn);
			removeBtn.setVisibility(View.VISIBLE);
		} else {
			itemView.findViewById(R.id.removeBtn).setVisibility(View.GONE);
			itemView.findViewById(R.id.innerLayout).clearAnimation();
		}
	}

	/**
	 * Closes the open row first and clears clubIsOpen so no row stays open in edit mode. Visible
	 * rows are updated directly, while rows bound later read mEditMode in getView. The edit button
	 * then becomes "Done", which calls stopEdit.
	 */
	private void startEdit() {
		closeDetails();
		clubIsOpen = false;
		mEditMode = true;
		setTopRightBtnImage(R.drawable.header_done_selector);
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View itemView = mListView.getChildAt(i);
			setViewEditMode(itemView, true);
		}
		showEditBtn("Done", new OnClickListener() {

			@Override
			public void onClick(View v) {				
				stopEdit();				
			}
		});
	}

	/**
	 * Does for the visible rows what setViewEditMode(false) does, then makes the button "Edit"
	 * again with the same action as in onCreate.
	 */
	private void stopEdit() {

		for (int i = 0; i < mListView.getChildCount(); i++) {
			View itemView = mListView.getChildAt(i);
			itemView.findViewById(R.id.removeBtn).setVisibility(View.GONE);
			itemView.findViewById(R.id.innerLayout).clearAnimation();
		}

		mEditMode = false;
		showEditBtn("Edit", new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrittercismHelper.leaveBreadcrumb("membershipList_editBtn_pressed");
				startEdit();
			}
		});
	}

	@Override
	protected void onResume() {
		UtilFunctions.logIfDebug("MembershipsList", "This is onResume!");
		super.onResume();
		if (appState.membershipsIsValid) {
			// With valid but null memberships a toast is shown, and updateList then shows the
			// empty layout.
			if (appState.memberships == null) {
				try {
					Toast.makeText(getBaseContext(), "You are not a member of any club.", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Until memberships are valid, a loading dialog is shown and they are asked for. The
			// list is then built when a valid membershipsUpdate broadcast arrives.
			if (!mListUpdated) {
				updateList(); // if membershipIsValid is true, and
								// mListUpdated is false, it means
								// that updateList() wasn't called yet
			}
		} else {
			showLoadingDialog("Loading Memberships...", 10000);
			new GetMembershipsThread(appState).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to FacebookHelper so its login flow can finish.
		FacebookHelper.authCallBack(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; leaving it out would leak the receiver
		// after the activity is gone.
		unregisterReceiver(mReceiver);
		if(mImageLoader != null){
			mImageLoader.clearCache();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		CrittercismHelper.leaveBreadcrumb("membershipList_onCreate");

		setActLayout(R.layout.my_cards_list);

		setTopBarTitle("My clubs");

		// Stays up until updateList calls stopSmallLoadingDialog.
		showSmallLoadingDialog();

		// Must be set before the receiver is registered and before onResume, since both read
		// appState.membershipsIsValid.
		appState = (TorvoNorApplicationClass) getApplicationContext();
		mImageLoader = appState.getImageLoader();

		// The screen density is needed first, because every pixel height below is a DIP constant
		// times metrics.density.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		yelpPlaceHolder = BitmapFactory.decodeResource(getResources(),
				R.drawable.myclubs_yelp_placeholder);

		// converting the heights from dip to pixels, depending on the
		// device's density
		yelp_height_closed = (int) (YELP_HEIGHT_CLOSED_DIP * metrics.density);
		// At density 1.5, closed is (int) 196.5 = 196 px and open is 105 px.
		yelp_height_open = (int) (YELP_HEIGHT_OPEN_DIP * metrics.density);

		float animFraction = 0.12f;
		animationDelta = (int) ((yelp_height_closed - yelp_height_open)
				* animFraction + 0.5f);
		// Float division of the height span by 250 ms; at density 1.5 that is 91 / 250, about
		// 0.364 px per millisecond.
		animationSpeed = ((float) (yelp_height_closed - yelp_height_open) / (float) ANIMATION_DURATION);

		UtilFunctions.logIfDebug("MembershipsList", "onCreate! yelp_height_closed = "
				+ yelp_height_closed);
		UtilFunctions.logIfDebug("MembershipsList",
				"onCreate! yelp_height_open = " + yelp_height_open);

		mListView = (ListView) findViewById(android.R.id.list);

		// update the list when the memberships update action is sent;
		// the receiver is unregistered in onDestroy
		registerReceiver(mReceiver, new IntentFilter("com.torvonor.littlecaesars.membershipsUpdate"));

		// A transparent cache hint, with no divider, so the list background drawable shows behind
		// the rows.
		mListView.setCacheColorHint(0x00000000);
		mListView.setDivider(null);
		mListView.setBackgroundResource(R.drawable.bg_nearby_list);

		showEditBtn("Edit", new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrittercismHelper.leaveBreadcrumb("membershipList_editBtn_pressed");
				startEdit();
			}
		});
		
		setMapBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrittercismHelper.leaveBreadcrumb("membershipList_mapBtn_pressed");
				Intent intent = new Intent(getBaseContext(),
						ShowMapActivity.class);
				intent.putExtra("firstTime", false);
				startActivity(intent);
			}
		});
		
	}

}

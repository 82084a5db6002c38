/*
 * Shows a branch's photo gallery as a grid of rounded thumbnails and opens a full viewer when one
 * is tapped. onCreate fetches the photo list on a background thread into parallel lists in server
 * order. A handler message then installs the adapter and starts ten download threads, each taking
 * every tenth thumbnail. Finished thumbnails, together with their metadata, are appended to a
 * second set of lists in arrival order, so grid positions follow download order rather than server
 * order. Handler messages received while paused are stored and replayed in onResume, and the
 * grid's item count changes only on the UI thread through mShownCount.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryActivity extends InStoreTopBarActivity {
	private final static int MESSAGE_SET_ADAPTER = 1;
	private final static int MESSAGE_UPDATE_ADAPTER = 2;
	private final static int MESSAGE_NO_PICS = 3;
	private ArrayList<String> mImageIds = new ArrayList<String>(); // Image Id
																	// received
																	// from the
																	// server
	private ArrayList<String> mThumbPaths = new ArrayList<String>(); // Image
																		// URL
																		// for
																		// thumbnail
																		// received
																		// from
																		// the
																		// server
	private ArrayList<String> mImagePaths = new ArrayList<String>(); // Image
																		// URL
																		// for
																		// regular
																		// picture
																		// received
																		// from
																		// the
																		// server
	private ArrayList<String> mImageDates = new ArrayList<String>();
	/**
	 * Together with mImageDates, these lists are filled in server order, so index i in each one
	 * describes the same photo as mThumbPaths at i.
	 */
	private ArrayList<String> mImageDescs = new ArrayList<String>();
	private ArrayList<String> mUserNames = new ArrayList<String>();
	private ArrayList<String> mProfilePics = new ArrayList<String>();
	/**
	 * The mReOrdered lists grow in the order thumbnails finish downloading, matching mImages, so a
	 * grid position indexes them directly.
	 */
	private ArrayList<String> mReOrderedPaths = new ArrayList<String>();
	private ArrayList<String> mReOrderedDates = new ArrayList<String>();
	private ArrayList<String> mReOrderedDescs = new ArrayList<String>();
	private ArrayList<String> mReOrderedNames = new ArrayList<String>();
	private ArrayList<String> mReOrderedProfilePics = new ArrayList<String>();
	private Map<String, String> param = new HashMap<String, String>();
	/**
	 * Its monitor also guards the mReOrdered lists, keeping every append of one photo atomic.
	 */
	private ArrayList<Drawable> mImages = new ArrayList<Drawable>();
	/** mImages' size as the grid was last told, read and set on the UI thread. */
	private int mShownCount;
	private ImageAdapter mAdapter;
	private DisplayMetrics metrics;
	private GridView mGrid;
	/**
	 * Starts true, so messages that arrive before the first onResume wait for it.
	 */
	private boolean mIsPaused = true;
	/**
	 * Each message kind is kept at most once, because replaying a single update already refreshes
	 * the grid to the current list size.
	 */
	private ArrayList<Integer> mMissedMessages = new ArrayList<Integer>();
	private int mNumOfPics;
	private ImageView noPicsImage;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A message that arrives while paused is deferred to onResume.
			if (mIsPaused) {
				if (!mMissedMessages.contains(msg.what))
					mMissedMessages.add(msg.what);
			} else {
				if (msg.what == MESSAGE_NO_PICS) {
					stopLoadingDialog();
					findViewById(R.id.noPicsLayout).setVisibility(View.VISIBLE);
				} else if (msg.what == MESSAGE_SET_ADAPTER) {
					mAdapter = new ImageAdapter(getBaseContext());
					mGrid.setAdapter(mAdapter);
					// Each worker starts at its own index and strides by MAX_THREADS_NUM; with 25
					// photos, worker 3 downloads indexes 3, 13 and 23.
					for (int i = 0; i < MAX_THREADS_NUM; i++)
						(new GetPhotosThread(i)).start();

					mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {

							Intent showPicIntent = new Intent(
									getBaseContext(),
									ShowPictureActivity.class);
							showPicIntent.putExtra("branchInfo", getBranchInfo());
							// position is a grid index, so it addresses these reordered lists, not
							// the server-order ones.
							showPicIntent.putStringArrayListExtra("ImagePaths",
									mReOrderedPaths);
							showPicIntent.putStringArrayListExtra("ImageDates",
									mReOrderedDates);
							showPicIntent.putStringArrayListExtra("ImageDescs",
									mReOrderedDescs);
							showPicIntent.putStringArrayListExtra("UserNames",
									mReOrderedNames);
							showPicIntent.putStringArrayListExtra(
									"ProfilePics", mReOrderedProfilePics);
							showPicIntent.putExtra("ImageIdx", position);
							showPicIntent.putExtra(EXTRA_FIRST_TIME, false);
							startActivityForResult(showPicIntent,
									REQUEST_CODE_SHOW_PIC);

						}
					});

				}

				if (msg.what == MESSAGE_UPDATE_ADAPTER) {

					synchronized (mImages) {
						// Copying the size under the lock and then notifying means getCount
						// changes only together with notifyDataSetChanged, so the grid never
						// reports items it was not told about.
						mShownCount = mImages.size();
					}
					mAdapter.notifyDataSetChanged();
					// Every finished or failed download sends an update, so the first one to
					// arrive closes the loading dialog.
					stopLoadingDialog();
				}
			}
		}
	};

	private static final int THUMB_SIZE_DIP = 65;

	private int mThumbSize;

	/**
	 * Number of download threads, and also the stride each thread uses through mThumbPaths.
	 */
	private static final int MAX_THREADS_NUM = 10;

	private static final int REQUEST_CODE_SHOW_PIC = 123;

	@Override
	protected void onDestroy() {
		// Recycles each thumbnail bitmap under the same lock the download threads use, then
		// empties the list and resets the shown count so the adapter reports zero items.
		synchronized (mImages) {
			for (Drawable drawable : mImages) {
				BitmapDrawable bmDrawable = (BitmapDrawable) drawable;
				if (bmDrawable != null) {
					Bitmap bitmap = bmDrawable.getBitmap();
					if (bitmap != null) {
						bmDrawable.getBitmap().recycle();
					}
				}
			}
			mImages.clear();
			mShownCount = 0;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Fills an opaque rounded rectangle with 8 px radii on a transparent bitmap of the same size,
	 * then draws the source with SRC_IN so that only pixels inside the rectangle keep the image
	 * and the corners stay transparent. Returns null for null input.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// With SRC_IN only this color's alpha matters; its RGB values are replaced entirely by the
		// source pixels.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 8;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Uses the same masking as getRoundedCornerBitmap, but with a radius of half the width; a
	 * square bitmap, e.g. 100x100 with radius 50, comes out as a circle.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// Integer division happens before the float conversion, so a width of 101 gives a radius
		// of 50.
		final float roundPx = bitmap.getWidth() / 2;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SHOW_PIC) {
			// Any result other than RESULT_BACK_PRESSED, including a cancelled activity, closes the gallery too.
			if (resultCode != ShowPictureActivity.RESULT_BACK_PRESSED)
				finish();
		}
	}

	@Override
	protected void onPause() {
		// Set before anything else, so any message handled after this point is deferred instead of
		// touching a paused activity.
		mIsPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mIsPaused = false;
		super.onResume();
		// Replayed messages go back through the handler, which now sees mIsPaused as false.
		// Clearing after the loop is safe because sendEmptyMessage only queues, so handleMessage
		// cannot add to the list while it is being iterated.
		for (int what : mMissedMessages)
			mHandler.sendEmptyMessage(what);
		mMissedMessages.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TorvoNorApplicationClass app = (TorvoNorApplicationClass) getApplication();
		
		setContentView(R.layout.gallery);
		setTopBarTitle(getBranchInfo().getBranchName() + " Gallery");
		noPicsImage = (ImageView) findViewById(R.id.noPicsIm);
		noPicsImage.setImageDrawable(UtilFunctions.getColorFilledImage(
				R.drawable.instore_gallery_no_pictures_clip,
				R.drawable.instore_gallery_no_pictures_shadow,
				getBranchInfo().getColor1(), getBaseContext(), false));
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Converts 65 dp to pixels; for example, a density of 2.0 gives 130 px per thumbnail side.
		mThumbSize = (int) (THUMB_SIZE_DIP * metrics.density);

		mGrid = (GridView) findViewById(R.id.gridview);
		param.put("Session", app.Session);
		param.put("brid", getBranchInfo().getBranchID());
		showLoadingDialog("Loading pictures...", 10000L);
		// SimpleDateFormat is not thread-safe, but these two formatters are used only by the
		// single list thread below.
		final SimpleDateFormat dateFormatIn = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		final SimpleDateFormat dateFormatOut = new SimpleDateFormat(
				"MMM dd, yyyy");

		Thread getPhotosListThread = new Thread() {
			@Override
			public void run() {
				JSONObject currentResult = JSONHelper.callFunction(
						"brand/photos", param);
				try {
					// "0" means success. Any other value, a missing key, a null result or a
					// malformed photo entry or date ends in MESSAGE_NO_PICS instead.
					if (currentResult.get("ERR").equals("0")) {
						JSONArray pics = currentResult.getJSONArray("photos");
						mNumOfPics = pics.length();
						UtilFunctions
								.logIfDebug(
										"gallery",
										"got photo IDs from server number of photos: "
												+ pics.length());
						if (mNumOfPics == 0) {
							mHandler.sendEmptyMessage(MESSAGE_NO_PICS);
						} else	{
							for (int picIndex = 0; picIndex < pics.length(); picIndex++) {
								JSONObject picInfo = pics
										.getJSONObject(picIndex);
								String picID = picInfo.getString("photo_id");
								String picPath = picInfo.getString("image");
								String thumbPath = picInfo.getString("thumb");
								String profilePath = picInfo.getString(
										"profile_picture").replace(
										"torvonor_photos_qa",
										"torvonor_photos");
								UtilFunctions.logIfDebug("gallery",
										"profile pic path: " + profilePath);
								Date postedDate = dateFormatIn.parse(picInfo
										.getString("posted_on"));
								String dateStr = dateFormatOut.format(postedDate);
								String picDesc = picInfo
										.getString("description");
								String nameStr = picInfo.getString("user_name");

								// Each list gets one entry per photo in the same order, so the
								// lists stay aligned. They are complete before MESSAGE_SET_ADAPTER
								// is sent, and the download threads read them only after that.
								mImageIds.add(picID);
								mThumbPaths.add(thumbPath);
								mImagePaths.add(picPath);
								mImageDates.add(dateStr);
								mImageDescs.add(picDesc);
								mProfilePics.add(profilePath);
								mUserNames.add(nameStr);

							}
							mHandler.sendEmptyMessage(MESSAGE_SET_ADAPTER);
						}

					} else {
						mHandler.sendEmptyMessage(MESSAGE_NO_PICS);
						UtilFunctions.logIfDebug("gallery",
								"got error from server: ERR = "
										+ currentResult.get("ERR"));
						UtilFunctions.logIfDebug("gallery", "siteID = "
								+ param.get("SiteID"));
						UtilFunctions.logIfDebug("gallery", "month = "
								+ param.get("Month"));
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MESSAGE_NO_PICS);
					e.printStackTrace();
				}

			}
		};
		getPhotosListThread.start();

	}



	/**
	 * Reports mShownCount rather than the live list size, and builds a fresh column of thumbnail
	 * and shadow for every position, ignoring convertView.
	 */
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Context c) {
			mContext = c;

		}

		public int getCount() {
			return mShownCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams imlp = new LinearLayout.LayoutParams(mThumbSize, mThumbSize);
			imageView.setLayoutParams(imlp);
			// Safe while the list only grows, because position stays below mShownCount, which was
			// copied from an earlier size.
			imageView.setImageDrawable(mImages.get(position));
			imageView.setBackgroundResource(0);

			ImageView shadowView = new ImageView(mContext);
			shadowView.setImageResource(R.drawable.gallery_shadow);

			LinearLayout layoutView = new LinearLayout(mContext);
			layoutView.setOrientation(LinearLayout.VERTICAL);
			layoutView.setGravity(Gravity.CENTER_HORIZONTAL);
			layoutView.addView(imageView);
			layoutView.addView(shadowView);
			return layoutView;
		}

		private Context mContext;

		int mGalleryItemBackground;

	}

	private class GetPhotosThread extends Thread {
		private int startIndex;

		public GetPhotosThread(int index) {
			startIndex = index;
		}

		public void run() {

			// The size is re-read on each pass, but mThumbPaths no longer changes once the adapter
			// has been set.
			for (int i = startIndex; i < mThumbPaths.size(); i += MAX_THREADS_NUM) {
				String picURL = mThumbPaths.get(i);
				UtilFunctions.logIfDebug("gallery",
						"downloading picture number " + i + " pic URL: "
								+ picURL);
				final Bitmap picBitMap = UtilFunctions.loadImageFromURL(picURL,
						1, 0);

				// A failed download adds nothing, so the grid holds fewer items than mNumOfPics,
				// and later arrivals take the earlier positions.
				if (picBitMap != null) {
					final Bitmap roundedBitMap = getRoundedCornerBitmap(picBitMap);
					final Drawable picDrawable = new BitmapDrawable(
							getResources(), roundedBitMap);

					// One lock for all six lists, so a position means the same photo in each.
					synchronized (mImages) {
						mImages.add(picDrawable);
						mReOrderedPaths.add(mImagePaths.get(i));
						mReOrderedDates.add(mImageDates.get(i));
						mReOrderedDescs.add(mImageDescs.get(i));
						mReOrderedNames.add(mUserNames.get(i));
						mReOrderedProfilePics.add(mProfilePics.get(i));
					}
					UtilFunctions.logIfDebug("gallery",
							"got picture! number " + i + " pic URL: " + picURL);
				}	else
					UtilFunctions.logIfDebug("gallery",
							"picture is null! number " + i + " pic URL: " + picURL);

				// Sent for failures too, so the loading dialog still closes even if every download
				// fails.
				mHandler.sendEmptyMessage(MESSAGE_UPDATE_ADAPTER);
			}

		}
	}

}

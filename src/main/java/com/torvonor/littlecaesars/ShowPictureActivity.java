/*
 * Shows a swipeable gallery of pictures, starting at the intent's picture index. URLs, dates,
 * uploader names, descriptions and profile image URLs arrive as parallel string lists in the
 * launching intent. The pager adapter creates and registers one image view per page, and
 * getPicFromServer downloads a page's picture on a background thread and hands it to a UI-thread
 * handler. That handler fills the registered view and, on the first result, fetches the
 * neighbouring pages. A page change fades the details panel out, refills it and fades it back in,
 * and a touch on a picture fades in the navigation arrows.
 */
package com.torvonor.littlecaesars;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShowPictureActivity extends InStoreTopBarActivity {
	private static final int MESSAGE_CUR_PIC_READY = 0;
	private static final int MESSAGE_NEXT_PIC_READY = 1;
	private static final int MESSAGE_PREV_PIC_READY = 2;
	private static final int LOADING_DIALOG_SIZE_DIP = 150;
	private static final int IMAGE_PADDING = 15;
	private static final long ANIMATION_DURATION = 300;
	/**
	 * Length in milliseconds of the details-panel fades and of both arrow fades.
	 */
	private static final long FADE_DURATION = 200;

	/**
	 * Result code set when the back key closes this screen, so the caller can tell this exit
	 * apart.
	 */
	public static final int RESULT_BACK_PRESSED = 53543;

	/**
	 * Index of the shown page into every parallel list; set from the intent, then by
	 * onPageSelected.
	 */
	private int mCurrentIndex;
	/**
	 * Pager height less its vertical padding, passed to the image loader for every download; e.g.
	 * height 600 with padding 20 top and 30 bottom gives 550.
	 */
	private int mViewSize;

	private RelativeLayout mDetailsLayout;
	private TextView mDateView;
	private TextView mNameView;
	private TextView mDescView;

	private DisplayMetrics metrics = new DisplayMetrics();
	private ArrayList<Drawable> mThumbs;
	/**
	 * Live page views keyed by pager position: instantiateItem adds them and destroyItem removes
	 * them. The handler therefore skips results for destroyed pages, and the neighbour prefetch
	 * asks only for pages that exist.
	 */
	private Map<Integer, SpecialImageView> mPicviews = new HashMap<Integer, SpecialImageView>();
	private Dialog mProgressDialog;
	private ArrayList<String> mImagePaths;
	/**
	 * Rounded profile bitmaps by picture index, written only on the UI thread; a missing entry
	 * means the placeholder drawable is shown.
	 */
	private SparseArray<Bitmap> mProfilePics;
	private ArrayList<String> mProfilePaths;
	private ArrayList<String> mImageDescs;
	private ArrayList<String> mUserNames;
	private ArrayList<String> mImageDates;
	private ViewPager mPager;
	private Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);
	private Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);
	private Animation mArrowFadeIn = new AlphaAnimation(0.0f, 1.0f);
	private Animation mArrowFadeOut = new AlphaAnimation(1.0f, 0.0f);
	private ImageView mPrevArrow;
	private ImageView mNextArrow;
	private ImageView mProfileView;

	/**
	 * Set by the first handled picture result; before that only the current page downloads,
	 * afterwards every newly created page downloads at once.
	 */
	private boolean mPicIsShown = false;
	/**
	 * Starts as true, so results that arrive before the first onResume wait for it.
	 */
	private boolean mIsPaused = true;
	/**
	 * Message.obtain(msg) stores a copy because the handler recycles the original after
	 * handleMessage returns.
	 */
	private ArrayList<Message> mMissedMessages = new ArrayList<Message>();

	/**
	 * msg.what is the picture index and msg.obj its bitmap. Results that arrive while paused are
	 * kept and handled again in onResume.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	UtilFunctions.logIfDebug("gallery", "got picture number " + msg.what);
        	UtilFunctions.logIfDebug("gallery", "current index: " + mCurrentIndex);

        	if (mIsPaused) {
        		mMissedMessages.add(Message.obtain(msg));
        	} else {
	        	Bitmap picBitmap = (Bitmap) msg.obj;
	        	// A null view means the page was destroyed while its download ran, so the bitmap
	        	// is not shown.
	        	SpecialImageView picView = mPicviews.get(msg.what);

	        	if (picView != null) {
	        		picView.stopLoading();
	        		// Replaces the CENTER_INSIDE scaling that instantiateItem sets while loading.
	        		picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        		picView.setImageBitmap(picBitmap);
	        	}
	        	// The profile is set here as well, because its bitmap may be stored only after
	        	// setPicDetails has already shown the placeholder.
	        	if (msg.what == mCurrentIndex) {
	        		if (mProfilePics.get(mCurrentIndex) == null)
	        			mProfileView.setImageResource(R.drawable.instore_profile_no_profile_pic);
	        		else
	        			mProfileView.setImageBitmap(mProfilePics.get(mCurrentIndex));
	        	}

	        	// Pages the pager created before this first result were not fetched in
	        	// instantiateItem, so the existing neighbours are requested now.
	        	if (!mPicIsShown) {
	        		mPicIsShown = true;
	        		if (mPicviews.containsKey(mCurrentIndex + 1))
	        			getPicFromServer(mCurrentIndex + 1);
	        		if (mPicviews.containsKey(mCurrentIndex - 1))
	        			getPicFromServer(mCurrentIndex - 1);
	        	}
        	}
        }
      };

    /**
     * Whether each arrow is faded in or fading in; both are cleared when the arrow fade-out ends.
     */
    private boolean mNextIsShown = false;
    private boolean mPrevIsShown = false;

    /**
     * Passed into every page view, so a touch anywhere on a picture brings up the arrows.
     */
    private SpecialImageView.DownUpTouchListener mArrowListener = new SpecialImageView.DownUpTouchListener() {
		public void onUp() {
			// Ignore
		}

		public void onDown() {
			// The next arrow appears only if a later page exists; with 5 pictures that means
			// indexes 0 to 3.
			if (mCurrentIndex < (mImagePaths.size() - 1) && !mNextIsShown) {
				mNextIsShown = true;
				UtilFunctions.logIfDebug("gallery", "onDown!! starting animation");
				mNextArrow.startAnimation(mArrowFadeIn);
			}
			if (mCurrentIndex > 0 && !mPrevIsShown) {
				mPrevIsShown = true;
				mPrevArrow.startAnimation(mArrowFadeIn);
			}
			// The arrows hide 4000 ms after the last touch.
			mHandler.removeCallbacks(hideArrows);
			mHandler.postDelayed(hideArrows, 4000);
		}
	};

    /**
     * Fades out the arrows that are shown and clears the animation from the others.
     */
    private Runnable hideArrows = new Runnable() {
		public void run() {
			if (mNextIsShown)
				mNextArrow.startAnimation(mArrowFadeOut);
			else
				mNextArrow.clearAnimation();

			if (mPrevIsShown)
				mPrevArrow.startAnimation(mArrowFadeOut);
			else
				mPrevArrow.clearAnimation();
		}
	};

    /**
     * Downloads picture picIdx and its profile image off the UI thread. The profile bitmap is
     * stored on the UI thread, in a post queued before the message, so the handler can show it for
     * the current page. An empty profile URL stores nothing, which leaves the placeholder.
     */
    private void getPicFromServer(final int picIdx) {
	    Thread getPic = new Thread() {
	    	public void run() {
	    		String picURL = mImagePaths.get(picIdx);
	    		UtilFunctions.logIfDebug("gallery", "downloading picture... idx = " + picIdx + " url: " + picURL);
	    		Bitmap picBitmap = UtilFunctions.loadImageFromURL(
			    		picURL,
			    		1,
			    		mViewSize);

	    		//get image profile if available
	    		String profileURL = mProfilePaths.get(picIdx);
	    		if (!profileURL.equals("")) {
	    			UtilFunctions.logIfDebug("gallery", "downloading profile picture... idx = " + picIdx + " url: " + profileURL);
		    		final Bitmap profileBitmap = GalleryActivity.getRoundedCornerBitmap(UtilFunctions.loadImageFromURL(
				    		profileURL,
				    		1,
				    		mViewSize));
		    		mHandler.post(new Runnable() {
		    			public void run() {
		    				mProfilePics.put(picIdx, profileBitmap);
		    			}
		    		});
	    		}
	    		Message picMes = mHandler.obtainMessage(picIdx, picBitmap);
	    		mHandler.sendMessage(picMes);
	    		UtilFunctions.logIfDebug("gallery", "got " + " picture number " + picIdx);
	    	}
	    };
	    getPic.start();
    }

    @Override
	protected void onPause() {
		// Set before super so any result arriving from here on is queued.
		mIsPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mIsPaused = false;
		super.onResume();
		// Replayed only after the flag is cleared, so the handler shows these messages instead of
		// queuing them again.
		for (Message msg : mMissedMessages)
			mHandler.sendMessage(msg);
		mMissedMessages.clear();
	}

	@Override
    protected void onDestroy(){
        // Drawables under the content view are unbound before destruction so the view tree
        // releases its bitmaps.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        UtilFunctions.unbindDrawables(rootView);
        super.onDestroy();
        System.gc();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // The key event still goes on to super after the result is set and the activity finishes.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	setResult(RESULT_BACK_PRESSED);
	        finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}

    /**
     * Called when the details fade-out ends, so the text changes while the panel is invisible.
     */
    private void setPicDetails() {
        mDateView.setText(mImageDates.get(mCurrentIndex));
		mNameView.setText(mUserNames.get(mCurrentIndex));
		mDescView.setText(mImageDescs.get(mCurrentIndex));
		if (mProfilePics.get(mCurrentIndex) == null)
			mProfileView.setImageResource(R.drawable.instore_profile_no_profile_pic);
		else
			mProfileView.setImageBitmap(mProfilePics.get(mCurrentIndex));
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_picture_layout);
		setTopBarTitle(getBranchInfo().getBranchName());
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mFadeIn.setDuration(FADE_DURATION);
		mFadeOut.setDuration(FADE_DURATION);
		mArrowFadeIn.setDuration(FADE_DURATION);
		// Both arrows share this animation, so the flags decide which of them become visible when
		// it starts.
		mArrowFadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				UtilFunctions.logIfDebug("gallery", "mNextIsShown = " + mNextIsShown);
				UtilFunctions.logIfDebug("gallery", "mPrevIsShown = " + mPrevIsShown);
				if (mNextIsShown)
					mNextArrow.setVisibility(View.VISIBLE);
				if (mPrevIsShown)
					mPrevArrow.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {
				// Ignore
			}
			public void onAnimationEnd(Animation animation) {
				// Ignore
			}
		});

		mArrowFadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Ignore
			}
			public void onAnimationRepeat(Animation animation) {
				// Ignore
			}
			// Resetting the flags lets the next touch fade the arrows in again.
			public void onAnimationEnd(Animation animation) {
				UtilFunctions.logIfDebug("gallery", "mArrowFadeOut onAnimationEnd!");
				mNextArrow.setVisibility(View.INVISIBLE);
				mPrevArrow.setVisibility(View.INVISIBLE);
				mNextIsShown = false;
				mPrevIsShown = false;
			}
		});
		mArrowFadeOut.setDuration(FADE_DURATION);
		// Fill-after keeps each fade's final alpha once the animation ends.
		mArrowFadeIn.setFillAfter(true);
		mArrowFadeOut.setFillAfter(true);
		mFadeOut.setFillAfter(true);

		// Chains the page-change sequence: details fade out, new text, fade in.
		mFadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Ignore
			}

			public void onAnimationRepeat(Animation animation) {
				// Ignore
			}

			public void onAnimationEnd(Animation animation) {
				setPicDetails();
				mDetailsLayout.startAnimation(mFadeIn);
			}
		});

		// Every lookup uses one index into each list, so all five lists must be the same length
		// and cover the start index.
		mImagePaths = getIntent().getStringArrayListExtra("ImagePaths");
		mImageDates = getIntent().getStringArrayListExtra("ImageDates");
		mImageDescs = getIntent().getStringArrayListExtra("ImageDescs");
		mUserNames = getIntent().getStringArrayListExtra("UserNames");
		mProfilePaths = getIntent().getStringArrayListExtra("ProfilePics");
		mProfilePics = new SparseArray<Bitmap>();
		// With no index extra, the gallery opens at the first picture.
		mCurrentIndex = getIntent().getIntExtra("ImageIdx", 0);

		mNextArrow = (ImageView) findViewById(R.id.rightArrow);
		mPrevArrow = (ImageView) findViewById(R.id.leftArrow);
		mProfileView = (ImageView) findViewById(R.id.profilePic);

		mDetailsLayout = (RelativeLayout) findViewById(R.id.picDetailsLayout);
		mDateView = (TextView) findViewById(R.id.picDate);
		mNameView = (TextView) findViewById(R.id.picUploader);
		mDescView = (TextView) findViewById(R.id.picDesc);

		// The first page's text is set directly; its profile image is filled when its picture
		// result arrives.
		mDateView.setText(mImageDates.get(mCurrentIndex));
		mNameView.setText(mUserNames.get(mCurrentIndex));
		mDescView.setText(mImageDescs.get(mCurrentIndex));

		mPager = (ViewPager) findViewById(R.id.viewPager);
		mPager.setAdapter(new PicAdapter());
		// The start page is set before the listener is attached, so it does not start the fade-out
		// sequence.
		mPager.setCurrentItem(mCurrentIndex);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Ignore
			}

			public void onPageScrollStateChanged(int state) {
				// Ignore
			}

			public void onPageSelected(int position) {
				UtilFunctions.logIfDebug("gallery", "onPageSelected!");
				mCurrentIndex = position;
				mDetailsLayout.startAnimation(mFadeOut);
				// If the user swipes before any result has arrived, the new current page is
				// downloaded too.
				if (!mPicIsShown) {
					getPicFromServer(mCurrentIndex);
				}
			}
		});

		mNextArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentIndex < (mImagePaths.size() + 1))
					mPager.setCurrentItem(mCurrentIndex + 1, true);
			}
		});
		mPrevArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentIndex > 0)
					mPager.setCurrentItem(mCurrentIndex - 1, true);
			}
		});

		// Used by every later download, so downloads started before this line get the default size
		// of 0.
		mViewSize = mPager.getLayoutParams().height - mPager.getPaddingBottom() - mPager.getPaddingTop();
		UtilFunctions.logIfDebug("gallery", "view size: " + mViewSize);
	}

	/**
	 * Builds one page per image path and saves no state, so pages are rebuilt and downloaded again
	 * after recreation.
	 */
	private class PicAdapter extends PagerAdapter {
		public int getCount() {
			return mImagePaths.size();
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			UtilFunctions.logIfDebug("gallery", "destroyItem position: " + position);
			((ViewPager) view).removeView((View) object);
			mPicviews.remove(position);
			((SpecialImageView)object).recycle();
		}
		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View view, int position) {
			UtilFunctions.logIfDebug("gallery", "instantiateItem position: " + position);
			// The view is given its position and the arrow listener, so a touch on it fades in the
			// arrows.
			SpecialImageView myView = new SpecialImageView(
					getBaseContext(),
					mArrowListener,
					position);
			myView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			((ViewPager) view).addView(myView, lp);
			mPicviews.put(position, myView);
			// The loading indicator stays until the handler calls stopLoading with the bitmap.
			myView.startLoading();

			// Before the first result, only the current page is fetched here; its neighbours are
			// fetched by the handler.
			if (mPicIsShown || position == mCurrentIndex)
				getPicFromServer(position);
			return myView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, because instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}

/*
 * Represents a punch card reward: mSize punches are needed, and the inherited reached count says
 * how many are done. It builds a grid of visit cells and configures the locked view's bottom
 * button for QR scan, on-site or check-in. The grid adapter records the target, current use-it and
 * next use-it cell views, and doTargetAnimation animates exactly those, so setPunchCardToView must
 * run before a punch is animated. When a punch fills the card, the listener from
 * setOnCompletedListener is called. The activity from setAct is needed by the check-in paths.
 */
package com.torvonor.littlecaesars;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.JSONObject;

public class PunchCardInfo extends TokenInfo 
{
	
	private InStoreTopBarActivity mAct;
	private ViewFlipper mFlipper;
	private SparseArray<View> mVisitsViews = new SparseArray<View>();
	private GridView mContentGrid;
	private LayoutInflater mInflater;
	private ImageView mTargetView, mUseItView, mNextUseItView;
	private TextView mToGoTxtView;
	private int mOriginalReached, mSize;
	private Drawable mVisitBGOff, mTargetVisitDrawable;
	private static final long ANIM_DURATION = 500; 
	private PunchCardStampView mMenuTargetView;
	private Drawable mBGClip;
	private boolean mDidPunch = false;
	private OnCompletedListener mListener;
	private boolean mIsDefault = false;
	
	public PunchCardInfo(BranchInfo brInfo, Context con)
	{
		super(brInfo, con, "default");
		mIsDefault = true;
	}
	
	public PunchCardInfo(BranchInfo brInfo, JSONObject tokInfo, Context con) 
	{
		super(brInfo, tokInfo, con);
		mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try 
		{
			// The settings value is a string; if parsing or any later step throws, the trace is
			// printed and the remaining fields keep their defaults, with mSize left at 0 and an
			// empty grid.
			mSize = Integer.valueOf(getSettings().getString("size"));
			mOriginalReached = getReached();

			mDidPunch = brInfo.isAlreadyPunched();
			mVisitBGOff = con.getResources().getDrawable(R.drawable.punchcard_visit_bg_off);
			// The use-it marker image is tinted with the branch's first color and shared by every
			// cell.
			mTargetVisitDrawable = UtilFunctions.getColorFilledImage(R.drawable.instore_reward_useit_clip, brInfo.getColor1(), con);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void setDetailsToViews(RewardDetailsViews views, Context con)
	{
		super.setDetailsToViews(views, con);
		views.iconImage.setBackgroundResource(R.anim.punchcard_completed);
		final AnimationDrawable vDrawable = (AnimationDrawable)views.iconImage.getBackground();
		// Frames are added only when the loaded animation resource defines none. Frames 1 to 24
		// are looked up by name through reflection, and any missing one is logged and skipped.
		if(vDrawable.getNumberOfFrames() == 0)
		{
			for(int i = 1; i <= 24; i++)
			{
				try
				{
					int resID = R.drawable.class.getField("instore_punchcard_full_animation_" + i).getInt(null);
					Drawable curFrame = con.getResources().getDrawable(resID);
					// Each frame lasts 1000/23 ms, truncated to 43.
					vDrawable.addFrame(curFrame, (int)(1000 / (double)23));
				} 
				catch (Exception e) 
				{ 
					e.printStackTrace(); 
				}
			}
		}
		views.iconImage.postDelayed(new Runnable() 
		{	
			@Override
			public void run() 
			{
				vDrawable.start();
			}
		}, 500);
	}
	
	public void doTargetAnimation(boolean inMenu)
	{
		UtilFunctions.logIfDebug("instore", "PunchCardInfo doTargetAnimation! ");
		// The count is raised before any animation, so every callback below sees the new value.
		// The cached cell views were chosen with the old count. Example: with size 8 and reached
		// 3, the cell at index 3 gets the stamp and the marker on index 4 appears.
		incReached();
		
		// Grows from nothing about the view's center with a slight overshoot bounce; fillAfter
		// keeps the final scale once it ends.
		final Animation nextUseItAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		nextUseItAnim.setDuration(ANIM_DURATION);
		nextUseItAnim.setFillAfter(true);
		nextUseItAnim.setInterpolator(new OvershootInterpolator(1.0f));
		nextUseItAnim.setAnimationListener(new Animation.AnimationListener() 
		{	
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{	
				mDidPunch = true;
				Handler handler = new Handler();
				long delayMillis =  (getReached() == mSize) ? ANIM_DURATION : 0;
				handler.postDelayed(new Runnable() 
				{	
					@Override
					public void run() 
					{
						if(mToGoTxtView !=null)
							mToGoTxtView.setText(String.valueOf(getReached()) + "/" + String.valueOf(mSize));
						if(mContentGrid != null)
						{
							// The cached cells are dropped so getView rebuilds every cell from the
							// new count; otherwise the adapter would hand back the old cells.
							mVisitsViews.clear();
							mContentGrid.setAdapter(new VisitsAdapter());
						}
					}
				}, delayMillis);
			}
		});
		final Animation targetAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		targetAnim.setDuration(ANIM_DURATION);
		targetAnim.setFillAfter(true);
		targetAnim.setInterpolator(new OvershootInterpolator(1.0f));
		targetAnim.setAnimationListener(new Animation.AnimationListener() 
		{	
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// When this punch filled the card, the completion listener is told instead of
				// showing a next marker.
				if(getReached() == mSize)
					mListener.onCompleted();
				else
				{
					mNextUseItView.setVisibility(View.VISIBLE);
					mNextUseItView.startAnimation(nextUseItAnim);
				}
			}
		});
		// This is the first link of the chain: the current marker shrinks away, then the target
		// background grows, then the next marker grows.
		Animation curUseItAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		curUseItAnim.setDuration(ANIM_DURATION);
		curUseItAnim.setFillAfter(true);
		curUseItAnim.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				mTargetView.setVisibility(View.VISIBLE);
				mTargetView.startAnimation(targetAnim);
			}
		});
		mUseItView.startAnimation(curUseItAnim);
	}
	
	public interface OnCompletedListener
	{
		public void onCompleted();
	}
	
	/** Counts from the current reached count. Example: size 8, reached 3 gives 5. */
	@Override
	public int getVisitsLeft()
	{
		return mSize - getReached();
	}
	
	private void doCheckIn(final View rootView)
	{
		// Fades out the details layout and only then starts the check-in cog animation, which uses
		// mAct, so setAct must have been called.
		View detailsView = rootView.findViewById(R.id.tokenDetailsLayout);

		Animation detailsFadeOut = AnimationUtils.loadAnimation(detailsView.getContext(), R.anim.fade_out);
		detailsFadeOut.setFillAfter(true);
		detailsFadeOut.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				CheckInActivity.startCogAnim(getBranch(), false, getBranch().isAndroidActive(), rootView, mAct);
			}
		});
		detailsView.startAnimation(detailsFadeOut);
	}
	
	private void doScanQR(Context con)
	{
		// Requests a scan by broadcasting a fixed action rather than starting a scanner directly.
		Intent qrInIntent = new Intent("com.torvonor.littlecaesars.doScanQR");
		
		con.sendBroadcast(qrInIntent);
	}
	
	@Override
	public void setToViewsLocked(final TokenViews views)
	{
		super.setToViewsLocked(views);
		UtilFunctions.logIfDebug("instore", "PunchCardInfo setting to views! ");
		views.bottomBtn.setVisibility(View.VISIBLE);
		// A default card, built without token data, always offers check-in.
		if(mIsDefault)
		{
			views.bottomBtn.setText("Check In");
			views.pressIm.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					v.setVisibility(View.GONE);
					doCheckIn(views.rootView);
				}
			});
		}
		else
		{
			mMenuTargetView = (PunchCardStampView)views.rootView.findViewById(R.id.punchcardStamp);
			// The stamp view is set up with the branch color but stays hidden unless a branch
			// below shows it.
			mMenuTargetView.init(getBranch().getColor1(), 0, true, null);
			mToGoTxtView = views.pcTogoTxt;
			
			if(getBranch().getPunchMethod().equals("qr"))
			{
				views.bottomBtn.setText("Scan QR Code");
				views.pressIm.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						doScanQR(views.bottomBtn.getContext());
					}
				});
				// An earlier punch stays visible as the stamp.
				if(mDidPunch)
				{
					mMenuTargetView.setVisibility(View.VISIBLE);
				}
			}
			else if(getBranch().isOnSite())
			{
				// On site, the visit is already counted: the stamp is shown, the button is greyed
				// out, and no press listener is attached.
				mMenuTargetView.setVisibility(View.VISIBLE);
				views.bottomBtn.setText("Visit Rewarded");
				views.bottomBtn.setTextColor(Color.BLACK);
				views.bottomBtn.disableColor();
			}
			else
			{
				views.bottomBtn.setText("Check In");
				views.pressIm.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						v.setVisibility(View.GONE);
						doCheckIn(views.rootView);
					}
				});
			}
		}
	}
	public void setPunchCardToView(View v)
	{
		// Example: size 8 with the QR method reads "Complete 8 purchases and receive"; other
		// methods read "visits".
		String text = getBranch().getPunchMethod().equals("qr") ? " purchases " : " visits ";
		String numVisitsStr = "Complete " + mSize + text + "and receive";
		((TextView)v.findViewById(R.id.numVisitsTxt)).setText(numVisitsStr);
		((TextView)v.findViewById(R.id.cardRewardTxt)).setText(getReward());
		mFlipper = (ViewFlipper)v.findViewById(R.id.punchcardFlipper);
		mContentGrid = (GridView)v.findViewById(R.id.punchcardGrid);
		mContentGrid.setAdapter(new VisitsAdapter());
		v.scrollTo(0, 0);
	}
	/**
	 * Cells are cached by position in mVisitsViews and convertView is ignored, so each cell is
	 * inflated once until the cache is cleared.
	 */
	private class VisitsAdapter extends BaseAdapter
	{
		public int getCount() {	return mSize; }
		public Object getItem(int position) { return position; }
		public long getItemId(int position) { return position; }
		public boolean areAllItemsEnabled() { return false; }
		/**
		 * Disabled items keep the grid itself from handling item clicks; each cell takes presses
		 * through its own press view.
		 */
		public boolean isEnabled(int position) { return false; }
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UtilFunctions.logIfDebug("instore", "visits adapter getView. position = " + position + " size = " + mSize + " reached = " + getReached());
			View v = mVisitsViews.get(position);
			if(v == null)
			{
				View resultView = mInflater.inflate(R.layout.punchcard_visit, parent, false);
				final TextView idxView = ((TextView)resultView.findViewById(R.id.visitIdxTxt));
				ImageView bgView = ((ImageView)resultView.findViewById(R.id.visitBGIm));
				idxView.setText(String.valueOf(position + 1));
				ImageView useItView = (ImageView)resultView.findViewById(R.id.visitUseIt);
				useItView.setImageDrawable(mTargetVisitDrawable);
				// Example: size 8, reached 3. Indexes 0 to 2 are stamped with their numbers
				// hidden, 3 is the target with its marker shown, 4 holds the next marker, and 5 to
				// 7 show 6 to 8.
				if(getReached() >= position + 1)
				{
					bgView.setVisibility(View.VISIBLE);
					idxView.setTextColor(getBranch().getColor1());
					idxView.setVisibility(View.GONE);
				}
				else if(getReached() == position)
				{
					mTargetView = bgView;
					mUseItView = useItView;
					useItView.setVisibility(View.VISIBLE);
					idxView.setVisibility(View.INVISIBLE);
				}
				else if(getReached() == position - 1)
					mNextUseItView = useItView;
				// A press on any cell scans on QR branches and otherwise checks in through mAct.
				resultView.findViewById(R.id.visitPressIm).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if(getBranch().getPunchMethod().equals("qr"))
							doScanQR(v.getContext());
						else
							mAct.doCheckIn();
					}
				});
				mVisitsViews.put(position, resultView);
				v = resultView;
			}
			return v;
		}
	}
	public SpottedActivity getAct() 
	{
		return mAct;
	}
	public void setAct(InStoreTopBarActivity mAct)
	{
		this.mAct = mAct;
	}
	
	public void setOnCompletedListener(OnCompletedListener listener) 
	{
		mListener = listener;	
	} 
}

/*
 * Builds the rows of a branch list held by the application object, using a large nearest-branch
 * card for a close first entry in non-search mode and a regular card for all other rows. Regular
 * cards keep a ViewHolder as their view tag so recycled rows are rebound instead of re-inflated.
 * showIsMember then sets the membership look and the join button action. Joining runs a timed
 * chain on Handlers: unfoldCard grows the card background, its listener switches the card to
 * member state and fills a progress bar, and foldCard shrinks it back. Cards mid-chain sit in
 * mUnfoldedViews so getView never recycles them.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteListAdapter extends BaseAdapter {

    /**
     * Callback for unfoldCard; onUnfold runs once the background has grown to the height of the
     * card.
     */
    private interface UnfoldListener {
        public void onUnfold();

        public void onFold();
    }

    /**
     * Set as the id of the nearest card so getView can tell such a recycled view apart, since it
     * carries no ViewHolder tag.
     */
    private static final int NEAREST_PLACE_ITEM_ID = 123;
    /**
     * Stamped by SiteListEndlessAdapter on its loading row, so getView will not try to rebind that
     * row as a regular card.
     */
    public static final int PENDING_ITEM_ID = 456;
    private static final String JOIN_US_TXT = "Join us and receive";
    /**
     * The first row gets the nearest layout only when its distance is at or below this value and
     * the list is not in search mode.
     */
    private static final int NEAREST_PLACE_DISTANCE = 450;
    /**
     * Per-step height change for the fold animations, in dip; the constructor converts it to
     * pixels.
     */
    private static final int UNFOLD_ANIM_DELTA_DIP = 22;
    private static final long FADE_DURATION = 300;

    /**
     * Cached child views of a card; regular cards store it as their tag, while the nearest card
     * fills only the fields it has and is never tagged.
     */
    static class ViewHolder {
        ImageView iconView;
        ImageView isMemView;
        View addMemView;
        ImageView joinBtn;
        ImageView yelpView;
        ImageView showMapImg;
        TextView joinTxt;
        TextView siteNameTxt;
        TextView siteAddrTxt;
        TextView joinRewardTxt;
        ImageView noTokensIm;
        ImageView shadowIm;
        ImageView nearestOpenBtn;
    }

    private boolean mSearchMode = false;
    /**
     * Refers to the application's list object itself, so it must be re-read in refreshSites when
     * the application replaces that list.
     */
    private ArrayList<BranchInfo> mSiteList;
    private Context mContext;
    private ImageLoader mImageLoader;
    private TorvoNorApplicationClass appState;
    /**
     * Cards between the start of unfoldCard and the end of foldCard; getView inflates a fresh card
     * instead of reusing one of these.
     */
    private Set<View> mUnfoldedViews = new HashSet<View>();
    private ExtendedListView mListView;
    /**
     * Pixel step for fold animations; at density 2.0 this is 22 * 2.0 = 44 px per 25 ms step.
     */
    private int mUnfoldAnimDelta;

    public SiteListAdapter(Context context, boolean searchMode,
                           ExtendedListView listView) {
        super();
        mContext = context;
        appState = (TorvoNorApplicationClass) context
                .getApplicationContext();
        mImageLoader = appState.getImageLoader();
        mSearchMode = searchMode;
        mListView = listView;
        // Search mode binds to the search results, otherwise to all sites; the list view gets the
        // same reference.
        mSiteList = mSearchMode ? appState.searchResultSites : appState.allSites;
        mListView.setSiteList(mSiteList);
        mUnfoldAnimDelta = (int) (UNFOLD_ANIM_DELTA_DIP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Re-reads the list reference from the application and hands it to the list view before
     * notifying, so the rows show the newly stored list.
     */
    public void refreshSites() {
        mSiteList = mSearchMode ? appState.searchResultSites : appState.allSites;
        mListView.setSiteList(mSiteList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A missing list counts as no rows.
        return mSiteList == null ? 0 : mSiteList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the BranchInfo; callers must look branches up in the
        // list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UtilFunctions.logIfDebug("SiteListEndlessAdapter", "getting view, position: "
                + position);
        ViewHolder holder = new ViewHolder();
        View v = convertView;
        BranchInfo brInfo = mSiteList.get(position);
        View view;
        // The nearest card is inflated fresh on every call and convertView is ignored, so it is
        // never reused.
        if (position == 0 && brInfo.getDistance() <= NEAREST_PLACE_DISTANCE
                && !mSearchMode) {
            v = ((Activity) mContext).getLayoutInflater().inflate(
                    R.layout.nearest_site_list_item, parent, false);
            holder.iconView = (ImageView) v.findViewById(R.id.SpotIcon);
            holder.nearestOpenBtn = (ImageView) v.findViewById(R.id.nearestOpenAppBtn);
            holder.siteNameTxt = (TextView) v.findViewById(R.id.SpotName);
            holder.siteAddrTxt = (TextView) v.findViewById(R.id.SpotAddress);
            holder.joinRewardTxt = (TextView) v.findViewById(R.id.joinRewardTxt);
            v.setId(NEAREST_PLACE_ITEM_ID);
            view = makeNearestSiteView(brInfo, v, holder);
        } else if (v == null || (v != null && v.getId() == NEAREST_PLACE_ITEM_ID)
                || (v != null && v.getId() == PENDING_ITEM_ID)
                || mUnfoldedViews.contains(v)) {
            v = ((Activity) mContext).getLayoutInflater().inflate(R.layout.nearby_list_item,
                    parent, false);
            holder.iconView = (ImageView) v.findViewById(R.id.SpotIcon);
            holder.isMemView = (ImageView) v
                    .findViewById(R.id.isMemberRibbon);
            holder.addMemView = (View) v.findViewById(R.id.joinPlusIm);
            holder.joinBtn = (ImageView) v.findViewById(R.id.joinBtn);
            holder.yelpView = (ImageView) v.findViewById(R.id.yelpIm);
            holder.showMapImg = (ImageView) v.findViewById(R.id.openMap);
            holder.joinTxt = (TextView) v.findViewById(R.id.joinTxt);
            holder.noTokensIm = (ImageView) v.findViewById(R.id.noTokensIm);
            holder.shadowIm = (ImageView) v.findViewById(R.id.cardShadowIm);
            holder.siteNameTxt = (TextView) v.findViewById(R.id.SpotName);
            holder.siteAddrTxt = (TextView) v.findViewById(R.id.SpotAddress);
            holder.joinRewardTxt = (TextView) v.findViewById(R.id.joinRewardTxt);
            v.setTag(holder);
            view = makeSiteView(brInfo, v, holder, position);
        } else {
            // Reuses the holder from the tag; the holder created above is discarded on this path.
            holder = (ViewHolder) v.getTag();
            view = makeSiteView(brInfo, v, holder, position);
        }

        return view;
    }

    /**
     * Binds branch text, photo, logo and map button into a regular card, then applies membership
     * state through showIsMember.
     */
    private View makeSiteView(final BranchInfo brInfo, View resultView,
                              ViewHolder holder, int pos) {
        UtilFunctions.logIfDebug("SiteListEndlessAdapter", "makeSiteView, "
                + "position: " + pos + " brid = "
                + brInfo.getBranchID() + " isMember = "
                + brInfo.isMember());
        holder.siteNameTxt.setText(brInfo.getBranchName());
        holder.siteAddrTxt.setText(brInfo.getAddress());
        holder.joinRewardTxt.setText(brInfo.getJoinReward());
        // Clears the previous photo and paints the branch color, so a recycled card does not show
        // another branch's image while the new one loads.
        holder.yelpView.setImageDrawable(null);
        holder.yelpView.setBackgroundColor(brInfo.getColor1());

        // A stored photo URL for this branch switches the member ribbon to its photo variant and
        // lets the image loader fill the shadow view too.
        String yelpURL = appState.yelpURLs.get(brInfo.getBranchID());
        holder.shadowIm.setImageResource(R.drawable.nearby_card_shadow_no_pic);
        if (yelpURL != null && !yelpURL.equals("")) {
            holder.isMemView.setImageResource(R.drawable.nearby_member_with_pic);
            mImageLoader.DisplayImage(yelpURL, holder.yelpView,
                    holder.shadowIm);
        } else {
            holder.isMemView.setImageResource(R.drawable.nearby_member_no_pic);
        }

        // The colored icon is shown first and the logo loaded over it once available.
        holder.iconView.setImageDrawable(UtilFunctions.getColoredIcon(
                brInfo, getContext()));
        mImageLoader.DisplayImage(brInfo.getSmallLogoUrl(),
                holder.iconView);

        // Opens ShowMapActivity with this branch as an extra; the listener is rebound on each bind
        // so it always refers to the current branch.
        UtilFunctions.buttonEffect(holder.showMapImg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mapIntent = new Intent(getContext(),
                                ShowMapActivity.class);
                        mapIntent.putExtra("com.torvonor.littlecaesars.mapBranchInfo", brInfo);
                        mapIntent.putExtra("firstTime", false);
                        ((Activity) getContext()).startActivity(mapIntent);
                    }
                });

        showIsMember(resultView, brInfo, false, pos);

        ((ViewGroup) resultView)
                .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        resultView.setFocusable(false);
        resultView.setClickable(false);
        return resultView;
    }

    /**
     * Needs the ViewHolder tag, so it only works on regular cards; it sets the token text, ribbon,
     * plus image and the join button action from the branch state.
     */
    private void showIsMember(final View itemView, final BranchInfo brInfo,
                              boolean isNew, int pos) {
        ViewHolder holder = (ViewHolder) itemView.getTag();
        // No token type means the no-tokens image is shown and the join text hidden.
        if (brInfo.getTokenType() == null
                || brInfo.getTokenType().equals("")) {
            holder.joinTxt.setVisibility(View.INVISIBLE);
            holder.noTokensIm.setVisibility(View.VISIBLE);
        } else {
            // Clears any fade left on the image, whose fill-after would otherwise keep it hidden
            // when shown again later.
            holder.noTokensIm.clearAnimation();
            holder.noTokensIm.setVisibility(View.GONE);
            holder.joinTxt.setText(getPunchcard_txt(brInfo));
            holder.joinTxt.setVisibility(View.VISIBLE);
        }
        // Members get the ribbon and a join button that opens the in-store screen; failures there
        // are only printed.
        if (brInfo.isMember()) {
            holder.isMemView.setVisibility(View.VISIBLE);
            holder.addMemView.setVisibility(View.GONE);
            holder.joinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrittercismHelper.leaveBreadcrumb("AllSpotsList_startInstore");
                    try {
                        appState.startInStore(brInfo,
                                (Activity) getContext());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } else {
            holder.isMemView.setVisibility(View.GONE);
            holder.addMemView.setVisibility(View.VISIBLE);
            // For non-members this replaces the punch card text set above, and the join button
            // starts joinClub for this card.
            holder.joinTxt.setText(JOIN_US_TXT);
            holder.joinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    joinClub(itemView, brInfo, pos);
                }
            });
        }
    }

    /**
     * Builds the line shown above the reward, e.g. a non-join token with punch method "walkin" and
     * 4 punches left gives "Visit 4 more times and receive" for a member and "Visit 4 times and
     * receive" otherwise; any other method uses "Purchase ".
     */
    private String getPunchcard_txt(BranchInfo brInfo) {
        String punchcard_txt;
        if (brInfo.getTokenType() == null) {
            punchcard_txt = "";
        } else {
            // A "join" token type has fixed texts and never shows a punch count.
            if (brInfo.getTokenType().equals("join")) {
                if (brInfo.isMember()) {
                    // for joining, punchcard displays a text
                    punchcard_txt = "Open to redeem your token";
                } else {
                    punchcard_txt = "Join this club and receive";
                }
            } else {
                String punchMeth;
                if (brInfo.getPunchMethod().equals("walkin"))
                    punchMeth = "Visit ";
                else
                    punchMeth = "Purchase ";
                String s = brInfo.isMember() ? " more times" : " times";
                punchcard_txt = punchMeth + brInfo.getPunchesLeft() + s
                        + " and receive";
            }
        }
        return punchcard_txt;
    }

    /**
     * Fills the nearest card with name, icon and a map image built from the branch and the current
     * location.
     */
    private View makeNearestSiteView(final BranchInfo brInfo, View resultView, ViewHolder holder) {
        holder.siteNameTxt.setText(brInfo.getBranchName());
        holder.iconView.setImageDrawable(UtilFunctions.getColoredIcon(
                brInfo, getContext()));
        mImageLoader.DisplayImage(brInfo.getSmallLogoUrl(),
                holder.iconView);
        ImageView mapImageView = (ImageView) resultView
                .findViewById(R.id.nearestSiteMap);
        UtilFunctions.getPlaceMap(brInfo, mapImageView,
                appState.locListener.getLocation(),
                0.003F);

        UtilFunctions.buttonEffect(holder.nearestOpenBtn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Non-members are logged as joining with token index "0" before the
                        // in-store screen starts; members go straight in, and the branch is not
                        // marked as a member here.
                        if (!brInfo.isMember()) {
                            JSONObject mpProperties = new JSONObject();
                            try {
                                mpProperties.put("TokenIndex", "0");
                            } catch (JSONException e) {
                            }
                            MixPanelHelper.trackEvent("JoinClubFromNearby", mpProperties);
                            UtilFunctions.trackGAEvent("Club", "Join", "Nearest", v.getContext());
                            FacebookHelper.logFBEvent("Joined Club", v.getContext());
                        }
                        try {
                            appState.startInStore(brInfo,
                                    (Activity) getContext());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
        return resultView;
    }

    /**
     * Fades out the bottom content, join button and a visible no-tokens image over 300 ms, then
     * from 350 ms grows the background height by mUnfoldAnimDelta every 25 ms and calls onUnfold
     * when another step would reach the card height.
     */
    private void unfoldCard(final View itemView, final UnfoldListener listener) {
        final LinearLayout bottomLayoutBG = (LinearLayout) itemView
                .findViewById(R.id.bottomLayoutBG);
        final LinearLayout bottomLayout = (LinearLayout) itemView
                .findViewById(R.id.bottomLayout);
        final ImageView joinBtn = (ImageView) itemView
                .findViewById(R.id.joinBtn);
        final ImageView noTokensIm = (ImageView) itemView
                .findViewById(R.id.noTokensIm);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayoutBG
                .getLayoutParams();
        AlphaAnimation fadeout = new AlphaAnimation(1, 0);
        fadeout.setDuration(300);
        // Fill-after keeps the faded views hidden after the fade ends, until joinClub and foldCard
        // fade them back in.
        fadeout.setFillAfter(true);
        final Handler handler = new Handler();
        final Runnable animStep = new Runnable() {
            public void run() {
                // With height 100, card height 200 and a 44 px step the height goes 100, 144, 188,
                // then stops since 232 is not below 200, so the background stays short of the
                // card.
                if (lp.height + mUnfoldAnimDelta < itemView.getHeight()) {
                    lp.height += mUnfoldAnimDelta;
                    bottomLayoutBG.requestLayout();
                    handler.postDelayed(this, 25);
                } else {
                    listener.onUnfold();
                }
            }
        };
        bottomLayout.startAnimation(fadeout);
        if (noTokensIm.getVisibility() == View.VISIBLE) {
            noTokensIm.startAnimation(fadeout);
        }
        joinBtn.startAnimation(fadeout);
        // The 350 ms delay lets the 300 ms fade finish before the growth starts.
        handler.postDelayed(animStep, 350);
        // Registered at once so getView will not recycle the card while the chain runs.
        mUnfoldedViews.add(itemView);
    }

    /**
     * Shrinks the background back to the current height of the bottom content, 25 ms per step,
     * then fades the content back in and releases the card for recycling.
     */
    private void foldCard(final View itemView) {
        final LinearLayout bottomLayoutBG = (LinearLayout) itemView
                .findViewById(R.id.bottomLayoutBG);
        final LinearLayout bottomLayout = (LinearLayout) itemView
                .findViewById(R.id.bottomLayout);
        // Target height taken before any change, from the bottom content rather than the
        // background.
        final int initialHeight = bottomLayout.getHeight();
        final AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(300);
        fadeIn.setFillAfter(true);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayoutBG
                .getLayoutParams();
        final ImageView noTokensIm = (ImageView) itemView
                .findViewById(R.id.noTokensIm);
        final Handler handler = new Handler();
        final Runnable animStep = new Runnable() {
            public void run() {
                // With target 100 and 44 px steps, 188 becomes 144, then 144 - 44 is not above
                // 100, so the height snaps to exactly 100.
                if (lp.height - mUnfoldAnimDelta > initialHeight) {
                    lp.height -= mUnfoldAnimDelta;
                    handler.postDelayed(this, 25);
                } else {
                    lp.height = initialHeight;
                    bottomLayout.startAnimation(fadeIn);
                    if (noTokensIm.getVisibility() == View.VISIBLE) {
                        noTokensIm.startAnimation(fadeIn);
                    }
                    // Removing the card here ends the chain; from now on getView may reuse it.
                    mUnfoldedViews.remove(itemView);
                }
                bottomLayoutBG.requestLayout();
                itemView.invalidate();

            }
        };
        handler.postDelayed(animStep, 25);
    }

    /**
     * Logs the join with the row position, starts the unfold and progress animation, and asks the
     * application to join the brand right away rather than after the animation.
     */
    private void joinClub(final View itemView, final BranchInfo brInfo, final int pos) {

        {
            JSONObject mpProperties = new JSONObject();
            try {
                mpProperties.put("TokenIndex", String.valueOf(pos));
            } catch (JSONException e) {
            }
            MixPanelHelper.trackEvent("JoinClubFromNearby", mpProperties);
            MixPanelHelper.trackJoinClup();
        }
        UtilFunctions.trackGAEvent("Club", "Join", "Nearby", itemView.getContext());
        FacebookHelper.logFBEvent("Joined Club", itemView.getContext());
        final ProgressBar prgrs = (ProgressBar) itemView
                .findViewById(R.id.loadingPrgrs);
        prgrs.setProgress(0);
        setProgressBarColor(prgrs, brInfo.getColor1());
        final AlphaAnimation fadeInJoin = new AlphaAnimation(0, 1);
        fadeInJoin.setDuration(300);
        fadeInJoin.setFillAfter(true);
        final AlphaAnimation fadeoutLoading = new AlphaAnimation(1, 0);
        fadeoutLoading.setDuration(300);
        fadeoutLoading.setFillAfter(true);
        final ImageView joinBtn = (ImageView) itemView
                .findViewById(R.id.joinBtn);
        final ImageView spotIcon = (ImageView) itemView
                .findViewById(R.id.SpotIcon);
        final ImageView spotIconLoading = (ImageView) itemView
                .findViewById(R.id.SpotIconLoading);
        final View loadingLayout = itemView.findViewById(R.id.loadingLayout);
        // Copies the current icon into the loading view at the icon's height so the loading layout
        // shows the same logo.
        spotIconLoading.setImageBitmap(UtilFunctions.drawableToBitmap(
                spotIcon.getDrawable(), spotIcon.getHeight()));
        final Handler handler = new Handler();
        // Marked as a member before the unfold, so showIsMember in onUnfold renders the member
        // state.
        brInfo.setMember(true);
        final Runnable animStep = new Runnable() {
            public void run() {
                // On the first step the loading layout is made visible and any earlier fill-after
                // fade cleared, or it would stay hidden.
                if (prgrs.getProgress() == 0) {
                    loadingLayout.clearAnimation();
                    loadingLayout.setVisibility(View.VISIBLE);
                }
                // Progress rises 3 per 25 ms step, so 0 reaches 100 after about 34 steps, roughly
                // 850 ms; then the loading layout fades out, the join button fades in and the card
                // folds.
                if (prgrs.getProgress() < 100) {
                    prgrs.incrementProgressBy(3);
                    handler.postDelayed(this, 25);
                } else {
                    loadingLayout.startAnimation(fadeoutLoading);
                    joinBtn.startAnimation(fadeInJoin);
                    foldCard(itemView);
                }
                itemView.invalidate();
            }
        };
        unfoldCard(itemView, new UnfoldListener() {
            @Override
            public void onUnfold() {
                showIsMember(itemView, brInfo, true, pos);
                handler.postDelayed(animStep, 100);
            }

            @Override
            public void onFold() {
            }
        });
        String brid = brInfo.getBranchID();
        UtilFunctions.logIfDebug("TorvoNor", "Branch Id = " + brid);
        appState.joinToBrand(brid);
        // The join button opens the in-store screen from now on, even before the animation ends.
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    appState.startInStore(brInfo,
                            (Activity) getContext());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the view visible before starting the fade, and again once the fade has started, posted
     * to the view.
     */
    private void fadeInView(final View v) {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.post(new Runnable() {

                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        v.setVisibility(View.VISIBLE);
        v.startAnimation(fadeIn);
    }

    /**
     * Sets the view to GONE only when the fade ends, so it stays visible while the fade runs.
     */
    private void fadeOutView(final View v) {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }
        });
        v.startAnimation(fadeOut);
    }

    /**
     * Draws progress as a rounded rectangle in the branch color clipped from the left, so the
     * shown width follows the progress level over the standard horizontal background.
     */
    private void setProgressBarColor(ProgressBar pb, int color) {
        float roundCorners = 5;
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
                new float[]{roundCorners, roundCorners, roundCorners,
                        roundCorners, roundCorners, roundCorners, roundCorners,
                        roundCorners}, null, null));
        pgDrawable.getPaint().setColor(color);
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        pb.setProgressDrawable(progress);
        pb.setBackgroundDrawable(getContext().getResources().getDrawable(
                android.R.drawable.progress_horizontal));

    }
}

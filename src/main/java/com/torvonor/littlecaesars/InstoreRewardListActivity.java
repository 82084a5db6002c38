/*
 * Shows the in-store reward tokens from appState as a list, grouped by type in a fixed order, on
 * child 0 of a ViewFlipper, and shows one token's details on child 1. A tapped row, a token ID
 * passed in the launching or a new intent, a lucky-token roll result or an FB share refresh sets
 * mCurShownToken, which the details and redeem views are filled from. A rollable "randomwalkin"
 * token's button starts a dice animation and asks for a token refresh. onRefreshTokens holds the
 * refreshed list back until the dice have spun long enough, and updateList then reads the lucky
 * token's status to play the win or loss sequence. mDetailsShown, mRollingDice and mDiceRollTS
 * carry this state between the callbacks.
 */
package com.torvonor.littlecaesars;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class InstoreRewardListActivity extends InStoreTopBarActivity
{
    
    /**
     * Minimum time in milliseconds the dice spin before a refreshed result is shown. A refresh
     * arriving 1200 ms after the roll is held back a further 1800 ms.
     */
    private static final long DICE_ROLL_MIN_TIME = 3000;

    /**
     * Display list rebuilt by updateList and read by the adapter. It stays as it was when the
     * app's token list is null or empty.
     */
    private ArrayList<TokenInfo> mTokens;
    
    private ListView mListView;
    private ViewFlipper mFlipper;
    /**
     * Handles on the details-page views, built once in onCreate from the root view and refilled by
     * setDetailsToViews.
     */
    private TokenInfo.RewardDetailsViews mDetailsViews;
    
    /**
     * True while the flipper shows the details child. Back, the rewards menu, rotation and refresh
     * all check it before flipping back to the list.
     */
    private boolean mDetailsShown = false;
    /**
     * Token whose details are showing or were last shown. It is null until a row is tapped or one
     * of the other paths picks a token.
     */
    private TokenInfo mCurShownToken;

    /**
     * Built on the first roll and reused by later rolls and by the stop calls in the result and
     * timeout paths.
     */
    private AnimationDrawable mDiceDrawable;
    
    /**
     * Set by doRollDice and cleared either by updateList, when it meets the first lucky token, or
     * by the delayed refresh runnable when no lucky token arrived.
     */
    private boolean mRollingDice = false;
    /**
     * Wall-clock time of the last roll, used to work out how much longer the dice must spin.
     */
    private long mDiceRollTS;
    
    
    /**
     * Builds each row from the token at that position, so rows follow mTokens order and the list
     * is rebuilt by setting a new adapter rather than by notifying this one.
     */
    private class RewardListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return mTokens.size();
        }
        
        @Override
        public Object getItem(int pos) {
            return null;
        }
        
        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            // The token is captured as final so the listener opens this position's token. The
            // listener is set on every call because convertView may be a recycled row that still
            // carries another token's listener.
            final TokenInfo tok = mTokens.get(pos);
            View v = tok.getRewardListItemView(getLayoutInflater(), convertView, parent);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCurShownToken = tok;
                    showRewardDetails();
                }});

            return v;
        }
    }
    
    
    private void updateList()
    {
        // Plain refresh: no FB share token is made current.
        updateList(false);
    }
    
    
    /**
     * Sorts the unredeemed tokens into per-type groups, concatenates them into mTokens and resets
     * the adapter. With fbShared set, the fbsharescount token becomes mCurShownToken so its open
     * details are refreshed below.
     */
    private void updateList(boolean fbShared)
    {
        if (appState.instoreTokenList == null || appState.instoreTokenList.size() <= 0)
        {
            // Returning here leaves a pending dice roll unresolved; the runnable in
            // onRefreshTokens then ends it.
            return;
        }
        
        // Reset the lists so each reward is grouped with other rewards of the same type
        ArrayList<TokenInfo> joinTokens = new ArrayList<TokenInfo>(1);
        ArrayList<TokenInfo> fbTokens = new ArrayList<TokenInfo>(3);
        ArrayList<TokenInfo> fbShareTokens = new ArrayList<TokenInfo>(1);
        ArrayList<TokenInfo> walkinsTokens = new ArrayList<TokenInfo>(3);
        ArrayList<TokenInfo> statusTokens = new ArrayList<TokenInfo>(3);
        ArrayList<TokenInfo> hhTokens = new ArrayList<TokenInfo>(1);
        ArrayList<TokenInfo> luckyTokens = new ArrayList<TokenInfo>(1);
        ArrayList<TokenInfo> immTokens = new ArrayList<TokenInfo>();
        ArrayList<TokenInfo> newTokens = new ArrayList<TokenInfo>();
        
        for (TokenInfo tok : appState.instoreTokenList)
        {
            if (tok.getStatus() == TokenInfo.STATUS_REDEEMED)
            {
                // Redeemed tokens are dropped from every group.
                continue;
            }
            
            if (tok.getTokenType().equals("birthday") ||
                tok.getTokenType().equals("geotrap") ||
                tok.getTokenType().equals("visitreminder"))
            {
                if (tok.getStatus() == TokenInfo.STATUS_UNLOCKED)
                {
                    // These three types appear at the top of the list, and only once unlocked;
                    // locked ones are not shown.
                    newTokens.add(tok);
                }
            }
            else if (tok.getTokenType().equals("join"))
            {
                joinTokens.add(tok);
            }
            else if (tok.getTokenType().equals("immediate"))
            {
                immTokens.add(tok);
            }
            else if (tok.getTokenType().equals("punchcard"))
            {
                // Punch cards are not listed
            }
            else if (tok.getTokenType().equals("interval"))
            {
                // Only show 1 HH at most - a token with status 0 replaces the one kept so far
                if (hhTokens.isEmpty() || tok.getStatus() == TokenInfo.STATUS_LOCKED)
                {
                    // Example: interval tokens arriving as unlocked A, locked B, unlocked C keep
                    // A, then B replaces it, then C is skipped, so B is shown.
                    hhTokens.clear();
                    hhTokens.add(tok);
                }
            }
            else if (tok.getTokenType().equals("randomwalkin"))
            {
             // Only show 1 Lucky Token at most
                if (luckyTokens.isEmpty())
                {
                    // Later randomwalkin tokens neither appear nor end a roll.
                    luckyTokens.add(tok);
                    
                    // Only the first randomwalkin token ends a roll with a result. If the refreshed
                    // list has no such token, or is null or empty, onRefreshTokens ends the roll.
                    if (mRollingDice)
                    {
                        // We must have just rolled this token
                        mCurShownToken = tok;
                        mRollingDice = false;
                        
                        // An unlocked lucky token after a roll means the roll won; any other
                        // status shows the loss sequence.
                        if (tok.getStatus() == TokenInfo.STATUS_UNLOCKED)
                        {
                            showDiceWon();
                        }
                        else
                        {
                            showDiceLost();
                        }
                    }
                }   
            }
            else if (tok.getTokenType().equals("fbsharescount"))
            {
                if (fbShared)
                {
                    // Set for every fbsharescount token met, so with several the last one becomes
                    // current while the first one is listed.
                    mCurShownToken = tok;
                }
                
                // Only show 1 FB Share token at most
                if (fbShareTokens.isEmpty())
                {
                    fbShareTokens.add(tok);
                }
            }
            else if (tok.getTokenType().equals("fbconvertscount"))
            {
                fbTokens.add(tok);
            }
            else if (tok.getTokenType().equals("fbjoinscount"))
            {
                // Together with the invites branch, this orders the FB group as invites, joins,
                // converts whatever the arrival order. Arriving convert, join, invites gives
                // [convert], then [join, convert], then [invites, join, convert]. Arriving
                // invites, convert, join gives [invites, convert], then the join is inserted at
                // index 1.
                if (fbTokens.size() == 2)
                {
                    fbTokens.add(1, tok);
                }
                else if (fbTokens.size() == 1 && fbTokens.get(0).getTokenType().equals("fbconvertscount"))
                {
                    fbTokens.add(0, tok);
                }
                else
                {
                    fbTokens.add(tok);
                }
            }
            else if (tok.getTokenType().equals("fbinvitescount"))
            {
                fbTokens.add(0, tok);
            }
            else if (tok.getTokenType().equals("achievement"))
            {
                // The group ends up sorted by weight 1, 2, 3, assuming at most one token per
                // weight. Weights arriving 3, 2, 1 give [3], then [2, 3] because the lone entry
                // has weight 3, then [1, 2, 3]. Achievement tokens with any other weight are not
                // listed.
                if (tok.getWeight() == 1)
                {
                    // weight 1 at the beginning
                    statusTokens.add(0, tok);
                }
                else if (tok.getWeight() == 3)
                {
                    // weight 3 at the end
                    statusTokens.add(tok);
                }
                else if (tok.getWeight() == 2)
                {
                    // weight 2 in the middle
                    if (statusTokens.size() == 2)
                    {
                        statusTokens.add(1, tok);
                    }
                    else if (statusTokens.size() == 1 && statusTokens.get(0).getWeight() == 3)
                    {
                        statusTokens.add(0, tok);
                    }
                    else
                    {
                        statusTokens.add(tok);
                    }
                }
            }
            else if (tok.getTokenType().equals("walkinscount"))
            {
                walkinsTokens.add(tok);
            }
        }
        
        // Concatenate the groups in display order
        mTokens = new ArrayList<TokenInfo>();
        mTokens.addAll(newTokens);
        mTokens.addAll(immTokens);
        mTokens.addAll(joinTokens);
        mTokens.addAll(hhTokens);
        mTokens.addAll(fbShareTokens);
        mTokens.addAll(luckyTokens);
        mTokens.addAll(statusTokens);
        mTokens.addAll(fbTokens);

        // A fresh adapter makes the ListView redraw from the new mTokens.
        mListView.setAdapter(new RewardListAdapter());
        
        if (mCurShownToken != null)
        {
            // Refills the details views so an open page, or a token just picked above by the lucky
            // or FB share branch, shows the refreshed state.
            mCurShownToken.setDetailsToViews(mDetailsViews, getBaseContext());
        }
    }
    
    
    private void showRewardDetails()
    {
        showRewardDetails(true);
    }
    
    
    /**
     * Requires mCurShownToken to be set. doAnim is false when a token is opened from an intent, so
     * the details appear without the slide.
     */
    private void showRewardDetails(boolean doAnim)
    {
        mDetailsShown = true;

        attachRedeemButtons(mCurShownToken);
        
        setTopBarTitle(mCurShownToken.getTitleText());
        mCurShownToken.setDetailsToViews(mDetailsViews, getBaseContext());
        
        if (mCurShownToken.getTokenType().equals("randomwalkin") && mCurShownToken.isCanRoll())
        {
            // Applied after setDetailsToViews, so for a lucky token that can still roll these are
            // the last settings made on the button text, turning it into the roll trigger.
            mDetailsViews.buttonTxt.setBackgroundResource(R.drawable.reward_button_bg_selector);
            mDetailsViews.buttonTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRollDice();
                }});
        }
        
        if (doAnim)
        {
            mFlipper.setInAnimation(getBaseContext(), R.anim.left_trans_in);
            mFlipper.setOutAnimation(getBaseContext(), R.anim.left_trans_out);
        }
        else
        {
            // Clearing the animations makes setDisplayedChild switch instantly.
            mFlipper.setInAnimation(null);
            mFlipper.setOutAnimation(null);
        }
        
        // Child 1 is the details page; hideRewardDetails returns to child 0 with showPrevious.
        mFlipper.setDisplayedChild(1);
    }
    
    
    private void hideRewardDetails()
    {
        // The guard keeps repeated calls from back, the menu, rotation or a refresh from flipping
        // again and from calling hideDetails on a null token.
        if (mDetailsShown)
        {
            mDetailsShown = false;
            mCurShownToken.hideDetails();
            
            mFlipper.setInAnimation(getBaseContext(), R.anim.right_trans_in);
            mFlipper.setOutAnimation(getBaseContext(), R.anim.right_trans_out);
            mFlipper.showPrevious();
            setTopBarTitle("Rewards");
        }
    }

    
    private void doRollDice()
    {
        if (mDiceDrawable == null)
        {
            ImageView diceIm = (ImageView) findViewById(R.id.diceImage);
            diceIm.setBackgroundResource(R.anim.roll_dice);
            // Frame 1 comes from the roll_dice resource; the loop appends frames 2 to 15, each
            // looked up by name in R.drawable and shown for 43 ms. A name that does not resolve is
            // logged and skipped, so the animation just has fewer frames.
            mDiceDrawable = (AnimationDrawable) diceIm.getBackground();
            for (int i = 2; i <= 15; i++)
            {
                try
                {
                    int resID = R.drawable.class.getField("instore_lucky_token_roll_dice_" + i).getInt(null);
                    mDiceDrawable.addFrame(getResources().getDrawable(resID), 43);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The dice spin until showDiceWon, showDiceLost or the refresh timeout stops them.
        mDiceDrawable.start();
        
        UtilFunctions.fadeViewIn(findViewById(R.id.rollDiceLayout));
        mRollingDice = true;
        mDiceRollTS = System.currentTimeMillis();
        // The result arrives later through onRefreshTokens, which uses the flag and timestamp set
        // just above.
        refreshTokens(false, true);
    }
    
    
    private void showDiceLost()
    {
        // After 4 seconds, which outlasts both slide-ins (the second ends at 900 ms), the page
        // returns to the list and the dice overlay fades out.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideRewardDetails();
                
                UtilFunctions.fadeViewOut(findViewById(R.id.rollDiceLayout));
            }}, 4000);
        
        final TextView lostText1 = (TextView) findViewById(R.id.diceResultTxt1);
        lostText1.setText("No dice!"); // a win earlier on this screen left "You Won!" here
        // Slides from one parent width to the left, fully off-screen, to the view's own position;
        // fill-after keeps the text in place once it lands.
        Animation transAnim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f);
        transAnim1.setFillAfter(true);
        transAnim1.setDuration(600);

        transAnim1.setAnimationListener(new Animation.AnimationListener()
        {
         
            @Override
            public void onAnimationStart(Animation animation) {
                lostText1.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        
        final View lostText2 = findViewById(R.id.diceResultTxt2);
        Animation transAnim2 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f);
        transAnim2.setFillAfter(true);
        transAnim2.setDuration(600);
        // The 300 ms offset makes the second line follow the first, landing 900 ms after the
        // start.
        transAnim2.setStartOffset(300);

        transAnim2.setAnimationListener(new Animation.AnimationListener()
        {
         
            @Override
            public void onAnimationStart(Animation animation) {
                lostText2.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {}
        });
        
        // Stopping the dice and fading out the dice text before the slide-ins leaves only the
        // result text moving.
        mDiceDrawable.stop();
        UtilFunctions.fadeViewOut(findViewById(R.id.diceTxtImage), false);
        lostText1.startAnimation(transAnim1);
        lostText2.startAnimation(transAnim2);
    }
    

    private void showDiceWon()
    {
        Handler handler = new Handler();
        // Unlike the loss path, the page stays on the details after 4 seconds and is refilled so
        // the won token's new state replaces the roll button.
        handler.postDelayed(new Runnable() {
            public void run() {
                mCurShownToken.setDetailsToViews(mDetailsViews, getBaseContext());
                UtilFunctions.fadeViewOut(findViewById(R.id.rollDiceLayout));
            }}, 4000);
        
        final TextView wonText = (TextView) findViewById(R.id.diceResultTxt1);
        wonText.setText("You Won!");
        Animation transAnim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF,  0.0f);
        transAnim1.setFillAfter(true);
        transAnim1.setDuration(600);

        transAnim1.setAnimationListener(new Animation.AnimationListener()
        {
         
            @Override
            public void onAnimationStart(Animation animation) {
                wonText.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override 
            public void onAnimationEnd(Animation animation)
            {
                // Pulses the text between normal and double size around its centre. A repeat count
                // of 5 with reverse mode gives six 200 ms runs, so 1.2 seconds of grow and shrink
                // after the 600 ms slide.
                ScaleAnimation scaleAnim = new ScaleAnimation(1, 2, 1, 2,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f);
                scaleAnim.setDuration(200);
                scaleAnim.setRepeatMode(Animation.REVERSE);
                scaleAnim.setRepeatCount(5);
                wonText.startAnimation(scaleAnim);
            }
        });

        mDiceDrawable.stop();
        UtilFunctions.fadeViewOut(findViewById(R.id.diceTxtImage), false);
        wonText.startAnimation(transAnim1);
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        UtilFunctions.logIfDebug("instore", "InstoreRewardListActivity onConfigurationChanged! newConfig.orientation = " + newConfig.orientation);
        
        super.onConfigurationChanged(newConfig);
        
        // Turning to landscape fades out the redeem area; turning to portrait closes the details
        // and returns to the list.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            UtilFunctions.fadeViewOut(mDetailsViews.redeemLayout);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            hideRewardDetails();
        }
    }
    
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (mCurShownToken != null)
        {
            // Called on the last token shown even when the list is showing; mDetailsShown and the
            // flipper are left unchanged.
            mCurShownToken.hideDetails();
        }
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Rebuilds the list on every resume, so tokens changed while the activity was paused
        // appear.
        updateList();
        
        getRewardsMenuView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the rewards menu on the list page does nothing; on the details page it
                // returns to the list.
                if (mDetailsShown)
                {
                    hideRewardDetails();
                }
            }});
    }

    
    @Override
    public void onBackPressed()
    {
        if (mDetailsShown)
        {
            hideRewardDetails();
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    
    @Override
    protected void onRefreshTokens(boolean fbShared)
    {
        // During a roll the result is held until DICE_ROLL_MIN_TIME has passed since the roll. At
        // 3500 ms the delay is max(0, -500) = 0, so the runnable runs on the next pass of the
        // message queue.
        if (mRollingDice)
        {
            long timeSinceRoll = System.currentTimeMillis() - mDiceRollTS;
            long delay = Math.max(0, DICE_ROLL_MIN_TIME - timeSinceRoll);
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Called with fbShared false, because the roll path ignores the share flag.
                    updateList();
                    // A list with no lucky token (or no tokens) ends the roll without a result.
                    if (mRollingDice)
                    {
                        mRollingDice = false;
                        mDiceDrawable.stop();
                        UtilFunctions.fadeViewOut(findViewById(R.id.rollDiceLayout));
                    }
                }}, delay);
        }
        else
        {
            // Outside a roll, a share refresh keeps the details open, refreshed by updateList; any
            // other refresh closes them.
            updateList(fbShared);
            
            if (!fbShared)
            {
                hideRewardDetails();
            }
        }
        
        // Runs before the delayed runnable in the roll branch, so the superclass sees the refresh
        // before the list changes.
        super.onRefreshTokens(fbShared);   
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        UtilFunctions.logIfDebug("instore", "InstoreRewardListActivity onActivityResult! requestCode = " + requestCode + " resultCode = " + resultCode);
        if (resultCode == RESULT_OK)
        {
            UtilFunctions.logIfDebug("instore", "InstoreRewardListActivity onActivityResult! RESULT_OK!");
        }
    }
    

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        
        // An ID of 0, the default, means no token was requested, and the activity keeps its
        // current page.
        int tid = intent.getIntExtra("com.torvonor.littlecaesars.InStoreTopBarActivity.tokenID", 0);
        if (tid != 0)
        {
            // Replaces the default transition for this intent with a slide from the left while the
            // old screen stays still.
            overridePendingTransition(R.anim.left_trans_in,R.anim.no_anim);
            mCurShownToken = appState.getTokenById(tid);
            showRewardDetails(false);
        }
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The views must be looked up before showRewardDetails below, which uses mFlipper and
        // mDetailsViews; mListView is needed by the updateList call in onResume.
        setContentView(R.layout.instore_reward_list);
        setTopBarTitle("Rewards");

        mListView = (ListView) findViewById(R.id.rewardsList);
        mFlipper = (ViewFlipper) findViewById(R.id.rewardFlipper);
        mDetailsViews = new TokenInfo.RewardDetailsViews(findViewById(R.id.instoreRootView));

        int tid = getIntent().getIntExtra("com.torvonor.littlecaesars.InStoreTopBarActivity.tokenID", 0);
        if (tid != 0)
        {
            // Details for a requested token open before onResume has built the list behind them.
            mCurShownToken = appState.getTokenById(tid);
            showRewardDetails(false);
        }
    }
}

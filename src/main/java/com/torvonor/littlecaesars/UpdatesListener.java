/*
 * Binds a seek bar, a label and an optional button image inside the given view to a four-step
 * notification level for one brid. The constructor picks the drawable ids, then maps the server's
 * initialLevel code to a step index and a bar position. As the user drags, onProgressChanged turns
 * progress into a step through getLevelNum, and setLevel updates the label and the button. On
 * release, onStopTrackingTouch snaps the bar to that step's position. Each real step change after
 * setup posts the matching code to the server on a new thread and tells the OnLevelChangeListener.
 */
package com.torvonor.littlecaesars;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdatesListener implements SeekBar.OnSeekBarChangeListener {
    private TextView mTxtView;
    private SeekBar seekBar;
    /**
     * -1 marks that no level has been applied yet; setLevel uses it to skip the server call and
     * the callback for the first level applied.
     */
    private int mLevel = -1;
    private String mBrid;
    private String mSession;
    private ImageView mButtonView;
    private OnLevelChangeListener mListener;
    private int updatesOnID;
    private int updatesOffID;
    private int instoreID;
    private int anywhereID;

    /**
     * Indexed by step 0..3, so this order must match getLevelNum and both code tables.
     */
    private static final String[] UPDATES_LEVEL_TXT = new String[] { "Instore", "1/2 mile", "2 miles", "Anywhere" };

    public interface OnLevelChangeListener {
        public void onLevelChange(int newLevel);
    }

    public UpdatesListener(View targetView, String brid, int initialLevel, String session, OnLevelChangeListener listener) {
        this(targetView, brid, initialLevel, session, false, listener);
    }

    public UpdatesListener(View targetView, String brid, int initialLevel, String session, boolean fromNearby, OnLevelChangeListener listener) {
        UtilFunctions.logIfDebug("MembershipsList", "UpdatesListener. brid = " + brid + " initialLevel = " + initialLevel);
        mButtonView = (ImageView) targetView.findViewById(R.id.updates_button);
        mTxtView = (TextView) targetView.findViewById(R.id.updatesTxt);
        seekBar = (SeekBar) targetView.findViewById(R.id.updatesSeek);
        mBrid = brid;
        mSession = session;
        mListener = listener;

        if (fromNearby) {
            updatesOnID = R.drawable.nearby_alert_on_selector;
            updatesOffID = R.drawable.nearby_alert_off_selector;
            instoreID = R.drawable.nearby_updates_instore;
            anywhereID = R.drawable.nearby_updates_anywhere;
        }
        else {
            updatesOnID = R.drawable.myclubs_show_updates_selected;
            updatesOffID = R.drawable.myclubs_show_updates;
            instoreID = R.drawable.nearby_updates_instore_house_on;
            anywhereID = R.drawable.nearby_updates_anywhere_globe_on;
        }

        // Server codes map to a step and a bar position: 1 gives 0/0, -805 gives 1/33, -3218 gives
        // 2/66, and 0 gives 3/100. Any other code leaves mLevel at -1 and the bar untouched, so
        // the next setLevel call is also treated as the first and sends nothing.
        if (initialLevel == 1) {
            setLevel(0);
            seekBar.setProgress(0);
        }
        else if (initialLevel == -805) {
            setLevel(1);
            seekBar.setProgress(33);
        }
        else if (initialLevel == -3218) {
            setLevel(2);
            seekBar.setProgress(66);
        }
        else if (initialLevel == 0) {
            setLevel(3);
            seekBar.setProgress(100);
        }
    }

    /**
     * Inverse of the constructor's table, turning a step back into a server code. Step 3 falls
     * through to the default and returns 0, as does any unexpected value.
     */
    private int getLevelValue() {
        int retVal = 0;

        switch (mLevel) {
        case 0:
            retVal = 1;
            break;
        case 1:
            retVal = -805;
            break;
        case 2:
            retVal = -3218;
            break;
        case 3:
        default:
            break;
        }

        return retVal;
    }

    /**
     * Splits 0..100 progress into steps at 17, 40 and 74. For example, progress 50 is not below 40
     * but is below 74, so it gives step 2, which the release snap then moves to 66.
     */
    private int getLevelNum(int prog) {
        int retVal = 0;
        if (prog < 17)
            retVal = 0;
        else if (prog < 40)
            retVal = 1;
        else if (prog < 74)
            retVal = 2;
        else
            retVal = 3;

        return retVal;
    }

    /**
     * Runs the request off the calling thread. The reply's ERR value is only logged, and the local
     * level is not rolled back whatever it says.
     */
    private void updateNotifyLevel(final String brid, final int updateLevel) {
        Thread updateThread = new Thread() {
            public void run() {
                Map<String,String> param = new HashMap<String,String>();
                // mSession is read when the thread runs, not when the thread is created.
                param.put("Session", mSession);
                param.put("brid", brid);
                param.put("notify_distance", String.valueOf(updateLevel));

                JSONObject json = JSONHelper.callFunction("club/edit", param, true);
                String errCode = json.optString("ERR");

                UtilFunctions.logIfDebug("MembershipsList", "updated Notify Level: " + updateLevel + ". ERR = " + errCode);
            }
        };
        updateThread.start();
    }

    private void setLevel(int newLevel) {
        // Must be captured before mLevel is overwritten below.
        boolean firstTime = (mLevel == -1);
        // Moves within the same step do nothing, so a drag sends one request per step boundary
        // crossed.
        if (mLevel != newLevel) {
            mLevel = newLevel;
            mTxtView.setText(UPDATES_LEVEL_TXT[newLevel]);

            // Only step 0 shows the off image; the other three steps show the on image.
            if (newLevel == 0) {
                if (mButtonView != null)
                    mButtonView.setImageResource(updatesOffID);
            }
            else {
                if (mButtonView != null)
                    mButtonView.setImageResource(updatesOnID);
            }

            // Setup calls from the constructor arrive here with firstTime true. Later calls need a
            // non-null listener.
            if (!firstTime) {
                updateNotifyLevel(mBrid, getLevelValue());
                mListener.onLevelChange(getLevelValue());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as the snap in onStopTrackingTouch, report fromUser
        // as false and are ignored here.
        if (fromUser)
            setLevel(getLevelNum(progress));

        UtilFunctions.logIfDebug("MembershipsList", "onProgressChanged!!! progress = " + progress + " fromUser = " + fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        UtilFunctions.logIfDebug("MembershipsList", "onStartTrackingTouch!!!");
        // Stops a parent such as a scrolling list from taking over the touch while the bar is
        // dragged.
        seekBar.getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        UtilFunctions.logIfDebug("MembershipsList", "onStopTrackingTouch!!!");
        // Snaps the bar to the fixed position of the current step. If mLevel is still -1, the code
        // is 0 and the bar goes to 100.
        switch (getLevelValue()) {
        case 1:
            seekBar.setProgress(0);
            break;
        case -805:
            seekBar.setProgress(33);
            break;
        case -3218:
            seekBar.setProgress(66);
            break;
        case 0:
            seekBar.setProgress(100);
            break;
        }
    }
}

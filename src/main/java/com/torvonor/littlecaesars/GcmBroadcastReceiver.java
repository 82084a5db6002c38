/*
 * Routes push-message broadcasts and the app's own notification-opened broadcast by parsing the
 * JSON string in the "android" extra and reading the "typ" code from its "extra" object. An opened
 * notification builds a BranchInfo and starts the in-store screen through the application object.
 * A received message, when this package owns the top task, is shown in the app: offer types are
 * rebroadcast to the UI, and chat refreshes the chat store. Otherwise the intent gets a
 * notification ID and goes to GcmIntentService under a wake lock. The notification that service
 * posts sends ACTION_NOTIFICATION_OPENED back here, carrying the original extras.
 */
package com.torvonor.littlecaesars;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    // Notification categories
    private static final String EXTRA_TYPE = "typ";
    /**
     * Type codes compared against the "typ" value in the payload's "extra" object; one of them
     * also selects the notification ID in getNotificationID.
     */
    private static final String TYPE_LIVE_OFFER = "liv";
    private static final String TYPE_BIRTHDAY = "bday";
    private static final String TYPE_LOCAL = "trap";
    private static final String TYPE_INSTORE = "ins";
    private static final String TYPE_CHAT = "chat";
    private static final String TYPE_REMINDER = "visr";
    
    //Keys in the notification payload
    private static final String EXTRA_BRID = "brid";
    private static final String EXTRA_BRANCH_NAME = "brnm";
    private static final String EXTRA_BRANCH_COLOR = "clr";

    //Custom keys for notification extras
    public static final String EXTRA_BRANCH_INFO = "com.torvonor.littlecaesars.branchInfo";
    public static final String EXTRA_ALERT_MSG = "com.torvonor.littlecaesars.alertMsg";
    public static final String EXTRA_TITLE = "com.torvonor.littlecaesars.rewardTitle";
    public static final String EXTRA_NOTIFICATION_ID = "com.torvonor.littlecaesars.notificationID";
    
    //custom actions
    public static final String ACTION_NOTIFICATION_OPENED = "com.torvonor.littlecaesars.GcmBroadcastReceiver.notificationOpened";

    //system actions to handle
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        BranchInfo brInfo;
        String messageType;
        String alertMsg;
        
        Bundle extras = intent.getExtras();
        UtilFunctions.logIfDebug("GCMHelper", "GcmBroadcastReceiver onReceive. action = " + intent.getAction());
        if (extras != null){
        	for (String key: extras.keySet()){
        		UtilFunctions.logIfDebug("GCMHelper", key + " : " + extras.get(key));
        	}
        }

        try {
        	// Any failure here or below (no extras, no "android" string, no "extra" object, no
        	// "typ") lands in the catch at the end, which only logs, so the message is neither
        	// shown nor notified. The opened broadcast parses the same way because the service
        	// copies all original extras onto it.
        	JSONObject json = new JSONObject(extras.getString("android"));
        	JSONObject extraJson = json.optJSONObject("extra");
        	messageType = extraJson.getString(EXTRA_TYPE);
            
            if (intent.getAction().equals(ACTION_NOTIFICATION_OPENED)){
                UtilFunctions.logIfDebug("GCMHelper", "GcmBroadcastReceiver ACTION_NOTIFICATION_OPENED ");
                TorvoNorApplicationClass appState = (TorvoNorApplicationClass)context.getApplicationContext();

                UtilFunctions.logIfDebug("UAIntentReceiver", "appState Session = " + appState.Session);
                brInfo = new BranchInfo(extraJson.getString(EXTRA_BRID),extraJson.getString(EXTRA_BRANCH_NAME), extraJson.getString(EXTRA_BRANCH_COLOR));

                // Chat payloads pass true as the extra startInStore argument; all other types use
                // the two-argument form.
                if (messageType != null && messageType.equals(TYPE_CHAT)){
                	appState.startInStore(brInfo, null, true);
                } else {
                	appState.startInStore(brInfo, null);
                }
                
            } else if (intent.getAction().equals(ACTION_NOTIFICATION_RECEIVED)){
            	// Foreground means the top task's activity belongs to this package; see
            	// isApplicationInForeground.
            	if (isApplicationInForeground(context)){
	                alertMsg = json.optString("alert");
	                brInfo = new BranchInfo(extraJson.getString(EXTRA_BRID),extraJson.getString(EXTRA_BRANCH_NAME), extraJson.getString(EXTRA_BRANCH_COLOR));

	                UtilFunctions.logIfDebug("GCMHelper", "GcmBroadcastReceiver onReceive. messageType = " + messageType + " alertMsg = " + alertMsg);
	                // These four types never reach the status bar while the app is in front; each
	                // gets a fixed title for the in-app display.
	                if (messageType.equals(TYPE_LIVE_OFFER) || messageType.equals(TYPE_BIRTHDAY) || messageType.equals(TYPE_LOCAL) || messageType.equals(TYPE_REMINDER)){
	                	String titleStr;
	        			if (messageType.equals(TYPE_BIRTHDAY)){
	        				titleStr = "Birthday special";
	        			} else if (messageType.equals(TYPE_LOCAL)){
	        				titleStr = "Local offer";
	        			} else if (messageType.equals(TYPE_REMINDER)){
	        				titleStr = "Visit reminder";
	        			} else if (messageType.equals(TYPE_LIVE_OFFER)){
	        				titleStr = "Live Offer";
	        			} else titleStr = "";
		
						//do not add notification, send a broadcast instead
		                Intent i = new Intent("com.torvonor.littlecaesars.showLiveOffer");
		                i.putExtra(EXTRA_ALERT_MSG, alertMsg);
		                i.putExtra(EXTRA_BRANCH_INFO, brInfo);
		                i.putExtra(EXTRA_TITLE, titleStr);
		                context.sendBroadcast(i);
		                
	                } else if (messageType.equals(TYPE_CHAT)){
	                	// If the chat database cannot be opened, messages are fetched at once.
	                	// Foreground types other than chat and the four offers, such as "ins",
	                	// cause no action at all.
	                	ChatDBSource chatDBSource = ChatDBSource.getInstance(context);
	                	if (!chatDBSource.open()){
	                		//couldn't open db: fetch now
	                		chatDBSource.fetchMessagesNow();
	                	}
	                }
            	} else {
            		//do the normal thing - add notification on status bar
            		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
                    // The ID depends only on the type, so a second message of the same type
                    // replaces the first notification; for example, two "bday" messages both use
                    // ID 1.
                    intent.putExtra(EXTRA_NOTIFICATION_ID, getNotificationID(messageType));

                    // Start the service, keeping the device awake while it is launching.
                    startWakefulService(context, (intent.setComponent(comp)));
                    setResultCode(Activity.RESULT_OK);
            	}
            }
        } catch(Exception e) {
            UtilFunctions.logIfDebug("GCMHelper", "GcmBroadcastReceiver got exception: " + e.getMessage());
            e.printStackTrace();
        }       
    }
    
    /**
     * Maps each type to a fixed ID from 1 to 6, with 7 for any unknown type, so at most one
     * notification per category is visible at a time. The ID also serves as the PendingIntent
     * request code in GcmIntentService.
     */
    private static int getNotificationID(String messageType){
    	if (messageType.equals(TYPE_BIRTHDAY)){
    		return 1;
    	} else if (messageType.equals(TYPE_LOCAL)){
    		return 2;
    	} else if (messageType.equals(TYPE_REMINDER)){
    		return 3;
    	} else if (messageType.equals(TYPE_LIVE_OFFER)){
    		return 4;
    	} else if (messageType.equals(TYPE_CHAT)){
    		return 5;
    	} else if (messageType.equals(TYPE_INSTORE)){
    		return 6;
    	} else return 7;
    }
    
    /**
     * Returns false when the running-task list is empty; otherwise it compares the top activity's
     * package name with this app's package name.
     */
    public static boolean isApplicationInForeground(Context context){
        boolean topAct = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()){
        	ComponentName topActivity = taskInfo.get(0).topActivity;
        	UtilFunctions.logIfDebug("TorvoNor","top Activity: " + topActivity.getPackageName());
        	topAct = topActivity.getPackageName().equals(context.getPackageName());
        }
        return topAct;
      }

}

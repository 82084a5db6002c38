/*
 * Runs on the IntentService worker thread for messages that GcmBroadcastReceiver forwards while
 * the app is not in front. It reads the "alert" text from the "android" JSON and posts a
 * notification only for a regular GCM data message. The notification ID comes from the extra that
 * the receiver added. Tapping the notification broadcasts ACTION_NOTIFICATION_OPENED with every
 * original extra, back to that receiver.
 */
package com.torvonor.littlecaesars;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
        UtilFunctions.logIfDebug("GCMHelper","GcmIntentService created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String alertMsg;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        UtilFunctions.logIfDebug("GCMHelper","GcmIntentService onHandleIntent. messageType = " + messageType);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        	for (String key: extras.keySet()){
        		UtilFunctions.logIfDebug("GCMHelper", key + " : " + extras.get(key));
        	}
        	// If the JSON cannot be parsed, alertMsg stays empty and the notification is still
        	// posted, with no text.
        	alertMsg = "";
        	try {
        		JSONObject json = new JSONObject(extras.getString("android"));
        		alertMsg = json.optString("alert");
        		UtilFunctions.logIfDebug("GCMHelper", "alertMsg = " + alertMsg);

        	} catch (Exception e){
        		UtilFunctions.logIfDebug("GCMHelper", "GcmIntentService got exception: " + e.getMessage());
                e.printStackTrace();
            }

        	// If it's a regular GCM message, do some work.
        	if (GoogleCloudMessaging.
        			MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        		sendNotification(alertMsg, extras);
        	}
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, Bundle extras) {
    	// Bundle.getInt returns 0 when the key is absent, so a forwarded intent always carries
    	// this ID when it comes from the receiver.
    	int notifID = extras.getInt(GcmBroadcastReceiver.EXTRA_NOTIFICATION_ID);
    	UtilFunctions.logIfDebug("GCMHelper", "GcmIntentService sendNotification. notification ID = " + notifID);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle(this.getApplicationInfo().loadLabel(this.getPackageManager()))
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setContentText(msg);

        Intent notifOpenedIntent = new Intent(GcmBroadcastReceiver.ACTION_NOTIFICATION_OPENED);
        // Copies the whole payload, including the "android" JSON, so the receiver can parse the
        // branch and type again when the notification is tapped.
        notifOpenedIntent.putExtras(extras);
        // Extras do not make PendingIntents distinct, so the per-type request code keeps one live
        // intent per category. FLAG_UPDATE_CURRENT replaces its extras with those of the newest
        // message of that type.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, notifID, notifOpenedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        // The notification is removed from the status bar when it is tapped.
        mBuilder.setAutoCancel(true);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        mNotificationManager.notify(notifID, mBuilder.build());
    }
}

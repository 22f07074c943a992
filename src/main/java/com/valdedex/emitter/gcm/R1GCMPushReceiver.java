/*
 * Receives GCM broadcasts and passes each one to R1PushNotificationManager according to its
 * message type, doing nothing while push is disabled. "send_error" goes to onNotificationReceived,
 * "deleted_messages" goes to onNotificationCleared, and every other type, ordinary messages
 * included, is shown as a notification.
 */
package com.valdedex.emitter.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdedex.emitter.notification.R1PushNotificationManager;
import com.valdedex.emitter.push.R1PushPreferences;

/*
    Receiver to handle gcm message
     */
public class R1GCMPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!R1PushPreferences.getInstance(context).isPushEnabled()) return;
        String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
        if ("send_error".equals(messageType)){
            R1PushNotificationManager.getInstance()
                    .onNotificationReceived(context, intent);
        } else  if ("deleted_messages".equals(messageType)){
            R1PushNotificationManager.getInstance()
                    .onNotificationCleared(context, intent);
        } else {
            R1PushNotificationManager.getInstance().showNotification(context, intent);
        }
        // Reached only while push is enabled; it reports success to an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}

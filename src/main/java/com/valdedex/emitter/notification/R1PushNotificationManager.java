/*
 * Singleton that shows push notifications. It builds each one with an R1NotificationBuilder, which
 * getInstance sets to R1PushNotificationBuilder on first use. It then attaches a one-shot
 * broadcast PendingIntent aimed at R1PushBroadcastReceiver that carries the push extras, and posts
 * the notification under the builder's current id. The two hooks are empty extension points.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdedex.emitter.push.R1Push;
import com.valdedex.emitter.push.R1PushBroadcastReceiver;

public class R1PushNotificationManager {

    /**
     * Created eagerly, but its builder is filled in only when getInstance is called.
     */
    private static R1PushNotificationManager instance;

    static {
        instance = new R1PushNotificationManager();
    }

    private R1NotificationBuilder builder;

    public static R1PushNotificationManager getInstance() {
        if (instance != null) {
            if (instance.builder == null) {
                instance.builder = new R1PushNotificationBuilder();
            }
        }
        return instance;
    }

    public void showNotification(Context context, Intent intent) {

        if (builder == null) {
            return;
        }

        if (context == null) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A successful build raises the builder's id. Both the PendingIntent request code and the
        // notify id below then use this new id, so earlier notifications and their intents are not
        // replaced.
        final Notification notification = builder.build(context, intent);
        if (notification == null) {
            return;
        }

        // Copies the push extras into an explicit broadcast, so the receiver sees the same payload
        // when the user taps.
        final Intent openIntent = getInstance().createOpenIntent(context, intent);
        if (context != null) {
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once; from Android 12 one of
            // FLAG_IMMUTABLE and FLAG_MUTABLE is required.
            final PendingIntent contentIntent = PendingIntent.getBroadcast(R1Push.getInstance(context).getAppContext(), builder.getNotificationId(), openIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (contentIntent != null) {
                notification.contentIntent = contentIntent;
            }
        }

        // Reuses the id that became the PendingIntent request code, keeping each notification
        // paired with its own tap intent.
        notificationManager.notify(builder.getNotificationId(), notification);
    }

    // Hook that does nothing by default.
    public void onNotificationReceived(Context context, Intent intent) {
    }

    // Hook that does nothing by default.
    public void onNotificationCleared(Context context, Intent intent) {
    }

    /**
     * Both context and intent must be non-null. The result targets R1PushBroadcastReceiver
     * explicitly, with action OPENED_INTERNAL and every extra of the incoming intent.
     */
    public Intent createOpenIntent(Context context, Intent intent) {
        final Intent openIntent = new Intent("com.valdedex.r1push.OPENED_INTERNAL");
        openIntent.setClass(context.getApplicationContext(), R1PushBroadcastReceiver.class);
        if (intent.getExtras() != null) {
            openIntent.putExtras(intent.getExtras());
        }
        return openIntent;
    }
}

/*
 * Turns a received push Intent into an Android notification. It reads the "alert", "title" and
 * "sound" extras, picks a title, sound defaults and small icon, and builds the result with
 * NotificationCompat. Each successful build raises a counter that getNotificationId returns, and
 * the manager uses it as the id of the notification it posts. A null context or intent, a missing
 * alert, or any exception during building yields null and leaves the counter unchanged.
 */
package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.push.R1PushConfig;

public class R1PushNotificationBuilder implements R1NotificationBuilder {

    /**
     * Count of notifications built by this instance. It starts at 0, so the first built
     * notification gets id 1.
     */
    private int notificationCount;

    @Override
    public int getNotificationId() {
        return notificationCount;
    }

    @Override
    public Notification build(Context context, Intent intent) {
        if (context == null) {
            return null;
        }
        if (intent == null) {
            return null;
        }
        try {
            final String alert = intent.getStringExtra("alert");
            final String title = intent.getStringExtra("title");
            final String sound = intent.getStringExtra("sound");

            // The alert text is required; title and sound are optional.
            if (alert == null) {
                return null;
            }
            int iconId = -1;
            String appName = null;

            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                iconId = applicationInfo.icon;
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    // getApplicationLabel returns a CharSequence. If it is not a String, the cast
                    // throws, the catch below logs it, and build returns null.
                    appName = (String) packageManager.getApplicationLabel(applicationInfo);
                }
            }

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setTicker(alert)
                    .setContentText(alert)
                    .setWhen(System.currentTimeMillis());

            // The title falls back to the app label and then to a single space, so a title is
            // always set.
            if (TextUtils.isEmpty(title)) {
                if (appName != null) {
                    notificationBuilder.setContentTitle(appName);
                } else {
                    notificationBuilder.setContentTitle(" ");
                }
            } else {
                notificationBuilder.setContentTitle(title);
            }

            // Sound rules: empty or "default" uses all defaults, and "off" keeps only lights and
            // vibration. Any other value is taken as a raw resource name. For example, "chime"
            // found as res/raw/chime plays that file, while an unknown name (identifier 0) falls
            // back to the default sound.
            if (TextUtils.isEmpty(sound) || "default".equals(sound)) {
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            } else if ("off".equals(sound)) {
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                int identifier = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                int defaults;
                if (identifier == 0) {
                    defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                } else {
                    defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
                    notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + identifier));
                }
                notificationBuilder.setDefaults(defaults);
            }

            // A configured icon wins, and -1 means none is set. Otherwise the app icon is used
            // unless it is 0.
            int icon = R1PushConfig.getInstance(context).getNotificationIcon();

            if (icon != -1) {
                notificationBuilder.setSmallIcon(icon);
            } else if (iconId != 0) {
                notificationBuilder.setSmallIcon(iconId);
            }

            Notification notification = notificationBuilder.build();

            // Raised only after build succeeds, so the id returned next always matches this
            // notification.
            notificationCount++;

            return notification;
        } catch (Exception e) {
            Log.e("R1PushNotificationBuilder", "Could not build push notification", e);
        }

        return null;
    }
}

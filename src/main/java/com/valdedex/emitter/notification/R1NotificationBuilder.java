package com.valdedex.emitter.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Implementations turn a received push intent into a Notification. The manager posts it under
 * getNotificationId(), which it reads right after build.
 */
public interface R1NotificationBuilder {

    /**
     * This method will create a system notification object.
     * @param context Current context
     * @param intent Received message
     * @return Notification object or null if could not build notification with the specified parameters.
     */
    Notification build(Context context, Intent intent);

    /**
     * Returns the id of the last notification created via method {@link #build(Context, Intent)}.
     * This value is used as the id of the newly created notification.
     * @return The id of the last notification created via method {@link #build(Context, Intent)}
     */
    int getNotificationId();
}

/*
 * Relays command broadcasts to RxJava. When an intent's action contains "cyrotro.command", its
 * extras are emitted on a PublishSubject once for each activity of the app package whose class
 * name contains one of the filter strings. Any exception is logged and sent to the subject as an
 * error.
 */
package com.cyrotro.picplaypost.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.subjects.PublishSubject;

public class CmdReceiver extends BroadcastReceiver {
    public static final String TAG = "CmdReceiver";

    private List<String> filters = new ArrayList<>();
    private final PublishSubject<Bundle> commandSubject = PublishSubject.create();

    private CmdReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().contains("cyrotro.command")) {
                Bundle message = intent.getExtras();
                // Example: with two matching activities the same Bundle is emitted twice; the
                // break keeps an activity that matches several filters from counting more than
                // once.
                for (ActivityInfo activityInfo : getActivities(context)) {
                    for (String filter : filters) {
                        if (activityInfo.name.contains(filter)) {
                            commandSubject.onNext(message);
                            break;
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // After onError the subject is terminated, so later broadcasts reach no subscriber.
            commandSubject.onError(ex);
        }
    }

    /**
     * Returns null if the package lookup fails; the loop in onReceive then throws, and that ends
     * in its error path.
     */
    private List<ActivityInfo> getActivities(Context context) {
        List<ActivityInfo> activities = null;
        try {

            Intent intentMainLanucher = new Intent(Intent.ACTION_MAIN);
            intentMainLanucher.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "com.cyrotro.picplaypost",
                    PackageManager.GET_ACTIVITIES);
            activities = Arrays.asList(packageInfo.activities);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return activities;
    }
}

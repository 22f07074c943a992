// Stand-in for the Google Analytics v3 SDK (not served by any registry): only the members this
// app calls. Nothing leaves the device: hits are logged and the latest ones are kept in memory.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static final int MAX_KEPT_HITS = 100;
    private static EasyTracker instance;

    private final List<Map<String, String>> sentHits = new ArrayList<>();

    private EasyTracker() {}

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getName());
    }

    public synchronized void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
        sentHits.add(new HashMap<>(params));
        if (sentHits.size() > MAX_KEPT_HITS) sentHits.remove(0);
    }

    /** The hits sent so far (at most the last 100), oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}

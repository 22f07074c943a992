// Stand-in for the Mixpanel Android SDK (the real one would send events to Mixpanel's servers):
// only the members this app calls. Nothing leaves the device: events are logged and the latest
// ones are kept in memory.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final int MAX_KEPT_EVENTS = 100;
    private static MixpanelAPI instance;

    private final List<String> trackedEvents = new ArrayList<>();

    private MixpanelAPI() {}

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        if (instance == null) instance = new MixpanelAPI();
        return instance;
    }

    public synchronized void track(String eventName, JSONObject properties) {
        Log.d(TAG, "track " + eventName + " " + properties);
        trackedEvents.add(eventName);
        if (trackedEvents.size() > MAX_KEPT_EVENTS) trackedEvents.remove(0);
    }

    /** The names of the events tracked so far (at most the last 100), oldest first. */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}

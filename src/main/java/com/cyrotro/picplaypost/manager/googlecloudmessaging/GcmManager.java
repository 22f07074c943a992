package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.content.Context;

import timber.log.Timber;

public class GcmManager {
    private final String tag = GcmManager.class.getSimpleName();
    private final String appVersionKey = "APP_VERSION";
    private Context context;

    public GcmManager(Context context) {
        // Timber.tag only sets the tag for the next log call on this thread.
        Timber.tag(tag);
        this.context = context;
    }
}

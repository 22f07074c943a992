package com.valdedex.emitter.push;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.gcm.R1GCMManager;

public class R1PushManager {

    private static R1PushManager instance = new R1PushManager();

    private R1PushManager() {

    }

    public static R1PushManager getInstance() {
        return instance;
    }

    /**
     * Use it to register with GCM
     *
     * @param context a Context
     */

    public void registerWithGcm(Context context) {
        // check if this bundle already has a push token
        if (TextUtils.isEmpty(R1PushConfig.getInstance(context).getPushId())) {
            // Registers only when no push id is known, so repeated calls do not register again.
            R1GCMManager.getInstance(context).register();
        }
    }


    /**
     * Target class for the rebroadcast opened intent. When it is null, the receiver sends nothing.
     */
    private Class<?> activityClass;

    public Class<?> getActivityClass() {
        return activityClass;
    }
}

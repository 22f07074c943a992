package com.cyrotro.picplaypost;

import android.content.Context;

import com.cyrotro.picplaypost.manager.BitmapManager;
import com.cyrotro.picplaypost.manager.googlecloudmessaging.GcmManager;

/**
 * Hands out the app's managers to the screens that use them.
 */
public class PicPlayPostModule {
    private static final PicPlayPostModule instance = new PicPlayPostModule();
    private static Context context;
    private static GcmManager messagingModule;

    /** Called once by the application. */
    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static PicPlayPostModule getInstance() {
        return instance;
    }

    public static synchronized GcmManager getMessagingModule() {
        if (messagingModule == null) messagingModule = new GcmManager(context);
        return messagingModule;
    }

    public BitmapManager createBitmapManager() {
        return new BitmapManager();
    }
}

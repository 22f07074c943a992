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

    public com.cyrotro.picplaypost.manager.ImportManager createImportManager() {
        return new com.cyrotro.picplaypost.manager.ImportManager();
    }

    /** Imports picked media into a cell, with the process's ffmpeg. */
    public com.cyrotro.picplaypost.manager.LoadManager createLoadManager() {
        return new com.cyrotro.picplaypost.manager.LoadManager((com.cyrotro.picplaypost.manager.ApplicationState) context,
                com.cyrotro.picplaypost.manager.FFMpegManager.getInstance(), createImportManager());
    }

    /** The Playground API key is not part of the tree; the local replacement takes any key. */
    private static final String PLAYGROUND_API_KEY = "YOUR_PLAYGROUND_API_KEY";
    private com.cyrotro.flambesdk.playground.Playground playground;

    /** The Playground upload and login, one for the process (its base URL: playground.api.url). */
    public synchronized com.cyrotro.flambesdk.playground.Playground getPlayground() {
        if (playground == null) playground = com.cyrotro.flambesdk.playground.Playground.create(PLAYGROUND_API_KEY);
        return playground;
    }

    /** The share targets of a share screen, indexed by SocialService. */
    public com.cyrotro.picplaypost.manager.share.ShareManager createShareManager(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        return new com.cyrotro.picplaypost.manager.share.ShareManager(activity, savedInstanceState, getPlayground(),
                new com.cyrotro.picplaypost.manager.share.IntentSharingManager(), new com.cyrotro.flambesdk.util.FlambeHttpClient());
    }

    private com.lorbelix.itunesmusicsdk.ITunesApi iTunesApi;

    /** The iTunes search, feed and S3 access of the music screens, one for the process. */
    public synchronized com.lorbelix.itunesmusicsdk.ITunesApi getITunesApi() {
        if (iTunesApi == null) iTunesApi = new com.lorbelix.itunesmusicsdk.ITunesApi();
        return iTunesApi;
    }

    /** The app's storage folders under storagePath (the external storage root). */
    public com.cyrotro.picplaypost.utils.OnlineContentCachingUtil createOnlineContentCachingUtil(Context context, String storagePath) {
        return new com.cyrotro.picplaypost.utils.OnlineContentCachingUtil(context, storagePath);
    }

    /** The featured items feed of the explorer screen. */
    public com.cyrotro.picplaypost.manager.explorer.ExplorerApi createExplorerApi() {
        return new com.cyrotro.picplaypost.manager.explorer.ExplorerApi();
    }

    /** The Instagram client id and redirect are not part of the tree. */
    private static final String INSTAGRAM_CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
    private static final String INSTAGRAM_REDIRECT_URI = "picplaypost://instagram";

    /** Likes and follows of the feed player's Instagram posts. */
    public com.cyrotro.instagramsdk.InstagramApi createInstagramApi() {
        return new com.cyrotro.instagramsdk.InstagramApi(INSTAGRAM_CLIENT_ID, INSTAGRAM_REDIRECT_URI);
    }
}

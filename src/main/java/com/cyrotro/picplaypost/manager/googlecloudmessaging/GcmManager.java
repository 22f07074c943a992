/*
 * Registers the device with Google Cloud Messaging and stores the resulting token. register hops
 * to the io scheduler, reads the sender id from a bundled properties asset and performs the
 * blocking GCM registration. It then saves the token with the current version code in private
 * shared preferences; failures are only logged.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.util.Properties;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

public class GcmManager {
    private final String tag = GcmManager.class.getSimpleName();
    private final String appVersionKey = "APP_VERSION";
    private Context context;

    public GcmManager(Context context) {
        // Timber tags apply only to the next log call on the current thread, which is why register
        // sets the tag again on the io thread right before logging.
        Timber.tag(tag);
        this.context = context;
    }

    /**
     * Registers with GCM on a background thread, for the sender id of assets/r1connect.properties,
     * and stores the token and app version in the "google_cloud_messaging" preferences.
     */
    public void register(final Context context) {
        // Uses the application context so the background work keeps no activity alive; observeOn
        // moves the subscriber, and with it the blocking register call, off the caller's thread.
        Observable.just(context.getApplicationContext())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<Context>() {
                    @Override
                    public void call(Context appContext) {
                        try (InputStream in = appContext.getAssets().open("r1connect.properties")) {
                            Properties properties = new Properties();
                            properties.load(in);
                            String token = GoogleCloudMessaging.getInstance(appContext)
                                    .register(properties.getProperty("sender_id"));
                            int version = appContext.getPackageManager()
                                    .getPackageInfo(appContext.getPackageName(), 0).versionCode;
                            // apply writes asynchronously; nothing is stored unless every earlier
                            // step succeeded, because any exception jumps straight to the catch.
                            appContext.getSharedPreferences("google_cloud_messaging", Context.MODE_PRIVATE).edit()
                                    .putString("token", token)
                                    .putInt(appVersionKey, version)
                                    .apply();
                        } catch (Exception e) {
                            Timber.tag(tag);
                            Timber.e(e, "GCM registration failed: %s", e.getMessage());
                        }
                    }
                });
    }
}

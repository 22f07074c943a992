/*
 * Provides a device-local login. On first authentication it generates a random UUID, wraps it as
 * an anonymous Service and stores it as JSON in the activity's preferences, then reuses it on
 * later calls. authenticate, isLoggedIn and the two helpers share one preference key, so login
 * state is simply whether a Service can be read back from it.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrotro.flambesdk.playground.user.Service;
import com.google.gson.Gson;

import java.util.UUID;

import rx.Observable;
import rx.Subscriber;

/**
 * Anonymous authentication provider
 */
public class AnonymousManager extends SocialManager {
    private static final String TAG = "AnonymousManager";
    private static final String PREF_KEY = "AnonymousService";

    public AnonymousManager() {
        super(TAG);
    }

    @Override
    protected Observable<Service> authenticate(final Activity activity) {
        return Observable.create(new Observable.OnSubscribe<Service>() {
            @Override
            public void call(Subscriber<? super Service> subscriber) {
                // Load stored service
                Service service = loadService(activity);
                // This runs on each subscription, so a stored id is reused and a fresh UUID is
                // made only when nothing parses from preferences.
                if (service == null) {
                    Log.d(TAG, "No AnonymousService stored, creating one");

                    // Create one if needed
                    service = Service.createAnonymous(UUID.randomUUID().toString());

                    // And store it
                    saveService(service, activity);
                }

                // Return the service and complete the call
                subscriber.onNext(service);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Left empty because this provider starts no other activity, so there is no result to handle.
     */
    @Override
    protected void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean isLoggedIn(Activity activity) {
        return loadService(activity) != null;
    }

    private void saveService(Service service, Activity activity) {
        // Activity.getPreferences is private to the calling activity's class, so an id saved from
        // one activity is not visible from another; apply updates memory at once and writes to
        // disk in the background.
        SharedPreferences.Editor preferencesEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        preferencesEditor.putString(PREF_KEY, new Gson().toJson(service));
        preferencesEditor.apply();
    }

    private Service loadService(Activity activity){
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Callers treat a null result as no stored service.
        return new Gson().fromJson(preferences.getString(PREF_KEY, ""), Service.class);
    }
}

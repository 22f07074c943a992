/*
 * Reads the active network from the system ConnectivityManager through the application context,
 * and reports whether it is connected or whether it is a mobile network. checkStatus wraps the
 * connected check in an Observable. One shared instance serves all callers and keeps no state
 * between calls.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Answers whether the device has a network connection, and tells the user when it has none.
 */
public class InternetStatus {
    private static final InternetStatus instance = new InternetStatus();

    public static InternetStatus getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public boolean isMobileConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Emits once whether a connection is available, when subscribed. */
    public Observable<Boolean> checkStatus(final Context context) {
        return Observable.defer(new rx.functions.Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // Deferred, so the check runs at each subscription rather than when checkStatus is
                // called.
                return Observable.just(isNetworkAvailable(context));
            }
        });
    }

    public void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both checks answer false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

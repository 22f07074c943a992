/*
 * Base for login providers. login calls the subclass's authenticate and rewraps any error as a
 * session exception, while onActivityResult hands activity results to the subclass. providerName
 * is shared with subclasses as their log tag.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.user.Service;

import rx.Observable;
import rx.functions.Func1;

public abstract class SocialManager {
    protected String providerName;

    protected SocialManager(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Errors from authenticate reach subscribers only as the wrapped exception, with the original
     * kept as its cause.
     */
    public Observable<Service> login(Activity activity) {
        return wrapErrors(authenticate(activity));
    }

    // Public entry point that forwards activity results to the provider
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Hosts must call this from their own onActivityResult, because providers that launch a
        // login screen rely on it to finish.
        handleActivityResult(activity, requestCode, resultCode, data);
    }

    protected abstract void handleActivityResult(Activity activity, int requestCode,
                                                 int resultCode, Intent data);
    protected abstract Observable<Service> authenticate(Activity activity);

    public abstract boolean isLoggedIn(Activity activity);

    private <T> Observable<T> wrapErrors(Observable<T> observable) {
        // onErrorResumeNext swaps the failed stream for a single error, so items emitted before
        // the failure still reach the subscriber.
        observable = observable.onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(Throwable throwable) {
                return wrapError(throwable);
            }

            private Observable<? extends T> wrapError(Throwable throwable) {
                Log.e(providerName, throwable.getMessage());

                return Observable.error(FlambeSDKException.sessionExceptionWithCause(throwable));
            }
        });

        return observable;
    }
}

/*
 * Logs in through Twitter Kit. An existing active session from the session manager is reused;
 * otherwise this manager's TwitterAuthClient runs authorization, and the session's numeric user id
 * becomes a twitter Service. The auth client's result arrives through handleActivityResult, so
 * activity results must reach this same instance.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;

import com.cyrotro.flambesdk.playground.user.Service;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TwitterManger extends SocialManager {
    /**
     * Kept per instance because authorize and onActivityResult must go through the same client for
     * the callback to fire.
     */
    private TwitterAuthClient authClient = new TwitterAuthClient();

    public TwitterManger() {
        super("Twitter");
    }

    @Override
    public Observable<Service> authenticate(final Activity activity) {
        return getOrCreateSession(activity).map(new Func1<TwitterSession, Service>() {
            @Override
            public Service call(TwitterSession twitterSession) {
                return toService(twitterSession);
            }

            private Service toService(TwitterSession twitterSession) {
                // The long user id becomes its decimal string, so 12345 becomes "12345".
                return Service.createTwitter(String.valueOf(twitterSession.getUserId()));
            }
        });
    }

    @Override
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forward the result to the auth client
        authClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isLoggedIn(Activity activity) {
        // The activity is unused; login state is only whether the session manager has an active
        // session.
        return (TwitterSession) Twitter.getSessionManager().getActiveSession() != null;
    }

    private Observable<TwitterSession> getOrCreateSession(final Activity activity) {
        // Checked when the Observable is built, not when it is subscribed, so a session that
        // appears later is not seen by a chain that was already built.
        TwitterSession session = (TwitterSession) Twitter.getSessionManager().getActiveSession();
        if (session != null) {
            return Observable.just(session);
        }

        return Observable.create(new Observable.OnSubscribe<TwitterSession>() {
            @Override
            public void call(final Subscriber<? super TwitterSession> subscriber) {
                // Authorization starts on subscribe; success emits the session and completes, and
                // failure ends the stream with the Twitter exception.
                authClient.authorize(activity, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        subscriber.onNext(result.data);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        subscriber.onError(e);
                    }
                });
            }
        });
    }
}

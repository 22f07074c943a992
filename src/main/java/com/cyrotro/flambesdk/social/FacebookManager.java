/*
 * Logs in through the Facebook SDK. It reuses or opens the static active Session, requests the
 * current user from the Graph API, and turns the user id into a Facebook Service. The login screen
 * reports back through activity results, so the host must forward them via handleActivityResult or
 * the open-session callback cannot complete. All session state lives in Session's active session
 * rather than in this object, so isLoggedIn and logout see the same session as any other instance.
 */
package com.cyrotro.flambesdk.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.cyrotro.flambesdk.playground.user.Service;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

public class FacebookManager extends SocialManager {
    public FacebookManager() {
        super("Facebook");
    }

    @Override
    public Observable<Service> authenticate(final Activity activity) {
        Log.d(providerName, "Authenticate - Facebook");

        // Chains the steps so the Graph request is made only after a session is emitted, and one
        // Service is produced per user emitted.
        return openSession(activity)
                .flatMap(new Func1<Session, Observable<GraphUser>>() {
                    @Override
                    public Observable<GraphUser> call(Session session) {
                        return fetchUser(session);
                    }
                })
                .map(new Func1<GraphUser, Service>() {
                    @Override
                    public Service call(GraphUser graphUser) {
                        return Service.createFacebook(graphUser.getId());
                    }
                });
    }

    @Override
    public boolean isLoggedIn(Activity activity) {
        // Ignores the activity and checks only the shared active session's open state.
        return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
    }

    public void logout(Activity activity) {
        Session session = Session.getActiveSession();
        // Closing also clears the cached token, so the next open starts a fresh login rather than
        // restoring the old one.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    @Override
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    private Observable<Session> openSession(final Activity activity) {
        // An already open session is emitted directly without contacting Facebook.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            Log.d(providerName, "Session was open - " + Session.getActiveSession());
            return Observable.just(Session.getActiveSession());
        }

        // This runs when the Observable is built, not on subscribe, so any stale session that is
        // not open is closed and its token cleared before a new one is opened.
        logout(activity);

        return Observable.create(new Observable.OnSubscribe<Session>() {
            @Override
            public void call(final Subscriber<? super Session> subscriber) {
                // The second argument allows the login UI to be shown; the callback can fire
                // several times as the state changes, and only an opened state emits.
                Session.openActiveSession(activity, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (exception == null) {
                            Log.d(providerName, "Session opened - " + state + " - " + session);
                            if (state.isOpened()) {
                                subscriber.onNext(session);
                                subscriber.onCompleted();
                            }
                        } else {
                            Log.e(providerName, "Failed top open session " + exception.toString());

                            // Any exception ends the stream with that error, which login then
                            // wraps.
                            subscriber.onError(exception);
                        }
                    }
                });
            }
        });
    }

    private Observable<GraphUser> fetchUser(final Session session) {
        Observable<GraphUser> observable = Observable.create(
                new Observable.OnSubscribe<GraphUser>() {
                    @Override
                    public void call(final Subscriber<? super GraphUser> subscriber) {
                        // Request the current user from the Graph API
                        final RequestAsyncTask task = Request.newMeRequest(session,
                                new Request.GraphUserCallback() {
                                    @Override
                                    public void onCompleted(GraphUser graphUser, Response response) {
                                        // A response error becomes onError with the exception it
                                        // carries; otherwise the user is emitted once and the
                                        // stream completes.
                                        FacebookRequestError error = response.getError();
                                        if (error == null) {
                                            Log.v(providerName, graphUser.toString());

                                            subscriber.onNext(graphUser);
                                            subscriber.onCompleted();
                                        } else {
                                            Log.d(providerName, response.getError().toString());

                                            subscriber.onError(response.getError().getException());
                                        }
                                    }
                                }).executeAsync();

                        // Make sure we clean up if the caller unsubscribes
                        subscriber.add(Subscriptions.create(new Action0() {
                            @Override
                            public void call() {
                                // Unsubscribing cancels the request task and interrupts it if it
                                // is running.
                                task.cancel(true);
                            }
                        }));
                    }
                })
                // Make sure this is invoked on the UI thread
                .subscribeOn(AndroidSchedulers.mainThread());

        return observable;
    }
}

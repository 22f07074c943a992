/*
 * Signs a user in through a social network and keeps the result as a Session used for video
 * uploads. login first tries to restore a user saved as JSON in the activity's preferences. With
 * none, it runs the matching social manager's login and asks the server to find or create a user.
 * With one, it links the new service to that saved user instead. Every successful login saves the
 * user again and replaces the session, and errors leave login as FlambeSDKException.
 * onActivityResult hands activity results to all three social managers.
 */
package com.cyrotro.flambesdk.playground;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.user.Service;
import com.cyrotro.flambesdk.playground.user.User;
import com.cyrotro.flambesdk.playground.video.FlambeVideo;
import com.cyrotro.flambesdk.playground.video.VideoUpload;
import com.cyrotro.flambesdk.social.AnonymousManager;
import com.cyrotro.flambesdk.social.FacebookManager;
import com.cyrotro.flambesdk.social.SocialManager;
import com.cyrotro.flambesdk.social.SocialService;
import com.cyrotro.flambesdk.social.TwitterManger;
import com.cyrotro.flambesdk.util.FlambeHttpClient;
import com.google.gson.Gson;

import retrofit.RetrofitError;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class Playground {

    private PlaygroundManager manager;
    /**
     * Null until login runs; afterwards it is the session restored from preferences or the one
     * built for the last authenticated user.
     */
    private Session session;
    private SocialManager facebookManager;
    private SocialManager twitterManager;
    private SocialManager anonymousManager;

    /**
     * The playground.api.url system property overrides the API base URL; without it the built-in
     * endpoint is used.
     */
    public static Playground create(String playgroundApiKey) {
        return new Playground(playgroundApiKey, System.getProperty("playground.api.url", "https://api.lorbelix.co"));
    }

    private Playground(String playgroundApiKey, String baseUrl) {

        manager = new PlaygroundManager(playgroundApiKey, new FlambeHttpClient(), baseUrl);

        facebookManager = new FacebookManager();
        twitterManager = new TwitterManger();
        anonymousManager = new AnonymousManager();
    }

    public Session getSession() {
        return session;
    }

    public Observable<Session> login(final Activity activity, final SocialService socialService) {

        // The stored session is reloaded as soon as login is called, while the social login and
        // server requests inside the flatMaps run only once the result is subscribed.
        session = loadSession(activity);

        Observable<User> authenticationObservable;

        // No saved user, so log in with the social network and let the server find or create the
        // profile for that service.
        if (session == null) {

            Log.v("Playground", "User not logged in, authenticating using " + socialService);

            authenticationObservable = authenticate(activity, socialService)
                    .flatMap(new Func1<Service, Observable<? extends User>>() {
                        @Override
                        public Observable<? extends User> call(Service service) {
                            return findUser(service);
                        }

                        public Observable<User> findUser(final Service service) {
                            return manager.findOrCreateUser(service);
                        }
                    });

        } else {

            Log.v("Playground", "User already logged in, connecting " + socialService + " to user");

            // A saved user exists, so the service is linked to that user rather than starting a
            // new profile.
            authenticationObservable = session.login(activity, socialService);

        }

        return translateErrors(
                authenticationObservable.doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        onUserAuthenticated(user);
                    }

                    public void onUserAuthenticated(final User user) {
                        Log.d("Playground", "User authenticated " + user.toString());

                        // Saved before the session is swapped, so the next login call, even in a
                        // later run, restores this user. The new Session also gets a fresh event
                        // subject.
                        saveUser(user, activity);
                        session = new Session(user);
                    }
                }).map(new Func1<User, Session>() {
                    @Override
                    public Session call(User user) {
                        // map runs after doOnNext for the same item, so the field read here is the
                        // session just built from this user, not the restored one.
                        return currentSession(user);
                    }

                    public Session currentSession(User user) {
                        return session;
                    }
                }));
    }

    private Observable<Service> authenticate(final Activity activity, SocialService socialService) {
        return resolveManager(socialService)
                .flatMap(new Func1<SocialManager, Observable<? extends Service>>() {
                    @Override
                    public Observable<? extends Service> call(SocialManager socialManager) {
                        return loginWith(socialManager);
                    }

                    public Observable<Service> loginWith(final SocialManager manager) {
                        return manager.login(activity);
                    }
                });
    }

    /**
     * MMS, SINA_WEIBO and RENREN all share the anonymous manager; any service not listed falls out
     * of the switch to the error below.
     */
    private Observable<SocialManager> resolveManager(SocialService socialService) {
        switch (socialService) {
            case FACEBOOK:
                return Observable.just(facebookManager);
            case TWITTER:
                return Observable.just(twitterManager);
            case MMS:
            case SINA_WEIBO:
            case RENREN:
                return Observable.just(anonymousManager);
        }

        // Wrapped as a session exception, so translateErrors passes it through unchanged and the
        // caller sees the action-failed message.
        return Observable.error(
                FlambeSDKException.sessionExceptionWithCause(
                        new IllegalArgumentException("LoginService: " + socialService + " is not supported")));
    }

    /**
     * Forwarded to all three managers whatever the request code, leaving each one to decide
     * whether the result concerns it.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        facebookManager.onActivityResult(activity, requestCode, resultCode, data);
        twitterManager.onActivityResult(activity, requestCode, resultCode, data);
        anonymousManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Stores the whole user as JSON under the key User. commit writes synchronously, so
     * loadSession in a later call already sees it.
     */
    private void saveUser(User user, Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();

        String json = gson.toJson(user);

        editor.putString("User", json);

        editor.commit();

    }

    /**
     * Activity.getPreferences is scoped to the activity class, so a user saved from one activity
     * is not found from another.
     */
    private Session loadSession(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = prefs.getString("User", "");
        User user = gson.fromJson(json, User.class);

        // Only a deserialized user yields a session; a null result makes login authenticate from
        // scratch.
        if (user != null) {
            return new Session(user);
        }

        return null;
    }

    /**
     * Inner class, so it uses the enclosing Playground's manager and its authenticate and
     * resolveManager helpers; only Playground constructs it.
     */
    public class Session {

        /**
         * Uploads receive this through asObservable. Because it is a BehaviorSubject it replays
         * the latest event, so an upload that subscribes after cancel still gets that cancel
         * first.
         */
        private BehaviorSubject<Event> events;
        private User user;


        private Session(User user) {
            this.user = user;
            events = BehaviorSubject.create();
        }

        /**
         * The caller owns progress; it receives the percentages computed while PlaygroundManager
         * writes the video and thumbnail files.
         */
        public Observable<FlambeVideo> upload(VideoUpload videoUpload, final PublishSubject<Integer> progress) {
            return manager.uploadVideo(user, videoUpload, events.asObservable(), progress);
        }

        /**
         * Authenticates with the social network, then either reuses this user or links the new
         * service to it on the server.
         */
        public Observable<User> login(final Activity activity, final SocialService socialService) {
            return authenticate(activity, socialService)
                    .flatMap(new Func1<Service, Observable<? extends User>>() {
                        @Override
                        public Observable<? extends User> call(Service service) {
                            return findUser(service);
                        }

                        public Observable<User> findUser(final Service service) {

                            return resolveManager(socialService)
                                    .flatMap(new Func1<SocialManager, Observable<? extends User>>() {
                                        @Override
                                        public Observable<? extends User> call(SocialManager socialManager) {
                                            return useManager(socialManager);
                                        }

                                        public Observable<User> useManager(SocialManager manager) {
                                            // The user already lists this service and the social
                                            // manager still reports a login, so no server call is
                                            // made.
                                            if (user.containsService(service) && manager.isLoggedIn(activity)) {
                                                return Observable.just(user);
                                            }

                                            // Otherwise the service is patched onto the existing
                                            // profile, addressed by the user's name.
                                            return Playground.this.manager.updateUser(user.getName(), service)
                                                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends User>>() {
                                                        @Override
                                                        public Observable<? extends User> call(Throwable error) {
                                                            return recover(error);
                                                        }

                                                        // An unknown profile is created instead of patched
                                                        public Observable<? extends User> recover(Throwable error) {
                                                            // Only an HTTP 404 that has a response falls back to
                                                            // find-or-create. Failures with no response, and
                                                            // every other status, are passed on.
                                                            if (error instanceof RetrofitError &&
                                                                    ((RetrofitError) error).getResponse() != null &&
                                                                    ((RetrofitError) error).getResponse().getStatus() == 404) {
                                                                return Playground.this.manager.findOrCreateUser(service);
                                                            }
                                                            return Observable.error(error);
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }

        /**
         * Returns right after emitting; whether and how an upload stops is up to the HTTP client
         * reading the events.
         */
        public void cancel() {
            events.onNext(Event.cancel());
        }
    }

    /**
     * Normalizes every error leaving login. SDK exceptions pass through as they are, and anything
     * else, such as a Retrofit failure, becomes an api exception that carries the original as its
     * cause.
     */
    private <T> Observable<T> translateErrors(Observable<T> observable) {

        return observable
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(Throwable throwable) {
                        return toSessionException(throwable);
                    }

                    public Observable<? extends T> toSessionException(Throwable error) {

                        if (error instanceof FlambeSDKException) {
                            return Observable.error(error);
                        }

                        return Observable.error(FlambeSDKException.apiException(error));

                    }
                });
    }
}

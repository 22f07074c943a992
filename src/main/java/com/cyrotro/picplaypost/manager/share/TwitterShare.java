/*
 * Shares to Twitter by starting a TweetComposer intent for result, with a fixed hashtag, and
 * reports the outcome through resultSubject once the activity forwards onActivityResult. Each
 * share call completes the previous subject and creates a new one, so only the latest call's
 * observer receives the result.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.cyrotro.flambesdk.FlambeSDKException;
import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TwitterShare extends PlaygroundShare {

    /**
     * Replaced on every share call. onActivityResult always writes to the current instance.
     */
    private PublishSubject<Event> resultSubject;

    public TwitterShare(Activity activity, final Playground playground) {
        super(activity, "Twitter", SocialService.TWITTER, playground);
        resultSubject = PublishSubject.create();
        packageName = "com.twitter.android";
    }

    @Override
    public boolean isPreferred() {
        return true;
    }

    @Override
    public Observable<Event> shareText(String message, String imageUrl, boolean uploadImage) {
        // Completing the old subject ends any earlier observer that is still waiting, before it is
        // replaced.
        resultSubject.onCompleted();
        resultSubject = PublishSubject.create();
        try {
            // The message must parse as a URL. Otherwise MalformedURLException returns an error
            // observable and no composer is started.
            Intent intent = new TweetComposer.Builder(activity)
                    .url(new URL(message))
                    .text("#picplaypost")
                    .createIntent();
            // This request code must match the one checked in onActivityResult.
            activity.startActivityForResult(intent, 246);
            return resultSubject.asObservable();
        } catch (MalformedURLException e) {
            return Observable.error(FlambeSDKException.sessionExceptionWithCause(e));
        }
    }

    @Override
    public Observable<Event> shareImage(final String url) {
        resultSubject.onCompleted();
        resultSubject = PublishSubject.create();

        Intent intent = new TweetComposer.Builder(activity)
                .image(Uri.fromFile(new File(url)))
                .text("#picplaypost")
                .createIntent();
        // Uses the same request code that onActivityResult checks, so the result is routed back to
        // resultSubject.
        activity.startActivityForResult(intent, 246);
        return resultSubject.asObservable();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("TWITTER", "On result " + requestCode + " " + resultCode + " " + data);
        // For this request code, non-null result data counts as SHARED and null data as CANCELED;
        // either way the subject then completes. Any other request code sends an error to the
        // current subject.
        if (requestCode == 246) {
            if (data != null) {
                resultSubject.onNext(Event.SHARED);
                resultSubject.onCompleted();
            } else {
                resultSubject.onNext(Event.CANCELED);
                resultSubject.onCompleted();
            }
        } else {
            resultSubject.onError(FlambeSDKException.sessionException());
        }
    }
}

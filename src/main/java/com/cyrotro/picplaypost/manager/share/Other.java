/*
 * Fills share slots that have no real target: each share method returns an empty Observable that
 * completes at once without emitting any Event.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;

public class Other extends Share {

    public Other(Activity activity) {
        // Passes supported true and standalone false; Share still clears supported below API 18.
        super(activity, "Other", true, false);
    }

    @Override
    public Observable<Event> shareText(String text, String link, boolean showUI) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareVideo(String text) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareImage(String text) {
        return Observable.empty();
    }


}

/*
 * Abstract base for every share target. It holds the display name, an optional package, the
 * hosting activity and two flags, and defines the Rx operations (share text, image or video,
 * upload, prepare) plus lifecycle hooks that ShareManager forwards. By default, upload and image
 * preparation pass the path through unchanged, so subclasses override only what their service
 * needs.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class Share {

    private boolean standalone;
    private boolean supported;
    protected String packageName;
    protected String name;
    protected Activity activity;

    public enum Event {
        SHARED, CANCELED, EMPTY;
    }

    protected Share(Activity activity, String name, String packageName, boolean supported, boolean standalone) {
        this(activity, name, supported, standalone);
        this.packageName = packageName;
    }

    protected Share(Activity activity, String name, boolean supported, boolean standalone) {
        this.standalone = standalone;
        // supported is also forced false below API 18 (JELLY_BEAN_MR2); e.g. a target created with
        // supported true reports false on API 17.
        this.supported = supported & (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
        this.name = name;
        this.activity = activity;
    }

    public boolean isSupported() {
        return supported;
    }


    public boolean isStandalone() {
        return standalone;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }


    public Observable<String> uploadVideo(String path, Map<String, Object> metadata, PublishSubject<Integer> videoUploadProgress) {
        // The default upload does nothing and emits the local path, so callers of uploadVideo
        // always receive a string to continue with.
        return Observable.just(path);
    }

    public abstract Observable<Event> shareText(String text, String link, boolean showUI);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public boolean isPreferred() {
        return false;
    }

    public boolean isAllowed(boolean duetVideo) {
        return false;
    }

    public abstract Observable<Event> shareVideo(String text);


    public void onResume() {

    }

    public abstract Observable<Event> shareImage(String text);

    public void onPause() {

    }

    public void onDestroy() {

    }

    @Override
    public String toString() {
        return name;
    }

    public boolean requiresSocialLogin() {
        return false;
    }

    public Observable<String> prepareImage(String photosDirectory, PublishSubject<Integer> photoUploadProgress) {
        return Observable.just(photosDirectory);
    }

    public float getMaxSizeMb() {
        return 300;
    }

    public boolean isVisible() {
        return true;
    }

    public boolean matchesFlags(Share share) {
        // Compares supported after the API-level adjustment, so it matches effective flags rather
        // than the constructor arguments.
        return supported == share.supported && standalone == share.standalone;
    }
}

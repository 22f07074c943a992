/*
 * Saves a finished image or video to the device gallery by starting a media scan over the file,
 * instead of sending it to another app. Both media share methods go through saveToGallery, which
 * emits SHARED once the scan is started; text sharing completes with no event.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.utils.MediaScanner;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Gallery extends Share {

    public Gallery(Activity activity) {
        this(activity, false);
    }

    public Gallery(Activity activity, boolean supportsSharingVideos) {
        super(activity, "Gallery", supportsSharingVideos, false);
    }

    @Override
    public Observable<Event> shareText(String url, String description, boolean addPayPlayTag) {
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareVideo(String videoLocation) {
        return saveToGallery(videoLocation);
    }

    @Override
    public Observable<Event> shareImage(final String imagePath) {
        return saveToGallery(imagePath);
    }

    /**
     * Subscribes on the main thread because it shows a toast; SHARED is emitted right after
     * startScan returns, with no result read back from MediaScanner.
     */
    private Observable<Event> saveToGallery(final String videoPath) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriber) {

                MediaScanner mediaScanner = new MediaScanner(activity);
                mediaScanner.startScan(videoPath);

                Toast.makeText(activity, activity.getString(R.string.share_successProcessingVideoMessage), Toast.LENGTH_SHORT).show();

                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean requiresSocialLogin() {
        return true;
    }

    /**
     * Limit of 600, against InstagramShare's 60.
     */
    @Override
    public float getMaxSizeMb() {
        return 600;
    }

}

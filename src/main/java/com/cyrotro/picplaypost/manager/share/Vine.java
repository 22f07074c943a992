/*
 * Shares to Vine by opening the installed app with the media path as an extra, after a toast with
 * instructions. It emits SHARED as soon as the app is launched, not when the user posts. Text
 * sharing completes with no events, the target stays hidden unless the frame is unlocked, and its
 * 6.5 limit feeds the size check in ShareViewModel.renderVideo.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class Vine extends Share {

    public Vine(Activity activity) {
        super(activity, "Vine", "co.vine.android", true, true);
    }

    @Override
    public Observable<Event> shareText(String url, String imageUrl, boolean uploadImage) {
        // Completes at once with no event, so the subscriber sees neither SHARED nor CANCELED.
        return Observable.empty();
    }

    @Override
    public Observable<Event> shareVideo(String url) {
        return launchApp(url);
    }

    @Override
    public Observable<Event> shareImage(String url) {
        return launchApp(url);
    }

    @Override
    public boolean isPreferred() {
        return true;
    }

    @Override
    public float getMaxSizeMb() {
        return 6.5F;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    private Observable<Event> launchApp(final String url) {
        // Read once per call and captured by the OnSubscribe below.
        final String packageName = getPackageName();

        // Runs on the main thread because the toast and startActivity are called inside the
        // OnSubscribe. Both events are emitted right after the launch.
        return Observable.create(new Observable.OnSubscribe<Event>() {

            @Override
            public void call(Subscriber<? super Event> subscriber) {
                Toast.makeText(activity, activity.getText(R.string.vine_instructions), Toast.LENGTH_LONG).show();
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.putExtra("EXTRA_MEDIA_PATH", url);
                // Launches the app as a new task.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
                subscriber.onNext(Event.SHARED);
                subscriber.onCompleted();
            }

        })
                .subscribeOn(AndroidSchedulers.mainThread());

    }
}

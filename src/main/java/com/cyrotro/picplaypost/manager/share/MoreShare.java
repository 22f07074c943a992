package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.picplaypost.R;

import java.io.File;

import rx.Observable;
import rx.Subscriber;

public class MoreShare extends ExternalIntentShare
{
    public MoreShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, "More", "More", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Observable<Event> shareImage(final String path) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriberNotConsumable) {
                // Share the image with the package selected by user
                Intent in = new Intent();
                in.setAction(Intent.ACTION_SEND);
                in.setType("image/*");
                in.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                activity.startActivity(Intent.createChooser(in, activity.getResources().getText(R.string.label_share_via)));
                // SHARED is emitted as soon as the chooser starts, whether the user then picks an
                // app or cancels.
                subscriberNotConsumable.onNext(Event.SHARED);
                subscriberNotConsumable.onCompleted();
            }
        });
    }

    @Override
    public Observable<Event> shareVideo(final String path) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriberNotConsumable) {
                // Share the video with the package selected by user
                Intent in = new Intent();
                in.setAction(Intent.ACTION_SEND);
                in.setType("video/*");
                in.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                // Same chooser flow as shareImage, with the same early SHARED emission.
                activity.startActivity(Intent.createChooser(in, activity.getResources().getText(R.string.label_share_via)));
                subscriberNotConsumable.onNext(Event.SHARED);
                subscriberNotConsumable.onCompleted();
            }
        });
    }
}

/*
 * Shares to mixi through ExternalIntentShare, but video sharing is overridden to open the app's
 * launch activity with the file path in an extra instead of sending a content uri. It also marks
 * itself as a preferred target.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.cyrotro.picplaypost.R;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MixiShare extends ExternalIntentShare
{
    public MixiShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, mixiPackage, "mixi", intentSharingManager);
    }

    @Override
    public boolean isPreferred()
    {
        return true;
    }

    @Override
    public Observable<Event> shareVideo(final String path)
    {
        final String appPackage = getPackageName();
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(Subscriber<? super Event> subscriberNotConsumable) {
                Toast.makeText(activity, activity.getText(R.string.share_via_mixi), Toast.LENGTH_LONG).show();
                // The launcher intent is used, so the path travels only in the "EXTRA_MEDIA_PATH"
                // string extra; setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_TASK.
                Intent shareIntent = activity.getPackageManager().getLaunchIntentForPackage(appPackage);

                shareIntent.putExtra("EXTRA_MEDIA_PATH", path);

                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(shareIntent);
                subscriberNotConsumable.onNext(Event.SHARED);
                subscriberNotConsumable.onCompleted();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

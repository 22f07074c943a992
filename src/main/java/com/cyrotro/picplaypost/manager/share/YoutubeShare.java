/*
 * Shares to YouTube through ExternalIntentShare's intent path, with both boolean flags false. The
 * target is hidden unless the frame is unlocked.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

import rx.Observable;

public class YoutubeShare extends ExternalIntentShare {

    public YoutubeShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, (youtubePackage), "YouTube", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Text sharing completes immediately with no event, so this target only shares media.
     */
    @Override
    public Observable<Event> shareText(String url, String imageUrl, boolean uploadImage) {
        return Observable.empty();
    }
}

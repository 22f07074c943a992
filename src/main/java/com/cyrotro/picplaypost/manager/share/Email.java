package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyrotro.picplaypost.R;

import rx.Observable;

/**
 * Hands the text or the file to an e-mail app through the system chooser. The mailto selector
 * keeps the chooser to apps that send e-mail, while the intent keeps the file's own type.
 */
public class Email extends Share {

    private final IntentSharingManager intentSharingManager;

    public Email(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, "Email", false, false);
        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public Observable<Event> shareText(String text, String link, boolean showUI) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // No package, so the chooser opens and SHARED follows.
        return intentSharingManager.shareToPackage(activity, intent, null);
    }

    @Override
    public Observable<Event> shareVideo(String path) {
        return intentSharingManager.shareVideo(activity, path, createIntent("video/*"), null);
    }

    @Override
    public Observable<Event> shareImage(String path) {
        return intentSharingManager.shareImage(activity, path, createIntent("image/*"), null);
    }

    private Intent createIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "#picplaypost");
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        return intent;
    }
}

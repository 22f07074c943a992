/*
 * MMS target built on PlaygroundShare. Text and image shares go straight to the messaging package
 * through IntentSharingManager, while video uploads follow the Playground flow inherited from the
 * base class.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;

import com.cyrotro.flambesdk.playground.Playground;
import com.cyrotro.flambesdk.social.SocialService;

import rx.Observable;

public class SMSShare extends PlaygroundShare {
    public static String mmsPackage = "com.android.mms";

    private final IntentSharingManager intentSharingManager;

    public SMSShare(Activity activity, Playground playground, IntentSharingManager intentSharingManager) {
        super(activity, "MMS", SocialService.MMS, playground);
        // PlaygroundShare's constructor sets no package, so it is assigned here from the public
        // static mmsPackage.
        packageName = mmsPackage;
        this.intentSharingManager = intentSharingManager;
    }

    @Override
    public Observable<Event> shareText(String text, String link, boolean showUI) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // link and showUI are ignored; the package is set on the intent here because
        // shareToPackage only checks that it is installed and then launches the intent as given.
        shareIntent.setPackage(packageName);
        return intentSharingManager.shareToPackage(activity, shareIntent, packageName);
    }

    @Override
    public Observable<Event> shareImage(String s) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.setType("image/*");
        // Only the type is set here; IntentSharingManager adds the MediaStore content uri and the
        // target package.
        return intentSharingManager.shareImage(activity, s, shareIntent, packageName);
    }

    @Override
    public boolean isPreferred() {
        return true;
    }
}

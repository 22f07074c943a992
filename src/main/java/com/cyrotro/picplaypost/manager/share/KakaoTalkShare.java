/*
 * Declares the KakaoTalk share target, passing its package constant and display name to
 * ExternalIntentShare and always reporting itself visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class KakaoTalkShare extends ExternalIntentShare
{
    public KakaoTalkShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, kakaoTalkPackage, "KakaoTalk", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

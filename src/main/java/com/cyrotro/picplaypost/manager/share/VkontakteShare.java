/*
 * Shares to VKontakte through ExternalIntentShare's intent path, with both boolean flags false,
 * and the target is always visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class VkontakteShare extends ExternalIntentShare {

    public VkontakteShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, (vkontaktePackage), "vkontakte", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

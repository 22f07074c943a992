/*
 * Shares to WeChat through ExternalIntentShare's intent path, with both boolean flags false, and
 * the target is always visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class WeChatShare extends ExternalIntentShare {

    public WeChatShare(Activity activity, IntentSharingManager intentSharingManager) {
        super(activity, false, false, (wechatPackage), "WeChat", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

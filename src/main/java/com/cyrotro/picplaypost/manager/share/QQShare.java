/*
 * Declares the QQ share target, passing its package constant and display name to
 * ExternalIntentShare, but reporting itself as not visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class QQShare extends ExternalIntentShare
{

    public QQShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, qqPackage, "QQ", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}

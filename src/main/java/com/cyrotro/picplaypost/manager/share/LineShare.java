/*
 * Declares the Line share target, passing its package constant and display name to
 * ExternalIntentShare and always reporting itself visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class LineShare extends ExternalIntentShare
{

    public LineShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, linePackage, "Line", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

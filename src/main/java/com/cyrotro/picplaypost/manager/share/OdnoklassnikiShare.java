/*
 * Declares the Odnoklassniki share target, passing its package constant and display name to
 * ExternalIntentShare and always reporting itself visible.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;

public class OdnoklassnikiShare extends ExternalIntentShare
{
    public OdnoklassnikiShare(Activity activity, IntentSharingManager intentSharingManager)
    {
        super(activity, false, false, odnoklassnikiPackage, "Odnoklassniki", intentSharingManager);
    }

    @Override
    public boolean isVisible() {
        return true;
    }
}

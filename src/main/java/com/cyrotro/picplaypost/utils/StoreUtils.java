/*
 * Static helpers for store and app details: the ads manager to use, a market link for a package,
 * whether a package is installed, and the app and store names read from string resources.
 */
package com.cyrotro.picplaypost.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.utils.ads.AdsManager;
import com.cyrotro.picplaypost.utils.ads.GoogleAdsManager;

public class StoreUtils {

    public static AdsManager createAdsManager(Activity activity)
    {
        // Always returns a GoogleAdsManager; no other implementation is chosen here.
        return new GoogleAdsManager(activity);
    }


    public static String buildMarketUrl(String packageName) {
        // Uses the market: scheme, so opening it needs an app that handles that scheme.
        return "market://details?id=" + packageName;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName != null) {
            boolean found = true;
            try {
                // getPackageInfo throws NameNotFoundException for an unknown package, and that
                // exception is the only signal of absence; a null name gives false without asking
                // the package manager.
                context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                found = false;
            }
            return found;
        } else {
            return false;
        }
    }


    public static String getAppName(Context context) {
        return context.getText(R.string.app_name).toString();
    }

    /**
     * The name of the store that buildMarketUrl links to.
     */
    public static String getStoreName(Context context) {
        return context.getText(R.string.store_name).toString();
    }


}

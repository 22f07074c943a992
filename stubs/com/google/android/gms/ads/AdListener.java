// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served by any registry here):
// only the members this app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

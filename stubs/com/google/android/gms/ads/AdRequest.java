// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served by any registry here):
// only the members this app calls. A request carries nothing and is never sent.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads is not served by any registry here):
// only the members this app calls.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width, height chosen by the SDK. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

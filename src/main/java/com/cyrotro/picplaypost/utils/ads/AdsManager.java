package com.cyrotro.picplaypost.utils.ads;

import android.app.Activity;
import android.view.View;

/**
 * Places banner ads and an interstitial for one screen. The setters return this, so a caller
 * sets the state and then acts in one chain. Disabled ads (pro users) create and show nothing.
 */
public abstract class AdsManager {

    /**
     * Implemented by the screen that owns the manager. A new banner is handed to
     * onAdViewCreated with the id it was created for, and the screen adds it to its layout.
     */
    public interface AdsManagerCallbacks {
        void onAdViewCreated(View adView, int id);

        void onAdsDismissed();
    }

    protected final Activity activity;
    protected boolean adsDisabled;
    protected boolean hidden;
    protected int[] adViewIds = new int[0];

    protected AdsManager(Activity activity) {
        this.activity = activity;
    }

    public AdsManager setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
        return this;
    }

    public AdsManager setAdViewIds(int[] adViewIds) {
        this.adViewIds = adViewIds != null ? adViewIds : new int[0];
        return this;
    }

    /**
     * Hidden banners stay out of sight until unhideAds, or until setHidden(false) is followed by
     * updateVisibility.
     */
    public AdsManager setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isEnabled() {
        return !adsDisabled;
    }

    /**
     * The callbacks of the screen, or null when the activity does not implement them.
     */
    protected AdsManagerCallbacks getCallbacks(Activity activity) {
        return activity instanceof AdsManagerCallbacks ? (AdsManagerCallbacks) activity : null;
    }

    /**
     * Creates one banner per id set with setAdViewIds and hands each to onAdViewCreated.
     */
    public abstract void loadAdViews(Activity activity);

    public abstract boolean hasAdViews();

    /**
     * Shows the banners when ads are enabled and not hidden, otherwise hides them.
     */
    public abstract void updateVisibility();

    public abstract AdsManager createInterstitial(Activity activity);

    public abstract void loadInterstitial();

    /**
     * Shows the interstitial if one has loaded; onAdsDismissed follows when it is closed.
     */
    public abstract void showInterstitial();

    public abstract void hideAds();

    public abstract void unhideAds();

    public abstract void pauseAds();

    public abstract void destroyAds();
}

/*
 * Builds AdMob banners for the ids set on the base class and hands each to the screen's callbacks
 * to be placed. It keeps them in a list so that visibility, pausing and teardown reach every one.
 * The interstitial is built, then loaded, and shown only once it reports loaded. The hidden and
 * adsDisabled flags decide what is visible.
 */
package com.cyrotro.picplaypost.utils.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotro.picplaypost.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * AdMob banners and interstitial. The ad unit ids are the string resources banner_ad_unit_id and
 * interstitial_ad_unit_id.
 */
public class GoogleAdsManager extends AdsManager {

    private final List<AdView> adViews = new ArrayList<>();
    private InterstitialAd interstitial;

    public GoogleAdsManager(Activity activity) {
        super(activity);
    }

    @Override
    public void loadAdViews(Activity activity) {
        // A new load replaces the banners of an earlier one.
        destroyAdViews();
        // Checked after clearing, so turning ads off and reloading leaves no banners behind.
        if (adsDisabled) return;

        AdsManagerCallbacks callbacks = getCallbacks(activity);
        for (int id : adViewIds) {
            AdView adView = new AdView(activity);
            adView.setId(id);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
            // A banner created while hidden starts gone and appears only through unhideAds or
            // updateVisibility.
            adView.setVisibility(hidden ? View.GONE : View.VISIBLE);
            adViews.add(adView);
            // The screen gets the banner before loadAd; without callbacks nothing here adds it to
            // a layout.
            if (callbacks != null) {
                callbacks.onAdViewCreated(adView, id);
            }
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public boolean hasAdViews() {
        return !adViews.isEmpty();
    }

    @Override
    public void updateVisibility() {
        // Example: ads enabled and hidden false give visible, so each banner is shown and resumed;
        // either flag set makes them gone and paused.
        boolean visible = !adsDisabled && !hidden;
        for (AdView adView : adViews) {
            adView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                adView.resume();
            } else {
                adView.pause();
            }
        }
    }

    @Override
    public AdsManager createInterstitial(final Activity activity) {
        // Cleared first, so with ads disabled no interstitial from an earlier call can still be
        // loaded or shown.
        interstitial = null;
        if (adsDisabled) return this;

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdsManagerCallbacks callbacks = getCallbacks(activity);
                if (callbacks != null) {
                    callbacks.onAdsDismissed();
                }
            }
        });
        return this;
    }

    @Override
    public void loadInterstitial() {
        if (interstitial != null && !adsDisabled) {
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void showInterstitial() {
        // isLoaded stops a show before the load request has finished; the call then does nothing.
        if (interstitial != null && !adsDisabled && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void hideAds() {
        hidden = true;
        updateVisibility();
    }

    @Override
    public void unhideAds() {
        hidden = false;
        updateVisibility();
    }

    @Override
    public void pauseAds() {
        for (AdView adView : adViews) {
            adView.pause();
        }
    }

    @Override
    public void destroyAds() {
        destroyAdViews();
        interstitial = null;
    }

    private void destroyAdViews() {
        for (AdView adView : adViews) {
            adView.destroy();
            // Destroyed banners are also taken out of their parent, so the layout and the cleared
            // list stay in step.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
        }
        adViews.clear();
    }
}

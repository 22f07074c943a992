/*
 * Base for the app's screens, tying ads, purchases, permissions, connectivity and analytics to the
 * activity lifecycle. onCreate gets the ApplicationState, builds the AdsManager and starts an
 * asynchronous network check. The ad methods read two entitlement flags from ApplicationCache, and
 * if either flag is true the ads manager is put into its disabled state. savePurchases writes
 * those flags, so ad decisions follow the last purchase list passed to handlePurchases or
 * handlePurchasesAndResumeAds. Permission requests go out through requestMissingPermissions and
 * come back in onRequestPermissionsResult, which caches what was granted for the next check.
 */
package com.cyrotro.picplaypost.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.ActivityHistoryStack;
import com.cyrotro.picplaypost.utils.InternetStatus;
import com.cyrotro.picplaypost.utils.StoreUtils;
import com.cyrotro.picplaypost.utils.UIUtils;
import com.cyrotro.picplaypost.utils.ads.AdsManager;
import com.cyrotro.picplaypost.utils.analytics.EasyTrackerParam;
import com.cyrotro.picplaypost.utils.billing.InAppProductsManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public abstract class PPPBaseActivity extends FragmentActivity implements AdsManager.AdsManagerCallbacks {

    @Deprecated
    public static interface WatermarkPurchasingListener {
    }

    /**
     * Runtime permissions checked and requested as a group; getMissingPermissions may return this
     * very list.
     */
    public static List<String> permissions = Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    );
    /**
     * Set in onCreate from the application context, so the application object must be an
     * ApplicationState or the cast fails.
     */
    protected ApplicationState applicationState;
    @Deprecated
    private InAppProductsManager inAppProductsManager;
    /**
     * Created in onCreate; each ad method checks it for null, and getAdsManager creates it on
     * demand.
     */
    private AdsManager adsManager;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        applicationState = (ApplicationState) getApplicationContext();
        adsManager = StoreUtils.createAdsManager(this);
        inAppProductsManager = null;
        // The network check starts here, and its result arrives later on the main thread through
        // the callbacks in checkInternetStatus.
        checkInternetStatus(this);
    }

    public void updateAds(boolean show) {
        if (adsManager != null) {
            adsManager
                    .setAdsDisabled(show)
                    .unhideAds();
        }
    }

    public void showInterstitialAd(int[] viewAdIds, boolean hide) {
        if (adsManager != null) {
            // Users with pro editing or a personal watermark get the ads manager disabled before
            // the ad views load.
            boolean isBannerAvailable = isProEditing() || hasPersonalWatermark();
            adsManager
                    .setAdsDisabled(isBannerAvailable)
                    .setAdViewIds(viewAdIds)
                    .setHidden(hide)
                    .loadAdViews(this);
        }
    }

    public void loadAds() {
        // loadAds and showAds each re-read the flags, so a purchase made between loading and
        // showing still turns the interstitial off.
        boolean isAdFree = isProEditing() || hasPersonalWatermark();

        if (adsManager != null) {
            adsManager
                    .setAdsDisabled(isAdFree)
                    .createInterstitial(this)
                    .loadInterstitial();

        }
    }

    public void showAds() {
        boolean isAdFree = isProEditing() || hasPersonalWatermark();

        if (adsManager != null) {
            adsManager
                    .setAdsDisabled(isAdFree)
                    .showInterstitial();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // set animations when starting and ending this activity:
        overridePendingTransition(com.cyrotro.picplaypost.R.anim.push_up_in, com.cyrotro.picplaypost.R.anim.push_up_out);
        final String className = getClass().getSimpleName();
        // The simple class name is pushed on every resume, so coming back to a screen pushes it
        // again.
        ActivityHistoryStack.getInstance().push(className);
        // Re-applies entitlements after each resume, because a purchase may have changed the
        // cached flags while the screen was away.
        refreshAdsVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing resets the hidden state before pausing ads, so refreshAdsVisibility on the next
        // resume is not skipped for ads that were hidden.
        if (adsManager != null)
            adsManager
                    .setHidden(false)
                    .pauseAds();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is bracketed by the activityStart here and the activityStop in
        // onStop.
        EasyTracker.getInstance(this).activityStart(this);

        UIUtils.logMemoryUsage("PPPBaseActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void refreshAdsVisibility() {
        if (adsManager != null) {
            // Acts only when ad views exist and are not hidden; otherwise visibility is left
            // untouched.
            if (adsManager.hasAdViews() && !adsManager.isHidden()) {

                adsManager
                        .setAdsDisabled(isProEditing() || hasPersonalWatermark())
                        .updateVisibility();
            }
        }
    }

    public void resumeAds() {
        if (adsManager != null) {
            adsManager
                    .hideAds();
        }
    }

    public void destroyAds() {
        if (adsManager != null) {
            adsManager.destroyAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ads are torn down after the superclass destroy, behind the same null check as the other
        // ad methods.
        destroyAds();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001)
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read from ApplicationCache, which savePurchases writes; every ad decision here combines this
     * with hasPersonalWatermark.
     */
    public boolean isProEditing() {
        return ApplicationCache.getInstance().getBoolean("PRO.EDITING");
    }

    public boolean hasPersonalWatermark() {
        return ApplicationCache.getInstance().getBoolean("personal_watermark");
    }

    private void savePurchases(List<Purchase> purchases) {
        // A null list leaves the cached entitlements as they were, while an empty list writes
        // false for all three flags.
        if(purchases == null) return;
        // Keyed by getSku() of each purchase, so the same product owned twice counts once.
        Map<String, String> ownedProductMap = new HashMap();
        for(Purchase purchase : purchases) {
            String sku = purchase.getSku();
            ownedProductMap.put(sku, sku);
        }
        // Any of the three pro SKUs sets pro editing, which also grants the trimmer and the
        // watermark. For example, a list holding only "5min_vid_trimmer" stores false, true and
        // false for the three flags.
        boolean isProEditing = ownedProductMap.containsKey("pro_editing_test1") || ownedProductMap.containsKey("pro_editing_yearly") || ownedProductMap.containsKey("pro_editing_monthly");
        boolean hasFiveMinutesTrimmer = isProEditing || ownedProductMap.containsKey("5min_vid_trimmer");
        boolean hasPersonalWatermark = isProEditing || ownedProductMap.containsKey("personal_watermark");
        StringBuffer sb = new StringBuffer();
        // A set, so identical order and token pairs are stored once.
        Set<String> ownedProductSet = new HashSet<>();
        for(Purchase purchase : purchases) {
            // cached as "<getOrderId()>-@:@-<getPurchaseToken()>"
            sb.setLength(0);
            sb.append(purchase.getOrderId()).append("-@:@-").append(purchase.getPurchaseToken());
            ownedProductSet.add(sb.toString());
        }

        // All four values are written in one edit, overwriting earlier ones, so a product missing
        // from the new list loses its flag.
        ApplicationCache.getInstance().edit()
                .put("PRO.EDITING", isProEditing)
                .put("5min_vid_trimmer", hasFiveMinutesTrimmer)
                .put("personal_watermark", hasPersonalWatermark)
                .put("KEY.BILLING.PURCHASES", ownedProductSet)
                .apply();
    }

    public void handlePurchases(List<Purchase> purchases) {
        savePurchases(purchases);
    }

    public void handlePurchasesAndResumeAds(List<Purchase> purchases) {
        savePurchases(purchases);
        // Ads are hidden only when the new purchases give an ad-free flag; otherwise they stay as
        // they are.
        if (adsManager != null && (isProEditing() || hasPersonalWatermark())) {
            adsManager.hideAds();
        }
    }


    public AdsManager getAdsManager() {
        // Creates the manager lazily if it is requested while still null, for example before
        // onCreate has run.
        if (adsManager == null) {
            adsManager = StoreUtils.createAdsManager(this);
        }
        return adsManager;
    }

    @Override
    public void onAdViewCreated(View adView, int id) {
    }

    @Override
    public void onAdsDismissed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 105 is the request code used by requestMissingPermissions()
        if (requestCode == 105) {
            // Starts as success and becomes "permission.cancelled" only when the response arrays
            // are empty, as happens when the request is interrupted.
            String status = "permission.ok";
            Set<String> permissionsGranted = new HashSet<String>();
            if (permissions.length > 0 && grantResults.length > 0) {
                int i = 0;
                for (String permission : permissions) {
                    if (grantResults.length < 1) {
                        break;
                    }
                    // grantResults is read in step with permissions, and only granted entries are
                    // kept. For example, WRITE_EXTERNAL_STORAGE granted and CAMERA denied caches
                    // just WRITE_EXTERNAL_STORAGE.
                    if (grantResults[i++] == PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted.add(permission);
                    }
                }
                // Replaces the cached set with this response's grants; getMissingPermissions uses
                // that set to decide whether to check permissions one by one.
                ApplicationCache.getInstance().edit().put("KEY.GRANTED.PERMISSION", permissionsGranted).apply();
            } else {
                status = "permission.cancelled";
            }
            logPermissionResult(status);
        }
    }

    public void logPermissionResult(String status) {
        Log.d(MainActivity.class.getSimpleName(), status);
    }

    private List<String> getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        Set<String> grantedPermissions = ApplicationCache.getInstance().getStringSet("KEY.GRANTED.PERMISSION");
        // On Android M and later with a non-empty cached grant set, each permission is checked
        // live; below M, or before any grant is cached, the whole list counts as missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !grantedPermissions.isEmpty()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    missingPermissions.add(permission);
                }
            }
        } else {
            missingPermissions = permissions;
        }
        return missingPermissions;
    }

    protected void requestMissingPermissions() {
        int requestCounter = ApplicationCache.getInstance().getInt("KEY.PERMISSION.COUNTER");
        List<String> missingPermissions = getMissingPermissions();
        // Requests only while the stored counter is 3 or less and increments it each time. For
        // example, at 3 a request goes out and 4 is stored, after which calls only log
        // "permission.ok", as they do when nothing is missing.
        if (!missingPermissions.isEmpty() && requestCounter <= 3) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]),
                    105);
            ApplicationCache.getInstance().edit().put("KEY.PERMISSION.COUNTER", ++requestCounter).apply();
        } else {
            logPermissionResult("permission.ok");
        }
    }

    public void checkInternetStatus(final Context context) {
        InternetStatus.getInstance()
                .checkStatus(context)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean networkAvailable) {
                        onStatus(networkAvailable);
                    }

                    public void onStatus(Boolean networkAvailable) {
                        // Only the unavailable case shows anything; an available network is
                        // silent.
                        if (!networkAvailable) {
                            String message = getResources().getString(R.string.internet_unavailable);
                            InternetStatus.getInstance().showMessage(context, message);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onTrackError(throwable);
                    }

                    public void onTrackError(Throwable throwable) {
                        Timber.e(PPPBaseActivity.class.getSimpleName(), throwable.getMessage());
                    }
                });
    }

    public Subscription trackEvent(final EasyTrackerParam param) {
        // The event is sent on an io thread so the caller is not blocked; the returned
        // Subscription can be unsubscribed to drop it.
        return Observable
                .just(param)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<EasyTrackerParam>() {
                    public void sendEvent(EasyTrackerParam param) {
                        Map<String, String> params = MapBuilder
                                .createEvent(param.category, param.action, param.label, param.value)
                                .build();
                        // Sends through the tracker for the param's own context rather than this
                        // activity.
                        EasyTracker.getInstance(param.context).send(params);
                    }

                    @Override
                    public void call(EasyTrackerParam param) {
                        sendEvent(param);
                    }
                }, new Action1<Throwable>() {
                    public void onTrackError(Throwable throwable) {
                        Timber.e(PPPBaseActivity.class.getSimpleName(), throwable.getMessage());
                    }

                    @Override
                    public void call(Throwable throwable) {
                        onTrackError(throwable);
                    }
                });
    }
}

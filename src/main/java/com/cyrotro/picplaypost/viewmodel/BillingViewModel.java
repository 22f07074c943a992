/*
 * Holds the app-wide billing state as a singleton. It owns one BillingManager, turns that
 * manager's listener callbacks into Result.Message events on RxJava PublishSubjects, and caches
 * the purchases and SKU details those events carry. init must run before any query method, because
 * the query methods call billingManager, which stays null until then. Each public query creates a
 * subject, attaches any internal caching subscriber, and returns the subject. It starts the
 * BillingManager call on the io scheduler after a 200 ms timer. Purchase results reach callers
 * through the shared purchaseSubject field, which onPurchasesUpdated completes and clears, while
 * SKU results go to the subject handed to each query.
 */
package com.cyrotro.picplaypost.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableField;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cyrotro.picplaypost.manager.ApplicationCache;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.utils.billing.BillingManager;
import com.cyrotro.picplaypost.utils.billing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class BillingViewModel {
    /**************************************************************************
     * constants
     *************************************************************************/
    private final int maxAttempts = 3;

    /**************************************************************************
     * fields
     *************************************************************************/
    public ObservableField<Boolean> busy = new ObservableField<>(false);
    private SharedPreferences preferences;
    /**
     * Pending purchase request shared by launchPurchaseFlow and queryPurchases. Each call replaces
     * it, so when two calls overlap only the later subject receives the next onPurchasesUpdated
     * message.
     */
    private PublishSubject<Result.Message> purchaseSubject;
    private Context context;
    /**
     * Routes BillingManager callbacks into subjects. Each handler emits one message and then
     * completes its target, so zip and single-result subscribers see exactly one value per
     * request.
     */
    private final BillingManager.BillingUpdatesListener updatesListener = new BillingManager.BillingUpdatesListener() {

        @Override
        public void onBillingClientSetupFinished(PublishSubject<Result.Message> source) {
            // A null source means no one is waiting for this result, so the callback is dropped.
            if (source == null) return;
            source.onNext(
                    new Result.Message()
                            .setCode(billingManager.getResponseCode())
                            .setEvent("onBillingClientSetupFinished")
            );
            source.onCompleted();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases, int responseCode) {
            String event = "onPurchasesUpdated.updated";
            // 1: the user cancelled the purchase
            if (responseCode == 1) {
                event = "onPurchasesUpdated.cancelled";
            }

            if (purchaseSubject != null) {
                Result.Message message = new Result.Message()
                        .setEvent(event)
                        .setCode(responseCode)
                        .setItems(purchases);

                purchaseSubject.onNext(message);
                purchaseSubject.onCompleted();
                // Cleared so a later purchase update with no pending request is ignored instead of
                // reaching a subject that has already completed.
                purchaseSubject = null;
            }
        }

        @Override
        public void onSkuDetailsResponse(PublishSubject<Result.Message> source, List<SkuDetails> details, int responseCode) {
            if (source == null) return;
            source.onNext(new Result.Message()
                    .setEvent("onSkuDetailsResponse")
                    .setCode(responseCode)
                    .setItems(details));
            source.onCompleted();
        }
    };

    /**
     * Null until the first init call; every billing method below dereferences it.
     */
    private BillingManager billingManager = null;
    /**
     * Last purchase list taken from a purchase message; each new message replaces it wholesale,
     * and findPurchase searches it.
     */
    private List<Purchase> purchases = new ArrayList<>();
    /**
     * Concatenation of subsSkuDetails followed by inAppSkuDetails, rebuilt by queryAllSkuDetails;
     * while it is non-empty, queryAllSkuDetails serves it instead of querying again.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    private List<SkuDetails> inAppSkuDetails = new ArrayList<>();
    private List<SkuDetails> subsSkuDetails = new ArrayList<>();

    /**************************************************************************
     * constructor
     *************************************************************************/
    private static class Wrapper {
        /**
         * Holder idiom: the instance is created when Wrapper is first touched, which is the first
         * getInstance call, and class initialization runs only once.
         */
        private static final BillingViewModel instance = new BillingViewModel();
    }

    public static BillingViewModel getInstance() {
        return Wrapper.instance;
    }

    private BillingViewModel() {
    }

    /**************************************************************************
     * init
     *************************************************************************/
    public BillingViewModel init(ApplicationState state) {
        // Only the first call sets up context, preferences and the BillingManager; later calls
        // return the same instance unchanged, whatever state they pass.
        if (billingManager == null) {
            context = state.getApplicationContext();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String base64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            billingManager = BillingManager
                    .getInstance()
                    .setListener(updatesListener)
                    .init(context, base64);
        }

        return this;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public List<SkuDetails> getSkuDetails() {
        // When the list is null this returns a fresh empty list that is not cached; otherwise it
        // returns the cached list itself.
        return (skuDetails == null) ? new ArrayList<SkuDetails>() : skuDetails;
    }

    public List<SkuDetails> getSubsSkuDetails() {
        return (subsSkuDetails == null) ? new ArrayList<SkuDetails>() : subsSkuDetails;
    }

    /**************************************************************************
     * billing events
     *************************************************************************/
    public Observable<Boolean> observeBillingReady() {
        return billingManager.observeReady();
    }

    public PublishSubject<Result.Message> launchPurchaseFlow(
            final Activity activity,
            final String sku,
            final String type) {
        purchaseSubject = PublishSubject.create();
        // Subscribed before the subject is returned, so the purchase cache updates whenever a
        // message arrives. onErrorReturn turns an error into a code-0 update carrying the current
        // cache, which is set to an empty list first if it was null.
        purchaseSubject
                .onErrorReturn(new Func1<Throwable, Result.Message>() {
                    @Override
                    public Result.Message call(Throwable throwable) {
                        if (purchases == null) purchases = new ArrayList<>();
                        return new Result.Message()
                                .setEvent("onPurchasesUpdated.updated")
                                .setCode(0)
                                .setItems(purchases);
                    }
                })
                .subscribe(new Action1<Result.Message>() {
                    @Override
                    public void call(Result.Message msg) {
                        // cache purchases
                        purchases = msg.getItems(Purchase.class);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(BillingViewModel.class.getSimpleName(), throwable.getMessage());
                    }
                });
        // The 200 ms delay gives the caller time to subscribe to the returned PublishSubject,
        // which does not replay messages sent before a subscription.
        Observable
                .timer(200, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // launch the billing flow
                        Purchase alternativePurchase = null;
                        // Picks the other pro subscription as the one being replaced. For example,
                        // buying pro_editing_yearly while pro_editing_monthly is cached passes
                        // oldSku pro_editing_monthly. Any other SKU, in-app ones included, looks
                        // up pro_editing_yearly, and oldSku is null when no match is cached.
                        if (sku.equals("pro_editing_yearly")) {
                            alternativePurchase = findPurchase("pro_editing_monthly");
                        } else {
                            alternativePurchase = findPurchase("pro_editing_yearly");
                        }

                        String oldSku = (alternativePurchase != null) ? alternativePurchase.getSku() : null;
                        billingManager.initiatePurchaseFlow(activity, sku, oldSku, type);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(BillingViewModel.class.getSimpleName(), throwable.getMessage());
                    }
                });

        return purchaseSubject;
    }

    public PublishSubject<Result.Message> queryPurchases() {
        // Same subject setup as launchPurchaseFlow. In this class purchaseSubject is fed only by
        // onPurchasesUpdated, which completes and clears it.
        purchaseSubject = PublishSubject.create();
        purchaseSubject
                .onErrorReturn(new Func1<Throwable, Result.Message>() {
                    @Override
                    public Result.Message call(Throwable throwable) {
                        if (purchases == null) purchases = new ArrayList<>();
                        return new Result.Message()
                                .setEvent("onPurchasesUpdated.updated")
                                .setCode(0)
                                .setItems(purchases);
                    }
                })
                .subscribe(new Action1<Result.Message>() {
                    @Override
                    public void call(Result.Message msg) {
                        // cache purchases
                        purchases = msg.getItems(Purchase.class);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(BillingViewModel.class.getSimpleName(), throwable.getMessage());
                    }
                });
        // refresh
        Observable
                .timer(200, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // refresh the billing
                        billingManager.queryPurchases();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(BillingViewModel.class.getSimpleName(), throwable.getMessage());
                    }
                });
        return purchaseSubject;
    }

    private void queryInAppSkus(PublishSubject<Result.Message> subject) {
        List<String> skuList = Arrays.asList(
                "5min_vid_trimmer",
                "personal_watermark"
        );
        // The subject is handed to BillingManager together with the type string, so the result
        // comes back on that subject rather than on purchaseSubject.
        billingManager.querySkuDetails("inapp", skuList, subject);
    }

    private void querySubscriptionSkus(PublishSubject<Result.Message> subject) {
        List<String> skuList = Arrays.asList(
                "pro_editing_yearly",
                "pro_editing_monthly"
        );
        billingManager.querySkuDetails("subs", skuList, subject);
    }

    public PublishSubject<Result.Message> queryAllSkuDetails() {
        // combines the results of the subscription and in-app sku queries into a single event
        // using the zip operator
        final PublishSubject<Result.Message> source = PublishSubject.create();
        // Cache hit: the stored combined list is re-sent with code 0 after the same 200 ms delay,
        // and no BillingManager query runs until the cache is emptied, for example by the error
        // path below.
        if (skuDetails != null && skuDetails.size() > 0) {
            Observable
                    .timer(200, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            updatesListener.onSkuDetailsResponse(source, skuDetails, 0);
                        }
                    });
            return source;
        }
        final PublishSubject<Result.Message> subsSubject = PublishSubject.create();
        final PublishSubject<Result.Message> inAppSubject = PublishSubject.create();
        // zip pairs the first message from each subject, so the combined result appears only after
        // both queries report. If either subject never emits, source never gets a message.
        Observable
                .zip(subsSubject, inAppSubject, new Func2<Result.Message, Result.Message, Integer>() {

                    @Override
                    public Integer call(Result.Message subs, Result.Message inapp) {
                        subsSkuDetails = subs.getItems(SkuDetails.class);
                        inAppSkuDetails = inapp.getItems(SkuDetails.class);

                        // Rebuilt from scratch with subscriptions first. For example, 2
                        // subscription details and 2 in-app details give a 4-item list with the
                        // subscriptions at indexes 0 and 1.
                        skuDetails = new ArrayList<>();
                        for (SkuDetails detail : subsSkuDetails) {
                            skuDetails.add(detail);
                        }
                        for (SkuDetails detail : inAppSkuDetails) {
                            skuDetails.add(detail);
                        }
                        return 0;
                    }

                }).subscribeOn(Schedulers.io())
                .onErrorReturn(new Func1<Throwable, Integer>() {
                    @Override
                    public Integer call(Throwable throwable) {
                        subsSkuDetails = new ArrayList<>();
                        inAppSkuDetails = new ArrayList<>();
                        skuDetails = new ArrayList<>();
                        return 0;
                    }
                }).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer responseCode) {
                updatesListener.onSkuDetailsResponse(source, skuDetails, responseCode);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // propagate the error to the receiver
                source.onError(throwable);
                Timber.e(BillingViewModel.class.getSimpleName(),
                        throwable.getMessage());
            }
        });
        // launch the queries
        querySubscriptionSkus(subsSubject);
        queryInAppSkus(inAppSubject);
        return source;
    }

    public void resetNewProductCount() {
        // Writes 3 under the new-product display counter key through ApplicationCache's editor,
        // using put followed by apply.
        ApplicationCache.getInstance().edit()
                .put("KEY.BILLING.COUNT.DISPLAY.NEW.PRODUCT", 3)
                .apply();
    }

    private Purchase findPurchase(String s) {
        // Linear scan that returns the first cached purchase whose SKU text equals s, or null when
        // none matches.
        for (Purchase p : purchases) {
            if (p.getSku().contentEquals(s)) return p;
        }
        return null;
    }
}

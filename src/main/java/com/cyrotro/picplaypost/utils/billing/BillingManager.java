package com.cyrotro.picplaypost.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Process-wide wrapper around the Play BillingClient. Every answer goes to the one
 * BillingUpdatesListener set before init. A request made while the service is disconnected
 * connects first and then runs, so its answer always arrives.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        /**
         * The set-up has finished; getResponseCode() holds its result. The subject is the one
         * waiting in observeReady, or null when nobody waits.
         */
        void onBillingClientSetupFinished(PublishSubject<Result.Message> source);

        /**
         * Purchases from a purchase flow or from queryPurchases. The list is null when there is
         * none to report, as after a cancelled or failed flow.
         */
        void onPurchasesUpdated(List<Purchase> purchases, int responseCode);

        /**
         * The details asked for by querySkuDetails, with the subject given there.
         */
        void onSkuDetailsResponse(PublishSubject<Result.Message> source, List<SkuDetails> details, int responseCode);
    }

    private BillingClient billingClient;
    private BillingUpdatesListener listener;
    /**
     * The result of the last set-up; disconnected until the first one has finished.
     */
    private int responseCode = BillingResponse.SERVICE_DISCONNECTED;
    private boolean setupFinished = false;
    private PublishSubject<Result.Message> setupSubject;

    private static class Wrapper {
        private static final BillingManager instance = new BillingManager();
    }

    public static BillingManager getInstance() {
        return Wrapper.instance;
    }

    private BillingManager() {
    }

    public BillingManager setListener(BillingUpdatesListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds the client and starts connecting. The public key is not used: purchases are taken as
     * the billing service reports them, without a signature check.
     */
    public BillingManager init(Context context, String base64Key) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        startServiceConnection(null);
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Emits once whether billing is usable: at once when the set-up has already finished, else
     * when it finishes.
     */
    public synchronized Observable<Boolean> observeReady() {
        if (setupFinished) {
            return Observable.just(responseCode == BillingResponse.OK);
        }
        if (setupSubject == null) {
            setupSubject = PublishSubject.create();
        }
        return setupSubject.map(new Func1<Result.Message, Boolean>() {
            @Override
            public Boolean call(Result.Message message) {
                return message.getResponseCode() == BillingResponse.OK;
            }
        });
    }

    /**
     * The answer arrives through onPurchasesUpdated. oldSku is the plan that the new one replaces,
     * or null.
     */
    public void initiatePurchaseFlow(final Activity activity, final String sku, final String oldSku, final String type) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(type)
                        .setOldSku(oldSku)
                        .build();
                int code = billingClient.launchBillingFlow(activity, params);
                // a flow that does not start sends no update, so the waiting caller is answered here
                if (code != BillingResponse.OK) {
                    listener.onPurchasesUpdated(null, code);
                }
            }
        });
    }

    /**
     * Reports the owned one-time products and subscriptions together through onPurchasesUpdated.
     * A failed query reports a null list with the failing code.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inApp = billingClient.queryPurchases(SkuType.INAPP);
                if (inApp.getResponseCode() != BillingResponse.OK) {
                    listener.onPurchasesUpdated(null, inApp.getResponseCode());
                    return;
                }
                Purchase.PurchasesResult subs = billingClient.queryPurchases(SkuType.SUBS);
                if (subs.getResponseCode() != BillingResponse.OK) {
                    listener.onPurchasesUpdated(null, subs.getResponseCode());
                    return;
                }
                List<Purchase> purchases = new ArrayList<>();
                if (inApp.getPurchasesList() != null) purchases.addAll(inApp.getPurchasesList());
                if (subs.getPurchasesList() != null) purchases.addAll(subs.getPurchasesList());
                listener.onPurchasesUpdated(purchases, BillingResponse.OK);
            }
        });
    }

    /**
     * type is "inapp" or "subs". The answer goes to onSkuDetailsResponse with the given subject.
     */
    public void querySkuDetails(final String type, final List<String> skuList, final PublishSubject<Result.Message> source) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(type)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int code, List<SkuDetails> details) {
                        listener.onSkuDetailsResponse(source, details, code);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int code, List<Purchase> purchases) {
        listener.onPurchasesUpdated(purchases, code);
    }

    private void executeServiceRequest(Runnable request) {
        if (billingClient.isReady()) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /**
     * The request, if any, runs after the set-up whatever its result; a client that is not ready
     * answers it with an error code.
     */
    private void startServiceConnection(final Runnable request) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int code) {
                PublishSubject<Result.Message> source;
                synchronized (BillingManager.this) {
                    responseCode = code;
                    setupFinished = true;
                    source = setupSubject;
                    setupSubject = null;
                }
                listener.onBillingClientSetupFinished(source);
                if (request != null) request.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                responseCode = BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }
}

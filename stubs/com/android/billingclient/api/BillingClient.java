// Stand-in for the Play Billing Library 1.x (not served by any registry): only the members this
// app uses. There is no Play Store behind it: nothing is ever bought.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Set-up always succeeds; queries answer that nothing is bought, product details are made from the
 * requested skus with a plain price, and every purchase flow ends as cancelled by the user. Only a
 * test can add an owned purchase, through {@link #recordPurchaseForTest}. Callbacks arrive on the
 * main thread; product details come from a thread of the stand-in's own after a short real-time
 * wait, as the service's answer comes after a round trip.
 */
public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Purchases recorded by tests, with their sku type. */
    private static final List<Object[]> RECORDED = new ArrayList<>();
    private static int recordedCount;
    /** How long a product query takes to come back, as a round trip to the service would. */
    private static final long ROUND_TRIP_MS = 200;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a listener for purchase updates");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        List<Purchase> owned = new ArrayList<>();
        synchronized (RECORDED) {
            for (Object[] entry : RECORDED) {
                if (entry[0].equals(skuType)) owned.add((Purchase) entry[1]);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    /**
     * Answers as the service does, after a round trip: the answer is made on a thread of its own,
     * which waits {@link #ROUND_TRIP_MS} of real time before it posts it to the main thread.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ROUND_TRIP_MS);
                } catch (InterruptedException e) {
                    return;
                }
                answerSkuDetails(params, responseListener);
            }
        }, "BillingClient-skuDetails").start();
    }

    private void answerSkuDetails(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final int code;
        final List<SkuDetails> details;
        if (!ready) {
            code = BillingResponse.SERVICE_DISCONNECTED;
            details = null;
        } else {
            code = BillingResponse.OK;
            details = new ArrayList<>();
            try {
                if (params.getSkusList() != null) {
                    for (String sku : params.getSkusList()) {
                        details.add(new SkuDetails(json("productId", sku, "type", params.getSkuType(),
                                "price", "$0.99", "price_amount_micros", 990000L,
                                "price_currency_code", "USD", "title", sku, "description", "")));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(code, details);
            }
        });
    }

    /** Opens no purchase screen: the flow is reported as cancelled by the user. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    /** Consumes a purchase recorded by a test; any other token is not owned. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int result = BillingResponse.ITEM_NOT_OWNED;
        if (!ready) {
            result = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            synchronized (RECORDED) {
                for (Iterator<Object[]> it = RECORDED.iterator(); it.hasNext(); ) {
                    if (((Purchase) it.next()[1]).getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        result = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int code = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    /**
     * For tests only (nothing in the app calls it): records an owned purchase of the sku, which
     * queryPurchases(type) then returns until it is consumed or cleared.
     */
    public static Purchase recordPurchaseForTest(String sku, String type) {
        synchronized (RECORDED) {
            int n = ++recordedCount;
            Purchase purchase;
            try {
                purchase = new Purchase(json("orderId", "test-order-" + n, "productId", sku,
                        "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                        "purchaseToken", "test-token-" + UUID.randomUUID(),
                        "autoRenewing", SkuType.SUBS.equals(type)), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            RECORDED.add(new Object[] {type, purchase});
            return purchase;
        }
    }

    /** For tests only: forgets every purchase recorded by recordPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (RECORDED) {
            RECORDED.clear();
        }
    }

    private static String json(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object.toString();
    }
}

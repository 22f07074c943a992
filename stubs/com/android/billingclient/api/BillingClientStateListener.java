// Stand-in for the Play Billing Library 1.x (not served by any registry): only the members this
// app uses.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}

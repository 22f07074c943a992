// Stand-in for the Play Billing Library 1.x (not served by any registry): only the members this
// app uses.
package com.android.billingclient.api;

/**
 * A builder fills one params object in place; build returns that same object, not a copy.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;
    private String oldSku;

    private BillingFlowParams() {}

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public String getOldSku() {
        return oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {}

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

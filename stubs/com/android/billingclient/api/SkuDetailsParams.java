// Stand-in for the Play Billing Library 1.x (not served by any registry): only the members this
// app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder fills one params object that build returns; setSkusList keeps a copy of the given
 * list.
 */
public class SkuDetailsParams {
    private List<String> skusList;
    private String skuType;

    private SkuDetailsParams() {}

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {}

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

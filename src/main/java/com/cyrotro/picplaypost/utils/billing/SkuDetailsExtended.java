package com.cyrotro.picplaypost.utils.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

/**
 * Product details together with the purchase of that product, if the user owns it.
 */
public class SkuDetailsExtended extends SkuDetails {
    private Purchase purchase;

    public SkuDetailsExtended(String json) throws JSONException {
        super(json);
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    /**
     * True once a purchase of this product is attached, i.e. the product is owned.
     */
    public boolean isSelected() {
        return purchase != null;
    }
}

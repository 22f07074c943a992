// Stand-in for the Play Billing Library 1.x (not served by any registry): only the members this
// app uses.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** The details of one product, read from its JSON. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** "SkuDetails: " followed by the JSON; the app parses the JSON back out of this text. */
    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}

// Stand-in for Samsung IAP 6's OwnedProductVo: an item the user owns in the store, read from its JSON.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class OwnedProductVo {
    private final JSONObject json;

    public OwnedProductVo(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    /** "item" or "subscription". */
    public String getType() {
        return json.optString("type");
    }

    public boolean getIsConsumable() {
        return "Y".equals(json.optString("consumableYN"));
    }

    public String getPaymentId() {
        return json.optString("paymentId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }
}

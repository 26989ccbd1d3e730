// Stand-in for Samsung IAP 6's PurchaseVo: a paid payment, read from its JSON.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class PurchaseVo {
    private final JSONObject json;

    public PurchaseVo(JSONObject json) {
        this.json = json;
    }

    public String getPaymentId() {
        return json.optString("paymentId");
    }

    public String getPurchaseId() {
        return json.optString("purchaseId");
    }

    public String getVerifyUrl() {
        return json.optString("verifyUrl");
    }
}

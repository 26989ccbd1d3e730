// Stand-in for Samsung IAP 6's ProductVo: a product of the store's catalog, read from its JSON.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class ProductVo {
    private final JSONObject json;

    public ProductVo(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("itemId");
    }

    public String getItemName() {
        return json.optString("itemName");
    }

    public String getItemDesc() {
        return json.optString("itemDesc");
    }

    public double getItemPrice() {
        return json.optDouble("itemPrice", 0);
    }

    public String getItemPriceString() {
        return json.optString("itemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("currencyCode");
    }

    /** "item" or "subscription". */
    public String getType() {
        return json.optString("type");
    }
}

/*
 * Holds one store product and the details of its purchase in public mutable fields, with a few
 * getters and setters. createWithPurchaseInfo fills the product fields from a JSON string. The
 * transaction fields (payload, transaction id, receipt, token, result code) are set by callers.
 */
package ru.pelraro.mrgservice;

import org.json.JSONObject;

/**
 * Товар магазина и данные его покупки.
 */
public class MRGSPurchaseItem {
    /**
     * The fields are read and written both directly and through the accessors below, and no method
     * checks their values.
     */
    public String sku;
    public String type;
    public String title;
    public String description;
    public String price;
    public String currency;
    /**
     * Micro-units of the price kept as text, e.g. "990000" for a price of 0.99. It is never parsed
     * here.
     */
    public String priceMicros;
    public String developerPayload;
    public String transactionId;
    public String transactionReceipt;
    public String purchaseToken;
    public int resultCode;

    public MRGSPurchaseItem() {
    }

    public MRGSPurchaseItem(String sku) {
        this.sku = sku;
    }

    /**
     * Товар из purchaseInfo - JSON товара, как его отправляют на сервер
     * (productId, type, title, description, price, price_amount_micros, price_currency_code).
     */
    public static MRGSPurchaseItem createWithPurchaseInfo(String purchaseInfo) {
        MRGSPurchaseItem item = new MRGSPurchaseItem();
        try {
            // Missing keys become null through optString with a null fallback, so a partial JSON
            // still gives an item.
            JSONObject json = new JSONObject(purchaseInfo);
            item.sku = json.optString("productId", null);
            item.type = json.optString("type", null);
            item.title = json.optString("title", null);
            item.description = json.optString("description", null);
            item.price = json.optString("price", null);
            item.priceMicros = json.optString("price_amount_micros", null);
            item.currency = json.optString("price_currency_code", null);
        } catch (Exception e) {
            // Only the JSONObject constructor can throw here, so invalid JSON yields the item with
            // all product fields still null. The method never returns null.
            MRGSLog.error("createWithPurchaseInfo: " + e);
        }
        return item;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }
}

/*
 * Google Play product built by fromGoogleDetails, which copies sku, title, description, price
 * text, micros and currency from SkuDetails into the base fields and keeps the details and their
 * raw JSON.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.SkuDetails;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Товар Google Play со своими SkuDetails.
 */
public class MRGSGooglePurchaseItem extends MRGSPurchaseItem {
    // JSON товара (SkuDetails), отправляется на сервер как GOOGLE_ITEM
    String rawPurchaseInfo;
    private SkuDetails skuDetails;

    static MRGSGooglePurchaseItem fromGoogleDetails(SkuDetails details) {
        MRGSGooglePurchaseItem item = new MRGSGooglePurchaseItem();
        item.skuDetails = details;
        item.rawPurchaseInfo = details.getOriginalJson();
        item.sku = details.getSku();
        item.title = details.getTitle();
        item.description = details.getDescription();
        item.price = details.getPrice();
        // Micros become a string, so a $0.99 price gives "990000".
        item.priceMicros = String.valueOf(details.getPriceAmountMicros());
        item.currency = details.getPriceCurrencyCode();
        return item;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    boolean hasIntroductoryPrice() {
        // Uses the SkuDetails set by fromGoogleDetails.
        return !MRGSStringUtils.isEmpty(skuDetails.getIntroductoryPrice());
    }
}

/*
 * Converts a Huawei IAP ProductInfo into an MRGS purchase item by copying its id, name,
 * description, display price and currency. The original ProductInfo stays reachable through
 * getProductInfo.
 */
package ru.pelraro.mrgservice.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import ru.pelraro.mrgservice.MRGSPurchaseItem;

public class HuaweiPurchaseItem extends MRGSPurchaseItem {

    private ProductInfo productInfo;

    public static HuaweiPurchaseItem fromProductInfo(ProductInfo productInfo) {
        HuaweiPurchaseItem item = new HuaweiPurchaseItem();
        item.productInfo = productInfo;
        item.sku = productInfo.getProductId();
        item.title = productInfo.getProductName();
        item.description = productInfo.getProductDesc();
        item.price = productInfo.getPrice();
        item.currency = productInfo.getCurrency();
        // The micro-unit price is stored as text, so 990000 becomes "990000".
        item.priceMicros = String.valueOf(productInfo.getMicrosPrice());
        return item;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}

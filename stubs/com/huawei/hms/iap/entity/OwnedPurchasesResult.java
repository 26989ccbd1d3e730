// Stand-in for HMS IAP's OwnedPurchasesResult: owned purchases as parallel lists (product ids, data, signatures).
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Unlike HMS IAP, this stub carries no continuation token, so an owned-purchase listing always
 * comes as one page.
 */
public class OwnedPurchasesResult {
    private final List<String> itemList;
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> itemList, List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.itemList = itemList;
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}

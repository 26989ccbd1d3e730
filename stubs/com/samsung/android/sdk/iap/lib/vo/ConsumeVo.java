// Stand-in for Samsung IAP 6's ConsumeVo: the result of consuming one purchase.
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;
    private final int statusCode;
    private final String statusString;

    public ConsumeVo(String purchaseId, int statusCode, String statusString) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String dump() {
        return "purchaseId: " + purchaseId + ", statusCode: " + statusCode + ", statusString: " + statusString;
    }
}

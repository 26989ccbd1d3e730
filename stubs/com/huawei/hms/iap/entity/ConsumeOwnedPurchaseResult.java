// Stand-in for HMS IAP's ConsumeOwnedPurchaseResult: the answer to a consumed purchase (the caller reads nothing).
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}

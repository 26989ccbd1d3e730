package ru.pelraro.mrgservice.huawei;

import com.huawei.hms.iap.IapClient;

public class HuaweiHelper {

    // Тип продукта MRGS ("cons", "noncons", "subs") -> тип цены Huawei IAP
    public static int productTypeFrom(String type) {
        if ("subs".equals(type)) {
            return IapClient.PriceType.IN_APP_SUBSCRIPTION;
        }
        if ("noncons".equals(type)) {
            return IapClient.PriceType.IN_APP_NONCONSUMABLE;
        }
        return IapClient.PriceType.IN_APP_CONSUMABLE;
    }
}

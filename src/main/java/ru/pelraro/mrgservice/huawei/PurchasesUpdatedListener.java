package ru.pelraro.mrgservice.huawei;

import androidx.annotation.Nullable;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

public interface PurchasesUpdatedListener {
    // Ответ экрана оплаты Huawei (приходит из HuaweiBillingProxyActivity)
    void onPurchasesUpdated(int resultCode, @Nullable PurchaseResultInfo purchaseResultInfo);
}

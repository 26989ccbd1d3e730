/*
 * Callbacks through which a billing reports products loaded and purchases completed, failed or
 * pending; each call passes the billing that raised it.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * Результаты биллинга для игры (когда MRGSBillingDelegateEx не установлен).
 */
public interface MRGSBillingDelegate {
    void loadProductsDidFinished(MRGSBilling billing, ArrayList<MRGSPurchaseItem> items);

    void purchaseComplete(MRGSBilling billing, MRGSPurchaseItem item, String answer);

    void purchaseFail(MRGSBilling billing, MRGSPurchaseItem item, String errorText);

    void purchaseIsPending(MRGSBilling billing, MRGSPurchaseItem item);
}

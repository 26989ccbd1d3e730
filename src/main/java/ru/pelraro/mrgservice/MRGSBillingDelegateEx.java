/*
 * Richer callback set: product responses and product errors arrive as MRGSBankProductsResponse,
 * purchases as MRGSBankPurchaseResult split into success, failure, cancellation and pending, plus
 * a signal when restoring transactions ends.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;

/**
 * Результаты биллинга для игры; если установлен, MRGSBillingDelegate не вызывается.
 */
public interface MRGSBillingDelegateEx {
    void onReceiveProductsResponce(MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBankProductsResponse response);

    void onReceiveSuccessfullPurchase(MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}

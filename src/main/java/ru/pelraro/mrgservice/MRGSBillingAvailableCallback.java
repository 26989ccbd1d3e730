/*
 * Receives the asynchronous answer of isBillingAvailable(Context, callback): whether the store's
 * billing can be used.
 */
package ru.pelraro.mrgservice;

public interface MRGSBillingAvailableCallback {
    void onAvailable(boolean available);
}

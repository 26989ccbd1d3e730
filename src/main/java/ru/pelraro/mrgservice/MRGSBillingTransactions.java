/*
 * Records which transaction ids have already been sent to the server, separately for each user:
 * each user id is a key holding a string set in the MRGSBillingTransactions preferences. Both
 * methods are synchronized so that the read, copy and write in saveTransaction does not drop an id
 * added concurrently.
 */
package ru.pelraro.mrgservice;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Транзакции, уже отправленные на сервер, по пользователям (SharedPreferences).
 */
class MRGSBillingTransactions {
    private static final String PREFERENCES = "MRGSBillingTransactions";

    private final SharedPreferences preferences = MRGService.getAppContext()
            .getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);

    synchronized boolean isTransactionSent(String transactionId, String userId) {
        return preferences.getStringSet(userId, new HashSet<String>()).contains(transactionId);
    }

    synchronized void saveTransaction(String transactionId, String userId) {
        // Copied because the set that getStringSet returns must not be modified.
        Set<String> sent = new HashSet<>(preferences.getStringSet(userId, new HashSet<String>()));
        sent.add(transactionId);
        preferences.edit().putStringSet(userId, sent).apply();
    }
}

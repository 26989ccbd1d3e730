/*
 * Value types exchanged between the game and a billing. A products request is an ordered list of
 * (sku, type) pairs, and its response holds the items the store found and the skus it did not, or
 * else an error with two empty lists. A purchase request names the product with an optional
 * developer payload and an optional subscription to replace. A purchase result carries either a
 * store transaction or an error, and a transaction can be built from a Google Purchase.
 */
package ru.pelraro.mrgservice;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Запросы и ответы биллинга (Billing V2 API).
 */
public class MRGSBillingEntities {

    /**
     * Запрос информации о товарах: пары (sku, тип товара: cons, noncons, subs).
     */
    public static class MRGSBankProductsRequest {
        /**
         * Kept in insertion order, and adding the same sku twice keeps both pairs.
         */
        private final List<MRGSPair<String, String>> items = new ArrayList<>();

        public void add(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public List<MRGSPair<String, String>> getItems() {
            // Returns the live list, so changes made through it change the request.
            return items;
        }
    }

    /**
     * Ответ на запрос товаров: найденные товары и sku, которых нет в магазине, или ошибка.
     */
    public static class MRGSBankProductsResponse {
        public final ArrayList<MRGSPurchaseItem> validItems;
        public final List<String> invalidItems;
        public final MRGSError error;

        public MRGSBankProductsResponse(List<? extends MRGSPurchaseItem> validItems, List<String> invalidItems) {
            // validItems is copied, so later changes to the caller's list are not seen;
            // invalidItems is kept as passed.
            this.validItems = new ArrayList<MRGSPurchaseItem>(validItems);
            this.invalidItems = invalidItems;
            this.error = null;
        }

        public MRGSBankProductsResponse(MRGSError error) {
            // Error responses have empty lists and a non-null error, so error is how callers tell
            // the two kinds apart.
            this.validItems = new ArrayList<>();
            this.invalidItems = new ArrayList<>();
            this.error = error;
        }
    }

    /**
     * Запрос покупки; oldSubscriptionIdentifier - подписка, которую заменяет покупка.
     */
    public static class MRGSBankPurchaseRequest {
        public final String productIdentifier;
        public final Optional<String> developerPayload;
        /**
         * Mutable, and empty unless the purchase replaces an existing subscription.
         */
        public Optional<String> oldSubscriptionIdentifier = Optional.empty();

        public MRGSBankPurchaseRequest(String productIdentifier, String developerPayload) {
            this.productIdentifier = productIdentifier;
            // A null payload becomes an empty Optional.
            this.developerPayload = Optional.ofNullable(developerPayload);
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public boolean hasDeveloperPayload() {
            // A present payload still counts as absent when MRGSStringUtils.isEmpty accepts it.
            return developerPayload.isPresent() && !MRGSStringUtils.isEmpty(developerPayload.get());
        }
    }

    /**
     * Результат покупки: транзакция (успех, отмена, ожидание) или ошибка.
     */
    public static class MRGSBankPurchaseResult {
        private final String productIdentifier;
        private final MRGSPurchaseItem purchaseItem;
        private final MRGSBankTransaction transaction;
        private final MRGSError error;
        private final String developerPayload;

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSBankTransaction transaction, String developerPayload) {
            // Each public constructor sets exactly one of transaction and error, leaving the other
            // null.
            this(productIdentifier, purchaseItem, transaction, null, developerPayload);
        }

        public MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSError error, String developerPayload) {
            this(productIdentifier, purchaseItem, null, error, developerPayload);
        }

        private MRGSBankPurchaseResult(String productIdentifier, MRGSPurchaseItem purchaseItem, MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
            this.productIdentifier = productIdentifier;
            this.purchaseItem = purchaseItem;
            this.transaction = transaction;
            this.error = error;
            this.developerPayload = developerPayload;
        }

        public String getProductIdentifier() {
            return productIdentifier;
        }

        public MRGSPurchaseItem getPurchaseItem() {
            return purchaseItem;
        }

        public MRGSBankTransaction getTransaction() {
            return transaction;
        }

        public MRGSError getError() {
            return error;
        }

        public String getDeveloperPayload() {
            return developerPayload;
        }
    }

    /**
     * Транзакция магазина.
     */
    public static class MRGSBankTransaction {
        private String transactionIdentifier;
        private String rawPurchaseResult;
        private String signature;

        static MRGSBankTransaction fromGooglePurchase(Purchase purchase) {
            MRGSBankTransaction transaction = new MRGSBankTransaction();
            // The store order id becomes the transaction id, and the purchase JSON and its
            // signature are kept raw alongside it.
            transaction.setTransactionIdentifier(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getOriginalJson());
            transaction.setSignature(purchase.getSignature());
            return transaction;
        }

        public String getTransactionIdentifier() {
            return transactionIdentifier;
        }

        public void setTransactionIdentifier(String transactionIdentifier) {
            this.transactionIdentifier = transactionIdentifier;
        }

        public void setRawPurchaseResult(String rawPurchaseResult) {
            this.rawPurchaseResult = rawPurchaseResult;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }
}

/*
 * Builds the payload of one MRGS server request from three maps: GET query fields, POST body
 * fields, and SENDING_PARAMS for the transport. build() wraps the three maps in one outer map
 * without copying them. BankCheckReceipt fills fixed values in its constructor and offers
 * chainable setters for receipt, product and user data, each returning the same request.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Запрос к серверу MRGS: build() даёт пакет {GET, POST, SENDING_PARAMS} для MRGSTransferManager.
 */
public abstract class MRGSRequest {
    /**
     * Package-visible so subclasses fill them directly. build puts these same map objects into its
     * result, so changes made after build still show in the built package.
     */
    final MRGSMap mGet = new MRGSMap();
    final MRGSMap mPost = new MRGSMap();
    final MRGSMap mSendingParams = new MRGSMap();

    MRGSMap build() {
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }

    /**
     * Проверка покупки на сервере: GET action=BankCheckReceipt и sq=sku, в POST - данные чека.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        private final MRGSMap mProduct = new MRGSMap();

        public BankCheckReceipt(boolean sendNow) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("platform", "Android");
            // The product map goes into POST by reference here, so later setPrice or setProductSku
            // calls still reach the POST body.
            mPost.put("product", mProduct);
            mSendingParams.put("SEND_NOW", sendNow);
            mSendingParams.put("SECURE", true);
        }

        public BankCheckReceipt setGooglePurchaseInfo(String purchaseInfo, String purchaseData, String dataSignature) {
            // The purchase info goes into SENDING_PARAMS rather than POST, while the purchase data
            // and signature go into the body.
            mSendingParams.put("GOOGLE_ITEM", purchaseInfo);
            mPost.put("purchaseData", purchaseData);
            mPost.put("dataSignature", dataSignature);
            return this;
        }

        public BankCheckReceipt setPrice(double price, String currency) {
            // Both price overloads write the same price key, so the later call wins. The String
            // overload leaves in place any currency set by the double overload, and the same holds
            // for the two addOfferPrice overloads.
            mProduct.put("price", price);
            mProduct.put("currency", currency);
            return this;
        }

        public BankCheckReceipt setPrice(String price) {
            mProduct.put("price", price);
            return this;
        }

        public BankCheckReceipt addOfferPrice(double price, String currency) {
            mProduct.put("offerPrice", price);
            mProduct.put("offerCurrency", currency);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            mProduct.put("offerPrice", price);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            mProduct.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            mProduct.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            // One sku is written to three places: the GET sq field, the product identifier, and
            // POST transactionIdentifier.
            mGet.put("sq", sku);
            mProduct.put("productIdentifier", sku);
            mPost.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            mProduct.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt) {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            // A payload that MRGSStringUtils.isEmpty rejects is left out of POST entirely, and a
            // later non-empty payload overwrites the earlier one.
            if (!MRGSStringUtils.isEmpty(developerPayload)) {
                mPost.put("developerPayload", developerPayload);
            }
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            mPost.put("promo", promo);
            return this;
        }
    }
}

/*
 * Adapts the Samsung in-app purchase helper to the MRGS billing interface through one lazily
 * created shared instance. Loading products calls getProductsDetails. Its callback converts each
 * ProductVo into an MRGSPurchaseItem, rebuilds the purchaseItems cache keyed by SKU, and reports
 * to delegateEx when one is set, otherwise to delegate. Purchases look their item up in that
 * cache, so products must be loaded before buying. buyItem stores the item in currentProduct and
 * starts payment, and onPayment fills in transaction data and queues a receipt-check packet
 * through MRGSTransferManager. Restoring asks for owned items and queues the same packet for each
 * consumable one found in the cache.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Billing wrapper for Samsung Store.
 */
public class MRGSSamsungIAP extends MRGSBilling implements
        OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener,
        OnConsumePurchasedItemsListener {

    /**
     * Returned by getBillingName and sent as the "billing" field of every receipt-check packet.
     */
    final static String NAME = "samsung";
    /**
     * Tag under which this class writes MRGSPayLog entries.
     */
    final static String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * The one shared instance, created on the first call to instance().
     */
    private static MRGSSamsungIAP instance;

    /**
     * Set only by init, and every store call goes through it, so init must run before loading
     * products, buying or restoring, or these calls hit a null helper.
     */
    IapHelper iapHelper;
    /**
     * Whenever delegateEx is present it gets every callback and this legacy delegate is skipped;
     * the legacy delegate is used only when delegateEx is empty.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * Cache of the last loaded catalogue keyed by SKU. It is cleared and refilled on each
     * successful product load, and lookups return null for unknown SKUs.
     */
    Map<String, MRGSPurchaseItem> purchaseItems = new TreeMap<>();
    /**
     * The purchase in progress. buyItem, onPayment and onGetOwnedProducts set it, and
     * requestSuccess clears it after asking for consumption.
     */
    private Optional<MRGSPurchaseItem> currentProduct = Optional.empty();
    /**
     * When true, a successful product load is followed by restoreTransaction.
     */
    private boolean autoRestoreTransactions;

    /**
     * Private so that instances come only from instance().
     */
    private MRGSSamsungIAP() {
    }

    /**
     * Only the exact string "test" selects test mode, so "Test" or any other value runs in
     * production; a null mode throws from equals.
     */
    void init(Context context, String mode) {
        MRGSLog.v("MRGSSamsungBilling init with mode: " + mode);
        iapHelper = IapHelper.getInstance(context);
        if (mode.equals("test")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
    }

    /**
     * Lazy creation with no locking; callers get the same object on every later call.
     */
    public static MRGSSamsungIAP instance() {
        if (instance == null) {
            instance = new MRGSSamsungIAP();
        }

        return instance;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        // Optional.ofNullable lets a null argument clear the delegate instead of failing.
        this.delegate = Optional.ofNullable(delegate);
    }
    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String productId) {
        // Returns null until products are loaded, and for any SKU the store did not return.
        return purchaseItems.get(productId);
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> params) {
        // The typed product list is ignored; the whole catalogue is always requested.
        getProductsInfoInternal();
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> purchaseItems) {
        // The argument is ignored and the whole catalogue is requested, the same as
        // getProductsInfoWithTypes.
        getProductsInfoInternal();
    }

    private void getProductsInfoInternal() {
        MRGSLog.function();

        // Records the call for the integration check before the store request is made.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        MRGSLog.v("MRGSSamsungBilling getProductsInfoInternal");
        // The empty item-id string requests the whole catalogue, not specific products; the answer
        // arrives asynchronously in onGetProducts.
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void buyItem(String productId) {
        // "cons" is the same type string that products without the "subscription" type get when
        // converted.
        buyItem(productId, "cons");
    }

    @Override
    public void buyItem(String productId, String type) {
        buyItem(productId, type, null);
    }

    @Override
    public void buyItem(String productId, String type, String devPayload) {
        // The SKU must already be in the cache; an unknown SKU fails with code 3 and an empty item
        // id.
        MRGSPurchaseItem purchase = getProductInfo(productId);
        if (purchase == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }
        // These writes change the cached item itself, so type and payload stay on the shared
        // object for later lookups, and a null devPayload clears an earlier payload.
        purchase.sku = productId;
        purchase.type = type;
        purchase.developerPayload = devPayload;

        buyItem(purchase);
    }

    @Override
    public void buyItem(final MRGSPurchaseItem purchase) {
        // A purchase needs a known current user; without one the failure is reported with code 2
        // and nothing is sent to the store.
        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        if (purchase == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // Stored before payment starts so that onPayment and the cancel path can find the item.
        currentProduct = Optional.of(purchase);

        if (!MRGSStringUtils.isEmpty(purchase.developerPayload)) {
            // The payload is saved under the SKU so that onPayment can put it back on the item
            // through getOriginalDeveloperPayload.
            putDeveloperPayload(purchase.sku, purchase.developerPayload);
        }

        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // The payment runs on the UI thread, and a null payload is sent as an empty
                // string; the result arrives in onPayment.
                iapHelper.startPayment(purchase.sku, purchase.developerPayload != null ? purchase.developerPayload : "", false, MRGSSamsungIAP.this);
            }
        });
    }

    @Override
    public void changeItem(String newProductId, String oldProductId, String devPayload) {

    }

    @Override
    public void changeItem(String newProductId, String oldProductId, String type, String devPayload) {

    }

    @Override
    public void changeItem(MRGSPurchaseItem newPurchase, MRGSPurchaseItem oldPurchase) {

    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // "all" asks for every owned product; onGetOwnedProducts then acts only on consumable
        // items.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void autoRestoreTransactions(boolean flag) {
        // Read only in onGetProducts, after a successful load.
        this.autoRestoreTransactions = flag;
    }

    @Override
    public String getBillingName() {
        return NAME;
    }

    @Override
    void requestSuccess(final String successText, final String itemId, MRGSMap data) {
        // All reporting, including the consume request, runs on the UI thread.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + itemId);
                // The item comes from the cache by itemId, while the transaction id and receipt
                // come from currentProduct.
                MRGSPurchaseItem item = getProductInfo(itemId);

                if (delegateEx.isPresent()) {
                    MRGSBankTransaction mrgsBankTransaction = new MRGSBankTransaction();
                    // With no current product, the transaction is built with empty strings.
                    mrgsBankTransaction.setTransactionIdentifier(currentProduct.isPresent() ? currentProduct.get().transactionId : "");
                    mrgsBankTransaction.setRawPurchaseResult(currentProduct.isPresent() ? currentProduct.get().transactionReceipt : "");

                    MRGSBankPurchaseResult purchaseResult = new MRGSBankPurchaseResult(
                            itemId,
                            item,
                            mrgsBankTransaction,
                            item.getDeveloperPayload());
                    delegateEx.get().onReceiveSuccessfullPurchase(purchaseResult);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSSamsungIAP.this, item, successText);
                }

                // The pay log is cleared on success, while requestFail first sends it to the
                // server.
                MRGSPayLog.instance().clear();
                if (currentProduct.isPresent()) {
                    // Consumes by the purchase id kept in transactionReceipt; the result goes to
                    // onConsumePurchasedItems. Clearing currentProduct afterwards means the next
                    // purchase starts with nothing carried over.
                    iapHelper.consumePurchasedItems(currentProduct.get().transactionReceipt, MRGSSamsungIAP.this);
                    currentProduct = Optional.empty();
                }
            }
        });
    }

    @Override
    void requestFail(final int errorCode, final String errorText, final String itemId, MRGSMap data) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + itemId);
                // Starts from a blank item, so delegates get an empty MRGSPurchaseItem when itemId
                // is null or not cached, for example when the "" passed by buyItem matches no
                // cached SKU.
                MRGSPurchaseItem item = new MRGSPurchaseItem();

                if (itemId != null) {
                    MRGSPurchaseItem itemRead = getProductInfo(itemId);
                    if (itemRead != null) {
                        item = itemRead;
                    }
                }

                // отправляем лог на сервер. Что поторое было до фейла заказа.
                MRGSPayLog.instance().sendToServer(errorText);

                if (delegateEx.isPresent()) {
                    // The MRGS error carries the caller's code and text unchanged, and the item's
                    // SKU becomes the product id of the result.
                    MRGSError mrgsbillingError = MRGSBillingError.MRGSBillingError(errorCode, errorText);
                    MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult(item.getSku(), item, mrgsbillingError, item.getDeveloperPayload());
                    delegateEx.get().onReceiveFailedPurchase(mrgsBankPurchaseResult);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this, item, errorText);
                }
            }
        });
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only a result of 0 from checkAppsPackage counts as available; any other result gives
        // false.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        // The answer is computed synchronously; a null callback means the check is skipped
        // entirely.
        if (callback != null) {
            callback.onAvailable(this.isBillingAvailable(context));
        }
    }

// region Billing V2 API - MRGSBankProductsRequest & MRGSBankPurchaseRequest

    /**
     * Requests info for all products of the Samsung Store; the request itself is not used.
     */
    @Override
    public void requestProductsInfoWithRequest(MRGSBankProductsRequest request) {
        // The request's contents are not read; the whole catalogue is always loaded.
        getProductsInfoInternal();
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {

        // Like the other entry points, the product must be cached by an earlier product load.
        MRGSPurchaseItem purchase = getProductInfo(request.getProductIdentifier());
        if (purchase == null) {
            requestFail(3, "[MRGS] Ошибка при покупке, purchase null", "", null);
            return;
        }

        // A missing payload becomes "", which buyItem treats as empty and so does not store it
        // under the SKU.
        purchase.developerPayload = request.getDeveloperPayload().orElse("");

        buyItem(purchase);
    }


// endregion --- Billing V2 API - MRGSBankProductsRequest & MRGSBankPurchaseRequest

//region OnGetProductsDetailsListener
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVos) {
        // Three outcomes: a null errorVo is an unknown error with code 0, a non-zero store code is
        // a store error, and code 0 is success. On either error the legacy delegate gets an empty
        // list, the same as an empty catalogue.
        MRGSLog.v("MRGSSamsungBilling onGetProducts " + errorVo);
        if (errorVo == null) { // unknown
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError billingError = MRGSBillingError.MRGSBillingError(0, "Unknown error loading products info from Samsung Store");
            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBankProductsResponse(billingError));
            }

            if (!delegateEx.isPresent() && delegate.isPresent()) {
                ArrayList<MRGSPurchaseItem> emptyItems = new ArrayList<>();
                delegate.get().loadProductsDidFinished(this, emptyItems);
            }

            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode()));

            // SamsungError keeps the store's own code and text, unlike the code-0 error used for
            // the unknown case.
            MRGSError billingError = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if (delegateEx.isPresent()) {
                delegateEx.get().onReceiveProductsError(new MRGSBankProductsResponse(billingError));
            }
            if (!delegateEx.isPresent() && delegate.isPresent()) {
                ArrayList<MRGSPurchaseItem> emptyItems = new ArrayList<>();
                delegate.get().loadProductsDidFinished(this, emptyItems);
            }

            return;
        }

        // Rebuilds the cache before any delegate is told, so delegates that buy right away find
        // the new items.
        ArrayList<MRGSPurchaseItem> products = mrgsPurchaseItemsFromSamsungProducts(productVos);

        if (delegateEx.isPresent()) {
            // The second list is empty, so no product is ever reported as invalid.
            MRGSBankProductsResponse mrgsBankProductsResponse = new MRGSBankProductsResponse(products, Collections.emptyList());
            delegateEx.get().onReceiveProductsResponce(mrgsBankProductsResponse);
        }
        if (!delegateEx.isPresent() && delegate.isPresent()) {
            delegate.get().loadProductsDidFinished(this, products);
        }

        // Restoring starts only after a successful load, because it needs the fresh cache to match
        // owned items.
        if (autoRestoreTransactions) {
            restoreTransaction();
        }
    }

//endregion

//region OnPaymentListener

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {

        // error code 1: payment canceled by the user
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            // Cancellation is checked first and reported through the cancel callbacks rather than
            // as a failure.
            userCanceledPurchases(currentProduct.get());
            return;
        }

        // A missing error object or purchase counts as an unknown failure with code 0.
        if (errorVo == null || purchaseVo == null) { //Unknown error
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(mrgsError.getErrorText());

            if (delegateEx.isPresent()) {
                String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult(sku, currentProduct.get(), mrgsError, "");
                delegateEx.get().onReceiveFailedPurchase(mrgsBankPurchaseResult);
            }
            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.get(), mrgsError.getErrorText());
            }

            return;
        }

        // The store's code and string appear only in the message text, and the MRGS code is 0. For
        // example, store code 100 with string "X" gives "Error X loading products info from
        // Samsung Store. 100".
        if (errorVo.getErrorCode() != 0) { //Store error
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(
                    0,
                    String.format(Locale.US,
                            "Error %s loading products info from Samsung Store. %d",
                            errorVo.getErrorString(),
                            errorVo.getErrorCode()));
            MRGSLog.error(mrgsError.getErrorText());

            if (delegateEx.isPresent()) {
                String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult(sku, currentProduct.get(), mrgsError, "");
                delegateEx.get().onReceiveFailedPurchase(mrgsBankPurchaseResult);
            }
            if (!delegateEx.isPresent() && delegate.isPresent()) {
                delegate.get().purchaseFail(this, currentProduct.get(), mrgsError.getErrorText());
            }

            return;
        }

        // currentProduct didn't set yet
        if (!currentProduct.isPresent()) {
            // When buyItem was not the entry point, the cached item is looked up by the purchase's
            // id, and the payment and purchase ids are copied onto it.
            MRGSPurchaseItem purchaseItem = getProductInfo(purchaseVo.getPurchaseId());
            if (purchaseItem != null) {
                purchaseItem.transactionId = purchaseVo.getPaymentId();
                purchaseItem.transactionReceipt = purchaseVo.getPurchaseId();
                currentProduct = Optional.of(purchaseItem);
            } else { //Unknown item
                // No matching cached item: the payment is reported as failed with code 0 and
                // nothing is sent to the server.
                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                        "Samsung onPayment item is null");
                if (delegateEx.isPresent()) {
                    String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";
                    MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult(sku, currentProduct.get(), mrgsError, "");
                    delegateEx.get().onReceiveFailedPurchase(mrgsBankPurchaseResult);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(this, currentProduct.get(), mrgsError.getErrorText());
                }

                return;
            }
        }

        // A payload saved by buyItem under this SKU replaces whatever payload the item holds now.
        Optional<String> developerPayload = getOriginalDeveloperPayload(currentProduct.get().sku);
        if (developerPayload.isPresent()) {
            currentProduct.get().developerPayload = developerPayload.get();
        }

        // A successful payment is only queued for server verification here; delegates hear of it
        // later through requestSuccess.
        reportPurchase(purchaseVo, currentProduct.get());
    }

    /**
     * Builds a cancel result that carries the item's transaction data. A null item gives an error
     * result with no item and code 0.
     */
    private void userCanceledPurchases(@Nullable MRGSPurchaseItem mrgsPurchaseItem) {
        MRGSLog.function();
        if (mrgsPurchaseItem != null) {
            final MRGSBankTransaction mrgsBankTransaction = new MRGSBankTransaction();
            mrgsBankTransaction.setTransactionIdentifier(mrgsPurchaseItem.transactionId);
            mrgsBankTransaction.setRawPurchaseResult(mrgsPurchaseItem.transactionReceipt);
            MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult(mrgsPurchaseItem.getSku(),
                    mrgsPurchaseItem,
                    mrgsBankTransaction,
                    mrgsPurchaseItem.getDeveloperPayload());
            callPurchaseCanceledDelegate(mrgsBankPurchaseResult);
        } else {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty");
            MRGSBankPurchaseResult mrgsBankPurchaseResult = new MRGSBankPurchaseResult("", null, mrgsError, "");
            callPurchaseCanceledDelegate(mrgsBankPurchaseResult);
        }
    }

    /**
     * The legacy delegate gets a cancel as purchaseFail, with the error text if there is one,
     * otherwise "User canceled purchase".
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult mrgsBankPurchaseResult) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(mrgsBankPurchaseResult);
                }
                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSSamsungIAP.this,
                            mrgsBankPurchaseResult.getPurchaseItem(),
                            mrgsBankPurchaseResult.getError() != null ? mrgsBankPurchaseResult.getError().getErrorText() : "User canceled purchase");
                }
            }
        });
    }

    /**
     * Builds the receipt-check packet: a GET part with the action and SKU, a POST part with the
     * receipt data, and sending parameters. The packet goes to the transfer buffer and is not sent
     * inline.
     */
    private void reportPurchase(String paymentId, String purchaseId, MRGSPurchaseItem purchaseItem, Optional<String> verifyUrl) {
        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

        MRGSMap product = new MRGSMap();

        product.put("localizedDescription", purchaseItem.description);
        product.put("localizedTitle", purchaseItem.title);
        product.put("price", purchaseItem.price);
        product.put("productIdentifier", purchaseItem.sku);

        MRGSMap purchase = new MRGSMap();
        purchase.put("productId", purchaseItem.sku);
        // Micros come from mrgsPurchaseItemFromSamsungProduct, so 0.99 is sent as "990000".
        purchase.put("price_amount_micros", purchaseItem.getPriceMicros());
        purchase.put("price_currency_code", purchaseItem.getCurrency());
        purchase.put("type", purchaseItem.type);

        MRGSMap finalPacket = new MRGSMap();
        MRGSMap bankCheckCommand = new MRGSMap();

        bankCheckCommand.put("action", "BankCheckReceipt");
        bankCheckCommand.put("sq", purchaseItem.sku);

        finalPacket.put("GET", bankCheckCommand);

        // These ids are written onto the item, which is usually the cached object, before the POST
        // data is read from it.
        purchaseItem.transactionId = paymentId;
        purchaseItem.transactionReceipt = purchaseId;

        MRGSMap getData = new MRGSMap();
        getData.put("transactionReceipt", purchaseId);
        // As the code stands, transactionIdentifier carries the SKU and transactionId carries the
        // payment id.
        getData.put("transactionIdentifier", purchaseItem.sku);
        getData.put("transactionId", purchaseItem.transactionId);
        getData.put("product", product);
        getData.put("platform", "Android");
        getData.put("billing", NAME);

        // The payload is sent only when non-empty, and verifyUrl only when present and non-empty.
        if (!MRGSStringUtils.isEmpty(purchaseItem.developerPayload)) {
            getData.put("developerPayload", purchaseItem.developerPayload);
        }

        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            getData.put("verifyUrl", verifyUrl.get());
        }

        finalPacket.put("POST", getData);

        MRGSMap meta = new MRGSMap();
        // Asks the transfer manager to send this packet at once over a secure channel, with the
        // store item data attached.
        meta.put("SEND_NOW", true);
        meta.put("SECURE", true);
        meta.put("SAMSUNG_ITEM", purchase);
        finalPacket.put("SENDING_PARAMS", meta);

        MRGSTransferManager.addToSendingBuffer(finalPacket);
    }

    /**
     * Checks the purchase before reporting: a null purchase fails with code 0, and an empty
     * paymentId or purchaseId fails with code 3. Each failure goes through requestFail with the
     * item's SKU.
     */
    private void reportPurchase(PurchaseVo purchase, MRGSPurchaseItem item) {
        if (purchase == null) {
            requestFail(0, "[Billing] \u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 Samsung \u043d\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043b \u043f\u043e\u043b\u044f 'paymentId'", item.sku, null);
            return;
        }

        if (MRGSStringUtils.isEmpty(purchase.getPaymentId())) {
            requestFail(3, "[Billing] \u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 Samsung \u043d\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043b \u043f\u043e\u043b\u044f 'paymentId'", item.sku, null);
            return;
        }

        if (MRGSStringUtils.isEmpty(purchase.getPurchaseId())) {
            requestFail(3, "[Billing] \u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 Samsung \u043d\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043b \u043f\u043e\u043b\u044f 'purchaseId'", item.sku, null);
            return;
        }

        reportPurchase(purchase.getPaymentId(), purchase.getPurchaseId(), item, Optional.ofNullable(purchase.getVerifyUrl()));
    }
//endregion

//region Product info -> MRGSPurchaseItem

    private MRGSPurchaseItem mrgsPurchaseItemFromSamsungProduct(ProductVo productVo) {
        MRGSPurchaseItem mrgsPurchaseItem = new MRGSPurchaseItem();
        // Copies the store fields one to one; the price string stays as the store formatted it.
        mrgsPurchaseItem.sku = productVo.getItemId();
        mrgsPurchaseItem.title = productVo.getItemName();
        mrgsPurchaseItem.description = productVo.getItemDesc();
        mrgsPurchaseItem.price = productVo.getItemPriceString();
        mrgsPurchaseItem.currency = productVo.getCurrencyCode();
        // The price in micros is rounded, not truncated. For example, 0.99 times 1_000_000 is
        // close to 989999.99 in floating point and rounds to 990000.
        mrgsPurchaseItem.priceMicros = String.valueOf(Math.round(productVo.getItemPrice() * 1_000_000));
        // Only the type "subscription" maps to "subs"; every other type maps to "cons".
        mrgsPurchaseItem.type = productVo.getType().equals("subscription") ?
                "subs" :
                "cons";
        return mrgsPurchaseItem;
    }

    private ArrayList<MRGSPurchaseItem> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> productVos) {
        // Presized to the store list; the list order follows the store's order, while the map is
        // sorted by SKU.
        ArrayList<MRGSPurchaseItem> itemsArray = new ArrayList<>(productVos.size());

        // Cleared first so that products the store no longer returns drop out of the cache; a
        // later duplicate SKU overwrites the earlier one in the map.
        purchaseItems.clear();

        for (ProductVo productVo : productVos) {
            MRGSPurchaseItem mrgsPurchaseItem = mrgsPurchaseItemFromSamsungProduct(productVo);
            purchaseItems.put(mrgsPurchaseItem.sku, mrgsPurchaseItem);
            itemsArray.add(mrgsPurchaseItem);
        }

        return itemsArray;
    }

// endregion

//region OnGetOwnedListListener

    /**
     * On receive owned products
     */
    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProductList) {
        // A null error object ends the restore silently, with no log and no delegate call.
        if (errorVo == null) { //Unknown error
            return;
        }

        // A non-zero code is only logged, and the loop below still runs over the list.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode()));
        }

        for (OwnedProductVo ownedProductVo : ownedProductList) {
            // Only consumable items of type "item" are restored; other owned products are skipped.
            if (ownedProductVo.getType().equals("item")) {
                if (ownedProductVo.getIsConsumable()) {
                    MRGSPurchaseItem item = getProductInfo(ownedProductVo.getItemId());
                    if (item != null) {
                        item.transactionReceipt = ownedProductVo.getPurchaseId();
                        item.transactionId = ownedProductVo.getPaymentId();
                        // currentProduct is overwritten for each match, so after the loop it holds
                        // the last restored item, while each item is queued separately.
                        currentProduct = Optional.of(item);
                        // Restored purchases are sent without a verify URL.
                        reportPurchase(ownedProductVo.getPaymentId(), ownedProductVo.getPurchaseId(), item, Optional.<String>empty());
                    } else {
                        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProductVo.getItemId());
                    }
                }
            }
        }
    }

//endregion

//region OnConsumePurchasedItemsListener

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList) {
        // Errors here are only logged; no delegate is told about consumption results.
        if (errorVo == null) { //Unknow error
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }

        // On success each consumed item is only written to the verbose log.
        for (ConsumeVo consumed : consumeList) {
            MRGSLog.v("Samsung billing Consumed item " + consumed.dump());
        }
    }

//endregion

    @Override
    public void onPause() {

    }

    /**
     * Both lifecycle hooks have empty bodies.
     */
    @Override
    public void onResume() {

    }

    /**
     * The promo code is ignored and no delegate is called.
     */
    @Override
    public void redeemPromoCode(String code) {

    }
}

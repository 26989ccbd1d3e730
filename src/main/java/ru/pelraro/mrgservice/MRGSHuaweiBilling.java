/*
 * Connects the MRGS billing interface to the Huawei IAP client and reports every outcome to
 * delegateEx when it is set, otherwise to the legacy delegate, always posted to the UI thread.
 * Service calls go through executeServiceRequest: they run at once while connected, and otherwise
 * wait in requestQueue until the single isEnvReady check finishes, whether it succeeds or fails.
 * Product info is fetched one price type at a time by SkuDetailsCollector and cached in products,
 * which every purchase step later reads. A purchase result is parsed and then reported as pending,
 * reported as a success when its order was already recorded, or queued for the server receipt
 * check; requestSuccess then consumes or re-checks the purchase. A restore loads owned purchases
 * of all three types with OwnedPurchasesCollector, runs each through the same path, and uses
 * purchasesToBeRestored as a countdown until restore completion is reported.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.mrgservice.huawei.HuaweiBillingProxyActivity;
import ru.pelraro.mrgservice.huawei.HuaweiHelper;
import ru.pelraro.mrgservice.huawei.HuaweiPurchaseItem;
import ru.pelraro.mrgservice.huawei.PurchasesUpdatedListener;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A single instance comes from instance(); onPurchasesUpdated from PurchasesUpdatedListener is
 * where purchase result codes enter this class.
 */
public class MRGSHuaweiBilling extends MRGSBilling implements PurchasesUpdatedListener  {
    /**
     * Returned by getBillingName and written into each receipt request through setBilling, so the
     * server can tell which billing sent the receipt.
     */
    static final String NAME = "huawei";
    private static final String TAG = MRGSHuaweiBilling.class.getSimpleName();

    @Override
    public String getBillingName() {
        return NAME;
    }

    /**
     * Lazily creates the shared instance under the class lock. billingClient is only assigned in
     * init(Context), so init must run before anything that reaches connectToService or a service
     * request.
     */
    public static synchronized MRGSHuaweiBilling instance() {
        if (self == null) {
            self = new MRGSHuaweiBilling();
        }
        return self;
    }

    /**
     * Only instance() sets this, and it is never reset.
     */
    private static MRGSHuaweiBilling self;
    /**
     * Legacy delegate. It is used only while delegateEx is empty.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Extended delegate. When present it receives every report, and the legacy delegate is
     * skipped.
     */
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();

    /**
     * Set once in init and used by every service call, including the calls made inside both
     * collectors.
     */
    private IapClient billingClient;

    /**
     * Product cache keyed by sku. It is filled only from product-info responses, and buyItem,
     * requestSuccess, purchaseComplete and requestFail all read it, so a sku must be loaded before
     * it can be bought. Reads come from UI and background threads.
     */
    private final Map<String, HuaweiPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases found by the current restore. Each success, failure or pending report polls
     * one entry while restoringState is true, so the list counts reports and does not track which
     * purchase was reported.
     */
    private LinkedList<PurchaseResultInfo> purchasesToBeRestored = new LinkedList<>();
    private Optional<MRGSBillingEntities.MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * The latest buy request. Cancel, error and parse-failure paths read its sku and payload
     * because those results may carry no product id.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * The latest completed purchase, set by purchaseComplete. callPurchaseSuccessfullDelegate
     * reports whatever this holds when it is called, and does nothing while it is empty.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();

    /**
     * When true, each successful product load ends with restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Records which transaction ids were already handled for a user. purchaseComplete checks it so
     * the receipt for the same order is not sent to the server again.
     */
    private MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Runnables waiting for the connection attempt to end. They are drained by proceedRequestQueue
     * on both setup outcomes.
     */
    private ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();
    /**
     * True while an isEnvReady check is in flight. It blocks a second check from starting.
     */
    private boolean connecting;
    /**
     * Result of the last isEnvReady check. It is the only value isBillingAvailable reports.
     */
    private boolean connected;

    /**
     * Creates the client and starts connecting at once, so early requests usually find a
     * connection under way and wait in the queue.
     */
    void init(Context context) {
        MRGSLog.v(TAG + " init");
        billingClient = Iap.getIapClient(context);
        connectToService();
    }

    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        // Because of this guard, requests queued while a check is pending all wait for that one
        // result instead of starting more checks.
        if (connected || connecting) {
            // Не подключаемся, если в данные момент все подключено или идет подключение
            return;
        }
        // Set before the asynchronous call, so an executeServiceRequest made before the check
        // answers only queues its runnable.
        connecting = true;
        // The success listener and the failure listener both end in proceedRequestQueue, so queued
        // work is never left waiting after a check.
        Task<IsEnvReadyResult> isEnvReadyTask = billingClient.isEnvReady();
        isEnvReadyTask.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult isEnvReadyResult) {
                onBillingSetupFinished(isEnvReadyResult);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                onBillingSetupFailed(e);
            }
        });
    }

    private void onBillingSetupFinished(@NonNull IsEnvReadyResult result) {
        connecting = false;
        // Only return code 0 counts as connected. Any other code still drains the queue below,
        // with connected left false.
        connected = result.getReturnCode() == 0;

        if (!connected) {
            Status status = result.getStatus();
            // Status may be null. The -1 code and the fallback text are used only in this log
            // line.
            int errorCode = (status != null) ? status.getStatusCode() : -1;
            String errorMessage = (status != null) ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", errorCode, errorMessage));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        // Queued runnables run even when the check failed. Each one calls the service itself and
        // reports through its own listeners, and the availability callback receives false instead
        // of waiting indefinitely.
        proceedRequestQueue();
    }

    private void onBillingSetupFailed(@NonNull Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;

        // The exception type and status code only pick the log text. Every failure leaves the same
        // state and drains the queue the same way.
        if (e instanceof IapApiException) {
            Status status = ((IapApiException) e).getStatus();
            // 60050: user is not logged in, 60054: region is not supported
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }

        // Drains the queue on failure as well, so callers queued behind a failed check still get
        // an answer.
        proceedRequestQueue();
    }

    /**
     * Posts the product response to the UI thread. The chosen delegate hears first, and any
     * auto-restore starts afterwards, whichever delegate was set.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSHuaweiBilling.this, response.validItems);
                }

                // restoreTransaction does nothing while no product is cached, so a load that
                // cached nothing also restores nothing.
                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * The legacy delegate has no error callback here, so a failed load reaches it as
     * loadProductsDidFinished with an empty list.
     */
    private void callLoadProductsFinishedFailedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    ArrayList<MRGSPurchaseItem> items = new ArrayList<>();
                    delegate.get().loadProductsDidFinished(MRGSHuaweiBilling.this, items);
                }
            }
        });
    }

    /**
     * Reports currentPurchaseResult as it stands at call time. With no completed purchase
     * recorded, nothing is posted and the restore countdown does not move.
     */
    private void callPurchaseSuccessfullDelegate() {
        if (!currentPurchaseResult.isPresent()) {
            return;
        }

        // Read before posting, so the posted runnable reports this result even if
        // currentPurchaseResult changes before it runs.
        final MRGSBillingEntities.MRGSBankPurchaseResult result = currentPurchaseResult.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSHuaweiBilling.this, result.getPurchaseItem(), "OK");
                }

                // Restore countdown. If a restore found 3 purchases, the third success, failure or
                // pending report empties the list, clears restoringState and reports completion.
                // Cancellation reports do not count.
                if (restoringState) {
                    purchasesToBeRestored.poll();
                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });
    }

    /**
     * Only delegateEx has a restore-completed callback. The legacy delegate is told nothing when a
     * restore ends.
     */
    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    /**
     * Failure report. The legacy delegate gets the error text as its message, and during a restore
     * this report also counts down one purchase.
     */
    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveFailedPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseFail(MRGSHuaweiBilling.this, result.getPurchaseItem(), result.getError().getErrorText());

                if (restoringState) {
                    purchasesToBeRestored.poll();
                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });
    }

    /**
     * Cancel report. The legacy delegate receives it as purchaseFail. Unlike the other purchase
     * reports, it does not touch the restore countdown.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseFail(MRGSHuaweiBilling.this, result.getPurchaseItem(), result.getError().getErrorText());
            }
        });
    }

    /**
     * Pending report. The legacy delegate gets purchaseIsPending, and during a restore this report
     * counts down one purchase like success and failure do.
     */
    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceivePendingPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent())
                    delegate.get().purchaseIsPending(MRGSHuaweiBilling.this, result.getPurchaseItem());

                if (restoringState) {
                    purchasesToBeRestored.poll();
                    if (purchasesToBeRestored.isEmpty()) {
                        restoringState = false;
                        callTransactionRestoreComplete();
                    }
                }
            }
        });
    }

    /**
     * Copies the queue and clears it, then posts each runnable to the UI thread in the order they
     * were queued. A runnable that queues again lands in the now-empty requestQueue for the next
     * connection.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> localQueue = new LinkedList<>(requestQueue);
        requestQueue.clear();

        while (!localQueue.isEmpty()) {
            MRGSThreadUtil.invokeInUiThread(localQueue.poll());
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegateEx) {
        this.delegateEx = Optional.ofNullable(delegateEx);
    }

    /**
     * Never returns null. An uncached sku yields a bare MRGSPurchaseItem that carries only the
     * identifier.
     */
    @Override
    public MRGSPurchaseItem getProductInfo(String identifier) {
        Optional<HuaweiPurchaseItem> info = getProductInfoInternal(identifier);
        if (info.isPresent())
            return info.get();
        return new MRGSPurchaseItem(identifier);
    }

    /**
     * The null check matters because ConcurrentHashMap.containsKey throws NullPointerException on
     * a null key. A null or uncached sku gives empty.
     */
    @NonNull
    private Optional<HuaweiPurchaseItem> getProductInfoInternal(String identifier) {
        MRGSLog.function();
        HuaweiPurchaseItem item = null;
        if(identifier != null && products.containsKey(identifier)) {
            item = products.get(identifier);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.empty();
    }

    /**
     * A null or empty list fails with code 3 through the products-error path. Otherwise each item
     * becomes a (sku, type) pair, in input order.
     */
    @Override
    public void getProductsInfoFromPurchaseInfo(@Nullable ArrayList<MRGSPurchaseItem> purchaseInfo) {
        MRGSLog.function();

        if (purchaseInfo == null || purchaseInfo.isEmpty()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "getProductsInfoFromPurchaseInfo with empty products");
            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        ArrayList<Pair<String, String>> products = new ArrayList<Pair<String, String>>(purchaseInfo.size());
        for (MRGSPurchaseItem purchase : purchaseInfo) {
            products.add(new Pair<>(purchase.getSku(), purchase.getType()));
        }
        getProductsInfoWithTypes(products);
    }

    /**
     * items must not be null because it is iterated directly. Each pair is copied into a new
     * products request.
     */
    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> items) {
        MRGSLog.function();

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        for (Pair<String, String> item : items) {
            request.add(item.first, item.second);
        }
        requestProductsInfoWithRequest(request);
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        // Runs before any validation, so even an empty request is recorded by the integration
        // check.
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        // Recorded before the emptiness check, so an empty request also becomes the current one.
        currentProductsRequest = Optional.of(productsRequest);

        // An empty request fails at once with code 3 and never reaches the service or the queue.
        if (productsRequest.isEmpty()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products");
            callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
            return;
        }

        // Runs now if connected. Otherwise it waits for the connection attempt and runs even if
        // that attempt failed.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The collector asks for one price type at a time and calls exactly one of these
                // two listener methods when the chain ends.
                SkuDetailsCollector collector = new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<HuaweiPurchaseItem> skuDetailsList) {
                        // Products are cached before the response is posted, so getProductInfo and
                        // buyItem already find them when the delegate runs.
                        for (HuaweiPurchaseItem skuDetails : skuDetailsList) {
                            addProductInfo(skuDetails);
                        }

                        // A requested sku missing from every response is invalid. For example, a
                        // request for A and C as cons and B as subs, answered with A and B, gives
                        // invalid [C]. A sku whose type is not cons, noncons or subs is never sent
                        // to the service, so it always lands here.
                        LinkedList<String> invalidProducts = new LinkedList<>();
                        HashSet<String> fetchedProductsIds = new HashSet<>();

                        for (HuaweiPurchaseItem skuDetails: skuDetailsList) {
                            fetchedProductsIds.add(skuDetails.getSku());
                        }

                        for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                            if (!fetchedProductsIds.contains(pair.first))
                                invalidProducts.add(pair.first);
                        }

                        // The response pairs the products the service returned with the skus it
                        // did not return.
                        MRGSBillingEntities.MRGSBankProductsResponse response = new MRGSBillingEntities.MRGSBankProductsResponse(skuDetailsList, invalidProducts);
                        callLoadProductsFinishedDelegate(response);
                    }

                    // On error, products already received for earlier types are neither cached nor
                    // reported, because caching happens only in the response branch.
                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
                    }
                });
                collector.collect();
            }
        });
    }

    /**
     * put replaces any earlier object for the same sku, so fields that purchaseComplete had set on
     * the old object are not carried over.
     */
    private void addProductInfo(@NonNull HuaweiPurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Buys without an old subscription. The call goes on to the three-argument overload with a
     * null old id and an empty payload.
     */
    @Override
    public void buyItem(String identifier) {
        MRGSLog.function();
        buyItem(identifier, null);
    }

    /**
     * oldSubscriptionIdentifier is passed on, but the three-argument overload does not put it into
     * the request, so only the sku and an empty payload reach the purchase.
     */
    @Override
    public void buyItem(String identifier, String oldSubscriptionIdentifier) {
        MRGSLog.function();
        buyItem(identifier, oldSubscriptionIdentifier, "");
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();

        // A null item takes the null-sku path, so the caller gets a failure report rather than an
        // exception.
        if (purchaseItem == null) {
            buyItem(null, null, "");
        } else {
            buyItem(purchaseItem.getSku(), null, purchaseItem.getDeveloperPayload());
        }
    }

    /**
     * A null sku is reported with code 3 and no item. Otherwise a request holding only the sku and
     * payload goes to buyItemInternal.
     */
    @Override
    public void buyItem(String identifier, String oldSubscriptionIdentifier, String developerPayload) {
        MRGSLog.function();

        if (identifier == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null, false);
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(identifier, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A request with an old subscription id goes to changeItem. Every other request takes the
        // normal buy path.
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }

        if (request.oldSubscriptionIdentifier.isPresent()) {
            changeItem(request.productIdentifier, request.oldSubscriptionIdentifier.get(), request.developerPayload.orElse(""));
        } else {
            buyItemInternal(request);
        }
    }

    /**
     * Checks run in a fixed order, and each failure goes out as a failure report with its own
     * code: an uncached sku gives 3, no current activity gives 1, and no known user gives 2. The
     * purchase screen launches only after all three pass.
     */
    private void buyItemInternal(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // Set before validation, so even a purchase that fails early leaves its sku where the
        // cancel and error handlers look for it.
        currentPurchaseRequest = Optional.of(request);

        final Activity activity = MRGService.instance().getCurrentActivity();
        Optional<HuaweiPurchaseItem> optionalItem = getProductInfoInternal(request.productIdentifier);
        if (!optionalItem.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3, "Invalid SKU: " + request.productIdentifier),
                    new MRGSPurchaseItem(request.productIdentifier), false);
            return;
        }

        final HuaweiPurchaseItem item = optionalItem.get();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"),
                    item, false);
            return;
        }

        Optional<String> user = MRGSUsers.instance().getCurrentUserIdOptional();
        if (!user.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                    item, false);
            return;
        }

        // The payload is stored under the product id, so the pending, completion and failure
        // handlers can later find it by sku.
        if (request.hasDeveloperPayload()) {
            putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().get());
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSLog.vp(TAG + " call createPurchaseIntent");

                MRGSMetrics.addMetric(-2, 1, 2, 2);

                PurchaseIntentReq req = new PurchaseIntentReq();

                req.setProductId(item.sku);
                // The cached item's type string is mapped to a Huawei price type, the same mapping
                // the consume and owned-purchase queries use.
                req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                if (request.hasDeveloperPayload()) {
                    req.setDeveloperPayload(request.getDeveloperPayload().get());
                }

                // A successful task here only launches the payment UI, and nothing is reported to
                // the delegates at that point. A failed task is reported as code 1 with the
                // exception message.
                Task<PurchaseIntentResult> task = billingClient.createPurchaseIntent(req);
                task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        MRGSLog.v(TAG + " createPurchaseIntent, onSuccess");
                        if (result == null) {
                            MRGSLog.v(TAG + " result is null");
                            MRGSError error = MRGSBillingError.HuaweiError(1, "result is null");
                            requestFail(error, item, false);
                            return;
                        }

                        Status status = result.getStatus();
                        if (status == null) {
                            MRGSLog.v(TAG + " status is null");
                            MRGSError error = MRGSBillingError.HuaweiError(1, "status is null");
                            requestFail(error, item, false);
                            return;
                        }

                        // Payment can only start from a status that carries a resolution. Without
                        // one the purchase is reported as a code 1 failure.
                        if (status.hasResolution()) {
                            HuaweiBillingProxyActivity.launchBilling(activity, status);
                        } else {
                            MRGSLog.v(TAG + " resolution intent is null");
                            MRGSError error = MRGSBillingError.HuaweiError(1, "resolution intent is null");
                            requestFail(error, item, false);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSLog.v(TAG + " createPurchaseIntent, onFiled: " + e);
                        MRGSError error = MRGSBillingError.HuaweiError(1, e.getMessage());
                        requestFail(error, item, false);
                    }
                });
            }
        });
    }

    /**
     * Routes every service call. When connected it is posted to the UI thread; otherwise it is
     * queued and a connection attempt starts, which is a no-op when one is already in flight.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            requestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * Only stores the flag. It takes effect the next time products load successfully.
     */
    @Override
    public void autoRestoreTransactions(boolean value) {
        MRGSLog.v(TAG + " autoRestoreTransactions is " + ((value) ? "enabled" : "disabled"));
        this.autoRestoreTransactions = value;
    }

    /**
     * Volatile because it is set on a background thread and read in the UI-thread delegate
     * runnables.
     */
    private volatile boolean restoringState;

    /**
     * Loads owned purchases of every type and runs each one through the normal purchase path. It
     * does nothing when no product is cached, and in that case no restore-completed callback
     * fires.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        if (products.size() > 0) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // A restore requested while another is running is dropped without any report.
                    if (!restoringState) {
                        MRGSThreadUtil.invokeInBackground(new Runnable() {
                            @Override
                            public void run() {
                                restoringState = true;
                                // Cleared so the countdown starts from the purchases this restore
                                // finds.
                                purchasesToBeRestored.clear();

                                OwnedPurchasesCollector collector = new OwnedPurchasesCollector(billingClient, new OwnedPurchasesCollector.MRGSOwnedPurchasesListener() {
                                    @Override
                                    public void onOwnedPurchasesResponse(List<PurchaseResultInfo> purchases) {
                                        // No owned purchases ends the restore at once. Otherwise
                                        // each purchase is processed synchronously on this
                                        // callback, and completion waits for one report per
                                        // purchase.
                                        purchasesToBeRestored.addAll(purchases);
                                        if (purchasesToBeRestored.isEmpty()) {
                                            MRGSLog.v("restoreTransaction list is empty");
                                            restoringState = false;
                                            callTransactionRestoreComplete();
                                        } else {
                                            for (PurchaseResultInfo item : purchasesToBeRestored) {
                                                proceedPurchase(item);
                                            }
                                        }
                                    }

                                    // A restore error is reported as a products-load failure, and
                                    // onTransactionsRestoreCompleted is not called for it.
                                    @Override
                                    public void onOwnedPurchasesError(MRGSError error) {
                                        restoringState = false;
                                        callLoadProductsFinishedFailedDelegate(new MRGSBillingEntities.MRGSBankProductsResponse(error));
                                    }
                                });
                                collector.collect();
                            }
                        });
                    }
                }
            });
        } else {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    /**
     * Reconnects when the app resumes. The guard makes this a no-op while connected or connecting.
     */
    @Override
    public void onResume() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    /**
     * The context is not used. It returns the last connection result, which is false until the
     * first isEnvReady check succeeds.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    private boolean isBillingAvailable() {
        MRGSLog.v("isBillingAvailable: " + connected);
        return connected;
    }

    /**
     * Answers immediately on the calling thread when already connected. Otherwise the callback
     * waits for the connection attempt and then receives the flag as it stands, which may be
     * false.
     */
    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        if(isBillingAvailable()) {
            if(callback != null)
                callback.onAvailable(isBillingAvailable());
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null)
                            callback.onAvailable(isBillingAvailable());
                    }
                });
            }
        });
    }

    /**
     * Looks up billingIdentifier in the cache; an unknown sku fails with code 3. answer is only
     * logged, and transactionPayload is not used.
     */
    @Override
    void requestSuccess(String answer, String billingIdentifier, MRGSMap transactionPayload) {
        MRGSLog.function(true);
        MRGSLog.v(TAG + " requestSuccess answer: " + answer);

        Optional<HuaweiPurchaseItem> optionalItem = getProductInfoInternal(billingIdentifier);
        if (!optionalItem.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    3, "Unknown sku: " + billingIdentifier),
                    new MRGSPurchaseItem(billingIdentifier), false);
            return;
        }

        final HuaweiPurchaseItem item = optionalItem.get();
        requestSuccess(item);
    }

    /**
     * Consumables are consumed. Anything else records the item's transaction id (the order id that
     * purchaseComplete stored) with the current user, the same pair purchaseComplete passes to
     * isTransactionSent, and then re-checks the purchase state.
     */
    private void requestSuccess(@NonNull HuaweiPurchaseItem item) {
        MRGSLog.function(true);
        if (item.getType().equals("cons")) {
            consumeBoughtItemAsync(item);
        } else {
            transactions.saveTransaction(item.getTransactionId(),
                    MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItemAsync(item);
        }
    }

    /**
     * Consuming takes two steps: this one finds the purchase data for the item's sku among owned
     * purchases of its price type, and the overload below consumes it by token. A missing match or
     * a parse failure is reported as code 1.
     */
    private void consumeBoughtItemAsync(@NonNull final HuaweiPurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(req);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result != null && result.getInAppPurchaseDataList() != null) {
                            InAppPurchaseData inAppPurchaseData = null;
                            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                                // This relies on the item list and the data list being
                                // index-aligned. The first matching sku stops the search even if
                                // its data fails to parse.
                                if (item.sku.equals(result.getItemList().get(i))) {
                                    try {
                                        inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                                    } catch (Exception e) {
                                        MRGSLog.v(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                                    }
                                    break;
                                }
                            }
                            if (inAppPurchaseData != null) {
                                consumeBoughtItemAsync(item, inAppPurchaseData);
                            } else {
                                MRGSError error = MRGSBillingError.HuaweiError(
                                        1, "inAppPurchaseData, inAppPurchaseData is null ");
                                requestFail(error, item, false);
                            }
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(
                                    1, "consumeBoughtItemAsync(item), failed: result is empty");
                            requestFail(error, item, false);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSError error = MRGSBillingError.HuaweiError(1,
                                "consumeBoughtItemAsync(item), failed: " + e);
                        requestFail(error, item, false);
                    }
                });
            }
        });
    }

    /**
     * Consumes by the purchase token taken from the matched data. On success it reports
     * currentPurchaseResult, which is not necessarily this item.
     */
    private void consumeBoughtItemAsync(@NonNull final HuaweiPurchaseItem item,
                                        @NonNull final InAppPurchaseData inAppPurchaseData) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
                req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
                Task<ConsumeOwnedPurchaseResult> task = billingClient.consumeOwnedPurchase(req);
                task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
                    @Override
                    public void onSuccess(ConsumeOwnedPurchaseResult result) {
                        Log.i(TAG, "consumeOwnedPurchase success");
                        if (currentPurchaseResult.isPresent()) {
                            callPurchaseSuccessfullDelegate();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                        // An IapApiException passes its status code on as the error code. Any
                        // other exception is reported as code 1.
                        if (e instanceof IapApiException) {
                            int returnCode = ((IapApiException) e).getStatusCode();
                            MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                            MRGSError error = MRGSBillingError.HuaweiError(returnCode, e.getMessage());
                            requestFail(error, item, false);
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(1,
                                    e.getMessage());
                            requestFail(error, item, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends nothing back to the service. It re-reads owned purchases of the item's price type and
     * treats purchase state 0 for its sku as a confirmed success.
     */
    private void acknowledgeBoughtItemAsync(@NonNull final HuaweiPurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(HuaweiHelper.productTypeFrom(item.type));
                Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(req);
                task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (result != null && result.getInAppPurchaseDataList() != null) {
                            ArrayList<InAppPurchaseData> purchases = new ArrayList<>();
                            // Entries that fail to parse are skipped, so one bad entry does not
                            // stop the search.
                            for (String data : result.getInAppPurchaseDataList()) {
                                try {
                                    purchases.add(new InAppPurchaseData(data));
                                } catch (Exception e) {
                                    MRGSLog.v(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                                }
                            }

                            // Takes the first parsed purchase whose product id equals the item's
                            // sku.
                            Optional<InAppPurchaseData> foundPurchase = MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<InAppPurchaseData, String>() {
                                @Override
                                public boolean match(InAppPurchaseData purchase, String sku) {
                                    return purchase.getProductId().equals(sku);
                                }
                            });

                            // When the sku is not found, nothing is reported to either delegate
                            // and a restore countdown does not move.
                            if (!foundPurchase.isPresent()) {
                                return;
                            }

                            InAppPurchaseData inAppPurchaseData = foundPurchase.get();
                            // 0 means the item is purchased
                            if (inAppPurchaseData.getPurchaseState() == 0) {
                                if (currentPurchaseResult.isPresent()) {
                                    callPurchaseSuccessfullDelegate();
                                }
                            } else {
                                // Any other state is reported as a failure that uses the state
                                // value as its error code.
                                MRGSError error = MRGSBillingError.HuaweiError(
                                        inAppPurchaseData.getPurchaseState(),
                                        "onAcknowledgePurchaseResponse, state: " + inAppPurchaseData.getPurchaseState());
                                requestFail(error, item, false);
                            }
                        } else {
                            MRGSError error = MRGSBillingError.HuaweiError(
                                    1, "acknowledgeBoughtItemAsync, failed: result is empty");
                            requestFail(error, item, false);
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        MRGSError error = MRGSBillingError.HuaweiError(1,
                                "acknowledgeBoughtItemAsync, failed: " + e);
                        requestFail(error, item, false);
                    }
                });
            }
        });
    }

    /**
     * A null identifier falls back to the current request's sku. An uncached sku leaves the item
     * null, and the failure then carries an empty identifier.
     */
    @Override
    void requestFail(int resultCode, String message, String identifier, MRGSMap transactionPayload) {
        HuaweiPurchaseItem productInfo = null;
        if (identifier == null && currentPurchaseRequest.isPresent()) {
            identifier = currentPurchaseRequest.get().getProductIdentifier();
        }

        Optional<HuaweiPurchaseItem> optionalItem = getProductInfoInternal(identifier);
        if (optionalItem.isPresent()) {
            productInfo = optionalItem.get();
        }

        requestFail(MRGSBillingError.MRGSBillingError(resultCode, message), productInfo, false);
    }

    /**
     * Logs the error, sends its text to the server unless skipSendToServer is true (every call in
     * this class passes false), and reports a failed result with the item's sku or "" and the
     * payload stored under that sku.
     */
    private void requestFail(MRGSError error, @Nullable MRGSPurchaseItem purchaseItem, boolean skipSendToServer) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), purchaseItem);
        if (!skipSendToServer) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        String productIdentifier = purchaseItem != null ? purchaseItem.getSku() : "";

        // With no item, null is passed as the sku and the payload falls back to "".
        String developerPayload = getDeveloperPayload(purchaseItem != null ? purchaseItem.getSku() : null).orElse("");
        callPurchaseFailedDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(productIdentifier, purchaseItem, error, developerPayload));
    }

    /**
     * Code 0 with data starts processing. Code 0 without data falls into the error branch with
     * "unknown" as the message, and every other code except the cancel code is reported as an
     * error.
     */
    @Override
    public void onPurchasesUpdated(int resultCode, @Nullable PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();

        if (resultCode == 0 && purchaseResultInfo != null) {
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            proceedPurchasesAsync(purchaseResultInfo);
        } else if (resultCode == 60000) {
            // user cancelled the purchase
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases();
        } else {
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            proceedPurchasesError(resultCode, "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown"));
        }
    }

    /**
     * Moves parsing and the follow-up lookups off the thread that delivered the result.
     */
    private void proceedPurchasesAsync(@NonNull final PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                proceedPurchase(purchaseResultInfo);
            }
        });
    }

    /**
     * Parses the raw purchase data. A parse failure reports code 3 against the current request's
     * sku, and getProductInfo guarantees that item is never null.
     */
    private void proceedPurchase(@NonNull final PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        InAppPurchaseData inAppPurchaseData = null;
        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.v(TAG + " proceedPurchase failed: " + e);
            String identifier = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().productIdentifier : "";
            requestFail(MRGSBillingError.MRGSBillingError(3, e + ""), getProductInfo(identifier), false);
            return;
        }
        // State 0 completes the purchase. Any state other than 0 and the pending marker becomes a
        // code 0 failure for the purchase's own product id.
        int purchaseState = inAppPurchaseData.getPurchaseState();
        if (purchaseState == Integer.MIN_VALUE) {
            // purchase is not finished yet
            purchasePending(inAppPurchaseData, purchaseResultInfo);
        } else if (purchaseState == 0) {
            purchaseComplete(inAppPurchaseData, purchaseResultInfo);
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()),
                    getProductInfo(inAppPurchaseData.getProductId()), false);
        }
    }

    /**
     * The pending result carries the order id and signature but no raw purchase data. Its item is
     * the cached product or a bare one built from the product id.
     */
    private void purchasePending(@NonNull InAppPurchaseData inAppPurchaseData, @NonNull PurchaseResultInfo purchaseResultInfo) {
        MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();

        transaction.setTransactionIdentifier(inAppPurchaseData.getOrderID());
        transaction.setSignature(purchaseResultInfo.getInAppDataSignature());

        String productId = inAppPurchaseData.getProductId();
        Optional<HuaweiPurchaseItem> optionalHuaweiItem = getProductInfoInternal(productId);
        MRGSPurchaseItem item = optionalHuaweiItem.isPresent()
                ? optionalHuaweiItem.get() : new MRGSPurchaseItem(productId);

        String developerPayload = getDeveloperPayload(productId).orElse("");
        callPurchasePendingDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(productId, item, transaction, developerPayload));
    }

    /**
     * Updates the cached item in place with the order id, return code and token, so later lookups
     * of this sku return these purchase fields too.
     */
    private void purchaseComplete(@NonNull InAppPurchaseData inAppPurchaseData, @NonNull PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        String productId = inAppPurchaseData.getProductId();
        Optional<HuaweiPurchaseItem> optionalHuaweiItem = getProductInfoInternal(productId);

        if (optionalHuaweiItem.isPresent()) {
            HuaweiPurchaseItem item = optionalHuaweiItem.get();
            item.transactionId = inAppPurchaseData.getOrderID();
            item.resultCode = purchaseResultInfo.getReturnCode();
            item.purchaseToken = inAppPurchaseData.getPurchaseToken();

            String purchaseData = purchaseResultInfo.getInAppPurchaseData();
            String signature = purchaseResultInfo.getInAppDataSignature();
            String developerPayload = getOriginalDeveloperPayload(productId).orElse("");

            logPurchase(purchaseData, signature, developerPayload);

            MRGSBillingEntities.MRGSBankTransaction transaction = new MRGSBillingEntities.MRGSBankTransaction();
            transaction.setTransactionIdentifier(inAppPurchaseData.getOrderID());
            transaction.setRawPurchaseResult(purchaseData);
            transaction.setSignature(signature);

            // Overwritten on every completion. During a restore with several purchases, each
            // success report reads whichever completion came last.
            currentPurchaseResult = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseResult(item.getSku(), item, transaction, developerPayload));

            // An order already recorded for the current user is reported as a success at once.
            // Otherwise the receipt goes to the server and no report is made here.
            if (transactions.isTransactionSent(transaction.getTransactionIdentifier(),
                    MRGSUsers.instance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfullDelegate();
            } else {
                sendRequestToServer(inAppPurchaseData, purchaseResultInfo, item, developerPayload);
            }
        } else {
            // Purchases of skus that were never loaded cannot be completed and are reported as
            // code 3 failures.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                    getProductInfo(productId), false);
        }
    }

    private void logPurchase(String purchaseData, String signature, String developerPayload) {
        MRGSLog.vp( "purchaseData = " + purchaseData);
        MRGSLog.vp( "dataSignature = " + signature);
        MRGSLog.vp( "payload = " + developerPayload);
    }

    /**
     * Builds the receipt-check request and queues it for sending. No delegate is called on this
     * path.
     */
    private void sendRequestToServer(@NonNull InAppPurchaseData inAppPurchaseData,
                                     @NonNull PurchaseResultInfo purchaseResultInfo,
                                     HuaweiPurchaseItem item,
                                     String developerPayload) {

        // The receipt is a JSON object holding the signature and the raw purchase data exactly as
        // the service returned them.
        String transactionReceipt = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", purchaseResultInfo.getInAppDataSignature())
                .addObject("data", purchaseResultInfo.getInAppPurchaseData()));

        long priceMicros = item.getProductInfo().getMicrosPrice();
        String currencyCode = item.getProductInfo().getCurrency();

        MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        // Micros are used only when they are positive and a currency is present. For example,
        // 1990000 micros with a currency code sends 1.99; otherwise the item's own price is sent.
        if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
            params2Send.setPrice(priceMicros * 1E-6, currencyCode);
        } else {
            params2Send.setPrice(item.price);
        }

        // The transaction id sent here is the purchase token, while the MRGS transaction object
        // holds the order id.
        params2Send
                .setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(item.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(inAppPurchaseData.getPurchaseToken())
                .setDeveloperPayload(developerPayload)
                .setBilling(NAME);

        // For consumables, the user stored with the sku's developer payload is preferred, and the
        // current user, or "", is the fallback.
        if (item.type.equals("cons")) {
            params2Send.setUserId(getUserFromDeveloperPayload(item.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        } else {
            params2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }

        params2Send.setProductType(item.type);

        // Raw product fields go under HUAWEI_ITEM alongside the standard parameters.
        MRGSMap map = new MRGSMap();
        map.put("productId", item.sku);
        map.put("price_amount_micros", priceMicros);
        map.put("price_currency_code", item.getCurrency());
        map.put("type", item.type);
        params2Send.mSendingParams.put("HUAWEI_ITEM", map);

        MRGSLog.vp( "billing params2Send = " + params2Send.build());

        // Queued for sending, so the result arrives later and is not part of this call.
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.v("Product info was send");
    }

    /**
     * Builds a bare item from the current request, or uses a null item and "" when there is none,
     * and reports a code 0 cancellation.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();

        MRGSPurchaseItem item = null;
        if (currentPurchaseRequest.isPresent())
            item = new MRGSPurchaseItem(currentPurchaseRequest.get().productIdentifier);

        String identifier = item != null ? item.getSku() : "";

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        // Falls back to "" when there is no current request or its payload is null or empty.
        Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().developerPayload : Optional.of("");
        if (developerPayload == null || !developerPayload.isPresent()) {
            developerPayload = Optional.of("");
        }
        callPurchaseCanceledDelegate(new MRGSBillingEntities.MRGSBankPurchaseResult(identifier, item, error, developerPayload.get()));
    }

    /**
     * The service's result code becomes the error code. The item is the cached product for the
     * current request's sku, or null.
     */
    private void proceedPurchasesError(int resultCode, String message) {
        MRGSLog.function();
        MRGSLog.error( "proceedPurchasesError: " + message);
        String sku = (currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "");
        Optional<HuaweiPurchaseItem> item = getProductInfoInternal(sku);
        requestFail(MRGSBillingError.HuaweiError(resultCode, message), item.isPresent() ? item.get() : null, false);
    }

    /**
     * A single-use chain: the constructor groups skus by type into a queue in the order cons,
     * noncons, subs and drops empty groups. collect requests one group, onSuccess stores the
     * results and calls collect again, and an empty queue ends the chain with every item
     * collected.
     */
    private static class SkuDetailsCollector implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<HuaweiPurchaseItem> skuDetailsList);

            void onSkuDetailsError(MRGSError error);
        }

        /**
         * Pending groups, each pairing a Huawei price type with the skus of that type.
         */
        private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();

        /**
         * Maps each requested sku to its type string so returned products can be labelled. A sku
         * listed twice keeps the last type here.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();

        /**
         * Products returned so far, across all groups.
         */
        private final ArrayList<HuaweiPurchaseItem> validItems;

        private IapClient client;
        private MRGSSkuDetailsListener listener;

        SkuDetailsCollector(@NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest, @NonNull IapClient client, @NonNull MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;

            validItems = new ArrayList<>(productsRequest.getItems().size());

            List<String> subs = new ArrayList<>();
            List<String> consumables = new ArrayList<>();
            List<String> nonConsumables = new ArrayList<>();

            for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                // The type must be non-null, because switching on a null String throws
                // NullPointerException.
                switch (pair.second) {
                    case "subs":
                        subs.add(pair.first);
                        break;
                    case "noncons":
                        nonConsumables.add(pair.first);
                        break;
                    case "cons":
                        consumables.add(pair.first);
                        break;
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + pair.first);
                        break;
                }
            }

            if (!consumables.isEmpty()) {
                items.add(new MRGSPair<>(IapClient.PriceType.IN_APP_CONSUMABLE, consumables));
            }
            if (!nonConsumables.isEmpty()) {
                items.add(new MRGSPair<>(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsumables));
            }
            if (!subs.isEmpty()) {
                items.add(new MRGSPair<>(IapClient.PriceType.IN_APP_SUBSCRIPTION, subs));
            }
        }

        /**
         * Either starts the next request or, when no group remains, reports everything collected
         * so far.
         */
        void collect() {

            MRGSPair<Integer, List<String>> pair = items.poll();
            if (pair != null) {
                ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(pair.first);
                req.setProductIds(pair.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }

        }

        @Override
        public void onSuccess(ProductInfoResult productInfoResult) {
            // A null result adds nothing, but the chain still moves on to the next group.
            if (productInfoResult != null) {
                fillResult(productInfoResult.getProductInfoList());
            }

            collect();
        }

        /**
         * The first failure ends the chain: the remaining groups are not requested, and the items
         * already collected are dropped.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error( "Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        private void fillResult(List<ProductInfo> skuDetailsList) {

            for (ProductInfo skuDetails : skuDetailsList) {

                final HuaweiPurchaseItem item = HuaweiPurchaseItem.fromProductInfo(skuDetails);

                // The type comes from the request. A product id the service returns without having
                // been requested gets a null type.
                item.type = skusWithTypes.get(skuDetails.getProductId());
                validItems.add(item);

            }
        }
    }

    /**
     * Uses the same one-type-at-a-time chain as SkuDetailsCollector over all three price types in
     * a fixed order, turning each owned purchase into a PurchaseResultInfo with its data and
     * signature.
     */
    private static class OwnedPurchasesCollector implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {

        public interface MRGSOwnedPurchasesListener {
            void onOwnedPurchasesResponse(List<PurchaseResultInfo> purchases);

            void onOwnedPurchasesError(MRGSError error);
        }

        private final Queue<Integer> types = new LinkedList<>();

        /**
         * Accumulates across all three types and is handed to the listener once the queue is
         * empty.
         */
        private final List<PurchaseResultInfo> validItems = new ArrayList<>();

        private IapClient client;
        private MRGSOwnedPurchasesListener listener;

        /**
         * All three types are queued up front, so one collect call fetches consumable, then
         * non-consumable, then subscription purchases.
         */
        OwnedPurchasesCollector(@NonNull IapClient client, @NonNull MRGSOwnedPurchasesListener listener) {
            this.client = client;
            this.listener = listener;
            types.add(IapClient.PriceType.IN_APP_CONSUMABLE);
            types.add(IapClient.PriceType.IN_APP_NONCONSUMABLE);
            types.add(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        }

        void collect() {

            Integer type = types.poll();
            if (type != null) {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onOwnedPurchasesResponse(validItems);
            }

        }

        /**
         * A null result or a null data list adds nothing, but the remaining types are still
         * queried.
         */
        @Override
        public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                fillResult(ownedPurchasesResult);
            }

            collect();
        }

        /**
         * A failure stops the chain, so purchases already gathered from earlier types are not
         * reported.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error( "Error restore transactions. Response message: " + e.getMessage());
            listener.onOwnedPurchasesError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        private void fillResult(OwnedPurchasesResult ownedPurchasesResult) {

            for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo result = new PurchaseResultInfo();
                result.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
                // This relies on the signature list being index-aligned with the data list, one
                // signature per purchase.
                result.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(i));
                validItems.add(result);
            }
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {
    }

    @Override
    public void changeItem(String identifier, String oldSubscriptionIdentifier, String developerPayload) {
    }

    @Override
    public void changeItem(String identifier, String oldSubscriptionIdentifier, String type, String developerPayload) {
    }
}

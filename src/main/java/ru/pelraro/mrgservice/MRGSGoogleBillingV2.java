/*
 * Adapts the Google Play Billing client to the MRGS billing interface: it loads product details,
 * launches purchase and subscription-change flows, and turns store callbacks into delegate events.
 * Calls that need the store go through executeServiceRequest. That method runs them on the UI
 * thread when the client is connected, or queues them until onBillingSetupFinished drains the
 * queue. Product details must be loaded first, because buying, changing and completing a purchase
 * all look items up in the products cache that requestProductsInfoWithRequest fills. A completed
 * purchase is logged and sent to the server as a receipt unless its transaction id was already
 * saved for the current user. The success delegate then fires either at once or after
 * requestSuccess consumes or acknowledges the purchase, with currentPurchaseRequest and
 * currentPurchaseResult carrying the single purchase in flight.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankProductsResponse;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseRequest;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankPurchaseResult;
import ru.pelraro.mrgservice.MRGSBillingEntities.MRGSBankTransaction;
import ru.pelraro.mrgservice.MRGSRequest.BankCheckReceipt;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Registered as both the client's purchase listener and its connection listener, so store results
 * and connection changes all arrive on this one instance and share its fields.
 */
public class MRGSGoogleBillingV2 extends MRGSBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Created lazily by instance() and shared by every caller, so the cache, current request and
     * restore list are process-wide state.
     */
    private static MRGSGoogleBillingV2 self;

    /**
     * Returned by getBillingName and written into each server receipt through setBilling.
     */
    static final String NAME = "google";

    /**
     * Remembers transaction ids already accepted by the server, per user id; purchaseComplete
     * checks it to skip resending, and requestSuccess saves only non-consumable purchases into it.
     */
    private MRGSBillingTransactions transactions;
    /**
     * Created in init; every store call here goes through it, so init must run before any other
     * method touches the store.
     */
    private BillingClient billingClient;
    /**
     * True from the moment a connection attempt is scheduled until onBillingSetupFinished or a
     * disconnect, so connectToService does not start a second attempt meanwhile.
     */
    private boolean connecting;
    /**
     * True only after a setup reported OK and cleared on disconnect; together with isReady it
     * decides whether requests run now or wait in the queue.
     */
    private boolean connected;
    /**
     * Legacy listener; each callback below uses it only when delegateEx is absent.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Extended listener; when present it receives every event and the legacy delegate is skipped
     * entirely.
     */
    private Optional<MRGSBillingDelegateEx> delegateEx = Optional.empty();
    /**
     * Cache of store product details keyed by sku, filled by product requests. Entries are shared
     * objects that later steps mutate (developer payload, sku, transaction id, token, result
     * code), so changes made for one purchase stay visible to the next lookup of the same sku.
     */
    private final Map<String, MRGSGooglePurchaseItem> products = new ConcurrentHashMap<>();

    /**
     * Store requests waiting for a connection; drained once per setup result by
     * proceedRequestQueue, in the order they were added.
     */
    private ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();

    /**
     * When true, each successful product load is followed by restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * True from the start of a restore until every purchase it found has produced a success,
     * failure or pending callback; while true, further restore calls return without querying.
     */
    private volatile boolean restoringState;
    /**
     * Purchases found by the running restore. Each success, failure or pending callback while
     * restoring removes one entry, and reaching empty ends the restore; with three purchases
     * found, the third such callback fires the restore-complete event.
     */
    private LinkedList<Purchase> purchasesToBeRestored = new LinkedList<>();

    /**
     * Last product request passed to requestProductsInfoWithRequest, stored even when it is empty.
     */
    private Optional<MRGSBankProductsRequest> currentProductsRequest = Optional.empty();
    /**
     * Purchase most recently started. Callbacks that arrive without a purchase list or sku (a
     * cancel, a store error, a server failure) take the product id and payload from it.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Result of the last purchase processed by purchaseComplete; callPurchaseSuccessfullDelegate
     * reports it and does nothing while it is empty.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();

    // used to start the billing connection off the calling thread
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized MRGSGoogleBillingV2 instance() {
        if (self == null) {
            self = new MRGSGoogleBillingV2();
        }
        return self;
    }

    void init(Context context) {
        MRGSLog.v("MRGSGoogleBillingV2 init");
        // enablePendingPurchases lets the store deliver PENDING purchases, which proceedPurchase
        // routes to purchasePending. Calling init again replaces the client and starts over with a
        // new transactions store.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        transactions = new MRGSBillingTransactions();
        connected = connecting = false; // the new client is not connected yet
        connectToService();
    }

    /**
     * Starts at most one connection attempt at a time; when already connected or connecting it
     * only logs. The outcome arrives through onBillingSetupFinished or
     * onBillingServiceDisconnected.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (!connected && !connecting) {
            // Set before the task is handed to the executor, so a second call made before
            // startConnection runs is ignored instead of starting another attempt.
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    billingClient.startConnection(MRGSGoogleBillingV2.this);
                }
            });
        }
    }

    // BillingClientStateListener

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Clears connecting first so a later connectToService can retry after a failed setup.
        connecting = false;
        // Only an OK response counts as connected; any other code leaves isBillingAvailable false,
        // so new requests keep queueing and trigger a new attempt.
        connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + result.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }

        // Drained whether or not setup succeeded, so waiting requests are not held forever; each
        // runs against the client in its current state, and a queued availability callback reports
        // false after a failed setup.
        proceedRequestQueue();
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connecting = false;
        connected = false;
        // Reconnects at once only while the app is active; otherwise onResume reconnects when the
        // app comes back.
        if (MRGService.instance()._isAppActive)
            connectToService();
    }

    /**
     * Posts to the UI thread so delegates are always called there. The legacy delegate gets only
     * the valid items; with autoRestoreTransactions on, the restore starts after the delegates
     * run, when the loaded products are already cached, since purchaseComplete needs them.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsResponce(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, response.validItems);
                }

                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * The legacy delegate receives an empty list rather than an error, so it cannot tell a failed
     * load from one with no valid products. No auto-restore starts after a failed load.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveProductsError(response);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().loadProductsDidFinished(MRGSGoogleBillingV2.this, new ArrayList<MRGSPurchaseItem>());
                }
            }
        });
    }

    /**
     * Reads currentPurchaseResult now, before posting, so a later purchase replacing that field
     * cannot change what this callback reports. Does nothing when no result has been built yet.
     */
    private void callPurchaseSuccessfullDelegate() {
        if (!currentPurchaseResult.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult result = currentPurchaseResult.get();

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveSuccessfullPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseComplete(MRGSGoogleBillingV2.this, result.getPurchaseItem(), "OK");
                }

                // During a restore each success counts down purchasesToBeRestored; the one that
                // empties it clears restoringState and reports completion exactly then.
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
     * Only the extended delegate has a restore-complete callback; with just the legacy delegate
     * set, completion is not reported.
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
     * Reached from requestFail for every failure in this class. The legacy delegate gets only the
     * error text; while restoringState is true each failure also counts down
     * purchasesToBeRestored, as the success path does.
     */
    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveFailedPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, result.getPurchaseItem(), result.getError().getErrorText());
                }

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
     * Cancellations do not count toward a running restore, unlike success, failure and pending.
     * The legacy delegate sees a cancel as purchaseFail with the result's error text.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceiveCancelledPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseFail(MRGSGoogleBillingV2.this, result.getPurchaseItem(), result.getError().getErrorText());
                }
            }
        });
    }

    /**
     * Pending purchases count toward a running restore, so a restore still completes when some
     * purchases are awaiting payment.
     */
    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegateEx.isPresent()) {
                    delegateEx.get().onReceivePendingPurchase(result);
                }

                if (!delegateEx.isPresent() && delegate.isPresent()) {
                    delegate.get().purchaseIsPending(MRGSGoogleBillingV2.this, result.getPurchaseItem());
                }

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
     * Copies and then clears the shared queue, so runnables queued while these are being posted
     * wait for the next setup result instead of joining this pass. Each is posted to the UI thread
     * in queue order.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> localQueue = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();

        while (!localQueue.isEmpty())
            MRGSThreadUtil.invokeInUiThread(localQueue.poll());
    }

    //================================================================================
    // API
    //================================================================================

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void setDelegateEx(MRGSBillingDelegateEx delegate) {
        // Passing null switches callbacks back to the legacy delegate, if one is set.
        this.delegateEx = Optional.ofNullable(delegate);
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String sku) {
        // Never returns null: for an uncached or null sku it returns a bare item carrying only
        // that sku.
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(sku);
        return purchaseItemOptional.isPresent() ? purchaseItemOptional.get() : new MRGSPurchaseItem(sku);
    }

    /**
     * Looks the item up by the caller's sku and copies the caller's developer payload onto the
     * cached entry, where it stays for later reads of that sku. Returns empty for a null item or
     * an uncached sku.
     */
    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        if (purchaseItem != null && products.containsKey(purchaseItem.getSku())) {
            Optional<MRGSGooglePurchaseItem> googlePurchaseItemOptional = getProductInfoInternal(purchaseItem.getSku());
            if (googlePurchaseItemOptional.isPresent()) {
                googlePurchaseItemOptional.get().setDeveloperPayload(purchaseItem.getDeveloperPayload());
                return googlePurchaseItemOptional;
            }
        }
        MRGSLog.d("getProductInfoInternal purchaseItem is: null");
        return Optional.empty();
    }

    private Optional<MRGSGooglePurchaseItem> getProductInfoInternal(String sku) {
        MRGSLog.function();
        // Null or uncached skus give an empty result rather than an error; each caller turns that
        // into its own failure or fallback.
        if (sku != null && products.containsKey(sku)) {
            MRGSGooglePurchaseItem item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /**
     * A later load of the same sku replaces the cached item, so payload, token and transaction id
     * set on the old object are not carried over.
     */
    private void addProductInfo(MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    @Override
    public void requestProductsInfoWithRequest(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();

        currentProductsRequest = Optional.of(productsRequest);
        // An empty request fails at once with code 3, without touching the store or the
        // connection.
        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    new MRGSBankProductsResponse(
                            MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
                    )
            );
            return;
        }

        // Queued when not connected, so product requests made before setup finishes still run once
        // a setup result arrives.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The collector queries the inapp batch and then the subs batch, and calls back
                // once with all items found or with the first error.
                SkuDetailsCollector collector = new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> validItems) {
                        // Valid items are cached before the response is built, so the delegates
                        // and any auto-restore they trigger can already look them up.
                        for (MRGSGooglePurchaseItem googleItem: validItems) {
                            addProductInfo(googleItem);
                        }

                        // Invalid products are the requested skus the store did not return;
                        // requesting gems, vip and old when the store returns gems and vip gives
                        // invalid [old].
                        LinkedList<String> invalidProducts = new LinkedList<>();
                        HashSet<String> valid = new HashSet<>();

                        for (MRGSGooglePurchaseItem googleItem: validItems) {
                            valid.add(googleItem.getSku());
                        }

                        for (MRGSPair<String, String> pair: productsRequest.getItems()) {
                            if (!valid.contains(pair.first)) {
                                invalidProducts.add(pair.first);
                            }
                        }

                        MRGSBankProductsResponse response = new MRGSBankProductsResponse(validItems, invalidProducts);
                        callLoadProductsFinishedDelegate(response);
                    }

                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        // An error from either query fails the whole request; items from an
                        // earlier successful batch are neither cached nor reported.
                        MRGSBankProductsResponse response = new MRGSBankProductsResponse(error);
                        callLoadProductsFinishedFailedDelegate(response);
                    }
                });

                collector.collect();
            }
        });
    }

    @Override
    public void getProductsInfoWithTypes(ArrayList<Pair<String, String>> products) {
        MRGSLog.function();
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // Each pair is sku then type; the type decides which store query the sku goes into.
        for (Pair<String, String> p: products) {
            request.add(p.first, p.second);
        }
        requestProductsInfoWithRequest(request);
    }

    @Override
    public void getProductsInfoFromPurchaseInfo(ArrayList<MRGSPurchaseItem> products) {
        MRGSLog.function();
        // Null or empty input fails with code 3 without any store call.
        if (products == null || products.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    new MRGSBankProductsResponse(
                            MRGSBillingError.MRGSBillingError(3, "getProductsInfoFromPurchaseInfo with empty products")
                    )
            );
            return;
        }

        ArrayList<Pair<String, String>> mapProducts = new ArrayList<>(products.size());
        for (MRGSPurchaseItem item : products) {
            // Only sku and type are taken from each item into the product request.
            mapProducts.add(new Pair<String, String>(item.getSku(), item.getType()));
        }
        getProductsInfoWithTypes(mapProducts);
    }

    @Override
    public void buyItem(String productIdentifier) {
        MRGSLog.function();
        // Ends in the three-argument overload with an empty developer payload.
        buyItem(productIdentifier, null);
    }

    @Override
    public void buyItem(String productIdentifier, String subscriptionIdentifierToChange) {
        MRGSLog.function();
        buyItem(productIdentifier, subscriptionIdentifierToChange, "");
    }

    @Override
    public void buyItem(MRGSPurchaseItem purchaseItem) {
        MRGSLog.function();
        // A null item goes through the null-sku branch below and fails with code 3.
        if (purchaseItem == null) {
            buyItem(null, null, "");
        } else {
            buyItem(purchaseItem.getSku(), null, purchaseItem.getDeveloperPayload());
        }
    }

    @Override
    public void buyItem(
            String sku,
            String type,
            String developerPayload
    ) {
        MRGSLog.function();
        // Fails at once with code 3 and no purchase item, so the failure result carries an empty
        // sku.
        if (sku == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                    null,
                    false
            );
            return;
        }

        buyItemInternal(
                new MRGSBankPurchaseRequest(
                        sku,
                        developerPayload
                )
        );
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        // A null request fails with code 3 and no item.
        if (request == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"),
                    null,
                    false
            );
            return;
        }

        // A request that names an old subscription becomes a subscription change; a missing
        // payload is passed on as an empty string.
        if (request.oldSubscriptionIdentifier.isPresent()) {
            changeItem(request.productIdentifier, request.oldSubscriptionIdentifier.get(), request.developerPayload.orElse(""));
        } else {
            buyItemInternal(request);
        }
    }

    private void buyItemInternal(
            @NonNull MRGSBankPurchaseRequest request
    ) {
        // Validates in order: cached sku, current activity, known user. Failures report through
        // requestFail with codes 3, 1 and 2. Only then is the payload stored and the billing flow
        // launched; the store's answer arrives later in onPurchasesUpdated.
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();

        // Set before validation, so failures and later callbacks can name this product even when
        // validation stops here.
        currentPurchaseRequest = Optional.of(request);

        final Activity activity = MRGService.instance().getCurrentActivity();
        Optional<MRGSGooglePurchaseItem> purchaseItem = getProductInfoInternal(request.productIdentifier);
        // The billing flow needs the item's SkuDetails, so the product must have been loaded
        // earlier through a product request.
        if (!purchaseItem.isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.productIdentifier),
                    new MRGSPurchaseItem(request.productIdentifier),
                    false
            );
            return;
        }

        final MRGSGooglePurchaseItem item = purchaseItem.get();

        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"),
                    item,
                    false
            );
            return;
        }

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                    item,
                    false
            );
            return;
        }

        // Stored by product id so purchase callbacks, which only know the sku, can recover it
        // through getDeveloperPayload.
        if (request.hasDeveloperPayload()) {
            putDeveloperPayload(request.getProductIdentifier(), request.getDeveloperPayload().get());
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread now, or after the next setup result when not connected.
                MRGSMetrics.addMetric(-2, 1, 2, 2);

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(item.getSkuDetails())
                        .build();

                BillingResult result = billingClient.launchBillingFlow(activity, params);
                // Only an immediate refusal from launchBillingFlow is handled here; an OK launch
                // means the outcome comes later through onPurchasesUpdated.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
                    requestFail(error, item, false);
                }
            }
        });
    }

    @Override
    public void changeItem(String skuNewSubscription, String skuOldSubscription, String developerPayload) {
        MRGSLog.function();
        // Both skus must be cached; if either is missing the change fails with code 3 and no item.
        Optional<MRGSGooglePurchaseItem> purchaseItem = getProductInfoInternal(skuNewSubscription);
        Optional<MRGSGooglePurchaseItem> oldItem = getProductInfoInternal(skuOldSubscription);
        if (purchaseItem.isPresent() && oldItem.isPresent()) {
            MRGSGooglePurchaseItem purchase = purchaseItem.get();
            MRGSGooglePurchaseItem skuDetailsOld = oldItem.get();
            purchase.setSku(skuNewSubscription);
            // The payload is written onto the shared cached item for the new sku, where
            // changeItemInternal reads it back.
            purchase.setDeveloperPayload(developerPayload);
            skuDetailsOld.setSku(skuOldSubscription);
            changeItemInternal(purchase, skuDetailsOld);
        } else {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                    null,
                    false
            );
        }
    }

    @Override
    public void changeItem(String newSku, String oldSku, String type, String developerPayload) {
        MRGSLog.function();
        // Both skus must be cached; the new item takes the given payload before the change flow
        // starts.
        Optional<MRGSGooglePurchaseItem> purchaseItem = getProductInfoInternal(newSku);
        Optional<MRGSGooglePurchaseItem> oldItem = getProductInfoInternal(oldSku);
        if (purchaseItem.isPresent() && oldItem.isPresent()) {
            MRGSGooglePurchaseItem purchase = purchaseItem.get();
            MRGSGooglePurchaseItem skuDetailsOld = oldItem.get();
            purchase.setDeveloperPayload(developerPayload);
            changeItemInternal(purchase, skuDetailsOld);
        } else {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                    null,
                    false
            );
        }
    }

    @Override
    public void changeItem(MRGSPurchaseItem newItem, MRGSPurchaseItem oldItem) {
        MRGSLog.function();
        // The new item's payload is copied onto its cached entry by getProductInfoInternal; a null
        // or uncached item on either side fails with code 3.
        Optional<MRGSGooglePurchaseItem> purchaseItem = getProductInfoInternal(newItem);
        Optional<MRGSGooglePurchaseItem> skuDetailsOld = getProductInfoInternal(oldItem);
        if (purchaseItem.isPresent() && skuDetailsOld.isPresent()) {
            MRGSGooglePurchaseItem purchase = purchaseItem.get();
            MRGSGooglePurchaseItem old = skuDetailsOld.get();
            changeItemInternal(purchase, old);
        } else {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                    null,
                    false
            );
        }
    }

    @Override
    public void redeemPromoCode(String code) {
        Activity activity = MRGService.instance().getCurrentActivity();
        // Opens the store's redeem page for the code; when there is no current activity nothing
        // happens and nothing is reported.
        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + code));
        if (activity != null) {
            activity.startActivity(playStoreIntent);
        }
    }

    private void changeItemInternal(final MRGSGooglePurchaseItem newPurchase, final MRGSGooglePurchaseItem oldPurchase) {
        // Unlike buyItemInternal, the activity check runs before currentPurchaseRequest is set, so
        // a missing activity leaves the previous request as the one in flight.
        final Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"),
                    newPurchase,
                    false
            );
            return;
        }

        currentPurchaseRequest = Optional.of(new MRGSBankPurchaseRequest(
                newPurchase.getSku(),
                newPurchase.getDeveloperPayload()
        ));

        if (!MRGSUsers.instance().getCurrentUserIdOptional().isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                    newPurchase,
                    false
            );
            return;
        }

        // Stored without the presence check that buyItemInternal makes.
        putDeveloperPayload(newPurchase.getSku(), newPurchase.getDeveloperPayload());

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // setOldSku names the subscription being replaced; the new item's SkuDetails
                // describe the target.
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSkuDetails(newPurchase.getSkuDetails())
                        .setOldSku(oldPurchase.getSku())
                        .build();

                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // A disconnected service clears connected, so the next executeServiceRequest
                    // queues and reconnects instead of calling the client directly.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        connected = false;
                    }
                    MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
                    requestFail(error, newPurchase, false);
                }
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // When not available the runnable waits in the queue and a connection attempt starts;
        // connectToService ignores the call if one is already under way.
        if (isBillingAvailable()) {
            MRGSThreadUtil.invokeInUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.v("autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        autoRestoreTransactions = enable;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();

        // Does nothing without cached products, since purchaseComplete fails for any sku missing
        // from the cache.
        if (products.size() > 0) {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    // A restore already running makes this call return without querying.
                    if (restoringState) {
                        return;
                    }

                    MRGSThreadUtil.invokeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Set and cleared on the background thread, before any purchase is
                            // processed, so callbacks from this restore find the flag already
                            // true.
                            restoringState = true;
                            purchasesToBeRestored.clear();

                            // Collects owned purchases of both types; a failed query for one type
                            // is only logged and the other type's purchases are still restored.
                            for (String skuType: new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                                Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);

                                if (result.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    purchasesToBeRestored.addAll(result.getPurchasesList());
                                } else {
                                    MRGSLog.v("restoreTransaction: " + result.getBillingResult().getDebugMessage());
                                }
                            }

                            // Nothing owned finishes the restore at once with the completion
                            // event.
                            if (purchasesToBeRestored.isEmpty()) {
                                MRGSLog.v("restoreTransaction list is empty");
                                restoringState = false;
                                callTransactionRestoreComplete();
                            } else {
                                // Each purchase goes through the same path as a new one; their
                                // callbacks count down the list until the restore completes.
                                for (Purchase purchase : purchasesToBeRestored) {
                                    proceedPurchase(purchase);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            MRGSLog.v("restoreTransaction called but products list is empty");
        }
    }

    @Override
    public void onResume() {
        // Reconnects when the app returns, covering disconnects that happened while it was
        // inactive.
        connectToService();
    }

    @Override
    public void onPause() {
        MRGSLog.function();
    }

    @Override
    void requestSuccess(final String answer, String sku, MRGSMap purchaseData) {
        // Called when the server accepted a receipt. When sku is empty it is recovered from the
        // GOOGLE_ITEM purchase info inside SENDING_PARAMS; an sku that is still unknown fails with
        // code 3.
        MRGSLog.function(true);
        MRGSLog.v("MRGSGoogleBilling requestSuccess answer: " + answer);

        // purchaseData itself must be non-null; only SENDING_PARAMS inside it may be missing.
        MRGSMap sendingParams = (MRGSMap) purchaseData.get("SENDING_PARAMS");
        if (MRGSStringUtils.isEmpty(sku) && sendingParams != null) {
            String purchaseInfo = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(purchaseInfo)) {
                MRGSPurchaseItem item;
                item = MRGSPurchaseItem.createWithPurchaseInfo(purchaseInfo);
                sku = item.getSku();
            }
        }

        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(sku);
        if (purchaseItemOptional.isPresent()) {
            requestSuccess(answer, purchaseItemOptional.get());
        } else {
            requestFail(
                    MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku),
                    new MRGSPurchaseItem(sku),
                    false
            );
        }
    }

    /**
     * Запрос на покупку товара прошел на нашем сервере
     */
    private void requestSuccess(final String answer, final MRGSGooglePurchaseItem item) {
        // Consumables (type cons) are consumed and not recorded; other types are recorded as sent
        // for the current user before acknowledging, so restoring the same purchase later skips
        // the server.
        MRGSLog.function(true);

        if (item == null) {
            return;
        }

        // The type compared here is the caller's requested type copied onto the item by
        // SkuDetailsCollector, not the store's sku type.
        if (item.getType().equals("cons")) {
            consumeBoughtItemAsync(answer, item);
        } else {
            transactions.saveTransaction(item.getTransactionId(), MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItemAsync(answer, item);
        }
    }

    @Override
    void requestFail(int errorCode, String errorText, String sku, MRGSMap purchaseData) {
        // Without a sku the failure is attributed to the purchase currently in flight, if any.
        if (sku == null) {
            sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : null;
        }

        // An uncached sku gives a null item, so the result carries an empty sku and empty payload.
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(sku);
        requestFail(
                MRGSBillingError.MRGSBillingError(errorCode, errorText),
                purchaseItemOptional.isPresent() ? purchaseItemOptional.get() : null,
                false
        );
    }

    /**
     * Ошибка при запросе покупки товара
     */
    private void requestFail(final MRGSError error, @Nullable final MRGSPurchaseItem purchase, boolean skipServerLogging) {
        // Every call in this class passes false for skipServerLogging, so the error text is always
        // sent to the server as well as logged locally.
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), purchase);
        if (!skipServerLogging) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }

        // A null purchase gives an empty sku and looks up the payload with a null key, which falls
        // back to an empty string.
        String sku = purchase != null ? purchase.getSku() : "";

        Optional<String> developerPayload = getDeveloperPayload(purchase != null ? purchase.getSku() : null);
        callPurchaseFailedDelegate(new MRGSBankPurchaseResult(sku, purchase, error, developerPayload.orElse("")));
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    private boolean isBillingAvailable() {
        // connected reflects the setup and disconnect callbacks, isReady the client's own view;
        // both must hold.
        boolean available = connected && billingClient.isReady();
        MRGSLog.v("isBillingAvailable: " + available);
        return available;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable final MRGSBillingAvailableCallback callback) {
        // Answers at once when connected; otherwise the check waits for the next setup result and
        // then answers on the UI thread, possibly with false.
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onAvailable(isBillingAvailable());
                            }
                        }
                    });
                }
            });
        }
    }

    //================================================================================
    // Purchases processing
    //================================================================================

    // PurchasesUpdatedListener

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        MRGSLog.function();

        // An OK code with a null list is treated as an error, not a success.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Успешные покупки
            MRGSMetrics.addMetric(-2, 1, 1, 3);
            // Processing happens in the background, as proceedPurchase requires.
            proceedPurchasesAsync(purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Пользователь отменил покупку
            MRGSMetrics.addMetric(-2, 1, 2, 12);
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            // Ошибки
            MRGSMetrics.addMetric(-2, 1, 2, 4);
            proceedPurchasesError(Optional.ofNullable(purchases), result.getResponseCode(), result.getDebugMessage() + "");
        }
    }

    private void userCanceledPurchases(Optional<List<Purchase>> purchasesOptional) {
        // With a purchase list each cancelled purchase is reported with its transaction and stored
        // payload; without one, a single cancellation is built from currentPurchaseRequest with
        // error code 0.
        MRGSLog.function();

        if (purchasesOptional.isPresent()) {
            for (Purchase purchase : purchasesOptional.get()) {
                MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
                Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(purchase.getSku());
                MRGSPurchaseItem purchaseItem = purchaseItemOptional.isPresent() ? purchaseItemOptional.get() : new MRGSPurchaseItem(purchase.getSku());
                String payload = getDeveloperPayload(purchase.getSku()).orElse("");
                callPurchaseCanceledDelegate(new MRGSBankPurchaseResult(
                        purchaseItem.getSku(),
                        purchaseItem,
                        transaction,
                        payload
                ));
            }
        } else {
            MRGSPurchaseItem item;
            if (currentPurchaseRequest.isPresent()) {
                item = new MRGSPurchaseItem(currentPurchaseRequest.get().productIdentifier);
            } else {
                item = null;
            }

            // No request in flight gives a null item and an empty sku.
            String sku = item != null ? item.getSku() : "";

            MRGSError error = MRGSBillingError.MRGSBillingError(
                    0,
                    "User canceled purchase"
            );

            Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().developerPayload : Optional.of("");

            // Normalises to an empty payload when there is no current request or its payload is
            // null or absent, so get() below cannot fail.
            developerPayload = developerPayload == null || !developerPayload.isPresent() ? Optional.of("") : developerPayload;

            callPurchaseCanceledDelegate(new MRGSBankPurchaseResult(
                    sku,
                    item,
                    error,
                    developerPayload.get()
            ));
        }
    }

    private void proceedPurchasesError(Optional<List<Purchase>> purchasesOptional, int errorCode, String messageError) {
        // With a list one failure is reported per purchase, using the cached item or a bare sku
        // item; without one a single failure names the current request's item, or none when it is
        // not cached.
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + messageError);

        if (purchasesOptional.isPresent()) {
            for (Purchase p : purchasesOptional.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(errorCode, messageError);
                Optional<MRGSGooglePurchaseItem> purchaseItem = getProductInfoInternal(p.getSku());
                requestFail(
                        error,
                        purchaseItem.isPresent() ? purchaseItem.get() : new MRGSPurchaseItem(p.getSku()),
                        false
                );
            }
        } else {
            // An empty sku when nothing is in flight makes the lookup miss, so the failure carries
            // no item.
            Optional<MRGSGooglePurchaseItem> googlePurchaseItemOptional = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductIdentifier() : "");
            requestFail(
                    MRGSBillingError.GoogleBillingError(errorCode, messageError),
                    googlePurchaseItemOptional.isPresent() ? googlePurchaseItemOptional.get() : null,
                    false
            );
        }
    }

    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        // Copied before handing off, so the background loop never iterates the list the store
        // passed in.
        final LinkedList<Purchase> purchaseCopy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchaseCopy) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /**
     * Функция должна вызываться на фоном потоке
     */
    private void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();
        // No default branch: a state outside these three values is ignored without any callback.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                // getProductInfo never returns null, so this failure always carries at least the
                // sku.
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(purchase.getSku()), false);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
        }
    }

    /**
     * Функция должна вызываться на фоном потоке
     */
    private void purchaseComplete(@NonNull Purchase purchase) {
        MRGSLog.function();

        // The cached item supplies the raw purchase info and price; without it the purchase is
        // reported as failed and nothing is sent.
        Optional<MRGSGooglePurchaseItem> item = getProductInfoInternal(purchase.getSku());
        if (!item.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(purchase.getSku()), false);
            return;
        }

        MRGSGooglePurchaseItem purchaseItem = item.get();

        String purchaseInfo = purchaseItem.rawPurchaseInfo;
        String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();
        // This path reads getOriginalDeveloperPayload, while the cancel and pending paths read
        // getDeveloperPayload.
        String payload = getOriginalDeveloperPayload(purchase.getSku()).orElse("");

        logPurchase(purchaseInfo, purchaseData, dataSignature, payload);

        sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);

        MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
        // The id comes from getTransactionId, so it is the order id when present or a stable hash
        // otherwise.
        transaction.setTransactionIdentifier(getTransactionId(purchaseInfo, purchase));
        // Written onto the shared cached item; requestSuccess later saves transactionId from it,
        // and getPurchaseToken prefers the stored token.
        purchaseItem.transactionId = transaction.getTransactionIdentifier();
        purchaseItem.resultCode = purchase.getPurchaseState();
        purchaseItem.purchaseToken = purchase.getPurchaseToken();

        // Replaces any earlier result; success callbacks report whatever this field holds when
        // they are triggered.
        currentPurchaseResult = Optional.of(new MRGSBankPurchaseResult(
                purchaseItem.getSku(),
                purchaseItem,
                transaction,
                payload
        ));

        // A transaction already saved for this user by an earlier acknowledge skips the server and
        // reports success immediately, as happens when a restore finds an owned subscription.
        if (transactions.isTransactionSent(
                transaction.getTransactionIdentifier(),
                MRGSUsers.instance().getCurrentUserIdOptional().orElse("")
        )) {
            callPurchaseSuccessfullDelegate();
        } else {
            // Otherwise the server's reply comes back through requestSuccess or requestFail.
            sendRequestToServer(
                    purchase,
                    purchaseItem,
                    payload
            );
        }
    }

    private void logPurchase(String purchaseInfo, String purchaseData, String dataSignature, String payload) {
        // Logs the purchase info, purchase JSON, signature and payload that make up the receipt.
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + payload);
    }

    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String dataSignature) {
        // Skipped when the tracker instance is missing or disabled.
        if (MRGSMyTracker.getInstance() != null && MRGSMyTracker.getInstance().isEnable()) {
            MRGSMyTracker.getInstance().trackPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
        }
    }

    private void sendRequestToServer(
            Purchase purchase,
            MRGSGooglePurchaseItem purchaseItem,
            String payload
    ) {
        // The receipt is a JSON object holding the store signature and the original purchase JSON.
        String transactionReceipt = MRGSJson.stringWithMap(
                new MRGSMap()
                        .addObject("signature", purchase.getSignature())
                        .addObject("data", purchase.getOriginalJson())
        );

        BankCheckReceipt billingParams2Send = new BankCheckReceipt(false);

        billingParams2Send.setGooglePurchaseInfo(purchaseItem.rawPurchaseInfo, purchase.getOriginalJson(), purchase.getSignature());
        // Micros are converted to units: 990000 micros with currency code USD becomes 0.99 USD.
        // Without a positive amount or a currency code the item's own price field is sent instead.
        if (purchaseItem.getSkuDetails().getPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(purchaseItem.getSkuDetails().getPriceCurrencyCode())) {
            billingParams2Send.setPrice(((double) purchaseItem.getSkuDetails().getPriceAmountMicros()) * 0.000001, purchaseItem.getSkuDetails().getPriceCurrencyCode());
        } else {
            billingParams2Send.setPrice(purchaseItem.price);
        }
        billingParams2Send
                .setProductDescription(purchaseItem.description)
                .setProductTitle(purchaseItem.title)
                .setProductSku(purchaseItem.sku)
                .setTransactionReceipt(transactionReceipt)
                .setTransactionId(purchaseItem.transactionId)
                .setDeveloperPayload(payload)
                .setBilling(MRGSGoogleBillingV2.NAME);

        // For consumables the user returned by getUserFromDeveloperPayload for this sku is
        // preferred, falling back to the current user; other types always use the current user or
        // an empty id.
        if (purchaseItem.type.equals("cons")) {
            billingParams2Send.setUserId(getUserFromDeveloperPayload(purchase.getSku()).orElse(MRGSUsers.instance().getCurrentUserIdOptional().orElse("")));
        } else {
            billingParams2Send.setUserId(MRGSUsers.instance().getCurrentUserIdOptional().orElse(""));
        }

        // An empty orderId marks the purchase as paid by promo code.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            // orderId пустой если покупка оплачена по промокоду (в play market можно ввести промокод "ввести промокод" вместо того чтоб нажать купить)
            billingParams2Send.setPromoFlag(true);
        }

        // The introductory price uses the same micros conversion but with the regular price's
        // currency code; without an amount or code, the store's formatted introductory price
        // string is sent.
        if (purchaseItem.hasIntroductoryPrice()) {
            if (purchaseItem.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(purchaseItem.getSkuDetails().getPriceCurrencyCode())) {
                billingParams2Send.addOfferPrice(((double) purchaseItem.getSkuDetails().getIntroductoryPriceAmountMicros()) * 0.000001, purchaseItem.getSkuDetails().getPriceCurrencyCode());
            } else {
                billingParams2Send.addOfferPrice(purchaseItem.getSkuDetails().getIntroductoryPrice());
            }
        }

        billingParams2Send.setProductType(purchaseItem.type);
        MRGSLog.vp("billing params2Send = " + billingParams2Send.build());

        // Added to the sending buffer rather than sent here; nothing in this method waits for the
        // server.
        MRGSTransferManager.addToSendingBuffer(billingParams2Send);
        MRGSLog.v("информация о товаре отправлена");
    }

    private void purchasePending(@NonNull Purchase purchase) {
        // Pending purchases are reported through the pending delegate only; nothing is sent to the
        // server, consumed or acknowledged here.
        MRGSBankTransaction transaction = MRGSBankTransaction.fromGooglePurchase(purchase);
        Optional<MRGSGooglePurchaseItem> purchaseItemOptional = getProductInfoInternal(purchase.getSku());
        MRGSPurchaseItem purchaseItem = purchaseItemOptional.isPresent() ? purchaseItemOptional.get() : new MRGSPurchaseItem(purchase.getSku());
        String payload = getDeveloperPayload(purchase.getSku()).orElse("");
        callPurchasePendingDelegate(new MRGSBankPurchaseResult(
                purchase.getSku(),
                purchaseItem,
                transaction,
                payload
        ));
    }

    // For consumable items
    private void consumeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        // Looks up the owned inapp purchase with this sku to get its token, then consumes it;
        // success reports currentPurchaseResult. If no owned purchase matches, it returns without
        // any callback.
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The first owned purchase whose sku matches is used.
                    Optional<Purchase> foundPurchase = MRGSCollections.find(purchasesResult.getPurchasesList(), item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                        @Override
                        public boolean match(Purchase purchase, String sku) {
                            return purchase.getSku().equals(sku);
                        }
                    });

                    if (!foundPurchase.isPresent()) {
                        return;
                    }

                    Purchase purchase = foundPurchase.get();

                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();

                    // The consume result arrives on the client's callback; any non-OK code is
                    // reported as a failure for this item.
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String consumeToken) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // все хорошо, нет ошибок
                                if (currentPurchaseResult.isPresent()) {
                                    callPurchaseSuccessfullDelegate();
                                }
                            } else {
                                MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
                                requestFail(error, item, false);
                            }
                        }
                    });
                } else {
                    // A failed query reports the store's code and message as a failure for this
                    // item.
                    MRGSError error = MRGSBillingError.GoogleBillingError(
                            purchasesResult.getBillingResult().getResponseCode(),
                            purchasesResult.getBillingResult().getDebugMessage());
                    requestFail(error, item, false);
                }
            }
        });
    }

    // For non-consumable items and subscriptions
    private void acknowledgeBoughtItemAsync(final String answer, final MRGSGooglePurchaseItem item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Queries the type matching the item: subs for subscriptions, inapp for everything
                // else.
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(
                        !item.type.equals(BillingClient.SkuType.SUBS) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS);

                if (purchasesResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MRGSError error = MRGSBillingError.GoogleBillingError(
                            purchasesResult.getBillingResult().getResponseCode(),
                            "queryPurchases " + purchasesResult.getBillingResult().getDebugMessage()
                    );
                    requestFail(error, item, false);
                    return;
                }

                Optional<Purchase> foundPurchase = MRGSCollections.find(purchasesResult.getPurchasesList(), item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                    @Override
                    public boolean match(Purchase purchase, String sku) {
                        return purchase.getSku().equals(sku);
                    }
                });

                // No owned purchase with this sku ends silently, with neither success nor failure
                // reported.
                if (!foundPurchase.isPresent()) {
                    return;
                }

                Purchase purchase = foundPurchase.get();
                // An already acknowledged purchase reports success without another store call.
                if (purchase.isAcknowledged()) {
                    if (currentPurchaseResult.isPresent()) {
                        callPurchaseSuccessfullDelegate();
                    }
                } else {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (currentPurchaseResult.isPresent()) {
                                    callPurchaseSuccessfullDelegate();
                                }
                            } else {
                                MRGSError error = MRGSBillingError.GoogleBillingError(
                                        result.getResponseCode(),
                                        "onAcknowledgePurchaseResponse " + result.getDebugMessage()
                                );
                                requestFail(error, item, false);
                            }
                        }
                    });
                }
            }
        });
    }

    private Optional<String> getPurchaseToken(MRGSGooglePurchaseItem item) {
        MRGSLog.v("getPurchaseToken for sku: " + item.sku + " and type: " + item.type);
        // Prefers the token stored on the item by purchaseComplete; otherwise searches the owned
        // purchases of the item's type and returns the first match. Returns empty on a failed
        // query or no match.
        if (!MRGSStringUtils.isEmpty(item.purchaseToken)) {
            return Optional.of(item.purchaseToken);
        }

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(
                !item.type.equals(BillingClient.SkuType.SUBS) ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS
        );

        if (purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                if (purchase.getSku().equals(item.sku)) {
                    return Optional.ofNullable(purchase.getPurchaseToken());
                }
            }
        } else {
            MRGSLog.error("getPurchaseToken: " + purchasesResult.getBillingResult().getDebugMessage());
        }

        return Optional.empty();
    }

    private static String getTransactionId(String purchaseInfo, Purchase purchase) {
        // The two test product ids get a generated unique id plus unix time, so each test purchase
        // gets its own id.
        if ("android.test.purchased".equals(purchaseInfo) || "android.test.reward".equals(purchaseInfo)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            // without an orderId the id is derived from the purchase itself
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                // The hash of sku, purchase time and token is stable, so the same purchase always
                // maps to the same id and isTransactionSent can recognise it again.
                return MRGS.md5(purchase.getSku() + purchase.getPurchaseTime() + purchase.getPurchaseToken());
            } else {
                return purchase.getOrderId();
            }
        }
    }


    @Override
    public String getBillingName() {
        return NAME;
    }

    /**
     * Sends one querySkuDetailsAsync per sku type in sequence, chaining through its own callback,
     * and reports either all items found or the first error. Single use: collect consumes the
     * batch queue.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {
        private BillingClient client;
        private MRGSSkuDetailsListener listener;
        /**
         * Requested type per sku, copied onto each returned item so a caller's type such as cons
         * survives the inapp query; duplicate skus keep the last type.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Pending batches as (sku type, skus): at most one inapp batch followed by one subs batch.
         */
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private final ArrayList<MRGSGooglePurchaseItem> validItems;

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGooglePurchaseItem> items);
            void onSkuDetailsError(MRGSError error);
        }

        SkuDetailsCollector(MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;

            // Accumulates items across both batches until the queue empties.
            validItems = new ArrayList<>(request.getItems().size());

            ArrayList<String> inappSkuList = new ArrayList<>();
            ArrayList<String> subsSkuList = new ArrayList<>();

            // Any type other than subs goes into the inapp batch; gems/cons and vip/subs give
            // inapp [gems] and subs [vip].
            for (MRGSPair<String, String> pair : request.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                if (BillingClient.SkuType.SUBS.equals(pair.second)) {
                    subsSkuList.add(pair.first);
                } else {
                    inappSkuList.add(pair.first);
                }
            }

            // Empty batches are not queued, so a subs-only request makes a single query.
            if (inappSkuList.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.INAPP, inappSkuList));
            }

            if (subsSkuList.size() > 0) {
                items.add(new MRGSPair<String, List<String>>(BillingClient.SkuType.SUBS, subsSkuList));
            }
        }

        void collect() {
            // Each call sends the next batch; its response calls collect again, and an empty queue
            // delivers validItems to the listener.
            MRGSPair<String, List<String>> pair = items.poll();

            if (pair != null) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(pair.second).setType(pair.first);
                client.querySkuDetailsAsync(builder.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // A failed batch stops the chain, so later batches are never queried.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(skuDetailsList);
                collect();
            } else {
                String errorMessage = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(errorMessage);
                // The listener gets code 1, with the store's response code only in the message
                // text.
                listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, errorMessage));
            }
        }

        private void fillResult(List<SkuDetails> skuDetailsList) {
            for (SkuDetails details: skuDetailsList) {
                MRGSGooglePurchaseItem item = MRGSGooglePurchaseItem.fromGoogleDetails(details);
                // An sku the store returns that was not requested gets a null type.
                item.type = skusWithTypes.get(details.getSku());
                validItems.add(item);
            }
        }
    }
}

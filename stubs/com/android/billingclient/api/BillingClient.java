// Stand-in for Google Play Billing Library 3.x (BillingClient): a Play Store kept in memory for tests and the example.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listeners are answered on the main thread, as the library does.
 * The store: it sells only the products put into its catalog (addToCatalog), answers a purchase unpaid
 * (USER_CANCELED) unless setNextPurchaseState set the next one paid or pending, and keeps owned purchases
 * for queryPurchases, consumeAsync and acknowledgePurchase.
 */
public class BillingClient {
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Integer nextPurchaseState;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing here, and build accepts a client without this call or without a listener;
         * the real Billing Library builder throws IllegalArgumentException in either case.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the real client needs it to reach Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** The test's own call: puts a product (SkuDetails JSON) into the store's catalog. */
    public static synchronized void addToCatalog(SkuDetails details) {
        catalog.put(details.getSku(), details);
    }

    /** The test's own call: the next purchase ends paid (Purchase.PurchaseState.PURCHASED) or PENDING. */
    public static synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** Empties the store: catalog, owned purchases and the next purchase's state. */
    public static synchronized void resetStore() {
        catalog.clear();
        owned.clear();
        nextPurchaseState = null;
    }

    /**
     * Marks the client ready at once and always reports OK, while the real call connects to Google
     * Play and can report failure or later disconnection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final boolean connected = ready;
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = catalog.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(connected ? new BillingResult(BillingResponseCode.OK, "") : disconnected(),
                        connected ? found : null);
            }
        });
    }

    /** The purchase screen: its answer reaches the listener after this returns. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final BillingResult result;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            String sku = params.skuDetails.getSku();
            // Only catalog membership is checked; unlike Google Play, a product already owned is
            // not refused with ITEM_ALREADY_OWNED.
            if (!catalog.containsKey(sku)) {
                return new BillingResult(ITEM_UNAVAILABLE, "Item " + sku + " is not in the catalog");
            }
            if (nextPurchaseState == null) {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase screen closed unpaid");
                purchases = null;
            } else {
                Purchase purchase = newPurchase(sku, nextPurchaseState);
                nextPurchaseState = null;
                if (params.oldSku != null) {
                    removeOwned(params.oldSku);
                }
                owned.put(purchase.getPurchaseToken(), purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                SkuDetails details = catalog.get(purchase.getSku());
                if (details != null && details.getType().equals(skuType)) {
                    list.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        Purchase removed;
        synchronized (BillingClient.class) {
            removed = ready ? owned.remove(params.purchaseToken) : null;
        }
        final BillingResult result = removed != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(ITEM_NOT_OWNED, "Nothing owned with this token");
        onMainThread(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = ready ? owned.get(params.purchaseToken) : null;
            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                result = new BillingResult(ITEM_NOT_OWNED, "No paid purchase with this token");
            } else {
                owned.put(params.purchaseToken, purchase.acknowledged());
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "startConnection was not called");
    }

    private static void removeOwned(String sku) {
        for (Purchase purchase : new ArrayList<>(owned.values())) {
            if (purchase.getSku().equals(sku)) {
                owned.remove(purchase.getPurchaseToken());
            }
        }
    }

    private static Purchase newPurchase(String sku, int state) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orders))
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", state)
                    .put("acknowledged", false);
            return new Purchase(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

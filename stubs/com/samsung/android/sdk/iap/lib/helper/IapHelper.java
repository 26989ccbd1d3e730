// Stand-in for Samsung IAP 6's IapHelper: an in-memory store (catalog, payments, owned items) that answers its listeners on the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    private static IapHelper instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>(); // itemId -> product
    private final Map<String, JSONObject> owned = new LinkedHashMap<>(); // purchaseId -> owned item
    private boolean nextPaymentPaid;

    private IapHelper(Context context) {
        this.context = context;
    }

    /** One store per application. */
    public static IapHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new IapHelper(appContext);
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /** The seller's catalog: a product as JSON (itemId, itemName, itemDesc, itemPrice, itemPriceString,
     *  currencyCode, type "item" or "subscription", consumableYN "Y" or "N"). */
    public void addProduct(String productJson) throws JSONException {
        JSONObject product = new JSONObject(productJson);
        catalog.put(product.getString("itemId"), product);
    }

    /** A test's own call: the next payment is paid instead of cancelled. */
    public void setNextPaymentPaid() {
        nextPaymentPaid = true;
    }

    /** itemIds: comma separated, or "" for the whole catalog. */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        List<String> wanted = Arrays.asList(itemIds.split(","));
        final ArrayList<ProductVo> products = new ArrayList<>();
        for (JSONObject product : catalog.values()) {
            if (itemIds.isEmpty() || wanted.contains(product.optString("itemId"))) {
                products.add(new ProductVo(product));
            }
        }
        mainHandler.post(() -> listener.onGetProducts(new ErrorVo(0, ""), products));
    }

    /**
     * showSuccessDialog is ignored, and no dialog is shown after a payment, unlike Samsung IAP's
     * payment screen.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        JSONObject product = catalog.get(itemId);
        if (product == null) {
            mainHandler.post(() -> listener.onPayment(new ErrorVo(-1, "Item " + itemId + " is not in the catalog"), null));
            return;
        }
        // Payments are cancelled unless setNextPaymentPaid was called, in every operation mode.
        // Samsung IAP's test mode makes payments succeed without a charge; here the mode only sets
        // the purchase's testMode flag.
        if (!nextPaymentPaid) {
            mainHandler.post(() -> listener.onPayment(new ErrorVo(1, "Payment is cancelled."), null));
            return;
        }
        nextPaymentPaid = false;
        try {
            final JSONObject purchase = new JSONObject(product.toString());
            purchase.put("paymentId", UUID.randomUUID().toString());
            purchase.put("purchaseId", UUID.randomUUID().toString().replace("-", ""));
            purchase.put("passThroughParam", passThroughParam);
            purchase.put("testMode", operationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST);
            owned.put(purchase.getString("purchaseId"), purchase);
            mainHandler.post(() -> listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(purchase)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** productType: "item", "subscription" or "all". */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> items = new ArrayList<>();
        for (JSONObject item : owned.values()) {
            if (productType.equals("all") || productType.equals(item.optString("type"))) {
                items.add(new OwnedProductVo(item));
            }
        }
        mainHandler.post(() -> listener.onGetOwnedProducts(new ErrorVo(0, ""), items));
    }

    /** purchaseIds: comma separated; only owned consumable items are consumed (removed from the owned list). */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> results = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            JSONObject item = owned.get(purchaseId);
            if (item == null) {
                results.add(new ConsumeVo(purchaseId, 1, "not owned"));
            } else if (!"Y".equals(item.optString("consumableYN"))) {
                results.add(new ConsumeVo(purchaseId, 2, "not consumable"));
            } else {
                owned.remove(purchaseId);
                results.add(new ConsumeVo(purchaseId, 0, "success"));
            }
        }
        mainHandler.post(() -> listener.onConsumePurchasedItems(new ErrorVo(0, ""), results));
    }
}

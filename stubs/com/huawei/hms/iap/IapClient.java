// Stand-in for HMS IAP's IapClient: an in-memory store. The environment is ready; only catalog products are known;
// the purchase intent's payment screen (IapPaymentActivity) answers unpaid unless a test's own call set the next
// payment paid; owned purchases are kept for obtainOwnedPurchases and consumeOwnedPurchase.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapClient {
    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    static final int ORDER_STATE_SUCCESS = 0;
    static final int ORDER_STATE_CANCEL = 60000;
    static final int ORDER_STATE_PARAM_ERROR = 60001;

    private static class Owned {
        final String productId;
        final int priceType;
        final String data;
        final String signature;

        Owned(String productId, int priceType, String data, String signature) {
            this.productId = productId;
            this.priceType = priceType;
            this.data = data;
            this.signature = signature;
        }
    }

    // the store: products on sale, owned purchases by purchase token
    private static final Map<String, ProductInfo> catalog = new LinkedHashMap<>();
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    private static boolean nextPaymentPaid;

    private final Context context;

    IapClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Empties the store: no products, nothing owned (a test's own call). */
    public static synchronized void resetStore() {
        catalog.clear();
        owned.clear();
        nextPaymentPaid = false;
    }

    /** Puts a product on sale (a test's own call). */
    public static synchronized void addProduct(ProductInfo product) {
        catalog.put(product.getProductId(), product);
    }

    /** The next payment screen pays (a test's own call); without it the payer cancels. */
    public static synchronized void setNextPaymentPaid() {
        nextPaymentPaid = true;
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        // The environment is always ready here. HMS IAP answers with an error code instead, for
        // example when no account is signed in.
        return Task.forResult(new IsEnvReadyResult(ORDER_STATE_SUCCESS, new Status(ORDER_STATE_SUCCESS, "success", null)));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        synchronized (IapClient.class) {
            for (String productId : req.getProductIds()) {
                ProductInfo product = catalog.get(productId);
                if (product != null && product.getPriceType() == req.getPriceType()) {
                    found.add(product);
                }
            }
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product;
        synchronized (IapClient.class) {
            product = catalog.get(req.getProductId());
        }
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return Task.forException(new IapApiException(new Status(ORDER_STATE_PARAM_ERROR, "unknown product " + req.getProductId(), null)));
        }
        Intent payment = new Intent(context, IapPaymentActivity.class)
                .putExtra("productId", product.getProductId())
                .putExtra("priceType", product.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Task.forResult(new PurchaseIntentResult(new Status(ORDER_STATE_SUCCESS, "success", payment)));
    }

    /** The payment screen's answer: a paid purchase becomes owned, else the payer cancelled. */
    static synchronized Intent pay(Intent request) {
        Intent answer = new Intent();
        if (!nextPaymentPaid) {
            return answer.putExtra("returnCode", ORDER_STATE_CANCEL).putExtra("errMsg", "cancelled");
        }
        nextPaymentPaid = false;

        String productId = request.getStringExtra("productId");
        int priceType = request.getIntExtra("priceType", PriceType.IN_APP_CONSUMABLE);
        String token = UUID.randomUUID().toString();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("purchaseToken", token)
                    .put("productId", productId)
                    .put("kind", priceType)
                    .put("purchaseState", 0)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", request.getStringExtra("developerPayload"))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(data);
        owned.put(token, new Owned(productId, priceType, data, signature));
        return answer.putExtra("returnCode", ORDER_STATE_SUCCESS).putExtra("errMsg", "success")
                .putExtra("inAppPurchaseData", data).putExtra("inAppDataSignature", signature);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(IapClientHelper.parseRespCodeFromIntent(data));
        if (data != null) {
            info.setErrMsg(data.getStringExtra("errMsg"));
            info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
            info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        }
        return info;
    }

    /**
     * The request's continuation token is ignored. Every owned purchase of the price type comes
     * back in one answer, while HMS IAP pages large lists with continuation tokens.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> items = new ArrayList<>();
        List<String> data = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        synchronized (IapClient.class) {
            for (Owned purchase : owned.values()) {
                if (purchase.priceType == req.getPriceType()) {
                    items.add(purchase.productId);
                    data.add(purchase.data);
                    signatures.add(purchase.signature);
                }
            }
        }
        return Task.forResult(new OwnedPurchasesResult(items, data, signatures));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        Owned consumed;
        synchronized (IapClient.class) {
            consumed = owned.remove(req.getPurchaseToken());
        }
        if (consumed == null) {
            return Task.forException(new IapApiException(new Status(ORDER_STATE_PARAM_ERROR, "not owned: " + req.getPurchaseToken(), null)));
        }
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }

    /**
     * The signature is the lowercase hex SHA-256 digest of the purchase data. It is not the RSA
     * signature that HMS IAP makes with its own key, so checking it with the app's IAP public key
     * fails.
     */
    private static String sign(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

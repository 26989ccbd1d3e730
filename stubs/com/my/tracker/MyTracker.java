// Stand-in for the myTracker analytics SDK (com.my.tracker): keeps the tracked purchase events in memory.
package com.my.tracker;

import android.app.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class MyTracker {
    public static final List<String> trackedPurchases = new ArrayList<>();
    private static String sdkKey;

    public static void initTracker(String key, Application application) {
        sdkKey = key;
    }

    public static boolean isInitialized() {
        return sdkKey != null;
    }

    public static void trackPurchaseEvent(JSONObject skuDetails, JSONObject purchaseData, String dataSignature) {
        trackedPurchases.add(purchaseData.toString());
    }
}

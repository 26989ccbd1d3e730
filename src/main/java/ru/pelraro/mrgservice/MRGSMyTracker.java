/*
 * Wraps the myTracker SDK. init starts the tracker with a key and creates the single instance,
 * which getInstance returns from then on and which is null before init. Purchase events are
 * forwarded with their two JSON strings parsed into JSONObjects.
 */
package ru.pelraro.mrgservice;

import android.app.Application;

import com.my.tracker.MyTracker;

import org.json.JSONObject;

/**
 * Аналитика myTracker; включается опцией myTrackerKey в настройках.
 */
public class MRGSMyTracker {
    private static MRGSMyTracker instance;

    /* package */ static void init(String sdkKey, Application application) {
        MyTracker.initTracker(sdkKey, application);
        instance = new MRGSMyTracker();
    }

    public static MRGSMyTracker getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return MyTracker.isInitialized();
    }

    public void trackPurchaseEvent(String purchaseInfo, String purchaseData, String dataSignature) {
        try {
            // If either JSON string fails to parse, or the tracker throws, the error is logged and
            // the event is dropped.
            MyTracker.trackPurchaseEvent(new JSONObject(purchaseInfo), new JSONObject(purchaseData), dataSignature);
        } catch (Exception e) {
            MRGSLog.error("MRGSMyTracker trackPurchaseEvent failed", e);
        }
    }
}

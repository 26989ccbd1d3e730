/*
 * Passes the CCPA choice to Mintegral. The factory's static getMBridgeSDK returns the SDK object,
 * and setDoNotTrackStatus on that object receives the inverted flag.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class MintegralPrivacy extends BasePrivacy {
    MintegralPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.mbridge.msdk.out.MBridgeSDKFactory";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Object sdk = invoke(getLibraryClassName(), null, "getMBridgeSDK", new Class[0]);
        // The method is looked up on MBridgeSDK, not on the factory, because it belongs to the
        // returned object.
        invoke("com.mbridge.msdk.MBridgeSDK", sdk, "setDoNotTrackStatus", new Class[] {boolean.class}, !allow);
    }
}

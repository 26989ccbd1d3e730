/*
 * Passes the CCPA choice to Tapjoy. The static getPrivacyPolicy returns a policy object, and its
 * setUSPrivacy receives the IAB US Privacy string.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class TapJoyPrivacy extends BasePrivacy {
    TapJoyPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.tapjoy.Tapjoy";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Object policy = invoke(getLibraryClassName(), null, "getPrivacyPolicy", new Class[0]);
        // The method is looked up on TJPrivacyPolicy, the class of the returned policy object, not
        // on Tapjoy.
        invoke("com.tapjoy.TJPrivacyPolicy", policy, "setUSPrivacy", new Class[] {String.class},
            usPrivacyString(allow));
    }
}

/*
 * Passes the CCPA choice to Vungle through the static updateCCPAStatus, which takes a constant of
 * the nested Consent enum.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class VunglePrivacy extends BasePrivacy {
    VunglePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.vungle.warren.Vungle";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Class<?> consent = Class.forName(getLibraryClassName() + "$Consent");
        // enumValue finds OPTED_IN or OPTED_OUT by name. If the constant is missing, the call
        // throws, and BasePrivacy.shareData only logs the exception.
        invoke(getLibraryClassName(), null, "updateCCPAStatus", new Class[] {consent},
            enumValue(consent, allow ? "OPTED_IN" : "OPTED_OUT"));
    }
}

/*
 * Passes the CCPA choice to Fyber as an IAB US Privacy string, through the static
 * setUSPrivacyString.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class FyberPrivacy extends BasePrivacy {
    FyberPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.fyber.inneractive.sdk.external.InneractiveAdManager";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // The string comes from BasePrivacy.usPrivacyString, which TapJoyPrivacy also uses.
        invoke(getLibraryClassName(), null, "setUSPrivacyString", new Class[] {String.class},
            usPrivacyString(allow));
    }
}

/*
 * Passes the CCPA choice to AppLovin by calling its static setDoNotSell through reflection.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

class AppLovinPrivacy extends BasePrivacy {
    AppLovinPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.applovin.sdk.AppLovinPrivacySettings";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // The flag is inverted: allow=true sends doNotSell=false. The activity is passed as the
        // Context argument.
        invoke(getLibraryClassName(), null, "setDoNotSell", new Class[] {boolean.class, Context.class},
            !allow, activity);
    }
}

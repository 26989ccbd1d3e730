/*
 * Passes the CCPA choice to Chartboost by building a CCPA consent object and handing it to the
 * static addDataUseConsent, all through reflection.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

class ChartboostPrivacy extends BasePrivacy {
    ChartboostPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.chartboost.sdk.Chartboost";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        String model = "com.chartboost.sdk.privacy.model.";
        // The enum is nested, so Class.forName needs the binary name with "$".
        Class<?> consent = Class.forName(model + "CCPA$CCPA_CONSENT");
        Object ccpa = newInstance(model + "CCPA", new Class[] {consent},
            enumValue(consent, allow ? "OPT_IN_SALE" : "OPT_OUT_SALE"));
        // getMethod matches declared parameter types exactly, so the lookup uses DataUseConsent
        // while the CCPA instance is the value passed.
        invoke(getLibraryClassName(), null, "addDataUseConsent",
            new Class[] {Context.class, Class.forName(model + "DataUseConsent")}, activity, ccpa);
    }
}

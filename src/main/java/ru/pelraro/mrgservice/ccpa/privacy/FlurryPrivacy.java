/*
 * Passes the CCPA choice to Flurry through its static setDataSaleOptOut, called by reflection.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class FlurryPrivacy extends BasePrivacy {
    FlurryPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.flurry.android.FlurryAgent";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // Opt-out is the inverse of allow, so refusing sends true.
        invoke(getLibraryClassName(), null, "setDataSaleOptOut", new Class[] {boolean.class}, !allow);
    }
}

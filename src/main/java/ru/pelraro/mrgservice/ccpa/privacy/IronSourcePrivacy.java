/*
 * Passes the CCPA choice to ironSource as do_not_sell metadata, through reflection.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class IronSourcePrivacy extends BasePrivacy {
    IronSourcePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.ironsource.mediationsdk.IronSource";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // The value is the inverted flag as text: allow=true gives "false", and refusing gives
        // "true".
        invoke(getLibraryClassName(), null, "setMetaData", new Class[] {String.class, String.class},
            "do_not_sell", String.valueOf(!allow));
    }
}

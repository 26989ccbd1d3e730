/*
 * Passes the CCPA choice to AppsFlyer through reflection on its singleton, returned by
 * getInstance.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class AppsFlyerPrivacy extends BasePrivacy {
    AppsFlyerPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.appsflyer.AppsFlyerLib";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Object appsFlyer = invoke(getLibraryClassName(), null, "getInstance", new Class[0]);
        // Allowing clears the partner filter with an empty array, and refusing filters "all". The
        // cast to Object keeps the array as one argument instead of spreading it into the varargs.
        String[] partners = allow ? new String[0] : new String[] {"all"};
        invoke(getLibraryClassName(), appsFlyer, "setSharingFilterForPartners", new Class[] {String[].class},
            (Object) partners);
    }
}

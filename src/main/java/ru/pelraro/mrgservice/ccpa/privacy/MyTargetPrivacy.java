/*
 * Passes the CCPA choice to myTarget through the static setCcpaUserConsent.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class MyTargetPrivacy extends BasePrivacy {
    MyTargetPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.my.target.common.MyTargetPrivacy";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // Unlike most of the other privacy classes, the flag is not inverted: allow=true means
        // consent is given.
        invoke(getLibraryClassName(), null, "setCcpaUserConsent", new Class[] {boolean.class}, allow);
    }
}

/*
 * Passes the CCPA choice to Facebook AdSettings through the static setDataProcessingOptions.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

class FacebookPrivacy extends BasePrivacy {
    FacebookPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.facebook.ads.AdSettings";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // Limited Data Use; пустой список снимает ограничение
        String[] options = allow ? new String[0] : new String[] {"LDU"};
        // The cast to Object makes reflection receive the String array as the single parameter,
        // not as the varargs array itself.
        invoke(getLibraryClassName(), null, "setDataProcessingOptions", new Class[] {String[].class},
            (Object) options);
    }
}

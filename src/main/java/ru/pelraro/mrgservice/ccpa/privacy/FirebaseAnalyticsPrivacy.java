/*
 * Passes the CCPA choice to Firebase Analytics as a user property, through reflection on the
 * instance for the activity.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

class FirebaseAnalyticsPrivacy extends BasePrivacy {
    FirebaseAnalyticsPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.google.firebase.analytics.FirebaseAnalytics";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Object analytics = invoke(getLibraryClassName(), null, "getInstance", new Class[] {Context.class}, activity);
        // The value is the text "true" or "false". For example, allow=false sets
        // allow_personalized_ads to "false".
        invoke(getLibraryClassName(), analytics, "setUserProperty", new Class[] {String.class, String.class},
            "allow_personalized_ads", String.valueOf(allow));
    }
}

/*
 * Passes the CCPA choice to Unity Ads. It creates a MetaData object for the activity, sets
 * privacy.consent on it and then commits it.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

class UnityAdsPrivacy extends BasePrivacy {
    UnityAdsPrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        return "com.unity3d.ads.metadata.MetaData";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        Object metaData = newInstance(getLibraryClassName(), new Class[] {Context.class}, activity);
        // The boolean is autoboxed to fit the Object parameter of set.
        invoke(getLibraryClassName(), metaData, "set", new Class[] {String.class, Object.class},
            "privacy.consent", allow);
        invoke(getLibraryClassName(), metaData, "commit", new Class[0]);
    }
}

/*
 * Passes the CCPA choice to the Google Mobile Ads SDK without calling it. It writes or removes the
 * gad_rdp key in the app's default SharedPreferences.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {
    AdMobilePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    String getLibraryClassName() {
        // This class is used only to detect that the SDK is present. setShareData never touches
        // it.
        return "com.google.android.gms.ads.MobileAds";
    }

    @Override
    void setShareData(boolean allow) throws Exception {
        // Restricted data processing: SDK читает ключ gad_rdp из SharedPreferences по умолчанию
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        (allow ? editor.remove("gad_rdp") : editor.putInt("gad_rdp", 1)).apply();
    }
}

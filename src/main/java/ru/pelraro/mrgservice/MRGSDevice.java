/*
 * Singleton for device facts read through MRGService's app context: a network reachability code,
 * the ANDROID_ID setting and Build.SERIAL, plus a check of whether an OpenUDID was stored earlier.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class MRGSDevice {
    private static final MRGSDevice instance = new MRGSDevice();

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public static MRGSDevice instance() {
        return instance;
    }

    /**
     * Старый способ получения OpenUDID используется, если он уже был сохранен на этом устройстве.
     */
    public static boolean shouldUseOldUDIDMethod() {
        // True once any value is stored under OpenUdid in the user defaults.
        return MRGS.getUserDefaults("OpenUdid", null) != null;
    }

    /**
     * @return 0 - нет сети, 1 - wifi, 2 - мобильная сеть (или другая)
     */
    public int getReachability() {
        final ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service, no active network, or a network not yet connected all give 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type other than Wi-Fi, Ethernet included, counts as 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(MRGService.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    public String getBuildSerial() {
        return Build.SERIAL;
    }
}

package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Сообщает серверу MRGS о входе через социальную сеть и о данных пользователя.
 */
public class MRGSSocial {
    public static void onLogin(String network) {
        MRGSTransferManager.send("SocialLogin", new MRGSMap().addObject("network", network));
    }

    public static void setUserInfo(Bundle userInfo) {
        final MRGSMap info = new MRGSMap();
        for (String key : userInfo.keySet()) {
            info.put(key, userInfo.get(key));
        }
        MRGSTransferManager.send("SetUserInfo", info);
    }
}

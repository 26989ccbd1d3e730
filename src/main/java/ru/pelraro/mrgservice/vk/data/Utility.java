/*
 * Converts a VK SDK token into MRGSAuthInfo for the VKontakte network, turning its relative
 * lifetime into an absolute expiry time.
 */
package ru.pelraro.mrgservice.vk.data;

import com.vk.api.sdk.auth.VKAccessToken;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

public class Utility {

    /**
     * Токен VK в {@link MRGSAuthInfo}; срок действия - время в мс, 0 - бессрочный
     */
    public static MRGSAuthInfo toAuthInfo(VKAccessToken token) {
        // expiresIn is scaled by 1000 and added to created: created 1000000 with expiresIn 3600
        // gives 4600000, while expiresIn 0 stays 0.
        long expirationDate = token.getExpiresIn() == 0 ? 0L : token.getCreated() + token.getExpiresIn() * 1000L;
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte,
                token.getAccessToken(), "", expirationDate);
    }
}

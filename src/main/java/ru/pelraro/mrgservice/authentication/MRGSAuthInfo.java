/*
 * Holds one network login token, its secret and its expiry, all set once in the constructor, plus
 * a replaceable list of granted scopes. toBundle packs them into a Bundle keyed by plain field
 * names.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Токен входа через сеть: токен, его секрет, срок действия и выданные разрешения.
 */
public class MRGSAuthInfo {
    private final MRGSAuthenticationNetwork network;
    private final String token;
    private final String tokenSecret;
    private final long expirationDate;
    /**
     * Starts empty so that toBundle works when setGrantedScopes is never called. The setter must
     * not receive null, because toBundle copies the list.
     */
    private List<String> grantedScopes = new ArrayList<>();

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String token, String tokenSecret, long expirationDate) {
        this.network = network;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    public void setGrantedScopes(List<String> grantedScopes) {
        this.grantedScopes = grantedScopes;
    }

    /**
     * Данные для сервера MRGS (MRGSSocial.setUserInfo).
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("authNetwork", network.name());
        bundle.putString("token", token);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putLong("expirationDate", expirationDate);
        // Copies the scopes into a new ArrayList, because putStringArrayList needs that type and
        // the stored list may be any List.
        bundle.putStringArrayList("grantedScopes", new ArrayList<>(grantedScopes));
        return bundle;
    }
}

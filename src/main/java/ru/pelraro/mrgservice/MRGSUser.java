/*
 * Holds the id, name and avatar URL of one user of an authentication network, filled through
 * setters. toBundle turns them into a Bundle for the server, using the network name given by the
 * caller.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * Пользователь сети {@link MRGSAuthenticationNetwork}.
 */
public class MRGSUser {
    private final MRGSAuthenticationNetwork network;
    private String id;
    private String name;
    private String avatarUrl;

    public MRGSUser(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public String userId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Данные пользователя для сервера MRGS (MRGSSocial.setUserInfo).
     *
     * @param socialNetwork имя сети для сервера, например "google_games"
     */
    public Bundle toBundle(String socialNetwork) {
        Bundle bundle = new Bundle();
        // Unset fields are stored as null strings under their keys, so the Bundle always carries
        // all four keys.
        bundle.putString("network", socialNetwork);
        bundle.putString("userId", id);
        bundle.putString("name", name);
        bundle.putString("avatarUrl", avatarUrl);
        return bundle;
    }
}

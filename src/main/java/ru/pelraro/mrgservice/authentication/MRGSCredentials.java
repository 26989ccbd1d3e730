/*
 * Mutable result of a login. The network is fixed at construction. Auth info, user id and user are
 * filled in later by setters and stay null until set. The user can be stored but has no getter
 * here.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSUser;

/**
 * Результат входа: токен, id и пользователь сети.
 */
public class MRGSCredentials {
    private final MRGSAuthenticationNetwork network;
    private MRGSAuthInfo authInfo;
    private String userId;
    private MRGSUser user;

    public MRGSCredentials(MRGSAuthenticationNetwork network) {
        this.network = network;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }
}

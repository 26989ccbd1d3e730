/*
 * Contract for one network login provider: login with or without scopes, logout, state queries,
 * fetching the current user and avatars, and a hook for logouts the app did not ask for. Results
 * arrive only through callbacks. UserCallback, MRGSLoginCallback and MRGSAvatarCallback each have
 * a success method and an error method.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

/**
 * Вход пользователя через сеть {@link MRGSAuthenticationNetwork}.
 */
public interface MRGSAuthentication {

    /**
     * Результат запроса пользователя.
     */
    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /**
     * Вызывается, когда пользователь вышел не по вызову {@link #logout()} (например, истёк токен).
     */
    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }

    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    MRGSAuthInfo getAuthInfo();

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    MRGSAuthenticationNetwork getNetwork();

    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);
}

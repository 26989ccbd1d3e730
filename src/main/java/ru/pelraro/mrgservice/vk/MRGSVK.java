package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.vk.data.ScopesStorage;
import ru.pelraro.mrgservice.vk.data.Utility;
import ru.pelraro.mrgservice.vk.data.VkTokenStorage;
import ru.pelraro.mrgservice.vk.requests.RqAvatar;
import ru.pelraro.mrgservice.vk.requests.RqDeleteGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqFriends;
import ru.pelraro.mrgservice.vk.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGroup;
import ru.pelraro.mrgservice.vk.requests.RqPostOnWall;
import ru.pelraro.mrgservice.vk.requests.RqUsersInfo;
import ru.pelraro.mrgservice.vk.requests.UpdatePermissions;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

/**
 * VKontakte login and social requests. Errors use code 52 when not logged in, 55 when a VK request
 * fails (with the exception message), and 56 for unsupported calls or a missing activity.
 */
public class MRGSVK implements MRGSAuthentication, MRGSSocial {

    /**
     * Заполнение {@link RqPostOnWall}
     */
    public class MRGSVKPostOnWall {
        private String message;
        private String userId;
        private List<String> photoUris;
        private boolean friendsOnly;

        public MRGSVKPostOnWall() {
        }

        public String getMessage() {
            return message;
        }

        /**
         * Текст сообщения
         *
         * @param message
         */
        public void setMessage(String message) {
            this.message = message;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * id пользователя, на чьей стене размещается запись
         */
        public void setUserId(String userId) {
            this.userId = userId;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        /**
         * Список ссылок на изображения, прикрепляемые к записи
         *
         * @param photoUris
         */
        public void setPhotoUris(List<String> photoUris) {
            this.photoUris = photoUris;
        }


        public boolean isFriendsOnly() {
            return friendsOnly;
        }

        /**
         * Запись будет видна только друзьям
         *
         * @param friendsOnly
         */
        public void setFriendsOnly(boolean friendsOnly) {
            this.friendsOnly = friendsOnly;
        }
    }

    /**
     * Callback с ответом от post-запроса
     */
    public interface MRGSPostOnWallCallback {
        void onSuccess(int status);

        void onError(MRGSError error);
    }

    /**
     * Callback на запросы getFriendsXXX
     */
    public interface MRGSUserIdsCallback {
        void onSuccess(List<Integer> userIds);

        void onError(MRGSError error);
    }

    /**
     * Callback для операций с группами
     */
    public interface MRGSGroupCallback {
        void onSuccess(boolean result);

        void onError(MRGSError error);
    }

    /**
     * Set when an external logout happened while no listener was registered.
     */
    private boolean pendingExternalLogout;
    /**
     * Set only by the token expiry handler; MRGSTokenValidation relies on it to tell rejection
     * apart from other errors.
     */
    private boolean tokenRejected;

    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * In-memory copy of the stored token; it is reloaded in the constructor and after each
     * successful login.
     */
    private Optional<VKAccessToken> optionalToken;
    private ScopesStorage scopesStorage = new ScopesStorage(MRGService.getAppContext());
    /**
     * Empty until permissions have been fetched or loaded from storage; in that case no scopes are
     * attached to auth info.
     */
    private Optional<List<String>> grantedScopes;


    /**
     * Completes login by loading the user and permissions, then delivers both success and errors
     * on the UI thread.
     */
    private class MRGSLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            // Re-read the token from storage before asking for the user, because isLoggedIn and
            // getCurrentUser use only the cached optionalToken; with a stale empty cache the
            // lookup would fail with code 52.
            optionalToken = Optional.ofNullable(vkTokenStorage.load());

            MRGSVK.this.getCurrentUser(new MRGSUserPermissionsProxy(new UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    credentials.setUser(user);
                    credentials.setUserId(user.userId());

                    MRGSAuthInfo authInfo = credentials.getAuthInfo();
                    // Scopes are attached only when the credentials already carry auth info and
                    // the scopes are known.
                    if (authInfo != null && grantedScopes.isPresent()) {
                        authInfo.setGrantedScopes(grantedScopes.get());
                        credentials.setAuthInfo(authInfo);
                    }
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(credentials);
                        }
                    });
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            }));
        }

        @Override
        public void onError(MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Интерсептор на получение информации о пользователе от VK, чтобы записать в кэш
     * пользовательские разрешения
     */
    private class MRGSUserPermissionsProxy implements UserCallback {
        @NonNull
        private UserCallback callback;

        private MRGSUserPermissionsProxy(@NonNull UserCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            // Permissions are fetched and cached before the user is passed on, so grantedScopes is
            // already set when the login proxy attaches it to the credentials. If this request
            // fails, the caller gets error 55 even though the user lookup itself succeeded.
            VK.execute(new UpdatePermissions(user.userId()), new VKApiCallback<List<String>>() {
                @Override
                public void success(List<String> scopes) {
                    grantedScopes = Optional.ofNullable(scopes);
                    // The permissions are stored as well as kept in memory, so the next instance
                    // starts with them.
                    scopesStorage.save(scopes);

                    callback.onSuccess(user);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        }

        @Override
        public void onError(MRGSError error) {
            callback.onError(error);
        }
    }

    /**
     * При истечении токена вызываем {@link #notifyExternalLogout()}
     */
    private VKTokenExpiredHandler tokenExpiredHandler = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            // Mark the token as rejected before notifying, so a validation request still in flight
            // treats its failure as a rejection and logs out.
            tokenRejected = true;
            notifyExternalLogout();
        }

    };

    private static MRGSVK instance;

    private VkTokenStorage vkTokenStorage = new VkTokenStorage(MRGService.getAppContext());

    /**
     * Field initializers run in declaration order before this body, so both storages exist before
     * the token and scopes are loaded here. Each new instance registers one more expiry handler
     * with VK.
     */
    public MRGSVK() {
        VK.addTokenExpiredHandler(tokenExpiredHandler);

        this.optionalToken = Optional.ofNullable(vkTokenStorage.load());
        this.grantedScopes = Optional.ofNullable(scopesStorage.load());

        // Проверяем сохранённый токен запросом текущего пользователя
        if (this.optionalToken.isPresent()) {
            getCurrentUser(new MRGSUserPermissionsProxy(new MRGSTokenValidation()));
        }

    }

    /**
     * Проверка токена на актуальность.
     */
    private class MRGSTokenValidation implements UserCallback {
        @Override
        public void onSuccess(MRGSUser user) {
            // ничего не делаем
        }

        @Override
        public void onError(MRGSError error) {
            // токен недействителен (VK его отклонил) — выходим и сообщаем о внешнем разлогине; при ошибке сети токен остаётся
            if (tokenRejected) {
                logout();
                notifyExternalLogout();
            }
        }
    }

    /**
     * Создает экземпляр
     *
     * @return MRGSVK instance
     */
    public static MRGSVK createInstance() {
        // Every call replaces the static instance with a new one, which reloads storage and
        // validates again.
        instance = new MRGSVK();
        return instance;
    }

    /**
     * Возвращаем объект {@link MRGSVK}
     *
     * @return {@link MRGSVK}
     */
    public static MRGSVK getInstance() {
        if (instance == null) {
            MRGSLog.error("MRGSFacebook not initialized!!!");
        }
        return instance;
    }

    /**
     * Сохраняет токен в хранилище
     */
    public static void saveAccessToken(VKAccessToken token) {
        // Writes to storage only; optionalToken is refreshed from storage by the login proxy.
        instance.vkTokenStorage.save(token);
    }

    /**
     * Метод для идентификации пользователя.
     * False если пользователь не подключен к авторизации
     *
     * @return True if logged in, otherwise false
     */
    @Override
    public boolean isLoggedIn() {
        // Requires both a loaded token and the token's own validity check.
        return optionalToken.isPresent() && optionalToken.get().isValid();
    }


    /**
     * Метод для выполнения входа пользователя
     *
     * @param callback credentials callback
     */
    @Override
    public void login(final MRGSLoginCallback callback) {
        // An empty list requests no extra permissions.
        this.loginWithScopes(Collections.emptyList(), callback);
    }

    /**
     * Метод для выполнения входа пользователя
     *
     * @param callback credentials callback
     */
    @Override
    public void loginWithScopes(final List<String> scopes, final MRGSLoginCallback callback) {

        Activity activity = MRGService.instance().getCurrentActivity();

        if (activity != null) {
            VkLoginActivity.launchActivityWithScopeForResult(activity, scopes, new MRGSLoginCallbackProxy(callback));
        } else {
            // This error is delivered on the caller's thread; errors from the login activity path
            // are posted to the UI thread by the proxy.
            callback.onError(new MRGSError(56, "No activity attached"));
        }
    }

    /**
     * Метод для выполнения выхода пользователя
     */
    @Override
    public void logout() {
        // Clears the VK session first, then both the memory and storage copies, so a new instance
        // does not restore the session. No external logout is reported from here.
        VK.logout();

        this.optionalToken = Optional.empty();
        this.grantedScopes = Optional.empty();

        vkTokenStorage.reset();
        scopesStorage.reset();
    }

    /**
     * Обработчик внешнего разлогина пользователя.
     * Вызывается при истечении токена или если сохранённый токен не прошёл проверку.
     *
     * @param listener listener to set
     */
    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback listener) {
        this.externalLogoutCallback = Optional.of(listener);

        // Replay an external logout that happened before any listener was set; the flag is cleared
        // so it is delivered only once.
        if (pendingExternalLogout) {
            listener.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    /**
     * Возвращает информацию о токене и список разрешений, если они известны
     */
    @Override
    public MRGSAuthInfo getAuthInfo() {

        // Returns null rather than empty auth info when there is no token.
        if (!this.optionalToken.isPresent()) {
            return null;
        }

        MRGSAuthInfo authInfo = Utility.toAuthInfo(this.optionalToken.get());

        if (this.grantedScopes.isPresent()) {
            authInfo.setGrantedScopes(grantedScopes.get());
        }

        return authInfo;
    }

    /**
     * <p/>
     * Получение текущего пользователя.
     * с последующим выполнением callback'а.
     *
     * @param callback обратный вызов
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (isLoggedIn()) {
            // The token's numeric user id is converted to a string for the user lookup.
            getUserWithId(String.valueOf(this.optionalToken.get().getUserId()), callback);
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Получение аватара пользователя
     *
     * @param user    Пользователь, который был возвращен из {@link #getCurrentUser(UserCallback)}
     * @param handler Обработчик, который принимает аватар пользователя
     */
    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback handler) {
        this.getUserAvatar(user, handler, 0, 0);
    }

    /**
     * Аватар пользователя с указанием размера
     *
     * @param user    Пользователь, который был возвращен из {@link #getCurrentUser(UserCallback)}
     * @param handler Handler to process user avatar
     * @param width   Avatar width
     * @param height  Avatar height
     */
    @Override
    public void getUserAvatar(final MRGSUser user, final MRGSAvatarCallback handler, int width,
        int height) {

        new RqAvatar(user.getAvatarUrl()).execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap avatar) {
                // Scale only when both sizes are positive; 0×0, as used by the two-argument
                // overload, or e.g. 100×0 returns the bitmap at its original size. Scaling runs on
                // the thread that delivered the avatar, before posting to the UI thread.
                final Bitmap sized = width > 0 && height > 0 ? Bitmap.createScaledBitmap(avatar, width, height, true) : avatar;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(sized);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Возвращает соц. сеть {@link MRGSAuthenticationNetwork#MRGSAuthenticationNetworkVKontakte}
     *
     * @return network name
     */
    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte;
    }

    /**
     * Возвращает список друзей.
     * При успехе users содержит объект {@link MRGSUser}
     *
     * @param callback FriendsCallback
     */
    @Override
    public void getFriends(final MRGSSocial.FriendsCallback callback) {
        if (isLoggedIn()) {
            // Results and errors from VK requests are passed straight to the callback and are not
            // posted to the UI thread, unlike login and avatar.
            VK.execute(new RqFriends(), new VKApiCallback<List<MRGSUser>>() {
                @Override
                public void success(List<MRGSUser> users) {
                    callback.onSuccess(users);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Получить информацию о пользователе с id
     *
     * @param callback обратный вызов {@link UserCallback}
     */
    @Override
    public void getUserWithId(String id, final UserCallback callback) {
        if (isLoggedIn()) {
            VK.execute(new RqUsersInfo(id), new VKApiCallback<List<MRGSUser>>() {
                @Override
                public void success(List<MRGSUser> users) {
                    // Only the first user of the response is passed on, so the response must
                    // contain at least one user.
                    callback.onSuccess(users.get(0));
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Получить информацию о пользователях с ids
     *
     * @param callback обратный вызов {@link MRGSSocial.FriendsCallback}
     */
    @Override
    public void getUsersWithId(List<String> ids, final MRGSSocial.FriendsCallback callback) {
        if (isLoggedIn()) {
            VK.execute(new RqUsersInfo(ids), new VKApiCallback<List<MRGSUser>>() {
                @Override
                public void success(List<MRGSUser> users) {
                    callback.onSuccess(users);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }

    }

    /**
     * Не поддерживается в VK
     *
     * @param message       текст запроса
     * @param title         заголовок запроса для отображения на диалоге
     * @param friendsOnly   признак, что отправляем запрос только друзьям
     * @param callback      callback, в который пришлют результат
     */
    @Override
    public void sendGameRequest(String message, String title, boolean friendsOnly, final GameRequestResultCallback callback) {
        // Always fails with code 56; use the overload that takes a friends list.
        callback.onError(new MRGSError(56, "Not supported in VK"));
    }

    /**
     * Отправляем запрос выбранному другу (используется первый из списка)
     *
     * @param message       текст запроса
     * @param title         заголовок запроса для отображения на диалоге
     * @param friendsOnly   признак, что отправляем запрос только друзьям
     * @param friends       список друзей
     * @param callback      callback, в который пришлют результат
     */
    @Override
    public void sendGameRequest(String message, String title, boolean friendsOnly, final List<String> friends, final GameRequestResultCallback callback) {
        if (isLoggedIn()) {
            // Only the first entry is used, so friends must hold at least one numeric id; an empty
            // list or a non-numeric id throws before any request is sent.
            int userId = Integer.parseInt(friends.get(0));
            VK.execute(new RqGameRequest(userId, message, friendsOnly), new VKApiCallback<Integer>() {
                @Override
                public void success(Integer response) {
                    // onSuccess receives the list that was passed in, not a result from VK.
                    callback.onSuccess(friends);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Не поддерживается в VK
     *
     * @param callback обратный вызов
     */
    @Override
    public void getGameRequests(GameRequestCallback callback) {
        callback.onError(new MRGSError(56, "Not supported in VK"));
    }

    /**
     * Удаляем запрос
     *
     * @param requestId Параметр requestId не используется в VK, может быть пустой строкой
     * @param callback  обратный вызов
     */
    @Override
    public void deleteGameRequest(String requestId, final GameRequestDeleteCallback callback) {
        if (isLoggedIn()) {
            // requestId is not sent; the request takes no arguments.
            VK.execute(new RqDeleteGameRequest(), new VKApiCallback<Integer>() {
                @Override
                public void success(Integer response) {
                    callback.onSuccess();
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Размещает запись на стене.
     *
     * @param post     заполнение {@link RqPostOnWall}
     * @param callback обратный вызов {@link MRGSPostOnWallCallback}
     */
    public void postOnWall(MRGSVKPostOnWall post, final MRGSPostOnWallCallback callback) {
        if (isLoggedIn()) {
            VK.execute(new RqPostOnWall(post), new VKApiCallback<Integer>() {
                @Override
                public void success(Integer status) {
                    // The integer from VK is passed on unchanged.
                    callback.onSuccess(status);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Получает список друзей для приглашения
     *
     * @param callback обратный вызов
     */
    public void getFriendsForInvite(MRGSUserIdsCallback callback) {
        if (isLoggedIn()) {
            VK.execute(RqFriendsForGameRequest.forInvite(), new VKApiCallback<List<Integer>>() {
                @Override
                public void success(List<Integer> response) {
                    callback.onSuccess(response);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }

    /**
     * Получает список друзей для игровых запросов
     *
     * @param callback обратный вызов
     */
    public void getFriendsForGameRequest(MRGSUserIdsCallback callback) {
        if (isLoggedIn()) {
            VK.execute(RqFriendsForGameRequest.forRequest(), new VKApiCallback<List<Integer>>() {
                @Override
                public void success(List<Integer> response) {
                    callback.onSuccess(response);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }


    /**
     * Метод для проверки, что пользователь находится в данной группе.
     *
     * @param groupId  id группы
     * @param callback обратный вызов {@link MRGSGroupCallback}
     */
    public void isGroupMember(String groupId, MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.isGroupMember(groupId), callback);
    }

    /**
     * Метод для входа пользователя в группу.
     *
     * @param groupId  id группы
     * @param callback обратный вызов {@link MRGSGroupCallback}
     */
    public void joinGroup(String groupId, MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.joinGroup(groupId), callback);
    }


    /**
     * Метод для выхода пользователя из группы.
     *
     * @param groupId  id группы
     * @param callback обратный вызов {@link MRGSGroupCallback}
     */
    public void leaveGroup(String groupId, MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.leaveGroup(groupId), callback);
    }


    /**
     * Исполняет запрос к группам
     *
     * @param rq запрос к группам
     * @param callback обратный вызов {@link MRGSGroupCallback}
     */
    private void executeGroupRequest(RqGroup rq, final MRGSGroupCallback callback) {
        if (isLoggedIn()) {
            // The Boolean response is unboxed for onSuccess, so a null response would throw there.
            VK.execute(rq, new VKApiCallback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    callback.onSuccess(response);
                }

                @Override
                public void fail(@NotNull Exception error) {
                    callback.onError(new MRGSError(55, error.getMessage()));
                }
            });
        } else {
            callback.onError(new MRGSError(52, "User not logged in"));
        }
    }


    /**
     * Notify about external logout. If external logout callback is not set we will call it later when
     * a listener is set.
     */
    private void notifyExternalLogout() {
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            // Only a flag is kept, so several logouts before a listener is set reach it as a
            // single call.
            pendingExternalLogout = true;
        }
    }

    /**
     * Instance name of this SDK.
     */
    public static String getSdkName() {
        return "VKontakte";
    }
}

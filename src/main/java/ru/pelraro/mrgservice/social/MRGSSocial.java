/*
 * Declares the social operations a network module provides: reading the current user's friends and
 * other users by id, and sending, fetching and deleting game requests. Each operation returns void
 * and answers through the callback passed to it.
 */
package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;

/**
 * Социальные функции соц. сети: пользователи, друзья, игровые запросы
 */
public interface MRGSSocial {

    /**
     * Callback со списком пользователей
     */
    interface FriendsCallback {
        void onSuccess(List<MRGSUser> users);

        void onError(MRGSError error);
    }

    /**
     * Callback отправки игрового запроса: список друзей, которым он отправлен
     */
    interface GameRequestResultCallback {
        void onSuccess(List<String> friends);

        void onError(MRGSError error);
    }

    /**
     * Callback получения игровых запросов
     */
    interface GameRequestCallback {
        void onError(MRGSError error);
    }

    /**
     * Callback удаления игрового запроса
     */
    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    void getFriends(FriendsCallback callback);

    void getUserWithId(String id, MRGSAuthentication.UserCallback callback);

    /**
     * Returns several users through FriendsCallback, the same list-of-users callback that
     * getFriends uses.
     */
    void getUsersWithId(List<String> ids, FriendsCallback callback);

    void sendGameRequest(String message, String title, boolean friendsOnly, GameRequestResultCallback callback);

    /**
     * Like the overload without a list, but names the recipients explicitly as friend ids.
     */
    void sendGameRequest(String message, String title, boolean friendsOnly, List<String> friends, GameRequestResultCallback callback);

    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);
}

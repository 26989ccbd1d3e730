/*
 * Keeps the current game user id in one shared instance. setUserId stores it, turning an empty id
 * into null, and getCurrentUserIdOptional returns it wrapped, empty when unset.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Текущий пользователь игры (его id задает игра).
 */
public class MRGSUsers {
    private static final MRGSUsers instance = new MRGSUsers();

    /**
     * Volatile so that a value set on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile String currentUserId;

    public static MRGSUsers instance() {
        return instance;
    }

    public void setUserId(String userId) {
        MRGSLog.vp("MRGSUsers setUserId: " + userId);
        currentUserId = MRGSStringUtils.isEmpty(userId) ? null : userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}

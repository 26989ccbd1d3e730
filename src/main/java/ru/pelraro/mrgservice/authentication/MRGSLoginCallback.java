/*
 * Receives either the credentials of a finished login or the error that stopped it.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Результат входа пользователя.
 */
public interface MRGSLoginCallback {
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}

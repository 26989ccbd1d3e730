/*
 * Delivers either the loaded avatar Bitmap or an MRGSError for one avatar request.
 */
package ru.pelraro.mrgservice.authentication;

import android.graphics.Bitmap;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Результат загрузки аватара пользователя.
 */
public interface MRGSAvatarCallback {
    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}

/*
 * Fetches an image by URL on a background thread started through MRGSThreadUtil and decodes it
 * with BitmapFactory. The callback then gets either the bitmap or an MRGSError with code 55 and a
 * reason. The callback is invoked from inside that background task.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

/**
 * Загружает аватар по ссылке в фоне
 */
public class RqAvatar {
    private final String url;

    public RqAvatar(String url) {
        this.url = url;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Bitmap avatar = null;
                // Holds the explanation for the latest failure: a null url keeps this text, and a
                // thrown exception replaces it.
                String reason = "no avatar url";
                if (url != null) {
                    // try-with-resources closes the stream whether decoding succeeds or throws.
                    try (InputStream stream = new URL(url).openStream()) {
                        avatar = BitmapFactory.decodeStream(stream);
                        // Set after decoding but read only when avatar is null, since decodeStream
                        // returns null for data it cannot decode.
                        reason = "not an image: " + url;
                    } catch (Exception e) {
                        // Any exception, such as a malformed URL or a network error, ends with no
                        // bitmap and its description as the reason.
                        reason = e.toString();
                    }
                }
                if (avatar != null) {
                    callback.onSuccess(avatar);
                } else {
                    callback.onError(new MRGSError(55, "Can not load avatar: " + reason));
                }
            }
        });
    }
}

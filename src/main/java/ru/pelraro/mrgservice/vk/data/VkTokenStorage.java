/*
 * Keeps at most one VK access token across launches by splitting it into four values in a private
 * SharedPreferences file. load rebuilds a VKAccessToken from those values, a later save replaces
 * them, and reset removes them all.
 */
package ru.pelraro.mrgservice.vk.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.vk.api.sdk.auth.VKAccessToken;

/**
 * Хранилище токена VK между запусками
 */
public class VkTokenStorage {
    private static final String PREFERENCES = "ru.pelraro.mrgservice.vk.token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_CREATED = "created";
    private static final String KEY_EXPIRES_IN = "expires_in";

    private final SharedPreferences preferences;

    public VkTokenStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void save(VKAccessToken token) {
        // All four values go through one editor, so apply publishes them together rather than one
        // at a time.
        preferences.edit()
                .putInt(KEY_USER_ID, token.getUserId())
                .putString(KEY_ACCESS_TOKEN, token.getAccessToken())
                .putLong(KEY_CREATED, token.getCreated())
                .putInt(KEY_EXPIRES_IN, token.getExpiresIn())
                .apply();
    }

    @Nullable
    public VKAccessToken load() {
        String accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
        // Only the token string marks a stored token; user id, created and expiresIn fall back to
        // 0 if their keys are missing.
        if (accessToken == null) {
            return null;
        }
        // A stored expiresIn of 0 comes back as 0, which Utility.toAuthInfo turns into an expiry
        // of 0.
        return new VKAccessToken(preferences.getInt(KEY_USER_ID, 0), accessToken,
                preferences.getLong(KEY_CREATED, 0), preferences.getInt(KEY_EXPIRES_IN, 0));
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}

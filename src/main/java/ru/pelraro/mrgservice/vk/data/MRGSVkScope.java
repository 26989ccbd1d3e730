/*
 * Maps each VK permission to its text name, the matching VKScope constant of the VK SDK and a bit
 * mask. Every mask is a distinct power of two, so a set of scopes fits in one int by OR-ing masks;
 * for example FRIENDS (2) | PHOTOS (4) = 6.
 */
package ru.pelraro.mrgservice.vk.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.vk.api.sdk.auth.VKScope;

/** {@hide} */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@SuppressWarnings("WeakerAccess, unused")
public enum MRGSVkScope {
    NOTIFY("notify", VKScope.NOTIFY, 1),
    FRIENDS("friends", VKScope.FRIENDS, 2),
    PHOTOS("photos", VKScope.PHOTOS, 4),
    AUDIO("audio", VKScope.AUDIO, 8),
    VIDEO("video", VKScope.VIDEO, 16),
    STORIES("stories", VKScope.STORIES, 64),
    PAGES("pages", VKScope.PAGES, 128),
    STATUS("status", VKScope.STATUS, 1024),
    NOTES("notes", VKScope.NOTES, 2048),
    MESSAGES("messages", VKScope.MESSAGES, 4096),
    WALL("wall", VKScope.WALL, 8192),
    ADS("ads", VKScope.ADS, 32768),
    OFFLINE("offline", VKScope.OFFLINE, 65536),
    DOCS("docs", VKScope.DOCS, 131072),
    GROUPS("groups", VKScope.GROUPS, 262144),
    NOTIFICATIONS("notifications", VKScope.NOTIFICATIONS, 524288),
    STATS("stats", VKScope.STATS, 1048576),
    EMAIL("email", VKScope.EMAIL, 4194304),
    MARKET("market", VKScope.MARKET, 134217728);

    public final String scopeName;
    public final VKScope vkScope;
    /**
     * Test whether a combined mask holds this scope with (mask & scopeMask) != 0; for mask 6,
     * PHOTOS matches and NOTIFY (1) does not.
     */
    public final int scopeMask;

    MRGSVkScope(@NonNull String scopeName, @NonNull VKScope vkScope, int scopeMask) {
        this.scopeName = scopeName;
        this.vkScope = vkScope;
        this.scopeMask = scopeMask;
    }
}

/*
 * Keeps a bitmask of enabled notification types in memory and copies it to a private
 * SharedPreferences file. restoreState loads the saved mask. Each enable or disable call changes
 * the mask under the object's lock and writes it back with apply(). When MRGService has no
 * application context, the mask lives only in memory, and restoreState keeps the current value.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Notification types enabled by the game (flags: 1 - remote, 2 - local), kept in SharedPreferences.
 */
class NotificationCenterState {
    private static final String PREFERENCES_NAME = "MRGSNotificationCenterState";
    private static final String ENABLED_TYPES_KEY = "enabledTypes";
    /**
     * All bits are set, so every type counts as enabled until one is disabled or a saved mask is
     * loaded.
     */
    private static final int ALL_TYPES = ~0;

    private int enabledTypes = ALL_TYPES;

    void restoreState() {
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            this.enabledTypes = preferences.getInt(ENABLED_TYPES_KEY, ALL_TYPES);
        }
        MRGSLog.v("NotificationCenterState restoreState enabledTypes = " + this.enabledTypes);
    }

    synchronized void enableNotifications(final int type) {
        this.enabledTypes |= type;
        saveState();
    }

    synchronized void disableNotifications(final int type) {
        this.enabledTypes &= ~type;
        saveState();
    }

    boolean isNotificationsEnabled(final int type) {
        // Every requested bit must be set. After disableNotifications(1) on a mask of ~0, a check
        // for 2 is true, but checks for 1 or 3 are false.
        return (this.enabledTypes & type) == type;
    }

    private void saveState() {
        final SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().putInt(ENABLED_TYPES_KEY, this.enabledTypes).apply();
        }
    }

    @Nullable
    private static SharedPreferences getPreferences() {
        final Context context = MRGService.getAppContext();
        return context != null ? context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
    }
}

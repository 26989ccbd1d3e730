/*
 * Stores at most one pending (shown) and one clicked notification id in a private
 * SharedPreferences file, each under its own key, and reports ids to MRGSTransferManager as shown
 * or click events. A new set call replaces the previous id. The has, get and remove methods let a
 * caller check for a stored id, read it and then clear it. trackPending and trackClick only log
 * and send, so stored values stay as they are. The setters use the caller's context, and every
 * other accessor reads through MRGService.getAppContext().
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Notifications shown (pending) and tapped (clicked) while the SDK was not running are recorded here
 * and sent to the MRGS server at the next start.
 */
final class NotificationTracker {
    private static final String PREFERENCES_NAME = "MRGSNotificationTracker";
    private static final String PENDING_KEY = "pendingNotification";
    private static final String CLICKED_KEY = "clickedNotification";

    private NotificationTracker() {
    }

    static void setPendingNotification(@NonNull final Context context, final long notificationId) {
        getPreferences(context).edit().putLong(PENDING_KEY, notificationId).apply();
    }

    static boolean hasPendingNotification() {
        return getPreferences(MRGService.getAppContext()).contains(PENDING_KEY);
    }

    static long getPendingNotification() {
        // Returns 0 when nothing is stored, so call hasPendingNotification to tell an empty slot
        // from a stored id of 0.
        return getPreferences(MRGService.getAppContext()).getLong(PENDING_KEY, 0);
    }

    static void removePendingNotification() {
        getPreferences(MRGService.getAppContext()).edit().remove(PENDING_KEY).apply();
    }

    static void setClickedNotification(@NonNull final Context context, final long notificationId) {
        getPreferences(context).edit().putLong(CLICKED_KEY, notificationId).apply();
    }

    static boolean hasClickedNotification() {
        return getPreferences(MRGService.getAppContext()).contains(CLICKED_KEY);
    }

    static long getClickedNotification() {
        return getPreferences(MRGService.getAppContext()).getLong(CLICKED_KEY, 0);
    }

    static void removeClickedNotificationAction() {
        getPreferences(MRGService.getAppContext()).edit().remove(CLICKED_KEY).apply();
    }

    static void trackPending(final long notificationId) {
        track("PushNotificationShown", notificationId);
    }

    static void trackClick(final long notificationId) {
        track("PushNotificationClick", notificationId);
    }

    private static void track(@NonNull final String action, final long notificationId) {
        MRGSLog.v("NotificationTracker " + action + " " + notificationId);
        // The id goes out as the single notificationId field of the event named by action, either
        // PushNotificationShown or PushNotificationClick.
        MRGSTransferManager.send(action, new MRGSMap().addObject("notificationId", notificationId));
    }

    @NonNull
    private static SharedPreferences getPreferences(@NonNull final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

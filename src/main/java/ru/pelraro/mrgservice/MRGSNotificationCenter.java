/*
 * Declares the contract for notifications. It covers the push icons that MRGSPushNotification
 * falls back to, the click delegates for local, local-group and remote notifications, and local
 * pushes stored and looked up by integer id. It also covers enable flags per notification type,
 * and Android notification channels and channel groups, whose methods all take a Context.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Local notifications of the game: local pushes, notification types, channels and delegates.
 * Types for enable/disable: 1 - remote, 2 - local (flags).
 */
public interface MRGSNotificationCenter {
    @Nullable
    String getPushIcon();

    @Nullable
    String getPushLargeIcon();

    /**
     * The delegate getters are declared non-null while the setters accept null, so an
     * implementation must return a usable delegate even when the game never set one.
     */
    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate();

    void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate();

    void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate);

    @NonNull
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate();

    void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    /**
     * Local pushes are addressed by the int id that MRGSPushNotification.getId reads from the
     * notification's JSON.
     */
    void addLocalPush(@NonNull MRGSPushNotification notification);

    void removeLocalPush(int id);

    @Nullable
    MRGSPushNotification getLocalPush(int id);

    /**
     * Returns an MRGSList, the JSON-backed list type that can also be saved to and opened from a
     * file.
     */
    @NonNull
    MRGSList getAllLocalPushes();

    /**
     * The type is a bit-flag value, so 3 covers both remote (1) and local (2) in one call.
     */
    void enableNotifications(int type);

    void disableNotifications(int type);

    boolean isNotificationsEnabled(int type);

    /**
     * Takes a Context instead of a type, so it is separate from the per-type flags set by
     * enableNotifications and disableNotifications.
     */
    boolean areNotificationsEnabled(@NonNull Context context);

    /**
     * Channels and groups are identified by the string ids that the exists, delete and list
     * methods below take.
     */
    void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel);

    void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup group);

    boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context);

    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context);

    void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);
}

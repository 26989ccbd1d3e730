/*
 * Wraps the JSON of one local notification in an MRGSMap and reads each field on demand with typed
 * fallbacks. Strings fall back to null, ints to a default and nested maps to an empty map, while
 * the icons fall back to the notification center's settings. getJson serializes the stored map
 * again through MRGSJson. The nested channel and channel-group classes only hold fields.
 */
package ru.pelraro.mrgservice;

import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

/**
 * Local push notification, kept as its JSON (the form stored in localPush.buf).
 * Keys: id, title, message, date (unix time, seconds), icon, largeIcon, sound, badgeNumber, groupId, groupTitle,
 * groupMessage, customViewId, customGroupCounterId, visibility, customImage, customText, customTextStrings,
 * developerPayload, channelId, channelName, channelGroupId, channelGroupName.
 */
public class MRGSPushNotification {
    /**
     * Set once in the constructor and never null, and every getter reads from it.
     */
    private final MRGSMap data;

    private MRGSPushNotification(@NonNull final MRGSMap data) {
        this.data = data;
    }

    /**
     * @return the notification, or null when json is not a JSON object
     */
    @Nullable
    public static MRGSPushNotification create(@Nullable final String json) {
        // A null string skips parsing. A null string and a string that MRGSJson cannot parse as an
        // object both end in the same logged error and a null result.
        final MRGSMap map = json == null ? null : MRGSJson.mapWithString(json);
        if (map == null) {
            MRGSLog.error("MRGSPushNotification.create: wrong json " + json);
            return null;
        }
        return new MRGSPushNotification(map);
    }

    @NonNull
    public String getJson() {
        return this.data.asJsonString();
    }

    public int getId() {
        // A missing or non-numeric id reads as 0.
        return intValue("id", 0);
    }

    @Nullable
    public String getTitle() {
        return stringValue("title");
    }

    @Nullable
    public String getMessage() {
        return stringValue("message");
    }

    /**
     * @return the time the notification is due
     */
    @NonNull
    public Date getDate() {
        final Object date = this.data.get("date");
        // The value is taken as seconds and scaled to milliseconds, e.g. 90 becomes 90000 ms. A
        // missing or non-numeric date gives 0, the epoch, so the returned Date is never null.
        final long seconds = date instanceof Number ? ((Number) date).longValue() : 0;
        return new Date(seconds * 1000L);
    }

    /**
     * @return its icon, else the pushIcon of the settings
     */
    @Nullable
    public String getIcon() {
        final String icon = stringValue("icon");
        // Only when the notification has no icon of its own does this ask
        // MRGSNotificationCenterImpl.getInstance(), which MRGService.init prepares through
        // MRGSNotificationCenterImpl.initialize().
        return icon != null ? icon : MRGSNotificationCenterImpl.getInstance().getPushIcon();
    }

    /**
     * @return its large icon, else the pushLargeIcon of the settings
     */
    @Nullable
    public String getLargeIcon() {
        final String icon = stringValue("largeIcon");
        return icon != null ? icon : MRGSNotificationCenterImpl.getInstance().getPushLargeIcon();
    }

    @Nullable
    public String getSound() {
        return stringValue("sound");
    }

    public int getBadgeNumber() {
        return intValue("badgeNumber", 0);
    }

    @Nullable
    public String getGroupId() {
        return stringValue("groupId");
    }

    @Nullable
    public String getGroupTitle() {
        return stringValue("groupTitle");
    }

    @Nullable
    public String getGroupMessage() {
        return stringValue("groupMessage");
    }

    @Nullable
    public String getCustomViewId() {
        return stringValue("customViewId");
    }

    @Nullable
    public String getCustomGroupCounterId() {
        return stringValue("customGroupCounterId");
    }

    public int getVisibility() {
        return intValue("visibility", 0);
    }

    @NonNull
    public MRGSMap getCustomImage() {
        // An absent or non-map value gives a fresh empty MRGSMap, so callers need no null check.
        // Changes made to that empty map are not stored in the notification.
        return mapValue("customImage");
    }

    @NonNull
    public MRGSMap getCustomText() {
        return mapValue("customText");
    }

    @NonNull
    public MRGSMap getCutomTextStrings() {
        return mapValue("customTextStrings");
    }

    @Nullable
    public MRGSMap getDeveloperPayload() {
        // Unlike the other map getters, this returns null rather than an empty map when the
        // payload is missing or is not a map.
        final Object payload = this.data.get("developerPayload");
        return payload instanceof MRGSMap ? (MRGSMap) payload : null;
    }

    @Nullable
    public String getChannelId() {
        return stringValue("channelId");
    }

    @Nullable
    public String getChannelName() {
        return stringValue("channelName");
    }

    @Nullable
    public String getChannelGroupId() {
        return stringValue("channelGroupId");
    }

    @Nullable
    public String getChannelGroupName() {
        return stringValue("channelGroupName");
    }

    @Override
    @NonNull
    public String toString() {
        return getJson();
    }

    @Nullable
    private String stringValue(@NonNull final String key) {
        final Object value = this.data.get(key);
        // Any non-null value is converted with toString, so a numeric field gives its text form,
        // e.g. 5 gives "5".
        return value != null ? value.toString() : null;
    }

    private int intValue(@NonNull final String key, final int defaultValue) {
        final Object value = this.data.get(key);
        // Only Number values count: a quoted "5" returns the default, and 2.7 is truncated to 2.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @NonNull
    private MRGSMap mapValue(@NonNull final String key) {
        final Object value = this.data.get(key);
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }

    /**
     * Notification channel (Android 8+), as the game describes it.
     */
    public static class MRGSPushNotificationChannel {
        /**
         * Public capitalized fields that the caller sets directly, and nothing here validates
         * them.
         */
        public String Id;
        public String Name;
        public String Description;
        public String Group;
        public String Sound;
        /**
         * Starts at IMPORTANCE_DEFAULT, while the other fields start as null or false.
         */
        public int Importance = NotificationManager.IMPORTANCE_DEFAULT;
        public boolean ShowLights;
        public boolean ShouldVibrate;

        @Override
        @NonNull
        public String toString() {
            return "MRGSPushNotificationChannel{Id=" + Id + ", Name=" + Name + ", Description=" + Description
                    + ", Group=" + Group + ", Sound=" + Sound + ", Importance=" + Importance
                    + ", ShowLights=" + ShowLights + ", ShouldVibrate=" + ShouldVibrate + "}";
        }
    }

    /**
     * Group of notification channels (Android 8+).
     */
    public static class MRGSPushNotificationChannelsGroup {
        public String Id;
        public String Name;

        @Override
        @NonNull
        public String toString() {
            return "MRGSPushNotificationChannelsGroup{Id=" + Id + ", Name=" + Name + "}";
        }
    }
}

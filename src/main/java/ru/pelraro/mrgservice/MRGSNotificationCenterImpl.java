/*
 * Keeps the app's local push notifications and sets up remote push handling. initialize(Bundle)
 * resolves the small and large icon names, starts the push messaging layer and restores the
 * enable/disable state. It then tracks notification ids recorded as pending or clicked, starts the
 * push handler service, and reloads saved local notifications from a file in the app's writable
 * directory, passing each to addLocalPush. Local notifications are kept in localNotifications as
 * JSON strings. addLocalPush and removeLocalPush schedule or cancel an AlarmManager broadcast to
 * MRGSLocalPushBroadcastReceiver and rewrite the file after each change. The remaining methods map
 * Android notification channels and channel groups, which exist from API 26, to and from the
 * library's own channel types.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.internal.MRGSPushMessaging;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Lazily created singleton whose private constructor forces callers through getInstance. The icon
 * names stay null until updateOptions runs, and that is what isInitialized tests.
 */
public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {
    private static final String LOCAL_PUSH_FILE_NAME = "localPush.buf";
    private static final String OPTION_PUSH_ICON_KEY = "pushIcon";
    private static final String OPTION_PUSH_LARGE_ICON_KEY = "pushLargeIcon";
    private static final String TAG = MRGSNotificationCenterImpl.class.getSimpleName();
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile MRGSNotificationCenter instance = null;

    /**
     * Resource entry name of the small icon, taken from the options or from the application icon.
     * It is non-null once updateOptions has returned true.
     */
    private String pushIcon;
    private String pushLargeIcon;
    /**
     * Both wrappers are built once with the label "Local". The setters below change the inner
     * delegate rather than the wrapper, so a reference returned by a getter keeps working after a
     * later set.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");
    /**
     * Full path of the save file, set once by initPath and null until a method that needs it runs.
     */
    private String savePath = null;
    /**
     * Saved local notifications as JSON strings, in the order they were added. addLocalPush and
     * removeLocalPush also use this object as their lock while changing and saving it.
     */
    private final MRGSList localNotifications = new MRGSList();
    private final NotificationCenterState state = new NotificationCenterState();

    private MRGSNotificationCenterImpl() {
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from each creating an instance.
     */
    public static MRGSNotificationCenter getInstance() {
        if (instance == null) {
            synchronized (MRGSNotificationCenterImpl.class) {
                if (instance == null) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }

        return instance;
    }

    /**
     * Returns false without starting anything when updateOptions reports no small icon. The order
     * matters: icons are set first, so the isInitialized check inside addLocalPush passes during
     * loading. The state is restored before loadLocalPush because loading asks
     * isNotificationsEnabled whether to reschedule each saved notification or only keep it.
     */
    public static boolean initialize(@Nullable final Bundle options) {
        final MRGSNotificationCenterImpl instance = (MRGSNotificationCenterImpl) getInstance();

        if (instance.updateOptions(options)) {
            MRGSPushMessaging.init(options);
            MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());
            instance.state.restoreState();
            instance.initPush();
            instance.loadLocalPush(MRGService.getAppContext());
            MRGSIntegrationCheck.getInstance().pushNotificationsInitialized();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Variant used without explicit options: it reads the settings file and passes its options on.
     * It returns false when no application context is available yet.
     */
    static boolean initialize() {
        final Context context = MRGService.getAppContext();

        if (context != null) {
            final MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(context);
            return initialize(settings.getOptions());
        }

        return false;
    }

    /**
     * True only once updateOptions has filled both icon names. initialize does that before it
     * returns true, because the large icon falls back to a non-null small one.
     */
    static boolean isInitialized() {
        final MRGSNotificationCenter instance = getInstance();
        return instance.getPushIcon() != null
                && instance.getPushLargeIcon() != null;
    }

    /**
     * Replaces the in-memory list with the file's contents. When type 2 is enabled, each entry is
     * parsed and passed to addLocalPush, which sets its alarm again, appends its JSON to the list
     * and saves the file, so the file is rewritten once per entry.
     */
    private void loadLocalPush(final Context context) {
        MRGSLog.v(TAG + " loadLocalPush");

        this.initPath(context);
        final MRGSList list = MRGSList.open(this.savePath);
        this.localNotifications.clear();

        // A null result leaves the in-memory list empty.
        if (list != null) {
            for (Object listItem : list) {
                if (listItem != null && !this.isNotificationsEnabled(2)) {
                    // local notifications are disabled: keep the push without scheduling, so the next save keeps it
                    this.localNotifications.add(listItem.toString());
                } else if (listItem != null) {
                    this.addLocalPush(MRGSPushNotification.create(listItem.toString()));
                }
            }
        }

        MRGSLog.v(TAG + " loadLocalPush = " + this.localNotifications);
    }

    /**
     * Builds the path on the first call only; later calls keep that value whatever context they
     * pass.
     */
    private void initPath(final Context context) {
        if (this.savePath == null) {
            this.savePath = MRGSFileManager.getWritableAppPath(context) + LOCAL_PUSH_FILE_NAME;
        }
    }

    /**
     * Each stored id is read, then removed from storage, and only then tracked. The push handler
     * service starts after both checks.
     */
    private void initPush() {
        if (NotificationTracker.hasPendingNotification()) {
            final long notificationId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(notificationId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            final long notificationId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(notificationId);
        }

        MRGSPushNotificationHandler.runService();
    }

    /**
     * Only keys present in the bundle overwrite the current values, so a later call with fewer
     * keys keeps the earlier icons. An empty or missing small icon falls back to the entry name of
     * the application icon, and an empty large icon falls back to the small one. Example: options
     * holding only pushIcon "ic_push" leave pushIcon = pushLargeIcon = "ic_push".
     */
    private boolean updateOptions(final Bundle newOptions) {
        if (newOptions != null) {
            if (newOptions.containsKey(OPTION_PUSH_ICON_KEY)) {
                this.pushIcon = (String) newOptions.get(OPTION_PUSH_ICON_KEY);
            }

            if (newOptions.containsKey(OPTION_PUSH_LARGE_ICON_KEY)) {
                this.pushLargeIcon = (String) newOptions.get(OPTION_PUSH_LARGE_ICON_KEY);
            }
        }

        if (this.pushIcon == null || this.pushIcon.length() == 0) {
            final Context context = MRGService.getAppContext();
            // The application context must already be set here. getResourceEntryName gives the
            // bare resource name, without package or type, which is the form addLocalPush later
            // resolves with getIdentifier.
            final int iconId = context.getApplicationInfo().icon;
            this.pushIcon = context.getResources().getResourceEntryName(iconId);
        }

        if (this.pushLargeIcon == null || this.pushLargeIcon.length() == 0) {
            this.pushLargeIcon = this.pushIcon;
        }

        return this.pushIcon != null;
    }

    @Override
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    @Override
    @Nullable
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        return this.singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        this.singleDelegate.setDelegate(delegate);
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return this.groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        this.groupDelegate.setDelegate(delegate);
    }

    @Override
    @NonNull
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        // Remote delegates are held by MRGSPushNotificationHandler, not by this object.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable final MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        // A null delegate is ignored, so this method can't clear the current remote delegate.
        if (delegate != null) {
            MRGSLog.v(TAG + ".setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    /**
     * Does nothing unless isInitialized is true and type 2 is enabled. Otherwise it turns the
     * notification into Intent extras and sets an RTC_WAKEUP alarm when the date lies in the
     * future. In every case that gets past both checks, it appends the JSON to the list and saves
     * the file, so a past-dated notification is stored but no alarm is set for it here.
     */
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        if (!isInitialized()) {
            MRGSLog.v(TAG + " is disabled. So addLocalPush does nothing.");
            return;
        }

        if (!this.isNotificationsEnabled(2)) {
            MRGSLog.v(TAG + " local notifications are disabled.");
            return;
        }

        MRGSLog.v(TAG + " addLocalPush");
        final Context context = MRGService.getAppContext();
        int id = notification.getId();
        String message = notification.getMessage();
        this.initPath(context);
        final String appPackage = context.getPackageName();
        // Starts as the package name and is replaced by the application label when the package
        // manager can supply it. The result becomes the title when the notification has none.
        String appName = context.getPackageName();
        ApplicationInfo appInfo;

        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                appInfo = pm.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
                appName = pm.getApplicationLabel(appInfo).toString();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        // Icon names are looked up as drawable first, then as mipmap. A result of 0 means neither
        // exists, and 0 is passed on as the icon extra.
        int icon = context.getResources().getIdentifier(notification.getIcon(), "drawable", appPackage);

        if (icon == 0) {
            icon = context.getResources().getIdentifier(notification.getIcon(), "mipmap", appPackage);
        }

        String title = notification.getTitle();

        if (title == null) {
            title = appName;
        }

        long triggerAtMillis = notification.getDate().getTime();
        String sound = notification.getSound();
        int badgeNumber = notification.getBadgeNumber();
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
        // Each field travels as an Intent extra under a fixed key; the alarm's Intent carries
        // nothing else about the notification.
        intent.putExtra("MRGSNotificationId", id);
        intent.putExtra("MRGSNotificationTitle", title);
        intent.putExtra("MRGSNotificationMessage", message);
        intent.putExtra("MRGSNotificationIcon", icon);
        intent.putExtra("MRGSNotificationSound", sound);
        intent.putExtra("MRGSNotificationBadgeNumber", badgeNumber);
        intent.putExtra("MRGSNotificationGroupId", notification.getGroupId());
        intent.putExtra("MRGSNotificationGroupMessage", notification.getGroupMessage());
        intent.putExtra("MRGSNotificationGroupTitle", notification.getGroupTitle());
        intent.putExtra("MRGSNotificationCustomViewId", notification.getCustomViewId());
        intent.putExtra("MRGSNotificationCustomGroupCounterId", notification.getCustomGroupCounterId());
        intent.putExtra("MRGSLargeNotificationChannelVisibility", notification.getVisibility());

        final MRGSMap customImages = notification.getCustomImage();
        final MRGSMap customTexts = notification.getCustomText();
        final MRGSMap customTextStrings = notification.getCutomTextStrings();
        final MRGSMap developerPayload = notification.getDeveloperPayload();

        // Map extras are encoded as JSON strings and left out when the map is empty.
        if (developerPayload != null && developerPayload.size() > 0) {
            intent.putExtra("MRGSNotificationDeveloperPayload", developerPayload.asJsonString());
        }

        if (customImages.size() > 0) {
            intent.putExtra("MRGSNotificationCustomImage", customImages.asJsonString());
        }

        if (customTexts.size() > 0) {
            intent.putExtra("MRGSNotificationCustomText", customTexts.asJsonString());
        }

        if (customTextStrings.size() > 0) {
            intent.putExtra("MRGSNotificationCustomTextStrings", customTextStrings.asJsonString());
        }

        // The large-icon extra is added only when a name is given, and it can still be 0 when
        // neither resource type holds that name.
        if (notification.getLargeIcon() != null) {
            int largeIcon = context.getResources().getIdentifier(notification.getLargeIcon(), "drawable", appPackage);

            if (largeIcon == 0) {
                largeIcon = context.getResources().getIdentifier(notification.getLargeIcon(), "mipmap", appPackage);
            }

            intent.putExtra("MRGSLargeNotificationIcon", largeIcon);
        }

        if (notification.getChannelId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelId", notification.getChannelId());
        }

        if (notification.getChannelName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelName", notification.getChannelName());
        }

        if (notification.getChannelGroupId() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupId", notification.getChannelGroupId());
        }

        if (notification.getChannelGroupName() != null) {
            intent.putExtra("MRGSLargeNotificationChannelGroupName", notification.getChannelGroupName());
        }

        // The request code is the notification id and FLAG_UPDATE_CURRENT is set. Adding again
        // with the same id therefore updates the same PendingIntent, and AlarmManager replaces its
        // earlier alarm rather than adding a second one. The list still gains a second entry with
        // that id.
        if (triggerAtMillis > System.currentTimeMillis()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        // The add and the save happen under the list's lock, so removeLocalPush can't change the
        // list between them.
        synchronized (this.localNotifications) {
            this.localNotifications.add(notification.getJson());
            this.localNotifications.save(this.savePath);
        }
    }

    /**
     * Removes every stored entry whose id matches, not just the first, and saves after each
     * removal. The cancel call rebuilds a PendingIntent with the same request code and receiver
     * class. Extras play no part in PendingIntent matching, so it finds the alarm that
     * addLocalPush set. An entry that throws while parsing or cancelling is logged and skipped.
     */
    @Override
    public void removeLocalPush(int id) {
        synchronized (this.localNotifications) {
            final Context context = MRGService.getAppContext();
            this.initPath(context);

            int i = 0;
            while (i < this.localNotifications.size()) {
                try {
                    final MRGSPushNotification notification = MRGSPushNotification.create(this.localNotifications.get(i).toString());

                    if (notification != null && notification.getId() == id) {
                        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        final Intent intent = new Intent(context, MRGSLocalPushBroadcastReceiver.class);
                        alarmManager.cancel(PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        this.localNotifications.remove(i);
                        this.localNotifications.save(this.savePath);
                        MRGSLog.v(TAG + " Local Notification Manager removed notification by id " + id);
                        // the next item has shifted into index i, so don't advance
                        continue;
                    }
                } catch (final Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
                i++;
            }
        }
    }

    @Override
    @Nullable
    public MRGSPushNotification getLocalPush(int id) {
        // Every stored entry is parsed and the last match wins: with ids [5, 7, 5] the third entry
        // is returned. The result is null when nothing matches.
        MRGSPushNotification notification = null;

        for (int i = 0; i < this.localNotifications.size(); i++) {
            MRGSPushNotification push = MRGSPushNotification.create(this.localNotifications.get(i).toString());

            if (push.getId() == id) {
                notification = push;
            }
        }

        return notification;
    }

    @Override
    @NonNull
    public MRGSList getAllLocalPushes() {
        MRGSList list = new MRGSList();

        for (int i = 0; i < this.localNotifications.size(); i++) {
            final Object listItem = this.localNotifications.get(i);

            if (listItem != null) {
                list.add(MRGSPushNotification.create(listItem.toString()));
            }
        }

        return list;
    }

    /**
     * The type is passed to NotificationCenterState unchanged; type 2 is the one the local push
     * methods here check.
     */
    @Override
    public void enableNotifications(int type) {
        MRGSLog.v(TAG + " enableNotifications with type: " + type);
        this.state.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.v(TAG + " disableNotifications with type: " + type);
        this.state.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return state.isNotificationsEnabled(type);
    }

    /**
     * Asks the system whether the user allows notifications for the app, apart from the enable
     * state kept in this class.
     */
    @Override
    public boolean areNotificationsEnabled(@NonNull final Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull final Context context,
                                          @NonNull final MRGSPushNotification.MRGSPushNotificationChannel channel) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channelImpl = new NotificationChannel(channel.Id, channel.Name, channel.Importance);

            if (!MRGSStringUtils.isEmpty(channel.Description)) {
                channelImpl.setDescription(channel.Description);
            }

            channelImpl.enableLights(channel.ShowLights);
            channelImpl.setLightColor(Color.BLUE);
            channelImpl.enableVibration(channel.ShouldVibrate);
            channelImpl.setGroup(channel.Group);

            if (!MRGSStringUtils.isEmpty(channel.Sound)) {
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channelImpl.setSound(
                        Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.Sound),
                        audioAttributes);
            }

            MRGSLog.vp(TAG + " createNotificationChannel: " + channel.toString());
            NotificationManagerCompat.from(context).createNotificationChannel(channelImpl);
        }
    }

    /**
     * Does nothing below API 26; only the id and name reach the system group.
     */
    @Override
    public void createNotificationChannelGroup(@NonNull final Context context,
                                               @NonNull final MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannelGroup channelGroupImpl = new NotificationChannelGroup(group.Id, group.Name);
            MRGSLog.vp(TAG + " createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat.from(context).createNotificationChannelGroup(channelGroupImpl);
        }
    }

    /**
     * Linear scan over the channels the system reports. It is always false below API 26, where
     * getNotificationChannels returns an empty list.
     */
    @Override
    public boolean isNotificationChannelExists(@NonNull final Context context,
                                               @NonNull final String channelId) {
        final List<MRGSPushNotification.MRGSPushNotificationChannel> channels = getNotificationChannels(context);

        for (MRGSPushNotification.MRGSPushNotificationChannel channel : channels) {
            if (channel.Id.equals(channelId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as for channels but over channel groups, so also false below API 26.
     */
    @Override
    public boolean isNotificationGroupExists(@NonNull final Context context,
                                             @NonNull final String groupId) {
        final List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> groups = getNotificationChannelGroups(context);

        for (MRGSPushNotification.MRGSPushNotificationChannelsGroup group : groups) {
            if (group.Id.equals(groupId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies each system channel into the library type and returns an empty list below API 26. A
     * channel without sound gets Sound "" instead of null; otherwise Sound holds the full URI
     * string, not a raw resource name like the one createNotificationChannel expects.
     */
    @Override
    @NonNull
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull final Context context) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannel> channelsImpl = NotificationManagerCompat.from(context).getNotificationChannels();
            final List<MRGSPushNotification.MRGSPushNotificationChannel> channels = new ArrayList<>(channelsImpl.size());

            for (NotificationChannel channelImpl : channelsImpl) {
                final MRGSPushNotification.MRGSPushNotificationChannel channel =
                        new MRGSPushNotification.MRGSPushNotificationChannel();

                channel.Id = channelImpl.getId();
                channel.Description = channelImpl.getDescription();
                channel.Group = channelImpl.getGroup();
                channel.Name = channelImpl.getName().toString();
                channel.ShouldVibrate = channelImpl.shouldVibrate();
                channel.ShowLights = channelImpl.shouldShowLights();
                channel.Importance = channelImpl.getImportance();

                if (channelImpl.getSound() != null) {
                    channel.Sound = channelImpl.getSound().toString();
                } else {
                    channel.Sound = "";
                }

                channels.add(channel);
            }

            return channels;
        }

        return new ArrayList<>();
    }

    /**
     * Copies only the id and name of each group, and returns an empty list below API 26.
     */
    @Override
    @NonNull
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull final Context context) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannelGroup> groupsImpl = NotificationManagerCompat.from(context).getNotificationChannelGroups();
            final List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> groups = new ArrayList<>(groupsImpl.size());

            for (NotificationChannelGroup groupImpl : groupsImpl) {
                final MRGSPushNotification.MRGSPushNotificationChannelsGroup group =
                        new MRGSPushNotification.MRGSPushNotificationChannelsGroup();

                group.Id = groupImpl.getId();
                group.Name = groupImpl.getName().toString();

                groups.add(group);
            }

            return groups;
        }

        return new ArrayList<>();
    }

    /**
     * Hands the id straight to NotificationManagerCompat, with no API-level check in this method.
     */
    @Override
    public void deleteNotificationChannel(@NonNull final Context context,
                                          @NonNull final String channelId) {
        MRGSLog.function();
        NotificationManagerCompat.from(context).deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull final Context context,
                                               @NonNull final String groupId) {
        MRGSLog.function();
        NotificationManagerCompat.from(context).deleteNotificationChannelGroup(groupId);
    }
}

/*
 * Drives MRGSNotificationCenterImpl under Robolectric. It covers local pushes becoming alarms,
 * being written to localPush.buf and coming back after restartCenter drops the singleton by
 * reflection and builds it again. A fired alarm must show a notification on the push's channel.
 * Tapping it goes through ClickActivity and is held until the game sets its local delegate. The
 * next start then reports the shown and click events to MRGSServer. Channel and group calls, and
 * enabled-type flags that outlast a restart, are also checked.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mrgsserver.MRGSServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSNotificationCenterImplTest {
    /**
     * The type value passed to enable and disable for local pushes. Type 1 is checked to stay
     * enabled when this one is disabled.
     */
    private static final int LOCAL = 2;

    private Application app;
    private Activity game;
    private MRGSNotificationCenter center;
    private MRGSServer server;

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Setup runs as UnityPlayerActivity; the tap test later registers it as the launcher, so
        // the tap can reopen it.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        restartCenter();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The center is a singleton of the process: drop it and start again, as the game does after a restart. */
    private void restartCenter() throws Exception {
        // Clearing the static field before init and getInstance forces a new center, which has to
        // rebuild its state from what was saved.
        final Field instance = MRGSNotificationCenterImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MRGService.init(game);
        center = MRGSNotificationCenterImpl.getInstance();
    }

    /**
     * date is in seconds since the epoch; "chest" names a raw sound resource and channelId may be
     * null.
     */
    private static MRGSPushNotification push(int id, String title, long dueSeconds, String channelId) {
        return MRGSPushNotification.create(new MRGSMap().addObject("id", id).addObject("title", title)
                .addObject("message", "Message " + id).addObject("date", dueSeconds).addObject("sound", "chest")
                .addObject("channelId", channelId).asJsonString());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void addedPushesAreScheduledKeptAndReloaded() throws Exception {
        // Seconds are used here, so an alarm is expected at due × 1000, for example now + 3600
        // triggers at (now + 3600) × 1000 ms.
        final long now = System.currentTimeMillis() / 1000;
        center.addLocalPush(push(1, "Chest", now + 3600, null));
        center.addLocalPush(push(2, "Energy", now + 7200, null));

        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        final List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) times.add(alarm.getTriggerAtMs());
        assertTrue(times.contains((now + 3600) * 1000) && times.contains((now + 7200) * 1000));
        assertEquals(2, MRGSList.open(app.getFilesDir() + "/localPush.buf").size());
        assertEquals("Energy", center.getLocalPush(2).getTitle());
        assertEquals(2, center.getAllLocalPushes().size());

        // After the restart both pushes come back from the file with their dates in ms, and the
        // alarms are not doubled.
        restartCenter();
        assertEquals(2, center.getAllLocalPushes().size());
        assertEquals("Chest", center.getLocalPush(1).getTitle());
        assertEquals((now + 3600) * 1000, center.getLocalPush(1).getDate().getTime());
        assertEquals(2, alarms().getScheduledAlarms().size());

        // With local pushes disabled, addLocalPush neither stores nor schedules; the count and
        // alarms stay at 2.
        center.disableNotifications(LOCAL);
        center.addLocalPush(push(3, "Off", now + 60, null));
        assertNull(center.getLocalPush(3));
        assertEquals(2, center.getAllLocalPushes().size());
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void removeCancelsOnlyThatPush() throws Exception {
        final long now = System.currentTimeMillis() / 1000;
        center.addLocalPush(push(1, "Chest", now + 3600, null));
        center.addLocalPush(push(2, "Energy", now + 7200, null));

        center.removeLocalPush(1);
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The one alarm left must be for push 2, read from the MRGSNotificationId extra of its
        // PendingIntent.
        assertEquals(2, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("MRGSNotificationId", 0));
        assertNull(center.getLocalPush(1));
        assertNotNull(center.getLocalPush(2));
        restartCenter();
        // The removal is saved, so only one push is reloaded.
        assertEquals(1, center.getAllLocalPushes().size());
    }

    @Test
    public void duePushIsShownAndItsTapReachesTheLocalDelegate() throws Exception {
        final ComponentName gameComponent = new ComponentName(app, UnityPlayerActivity.class);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the game as the launcher activity, which the tap is expected to open after
        // ClickActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gameComponent);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gameComponent, launcher);

        center.addLocalPush(push(5, "Chest is ready", System.currentTimeMillis() / 1000 + 60, "rewards"));
        // The alarm's PendingIntent must be immutable.
        assertTrue(shadowOf(alarms().peekNextScheduledAlarm().operation).isImmutable());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Running the main looper lets the fired broadcast build and post the notification.
        shadowOf(Looper.getMainLooper()).idle();

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(manager).getNotification(5);
        assertNotNull(shown);
        assertEquals("Chest is ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message 5", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("rewards", shown.getChannelId());
        // Posting on "rewards" creates the channel when missing, with its sound URI built from the
        // package name and raw/chest.
        assertTrue(center.isNotificationChannelExists(app, "rewards"));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/chest"),
                manager.getNotificationChannel("rewards").getSound());

        // the tap opens the app (through an activity) before the game sets its delegate: the event waits for it
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        shown.contentIntent.send();
        final Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MRGSLocalPushBroadcastReceiver.ClickActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MRGSLocalPushBroadcastReceiver.ClickActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idle();
        final List<MRGSPushNotification> clicked = new ArrayList<>();
        // Setting the delegate hands over the click that was waiting, so the list has one entry
        // right after this call.
        center.setLocalDelegate(clicked::add);
        assertEquals(1, clicked.size());
        assertEquals(5, clicked.get(0).getId());
        assertEquals("Chest is ready", clicked.get(0).getTitle());
        assertEquals(gameComponent, shadowOf(app).getNextStartedActivity().getComponent());

        // the next start sends what was shown and tapped
        server = new MRGSServer(Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        restartCenter();
        MRGServiceTest.await(() -> server.received().size() >= 2);
        final List<String> actions = new ArrayList<>();
        for (MRGSServer.Received received : server.received()) {
            actions.add(received.get.get("action") + " " + received.post.get("notificationId"));
        }
        // The action list is the failure message, so a miss shows what was actually sent.
        assertTrue(actions.toString(), actions.contains("PushNotificationShown 5") && actions.contains("PushNotificationClick 5"));
    }

    @Test
    public void channelsAndGroupsAreCreatedListedAndDeleted() {
        final MRGSPushNotification.MRGSPushNotificationChannelsGroup group = new MRGSPushNotification.MRGSPushNotificationChannelsGroup();
        group.Id = "events";
        group.Name = "Events";
        center.createNotificationChannelGroup(app, group);
        final MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel();
        channel.Id = "rewards";
        channel.Name = "Rewards";
        channel.Description = "Daily rewards";
        // The channel names the group created above.
        channel.Group = "events";
        channel.Importance = NotificationManager.IMPORTANCE_HIGH;
        channel.ShouldVibrate = true;
        channel.ShowLights = true;
        center.createNotificationChannel(app, channel);

        assertTrue(center.isNotificationGroupExists(app, "events"));
        assertTrue(center.isNotificationChannelExists(app, "rewards"));
        // Reading the channel back must return every field set above.
        final MRGSPushNotification.MRGSPushNotificationChannel listed = center.getNotificationChannels(app).get(0);
        assertEquals("Rewards", listed.Name);
        assertEquals("Daily rewards", listed.Description);
        assertEquals("events", listed.Group);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, listed.Importance);
        assertTrue(listed.ShouldVibrate && listed.ShowLights);

        center.deleteNotificationChannel(app, "rewards");
        assertFalse(center.isNotificationChannelExists(app, "rewards"));
    }

    @Test
    public void enabledTypesAreKeptAcrossARestart() throws Exception {
        // The disabled flag is saved and reloaded, and enabling again is saved too.
        center.disableNotifications(LOCAL);
        restartCenter();
        assertFalse(center.isNotificationsEnabled(LOCAL));
        assertTrue(center.isNotificationsEnabled(1));

        center.enableNotifications(LOCAL);
        restartCenter();
        assertTrue(center.isNotificationsEnabled(LOCAL));
    }
}

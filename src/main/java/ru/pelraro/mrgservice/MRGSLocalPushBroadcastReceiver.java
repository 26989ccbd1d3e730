/*
 * Turns a local-push alarm intent into a system notification, and later handles the tap on that
 * notification. onReceive picks the path by action: an intent without ACTION_CLICK is shown, and
 * one with it is treated as a tap. show builds the notification from the MRGSNotification* extras,
 * on a channel that createChannelIfMissing makes on Android 8 and later. Its content intent is a
 * copy of the same intent, retargeted to ClickActivity with ACTION_CLICK, so every extra comes
 * back to onClick unchanged. onClick records the click, rebuilds the push as JSON for the local
 * delegates and starts the app's launch activity.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Shows a due local push (the alarm set by MRGSNotificationCenterImpl.addLocalPush, with its extras),
 * and handles its tap (through ClickActivity): records the click, calls the local delegate, opens the app.
 */
public class MRGSLocalPushBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set on the tap intent in show; onReceive uses it to tell a tap from a due push.
     */
    static final String ACTION_CLICK = "ru.pelraro.mrgservice.MRGSLocalPushClick";
    /**
     * Channel used when the intent carries no channel id extra.
     */
    private static final String DEFAULT_CHANNEL_ID = "MRGSLocalPush";
    private static final String TAG = MRGSLocalPushBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Anything other than the click action, including an intent with no action at all, is
        // displayed as a push.
        if (ACTION_CLICK.equals(intent.getAction())) {
            onClick(context, intent);
        } else {
            show(context, intent);
        }
    }

    private void show(@NonNull final Context context, @NonNull final Intent intent) {
        // The notification id is also the PendingIntent request code below, so pushes with
        // different ids keep separate tap intents. A second push with the same id replaces the
        // first notification, and FLAG_UPDATE_CURRENT replaces the first push's extras.
        final int id = intent.getIntExtra("MRGSNotificationId", 0);
        MRGSLog.v(TAG + " show local push " + id);
        // Zero means no icon extra; the app's own icon is used instead.
        final int icon = intent.getIntExtra("MRGSNotificationIcon", 0);
        // Copying the whole intent keeps every extra for onClick and pushJson.
        final Intent clickIntent = new Intent(intent).setAction(ACTION_CLICK).setClass(context, ClickActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Runs before the builder so the channel exists when the notification is posted on Android
        // 8 and later.
        final String channelId = createChannelIfMissing(context, intent);
        // The builder that takes a channel id exists only from Android 8 (API 26). FLAG_IMMUTABLE
        // gives the tap intent the mutability flag that Android 12 requires on every
        // PendingIntent.
        final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context))
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("MRGSNotificationTitle"))
                .setContentText(intent.getStringExtra("MRGSNotificationMessage"))
                .setNumber(intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        final int largeIcon = intent.getIntExtra("MRGSLargeNotificationIcon", 0);
        // decodeResource returns null when the resource cannot be decoded as an image, and the
        // large icon is then simply left out.
        final Bitmap largeIconBitmap = largeIcon != 0 ? BitmapFactory.decodeResource(context.getResources(), largeIcon) : null;
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }

        final String sound = intent.getStringExtra("MRGSNotificationSound");
        if (!MRGSStringUtils.isEmpty(sound)) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
        }

        final String groupId = intent.getStringExtra("MRGSNotificationGroupId");
        // Notification.Builder.setGroup exists only from API 20 (KITKAT_WATCH), hence the version
        // check.
        if (!MRGSStringUtils.isEmpty(groupId) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup(groupId);
        }

        NotificationManagerCompat.from(context).notify(id, builder.build());
        // Recorded after posting; onClick later records the same id as clicked.
        NotificationTracker.setPendingNotification(context, id);
    }

    @NonNull
    private static String createChannelIfMissing(@NonNull final Context context, @NonNull final Intent intent) {
        final String channelId = intent.getStringExtra("MRGSLargeNotificationChannelId");
        // A missing channel extra falls back to DEFAULT_CHANNEL_ID, so all such pushes share one
        // channel.
        final String id = MRGSStringUtils.isEmpty(channelId) ? DEFAULT_CHANNEL_ID : channelId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManagerCompat manager = NotificationManagerCompat.from(context);

            // An existing channel is left as it is, so the name, visibility, sound and group in
            // later intents are ignored once a channel with this id exists.
            if (manager.getNotificationChannel(id) == null) {
                final String groupId = intent.getStringExtra("MRGSLargeNotificationChannelGroupId");
                final String name = intent.getStringExtra("MRGSLargeNotificationChannelName");
                // Without a name extra the channel is shown under its id.
                final NotificationChannel channel = new NotificationChannel(id, MRGSStringUtils.isEmpty(name) ? id : name,
                        NotificationManager.IMPORTANCE_DEFAULT);
                // Lock-screen visibility is VISIBILITY_PRIVATE when the extra is absent.
                channel.setLockscreenVisibility(intent.getIntExtra("MRGSLargeNotificationChannelVisibility", Notification.VISIBILITY_PRIVATE));

                // from Android 8 on the channel's sound plays, not the builder's
                final String sound = intent.getStringExtra("MRGSNotificationSound");
                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }

                if (!MRGSStringUtils.isEmpty(groupId)) {
                    // The group is created before the channel that refers to it; an existing group
                    // keeps its original name.
                    if (manager.getNotificationChannelGroup(groupId) == null) {
                        final String groupName = intent.getStringExtra("MRGSLargeNotificationChannelGroupName");
                        manager.createNotificationChannelGroup(new NotificationChannelGroup(groupId,
                                MRGSStringUtils.isEmpty(groupName) ? groupId : groupName));
                    }
                    channel.setGroup(groupId);
                }

                MRGSLog.v(TAG + " creates channel " + id);
                manager.createNotificationChannel(channel);
            }
        }

        // Below Android 8 no channel is created and the id is only returned.
        return id;
    }

    private void onClick(@NonNull final Context context, @NonNull final Intent intent) {
        final int id = intent.getIntExtra("MRGSNotificationId", 0);
        MRGSLog.v(TAG + " click on local push " + id);
        NotificationTracker.setClickedNotification(context, id);

        // pushJson rebuilds the push from the extras. When create returns null, no delegate is
        // called, but the app is still opened below.
        final MRGSPushNotification notification = MRGSPushNotification.create(pushJson(intent));
        if (notification != null) {
            final MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
            center.getLocalDelegate().clickOnNotification(notification);

            // The group delegate is called only when the push carried a group id, in addition to
            // the single-push delegate.
            if (!MRGSStringUtils.isEmpty(notification.getGroupId())) {
                center.getLocalGroupDelegate().clickOnNotificationGroup(notification);
            }
        }

        // Without a launcher entry in the package, the tap only logs an error.
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity, as on the receiver path.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } else {
            MRGSLog.error(TAG + " no launch activity in " + context.getPackageName());
        }
    }

    /**
     * The push as MRGSPushNotification json, from the extras (the app may start from this tap, before the center loads).
     */
    @NonNull
    private static String pushJson(@NonNull final Intent intent) {
        // The keys mirror the extras that show reads. Because JSONObject.put with a null value
        // removes the key, absent string extras are simply left out of the JSON.
        final JSONObject json = new JSONObject();

        try {
            json.put("id", intent.getIntExtra("MRGSNotificationId", 0));
            json.put("title", intent.getStringExtra("MRGSNotificationTitle"));
            json.put("message", intent.getStringExtra("MRGSNotificationMessage"));
            json.put("sound", intent.getStringExtra("MRGSNotificationSound"));
            json.put("badgeNumber", intent.getIntExtra("MRGSNotificationBadgeNumber", 0));
            json.put("groupId", intent.getStringExtra("MRGSNotificationGroupId"));
            json.put("channelId", intent.getStringExtra("MRGSLargeNotificationChannelId"));

            final String developerPayload = intent.getStringExtra("MRGSNotificationDeveloperPayload");
            // The payload must itself be JSON text. If it fails to parse, the JSONException leaves
            // out only the payload, since every other key was already put.
            if (developerPayload != null) {
                json.put("developerPayload", new JSONObject(developerPayload));
            }
        } catch (final JSONException e) {
            MRGSLog.error(TAG + " pushJson: " + e.getMessage());
        }

        // Never null: on error the partly filled object is returned.
        return json.toString();
    }

    /**
     * The push's tap opens this activity, which handles it and opens the app: Android 12 does not let a receiver
     * started from a notification open an activity.
     */
    public static class ClickActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reuses the receiver's logic directly; the intent carries ACTION_CLICK, so onReceive
            // takes the onClick path.
            new MRGSLocalPushBroadcastReceiver().onReceive(this, getIntent());
            // Finishes at once because it sets no content; onClick has already started the app.
            finish();
        }
    }
}

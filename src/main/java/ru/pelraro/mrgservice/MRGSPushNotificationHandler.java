/*
 * Routes notification clicks to the game's delegates through wrappers. Each wrapper holds clicks
 * while no delegate is set and replays them in arrival order once one is given. The static
 * getDelegate and setDelegate work on one remote wrapper, and group clicks have their own wrapper
 * class with the same logic. Both wrapper methods are synchronized on the wrapper, so a click that
 * arrives during setDelegate waits until the held clicks have been delivered.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Push delegates: the game's delegates sit behind wrappers, which keep the events that come before a delegate is set.
 */
public class MRGSPushNotificationHandler {
    /**
     * Created once and returned by getDelegate, so code holding it keeps reaching whatever
     * delegate is set later.
     */
    private static final MRGSPushNotificationDelegateWrappter remoteDelegate = new MRGSPushNotificationDelegateWrappter("Remote");

    public interface MRGSPushNotificationExDelegate {
        /**
         * The user tapped the notification.
         */
        void clickOnNotification(@NonNull MRGSPushNotification notification);
    }

    public interface MRGSPushNotificationExGroupDelegate {
        /**
         * The user tapped a notification of a group (notification.getGroupId()).
         */
        void clickOnNotificationGroup(@NonNull MRGSPushNotification notification);
    }

    @NonNull
    public static MRGSPushNotificationExDelegate getDelegate() {
        return remoteDelegate;
    }

    public static void setDelegate(@Nullable final MRGSPushNotificationExDelegate delegate) {
        remoteDelegate.setDelegate(delegate);
    }

    /**
     * Starts the remote push service; remote push services (FCM, HMS) are not in this build.
     */
    public static void runService() {
        // Only logs; nothing is started.
        MRGSLog.v("MRGSPushNotificationHandler.runService: no remote push service in this build");
    }

    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationExDelegate {
        private final String name;
        /**
         * Clicks received while no delegate is set, in arrival order. The list is emptied only
         * when a non-null delegate is set.
         */
        private final List<MRGSPushNotification> keptClicks = new ArrayList<>();
        private MRGSPushNotificationExDelegate delegate = null;

        public MRGSPushNotificationDelegateWrappter(@NonNull final String name) {
            this.name = name;
        }

        public synchronized void setDelegate(@Nullable final MRGSPushNotificationExDelegate delegate) {
            // Setting null stops forwarding, and later clicks are held again.
            this.delegate = delegate;

            if (delegate != null) {
                // Replays run on the caller's thread while the lock is held, so a delegate that
                // blocks here also holds up new clicks. The list is cleared only after the loop.
                for (MRGSPushNotification notification : this.keptClicks) {
                    delegate.clickOnNotification(notification);
                }
                this.keptClicks.clear();
            }
        }

        @Override
        public synchronized void clickOnNotification(@NonNull final MRGSPushNotification notification) {
            // With a delegate set, a click goes straight through. For example, two clicks before
            // setDelegate are held and delivered together when it is called, and a third click
            // after that goes direct.
            if (this.delegate != null) {
                this.delegate.clickOnNotification(notification);
            } else {
                MRGSLog.v(this.name + " push delegate is not set, keeping clickOnNotification " + notification.getId());
                this.keptClicks.add(notification);
            }
        }
    }

    /**
     * The same hold-and-replay logic as the remote wrapper, applied to group clicks. Its log line
     * shows the group id instead of the notification id.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationExGroupDelegate {
        private final String name;
        private final List<MRGSPushNotification> keptClicks = new ArrayList<>();
        private MRGSPushNotificationExGroupDelegate delegate = null;

        public MRGSPushNotificationGroupDelegateWrapper(@NonNull final String name) {
            this.name = name;
        }

        public synchronized void setDelegate(@Nullable final MRGSPushNotificationExGroupDelegate delegate) {
            this.delegate = delegate;

            if (delegate != null) {
                for (MRGSPushNotification notification : this.keptClicks) {
                    delegate.clickOnNotificationGroup(notification);
                }
                this.keptClicks.clear();
            }
        }

        @Override
        public synchronized void clickOnNotificationGroup(@NonNull final MRGSPushNotification notification) {
            if (this.delegate != null) {
                this.delegate.clickOnNotificationGroup(notification);
            } else {
                MRGSLog.v(this.name + " push group delegate is not set, keeping clickOnNotificationGroup " + notification.getGroupId());
                this.keptClicks.add(notification);
            }
        }
    }
}

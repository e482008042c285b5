/*
 * Drives NotificationHelper.showRatingNotification with real SharedPrefHelper preferences and
 * Robolectric's notification manager. It then feeds the posted intents to
 * BlankIntentProcessorActivity and checks what that starts, whether it marks the user as rated and
 * whether the notification is cancelled. Every session passes isTrial true and the store-page
 * trial intent as the content intent.
 */
package com.bravara.samsungaccesories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.bravara.samsungaccesories.ui.BlankIntentProcessorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefHelper prefs = new SharedPrefHelper(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final PendingIntent trialIntent = PendingIntent.getActivity(app, 0, BlankIntentProcessorActivity.Companion.createRateTrialIntent(app), 67108864);

    private Notification sessionEnds(boolean successful, int threshold) {
        NotificationHelper.showRatingNotification(app, successful, true, threshold, prefs, trialIntent);
        return posted();
    }

    private Notification posted() {
        // 35123 is NotificationHelper.RATE_NOTIFICATION_ID; null means nothing is posted under it,
        // either because it was never posted or because it was cancelled.
        return shadowOf(notifications).getNotification(35123);
    }

    /** Runs the intent through BlankIntentProcessorActivity; returns the activity it started, if any. */
    private Intent tap(Intent intent) {
        // setup() takes the activity through create, start and resume; it must be finishing by
        // then, having handled the intent in that one pass.
        assertTrue(Robolectric.buildActivity(BlankIntentProcessorActivity.class, intent).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void notificationComesWhenTheCountReachesTheThresholdThenCountsAgain() {
        // With threshold 3 the count goes 1, 2, 3: the first two calls post nothing, and the third
        // reaches the threshold, posts, and resets the count to 0.
        assertNull(sessionEnds(true, 3));
        assertNull(sessionEnds(true, 3));
        Notification notification = sessionEnds(true, 3);
        assertEquals(trialIntent, notification.contentIntent);
        assertFalse(prefs.isAppOpenCountAtLeast(1));
    }

    @Test
    public void noNotificationForAFailedSessionOrARatedUser() {
        // A failed session returns before the counter is incremented, so the count stays 0 even
        // with threshold 1.
        assertNull(sessionEnds(false, 1));
        assertFalse(prefs.isAppOpenCountAtLeast(1));
        prefs.setUserRatedApp(true);
        assertNull(sessionEnds(true, 1));
        assertFalse(prefs.isAppOpenCountAtLeast(1));
    }

    @Test
    public void tappingTheNotificationOrNotHappyMarksRatedAndCancelsIt() {
        Notification notification = sessionEnds(true, 1);
        Intent store = tap(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.bravara.wristcamera"), store.getData());
        assertTrue(prefs.isUserRatedApp());
        assertNull(posted());

        // Cleared again because showRatingNotification returns early for a user who has rated.
        prefs.setUserRatedApp(false);
        notification = sessionEnds(true, 1);
        // The not-happy action starts no other activity, yet it still marks the user as rated and
        // cancels the notification.
        assertNull(tap(shadowOf(notification.actions[0].actionIntent).getSavedIntent()));
        assertTrue(prefs.isUserRatedApp());
        assertNull(posted());
    }

    @Test
    public void rateOpensTheGearManagerForTheWatchShapeAndViewChangesNothing() {
        assertEquals("gearmanager://Details?appID=YOUR_ROUND_APP_ID", tap(BlankIntentProcessorActivity.Companion.createRateIntent(app, "round")).getDataString());
        assertEquals("gearmanager://Details?appID=YOUR_RECTANGLE_APP_ID", tap(BlankIntentProcessorActivity.Companion.createRateIntent(app, "rectangle")).getDataString());
        assertTrue(prefs.isUserRatedApp());

        prefs.setUserRatedApp(false);
        // Posted first so that the last line can show a bare ACTION_VIEW leaves the notification
        // in place as well as the rated flag.
        sessionEnds(true, 1);
        assertNull(tap(new Intent(Intent.ACTION_VIEW).setClass(app, BlankIntentProcessorActivity.class)));
        assertFalse(prefs.isUserRatedApp());
        assertNotNull(posted());
    }
}

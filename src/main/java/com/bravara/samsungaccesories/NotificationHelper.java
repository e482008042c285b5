package com.bravara.samsungaccesories;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bravara.samsungaccesories.ui.BlankIntentProcessorActivity;
import com.bravara.wristcamera.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * The rate notification both watch services post when a session ends. BlankIntentProcessorActivity
 * cancels it by the same id once the user answers.
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "rate_app";
    public static final int RATE_NOTIFICATION_ID = 35123;

    private NotificationHelper() {
    }

    /**
     * Below API 26 NotificationManagerCompat skips the channel, which those versions do not have.
     */
    public static final void createNotificationChannel(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.rate_channel_name))
                .build();
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }

    /**
     * Counts one successful session of a user who has not rated yet; when the count reaches
     * threshold, posts the notification and starts the count again. isTrial has already chosen
     * pendingIntent in the caller (AccessoryService: the store page for a trial, the gear manager
     * otherwise; WearOsCameraService: always the store page), so it changes nothing here.
     */
    public static final void showRatingNotification(Context context, boolean isAppSuccessfullyRunning, boolean isTrial, int threshold, SharedPrefHelper prefs, PendingIntent pendingIntent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        if (!isAppSuccessfullyRunning || prefs.isUserRatedApp()) {
            return;
        }

        prefs.incrementAppOpenCounter();
        if (!prefs.isAppOpenCountAtLeast(threshold)) {
            return;
        }

        // Immutable, as the services make the rate intent.
        PendingIntent notHappyIntent = PendingIntent.getActivity(context, 0, BlankIntentProcessorActivity.Companion.createNotHappyIntent(context),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.rate_notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addAction(0, context.getString(R.string.rate_not_happy), notHappyIntent)
                .build();
        NotificationManagerCompat.from(context).notify(RATE_NOTIFICATION_ID, notification);
        prefs.resetAppOpenCounter();
    }
}

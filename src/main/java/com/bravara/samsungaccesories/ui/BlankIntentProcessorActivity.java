/*
 * Activity with no layout that acts on the intent it receives and then finishes. A VIEW intent
 * goes to handleViewIntent; any other intent may launch a follow-up screen ("rate" via
 * AppUtilsKt.createGearManagerIntent, "ratetrial" via the Play Store page), then calls
 * setUserRatedApp(true) and cancels the rate notification. The nested IntentFactory, exposed as
 * Companion, builds the three action intents aimed at this activity. Both helpers are lazy, so
 * they are created on first use, after the activity exists as a Context.
 */
package com.bravara.samsungaccesories.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.bravara.samsungaccesories.AppUtilsKt;
import com.bravara.samsungaccesories.NotificationHelper;
import com.bravara.samsungaccesories.SharedPrefHelper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BlankIntentProcessorActivity extends AppCompatActivity {
    /**
     * Shared factory reached as BlankIntentProcessorActivity.Companion; it uses the marker
     * constructor because the no-argument one is private.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    /**
     * Built on the first getProcessor call, which happens only on the non-VIEW path.
     */
    private final Lazy<SharedPrefHelper> processor = LazyKt.lazy(
            () -> {
                return new SharedPrefHelper(this);
            }
    );
    private final Lazy<NotificationManagerCompat> notificationManager = LazyKt.lazy(
        () -> {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            // Throws with the message "from(this)" if the lookup yields null.
            Intrinsics.checkNotNullExpressionValue(manager, "from(this)");
            return manager;
        }
    );

    private final SharedPrefHelper getProcessor() {
        return (SharedPrefHelper) this.processor.getValue();
    }

    public final NotificationManagerCompat getNotificationManager() {
        return (NotificationManagerCompat) this.notificationManager.getValue();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        // Each path in processIntent ends in finish(), so the activity closes right after handling
        // its launch intent.
        processIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Throws before super runs if the delivered intent is null.
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private final void processIntent(Intent intent) {
        // areEqual accepts null, so an intent without an action falls to the else branch.
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
            handleViewIntent(intent);
            finish();
        } else {
            String action = intent.getAction();
            if (action != null) {
                // Each case pairs a String hash with an equals check, so a different string
                // sharing that hash only hits the bare break.
                switch (action.hashCode()) {
                    case 3493088:
                        if (action.equals("rate")) {
                            // is_trial defaults to false; intents from createRateIntent never set
                            // it, so for them isTrial is false.
                            boolean isTrial = intent.getBooleanExtra("is_trial", false);
                            String deviceType = intent.getStringExtra("device_type");
                            startActivity(AppUtilsKt.createGearManagerIntent(this, deviceType, isTrial));
                            break;
                        }
                        break;
                    case 235916854:
                        if (action.equals("ratetrial")) {
                            // Opens the Play Store details page for this app's own package name,
                            // appended as the id query value.
                            Intent storeIntent = new Intent("android.intent.action.VIEW");
                            storeIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                            startActivity(storeIntent);
                            break;
                        }
                        break;
                }
            }
            // Runs for every non-VIEW action, including "nothappy", unknown actions and null,
            // after any launch above.
            getProcessor().setUserRatedApp(true);
            getNotificationManager().cancel(NotificationHelper.RATE_NOTIFICATION_ID);
            finish();
        }
    }

    private final void handleViewIntent(Intent intent) {
        Uri data = intent.getData();
        // A VIEW intent with no data URI does nothing here.
        if (data != null) {
            data.getHost();
            String queryParameter = data.getQueryParameter("type");
            Intrinsics.areEqual(queryParameter, "rectangle");
        }
    }

    /**
     * Each builder targets this activity explicitly and sets NEW_TASK plus CLEAR_TASK, so it can
     * be started from a non-activity Context and replaces any existing task for it.
     */
    public static final class IntentFactory {
        private IntentFactory() {/*
            noop
*/
        }

        /**
         * Public entry used to build Companion, since the plain constructor is private.
         */
        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createRateIntent(Context context, String deviceType) {
            Intrinsics.checkNotNullParameter(context, "context");
            // A null deviceType throws here; it is then stored as the device_type extra.
            Intrinsics.checkNotNullParameter(deviceType, "deviceType");
            Intent intent = new Intent(context, BlankIntentProcessorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("rate");
            intent.putExtra("device_type", deviceType);
            return intent;
        }

        /**
         * Carries only the "ratetrial" action and no extras.
         */
        public final Intent createRateTrialIntent(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, BlankIntentProcessorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("ratetrial");
            return intent;
        }

        /**
         * "nothappy" has no switch case, so processIntent only runs its shared tail:
         * setUserRatedApp(true), cancel the rate notification, finish.
         */
        public final Intent createNotHappyIntent(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, BlankIntentProcessorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("nothappy");
            return intent;
        }
    }
}

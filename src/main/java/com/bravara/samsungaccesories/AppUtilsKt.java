package com.bravara.samsungaccesories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravara.samsungaccesories.ui.PowerUpActivity;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AppUtilsKt {
    /**
     * The intent is only built here, never started. When useFixedAppId is true the fixed id is
     * used and tizenDevice is never read, so its value does not matter in that branch. tizenDevice
     * has no null check of its own.
     */
    public static final Intent createGearManagerIntent(Context context, String tizenDevice, boolean useFixedAppId) {
        Intent intent;
        Intrinsics.checkNotNullParameter(context, "<this>");
        if (useFixedAppId) {
            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("gearmanager://Details?appID=YOUR_FIXED_APP_ID"));
        } else {
            intent = new Intent("android.intent.action.VIEW");
            // Only a tizenDevice matched against "rectangle" by StringsKt.equals picks the rectangle id. Any
            // other value picks the round id, including the stored default "round".
            intent.setData(Uri.parse("gearmanager://Details?appID=" + (StringsKt.equals(tizenDevice, "rectangle", false) ? "YOUR_RECTANGLE_APP_ID" : "YOUR_ROUND_APP_ID")));
        }
        return intent;
    }

    /**
     * Package info is fetched twice, once for each timestamp. Any failure in the lookup is printed
     * and reported as "not a first install".
     */
    public static final boolean isFirstInstall(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            StringBuilder sb = new StringBuilder();
            sb.append("First Install = ");
            sb.append(firstInstallTime == lastUpdateTime);
            Log.d("ANALYTICS", sb.toString());
            // Android moves lastUpdateTime forward on each update, so equal timestamps mean no
            // update has been installed since the first install.
            return firstInstallTime == lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This compares the manufacturer with the literal ignoring case, so any capitalisation
     * matches. The Intrinsics check throws if the platform reports a null manufacturer.
     */
    public static final boolean isSamsungDevice() {
        String str = Build.MANUFACTURER;
        Intrinsics.checkNotNullExpressionValue(str, "MANUFACTURER");
        return StringsKt.equals(str, "samsung", true);
    }

    public static final boolean launchPowerUp(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        // Below API 29 (Q) no activity is started and false is returned. Callers use the return
        // value to learn whether PowerUpActivity was launched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        Intent intent = new Intent(context, PowerUpActivity.class);
        // NEW_TASK allows a non-Activity context to start the activity. CLEAR_TASK finishes
        // whatever was already in that task, so PowerUpActivity becomes its only entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        return true;
    }

    public static final void logDontLikeApp(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "dont_like_app", new Bundle());
    }

    /**
     * FirebaseAnalytics.getInstance and logEvent run inside a catch-all, so an analytics failure
     * never reaches the caller and the event is not retried. Both eventName and bundle must be
     * non-null.
     */
    public static final void logEvent(Context context, String eventName, Bundle bundle) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        try {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        } catch (Exception ignored) {
        }
    }

    public static final void logGenerateLead(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "generate_lead", new Bundle());
    }

    public static final void logRecordVideo(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "record_video", new Bundle());
    }

    public static final void logSawDiscountOffer(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "saw_discount_offer", new Bundle());
    }

    public static final void logSawTrial(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "saw_trial", new Bundle());
    }

    public static final void logShowPhonePreview(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "show_phone_preview", new Bundle());
    }

    public static final void logSwapCamera(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "swap_camera", new Bundle());
    }

    public static final void logTakePhoto(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "take_photo", new Bundle());
    }

    public static final void logUpgradeOnGoogle(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "upgrade_on_google", new Bundle());
    }

    public static final void logUpgradeOnSamsung(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "upgrade_on_samsung", new Bundle());
    }

    public static final void logUseTimer(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "use_timer", new Bundle());
    }

    public static final void logUsingExposure(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "using_exposure", new Bundle());
    }

    public static final void logUsingFlash(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "using_flash", new Bundle());
    }

    public static final void logUsingZoom(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        logEvent(context, "using_zoom", new Bundle());
    }

    /**
     * The map has four entries: purchase_id, vendor, device_type and discounted.
     */
    public static final void buildPurchaseParams(Context context, String vendor, String deviceType, boolean discounted) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(vendor, "vendor");
        Intrinsics.checkNotNullParameter(deviceType, "deviceType");
        // purchase_id is the device's Settings.Secure android_id, not an order id from a store.
        String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        HashMap hashMap = new HashMap();
        hashMap.put("purchase_id", string);
        hashMap.put("vendor", vendor);
        hashMap.put("device_type", deviceType);
        hashMap.put("discounted", Boolean.valueOf(discounted));
    }
}

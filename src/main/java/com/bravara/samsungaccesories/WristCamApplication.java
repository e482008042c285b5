/*
 * Application subclass that configures Firebase Remote Config when the process starts, running the
 * work on a background thread. It applies the settings from RemoteConfigSettingsInit and then
 * registers in-app defaults from an XML resource. Exceptions are sent to Crashlytics so that
 * startup does not crash.
 */
package com.bravara.samsungaccesories;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;
import com.bravara.wristcamera.R;

public final class WristCamApplication extends Application {
    private static final void configureRemoteConfig() {
        try {
            FirebaseRemoteConfig remoteConfig = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);
            remoteConfig.setConfigSettingsAsync(RemoteConfigKt.remoteConfigSettings(RemoteConfigSettingsInit.instance));
            remoteConfig.setDefaultsAsync(R.xml.config_default);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A plain new thread lets onCreate return before configuration is done. The tasks returned
        // by setConfigSettingsAsync and setDefaultsAsync are not waited on.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                WristCamApplication.configureRemoteConfig();
            }
        }).start();
    }
}

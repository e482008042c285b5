package com.bravara.samsungaccesories;

import android.app.Application;

import com.google.firebase.crashlytics.g_2;
import com.google.firebase.ktx.a;
import com.bravara.wristcamera.R;

public final class WristCamApplication extends Application {
    private static final void configureRemoteConfig() {
        try {
            com.google.firebase.remoteconfig.n remoteConfig = com.google.firebase.remoteconfig.ktx.a.a(a.a);
            remoteConfig.t(com.google.firebase.remoteconfig.ktx.a.b(RemoteConfigSettingsInit.instance));
            remoteConfig.v(R.xml.config_default);
        } catch (Exception e) {
            g_2.a().c(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Remote config is set up on a new thread, so onCreate returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                WristCamApplication.configureRemoteConfig();
            }
        }).start();
    }
}

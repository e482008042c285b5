/*
 * Runs under AppTestRunner, so the app starts with its content providers and a fresh FirebaseApp.
 * It checks the remote config values that the application sets up, and checks that a failing
 * analytics call does not escape logEvent.
 */
package com.bravara.samsungaccesories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(AppTestRunner.class)
public class FirebaseStartTest {
    @Test
    public void applicationStartGivesRemoteConfigItsFetchIntervalAndDefaults() throws Exception {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // WristCamApplication.onCreate sets remote config up on a thread of its own.
        for (int i = 0; i < 200 && (remoteConfig.getLong("rate_threshold") != 3
                || remoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds() != 3600); i++) {
            // Polls at most 200 times, 50 ms apart (about 10 seconds), until both values set by
            // the application thread appear; the asserts below then name whichever is still
            // missing.
            Thread.sleep(50);
        }
        assertEquals(3, remoteConfig.getLong("rate_threshold"));
        assertEquals(3600, remoteConfig.getInfo().getConfigSettings().getMinimumFetchIntervalInSeconds());
        assertFalse(remoteConfig.getBoolean("rate_playstore_only"));
        // The source check matters because false is also what an unset key returns;
        // VALUE_SOURCE_DEFAULT shows it came from the in-app defaults.
        assertEquals(FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT, remoteConfig.getValue("rate_playstore_only").getSource());
        assertEquals("-", remoteConfig.getString("promo_id"));
    }

    @Test
    @Config(shadows = FailingAnalytics.class)
    public void analyticsFailureIsSwallowed() {
        AppUtilsKt.logEvent(RuntimeEnvironment.getApplication(), "take_photo", new Bundle());
        // The test passes only if logEvent returns normally; calls equal to 1 shows the shadow
        // really ran, so its exception was thrown and caught.
        assertEquals(1, FailingAnalytics.calls);
    }

    /** Analytics that fails on every event. */
    @Implements(FirebaseAnalytics.class)
    public static class FailingAnalytics {
        static int calls;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            calls++;
            throw new IllegalStateException("analytics unavailable");
        }
    }
}

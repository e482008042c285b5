package com.google.firebase.r;

import android.os.Build;

import com.google.firebase.BuildConfig;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.u.d_2;

import java.util.Arrays;
import java.util.List;

/**
 * Found by FirebaseApp through the ComponentDiscoveryService entry of the manifest. Registers the
 * heartbeat store f_2 and the user agent d_2, the app as the consumer of heartbeats, and the
 * platform and Firebase versions that make up the user agent.
 */
public class HeartBeatRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(
                f_2.b(),
                d_2.b(),
                Component.intoSet(new g_2() {
                }, g_2.class),
                Component.intoSet(new com.google.firebase.u.g_2("fire-android", String.valueOf(Build.VERSION.SDK_INT)), com.google.firebase.u.g_2.class),
                Component.intoSet(new com.google.firebase.u.g_2("fire-core", BuildConfig.VERSION_NAME), com.google.firebase.u.g_2.class));
    }
}

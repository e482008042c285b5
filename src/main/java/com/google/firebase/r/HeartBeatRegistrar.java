package com.google.firebase.r;

import android.os.Build;

import com.google.firebase.BuildConfig;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.u.DefaultUserAgentPublisher;
import com.google.firebase.u.LibraryVersion;

import java.util.Arrays;
import java.util.List;

/**
 * Found by FirebaseApp through the ComponentDiscoveryService entry of the manifest. Registers the
 * heartbeat store DefaultHeartBeatController and the user agent DefaultUserAgentPublisher, the app
 * as the consumer of heartbeats, and the platform and Firebase versions that make up the user agent.
 */
public class HeartBeatRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Arrays.asList(
                DefaultHeartBeatController.component(),
                DefaultUserAgentPublisher.component(),
                Component.intoSet(new HeartBeatConsumer() {
                }, HeartBeatConsumer.class),
                Component.intoSet(new LibraryVersion("fire-android", String.valueOf(Build.VERSION.SDK_INT)), LibraryVersion.class),
                Component.intoSet(new LibraryVersion("fire-core", BuildConfig.VERSION_NAME), LibraryVersion.class));
    }
}

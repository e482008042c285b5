/*
 * Supplies the shared Firebase Remote Config instance as a function object, so it can be passed
 * directly to lazy as its initializer.
 */
package com.bravara.samsungaccesories.ui

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig

internal object RemoteConfigFactory : () -> FirebaseRemoteConfig {
    override operator fun invoke(): FirebaseRemoteConfig {
        return Firebase.remoteConfig
    }
}

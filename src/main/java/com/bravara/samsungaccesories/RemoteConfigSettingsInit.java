/*
 * Remote Config settings block that sets the minimum fetch interval on the builder it receives.
 */
package com.bravara.samsungaccesories;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * One shared instance is passed as the settings callback. invoke() only delegates to applySettings and
 * returns Unit.INSTANCE.
 */
final class RemoteConfigSettingsInit extends Lambda<Unit> implements Function1<FirebaseRemoteConfigSettings.Builder, Unit> {
    public static final RemoteConfigSettingsInit instance = new RemoteConfigSettingsInit();

    RemoteConfigSettingsInit() {
        // super(1) sets the lambda's arity to a single parameter, the builder.
        super(1);
    }

    @Override
    public Unit invoke(FirebaseRemoteConfigSettings.Builder settings) {
        applySettings(settings);
        return Unit.INSTANCE;
    }

    public final void applySettings(FirebaseRemoteConfigSettings.Builder settings) {
        Intrinsics.checkNotNullParameter(settings, "$this$remoteConfigSettings");
        // 3600 seconds is one hour. Remote Config serves fetches made within that time from its
        // cache instead of asking the backend again.
        settings.setMinimumFetchIntervalInSeconds(3600L);
    }
}

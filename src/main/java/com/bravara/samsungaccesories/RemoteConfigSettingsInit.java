package com.bravara.samsungaccesories;

import g.v.c.g_2;
import g.v.c.h_2;

/**
 * One shared instance is passed as the settings callback. b() only delegates to applySettings and
 * returns g.p.a.
 */
final class RemoteConfigSettingsInit extends h_2 implements g.v.b.l<com.google.firebase.remoteconfig.s.b, g.p> {
    public static final RemoteConfigSettingsInit instance = new RemoteConfigSettingsInit();

    RemoteConfigSettingsInit() {
        super(1);
    }

    @Override
    public g.p b(com.google.firebase.remoteconfig.s.b settings) {
        applySettings(settings);
        return g.p.a;
    }

    public final void applySettings(com.google.firebase.remoteconfig.s.b settings) {
        g_2.e(settings, "$this$remoteConfigSettings");
        // This is the only setting applied, passed as the long 3600.
        settings.d(3600L);
    }
}

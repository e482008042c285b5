/*
 * Holds one immutable boolean, fixed by the first constructor argument and read through
 * getEnabled.
 */
package com.bravara.samsungaccesories.events;

public final class FlagPair {
    private final boolean enabled;

    public FlagPair(boolean isEnabled, boolean secondFlag) {
        this.enabled = isEnabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}

package com.bravara.samsungaccesories.events;

public final class Torch {
    // Default-argument constructor: bit 1 in mask makes isOn default to true
    public Torch(boolean isOn, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Mask 1 yields true whatever isOn is; mask 0 passes isOn through.
        this((mask & 1) != 0 ? true : isOn);
    }

    public Torch(boolean isOn) {
    }
}

package com.google.firebase.u;

/**
 * A library name and its version, one pair of the user agent.
 */
public final class g_2 {
    private final String a;
    private final String b;

    public g_2(String name, String version) {
        this.a = name;
        this.b = version;
    }

    public String b() {
        return this.a;
    }

    public String c() {
        return this.b;
    }
}

package com.google.firebase.u;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide pairs of libraries that register no component: they add to b() directly, and
 * d_2 reads it again on every call.
 */
public class e_2 {
    private static final e_2 a = new e_2();
    private final Set<g_2> b = ConcurrentHashMap.newKeySet();

    public static e_2 a() {
        return a;
    }

    public Set<g_2> b() {
        return this.b;
    }
}

package com.google.firebase.u;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide pairs of libraries that register no component: they add to
 * getRegisteredVersions() directly, and DefaultUserAgentPublisher reads it again on every call.
 */
public class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
    private final Set<LibraryVersion> versions = ConcurrentHashMap.newKeySet();

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    public Set<LibraryVersion> getRegisteredVersions() {
        return this.versions;
    }
}

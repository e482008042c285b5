package com.google.firebase.u;

/**
 * getUserAgent() gives the user agent: the "name/version" pairs of the registered libraries.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}

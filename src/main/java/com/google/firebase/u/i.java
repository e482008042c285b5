package com.google.firebase.u;

/**
 * a() gives the user agent: the "name/version" pairs of the registered libraries.
 */
public interface i {
    String a();
}

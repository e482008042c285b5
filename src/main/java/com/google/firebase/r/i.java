package com.google.firebase.r;

/**
 * a() yields the encoded payload as a pending result.
 */
public interface i {
    e.c.a.b.f.i<String> a();
}

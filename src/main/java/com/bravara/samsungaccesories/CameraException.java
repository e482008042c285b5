package com.bravara.samsungaccesories;

import g.v.c.g_2;

/**
 * Unchecked exception, so callers need not declare it. The message passes through unchanged.
 */
public final class CameraException extends RuntimeException {
    public CameraException(String msg) {
        super(msg);
        g_2.e(msg, "msg");
    }
}

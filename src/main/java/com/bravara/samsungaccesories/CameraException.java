/*
 * Unchecked exception whose message is required to be non-null.
 */
package com.bravara.samsungaccesories;

import kotlin.jvm.internal.Intrinsics;

public final class CameraException extends RuntimeException {
    public CameraException(String msg) {
        super(msg);
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}

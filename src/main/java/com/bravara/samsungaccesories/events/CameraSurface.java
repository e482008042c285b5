package com.bravara.samsungaccesories.events;

import android.view.SurfaceHolder;

import androidx.camera.core.Preview;

public final class CameraSurface {
    private final Preview.SurfaceProvider surfaceProvider;
    private final SurfaceHolder surfaceHolder;

    public CameraSurface(Preview.SurfaceProvider surfaceProvider, SurfaceHolder surfaceHolder) {
        this.surfaceProvider = surfaceProvider;
        this.surfaceHolder = surfaceHolder;
    }

    // Default-argument constructor: bits set in mask replace the matching argument with null
    public CameraSurface(Preview.SurfaceProvider surfaceProvider, SurfaceHolder surfaceHolder, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Example: mask 3 nulls both; mask 2 keeps surfaceProvider, nulls surfaceHolder.
        this((mask & 1) != 0 ? null : surfaceProvider, (mask & 2) != 0 ? null : surfaceHolder);
    }

    /**
     * Returns the SurfaceHolder argument.
     */
    public final SurfaceHolder getHolder() {
        return this.surfaceHolder;
    }

    /**
     * Returns the Preview.SurfaceProvider argument.
     */
    public final Preview.SurfaceProvider getSurfaceProvider() {
        return this.surfaceProvider;
    }
}

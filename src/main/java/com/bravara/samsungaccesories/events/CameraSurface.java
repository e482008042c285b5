package com.bravara.samsungaccesories.events;

import android.view.SurfaceHolder;

import androidx.camera.core.Preview;

public final class CameraSurface {
    private final Preview.SurfaceProvider holder;
    private final SurfaceHolder camera;

    public CameraSurface(Preview.SurfaceProvider holder, SurfaceHolder surfaceHolder) {
        this.holder = holder;
        this.camera = surfaceHolder;
    }

    // Default-argument constructor: bits set in mask replace the matching argument with null
    public CameraSurface(Preview.SurfaceProvider holder, SurfaceHolder surfaceHolder, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Example: mask 3 nulls both; mask 2 keeps holder, nulls surfaceHolder.
        this((mask & 1) != 0 ? null : holder, (mask & 2) != 0 ? null : surfaceHolder);
    }

    /**
     * Returns the SurfaceHolder argument, kept in the field named camera.
     */
    public final SurfaceHolder getHolder() {
        return this.camera;
    }

    /**
     * Returns the Preview.SurfaceProvider argument, kept in the field named holder.
     */
    public final Preview.SurfaceProvider getCamera() {
        return this.holder;
    }
}

package com.bravara.samsungaccesories.events;

import android.view.SurfaceHolder;

import androidx.camera.core.p3;

public final class CameraSurface {
    private final p3.d_2 holder;
    private final SurfaceHolder camera;

    public CameraSurface(p3.d_2 holder, SurfaceHolder surfaceHolder) {
        this.holder = holder;
        this.camera = surfaceHolder;
    }

    // Default-argument constructor: bits set in mask replace the matching argument with null
    public CameraSurface(p3.d_2 holder, SurfaceHolder surfaceHolder, int mask, g.v.c.e_2 marker) {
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
     * Returns the p3.d_2 argument, kept in the field named holder.
     */
    public final p3.d_2 getCamera() {
        return this.holder;
    }
}

package com.google.firebase.r;

import com.google.android.gms.tasks.Task;

/**
 * i() records a heartbeat for today with the current user agent, as a pending result.
 */
public interface j {
    Task<Void> i();
}

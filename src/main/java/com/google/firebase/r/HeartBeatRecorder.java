package com.google.firebase.r;

import com.google.android.gms.tasks.Task;

/**
 * registerHeartBeat() records a heartbeat for today with the current user agent, as a pending
 * result.
 */
public interface HeartBeatRecorder {
    Task<Void> registerHeartBeat();
}

package com.google.firebase.r;

import com.google.android.gms.tasks.Task;

/**
 * getHeartBeatsHeader() yields the encoded payload as a pending result.
 */
public interface HeartBeatsHeader {
    Task<String> getHeartBeatsHeader();
}

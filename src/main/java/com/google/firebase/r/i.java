package com.google.firebase.r;

import com.google.android.gms.tasks.Task;

/**
 * a() yields the encoded payload as a pending result.
 */
public interface i {
    Task<String> a();
}

// Stand-in for the wearable support library's RemoteIntent (com.google.android.support:wearable), which
// no registry serves: it keeps each intent it was asked to open on the watch, oldest first.
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

public final class RemoteIntent {
    private static final List<Intent> started = new ArrayList<>();

    private RemoteIntent() {
    }

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        started.add(intent);
    }

    /** The intents opened on the watch so far. */
    public static List<Intent> getStartedIntents() {
        return started;
    }
}

/*
 * Records heartbeats, a date per user agent, and later hands all collected ones out as a single
 * header string. registerHeartBeat queues storeHeartBeat on the background executor, which passes
 * the current time and user agent to HeartBeatStorage. getHeartBeatsHeader queues
 * encodeAndClearHeartBeats, which drains the store into its encoded form. While the device user is
 * locked, both return an already finished task instead, and recording is also skipped when the
 * consumer set is empty.
 */
package com.google.firebase.r;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;
import com.google.firebase.u.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HeartBeatsHeader and HeartBeatRecorder. Entries live in the storage from
 * storageProvider, which is fetched on each use. storeHeartBeat adds to it and
 * encodeAndClearHeartBeats drains it, both holding the lock on this.
 */
public class DefaultHeartBeatController implements HeartBeatsHeader, HeartBeatRecorder {
    private final Provider<HeartBeatStorage> storageProvider;
    private final Set<HeartBeatConsumer> consumers;
    private final Executor backgroundExecutor;
    private final Provider<UserAgentPublisher> userAgentProvider;
    private final Context applicationContext;

    private DefaultHeartBeatController(final Context context, final String appKey, Set<HeartBeatConsumer> set, Provider<UserAgentPublisher> userAgentProvider, Executor executor) {
        // Each storageProvider.get() constructs a new HeartBeatStorage over the same preferences
        // file, so the storage's own synchronized methods lock different objects on each call; the
        // lock on this is what orders reads and writes.
        this(() -> new HeartBeatStorage(context, appKey), set, executor, userAgentProvider, context);
    }

    /**
     * Takes the storage provider directly, so a caller can supply a storage other than the
     * preferences-backed one.
     */
    DefaultHeartBeatController(Provider<HeartBeatStorage> storageProvider, Set<HeartBeatConsumer> set, Executor executor, Provider<UserAgentPublisher> userAgentProvider, Context context) {
        this.storageProvider = storageProvider;
        this.consumers = set;
        this.backgroundExecutor = executor;
        this.userAgentProvider = userAgentProvider;
        this.applicationContext = context;
    }

    public static Component<DefaultHeartBeatController> component() {
        // Only an Executor qualified with the Background annotation satisfies this key, so the
        // container must offer one.
        final Qualified<Executor> executorKey = Qualified.qualified(Background.class, Executor.class);
        Component.Builder<DefaultHeartBeatController> builder = Component.builder(DefaultHeartBeatController.class, HeartBeatsHeader.class, HeartBeatRecorder.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.required(FirebaseApp.class));
        builder.add(Dependency.setOf(HeartBeatConsumer.class));
        builder.add(Dependency.optionalProvider(UserAgentPublisher.class));
        builder.add(Dependency.required(executorKey));
        // The app's persistence key names the preferences file, so each FirebaseApp keeps its own
        // separate heartbeat store.
        builder.factory(container -> new DefaultHeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(),
                container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), container.get(executorKey)));
        return builder.build();
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // While the user is locked (isUserUnlocked false), this returns an empty string already
        // resolved and leaves the stored entries untouched.
        if (!UserManagerCompat.isUserUnlocked(this.applicationContext)) {
            return Tasks.forResult("");
        }
        // Serialisation runs on backgroundExecutor, never on the calling thread.
        return Tasks.call(this.backgroundExecutor, () -> encodeAndClearHeartBeats());
    }

    // Serialises the stored entries as gzipped, base64-encoded JSON and clears the store.
    private String encodeAndClearHeartBeats() throws IOException, JSONException {
        // The same monitor as storeHeartBeat, so no entry can be added between reading the list and
        // clearing the store.
        synchronized (this) {
            HeartBeatStorage storage = this.storageProvider.get();
            List<HeartBeatEntry> entries = storage.getAllHeartBeats();
            // The entries were already copied into the list, so clearing here does not affect the
            // loop below; if encoding then throws, the task fails and the cleared entries are not
            // restored.
            storage.deleteAllHeartBeats();
            JSONArray array = new JSONArray();
            for (int index = 0; index < entries.size(); index++) {
                HeartBeatEntry entry = entries.get(index);
                JSONObject object = new JSONObject();
                object.put("agent", entry.getUserAgent());
                // An agent with two recorded days becomes one object whose dates array holds those
                // two strings.
                object.put("dates", new JSONArray(entry.getUsedDates()));
                array.put(object);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", array);
            payload.put("version", "2");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Resources close in reverse order: gzip writes its trailer into the base64 stream,
            // which then flushes its last bytes, so the buffer is complete only after the try
            // block ends.
            try (Base64OutputStream base64Stream = new Base64OutputStream(stream, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                 GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                gzipStream.write(payload.toString().getBytes("UTF-8"));
            }
            // Base64 output is ASCII, so decoding it as UTF-8 returns it unchanged.
            return stream.toString("UTF-8");
        }
    }

    @Override
    public Task<Void> registerHeartBeat() {
        // With no registered consumer, nothing is stored and the task resolves to null.
        if (this.consumers.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.applicationContext)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.backgroundExecutor, () -> storeHeartBeat());
    }

    /**
     * Records the current wall-clock millis with the user-agent string, under the lock shared with
     * encodeAndClearHeartBeats.
     */
    private Void storeHeartBeat() {
        synchronized (this) {
            HeartBeatStorage storage = this.storageProvider.get();
            // Storage reduces this to a UTC date, so a second call on the same day with the same
            // user agent adds no new date.
            long currentTimeMillis = System.currentTimeMillis();
            String userAgent = this.userAgentProvider.get().getUserAgent();
            storage.storeHeartBeat(currentTimeMillis, userAgent);
        }
        return null;
    }
}

package com.google.firebase.r;

import android.content.Context;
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
 * Implements i and j. Entries live in the storage from provider a, which is fetched on each use. g
 * adds to it and d drains it, both holding the lock on this.
 */
public class f_2 implements i, j {
    private final Provider<k> a;
    private final Set<g_2> d_4;
    private final Executor e_4;
    private final Provider<com.google.firebase.u.i> c;
    private final Context b;

    private f_2(final Context context, final String appKey, Set<g_2> set, Provider<com.google.firebase.u.i> userAgentProvider, Executor executor) {
        // The storage is built only when the provider is first asked for it, from the captured
        // context and app key.
        this(() -> new k(context, appKey), set, executor, userAgentProvider, context);
    }

    f_2(Provider<k> storageProvider, Set<g_2> set, Executor executor, Provider<com.google.firebase.u.i> userAgentProvider, Context context) {
        this.a = storageProvider;
        this.d_4 = set;
        this.e_4 = executor;
        this.c = userAgentProvider;
        this.b = context;
    }

    public static Component<f_2> b() {
        final Qualified<Executor> executorKey = Qualified.qualified(Background.class, Executor.class);
        Component.Builder<f_2> builder = Component.builder(f_2.class, i.class, j.class);
        builder.add(Dependency.required(Context.class));
        builder.add(Dependency.required(FirebaseApp.class));
        builder.add(Dependency.setOf(g_2.class));
        builder.add(Dependency.optionalProvider(com.google.firebase.u.i.class));
        builder.add(Dependency.required(executorKey));
        // The factory takes exactly the dependencies declared above. The executor is looked up by
        // the qualified key built at the top, not by the plain Executor class.
        builder.factory(container -> new f_2(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(),
                container.setOf(g_2.class), container.getProvider(com.google.firebase.u.i.class), (Executor) container.get(executorKey)));
        return builder.build();
    }

    @Override
    public Task<String> a() {
        // While the user is locked (isUserUnlocked false), this returns an empty string already
        // resolved and leaves the stored entries untouched.
        if (!UserManagerCompat.isUserUnlocked(this.b)) {
            return Tasks.forResult("");
        }
        // Serialisation runs on executor e_4, never on the calling thread.
        return Tasks.call(this.e_4, () -> d());
    }

    // Serialises the stored entries as gzipped, base64-encoded JSON and clears the store.
    private String d() throws IOException, JSONException {
        // The same monitor as g, so no entry can be added between reading the list and clearing
        // the store.
        synchronized (this) {
            k storage = this.a.get();
            List<l> entries = storage.c();
            storage.b();
            JSONArray array = new JSONArray();
            for (int index = 0; index < entries.size(); index++) {
                l entry = entries.get(index);
                JSONObject object = new JSONObject();
                object.put("agent", entry.c());
                object.put("dates", new JSONArray(entry.b()));
                array.put(object);
            }
            JSONObject payload = new JSONObject();
            payload.put("heartbeats", array);
            // The fixed keys "heartbeats" and "version" = "2" form the payload shape.
            payload.put("version", "2");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            try (Base64OutputStream base64Stream = new Base64OutputStream(stream, 11);
                 GZIPOutputStream gzipStream = new GZIPOutputStream(base64Stream)) {
                gzipStream.write(payload.toString().getBytes("UTF-8"));
            }
            // Read only after the try block has closed both streams. Closing writes the gzip
            // trailer and the last base64 characters, so reading earlier gives truncated output.
            return stream.toString("UTF-8");
        }
    }

    public Task<Void> i() {
        // With an empty set nothing is recorded and the result resolves at once.
        if (this.d_4.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.b)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.e_4, () -> g());
    }

    /**
     * Records the current wall-clock millis with the user-agent string, under the lock shared with
     * d.
     */
    private Void g() {
        synchronized (this) {
            k storage = this.a.get();
            long currentTimeMillis = System.currentTimeMillis();
            String userAgent = this.c.get().a();
            storage.g(currentTimeMillis, userAgent);
        }
        return null;
    }
}

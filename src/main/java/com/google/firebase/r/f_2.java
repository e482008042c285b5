package com.google.firebase.r;

import android.content.Context;
import android.util.Base64OutputStream;

import com.google.firebase.components.f0;
import com.google.firebase.components.n;
import com.google.firebase.components.v;
import com.google.firebase.n.a.a;
import com.google.firebase.s.b;

import d.h.n.o;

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
    private final b<k> a;
    private final Set<g_2> d_4;
    private final Executor e_4;
    private final b<com.google.firebase.u.i> c;
    private final Context b;

    private f_2(final Context context, final String appKey, Set<g_2> set, b<com.google.firebase.u.i> userAgentProvider, Executor executor) {
        // The storage is built only when the provider is first asked for it, from the captured
        // context and app key.
        this(() -> new k(context, appKey), set, executor, userAgentProvider, context);
    }

    f_2(b<k> storageProvider, Set<g_2> set, Executor executor, b<com.google.firebase.u.i> userAgentProvider, Context context) {
        this.a = storageProvider;
        this.d_4 = set;
        this.e_4 = executor;
        this.c = userAgentProvider;
        this.b = context;
    }

    public static n<f_2> b() {
        final f0 executorKey = f0.a(a.class, Executor.class);
        n.b builder = n.d(f_2.class, i.class, j.class);
        builder.b(v.j(Context.class));
        builder.b(v.j(com.google.firebase.i.class));
        builder.b(v.l(g_2.class));
        builder.b(v.k(com.google.firebase.u.i.class));
        builder.b(v.i(executorKey));
        // The factory takes exactly the dependencies declared above. The executor is looked up by
        // the qualified key built at the top, not by the plain Executor class.
        builder.e(container -> new f_2(container.a(Context.class), container.a(com.google.firebase.i.class).l(),
                container.c(g_2.class), container.e(com.google.firebase.u.i.class), (Executor) container.b(executorKey)));
        return builder.c();
    }

    @Override
    public e.c.a.b.f.i<String> a() {
        // When o.a(context) is false, this returns an empty string already resolved and leaves the
        // stored entries untouched.
        if (!o.a(this.b)) {
            return e.c.a.b.f.l.e("");
        }
        // Serialisation runs on executor e_4, never on the calling thread.
        return e.c.a.b.f.l.c(this.e_4, () -> d());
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

    public e.c.a.b.f.i<Void> i() {
        // With an empty set nothing is recorded and the result resolves at once.
        if (this.d_4.size() <= 0) {
            return e.c.a.b.f.l.e(null);
        }
        if (!o.a(this.b)) {
            return e.c.a.b.f.l.e(null);
        }
        return e.c.a.b.f.l.c(this.e_4, () -> g());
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

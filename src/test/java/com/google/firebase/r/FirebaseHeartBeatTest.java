/*
 * Checks, through the app's component container, that registering a heartbeat stores one entry
 * carrying the current user agent and today's UTC date. It also checks that reading the header
 * returns that entry as gzipped JSON in URL-safe Base64 and that a second read finds no entries. A
 * separate test checks that the user agent is a space-separated set of name/version pairs. The
 * helper await polls each Task until it completes, and decode undoes the header's encoding.
 */
package com.google.firebase.r;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.bravara.samsungaccesories.AppTestRunner;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.u.UserAgentPublisher;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FirebaseHeartBeatTest {
    @Test
    public void heartBeatIsStoredWithTheUserAgentAndDrainedAsGzippedJson() throws Exception {
        DefaultHeartBeatController heartBeats = FirebaseApp.getInstance().get(DefaultHeartBeatController.class);
        String userAgent = FirebaseApp.getInstance().get(UserAgentPublisher.class).getUserAgent();
        // Waiting for registration to finish ensures the entry exists before the header is built.
        await(heartBeats.registerHeartBeat());

        JSONObject payload = decode(await(heartBeats.getHeartBeatsHeader()));
        assertEquals("2", payload.getString("version"));
        JSONArray entries = payload.getJSONArray("heartbeats");
        assertEquals(1, entries.length());
        assertEquals(userAgent, entries.getJSONObject(0).getString("agent"));
        // A fixed locale and the UTC zone make the yyyy-MM-dd string line up with the stored date,
        // which is expected as a one-element JSON array.
        SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        today.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("[\"" + today.format(new Date()) + "\"]", entries.getJSONObject(0).getJSONArray("dates").toString());
        // The store was emptied by the first read.
        assertEquals(0, decode(await(heartBeats.getHeartBeatsHeader())).getJSONArray("heartbeats").length());
    }

    @Test
    public void userAgentJoinsNameVersionPairs() {
        String userAgent = FirebaseApp.getInstance().get(UserAgentPublisher.class).getUserAgent();
        // Comparing sets ignores the order of the pairs, and a repeated pair would still match.
        assertEquals(new HashSet<>(Arrays.asList("fire-android/35", "fire-core/20.4.2")),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        // Tasks.await refuses the main thread, which is the test's thread here.
        while (!task.isComplete()) {
            // The wait advances in 10 ms steps with no upper bound.
            Thread.sleep(10);
        }
        // getResult throws if the task failed, so the test sees that failure.
        return task.getResult();
    }

    private static JSONObject decode(String header) throws Exception {
        // The flags read a URL-safe alphabet with no line breaks and no '=' padding, so a header
        // in any other form fails to decode or decodes to the wrong bytes.
        byte[] zipped = Base64.decode(header, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            // The decompressed bytes are read as UTF-8 text, and malformed JSON throws.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}

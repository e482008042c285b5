package com.google.firebase.r;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeats of one app, kept in its own preferences file (not firebase-common's FirebaseHeartBeat
 * file): each user agent maps to the set of dates it was seen on, so a day counts once per agent.
 */
public class HeartBeatStorage {
    private final SharedPreferences preferences;

    public HeartBeatStorage(Context context, String appKey) {
        this.preferences = context.getSharedPreferences("HeartBeatStorage" + appKey, Context.MODE_PRIVATE);
    }

    synchronized List<HeartBeatEntry> getAllHeartBeats() {
        List<HeartBeatEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> entry : this.preferences.getAll().entrySet()) {
            entries.add(new HeartBeatEntry(entry.getKey(), new ArrayList<>((Set<String>) entry.getValue())));
        }
        return entries;
    }

    synchronized void deleteAllHeartBeats() {
        this.preferences.edit().clear().commit();
    }

    synchronized void storeHeartBeat(long millis, String userAgent) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Set<String> dates = new HashSet<>(this.preferences.getStringSet(userAgent, new HashSet<>()));
        dates.add(format.format(new Date(millis)));
        this.preferences.edit().putStringSet(userAgent, dates).commit();
    }
}

package com.google.firebase.r;

import java.util.List;

/**
 * One user agent and the dates (yyyy-MM-dd, UTC) on which a heartbeat was recorded with it.
 */
public final class HeartBeatEntry {
    private final String userAgent;
    private final List<String> usedDates;

    HeartBeatEntry(String agent, List<String> dates) {
        this.userAgent = agent;
        this.usedDates = dates;
    }

    public List<String> getUsedDates() {
        return this.usedDates;
    }

    public String getUserAgent() {
        return this.userAgent;
    }
}

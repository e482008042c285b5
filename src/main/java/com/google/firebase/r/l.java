package com.google.firebase.r;

import java.util.List;

/**
 * One user agent and the dates (yyyy-MM-dd, UTC) on which a heartbeat was recorded with it.
 */
public final class l {
    private final String a;
    private final List<String> b;

    l(String agent, List<String> dates) {
        this.a = agent;
        this.b = dates;
    }

    public List<String> b() {
        return this.b;
    }

    public String c() {
        return this.a;
    }
}

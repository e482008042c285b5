package com.google.firebase.r;

/**
 * A product whose requests carry heartbeats. Heartbeats are recorded only while at least one is
 * registered in the component set.
 */
public interface HeartBeatConsumer {
}

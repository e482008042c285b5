// Stand-in for the Samsung Accessory SDK (no registry serves it): one service connection between the
// phone's agent and a peer agent. What the phone sends is kept per channel for the watch side to read.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SASocket {
    private final String name;
    private final Map<Integer, List<byte[]>> sent = new HashMap<>();
    private volatile SAPeerAgent peerAgent;

    protected SASocket(String name) {
        this.name = name;
    }

    void connect(SAPeerAgent peerAgent) {
        this.peerAgent = peerAgent;
    }

    void lose(int reason) {
        this.peerAgent = null;
        onServiceConnectionLost(reason);
    }

    List<byte[]> sentOn(int channelId) {
        synchronized (this.sent) {
            List<byte[]> data = this.sent.get(channelId);
            return data == null ? new ArrayList<>() : new ArrayList<>(data);
        }
    }

    public boolean isConnected() {
        return this.peerAgent != null;
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException(this.name + " is not connected");
        }
        synchronized (this.sent) {
            this.sent.computeIfAbsent(channelId, id -> new ArrayList<>()).add(data.clone());
        }
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    protected abstract void onServiceConnectionLost(int reason);
}

// Stand-in for the Samsung Accessory SDK (no registry serves it): the agent on the watch. It also plays
// the watch side: it asks the phone's agent for a connection, sends data over it, reads what the phone
// sent and can lose the connection.
package com.samsung.android.sdk.accessory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;
    private volatile SASocket socket;

    public SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    public SAPeerAccessory getAccessory() {
        return this.accessory;
    }

    void connected(SASocket socket) {
        this.socket = socket;
    }

    /** Watch side: asks the phone's agent for a service connection. */
    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /** Watch side: sends data to the phone on a channel of the open connection. */
    public void send(int channelId, String data) {
        this.socket.onReceive(channelId, data.getBytes(StandardCharsets.UTF_8));
    }

    /** Watch side: the text the phone sent on a channel, oldest first. */
    public List<String> received(int channelId) {
        List<String> texts = new ArrayList<>();
        if (this.socket != null) {
            for (byte[] data : this.socket.sentOn(channelId)) {
                texts.add(new String(data, StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    /** Watch side: the connection drops for the given reason. */
    public void loseConnection(int reason) {
        this.socket.lose(reason);
    }
}

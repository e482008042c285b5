// Stand-in for the Samsung Accessory SDK (no registry serves it): the phone's agent, an Android service.
// A connection, asked for by a peer agent and accepted, or asked for by this agent, opens a socket of the
// agent's socket class and is reported to onServiceConnectionResponse with result 0 (success).
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public abstract class SAAgent extends Service {
    private final String name;
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(this.name, "onError " + errorCode + ": " + errorMessage);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        connect(peerAgent);
    }

    private void connect(SAPeerAgent peerAgent) {
        SASocket socket = newSocket();
        socket.connect(peerAgent);
        peerAgent.connected(socket);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    // An inner (non-static) socket class takes this agent as its outer instance.
    private SASocket newSocket() {
        try {
            boolean inner = this.socketClass.getEnclosingClass() != null && !Modifier.isStatic(this.socketClass.getModifiers());
            Constructor<? extends SASocket> constructor = inner
                    ? this.socketClass.getDeclaredConstructor(this.socketClass.getEnclosingClass())
                    : this.socketClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return inner ? constructor.newInstance(this) : constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + this.socketClass.getName(), e);
        }
    }
}

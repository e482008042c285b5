// Stand-in for the Samsung Accessory SDK (no registry serves it): the error SA.initialize reports when
// the accessory framework cannot run; getType tells why (the callers read 0 to 4).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}

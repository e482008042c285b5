// Stand-in for the Samsung Accessory SDK (no registry serves it): the SDK entry point. Here the
// accessory framework is part of the stand-in itself, so every device supports it.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        // Nothing to check: the stand-in's framework is always present.
    }
}

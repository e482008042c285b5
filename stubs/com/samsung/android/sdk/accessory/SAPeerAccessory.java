// Stand-in for the Samsung Accessory SDK (no registry serves it): the watch a peer agent runs on.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String productId;

    public SAPeerAccessory(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return this.productId;
    }
}

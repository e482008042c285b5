/*
 * Final class declaring one public int-returning method, getCount.
 */
package com.bravara.samsungaccesories.events;

public final class Zoom {
    public final int getCount() {
        throw null;
    }
}

package com.bravara.samsungaccesories;

/**
 * Unchecked exception with a fixed message and no size figures.
 */
public final class NotEnoughSpaceException extends RuntimeException {
    public NotEnoughSpaceException() {
        super("not enough free space");
    }
}

/*
 * Builds a new 400 by 400 ARGB_8888 bitmap on every call; its single shared instance serves as the
 * zero-argument function behind a lazy value.
 */
package com.bravara.samsungaccesories;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BlankBitmapSupplier extends Lambda<Bitmap> implements Function0<Bitmap> {
    public static final BlankBitmapSupplier INSTANCE = new BlankBitmapSupplier();

    BlankBitmapSupplier() {
        super(0);
    }

    @Override
    public final Bitmap invoke() {
        return Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    }
}

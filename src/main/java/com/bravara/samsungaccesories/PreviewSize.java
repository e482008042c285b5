/*
 * Immutable width, height and ratio label. Equality and hashing cover all three fields, so two
 * sizes with the same dimensions but different labels are not equal.
 */
package com.bravara.samsungaccesories;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewSize {
    private final String aspectRatio;
    private final int height;
    private final int width;

    public PreviewSize(int width, int height, String aspectRatio) {
        Intrinsics.checkNotNullParameter(aspectRatio, "aspectRatio");
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatio;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreviewSize)) {
            return false;
        }
        PreviewSize previewSize = (PreviewSize) obj;
        if (this.width != previewSize.width) {
            return false;
        }
        if (this.height != previewSize.height) {
            return false;
        }
        return Intrinsics.areEqual(this.aspectRatio, previewSize.aspectRatio);
    }

    @Override
    public int hashCode() {
        // This uses the usual 31-multiplier combine. For 1920 x 1080 it gives (1920*31+1080)*31 =
        // 1878600, plus the label's hash.
        return (((this.width * 31) + this.height) * 31) + this.aspectRatio.hashCode();
    }

    @Override
    public String toString() {
        int width = this.width;
        int height = this.height;
        String aspectRatio = this.aspectRatio;
        // For example "1920 x 1080 (16:9)".
        return width + " x " + height + " (" + aspectRatio + ")";
    }
}

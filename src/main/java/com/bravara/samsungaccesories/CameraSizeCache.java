/*
 * Process-wide cache of the picture and video sizes supported by camera 0 and, when a second
 * camera exists, camera 1, read through the legacy android.hardware.Camera API. load fills the
 * static lists once the CAMERA permission is granted, and it passes each raw size list through
 * toPreviewSizes. toPreviewSizes wraps every Camera.Size in a PreviewSize labelled with its
 * reduced width:height ratio, which comes from gcd. All state is static, so the single instance
 * only exposes the methods.
 */
package com.bravara.samsungaccesories;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CameraSizeCache {
    private static List<PreviewSize> frontPictureSizes;
    private static List<PreviewSize> frontVideoSizes;
    /**
     * Set to true only after every camera's lists were read. A failure sets it back to false so
     * the next load call tries again.
     */
    private static boolean loaded;
    private static List<PreviewSize> pictureSizes;
    private static List<PreviewSize> videoSizes;
    public static final CameraSizeCache instance = new CameraSizeCache();

    private CameraSizeCache() {
    }

    /**
     * Recursive Euclid. gcd(1920, 1080) steps through (1080, 840), (840, 240), (240, 120), (120,
     * 0) and returns 120. gcd(x, 0) returns x.
     */
    public final int gcd(int first, int second) {
        return second != 0 ? gcd(second, first % second) : first;
    }

    public final void load(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
        // Returns early if the lists are already loaded or the permission is not granted. A later
        // call retries once permission is granted.
        if (loaded || !hasCameraPermission) {
            return;
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera camera = null;
        try {
            // Camera 0 is released before camera 1 is opened, so at most one camera is held at a
            // time.
            camera = Camera.open(0);
            Intrinsics.checkNotNull(camera);
            List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
            Intrinsics.checkNotNullExpressionValue(supportedPictureSizes, "camera!!.parameters.supportedPictureSizes");
            pictureSizes = toPreviewSizes(supportedPictureSizes);
            List<Camera.Size> supportedVideoSizes = camera.getParameters().getSupportedVideoSizes();
            Intrinsics.checkNotNullExpressionValue(supportedVideoSizes, "camera!!.parameters.supportedVideoSizes");
            videoSizes = toPreviewSizes(supportedVideoSizes);
            camera.release();
            // With a single camera the front lists are left unchanged, which is null if they were
            // never set.
            if (numberOfCameras > 1) {
                camera = Camera.open(1);
                Intrinsics.checkNotNull(camera);
                List<Camera.Size> supportedPictureSizes2 = camera.getParameters().getSupportedPictureSizes();
                Intrinsics.checkNotNullExpressionValue(supportedPictureSizes2, "camera!!.parameters.supportedPictureSizes");
                frontPictureSizes = toPreviewSizes(supportedPictureSizes2);
                List<Camera.Size> supportedVideoSizes2 = camera.getParameters().getSupportedVideoSizes();
                Intrinsics.checkNotNullExpressionValue(supportedVideoSizes2, "camera!!.parameters.supportedVideoSizes");
                frontVideoSizes = toPreviewSizes(supportedVideoSizes2);
                camera.release();
            }
            loaded = true;
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            loaded = false;
        }
    }

    public final List<PreviewSize> toPreviewSizes(List<? extends Camera.Size> list) {
        Intrinsics.checkNotNullParameter(list, "sizes");
        ArrayList<PreviewSize> arrayList = new ArrayList<>();
        for (Camera.Size size : list) {
            // For 1920x1080 the gcd is 120, which gives a widthRatio of 16, a heightRatio of 9 and
            // the label "16:9".
            int gcd = instance.gcd(size.width, size.height);
            int widthRatio = size.width / gcd;
            int heightRatio = size.height / gcd;
            arrayList.add(new PreviewSize(size.width, size.height, widthRatio + ":" + heightRatio));
        }
        return CollectionsKt.toList(arrayList);
    }
}

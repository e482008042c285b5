/*
 * Defines the commands a service sends to a camera backend, and the listener through which that
 * backend reports frames, photos, settings and failures. The listener given to startCamera
 * receives every later result, so startCamera comes first.
 */
package com.bravara.samsungaccesories;

import kotlin.Pair;

/**
 * One camera implementation (legacy Camera or CameraX) as the two watch services drive it.
 * Results go back to the service through CameraListener.
 */
public interface CameraControl {
    /**
     * A null size keeps the stream size already in use; orientation is the same Surface rotation
     * value that setRotation takes.
     */
    void startCamera(CameraListener cameraListener, Pair<Integer, Integer> size, int orientation);

    void closeCamera(boolean releaseTexture);

    void autoFocusAndCapture();

    void startAutoFocusTimer();

    void cancelAutoFocusTimer();

    void startRecording();

    void stopRecording();

    void zoomIn();

    void zoomOut();

    void exposureUp();

    void exposureDown();

    void flashNext();

    void flashPrevious();

    void switchCamera();

    boolean hasSurface();

    void setRotation(int rotation, boolean animate);

    interface CameraListener {
        /**
         * hasPreview is true when a phone preview surface is bound alongside the watch stream.
         */
        void onCameraReady(boolean hasPreview);

        void onCameraStream(byte[] byteArray);

        /**
         * An empty array is a completion signal: a photo saved with hide thumbnail on, or the end
         * of a recording.
         */
        void onPhotoTaken(byte[] byteArray);

        void onRecordingStopped();

        void onCameraZoomChanged(float zoom);

        void onCameraExposure(int exposure);

        void onCameraFlashChanged(String flashStatus);

        void onCameraWarning(String message);

        void onCameraError(String message);

        void permissionNeeded();
    }

    /**
     * Default arguments: a set bit in mask replaces the matching argument with its default.
     */
    final class DefaultImpls {
        private DefaultImpls() {
        }

        public static void startCamera$default(CameraControl control, CameraListener cameraListener,
                Pair<Integer, Integer> size, int orientation, int mask, Object marker) {
            // Only bit 2 is read; mask 2, as switchCamera passes, sends a null size so the current
            // size stays.
            control.startCamera(cameraListener, (mask & 2) != 0 ? null : size, orientation);
        }

        public static void closeCamera$default(CameraControl control, boolean releaseTexture, int mask, Object marker) {
            // Bit 1 forces false.
            control.closeCamera((mask & 1) != 0 ? false : releaseTexture);
        }

        public static void setRotation$default(CameraControl control, int rotation, boolean animate, int mask, Object marker) {
            control.setRotation(rotation, (mask & 2) != 0 ? false : animate);
        }
    }
}

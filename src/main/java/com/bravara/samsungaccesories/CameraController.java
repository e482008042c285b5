/*
 * Drives a device camera through the older android.hardware.Camera API on behalf of one
 * CameraListener. It opens a camera with preview, picture and video sizes chosen for the preferred
 * aspect ratio, turns each preview frame into a small rotated JPEG for onCameraStream, and takes
 * focused pictures that are saved under DCIM. It also records video with MediaRecorder. A
 * one-permit semaphore orders camera work: openCamera holds it until the first ready frame, a
 * capture holds it from autofocus through the JPEG callback, and the recording calls lend theirs
 * to a camera reopen. The usual order is startCamera, which checks permissions and opens the
 * camera, then capture or recording calls, and closeCamera to release everything. EventBus events
 * either restart the camera on a new surface or ask the listener to reconnect.
 */
package com.bravara.samsungaccesories;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravara.samsungaccesories.events.Binding;
import com.bravara.samsungaccesories.events.CameraSurface;
import com.bravara.samsungaccesories.events.Counter;
import com.bravara.samsungaccesories.events.Marker;
import com.bravara.samsungaccesories.events.Readiness;
import com.bravara.samsungaccesories.events.Session;
import com.bravara.samsungaccesories.events.SurfaceConfig;
import com.bravara.samsungaccesories.events.Zoom;
import com.bravara.wristcamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class CameraController implements Camera.PreviewCallback, Camera.AutoFocusCallback, CameraControl {
    /**
     * Preset stream sizes as width and height. When targetSize equals either one,
     * compressPreviewFrame takes the thumbnail path instead of the square crop or the canvas path.
     */
    private static final Pair<Integer, Integer> LARGE_STREAM_SIZE = TuplesKt.to(324, 162);
    private static final Pair<Integer, Integer> SMALL_STREAM_SIZE = TuplesKt.to(216, 108);
    /**
     * Camera ids that switchCamera cycles through by index. Id 0 is also the fallback openCamera
     * uses when the device has fewer cameras than the requested id.
     */
    private static final int[] CAMERA_IDS = new int[]{0, 1};

    static {
        TuplesKt.to(180, 180);
        TuplesKt.to(270, 270);
    }

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final EventBus eventBus;
    private final String TAG;
    private final SharedPrefHelper sharedPrefHelper;

    /**
     * The last Surface rotation constant passed to setRotation; openCamera, switchCamera and the
     * event restarts pass it on again.
     */
    private int orientation;
    /**
     * Degrees written to Parameters.setRotation for pictures and to
     * MediaRecorder.setOrientationHint; setRotation recomputes it.
     */
    private int recorderOrientationHint;
    private int minExposure;
    private int maxExposure;
    /**
     * Current exposure compensation step, kept inside minExposure..maxExposure by exposureUp and
     * exposureDown.
     */
    private int exposureIndex;
    private int zoomIndex;
    /**
     * Ratios in hundredths, as the Camera API reports them, so 150 means 1.5x; zoomIndex points
     * into this list. It is null when zoom is unsupported or the camera has been released.
     */
    private List<Integer> zoomRatios;
    /**
     * How many ratio entries one zoomIn or zoomOut moves.
     */
    private int zoomStep;
    /**
     * File of the recording in progress; scanPendingFile clears it once the media scanner has been
     * told about it.
     */
    private File videoFile;
    private boolean useLegacyCamera;
    private boolean useGlRendering;
    /**
     * Drawing target for preview frames on the canvas path. It is a 1x1 placeholder until
     * startCamera receives a size; from then on it has that size, and scratchCanvas draws into it.
     */
    private Bitmap scratchBitmap;
    private Canvas scratchCanvas;
    /**
     * Built on first use, only by downscaleJpeg: a 400x400 bitmap and a canvas that draws into it,
     * shared by every photo thumbnail.
     */
    private final Lazy<Bitmap> blankBitmapLazy;
    private final Lazy<Canvas> scaleCanvasLazy;
    /**
     * Supported flash modes in the fixed order off, on, auto, torch; openCamera rebuilds the list
     * and flashModeIndex points into it.
     */
    private List<String> flashModes;
    private int flashModeIndex;
    /**
     * Largest supported preview by area. prepareRecorder switches the preview to it when no
     * SurfaceHolder is set.
     */
    private Camera.Size largestPreviewSize;
    /**
     * Set from just before prepare until releaseRecorder frees it; isRecording, and through it
     * onPreviewFrame, read it as the recording flag.
     */
    private MediaRecorder mediaRecorder;
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Single permit that orders camera operations. A semaphore, unlike a lock, may be released by
     * a thread other than the one that took it, and onPreviewFrame, onAutoFocus and onJpegPicture
     * release it from camera callbacks.
     */
    private final Semaphore cameraLock;

    private CameraControl.CameraListener listener;
    private Camera camera;
    /**
     * Index into CAMERA_IDS. cameraId holds the id actually opened, which can fall back to the
     * first entry.
     */
    private int cameraIdIndex;
    /**
     * Used only when no SurfaceHolder is set. openCamera creates it over a new GL texture name,
     * and releaseCamera frees it when asked to.
     */
    private SurfaceTexture previewTexture;
    /**
     * Holder taken from a CameraSurface event. When it is set, the preview goes to it, and frames
     * are encoded at low quality and decoded subsampled.
     */
    private SurfaceHolder previewSurface;
    private int cameraId;
    /**
     * Rotation, plus a mirror for the front camera, applied to every streamed frame and thumbnail;
     * setRotation rebuilds it.
     */
    private Matrix rotationMatrix;
    private Matrix scaleMatrix;
    /**
     * Width and height of streamed frames; decodeSampledBitmap also samples down toward these
     * values.
     */
    private Pair<Integer, Integer> targetSize;
    /**
     * Preview size actually set on the camera. Its width and height describe every raw YUV frame
     * in compressPreviewFrame.
     */
    private Camera.Size efficientPreviewSize;
    private Camera.Size pictureSize;
    private Camera.Size videoSize;
    private Timer autoFocusTimer;
    private Timer recordingTimer;
    /**
     * YUV format of preview frames, read from the parameters so that raw frames can be wrapped in
     * a YuvImage.
     */
    private int previewFormat;
    /**
     * Set after a frame is streamed and cleared when a capture starts or the camera is released.
     * autoFocusAndCapture does nothing while it is false, so each capture needs a fresh frame.
     */
    private boolean frameCaptured;
    /**
     * True from each openCamera until the first frame after readyDelayMs, which reports that the
     * camera is ready.
     */
    private boolean firstFrame;
    /**
     * True while openCamera holds the permit that the first frame gives back. False when it could
     * not take one, or when a caller that holds the permit reopened the camera and releases it
     * itself.
     */
    private boolean framePermit;
    private long startTime;
    private final int readyDelayMs;
    private final long autoFocusDelayMs;
    /**
     * Degrees derived from orientation in setRotation; ROTATION_90 maps to 270 and ROTATION_270 to
     * 90.
     */
    private float rotation;

    /**
     * Starts on camera index 0 with the small stream size and a 1x1 scratch bitmap. The old-camera
     * and show-bounds preferences are read once here, into useLegacyCamera and useGlRendering.
     */
    public CameraController(Context context, LifecycleOwner lifecycleOwner, EventBus eventBus) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.eventBus = eventBus;
        CameraSizeCache.instance.load(context);
        TAG = "CameraContainer";
        sharedPrefHelper = new SharedPrefHelper(context);
        cameraId = CAMERA_IDS[cameraIdIndex];
        rotationMatrix = new Matrix();
        scaleMatrix = new Matrix();
        targetSize = SMALL_STREAM_SIZE;
        firstFrame = true;
        readyDelayMs = 1000;
        autoFocusDelayMs = 3000L;
        zoomStep = 1;
        useLegacyCamera = sharedPrefHelper.isUseOldCamera();
        useGlRendering = sharedPrefHelper.isShowCamBounds();
        scratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        blankBitmapLazy = LazyKt.lazy(BlankBitmapSupplier.INSTANCE);
        // A local class, so the lazy canvas can wrap this controller's blank bitmap, which it
        // reaches through getBlankBitmap.
        final class ScaleCanvasSupplier extends Lambda<Canvas> implements Function0<Canvas> {
            ScaleCanvasSupplier() {
                super(0);
            }

            @Override
            public final Canvas invoke() {
                return new Canvas(getBlankBitmap(CameraController.this));
            }
        }
        scaleCanvasLazy = LazyKt.lazy(new ScaleCanvasSupplier());
        flashModes = new ArrayList<>();
        cameraLock = new Semaphore(1);
    }

    private Bitmap blankBitmap() {
        return blankBitmapLazy.getValue();
    }

    /**
     * Tears down in a fixed order: the event bus, then any running recording (stopped, its file
     * scanned, the recorder freed without a reopen), then timers and per-session state, then the
     * preview texture if asked, and last the camera itself. Each stage catches its own failures,
     * so a glitch in one stage does not keep the camera from being released. It never touches
     * cameraLock; closeCamera handles that around it.
     */
    private void releaseCamera(boolean releaseTexture) {
        if (eventBus.isRegistered(this)) {
            Log.d(TAG, "Unregistering EventBus");
            eventBus.unregister(this);
        }

        MediaRecorder recorder = mediaRecorder;
        if (recorder != null) {
            try {
                // stop can throw, for example when the recording has no data yet; the file is
                // still scanned and the recorder still freed.
                recorder.stop();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            scanPendingFileAsync();
            // true because the camera is released right after, so releaseRecorder must not reopen
            // it.
            releaseRecorder(true);
        }

        try {
            Timer timer = recordingTimer;
            if (timer != null) {
                timer.cancel();
            }
            recordingTimer = null;

            // Back to the defaults that startCamera starts from
            exposureIndex = 0;
            cancelAutoFocusTimer();
            zoomIndex = 0;
            zoomRatios = null;
            frameCaptured = false;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        if (releaseTexture) {
            try {
                SurfaceTexture texture = previewTexture;
                if (texture != null) {
                    texture.release();
                }
                previewTexture = null;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        try {
            Camera cam = camera;
            if (cam != null) {
                // The callback is removed before stopping, so no frame arrives for a camera that
                // is being released.
                cam.setPreviewCallback(null);
            }
            Camera cam2 = camera;
            if (cam2 != null) {
                cam2.stopPreview();
            }
        } catch (Exception ignored) {
        }

        try {
            Camera cam = camera;
            if (cam != null) {
                cam.release();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Camera Release Glitch");
        } finally {
            // Cleared even when release throws, so later calls see that no camera is open.
            camera = null;
        }

        Log.e(TAG, "Camera Released OK");
    }

    /**
     * Scans on a pool thread; the lambda reads videoFile when it runs, not when it is queued.
     */
    private void scanPendingFileAsync() {
        CameraController controller = this;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> scanPendingFile(controller));
    }

    /**
     * Tells the media scanner about the finished video, then clears videoFile so it is not scanned
     * twice.
     */
    private static void scanPendingFile(CameraController controller) {
        try {
            File fileToScan = controller.videoFile;
            if (fileToScan != null) {
                scanFile(controller.context, fileToScan);
                controller.videoFile = null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Opens from scratch: it closes any current camera, then picks preview, picture and video
     * sizes for the chosen ratio, sets up flash, exposure and zoom, attaches a preview target,
     * applies rotation and starts the preview. It returns true when Camera.open did not throw,
     * including when it returned null. It returns false, with a message to the listener, when the
     * device has no camera or when opening or setup throws. When framePermit is true the permit is
     * still held on return, and the first ready frame gives it back.
     */
    private boolean openCamera(int cameraId, int orientation) {
        try {
            // Closing first resets exposure, zoom and frameCaptured; closeCamera takes and returns
            // the permit before it is taken again below.
            CameraControl.DefaultImpls.closeCamera$default(this, false, 1, null);
            firstFrame = true;
            startTime = System.currentTimeMillis();
            if (!context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.phone_has_no_camera));
                }
                return false;
            }
            registerEventBus();
            this.cameraId = cameraId;
            // Ids start at 0, so an id equal to the camera count does not exist; the first id is
            // used instead, with a warning.
            if (cameraId >= Camera.getNumberOfCameras()) {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraWarning(context.getString(R.string.phone_only_has_one_camera));
                }
                this.cameraId = CAMERA_IDS[0];
            }
            // Waits up to 2.5 s for work in progress to finish. On timeout the error is reported,
            // but setup still goes on.
            framePermit = cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS);
            if (!framePermit) {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.error_please_retry));
                }
            }
            int aspectRatio = sharedPrefHelper.getAspectRatio();
            try {
                // Target width-to-height ratio: 16:9 by default, 4:3 when the aspect-ratio
                // preference is 0.
                float ratio = 1.7777778F;
                if (aspectRatio == 0) {
                    ratio = 1.3333334F;
                }
                Camera camera = Camera.open(this.cameraId);
                this.camera = camera;
                if (camera != null) {
                    Camera.Parameters parameters = getParameters();
                    if (parameters != null) {
                        previewFormat = parameters.getPreviewFormat();
                        if (parameters.getSupportedPreviewSizes() != null
                                && parameters.getSupportedPreviewSizes().size() > 0) {
                            List<Camera.Size> matchingPreviewSizes = new ArrayList<>();
                            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                                // Exact float comparison: 1280x720 gives 1.7777778 and matches
                                // 16:9, while 1366x768 gives about 1.7786 and is skipped.
                                if ((float) size.width / size.height == ratio) {
                                    matchingPreviewSizes.add(size);
                                }
                            }
                            // Takes the last matching size, or the last supported size when none
                            // matches, in the camera's own list order.
                            Camera.Size previewSize = CollectionsKt.lastOrNull(matchingPreviewSizes);
                            if (previewSize == null) {
                                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                                previewSize = supportedPreviewSizes != null
                                        ? CollectionsKt.lastOrNull(supportedPreviewSizes) : null;
                            }
                            efficientPreviewSize = previewSize;
                            // With a SurfaceHolder or the old-camera option, the ratio-based
                            // choice is replaced. The largest size by area is taken first, then
                            // the first size with a ratio of at least 1.77 overrides it when one
                            // exists.
                            if (hasPreviewSurface()) {
                                // largest preview by area
                                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                                Camera.Size largest = null;
                                if (supportedPreviewSizes != null) {
                                    int largestArea = 0;
                                    for (Camera.Size size : supportedPreviewSizes) {
                                        int area = size.height * size.width;
                                        if (largest == null || largestArea < area) {
                                            largest = size;
                                            largestArea = area;
                                        }
                                    }
                                }
                                efficientPreviewSize = largest;

                                // first wide (16:9 or wider) preview, if any
                                List<Camera.Size> supportedPreviewSizes2 = parameters.getSupportedPreviewSizes();
                                Camera.Size wide = null;
                                if (supportedPreviewSizes2 != null) {
                                    for (Camera.Size size : supportedPreviewSizes2) {
                                        // A double compared against 1.77: 1920x1080, about 1.7778,
                                        // qualifies, and 4:3 sizes such as 1.3333 do not.
                                        if ((double) size.width / size.height >= 1.77) {
                                            wide = size;
                                            break;
                                        }
                                    }
                                }
                                if (wide != null) {
                                    efficientPreviewSize = wide;
                                }
                            }
                            // The size is only written into the parameters object here;
                            // setParameters below commits it together with all the other settings.
                            parameters.setPreviewSize(efficientPreviewSize.width, efficientPreviewSize.height);

                            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                            Camera.Size largest = null;
                            if (supportedPreviewSizes != null) {
                                int largestArea = 0;
                                for (Camera.Size size : supportedPreviewSizes) {
                                    int area = size.width * size.height;
                                    if (largest == null || largestArea < area) {
                                        largest = size;
                                        largestArea = area;
                                    }
                                }
                            }
                            // Kept for recording: prepareRecorder moves the offscreen preview to
                            // this size.
                            largestPreviewSize = largest;
                            Log.d(TAG, "Preview Size: " + efficientPreviewSize.width + " x "
                                    + efficientPreviewSize.height);
                        }
                        if (parameters.getSupportedPictureSizes() != null
                                && parameters.getSupportedPictureSizes().size() > 0) {
                            // With the 4:3 setting the first supported picture size is taken
                            // without filtering. Otherwise the first 16:9 size is taken, falling
                            // back to the first size.
                            if (aspectRatio == 0) {
                                pictureSize = CollectionsKt.firstOrNull(parameters.getSupportedPictureSizes());
                            } else {
                                List<Camera.Size> matchingPictureSizes = new ArrayList<>();
                                for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                                    if ((float) size.width / size.height == ratio) {
                                        matchingPictureSizes.add(size);
                                    }
                                }
                                Camera.Size size = CollectionsKt.firstOrNull(matchingPictureSizes);
                                if (size == null) {
                                    size = CollectionsKt.firstOrNull(parameters.getSupportedPictureSizes());
                                }
                                pictureSize = size;
                            }
                            Camera.Size selectedVideoSize;
                            // Null when video has no sizes of its own: it then uses the preview
                            // sizes.
                            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
                            if (videoSizes == null) {
                                videoSizes = parameters.getSupportedPreviewSizes();
                            }
                            if (aspectRatio == 0) {
                                selectedVideoSize = CollectionsKt.firstOrNull(videoSizes);
                            } else {
                                List<Camera.Size> matchingVideoSizes = new ArrayList<>();
                                for (Camera.Size size : videoSizes) {
                                    if ((float) size.width / size.height == ratio) {
                                        matchingVideoSizes.add(size);
                                    }
                                }
                                selectedVideoSize = CollectionsKt.firstOrNull(matchingVideoSizes);
                                if (selectedVideoSize == null) {
                                    selectedVideoSize = CollectionsKt.firstOrNull(videoSizes);
                                }
                            }
                            videoSize = selectedVideoSize;
                            // pictureSize also sets the scale factor in startPreviewWithScale.
                            parameters.setPictureSize(pictureSize.width, pictureSize.height);
                        }
                        if (parameters.getSupportedFlashModes() != null
                                && parameters.getSupportedFlashModes().contains("off")) {
                            parameters.setFlashMode("off");
                        }
                        // The range bounds exposureUp and exposureDown. The current step is read
                        // back, so later changes start from the camera's own value.
                        minExposure = parameters.getMinExposureCompensation();
                        maxExposure = parameters.getMaxExposureCompensation();
                        exposureIndex = parameters.getExposureCompensation();
                        // Zoom state is reset before it is read again, so a camera without zoom
                        // leaves zoomRatios null and zoomBy reports zoom as unsupported.
                        zoomIndex = 0;
                        zoomRatios = null;
                        if (parameters.isZoomSupported()) {
                            List<Integer> ratios = parameters.getZoomRatios();
                            if (ratios != null) {
                                zoomRatios = ratios;
                                // Integer division: 25 ratios give 25 / 10 = 2, 31 give 3. With 10
                                // or fewer ratios zoomStep keeps its previous value, initially 1.
                                if (ratios.size() > 10) {
                                    zoomStep = ratios.size() / 10;
                                }
                            }
                        }
                        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                        // Flash restarts at off: the list is rebuilt for this camera, the index
                        // returns to 0, and the listener is told off even when the camera has no
                        // flash modes.
                        flashModeIndex = 0;
                        flashModes.clear();
                        CameraControl.CameraListener cameraListener = listener;
                        if (cameraListener != null) {
                            cameraListener.onCameraFlashChanged("off");
                        }
                        // Modes are added in a fixed order, whatever order the camera lists them
                        // in. Index 0 is off only when the camera supports off.
                        if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
                            if (supportedFlashModes.contains("off")) {
                                parameters.setFlashMode("off");
                                flashModes.add("off");
                            }
                            if (supportedFlashModes.contains("on")) {
                                flashModes.add("on");
                            }
                            if (supportedFlashModes.contains("auto")) {
                                flashModes.add("auto");
                            }
                            if (supportedFlashModes.contains("torch")) {
                                flashModes.add("torch");
                            }
                        }
                        String manufacturer = Build.MANUFACTURER;
                        // Case-insensitive check of the manufacturer string. On matching devices a
                        // vendor parameter named cam_mode is set to 1.
                        if (StringsKt.equals(manufacturer, "samsung", true)) {
                            parameters.set("cam_mode", 1);
                        }
                        // Commits every size, flash and vendor setting at once. If the camera
                        // rejects them it throws, and the catch below reports that another app may
                        // hold the camera.
                        camera.setParameters(parameters);
                    }
                    SurfaceHolder surface = previewSurface;
                    // A SurfaceHolder receives the preview directly. Without one the camera still
                    // needs a target for frames, so an offscreen SurfaceTexture over a fresh
                    // texture name is used and the previous texture is freed.
                    if (surface != null) {
                        camera.setPreviewDisplay(surface);
                    } else {
                        int[] textures = new int[1];
                        GLES20.glGenTextures(1, textures, 0);
                        SurfaceTexture surfaceTexture = new SurfaceTexture(textures[0]);
                        SurfaceTexture oldTexture = previewTexture;
                        if (oldTexture != null) {
                            oldTexture.release();
                        }
                        previewTexture = surfaceTexture;
                        camera.setPreviewTexture(surfaceTexture);
                    }
                    // Applied before startPreview, so rotationMatrix and the picture rotation
                    // match the camera id just opened. The front camera is mirrored. setRotation
                    // takes the permit itself, so it is handed over for the call.
                    cameraLock.release();
                    CameraControl.DefaultImpls.setRotation$default(this, orientation, false, 2, null);
                    cameraLock.acquire();
                    // The preview starts only after rotation is set, so the first frames already
                    // use the new matrix.
                    startPreviewWithScale();
                }
                return true;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                ex.printStackTrace();
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.close_other_camera_app));
                }
                return false;
            }
        } catch (Throwable thrown) {
            // sneakyThrow passes on checked exceptions from tryAcquire and acquire, such as
            // InterruptedException, unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts the preview with frames going to onPreviewFrame, a display orientation of 90 and
     * continuous-picture focus. It then sets scaleMatrix to the preview width divided by the
     * picture's longer side; for example, preview 1280x720 and picture 4000x3000 give 1280 / 4000
     * = 0.32.
     */
    private void startPreviewWithScale() {
        Camera cam = camera;
        if (cam != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // The shutter sound may be turned off only when the camera info allows it.
            if (info.canDisableShutterSound) {
                cam.enableShutterSound(false);
            }
            enableContinuousPicture();
            cam.setPreviewCallback(this);
            cam.setDisplayOrientation(90);
            cam.startPreview();
            int width = pictureSize.width;
            int height = pictureSize.height;
            float scale;
            if (width > height) {
                scale = (float) efficientPreviewSize.width / width;
            } else {
                scale = (float) efficientPreviewSize.width / height;
            }
            scaleMatrix.setScale(scale, scale);
            Log.d(TAG, "Scaledown Ratio: " + scale);
        }
    }

    /**
     * Only the max-file-size event is handled. Reaching the 80% cap set in prepareRecorder ends
     * the recording through stopRecording, which also reopens the camera.
     */
    private static void onRecordingInfo(CameraController controller, MediaRecorder recorder, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            controller.stopRecording();
        }
    }

    /**
     * Turns one raw preview frame into the bytes sent through onCameraStream: YUV to JPEG, decode,
     * reshape for targetSize, then re-encode at quality 60. Success sets frameCaptured, which lets
     * autoFocusAndCapture proceed. Any failure asks the listener to reopen the app.
     */
    private void compressPreviewFrame(byte[] bytes) {
        try {
            int quality = 90;
            // With a SurfaceHolder or the old-camera option the preview size is the largest or a
            // wide one, so frames are encoded at quality 15 and decoded subsampled to keep the
            // work per frame small.
            if (hasPreviewSurface()) {
                quality = 15;
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The wrapper trusts that the byte array matches efficientPreviewSize, the size set on
            // the camera in openCamera.
            YuvImage yuvImage = new YuvImage(bytes, previewFormat, efficientPreviewSize.width,
                    efficientPreviewSize.height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, efficientPreviewSize.width, efficientPreviewSize.height), quality,
                    byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();
            Bitmap b;
            if (hasPreviewSurface()) {
                b = decodeSampledBitmap(imageBytes);
            } else {
                b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
            byteArrayOutputStream.flush();
            byteArrayOutputStream.close();
            Bitmap rotatedBitmap;
            // Three shapes. With a custom target size and bounds rendering on, the frame is drawn
            // onto scratchBitmap. With a custom size and bounds rendering off, a centered square
            // crop is taken. Either preset stream size gets a thumbnail.
            if (!Objects.equals(targetSize, SMALL_STREAM_SIZE) && !Objects.equals(targetSize, LARGE_STREAM_SIZE)) {
                if (useGlRendering) {
                    // Reached only after startCamera stored a custom size, which also created
                    // scratchCanvas over scratchBitmap.
                    rotatedBitmap = renderOnCanvas(b, scratchBitmap, scratchCanvas);
                } else {
                    // center square crop
                    int x;
                    int y;
                    int cropWidth;
                    int cropHeight;
                    // Largest centered square. For 640x480, x = 320 - 240 = 80 and y = 0, and the
                    // crop is 480x480; rotationMatrix is applied in the same call.
                    if (b.getWidth() >= b.getHeight()) {
                        x = b.getWidth() / 2 - b.getHeight() / 2;
                        y = 0;
                        cropWidth = b.getHeight();
                        cropHeight = b.getHeight();
                    } else {
                        x = 0;
                        y = b.getHeight() / 2 - b.getWidth() / 2;
                        cropWidth = b.getWidth();
                        cropHeight = b.getWidth();
                    }
                    rotatedBitmap = Bitmap.createBitmap(b, x, y, cropWidth, cropHeight, rotationMatrix, true);
                }
            } else {
                int thumbWidth;
                int thumbHeight;
                // At a rotation of 90 or 270 the thumbnail's width and height are swapped before
                // rotating, so the small size 216x108 is extracted as 108x216.
                if (rotation != 90.0F && rotation != 270.0F) {
                    thumbWidth = targetSize.getFirst().intValue();
                    thumbHeight = targetSize.getSecond().intValue();
                } else {
                    thumbWidth = targetSize.getSecond().intValue();
                    thumbHeight = targetSize.getFirst().intValue();
                }
                // extractThumbnail scales and center-crops to exactly the requested size;
                // rotationMatrix is applied after it.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(b, thumbWidth, thumbHeight);
                rotatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
                        rotationMatrix, true);
            }
            // A new bitmap has been derived on every path, so the decoded frame is recycled to
            // free its pixels each frame.
            b.recycle();
            ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            if (rotatedBitmap != null) {
                // If no bitmap came out, the listener receives an empty array.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream2);
            }
            byte[] finalBytes = byteArrayOutputStream2.toByteArray();
            byteArrayOutputStream2.flush();
            byteArrayOutputStream2.close();
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraStream(finalBytes);
            }
            frameCaptured = true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraError(context.getString(R.string.error_reopen_app));
            }
        }
    }

    /**
     * Builds the photo thumbnail for onPhotoTaken. It samples the full JPEG down toward
     * targetSize, rotates it, fits it into the shared 400x400 bitmap on a black background, and
     * encodes the copy at quality 90.
     */
    private byte[] downscaleJpeg(byte[] bytes) throws IOException {
        Bitmap returnedBitMap = renderOnCanvas(decodeSampledBitmap(bytes), blankBitmap(), getScaleCanvas());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        returnedBitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] downscaledBytes = out.toByteArray();
        out.close();
        return downscaledBytes;
    }

    /**
     * The check matters because EventBus throws when the same subscriber registers twice, and both
     * startCamera and openCamera call this.
     */
    private void registerEventBus() {
        if (!eventBus.isRegistered(this)) {
            try {
                eventBus.register(this);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Does nothing without a recorder. With skipReopen false the camera is reopened for preview,
     * since MediaRecorder used it unlocked. releaseCamera passes true because the camera is being
     * released next anyway.
     */
    private void releaseRecorder(boolean skipReopen) {
        MediaRecorder recorder = mediaRecorder;
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            mediaRecorder = null;
            if (!skipReopen) {
                reopenCamera();
            }
        }
    }

    /**
     * For callers that hold the permit, as the recording calls do: it is handed to openCamera, so
     * the close there takes it, and the caller's own release gives it back instead of the first
     * frame.
     */
    private void reopenCamera() {
        cameraLock.release();
        openCamera(cameraId, orientation);
        // openCamera's tryAcquire took the permit again, and it belongs to the caller now.
        // Clearing the flag keeps the first frame from releasing it as well.
        framePermit = false;
    }

    /**
     * Default-argument form: bit 0 of mask set means skipReopen was not given and defaults to
     * false, so every call here with mask 1 reopens the camera.
     */
    static void releaseRecorder$default(CameraController controller, boolean skipReopen, int mask, Object marker) {
        controller.releaseRecorder((mask & 1) != 0 ? false : skipReopen);
    }

    /**
     * Two-pass decode. The first pass reads only the bounds, so calculateSampleSize can pick a
     * power-of-two factor toward targetSize before any pixels are decoded.
     */
    private Bitmap decodeSampledBitmap(byte[] imageBytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        options.inSampleSize = calculateSampleSize(options, targetSize.getFirst().intValue(),
                targetSize.getSecond().intValue());
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * Returns null when no camera is open or reading fails; every caller then skips its change.
     */
    private Camera.Parameters getParameters() {
        try {
            Camera cam = camera;
            return cam != null ? cam.getParameters() : null;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return null;
        }
    }

    /**
     * Writes to the controller's current camera. A rejection is reported to the listener as
     * another app holding the camera.
     */
    private void applyParameters(Camera camera, Camera.Parameters parameters) {
        try {
            Camera cam = this.camera;
            if (cam != null) {
                cam.setParameters(parameters);
            }
        } catch (Exception ex) {
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraError(context.getString(R.string.close_other_camera_app));
            }
        }
    }

    /**
     * Rotates the bitmap, fits it to canvasBitmap's width minus 30 px, clears the canvas to black
     * and draws the result centered. It returns an immutable copy, so the shared canvasBitmap can
     * be drawn over on the next call; the canvas passed in must draw into canvasBitmap. Example: a
     * 400x400 canvas and a rotated 1200x900 source give 370x277, drawn at left 15, top 61.5.
     */
    private Bitmap renderOnCanvas(Bitmap bitmap, Bitmap canvasBitmap, Canvas canvas) {
        Bitmap source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        Bitmap b = scaleToFit(source, canvasBitmap.getWidth());
        int width = canvasBitmap.getWidth();
        int height = canvasBitmap.getHeight();
        float left = (width - b.getWidth()) * 0.5F;
        float top = (height - b.getHeight()) * 0.5F;
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(b, left, top, null);
        }
        return canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Holds the permit from the capture request until onJpegPicture, so other calls that wait for
     * it stay out until the JPEG arrives. The permit is given back here only when takePicture
     * itself throws. If the permit is not free within 1.5 s, the listener is told to retry.
     */
    private void takePictureSafely(Camera camera) {
        try {
            if (cameraLock.tryAcquire(1500L, TimeUnit.MILLISECONDS)) {
                try {
                    CameraController controller = this;
                    // The shutter and raw callbacks do nothing; only the JPEG callback carries on.
                    camera.takePicture(() -> onShutter(), (bytes, camera1) -> onRawPicture(bytes, camera1),
                            (bytes, camera1) -> onJpegPicture(controller, bytes, camera1));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    CameraControl.CameraListener cameraListener = listener;
                    if (cameraListener != null) {
                        cameraListener.onCameraError(context.getString(R.string.close_other_camera_app));
                    }
                    cameraLock.release();
                }
            } else {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.error_please_retry));
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void onShutter() {
    }

    private static void onRawPicture(byte[] bytes, Camera camera) {
    }

    /**
     * takePicture leaves the preview stopped, so it is restarted first. The permit is then
     * returned, and saving runs on a pool thread, off the camera callback.
     */
    private static void onJpegPicture(CameraController controller, byte[] bytes, Camera camera) {
        try {
            camera.startPreview();
        } catch (Exception ex) {
            CameraControl.CameraListener cameraListener = controller.listener;
            if (cameraListener != null) {
                cameraListener.onCameraError(controller.context.getString(R.string.close_other_camera_app));
            }
        }
        controller.cameraLock.release();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> savePicture(controller, bytes));
        // Restores continuous-picture focus after onAutoFocus cancelled autofocus for the shot.
        controller.enableContinuousPicture();
    }

    /**
     * Writes the JPEG to a new DCIM file, asks the media scanner to index it and posts
     * SurfaceConfig. It then reports onPhotoTaken with an empty array when the no-thumbnail
     * preference is on, or a downscaled copy otherwise. A null file means createOutputFile has
     * already reported the IO error, and a warning is added. Low space and other errors reach the
     * listener as a warning or an error.
     */
    private static void savePicture(CameraController controller, byte[] imageBytes) {
        try {
            File file = createOutputFile(controller.context, controller.listener, "IMG", ".jpeg");
            if (file != null) {
                // Overwrites the empty file that createTempFile made. try-with-resources closes
                // the stream before the scan.
                try (FileOutputStream stream = new FileOutputStream(file, false)) {
                    stream.write(imageBytes);
                }
                scanFile(controller.context, file);
                controller.eventBus.post(new SurfaceConfig());
                if (controller.sharedPrefHelper.isNoThumbnail()) {
                    CameraControl.CameraListener cameraListener = controller.listener;
                    if (cameraListener != null) {
                        cameraListener.onPhotoTaken(new byte[0]);
                    }
                } else {
                    CameraControl.CameraListener cameraListener = controller.listener;
                    if (cameraListener != null) {
                        cameraListener.onPhotoTaken(controller.downscaleJpeg(imageBytes));
                    }
                }
            } else {
                CameraControl.CameraListener cameraListener = controller.listener;
                if (cameraListener != null) {
                    cameraListener.onCameraWarning(controller.context.getString(R.string.cant_create_file));
                }
            }
        } catch (NotEnoughSpaceException notEnough) {
            FirebaseCrashlytics.getInstance().recordException(notEnough);
            CameraControl.CameraListener cameraListener = controller.listener;
            if (cameraListener != null) {
                cameraListener.onCameraWarning(controller.context.getString(R.string.error_not_enough_free_space));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
            CameraControl.CameraListener cameraListener = controller.listener;
            if (cameraListener != null) {
                cameraListener.onCameraError(controller.context.getString(R.string.error_please_retry));
            }
        }
    }

    /**
     * Cancels any running autofocus, then switches to continuous-picture when supported. Otherwise
     * the focus mode is left as it is.
     */
    private void enableContinuousPicture() {
        Camera.Parameters parameters = getParameters();
        if (parameters != null) {
            Camera cam = camera;
            if (cam != null) {
                cam.cancelAutoFocus();
            }
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
                Camera cam2 = camera;
                if (cam2 != null) {
                    applyParameters(cam2, parameters);
                }
            }
        }
    }

    /**
     * Static accessors used by the local canvas supplier and by the autofocus TimerTask.
     */
    public static final Bitmap getBlankBitmap(CameraController controller) {
        return controller.blankBitmap();
    }

    public static final Timer getAutoFocusTimer(CameraController controller) {
        return controller.autoFocusTimer;
    }

    /**
     * Non-blocking; the change is skipped when the lock is busy, and exposureIndex then keeps its
     * value.
     */
    private void setExposure(int index) {
        if (cameraLock.tryAcquire()) {
            Camera cam = camera;
            if (cam != null) {
                Camera.Parameters parameters = getParameters();
                if (parameters != null) {
                    parameters.setExposureCompensation(index);
                    cam.setParameters(parameters);
                    exposureIndex = index;
                }
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraExposure(index);
                }
            }
            cameraLock.release();
        }
    }

    /**
     * Moves zoomIndex by range and clamps it to the ratio list: with 30 ratios, index 28 and a
     * step of 3 give 31, clamped to 29. As with exposure, the change is skipped without waiting
     * when the permit is busy. The listener receives the ratio as a factor, so 150 becomes 1.5.
     */
    private void zoomBy(int range) {
        List<Integer> list = zoomRatios;
        if (list == null) {
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraWarning(context.getString(R.string.zoom_not_supported));
            }
            return;
        }
        // The clamp runs before the permit is tried, so a step past either end lands on the first
        // or last ratio rather than failing.
        int newIndex = zoomIndex + range;
        if (newIndex <= -1) {
            newIndex = 0;
        } else if (newIndex >= list.size()) {
            newIndex = zoomRatios.size() - 1;
        }
        if (cameraLock.tryAcquire()) {
            Camera cam = camera;
            if (cam != null) {
                Camera.Parameters parameters = getParameters();
                if (parameters != null) {
                    try {
                        int zoomRatio = zoomRatios.get(newIndex).intValue();
                        parameters.setZoom(newIndex);
                        cam.setParameters(parameters);
                        zoomIndex = newIndex;
                        CameraControl.CameraListener cameraListener = listener;
                        if (cameraListener != null) {
                            cameraListener.onCameraZoomChanged((float) zoomRatio / 100);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }
            cameraLock.release();
        }
    }

    /**
     * Fits the longer side to dstSize - 30 and keeps the aspect ratio using integer math. For
     * dstSize 400, a 900x1200 source becomes 277x370 (900 * 370 / 1200 = 277). Scaling is
     * unfiltered.
     */
    private Bitmap scaleToFit(Bitmap src, int dstSize) {
        int outWidth = dstSize - 30;
        int width = src.getWidth();
        int height = src.getHeight();
        int outHeight;
        if (width > height) {
            outHeight = height * outWidth / width;
        } else {
            int scaledWidth = width * outWidth / height;
            outHeight = outWidth;
            outWidth = scaledWidth;
        }
        return Bitmap.createScaledBitmap(src, outWidth, outHeight, false);
    }

    private Canvas getScaleCanvas() {
        return scaleCanvasLazy.getValue();
    }

    /**
     * True with a SurfaceHolder or with the old-camera preference. It selects the larger preview
     * sizes in openCamera and the low-quality, subsampled frame path.
     */
    public final boolean hasPreviewSurface() {
        return previewSurface != null || useLegacyCamera;
    }

    /**
     * Tied to mediaRecorder being set; onPreviewFrame skips frames while this is true.
     */
    public final boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * startCamera calls this only while handler is still null.
     */
    public final void startHandlerThread() {
        Log.d(TAG, "Creating Handler Thread");
        HandlerThread thread = new HandlerThread("MyHandlerThread");
        handlerThread = thread;
        if (thread != null) {
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Prepares MediaRecorder on the open camera; callers hold the permit, as startRecording does.
     * It sets continuous-video focus, unlocks the camera for the recorder, creates the output
     * file, picks the best camcorder profile available, and applies videoSize and a size cap. It
     * returns true only after prepare succeeds. With no file, low space or a failed prepare, the
     * camera is reopened for preview through reopenCamera, which leaves the caller's permit held.
     */
    public final boolean prepareRecorder() {
        Camera cam = camera;
        boolean prepared = false;
        if (cam != null) {
            Camera.Parameters parameters = getParameters();
            if (parameters != null) {
                if (parameters.getSupportedFocusModes() != null &&
                        parameters.getSupportedFocusModes().contains("continuous-video")) {
                    parameters.setFocusMode("continuous-video");
                }

                // Without a SurfaceHolder the offscreen preview moves to the largest size; the
                // preview is stopped before its size changes.
                if (previewSurface == null) {
                    Camera cam2 = camera;
                    if (cam2 != null) {
                        cam2.stopPreview();
                    }
                    int w = largestPreviewSize.width;
                    int h = largestPreviewSize.height;
                    parameters.setPreviewSize(w, h);
                }
                cam.setParameters(parameters);
            }

            try {
                // Unlocking lets MediaRecorder take the camera in setCamera; if it fails, the
                // listener is told another app holds the camera.
                cam.unlock();
            } catch (Exception ex) {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.close_other_camera_app));
                }

                return prepared;
            }

            try {
                File file = createOutputFile(context, listener, "VID", ".mp4");
                // createOutputFile has already reported the failure to the listener.
                if (file == null) {
                    // The camera is unlocked and its preview may be stopped: reopen it for preview.
                    reopenCamera();
                    return false;
                }
                videoFile = file;

                MediaRecorder recorder = new MediaRecorder();
                recorder.setOrientationHint(recorderOrientationHint);
                recorder.setCamera(cam);
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

                // Takes HIGH when the camera has it. Otherwise it keeps 720P if present, then
                // tries 480P, CIF and QVGA in turn, with LOW as the last resort.
                int profileLevel = CamcorderProfile.QUALITY_720P;
                if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                    profileLevel = CamcorderProfile.QUALITY_HIGH;
                } else if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                    if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                        profileLevel = CamcorderProfile.QUALITY_480P;
                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
                        profileLevel = CamcorderProfile.QUALITY_CIF;
                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                        profileLevel = CamcorderProfile.QUALITY_QVGA;
                    } else {
                        profileLevel = CamcorderProfile.QUALITY_LOW;
                    }
                }

                recorder.setProfile(CamcorderProfile.get(cameraId, profileLevel));
                recorder.setOutputFile(file.getPath());
                int vw = videoSize.width;
                int vh = videoSize.height;
                // videoSize comes from openCamera's aspect-ratio choice and overrides the
                // profile's own frame size.
                recorder.setVideoSize(vw, vh);
                // Caps the file at 80% of the usable bytes on the volume: 10,000,000 free allows
                // 8,000,000. onRecordingInfo stops the recording at the cap.
                recorder.setMaxFileSize((long) (file.getUsableSpace() * 0.8));

                CameraController controller = this;
                MediaRecorder.OnInfoListener onInfoListener = (MediaRecorder recorder1, int info, int extra) ->
                        CameraController.onRecordingInfo(controller, recorder1, info, extra);
                recorder.setOnInfoListener(onInfoListener);

                // Set before prepare, so a failed prepare releases this recorder and reopens the
                // camera.
                mediaRecorder = recorder;
                try {
                    recorder.prepare();
                    prepared = true;
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    releaseRecorder$default(this, false, 1, null);
                }
                // When true, mediaRecorder is set and prepared, and startRecording starts it.
                return prepared;
            } catch (NotEnoughSpaceException notEnough) {
                FirebaseCrashlytics.getInstance().recordException(notEnough);
                reopenCamera();
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraWarning(context.getString(R.string.error_not_enough_free_space));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraWarning(context.getString(R.string.error_cant_record_video));
                }
            }
        }

        return prepared;
    }

    @Override
    public void startAutoFocusTimer() {
        cancelAutoFocusTimer();
        Timer timer = new Timer();
        autoFocusTimer = timer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Timer pending = getAutoFocusTimer(CameraController.this);
                    if (pending != null) {
                        pending.cancel();
                    }
                    CameraController.this.autoFocusAndCapture();
                }
            }, autoFocusDelayMs);
        }
    }

    @Override
    public void zoomIn() {
        zoomBy(zoomStep);
    }

    /**
     * Entry point: registers for events, starts the handler thread on first use and stores the
     * listener. The camera is opened with the current cameraId only when the camera permission and
     * both storage permissions are granted. A non-null size becomes targetSize and gets a scratch
     * bitmap and canvas of the same size; null keeps the previous size. cameraListener must be
     * non-null on the missing-permission path, where it is called directly.
     */
    @Override
    public void startCamera(CameraControl.CameraListener cameraListener, Pair<Integer, Integer> size, int orientation) {
        registerEventBus();
        if (handler == null) {
            startHandlerThread();
        }
        this.listener = cameraListener;
        int cameraPermission = ContextCompat.checkSelfPermission(context, "android.permission.CAMERA");
        int readPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
        int writePermission = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED) {
            if (size != null) {
                targetSize = size;
                scratchBitmap = Bitmap.createBitmap(size.getFirst().intValue(), size.getSecond().intValue(),
                        Bitmap.Config.ARGB_8888);
                scratchCanvas = new Canvas(scratchBitmap);
            }
            Log.e(TAG, "Starting Camera");
            openCamera(cameraId, orientation);
        } else {
            cameraListener.permissionNeeded();
            cameraListener.onCameraError(context.getString(R.string.error_permission_needed));
        }
    }

    @Override
    public void stopRecording() {
        try {
            if (cameraLock.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                MediaRecorder recorder = mediaRecorder;
                if (recorder != null) {
                    try {
                        recorder.stop();
                        // Queued before the release below; scanPendingFile reads videoFile, which
                        // stays set until that scan runs.
                        scanPendingFileAsync();
                        CameraControl.CameraListener cameraListener = listener;
                        if (cameraListener != null) {
                            cameraListener.onPhotoTaken(new byte[0]);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    } finally {
                        // The reopen borrows the held permit through reopenCamera and leaves it
                        // held for the release below.
                        releaseRecorder$default(this, false, 1, null);
                    }
                }
                CameraControl.CameraListener cameraListener2 = listener;
                if (cameraListener2 != null) {
                    cameraListener2.onRecordingStopped();
                }
                cameraLock.release();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void exposureUp() {
        // Clamped at maxExposure; with a maximum of 12 and a current step of 12 the step stays at
        // 12.
        int max = Math.min(maxExposure, exposureIndex + 1);
        setExposure(max);
    }

    @Override
    public void autoFocusAndCapture() {
        try {
            if (frameCaptured && cameraLock.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                // Cleared, so the next trigger waits for a fresh frame before capturing again.
                frameCaptured = false;
                Camera cam = camera;
                if (cam != null) {
                    Camera.Parameters parameters = getParameters();
                    if (parameters != null) {
                        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
                        if (supportedWhiteBalance != null) {
                            if (supportedWhiteBalance.contains("auto")) {
                                parameters.setWhiteBalance("auto");
                            }
                        }
                        if (parameters.isAutoWhiteBalanceLockSupported()) {
                            parameters.setAutoWhiteBalanceLock(true);
                        }
                        if (parameters.isAutoExposureLockSupported()) {
                            parameters.setAutoExposureLock(true);
                        }
                        cam.setParameters(parameters);
                        if (parameters.getSupportedFocusModes() != null
                                && parameters.getSupportedFocusModes().contains("auto")) {
                            cam.autoFocus(this);
                            // Returns while holding the permit; onAutoFocus releases it.
                            return;
                        }
                    }
                    cameraLock.release();
                    takePictureSafely(cam);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void flashNext() {
        changeFlashMode(1);
    }

    @Override
    public void cancelAutoFocusTimer() {
        Timer timer = autoFocusTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean hasSurface() {
        return previewSurface != null;
    }

    /**
     * The camera is released even when the lock cannot be taken within 500 ms. The permit is then
     * held by a first frame, focus or picture that this release cancels, so it is given back here;
     * recording hands its permit over through reopenCamera instead of closing under it.
     */
    @Override
    public void closeCamera(boolean releaseTexture) {
        try {
            if (!cameraLock.tryAcquire(500L, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "Failed to acquire lock when closing camera");
                releaseCamera(releaseTexture);
            }
            releaseCamera(releaseTexture);
            cameraLock.release();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void startRecording() {
        try {
            if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraError(context.getString(R.string.error_audio_needed));
                }
                return;
            }
            if (cameraLock.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                if (mediaRecorder == null && prepareRecorder()) {
                    try {
                        MediaRecorder recorder = mediaRecorder;
                        if (recorder != null) {
                            recorder.start();
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        CameraControl.CameraListener cameraListener2 = listener;
                        if (cameraListener2 != null) {
                            cameraListener2.onCameraWarning(context.getString(R.string.error_cant_record_video));
                        }
                        try {
                            releaseRecorder$default(this, false, 1, null);
                        } catch (Exception exception) {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                        }
                    }
                }
                cameraLock.release();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void exposureDown() {
        // Clamped at minExposure; with a minimum of -12, a further step down stays at -12.
        int min = Math.max(minExposure, exposureIndex - 1);
        setExposure(min);
    }

    @Override
    public void flashPrevious() {
        changeFlashMode(-1);
    }

    @Override
    public void switchCamera() {
        int res = cameraIdIndex + 1;
        int[] ids = CAMERA_IDS;
        if (res >= ids.length) {
            res = 0;
        }
        openCamera(ids[res], orientation);
        cameraIdIndex = res;
    }

    @Override
    public void zoomOut() {
        zoomBy(-zoomStep);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "Camera Focusing: " + success);
        // Without a camera there is nothing to capture, so only the permit is returned.
        if (camera == null) {
            cameraLock.release();
        }
        if (camera != null) {
            camera.cancelAutoFocus();
            try {
                Camera.Parameters param = getParameters();
                if (param != null) {
                    param.setAutoWhiteBalanceLock(false);
                    param.setAutoExposureLock(false);
                    camera.setParameters(param);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            cameraLock.release();
            takePictureSafely(camera);
        }
    }

    /**
     * Reports an error string to the listener and leaves the camera as it is; Counter and Binding
     * events below are handled the same way.
     */
    @Subscribe
    public final void onCameraImplementationChanged(Marker event) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraError(context.getString(R.string.camera_implentation_changed));
        }
    }

    @Subscribe
    public final void onNewAspectRatio(Counter event) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraError(context.getString(R.string.preview_changed_reconnect));
        }
    }

    @Subscribe
    public final void onNewPreviewSetting(Binding event) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraError(context.getString(R.string.preview_changed_reconnect));
        }
    }

    @Subscribe
    public final void onNewResolution(Zoom event) {
        event.getCount();
        throw null;
    }

    /**
     * A new holder ends any recording first. Only when the holder differs from the stored one does
     * it switch the preview output and restart through startCamera with no new size; the same
     * holder is ignored.
     */
    @Subscribe
    public final void onNewSurface(CameraSurface event) {
        Log.d(TAG, "New Surface: " + event.getHolder());
        if (mediaRecorder != null) {
            stopRecording();
        }
        if (!Objects.equals(event.getHolder(), previewSurface)) {
            previewSurface = event.getHolder();
            CameraControl.CameraListener cameraListener = listener;
            CameraControl.DefaultImpls.startCamera$default(this, cameraListener, null, orientation, 2, null);
        }
    }

    /**
     * Restarts through startCamera with the stored listener and orientation; before startCamera
     * has set a listener this does nothing.
     */
    @Subscribe
    public final void onPermissionEvent(Session event) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            CameraControl.DefaultImpls.startCamera$default(this, cameraListener, null, orientation, 2, null);
        }
    }

    @Subscribe
    public final void onPremiumFlag(Readiness event) {
        Log.d(TAG, "PREMIUM FLAG");
        event.isReady();
        throw null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (firstFrame && System.currentTimeMillis() - startTime >= readyDelayMs) {
            boolean surfaceReady = false;
            firstFrame = false;
            if (previewSurface != null) {
                surfaceReady = true;
            }
            if (framePermit) {
                framePermit = false;
                // Returns the permit openCamera took. Until now, calls that need the permit have
                // waited or been skipped.
                cameraLock.release();
            }
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                // true only when a SurfaceHolder receives the preview.
                cameraListener.onCameraReady(surfaceReady);
            }
        }
        if (!isRecording()) {
            compressPreviewFrame(data);
        }
    }

    @Override
    public void setRotation(int rotation, boolean animate) {
        try {
            orientation = rotation;
            switch (rotation) {
                case Surface.ROTATION_90:
                    this.rotation = 270.0f;
                    break;
                case Surface.ROTATION_180:
                    this.rotation = 180.0f;
                    break;
                case Surface.ROTATION_270:
                    this.rotation = 90.0f;
                    break;
                default:
                    this.rotation = 0.0f;
                    break;
            }

            boolean lockAcquired = cameraLock.tryAcquire(1, 1000L, TimeUnit.MILLISECONDS);
            if (lockAcquired) {
                recorderOrientationHint = 0;
                float currentRot = this.rotation;

                float recorderRotation;
                int hint;
                // Front camera: rotate by 270 - rotation and mirror. Rotation 0 gives 270 and a
                // hint of 270; rotation 270 gives 0 and a hint of 0.
                if (cameraId == 1) {
                    recorderRotation = 270.0f - currentRot;
                    rotationMatrix = new Matrix();
                    rotationMatrix.setRotate(recorderRotation);
                    // Mirror the front camera
                    rotationMatrix.postScale(-1.0f, 1.0f);
                    hint = Math.abs((int) recorderRotation);
                } else {
                    // Back camera: 90 - (360 - r) equals r - 270. For r = 0, 90, 180 and 270 the
                    // matrix rotates by -270, -180, -90 and 0, and the hints come out as 90, 180,
                    // 270 and 0.
                    recorderRotation = 90.0f - (360 - currentRot);
                    rotationMatrix = new Matrix();
                    rotationMatrix.setRotate(recorderRotation);

                    if (recorderRotation == -270.0f) {
                        hint = 90;
                    } else if (recorderRotation == -90.0f) {
                        hint = 270;
                    } else {
                        hint = (int) Math.abs(270.0f - currentRot);
                    }
                }
                recorderOrientationHint = hint;
                Log.e(TAG, "Camera Rotation: " + recorderOrientationHint);

                // Update the camera parameters now that the lock is held
                Camera.Parameters param = getParameters();
                if (param != null) {
                    // Sets the JPEG orientation for pictures; prepareRecorder passes the same hint
                    // to MediaRecorder.
                    param.setRotation(recorderOrientationHint);
                    Camera cam = camera;
                    if (cam != null) {
                        applyParameters(cam, param);
                    }
                }
            }

            if (lockAcquired) {
                cameraLock.release();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Broadcasts a media-scanner request so the media store picks up the new file.
     */
    public static void scanFile(Context context, File photoPath) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(photoPath));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: 1280x720 toward 216x108 halves to 640x360; factors 1 and 2 pass, and at 4 the check
     * 360 / 4 = 90 < 108 stops the loop, so the result is 4 and the decode is 320x180. A source
     * already within the request returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int sampleSize = 1;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Steps through flashModes and wraps around: with [off, on, auto], +1 from index 2 goes to 0
     * and -1 from index 0 goes to 2. With one mode or none, only a warning is given.
     */
    public final void changeFlashMode(int step) {
        if (flashModes.size() <= 1) {
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraWarning(context.getString(R.string.flash_not_supported));
            }
            return;
        }
        int next = flashModeIndex + step;
        int lastIndex = CollectionsKt.getLastIndex(flashModes);
        if (next >= 0) {
            if (next <= lastIndex) {
                flashModeIndex = next;
            } else {
                flashModeIndex = 0;
            }
        } else {
            flashModeIndex = lastIndex;
        }
        String mode = flashModes.get(flashModeIndex);
        if (cameraLock.tryAcquire()) {
            Camera cam = camera;
            if (cam != null) {
                Camera.Parameters param = getParameters();
                if (param != null) {
                    param.setFlashMode(mode);
                    cam.setParameters(param);
                }
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onCameraFlashChanged(mode);
                }
            }
            cameraLock.release();
        }
    }

    /**
     * Name pattern is prefix_yyyyMMdd_HHmmss_ plus a unique part from createTempFile, so captures
     * in the same second do not collide. Returns null after reporting an IO failure. Below
     * 7,000,000 usable bytes the file is deleted and NotEnoughSpaceException thrown. Static so that
     * CameraXController saves to the same folder, reporting to its own listener.
     */
    public static File createOutputFile(Context context, CameraControl.CameraListener cameraListener, String prefix,
                                        String suffix) {
        String str = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Wrist Camera");
        // The result of mkdirs is not checked; a folder that could not be created shows up as the
        // IOException below.
        storageDir.mkdirs();
        File file;
        try {
            file = File.createTempFile(prefix + "_" + str + "_", suffix, storageDir);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (cameraListener != null) {
                cameraListener.onCameraError(context.getString(R.string.cant_create_file));
            }
            return null;
        }
        Log.e("CameraContainer", "Usable Space: " + file.getUsableSpace() + " bytes or " + (file.getUsableSpace() / 1000000) + " mB");
        if (file.getUsableSpace() < 7000000L) {
            file.delete();
            throw new NotEnoughSpaceException();
        }
        return file;
    }

    /**
     * Throws any Throwable, including checked ones, without declaring it. The RuntimeException
     * return type lets callers write throw sneakyThrow(t), so no return is needed after the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package com.bravara.samsungaccesories;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.util.Log;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravara.samsungaccesories.events.Binding;
import com.bravara.samsungaccesories.events.CameraSurface;
import com.bravara.samsungaccesories.events.Counter;
import com.bravara.samsungaccesories.events.Marker;
import com.bravara.samsungaccesories.events.SurfaceConfig;
import com.bravara.wristcamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The default camera: CameraX use cases bound to the service's lifecycle. Image analysis frames
 * become small JPEGs for the listener by CameraController's rules, photos and videos go to the
 * same DCIM folder, and a phone preview goes to the SurfaceProvider of a CameraSurface event.
 */
public final class CameraXController implements CameraControl, ImageAnalysis.Analyzer {
    public static final Companion Companion = new Companion();
    /**
     * The stream sizes CameraController names: the two 2:1 pairs take the thumbnail path, the
     * squares the crop or canvas path.
     */
    private static final Pair<Integer, Integer> LARGE_STREAM_SIZE = TuplesKt.to(324, 162);
    private static final Pair<Integer, Integer> SMALL_STREAM_SIZE = TuplesKt.to(216, 108);
    private static final Pair<Integer, Integer> SQUARE_SMALL = TuplesKt.to(180, 180);
    private static final Pair<Integer, Integer> SQUARE_LARGE = TuplesKt.to(270, 270);
    /**
     * Zoom moves in tenths of the range between the minimum and maximum ratio.
     */
    private static final int ZOOM_STEPS = 10;
    /**
     * Frames and captured photos are handled here, one at a time, off the main thread.
     */
    private static final ExecutorService CAMERA_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final EventBus eventBus;
    private final String TAG;
    private final SharedPrefHelper sharedPrefHelper;
    private final Executor mainExecutor;
    private final Lazy<Bitmap> blankBitmapLazy;
    private final long autoFocusDelayMs;
    private final List<String> flashModes;

    private CameraControl.CameraListener listener;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private ImageAnalysis imageAnalysis;
    private ImageCapture imageCapture;
    private Recording recording;
    private File videoFile;
    private Preview.SurfaceProvider surfaceProvider;
    private int lensFacing;
    private int orientation;
    private Pair<Integer, Integer> targetSize;
    private Bitmap scratchBitmap;
    private Canvas scratchCanvas;
    private Canvas scaleCanvas;
    private boolean useGlRendering;
    private int frameQuality;
    private int minExposure;
    private int maxExposure;
    private int exposureIndex;
    private int zoomIndex;
    private int flashModeIndex;
    /**
     * Set after a frame has reached the listener; autoFocusAndCapture needs it and clears it.
     */
    private boolean frameCaptured;
    private Timer autoFocusTimer;

    public CameraXController(Context context, LifecycleOwner lifecycleOwner, EventBus eventBus) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.eventBus = eventBus;
        TAG = "CameraXController";
        sharedPrefHelper = new SharedPrefHelper(context);
        mainExecutor = ContextCompat.getMainExecutor(context);
        blankBitmapLazy = LazyKt.lazy(BlankBitmapSupplier.INSTANCE);
        autoFocusDelayMs = 3000L;
        flashModes = new ArrayList<>();
        lensFacing = CameraSelector.LENS_FACING_BACK;
        targetSize = SMALL_STREAM_SIZE;
        // A 1x1 placeholder until startCamera gets a size; with no canvas nothing is drawn.
        scratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Same permissions as CameraController. A non-null size replaces targetSize and the scratch
     * canvas; the event handlers pass null to keep them. Binding happens on the main thread once
     * the process camera provider is ready.
     */
    @Override
    public void startCamera(CameraControl.CameraListener cameraListener, Pair<Integer, Integer> size, int orientation) {
        registerEventBus();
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
            useGlRendering = sharedPrefHelper.isShowCamBounds();
            // Better preview sends the watch frames at quality 90 instead of 60.
            frameQuality = sharedPrefHelper.isHighQualPreview() ? 90 : 60;
            this.orientation = orientation;
            Log.e(TAG, "Starting Camera");
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
            future.addListener(() -> bindCamera(future), mainExecutor);
        } else {
            cameraListener.permissionNeeded();
            cameraListener.onCameraError(context.getString(R.string.error_permission_needed));
        }
    }

    /**
     * Binds analysis and capture, plus a preview when a surface provider is set. A missing front
     * camera falls back to the back one with a warning; a failed bind is reported as another app
     * holding the camera.
     */
    private void bindCamera(ListenableFuture<ProcessCameraProvider> future) {
        if (!context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            error(R.string.phone_has_no_camera);
            return;
        }
        try {
            ProcessCameraProvider provider = future.get();
            cameraProvider = provider;
            if (!provider.hasCamera(new CameraSelector.Builder().requireLensFacing(lensFacing).build())) {
                warning(R.string.phone_only_has_one_camera);
                lensFacing = CameraSelector.LENS_FACING_BACK;
            }
            // RGBA frames turn into a Bitmap without a JPEG round trip.
            imageAnalysis = new ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector())
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setTargetRotation(orientation)
                    .build();
            imageAnalysis.setAnalyzer(CAMERA_EXECUTOR, this);
            imageCapture = new ImageCapture.Builder()
                    .setResolutionSelector(resolutionSelector())
                    .setTargetRotation(orientation)
                    .build();
            Camera cam = bindUseCases(provider, imageAnalysis, imageCapture);
            ExposureState exposureState = cam.getCameraInfo().getExposureState();
            minExposure = exposureState.getExposureCompensationRange().getLower();
            maxExposure = exposureState.getExposureCompensationRange().getUpper();
            exposureIndex = exposureState.getExposureCompensationIndex();
            zoomIndex = 0;
            // Flash starts off on every bind; the modes keep CameraController's order.
            flashModeIndex = 0;
            flashModes.clear();
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraFlashChanged("off");
            }
            if (cam.getCameraInfo().hasFlashUnit()) {
                flashModes.addAll(Arrays.asList("off", "on", "auto", "torch"));
            }
            if (cameraListener != null) {
                cameraListener.onCameraReady(surfaceProvider != null);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            error(R.string.close_other_camera_app);
        }
    }

    /**
     * Binds the given use cases, and a preview to the surface provider if there is one, in place
     * of whatever was bound.
     */
    private Camera bindUseCases(ProcessCameraProvider provider, UseCase... useCases) {
        List<UseCase> bound = new ArrayList<>(Arrays.asList(useCases));
        if (surfaceProvider != null) {
            Preview preview = new Preview.Builder().setResolutionSelector(resolutionSelector()).build();
            preview.setSurfaceProvider(surfaceProvider);
            bound.add(preview);
        }
        provider.unbindAll();
        Camera cam = provider.bindToLifecycle(lifecycleOwner,
                new CameraSelector.Builder().requireLensFacing(lensFacing).build(), bound.toArray(new UseCase[0]));
        camera = cam;
        return cam;
    }

    /**
     * The ratio of the settings: 0 is 4:3, anything else 16:9.
     */
    private int aspectRatio() {
        return sharedPrefHelper.getAspectRatio() == 0 ? AspectRatio.RATIO_4_3 : AspectRatio.RATIO_16_9;
    }

    private ResolutionSelector resolutionSelector() {
        return new ResolutionSelector.Builder()
                .setAspectRatioStrategy(new AspectRatioStrategy(aspectRatio(), AspectRatioStrategy.FALLBACK_RULE_AUTO))
                .build();
    }

    /**
     * Frames are not streamed while recording.
     */
    @Override
    public void analyze(ImageProxy image) {
        try {
            if (recording == null) {
                compressPreviewFrame(image);
            }
        } finally {
            image.close();
        }
    }

    /**
     * CameraController's rules: a 2:1 targetSize takes the thumbnail path, any other size a
     * centre square crop, or the canvas when show cam bounds is on. The result is rotated upright
     * (mirrored for the front camera) and sent as a JPEG.
     */
    private void compressPreviewFrame(ImageProxy image) {
        try {
            Bitmap b = image.toBitmap();
            int rotationDegrees = image.getImageInfo().getRotationDegrees();
            Matrix rotationMatrix = rotationMatrix(rotationDegrees);
            Bitmap rotatedBitmap;
            if (!Objects.equals(targetSize, SMALL_STREAM_SIZE) && !Objects.equals(targetSize, LARGE_STREAM_SIZE)) {
                if (useGlRendering) {
                    rotatedBitmap = renderOnCanvas(b, rotationMatrix, scratchBitmap, scratchCanvas);
                } else {
                    int x;
                    int y;
                    int cropSize;
                    if (b.getWidth() >= b.getHeight()) {
                        x = b.getWidth() / 2 - b.getHeight() / 2;
                        y = 0;
                        cropSize = b.getHeight();
                    } else {
                        x = 0;
                        y = b.getHeight() / 2 - b.getWidth() / 2;
                        cropSize = b.getWidth();
                    }
                    rotatedBitmap = Bitmap.createBitmap(b, x, y, cropSize, cropSize, rotationMatrix, true);
                }
            } else {
                // At 0 or 180 degrees the thumbnail is cut with sides swapped, so that after
                // rotation it is upright with the sides swapped (162x324 for a 324x162 target),
                // the shape CameraController sends in every rotation.
                int thumbWidth = targetSize.getFirst().intValue();
                int thumbHeight = targetSize.getSecond().intValue();
                if (rotationDegrees == 0 || rotationDegrees == 180) {
                    thumbWidth = targetSize.getSecond().intValue();
                    thumbHeight = targetSize.getFirst().intValue();
                }
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(b, thumbWidth, thumbHeight);
                rotatedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
                        rotationMatrix, true);
            }
            b.recycle();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, frameQuality, out);
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraStream(out.toByteArray());
            }
            // Allows the next autoFocusAndCapture.
            frameCaptured = true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            error(R.string.error_reopen_app);
        }
    }

    private Matrix rotationMatrix(int rotationDegrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationDegrees);
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            matrix.postScale(-1.0f, 1.0f);
        }
        return matrix;
    }

    /**
     * Rotates the bitmap, scales its long side to the canvas width minus 30 and centres it on
     * black. The result is a copy, so the reused canvas bitmap can be redrawn next time.
     */
    private Bitmap renderOnCanvas(Bitmap bitmap, Matrix rotationMatrix, Bitmap canvasBitmap, Canvas canvas) {
        Bitmap source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        int outWidth = canvasBitmap.getWidth() - 30;
        int outHeight;
        if (source.getWidth() > source.getHeight()) {
            outHeight = source.getHeight() * outWidth / source.getWidth();
        } else {
            outHeight = outWidth;
            outWidth = source.getWidth() * outHeight / source.getHeight();
        }
        Bitmap b = Bitmap.createScaledBitmap(source, outWidth, outHeight, false);
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(b, (canvasBitmap.getWidth() - b.getWidth()) * 0.5F,
                    (canvasBitmap.getHeight() - b.getHeight()) * 0.5F, null);
        }
        return canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Needs a frame delivered since the last capture. CameraX focuses and meters itself before
     * taking the picture.
     */
    @Override
    public void autoFocusAndCapture() {
        ImageCapture capture = imageCapture;
        if (frameCaptured && capture != null) {
            frameCaptured = false;
            capture.takePicture(CAMERA_EXECUTOR, new ImageCapture.OnImageCapturedCallback() {
                @Override
                public void onCaptureSuccess(ImageProxy image) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    int rotationDegrees = image.getImageInfo().getRotationDegrees();
                    image.close();
                    savePicture(bytes, rotationDegrees);
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    error(R.string.close_other_camera_app);
                }
            });
        }
    }

    /**
     * The full JPEG goes to DCIM. With hide thumbnail the listener still gets onPhotoTaken, with
     * an empty array as a completion signal.
     */
    private void savePicture(byte[] imageBytes, int rotationDegrees) {
        try {
            File file = CameraController.createOutputFile(context, listener, "IMG", ".jpeg");
            if (file != null) {
                FileOutputStream stream = new FileOutputStream(file, false);
                stream.write(imageBytes);
                stream.close();
                CameraController.scanFile(context, file);
                eventBus.post(new SurfaceConfig());
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onPhotoTaken(sharedPrefHelper.isNoThumbnail()
                            ? new byte[0] : downscaleJpeg(imageBytes, rotationDegrees));
                }
            } else {
                warning(R.string.cant_create_file);
            }
        } catch (NotEnoughSpaceException notEnough) {
            FirebaseCrashlytics.getInstance().recordException(notEnough);
            warning(R.string.error_not_enough_free_space);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            error(R.string.error_please_retry);
        }
    }

    /**
     * The photo for the listener: decoded down to targetSize, rotated and fitted inside the
     * shared 400x400 canvas on black, then encoded at quality 90.
     */
    private byte[] downscaleJpeg(byte[] bytes, int rotationDegrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = CameraController.calculateSampleSize(options, targetSize.getFirst().intValue(),
                targetSize.getSecond().intValue());
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        Bitmap blankBitmap = blankBitmapLazy.getValue();
        if (scaleCanvas == null) {
            scaleCanvas = new Canvas(blankBitmap);
        }
        Bitmap returnedBitMap = renderOnCanvas(decoded, rotationMatrix(rotationDegrees), blankBitmap, scaleCanvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        returnedBitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Needs RECORD_AUDIO. As CameraController hands its camera to the MediaRecorder, the frames
     * stop while recording: the video (and a phone preview) are bound in place of analysis and
     * capture.
     */
    @Override
    public void startRecording() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            error(R.string.error_audio_needed);
            return;
        }
        mainExecutor.execute(this::beginRecording);
    }

    /**
     * Starts only when no recording runs. The file may fill up to 80% of the usable space;
     * reaching that ends the recording as stopRecording does.
     */
    private void beginRecording() {
        ProcessCameraProvider provider = cameraProvider;
        if (recording == null && provider != null) {
            try {
                File file = CameraController.createOutputFile(context, listener, "VID", ".mp4");
                if (file == null) {
                    return;
                }
                videoFile = file;
                VideoCapture<Recorder> videoCapture = VideoCapture.withOutput(new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(Quality.HIGHEST))
                        .setAspectRatio(aspectRatio())
                        .build());
                videoCapture.setTargetRotation(orientation);
                bindUseCases(provider, videoCapture);
                FileOutputOptions options = new FileOutputOptions.Builder(file)
                        .setFileSizeLimit((long) (file.getUsableSpace() * 0.8))
                        .build();
                recording = videoCapture.getOutput().prepareRecording(context, options).withAudioEnabled()
                        .start(mainExecutor, event -> onRecordEvent(file, event));
            } catch (NotEnoughSpaceException notEnough) {
                FirebaseCrashlytics.getInstance().recordException(notEnough);
                warning(R.string.error_not_enough_free_space);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                warning(R.string.error_cant_record_video);
                CameraControl.DefaultImpls.startCamera$default(this, listener, null, orientation, 2, null);
            }
        }
    }

    /**
     * The finished file is scanned. A recording that ended by itself (size cap, lost camera) is
     * reported as stopped.
     */
    private void onRecordEvent(File file, VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Finalize) {
            CameraController.scanFile(context, file);
            if (recording != null && file.equals(videoFile)) {
                stopRecording();
            }
        }
    }

    /**
     * The empty onPhotoTaken marks the end of a recording, and the camera streams frames again.
     * onRecordingStopped always follows.
     */
    @Override
    public void stopRecording() {
        Recording current = recording;
        if (current != null) {
            recording = null;
            try {
                current.stop();
                CameraControl.CameraListener cameraListener = listener;
                if (cameraListener != null) {
                    cameraListener.onPhotoTaken(new byte[0]);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } finally {
                CameraControl.DefaultImpls.startCamera$default(this, listener, null, orientation, 2, null);
            }
        }
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onRecordingStopped();
        }
    }

    /**
     * One-shot capture after 3000 ms. Any earlier timer is cancelled first.
     */
    @Override
    public void startAutoFocusTimer() {
        cancelAutoFocusTimer();
        Timer timer = new Timer();
        autoFocusTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                autoFocusAndCapture();
            }
        }, autoFocusDelayMs);
    }

    @Override
    public void cancelAutoFocusTimer() {
        Timer timer = autoFocusTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void zoomIn() {
        zoomBy(1);
    }

    @Override
    public void zoomOut() {
        zoomBy(-1);
    }

    /**
     * Clamps to 0..ZOOM_STEPS. A camera whose maximum ratio is its minimum has no zoom.
     */
    private void zoomBy(int range) {
        Camera cam = camera;
        ZoomState state = cam != null ? cam.getCameraInfo().getZoomState().getValue() : null;
        if (state == null || state.getMaxZoomRatio() <= state.getMinZoomRatio()) {
            warning(R.string.zoom_not_supported);
            return;
        }
        int newIndex = Math.max(0, Math.min(ZOOM_STEPS, zoomIndex + range));
        float ratio = state.getMinZoomRatio()
                + (state.getMaxZoomRatio() - state.getMinZoomRatio()) * newIndex / ZOOM_STEPS;
        cam.getCameraControl().setZoomRatio(ratio);
        zoomIndex = newIndex;
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraZoomChanged(ratio);
        }
    }

    /**
     * Clamped to the camera's compensation range.
     */
    @Override
    public void exposureUp() {
        int max = Math.min(maxExposure, exposureIndex + 1);
        setExposure(max);
        exposureIndex = max;
    }

    @Override
    public void exposureDown() {
        int min = Math.max(minExposure, exposureIndex - 1);
        setExposure(min);
        exposureIndex = min;
    }

    private void setExposure(int index) {
        Camera cam = camera;
        if (cam != null) {
            cam.getCameraControl().setExposureCompensationIndex(index);
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraExposure(index);
            }
        }
    }

    @Override
    public void flashNext() {
        changeFlashMode(1);
    }

    @Override
    public void flashPrevious() {
        changeFlashMode(-1);
    }

    /**
     * Needs at least two modes. The index wraps both ways through off, on, auto, torch; torch is
     * the camera's torch, the others the capture flash mode.
     */
    private void changeFlashMode(int step) {
        if (flashModes.size() <= 1) {
            warning(R.string.flash_not_supported);
            return;
        }
        int next = flashModeIndex + step;
        int lastIndex = CollectionsKt.getLastIndex(flashModes);
        if (next < 0) {
            flashModeIndex = lastIndex;
        } else if (next > lastIndex) {
            flashModeIndex = 0;
        } else {
            flashModeIndex = next;
        }
        String mode = flashModes.get(flashModeIndex);
        Camera cam = camera;
        ImageCapture capture = imageCapture;
        if (cam != null && capture != null) {
            cam.getCameraControl().enableTorch(mode.equals("torch"));
            capture.setFlashMode(mode.equals("on") ? ImageCapture.FLASH_MODE_ON
                    : mode.equals("auto") ? ImageCapture.FLASH_MODE_AUTO : ImageCapture.FLASH_MODE_OFF);
            CameraControl.CameraListener cameraListener = listener;
            if (cameraListener != null) {
                cameraListener.onCameraFlashChanged(mode);
            }
        }
    }

    /**
     * Alternates between the back and front lens and binds again.
     */
    @Override
    public void switchCamera() {
        lensFacing = lensFacing == CameraSelector.LENS_FACING_BACK
                ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        CameraControl.DefaultImpls.startCamera$default(this, listener, null, orientation, 2, null);
    }

    @Override
    public boolean hasSurface() {
        return surfaceProvider != null;
    }

    /**
     * rotation is a Surface.ROTATION_ value; frames, photos and videos are turned to match it.
     */
    @Override
    public void setRotation(int rotation, boolean animate) {
        orientation = rotation;
        ImageAnalysis analysis = imageAnalysis;
        if (analysis != null) {
            analysis.setTargetRotation(rotation);
        }
        ImageCapture capture = imageCapture;
        if (capture != null) {
            capture.setTargetRotation(rotation);
        }
    }

    /**
     * A running recording is stopped (its file is still scanned) and the use cases unbound.
     * There is no texture to keep, so releaseTexture changes nothing.
     */
    @Override
    public void closeCamera(boolean releaseTexture) {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        Recording current = recording;
        recording = null;
        if (current != null) {
            current.stop();
        }
        cancelAutoFocusTimer();
        exposureIndex = 0;
        zoomIndex = 0;
        frameCaptured = false;
        camera = null;
        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) {
            mainExecutor.execute(provider::unbindAll);
        }
        Log.e(TAG, "Camera Released OK");
    }

    private void registerEventBus() {
        if (!eventBus.isRegistered(this)) {
            try {
                eventBus.register(this);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Subscribe
    public final void onCameraImplementationChanged(Marker event) {
        error(R.string.camera_implentation_changed);
    }

    @Subscribe
    public final void onNewAspectRatio(Counter event) {
        error(R.string.preview_changed_reconnect);
    }

    @Subscribe
    public final void onNewPreviewSetting(Binding event) {
        error(R.string.preview_changed_reconnect);
    }

    /**
     * A running recording is stopped first. The camera binds again only when the provider
     * actually changed, keeping the current targetSize.
     */
    @Subscribe
    public final void onNewSurface(CameraSurface event) {
        if (recording != null) {
            stopRecording();
        }
        if (!Objects.equals(event.getSurfaceProvider(), surfaceProvider)) {
            surfaceProvider = event.getSurfaceProvider();
            CameraControl.DefaultImpls.startCamera$default(this, listener, null, orientation, 2, null);
        }
    }

    private void error(int message) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraError(context.getString(message));
        }
    }

    private void warning(int message) {
        CameraControl.CameraListener cameraListener = listener;
        if (cameraListener != null) {
            cameraListener.onCameraWarning(context.getString(message));
        }
    }

    /**
     * Stream sizes by watch: getLargeSize for the round R720/R730/R732, getSquareSmall for other
     * round watches, getSmallSize for the R360, getRectangleSize for other rectangle watches and
     * getDefaultCamera for Wear OS.
     */
    public static final class Companion {
        private Companion() {
        }

        public final Pair<Integer, Integer> getDefaultCamera() {
            return SQUARE_LARGE;
        }

        public final Pair<Integer, Integer> getSquareSmall() {
            return SQUARE_SMALL;
        }

        public final Pair<Integer, Integer> getLargeSize() {
            return LARGE_STREAM_SIZE;
        }

        public final Pair<Integer, Integer> getSmallSize() {
            return SMALL_STREAM_SIZE;
        }

        public final Pair<Integer, Integer> getRectangleSize() {
            return LARGE_STREAM_SIZE;
        }
    }
}

/*
 * Runs CameraXController against a back camera described to Robolectric's CameraManager. A proxy
 * CameraListener logs each callback as "name argument" into calls and keeps byte-array arguments
 * in images. start builds one controller on first use, with a LifecycleOwner that is always
 * STARTED, and then starts it at a given size. Most tests call its controls directly or feed
 * analyze hand-made frames. The first test runs the whole path through WearOsCameraService,
 * PowerUpActivity and PhonePreviewActivity and checks the messages recorded by the message client
 * shadow. tearDown closes the camera and waits for ProcessCameraProvider to shut down, so each
 * test binds afresh.
 */
package com.bravara.samsungaccesories.service;

import static android.hardware.camera2.CameraCharacteristics.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.bravara.samsungaccesories.CameraControl;
import com.bravara.samsungaccesories.CameraXController;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Binding;
import com.bravara.samsungaccesories.events.Counter;
import com.bravara.samsungaccesories.events.Marker;
import com.bravara.samsungaccesories.ui.PhonePreviewActivity;
import com.bravara.samsungaccesories.ui.PowerUpActivity;
import com.bravara.wristcamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** CameraX binds to a back camera described to Robolectric's CameraManager, which sends no frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearOsLinkTest.ShadowMessageClient.class)
public class CameraXControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe lists, so callbacks and the polling in await can touch them without locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final List<byte[]> images = new CopyOnWriteArrayList<>();
    private final CameraControl.CameraListener listener = (CameraControl.CameraListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{CameraControl.CameraListener.class}, (proxy, method, args) -> {
                // A byte-array first argument is a frame or a photo. It is kept whole in images
                // and logged by method name alone.
                if (args != null && args[0] instanceof byte[]) {
                    images.add((byte[]) args[0]);
                }
                // Other calls log the first argument after a space, for example
                // onCameraZoomChanged 1.3. Calls without arguments log the bare name.
                calls.add(method.getName() + (args == null || args[0] instanceof byte[] ? "" : " " + args[0]));
                return null;
            });
    private final LifecycleOwner owner = new LifecycleOwner() {
        private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            // The state is set to STARTED on every read, so the use cases can bind as soon as the
            // controller asks for the lifecycle.
            lifecycle.setCurrentState(Lifecycle.State.STARTED);
            return lifecycle;
        }
    };
    private CameraXController camera;

    @After
    public void tearDown() throws Exception {
        if (camera != null) {
            camera.closeCamera(true);
        }
        // shutdown returns a future; waiting for it means the next test never binds to a provider
        // that is still shutting down.
        await(ProcessCameraProvider.shutdown()::isDone);
    }

    private void grant(String... permissions) {
        // The camera and storage permissions are always granted, and extras such as RECORD_AUDIO
        // are added on top.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(permissions);
    }

    /** A LIMITED back camera with flash, zoom up to 4x and exposure -2..2. */
    private void addBackCamera() {
        // The camera needs both the feature and a registered device. The permissions test sets up
        // neither, and that is how it gets the no-camera error.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(SENSOR_INFO_TIMESTAMP_SOURCE, SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        shadow.set(SENSOR_ORIENTATION, 90);
        shadow.set(FLASH_INFO_AVAILABLE, true);
        // This range and the 4x zoom maximum are the bounds at which the range test expects the
        // controls to stop.
        shadow.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-2, 2));
        shadow.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1440));
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // 33 is the HAL's BLOB, which the map reports as ImageFormat.JPEG.
        for (int format : new int[]{ImageFormat.PRIVATE, ImageFormat.YUV_420_888, 33}) {
            // Each of the three formats gets the same four sizes, which include both 4:3 and 16:9
            // outputs.
            for (Size size : new Size[]{new Size(1920, 1440), new Size(1920, 1080), new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        // Registered under id "0" on the shadow CameraManager.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    private String said(String call, int message) {
        // Builds the expected log entry for a callback whose argument is a string resource, such
        // as onCameraError followed by the message.
        return call + " " + app.getString(message);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so work posted
        // there can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start(Pair<Integer, Integer> size) {
        // One controller is kept for the whole test, so later starts reuse the same instance and
        // its settings.
        if (camera == null) {
            camera = new CameraXController(app, owner, EventBus.getDefault());
        }
        camera.startCamera(listener, size, 0);
    }

    @Test
    public void watchSessionRunsOnCameraXAndThePhonePreview() throws Exception {
        // Messages that the shadow MessageClient recorded as "node action data". The list is
        // static and shared between tests, so it is cleared first.
        List<String> sent = WearOsLinkTest.ShadowMessageClient.sent;
        sent.clear();
        grant();
        addBackCamera();
        ShadowSettings.setCanDrawOverlays(true);
        var service = Robolectric.buildService(WearOsCameraService.class).create();
        // start_phone_app with activeNodeId n1 opens PowerUpActivity, and setting that activity up
        // starts the camera.
        service.get().onStartCommand(new Intent("start_phone_app").putExtra("activeNodeId", "n1"), 0, 1);
        Robolectric.buildActivity(PowerUpActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> sent.contains("n1 preview_off"));
        // Each control arrives as its own intent. Only a back camera exists, so switch_camera
        // produces a warning.
        for (String action : new String[]{"zoom_up", "flash_up", "exposure_up", "switch_camera", "show_phone_preview"}) {
            service.get().onStartCommand(new Intent(action), 0, 1);
        }
        // Ten messages in all: the start-up trio (flash_info OFF, camera_ready false,
        // preview_off), then zoom 1.3, flash ON and exposure 1, then the one-camera warning, then
        // the trio once more.
        await(() -> sent.size() == 10);
        assertEquals(asList("n1 flash_info OFF", "n1 camera_ready false", "n1 preview_off", "n1 zoom_info 1.3",
                "n1 flash_info ON", "n1 exposure_info 1", said("n1 warning_error", R.string.phone_only_has_one_camera),
                "n1 flash_info OFF", "n1 camera_ready false", "n1 preview_off"), sent);
        sent.clear();
        // The preview screen hands its PreviewView to the camera, which binds a Preview to it.
        var preview = Robolectric.buildActivity(PhonePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> sent.contains("n1 preview_on"));
        // Asked again while the preview is bound, the service answers preview_on a second time,
        // which gives the fourth message.
        service.get().onStartCommand(new Intent("show_phone_preview"), 0, 1);
        assertEquals(asList("n1 flash_info OFF", "n1 camera_ready false", "n1 preview_on", "n1 preview_on"), sent);
        // Leaving the screen takes the preview away; the service's end closes the screen.
        preview.pause().stop();
        await(() -> sent.contains("n1 preview_off"));
        // Disconnecting and destroying the service must finish the open preview screen.
        service.get().onStartCommand(new Intent("disconnect_from_wear"), 0, 1);
        service.destroy();
        assertTrue(preview.get().isFinishing());
        preview.destroy();
    }

    @Test
    public void zoomExposureAndFlashStayInRangeAndRecordingReplacesTheFramesUntilItStops() throws Exception {
        // RECORD_AUDIO is granted because recording needs it; the permissions test shows the error
        // when it is missing.
        grant(Manifest.permission.RECORD_AUDIO);
        addBackCamera();
        start(null);
        await(() -> calls.contains("onCameraReady false"));
        calls.clear();
        // zoomOut at the lowest zoom still reports 1.0. The first zoomIn reports 1.3, and the
        // eleventh (calls index 11) is capped at the 4x maximum.
        camera.zoomOut();
        for (int i = 0; i < 11; i++) {
            camera.zoomIn();
        }
        assertEquals(asList("onCameraZoomChanged 1.0", "onCameraZoomChanged 1.3", "onCameraZoomChanged 4.0"), asList(calls.get(0), calls.get(1), calls.get(11)));
        calls.clear();
        // Exposure rises to the range top of 2, stays there on the third step, then drops back to
        // 1. flashPrevious goes to torch, and flashNext then goes to off and on.
        camera.exposureUp();
        camera.exposureUp();
        camera.exposureUp();
        camera.exposureDown();
        camera.flashPrevious();
        camera.flashNext();
        camera.flashNext();
        assertEquals(asList("onCameraExposure 1", "onCameraExposure 2", "onCameraExposure 2", "onCameraExposure 1",
                "onCameraFlashChanged torch", "onCameraFlashChanged off", "onCameraFlashChanged on"), calls);
        // Recording binds the video (the H.264 encoder the Recorder looks for takes a Surface) in place of the frames.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setColorFormats(new int[]{0x7F000789}).build()).build());
        calls.clear();
        camera.startRecording();
        // Idling lets the recording binding run before a frame arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // This frame arrives while recording is on, and the expected calls contain no stream for
        // it.
        camera.analyze(frame(640, 480, 0));
        camera.stopRecording();
        await(() -> calls.contains("onCameraReady false"));
        // Stopping reports onPhotoTaken with an empty array, then onRecordingStopped, flash off
        // and a fresh ready.
        assertEquals(asList("onPhotoTaken", "onRecordingStopped", "onCameraFlashChanged off", "onCameraReady false"), calls);
        assertEquals(0, images.get(0).length);
        await(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        // The video is named VID_ plus the date, time and a number, lies in DCIM/Wrist Camera, and
        // is announced by a broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getData().getPath().matches(".*/DCIM/Wrist Camera/VID_\\d{8}_\\d{6}_\\d+\\.mp4"));
    }

    @Test
    public void missingPermissionsCameraOrFeaturesAndSettingChangesAnswerAsCameraControllerDoes() throws Exception {
        // With no permissions granted, the controller asks for them and reports the permission
        // error.
        start(null);
        assertEquals(asList("permissionNeeded", said("onCameraError", R.string.error_permission_needed)), calls);
        calls.clear();
        grant();
        // With permissions but no registered camera the result is the no-camera error. The zoom,
        // flash and recording calls that follow then warn or fail one by one.
        start(null);
        await(() -> !calls.isEmpty());
        camera.zoomIn();
        camera.flashNext();
        camera.startRecording();
        // Binding and Counter on the bus each report that the preview changed, and Marker reports
        // a change of camera implementation.
        for (Object event : new Object[]{new Binding(), new Counter(1), new Marker()}) {
            EventBus.getDefault().post(event);
        }
        assertEquals(asList(said("onCameraError", R.string.phone_has_no_camera), said("onCameraWarning", R.string.zoom_not_supported),
                said("onCameraWarning", R.string.flash_not_supported), said("onCameraError", R.string.error_audio_needed),
                said("onCameraError", R.string.preview_changed_reconnect), said("onCameraError", R.string.preview_changed_reconnect),
                said("onCameraError", R.string.camera_implentation_changed)), calls);
    }

    /** An analysis frame as CameraX hands it over, with the rotation that turns it upright. */
    private static ImageProxy frame(int width, int height, int rotationDegrees) {
        // Only getRotationDegrees is answered; every other ImageInfo method returns null.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(ImageInfo.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (proxy, method, args) -> method.getName().equals("getRotationDegrees") ? rotationDegrees : null);
        // toBitmap returns a blank bitmap of the given size and getImageInfo returns the proxy
        // above; everything else returns null.
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (proxy, method, args) -> method.getName().equals("toBitmap") ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        : method.getName().equals("getImageInfo") ? info : null);
    }

    private static List<Integer> size(byte[] jpeg) {
        // Decodes a streamed JPEG and returns its width and height.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return asList(bitmap.getWidth(), bitmap.getHeight());
    }

    private List<Integer> streamedSize(ImageProxy image) {
        // Calls start(null) first, then reads the last image the listener received from analyze.
        start(null);
        camera.analyze(image);
        return size(images.get(images.size() - 1));
    }

    @Test
    public void framesAreCroppedFittedOrThumbnailedByTargetSizeAndTurnedUpright() {
        grant();
        // With the default target, a 640x480 frame at 90 degrees is cropped to a 480x480 square.
        // With camera bounds shown, the same frame comes out at 270x270.
        start(CameraXController.Companion.getDefaultCamera());
        assertEquals(asList(480, 480), streamedSize(frame(640, 480, 90)));
        new SharedPrefHelper(app).setShowCamBounds(true);
        assertEquals(asList(270, 270), streamedSize(frame(640, 480, 90)));
        // 2:1 targets come out with the sides swapped, as CameraController's frames do.
        start(CameraXController.Companion.getSmallSize());
        // The small target gives 108x216 from an unrotated frame, and the large target gives
        // 162x324 from a frame at 90 degrees.
        assertEquals(asList(108, 216), streamedSize(frame(640, 480, 0)));
        start(CameraXController.Companion.getLargeSize());
        assertEquals(asList(162, 324), streamedSize(frame(640, 480, 90)));
    }

    @Test
    public void photoIsSavedToTheDcimFolderAndScannedWithAThumbnailOrAnEmptyResult() throws Exception {
        grant();
        start(CameraXController.Companion.getSquareSmall());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 640x480 JPEG, so the saved file can be compared byte for byte with the input.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // What the ImageCapture callback does with the captured JPEG.
        var save = CameraXController.class.getDeclaredMethod("savePicture", byte[].class, int.class);
        // savePicture is private, hence the reflection; the test passes 90 as its int argument.
        save.setAccessible(true);
        save.invoke(camera, jpeg.toByteArray(), 90);
        // For the square small target, the thumbnail sent to the listener is 400x400.
        assertEquals(asList(400, 400), size(images.get(0)));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Wrist Camera").listFiles();
        // The file is named IMG_ plus the date, time and a number, and it holds exactly the input
        // bytes.
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}_\\d+\\.jpeg"));
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        // The first broadcast asks the media scanner to scan that saved file.
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE " + saved[0], scan.getAction() + " " + scan.getData().getPath());
        new SharedPrefHelper(app).setNoThumbnail(true);
        // With thumbnails turned off, the listener still gets a byte-array result, but it is
        // empty.
        save.invoke(camera, jpeg.toByteArray(), 90);
        assertEquals(0, images.get(1).length);
    }
}

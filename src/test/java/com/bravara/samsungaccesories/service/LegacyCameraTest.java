/*
 * Runs AccessoryService with the "use old camera" setting on, so its cameraContainer is the legacy
 * CameraController driving Robolectric's shadow android.hardware.Camera. setUp registers a back
 * camera with fixed size lists, creates the service, waits for its Lifecycle event and connects a
 * peer. Tests then send watch commands on channel 105 or call the controller directly, and feed
 * preview frames with frame. They read JSON replies on 105 and JPEG frames on 104. Two shadows,
 * enabled per test with @Config, make Camera.open or MediaRecorder.prepare throw on demand.
 * Reflection reads the controller's open camera, its cameraLock semaphore and its recorder.
 */
package com.bravara.samsungaccesories.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.bravara.samsungaccesories.AppTestRunner;
import com.bravara.samsungaccesories.CameraController;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.ui.MainActivity;
import com.bravara.samsungaccesories.ui.OldPhonePreviewActivity;
import com.bravara.samsungaccesories.ui.PowerUpActivity;
import com.bravara.wristcamera.R;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** "Use old camera" on: AccessoryService drives the legacy CameraController under Robolectric's shadow camera. */
@RunWith(AppTestRunner.class)
public class LegacyCameraTest {
    /**
     * The target size that most tests use; its streamed frames come out with the sides swapped, as
     * 108x216.
     */
    private static final Pair<Integer, Integer> THUMB = TuplesKt.to(216, 108);
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefHelper prefs = new SharedPrefHelper(app);
    /**
     * The DCIM folder into which the controller saves photos and videos.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Wrist Camera");
    private Camera.Parameters back;
    private ServiceController<AccessoryService> controller;
    private AccessoryService service;
    private CameraController camera;
    private SAPeerAgent watch;

    /** Once busy, Camera.open throws as it does while another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static because the shadowed open is static; a test sets it to make open fail as if the
         * camera were held.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /** While failing, prepare throws as it does for a profile or size the device lacks. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Turned on and off around a single command, so that only that command's prepare fails.
         */
        static boolean failing;

        @Implementation
        @Override
        protected void prepare() {
            if (failing) {
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }
    }

    /** The shadow camera keeps these parameters for the id, so the controller opens it with them. */
    private static Camera.Parameters addCamera(int id, int facing) {
        // Registers the facing for the id, then sets the preview, picture and video size lists on
        // the parameters the shadow keeps for that camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera.Parameters params = Camera.open(id).getParameters();
        // Each list holds one 4:3 size followed by one 16:9 size, so the chosen ratio decides
        // which one is taken.
        params.set("preview-size-values", "640x480,640x360");
        params.set("picture-size-values", "1600x1200,1600x900");
        params.set("video-size-values", "640x480,640x360");
        return params;
    }

    private boolean configAnswered;

    @Subscribe
    public void onConfigAnswered(com.bravara.samsungaccesories.events.Lifecycle event) {
        configAnswered = true;
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Cleared so that cameras added by an earlier test do not carry over.
        ShadowCamera.clearCameraInfo();
        back = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Set before the service is created, because cameraContainer is read and cast to
        // CameraController right after create.
        prefs.setUseOldCamera(true);
        EventBus.getDefault().removeAllStickyEvents();
        controller = Robolectric.buildService(AccessoryService.class).create();
        service = controller.get();
        camera = (CameraController) service.cameraContainer;
        // Its remote config fetch fails here: let it answer in this test, not in the next one.
        EventBus.getDefault().register(this);
        // Up to 400 rounds of 50 ms, about 20 s.
        for (int i = 0; i < 400 && !configAnswered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        watch = new SAPeerAgent(new SAPeerAccessory("SM-R750"));
        watch.requestServiceConnection(service);
    }

    @After
    public void tearDown() {
        // Releases the camera before the shadow camera list is cleared.
        camera.closeCamera(true);
        ShadowCamera.clearCameraInfo();
        if (EventBus.getDefault().isRegistered(service)) {
            controller.destroy();
        }
    }

    /** Starts the camera as the service does on Analyzer, and delivers a frame. */
    private Camera start(Pair<Integer, Integer> size) throws InterruptedException {
        // The service itself is the listener, so results go out to the watch as they would in a
        // real session.
        camera.startCamera(service, size, 0);
        return frame();
    }

    private Camera open() {
        // The controller's private camera field, which is null until a camera is open.
        return ReflectionHelpers.getField(camera, "camera");
    }

    private int permits() {
        // The permits left on the controller's cameraLock; the video test expects 1 when the
        // camera is idle.
        return ((Semaphore) ReflectionHelpers.getField(camera, "cameraLock")).availablePermits();
    }

    private ShadowMediaRecorder recorder() {
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mediaRecorder"));
    }

    /** An NV21 frame of the preview size from the open camera, past the 1 s readiness delay. */
    private Camera frame() throws InterruptedException {
        Thread.sleep(1000);
        Camera open = open();
        Camera.Size size = open.getParameters().getPreviewSize();
        // NV21 takes width*height*3/2 bytes, for example 640*360*3/2 = 345600 for the 16:9
        // preview.
        shadowOf(open).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        return open;
    }

    /** The replies on channel 105 as "action:data". */
    private List<String> replies() throws Exception {
        List<String> replies = new ArrayList<>();
        for (String json : watch.received(105)) {
            JSONObject reply = new JSONObject(json);
            replies.add(reply.getString("action") + ":" + reply.getString("data"));
        }
        return replies;
    }

    /** Sends the watch's commands; returns the last reply. */
    private String send(String... commands) throws Exception {
        for (String command : commands) {
            watch.send(105, command);
        }
        List<String> replies = replies();
        // The last reply of the whole session, not only of these commands; with no commands it is
        // simply the latest reply so far.
        return replies.get(replies.size() - 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A JPEG in base64, as width x height. */
    private String jpeg(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        // The first two bytes must be the JPEG start marker 0xFFD8 before the image is decoded.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** The n-th frame the watch got on channel 104. */
    private String streamed(int n) throws Exception {
        // Frames are counted from the start of the connection, so n is the running total.
        await(() -> watch.received(104).size() >= n);
        return jpeg(watch.received(104).get(n - 1));
    }

    /** A file of the folder with this prefix exists and went to the media scanner. */
    private boolean scanned(String prefix) {
        // Checks each broadcast's data path: it must lie in the folder, start with the prefix and
        // name a file that still exists.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getData).anyMatch(uri -> uri != null
                && uri.getPath().startsWith(new File(folder, prefix).getPath()) && new File(uri.getPath()).exists());
    }

    @Test
    public void startCameraOpensItWithSizesByTheSavedRatioAndStreamsJpegFrames() throws Exception {
        // The overlay permission lets startCamera open PowerUpActivity, and creating that activity
        // starts the camera.
        ShadowSettings.setCanDrawOverlays(true);
        watch.send(105, "startCamera");
        Robolectric.buildActivity(PowerUpActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // Waits until a camera is open and previewing before sending a frame.
        await(() -> open() != null && shadowOf(open()).isPreviewing());
        frame();
        // 16:9, the default ratio; in legacy mode the first wide preview size.
        assertEquals("640x360", back.getPreviewSize().width + "x" + back.getPreviewSize().height);
        // The picture takes the 16:9 size, 1600x900.
        assertEquals(1600 * 900, back.getPictureSize().width * back.getPictureSize().height);
        streamed(1);
        // The service sends cameraready:fullfeature once the camera is ready.
        assertTrue(replies().contains("cameraready:fullfeature"));
    }

    @Test
    public void withoutASurfaceThePreviewIsTheLastOfTheRatioAndA43PictureTheFirstListed() throws Exception {
        // The preference is turned off and a CameraController is built by hand, so it runs without
        // a surface. Ratio 0 gives the 4:3 sizes asserted below.
        prefs.setUseOldCamera(false);
        prefs.setAspectRatio(0);
        // Without sizes of its own, video takes the preview sizes.
        back.remove("video-size-values");
        // The controller from setUp is closed before a new one replaces it.
        camera.closeCamera(true);
        camera = new CameraController(app, service, EventBus.getDefault());
        start(THUMB);
        assertEquals(640 * 480, back.getPreviewSize().width * back.getPreviewSize().height);
        assertEquals(1600 * 1200, back.getPictureSize().width * back.getPictureSize().height);
        Camera.Size video = ReflectionHelpers.getField(camera, "videoSize");
        // Video falls back to the 4:3 preview size, 640x480.
        assertEquals(640 * 480, video.width * video.height);
    }

    @Test
    public void framesAreCroppedSquareThumbnailedAtTheWatchSizesOrFittedOnACanvas() throws Exception {
        // Robolectric's YuvImage encodes nothing, and its decoder makes that a 100x100 frame: the crop keeps it square.
        start(TuplesKt.to(180, 180));
        // Frame counts run across the whole test: 1, 2, then 3.
        assertEquals("100x100", streamed(1));
        // The back camera's frame turns a quarter at rotation 0.
        start(THUMB);
        assertEquals("108x216", streamed(2));
        // With camera bounds on, a fresh controller fits the frame onto a 180x180 canvas instead
        // of cropping it.
        prefs.setShowCamBounds(true);
        camera.closeCamera(true);
        camera = new CameraController(app, service, EventBus.getDefault());
        start(TuplesKt.to(180, 180));
        assertEquals("180x180", streamed(3));
    }

    @Test
    public void takePictureFocusesSavesScansAndSendsAThumbnailUnlessHidden() throws Exception {
        String saved = "photoresult:" + app.getString(R.string.saved_to_phone);
        Camera open = start(THUMB);
        watch.send(105, "takePicture");
        // Capture follows the autofocus callback, which the test invokes by hand with success.
        shadowOf(open).invokeAutoFocusCallback(true, open);
        // Eight replies after the photo: index 5 is photoresultimage with a 400x400 thumbnail and
        // index 6 is the saved message.
        await(() -> scanned("IMG_") && watch.received(105).size() == 8);
        assertEquals(saved, replies().get(6));
        assertEquals("400x400", jpeg(replies().get(5).substring("photoresultimage:".length())));
        prefs.setNoThumbnail(true);
        frame();
        watch.send(105, "takePicture");
        shadowOf(open).invokeAutoFocusCallback(true, open);
        // With thumbnails hidden, two more replies arrive; the first of them, at index 8, is the
        // saved message, with no image before it.
        await(() -> watch.received(105).size() == 10);
        assertEquals(saved, replies().get(8));
    }

    @Test
    public void startTimerCapturesAfterThreeSecondsAndStopTimerCancels() throws Exception {
        Camera open = start(THUMB);
        // stopTimer right after startTimer must cancel the capture, so no autofocus is requested
        // even after 3.3 s.
        send("startTimer", "stopTimer");
        Thread.sleep(3300);
        assertFalse(shadowOf(open).hasRequestedAutoFocus());
        watch.send(105, "startTimer");
        // The timer must not fire before 2.5 s, yet it must fire within the await's 5 s after
        // that.
        Thread.sleep(2500);
        assertFalse(shadowOf(open).hasRequestedAutoFocus());
        await(() -> shadowOf(open).hasRequestedAutoFocus());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void videoRecordsIntoTheFolderAndStopReopensTheCameraWhileStopCameraReleasesBoth() throws Exception {
        // A QUALITY_HIGH profile registered for camera 0 for the recorder to use.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 2000000, 30, 1280, 720, 3, 96000, 44100, 1));
        Camera open = start(THUMB);
        watch.send(105, "startVideoRecording");
        ShadowMediaRecorder recorder = recorder();
        // Recording runs at the 640x360 video size and writes into the DCIM folder.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals("640x360", recorder.getVideoWidth() + "x" + recorder.getVideoHeight());
        assertEquals(folder, new File(recorder.getOutputPath()).getParentFile());
        watch.send(105, "stopVideoRecording");
        // stopVideoRecording releases the recorder and the camera, sends stopRecording with empty
        // data, and leads to a scanned VID_ file.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(replies().contains("stopRecording:"));
        assertTrue(shadowOf(open).isReleased());
        await(() -> scanned("VID_"));

        // frame returns the camera that was reopened after the stop.
        open = frame();
        // The stop held the permit through the reopen: one is left, not two.
        assertEquals(1, permits());
        watch.send(105, "startVideoRecording");
        recorder = recorder();
        // stopCamera during recording releases both the recorder and the camera, and unregisters
        // the controller from the bus.
        watch.send(105, "stopCamera");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(shadowOf(open).isReleased());
        assertFalse(EventBus.getDefault().isRegistered(camera));

        // A failed prepare, then a file that cannot be made, leave no recorder and the camera previewing.
        start(THUMB);
        // The flag is on for this one command only, so its prepare throws.
        FailingRecorder.failing = true;
        watch.send(105, "startVideoRecording");
        FailingRecorder.failing = false;
        // The failed prepare leaves no recorder behind.
        assertNull(ReflectionHelpers.getField(camera, "mediaRecorder"));
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // The folder is replaced by a plain file with the same name, so no video file can be
        // created inside it.
        assertTrue(folder.delete() && folder.createNewFile());
        watch.send(105, "startVideoRecording");
        assertTrue(shadowOf(frame()).isPreviewing());
        // After both failures the camera is previewing and one permit is left, the same as when
        // idle.
        assertEquals(1, permits());
    }

    @Test
    public void zoomExposureFlashAndSwitchReportBackWithinTheirLimits() throws Exception {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Back camera limits: 25 zoom ratios, exposure from -1 to 1, and four flash modes.
        back.set("zoom-supported", "true");
        back.set("zoom-ratios", "100,110,120,130,140,150,160,170,180,190,200,210,220,230,240,250,260,270,280,290,300,310,320,330,340");
        back.set("min-exposure-compensation", "-1");
        back.set("max-exposure-compensation", "1");
        back.set("flash-mode-values", "torch,auto,on,off");
        start(THUMB);
        // 25 ratios: a tenth of them, 2, a step.
        assertEquals("zoom:1.2x", send("zoomUp"));
        assertEquals("zoom:1.0x", send("zoomDown", "zoomDown"));
        assertEquals("zoom:3.4x", send(Collections.nCopies(13, "zoomUp").toArray(new String[0])));
        // Exposure stops at the set limits of 1 and -1.
        assertEquals("exposure:1", send("exposureUp", "exposureUp"));
        assertEquals("exposure:-1", send("exposureDown", "exposureDown", "exposureDown"));
        // From the starting mode, flashDown gives TORCH, and each flashUp after it gives OFF and
        // then ON.
        assertEquals("flash:TORCH", send("flashDown"));
        assertEquals("flash:OFF", send("flashUp"));
        assertEquals("flash:ON", send("flashUp"));
        // Swapping opens camera 1, the front one, and the reply reports its flash as OFF.
        assertEquals("flash:OFF", send("swapCamera"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void phoneRotationSetsThePictureRotationByCamera() throws Exception {
        Camera.Parameters front = addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        start(THUMB);
        int[] hints = new int[4];
        // The array is indexed by the service's rotation index, so the four orientations must land
        // on four different indices. The back camera's rotations read [90, 0, 270, 180] in index
        // order.
        for (int degrees : new int[]{0, 100, 180, 270}) {
            service.getPhoneOrientationListener().onOrientationChanged(degrees);
            hints[service.getCurrentRotationIndex()] = shadowOf(back).getRotation();
        }
        assertEquals("[90, 0, 270, 180]", Arrays.toString(hints));
        // After swapping to the front camera, orientations 0 and 270 set its rotation to 270 and
        // 0.
        watch.send(105, "swapCamera");
        frame();
        service.getPhoneOrientationListener().onOrientationChanged(0);
        assertEquals(270, shadowOf(front).getRotation());
        service.getPhoneOrientationListener().onOrientationChanged(270);
        assertEquals(0, shadowOf(front).getRotation());
    }

    @Test
    public void aNewSurfaceRestartsTheCameraOnItAndTheScreenClosesWithTheService() throws Exception {
        Camera offscreen = start(THUMB);
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay permission, previewOnPhone starts OldPhonePreviewActivity.
        watch.send(105, "previewOnPhone");
        OldPhonePreviewActivity screen = Robolectric.buildActivity(OldPhonePreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The screen's only content is a SurfaceView, and the test calls its fake holder's
        // callbacks by hand to create the surface.
        SurfaceView view = (SurfaceView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(holder));
        Camera onSurface = frame();
        // The offscreen camera is released and a new one previews on the holder.
        assertTrue(shadowOf(offscreen).isReleased());
        assertEquals(holder, shadowOf(onSurface).getPreviewDisplay());
        assertEquals("phonepreview:true", send());
        // Destroying the surface leaves the controller without one.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        assertFalse(service.cameraContainer.hasSurface());
        // Destroying the service must finish the screen.
        controller.destroy();
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraErrorsReachTheWatch() throws Exception {
        // With the camera busy, open throws and the watch hears close_other_camera_app.
        BusyCamera.busy = true;
        camera.startCamera(service, THUMB, 0);
        assertEquals("error:" + app.getString(R.string.close_other_camera_app), send());
        // Next comes no camera feature, then a denied camera permission, each with its own error.
        // The last case also opens MainActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        camera.startCamera(service, THUMB, 0);
        assertEquals("error:" + app.getString(R.string.phone_has_no_camera), send());
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        camera.startCamera(service, THUMB, 0);
        assertEquals("error:" + app.getString(R.string.error_permission_needed), send());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sampleSizeIsTheLargestPowerOfTwoKeepingBothSidesAtOrAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1920;
        options.outHeight = 1080;
        // For 1920x1080 toward 216x108, a sample size of 8 gives 240x135, both at or above the
        // request. A size of 16 would give 120x67, with both sides below it. Equal sizes give 1.
        assertEquals(8, CameraController.calculateSampleSize(options, 216, 108));
        assertEquals(1, CameraController.calculateSampleSize(options, 1920, 1080));
    }
}

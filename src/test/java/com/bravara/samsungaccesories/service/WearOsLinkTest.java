/*
 * Robolectric tests that drive the phone-side camera service the way a watch would, with the
 * Wearable message client and the CameraX controller replaced by recording shadows. Outgoing watch
 * messages land in the static ShadowMessageClient.sent list as "node path data" strings. Camera
 * commands land in cameraCalls through a proxy swapped into the service's cameraControl field.
 * EventBus events the test subscribes to land in events. setUp clears the static lists and builds
 * a created (not yet started) service, and each test then feeds it intents through send() or
 * through a real MyWearableListenerService. Timing checks advance the main looper's clock, which
 * the instrumented service package also reads.
 */
package com.bravara.samsungaccesories.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bravara.samsungaccesories.CameraControl;
import com.bravara.samsungaccesories.CameraXController;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Analyzer;
import com.bravara.samsungaccesories.events.FlagPair;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Torch;
import com.bravara.samsungaccesories.ui.PhonePreviewActivity;
import com.bravara.samsungaccesories.ui.PowerUpActivity;
import com.bravara.wristcamera.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The service package is instrumented so its System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WearOsLinkTest.ShadowMessageClient.class, WearOsLinkTest.ShadowCameraX.class}, instrumentedPackages = "com.bravara.samsungaccesories.service")
public class WearOsLinkTest {
    /** Wearable.getMessageClient's client, its Play services transport replaced by a record. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfi", isInAndroidSdk = false)
    public static class ShadowMessageClient {
        /**
         * Static because Robolectric creates the shadow instances itself; the test reaches the
         * list through its own sent field, and setUp clears it since it outlives each test.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();

        /**
         * Each send is recorded as the node, the path and the payload decoded as UTF-8, separated
         * by spaces, so a photo reply reads "n1 photo_taken jpeg"; null data leaves just "node
         * path".
         */
        @Implementation
        protected Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            sent.add(nodeId + " " + path + (data == null ? "" : " " + new String(data, UTF_8)));
            // An already completed task lets any listener the service attaches run as a success
            // straight away.
            return Tasks.forResult(0);
        }
    }

    /** The service's CameraX camera only records its start (CameraXControllerTest runs it). */
    @Implements(value = CameraXController.class, isInAndroidSdk = false)
    public static class ShadowCameraX {
        /**
         * Holds the listener of every startCamera call; the power-up test expects exactly one
         * entry, the service itself.
         */
        static final List<Object> started = new CopyOnWriteArrayList<>();

        /**
         * Replaces startCamera so no camera is opened; only the listener is kept.
         */
        @Implementation
        protected void startCamera(CameraControl.CameraListener listener, Pair<Integer, Integer> size, int orientation) {
            started.add(listener);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Filled by the proxy from useRecordingCamera as the method name plus Arrays.toString of its
    // arguments, for example "closeCamera[true]", or the bare name when there are no arguments.
    private final List<String> cameraCalls = new CopyOnWriteArrayList<>();
    // Filled by the two onEvent subscribers below, as "FlagPair true" or "FlagPair false" and
    // "Torch".
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<String> sent = ShadowMessageClient.sent;
    // What the proxy answers for every boolean-returning CameraControl method; the preview test
    // sets it to true to take the branch that reports preview_on instead of opening a screen.
    private boolean hasSurface;
    private ServiceController<WearOsCameraService> controller;
    private WearOsCameraService service;

    @Subscribe
    public void onEvent(FlagPair event) {
        events.add("FlagPair " + event.getEnabled());
    }

    @Subscribe
    public void onEvent(Torch event) {
        events.add("Torch");
    }

    // The shared static lists are cleared first because they survive from earlier tests. Old
    // sticky events are removed so a sticky Preview from a destroyed service cannot reach this
    // test's screens.
    @Before
    public void setUp() {
        sent.clear();
        ShadowCameraX.started.clear();
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        // Only create() runs here; start commands come later, from send.
        controller = Robolectric.buildService(WearOsCameraService.class).create();
        service = controller.get();
    }

    // The service is destroyed only while it is still registered on the default bus, so a test
    // that already destroyed it is not torn down twice through this check.
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (EventBus.getDefault().isRegistered(service)) {
            controller.destroy();
        }
    }

    // Calls onStartCommand directly with flags 0 and start id 1, skipping the system's start path.
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    // Builds the same kind of intent the listener produces, an action plus the activeNodeId extra,
    // always for node "n1".
    private static Intent command(String action) {
        return new Intent(action).putExtra("activeNodeId", "n1");
    }

    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // A message with request id 0 and no data, enough for the listener to read the sender and the
    // path.
    private static MessageEvent message(String node, String path) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return null; }
            public String getSourceNodeId() { return node; }
        };
    }

    /** start_phone_app with permissions opens the power-up screen; a recording camera is put in place. */
    private Intent startSession(Intent start) throws Exception {
        grantPermissions();
        // Without the overlay permission, start_phone_app answers with a fatal error instead, as
        // startPhoneAppTellsTheWatchWhatPermissionIsMissing shows.
        ShadowSettings.setCanDrawOverlays(true);
        send(start);
        Intent powerUp = shadowOf(app).getNextStartedActivity();
        assertEquals(PowerUpActivity.class.getName(), powerUp.getComponent().getClassName());
        // Installed only after the start command, so the commands that follow reach the proxy.
        useRecordingCamera();
        return powerUp;
    }

    // Reflection writes the private cameraControl field with a dynamic proxy over CameraControl
    // that records every call and returns hasSurface for boolean methods and null otherwise.
    private void useRecordingCamera() throws Exception {
        Field field = WearOsCameraService.class.getDeclaredField("cameraControl");
        field.setAccessible(true);
        field.set(service, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CameraControl.class}, (proxy, method, args) -> {
            cameraCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return method.getReturnType() == boolean.class ? hasSurface : null;
        }));
    }

    // Advances the main looper's fake clock and runs whatever becomes due, so scheduled idle
    // checks fire without waiting in real time.
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Polls up to 100 times at 50 ms, about five seconds of real time, for work done on other
    // threads such as the frame timer, then asserts once more so the message names what never
    // happened.
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void watchMessageRunsThroughBothServicesToTheCameraAndBack() throws Exception {
        MyWearableListenerService listener = Robolectric.buildService(MyWearableListenerService.class).create().get();
        listener.onMessageReceived(message("n1", "/x/start_phone_app"));
        startSession(shadowOf(app).getNextStartedService());
        listener.onMessageReceived(message("n1", "/x/take_photo"));
        send(shadowOf(app).getNextStartedService());
        assertEquals(asList("autoFocusAndCapture"), cameraCalls);
        service.onPhotoTaken("jpeg".getBytes(UTF_8));
        assertEquals(asList("n1 photo_taken jpeg"), sent);
    }

    @Test
    public void listenerFollowsTheFirstNodeUntilItDisconnects() {
        MyWearableListenerService listener = Robolectric.buildService(MyWearableListenerService.class).create().get();
        listener.onMessageReceived(message("n1", "/x/ping"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WearOsCameraService.class.getName(), intent.getComponent().getClassName());
        assertEquals("ping", intent.getAction());
        assertEquals("n1", intent.getStringExtra("activeNodeId"));
        listener.onMessageReceived(message("n2", "/x/take_photo"));
        assertNull(shadowOf(app).getNextStartedService());
        listener.onMessageReceived(message("n1", "/x/disconnect_from_wear"));
        intent = shadowOf(app).getNextStartedService();
        assertEquals("disconnect_from_wear", intent.getAction());
        assertNull(intent.getStringExtra("activeNodeId"));
        listener.onMessageReceived(message("n2", "/x/take_photo"));
        assertEquals("n2", shadowOf(app).getNextStartedService().getStringExtra("activeNodeId"));
    }

    @Test
    public void startPhoneAppTellsTheWatchWhatPermissionIsMissing() {
        send(command("start_phone_app"));
        assertEquals(asList("n1 fatal_error " + app.getString(R.string.error_permission_needed), "n1 disconnect_from_phone"), sent);
        assertTrue(shadowOf(service).isStoppedBySelf());
        sent.clear();
        grantPermissions();
        send(command("start_phone_app"));
        assertEquals("n1 fatal_error " + app.getString(R.string.overlay_permission_needed), sent.get(0));
    }

    @Test
    public void powerUpScreenStartsTheCameraFramesGoOutAndClosingItEndsTheSession() throws Exception {
        Intent powerUp = startSession(command("start_phone_app"));
        ActivityController<PowerUpActivity> screen = Robolectric.buildActivity(PowerUpActivity.class, powerUp).setup();
        await("camera started", () -> events.contains("FlagPair true"));
        assertEquals(asList(service), ShadowCameraX.started);
        useRecordingCamera();
        service.onCameraStream("frame".getBytes(UTF_8));
        await("frame sent", () -> sent.contains("n1 camera_preview frame"));
        // A second start closes the camera and stops the frame timer it replaces.
        Timer timer = ReflectionHelpers.getField(service, "frameTimer");
        cameraCalls.clear();
        service.onPowerUpReady(new Analyzer());
        assertEquals(asList("closeCamera[true]"), cameraCalls);
        // A java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // which is how the test sees the old frame timer stopped.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 1));
        useRecordingCamera();
        screen.destroy();
        // The frame sent earlier stays first in the list, because sent is not cleared in between.
        assertEquals(asList("n1 camera_preview frame", "n1 fatal_error " + app.getString(R.string.keep_app_open_on_phone), "n1 disconnect_from_phone"), sent);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void commandsReachTheCameraAndItsAnswersGoToTheWatch() throws Exception {
        startSession(command("start_phone_app"));
        for (String action : new String[]{"start_recording", "stop_recording", "zoom_up", "zoom_down", "flash_up", "flash_down", "exposure_up", "exposure_down", "switch_camera"}) {
            send(command(action));
        }
        assertEquals(asList("startRecording", "stopRecording", "zoomIn", "zoomOut", "flashNext", "flashPrevious", "exposureUp", "exposureDown", "switchCamera"), cameraCalls);
        service.onRecordingStopped();
        service.onCameraZoomChanged(3.14f);
        service.onCameraFlashChanged("auto");
        service.onCameraExposure(-2);
        assertEquals(asList("n1 video_finished", "n1 zoom_info 3.1", "n1 flash_info AUTO", "n1 exposure_info -2"), sent);
        sent.clear();
        send(command("show_phone_preview"));
        assertEquals(PhonePreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        hasSurface = true;
        send(command("show_phone_preview"));
        assertEquals(asList("n1 preview_on"), sent);
    }

    @Test
    public void pingsKeepTheSessionAndFourSilentSecondsEndIt() throws Exception {
        startSession(command("start_phone_app"));
        service.onCameraReady(true);
        // Both messages go out the moment the camera is ready, before any idle time passes.
        assertEquals(asList("n1 camera_ready false", "n1 preview_on"), sent);
        // Idle checks run 4, 8 and 12 s after ready; the ping at 7.5 s carries the session past 8 s.
        idle(7500);
        send(command("ping"));
        // The clock now stands at 8.5 s, so the 8 s check has already run and saw the ping from 1
        // s earlier.
        idle(1000);
        assertFalse(sent.contains("n1 disconnect_from_phone"));
        assertTrue(sent.contains("n1 pong"));
        // At 12.5 s the 12 s check finds four silent seconds since the ping, closes the camera and
        // stops the service.
        idle(4000);
        assertTrue(sent.contains("n1 disconnect_from_phone"));
        assertEquals(asList("closeCamera[true]"), cameraCalls);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyTellsTheScreensAndPostsTheRateNotification() throws Exception {
        SharedPrefHelper prefs = new SharedPrefHelper(app);
        prefs.incrementAppOpenCounter();
        prefs.incrementAppOpenCounter();
        startSession(command("start_phone_app"));
        service.onPhotoTaken("jpeg".getBytes(UTF_8));
        send(command("disconnect_from_wear"));
        controller.destroy();
        // Order matters: Torch is posted before FlagPair false.
        assertEquals(asList("Torch", "FlagPair false"), events);
        assertNotNull(EventBus.getDefault().getStickyEvent(Preview.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is looked up by the id the service posts it under.
        assertNotNull(shadowOf(notifications).getNotification(35123));
        // A power-up screen opened after the service ended closes on the sticky Preview.
        assertTrue(Robolectric.buildActivity(PowerUpActivity.class).setup().get().isFinishing());
    }
}

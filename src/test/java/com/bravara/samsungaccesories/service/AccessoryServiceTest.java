/*
 * Drives AccessoryService under Robolectric through a test peer agent. Commands go in with send on
 * channel 105, and the test reads back the JSON replies on 105 and the Base64 frames on 104 with
 * received. The @Before method creates the service, swaps its cameraContainer for a proxy that
 * records each call into cameraCalls, and connects a peer. The test is also an EventBus
 * subscriber: it collects Exposure and Resolution events and notes the Lifecycle event that ends
 * the remote config fetch. The @After method waits for that event before unregistering, then
 * destroys the service only if the service is still registered on the bus.
 */
package com.bravara.samsungaccesories.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.bravara.samsungaccesories.AppTestRunner;
import com.bravara.samsungaccesories.CameraControl;
import com.bravara.samsungaccesories.CameraXController;
import com.bravara.samsungaccesories.NotificationHelper;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Analyzer;
import com.bravara.samsungaccesories.events.Capture;
import com.bravara.samsungaccesories.events.Exposure;
import com.bravara.samsungaccesories.events.FlagPair;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Resolution;
import com.bravara.samsungaccesories.ui.PhonePreviewActivity;
import com.bravara.samsungaccesories.ui.PowerUpActivity;
import com.bravara.wristcamera.R;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class AccessoryServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPrefHelper prefs = new SharedPrefHelper(app);
    private final List<Object> events = new ArrayList<>();
    /**
     * A thread-safe list, so the proxy can record calls while the test thread reads them, with no
     * locking.
     */
    private final List<String> cameraCalls = new CopyOnWriteArrayList<>();
    /**
     * Set by the proxy's startCamera to its second argument, the size the service chose. It is
     * volatile so that the await loop in the start test sees the write.
     */
    private volatile Object cameraSize;
    /**
     * What the proxy answers to hasSurface; the preview test flips it to reach the branch where a
     * surface exists.
     */
    private boolean cameraHasSurface;
    private ServiceController<AccessoryService> controller;
    private AccessoryService service;
    private SAPeerAgent watch;
    private volatile boolean configAnswered;

    @Subscribe
    public void onEvent(Exposure event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(Resolution event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(com.bravara.samsungaccesories.events.Lifecycle event) {
        configAnswered = true;
    }

    @Before
    public void startService() {
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        controller = Robolectric.buildService(AccessoryService.class).create();
        service = controller.get();
        // The camera controllers have their own tests: a recording camera stands in for them here.
        service.cameraContainer = (CameraControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CameraControl.class}, (proxy, method, args) -> {
            // hasSurface returns before the recording step below, so it never appears in
            // cameraCalls; the call lists the tests expect hold only commands.
            if (method.getName().equals("hasSurface")) {
                return cameraHasSurface;
            }
            if (method.getName().equals("startCamera")) {
                // args[1] is the target size. startCamera still falls through and is recorded like
                // any other call.
                cameraSize = args[1];
            }
            // Records entries such as closeCamera[true]. A method without arguments is recorded by
            // its bare name, which is why the command test expects plain names.
            cameraCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        });
        // The default peer. In the start test this product id maps to the square small size.
        watch = connect("SM-R760");
    }

    @After
    public void stopService() throws InterruptedException {
        // The remote config fetch of onCreate answers on the main looper: let it answer here, not in the next test.
        for (int i = 0; i < 400 && !configAnswered; i++) {
            // Up to 400 rounds of 50 ms, about 20 s, idling the main looper each round so the
            // fetch's answer can run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs anything that the answer itself posted.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        // A test that has already destroyed the service leaves it unregistered, and this check
        // skips a second destroy.
        if (EventBus.getDefault().isRegistered(service)) {
            controller.destroy();
        }
    }

    private SAPeerAgent connect(String productId) {
        // The service reads the product id to choose the device type and camera size, as the start
        // test's cases show.
        SAPeerAgent peer = new SAPeerAgent(new SAPeerAccessory(productId));
        peer.requestServiceConnection(service);
        return peer;
    }

    /** The replies on channel 105 as "action:data". */
    private List<String> replies() throws Exception {
        List<String> replies = new ArrayList<>();
        for (String json : watch.received(105)) {
            JSONObject reply = new JSONObject(json);
            // Each reply must carry exactly the two keys action and data; an extra key fails the
            // test.
            assertEquals(2, reply.length());
            replies.add(reply.getString("action") + ":" + reply.getString("data"));
        }
        return replies;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about 5 s. It then asserts, so a timeout fails
        // with the condition still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void grantCameraAndOverlay() {
        // Grants the camera and storage permissions and the overlay setting that a successful
        // start command needs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void acceptedConnectionPostsStickyConnectedFlag() {
        // The @Before connection alone must leave a sticky FlagPair whose enabled value is true.
        assertTrue(EventBus.getDefault().getStickyEvent(FlagPair.class).getEnabled());
    }

    @Test
    public void startCommandsStoreDeviceTypeAndStartCameraAtTheProductSize() throws Exception {
        grantCameraAndOverlay();
        // Each case holds the command, the product id, the expected device type and the expected
        // size. startCameraS stores round, startCamera stores rectangle, and each of the four
        // product ids maps to its own size.
        Object[][] cases = {
                {"startCameraS", "SM-R730", "round", CameraXController.Companion.getLargeSize()},
                {"startCameraS", "SM-R760", "round", CameraXController.Companion.getSquareSmall()},
                {"startCamera", "SM-R360", "rectangle", CameraXController.Companion.getSmallSize()},
                {"startCamera", "SM-R750", "rectangle", CameraXController.Companion.getRectangleSize()}};
        for (Object[] c : cases) {
            // Cleared so that the await below waits for this case's start, not the previous one.
            cameraSize = null;
            // Each case connects a fresh peer, so the command comes from that product.
            watch = connect((String) c[1]);
            watch.send(105, (String) c[0]);
            assertEquals(c[2], prefs.getTizenDevice());
            // The power-up screen the service opens posts Analyzer; the camera starts on that.
            Intent powerUp = shadowOf(app).getNextStartedActivity();
            assertEquals(PowerUpActivity.class.getName(), powerUp.getComponent().getClassName());
            // Creating the screen makes it post Analyzer, and the service then starts the camera
            // through the proxy.
            ActivityController<PowerUpActivity> screen = Robolectric.buildActivity(PowerUpActivity.class, powerUp).create();
            await(() -> cameraSize != null);
            assertEquals(c[3], cameraSize);
            // Destroying the screen keeps it from carrying into the next case.
            screen.destroy();
        }
    }

    @Test
    public void startCameraWithoutPermissionsOrOverlayTellsTheWatch() throws Exception {
        // Nothing is granted yet, so this first command must answer with the permission error.
        watch.send(105, "startCamera");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        // The permissions now pass but the overlay check fails, which gives the second, different
        // error.
        watch.send(105, "startCamera");
        assertEquals(Arrays.asList("error:" + app.getString(R.string.error_permission_needed),
                "error:" + app.getString(R.string.overlay_permission_needed)), replies());
        // Neither failure may open the power-up screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void watchCommandsReachTheCamera() {
        // Each watch command maps one to one, in the same order, onto the camera method in the
        // list below.
        for (String command : new String[]{"takePicture", "startTimer", "stopTimer", "startVideoRecording", "stopVideoRecording",
                "zoomUp", "zoomDown", "exposureUp", "exposureDown", "flashUp", "flashDown", "swapCamera"}) {
            watch.send(105, command);
        }
        assertEquals(Arrays.asList("autoFocusAndCapture", "startAutoFocusTimer", "cancelAutoFocusTimer", "startRecording", "stopRecording",
                "zoomIn", "zoomOut", "exposureUp", "exposureDown", "flashNext", "flashPrevious", "switchCamera"), cameraCalls);
    }

    @Test
    public void cameraResultsGoToTheWatchAsJsonOnChannel105() throws Exception {
        byte[] photo = "a photo longer than ten bytes".getBytes();
        // Expected trace: onCameraReady sends four replies (cameraready:fullfeature, zoom:1.00x,
        // exposure:0, phonepreview:false), and zoom 2.5f gives zoom:2.5x. Flash "auto" is
        // upper-cased to AUTO. The non-empty photo gives its Base64 image, the saved message and
        // phonepreview:false, while the empty one drops the image. The recording stop sends
        // stopRecording with empty data, and the warning passes its text through.
        service.onCameraReady(false);
        service.onCameraZoomChanged(2.5f);
        service.onCameraFlashChanged("auto");
        service.onPhotoTaken(photo);
        service.onPhotoTaken(new byte[0]);
        service.onRecordingStopped();
        service.onCameraWarning("low light");
        // A Capture posted on the bus makes the service tell the watch to keep the app open on the
        // phone.
        EventBus.getDefault().post(new Capture());
        String saved = "photoresult:" + app.getString(R.string.saved_to_phone);
        assertEquals(Arrays.asList("cameraready:fullfeature", "zoom:1.00x", "exposure:0", "phonepreview:false",
                "zoom:2.5x", "flash:AUTO",
                "photoresultimage:" + Base64.encodeToString(photo, Base64.DEFAULT), saved, "phonepreview:false",
                saved, "phonepreview:false",
                "stopRecording:", "phonepreview:false",
                "warning:low light", "error:" + app.getString(R.string.keep_app_open_on_phone)), replies());
    }

    @Test
    public void eachFrameGoesOutOnceInBase64OnChannel104() throws Exception {
        byte[] frame = {1, 2, 3};
        // A 3-byte frame must arrive as exactly one Base64 message.
        service.onCameraStream(frame);
        await(() -> watch.received(104).size() == 1);
        // Waits longer after the first message arrives, so a repeated send would show up in the
        // assertion below.
        Thread.sleep(200);
        assertEquals(Collections.singletonList(Base64.encodeToString(frame, Base64.DEFAULT)), watch.received(104));
    }

    @Test
    public void previewOnPhoneNeedsTheOverlayPermission() throws Exception {
        // First round, with no overlay permission: a warning goes to the watch, the request flag
        // is stored and a Resolution event is posted.
        ShadowSettings.setCanDrawOverlays(false);
        watch.send(105, "previewOnPhone");
        assertEquals(Collections.singletonList("warning:" + app.getString(R.string.error_preview_permission_needed)), replies());
        assertTrue(prefs.isRequestPhoneReview());
        assertTrue(events.get(0) instanceof Resolution);

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission the phone preview screen starts. No reply is sent for this, which is
        // why the later reply sits at index 1.
        watch.send(105, "previewOnPhone");
        assertEquals(PhonePreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        cameraHasSurface = true;
        // Once the camera has a surface, the reply phonepreview:true follows the earlier warning.
        watch.send(105, "previewOnPhone");
        assertEquals("phonepreview:true", replies().get(1));
    }

    @Test
    public void trialStartedTellsTheWatchWhetherTheAppIsPremium() throws Exception {
        // Trace of the replies: androidpremium:false at index 0. The empty photo adds the saved
        // message at 1 and phonepreview:false at 2, and during the trial it marks the watch as
        // needing an upgrade. After setUpgraded, the second trialStarted answers
        // androidpremium:true at 3.
        watch.send(105, "trialStarted");
        service.onPhotoTaken(new byte[0]);
        assertTrue(prefs.isTizenNeedUpgrade());
        prefs.setUpgraded(true);
        watch.send(105, "trialStarted");
        List<String> replies = replies();
        assertEquals("androidpremium:false", replies.get(0));
        assertEquals("androidpremium:true", replies.get(3));
    }

    @Test
    public void appPurchasedEndsTheTrialAndPostsExposure() {
        prefs.setTizenNeedUpgrade(true);
        // A purchase clears the upgrade flag, posts Exposure and marks the purchase as tracked. A
        // later photo must not set the flag again.
        watch.send(105, "appPurchased");
        assertFalse(prefs.isTizenNeedUpgrade());
        assertTrue(events.get(0) instanceof Exposure);
        assertTrue(prefs.isPurchaseTracked());
        service.onPhotoTaken(new byte[0]);
        assertFalse(prefs.isTizenNeedUpgrade());
    }

    @Test
    public void stopCameraAndALostConnectionReleaseTheCamera() throws Exception {
        // stopCamera closes the camera with true but keeps the service running.
        watch.send(105, "stopCamera");
        assertEquals(Collections.singletonList("closeCamera[true]"), cameraCalls);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Started again, the camera's frames reach the watch again.
        service.onPowerUpReady(new Analyzer());
        service.onCameraStream(new byte[]{1});
        await(() -> watch.received(104).size() == 1);
        cameraCalls.clear();

        // A lost connection closes the camera the same way, and this time the service stops
        // itself.
        watch.loseConnection(0);
        assertEquals(Collections.singletonList("closeCamera[true]"), cameraCalls);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyAfterASuccessfulSessionShowsTheRatingNotification() {
        // Two app opens plus one photo make the session count as successful for the rating
        // notification.
        prefs.incrementAppOpenCounter();
        prefs.incrementAppOpenCounter();
        service.onPhotoTaken(new byte[0]);
        controller.destroy();
        // The service's private executor is read by reflection; destroy must have shut it down.
        assertTrue(((ScheduledExecutorService) ReflectionHelpers.getField(service, "executor")).isShutdown());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.RATE_NOTIFICATION_ID));
        // Destroy removes the sticky connected flag but leaves a sticky Preview in place.
        assertNull(EventBus.getDefault().getStickyEvent(FlagPair.class));
        assertNotNull(EventBus.getDefault().getStickyEvent(Preview.class));
    }
}

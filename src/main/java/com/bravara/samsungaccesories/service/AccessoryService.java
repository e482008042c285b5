/*
 * Runs a background agent on the phone that lets a connected peer device, the watch, drive the
 * phone camera over the accessory SDK. The SDK creates a ServiceConnection socket when the peer
 * connects, and its onReceive turns plain text commands into calls on cameraContainer. Camera
 * callbacks come back as JSON {action, data} messages on channel 105 through sendCommand. Preview
 * frames are parked in imageByteArray by onCameraStream and pushed base64-encoded on channel 104
 * by a single scheduled executor every 50 ms. EventBus carries state between this service and the
 * activities, and losing the connection stops the camera and then the service.
 */
package com.bravara.samsungaccesories.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;
import com.bravara.samsungaccesories.AppUtilsKt;
import com.bravara.samsungaccesories.CameraControl;
import com.bravara.samsungaccesories.CameraController;
import com.bravara.samsungaccesories.CameraException;
import com.bravara.samsungaccesories.CameraXController;
import com.bravara.samsungaccesories.NotificationHelper;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Analyzer;
import com.bravara.samsungaccesories.events.Capture;
import com.bravara.samsungaccesories.events.Exposure;
import com.bravara.samsungaccesories.events.FlagPair;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Resolution;
import com.bravara.samsungaccesories.events.Torch;
import com.bravara.samsungaccesories.ui.BlankIntentProcessorActivity;
import com.bravara.samsungaccesories.ui.MainActivity;
import com.bravara.samsungaccesories.ui.OldPhonePreviewActivity;
import com.bravara.samsungaccesories.ui.PhonePreviewActivity;
import com.bravara.wristcamera.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LifecycleOwner so the service itself can be handed to startCamera; its registry
 * reaches STARTED in onCreate and DESTROYED in onDestroy.
 */
public final class AccessoryService extends SAAgent implements CameraControl.CameraListener, LifecycleOwner {

  public static final AccessoryService.Companion Companion = new AccessoryService.Companion(null);
  public static final String TAG = "AccessoryServiceImpl";
  /**
   * Command messages and preview frames travel on separate channels: sendCommand always writes
   * JSON here, while sendImageByteToWatch writes frames on STREAM_CHANNEL_ID.
   */
  public static final int COMMAND_CHANNEL_ID = 105;
  public static final int STREAM_CHANNEL_ID = 104;
  public static final long MAX_SLEEP_LIMIT = 10000L;
  /**
   * Created on first use rather than in the constructor, because SharedPrefHelper needs this
   * service as a Context, which is only usable once the service is running.
   */
  private final Lazy sharedPrefHelperLazy;
  private final AccessoryService.LocalBinder binder = new AccessoryService.LocalBinder();
  public LifecycleRegistry lifecycleRegistry;
  private final Lazy phoneOrientationListenerLazy;
  /**
   * Chosen in onCreate from the isUseOldCamera preference; it stays null if SA.initialize throws,
   * which is why most callers check it for null first.
   */
  CameraControl cameraContainer;
  /**
   * Set to null by forceStopCamera; onPowerUpReady checks for null to know it must build a new
   * one.
   */
  private ScheduledExecutorService executor;
  /**
   * Empty until handleConnectionSuccess resolves it, and never null, so the substring checks in
   * onPowerUpReady can run on it directly.
   */
  private String productId;
  /**
   * A single-frame slot: onCameraStream overwrites it, so if two frames arrive within one 50 ms
   * gap only the second is sent.
   */
  private byte[] imageByteArray;
  /**
   * Starts true in the constructor and is cleared by the appPurchased command or by
   * androidAppPremiumCheck when the stored upgrade flag is set.
   */
  private boolean isTrial;
  private boolean isFirstInstallFlag;
  /**
   * Becomes true after the first photo and is passed to the rating notification in onDestroy.
   */
  private boolean isAppSuccessfullyRunning;
  private boolean isTizenMarkedNeedUpgrade;
  private boolean isUpgradedViaGoogle;
  /**
   * Used as both the initial delay and the fixed delay, so each send run starts 50 ms after the
   * previous one finished, not on a fixed clock.
   */
  private final long BUFFER_INTERVAL;
  /**
   * Set only by handleConnectionSuccess and cleared by closeConnection; while it is null or
   * disconnected, both sendCommand variants and the frame sender do nothing.
   */
  private com.bravara.samsungaccesories.service.AccessoryService.ServiceConnection connectionHandler;
  private final Lazy remoteConfigLazy;
  /**
   * Holds one of the Surface.ROTATION_* values written by the orientation listener and passed to
   * startCamera.
   */
  private int currentRotationIndex;
  public static final String COMMAND_CAMERA_FLASH = "flash";
  public static final String COMMAND_CAMERA_EXPOSURE = "exposure";
  public static final String COMMAND_CAMERA_ZOOM = "zoom";
  public static final String COMMAND_CAMERA_READY = "cameraready";
  public static final String COMMAND_ANDROID_PREMIUM = "androidpremium";
  public static final String COMMAND_PHONE_PREVIEW = "phonepreview";
  public static final String COMMAND_PHOTO_RESULT = "photoresult";
  public static final String COMMAND_PHOTO_RESULT_IMAGE = "photoresultimage";
  public static final String COMMAND_ERROR = "error";
  public static final String COMMAND_WARNING = "warning";
  public static final String CAMERA_FULL_FEATURE = "fullfeature";
  public static final String COMMAND_STOP_RECORDING = "stopRecording";
  /**
   * Keys of the JSON envelope built by sendCommand, for example {"action":"zoom","data":"2.0x"}.
   */
  public static final String ARG_ACTION = "action";
  public static final String ARG_DATA = "data";
  public static final String ARG_MAX_EXP = "max";
  public static final String ARG_MIN_EXP = "min";
  public static final String ARG_CURRENT_EXP = "current";

  public final LifecycleRegistry getLifecycleRegistry() {
    return this.lifecycleRegistry;
  }

  public final void setLifecycleRegistry(LifecycleRegistry lifecycleRegistry) {
    this.lifecycleRegistry = lifecycleRegistry;
  }

  private final SharedPrefHelper getSharedPrefHelper() {
    return (SharedPrefHelper)this.sharedPrefHelperLazy.getValue();
  }

  private final FirebaseRemoteConfig getRemoteConfig() {
    return (FirebaseRemoteConfig)this.remoteConfigLazy.getValue();
  }

  @Override
  @SuppressLint("NewApi")
  public void onCreate() {
    super.onCreate();
    // Registered first so the Capture and Analyzer subscribers are live before a connection can
    // arrive.
    EventBus.getDefault().register(this);
    this.setLifecycleRegistry(new LifecycleRegistry(this));
    this.getLifecycleRegistry().setCurrentState(Lifecycle.State.CREATED);
    this.getLifecycleRegistry().setCurrentState(Lifecycle.State.STARTED);
    // Counts as a first install only while no purchase has been tracked; the appPurchased command
    // records the purchase and clears this flag.
    this.isFirstInstallFlag = AppUtilsKt.isFirstInstall(this) && !this.getSharedPrefHelper().isPurchaseTracked();
    NotificationHelper.createNotificationChannel(this);
    // Orientation tracking is skipped entirely on devices without a usable sensor, leaving
    // currentRotationIndex at 0.
    if (this.getPhoneOrientationListener().canDetectOrientation()) {
      this.getPhoneOrientationListener().enable();
    }

    // The frame sender starts before any peer connects; until both a frame and a live connection
    // exist each run returns without sending.
    this.executor = Executors.newSingleThreadScheduledExecutor();
    ScheduledExecutorService scheduler = this.executor;
    if (scheduler != null) {
      scheduler.scheduleWithFixedDelay(new Runnable() {
        public final void run() {
          AccessoryService.this.sendImageByteToWatch();
        }
      }, this.BUFFER_INTERVAL, this.BUFFER_INTERVAL, TimeUnit.MILLISECONDS);
    }

    this.isTizenMarkedNeedUpgrade = this.getSharedPrefHelper().isTizenNeedUpgrade();
    this.isUpgradedViaGoogle = this.getSharedPrefHelper().isUpgraded();
    SA mAccessory = new SA();

    try {
      // If initialize throws, the camera is never created and remote config is never fetched,
      // because both steps follow it in the same try block.
      mAccessory.initialize(this);
      this.cameraContainer = this.getSharedPrefHelper().isUseOldCamera() ? new CameraController(this, this, EventBus.getDefault()) : new CameraXController(this, this, EventBus.getDefault());
      this.fetchConfigFromServer();
    } catch (SsdkUnsupportedException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      this.processUnsupportedException(e);
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
      this.stopSelf();
    }

  }

  @Override
  public void onDestroy() {
    // Unregistered first so this service stops receiving the events it posts during teardown.
    EventBus.getDefault().unregister(this);
    ScheduledExecutorService scheduler = this.executor;
    if (scheduler != null) {
      scheduler.shutdownNow();
    }

    if (this.getPhoneOrientationListener().canDetectOrientation()) {
      this.getPhoneOrientationListener().disable();
    }

    this.tryToShowRatingNotification();
    // Clearing sticky events removes the sticky connected FlagPair; the disconnected FlagPair and
    // the torch-off event are then posted as normal events, and Preview is posted sticky so an
    // activity that subscribes later still receives it.
    EventBus.getDefault().removeAllStickyEvents();
    EventBus.getDefault().post(new FlagPair(false, true));
    EventBus.getDefault().post(new Torch(false, 1, null));
    this.getLifecycleRegistry().setCurrentState(Lifecycle.State.DESTROYED);
    EventBus.getDefault().postSticky(new Preview());
    super.onDestroy();
  }

  @Override
  public AccessoryService.LocalBinder onBind(Intent intent) {
    return this.binder;
  }

  @Override
  protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    super.onError(peerAgent, errorMessage, errorCode);
    FirebaseCrashlytics.getInstance().recordException(new CameraException(errorCode + ": " + errorMessage));
  }

  @Override
  protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    // 1280, logged by the code as a network failure, requests the same peer again and repeats each
    // time it recurs; 0 and 1029 are treated as success; every other result stops the service.
    switch(result) {
    case 1280:
      Log.i("LALALI", "Try to request connection again after failure");
      FirebaseCrashlytics.getInstance().recordException(new CameraException("Service CONNECTION_FAILURE_NETWORK"));
      this.requestServiceConnection(peerAgent);
      break;
    default:
      FirebaseCrashlytics.getInstance().recordException(new CameraException("Service connection response error code: " + result));
      this.stopSelf();
      break;
    case 1029:
    case 0:
      this.handleConnectionSuccess(peerAgent, socket);
    }

  }

  private final void handleConnectionSuccess(SAPeerAgent peerAgent, SASocket socket) {
    String resolvedProductId;
    // The labeled block falls back to an empty product id when the peer, its accessory or its id
    // is null, which keeps productId non-null.
    resolve: {
      SAPeerAccessory accessory;
      if (peerAgent != null) {
        accessory = peerAgent.getAccessory();
        if (accessory != null) {
          String accessoryProductId = accessory.getProductId();
          if (accessoryProductId != null) {
            resolvedProductId = accessoryProductId;
            break resolve;
          }
        }
      }

      resolvedProductId = "";
    }

    this.productId = resolvedProductId;
    Log.e("AccessoryServiceImpl", "ProductID: " + this.productId);
    // The cast holds because the constructor registers ServiceConnection as the socket class the
    // SDK creates.
    AccessoryService.ServiceConnection conn = (AccessoryService.ServiceConnection)socket;
    if (socket != null) {
      this.connectionHandler = conn;
      // Posted sticky so screens that subscribe after the connection still see the connected
      // state.
      EventBus.getDefault().postSticky(new FlagPair(true, true));
    }

  }

  @Override
  protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    Log.d("AccessoryServiceImpl", "onFindPeerAgentsResponse : result = " + result);
  }

  @Override
  protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    if (peerAgent != null) {
      Log.e("AccessoryServiceImpl", "===== CONNECTION ACCEPTED =====");
      Log.d("AccessoryServiceImpl", "Device Type: " + peerAgent.getAccessory().getProductId());
      this.acceptServiceConnectionRequest(peerAgent);
    }

  }

  @Override
  public void onPhotoTaken(byte[] byteArray) {
    // Only the first trial photo without an upgrade stores the need-upgrade mark, because the
    // in-memory flag then blocks the branch.
    if (this.isTrial && !this.isUpgradedViaGoogle && !this.isTizenMarkedNeedUpgrade) {
      this.getSharedPrefHelper().setTizenNeedUpgrade(true);
      this.isTizenMarkedNeedUpgrade = true;
    }

    // Arrays of 10 bytes or fewer skip the image message, but the saved text and preview state are
    // still sent.
    if (byteArray.length > 10) {
      // Base64.DEFAULT inserts line breaks, which the JSON string carries as escaped newlines.
      byte[] encoded = Base64.encode(byteArray, Base64.DEFAULT);
      this.sendCommand("photoresultimage", new String(encoded, Charsets.UTF_8));
    }

    String savedMessage = this.getString(R.string.saved_to_phone);
    this.sendCommand("photoresult", savedMessage);
    CameraControl camera = this.cameraContainer;
    this.sendCommand("phonepreview", String.valueOf(camera.hasSurface()));
    this.isAppSuccessfullyRunning = true;
  }

  @Override
  public void onCameraReady(boolean hasPreview) {
    // Resets the peer display to zoom 1.00x and exposure 0 each time the camera becomes ready; the
    // old camera always reports a preview as available.
    this.sendCommand("cameraready", CAMERA_FULL_FEATURE);
    this.sendCommand("zoom", "1.00x");
    this.sendCommand("exposure", "0");
    boolean showPreview = this.getSharedPrefHelper().isUseOldCamera() ? true : hasPreview;
    this.sendCommand("phonepreview", String.valueOf(showPreview));
  }

  @Override
  public void onCameraFlashChanged(String flashStatus) {
    // Uses the default locale, so "auto" becomes "AUTO".
    String upperStatus = flashStatus.toUpperCase();
    this.sendCommand("flash", upperStatus);
  }

  @Override
  public void onCameraExposure(int exposure) {
    this.sendCommand("exposure", String.valueOf(exposure));
  }

  @Override
  public void onCameraZoomChanged(float zoom) {
    // One decimal in the default locale: 2.0f gives "2.0x", or "2,0x" where the locale uses a
    // comma, unlike the two-decimal "1.00x" sent by onCameraReady.
    String zoomText = String.format("%.1f", zoom);
    this.sendCommand("zoom", zoomText + "x");
  }

  @Override
  public void permissionNeeded() {
    Intent intent = new Intent(this, MainActivity.class);
    // NEW_TASK is needed to start an activity from a service context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(intent);
  }

  @Subscribe(
      threadMode = ThreadMode.MAIN
  )
  public final void onPowerUpDestroyedEvent(Capture event) {
    // A Capture event on the main thread reports to the peer that the phone app must stay open.
    String errorMessage = this.getString(R.string.keep_app_open_on_phone);
    this.onCameraError(errorMessage);
  }

  @Subscribe(
      threadMode = ThreadMode.BACKGROUND
  )
  public final void onPowerUpReady(Analyzer event) {
    // When called directly from tryToShowPowerUpActivity, this runs on the caller's thread,
    // including the 500 ms wait.
    try {
      Thread.sleep(500L);
      // A stop camera command shut the frame sender down; the camera starting again needs it.
      if (this.executor == null) {
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.executor.scheduleWithFixedDelay(this::sendImageByteToWatch, this.BUFFER_INTERVAL, this.BUFFER_INTERVAL, TimeUnit.MILLISECONDS);
      }
      Pair<Integer, Integer> ratio;
      // Size choice: a round device whose product id contains none of R720, R730, R732 gets the
      // small square size, a round one with any of them the large size; otherwise an id containing
      // R360 gets the small size and anything else the rectangle size. For example, a round device
      // with an id containing R730 starts with the large size.
      if ("round".equals(this.getSharedPrefHelper().getTizenDevice())) {
        if (!StringsKt.contains(this.productId, "R720", false) && !StringsKt.contains(this.productId, "R730", false) && !StringsKt.contains(this.productId, "R732", false)) {
          ratio = CameraXController.Companion.getSquareSmall();
          CameraControl camera = this.cameraContainer;
          if (camera == null) {
            return;
          }

          camera.startCamera(this, ratio, this.currentRotationIndex);
        } else {
          ratio = CameraXController.Companion.getLargeSize();
          CameraControl camera = this.cameraContainer;
          if (camera == null) {
            return;
          }

          camera.startCamera(this, ratio, this.currentRotationIndex);
        }
      } else if (StringsKt.contains(this.productId, "R360", false)) {
        ratio = CameraXController.Companion.getSmallSize();
        CameraControl camera = this.cameraContainer;
        if (camera == null) {
          return;
        }

        camera.startCamera(this, ratio, this.currentRotationIndex);
      } else {
        ratio = CameraXController.Companion.getRectangleSize();
        CameraControl camera = this.cameraContainer;
        if (camera == null) {
          return;
        }

        camera.startCamera(this, ratio, this.currentRotationIndex);
      }
    } catch (InterruptedException e) {
      // An interrupted wait is rethrown unchecked so the subscriber signature stays unchanged.
      throw sneakyThrow(e);
    }
  }

  public final OrientationEventListener getPhoneOrientationListener() {
    return (OrientationEventListener) phoneOrientationListenerLazy.getValue();
  }

  @Override
  public Lifecycle getLifecycle() {
    return this.getLifecycleRegistry();
  }

  @Override
  public void onRecordingStopped() {
    this.sendCommand("stopRecording", "");
    CameraControl camera = this.cameraContainer;
    // After recording stops, the peer is told whether a phone preview surface is still attached.
    this.sendCommand("phonepreview", String.valueOf(camera.hasSurface()));
  }

  @Override
  public void onCameraError(String errorMessage) {
    this.sendCommand("error", errorMessage);
  }

  @Override
  public void onCameraWarning(String message) {
    this.sendCommand("warning", message);
  }

  @Override
  public void onCameraStream(byte[] byteArray) {
    // Only stores the frame; the executor thread reads and clears it in sendImageByteToWatch.
    this.imageByteArray = byteArray;
  }

  private final void fetchConfigFromServer() {
    try {
      FirebaseRemoteConfig remoteConfig = this.getRemoteConfig();
      // The complete listener runs on success and on failure, so the promo check always runs,
      // using whatever values are active when a fetch fails.
      remoteConfig.fetchAndActivate().addOnCompleteListener(it -> {
        Log.d("AccessoryServiceImpl", "Remote config loaded");
        AccessoryService.this.checkMustShowPromoIfAvailable();
      }).addOnFailureListener(it -> {
        FirebaseCrashlytics.getInstance().recordException(it);
      });
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }

  }

  private final void checkMustShowPromoIfAvailable() {
    String promoId = this.getRemoteConfig().getString("promo_id");
    // "-" means no promotion; a promo id already seen also clears the flag.
    if (!"-".equals(promoId) && !this.getSharedPrefHelper().isPromoSeen(promoId)) {
      this.getSharedPrefHelper().setMustShowPromo(true);
    } else {
      this.getSharedPrefHelper().setMustShowPromo(false);
    }

    // Posted only after the flag is stored, so listeners read the updated value.
    EventBus.getDefault().post(new com.bravara.samsungaccesories.events.Lifecycle());
  }

  private final void showPhonePreview() {
    AppUtilsKt.logShowPhonePreview(this);
    // Below Android M nothing happens beyond the log call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      boolean canDrawOverlays = Settings.canDrawOverlays(this);
      CameraControl camera;
      // Without overlay permission the peer gets a warning, the request is remembered in
      // preferences, and a Resolution event is posted.
      if (!canDrawOverlays) {
        String errorMessage = this.getString(R.string.error_preview_permission_needed);
        this.onCameraWarning(errorMessage);
        this.getSharedPrefHelper().setRequestPhoneReview(true);
        EventBus.getDefault().post(new Resolution());
      } else {
        camera = this.cameraContainer;
        // When no preview surface exists the matching preview activity for the chosen camera is
        // started; otherwise the peer is told the preview is already on.
        if (!camera.hasSurface()) {
          Intent viewer;
          if (this.getSharedPrefHelper().isUseOldCamera()) {
            viewer = new Intent(this, OldPhonePreviewActivity.class);
          } else {
            viewer = new Intent(this, PhonePreviewActivity.class);
          }

          viewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          viewer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          this.startActivity(viewer);
        } else {
          this.sendCommand("phonepreview", "true");
        }
      }
    }

  }

  private final boolean processUnsupportedException(SsdkUnsupportedException e) {
    e.printStackTrace();
    int type = e.getType();
    // Types 0 and 1 stop the service, 2 and 3 only log and return true, 4 logs and returns false,
    // and any other type returns true.
    switch(type) {
    case 0:
    case 1:
      this.stopSelf();
      break;
    case 2:
      Log.e("AccessoryServiceImpl", "You need to install Samsung Accessory SDK to use this application.");
      break;
    case 3:
      Log.e("AccessoryServiceImpl", "You need to update Samsung Accessory SDK to use this application.");
      break;
    case 4:
      Log.e("AccessoryServiceImpl", "We recommend that you update your Samsung Accessory SDK before using this application.");
      return false;
    }

    return true;
  }

  private final void sendCommand(String action, String rawData) {
    try {
      com.bravara.samsungaccesories.service.AccessoryService.ServiceConnection connection = this.connectionHandler;
      if (connection != null && connection.isConnected()) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("action", action);
        jsonObj.put("data", rawData);
        // toString(0) produces compact JSON with no line breaks.
        String jsonString = jsonObj.toString(0);

        try {
          byte[] bytes = jsonString.getBytes(Charsets.UTF_8);
          // A failed write is only recorded, so a command can be lost without the caller knowing.
          connection.send(COMMAND_CHANNEL_ID, bytes);
          Log.d("AccessoryServiceImpl", "Sending command: " + jsonString);
        } catch (IOException e) {
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    } catch (JSONException e) {
      // JSONException is rethrown unchecked, so callers need no throws clause.
      throw sneakyThrow(e);
    }

  }

  /**
   * Nests a JSON object as the data value and lets both exceptions reach the caller.
   */
  private final void sendCommand(String action, JSONObject rawData) throws IOException, JSONException {
    com.bravara.samsungaccesories.service.AccessoryService.ServiceConnection connection = this.connectionHandler;
    if (connection != null && connection.isConnected()) {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("action", action);
      jsonObj.put("data", rawData);
      String jsonString = jsonObj.toString(0);
      byte[] bytes = jsonString.getBytes(Charsets.UTF_8);
      connection.send(COMMAND_CHANNEL_ID, bytes);
    }

  }

  private final void sendImageByteToWatch() {
    byte[] frame = this.imageByteArray;
    // With no connection the frame stays in the slot, so it is sent once a connection exists
    // unless a newer frame replaces it first.
    if (frame != null) {
      AccessoryService.ServiceConnection connection = this.connectionHandler;
      if (connection != null && connection.isConnected()) {
        try {
          // Cleared before the send, so a frame that arrives meanwhile waits for the next run.
          this.imageByteArray = null;
          connection.send(STREAM_CHANNEL_ID, Base64.encode(frame, Base64.DEFAULT));
        } catch (Throwable e) {
          FirebaseCrashlytics.getInstance().recordException(e);
          this.forceStopCamera();
        }
      }
    }
  }

  private final void forceStopCamera() {
    // Dropping the pending frame keeps an old image from being sent after the camera restarts.
    this.imageByteArray = null;
    ScheduledExecutorService scheduler = this.executor;
    if (scheduler != null) {
      scheduler.shutdown();
    }

    scheduler = this.executor;
    if (scheduler != null) {
      scheduler.shutdownNow();
    }

    // Null signals onPowerUpReady to create a fresh executor on the next start.
    this.executor = null;
    CameraControl camera = this.cameraContainer;
    if (camera != null) {
      camera.closeCamera(true);
    }
  }

  private final void tryToShowPowerUpActivity() {
    // Also clears the sticky connected FlagPair before starting the camera.
    EventBus.getDefault().removeAllStickyEvents();
    // Camera and both storage permissions must all be granted; on Android Q and later overlay
    // permission is also required.
    if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
        String overlayError = this.getString(R.string.overlay_permission_needed);
        this.onCameraError(overlayError);
        return;
      }

      // When launchPowerUp returns false the camera is started directly in this thread.
      if (!AppUtilsKt.launchPowerUp(this)) {
        this.onPowerUpReady(new Analyzer());
      }
    } else {
      String error = this.getString(R.string.error_permission_needed);
      this.onCameraError(error);
    }

  }

  private final void androidAppPremiumCheck() {
    boolean isAppPremium = this.getSharedPrefHelper().isUpgraded();
    if (isAppPremium) {
      this.isTrial = false;
    }

    // Replies to trialStarted with the stored upgrade state as "true" or "false".
    this.sendCommand("androidpremium", String.valueOf(isAppPremium));
  }

  private final void tryToShowRatingNotification() {
    boolean rateOnAndroidOnly = this.getRemoteConfig().getBoolean("rate_playstore_only");
    int rateNeededAfterXLaunch = (int)this.getRemoteConfig().getLong("rate_threshold");
    Intent destIntent;
    // The store rating intent is used only when rating is not restricted to Play, the app is not
    // in trial and isSamsungDevice holds, and then only if a device shape was stored; otherwise
    // the trial rating intent is used.
    if (!rateOnAndroidOnly && !this.isTrial && AppUtilsKt.isSamsungDevice()) {
      String tizenDevice = this.getSharedPrefHelper().getTizenDevice();
      if (tizenDevice != null) {
        destIntent = BlankIntentProcessorActivity.Companion.createRateIntent(this, tizenDevice);
      } else {
        destIntent = null;
      }
    } else {
      destIntent = BlankIntentProcessorActivity.Companion.createRateTrialIntent(this);
    }

    // Request code 0 and FLAG_IMMUTABLE; the notification helper decides from the flags and launch
    // threshold whether to show it.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, destIntent, PendingIntent.FLAG_IMMUTABLE);
    NotificationHelper.showRatingNotification(this, this.isAppSuccessfullyRunning, this.isTrial, rateNeededAfterXLaunch, this.getSharedPrefHelper(), resultPendingIntent);
  }

  public final int getCurrentRotationIndex() {
    return this.currentRotationIndex;
  }

  public final void setCurrentRotationIndex(int currentRotationIndex) {
    this.currentRotationIndex = currentRotationIndex;
  }

  public final byte[] getImageByteArray() {
    return this.imageByteArray;
  }

  public final void setImageByteArray(byte[] imageByteArray) {
    this.imageByteArray = imageByteArray;
  }

  public AccessoryService() {
    // Passing ServiceConnection tells the SDK which socket class to build for each accepted
    // connection.
    super("AccessoryServiceImpl", com.bravara.samsungaccesories.service.AccessoryService.ServiceConnection.class);
    this.sharedPrefHelperLazy = LazyKt.lazy(new Function0<SharedPrefHelper>() {
      @Override
      public final SharedPrefHelper invoke() {
        return new SharedPrefHelper(AccessoryService.this);
      }
    });
    this.phoneOrientationListenerLazy = LazyKt.lazy(new Function0<OrientationEventListener>() {
      @Override
      public final OrientationEventListener invoke() {
        return new OrientationEventListener(AccessoryService.this, SensorManager.SENSOR_DELAY_UI) {
          @Override
          public void onOrientationChanged(int orientation) {
            // Maps the phone orientation in degrees to a rotation index
            int rotation = Surface.ROTATION_90;
            // Worked values: 100 degrees gives ROTATION_270, 180 gives ROTATION_180, 270 keeps
            // ROTATION_90, and 10, 330 or the unknown value -1 give ROTATION_0.
            if (45 <= orientation && orientation < 135) {
              rotation = Surface.ROTATION_270;
            } else if (135 <= orientation && orientation < 225) {
              rotation = Surface.ROTATION_180;
            } else if (!(225 <= orientation && orientation < 315)) {
              rotation = Surface.ROTATION_0;
            }

            AccessoryService.this.setCurrentRotationIndex(rotation);
            CameraControl camera = AccessoryService.this.cameraContainer;
            if (camera != null) {
              // Calls setRotation with only the rotation index, leaving its second parameter at
              // its declared default.
              CameraControl.DefaultImpls.setRotation$default(camera, AccessoryService.this.getCurrentRotationIndex(), false, 2, null);
            }

          }
        };
      }
    });
    this.productId = "";
    this.isTrial = true;
    // 50 ms between frame sends, as used when the executors are scheduled.
    this.BUFFER_INTERVAL = 50L;
    this.remoteConfigLazy = LazyKt.lazy(new Function0<FirebaseRemoteConfig>() {
      @Override
      public final FirebaseRemoteConfig invoke() {
        return RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);
      }
    });
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker constructorMarker) {
      this();
    }
  }

  /**
   * An inner class so it can clear connectionHandler and reach the camera of the owning service.
   */
  public final class ServiceConnection extends com.samsung.android.sdk.accessory.SASocket {
    @Override
    protected void onServiceConnectionLost(int errorCode) {
      // A lost connection shuts down the same way as a channel error.
      this.closeConnection();
    }

    @Override
    public void onError(int channelId, String errorText, int errorCode) {
      FirebaseCrashlytics.getInstance().recordException(new CameraException("channel: " + channelId + " -> " + errorText));
      Log.e("ServiceConnection", "onError " + errorCode + ": " + errorText);
      this.closeConnection();
    }

    private final void closeConnection() {
      // Cleared first so no command or frame is sent on the dead socket while the camera closes.
      AccessoryService.this.connectionHandler = null;
      AccessoryService.this.forceStopCamera();
      Log.e("AccessoryServiceImpl", "===== CONNECTION TERMINATED =====");
      // Removes any foreground notification before stopping the service.
      AccessoryService.this.stopForeground(true);
      AccessoryService.this.stopSelf();
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
      String receivedData = new String(data, Charsets.UTF_8);
      Log.d("AccessoryServiceImpl", channelId + ": " + receivedData);
      CameraControl camera;
      // Matches exact, case-sensitive text; unknown commands are ignored, and camera commands are
      // dropped while cameraContainer is null.
      switch(receivedData) {
      case "flashUp":
        AppUtilsKt.logUsingFlash(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.flashNext();
        }
        break;
      case "exposureDown":
        AppUtilsKt.logUsingExposure(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.exposureDown();
        }
        break;
      case "stopVideoRecording":
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.stopRecording();
        }
        break;
      case "trialStarted":
        AccessoryService.this.androidAppPremiumCheck();
        break;
      case "appPurchased":
        // Clears trial for this session, records the purchase once for a first install, and clears
        // the stored need-upgrade mark.
        AccessoryService.this.isTrial = false;
        if (AccessoryService.this.isFirstInstallFlag) {
          AccessoryService.this.getSharedPrefHelper().setPurchaseTracked(true);
          AccessoryService.this.isFirstInstallFlag = false;
        }

        AccessoryService.this.getSharedPrefHelper().setTizenNeedUpgrade(false);
        EventBus.getDefault().post(new Exposure());
        break;
      case "stopCamera":
        AccessoryService.this.forceStopCamera();
        break;
      case "previewOnPhone":
        AccessoryService.this.showPhonePreview();
        break;
      case "stopTimer":
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.cancelAutoFocusTimer();
        }
        break;
      case "takePicture":
        AppUtilsKt.logTakePhoto(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.autoFocusAndCapture();
        }
        break;
      case "startTimer":
        AppUtilsKt.logUseTimer(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.startAutoFocusTimer();
        }
        break;
      case "zoomDown":
        AppUtilsKt.logUsingZoom(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.zoomOut();
        }
        break;
      case "zoomUp":
        AppUtilsKt.logUsingZoom(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.zoomIn();
        }
        break;
      case "startCamera":
        // The two start commands differ only in the device shape they store, which onPowerUpReady
        // reads to choose the camera size.
        AccessoryService.this.getSharedPrefHelper().setTizenDevice("rectangle");
        AccessoryService.this.tryToShowPowerUpActivity();
        break;
      case "exposureUp":
        AppUtilsKt.logUsingExposure(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.exposureUp();
        }
        break;
      case "startCameraS":
        AccessoryService.this.getSharedPrefHelper().setTizenDevice("round");
        AccessoryService.this.tryToShowPowerUpActivity();
        break;
      case "swapCamera":
        AppUtilsKt.logSwapCamera(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.switchCamera();
        }
        break;
      case "startVideoRecording":
        AppUtilsKt.logRecordVideo(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.startRecording();
        }
        break;
      case "flashDown":
        AppUtilsKt.logUsingFlash(AccessoryService.this);
        camera = AccessoryService.this.cameraContainer;
        if (camera != null) {
          camera.flashPrevious();
        }
        break;
      default:
        break;
      }

    }

    public ServiceConnection() {
      super("ServiceConnection");
    }
  }

  /**
   * Returned by onBind so clients bound in the same process can reach the service instance.
   */
  public final class LocalBinder extends Binder {
    public final AccessoryService getService() {
      return AccessoryService.this;
    }
  }
}

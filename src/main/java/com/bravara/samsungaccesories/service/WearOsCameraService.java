/*
 * Runs the phone camera for a watch: Intent actions from the wearable listener drive a camera
 * controller, and camera callbacks go back to the active watch node over the Wearable message
 * client as UTF-8 text or raw bytes. A start_phone_app action records the node and checks
 * permissions. onPowerUpReady, called directly or through an EventBus Analyzer event, then builds
 * the controller and a fixed-rate timer that forwards the latest preview frame. Once the camera is
 * ready, a repeating idle check sends pong every four seconds and shuts everything down if no ping
 * came within that window. killCamera closes the camera, cancels the timer, forgets the node and
 * stops the service.
 */
package com.bravara.samsungaccesories.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.wearable.Wearable;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bravara.samsungaccesories.AppUtilsKt;
import com.bravara.samsungaccesories.CameraControl;
import com.bravara.samsungaccesories.CameraXController;
import com.bravara.samsungaccesories.NotificationHelper;
import com.bravara.samsungaccesories.SharedPrefHelper;
import com.bravara.samsungaccesories.events.Analyzer;
import com.bravara.samsungaccesories.events.Capture;
import com.bravara.samsungaccesories.events.FlagPair;
import com.bravara.samsungaccesories.events.Preview;
import com.bravara.samsungaccesories.events.Torch;
import com.bravara.samsungaccesories.ui.BlankIntentProcessorActivity;
import com.bravara.samsungaccesories.ui.MainActivity;
import com.bravara.samsungaccesories.ui.PhonePreviewActivity;
import com.bravara.wristcamera.R;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the camera listener callbacks and LifecycleOwner; most callbacks become a single
 * message to the active watch, while preview frames are buffered for the timer.
 */
public final class WearOsCameraService extends Service implements CameraControl.CameraListener, LifecycleOwner {
   /**
    * Paths of messages sent to the watch; text payloads are UTF-8, and photos and preview frames
    * go as raw bytes.
    */
   private static final String WARNING_ERROR = "warning_error";
   private static final String FATAL_ERROR = "fatal_error";
   private static final String PREVIEW_ON = "preview_on";
   private static final String PREVIEW_OFF = "preview_off";
   private static final String CAMERA_READY = "camera_ready";
   private static final String PHOTO_TAKEN = "photo_taken";
   private static final String VIDEO_FINISHED = "video_finished";
   private static final String ZOOM_INFO = "zoom_info";
   private static final String EXPOSURE_INFO = "exposure_info";
   private static final String FLASH_INFO = "flash_info";
   private static final String DISCONNECT_FROM_PHONE = "disconnect_from_phone";
   private static final String PONG = "pong";
   private final String logTag = "WearOSCameraService";
   /**
    * Created in onCreate, then moved to STARTED by each start command and to DESTROYED in
    * onDestroy.
    */
   public LifecycleRegistry lifecycleRegistry;
   private final Lazy<SharedPrefHelper> settings$delegate = LazyKt.lazy(new Function0<SharedPrefHelper>() {
      @Override
      public final SharedPrefHelper invoke() {
         return new SharedPrefHelper(WearOsCameraService.this);
      }
   });
   private CameraControl cameraControl;
   private Timer frameTimer;
   private HandlerThread serviceThread;
   private TimerTask frameTimerTask;
   /**
    * Starts true and becomes false only when onCameraReady sees the upgraded setting; it is passed
    * to the rating notification.
    */
   private boolean isTrial = true;
   private boolean startLogged;
   /**
    * Period of the frame timer: 66 ms gives about 15 preview frames per second.
    */
   private final long frameIntervalMs = 66L;
   /**
    * Latest preview frame, written by onCameraStream and taken by the timer; a newer frame
    * overwrites an unsent one, so at most one frame waits.
    */
   private byte[] pendingFrame;
   private int orientation;
   /**
    * Watch that receives all outgoing messages; set by the first start_phone_app and cleared by
    * killCamera, and while it is null every send is dropped.
    */
   private String activeNodeId;
   /**
    * Serves as both the delay between idle checks and the longest gap allowed since the last ping.
    */
   private final long idleTimeoutMs = 4000L;
   /**
    * Reset when the camera becomes ready and on each ping action.
    */
   private long lastPingTime = System.currentTimeMillis();
   /**
    * No-argument Handler, bound to the looper of the thread that constructs the service; the idle
    * checks run there.
    */
   private final Handler handler = new Handler();
   /**
    * Reset by each start_phone_app and set once a photo is sent; read by the rating notification
    * in onDestroy.
    */
   private boolean photoTaken;
   /**
    * Created on first use in onCreate and reused by onDestroy, so enable and disable act on the
    * same listener.
    */
   private final Lazy<OrientationListener> orientationListener$delegate = LazyKt.lazy(new Function0<OrientationListener>() {
      @Override
      public final OrientationListener invoke() {
         return new OrientationListener(WearOsCameraService.this);
      }
   });

   /**
    * Static accessor so OrientationListener can reach the private controller.
    */
   public static final CameraControl getCameraControl(WearOsCameraService service) {
      return service.cameraControl;
   }

   /**
    * Called from the frame timer task on the Timer thread.
    */
   public static final void onFrameTimerTick(WearOsCameraService service) {
      service.sendPendingFrame();
   }

   /**
    * Each check reschedules itself, so once onCameraReady starts the chain it repeats every
    * idleTimeoutMs.
    */
   private final void scheduleIdleCheck() {
      this.handler.postDelayed(new Runnable() {
         @Override
         public final void run() {
            WearOsCameraService.checkIdle(WearOsCameraService.this);
         }
      }, this.idleTimeoutMs);
   }

   /**
    * Example: a last ping at 0 ms and a check at 4001 ms give a gap of 4001, over 4000, so the
    * camera is killed; the PONG that follows is dropped because killCamera cleared the node. The
    * next check is scheduled either way, until onDestroy removes pending callbacks.
    */
   private static final void checkIdle(WearOsCameraService service) {
      if (System.currentTimeMillis() - service.lastPingTime > service.idleTimeoutMs) {
         service.killCamera();
      }

      service.sendToWear(PONG, null);
      service.scheduleIdleCheck();
   }

   private final SharedPrefHelper getSettings() {
      return this.settings$delegate.getValue();
   }

   /**
    * The disconnect notice goes out first, while the node is still set; cancelling the task and
    * the timer stops frame forwarding before the service stops.
    */
   private final void killCamera() {
      this.sendToWear(DISCONNECT_FROM_PHONE, null);
      Log.d(this.logTag, "killCamera()");
      CameraControl control = this.cameraControl;
      if (control != null) {
         control.closeCamera(true);
      }

      Timer timer = this.frameTimer;
      TimerTask task = this.frameTimerTask;
      if (task != null) {
         task.cancel();
      }

      if (timer != null) {
         timer.cancel();
      }

      this.frameTimerTask = null;
      this.frameTimer = null;
      this.activeNodeId = null;
      this.stopSelf();
   }

   /**
    * Runs on the Timer thread. Clearing the frame before sending means a frame is never sent twice,
    * and one that arrives during the send waits for the next tick.
    */
   private final void sendPendingFrame() {
      byte[] frame = this.pendingFrame;
      if (frame != null) {
         this.pendingFrame = null;
         this.sendToWear("camera_preview", frame);
      }
   }

   /**
    * Reads the node once at entry; with no node the message is dropped, and the result of
    * sendMessage is not awaited.
    */
   private final void sendToWear(String path, byte[] data) {
      String nodeId = this.activeNodeId;
      if (nodeId != null) {
         Wearable.getMessageClient(this).sendMessage(nodeId, path, data);
      }
   }

   /**
    * Does nothing before the controller exists. With a surface already present the watch is told
    * preview is on; otherwise the phone preview activity opens, which needs FLAG_ACTIVITY_NEW_TASK
    * when started from a service.
    */
   private final void showPhonePreview() {
      CameraControl control = this.cameraControl;
      if (control != null) {
         if (control.hasSurface()) {
            this.sendToWear(PREVIEW_ON, null);
            return;
         }

         Intent intent = new Intent(this, PhonePreviewActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         this.startActivity(intent);
      }

   }

   /**
    * An existing node is kept rather than replaced, so a start from a second watch leaves the
    * first one as the target.
    */
   private final void startPhoneApp(String nodeId) {
      this.photoTaken = false;
      if (this.activeNodeId == null) {
         this.activeNodeId = nodeId;
      }

      this.checkPermissions();
   }

   private final void checkPermissions() {
      // Clears sticky events left by an earlier run, such as the Preview from onDestroy and the
      // FlagPair from onPowerUpReady.
      EventBus.getDefault().removeAllStickyEvents();
      int cameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
      int readPermission = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
      int writePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      String errorMessage;
      // Camera and both storage permissions are required, and from API 29 the overlay permission is
      // also required.
      if (cameraPermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED
            && writePermission == PackageManager.PERMISSION_GRANTED) {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this)) {
            // When launchPowerUp returns false the camera starts directly, on this thread and
            // including the 500 ms sleep; when it returns true nothing starts here, and the camera
            // waits for an Analyzer event to reach onPowerUpReady.
            if (!AppUtilsKt.launchPowerUp(this)) {
               this.onPowerUpReady(new Analyzer());
            }

            return;
         }

         errorMessage = this.getString(R.string.overlay_permission_needed);
      } else {
         errorMessage = this.getString(R.string.error_permission_needed);
      }

      this.onCameraError(errorMessage);
   }

   private final void showRateNotification() {
      // FLAG_IMMUTABLE is needed because apps targeting API 31 or later must state mutability for
      // a PendingIntent.
      PendingIntent ratePendingIntent = PendingIntent.getActivity(this, 0, BlankIntentProcessorActivity.Companion.createRateTrialIntent(this), PendingIntent.FLAG_IMMUTABLE);
      NotificationHelper.showRatingNotification(this, this.photoTaken, this.isTrial, 3, this.getSettings(), ratePendingIntent);
   }

   private final void updatePingTime() {
      this.lastPingTime = System.currentTimeMillis();
   }

   public final int getOrientation() {
      return this.orientation;
   }

   public final LifecycleRegistry getLifecycleRegistry() {
      return this.lifecycleRegistry;
   }

   @Override
   public Lifecycle getLifecycle() {
      return this.getLifecycleRegistry();
   }

   public final OrientationEventListener getOrientationListener() {
      return this.orientationListener$delegate.getValue();
   }

   /**
    * Start-only service: binding returns null, so clients cannot bind.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * The error is sent before killCamera, because that clears the node and later sends are
    * dropped.
    */
   @Override
   public void onCameraError(String message) {
      String path = FATAL_ERROR;
      byte[] bytes = message.getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
      this.killCamera();
   }

   @Override
   public void onCameraExposure(int exposure) {
      String value = String.valueOf(exposure);
      String path = EXPOSURE_INFO;
      byte[] bytes = value.getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
   }

   @Override
   public void onCameraFlashChanged(String flashStatus) {
      String path = FLASH_INFO;
      byte[] bytes = flashStatus.toUpperCase().getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
   }

   @Override
   public void onCameraReady(boolean hasPreview) {
      boolean isPremium = this.getSettings().isUpgraded();
      if (isPremium) {
         this.isTrial = false;
      }

      StringBuilder builder = new StringBuilder();
      builder.append("Camera ready, is it premium? ");
      builder.append(isPremium);
      String path = builder.toString();
      Log.d(this.logTag, path);
      path = CAMERA_READY;
      String value = String.valueOf(isPremium);
      byte[] bytes = value.getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
      // The watch is told preview is on when the controller reports one or the old-camera setting
      // is on, and off otherwise.
      if (hasPreview || this.getSettings().isUseOldCamera()) {
         path = PREVIEW_ON;
         this.sendToWear(path, null);
      } else {
         path = PREVIEW_OFF;
         this.sendToWear(path, null);
      }

      // The ping clock is reset first so the first idle check measures from readiness, not from
      // service creation.
      this.lastPingTime = System.currentTimeMillis();
      this.scheduleIdleCheck();
   }

   @Override
   public void onCameraStream(byte[] byteArray) {
      // Only stores the frame; the timer thread sends it, so at most one frame per 66 ms goes out
      // however fast frames arrive.
      this.pendingFrame = byteArray;
   }

   @Override
   public void onCameraWarning(String message) {
      String path = WARNING_ERROR;
      byte[] bytes = message.getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
   }

   @Override
   public void onCameraZoomChanged(float zoom) {
      // Example: 2.04f becomes "2.0"; the decimal separator follows the default locale, so some
      // locales produce "2,0".
      String value = String.format("%.1f", zoom);
      String path = ZOOM_INFO;
      byte[] bytes = value.getBytes(Charsets.UTF_8);
      this.sendToWear(path, bytes);
   }

   @Override
   public void onCreate() {
      // The registry must exist before anything calls getLifecycle.
      this.setLifecycleRegistry(new LifecycleRegistry(this));
      this.getLifecycleRegistry().setCurrentState(Lifecycle.State.CREATED);
      EventBus.getDefault().register(this);
      HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
      this.serviceThread = thread;
      thread.start();
      Looper looper = thread.getLooper();
      new ServiceHandler(looper);
      NotificationHelper.createNotificationChannel(this);
      // Enabled only where the sensor can report orientation; onDestroy uses the same check before
      // disabling.
      if (this.getOrientationListener().canDetectOrientation()) {
         this.getOrientationListener().enable();
      }

      Log.d(this.logTag, "Service created");
   }

   @Override
   public void onDestroy() {
      EventBus.getDefault().unregister(this);
      this.getLifecycleRegistry().setCurrentState(Lifecycle.State.DESTROYED);
      if (this.getOrientationListener().canDetectOrientation()) {
         this.getOrientationListener().disable();
      }

      // Removes pending idle checks, which ends their self-rescheduling chain.
      this.handler.removeCallbacksAndMessages(null);
      this.serviceThread.quit();
      EventBus.getDefault().removeAllStickyEvents();
      // Other subscribers are told the session ended: a torch event with false, a plain
      // FlagPair(false, true), and a sticky Preview that later subscribers also receive.
      EventBus.getDefault().post(new Torch(false, 1, null));
      EventBus.getDefault().post(new FlagPair(false, true));
      this.showRateNotification();
      EventBus.getDefault().postSticky(new Preview());
      Log.d(this.logTag, "Service destroyed");
      super.onDestroy();
   }

   @Override
   public void onPhotoTaken(byte[] byteArray) {
      // A non-upgraded user is flagged as needing an upgrade after the first photo; the flag is
      // written only once.
      if (!this.getSettings().isUpgraded() && !this.getSettings().isWearOsNeedUpgrade()) {
         this.getSettings().setWearOsNeedUpgrade(true);
      }

      StringBuilder builder = new StringBuilder();
      builder.append("onPhotoTaken: ");
      builder.append(byteArray.length);
      String logMessage = builder.toString();
      Log.d(this.logTag, logMessage);
      this.sendToWear(PHOTO_TAKEN, byteArray);
      this.photoTaken = true;
   }

   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public final void onPowerUpDestroyedEvent(Capture event) {
      String errorMessage = this.getString(R.string.keep_app_open_on_phone);
      this.onCameraError(errorMessage);
   }

   @Subscribe(
      threadMode = ThreadMode.BACKGROUND
   )
   public final void onPowerUpReady(Analyzer event) {
      try {
         // The 500 ms pause comes before any camera work; on a direct call from checkPermissions
         // it blocks the caller.
         Thread.sleep(500L);

         try {
            // A repeated start replaces the running camera and frame timer: both stop first.
            if (this.cameraControl != null) {
               this.cameraControl.closeCamera(true);
            }
            if (this.frameTimer != null) {
               this.frameTimer.cancel();
            }
            CameraControl control = new CameraXController(this, this, EventBus.getDefault());
            this.cameraControl = control;
            if (this.cameraControl != null) {
               control.startCamera(this, CameraXController.Companion.getDefaultCamera(), this.orientation);
            }

            this.frameTimer = new Timer();
            TimerTask task;
            Timer timer;
            if (this.frameTimer != null) {
               timer = this.frameTimer;
               long interval = this.frameIntervalMs;
               task = new TimerTask() {
                  @Override
                  public void run() {
                     WearOsCameraService.onFrameTimerTick(WearOsCameraService.this);
                  }
               };
               // The first frame goes out after 66 ms and then every 66 ms, at a fixed rate on the
               // Timer's own thread.
               timer.scheduleAtFixedRate(task, interval, interval);
            } else {
               task = null;
            }

            this.frameTimerTask = task;
            // Sticky, so subscribers that register later still receive it; checkPermissions clears
            // it on the next start.
            EventBus.getDefault().postSticky(new FlagPair(true, true));
         } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            String errorMessage = this.getString(R.string.close_other_camera_app);
            this.onCameraError(errorMessage);
            this.killCamera();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   @Override
   public void onRecordingStopped() {
      this.sendToWear(VIDEO_FINISHED, null);
   }

   /**
    * With START_NOT_STICKY the system does not recreate the service after its process is killed,
    * so it never restarts with a null intent.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (!this.startLogged) {
         Log.d(this.logTag, "WearOsCameraService starting");
         this.startLogged = true;
      }

      this.getLifecycleRegistry().setCurrentState(Lifecycle.State.STARTED);
      String action = intent.getAction();
      if (action != null) {
         CameraControl control;
         switch (action) {
         case "flash_down":
            // Camera commands are ignored until onPowerUpReady has created the controller.
            control = this.cameraControl;
            if (control != null) {
               control.flashPrevious();
            }
            break;
         case "exposure_up":
            control = this.cameraControl;
            if (control != null) {
               control.exposureUp();
            }
            break;
         case "take_photo":
            control = this.cameraControl;
            if (control != null) {
               control.autoFocusAndCapture();
            }
            break;
         case "start_recording":
            control = this.cameraControl;
            if (control != null) {
               control.startRecording();
            }
            break;
         case "stop_recording":
            control = this.cameraControl;
            if (control != null) {
               control.stopRecording();
            }
            break;
         case "zoom_up":
            control = this.cameraControl;
            if (control != null) {
               control.zoomIn();
            }
            break;
         case "ping":
            // Only the timestamp moves; the next idle check compares against it.
            this.updatePingTime();
            break;
         case "disconnect_from_wear":
            this.killCamera();
            break;
         case "exposure_down":
            control = this.cameraControl;
            if (control != null) {
               control.exposureDown();
            }
            break;
         case "switch_camera":
            control = this.cameraControl;
            if (control != null) {
               control.switchCamera();
            }
            break;
         case "flash_up":
            control = this.cameraControl;
            if (control != null) {
               control.flashNext();
            }
            break;
         case "zoom_down":
            control = this.cameraControl;
            if (control != null) {
               control.zoomOut();
            }
            break;
         case "start_phone_app":
            // Reuses action to hold the node id that MyWearableListenerService put in the
            // activeNodeId extra.
            action = intent.getStringExtra("activeNodeId");
            this.startPhoneApp(action);
            break;
         case "show_phone_preview":
            this.showPhonePreview();
            break;
         default:
            break;
         }
      }

      return Service.START_NOT_STICKY;
   }

   public final void setLifecycleRegistry(LifecycleRegistry registry) {
      this.lifecycleRegistry = registry;
   }

   public final void setOrientation(int orientation) {
      this.orientation = orientation;
   }

   @Override
   public void permissionNeeded() {
      // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(intent);
   }

   // Rethrows any throwable, checked ones included, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates unchanged; the
      // RuntimeException return type lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }

   private final class ServiceHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
      }

      public ServiceHandler(Looper looper) {
         super(looper);
      }
   }
}

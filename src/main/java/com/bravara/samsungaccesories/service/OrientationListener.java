/*
 * Turns the sensor's device angle into a Surface rotation constant, stores it on the owning camera
 * service, and pushes it to that service's camera controller once one exists. Updates arrive at
 * the UI sensor rate.
 */
package com.bravara.samsungaccesories.service;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.bravara.samsungaccesories.CameraControl;

public final class OrientationListener extends OrientationEventListener {
   final WearOsCameraService owner;

   OrientationListener(WearOsCameraService service) {
      super(service, SensorManager.SENSOR_DELAY_UI);
      this.owner = service;
   }

   @Override
   public void onOrientationChanged(int degrees) {
      boolean isNear90;
      if (45 <= degrees && degrees < 135) {
         isNear90 = true;
      } else {
         isNear90 = false;
      }

      // Maps the device angle to one of four rotation values
      int rotation;
      // Example: 100 degrees falls in 45 to 134 and yields ROTATION_270; 0 to 44, 315 to 359 and
      // ORIENTATION_UNKNOWN (-1) all end in ROTATION_0.
      if (isNear90) {
         rotation = Surface.ROTATION_270;
      } else if (135 <= degrees && degrees < 225) {
         rotation = Surface.ROTATION_180;
      } else if (225 <= degrees && degrees < 315) {
         rotation = Surface.ROTATION_90;
      } else {
         rotation = Surface.ROTATION_0;
      }

      this.owner.setOrientation(rotation);
      CameraControl control = WearOsCameraService.getCameraControl(this.owner);
      if (control != null) {
         CameraControl.DefaultImpls.setRotation$default(control, this.owner.getOrientation(), false, 2, null);
      }

   }
}

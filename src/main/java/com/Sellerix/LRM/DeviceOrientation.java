/*
 * Starts listening for device rotation as soon as an instance is built, and passes each valid
 * angle in degrees to native code; the listener is enabled only when the device reports it can
 * detect orientation.
 */
package com.Sellerix.LRM;

import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

public class DeviceOrientation
{
  private static final String LRM_LOG_TAG = "LRM::DeviceOrientation";
  
  private OrientationEventListener mOrientationEventListener;
    
  public DeviceOrientation() {
     mOrientationEventListener = null;
     LRMActivity activity = LRMActivity.getActivity();
     mOrientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
       @Override
       public void onOrientationChanged(int orientation) {
         // The listener reports ORIENTATION_UNKNOWN (-1) when the device lies near flat, and such
         // readings are dropped here.
         if (orientation >= 0 && orientation < 360) {
            onRotationChange(orientation);
         }
       }
     };
     if (mOrientationEventListener.canDetectOrientation()) {
       mOrientationEventListener.enable();
       Log.w(LRM_LOG_TAG, "Can Detect Orientation!");
     } else {
       Log.w(LRM_LOG_TAG, "Can't Detect Orientation!");
     }
  }
    
  private static native void onRotationChange(int rotation);
}

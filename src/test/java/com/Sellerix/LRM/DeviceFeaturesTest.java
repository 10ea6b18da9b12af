package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.Sellerix.evomobile.NotificationServiceOEM;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtNativeSide;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LRMActivity activity;

    @Before
    public void launch() {
        Launcher.installProviders(app);
        activity = Robolectric.buildActivity(LRMActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void orientationAnglesReachTheQtSideButNotTheFlatReading() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        new DeviceOrientation();
        assertEquals(Arrays.asList("onRotationChange(0)", "onRotationChange(270)"), QtNativeSide.callsDuring(() -> {
            for (float[] values : new float[][] {{0f, 9.8f, 0f}, {0f, 0f, 9.8f}, {9.8f, 0f, 0f}})
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }));
    }

    @Test
    public void locationAsksForPermissionThenReportsWhatItsListenerGetsUntilStopped() throws Exception {
        DeviceLocation location = new DeviceLocation();
        location.start();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.start();
        java.lang.reflect.Field field = DeviceLocation.class.getDeclaredField("m_listener");
        field.setAccessible(true);
        DeviceLocation.LocationEventListener listener = (DeviceLocation.LocationEventListener) field.get(location);
        assertNotNull(listener);
        Location fix = new Location("fused");
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAltitude(34.0);
        assertEquals(Arrays.asList("onLocationChange(52.5, 13.4, 34.0)"), QtNativeSide.callsDuring(() -> listener.onLocationChanged(fix)));

        location.stop();
        assertEquals(Arrays.asList(), QtNativeSide.callsDuring(() -> listener.onLocationChanged(fix)));
    }

    @Test
    public void storageReportsLocationsAndSavesAnImageThroughTheQtSide() throws Exception {
        DeviceStorage storage = new DeviceStorage();
        File external = activity.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageEmulated(external, true);
        assertEquals(Arrays.asList("addStorageLocation(1, " + activity.getFilesDir().getPath() + ")", "addStorageLocation(3, " + external.getPath() + ")"),
            QtNativeSide.callsDuring(storage::fetchStorageLocations));
        ShadowEnvironment.setExternalStorageEmulated(external, false);
        assertEquals("addStorageLocation(2, " + external.getPath() + ")", QtNativeSide.callsDuring(storage::fetchStorageLocations).get(1));

        assertTrue(storage.isWritingToExternalStoragePermitted());
        assertTrue(storage.askForWritingToExternalStoragePermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        assertTrue(storage.saveImageAs("snapshot.png"));
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor images = activity.getContentResolver().query(collection, null, null, null, null)) {
            assertTrue(images.moveToFirst());
            assertEquals("snapshot.png", images.getString(images.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
            assertEquals(0, images.getInt(images.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)));
            Uri image = ContentUris.withAppendedId(collection, images.getLong(images.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream in = activity.getContentResolver().openInputStream(image)) {
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
            }
        }
    }

    @Test
    public void messagingServiceTakesAMessage() {
        // Delivered as Firebase hands a data message to the app's MESSAGING_EVENT service.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("eventId", "e1").putExtra("google.message_id", "m1");
        Robolectric.buildService(NotificationServiceOEM.class).create().get().handleIntent(message);
    }
}

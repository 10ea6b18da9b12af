/*
 * Checks the device bridges under Robolectric: orientation, location, storage, and a cloud push
 * notification, each observed through the calls they make to the Qt side. The @Before method
 * installs the stub providers and starts LRMActivity, which some tests need for permission
 * requests and content access.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowLooper;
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
        // The instance is not kept, yet sensor events still reach the Qt side, so creating it
        // registers its listener.
        new DeviceOrientation();
        // Gravity along y gives 0 and along x gives 270, while gravity along z, the device lying
        // flat, gives no call.
        assertEquals(Arrays.asList("onRotationChange(0)", "onRotationChange(270)"), QtNativeSide.callsDuring(() -> {
            for (float[] values : new float[][] {{0f, 9.8f, 0f}, {0f, 0f, 9.8f}, {9.8f, 0f, 0f}})
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }));
    }

    /**
     * Builds a GPS-provider fix with the given position, altitude and timestamp.
     */
    private static Location fix(double lat, double lon, double alt, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void locationAsksForPermissionThenReportsTheDevicesFixesUntilStopped() {
        DeviceLocation location = new DeviceLocation();
        // Without the permission, start reports nothing and asks for fine location instead.
        assertEquals(Arrays.asList(), QtNativeSide.callsDuring(location::start));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // This fix is simulated before start and is still reported once start runs with the
        // permission granted.
        shadowOf(device).simulateLocation(fix(52.5, 13.4, 34.0, now));
        assertEquals(Arrays.asList("onLocationChange(52.5, 13.4, 34.0)"), QtNativeSide.callsDuring(() -> {
            location.start();
            ShadowLooper.idleMainLooper();
        }));
        assertEquals(Arrays.asList("onLocationChange(52.6, 13.5, 35.0)"), QtNativeSide.callsDuring(() -> {
            // The later timestamp makes this a newer fix than the first.
            shadowOf(device).simulateLocation(fix(52.6, 13.5, 35.0, now + 2000));
            ShadowLooper.idleMainLooper();
        }));

        // After stop, further fixes produce no calls.
        location.stop();
        assertEquals(Arrays.asList(), QtNativeSide.callsDuring(() -> {
            shadowOf(device).simulateLocation(fix(52.7, 13.6, 36.0, now + 4000));
            ShadowLooper.idleMainLooper();
        }));
    }

    @Test
    public void storageReportsLocationsAndSavesAnImageThroughTheQtSide() throws Exception {
        DeviceStorage storage = new DeviceStorage();
        File external = activity.getExternalFilesDirs(null)[0];
        // Emulated external storage is reported with type 3 and internal storage with type 1;
        // non-emulated storage gets type 2, and an unknown state drops the external entry.
        ShadowEnvironment.setExternalStorageEmulated(external, true);
        assertEquals(Arrays.asList("addStorageLocation(1, " + activity.getFilesDir().getPath() + ")", "addStorageLocation(3, " + external.getPath() + ")"),
            QtNativeSide.callsDuring(storage::fetchStorageLocations));
        ShadowEnvironment.setExternalStorageEmulated(external, false);
        // Only the second call is checked, because the first is the unchanged internal entry.
        assertEquals("addStorageLocation(2, " + external.getPath() + ")", QtNativeSide.callsDuring(storage::fetchStorageLocations).get(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals(Arrays.asList("addStorageLocation(1, " + activity.getFilesDir().getPath() + ")"), QtNativeSide.callsDuring(storage::fetchStorageLocations));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        assertTrue(storage.isWritingToExternalStoragePermitted());
        assertTrue(storage.askForWritingToExternalStoragePermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request uses request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Saving goes through MediaStore: the row has the given display name and is no longer
        // pending, and its data starts with the PNG signature, whose bytes 1 to 3 spell "PNG".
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
    public void cloudEventNotificationInTheBackgroundIsShownAndItsClickOpensTheEvent() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // A cached process importance makes the app count as being in the background when the push
        // arrives.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        // An FCM-style message: the notification title and body, plus the event's id, channel,
        // time, archive flag, server and user as data.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1")
            .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Gate").putExtra("gcm.n.body", "Motion on gate")
            .putExtra("eventId", "ev-1").putExtra("channel", "4").putExtra("time", "1700000000").putExtra("gotoArchive", "true")
            .putExtra("serverId", "2").putExtra("serverUrl", "https://cloud/x").putExtra("username", "anna").putExtra("text", "Motion on gate");
        Robolectric.buildService(NotificationServiceOEM.class).create().get().handleIntent(message);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // If several notifications carry the title, the last one listed is used.
        for (Notification n : shadowOf(notifications).getAllNotifications())
            if ("Gate".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                shown = n;
        assertEquals("Motion on gate", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LRMActivity.class.getName(), click.getComponent().getClassName());
        // Opening the activity with the saved click intent makes it send the cloud event to the Qt
        // side.
        assertTrue(QtNativeSide.callsDuring(() -> Robolectric.buildActivity(LRMActivity.class, click).setup()).contains(LRMActivityTest.CLOUD_EVENT));
    }
}

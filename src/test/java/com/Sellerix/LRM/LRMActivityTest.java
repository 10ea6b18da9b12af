/*
 * Drives LRMActivity under Robolectric and checks which calls reach the Qt side through the
 * QtNativeSide stub, whose callsDuring returns the calls recorded while the given code runs.
 * Intents built as a cloud notification click, a widget or panic click, a link or a shared file
 * are launched through launch, and the recorded calls are compared in order. Other tests call the
 * activity's public services directly, check server file sharing through ServersSharing, and check
 * how broadcasts are relayed to the foreground service. Launcher.installProviders runs before each
 * test.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;

import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtNativeSide;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class LRMActivityTest {
    /**
     * The Robolectric application used for all intents, files and shadows in a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installProviders() {
        Launcher.installProviders(app);
    }

    /**
     * Returns the activity after create, start and resume (setup) and after idling the main
     * looper, so that any work posted to the main looper during start-up has run before
     * callsDuring returns its list.
     */
    private LRMActivity launch(Intent intent) {
        LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Base64 of the UTF-8 bytes without line breaks, the form the expected cloud event uses for
     * its string fields.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The Qt call for the cloud event that the FCM notification's eight extras below carry. */
    static final String CLOUD_EVENT = "setCloudEvent({ \"eventId\": \"ev-1\", \"channel\": 4, \"time\": 1700000000, \"gotoArchive\": true, \"serverId\": 2"
        + ", \"serverUrl\": \"" + b64("https://cloud/x") + "\", \"username\": \"" + b64("anna") + "\", \"text\": \"" + b64("Motion on gate") + "\" })";

    @Test
    public void fcmNotificationClickBecomesCloudEventOnlyWithAllEightExtras() {
        // All eight extras arrive as strings, yet the expected call writes channel, time and
        // serverId as numbers and gotoArchive as a boolean, while serverUrl, username and text are
        // Base64-encoded through b64.
        Intent click = new Intent(app, LRMActivity.class)
            .putExtra("eventId", "ev-1").putExtra("channel", "4").putExtra("time", "1700000000")
            .putExtra("gotoArchive", "true").putExtra("serverId", "2").putExtra("serverUrl", "https://cloud/x")
            .putExtra("username", "anna").putExtra("text", "Motion on gate");
        // The click yields two calls: the cloud event first, then skipBackToServersView().
        List<String> calls = QtNativeSide.callsDuring(() -> launch(click));
        assertEquals(Arrays.asList(CLOUD_EVENT, "skipBackToServersView()"), calls);

        // With one of the eight extras gone, the same launch yields no Qt call at all, not even
        // skipBackToServersView.
        click.removeExtra("username");
        assertEquals(new ArrayList<String>(), QtNativeSide.callsDuring(() -> launch(click)));
    }

    @Test
    public void clickAndLinkIntentsReachTheQtSide() {
        // Widget click: ServerId 3 and CameraId 5 become the two arguments of setSkipTarget, in
        // that order.
        assertEquals(Arrays.asList("setSkipTarget(3, 5)", "skipBackToServersView()"), QtNativeSide.callsDuring(() -> launch(
            new Intent(app, LRMActivity.class).putExtra("WidgetClick", true).putExtra("ServerId", 3).putExtra("CameraId", 5))));

        // Notification click: the extras map to the JSON fields server, id, time, camera and
        // gotoArchive; EventId stays a quoted string, and the rest are bare numbers or a boolean.
        assertEquals(Arrays.asList(
            "setTargetEvent({ \"server\": 2, \"id\": \"e7\", \"time\": 1700000000, \"camera\": 4, \"gotoArchive\": true })",
            "skipBackToServersView()"), QtNativeSide.callsDuring(() -> launch(new Intent(app, LRMActivity.class)
                .putExtra("NotificationClick", true).putExtra("ServerId", 2).putExtra("EventId", "e7")
                .putExtra("Time", 1700000000L).putExtra("CameraId", 4).putExtra("GotoArch", true))));

        // For an evoarchive link the host part, archive42, becomes the argument; the path /clip
        // does not appear in the call.
        assertEquals(Arrays.asList("setTargetArchive(archive42)", "skipBackToServersView()"), QtNativeSide.callsDuring(() -> launch(
            new Intent(Intent.ACTION_VIEW, Uri.parse("evoarchive://archive42/clip")))));

        assertEquals(Arrays.asList("setPanicFlag(true)", "skipBackToServersView()"), QtNativeSide.callsDuring(() -> launch(
            new Intent(app, LRMActivity.class).putExtra("PanicClick", true))));

        // An activity that stays alive receives later intents through newIntent instead of a fresh
        // launch.
        ActivityController<LRMActivity> running = Robolectric.buildActivity(LRMActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // On a new intent only the target call is expected, without the skipBackToServersView()
        // that follows each fresh launch above; the OAuth2 redirect URI is passed on whole, query
        // included.
        assertEquals(Arrays.asList("setOAuth2ResponseURI(com.sellerix.evomobile://oauth2?code=abc)"), QtNativeSide.callsDuring(() ->
            running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.sellerix.evomobile://oauth2?code=abc")))));
        assertEquals(Arrays.asList("setSkipTarget(1, 2)"), QtNativeSide.callsDuring(() ->
            running.newIntent(new Intent().putExtra("WidgetClick", true).putExtra("ServerId", 1).putExtra("CameraId", 2))));
    }

    @Test
    public void sharedServersFileIsImportedExportedAndPicked() throws Exception {
        // The file another app would offer; later steps rewrite its content before using it again.
        File incoming = new File(app.getCacheDir(), "incoming.xml");
        Files.write(incoming.toPath(), "<Servers><Server id=\"1\"/></Servers>".getBytes(StandardCharsets.UTF_8));
        // Accepted imports are copied here, as the content check after the first import shows.
        File shared = new File(app.getFilesDir(), "sharable/shared_servers.xml");

        // A VIEW of an XML file gives three calls: verification passes with true, the view goes
        // back to the servers list, then loading of the shared servers starts.
        assertEquals(Arrays.asList("verifyServersXml(true)", "skipBackToServersView()", "processLoadingSharedServers()"),
            QtNativeSide.callsDuring(() -> launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(incoming), "text/xml"))));
        assertEquals("<Servers><Server id=\"1\"/></Servers>", new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));

        // A SEND that carries the file as EXTRA_STREAM with type application/xml takes the same
        // path as a VIEW.
        assertEquals(Arrays.asList("verifyServersXml(true)", "skipBackToServersView()", "processLoadingSharedServers()"),
            QtNativeSide.callsDuring(() -> launch(new Intent(Intent.ACTION_SEND).setType("application/xml").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(incoming)))));

        // shared is deleted first, so the exists check proves that a rejected MIME type copies
        // nothing.
        shared.delete();
        assertFalse(ServersSharing.verifyIntention(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(incoming), "image/png")));
        assertFalse(shared.exists());

        // A well-formed file whose root is not Servers fails verification: verifyServersXml(false)
        // is the only call, and verifyIntention returns false.
        Files.write(incoming.toPath(), "<Cameras/>".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("verifyServersXml(false)"),
            QtNativeSide.callsDuring(() -> assertFalse(ServersSharing.verifyIntention(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(incoming), "text/xml")))));

        LRMActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Sharing fails while sharable/servers.xml does not exist.
        assertFalse(ServersSharing.share(activity));
        File servers = new File(app.getFilesDir(), "sharable/servers.xml");
        Files.write(servers.toPath(), "<Servers/>".getBytes(StandardCharsets.UTF_8));
        // With the file present, share starts a chooser whose wrapped SEND intent carries a
        // FileProvider content URI under the sharable path rather than a file URI.
        assertTrue(ServersSharing.share(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.Sellerix.evomobile.fileprovider/sharable/servers.xml"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // importServers returns false for the application context and true for an activity, which
        // starts a chooser around GET_CONTENT for a result.
        assertFalse(ServersSharing.importServers(app));
        assertTrue(ServersSharing.importServers(activity));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked file comes back as the activity result, and a valid Servers file gives the
        // same three calls as a VIEW import.
        Files.write(incoming.toPath(), "<Servers/>".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("verifyServersXml(true)", "skipBackToServersView()", "processLoadingSharedServers()"),
            QtNativeSide.callsDuring(() -> shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(incoming)))));
    }

    @Test
    public void servicesCalledByTheQtSide() throws Exception {
        LRMActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Robolectric's default locale is English, so the language code is en.
        assertEquals("en", activity.getSystemLanguage());

        // Launcher.network switches the active network type: WiFi counts as non-mobile, mobile
        // data does not.
        Launcher.network(app, ConnectivityManager.TYPE_WIFI);
        assertTrue(activity.isNonMobileDataConnectionActive());
        Launcher.network(app, ConnectivityManager.TYPE_MOBILE);
        assertFalse(activity.isNonMobileDataConnectionActive());

        // The path goes to MediaScannerConnection, whose shadow records the scanned paths.
        activity.scanMedia("/sdcard/DCIM/shot.jpg");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/shot.jpg"));

        // The ratios are compared with zero tolerance, so they must equal density and
        // scaledDensity exactly.
        assertEquals(activity.getResources().getDisplayMetrics().density, activity.dpToPxRatio(), 0.0);
        assertEquals(activity.getResources().getDisplayMetrics().scaledDensity, activity.spToPxRatio(), 0.0);

        // Whether the app runs on a TV follows the leanback system feature.
        assertFalse(activity.isRunningOnTV());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(activity.isRunningOnTV());

        // Each ask method returns false and requests its permission while the permission is not
        // granted, and returns true once it is granted.
        assertFalse(activity.askForMicrophonePermissionsIfNeeded());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.askForLocationPermissionsIfNeeded());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(activity.askForMicrophonePermissionsIfNeeded());
        assertTrue(activity.askForLocationPermissionsIfNeeded());

        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Five results across request codes 1 to 4, with camera code 2 sent once denied and once
        // granted, must yield exactly these four calls in this order.
        assertEquals(Arrays.asList("retryCameraDetection()", "cameraPermissionDenied()", "onWritingToExternalStoragePermissionImpl(true)", "reloadCurrentView()"),
            QtNativeSide.callsDuring(() -> {
                activity.onRequestPermissionsResult(1, new String[0], new int[0]);
                activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {denied});
                activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {granted});
                activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {granted});
                activity.onRequestPermissionsResult(4, new String[0], new int[0]);
            }));

        // This first list is discarded; the assertion below expects exactly the five actions that
        // follow the four change callbacks, read after the looper is idled.
        Launcher.startedServiceActions(app);
        assertTrue(activity.onAppConfigChanged());
        assertTrue(activity.onServerConfigChanged());
        assertTrue(activity.onServiceStringsChanged());
        assertTrue(activity.onWidgetSlotConfigChanged(6));
        ShadowLooper.idleMainLooper();
        List<String> actions = Launcher.startedServiceActions(app);
        assertEquals(Arrays.asList("com.Sellerix.evomobile.REFRESHAPPCFG", "com.Sellerix.evomobile.REFRESHSERVERCFG",
            "com.Sellerix.evomobile.REFRESHSTRINGS", "com.Sellerix.evomobile.RESETWIDGET", "com.Sellerix.evomobile.REFRESHWIDGETCFG"), actions);

        // The id is stable: a second call returns the same value, and it is also stored in the
        // STORED_HARDWARE_ID preferences under a key of the same name.
        String id = activity.getHardwareId();
        assertEquals(id, activity.getHardwareId());
        assertEquals(id, app.getSharedPreferences("STORED_HARDWARE_ID", Context.MODE_PRIVATE).getString("STORED_HARDWARE_ID", null));
        // A restart: the cached id is gone, the preferences keep it.
        java.lang.reflect.Field cached = LRMActivity.class.getDeclaredField("hardwareId");
        cached.setAccessible(true);
        cached.set(null, null);
        assertEquals(id, launch(new Intent(Intent.ACTION_MAIN)).getHardwareId());
    }

    @Test
    public void enterReachesTheKeyManagersAsBackAndGoesOnToTheActivity() {
        LRMActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // KEYCODE_ENTER reaches both managers as key code 4, Android's KEYCODE_BACK, down and then
        // up, with FiveButtonManager before MediaButtonManager each time.
        assertEquals(Arrays.asList("FiveButtonManager.onKeyDown(4)", "MediaButtonManager.onKeyDown(4)",
            "FiveButtonManager.onKeyUp(4)", "MediaButtonManager.onKeyUp(4)"), QtNativeSide.callsDuring(() -> {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }));
        // After the Enter key is released, the activity is finishing, as it would be after a Back
        // press.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastRelayForwardsToTheForegroundService() {
        // The list returned here is dropped before the broadcasts are sent.
        Launcher.startedServiceActions(app);
        Bundle extras = new Bundle();
        extras.putInt("com.Sellerix.evomobile.Preview.Number", 4);
        // The broadcast is limited to this package and carries the slot number extra.
        app.sendBroadcast(new Intent("com.Sellerix.evomobile.RESETWIDGET_BROAD").setPackage(app.getPackageName()).putExtras(extras));
        ShadowLooper.idleMainLooper();
        // The relayed start drops the _BROAD suffix from the action, keeps the Preview.Number
        // extra and names ForegroundServiceOEM explicitly as its component.
        Intent forwarded = Launcher.startedServices(app).get(0);
        assertEquals("com.Sellerix.evomobile.RESETWIDGET", forwarded.getAction());
        assertEquals(4, forwarded.getIntExtra("com.Sellerix.evomobile.Preview.Number", 0));
        assertEquals("com.Sellerix.evomobile.ForegroundServiceOEM", forwarded.getComponent().getClassName());

        // A boot broadcast, an unrelated action and a null intent passed straight to onReceive are
        // expected to give three STARTFOREGROUNDSERVICE starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        new com.Sellerix.evomobile.BroadcastReceiverOEM().onReceive(app, new Intent("some.other.ACTION"));
        new com.Sellerix.evomobile.BroadcastReceiverOEM().onReceive(app, null);
        assertEquals(Arrays.asList("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE", "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE",
            "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE"), Launcher.startedServiceActions(app));
    }
}

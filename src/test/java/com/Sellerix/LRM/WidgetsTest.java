/*
 * Exercises the preview and panic home-screen widgets against VideoServer, an HTTP camera server
 * with user admin and camera 3, which servers.xml lists as server 1. Tests place widgets through
 * the AppWidgetManager shadow, write the Qt-side files (configuration, strings, slot files, the
 * widget id mapping) through QtFiles, start ForegroundServiceOEM, and then poll the rendered views
 * with await because frames are fetched asynchronously. Other tests cover how widget ids map to
 * the ten slot numbers, the files kept when widgets are placed, deleted or restored, and the panic
 * widget's text and click.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sellerix.evomobile.PanicWidgetProviderOEM;
import com.Sellerix.evomobile.PreviewWidgetProviderOEM;
import com.Sellerix.evomobile.R;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtFiles;
import com.Sellerix.stubs.QtNativeSide;
import com.Sellerix.stubs.VideoServer;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Robolectric's Conscrypt security provider is turned off for this class.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager whose shadow creates widgets and renders their views.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private VideoServer server;
    /**
     * Stays null in tests that never start the service, which tearDown checks.
     */
    private ServiceController<com.Sellerix.evomobile.ForegroundServiceOEM> service;

    @Before
    public void setUp() throws Exception {
        Launcher.installProviders(app);
        Launcher.network(app, ConnectivityManager.TYPE_WIFI);
        server = VideoServer.startHttp().user("admin", "secret").camera(3, Color.BLUE);
        // Server 1 points at the local server's port with its credentials.
        QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, server.port(), "admin", "secret", "events=\"false\"", "") + "</Servers>");
    }

    @After
    public void tearDown() {
        // The stop command goes with start id 9 before the server shuts down.
        if (service != null)
            service.withIntent(new Intent("com.Sellerix.evomobile.STOPFOREGROUNDSERVICE")).startCommand(0, 9);
        server.stop();
    }

    private void send(String action) {
        // Commands sent through here use start id 2.
        service.withIntent(new Intent(action)).startCommand(0, 2);
    }

    private void start() {
        // Creates the service and delivers the start action with start id 1, after which the tests
        // expect widget frames to appear.
        service = Robolectric.buildService(com.Sellerix.evomobile.ForegroundServiceOEM.class,
            new Intent("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE")).create().startCommand(0, 1);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 15_000_000_000 ns is 15 s; the sleep is in the update step, so the condition is first
        // checked right after one idle, and the assertion fails with the name of what was awaited
        // once the time runs out.
        for (long end = System.nanoTime() + 15_000_000_000L; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
        }
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int imageWidth(int widgetId) {
        ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.previewImage);
        // Returns -1 when the image is not a bitmap, such as a resource drawable.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : -1;
    }

    private int imageResource(int widgetId) {
        ImageView image = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.previewImage);
        // The resource id the drawable was created from, used to recognise the not-ready icon.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void configuredSlotShowsTheCameraFrameAndUnconfiguredSlotSaysSo() throws Exception {
        // CFG_TIME_12H makes the time text end in AM or PM, as the pattern below requires.
        QtFiles.write(app, "configuration.xml", "<Configuration widgetNetwork=\"CFG_WIDNET_WIFI\" timeFormat=\"CFG_TIME_12H\"/>");
        QtFiles.write(app, "widgetstrings.xml", "<Strings STR_SLOTNOTCONFIGURED=\"Pick a camera\"/>");
        // The two widgets get slots 1 and 2, but only slot 1 gets a slot file.
        int first = shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        int second = shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        QtFiles.write(app, "widget_slot_1.xml", "<Slot slotNumber=\"1\" serverId=\"1\" cameraId=\"3\" cameraTitle=\"Gate\"/>");
        start();

        await("the frame", () -> text(first, R.id.previewTitle).equals("Gate"));
        // A bitmap 256 pixels wide shows that a frame was drawn.
        assertEquals(256, imageWidth(first));
        assertTrue(text(first, R.id.previewTime), text(first, R.id.previewTime).matches("\\d\\d:\\d\\d:\\d\\d (AM|PM)"));
        assertEquals("1", text(first, R.id.previewId));
        // The second request the server saw asks for camera 3's substream snapshot.
        assertEquals(Arrays.asList("/live/3/snapshot?stream=substream"), server.requests().subList(1, 2));
        // The slot without a file shows the STR_SLOTNOTCONFIGURED text from widgetstrings.xml.
        await("the unconfigured slot", () -> text(second, R.id.previewError).equals("Pick a camera"));
        assertEquals("2", text(second, R.id.previewId));

        // Clicking the configured widget starts LRMActivity with server 1 and camera 3 as the skip
        // target.
        shadowOf(widgets).getViewFor(first).performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(LRMActivity.class, click).setup();
        assertTrue(QtNativeSide.calls().toString(), QtNativeSide.calls().contains("setSkipTarget(1, 3)"));
    }

    @Test
    public void failingStreamsFallBackThenShowTheErrorOrTheResetImage() throws Exception {
        QtFiles.write(app, "configuration.xml", "<Configuration widgetNetwork=\"CFG_WIDNET_WIFI\" widgetInterval=\"CFG_WIDGETI_30SEC\"/>");
        QtFiles.write(app, "widgetstrings.xml", "<Strings STR_FAILEDTOGETFRAME=\"No picture\"/>");
        int widget = shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        QtFiles.write(app, "widget_slot_1.xml", "<Slot slotNumber=\"1\" serverId=\"1\" cameraId=\"3\" cameraTitle=\"Gate\"/>");
        // failStreams(3, 1) makes one stream fail, so the frame comes from the mainStream request.
        server.failStreams(3, 1);
        start();
        await("the main stream frame", () -> imageWidth(widget) == 256);
        assertTrue(server.requests().toString(), server.requests().contains("/live/3/snapshot?stream=mainStream"));
        // Without a 12-hour setting, the time has no AM/PM suffix.
        assertTrue(text(widget, R.id.previewTime).matches("\\d\\d:\\d\\d:\\d\\d"));

        // The widgets alarm comes back: both streams fail now; the image stays, the error shows.
        server.failStreams(3, 2);
        send("com.Sellerix.evomobile.UPDATEWIDGETS");
        await("the error", () -> text(widget, R.id.previewError).equals("No picture"));
        // The last good frame stays in place next to the error.
        assertEquals(256, imageWidth(widget));

        // A reset of the slot draws the initial state, and the next failure resets the image.
        Intent reset = new Intent("com.Sellerix.evomobile.RESETWIDGET").putExtra("com.Sellerix.evomobile.Preview.Number", 1);
        // The reset goes with start id 3.
        service.withIntent(reset).startCommand(0, 3);
        // After the reset, the image is the not-ready icon and the title is empty.
        await("the reset widget", () -> imageResource(widget) == R.drawable.preview_widget_not_ready_icon && text(widget, R.id.previewTitle).isEmpty());
        send("com.Sellerix.evomobile.REFRESHWIDGETCFG");
        await("the failed frame after the reset", () -> text(widget, R.id.previewTitle).equals("Gate"));
        // Because this failure follows a reset, the image stays the not-ready icon, while the
        // title and the error come back.
        assertEquals(R.drawable.preview_widget_not_ready_icon, imageResource(widget));
        assertEquals("No picture", text(widget, R.id.previewError));
    }

    @Test
    public void mobileDataWithoutWidgetPermissionFetchesNothing() throws Exception {
        // Mobile data is active while widgetNetwork allows only WiFi.
        Launcher.network(app, ConnectivityManager.TYPE_MOBILE);
        QtFiles.write(app, "configuration.xml", "<Configuration widgetNetwork=\"CFG_WIDNET_WIFI\"/>");
        shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        QtFiles.write(app, "widget_slot_1.xml", "<Slot slotNumber=\"1\" serverId=\"1\" cameraId=\"3\" cameraTitle=\"Gate\"/>");
        start();
        // With no condition to wait for, the test waits a fixed second and then checks that the
        // server saw no request at all.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), server.requests());
    }

    @Test
    public void placingDeletingAndRestoringWidgetsKeepsSlotsAndFlag() throws Exception {
        ComponentName provider = new ComponentName(app, PreviewWidgetProviderOEM.class);
        // A mapping for id 999, which the host never placed, in slot 5.
        QtFiles.write(app, "widgetids.xml", "<Widgets><Widget widgetId=\"999\" slotNum=\"5\"/></Widgets>");
        File flag = new File(app.getFilesDir(), "previewwidgetserviceneeded.flag");
        // The returned list is dropped so the check below sees only the starts caused by placing
        // widgets.
        Launcher.startedServiceActions(app);

        int first = shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        int second = shadowOf(widgets).createWidget(PreviewWidgetProviderOEM.class, R.layout.lrmpreviewwidget_layout);
        shadowOf(Looper.getMainLooper()).idle();
        String ids = QtFiles.read(app, "widgetids.xml");
        // The placed widgets take slots 1 and 2 and the stale 999 entry is gone.
        assertTrue(ids, ids.contains("<Widget widgetId=\"" + first + "\" slotNum=\"1\" />") && ids.contains("<Widget widgetId=\"" + second + "\" slotNum=\"2\" />"));
        assertFalse(ids, ids.contains("999"));
        // The flag file exists while a preview widget is placed.
        assertTrue(flag.exists());
        List<String> actions = Launcher.startedServiceActions(app);
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList("com.Sellerix.evomobile.REFRESHWIDGETCFG", "com.Sellerix.evomobile.UPDATEWIDGETS")));

        // Deleting the first widget must remove its slot file and its mapping entry, while the
        // flag stays because the second widget is still placed.
        File slotFile = QtFiles.write(app, "widget_slot_1.xml", "<Slot slotNumber=\"1\" serverId=\"1\" cameraId=\"3\" cameraTitle=\"Gate\"/>");
        new PreviewWidgetProviderOEM().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        assertFalse(slotFile.exists());
        assertFalse(QtFiles.read(app, "widgetids.xml").contains("widgetId=\"" + first + "\""));
        assertTrue(flag.exists());

        // A restore hands the second widget's slot to the id the host gives it now.
        int restored = second + 100;
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = provider;
        // The host must know the new id before the restore broadcast arrives.
        shadowOf(widgets).addBoundWidget(restored, info);
        new PreviewWidgetProviderOEM().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {second}).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {restored}));
        // The restored id keeps slot 2.
        assertTrue(QtFiles.read(app, "widgetids.xml").contains("<Widget widgetId=\"" + restored + "\" slotNum=\"2\" />"));

        new PreviewWidgetProviderOEM().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, restored));
        // Deleting the last placed widget removes the flag.
        assertFalse(flag.exists());
    }

    @Test
    public void slotRulesLowestFreeFullAtTenDeleteRestoreAndZombies() {
        WidgetIdToSlotNumberMapping mapping = WidgetIdToSlotNumberMapping.makePessimistic_orNull_noThrow();
        // Ids 101 to 110 take slots 1 to 10 in order, which fills the mapping.
        for (int id = 101; id <= 110; ++id)
            assertTrue(mapping.addWidgetIdIfDoesNotExist_noThrow(id));
        // An eleventh id is refused while the mapping is full, and an id already present is
        // refused as well.
        assertFalse(mapping.addWidgetIdIfDoesNotExist_noThrow(111));
        assertFalse(mapping.addWidgetIdIfDoesNotExist_noThrow(105));
        assertEquals(10, mapping.getSlotNumOfWidgetId_noThrow(110));

        // Removing 103 frees slot 3, and the next id, 111, takes it as the lowest free slot rather
        // than slot 11.
        assertTrue(mapping.removeWidgetIdIfExists_noThrow(103));
        assertEquals(-1, mapping.getSlotNumOfWidgetId_noThrow(103));
        assertTrue(mapping.addWidgetIdIfDoesNotExist_noThrow(111));
        assertEquals(3, mapping.getSlotNumOfWidgetId_noThrow(111));

        // A replace keeps the slot: 211 now holds slot 3, and a second replace of 111 fails
        // because 111 is gone.
        assertTrue(mapping.replaceWidgetIdIfExists_noThrow(111, 211));
        assertFalse(mapping.replaceWidgetIdIfExists_noThrow(111, 311));
        assertEquals(3, mapping.getSlotNumOfWidgetId_noThrow(211));
        assertEquals(211, mapping.getWidgetIdOfSlotNum_noThrow(3));

        // Only a panic widget is hosted, so no mapped id is known to the host under that provider
        // name.
        int hosted = shadowOf(widgets).createWidget(PanicWidgetProviderOEM.class, R.layout.lrmpanicwidget_layout);
        // removeZombies drops all ten mapped ids and returns true; the hosted id then takes slot
        // 1, and a second pass finds nothing to remove and returns false.
        assertTrue(mapping.removeZombies_noThrow(app, PanicWidgetProviderOEM.class.getName()));
        assertEquals(-1, mapping.getSlotNumOfWidgetId_noThrow(101));
        assertTrue(mapping.addWidgetIdIfDoesNotExist_noThrow(hosted));
        assertEquals(1, mapping.getSlotNumOfWidgetId_noThrow(hosted));
        assertFalse(mapping.removeZombies_noThrow(app, PanicWidgetProviderOEM.class.getName()));
    }

    @Test
    public void panicWidgetShowsItsTextAndItsClickRaisesThePanicFlag() throws Exception {
        int plain = shadowOf(widgets).createWidget(PanicWidgetProviderOEM.class, R.layout.lrmpanicwidget_layout);
        // Without panicstrings.xml the label is Panic Button.
        assertEquals("Panic Button", ((TextView) shadowOf(widgets).getViewFor(plain).findViewById(R.id.panicText)).getText().toString());

        QtFiles.write(app, "panicstrings.xml", "<Strings STR_PANIC_NAME=\"Help now\"/>");
        int named = shadowOf(widgets).createWidget(PanicWidgetProviderOEM.class, R.layout.lrmpanicwidget_layout);
        View view = shadowOf(widgets).getViewFor(named);
        assertEquals("Help now", ((TextView) view.findViewById(R.id.panicText)).getText().toString());

        // Clicking the panic widget starts LRMActivity, which must call setPanicFlag(true).
        view.performClick();
        Intent click = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(LRMActivity.class, click).setup();
        assertTrue(QtNativeSide.calls().toString(), QtNativeSide.calls().contains("setPanicFlag(true)"));
    }
}

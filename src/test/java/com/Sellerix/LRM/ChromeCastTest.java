/*
 * Drives LRMActivity under Robolectric against a stub Chromecast route provider. It checks which
 * media routes are reported to the Qt side, that route discovery's scan turns inactive after
 * simulated time, and what a cast sends to the device. Each phase records the Qt calls made while
 * one step runs and the main looper drains.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouter;

import com.Sellerix.stubs.ChromecastDevice;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtNativeSide;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChromeCastTest {
    /**
     * Lets steps throw checked exceptions; qtCallsAfter rethrows them unchecked.
     */
    private interface Step { void run() throws Exception; }

    private List<String> qtCallsAfter(Step step) {
        return QtNativeSide.callsDuring(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Idling inside the recording makes callbacks posted to the main thread by route
            // changes count toward the step.
            ShadowLooper.idleMainLooper();
        });
    }

    @Test
    public void castRoutesWithVideoAreReportedAndCastLoadsTheStreamOnTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.installProviders(app);
        LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ChromecastDevice devices = ChromecastDevice.addTo(app);
        int remote = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;

        activity.discoverRoutes();
        ShadowLooper.idleMainLooper();
        String id = "com.Sellerix.evomobile/com.Sellerix.stubs.ChromecastDevice:tv-1";
        assertEquals(Arrays.asList("onDeviceFoundNativeCallback(Living room, " + id + ", unknown-ip)"),
            qtCallsAfter(() -> devices.publish("tv-1", "Living room", true, remote)));
        assertEquals(Arrays.asList(), qtCallsAfter(() -> {
            devices.publish("speaker", "Kitchen speaker", false, remote);
            devices.publish("local", "This phone", true, MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL);
        }));
        // A rename of a reported route arrives as a loss followed by a find under the same id,
        // carrying the new name.
        assertEquals(Arrays.asList("onDeviceLostNativeCallback(Living room TV, " + id + ", unknown-ip)",
            "onDeviceFoundNativeCallback(Living room TV, " + id + ", unknown-ip)"),
            qtCallsAfter(() -> devices.publish("tv-1", "Living room TV", true, remote)));

        // The latest scan request is active right after discovery and off once 10 seconds of
        // looper time have passed.
        assertTrue(devices.activeScans().get(devices.activeScans().size() - 1));
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(false, devices.activeScans().get(devices.activeScans().size() - 1));

        // Casting: the Cast client connects to the route's device, which stops its running
        // application, launches the receiver and loads the stream.
        activity.cast("unknown", "rtsp://127.0.0.1/live/1", "Gate", "Home");
        // A cast to an id that matches no route sends nothing to the device.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(), ChromecastDevice.received("tv-1"));
        activity.cast(id, "rtsp://127.0.0.1/live/1", "Gate", "Home");
        ShadowLooper.idleMainLooper();
        // The device sees stop, launch and load in that order; the load carries the URL, a
        // video/mp4 type and the two titles.
        assertEquals(Arrays.asList("stop", "launch CC1AD845", "load rtsp://127.0.0.1/live/1 video/mp4 Gate / Home"), ChromecastDevice.received("tv-1"));

        // The loss report uses the route's latest name.
        assertEquals(Arrays.asList("onDeviceLostNativeCallback(Living room TV, " + id + ", unknown-ip)"), qtCallsAfter(() -> devices.remove("tv-1")));
    }
}

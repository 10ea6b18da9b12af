package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.mediarouter.media.MediaRouter;

import com.Sellerix.stubs.ChromecastDevice;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtNativeSide;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChromeCastTest {
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private interface Step { void run() throws Exception; }

    private List<String> qtCallsAfter(Step step) {
        return QtNativeSide.callsDuring(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
        });
    }

    @Test
    public void castRoutesWithVideoAreReportedAndCastStartsTheCastClient() throws Exception {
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
        assertEquals(Arrays.asList("onDeviceLostNativeCallback(Living room TV, " + id + ", unknown-ip)",
            "onDeviceFoundNativeCallback(Living room TV, " + id + ", unknown-ip)"),
            qtCallsAfter(() -> devices.publish("tv-1", "Living room TV", true, remote)));

        assertTrue(devices.activeScans().get(devices.activeScans().size() - 1));
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(false, devices.activeScans().get(devices.activeScans().size() - 1));

        // Casting starts the Cast client on the route: a GoogleApiClient for its CastDevice, which
        // stops here at the Play services check.
        activity.cast("unknown", "rtsp://127.0.0.1/live/1", "Gate", "Home");
        activity.cast(id, "rtsp://127.0.0.1/live/1", "Gate", "Home");
        ShadowLooper.idleMainLooper();
        Map<String, Object> routes = field(field(activity, "m_chromeCast"), "mRoutes");
        assertEquals(Arrays.asList(id), new ArrayList<String>(routes.keySet()));
        GoogleApiClient client = field(routes.get(id), "mGoogleApiClient");
        assertTrue(client.hasApi(Cast.API));
        assertFalse(client.isConnected());

        assertEquals(Arrays.asList("onDeviceLostNativeCallback(Living room TV, " + id + ", unknown-ip)"), qtCallsAfter(() -> devices.remove("tv-1")));
    }
}

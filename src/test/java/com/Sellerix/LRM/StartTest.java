/*
 * Simulates a cold start from the launcher intent and checks what LRMActivity sets up: the static
 * activity reference, the keep-screen-on flag, the app notification channel, the broadcast sent to
 * BroadcastReceiverOEM and the resulting start of ForegroundServiceOEM. It then polls the recorded
 * Qt calls for forwardCloudToken, whose token arrives asynchronously, and checks that a second
 * start forwards the same token.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtNativeSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentCreatesActivityAndStartsForegroundService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.installProviders(app);
        // Calls recorded before this point, for example by earlier tests, are left out of the
        // token count.
        int from = QtNativeSide.calls().size();
        // The package's launch intent must resolve to LRMActivity, so the launcher entry in the
        // manifest is checked as well.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LRMActivity.class.getName(), launcher.getComponent().getClassName());

        LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(activity, LRMActivity.getActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL"));
        // The first broadcast sent is the _BROAD form of the start action, addressed to the
        // receiver class by component.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD", broadcast.getAction());
        assertEquals("com.Sellerix.evomobile.BroadcastReceiverOEM", broadcast.getComponent().getClassName());
        Intent started = Launcher.startedServices(app).get(0);
        assertEquals("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE", started.getAction());
        assertEquals("com.Sellerix.evomobile.ForegroundServiceOEM", started.getComponent().getClassName());

        // The FCM token reaches the Qt side; the library keeps it, so a second start forwards the same one.
        List<String> first = forwardedTokensSince(from, 1);
        assertTrue(first.get(0).matches("forwardCloudToken\\(.+\\)"));
        // A second activity built from the same intent must add exactly one more forward.
        Robolectric.buildActivity(LRMActivity.class, launcher).setup();
        List<String> both = forwardedTokensSince(from, first.size() + 1);
        assertEquals(first.size() + 1, both.size());
        // Every forward, the first included, carries the same text.
        assertEquals(Collections.nCopies(both.size(), first.get(0)), both);
    }

    /** The forwardCloudToken calls since call number from, once there are count of them (or 10 s passed). */
    private static List<String> forwardedTokensSince(int from, int count) throws InterruptedException {
        List<String> tokens = new ArrayList<String>();
        // The sleep sits in the update step, so the first check runs at once; tokens is rebuilt on
        // every pass, and after 10000 ms the partial list is returned so the caller's assertions
        // fail.
        for (long end = System.currentTimeMillis() + 10000; tokens.size() < count && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            tokens.clear();
            List<String> calls = QtNativeSide.calls();
            for (String call : calls.subList(from, calls.size()))
                if (call.startsWith("forwardCloudToken("))
                    tokens.add(call);
        }
        return tokens;
    }
}

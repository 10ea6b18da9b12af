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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentCreatesActivityAndStartsForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.installProviders(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LRMActivity.class.getName(), launcher.getComponent().getClassName());

        LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(activity, LRMActivity.getActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD", broadcast.getAction());
        assertEquals("com.Sellerix.evomobile.BroadcastReceiverOEM", broadcast.getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE", started.getAction());
        assertEquals("com.Sellerix.evomobile.ForegroundServiceOEM", started.getComponent().getClassName());
    }
}

package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentCreatesActivityAndStartsForegroundService() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.Sellerix.evomobile.firebaseinitprovider");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LRMActivity activity = Robolectric.buildActivity(LRMActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(activity, LRMActivity.getActivity());
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE", started.getAction());
        assertEquals("com.Sellerix.evomobile.ForegroundServiceOEM", started.getComponent().getClassName());
    }
}

/*
 * Starts ForegroundServiceOEM under Robolectric and checks what it sets up from the Qt-side files.
 * The tests cover the wanted-state file, the foreground notification, the two worker threads named
 * below, and the repeating alarms. They also check that stopping undoes all of it, and that
 * without the flag file only the wanted state is written.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.Sellerix.evomobile.ForegroundServiceOEM;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtFiles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void installProviders() {
        Launcher.installProviders(app);
    }

    /**
     * Looks up live threads by name, since the service's workers are only visible that way.
     */
    private static boolean threadRuns(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals(name) && thread.isAlive())
                return true;
        return false;
    }

    /** Each scheduled alarm as "action at +delay ms". */
    private List<String> scheduled() {
        List<String> list = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            list.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " at +" + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        return list;
    }

    @Test
    public void startWithFlagPostsNotificationCreatesServicesAndArmsAlarmsThatRearmUntilStop() throws Exception {
        QtFiles.write(app, "notificationserviceneeded.flag", "");
        QtFiles.write(app, "widgetstrings.xml", "<Strings STR_BACKGROUNDSERVICEACTIVE=\"Watching your cameras\"/>");
        // The five-minute widget interval here shows up as the 300000 ms widget alarm; the refresh
        // alarm uses 60000 ms.
        QtFiles.write(app, "configuration.xml", "<Configuration widgetInterval=\"CFG_WIDGETI_05MIN\"/>");
        ServiceController<ForegroundServiceOEM> service = Robolectric.buildService(ForegroundServiceOEM.class,
            new Intent("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE")).create().startCommand(0, 1);

        assertTrue(QtFiles.read(app, "servicewantedstate.xml").contains("masterSwitch=\"true\""));
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Watching your cameras", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(threadRuns("EventNotificationService") && threadRuns("PreviewWidgetService"));
        List<String> armed = scheduled();
        assertEquals(2, armed.size());
        assertTrue(armed.toString(), armed.contains("com.Sellerix.evomobile.REFRESHTASKSALARM_BROAD at +60000"));
        assertTrue(armed.toString(), armed.contains("com.Sellerix.evomobile.UPDATEWIDGETS_BROAD at +300000"));

        // The system fires the refresh alarm: its broadcast goes through the relay back to the service.
        ShadowAlarmManager.ScheduledAlarm refresh = shadowOf(alarms).peekNextScheduledAlarm();
        // The clock moves to the trigger time before firing, so the rearmed alarm's delay is
        // measured from the firing moment and is again +60000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(refresh.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        shadowOf(alarms).fireAlarm(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // The relay forwards the broadcast as a service start whose action drops the _BROAD
        // suffix; the test delivers that intent by hand.
        Intent back = Launcher.startedServices(app).get(0);
        assertEquals("com.Sellerix.evomobile.REFRESHTASKSALARM", back.getAction());
        service.withIntent(back).startCommand(0, 2);
        assertTrue(scheduled().toString(), scheduled().contains("com.Sellerix.evomobile.REFRESHTASKSALARM_BROAD at +60000"));
        // Rearming replaces the refresh alarm rather than adding a third.
        assertEquals(2, scheduled().size());

        service.withIntent(new Intent("com.Sellerix.evomobile.STOPFOREGROUNDSERVICE")).startCommand(0, 3);
        assertTrue(QtFiles.read(app, "servicewantedstate.xml").contains("masterSwitch=\"false\""));
        assertEquals(new ArrayList<String>(), scheduled());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // The worker threads end on their own, so this waits up to 5 s of real time for them.
        for (long end = System.currentTimeMillis() + 5000; threadRuns("EventNotificationService") && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertFalse(threadRuns("EventNotificationService") || threadRuns("PreviewWidgetService"));
    }

    @Test
    public void startWithoutFlagFileRunsNothing() throws Exception {
        ServiceController<ForegroundServiceOEM> service = Robolectric.buildService(ForegroundServiceOEM.class,
            new Intent("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE")).create().startCommand(0, 1);
        // The wanted state is recorded even without the flag, but nothing else starts.
        assertTrue(QtFiles.read(app, "servicewantedstate.xml").contains("masterSwitch=\"true\""));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(new ArrayList<String>(), scheduled());
    }
}

package com.Sellerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Android system at the app's start, under Robolectric: it installs the Firebase
 * init provider as the system installs the manifest's providers, launches the app from its launcher
 * intent, delivers each service start the app asks for (the system's part), runs the main looper
 * and prints what came of it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installProviders(app);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("START activity " + activity.getLocalClassName() + " created and resumed");

        deliverStartedServices(app);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            System.out.println("START notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Installs the providers that the system would install before the app runs. */
    public static void installProviders(Application app) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    }

    /** Plays the system's part for started services: each is created and handed its intent. */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            System.out.println("START service " + service.getComponent().getShortClassName() + " action " + service.getAction());
            Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

package com.Sellerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.Sellerix.LRM.BroadcastReceiver;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for the Android system at the app's start, under Robolectric: it installs the Firebase
 * init provider as the system installs the manifest's providers, puts the device on Wi-Fi, starts
 * the video server's stand-in with one event and writes the files the Qt side writes for it, then
 * launches the app from its launcher intent, delivers each service start the app asks for (the
 * system's part), runs the main looper until the event and the FCM token have come, and prints
 * what came of it. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installProviders(app);
        network(app, ConnectivityManager.TYPE_WIFI);

        // A video server on this machine, and the files the Qt side writes for it.
        VideoServer video = VideoServer.startHttp().user("admin", "admin").holdMillis(500)
            .event("1", "Motion detected at the entrance", System.currentTimeMillis() / 1000, 1, true);
        System.out.println("START video server stand-in at 127.0.0.1:" + video.port());
        QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, video.port(), "admin", "admin", "events=\"true\" cloud=\"false\"", "") + "</Servers>");
        QtFiles.write(app, "notificationserviceneeded.flag", "");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        System.out.println("START activity " + activity.getLocalClassName() + " created and resumed");

        deliverStartedServices(app);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 10000; (shadowOf(manager).size() < 2 || !QtNativeSide.calls().toString().contains("forwardCloudToken("))
                && System.currentTimeMillis() < end; shadowOf(Looper.getMainLooper()).idle())
            Thread.sleep(100);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            System.out.println("START notification posted: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("START requests the video server answered: " + video.requests());
        System.out.println("START calls the Qt side received: " + QtNativeSide.calls());
        BroadcastReceiver.sendSimpleIntent_noThrow(app, "com.Sellerix.evomobile.STOPFOREGROUNDSERVICE_BROAD");
        deliverStartedServices(app);
        video.stop();
    }

    /** Installs the providers that the system would install before the app runs. */
    public static void installProviders(Application app) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    }

    /** Puts the device on a network of the given ConnectivityManager type. */
    public static void network(Application app, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The app's service starts asked for since the last call, taken from the queue. The FCM
     * library's start of its service with a new token, which comes whenever Firebase has the token,
     * is left out.
     */
    public static List<Intent> startedServices(Application app) {
        List<Intent> services = new ArrayList<Intent>();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService())
            if (!"com.google.firebase.MESSAGING_EVENT".equals(service.getAction()))
                services.add(service);
        return services;
    }

    /** The actions of the app's service starts asked for since the last call. */
    public static List<String> startedServiceActions(Application app) {
        List<String> actions = new ArrayList<String>();
        for (Intent service : startedServices(app))
            actions.add(service.getAction());
        return actions;
    }

    /** Plays the system's part for started services: each is created and handed its intent. */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            // An intent that names no class goes to the service its filter matches, as the system resolves it.
            String className = service.getComponent() != null ? service.getComponent().getClassName()
                : app.getPackageManager().resolveService(service, 0).serviceInfo.name;
            System.out.println("START service " + className + " action " + service.getAction());
            Class<? extends android.app.Service> serviceClass = (Class<? extends android.app.Service>) Class.forName(className);
            // A new service instance is created for every start, always with start id 1; the
            // system creates a running service once and numbers each start.
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

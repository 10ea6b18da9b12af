/*
 * Runs a long-lived background service whose on/off state is kept in a persisted wanted state and
 * changed only by START and STOP intents. Each start command reloads that state and applies a
 * START or STOP action first. If the service is wanted, it builds the strings, config,
 * notification channel, foreground notification and the two helper services, passes the intent's
 * action to them, and schedules any missing alarm. If it is not wanted, it tears all of these down
 * in reverse order. The alarms are one-shot, so when a refresh or widget intent arrives its
 * created flag is cleared and the same call schedules the next alarm. Each step goes through a
 * _noThrow wrapper that logs failures and lets the remaining steps run.
 */
package com.Sellerix.LRM;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

// Foreground Service holds Event Notification Service and Preview Widget Service.
//
// - Any communication with the Foreground Service goes only via intents
//   (see sendSimpleIntent_noThrow)
// - START/STOP intents switch the master switch of the wanted state and save it
// - While the wanted state says the service should be started, the Foreground Service keeps
//   the static notification, Event Notification Service, Preview Widget Service and
//   the refresh tasks / update widgets alarms
// - Otherwise all of these are torn down
// - Each alarm is scheduled once; when its intent comes back, it is scheduled again

public abstract class ForegroundService extends Service
{
    /**
     * Request code for the static notification's content PendingIntent. createStaticNotification
     * uses the current value and then increments it, so each rebuild in this process gets its own
     * code: 200000, then 200001, and so on. Being static, it starts again at 200000 when the
     * process starts.
     */
    private static int m_nextRequestCode = 200000;

    /**
     * Overload without extras; it passes a null bundle to the full version.
     */
    public static void sendSimpleIntent_noThrow(
        Context context,
        String action)
    {
        sendSimpleIntent_noThrow(context, action, null);
    }

    /**
     * Builds an explicit intent for the service class, sets the action, copies any extras and
     * starts the service. Any exception from these steps is logged and swallowed, so callers never
     * see it.
     */
    public static void sendSimpleIntent_noThrow(
        Context context,
        String action,
        Bundle bundle)
    {
        try
        {
            Intent intent = new Intent(context, ServiceConstantsOEM.OEM_FOREGROUND_SERVICE);
            intent.setAction(action);
            if (bundle != null)
                intent.putExtras(bundle);
            // API 26 to 30 use startForegroundService so the intent is accepted while the app is
            // in the background; the service must then call startForeground, which
            // createStaticNotification does, also before the teardown when it is not wanted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.sendSimpleIntent_noThrow: " + e);
        }
    }

    /**
     * Holds the master switch, which is loaded lazily from the default state files and saved back
     * on START or STOP. If loading failed it stays null, the service counts as not wanted, and
     * each later call retries the load.
     */
    private WantedState           m_wantedState             =           null;
    /**
     * Strings for the notification title; null until loaded and cleared on teardown.
     */
    private ServiceStrings        m_serviceStrings          =           null;
    /**
     * Config whose widget interval sets the widgets alarm period; null until loaded and cleared on
     * teardown.
     */
    private AppConfig             m_appConfig               =           null;
    /**
     * Set once the channel exists and never cleared, so the channel is created at most once per
     * service instance.
     */
    private boolean               m_notificationChannelCreated =        false;
    /**
     * Besides recording that the notification is shown, this flag makes createStaticNotification
     * choose startForeground (false) or a plain notify (true).
     */
    private boolean               m_staticNotificationCreated =         false;
    /**
     * True while a refresh-tasks alarm is taken to be pending; it is cleared when its intent
     * arrives or the alarm is cancelled, so the next pass schedules a new one.
     */
    private boolean               m_refreshTasksAlarmCreated =          false;
    /**
     * Same rule as the refresh flag, for the widgets alarm.
     */
    private boolean               m_updateWidgetsAlarmCreated =         false;
    /**
     * Helper service that gets refresh and reload messages; null when not running or when its
     * creation failed.
     */
    private EventNotificationService m_eventNotificationService =       null;
    /**
     * Helper service that gets widget messages; null when not running or when its creation failed.
     */
    private PreviewWidgetService  m_previewWidgetService    =           null;

    /**
     * Resource id for the notification's small icon.
     */
    public abstract int serviceIconId();    // defined by subclasses

    /**
     * Resource id decoded into a bitmap for the notification's large icon.
     */
    public abstract int largeIconId();      // defined by subclasses

    public abstract int notificationIconId();

    /**
     * Binding is not supported, so callers can reach the service only through intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * When the wanted state says start, this prepares the strings, config, channel, foreground
     * notification and both alarms. The two helper services are created only in onStartCommand.
     * Later calls from onStartCommand skip whatever already exists, because of the flags and null
     * checks.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        createWantedStateIfNeeded_noThrow();

        WantedState wantedState = m_wantedState;
        if (wantedState != null)
            wantedState.detectServiceFlagFilesOf_noThrow(this);
        // A null wanted state counts as not wanted, so nothing is built here.
        if (wantedState != null && wantedState.serviceShouldBeStarted())
        {
            createServiceStringsIfNeeded_noThrow();
            createAppConfigIfNeeded_noThrow();
            createNotificationChannelIfNeeded_noThrow();
            createStaticNotificationIfNeeded_noThrow();
            createRefreshTasksAlarmIfNeeded_noThrow();
            createUpdateWidgetsAlarmIfNeeded_noThrow();
        }
    }

    /**
     * Returns START_STICKY while the service is wanted and START_NOT_STICKY otherwise. The steps
     * run in a fixed order: apply START or STOP, build up, dispatch the action, then schedule
     * alarms or tear everything down.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int startFlags,
        int startId)
    {
        // Stays NOT_STICKY unless the wanted branch is reached, so a stopped service or an early
        // failure does not ask the system to recreate it.
        int startReturnValue = START_NOT_STICKY;
        try
        {
            createWantedStateIfNeeded_noThrow();

            // Must run before serviceShouldBeStarted is read, so a START or STOP intent takes
            // effect within this same call.
            preProcessIntent_noThrow(intent);

            WantedState wantedState = m_wantedState;
            if (wantedState != null)
                wantedState.detectServiceFlagFilesOf_noThrow(this);
            boolean serviceWantedStarted = wantedState != null && wantedState.serviceShouldBeStarted();
            if (serviceWantedStarted)
            {
                // With STICKY the system may recreate the service after killing it and call this
                // with a null intent. That skips the dispatch block below but still rebuilds
                // everything and schedules the alarms.
                startReturnValue = START_STICKY;
                createServiceStringsIfNeeded_noThrow();
                createAppConfigIfNeeded_noThrow();
                createNotificationChannelIfNeeded_noThrow();
                createStaticNotificationIfNeeded_noThrow();
                // The helper services are created only here, not in onCreate. Each creation sends
                // a first message and is retried on a later call if it fails.
                createEventNotificationServiceIfNeeded_noThrow();
                createPreviewWidgetServiceIfNeeded_noThrow();
            }

            if (intent != null &&
               serviceWantedStarted)
            {
                String intentAction = intent.getAction();
                EventNotificationService eventNotificationService = m_eventNotificationService;
                PreviewWidgetService previewWidgetService = m_previewWidgetService;

                // START and STOP were already handled in preProcessIntent, so they go straight to
                // the alarm step.
                if (!"com.Sellerix.evomobile.STARTFOREGROUNDSERVICE".equals(intentAction) &&
                    !"com.Sellerix.evomobile.STOPFOREGROUNDSERVICE".equals(intentAction))
                {
                    if ("com.Sellerix.evomobile.REFRESHTASKSALARM".equals(intentAction))
                    {
                        // Clearing the flag makes the alarm step at the end of this call schedule
                        // the next refresh alarm, which keeps the one-shot chain going.
                        m_refreshTasksAlarmCreated = false;
                        // eventNotificationService or previewWidgetService can still be null if
                        // its creation failed above; the catch around onStartCommand then absorbs
                        // the exception and the return value stays as set. The alarms skip a
                        // missing service, so that they are scheduled again all the same.
                        if (eventNotificationService != null)
                            eventNotificationService.sendMessage_noThrow(EventNotificationService.ACTION_REFRESH_FETCHERS);
                    }
                    else if ("com.Sellerix.evomobile.REFRESHAPPCFG".equals(intentAction))
                    {
                        // The helpers reload first, then this service rereads its own config,
                        // which sets the interval of the next widgets alarm.
                        eventNotificationService.sendMessage_noThrow(EventNotificationService.ACTION_RELOAD_APP_CONFIG);
                        previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_RELOAD_APP_CONFIG);
                        createAppConfig_noThrow();
                    }
                    else if ("com.Sellerix.evomobile.REFRESHSERVERCFG".equals(intentAction))
                    {
                        eventNotificationService.sendMessage_noThrow(EventNotificationService.ACTION_RELOAD_SERVER_CONFIG);
                        previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_RELOAD_SERVER_CONFIG);
                    }
                    else if ("com.Sellerix.evomobile.REFRESHSTRINGS".equals(intentAction))
                    {
                        // Strings are reread before the notification is rebuilt. The notification
                        // already exists, so createStaticNotification posts with the same id and
                        // replaces the title instead of calling startForeground again.
                        previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_RELOAD_STRINGS);
                        createServiceStrings_noThrow();
                        createNotificationChannelIfNeeded_noThrow();
                        createStaticNotification_noThrow();
                    }
                    else if ("com.Sellerix.evomobile.REFRESHWIDGETCFG".equals(intentAction))
                    {
                        previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_RELOAD_WIDGET_CONFIG);
                    }
                    else if ("com.Sellerix.evomobile.UPDATEWIDGETS".equals(intentAction))
                    {
                        // Cleared for the same reason as the refresh flag, so the widgets alarm is
                        // scheduled again below.
                        m_updateWidgetsAlarmCreated = false;
                        if (previewWidgetService != null)
                            previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_UPDATE_WIDGETS);
                    }
                    else if ("com.Sellerix.evomobile.RESETWIDGET".equals(intentAction))
                    {
                        // Without the slot-number extra nothing is sent; when present, the int is
                        // passed to the widget service unchanged.
                        Bundle bundle = intent.getExtras();
                        if (bundle != null &&
                            bundle.containsKey("com.Sellerix.evomobile.Preview.Number"))
                        {
                            int slotNumber = bundle.getInt("com.Sellerix.evomobile.Preview.Number");

                            previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_RESET_WIDGET, slotNumber);
                        }
                    }
                }
            }

            // Runs after the dispatch, so an alarm flag cleared above leads to a new alarm in the
            // same call. On the first wanted call it creates both alarms.
            if (serviceWantedStarted)
            {
                createRefreshTasksAlarmIfNeeded_noThrow(); // if still not created
                createUpdateWidgetsAlarmIfNeeded_noThrow(); // if still not created
            }
            else // !serviceWantedStarted
            {
                // A start through startForegroundService still has to reach startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                {
                    createNotificationChannelIfNeeded_noThrow();
                    createStaticNotificationIfNeeded_noThrow();
                }
                // The teardown clears the popup and sets the badge to zero, then undoes the
                // build-up in reverse: alarms, widget service, event service, notification, config
                // and strings. The wanted state is kept so later intents can still read and change
                // the master switch.
                NotificationPopup.clearExistingNotification_noThrow(this);
                NumberBadge.setNumberBadgeValue_noThrow(0, this);

                stopRefreshTasksAlarmIfNeeded_noThrow();
                stopUpdateWidgetsAlarmIfNeeded_noThrow();
                destroyPreviewWidgetService_noThrow();
                destroyEventNotificationService_noThrow();
                destroyStaticNotification_noThrow();
                destroyAppConfig_noThrow();
                destroyServiceStrings_noThrow();
            }
            // startReturnValue is passed as the flags argument, and the result of the super call
            // is ignored; this method returns startReturnValue below.
            super.onStartCommand(intent, startReturnValue, startId);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.onStartCommand: " + e);
        }
        // After an exception this is STICKY only if the wanted branch had already been reached.
        return startReturnValue;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only START and STOP change the master switch. Each change is saved to the default state file
     * at once, so onCreate sees it after a restart. If the wanted state failed to load, both
     * actions are ignored.
     */
    private void preProcessIntent_noThrow(Intent intent)
    {
        if (intent != null)
        {
            try
            {
                String intentAction = intent.getAction();
                if ("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE".equals(intentAction))
                {
                    if (m_wantedState != null)
                    {
                        m_wantedState.setMasterSwitch(true);
                        WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
                    }
                }
                else if ("com.Sellerix.evomobile.STOPFOREGROUNDSERVICE".equals(intentAction))
                {
                    if (m_wantedState != null)
                    {
                        m_wantedState.setMasterSwitch(false);
                        WantedState.saveToDefaultStateFileOf_noThrow(this, m_wantedState);
                    }
                }
            }
            catch (Exception e)
            {
                Log.w("LRM Error", "ForegroundService.preProcessIntent_noThrow: " + e);
            }
        }
    }

    /**
     * A failed load leaves the field null, so every later onCreate or onStartCommand tries again.
     */
    private void createWantedStateIfNeeded_noThrow()
    {
        try
        {
            if (m_wantedState == null)
                createWantedState();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createWantedStateIfNeeded_noThrow: " + e);
        }
    }

    private void createWantedState()
    {
        // The loader returns null only on failure; the field then keeps its previous value.
        WantedState wantedState = WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(this);
        if (wantedState != null)
            m_wantedState = wantedState;
        else
            Log.w("LRM Error", "ForegroundService.createWantedState failed");
    }

    private void createServiceStringsIfNeeded_noThrow()
    {
        try
        {
            if (m_serviceStrings == null)
                createServiceStrings();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createServiceStringsIfNeeded_noThrow: " + e);
        }
    }

    /**
     * Reloads even when strings are already present, as the strings-refresh action needs. A failed
     * reload keeps the previous strings, because createServiceStrings assigns only a non-null
     * result.
     */
    private void createServiceStrings_noThrow()
    {
        try
        {
            createServiceStrings();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createServiceStrings_noThrow: " + e);
        }
    }

    private void createServiceStrings()
    {
        ServiceStrings serviceStrings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(this);
        if (serviceStrings != null)
            m_serviceStrings = serviceStrings;
        else
            Log.w("LRM Error", "ForegroundService.createServiceStrings failed");
    }

    private void destroyServiceStrings_noThrow()
    {
        try
        {
            m_serviceStrings = null;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.destroyServiceStrings_noThrow: " + e);
        }
    }

    private void createAppConfigIfNeeded_noThrow()
    {
        try
        {
            if (m_appConfig == null)
                createAppConfig();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createAppConfigIfNeeded_noThrow: " + e);
        }
    }

    private void createAppConfig_noThrow()
    {
        try
        {
            createAppConfig();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createAppConfig_noThrow: " + e);
        }
    }

    /**
     * Falls back to the pessimistic config when the file yields null. Unlike createServiceStrings,
     * a reload that fails both ways overwrites the previous config with null, and the widgets
     * alarm then uses its one-hour default.
     */
    private void createAppConfig()
    {
        m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(this);
        if (m_appConfig == null)
            m_appConfig = AppConfig.makePessimistic_orNull_noThrow();
    }

    private void destroyAppConfig_noThrow()
    {
        try
        {
            m_appConfig = null;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.destroyAppConfig_noThrow: " + e);
        }
    }

    private void createNotificationChannelIfNeeded_noThrow()
    {
        try
        {
            // The flag is set only after createNotificationChannel returns, so a failure is
            // retried on the next call.
            if (!m_notificationChannelCreated)
            {
                createNotificationChannel();
                m_notificationChannelCreated = true;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createNotificationChannelIfNeeded_noThrow: " + e);
        }
    }

    private void createNotificationChannel()
    {
        // Channels exist only from API 26; on older versions nothing is created and the builder
        // below uses the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "com.Sellerix.evomobile.FOREGROUNDNOTIFICATIONCHANNEL",
                "Foreground notification channel",
                NotificationManager.IMPORTANCE_LOW);

            channel.setDescription("Foreground notification channel");
            // Low importance and no badge keep this ongoing notification quiet.
            channel.setShowBadge(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createStaticNotificationIfNeeded_noThrow()
    {
        try
        {
            if (!m_staticNotificationCreated)
            {
                createStaticNotification();
                m_staticNotificationCreated = true;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createStaticNotificationIfNeeded_noThrow: " + e);
        }
    }

    private void createStaticNotification_noThrow()
    {
        try
        {
            createStaticNotification();
            m_staticNotificationCreated = true;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createStaticNotification_noThrow: " + e);
        }
    }

    /**
     * Builds the ongoing notification, which opens the app's activity when tapped. Its title comes
     * from the loaded strings, or the built-in English text when they or the entry are missing.
     */
    private void createStaticNotification()
    {
        Intent launchActivityIntent = new Intent(this, ServiceConstantsOEM.OEM_ACTIVITY);
        PendingIntent menuIntent = PendingIntent.getActivity(
            this,
            m_nextRequestCode,
            launchActivityIntent,
            PendingIntent.FLAG_IMMUTABLE);

        m_nextRequestCode++;

        ServiceStrings serviceStrings = m_serviceStrings;

        String serviceActive;
        if (serviceStrings != null &&
            serviceStrings.backgroundServiceActive() != null)
            serviceActive = serviceStrings.backgroundServiceActive();
        else
            serviceActive = "Background service active";

        Notification.Builder staticNotificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            staticNotificationBuilder = new Notification.Builder(
                this,
                "com.Sellerix.evomobile.FOREGROUNDNOTIFICATIONCHANNEL");
        }
        else
        {
            staticNotificationBuilder = new Notification.Builder(this);
        }
        staticNotificationBuilder.setSmallIcon(serviceIconId());
        staticNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId()));
        staticNotificationBuilder.setContentTitle(serviceActive);
        staticNotificationBuilder.setContentIntent(menuIntent);
        staticNotificationBuilder.setPriority(Notification.PRIORITY_LOW);

        // The first build promotes the service with startForeground. Later builds post under the
        // same id, which replaces the shown notification in place. The caller sets the flag only
        // after this returns, so if this throws, the next attempt uses startForeground again.
        if (!m_staticNotificationCreated)
            startForeground(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, staticNotificationBuilder.build());
        else
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(ServiceConstantsOEM.FOREGROUND_NOTIFICATION_ID, staticNotificationBuilder.build());
        }
    }

    /**
     * The flag is cleared before stopForeground, so the next build goes through startForeground
     * again. Passing true also removes the notification.
     */
    private void destroyStaticNotification_noThrow()
    {
        try
        {
            m_staticNotificationCreated = false;
            stopForeground(true);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.destroyStaticNotification_noThrow: " + e);
        }
    }

    private void createEventNotificationServiceIfNeeded_noThrow()
    {
        try
        {
            if (m_eventNotificationService == null)
                createEventNotificationService();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createEventNotificationServiceIfNeeded_noThrow: " + e);
        }
    }

    /**
     * The service is kept only if its first message, ACTION_REFRESH_FETCHERS, is accepted;
     * otherwise it is dropped and the next start intent tries again.
     */
    private void createEventNotificationService()
    {
        EventNotificationService eventNotificationService = EventNotificationService.makeForContext_orNull_noThrow(this);
        if (eventNotificationService != null &&
            eventNotificationService.sendMessage_noThrow(EventNotificationService.ACTION_REFRESH_FETCHERS))
            m_eventNotificationService = eventNotificationService;
        else
            Log.w("LRM Error", "ForegroundService.createEventNotificationService failed");
    }

    /**
     * The field is nulled only after stop returns. If stop throws, the reference is kept and a
     * later teardown calls stop again.
     */
    private void destroyEventNotificationService_noThrow()
    {
        try
        {
            if (m_eventNotificationService != null)
            {
                m_eventNotificationService.stop();
                m_eventNotificationService = null;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.destroyEventNotificationService_noThrow: " + e);
        }
    }

    private void createPreviewWidgetServiceIfNeeded_noThrow()
    {
        try
        {
            if (m_previewWidgetService == null)
                createPreviewWidgetService();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createPreviewWidgetServiceIfNeeded_noThrow: " + e);
        }
    }

    /**
     * The service is kept only if its first message, ACTION_UPDATE_WIDGETS, is accepted;
     * otherwise it is dropped and retried on the next start intent.
     */
    private void createPreviewWidgetService()
    {
        PreviewWidgetService previewWidgetService = PreviewWidgetService.makeForContext_orNull_noThrow(this);
        if (previewWidgetService != null &&
            previewWidgetService.sendMessage_noThrow(PreviewWidgetService.ACTION_UPDATE_WIDGETS))
        {
            m_previewWidgetService = previewWidgetService;
        }
        else
            Log.w("LRM Error", "ForegroundService.createPreviewWidgetService failed");
    }

    /**
     * Same pattern as the event service teardown: stop first, then drop the reference.
     */
    private void destroyPreviewWidgetService_noThrow()
    {
        try
        {
            if (m_previewWidgetService != null)
            {
                m_previewWidgetService.stop();
                m_previewWidgetService = null;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.destroyPreviewWidgetService_noThrow: " + e);
        }
    }

    private void createRefreshTasksAlarmIfNeeded_noThrow()
    {
        try
        {
            // The flag is set only when scheduling succeeded, so a failure is retried on the next
            // pass.
            if (!m_refreshTasksAlarmCreated)
            {
                createRefreshTasksAlarm();
                m_refreshTasksAlarmCreated = true;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createRefreshTasksAlarmIfNeeded_noThrow: " + e);
        }
    }

    private void createRefreshTasksAlarm()
    {
        // just start new alarm, it will cancel and replace the old one
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The component, action and request code identify this PendingIntent;
        // stopRefreshTasksAlarm rebuilds the same combination to find it.
        Intent receiverIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        receiverIntent.setAction("com.Sellerix.evomobile.REFRESHTASKSALARM_BROAD");

        // one-shot alarm at the given elapsed real-time
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
            this,
            ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID,
            receiverIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // broadcasts REFRESHTASKSALARM_BROAD, received by OEM broadcast receiver
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ServiceConstantsOEM.REFRESH_TASKS_ALARM_INTERVAL_MS, alarmIntent);
    }

    /**
     * Cancels only while the flag says an alarm is pending. After an alarm's intent has cleared
     * the flag, nothing is cancelled.
     */
    private void stopRefreshTasksAlarmIfNeeded_noThrow()
    {
        try
        {
            if (m_refreshTasksAlarmCreated)
            {
                stopRefreshTasksAlarm();
                m_refreshTasksAlarmCreated = false;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.stopRefreshTasksAlarmIfNeeded_noThrow: " + e);
        }
    }

    private void stopRefreshTasksAlarm()
    {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        // must be the same as in createRefreshTasksAlarm()
        receiverIntent.setAction("com.Sellerix.evomobile.REFRESHTASKSALARM_BROAD");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(
        this,
        ServiceConstantsOEM.REFRESH_ALARM_REQUEST_ID,
        receiverIntent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // AlarmManager.cancel removes alarms whose PendingIntent matches this one's component,
        // action and request code.
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Same pattern as the refresh alarm: set the flag only after scheduling succeeds.
     */
    private void createUpdateWidgetsAlarmIfNeeded_noThrow()
    {
        try
        {
            if (!m_updateWidgetsAlarmCreated)
            {
                createUpdateWidgetsAlarm();
                m_updateWidgetsAlarmCreated = true;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.createUpdateWidgetsAlarmIfNeeded_noThrow: " + e);
        }
    }

    private void createUpdateWidgetsAlarm()
    {
        // just start new alarm, it will cancel and replace the old one
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        receiverIntent.setAction("com.Sellerix.evomobile.UPDATEWIDGETS_BROAD");

        // one-shot alarm at the given elapsed real-time
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
            this,
            ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID,
            receiverIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AppConfig appConfig = m_appConfig;
        // Without a config the interval is 3600000 ms, one hour; a config returning 600000 would
        // make the alarm fire ten minutes of elapsed real time from now.
        int intervalMs = appConfig != null ? appConfig.widgetIntervalMs() : 3600000;

        // broadcasts UPDATEWIDGETS_BROAD, received by OEM broadcast receiver
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalMs, alarmIntent);
    }

    /**
     * Cancels only while the flag says a widgets alarm is pending, then clears it so a later start
     * schedules a fresh one.
     */
    private void stopUpdateWidgetsAlarmIfNeeded_noThrow()
    {
        try
        {
            if (m_updateWidgetsAlarmCreated)
            {
                stopUpdateWidgetsAlarm();
                m_updateWidgetsAlarmCreated = false;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ForegroundService.stopUpdateWidgetsAlarmIfNeeded_noThrow: " + e);
        }
    }

    private void stopUpdateWidgetsAlarm()
    {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(this, ServiceConstantsOEM.OEM_BROADCAST_RECEIVER);
        // must be the same as in createUpdateWidgetsAlarm()
        receiverIntent.setAction("com.Sellerix.evomobile.UPDATEWIDGETS_BROAD");

        // The request code and the same action must match createUpdateWidgetsAlarm so cancel finds
        // the pending alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
            this,
            ServiceConstantsOEM.WIDGETS_ALARM_REQUEST_ID,
            receiverIntent,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Removes the pending widgets alarm whose PendingIntent matches the one rebuilt above.
        alarmManager.cancel(alarmIntent);
    }
}

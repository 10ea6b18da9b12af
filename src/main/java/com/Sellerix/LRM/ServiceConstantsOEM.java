/*
 * Holds constants shared by the activity, the preview widget provider, the broadcast receiver and
 * the foreground service. These are class references, intent action names, preview-widget intent
 * extra keys, timing intervals, notification channels and IDs, and alarm request codes. Most
 * actions come as a plain name plus a second string with a _BROAD suffix. Senders and receivers
 * must read the same constant for an intent to match.
 */
package com.Sellerix.LRM;

import com.Sellerix.evomobile.BroadcastReceiverOEM;
import com.Sellerix.evomobile.ForegroundServiceOEM;
import com.Sellerix.evomobile.PreviewWidgetProviderOEM;

public class ServiceConstantsOEM {
    /// Constants
    public static final Class OEM_ACTIVITY = LRMActivity.class;
    public static final Class OEM_PREVIEW_WIDGET_PROVIDER = PreviewWidgetProviderOEM.class;
    public static final Class OEM_BROADCAST_RECEIVER = BroadcastReceiverOEM.class;
    public static final Class OEM_FOREGROUND_SERVICE = ForegroundServiceOEM.class;
    /**
     * The scheme is lowercase, as URI schemes conventionally are, unlike the mixed-case action
     * strings below.
     */
    public static final String OAUTH2_SCHEME = "com.sellerix.evomobile";

    /// Refresh application, strings, server and widget configuration
    public static final String REFRESH_APP_CFG = "com.Sellerix.evomobile.REFRESHAPPCFG";
    /**
     * Each _BROAD string differs from its plain partner, so a filter on one action never matches
     * the other.
     */
    public static final String REFRESH_APP_CFG_BROAD = "com.Sellerix.evomobile.REFRESHAPPCFG_BROAD";
    public static final String REFRESH_STRINGS = "com.Sellerix.evomobile.REFRESHSTRINGS";
    public static final String REFRESH_STRINGS_BROAD = "com.Sellerix.evomobile.REFRESHSTRINGS_BROAD";
    public static final String REFRESH_SERVER_CFG = "com.Sellerix.evomobile.REFRESHSERVERCFG";
    public static final String REFRESH_SERVER_CFG_BROAD = "com.Sellerix.evomobile.REFRESHSERVERCFG_BROAD";
    public static final String REFRESH_WIDGET_CFG = "com.Sellerix.evomobile.REFRESHWIDGETCFG";
    public static final String REFRESH_WIDGET_CFG_BROAD = "com.Sellerix.evomobile.REFRESHWIDGETCFG_BROAD";

    /// Start / stop foreground service
    public static final String START_FOREGROUND_SERVICE = "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE";
    public static final String START_FOREGROUND_SERVICE_BROAD = "com.Sellerix.evomobile.STARTFOREGROUNDSERVICE_BROAD";
    public static final String STOP_FOREGROUND_SERVICE = "com.Sellerix.evomobile.STOPFOREGROUNDSERVICE";
    public static final String STOP_FOREGROUND_SERVICE_BROAD = "com.Sellerix.evomobile.STOPFOREGROUNDSERVICE_BROAD";

    /// Task refresh alarm
    public static final String REFRESH_TASKS_ALARM = "com.Sellerix.evomobile.REFRESHTASKSALARM";
    public static final String REFRESH_TASKS_ALARM_BROAD = "com.Sellerix.evomobile.REFRESHTASKSALARM_BROAD";
    /**
     * 60000 ms is one minute between task refresh alarms.
     */
    public static final int REFRESH_TASKS_ALARM_INTERVAL_MS = 60000;

    /// Update / reset app widgets
    public static final String RESET_WIDGET = "com.Sellerix.evomobile.RESETWIDGET";
    public static final String RESET_WIDGET_BROAD = "com.Sellerix.evomobile.RESETWIDGET_BROAD";
    /**
     * The two _PROVIDER actions have no _BROAD partner, unlike the other widget actions.
     */
    public static final String RESET_WIDGET_PROVIDER = "com.Sellerix.evomobile.RESETWIDGET_PROVIDER";
    public static final String UPDATE_WIDGETS = "com.Sellerix.evomobile.UPDATEWIDGETS";
    public static final String UPDATE_WIDGETS_BROAD = "com.Sellerix.evomobile.UPDATEWIDGETS_BROAD";
    public static final String DRAW_WIDGET_PROVIDER = "com.Sellerix.evomobile.DRAWWIDGET_PROVIDER";
    /// Preview widget intent extras
    public static final String INTENT_EXTRA_WIDGET_SERVER = "com.Sellerix.evomobile.Preview.Server";
    public static final String INTENT_EXTRA_WIDGET_CAMERA = "com.Sellerix.evomobile.Preview.Camera";
    public static final String INTENT_EXTRA_WIDGET_WIDGET = "com.Sellerix.evomobile.Preview.Widget";
    public static final String INTENT_EXTRA_WIDGET_NUMBER = "com.Sellerix.evomobile.Preview.Number";
    public static final String INTENT_EXTRA_WIDGET_TIME = "com.Sellerix.evomobile.Preview.Time";
    public static final String INTENT_EXTRA_WIDGET_WIDTH = "com.Sellerix.evomobile.Preview.Width";
    public static final String INTENT_EXTRA_WIDGET_HEIGHT = "com.Sellerix.evomobile.Preview.Height";
    public static final String INTENT_EXTRA_WIDGET_BUFFER = "com.Sellerix.evomobile.Preview.Buffer";
    public static final String INTENT_EXTRA_WIDGET_TITLE = "com.Sellerix.evomobile.Preview.Title";
    public static final String INTENT_EXTRA_WIDGET_CLEAR = "com.Sellerix.evomobile.Preview.Clear";
    public static final String INTENT_EXTRA_WIDGET_ERROR = "com.Sellerix.evomobile.Preview.Error";

    /**
     * At most 10 widget slots are configured.
     */
    public static final int MAX_WIDGET_SLOTS = 10;
    /// How long before a fetcher retry
    public static final int FETCHERS_RETRY_INTERVAL = 60000;
    public static final String WIDGET_USER_AGENT_STRING = "EVOMobileClient-Widget-Sellerix$Android$1.2.3";
    /// Notification channels
    public static final String FOREGROUND_NOTIFICATION_CHANNEL = "com.Sellerix.evomobile.FOREGROUNDNOTIFICATIONCHANNEL";
    /**
     * The foreground notification and the event notification use different IDs, since Android
     * replaces a posted notification that has the same ID.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 1;
    public static final String APP_NOTIFICATION_CHANNEL = "com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL";
    public static final int EVENT_NOTIFICATION_ID = 2;
    /// Alarm request IDs
    public static final int REFRESH_ALARM_REQUEST_ID = 3;
    public static final int WIDGETS_ALARM_REQUEST_ID = 4;
}

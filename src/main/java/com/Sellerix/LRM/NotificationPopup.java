/*
 * Posts and clears the event notification that the foreground service shows for a server. Every
 * post uses the single id ServiceConstantsOEM.EVENT_NOTIFICATION_ID, so a new event replaces the
 * one before it, and clearing removes it. Tapping opens the OEM activity with extras that
 * LRMActivity's local-notification test turns back into an event target.
 */
package com.Sellerix.LRM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public class NotificationPopup
{
    /**
     * Incremented after each post, so every PendingIntent gets its own request code and a later
     * post does not cancel an earlier tap intent through FLAG_CANCEL_CURRENT. It is separate from
     * PanicWidgetProvider's counter, which starts at 1.
     */
    private static int m_nextRequestCode = 1000000000;

    public static void popupNotificationForServerFromEvent_noThrow(int          serverId,
                                                                   Event        eventData,
                                                                   ForegroundService serviceContext)
    {
        try {
            Notification.Builder builder = null;

            // From Android O a notification must name a channel. This id matches the channel
            // LRMActivity creates. Older versions use the builder without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(serviceContext, "com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL")
                    .setSmallIcon(serviceContext.notificationIconId())
                    .setLargeIcon(BitmapFactory.decodeResource(serviceContext.getResources(), serviceContext.largeIconId()))
                    .setContentText(eventData.text())
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);
            } else {
                builder = new Notification.Builder(serviceContext)
                    .setSmallIcon(serviceContext.notificationIconId())
                    .setLargeIcon(BitmapFactory.decodeResource(serviceContext.getResources(), serviceContext.largeIconId()))
                    .setContentText(eventData.text())
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true);
            }

            // These extra keys must match exactly the ones testForNotifClickIntent reads, or the
            // tap opens the activity without a target.
            Intent           notificationIntent = new Intent(serviceContext, ServiceConstantsOEM.OEM_ACTIVITY);
                             notificationIntent.putExtra("NotificationClick",  true);
                             notificationIntent.putExtra("ServerId",           serverId);
                             notificationIntent.putExtra("EventId",            eventData.id());
                             notificationIntent.putExtra("Time",               eventData.time());
                             notificationIntent.putExtra("CameraId",           eventData.camera());
                             notificationIntent.putExtra("GotoArch",           eventData.gotoArchive());

            // FLAG_CANCEL_CURRENT replaces any PendingIntent that matches this request code and
            // intent. FLAG_IMMUTABLE keeps the extras fixed once created.
            PendingIntent intent = PendingIntent.getActivity(serviceContext,
                                                             m_nextRequestCode, /* request code */
                                                             notificationIntent,
                                                             PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            m_nextRequestCode++;

            builder.setContentIntent(intent);

            NotificationManager notificationManager = (NotificationManager)serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing one id means a new notification replaces the current one instead of
            // stacking.
            notificationManager.notify(ServiceConstantsOEM.EVENT_NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            // Any failure, including a missing resource or service, is logged and the notification
            // is skipped.
            Log.w("LRM Error", "NotificationPopup.popupNotificationForServerFromEvent_noThrow: " + e);
        }
    }

    public static void clearExistingNotification_noThrow(ForegroundService serviceContext)
    {
        try {
            NotificationManager notificationManager = (NotificationManager)serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the same shared id the popup uses.
            notificationManager.cancel(ServiceConstantsOEM.EVENT_NOTIFICATION_ID);
        } catch (Exception e) {
            Log.w("LRM Error", "NotificationPopup.clearExistingNotification_noThrow: " + e);
        }
    }
}

/*
 * Base class for home-screen panic-button widgets. On every update or restore it reloads the
 * button label from an XML file in the app's files directory. It then rebuilds each widget's view
 * with a click that opens the OEM activity flagged as a panic click. Subclasses supply the layout,
 * the label view id and the clickable view id. The label lives in m_text: reloadStrings_noThrow
 * writes it and setWidgetContents_noThrow reads it, so they must run in that order.
 */
package com.Sellerix.LRM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public abstract class PanicWidgetProvider extends AppWidgetProvider
{
    /**
     * Static and incremented for each widget view built, so each click PendingIntent gets its own
     * request code.
     */
    private static int m_nextRequestCode = 1;
    /**
     * Only a starting value. reloadStrings_noThrow overwrites it with its own default before any
     * widget is drawn.
     */
    private         String m_text = "Button Panic";

    /**
     * widgetId() serves as the id of the clickable view inside the layout, not as an app-widget
     * id.
     */
    public abstract int      widgetId();
    public abstract int       widgetLayoutId();
    public abstract int      widgetTextId();

    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        reloadStrings_noThrow(context);
        // The label must be reloaded first, because setWidgetContents_noThrow reads m_text.
        setWidgetContents_noThrow(context, appWidgetIds);
    }

    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        reloadStrings_noThrow(context);
        // Restored widgets get new ids from the host, so only newWidgetIds are drawn.
        setWidgetContents_noThrow(context, newWidgetIds);
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
    }


    private void reloadStrings_noThrow(Context context)
    {
        try {
            // Reset on every call, so if the file has disappeared since the last load, the label
            // falls back to the default.
            m_text = "Panic Button";

            File dir = new ContextWrapper(context).getFilesDir();
            File panicStringFile = new File(dir, "panicstrings.xml");
            // A missing or unreadable file keeps the default label.
            if (panicStringFile.canRead()) {

                XmlPullParser parser = XmlParserFactory.createForFile(panicStringFile);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {

                        // The label comes from the STR_PANIC_NAME attribute on a Strings element.
                        // If several Strings elements carry it, the last one wins.
                        if (parser.getName().equals("Strings")) {
                            String  name = parser.getAttributeValue(null, "STR_PANIC_NAME");
                            if (name != null)
                                m_text = name;
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception e) {
            Log.w("LRM Error", "PanicWidgetProvider.reloadStrings_noThrow: " + e);
        }
    }

    private void setWidgetContents_noThrow(Context context, int[] appWidgetIds)
    {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Each widget gets its own RemoteViews and its own PendingIntent. An exception on one
            // widget ends the loop, and later widgets stay unchanged.
            for (int widgetId : appWidgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), widgetLayoutId());
                remoteViews.setTextViewText(widgetTextId(), m_text);

                Intent                   intent = new Intent(context, ServiceConstantsOEM.OEM_ACTIVITY);
                                         // LRMActivity's panic test reads this flag and then sets
                                         // the panic flag in ViewSkipper.
                                         intent.putExtra("PanicClick", true);
                PendingIntent            pendingIntent = PendingIntent.getActivity(context,
                                                                                   m_nextRequestCode, /* request code */
                                                                                   intent,
                                                                                   PendingIntent.FLAG_IMMUTABLE);
                                         m_nextRequestCode++;

                remoteViews.setOnClickPendingIntent(widgetId(), pendingIntent);

                // Replaces the widget's whole view with the newly built RemoteViews.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch (Exception e) {
            Log.w("LRM Error", "PanicWidgetProvider.setWidgetContents_noThrow: " + e);
        }
    }
}

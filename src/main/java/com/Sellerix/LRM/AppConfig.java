/*
 * Loads app and widget settings from the first "Configuration" element of configuration.xml in the
 * app's files directory, or builds a default set. The file factory walks parser events up to that
 * element's start tag and hands the parser, still on that tag, to the parsing constructor. That
 * constructor lays defaults over the fields, overwrites them from four attributes, then consumes
 * the rest of the element. Both factories log and return null instead of throwing. No method
 * changes the values after construction; the getters only read them.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig
{

    /**
     * Returns null if the file is missing or unreadable, the XML is malformed, or no Configuration
     * start tag appears before the end of the document.
     */
    public static AppConfig makeFromDefaultConfigurationFileOfContext_orNull_noThrow (Context context)
    {
        AppConfig                  appConfig = null;
        try
        {
            ContextWrapper contextWrapper = new ContextWrapper(context);
            File filesDir = contextWrapper.getFilesDir();
            File file = new File(filesDir, "configuration.xml");
            XmlPullParser xmlPullParser = XmlParserFactory.createForFile(file);

            int xmlEvent = xmlPullParser.getEventType();
            while (xmlEvent != XmlPullParser.END_DOCUMENT)
            {
                if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().equals("Configuration"))
                {
                    appConfig = new AppConfig(xmlPullParser);
                    // Only the first Configuration element is used; any later one in the file is
                    // never read.
                    break;
                }
                xmlEvent = xmlPullParser.next();
            }

            if (appConfig == null)
            {
                Log.w("LRM Error", "AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow: Configuration element not found in configuration.xml");
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow: " + e);
        }
        return appConfig;
    }

    public static AppConfig makePessimistic_orNull_noThrow ()
    {
        AppConfig                  appConfig = null;
        try
        {
            appConfig = new AppConfig();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "AppConfig.makePessimistic_orNull_noThrow: " + e);
        }
        return appConfig;
    }

    /**
     * Expects the parser to sit on the Configuration start tag, since the attributes are read from
     * the current event. The defaults are: mobile data off for both app and widget, a one-hour
     * widget interval (3600 * 1000 = 3600000 ms) and a 24-hour clock. A missing or unrecognised
     * attribute keeps its default.
     */
    private AppConfig (XmlPullParser xmlPullParser) throws IOException, XmlPullParserException
    {
        int                        eventDepth = 0;

        m_appMobileDataAllowed = false;
        m_widgetMobileDataAllowed = false;
        m_widgetIntervalMs = 3600 * 1000;
        m_timeFormat = 24;

        String appNetwork = xmlPullParser.getAttributeValue(null, "appNetwork");
        String widgetNetwork = xmlPullParser.getAttributeValue(null, "widgetNetwork");
        String widgetInterval = xmlPullParser.getAttributeValue(null, "widgetInterval");
        String timeFormat = xmlPullParser.getAttributeValue(null, "timeFormat");

        if (appNetwork != null)
        {
            // Only the exact string enables mobile data; any other value, including a different
            // case, leaves it false.
            m_appMobileDataAllowed = appNetwork.equals("CFG_APPNET_WIFIMOB");
        }
        if (widgetNetwork != null)
        {
            m_widgetMobileDataAllowed = widgetNetwork.equals("CFG_WIDNET_WIFIMOB");
        }
        // Each comparison is independent and at most one can match, so an unknown value such as
        // "CFG_WIDGETI_20SEC" keeps the one-hour default, while "CFG_WIDGETI_02MIN" gives 2 * 60 *
        // 1000 = 120000 ms.
        if (widgetInterval != null)
        {
            if (widgetInterval.equals("CFG_WIDGETI_05SEC"))
                m_widgetIntervalMs = 5 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_10SEC"))
                m_widgetIntervalMs = 10 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_15SEC"))
                m_widgetIntervalMs = 15 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_30SEC"))
                m_widgetIntervalMs = 30 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_01MIN"))
                m_widgetIntervalMs = 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_02MIN"))
                m_widgetIntervalMs = 2 * 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_05MIN"))
                m_widgetIntervalMs = 5 * 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_10MIN"))
                m_widgetIntervalMs = 10 * 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_15MIN"))
                m_widgetIntervalMs = 15 * 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_30MIN"))
                m_widgetIntervalMs = 30 * 60 * 1000;
            if (widgetInterval.equals("CFG_WIDGETI_01HRS"))
                m_widgetIntervalMs = 60 * 60 * 1000;
        }
        if (timeFormat != null)
        {
            // Any value other than this one keeps the 24-hour default, so m_timeFormat is always
            // 12 or 24.
            if (timeFormat.equals("CFG_TIME_12H"))
                m_timeFormat = 12;
        }

        // Skip the rest of the Configuration element, including nested elements.
        int xmlEvent = xmlPullParser.next();
        // Depth counts nested elements below Configuration. For example,
        // <Configuration><A/></Configuration> gives depth 1 at A's start, 0 at A's end and -1 at
        // Configuration's end, which stops the loop. A document that ends early stops the loop at
        // END_DOCUMENT.
        while (xmlEvent != XmlPullParser.END_DOCUMENT)
        {
            if (xmlEvent == XmlPullParser.START_TAG)
            {
                eventDepth += 1;
            }
            else if (xmlEvent == XmlPullParser.END_TAG)
            {
                eventDepth -= 1;
                if (eventDepth < 0)
                    break;
            }
            xmlEvent = xmlPullParser.next();
        }
    }

    /**
     * Sets the same defaults as the parsing constructor, without reading any file.
     */
    private AppConfig ()
    {
        m_appMobileDataAllowed = false;
        m_widgetMobileDataAllowed = false;
        m_widgetIntervalMs = 3600 * 1000;
        m_timeFormat = 24;
    }

    public boolean appMobileDataAllowed ()
    {
        return m_appMobileDataAllowed;
    }

    public boolean widgetMobileDataAllowed ()
    {
        return m_widgetMobileDataAllowed;
    }

    /**
     * Holds a value from 5000 up to 3600000, taken from the table in the parsing constructor.
     */
    public int widgetIntervalMs ()
    {
        return m_widgetIntervalMs;
    }

    public int timeFormat ()
    {
        return m_timeFormat;
    }

    /**
     * Writes a single warning-level log entry with the given prefix and name and the app
     * mobile-data flag.
     */
    public void dumpWithTagAndPrefix_noThrow (String tag, String name, String prefix)
    {
        try
        {
            Log.w(tag, prefix + name + " AppConfig:\n" +
                    prefix + "    appMobileDataAllowed: " + m_appMobileDataAllowed + "\n");
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "AppConfig.dumpWithTagAndPrefix_noThrow: " + e);
        }
    }

    private boolean m_appMobileDataAllowed;
    private boolean m_widgetMobileDataAllowed;
    private int m_widgetIntervalMs;
    private int m_timeFormat;
}

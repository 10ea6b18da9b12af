/*
 * Holds three user-visible texts used by widget slots and the background service. Each text starts
 * as an English default and can be overridden by an attribute on the first Strings element in
 * widgetstrings.xml in the app's files directory. The factory scans parser events for that element
 * and hands the parser to the private constructor. The constructor reads the attributes and then
 * consumes events up to the element's end tag. A missing file, a missing element or any exception
 * falls back to an all-defaults instance.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceStrings {
    /// Strings

    /// Shown in widget slots that are not configured
    private String m_slotNotConfigured = "Slot not configured";
    /// Shown when the latest frame for a widget cannot be fetched
    private String m_failedToGetFrame = "Failed to get latest frame";
    /// Shown while the background service is active
    private String m_backgroundServiceActive = "Background service active";


    // Static constructors
    public static ServiceStrings makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(Context context) {
        try {
            // Wrapping the context only serves to reach getFilesDir.
            ContextWrapper cw = new ContextWrapper(context);
            File file_path = cw.getFilesDir();
            File strings_file = new File(file_path, "widgetstrings.xml");
            XmlPullParser p = XmlParserFactory.createForFile(strings_file);
            int eventType = p.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The first Strings start tag at any depth is used, and later ones are ignored.
                if (eventType == XmlPullParser.START_TAG && p.getName().equals("Strings")) {
                    return new ServiceStrings(p);
                }
                eventType = p.next();
            }
            // The document ended without a Strings element, so control falls through to the
            // defaults.
            Log.w("LRM Error",
                    "ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow: "
                            + "Strings element not found in widgetstrings.xml");
        } catch (Exception e) {
            Log.w("LRM Error",
                    "ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow: "
                            + e);
        }
        // If we couldn't load, fall back on hard coded defaults
        return makeDefault_orNull_noThrow();
    }

    public static ServiceStrings makeDefault_orNull_noThrow() {
        // Null comes back only if building the defaults throws; callers of either factory must
        // allow for it.
        try {
            return new ServiceStrings();
        } catch (Exception e) {
            Log.w("LRM Error",
                    "ServiceStrings.makeDefault_orNull_noThrow: "
                            + e);
            return null;
        }
    }

    // Getters
    public String slotNotConfigured() {
        return m_slotNotConfigured;
    }

    public String failedToGetFrame() {
        return m_failedToGetFrame;
    }

    public String backgroundServiceActive() {
        return m_backgroundServiceActive;
    }

    // Private constructors.
    private ServiceStrings(XmlPullParser p) throws Exception, IOException, XmlPullParserException {
        // getAttributeValue returns null for an absent attribute, so each text is overridden
        // independently. An attribute that is present but empty replaces its default with empty
        // text.
        String slotNotConfigured = p.getAttributeValue(null, "STR_SLOTNOTCONFIGURED");
        String failedToGetFrame = p.getAttributeValue(null, "STR_FAILEDTOGETFRAME");
        String backgroundServiceActive = p.getAttributeValue(null, "STR_BACKGROUNDSERVICEACTIVE");

        if (slotNotConfigured != null) {
            m_slotNotConfigured = slotNotConfigured;
        }
        if (failedToGetFrame != null) {
            m_failedToGetFrame = failedToGetFrame;
        }
        if (backgroundServiceActive != null) {
            m_backgroundServiceActive = backgroundServiceActive;
        }

        // Skip to the end of this element
        int branchDepth = 0;
        int eventType = p.next();
        while (true) {
            // A truncated document ends the skip quietly and keeps whatever attributes were read.
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (eventType == XmlPullParser.START_TAG) {
                branchDepth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                branchDepth--;
                if (branchDepth < 0) {
                    // That's the end of the element, get going
                    return;
                }
            }
            eventType = p.next();
        }
    }

    private ServiceStrings() {
        // Resort to defaults defined as field initializers
    }
}

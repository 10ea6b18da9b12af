/*
 * Decides whether the background service should run by combining two inputs. One is a master
 * switch persisted as an attribute in servicewantedstate.xml. The others are two flag files in the
 * app's files directory, each marking a service as needed by its mere presence. Loading reads only
 * the switch and leaves both need flags false. detectServiceFlagFilesOf_noThrow must run before
 * serviceShouldBeStarted, or the answer is always false. Saving writes only the switch, and the
 * public operations log failures instead of throwing.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Represents whether the background service should run: a persisted master switch
 * combined with service flag files.
 */
public class WantedState {
    /**
     * All three default to false, so a fresh or fallback instance never asks for the service.
     */
    private boolean m_masterSwitch = false;
    private boolean m_notificationServiceNeeded = false;
    private boolean m_previewWidgetServiceNeeded = false;

    /**
     * A missing file, a missing element or a parse error each yields the default state with the
     * switch off.
     */
    public static WantedState makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow(Context context) {
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File file_path = cw.getFilesDir();
            File state_file = new File(file_path, "servicewantedstate.xml");
            XmlPullParser p = XmlParserFactory.createForFile(state_file);
            int eventType = p.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only the first WantedState element is read.
                if (eventType == XmlPullParser.START_TAG && p.getName().equals("WantedState")) {
                    return new WantedState(p);
                }
                eventType = p.next();
            }
            Log.w("LRM Error",
                    "WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow: "
                            + "WantedState element not found in servicewantedstate.xml");
        } catch (Exception e) {
            Log.w("LRM Error",
                    "WantedState.makeFromDefaultStateFilesOfContext_orDefault_orNull_noThrow: "
                            + e);
        }
        // If it fails for whatever reason start with a default
        return makeDefault_orNull_noThrow();
    }

    public static WantedState makeDefault_orNull_noThrow() {
        try {
            return new WantedState();
        } catch (Exception e) {
            Log.w("LRM Error",
                    "WantedState.makeDefault_orNull_noThrow: "
                            + e);
            return null;
        }
    }

    /**
     * Save the state to servicewantedstate.xml
     */
    public static boolean saveToDefaultStateFileOf_noThrow(ForegroundService context, WantedState state) {
        // The result stays false unless save_noThrow finishes and reports true.
        boolean success = false;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            File file_path = cw.getFilesDir();
            // Only a ForegroundService can be passed here, so no other caller can save this state.
            XmlSerializerWrapper ss = XmlSerializerFactory.createForFile(new File(file_path, "servicewantedstate.xml"));
            success = state.save_noThrow(ss.xmlSerializer());
            // The serializer is closed even when save_noThrow reports failure; only an exception
            // skips the close.
            ss.close_noThrow();
        } catch (Exception e) {
            Log.w("LRM Error", "WantedState.saveToDefaultStateFileOf_noThrow: " + e);
        }
        return success;
    }

    /**
     * Determine which services are needed by checking for their flag files
     */
    public void detectServiceFlagFilesOf_noThrow(Context context) {
        try {
            // Both flags are cleared first, so a failure below leaves them false rather than
            // holding earlier values.
            m_notificationServiceNeeded = false;
            m_previewWidgetServiceNeeded = false;
            ContextWrapper cw = new ContextWrapper(context);
            File file_path = cw.getFilesDir();
            File nServiceFlag = new File(file_path, "notificationserviceneeded.flag");
            File pwServiceFlag = new File(file_path, "previewwidgetserviceneeded.flag");
            // Only existence is checked; the files' contents are never read.
            m_notificationServiceNeeded = nServiceFlag.exists();
            m_previewWidgetServiceNeeded = pwServiceFlag.exists();
        } catch (Exception e) {
            Log.w("LRM Error", "WantedState.detectServiceFlagFilesOf_noThrow: " + e);
        }
    }

    public boolean serviceShouldBeStarted() {
        // With the switch on and only the preview flag file present, the result is true. With the
        // switch off, it is false whatever files exist.
        return m_masterSwitch && (m_notificationServiceNeeded || m_previewWidgetServiceNeeded);
    }

    public boolean getMasterSwitch() {
        return m_masterSwitch;
    }

    public void setMasterSwitch(boolean mSwitch) {
        m_masterSwitch = mSwitch;
    }

    // Private constructors.
    private WantedState(XmlPullParser p) throws Exception, IOException, XmlPullParserException {
        m_masterSwitch = false;
        m_notificationServiceNeeded = false;
        m_previewWidgetServiceNeeded = false;

        String foreignMSwitch = p.getAttributeValue(null, "masterSwitch");
        if (foreignMSwitch != null) {
            // Only the exact text "true" turns the switch on; "True" or "1" leave it off.
            m_masterSwitch = foreignMSwitch.equals("true");
        }

        // Skip to the end of this element
        int branchDepth = 0;
        int eventType = p.next();
        while (true) {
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

    private WantedState() {
        // Default field values do the job
    }

    // Private save method.
    private boolean save_noThrow(XmlSerializer xmlSer) {
        try {
            // One element is written whose only attribute is masterSwitch, for example
            // masterSwitch="false" for a default instance.
            xmlSer.startTag("", "WantedState");
            xmlSer.attribute("", "masterSwitch", m_masterSwitch ? "true" : "false");
            xmlSer.endTag("", "WantedState");
            return true;
        } catch (Exception e) {
            Log.w("LRM Error",
                    "WantedState.save_noThrow: "
                            + e);
            return false;
        }
    }
}

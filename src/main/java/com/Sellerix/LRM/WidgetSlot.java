/*
 * Holds one slot's settings for a widget, namely server id, camera id and camera title, read from
 * widget_slot_<n>.xml in the files folder. The file-based factory locates the first Slot element
 * and hands the parser to a constructor that reads the element's attributes and then consumes the
 * rest of it; any problem yields null. A second factory makes an unconfigured slot that carries
 * only the widget id and slot number and leaves the other fields at their defaults.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


public class WidgetSlot
{
    /**
     * These defaults of -1 and an empty title remain in place for unconfigured slots.
     */
    private int m_widgetId = -1;
    private int m_slotNumber = -1;
    private int m_serverId = -1;
    private int m_cameraId = -1;
    private String m_cameraTitle = "";

    // ----- STATIC MAKE -----

    public static WidgetSlot
           makeFromDefaultSlotNrFileOfContext_orNull_noThrow(
               Context context, int widgetId, int slotNumber)
    {
        try
        {
            File filesDir = (new ContextWrapper(context)).getFilesDir();
            File xmlFile = new File(filesDir,
                                    "widget_slot_" + slotNumber + ".xml");
            // A missing file means no configuration and returns null without logging.
            if (!xmlFile.exists())
            {
                return null;
            }

            // Provide an XmlPullParser:
            XmlPullParser myParser
                = XmlParserFactory.createForFile(xmlFile);

            // Seek <Slot> tag:

            int eventType = myParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = myParser.getName();
                    if (name.equals("Slot"))
                    {
                        // The constructor reads attributes from the current start tag, so the
                        // parser must still be positioned on Slot here.
                        return (new WidgetSlot(myParser, widgetId));
                    }
                }
                eventType = myParser.next();
            }
            // Reached only when the document ends without any Slot element.
            Log.w("LRM Error", "WidgetSlot." +
"makeFromDefaultSlotNrFileOfContext_orNull_noThrow: " +
"Slot element not found in widget_slot_" + slotNumber + ".xml");
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetSlot." +
"makeFromDefaultSlotNrFileOfContext_orNull_noThrow: " + e);
        }
        return null;
    }

	// ----- STATIC MAKE -----

    public static WidgetSlot
           makeUnconfigured_orNull_noThrow(int widgetId, int slotNumber)
    {
        try
        {
            return (new WidgetSlot(widgetId, slotNumber));
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetSlot." +
"makeUnconfigured_orNull_noThrow: " + e);
        }
        return null;
    }

    // ----- NON-STATIC GETTERS -----
	public int widgetId(){
	return m_widgetId;
	}
    public int slotNumber(){
	return m_slotNumber;
	}
	
    public int serverId(){
	return m_serverId;
	}
    public int cameraId(){
	return m_cameraId;
	}
    public String cameraTitle(){
	return m_cameraTitle;
	}

    // ----- INTERNAL METHODS -----

    private
    WidgetSlot(XmlPullParser myParser, int widgetId)
		                                             throws Exception, IOException, XmlPullParserException
    {
        // slotNumber, serverId and cameraId are required and cameraTitle is optional; the stored
        // slot number comes from this attribute, not from the number in the file name.
        String slotNumberStr = myParser.getAttributeValue(null, "slotNumber");
        String serverIdStr = myParser.getAttributeValue(null, "serverId");
        String cameraIdStr = myParser.getAttributeValue(null, "cameraId");
        String cameraTitleStr = myParser.getAttributeValue(null, "cameraTitle");

        if (slotNumberStr == null   ||
            serverIdStr == null   ||
            cameraIdStr == null)
        {
            throw (new Exception("WidgetSlot: " +
                                 "data missing in WidgetSlot Xml file"));
        }

        m_widgetId     = widgetId;
        // Non-numeric text makes parseInt throw, which the factory turns into null.
        m_slotNumber   = Integer.parseInt(slotNumberStr);
        m_serverId     = Integer.parseInt(serverIdStr);
        m_cameraId     = Integer.parseInt(cameraIdStr);

        if (cameraTitleStr != null)
        {
            m_cameraTitle = cameraTitleStr;
        }

        // Read up to closing Slot tag:

        int eventType = myParser.next();
        // Consumes events up to the matching Slot end tag, which is the first end tag that takes
        // nestLevel below zero.
        int nestLevel = 0;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG) 
            {
                nestLevel++;
            }
            else
            if (eventType == XmlPullParser.END_TAG) 
            {
                nestLevel--;
                if (nestLevel < 0)
                {
                    break;
                }
            }
            eventType = myParser.next();
        }
    }

	
	

    // For unconfigured slot signalization:
    private WidgetSlot(int widgetId, int slotNumber)
    {
        m_widgetId = widgetId;
        m_slotNumber = slotNumber;

    }
}

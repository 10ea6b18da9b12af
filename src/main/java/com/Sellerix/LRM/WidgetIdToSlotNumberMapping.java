/*
 * Keeps an in-memory list of widget-id and slot-number pairs and persists it as widgetids.xml in
 * the app's files folder. The static make methods parse that file into an instance and fall back
 * to an empty instance on any exception. The static save method writes the list back through an
 * XmlSerializerWrapper and also creates or deletes a previewwidgetserviceneeded.flag file,
 * depending on whether any valid pair was written. Between load and save, callers edit the list
 * with add, replace, remove and removeZombies, and query it by widget id or by slot number. A pair
 * is valid only with a positive widget id and a 1-based slot from 1 to MAX_WIDGET_SLOTS.
 */
package com.Sellerix.LRM;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;


public final class WidgetIdToSlotNumberMapping
{

    /**
     * Pairs keep insertion or file order, and lookups scan in that order and return the first
     * match, so a duplicate widget id or slot read from the file is kept but only its first
     * occurrence is ever found.
     */
    private 
    Vector<int[]> /* Each tuple: index [0] is widget id, index [1] is
                      slot number (1 to 10). */
                  m_widgetIds = new Vector<int[]>();


    // ----- STATIC MAKE & SAVE -----

    public static WidgetIdToSlotNumberMapping
           makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(
               Context context)
    {

        // Any exception while locating, opening or parsing the file lands in the catch and leads
        // to the empty fallback below.
        try
        {
            File filesDir = (new ContextWrapper(context)).getFilesDir();
            File xmlFile = new File(filesDir, "widgetids.xml");

            // Provide an XmlPullParser:
            XmlPullParser myParser
                = XmlParserFactory.createForFile(xmlFile);

            // Seek <Widgets> tag:

            int eventType = myParser.getEventType();
            // Skips events until the first Widgets start tag; the parser is handed over still
            // positioned on that tag, so the constructor's first next() moves inside it.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = myParser.getName();
                    if (name.equals("Widgets"))
                    {
                        return (new WidgetIdToSlotNumberMapping(myParser));
                    }
                }
                eventType = myParser.next();
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
"makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow: " + e);
        }
        // Reached when the document has no Widgets element or an exception was caught; the result
        // is a mapping with no pairs, or null only if even that construction throws.
        return
            WidgetIdToSlotNumberMapping.makePessimistic_orNull_noThrow();
    }



    /**
     * Yields a mapping with no pairs; null is returned only when an exception occurs during
     * construction.
     */
    public static WidgetIdToSlotNumberMapping
           makePessimistic_orNull_noThrow()
    {

        try
        {
            return (new WidgetIdToSlotNumberMapping());
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "makePessimistic_orNull_noThrow: " + e);
            return null;
        }
        
    }


   
    /**
     * Writes x to widgetids.xml in the files folder, replacing earlier content, and returns
     * save_noThrow's result; a null x or a failure opening the file is caught and gives false.
     */
    public static boolean
           saveToDefaultWidgetIdsFileOf_noThrow(
               Context context, WidgetIdToSlotNumberMapping x)
    {

        boolean isOk = false;

        try
        {
            File filesDir = (new ContextWrapper(context)).getFilesDir();

            File defWidgetIdsFile = new File(filesDir, "widgetids.xml");
            File defPreviewServiceNeededFile
                 = new File(filesDir, "previewwidgetserviceneeded.flag");

            XmlSerializerWrapper myXmlSerializerWrapper
                     = XmlSerializerFactory.createForFile(defWidgetIdsFile);

            // Must run before close_noThrow, which ends the document; save_noThrow writes only the
            // Widgets element, between the startDocument done by the factory and the endDocument
            // done in close.
            isOk = x.save_noThrow(myXmlSerializerWrapper.xmlSerializer(),
                                  defPreviewServiceNeededFile);
            // save_noThrow never throws, so the file is closed here even when it reports false;
            // only an exception raised before this line skips the close.
            myXmlSerializerWrapper.close_noThrow();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "saveToDefaultWidgetIdsFileOf_noThrow: " + e);
        }
        return isOk;
    }


    // ----- NON-STATIC METHODS -----

    public boolean
    save_noThrow(/* IN  */ XmlSerializer  xmlSerializer,
                 /* IN  */ File           defPreviewServiceNeededFile)
    {
        // True means every serializer call and the flag-file handling finished without an
        // exception.
        try
        {
            xmlSerializer.startTag("", "Widgets");

            // Save all valid tuples:

            boolean hasWidgetsOfInterest = false;
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int widgetId = m_widgetIds.get(it)[0];
                int slotNum = m_widgetIds.get(it)[1];
                // Same validity test as the XML constructor, so a saved file reloads to the same
                // valid pairs. Example: pairs (5,2), (0,3), (7,0) write only (5,2), because id 0
                // and slot 0 both fail.
                if (widgetId > 0   &&   slotNum >= 1   &&   slotNum <= ServiceConstantsOEM.MAX_WIDGET_SLOTS)
                {
                    xmlSerializer.startTag("", "Widget");
                        xmlSerializer.attribute("", "widgetId",
                                                String.valueOf(widgetId));
                        xmlSerializer.attribute("", "slotNum",
                                                String.valueOf(slotNum));
                    xmlSerializer.endTag("", "Widget");

                    hasWidgetsOfInterest = true;
                }
            }
            xmlSerializer.endTag("", "Widgets");

            // The flag file is created when at least one valid pair was written and deleted when
            // none was, regardless of its earlier state.
            if (hasWidgetsOfInterest)
            {
                // Create the preview service needed file:

                if (! defPreviewServiceNeededFile.exists())
                {
                    defPreviewServiceNeededFile.createNewFile();
                }
            }
            else
            {
                // Delete the previous file if existed:

                if (defPreviewServiceNeededFile.exists())
                {
                    defPreviewServiceNeededFile.delete();
                }
            }

            return true;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "save_noThrow: " + e);
        }
        return false;
    }



    /**
     * Returns true only when the id was absent and a free slot was found; an id already present,
     * all slots taken, or an exception each give false, so false alone does not tell which case
     * occurred.
     */
    public boolean addWidgetIdIfDoesNotExist_noThrow(int widgetId)
    {
        try
        {
            // Search the tuple, and for filling possibly the lowest vacant
            // slot, check the slot numbers in between:

            boolean slotsOfInterest[] = new boolean[ServiceConstantsOEM.MAX_WIDGET_SLOTS];
            for (int si = 0 /* zero base */; si < ServiceConstantsOEM.MAX_WIDGET_SLOTS; si++)
            {
                slotsOfInterest[si] = false;
            }

            boolean alreadyHave = false;

            // One pass marks occupied slots from every pair with an in-range slot and detects the
            // id at the same time; out-of-range slot numbers occupy nothing.
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];
                int tcSlotNum = m_widgetIds.get(it)[1];

                if (tcSlotNum >= 1   &&   tcSlotNum <= ServiceConstantsOEM.MAX_WIDGET_SLOTS)
                {
                    slotsOfInterest[tcSlotNum-1] = true;
                }
                if (tcWidgetId == widgetId)
                {
                    alreadyHave = true;
                }
            }

            // Can be added to the first vacant slot?

            if (! alreadyHave)
            {
                int sit;
                // Picks the lowest free slot. Example: pairs hold slots 1 and 3, so sit stops at 1
                // and the new pair gets slot 2.
                for (sit=0; sit < ServiceConstantsOEM.MAX_WIDGET_SLOTS; sit++)
                {
                    if (! slotsOfInterest[sit])
                        break;
                }
                // sit reaches MAX_WIDGET_SLOTS only when the loop found every slot occupied.
                if (sit >= ServiceConstantsOEM.MAX_WIDGET_SLOTS)  // no vacant tuples
                {
                    return false;
                }

                int newSlotNum = sit+1;  // to 1 based

                int newTuple[] = new int[2];
                    newTuple[0] = widgetId;
                    newTuple[1] = newSlotNum;

                m_widgetIds.add(newTuple);
                return true;
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "addWidgetIdIfDoesNotExist_noThrow: " + e);
        }
        return false;
    }



    /**
     * Changes every pair holding currentWidgetId, not just the first, and keeps their slots;
     * replWidgetId is not range-checked, so a pair can end up with an id that save_noThrow skips.
     */
    public boolean
    replaceWidgetIdIfExists_noThrow(int currentWidgetId, int replWidgetId)
    {
        try
        {
            boolean found = false;

            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];

                if (tcWidgetId == currentWidgetId)
                {
                    m_widgetIds.get(it)[0] = replWidgetId;
                    found = true;
                }
            }

            return found;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "replaceWidgetIdIfExists_noThrow: " + e);
        }
        return false;
    }



    /**
     * Removes every pair with this id and returns true if there was at least one.
     */
    public boolean removeWidgetIdIfExists_noThrow(int widgetId)
    {
        try
        {
            boolean found = false;
            
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];

                if (tcWidgetId == widgetId)
                {
                    m_widgetIds.remove(it);
                    // Stepping back after remove keeps the loop on the element that shifted into
                    // this index; without it the following pair would be skipped.
                    it--;

                    found = true;
                }
            }

            return found;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "removeWidgetIdIfExists_noThrow: " + e);
        }
        return false;
    }



    /**
     * Drops pairs whose widget id the AppWidgetManager no longer reports for the given provider
     * class in this package; returns true if at least one pair was removed, even when an exception
     * cut the pass short.
     */
    public boolean removeZombies_noThrow(Context context,
                                         String classNameOfAppWidgetProvider)
    {
        boolean reallyRemoved = false;

        try
        {
            // Get all widgetIds known to the widget plugin. Then, delete
            // all tuples whose widgetId is missing on the plugin's list:

            ComponentName compName
                = new ComponentName(context.getPackageName(),
                                    classNameOfAppWidgetProvider);

            AppWidgetManager appWidgetManager
                = AppWidgetManager.getInstance(context);
            // Each pair is checked by a linear search of this array, so an empty array removes
            // every pair.
            int[] widgetIdsByPlugin
                = appWidgetManager.getAppWidgetIds(compName);

            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];

                boolean thisDyingTuple = true;

                for (int i = 0; i < widgetIdsByPlugin.length; i++)
                {
                    if (widgetIdsByPlugin[i] == tcWidgetId)
                    {
                        thisDyingTuple = false;
                        break;
                    }
                }

                if (thisDyingTuple)
                {
                    m_widgetIds.remove(it);
                    // Same index step-back as in removeWidgetIdIfExists_noThrow, for the same
                    // reason.
                    it--;

                    reallyRemoved = true;
                }
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "removeZombies_noThrow: " + e);
        }
        return reallyRemoved;
    }




    /**
     * Returns the slot of the first pair with this id, or -1 when none matches; the slot is
     * returned as stored, with no range check.
     */
    public int getSlotNumOfWidgetId_noThrow(int widgetId)
    {
        try
        {
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];
                int tcSlotNum = m_widgetIds.get(it)[1];

                if (tcWidgetId == widgetId)
                {
                    return tcSlotNum;
                }
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "getSlotNumOfWidgetId_noThrow: " + e);
        }
        return -1;
    }




    /**
     * Reverse lookup returning the widget id of the first pair with this slot, or -1;
     * WidgetsAndSlots calls it once per slot number.
     */
    public int getWidgetIdOfSlotNum_noThrow(int slotNum)
    {
        try
        {
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int tcWidgetId = m_widgetIds.get(it)[0];
                int tcSlotNum = m_widgetIds.get(it)[1];

                if (tcSlotNum == slotNum)
                {
                    return tcWidgetId;
                }
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "getWidgetIdOfSlotNum_noThrow: " + e);
        }
        return -1;
    }




    /**
     * Logs a header line at warning level, then one entry per pair, with each entry indented four
     * spaces more than the header.
     */
    public void
    dumpWithTagAndPrefix_noThrow(String appTag,
                                 String stringToPrepend,
                                 String indentation)
    {
        try
        {
            Log.w(appTag, indentation + stringToPrepend +
                                         " WidgetIdToSlotNumberMapping:\n");
            for (int it = 0; it < m_widgetIds.size(); it++)
            {
                int widgetId = m_widgetIds.get(it)[0];
                int slotNum = m_widgetIds.get(it)[1];
                String tupleIndentation = indentation + "    ";
                Log.w(appTag, tupleIndentation + stringToPrepend +
                                  " WidgetIdToSlotNumberMapping.Tuple:\n" +
                                  tupleIndentation + "    widgetId: " + widgetId +
                                                "\n" + tupleIndentation +
                                  "    slotNum:  " + slotNum + "\n");
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetIdToSlotNumberMapping." +
                  "dumpWithTagAndPrefix_noThrow: " + e);
        }
    }




    // ----- INTERNAL METHODS -----

    private
    WidgetIdToSlotNumberMapping(XmlPullParser myParser)
		                                             throws Exception, IOException, XmlPullParserException
    {
        // Expects the parser on the Widgets start tag; nestLevel counts open elements below
        // Widgets, so only Widget elements at depth zero are read, and anything inside another
        // element is skipped.
        int eventType = myParser.next();
        int nestLevel = 0;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG) 
            {
                String name = myParser.getName();
                if (name.equals("Widget") && nestLevel == 0)
                {
                    nestLevel++;
                    String widgetIdStr = myParser.getAttributeValue(null,
                                                                    "widgetId");
                    String slotNumStr = myParser.getAttributeValue(null,
                                                                   "slotNum");
                    // A Widget missing either attribute, or holding an invalid pair, is dropped
                    // without logging; non-numeric text makes parseInt throw, which the caller
                    // catches, so the whole load falls back to an empty mapping.
                    if (widgetIdStr != null   &&   slotNumStr != null)
                    {
                        int widgetId = Integer.parseInt(widgetIdStr);
                        int slotNum = Integer.parseInt(slotNumStr);
                        if (widgetId > 0   &&   slotNum >= 1   &&   slotNum <= ServiceConstantsOEM.MAX_WIDGET_SLOTS)
                        {
                            int newTuple[] = new int[2];
                                newTuple[0] = widgetId;
                                newTuple[1] = slotNum;
                            m_widgetIds.add(newTuple);
                        }
                    }
                }
                else
                {
                    nestLevel++;
                }
            }
            else
            if (eventType == XmlPullParser.END_TAG) 
            {
                nestLevel--;
                // The end tag that takes nestLevel below zero is the closing Widgets tag, so
                // reading stops there. Example: Widget start goes 0 to 1, Widget end goes 1 to 0,
                // and Widgets end goes 0 to -1.
                if (nestLevel < 0)
                {
                    break;
                }
            }
            eventType = myParser.next();
        }
    }



    /**
     * Used for the empty fallback mapping.
     */
    private WidgetIdToSlotNumberMapping()
    {
    }


}

/*
 * Builds the full picture of placed widgets by loading the widget-id mapping and then, for each
 * slot number in order, the matching slot file. Slots whose file loads go into the configured
 * list, and mapped slots without a loadable file go into the unconfigured list, so both lists are
 * ordered by ascending slot number. If construction throws, the factory falls back to an instance
 * with no mapping and empty lists, or to null if that also fails.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;


public final class WidgetsAndSlots
{
    /**
     * Stays null in the fallback instance, so dumping that instance logs a caught exception.
     */
    private WidgetIdToSlotNumberMapping
                m_slotMapping = null;

    private Vector<WidgetSlot>
                m_widgetSlots = new Vector<WidgetSlot>();
					
	private Vector<WidgetSlot> 
                m_unconfSlots = new Vector<WidgetSlot>();



    // ----- STATIC MAKE -----

    public static WidgetsAndSlots
           makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow(
               Context context)
    {
        try
        {
            return (new WidgetsAndSlots(context));
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetsAndSlots." +
                  "makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow: " + e);
        }
        return
            WidgetsAndSlots.makePessimistic_orNull_noThrow();
    }
	

    public static WidgetsAndSlots makePessimistic_orNull_noThrow()
    {
        try
        {
            return (new WidgetsAndSlots());
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetsAndSlots." +
                  "makePessimistic_orNull_noThrow: " + e);
            return null;
        }
        
    }


    // ----- NON-STATIC GETTERS -----
	public int widgetSlotCount(){
		return m_widgetSlots.size();
	}
	
    /**
     * Valid indexes run from 0 to widgetSlotCount() - 1; Vector.get throws outside that range.
     */
    public WidgetSlot get(int j){
		return m_widgetSlots.get(j);
	}

	public int unconfiguredSlotCount(){
        return m_unconfSlots.size();
	}
	
	public WidgetSlot getUnconfigured(int j){
        return m_unconfSlots.get(j);
	}


    public void dumpWithTagAndPrefix_noThrow(String appTag,
                                             String stringToPrepend,
                                             String indentation)
    {
        try
        {
            Log.w(appTag, indentation + stringToPrepend +
                                         " WidgetsAndSlots:\n");
            m_slotMapping.dumpWithTagAndPrefix_noThrow(appTag,
                                                       stringToPrepend,
                                                       indentation + "    ");
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "WidgetsAndSlots." +
                  "dumpWithTagAndPrefix_noThrow: " + e);
        }
    }



    // Loading from the context's
    // files folder
    //
    // ----- INTERNAL METHODS -----

    private WidgetsAndSlots(Context context)
		                 throws Exception, IOException, XmlPullParserException{

        // The mapping factory can return null; the first lookup would then throw, and the outer
        // factory falls back to the empty instance.
        m_slotMapping
            = WidgetIdToSlotNumberMapping
                  .makeFromDefaultWidgetIdsFileOfContext_orPessimistic_orNull_noThrow(context);

        for (int slotNum = 1; slotNum <= ServiceConstantsOEM.MAX_WIDGET_SLOTS /* 1 based! */; slotNum++)
        {
            int widgetId = m_slotMapping.getWidgetIdOfSlotNum_noThrow(slotNum);
            // Slots with no mapped widget, where the lookup returns -1, are left out of both
            // lists.
            if (widgetId > 0)
            {
                WidgetSlot widgetSlot =
                    WidgetSlot
                        .makeFromDefaultSlotNrFileOfContext_orNull_noThrow(context,
                                                                           widgetId,
                                                                           slotNum);
                if (widgetSlot != null)
                {
                    m_widgetSlots.add(widgetSlot);
                }
                else
                {
                    // A missing, incomplete or unreadable slot file all end here, and the slot is
                    // recorded as unconfigured.
                    WidgetSlot unconfSlot =
                        WidgetSlot
                            .makeUnconfigured_orNull_noThrow(widgetId,
                                                             slotNum);
                    if (unconfSlot != null)
                    {
                        m_unconfSlots.add(unconfSlot);
                    }
                }
            }
        }
			
    }


    private WidgetsAndSlots()
    {
    }
}

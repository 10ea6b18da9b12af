/*
 * Starts a frame download for each configured widget slot and tells the widget provider about each
 * unconfigured one. Construction does all the work: every configured slot gets a FrameDownloader
 * whose request starts right away, and only those that were created are kept for stop_noThrow to
 * cancel. Unconfigured slots get a single broadcast with cleared content and the
 * slot-not-configured message. The per-slot reset flags come from the caller's array, indexed by
 * slot number minus one.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

public class FrameDownloaders {

    /**
     * Returns null only if construction itself throws; a failure for one slot is logged inside and
     * just leaves that slot without a downloader.
     */
    public static FrameDownloaders makeFor_orNull_noThrow(
            Context context,
            WidgetsAndSlots widgets,
            AppConfig appConfig,
            Servers servers,
            ServiceStrings strings,
            boolean[] resets_on_fail) {
        try {
            return new FrameDownloaders(context, widgets, appConfig, servers, strings, resets_on_fail);
        }
        catch(Exception ex) {
            Log.w("LRM Error", "FrameDownloaders.makeFor_orNull_noThrow: " + ex);
            return null;
        }
    }

    /**
     * Cancels only the downloaders that were created; slots whose downloader failed to build have
     * nothing to stop.
     */
    public void stop_noThrow() {
        for(FrameDownloader downloader : m_frameDownloaders) downloader.stop_noThrow();
    }

////////////////////////////////////////////////////////////////////////////////

    private FrameDownloaders(
            Context context,
            WidgetsAndSlots widgets,
            AppConfig appConfig,
            Servers servers,
            ServiceStrings strings,
            boolean[] resets_on_next_fail) {
        m_context = context;
        m_widgets = widgets;
        m_appConfig = appConfig;
        m_servers = servers;
        m_strings = strings;
        m_resetOnNextFail = resets_on_next_fail;

        int n = widgets.widgetSlotCount();
        for(int i = 0; i < n; ++i) makeAndAddDownloaderFor_noThrow(i);

        n = widgets.unconfiguredSlotCount();
        for(int i = 0; i < n; ++i) setUnconfiguredFor_noThrow(i);
    }

    private void makeAndAddDownloaderFor_noThrow(int i) {
        FrameDownloader downloader = null;
        try {
            WidgetSlot widgetSlot = m_widgets.get(i);
            int wslotId = widgetSlot.slotNumber();
            int servId = widgetSlot.serverId();
            Server server = m_servers.findServerById_orNull_noThrow(servId);
            // Slot numbers map to the array by subtracting one, so slot 1 reads index 0; an index
            // outside the array throws and is caught below, skipping that slot.
            int reset_idx = wslotId - 1;
            boolean reset_on_fail = m_resetOnNextFail[reset_idx];
            downloader = FrameDownloader.makeFor_orNull_noThrow(
                    m_context, widgetSlot, m_appConfig, server, m_strings, reset_on_fail);
            // A null downloader, whose start failed, is not kept, so stop_noThrow never sees it.
            if(downloader != null) m_frameDownloaders.add(downloader);
        }
        catch(Exception ex) {
            Log.w("LRM Error", "FrameDownloaders.makeAndAddDownloaderFor_noThrow: " + ex);
            // If the failure came after the downloader was made, its request is cancelled, since
            // it would otherwise run without being tracked.
            if(downloader != null) downloader.stop_noThrow();
        }
    }

    private void setUnconfiguredFor_noThrow(int i) {
        try {
            WidgetSlot widgetSlot = m_widgets.getUnconfigured(i);
            int numb = widgetSlot.slotNumber();
            int servId = widgetSlot.serverId();
            int camId = widgetSlot.cameraId();
            int widgetId = widgetSlot.widgetId();

            Intent intent = new Intent(m_context, ServiceConstantsOEM.OEM_PREVIEW_WIDGET_PROVIDER);

            intent.setAction("com.Sellerix.evomobile.DRAWWIDGET_PROVIDER");
            intent.putExtra("com.Sellerix.evomobile.Preview.Title", "");
            intent.putExtra("com.Sellerix.evomobile.Preview.Time", "");
            intent.putExtra("com.Sellerix.evomobile.Preview.Width", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Height", 0);
            intent.putExtra("com.Sellerix.evomobile.Preview.Buffer", (byte [])null);
            // Clear is true and the title empty, unlike the failure states in FrameDownloader,
            // which keep the camera title.
            intent.putExtra("com.Sellerix.evomobile.Preview.Clear", true);
            intent.putExtra("com.Sellerix.evomobile.Preview.Error", m_strings.slotNotConfigured());
            intent.putExtra("com.Sellerix.evomobile.Preview.Widget", widgetId);
            intent.putExtra("com.Sellerix.evomobile.Preview.Number", numb);
            intent.putExtra("com.Sellerix.evomobile.Preview.Server", servId);
            intent.putExtra("com.Sellerix.evomobile.Preview.Camera", camId);

            // Update the widget via its provider
            m_context.sendBroadcast(intent);
        }
        catch(Exception ex) {
            Log.w("LRM Error", "FrameDownloaders.setUnconfiguredFor_noThrow: " + ex);
        }
    }

    Context m_context = null;
    WidgetsAndSlots m_widgets = null;
    AppConfig m_appConfig = null;
    Servers m_servers = null;
    ServiceStrings m_strings = null;
    boolean [] m_resetOnNextFail = null;

    /**
     * Holds only the downloaders that were built, in the order their slots were processed.
     */
    private Vector<FrameDownloader> m_frameDownloaders = new Vector<>();
}

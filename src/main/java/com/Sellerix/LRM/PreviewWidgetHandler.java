/*
 * Keeps the widget preview service's data up to date on the thread of the Looper it is built for.
 * Each message sets "need to reload" flags. After that, unless the handler has stopped, one pass
 * loads app config, servers, widgets and strings in that fixed order, then rebuilds the frame
 * downloaders from whatever those fields hold. A flag is cleared only when its step succeeds, so a
 * failed step is retried on the next message. Reset requests mark a slot in m_resetOnNextFail; the
 * mark is handed to the next downloaders built and then cleared.
 */
package com.Sellerix.LRM;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Every public entry point catches and logs its exceptions, so a bad message never escapes into
 * the Looper.
 */
public class PreviewWidgetHandler extends Handler {

    /**
     * Held for the handler's lifetime; no shown code reads it.
     */
    private PreviewWidgetService m_service = null;
    /**
     * Passed to every loader, to FrameDownloaders and to the reset broadcast.
     */
    private ForegroundService m_context = null;

    /**
     * Dirty flags: set by messages, cleared only after the matching step succeeds, so they survive
     * failures and drive retries.
     */
    private boolean m_needToReloadAppConfig = false;
    private boolean m_needToReloadServerConfig = false;
    private boolean m_needToReloadWidgets = false;
    private boolean m_needToReloadStrings = false;
    private boolean m_needToUpdateWidgets = false;

    /**
     * Null until the first successful load. A failed reload also leaves the field null, because
     * the result is assigned before it is checked; later opcodes then ask to load it again.
     */
    private AppConfig m_appConfig = null;
    private Servers m_servers = null;
    private WidgetsAndSlots m_widgets = null;
    private ServiceStrings m_strings = null;
    private FrameDownloaders m_downloaders = null;
    /**
     * Indexed by slot number minus one, so slot 1 is index 0.
     */
    private boolean[] m_resetOnNextFail = new boolean[ServiceConstantsOEM.MAX_WIDGET_SLOTS];

    /**
     * Once true, messages still set flags, but no reload or rebuild runs again.
     */
    private boolean m_stopped = false;


    /**
     * Any exception from construction, for example from the Handler superclass given a bad looper,
     * is logged and turned into null. Callers must therefore check the result.
     */
    static public PreviewWidgetHandler makeForLooperInContext_orNull_noThrow(PreviewWidgetService service, Looper looper, ForegroundService context ) {
        try {
            return new PreviewWidgetHandler(service, looper, context);
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.makeForLooperInContext_orNull_noThrow: " + e);
        }
        return null;
    }

    /**
     * Runs on the handler's Looper thread, so all fields are touched by that one thread.
     */
    @Override
    public void handleMessage(Message msg) {
        handleMessage_impl_noThrow(msg);
    }


    private PreviewWidgetHandler(PreviewWidgetService service, Looper looper, ForegroundService context ) {
        super(looper);
        m_service =  service;
        m_context = context;
    }


    private void handleMessage_impl_noThrow(Message msg) {
        try {
            handleMessage_impl(msg);
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl_noThrow: " + e);
        }
    }


    /**
     * The opcode travels in arg1 and, for ACTION_RESET_WIDGET, the slot number in arg2. The four
     * ACTION_RELOAD_ opcodes force a reload of one source each and load any other source that has
     * never loaded; ACTION_UPDATE_WIDGETS only rebuilds the downloaders.
     */
    private void handleMessage_impl(Message msg) {
        int opcode = msg.arg1;

        // Each reload opcode forces its own source, and also marks any source still null so the
        // rebuild has everything it needs.
        if ( opcode == PreviewWidgetService.ACTION_RELOAD_APP_CONFIG ) {
            m_needToReloadAppConfig = true;
            if ( m_servers == null ) {
                m_needToReloadServerConfig = true;
            }
            if ( m_widgets == null ) {
                m_needToReloadWidgets = true;
            }
            if ( m_strings == null ) {
                m_needToReloadStrings = true;
            }
            m_needToUpdateWidgets = true;
        }
        else if ( opcode == PreviewWidgetService.ACTION_RELOAD_SERVER_CONFIG ) {
            if ( m_appConfig == null ) {
                m_needToReloadAppConfig = true;
            }
            m_needToReloadServerConfig = true;
            if ( m_widgets == null ) {
                m_needToReloadWidgets = true;
            }
            if ( m_strings == null ) {
                m_needToReloadStrings = true;
            }
            m_needToUpdateWidgets = true;
        }
        else if ( opcode == PreviewWidgetService.ACTION_RELOAD_WIDGET_CONFIG ) {
            if ( m_appConfig == null ) {
                m_needToReloadAppConfig = true;
            }
            if ( m_servers == null ) {
                m_needToReloadServerConfig = true;
            }
            if ( m_strings == null ) {
                m_needToReloadStrings = true;
            }
            m_needToReloadWidgets = true;
            m_needToUpdateWidgets = true;
        }
        else if ( opcode == PreviewWidgetService.ACTION_RELOAD_STRINGS ) {
            if ( m_appConfig == null ) {
                m_needToReloadAppConfig = true;
            }
            if ( m_servers == null ) {
                m_needToReloadServerConfig = true;
            }
            if ( m_widgets == null ) {
                m_needToReloadWidgets = true;
            }
            m_needToReloadStrings = true;
            m_needToUpdateWidgets = true;
        }
        else if ( opcode == PreviewWidgetService.ACTION_UPDATE_WIDGETS ) {
            if ( m_appConfig == null ) {
                m_needToReloadAppConfig = true;
            }
            if ( m_servers == null ) {
                m_needToReloadServerConfig = true;
            }
            if ( m_widgets == null ) {
                m_needToReloadWidgets = true;
            }
            if ( m_strings == null ) {
                m_needToReloadStrings = true;
            }
            m_needToUpdateWidgets = true;
        }
        else if ( opcode == PreviewWidgetService.ACTION_RESET_WIDGET ) {
            // Slot numbers start at 1. A slot of 0 or above MAX_WIDGET_SLOTS throws here, which
            // handleMessage_impl_noThrow logs, and no reset broadcast is sent.
            int widgetNumber = msg.arg2;
            m_resetOnNextFail[widgetNumber-1] = true;
            // Only the reset flag is raised; m_needToUpdateWidgets is not set, so the flag waits
            // until some other message causes a rebuild.
            PreviewWidgetProvider.sendResetWidgetIntent_noThrow(m_context, widgetNumber);
        }
        else if ( opcode == PreviewWidgetService.ACTION_STOP ) {
            // The guard stops the downloaders only on the first ACTION_STOP; repeated stops do
            // nothing.
            if ( ! m_stopped ) {
                stop_noThrow();
                m_stopped = true;
            }
        }
        else {
            Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl: unknown message: " + opcode);
        }

        // The pass runs after every opcode, including unknown ones and resets, so flags left by an
        // earlier failure get retried.
        if ( m_stopped == false ) {
            if (!performRequiredActions_noThrow()) {
                Log.w("LRM Error", "PreviewWidgetHandler.handleMessage_impl: performRequiredActions_noThrow failed");
            }
        }
    }


    /**
     * Evaluating each step into s, rather than chaining with &&, means every step runs even after
     * an earlier one fails. Short-circuiting would skip the later loads and the rebuild. The
     * loaders come before the rebuild because the rebuild reads their fields.
     */
    private boolean performRequiredActions_noThrow() {
        try {
            // IMPORTANT: don't make the following single expression, it would break logic!

            boolean success = true;

            boolean s = reloadAppConfigIfNeeded_noThrow();
            if ( s == false ) {
                success = false;
            }

            s = reloadServerConfigIfNeeded_noThrow();
            if ( s == false ) {
                success = false;
            }

            s = reloadWidgetsIfNeeded_noThrow();
            if ( s == false ) {
                success = false;
            }

            s = reloadStringsIfNeeded_noThrow();
            if ( s == false ) {
                success = false;
            }

            s = updateWidgetsIfNeeded_noThrow();
            if ( s == false ) {
                success = false;
            }

            return success;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.performRequiredActions_noThrow: " + e);
        }
        return false;
    }


    /**
     * When the flag is clear this returns true without loading anything. A null result is turned
     * into an exception so the flag stays set and false is returned.
     */
    private boolean reloadAppConfigIfNeeded_noThrow() {
        try {
            if ( m_needToReloadAppConfig == true ) {
                m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_context);
                if ( m_appConfig == null ) {
                    throw new Exception("PreviewWidgetHandler.reloadAppConfigIfNeeded_noThrow failed to load AppConfig");
                }
                m_needToReloadAppConfig = false;
            }
            return true;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.reloadAppConfigIfNeeded_noThrow: " + e);
        }
        return false;
    }


    /**
     * Follows the same rule: the flag is cleared only after a non-null Servers is stored.
     */
    private boolean reloadServerConfigIfNeeded_noThrow() {
        try {
            if ( m_needToReloadServerConfig == true ) {
                m_servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_context);
                if ( m_servers == null ) {
                    throw new Exception("PreviewWidgetHandler.reloadServerConfigIfNeeded_noThrow failed to load Servers");
                }
                m_needToReloadServerConfig = false;
            }
            return true;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.reloadServerConfigIfNeeded_noThrow: " + e);
        }
        return false;
    }


    /**
     * Follows the same rule for WidgetsAndSlots.
     */
    private boolean reloadWidgetsIfNeeded_noThrow() {
        try {
            if ( m_needToReloadWidgets == true ) {
                m_widgets = WidgetsAndSlots.makeFromDefaultFilesOfContext_orPessimistic_orNull_noThrow(m_context);
                if ( m_widgets == null ) {
                    throw new Exception("PreviewWidgetHandler.reloadWidgetsIfNeeded_noThrow failed to load WidgetsAndSlots");
                }
                m_needToReloadWidgets = false;
            }
            return true;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.reloadWidgetsIfNeeded_noThrow: " + e);
        }
        return false;
    }


    /**
     * Follows the same rule for ServiceStrings.
     */
    private boolean reloadStringsIfNeeded_noThrow() {
        try {
            if ( m_needToReloadStrings == true ) {
                m_strings = ServiceStrings.makeFromDefaultStringsFileOfContext_orDefault_orNull_noThrow(m_context);
                if ( m_strings == null ) {
                    throw new Exception("PreviewWidgetHandler.reloadStringsIfNeeded_noThrow failed to load ServiceStrings");
                }
                m_needToReloadStrings = false;
            }
            return true;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.reloadStringsIfNeeded_noThrow: " + e);
        }
        return false;
    }


    /**
     * The rebuild takes the current field values even if a load in the same pass failed and left
     * one of them null.
     */
    private boolean updateWidgetsIfNeeded_noThrow() {
        try {
            if ( m_needToUpdateWidgets == true ) {
                if ( m_downloaders != null ) {
                    // The old downloaders are stopped before new ones are made, so two sets never
                    // run at once.
                    m_downloaders.stop_noThrow();
                    // Clearing the field first means that if creation fails, m_downloaders stays
                    // null rather than pointing at a stopped instance.
                    m_downloaders = null;
                }
                m_downloaders = FrameDownloaders.makeFor_orNull_noThrow(m_context, m_widgets, m_appConfig, m_servers, m_strings, m_resetOnNextFail);
                if ( m_downloaders == null ) {
                    throw new Exception("PreviewWidgetHandler.updateWidgetsIfNeeded_noThrow failed to create FrameDownloaders");
                }
                m_needToUpdateWidgets = false;
                // Reset flags are cleared only after a successful rebuild, so each mark reaches
                // exactly one new FrameDownloaders. If creation fails, the marks are kept for the
                // retry.
                clearResetOnNextFailArray_noThrow();
            }
            return true;
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.updateWidgetsIfNeeded_noThrow: " + e);
        }
        return false;
    }


    /**
     * m_downloaders is not cleared here; the m_stopped guard in the caller is what prevents a
     * second stop.
     */
    private void stop_noThrow() {
        if ( m_downloaders != null ) {
            m_downloaders.stop_noThrow();
        }
    }


    /**
     * Sets every flag back to false over all MAX_WIDGET_SLOTS entries.
     */
    private void clearResetOnNextFailArray_noThrow() {
        try {
            for (int i = 0; i < ServiceConstantsOEM.MAX_WIDGET_SLOTS; i++) {
                m_resetOnNextFail[i] = false;
            }
        }
        catch ( Exception e ) {
            Log.w("LRM Error", "PreviewWidgetHandler.clearResetOnNextFailArray_noThrow: " + e);
        }
    }


}

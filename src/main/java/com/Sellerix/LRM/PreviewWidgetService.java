/*
 * Runs a PreviewWidgetHandler on its own background HandlerThread and forwards integer action
 * codes to it as messages. The factory starts the thread, then asks PreviewWidgetHandler for a
 * handler bound to that thread's looper. If that fails, the thread is quit and null is returned.
 * Callers post actions with sendMessage_noThrow, which packs the action into arg1 and an optional
 * argument into arg2. stop() queues ACTION_STOP while the handler still exists, then quits the
 * thread with quitSafely so that messages already queued, including the stop, are still delivered.
 */
package com.Sellerix.LRM;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class PreviewWidgetService
{
    // static members ////////////////////////////////////////////////////////////////////////////

    public static final int ACTION_NONE                 = 0;
    public static final int ACTION_RELOAD_APP_CONFIG    = 1;
    public static final int ACTION_RELOAD_SERVER_CONFIG = 2;
    public static final int ACTION_RELOAD_WIDGET_CONFIG = 3;
    public static final int ACTION_RELOAD_STRINGS       = 4;
    public static final int ACTION_UPDATE_WIDGETS       = 5;
    public static final int ACTION_RESET_WIDGET         = 6;
    public static final int ACTION_STOP                 = 7;

    /**
     * Returns null instead of throwing when the thread or handler cannot be made, so callers must
     * null-check the result.
     */
    public static PreviewWidgetService makeForContext_orNull_noThrow(ForegroundService context)
    {
        try
        {
            return new PreviewWidgetService(context);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "PreviewWidgetService.makeForContext_orNull_noThrow: " + e);
            return null;
        }
    }

    // instance members //////////////////////////////////////////////////////////////////////////

    public boolean sendMessage_noThrow(int action)
    {
        // The extra argument defaults to 0 in arg2.
        return sendMessage_noThrow(action, 0);
    }

    public boolean sendMessage_noThrow(int action, int arg)
    {
        try
        {
            // After stop() the handler field is null, so this throws inside the try and the method
            // returns false.
            Message msg = m_previewWidgetHandler.obtainMessage();
            msg.arg1    = action;
            msg.arg2    = arg;
            // Handler.sendMessage returns false when the target looper is already quitting.
            if (m_previewWidgetHandler.sendMessage(msg) == false)
            {
                Log.w("LRM Error", "PreviewWidgetService failed to sendMessage");
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "PreviewWidgetService.sendMessage_noThrow: " + e);
            return false;
        }
    }

    /**
     * Order matters: the stop message must be queued before the looper quits, otherwise
     * sendMessage would fail and the handler would never see ACTION_STOP.
     */
    public void stop()
    {
        stopPreviewWidgetHandler_noThrow();
        stopHandlerThread_noThrow();
    }

    // internals /////////////////////////////////////////////////////////////////////////////////

    private HandlerThread         m_handlerThread         = null;
    private PreviewWidgetHandler  m_previewWidgetHandler  = null;

    /**
     * Throws if the handler cannot be built; the factory turns that into a null result.
     */
    private PreviewWidgetService(ForegroundService context) throws Exception
    {
        m_handlerThread        = new HandlerThread("PreviewWidgetService");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        m_handlerThread.start();
        m_previewWidgetHandler = PreviewWidgetHandler.makeForLooperInContext_orNull_noThrow(this, m_handlerThread.getLooper(), context);
        if (m_previewWidgetHandler == null)
        {
            // Quits the already started thread so a failed construction does not leave a running
            // thread behind.
            stopHandlerThread_noThrow();
            throw new Exception("Could not create PreviewWidgetHandler");
        }
    }

    private void stopPreviewWidgetHandler_noThrow()
    {
        if (m_previewWidgetHandler != null)
        {
            // Sent before the field is cleared, because sendMessage_noThrow reads
            // m_previewWidgetHandler.
            sendMessage_noThrow(ACTION_STOP);

            m_previewWidgetHandler = null;
        }
    }

    private void stopHandlerThread_noThrow()
    {
        try
        {
            if (m_handlerThread != null)
            {
                // The field is cleared before quitting, so a repeated call finds null and does
                // nothing.
                HandlerThread temp = m_handlerThread;

                m_handlerThread = null;

                temp.quitSafely();
            }
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "PreviewWidgetService.stopHandlerThread_noThrow: " + e);
        }
    }
}

/*
 * Owns a background HandlerThread and the EventNotificationHandler bound to its looper, and posts
 * action codes to that handler. Construction starts the thread first because the handler needs its
 * looper, and quits the thread again if the handler cannot be made. stop posts ACTION_STOP and
 * then asks the thread to quit safely, which lets messages already queued, including that stop,
 * run first.
 */
package com.Sellerix.LRM;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class EventNotificationService
{
  /**
   * Action codes travel in Message.arg1. The handler has no branch for ACTION_NONE, so it would
   * log it as unknown.
   */
  public static final int ACTION_NONE = 0;

  public static final int ACTION_RELOAD_APP_CONFIG       = 1;
  public static final int ACTION_RELOAD_SERVER_CONFIG    = 2;
  public static final int ACTION_LOAD_FETCHERS           = 3;
  public static final int ACTION_REFRESH_FETCHERS        = 4;
  public static final int ACTION_PROCESS_RESULTS         = 5;
  public static final int ACTION_SAVE_FETCHERS           = 6;
  public static final int ACTION_UPDATE_BADGE_NUMBER     = 7;
  public static final int ACTION_STOP                    = 8;
  public static final int ACTION_REFRESH_DELAYED_FETCHERS = 9;
  
  public static EventNotificationService makeForContext_orNull_noThrow
  (
    final ForegroundService context
  )
  {
    try
    {
      return new EventNotificationService(context);
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationService.makeForContext_orNull_noThrow: " + e);
      return null;
    }
  }
  
  public boolean sendMessage_noThrow(final int action)
  {
    return sendMessage_noThrow(action, 0);
  }
  
  /**
   * After stop has cleared the handler, obtainMessage throws; the exception is caught and logged,
   * false is returned, and the message is dropped.
   */
  public boolean sendMessage_noThrow(final int action, final int arg)
  {
    try
    {
      final Message m = m_eventNotificationHandler.obtainMessage();
      m.arg1 = action;
      m.arg2 = arg;
      if (!m_eventNotificationHandler.sendMessage(m))
      {
        Log.w("LRM Error", "EventNotificationService failed to sendMessage");
        return false;
      }
      
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationService.sendMessage_noThrow: " + e);
      return false;
    }
  }
  
  public void stop()
  {
    stopEventNotificationHandler_noThrow();
    // ACTION_STOP must be queued before quitSafely, because a looper that is quitting refuses
    // messages posted after that.
    stopHandlerThread_noThrow();
  }
  
  private EventNotificationService
  (
    final ForegroundService context
  )
    throws Exception
  {
    m_handlerThread = new HandlerThread("EventNotificationService");
    m_handlerThread.start();
    
    m_eventNotificationHandler = EventNotificationHandler.makeForLooperInContext_orNull_noThrow(
      this,
      m_handlerThread.getLooper(),
      context
    );
    if (m_eventNotificationHandler == null)
    {
      stopHandlerThread_noThrow();
      throw new Exception("Could not create EventNotificationHandler");
    }
  }
  
  private void stopEventNotificationHandler_noThrow()
  {
    if (m_eventNotificationHandler != null)
    {
      sendMessage_noThrow(ACTION_STOP);
      m_eventNotificationHandler = null;
    }
  }
  
  private void stopHandlerThread_noThrow()
  {
    try
    {
      if (m_handlerThread != null)
      {
        final HandlerThread th = m_handlerThread;
        m_handlerThread = null;
        // quitSafely lets messages that are already due run before the looper ends.
        th.quitSafely();
      }
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationService.stopHandlerThread_noThrow: " + e);
    }
  }
  
  private HandlerThread m_handlerThread = null;
  
  private EventNotificationHandler m_eventNotificationHandler = null;
}

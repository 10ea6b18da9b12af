/*
 * Runs on the service's background looper and turns each incoming action code into one or more
 * pending-work flags. After every message it runs the pending steps in a fixed order: app config,
 * server config, fetcher load, result processing, fetcher refresh, badge update, fetcher save. A
 * flag is cleared only when its step succeeds, so a failed step is retried on the next message of
 * any kind. Fetch results arrive from other threads through onEventResponseReceivedFromServer, are
 * queued under a lock, and are drained on the looper thread. Once ACTION_STOP is handled, the
 * pending steps are no longer run.
 */
package com.Sellerix.LRM;

import static com.Sellerix.LRM.EventNotificationService.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventNotificationHandler extends Handler
{
  /**
   * Logs and returns null when construction throws, so callers only need a null check.
   */
  public static EventNotificationHandler makeForLooperInContext_orNull_noThrow
  (
    final EventNotificationService service,
    final Looper looper,
    final ForegroundService context
  )
  {
    try
    {
      return new EventNotificationHandler(service, looper, context);
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.makeForLooperInContext_orNull_noThrow: " + e);
      return null;
    }
  }

  @Override
  public void handleMessage(final Message msg)
  {
    handleMessage_impl_noThrow(msg);
  }
  
  /**
   * May be called from any thread. A non-null result is appended to the shared queue under
   * m_responseMutex. ACTION_PROCESS_RESULTS is posted even for a null result, so the looper thread
   * drains whatever is queued.
   */
  public void onEventResponseReceivedFromServer(final ServerEventFetchOperation.OpResult result)
  {
    try
    {
      if (result != null)
      {
        synchronized (m_responseMutex)
        {
          m_responses.add(result);
        }
      }
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.onEventResponseReceivedFromServer: " + e);
    }
    
    m_service.sendMessage_noThrow(ACTION_PROCESS_RESULTS);
  }
  
  private EventNotificationHandler
  (
    final EventNotificationService service,
    final Looper looper,
    final ForegroundService context
  )
  {
    // Messages are handled on this looper's thread, so apart from the constructor the flags and
    // loaded objects below are touched only there; the response queue is the exception.
    super(looper);
    
    m_stopped = false;
    m_service = service;
    m_context = context;
    m_needToReloadAppConfig = false;
    m_needToReloadServerConfig = false;
    m_needToLoadFetchers = false;
    m_needToProcessResults = false;
    m_needToRefreshFetchers = false;
    m_needToSaveFetchers = false;
    m_needToUpdateBadgeNumber = false;
    m_appConfig = null;
    m_servers = null;
    m_fetchers = null;
    m_responseMutex = new Object();
    m_responses = new ArrayList<ServerEventFetchOperation.OpResult>();
  }
  
  private void handleMessage_impl_noThrow(final Message msg)
  {
    try
    {
      handleMessage_impl(msg);
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.handleMessage_impl_noThrow: " + e);
    }
  }
  
  private void handleMessage_impl(final Message msg)
  {
    // The action code travels in arg1; any arg2 set by the sender is not read here.
    final int action = msg.arg1;
    
    // Each reload also schedules a load of anything still null, plus a fetcher refresh, so the
    // fetchers are refreshed against the newest configuration. For example,
    // ACTION_RELOAD_APP_CONFIG before anything is loaded sets the app config, server config,
    // load-fetchers and refresh flags.
    if (action == ACTION_RELOAD_APP_CONFIG)
    {
      m_needToReloadAppConfig = true;
      if (m_servers == null)
      {
        m_needToReloadServerConfig = true;
      }
      if (m_fetchers == null)
      {
        m_needToLoadFetchers = true;
      }
      m_needToRefreshFetchers = true;
    }
    else if (action == ACTION_RELOAD_SERVER_CONFIG)
    {
      if (m_appConfig == null)
      {
        m_needToReloadAppConfig = true;
      }
      m_needToReloadServerConfig = true;
      if (m_fetchers == null)
      {
        m_needToLoadFetchers = true;
      }
      m_needToRefreshFetchers = true;
    }
    else if (action == ACTION_LOAD_FETCHERS)
    {
      // This branch and the ACTION_REFRESH_FETCHERS one set identical flags. Only objects that are
      // still null get loaded, so fetchers that already exist are not reloaded, and a refresh
      // always follows.
      if (m_appConfig == null)
      {
        m_needToReloadAppConfig = true;
      }
      if (m_servers == null)
      {
        m_needToReloadServerConfig = true;
      }
      if (m_fetchers == null)
      {
        m_needToLoadFetchers = true;
      }
      m_needToRefreshFetchers = true;
    }
    else if (action == ACTION_REFRESH_FETCHERS)
    {
      if (m_appConfig == null)
      {
        m_needToReloadAppConfig = true;
      }
      if (m_servers == null)
      {
        m_needToReloadServerConfig = true;
      }
      if (m_fetchers == null)
      {
        m_needToLoadFetchers = true;
      }
      m_needToRefreshFetchers = true;
    }
    else if (action == ACTION_PROCESS_RESULTS)
    {
      m_needToProcessResults = true;
    }
    else if (action == ACTION_SAVE_FETCHERS)
    {
      m_needToSaveFetchers = true;
    }
    else if (action == ACTION_UPDATE_BADGE_NUMBER)
    {
      m_needToUpdateBadgeNumber = true;
    }
    else if (action == ACTION_STOP)
    {
      // Stops at most once; a repeated ACTION_STOP does nothing.
      if (!m_stopped)
      {
        stop_noThrow();
        m_stopped = true;
      }
    }
    else if (action == ACTION_REFRESH_DELAYED_FETCHERS)
    {
      // Runs immediately instead of through a pending flag, so a failure here is logged but not
      // retried.
      refreshDelayedFetchers_noThrow();
    }
    else
    {
      Log.w("LRM Error", "EventNotificationHandler.handleMessage_impl: unknown message: " + action);
    }
    
    // The pending steps run after every message, even one that only sets a flag already set, which
    // is how a step that failed earlier gets retried.
    if
    (
      !m_stopped &&
      !performRequiredActions_noThrow()
    )
    {
      Log.w("LRM Error", "EventNotificationHandler.handleMessage_impl: performRequiredActions_noThrow failed");
    }
  }
  
  private boolean performRequiredActions_noThrow()
  {
    try
    {
      // Every step runs even when an earlier one fails, and status only reports whether all of
      // them succeeded. The order matters: the fetchers need both configs, results are applied
      // before the refresh, and the badge and the save use the updated fetchers.
      boolean status = true;
      
      if (!reloadAppConfigIfNeeded_noThrow()) { status = false; }
      
      if (!reloadServerConfigIfNeeded_noThrow()) { status = false; }

      if (!loadFetchersIfNeeded_noThrow()) { status = false; }
      
      if (!processResultsIfNeeded_noThrow()) { status = false; }

      if (!refreshFetchersIfNeeded_noThrow()) { status = false; }

      if (!updateBadgeNumberIfNeeded_noThrow()) { status = false; }
      
      if (!saveFetchersIfNeeded_noThrow()) { status = false; }
      
      return status;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.performRequiredActions_noThrow: " + e);
      return false;
    }
  }
  
  private boolean reloadAppConfigIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToReloadAppConfig) { return true; }
      
      m_appConfig = AppConfig.makeFromDefaultConfigurationFileOfContext_orNull_noThrow(m_context);
      // A failed load leaves m_appConfig null and the flag set, so the next message tries again;
      // the server config and fetcher loads below follow the same rule.
      if (m_appConfig == null)
      {
        throw new Exception("EventNotificationHandler.reloadAppConfigIfNeeded_noThrow failed to load AppConfig");
      }
      
      m_needToReloadAppConfig = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.reloadAppConfigIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  private boolean reloadServerConfigIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToReloadServerConfig) { return true; }
      
      m_servers = Servers.makeFromDefaultServersFileOfContext_orNull_noThrow(m_context);
      if (m_servers == null)
      {
        throw new Exception("EventNotificationHandler.reloadServerConfigIfNeeded_noThrow failed to load Servers");
      }
      
      m_needToReloadServerConfig = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.reloadServerConfigIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  private boolean loadFetchersIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToLoadFetchers) { return true; }
      
      m_fetchers = ServerEventFetchers.makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow(
        this,
        m_context
      );
      if (m_fetchers == null)
      {
        throw new Exception("EventNotificationHandler.loadFetchersIfNeeded_noThrow failed to load ServerEventFetchers");
      }
      
      m_needToLoadFetchers = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.loadFetchersIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  private boolean refreshFetchersIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToRefreshFetchers) { return true; }
      
      // A config that failed to load is replaced by a pessimistic fallback instead of skipping the
      // refresh. The false argument marks this as the regular refresh; the delayed refresh passes
      // true.
      final AppConfig appConfig = (m_appConfig != null) ? m_appConfig : AppConfig.makePessimistic_orNull_noThrow();
      final Servers servers = (m_servers != null) ? m_servers : Servers.makePessimistic_orNull_noThrow();
      
      if (!m_fetchers.refresh_noThrow(appConfig, servers, false))
      {
        throw new Exception("EventNotificationHandler.refreshFetchersIfNeeded_noThrow failed");
      }
      
      m_needToRefreshFetchers = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.refreshFetchersIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  private boolean processResultsIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToProcessResults) { return true; }

      // Save, badge update and refresh are posted as separate messages, so they take effect in
      // later passes, after the results below have been applied.
      m_service.sendMessage_noThrow(ACTION_SAVE_FETCHERS);
      m_service.sendMessage_noThrow(ACTION_UPDATE_BADGE_NUMBER);
      m_service.sendMessage_noThrow(ACTION_REFRESH_FETCHERS);
      
      final List<ServerEventFetchOperation.OpResult> responses = new ArrayList<ServerEventFetchOperation.OpResult>();
      // The queue is copied and cleared under the lock and then processed outside it, so producers
      // wait only for the copy. Results added meanwhile bring their own ACTION_PROCESS_RESULTS.
      synchronized (m_responseMutex)
      {
        for (final ServerEventFetchOperation.OpResult response : m_responses)
        {
          responses.add(response);
        }
        m_responses.clear();
      }
      for (final ServerEventFetchOperation.OpResult response : responses)
      {
        m_fetchers.processResponse_noThrow(response);
      }
      
      m_needToProcessResults = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.processResultsIfNeeded_noThrow: " + e);
      return false;
    }
  }

  private boolean saveFetchersIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToSaveFetchers) { return true; }
      
      if (!ServerEventFetchers.saveToDefaultFetchersFileOf_noThrow(
        m_context,
        m_fetchers
      ))
      {
        throw new Exception("EventNotificationHandler.saveFetchersIfNeeded_noThrow failed");
      }
      
      m_needToSaveFetchers = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.saveFetchersIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  private boolean updateBadgeNumberIfNeeded_noThrow()
  {
    try
    {
      if (!m_needToUpdateBadgeNumber) { return true; }
      
      // The badge shows the fetchers' unread event count; for example, 3 unread events set the
      // badge to 3.
      NumberBadge.setNumberBadgeValue_noThrow(m_fetchers.unreadEventCount_noThrow(), m_context);
      
      m_needToUpdateBadgeNumber = false;
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.updateBadgeNumberIfNeeded_noThrow: " + e);
      return false;
    }
  }
  
  /**
   * Called once, on the looper thread, when ACTION_STOP is first handled.
   */
  private void stop_noThrow()
  {
    // Fetchers that were never loaded have nothing to stop.
    if (m_fetchers != null) { m_fetchers.stop_noThrow(); }
    NotificationPopup.clearExistingNotification_noThrow(m_context);
    NumberBadge.setNumberBadgeValue_noThrow(0, m_context);
  }

  private boolean refreshDelayedFetchers_noThrow()
  {
    Log.d(LRM_LOG_TAG, "Performing delayed refreshing of " + ((m_fetchers != null) ? m_fetchers.count() : 0) + " fetcher(s)...");
    try
    {
      // Before the fetchers are loaded there is nothing to refresh, and that counts as success.
      if (m_fetchers == null) { return true; }

      final AppConfig appConfig = (m_appConfig != null) ? m_appConfig : AppConfig.makePessimistic_orNull_noThrow();
      final Servers servers = (m_servers != null) ? m_servers : Servers.makePessimistic_orNull_noThrow();

      // Passes true where the regular refresh passes false.
      if (!m_fetchers.refresh_noThrow(appConfig, servers, true))
      {
        throw new Exception("Failed to refresh delayed fetchers");
      }
      
      return true;
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "EventNotificationHandler.refreshDelayedFetchers_noThrow: " + e);
      return false;
    }
  }
    
  private static final String LRM_LOG_TAG = "LRM Event Notification Handler";
  
  private EventNotificationService m_service = null;
  private ForegroundService m_context = null;
  /**
   * Set once ACTION_STOP has been handled; after that the pending steps are skipped.
   */
  private boolean m_stopped;
  
  /**
   * Pending-work flags: each is set by a message and cleared only after its step succeeds.
   */
  private boolean m_needToReloadAppConfig = false;
  private boolean m_needToReloadServerConfig = false;
  private boolean m_needToLoadFetchers = false;
  private boolean m_needToProcessResults = false;
  private boolean m_needToRefreshFetchers = false;
  private boolean m_needToSaveFetchers = false;
  private boolean m_needToUpdateBadgeNumber = false;
  
  private AppConfig m_appConfig = null;
  private Servers m_servers = null;
  private ServerEventFetchers m_fetchers = null;
  
  /**
   * Guards m_responses, the only state here that other threads write.
   */
  private volatile Object m_responseMutex = new Object();
  /**
   * Results waiting to be applied; filled from any thread and drained on the looper thread.
   */
  private List<ServerEventFetchOperation.OpResult> m_responses = new ArrayList<ServerEventFetchOperation.OpResult>();
}

/*
 * Keeps one ServerEventFetcher per server id in a TreeMap, read from an XML file in the app's
 * files directory, or created empty, and written back to the same file. refresh_noThrow brings the
 * map in line with a Servers collection in three passes: drop fetchers whose server is gone, has
 * events disabled or is cloud-enabled; add fetchers for eligible servers that lack one; then
 * reconfigure the fetchers that remain. Servers marked failed are deferred to a later refresh,
 * posted as a delayed message on the handler. Fetch results are routed to the fetcher keyed by the
 * result's server id, and unread counts are summed across all fetchers. A lock-guarded timestamp,
 * m_delayedTill, refuses a new delayed refresh while an earlier one's time has not yet passed.
 */
package com.Sellerix.LRM;

import android.content.ContextWrapper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

//
// ServerEventFetchers
//

public class ServerEventFetchers {
    /**
     * Scans forward to the first "Fetchers" start tag and hands the parser, positioned on it, to
     * the parsing constructor. A missing or unreadable file, an absent element, or a parse
     * exception all fall back to an empty instance, so null comes back only if that fallback
     * itself fails.
     */
    static public ServerEventFetchers makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow(EventNotificationHandler handler, ForegroundService context) {
        try {
            ContextWrapper contextWrapper = new ContextWrapper(context);
            File appDataDir = contextWrapper.getFilesDir();
            // The same file name is written by saveToDefaultFetchersFileOf_noThrow, so what is
            // saved there is what gets read back here.
            XmlPullParser xmlPullParser = XmlParserFactory.createForFile(new File(appDataDir, m_fetchersFileName));
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG && xmlPullParser.getName().equals(m_fetchersElementName)) {
                    return new ServerEventFetchers(handler, context, xmlPullParser);
                }
            }
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow: " + e);
        }
        // Reached both when END_DOCUMENT comes before any Fetchers element and after an exception.
        return makePessimistic_orNull_noThrow(handler, context);
    }

    static public ServerEventFetchers makePessimistic_orNull_noThrow(EventNotificationHandler handler, ForegroundService context) {
        try {
            return new ServerEventFetchers(handler, context);
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.makePessimistic_orNull_noThrow: " + e);
        }
        return null;
    }

    /**
     * Writes a single Fetchers element containing each fetcher's own XML in ascending server-id
     * order. Returns false if the serializer can't be created or if any fetcher fails to save; a
     * null fetchers argument also ends in false through the catch.
     */
    static public boolean saveToDefaultFetchersFileOf_noThrow(ForegroundService context, ServerEventFetchers fetchers) {
        boolean ok = false;
        try {
            ContextWrapper contextWrapper = new ContextWrapper(context);
            File appDataDir = contextWrapper.getFilesDir();
            XmlSerializerWrapper xmlSerializerWrapper = XmlSerializerFactory.createForFile(new File(appDataDir, m_fetchersFileName));
            ok = fetchers.save_noThrow(xmlSerializerWrapper.xmlSerializer());
            // ok already holds save_noThrow's result, so an exception thrown here is logged but
            // leaves that result as it was.
            xmlSerializerWrapper.close_noThrow();
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.saveToDefaultFetchersFileOf_noThrow: " + e);
        }
        return ok;
    }

    /**
     * Null entries are skipped. An exception from one fetcher stops the loop, and the partial sum
     * gathered up to that point is returned.
     */
    public int unreadEventCount_noThrow() {
        int sum = 0;
        try {
            for (Map.Entry<Integer, ServerEventFetcher> entry : m_fetchers.entrySet()) {
                ServerEventFetcher fetcher = entry.getValue();
                if (null != fetcher)
                    sum += fetcher.unreadEventCount();
            }
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.unreadEventCount_noThrow: " + e);
        }
        return sum;
    }

    /**
     * Runs the three passes in a fixed order, each in its own try, so a failure in one still lets
     * the later ones run; the result is false if any pass returned false or threw. Removal runs
     * first, so the update pass sees only fetchers that survived removal plus any just added.
     * retry selects which fetchers the update pass reconfigures.
     */
    public boolean refresh_noThrow(AppConfig appConfig, Servers servers, boolean retry) {
        boolean ok = true;

        try
        {
            if (!removeUnneededServerEventFetchers(appConfig, servers))
                ok = false;
        }
        catch (Exception e)
        {
            Log.w(LogTag,"ServerEventFetchers.refresh_noThrow: removeUnneededServerEventFetchers: " + e);
            ok = false;
        }

        try
        {
            if (!addNewServerEventFetchersIfNeeded(appConfig, servers))
                ok = false;
        }
        catch (Exception e)
        {
            Log.w(LogTag,"ServerEventFetchers.refresh_noThrow: addNewServerEventFetchersIfNeeded: " + e);
            ok = false;
        }

        try
        {
            if (!updateExistingServerEventFetchersIfNeeded(appConfig, servers, retry))
                ok = false;
        }
        catch (Exception e)
        {
            Log.w(LogTag,"ServerEventFetchers.refresh_noThrow: updateExistingServerEventFetchersIfNeeded: " + e);
            ok = false;
        }

        if (!ok)
            Log.w(LogTag,"ServerEventFetchers.refresh_noThrow");
        return ok;
    }

    /**
     * If no fetcher exists for the result's server id, get returns null; the resulting exception
     * is logged and the response is dropped.
     */
    public void processResponse_noThrow(ServerEventFetchOperation.OpResult opResult) {
        try {
            m_fetchers.get(opResult.server().id()).processResponse_noThrow(opResult);
        } catch (Exception e) {
            Log.w(LogTag,"ServerEventFetchers.processResponse_noThrow: " + e);
        }
    }

    /**
     * Stops each fetcher in its own try so one failing stop doesn't keep the others from stopping,
     * then empties the map, so count() returns 0 afterwards.
     */
    public void stop_noThrow() {
        try
        {
            for (Map.Entry<Integer, ServerEventFetcher> entry: m_fetchers.entrySet())
            {
                try
                {
                    ServerEventFetcher fetcher = entry.getValue();
                    fetcher.stop_noThrow();
                }
                catch (Exception e)
                {
                    Log.w(LogTag,"ServerEventFetchers.stop_noThrow: " + e);
                }
            }
            m_fetchers.clear();
        }
        catch (Exception e)
        {
            Log.w(LogTag,"ServerEventFetchers.stop_noThrow: " + e);
        }
    }

    public int count() {
        return m_fetchers.size();
    }

    private EventNotificationHandler m_handler = null;
    private ForegroundService m_context = null;
    /**
     * Keyed by server id; the TreeMap keeps iteration, and so the order of the saved XML, sorted
     * by id.
     */
    private Map<Integer, ServerEventFetcher> m_fetchers = new TreeMap<Integer, ServerEventFetcher>();

    /**
     * Expects the parser on the Fetchers start tag. depth counts open elements other than Fetcher
     * children. A Fetcher at depth 0 is parsed by ServerEventFetcher, which must leave the parser
     * on that Fetcher's end tag, or the next END_TAG would end the loop early. Example:
     * <Fetchers><X/><Fetcher/></Fetchers> goes X start to depth 1, X end to 0, Fetcher parsed,
     * then the Fetchers end to -1, and parsing returns. One unparsable Fetcher aborts the whole
     * load; the factory then falls back to an empty set.
     */
    private ServerEventFetchers(EventNotificationHandler handler, ForegroundService context, XmlPullParser xmlPullParser) throws Exception, IOException, XmlPullParserException {
        m_handler = handler;
        m_context = context;
        int depth = 0;
        for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = xmlPullParser.getName();
                if (depth == 0 && tagName.equals("Fetcher")) {
                    // parse element
                    ServerEventFetcher serverEventFetcher = ServerEventFetcher.makeFromXmlElement_orNull_noThrow(m_handler, m_context, xmlPullParser);
                    if (null == serverEventFetcher)
                        throw new Exception("ERROR: ServerEventFetchers failed to parse ServerEventFetcher");
                    // has a valid self-configuration
                    addServerEventFetcher(serverEventFetcher);
                } else
                    ++depth;
            } else if (eventType == XmlPullParser.END_TAG) {
                --depth;
                // once depth drops below 0, the last parsed element was the terminator for the whole block
                if (depth < 0)
                    return;
            }
        }
    }

    /**
     * Empty set, used as the fallback when loading fails.
     */
    private ServerEventFetchers(EventNotificationHandler handler, ForegroundService context) {
        m_handler = handler;
        m_context = context;
    }

    /**
     * The empty namespace string writes the tags without any namespace. Each fetcher's save is
     * called between the start and end tags, and any exception turns the result into false.
     */
    private boolean save_noThrow(XmlSerializer xmlSerializer) {
        try {
            final String ns = "";
            xmlSerializer.startTag(ns, m_fetchersElementName);

            for (Map.Entry<Integer, ServerEventFetcher> entry : m_fetchers.entrySet()) {
                ServerEventFetcher serverEventFetcher = entry.getValue();
                serverEventFetcher.save(xmlSerializer);
            }

            xmlSerializer.endTag(ns, m_fetchersElementName);
            return true;
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.save_noThrow: " + e);
            return false;
        }
    }

    /**
     * A later fetcher with the same id replaces the earlier one, so with duplicate ids the last
     * one wins. False comes back only if id() or put throws.
     */
    private boolean addServerEventFetcher(ServerEventFetcher serverEventFetcher) {
        try {
            int serverId = serverEventFetcher.id();
            m_fetchers.put(serverId, serverEventFetcher);
            return true;
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetchers.addServerEventFetcher: " + e);
        }
        return false;
    }

    /**
     * Uses an explicit iterator so that entries can be removed during the walk; removing through
     * the map itself would throw ConcurrentModificationException. A null servers removes every
     * fetcher. Each fetcher is stopped before its entry is removed.
     */
    private boolean removeUnneededServerEventFetchers(AppConfig appConfig, Servers servers) {
        boolean ok = true;
        for (Iterator<Map.Entry<Integer, ServerEventFetcher>> it = m_fetchers.entrySet().iterator(); it.hasNext(); /* nothing */ ) {
            Map.Entry<Integer, ServerEventFetcher> entry = it.next();

            try {
                boolean noServers = (servers == null);
                Integer serverId = entry.getKey();
                ServerEventFetcher serverEventFetcher = entry.getValue();

                Server server = noServers ? null : servers.findServerById_orNull_noThrow(serverId);
                // These conditions are the exact negation of the add test in
                // addNewServerEventFetchersIfNeeded: a server needs a fetcher only if it exists,
                // has events enabled and is not cloud-enabled.
                if (server == null || !server.eventsEnabled() || server.cloudEnabled()) {
                    serverEventFetcher.stop_noThrow();
                    it.remove();
                }
            } catch (Exception e) {
                Log.w(LogTag, "ServerEventFetchers.removeUnneededServerEventFetchers: " + e);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Walks the servers rather than the fetchers and creates a fetcher only for an eligible server
     * that has none yet. A creation that returns null is logged but leaves the result true; only
     * an exception makes it false.
     */
    private boolean addNewServerEventFetchersIfNeeded(AppConfig appConfig, Servers servers) {
        boolean ok = true;
        for (Map.Entry<Integer, Server> entry : servers.servers().entrySet()) {
            try {
                boolean noServers = (servers == null);
                Integer serverId = entry.getKey();
                Server server = noServers ? null : entry.getValue();

                if (server != null && server.eventsEnabled() && !server.cloudEnabled()) {
                    ServerEventFetcher serverEventFetcher = m_fetchers.get(serverId);
                    if (serverEventFetcher == null) {
                        serverEventFetcher = ServerEventFetcher.makeForServer_orNull_noThrow(m_handler, m_context, serverId);
                        if (null == serverEventFetcher) {
                            Log.w(LogTag, "ServerEventFetchers.addNewServerEventFetchersIfNeeded: failed to make ServerEventFetcher");
                        } else
                            m_fetchers.put(serverId, serverEventFetcher);
                    }
                }
            } catch (Exception e) {
                ok = false;
                Log.w(LogTag, "ServerEventFetchers.addNewServerEventFetchersIfNeeded: " + e);
            }
        }
        return ok;
    }

    /**
     * Server missing: reconfigure with a null server. Server failed: on a non-retry pass, skip it
     * and request a delayed refresh; on a retry pass, clear the failed flag and reconfigure.
     * Healthy server: reconfigure only on non-retry passes, so a retry pass touches only failed
     * servers. Example: A is healthy and B has failed. With retry=false, A is reconfigured, B is
     * skipped and one delayed refresh is scheduled. With retry=true later, A is left alone and B
     * is cleared and reconfigured.
     */
    private boolean updateExistingServerEventFetchersIfNeeded(AppConfig appConfig, Servers servers, boolean retry) {
        boolean ok = true;
        boolean scheduleRetry = false;
        for (Map.Entry<Integer, ServerEventFetcher> entry : m_fetchers.entrySet()) {
            try {
                boolean noServers = (servers == null);
                Integer serverId = entry.getKey();
                ServerEventFetcher serverEventFetcher = entry.getValue();

                Server server = noServers ? null : servers.findServerById_orNull_noThrow(serverId);
                boolean fetcherNeedsReconfigureAndRestartIfNeeded = true;
                if (server == null) {
                    fetcherNeedsReconfigureAndRestartIfNeeded = true;
                } else if (server.getFailed()) {
                    Log.d(TAG, "Fetching of events from " + server + " has failed, " + (retry ? "processing delayed fetching" : "need to schedule delayed fetching"));
                    if (!retry)
                        scheduleRetry = true;
                    if (retry)
                        server.setFailed(false);
                    // otherwise:  will wait for retry
                    fetcherNeedsReconfigureAndRestartIfNeeded = retry;
                } else {
                    fetcherNeedsReconfigureAndRestartIfNeeded = !retry;
                }

                try {
                    // Short-circuit: reconfigureAndRestartIfNeeded_noThrow is called only when the
                    // flag is set.
                    if (fetcherNeedsReconfigureAndRestartIfNeeded && !serverEventFetcher.reconfigureAndRestartIfNeeded_noThrow(appConfig, server)) {
                        Log.w(LogTag, "ServerEventFetchers.updateExistingServerEventFetchersIfNeeded: reconfigureAndRestartIfNeeded_noThrow");
                        ok = false;
                    }
                } catch (Exception e) {
                    Log.w(LogTag, "ServerEventFetchers.updateExistingServerEventFetchersIfNeeded(1): " + e);
                    ok = false;
                }
            } catch (Exception e) {
                Log.w(LogTag, "ServerEventFetchers.updateExistingServerEventFetchersIfNeeded(2): " + e);
                ok = false;
            }
        }

        try {
            // Scheduled at most once per pass, after the loop, however many servers failed.
            if (scheduleRetry) {
                if (scheduleDelayed(m_handler, System.currentTimeMillis(), m_delayBeforeNextTryMillis))
                    Log.d(TAG, "Delayed fetching of events has been scheduled at " + timeToString(getDelayedTill()));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to schedule delayed fetching of events: " + e);
        }

        return ok;
    }

    /**
     * Returns false when there is no handler, the delay is not positive, or an earlier delayed
     * refresh's time has not yet passed. Otherwise it records retryAt and posts a runnable that
     * sends an ACTION_REFRESH_DELAYED_FETCHERS message. The runnable fires delayServiceThread (500
     * ms) after retryAt. Example with a delay of 30000 at time 10000: retryAt is 40000 and the
     * message is sent at about 40500, by which time compareAndResetDelayedTill accepts a new
     * schedule.
     */
    private boolean scheduleDelayed(final EventNotificationHandler handler, long currentTime, int delayedMillis) {
        if (null == handler)
            return false;
        if (delayedMillis <= 0)
            return false;
        final long retryAt = currentTime + delayedMillis;
        if (!compareAndResetDelayedTill(currentTime, retryAt)) {
            Log.d(TAG, "Fetching of events has been scheduled at " + timeToString(getDelayedTill()) + " already, current " + timeToString(currentTime));
            return false;
        }
        boolean ok = handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Message message = handler.obtainMessage();
                    message.arg1 = EventNotificationService.ACTION_REFRESH_DELAYED_FETCHERS;
                    message.arg2 = 0;
                    if (!handler.sendMessage(message))
                        Log.w(TAG, "Failed to send delayed message to handler");
                    else
                        Log.d(TAG, "Delayed message has been sent to handler");
                } catch (Exception e) {
                    Log.w(TAG, "ServerEventFetchers.scheduleDelayed: " + e);
                }
            }
        }, delayedMillis + delayServiceThread);
        // Clearing m_delayedTill to 0 lets the next failed pass schedule again instead of waiting
        // out a retry that was never posted.
        if (!ok) {
            setDelayedTill(0);
            Log.w(TAG, "Failed to schedule delayed message");
            return false;
        }
        return true;
    }

    /**
     * Check-and-set under m_dtLock. It refuses only when a time is set (nonzero) and still in the
     * future. Example: with m_delayedTill at 40000, time 20000 gives false, while time 41000
     * replaces the value and gives true.
     */
    private boolean compareAndResetDelayedTill(long currentTime, long whenNew) {
        synchronized (m_dtLock) {
            if (0 < m_delayedTill && currentTime < m_delayedTill)
                return false;
            m_delayedTill = whenNew;
            return true;
        }
    }

    private void setDelayedTill(long when) {
        synchronized (m_dtLock) {
            m_delayedTill = when;
        }
    }

    private long getDelayedTill() {
        synchronized (m_dtLock) {
            return m_delayedTill;
        }
    }

    private String timeToString(long when) {
        return (new Date(when)).toString();
    }

    private static final String m_fetchersFileName = "fetchers_android.xml";
    private static final String m_fetchersElementName = "Fetchers";

    private static final String LogTag = "LRM Error";

    private final String TAG = "LRM Server Event Fetchers";

    /**
     * Passed as the delay to scheduleDelayed; a value of zero or below stops any delayed refresh
     * from being scheduled.
     */
    private final int m_delayBeforeNextTryMillis = ServiceConstantsOEM.FETCHERS_RETRY_INTERVAL;
    private final int delayServiceThread = 500;

    /**
     * Guards m_delayedTill; every read and write of it goes through one of the three synchronized
     * helpers.
     */
    private volatile Object m_dtLock = new Object();
    /**
     * Absolute time in milliseconds of the pending delayed refresh, with 0 meaning none is
     * pending.
     */
    private long m_delayedTill = 0;
}

/*
 * Keeps one server's stored events and two cursors, and drives a single fetch operation for that
 * server from them. A fetcher is either rebuilt from a saved "Fetcher" element or made fresh for a
 * server id, and both factories turn any construction failure into null.
 * reconfigureAndRestartIfNeeded_noThrow starts a ServerEventFetchOperation seeded with the
 * cursors. processResponse_noThrow folds each result back into the events and cursors, and save
 * writes them in the form the XML constructor reads. The fields m_operation and m_operationServer
 * are set and cleared together, and the restart decision compares connection settings against
 * m_operationServer.
 */
package com.Sellerix.LRM;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

//
// ServerEventFetcher
//

/**
 * Holds the events of one server, in the order they came, and the two cursors that the next fetch
 * starts from; keeps one long-poll fetch operation running for that server.
 */
public class ServerEventFetcher {
    /**
     * Returns null, and only logs, when the element lacks id or a cursor attribute, when id is not
     * an integer, when an Event child fails to parse, or when the element is never closed.
     */
    static public ServerEventFetcher makeFromXmlElement_orNull_noThrow(EventNotificationHandler handler, ForegroundService context, XmlPullParser xmlPullParser) {
        try {
            return new ServerEventFetcher(handler, context, xmlPullParser);
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetcher.makeFromXmlElement_orNull_noThrow: " + e);
        }
        return null;
    }

    /**
     * Construction here only stores fields, so null comes back only if an exception escapes that.
     */
    static public ServerEventFetcher makeForServer_orNull_noThrow(EventNotificationHandler handler, ForegroundService context, int serverId) {
        try {
            return new ServerEventFetcher(handler, context, serverId);
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetcher.makeForServer_orNull_noThrow: " + e);
        }
        return null;
    }

    public int id() {
        return m_serverId;
    }

    /**
     * Rescans the whole list on each call, so the cost grows with the number of stored events; an
     * empty list gives 0.
     */
    public int unreadEventCount() {
        int count = 0;
        for (Event event : m_events)
            if (event.unread())
                ++count;
        return count;
    }

    /**
     * New events are added, and each new unread one pops a notification; read marks clear the
     * unread flag; the cursors move to the response's last ids.
     */
    public void processResponse_noThrow(ServerEventFetchOperation.OpResult opResult) {
        try {
            for (Event event : opResult.fetchedEvents()) {
                // A response that repeats a stored id neither adds a second copy nor pops a second
                // notification.
                if (findEvent_orNull(event.id()) != null)
                    continue;
                m_events.add(event);
                if (event.unread())
                    NotificationPopup.popupNotificationForServerFromEvent_noThrow(m_serverId, event, m_context);
            }
            // Read ids that match no stored event are ignored, and a read event stays in the list.
            for (String readId : opResult.readEvents()) {
                Event event = findEvent_orNull(readId);
                if (event != null)
                    event.markRead();
            }
            // Each cursor takes the last id of its list in response order, even when that fetched
            // event was a duplicate skipped above. For example, fetched e3, e4 sets lastFetched to
            // "e4". An empty list leaves the cursor as it was.
            List<Event> fetchedEvents = opResult.fetchedEvents();
            if (!fetchedEvents.isEmpty())
                m_lastFetchedEvent = fetchedEvents.get(fetchedEvents.size() - 1).id();
            List<String> readEvents = opResult.readEvents();
            if (!readEvents.isEmpty())
                m_lastReadEvent = readEvents.get(readEvents.size() - 1);
        } catch (Exception e) {
            // Both cursors are updated only after both loops, so a failure inside a loop keeps the
            // old cursors while the events added before the failure remain.
            Log.w(LogTag, "ServerEventFetcher.processResponse_noThrow: " + e);
        }
    }

    public void stop_noThrow() {
        try {
            // The fields are cleared before stopping, so even if stop throws, the fetcher drops
            // the operation and the next reconfigure starts a new one.
            ServerEventFetchOperation operation = m_operation;
            m_operation = null;
            m_operationServer = null;
            if (operation != null)
                operation.stop_noThrow();
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetcher.stop_noThrow: " + e);
        }
    }

    /**
     * Unlike the other public methods, this one lets IOException reach the caller.
     */
    public void save(XmlSerializer xmlSerializer) throws IOException {
        final String ns = "";
        xmlSerializer.startTag(ns, m_fetcherElementName);
        xmlSerializer.attribute(ns, "id", String.valueOf(m_serverId));
        // A cursor is "" until a response sets it; the XML constructor accepts "" because it
        // rejects only missing attributes.
        xmlSerializer.attribute(ns, "lastFetchedEvent", m_lastFetchedEvent);
        xmlSerializer.attribute(ns, "lastReadEvent", m_lastReadEvent);
        for (Event event : m_events)
            event.save(xmlSerializer);
        xmlSerializer.endTag(ns, m_fetcherElementName);
    }

    /**
     * Leaves a running operation alone while the server's connection settings are those it was
     * made with; otherwise stops it and starts a new one.
     */
    public boolean reconfigureAndRestartIfNeeded_noThrow(AppConfig appConfig, Server server) {
        try {
            if (server == null)
                return false;
            // An operation that is no longer in progress, for example one that ended with an
            // error, is replaced even when the settings are unchanged.
            if (m_operation != null && m_operation.inProgress()) {
                if (sameConnection(m_operationServer, server))
                    return true;
                // stop_noThrow also clears m_operationServer.
                stop_noThrow();
            }
            // The new operation resumes from the saved cursors. m_operationServer is set even if
            // make returns null, and the method then returns false.
            m_operation = ServerEventFetchOperation.make_orNull_noThrow(m_context, m_handler, appConfig, server, m_lastFetchedEvent, m_lastReadEvent);
            m_operationServer = server;
            return m_operation != null;
        } catch (Exception e) {
            Log.w(LogTag, "ServerEventFetcher.reconfigureAndRestartIfNeeded_noThrow: " + e);
        }
        return false;
    }

    private EventNotificationHandler m_handler = null;
    private ForegroundService m_context = null;
    private int m_serverId = 0;
    private String m_lastFetchedEvent = "";
    private String m_lastReadEvent = "";
    /**
     * Kept in arrival order; save writes them and the XML constructor reads them back in that same
     * order, and lookups by id scan this list.
     */
    private List<Event> m_events = new ArrayList<Event>();
    private ServerEventFetchOperation m_operation = null;
    /**
     * The Server whose host, port, user, password and https flag m_operation was made with.
     */
    private Server m_operationServer = null;

    private ServerEventFetcher(EventNotificationHandler handler, ForegroundService context, int serverId) {
        m_handler = handler;
        m_context = context;
        m_serverId = serverId;
    }

    /**
     * The parser must sit on the "Fetcher" start tag; "Event" children are read, other elements
     * are skipped, and the parser is left on the element's end tag.
     */
    private ServerEventFetcher(EventNotificationHandler handler, ForegroundService context, XmlPullParser xmlPullParser) throws Exception {
        m_handler = handler;
        m_context = context;
        String id = xmlPullParser.getAttributeValue(null, "id");
        String lastFetchedEvent = xmlPullParser.getAttributeValue(null, "lastFetchedEvent");
        String lastReadEvent = xmlPullParser.getAttributeValue(null, "lastReadEvent");
        if (id == null || lastFetchedEvent == null || lastReadEvent == null)
            throw new Exception("Not enough data in Fetcher XML element");
        m_serverId = Integer.parseInt(id);
        m_lastFetchedEvent = lastFetchedEvent;
        m_lastReadEvent = lastReadEvent;
        // depth counts open non-Event elements inside the Fetcher; the Fetcher's own end tag takes
        // it to -1. For example, <Fetcher><X><Y/></X><Event/></Fetcher> goes 1, 2, 1, 0, then the
        // Event is parsed at depth 0, and the end tag gives -1 and returns. An Event nested inside
        // X would only raise depth.
        int depth = 0;
        for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                if (depth == 0 && xmlPullParser.getName().equals("Event")) {
                    // Event's parser leaves the parser on the Event's own end tag.
                    Event event = Event.makeFromXmlElement_orNull_noThrow(xmlPullParser);
                    if (null == event)
                        throw new Exception("ERROR: ServerEventFetcher failed to parse Event");
                    m_events.add(event);
                } else
                    ++depth;
            } else if (eventType == XmlPullParser.END_TAG) {
                --depth;
                if (depth < 0)
                    return;
            }
        }
        // Reaching the end of the document first means the element was truncated, and the factory
        // then yields null.
        throw new Exception("ERROR: ServerEventFetcher element is not closed");
    }

    private Event findEvent_orNull(String eventId) {
        for (Event event : m_events)
            if (event.id().equals(eventId))
                return event;
        return null;
    }

    /**
     * Settings not listed here can change without a restart; a null on either side always counts
     * as different.
     */
    private static boolean sameConnection(Server a, Server b) {
        return a != null && b != null
            && a.host().equals(b.host()) && a.port() == b.port()
            && a.user().equals(b.user()) && a.pass().equals(b.pass())
            && a.https() == b.https();
    }

    private static final String m_fetcherElementName = "Fetcher";

    private static final String LogTag = "LRM Error";
}

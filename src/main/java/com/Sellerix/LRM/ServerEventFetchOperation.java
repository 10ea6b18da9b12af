/*
 * Performs one request for event notifications from one Server and hands the parsed result to an
 * EventNotificationHandler. The constructor marks the operation finished at once when the app
 * config disallows mobile data and the current network is mobile. Otherwise it builds the
 * getEventNotification URL with optional lastFetchedEvent and lastReadEvent parameters and starts
 * a ServerHttpOperation with a timeout argument of 60000. OpCallback then marks completion, parses
 * a 200 body into an OpResult, and records success or failure on the Server. It always calls
 * onEventResponseReceivedFromServer, passing null when the request or parsing failed.
 */
package com.Sellerix.LRM;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerEventFetchOperation
{
    // static members ////////////////////////////////////////////////////////////////////////////

    public static ServerEventFetchOperation make_orNull_noThrow(ForegroundService context, EventNotificationHandler handler, AppConfig appConfig, Server server, String lastFetchedEvent, String lastReadEvent)
    {
        try
        {
            return new ServerEventFetchOperation(context, handler, appConfig, server, lastFetchedEvent, lastReadEvent);
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ServerEventFetchOperation.make_orNull_noThrow: " + e);
            return null;
        }
    }

    // instance members //////////////////////////////////////////////////////////////////////////

    public boolean inProgress() { return !m_completed; }

    /**
     * Cancels the HTTP operation but leaves the completed flag as it is.
     */
    public void stop_noThrow()
    {
        try
        {
            // The field is cleared before cancelling, so a second call finds null and does
            // nothing.
            ServerHttpOperation temp = m_httpOp;

            m_httpOp = null;

            if (temp != null) temp.cancel_noThrow();
        }
        catch (Exception e)
        {
            Log.w("LRM Error", "ServerEventFetchOperation.stop_noThrow: " + e);
        }
    }

    /**
     * Inner class holding one server's parsed events and the ids it reports as read; the lists are
     * stored as given.
     */
    public class OpResult
    {
        public OpResult(Server server, List<Event> fetchedEvents, List<String> readEvents)
        {
            m_server        = server;
            m_fetchedEvents = fetchedEvents;
            m_readEvents    = readEvents;
        }

        public Server server() { return m_server; }

        public List<Event>  fetchedEvents() { return m_fetchedEvents; }
        public List<String> readEvents()    { return m_readEvents;    }

        // internals

        private Server       m_server        = null;
        private List<Event>  m_fetchedEvents = null;
        private List<String> m_readEvents    = null;
    }

    // internals /////////////////////////////////////////////////////////////////////////////////

    private ForegroundService      m_context    = null;
    private EventNotificationHandler m_handler    = null;
    private AppConfig              m_appConfig  = null;
    private Server                 m_server     = null;
    private ServerHttpOperation    m_httpOp     = null;
    private boolean                m_completed  = false;
    private final String           TAG          = "LRM Event Fetch Operation";

    private void markCompleted() { m_completed = true; }

    private ServerEventFetchOperation(ForegroundService context, EventNotificationHandler handler, AppConfig appConfig, Server server, String lastFetchedEvent, String lastReadEvent) throws Exception
    {
        Log.w(TAG, "Making request to " + server);

        m_context    = context;
        m_handler    = handler;
        m_appConfig  = appConfig;
        m_server     = server;

        // When skipped, no request is made and no callback runs, so the handler is not called and
        // the server's failed flag is unchanged.
        if (areAppNetworkOperationsForbiddenAtThisTime())
        {
            markCompleted();
            return;
        }
        else
        {
            String url = (server.https() ? "https" : "http") + "://" + server.host() + ":" + server.port() + "/getEventNotification?replyOnlyOnNewEvent=false";

            if (lastFetchedEvent != null && lastFetchedEvent.isEmpty() == false)
            {
                url += "&lastFetchedEvent=" + lastFetchedEvent;
            }

            // If the factory returns null, the next line throws, and make_orNull_noThrow returns
            // null.
            m_httpOp = ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(server, lastReadEvent != null && lastReadEvent.isEmpty() == false ? url + "&lastReadEvent=" + lastReadEvent : url);
            if (m_httpOp.startWithStringCallback_noThrow(new OpCallback(this, m_handler, m_server), 60000) == false)
            {
                throw new Exception("ERROR: ServerEventFetchOperation failed to startWithStringCallback_noThrow");
            }
        }
    }

    /**
     * Forbidden only when mobile data is disallowed and the current network is mobile data.
     */
    private boolean areAppNetworkOperationsForbiddenAtThisTime()
    {
        if (m_appConfig.appMobileDataAllowed())
        {
            return false;
        }
        else
        {
            return Network.isCurrentNetworkMobileData_noThrow(m_context);
        }
    }

    /**
     * Keeps its own references to the operation, handler and server instead of reading the outer
     * fields.
     */
    private class OpCallback extends AsyncHttpClient.StringCallback
    {
        ServerEventFetchOperation  m_operation = null;
        EventNotificationHandler   m_handler   = null;
        private Server             m_server    = null;

        OpCallback(ServerEventFetchOperation operation, EventNotificationHandler handler, Server server)
        {
            m_operation = operation;
            m_handler   = handler;
            m_server    = server;
        }

        @Override
        public void onCompleted(Exception e, AsyncHttpResponse response, String result)
        {
            try
            {
                // Marked first, so inProgress turns false even if a later step throws.
                m_operation.markCompleted();
            }
            catch (Exception e2)
            {
                Log.w("LRM Error", "ServerEventFetchOperation.OpCallback.onCompleted: failed to mark operation completed: " + e2);
            }

            boolean succeeded = false;
            OpResult opResult = null;

            try
            {
                if (e != null)
                {
                    Log.w("LRM Error", "Exception during ServerEventFetchOperation: " + e);
                }
                else if (response != null)
                {
                    // Only a 200 body is parsed. succeeded is set even when parsing returns null,
                    // so a malformed body leaves the server marked not failed while the handler
                    // receives null.
                    if (response.code() == 200)
                    {
                        opResult  = parseResult_noThrow(result);
                        succeeded = true;
                    }
                    else
                    {
                        Log.w("LRM Error", "Http error during ServerEventFetchOperation: " + response.code());
                    }
                }
                else
                {
                    Log.w("LRM Error", "Unknown error during ServerEventFetchOperation");
                }
            }
            catch (Exception e2)
            {
                Log.w("LRM Error", "ServerEventFetchOperation.OpCallback.onCompleted: " + e2);
            }

            Log.d(TAG, "Request has " + (succeeded ? "succeeded" : "FAILED") + ", response code " + (response != null ? response.code() : "null") + ", result: " + result);

            try
            {
                if (m_server != null)
                {
                    // The flag reflects only this request's outcome.
                    m_server.setFailed(!succeeded);
                }
            }
            catch (Exception e2)
            {
                Log.w("LRM Error", "ServerEventFetchOperation.OpCallback.onCompleted: failed to set \"failed\" flag" + e2);
            }

            try
            {
                // Called on every completion; opResult is null after an exception, a non-200 code
                // or a parse error.
                m_handler.onEventResponseReceivedFromServer(opResult);
            }
            catch (Exception e2)
            {
                Log.w("LRM Error", "ServerEventFetchOperation.OpCallback.onCompleted: failed to send results: " + e2);
            }
        }

        private OpResult parseResult_noThrow(String result)
        {
            try
            {
                List<Event>  events  = new ArrayList<Event>();
                List<String> readIds = new ArrayList<String>();
                JSONObject   json    = new JSONObject(result);

                // The body must look like {"events":[{...}],"read":["id",...]}; a missing key
                // throws, and the whole result becomes null.
                JSONArray jsonEvents = json.getJSONArray("events");
                JSONArray jsonRead   = json.getJSONArray("read");

                for (int i = 0; i < jsonEvents.length(); ++i)
                {
                    // Each array element is turned into an Event from its JSON object; one bad
                    // element discards the whole result.
                    events.add(new Event(jsonEvents.getJSONObject(i)));
                }

                for (int i = 0; i < jsonRead.length(); ++i)
                {
                    readIds.add(jsonRead.getString(i));
                }

                return new OpResult(m_server, events, readIds);
            }
            catch (Exception e)
            {
                Log.w("LRM Error", "ServerEventFetchOperation.OpCallback.parseResult_noThrow: " + e);
                return null;
            }
        }
    }
}

/*
 * Loads the set of Server objects, keyed by id in a TreeMap, from servers.xml in the app's files
 * directory, or creates an empty set. servers() hands out the map itself, and
 * findServerById_orNull_noThrow looks up one entry by id.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// Servers
//

public class Servers {
	/**
	 * Unlike the fetcher loader, this has no fallback: it returns null when the file lacks a
	 * Servers element or when parsing throws.
	 */
	static public Servers makeFromDefaultServersFileOfContext_orNull_noThrow(Context context) {
		try {
			ContextWrapper contextWrapper = new ContextWrapper(context);
			File appDataDir = contextWrapper.getFilesDir();
			XmlPullParser xmlPullParser = XmlParserFactory.createForFile(new File(appDataDir, m_serversFileName));
			for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
				if (eventType != XmlPullParser.START_TAG)
					continue;
				String tagName = xmlPullParser.getName();
				if (tagName.equals("Servers")) {
					// parse element
					return new Servers(xmlPullParser);
				}
			}
			Log.w(LogTag, "Servers.makeFromDefaultServersFileOfContext_orNull_noThrow: Servers element not found in servers.xml");
		} catch (Exception e) {
			Log.w(LogTag, "Servers.makeFromDefaultServersFileOfContext_orNull_noThrow: " + e);
		}
		return null;
	}

    static public Servers makePessimistic_orNull_noThrow() {
        try {
            return new Servers();
        } catch (Exception e) {
            Log.w(LogTag, "Servers.makePessimistic_orNull_noThrow: " + e);
        }
        return null;
    }

    public Map<Integer, Server> servers() {
        return m_servers;
    }

    /**
     * An id with no entry gives null from the map.
     */
    public Server findServerById_orNull_noThrow(int id) {
        try {
            return m_servers.get(id);
        } catch (Exception e) {
            Log.w("LRM", "Error in Servers.findServerById_orNull_noThrow: " + e);
            return null;
        }
    }

    private Map<Integer, Server> m_servers = new TreeMap<Integer, Server>();

	/**
	 * Uses the same depth scheme as the fetcher list. Server elements at depth 0 are parsed, other
	 * elements are counted, and parsing returns on the Servers end tag. One unparsable Server
	 * aborts the whole load. With duplicate ids, the last one read wins.
	 */
	private Servers(XmlPullParser xmlPullParser) throws Exception, IOException, XmlPullParserException {
		int depth = 0;
		for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
	        if (eventType == XmlPullParser.START_TAG) {
	        	String tagName = xmlPullParser.getName();
	        	if (depth == 0 && tagName.equals("Server")) {
	        		// parse element
	        		Server server = Server.makeFromXmlElement_orNull_noThrow(xmlPullParser);
	        		if (null == server)
						throw new Exception("ERROR: Servers failed to parse Server");
	        		// has a valid self-configuration
	        		m_servers.put(server.id(),server);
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

    private Servers() {
    }

	private static final String m_serversFileName = "servers.xml";

	private static final String LogTag = "LRM Error";
}

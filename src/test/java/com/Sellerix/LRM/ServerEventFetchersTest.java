/*
 * Checks that the fetchers file in the service's files directory round-trips through
 * ServerEventFetchers. A written XML loads with its fetchers and unread count and saves with the
 * same attributes, and a second load and save reproduces the file byte for byte. Malformed input
 * loads as zero fetchers instead of failing.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Sellerix.evomobile.ForegroundServiceOEM;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerEventFetchersTest {
    /**
     * The service is built but never created; only its files directory is used.
     */
    private final ForegroundService service = Robolectric.buildService(ForegroundServiceOEM.class).get();
    private final File file = new File(service.getFilesDir(), "fetchers_android.xml");

    private String write(String xml) throws Exception {
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return xml;
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedFetchersLoadBackWithTheirEventsFlagsAndCursors() throws Exception {
        // Fetcher 3 holds two events of which only e2 is unread, and fetcher 7 holds none and has
        // empty cursors, which gives a count of 2 and one unread event.
        write("<Fetchers>"
            + "<Fetcher id=\"3\" lastFetchedEvent=\"e2\" lastReadEvent=\"e1\">"
            + "<Event id=\"e1\" text=\"Door opened\" time=\"1700000000\" camera=\"1\" gotoArchive=\"true\" unread=\"false\"/>"
            + "<Event id=\"e2\" text=\"Motion\" time=\"1700000100\" camera=\"2\" gotoArchive=\"false\" unread=\"true\"/>"
            + "</Fetcher>"
            + "<Fetcher id=\"7\" lastFetchedEvent=\"\" lastReadEvent=\"\"/>"
            + "</Fetchers>");

        // The first argument is null in every load in this class.
        ServerEventFetchers loaded = ServerEventFetchers.makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow(null, service);
        assertEquals(2, loaded.count());
        assertEquals(1, loaded.unreadEventCount_noThrow());

        assertTrue(ServerEventFetchers.saveToDefaultFetchersFileOf_noThrow(service, loaded));
        String saved = read();
        // The saved form puts a space before each self-closing " />", so the checks look for that
        // form rather than the input's.
        assertTrue(saved, saved.contains("<Fetcher id=\"3\" lastFetchedEvent=\"e2\" lastReadEvent=\"e1\">"));
        assertTrue(saved, saved.contains("<Event id=\"e2\" text=\"Motion\" time=\"1700000100\" camera=\"2\" gotoArchive=\"false\" unread=\"true\" />"));
        assertTrue(saved, saved.contains("<Fetcher id=\"7\" lastFetchedEvent=\"\" lastReadEvent=\"\" />"));

        ServerEventFetchers reloaded = ServerEventFetchers.makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow(null, service);
        assertEquals(2, reloaded.count());
        assertEquals(1, reloaded.unreadEventCount_noThrow());
        assertTrue(ServerEventFetchers.saveToDefaultFetchersFileOf_noThrow(service, reloaded));
        // A save from the reloaded data matches the first save exactly, so nothing is lost across
        // a load and a save.
        assertEquals(saved, read());
    }

    @Test
    public void malformedFetcherOrEventFallsBackToNoFetchers() throws Exception {
        // In turn: a fetcher without lastReadEvent, a non-numeric id, an event with only its id,
        // and an unclosed document; every one must load as zero fetchers.
        for (String xml : new String[] {
                "<Fetchers><Fetcher id=\"3\" lastFetchedEvent=\"\"/></Fetchers>",
                "<Fetchers><Fetcher id=\"x\" lastFetchedEvent=\"\" lastReadEvent=\"\"/></Fetchers>",
                "<Fetchers><Fetcher id=\"3\" lastFetchedEvent=\"\" lastReadEvent=\"\"><Event id=\"e1\"/></Fetcher></Fetchers>",
                "<Fetchers><Fetcher id=\"3\" lastFetchedEvent=\"\" lastReadEvent=\"\">" }) {
            write(xml);
            assertEquals(xml, 0, ServerEventFetchers.makeFromDefaultFetchersFileOfContext_orPessimistic_orNull_noThrow(null, service).count());
        }
    }
}

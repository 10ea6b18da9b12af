/*
 * Runs ForegroundServiceOEM for real against a stub video server on loopback, writing the Qt-side
 * config files it reads. Its event threads run on their own, so tests poll with wall-clock
 * timeouts for notifications and for the saved fetchers file. Each test starts from a server that
 * accepts admin/secret and a present service flag file, and tearDown stops both. The last two
 * tests bypass the service and issue single HTTP operations to check digest authentication.
 */
package com.Sellerix.LRM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Sellerix.evomobile.ForegroundServiceOEM;
import com.Sellerix.stubs.Launcher;
import com.Sellerix.stubs.QtFiles;
import com.Sellerix.stubs.QtNativeSide;
import com.Sellerix.stubs.VideoServer;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.xmlpull.v1.XmlPullParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

// The JDK's TLS, on both ends: Conscrypt's EC parameters break the JDK's own TLS server.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class EventNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private VideoServer server;
    private ServiceController<ForegroundServiceOEM> service;

    @Before
    public void setUp() throws Exception {
        Launcher.installProviders(app);
        Launcher.network(app, ConnectivityManager.TYPE_WIFI);
        // Accepts admin/secret; the hold setting is passed to the stub as 500 ms.
        server = VideoServer.startHttp().user("admin", "secret").holdMillis(500);
        // Without this flag file the service starts none of its background work, as
        // ForegroundServiceTest shows.
        QtFiles.write(app, "notificationserviceneeded.flag", "");
    }

    @After
    public void tearDown() {
        // Stops the service so that its threads and requests do not run into the next test.
        if (service != null)
            service.withIntent(new Intent("com.Sellerix.evomobile.STOPFOREGROUNDSERVICE")).startCommand(0, 9);
        server.stop();
    }

    private void start() {
        service = Robolectric.buildService(ForegroundServiceOEM.class, new Intent("com.Sellerix.evomobile.STARTFOREGROUNDSERVICE")).create().startCommand(0, 1);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s of real time, then fails naming what it waited for.
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
    }

    private Notification eventNotification() {
        for (Notification n : shadowOf(notifications).getAllNotifications())
            if ("com.Sellerix.evomobile.APPNOTIFICATIONCHANNEL".equals(n.getChannelId()))
                return n;
        return null;
    }

    private String fetchers() {
        try {
            return QtFiles.read(app, "fetchers_android.xml");
        } catch (Exception e) {
            // Before the file is first written this yields "", so await's contains checks just
            // keep polling.
            return "";
        }
    }

    @Test
    public void newEventPopsNotificationWhoseClickReachesTheQtSideAndReadMarksAreSaved() throws Exception {
        QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, server.port(), "admin", "secret", "events=\"true\" cloud=\"false\"", "") + "</Servers>");
        start();
        // The arguments are id, text, time, camera and archive flag, as the setTargetEvent string
        // and the saved Event attributes below show.
        server.event("e1", "Motion at the gate", 1700000000L, 2, true);

        await("the event notification", () -> eventNotification() != null);
        Notification popped = eventNotification();
        assertEquals("Motion at the gate", popped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent click = shadowOf(popped.contentIntent).getSavedIntent();
        Robolectric.buildActivity(LRMActivity.class, click).setup();
        assertTrue(QtNativeSide.calls().contains(
            "setTargetEvent({ \"server\": 1, \"id\": \"e1\", \"time\": 1700000000, \"camera\": 2, \"gotoArchive\": true })"));

        // The fetchers file holds the fetched cursor and the event, still unread.
        await("the saved fetchers", () -> fetchers().contains("lastFetchedEvent=\"e1\""));
        assertTrue(fetchers(), fetchers().contains("<Event id=\"e1\" text=\"Motion at the gate\" time=\"1700000000\" camera=\"2\" gotoArchive=\"true\" unread=\"true\" />"));

        server.markRead("e1");
        // A read mark from the server moves the read cursor and clears the stored unread flag.
        await("the read mark", () -> fetchers().contains("lastReadEvent=\"e1\""));
        assertTrue(fetchers(), fetchers().contains("unread=\"false\""));
    }

    @Test
    public void failedServerIsFetchedAgainAfterTheDelay() throws Exception {
        // With a wrong password, each attempt records the digest challenge and then the rejected
        // retry, so one attempt makes two 401 requests.
        QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, server.port(), "admin", "wrong", "events=\"true\" cloud=\"false\"", "") + "</Servers>");
        start();
        await("the refused requests", () -> server.requests().size() == 2);
        // No further request comes during 1.5 s of real time, so the retry waits on the clock
        // rather than on looping.
        Thread.sleep(1500);
        assertEquals(2, server.requests().size());
        assertTrue(server.requests().get(1).startsWith("401 /getEventNotification?replyOnlyOnNewEvent=false"));

        // Advancing the simulated clock by 61 s releases the retry, which again makes two
        // requests.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        await("the retry", () -> server.requests().size() == 4);
    }

    @Test
    public void cloudAndEventlessServersGetNoFetcherAndMobileDataMakesNoRequest() throws Exception {
        // On mobile data nothing is fetched at all.
        Launcher.network(app, ConnectivityManager.TYPE_MOBILE);
        // Server 1 has no cloud="false" attribute and server 2 has events off, so only server 3
        // should get a fetcher.
        QtFiles.write(app, "servers.xml", "<Servers>"
            + QtFiles.server(1, server.port(), "admin", "secret", "events=\"true\"", "")
            + QtFiles.server(2, server.port(), "admin", "secret", "events=\"false\" cloud=\"false\"", "")
            + QtFiles.server(3, server.port(), "admin", "secret", "events=\"true\" cloud=\"false\"", "") + "</Servers>");
        start();
        Thread.sleep(1500);
        assertEquals(Arrays.asList(), server.requests());

        Launcher.network(app, ConnectivityManager.TYPE_WIFI);
        // REFRESHAPPCFG after switching to Wi-Fi makes the service rebuild its fetchers.
        service.withIntent(new Intent("com.Sellerix.evomobile.REFRESHAPPCFG")).startCommand(0, 2);
        await("the saved fetchers", () -> fetchers().contains("<Fetcher id=\"3\""));
        assertTrue(fetchers(), !fetchers().contains("<Fetcher id=\"1\"") && !fetchers().contains("<Fetcher id=\"2\""));
    }

    @Test
    public void httpsServerIsFetchedOnlyWhenItsCertificateIsWhitelisted() throws Exception {
        VideoServer https = VideoServer.startHttps().user("admin", "secret").holdMillis(500);
        try {
            QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, https.port(), "admin", "secret", "https=\"true\" cloud=\"false\"", "") + "</Servers>");
            start();
            https.event("e1", "Over TLS", 1700000000L, 1, false);
            Thread.sleep(1500);
            // Without a whitelisted certificate no request is recorded by the server.
            assertEquals(Arrays.asList(), https.requests());

            // The WhiteHash element carries the server certificate's SHA-1 and SHA-256 hashes, and
            // REFRESHSERVERCFG makes the service reread servers.xml.
            QtFiles.write(app, "servers.xml", "<Servers>" + QtFiles.server(1, https.port(), "admin", "secret", "https=\"true\" cloud=\"false\"",
                "<WhiteHash sha1=\"" + https.sha1() + "\" sha256=\"" + https.sha256() + "\"/>") + "</Servers>");
            service.withIntent(new Intent("com.Sellerix.evomobile.REFRESHSERVERCFG")).startCommand(0, 2);
            await("the event over TLS", () -> eventNotification() != null);
            assertEquals("Over TLS", eventNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            https.stop();
        }
    }

    /**
     * Builds a Server from the same XML used in servers.xml and issues one request with a 5000
     * timeout. It returns the HTTP status, or -1 when no response arrived.
     */
    private int statusOfRequestTo(String path, String user) throws Exception {
        XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(new StringReader(QtFiles.server(1, server.port(), user, "secret", "", "")));
        parser.nextTag();
        Server target = Server.makeFromXmlElement_orNull_noThrow(parser);
        CompletableFuture<Integer> status = new CompletableFuture<Integer>();
        assertTrue(ServerHttpOperation.makeForServerAndUrl_orNull_noThrow(target, "http://127.0.0.1:" + server.port() + path)
            .startWithStringCallback_noThrow(new AsyncHttpClient.StringCallback() {
                @Override public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                    status.complete(response == null ? -1 : response.code());
                }
            }, 5000));
        return status.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void digestAnswersItsChallengeOnceAndGivesUpOnOtherChallenges() throws Exception {
        server.markRead("e0");
        assertEquals(200, statusOfRequestTo("/getEventNotification?replyOnlyOnNewEvent=false", "admin"));
        // A digest exchange is one 401 challenge followed by one authenticated request that
        // succeeds.
        assertEquals(Arrays.asList("401 /getEventNotification?replyOnlyOnNewEvent=false", "/getEventNotification?replyOnlyOnNewEvent=false"), server.requests());

        // Both a Basic challenge and this digest challenge end in 401 after exactly one request,
        // with no retry.
        for (String challenge : new String[] {"Basic realm=\"video-server\"", "Digest nonce=\"n\", realm=\"r\", qop=\"auth\""}) {
            int before = server.requests().size();
            server.challenge(challenge);
            assertEquals(401, statusOfRequestTo("/live/1/snapshot?stream=substream", "admin"));
            assertEquals(before + 1, server.requests().size());
        }
    }

    @Test
    public void digestHandsTheEvoTokenBackForDomainUsersOnly() throws Exception {
        // A backslash in the user name makes it a domain user.
        server.markRead("e0").user("corp\\anna", "secret").evoToken("tok-42");
        assertEquals(200, statusOfRequestTo("/getEventNotification?replyOnlyOnNewEvent=false", "corp\\anna"));
        assertEquals(1, server.evoTokenResponses().size());
        // The recorded reply ends in ---tok-42--- followed by five digits.
        assertTrue(server.evoTokenResponses().get(0), server.evoTokenResponses().get(0).matches("(?s).+---tok-42---[0-9]{5}"));

        assertEquals(200, statusOfRequestTo("/getEventNotification?replyOnlyOnNewEvent=false", "admin"));
        // A plain user's exchange adds no token reply.
        assertEquals(1, server.evoTokenResponses().size());
    }
}

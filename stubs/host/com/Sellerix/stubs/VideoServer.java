package com.Sellerix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the video server that the app's services poll: the JDK's HTTP (or HTTPS) server on
 * 127.0.0.1 at a free port, with Digest authentication in the challenge form the app parses,
 * {@code /getEventNotification} (events and read marks after the given cursors, held a while when
 * there is nothing new: a long poll) and {@code /live/<camera>/snapshot} (a JPEG of the camera's
 * colour). It serves the state that a run gives it.
 */
public class VideoServer {
    /** One event as the server holds it. */
    public static class Event {
        final String id, text;
        final long time;
        final int camera;
        final boolean gotoArchive;
        boolean unread = true;

        Event(String id, String text, long time, int camera, boolean gotoArchive) {
            this.id = id; this.text = text; this.time = time; this.camera = camera; this.gotoArchive = gotoArchive;
        }
    }

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final List<Event> events = new ArrayList<Event>();
    private final List<String> readMarks = new ArrayList<String>();
    private final Map<Integer, Color> cameras = new HashMap<Integer, Color>();
    private final Map<Integer, Integer> failingStreams = new HashMap<Integer, Integer>();
    private final List<String> requests = new ArrayList<String>();
    private final String realm = "video-server", opaque = UUID.randomUUID().toString().replace("-", "");
    private final HttpServer server;
    private String sha1 = null, sha256 = null;
    private long holdMillis = 2000;
    private String challenge = null, evoToken = null;
    private final List<String> evoTokenResponses = new ArrayList<String>();

    private VideoServer(boolean https) throws Exception {
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = httpsServer;
        } else
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static VideoServer startHttp() throws Exception { return new VideoServer(false); }

    public static VideoServer startHttps() throws Exception { return new VideoServer(true); }

    public void stop() { server.stop(0); }

    public int port() { return server.getAddress().getPort(); }

    /** The certificate's hashes as the app's WhiteHash holds them: lower-case hex. */
    public String sha1() { return sha1; }
    public String sha256() { return sha256; }

    public synchronized VideoServer user(String name, String password) { passwords.put(name, password); return this; }

    public synchronized VideoServer holdMillis(long millis) { holdMillis = millis; return this; }

    /** Answers this WWW-Authenticate header instead of the Digest challenge. */
    public synchronized VideoServer challenge(String header) { challenge = header; return this; }

    /** Sends this token in an Evo-Token header with each challenge. */
    public synchronized VideoServer evoToken(String token) { evoToken = token; return this; }

    /** Each Evo-Token-Response header received, Base64-decoded. */
    public synchronized List<String> evoTokenResponses() { return new ArrayList<String>(evoTokenResponses); }

    public synchronized VideoServer event(String id, String text, long time, int camera, boolean gotoArchive) {
        events.add(new Event(id, text, time, camera, gotoArchive));
        notifyAll();
        return this;
    }

    public synchronized VideoServer markRead(String id) {
        for (Event e : events)
            if (e.id.equals(id))
                e.unread = false;
        readMarks.add(id);
        notifyAll();
        return this;
    }

    public synchronized VideoServer camera(int id, Color color) { cameras.put(id, color); return this; }

    /** failing 1: the substream fails; 2: both streams fail. */
    public synchronized VideoServer failStreams(int camera, int failing) { failingStreams.put(camera, failing); return this; }

    /** Each request's path and query, and whether it was authenticated ("401 ..." when not). */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), uri)) {
                synchronized (this) {
                    requests.add("401 " + uri);
                    exchange.getResponseHeaders().add("WWW-Authenticate", challenge != null ? challenge : "Digest nonce=\""
                        + UUID.randomUUID().toString().replace("-", "") + "\", realm=\"" + realm + "\", opaque=\"" + opaque + "\", qop=\"auth\"");
                    if (evoToken != null)
                        exchange.getResponseHeaders().add("Evo-Token", evoToken);
                }
                reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                requests.add(uri);
                String evoTokenResponse = exchange.getRequestHeaders().getFirst("Evo-Token-Response");
                if (evoTokenResponse != null)
                    evoTokenResponses.add(new String(Base64.getDecoder().decode(evoTokenResponse), StandardCharsets.UTF_8));
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/getEventNotification"))
                reply(exchange, 200, "application/json", eventsAfter(query.get("lastFetchedEvent"), query.get("lastReadEvent")).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/live/") && path.endsWith("/snapshot"))
                snapshot(exchange, path.substring("/live/".length(), path.length() - "/snapshot".length()), query.get("stream"));
            else
                reply(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized boolean authorized(String header, String uri) throws Exception {
        if (header == null || !header.startsWith("Digest "))
            return false;
        Map<String, String> f = new HashMap<String, String>();
        for (String part : header.substring("Digest ".length()).split(", ")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                f.put(part.substring(0, eq), part.substring(eq + 1).replace("\"", ""));
        }
        // The nonce and nc are taken as the client sends them, because the server keeps no record
        // of the nonces it issued. Any nonce value passes here, unlike standard Digest servers,
        // which accept only a nonce they handed out.
        String password = passwords.get(f.get("username"));
        if (password == null || !uri.equals(f.get("uri")) || !realm.equals(f.get("realm")) || !opaque.equals(f.get("opaque")))
            return false;
        String ha1 = md5(f.get("username") + ":" + realm + ":" + password);
        // HA2 is always built from GET and the URI, whatever method the request used, whereas
        // standard Digest authentication hashes the request's actual method.
        String ha2 = md5("GET:" + uri);
        return md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2).equals(f.get("response"));
    }

    /** Waits up to the hold time for something after the cursors, then answers what there is. */
    private synchronized String eventsAfter(String lastFetched, String lastRead) throws InterruptedException {
        long until = System.currentTimeMillis() + holdMillis;
        List<Event> newEvents = after(events, lastFetched);
        List<String> newReads = afterId(readMarks, lastRead);
        while (newEvents.isEmpty() && newReads.isEmpty() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
            newEvents = after(events, lastFetched);
            newReads = afterId(readMarks, lastRead);
        }
        StringBuilder json = new StringBuilder("{\"events\": [");
        for (int i = 0; i < newEvents.size(); ++i) {
            Event e = newEvents.get(i);
            json.append(i > 0 ? ", " : "").append("{\"id\": \"").append(e.id).append("\", \"event\": {\"text\": \"")
                .append(Base64.getEncoder().encodeToString(e.text.getBytes(StandardCharsets.UTF_8)))
                .append("\", \"time\": ").append(e.time).append(", \"camera\": ").append(e.camera)
                .append(", \"gotoArchive\": ").append(e.gotoArchive).append(", \"unread\": ").append(e.unread).append("}}");
        }
        json.append("], \"read\": [");
        for (int i = 0; i < newReads.size(); ++i)
            json.append(i > 0 ? ", " : "").append('"').append(newReads.get(i)).append('"');
        return json.append("]}").toString();
    }

    private static List<Event> after(List<Event> list, String id) {
        int from = 0;
        for (int i = 0; id != null && i < list.size(); ++i)
            if (list.get(i).id.equals(id))
                from = i + 1;
        return new ArrayList<Event>(list.subList(from, list.size()));
    }

    private static List<String> afterId(List<String> list, String id) {
        int from = id == null ? 0 : list.lastIndexOf(id) + 1;
        return new ArrayList<String>(list.subList(from, list.size()));
    }

    private void snapshot(HttpExchange exchange, String cameraText, String stream) throws IOException {
        Color color;
        int failing;
        synchronized (this) {
            int camera = Integer.parseInt(cameraText);
            color = cameras.get(camera);
            failing = failingStreams.getOrDefault(camera, 0);
        }
        if (color == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (failing == 2 || (failing == 1 && "substream".equals(stream))) {
            reply(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        reply(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        return map;
    }

    /** A self-signed certificate made with the JDK's keytool, and the TLS context serving it. */
    private SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("video-server").toFile();
        File store = new File(dir, "server.p12");
        char[] password = "video-server".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", new String(password), "-keypass", new String(password)).inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        Certificate certificate = keyStore.getCertificate("server");
        sha1 = hex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        sha256 = hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}

// Stands in for the app's backend (environment, app setup/structure/states, sessions, push tokens, devices, metrics, files) on this machine.
package com.lanmetra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final int PORT = 8765;
    private static final Pattern APP = Pattern.compile("/apps/([^/]+)/(setup|structure|states)");
    private static final Pattern WAV = Pattern.compile("/files/audio/[^/]*-(\\d+)s\\.wav");

    /** One request as received. */
    public static class Req {
        public final String method, path, query, body;
        public final Map<String, String> headers = new HashMap<>();

        Req(HttpExchange x, String body) {
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            query = x.getRequestURI().getRawQuery();
            this.body = body;
            x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    public final List<Req> requests = new CopyOnWriteArrayList<>();
    public final List<String> metrics = new CopyOnWriteArrayList<>();
    public final List<String> pushTokens = new CopyOnWriteArrayList<>();
    public final List<String> devices = new CopyOnWriteArrayList<>();

    private final File dir;
    private final Map<String, Object[]> forced = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile boolean xmlStructure;
    private volatile String guestToken;
    private HttpServer http;

    public StandInServer(File dataDir) {
        dir = dataDir;
    }

    public StandInServer() {
        this(new File(System.getProperty("standin.data", "stubs/data")));
    }

    public StandInServer start(int port) throws IOException {
        revokeGuestToken();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets what was received. */
    public void clear() {
        requests.clear();
        metrics.clear();
        pushTokens.clear();
        devices.clear();
    }

    /** Forgets what was received and every behaviour switch; the guest token stays valid. */
    public void reset() {
        clear();
        forced.clear();
        delays.clear();
        xmlStructure = false;
    }

    /** Answers the path with this status and body (null: empty) until reset. */
    public void force(String path, int status, String body) {
        forced.put(path, new Object[]{status, body});
    }

    /** Holds each answer to the path for this long. */
    public void delay(String path, long ms) {
        delays.put(path, ms);
    }

    /** Serves each app's structure.xml instead of its structure.json. */
    public void setXmlStructure(boolean xml) {
        xmlStructure = xml;
    }

    /** Mints a new guest token; the old one gets 401 from then on. */
    public String revokeGuestToken() {
        return guestToken = "guest-" + UUID.randomUUID();
    }

    public String getGuestToken() {
        return guestToken;
    }

    /** A data file's text, e.g. read("apps/YOUR_APP_KEY/setup.json"), to serve changed through force. */
    public String read(String relPath) throws IOException {
        return new String(Files.readAllBytes(new File(dir, relPath).toPath()), StandardCharsets.UTF_8);
    }

    public List<Req> requestsTo(String path) {
        List<Req> list = new ArrayList<>();
        for (Req r : requests) if (r.path.equals(path)) list.add(r);
        return list;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Req req = new Req(x, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(req);
            Long delay = delays.get(req.path);
            if (delay != null) Thread.sleep(delay);
            Object[] f = forced.get(req.path);
            if (f != null) {
                send(x, (Integer) f[0], "application/json", f[1] == null ? null : ((String) f[1]).getBytes(StandardCharsets.UTF_8));
            } else {
                route(x, req);
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void route(HttpExchange x, Req req) throws IOException {
        String p = req.path;
        boolean authorized = ("Bearer " + guestToken).equals(req.header("Authorization"));
        Matcher app = APP.matcher(p);
        Matcher wav = WAV.matcher(p);
        if (p.equals("/environment")) {
            json(x, 200, "{\"guest_token\":\"" + guestToken + "\",\"setup_url_template\":\"http://localhost:" + http.getAddress().getPort() + "/apps/{app_key}/setup\"}");
        } else if (app.matches()) {
            File appDir = new File(dir, "apps/" + app.group(1));
            String kind = app.group(2);
            if (kind.equals("setup") && !authorized) {
                json(x, 401, "{\"error\":\"invalid_token\"}");
            } else if (kind.equals("structure")) {
                File xml = new File(appDir, "structure.xml");
                file(x, xmlStructure && xml.exists() ? xml : new File(appDir, "structure.json"));
            } else {
                file(x, new File(appDir, kind + ".json"));
            }
        } else if (p.equals("/sessions") && req.method.equals("POST")) {
            if (authorized) json(x, 200, "{\"sessionId\":\"session-" + ids.incrementAndGet() + "-" + UUID.randomUUID() + "\"}");
            else json(x, 401, "{\"error\":\"invalid_token\"}");
        } else if (p.equals("/push/tokens")) {
            pushTokens.add(req.body);
            json(x, 200, "{}");
        } else if (p.equals("/devices")) {
            devices.add(req.body);
            json(x, 200, "{\"deviceId\":\"device-" + ids.incrementAndGet() + "\"}");
        } else if (p.equals("/metrics")) {
            metrics.add(req.body);
            json(x, 200, "{}");
        } else if (wav.matches()) {
            send(x, 200, "audio/wav", wav(Integer.parseInt(wav.group(1))));
        } else if (p.startsWith("/files/images/") && p.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(p.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(x, 200, "image/png", out.toByteArray());
        } else if (p.startsWith("/files/") && !p.contains("..")) {
            file(x, new File(dir, p.substring(1)));
        } else {
            json(x, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** A mono 8 kHz 8-bit PCM WAV file of silence lasting this many seconds. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        byte[] b = new byte[44 + n];
        Arrays.fill(b, 44, b.length, (byte) 128);
        byte[] head = "RIFF....WAVEfmt ....".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, b, 0, head.length);
        int[][] fields = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        for (int[] f : fields)
            for (int i = 0; i < f[2]; i++) b[f[0] + i] = (byte) (f[1] >> (8 * i));
        return b;
    }

    private void file(HttpExchange x, File f) throws IOException {
        if (!f.isFile()) {
            json(x, 404, "{\"error\":\"not_found\"}");
            return;
        }
        String name = f.getName();
        String type = name.endsWith(".pdf") ? "application/pdf" : (name.endsWith(".html") ? "text/html"
                : name.endsWith(".xml") ? "text/xml" : "application/json") + "; charset=utf-8";
        send(x, 200, type, Files.readAllBytes(f.toPath()));
    }

    private void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** GET answers carry an ETag; a matching If-None-Match gets 304. */
    private void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (status == 200 && body != null && x.getRequestMethod().equals("GET")) {
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            x.getResponseHeaders().set("ETag", etag);
            if (etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                body = null;
            }
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in server on http://localhost:" + s.http.getAddress().getPort() + "/environment, data in " + s.dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}

/*
 * Runs one NanoWSD listener that streams detection frames to WebSocket clients and serves a viewer
 * plus a small JSON API over HTTP on the same port. Detections arrive as bus events through the
 * subscribed listener, as legacy detections through offerLegacy, or as already-serialized remote
 * frames through injectRemote. All three are queued on the single-threaded io executor, which
 * updates the observer position, applies suppression or corroboration where relevant, and ends in
 * broadcastDetection to spool, uplink, record and fan out. The static INSTANCE, written under
 * class-level locking, gates every static entry point, and null means stopped. A scheduled
 * executor sends a status heartbeat, new sockets replay the history ring, and HTTP requests and
 * socket handshakes are reported to SelfServiceInventory.
 */
package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valbeno.dronehunter.HunterEngine;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.DetectionAuditLog;
import com.valbeno.dronehunter.detection.WifiDroneDetector;
import com.valbeno.dronehunter.fusion.FusionEngine;
import com.valbeno.dronehunter.fusion.TargetCorroborator;
import com.valbeno.dronehunter.fusion.ThreatPicture;
import com.valbeno.dronehunter.fusion.ThreatRanker;
import com.valbeno.dronehunter.model.Detection;
import com.valbeno.dronehunter.mythos.SelfServiceInventory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The phone's own sensor feed. Instead of the phone dialing out to a host, it
 * runs a WebSocket listener that clients dial in to, speaking the
 * cgdh.detection.v1 wire format (see FeedJson).
 *
 * One server on {@value #DEFAULT_PORT} (bound to loopback unless the operator
 * opts into sharing the feed to the LAN) provides: (1) the broadcast feed
 * (status heartbeat, detections, history replay on open, clear frames), and
 * (2) the web viewer served out of assets/viewer at "/", same-origin with the
 * feed, plus a small JSON API under /api/.
 */
public class FeedServer extends NanoWSD {

    /**
     * Used when startServer is called without a port; it is also the port number quoted in the
     * threat-event summaries further down.
     */
    public static final int DEFAULT_PORT = 8091;

    /** Pref key: when true, the feed binds 0.0.0.0 (shared to the LAN). */
    public static final String PREF_LAN = "feed_lan_enabled";
    /**
     * Bind address used unless the LAN preference is set.
     */
    private static final String LOOPBACK = "127.0.0.1"; // operator-facing default

    private static final String TAG = "FeedServer";
    /**
     * Upper bound on the replay ring; once it is exceeded the oldest frames are dropped first.
     */
    private static final int HISTORY_CAP = 500;   // snapshot-on-open buffer

    /**
     * Written only inside the synchronized startServer and stopServer, and read without locking by
     * the static entry points; null means not running.
     */
    private static FeedServer INSTANCE;
    /**
     * Volatile so the unlocked fast path in spool() sees a fully built spool.
     */
    private static volatile DetectionSpool SPOOL;

    /**
     * The durable spool that egressed detections are appended to before being
     * handed to the uplink. Created lazily: under the app's files dir when the
     * server is running, otherwise under the JVM temp dir.
     */
    public static DetectionSpool spool() {
        // Fast path: one volatile read with no lock once the spool exists; the class lock below
        // makes sure only one spool is ever built.
        DetectionSpool s = SPOOL;
        if (s != null) return s;
        synchronized (FeedServer.class) {
            if (SPOOL == null) {
                // The directory is fixed at first creation and SPOOL is never reset, so if spool()
                // is first called before startServer, the temp-dir location stays in use after the
                // server starts.
                FeedServer f = INSTANCE;
                File dir = f != null ? new File(f.appCtx.getFilesDir(), "spool")
                                     : new File(System.getProperty("java.io.tmpdir", "."), "cgdh-spool");
                SPOOL = new DetectionSpool(dir);
            }
            return SPOOL;
        }
    }

    /**
     * Convenience overload that listens on DEFAULT_PORT.
     */
    public static synchronized void startServer(Context ctx) { startServer(ctx, DEFAULT_PORT); }

    public static synchronized void startServer(Context ctx, int port) {
        // A second call while running returns without rebinding or resubscribing.
        if (INSTANCE != null) return;
        // The sensor id is stamped into every serialized frame and heartbeat.
        String sensorId = SensorIdentity.feedId(ctx);
        // Default: loopback only. The operator opts into LAN exposure with the
        // "Share this feed to my network" setting.
        boolean lan = ctx.getApplicationContext().getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE)
                .getBoolean(PREF_LAN, false);
        String bind = lan ? null : LOOPBACK; // null (NanoHTTPD) = all interfaces
        FeedServer s = new FeedServer(bind, port, sensorId, ctx);
        try {
            s.start(0, false); // no socket read timeout, non-daemon threads
            // Subscribing only after start succeeds means a failed bind never leaves a listener
            // feeding a dead server.
            DetectionBus.get().subscribe(s.busListener);
            // App-level status frame every 5s; a failed send drops the client.
            s.beat.scheduleAtFixedRate(SafeTask.wrap("feed-heartbeat", s::heartbeat), 5, 5, TimeUnit.SECONDS);
            // INSTANCE is published only after the listener and heartbeat are in place; on
            // IOException it stays null, so a later startServer call can retry.
            INSTANCE = s;
            // Register the unauthenticated service with the self-service inventory.
            SelfServiceInventory.register(
                    "cgdh-feed", "cgdronehunter-feed", "5.3", port, "tcp",
                    lan ? SelfServiceInventory.Exposure.LAN
                        : SelfServiceInventory.Exposure.LOOPBACK);
            // The log line states the effective exposure, so the chosen bind mode can be read from
            // the logs.
            Log.i(TAG, "Feed server listening on " + (lan ? "0.0.0.0" : LOOPBACK) + ":" + port
                    + " (sensor " + sensorId + ")" + (lan ? " — SHARED TO LAN, unauthenticated" : " — loopback only"));
        } catch (IOException e) {
            Log.e(TAG, "Feed server failed to start on :" + port, e);
        }
    }

    public static synchronized void stopServer() {
        FeedServer s = INSTANCE;
        if (s == null) return;
        // Cleared first so the static entry points stop queuing new work while teardown runs.
        INSTANCE = null;
        // Each step has its own catch so one failing step cannot skip the rest: stop bus delivery,
        // stop the heartbeat, drop queued io tasks, close the listener and sockets, then
        // unregister from the inventory.
        try { DetectionBus.get().unsubscribe(s.busListener); } catch (Throwable ignored) {}
        try { s.beat.shutdownNow(); } catch (Throwable ignored) {}
        try { s.io.shutdownNow(); } catch (Throwable ignored) {}
        try { s.stop(); } catch (Throwable ignored) {}
        try { SelfServiceInventory.unregister(s.getListeningPort(), "tcp"); }
        catch (Throwable ignored) {}
        Log.i(TAG, "Feed server stopped");
    }

    /**
     * Reflects only whether INSTANCE is set, not whether sockets are currently connected.
     */
    public static boolean isRunning() { return INSTANCE != null; }

    /**
     * Offer a legacy phone Detection to the feed. The observer coordinate is
     * updated on the server thread; a SUPPRESS verdict is withheld from the
     * shared feed. No-op if the server isn't running or the detection is null.
     */
    public static void offerLegacy(final Detection d, final FusionEngine.Verdict verdict) {
        FeedServer s = INSTANCE;
        if (s == null || d == null) return;
        // Runs on io, so legacy frames are ordered with bus and remote frames.
        s.io.execute(() -> {
            // Zero in both coordinates is treated as no fix and keeps the last position; the
            // position is updated even when the verdict then suppresses the frame.
            if (d.getDetectorLat() != 0 || d.getDetectorLon() != 0) {
                s.obsLat = d.getDetectorLat(); s.obsLon = d.getDetectorLon();
            }
            if (verdict == FusionEngine.Verdict.SUPPRESS) return;
            // Serialized only after the suppression check, so suppressed detections cost no JSON
            // work.
            String json = FeedJson.fromLegacy(d, s.sensorId);
            s.broadcastDetection(json);
            s.publishLocal(json);
        });
    }

    /**
     * Hand a local detection to C2Publisher. Fully guarded, so a failure here
     * never disturbs feed streaming.
     */
    private void publishLocal(String json) {
        // Any failure in C2Publisher is swallowed here so that feed streaming continues.
        try { C2Publisher.offerLocal(json); } catch (Throwable ignored) { /* never break egress */ }
    }

    /**
     * Broadcast a detection reported by a remote source, already serialized as
     * cgdh.detection.v1 JSON, so remote hits appear alongside local ones. It is
     * not run through fusion suppression and not published locally.
     * No-op if the server isn't running or the JSON is empty.
     */
    public static void injectRemote(final String json) {
        FeedServer s = INSTANCE;
        // Null or empty JSON, or a stopped server, drops the frame before it is audited.
        if (s == null || json == null || json.isEmpty()) return;
        // Self-test frames never reach the picture.
        if (FeedJson.isSelfTestFrame(json)) return;
        // A remote frame reached the shared-out picture — audit it.
        DetectionAuditLog.recordRemote(json);
        s.io.execute(() -> {
            // Uses the egressing overload, so remote non-node frames are spooled and all remote
            // frames are handed to TakUplink like local ones.
            s.broadcastDetection(json);
            try {
                // Cross-source corroboration against existing tracks.
                TargetCorroborator.get()
                        .observeFleetFrame(json, System.currentTimeMillis());
            } catch (Throwable ignored) { /* corroboration tap, never break egress */ }
            // Alerting runs after the broadcast and corroboration, so clients receive the frame
            // first.
            RemoteAlerter.consider(json, System.currentTimeMillis());
        });
    }

    /** Offer a detection-bus event to the feed. */
    private void onBus(BusDetection bd) {
        // Bus events may arrive on any thread; queuing on io serializes them with the other entry
        // points.
        io.execute(() -> {
            if (bd.getObserverLat() != 0 || bd.getObserverLon() != 0) {
                obsLat = bd.getObserverLat(); obsLon = bd.getObserverLon();
            }
            // Non-egressing frames still reach clients and the replay ring, but skip fusion,
            // corroboration, auditing, the spool, the uplink and publishLocal.
            if (!FeedJson.egresses(bd)) { // rendered locally, never re-egressed
                broadcastDetection(FeedJson.fromBus(bd, sensorId), false);
                return;
            }
            // Egress suppression runs before cross-source corroboration, so a
            // suppressed frame never becomes a corroboration partner.
            if (FusionEngine.get().evaluate(bd) == FusionEngine.Verdict.SUPPRESS) {
                return;
            }
            // Annotate first so the corroboration keys ship inside the serialized frame.
            try {
                TargetCorroborator c = TargetCorroborator.get();
                // observe records the sighting and its result is passed to annotate, which writes
                // it onto the detection before serialization.
                c.annotate(bd, c.observe(bd, System.currentTimeMillis()));
            } catch (Throwable ignored) { /* corroboration is a tap, never disturb egress */ }
            // Serialized after annotation so the corroboration fields are included in the JSON.
            String json = FeedJson.fromBus(bd, sensorId);
            // Audit everything actually shared out.
            DetectionAuditLog.recordBus(json);
            broadcastDetection(json);
            publishLocal(json);
        });
    }

    /**
     * Stream a detection to all clients and insert it into the snapshot-on-open
     * ring. A node frame replaces its prior ring entry with the same track_id,
     * so the replayed snapshot holds one entry per node track; the live
     * broadcast still streams every frame.
     */
    private void broadcastDetection(String json) { broadcastDetection(json, true); }

    /**
     * @param egress true for frames this node transmits — non-node frames are
     *        spooled and all are handed to TakUplink. False for frames that only
     *        render on the local feed and must never re-egress.
     */
    private void broadcastDetection(String json, boolean egress) {
        // Parsed once and used for both the spool decision and the ring replacement.
        String nodeId = nodeTrackId(json);
        // Spool offset travels with the uplink publish; -1 when not spooled.
        long offset = -1;
        // Only non-node egressing frames are spooled; node frames still go to the uplink, but with
        // offset -1.
        if (egress && nodeId == null) {
            // A failed append falls back to -1, so the uplink publish proceeds as if the frame was
            // never spooled.
            try { offset = spool().append(json); } catch (Throwable ignored) { offset = -1; }
        }
        if (egress) { try { TakUplink.publish(json, offset); } catch (Throwable ignored) {} }
        // The ring is shared with the HTTP snapshot, socket replay and clear, all of which lock on
        // history.
        synchronized (history) {
            if (nodeId != null) {
                // Example: if the ring holds [A(node n1), B, C(node n1)'] is impossible because
                // each insert removes earlier n1 entries, so a new n1 frame turns [A(n1), B] into
                // [B, A'(n1)].
                history.removeIf(old -> nodeId.equals(nodeTrackId(old)));
            }
            history.addLast(json);
            while (history.size() > HISTORY_CAP) history.removeFirst();
        }
        // Fan-out happens outside the lock; the copy-on-write list iterates over a snapshot, so
        // trySend can remove a failing client during the loop.
        for (FeedSocket c : clients) c.trySend(json);
    }

    /**
     * Clear the map/feed picture (viewer "Clear" button): marks the Wi-Fi
     * detector cleared, empties the history ring, and sends a
     * {@code {"type":"clear"}} frame to every connected client.
     */
    public static void clearPicture() {
        // The Wi-Fi detector is marked cleared even when the server is not running.
        WifiDroneDetector.markCleared();
        FeedServer s = INSTANCE;
        if (s == null) return;
        // Queued on io so the clear takes effect after frames already queued, and frames queued
        // later survive it.
        s.io.execute(() -> {
            synchronized (s.history) { s.history.clear(); }
            String clear = "{\"type\":\"clear\"}";
            for (FeedSocket c : s.clients) c.trySend(clear);
        });
    }

    /** The track_id of a "node" kind frame, or null for anything else. */
    static String nodeTrackId(String json) {
        // The substring test avoids a full parse for most frames; any frame whose text contains
        // the quoted word node is parsed to check it properly.
        if (json == null || !json.contains("\"node\"")) return null;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // Example: {"kind":"node","track_id":"n1"} yields "n1"; a node frame without track_id,
            // or a non-node kind, yields null.
            if (o.has("kind") && "node".equals(o.get("kind").getAsString()) && o.has("track_id")) {
                return o.get("track_id").getAsString();
            }
        } catch (Throwable ignored) { /* malformed — treat as untracked */ }
        return null;
    }

    private void heartbeat() {
        // Uptime is whole seconds since construction, computed with integer division.
        String hb = FeedJson.status(sensorId, obsLat, obsLon,
                (System.currentTimeMillis() - startMs) / 1000);
        for (FeedSocket c : clients) c.trySend(hb);
        // The client count is reported to Health on every beat.
        Health.ok("feed_server", 20_000, clients.size() + " client(s)");
    }

    // ---- HTTP: serves the viewer + a REST snapshot, same port as the WS ----

    @Override
    protected Response serveHttp(IHTTPSession session) {
        // NanoWSD sends WebSocket upgrades to openWebSocket, so only plain HTTP requests reach
        // this method.
        String uri = session.getUri();
        // Every HTTP request is checked before routing, including the ones that return 404.
        noteHttpAccess(session, uri); // the unauthenticated API can be probed — say so
        // API routes are checked before the viewer assets.
        if ("/api/snapshot".equals(uri)) {
            // The snapshot route has no token check, unlike /api/picture.
            return cors(snapshot());
        }
        // Fused threat picture, gated by the configured feed token.
        if ("/api/picture".equals(uri)) {
            // Rejected requests still carry the CORS header so browser tooling can read the 401
            // body.
            if (!pictureAuthorized(session)) {
                return cors(newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                        "{\"error\":\"unauthorized\"}"));
            }
            return cors(picture());
        }
        // Sensor health report.
        if ("/api/health".equals(uri)) {
            return cors(newFixedLengthResponse(Response.Status.OK, "application/json",
                    Health.report().toString()));
        }
        if ("/feed".equals(uri)) {
            return cors(newFixedLengthResponse(Response.Status.OK, "text/plain",
                    "CG Drone Hunter feed — connect a WebSocket to this path."));
        }
        // The root maps to index.html; any other path is looked up under assets/viewer as given.
        String asset = "/".equals(uri) ? "/index.html" : uri;
        Response r = serveAsset("viewer" + asset);
        // Missing bundled viewer: serve the built-in landing page for the root.
        if (r == null && "/index.html".equals(asset)) {
            return cors(newFixedLengthResponse(Response.Status.OK, "text/html",
                    landing()));
        }
        if (r == null) {
            // The 404 response is not passed through cors().
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found: " + uri);
        }
        return r;
    }

    /**
     * Checks the stored "feed_token" against an {@code Authorization: Bearer}
     * header or a {@code token} query parameter.
     */
    private boolean pictureAuthorized(IHTTPSession session) {
        // An unset token reads as the empty string, which tokenOk treats as open.
        String key = appCtx.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE)
                .getString("feed_token", "");
        // The key is lowercase because NanoHTTPD stores header names in lowercase.
        String authHdr = session.getHeaders() == null ? null
                : session.getHeaders().get("authorization");
        String token = session.getParms() == null ? null
                : session.getParms().get("token");
        return tokenOk(key, authHdr, token);
    }

    /** Pure gate, no Android deps. An unset token leaves the endpoint open. */
    static boolean tokenOk(String expected, String authHeader, String tokenParam) {
        // Null or empty expected token leaves the endpoint open.
        if (expected == null || expected.isEmpty()) return true; // unconfigured → open
        // Example with expected "abc": header "Bearer abc" passes, "bearer abc" fails because the
        // match is exact, and token=abc in the query passes.
        if (authHeader != null
                && constantTimeEquals(authHeader, "Bearer " + expected)) return true;
        return tokenParam != null && constantTimeEquals(tokenParam, expected);
    }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual; callers check for null first, because
     * getBytes on null would throw.
     */
    static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8),
                b.getBytes(StandardCharsets.UTF_8));
    }

    /** Build the fused threat picture response with the current sensor coverage. */
    private Response picture() {
        // One timestamp is used for both the threat query and the JSON, so they describe the same
        // moment.
        long now = System.currentTimeMillis();
        ThreatRanker.Coverage cov;
        try {
            HunterEngine eng = HunterEngine.get();
            // Wi-Fi and BLE are merged into one coverage flag; dashboard and frame staleness are
            // always passed as false.
            cov = new ThreatRanker.Coverage(
                    eng.acousticOn(), eng.sdrConnected(),
                    eng.bleOn() || eng.wifiOn(),
                    C2Ingest.isRunning(), /*dashboard*/ false)
                    .degraded(eng.hasFix(), /*frameStale*/ false)
                    // Acoustic is never reported as fitted.
                    .acousticFitted(false);
        } catch (Throwable ignored) { /* cold start: coverage stays conservative */
            // If HunterEngine is unavailable, the default coverage is used instead of failing the
            // request.
            cov = new ThreatRanker.Coverage();
        }
        List<ThreatRanker.Threat> threats;
        try {
            threats = ThreatPicture.get().threats(now);
        } catch (Throwable t) {
            // A failed threat query produces an empty list, so the endpoint still answers 200.
            threats = Collections.emptyList();
        }
        String body = ThreatPicture.toJson(threats, cov, now);
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    /** A client snapshot of what the sensor currently sees + its own status. */
    private Response snapshot() {
        // Each history entry is appended verbatim, so every entry has to be a complete JSON value
        // for the array to be valid.
        StringBuilder sb = new StringBuilder(8192);
        sb.append("{\"schema\":\"cgdh.detection.v1\",\"sensor\":");
        sb.append(FeedJson.status(sensorId, obsLat, obsLon, (System.currentTimeMillis() - startMs) / 1000));
        sb.append(",\"detections\":[");
        // The lock is held while copying, so the listed detections match a single moment of the
        // ring.
        synchronized (history) {
            boolean first = true;
            for (String d : history) { if (!first) sb.append(','); sb.append(d); first = false; }
        }
        sb.append("]}");
        return newFixedLengthResponse(Response.Status.OK, "application/json", sb.toString());
    }

    /** Serve a file from assets (path e.g. "viewer/index.html"); null if absent. */
    private Response serveAsset(String assetPath) {
        if (assetPath.startsWith("/")) assetPath = assetPath.substring(1);
        // Any ".." in the path is refused, including ones inside file names, and the caller then
        // serves a 404.
        if (assetPath.contains("..")) return null; // no traversal
        AssetManager am = appCtx.getAssets();
        // try-with-resources closes the asset stream on both the success and the error path.
        try (InputStream in = am.open(assetPath)) {
            byte[] bytes = readAll(in);
            Response r = cors(newFixedLengthResponse(Response.Status.OK, mime(assetPath),
                new ByteArrayInputStream(bytes), bytes.length));
            // Viewer files are served uncached so a stale copy isn't reused after an update.
            r.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            r.addHeader("Pragma", "no-cache");
            return r;
        } catch (IOException e) {
            // A missing asset raises IOException, so it is reported as null and the caller chooses
            // between the landing page and a 404.
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    private static String mime(String p) {
        String l = p.toLowerCase(Locale.US);
        if (l.endsWith(".html")) return "text/html";
        if (l.endsWith(".js")) return "application/javascript";
        if (l.endsWith(".css")) return "text/css";
        // Both .json and .webmanifest are served as a manifest type; unknown extensions fall back
        // to text/plain.
        if (l.endsWith(".json") || l.endsWith(".webmanifest")) return "application/manifest+json";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".ico")) return "image/x-icon";
        return "text/plain";
    }

    private static Response cors(Response r) {
        // A wildcard origin lets any web page read these JSON responses.
        r.addHeader("Access-Control-Allow-Origin", "*"); // lets desk tooling read the JSON API
        return r;
    }

    // ---- WebSocket: one inbound connection per client (passive broadcast) ----

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        try {
            // Clients the self-service inventory flags (off-subnet or abnormally
            // frequent) raise a network-threat event on the detection bus.
            String clientAddr = clientAddress(handshake);
            boolean localSubnet = isLocalSubnet(clientAddr);
            // noteAccess returns true for clients the inventory flags; only flagged clients raise
            // the event.
            if (SelfServiceInventory.noteAccess(clientAddr, localSubnet)) {
                Log.w(TAG, "unexpected client on unauthenticated feed: " + clientAddr);
                DetectionBus.get().post(
                        new BusDetection(
                                BusDetection.Type.NETWORK_THREAT)
                        .from("FeedServer")
                        .identifier("svc_access/" + clientAddr)
                        .label("Unexpected access to phone's feed service")
                        .summary("A client at " + clientAddr
                                + " reached this device's unauthenticated feed on :" + DEFAULT_PORT
                                + " — off-subnet or connecting abnormally often.")
                        .severity(BusDetection.Severity.MEDIUM)
                        .confidence(0.60f));
            }
        } catch (Throwable ignored) { /* telemetry only — never block a connection */ }
        // The connection is always accepted; flagging only raises an event and never refuses the
        // client.
        return new FeedSocket(handshake);
    }

    // ---- Usage trail: clients + unauthenticated API probes ----

    private static String clientAddress(IHTTPSession session) {
        try {
            // The socket's remote address is tried first; the http-client-ip header is used only
            // when that is missing or fails.
            String a = session.getRemoteIpAddress();
            if (a != null && !a.isEmpty()) return a;
        } catch (Throwable ignored) {}
        try {
            Object a = session.getHeaders().get("http-client-ip");
            if (a != null) return a.toString();
        } catch (Throwable ignored) {}
        return "unknown";
    }

    /** Loopback and 192.168./10./172. prefixed addresses count as the LAN;
     *  anything else is off-subnet. */
    private static boolean isLocalSubnet(String addr) {
        if (addr == null || addr.equals("unknown")) return false;
        if (addr.startsWith("127.") || addr.equals("::1")) return true;
        int dot = addr.lastIndexOf('.');
        if (dot <= 0) return false;
        String net = addr.substring(0, dot);
        return net.startsWith("192.168.") || net.startsWith("10.") || net.startsWith("172.");
    }

    /** Non-viewer HTTP paths, or any request the inventory flags, become an
     *  {@code svc_probe/} event. Viewer, feed and /api/ paths from expected
     *  clients are not counted. */
    private void noteHttpAccess(IHTTPSession session, String uri) {
        try {
            String addr = clientAddress(session);
            boolean localSubnet = isLocalSubnet(addr);
            boolean unseen = SelfServiceInventory.noteAccess(addr, localSubnet);
            // Unflagged viewer, feed and /api/ requests return quietly; example: "/admin" from a
            // local client has no extension, so it is still reported.
            if (!unseen && (isViewerPath(uri) || "/".equals(uri))) return;
            Log.w(TAG, "probe on unauthenticated feed (http): " + addr + " " + uri);
            DetectionBus.get().post(
                    new BusDetection(
                            BusDetection.Type.NETWORK_THREAT)
                    .from("FeedServer")
                    .identifier("svc_probe/" + addr)
                    .label("Probe against phone's feed service")
                    .summary("A client at " + addr + " sent HTTP \"" + uri
                            + "\" to this device's unauthenticated feed on :" + DEFAULT_PORT
                            + (localSubnet ? " — abnormal rate or scanner-shaped path." : " — from off-subnet."))
                    .severity(BusDetection.Severity.MEDIUM)
                    .confidence(0.55f));
        } catch (Throwable ignored) { /* telemetry only */ }
    }

    /** Viewer-asset and known API paths — not probes. */
    private static boolean isViewerPath(String uri) {
        // Null or empty paths count as probes.
        if (uri == null || uri.isEmpty()) return false;
        if (uri.equals("/") || uri.equals("/index.html")) return true;
        if (uri.equals("/feed")) return true; // the WebSocket upgrade itself
        if (uri.startsWith("/api/")) return true;
        // A file-shaped request (has an extension past the last slash) reads
        // as an asset/manifest load.
        return uri.lastIndexOf('.') > uri.lastIndexOf('/');
    }

    // ---- Viewer fallback (used only if assets/viewer is missing) ----

    private String landing() {
        // Static HTML with no request data in it, returned for the root only when the bundled
        // viewer is absent.
        return "<!doctype html><meta charset=utf-8><title>CG Drone Hunter</title>"
            + "<body style='font-family:sans-serif;background:#0b0f14;color:#e6edf3;padding:24px'>"
            + "<h2>🛰️ CG Drone Hunter — sensor live</h2>"
            + "<p>WebSocket feed: <code>/feed</code> &nbsp; Snapshot: <code>/api/snapshot</code></p>"
            + "<p>The bundled viewer was not found in assets. Open the standalone PWA and point "
            + "its <em>Local sensor</em> field at <code>ws://&lt;this-host&gt;/feed</code>.</p>";
    }

    /**
     * Start time used for the uptime in heartbeats and snapshots.
     */
    private final long startMs = System.currentTimeMillis();
    private final String sensorId;
    private final Context appCtx;
    /**
     * Written on the io thread and read by the heartbeat and HTTP threads, so volatile keeps reads
     * current.
     */
    private volatile double obsLat, obsLon;
    /**
     * Added and removed on NanoHTTPD threads and iterated from io and beat; copy-on-write lets
     * those iterations run without a lock.
     */
    private final CopyOnWriteArrayList<FeedSocket> clients = new CopyOnWriteArrayList<>();
    /**
     * ArrayDeque is not thread-safe, so every access locks on this deque.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * One thread runs all detection work, which keeps frames in arrival order across the three
     * entry points.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService beat = Executors.newSingleThreadScheduledExecutor();

    /**
     * Stored in a field so stopServer can unsubscribe the same instance that was subscribed.
     */
    private final DetectionBus.Listener busListener = new DetectionBus.Listener() {
        @Override public void onDetection(BusDetection d) { onBus(d); }
    };

    private FeedServer(String bindAddress, int port, String sensorId, Context ctx) {
        super(bindAddress, port);
        this.sensorId = sensorId;
        // Only the application context is kept, never the caller's context.
        this.appCtx = ctx.getApplicationContext();
    }

    private class FeedSocket extends WebSocket {
        FeedSocket(IHTTPSession s) { super(s); }

        @Override protected void onOpen() {
            // The socket joins the live list before the replay, so a frame broadcast meanwhile may
            // arrive between or before replayed frames.
            clients.add(this);
            // Snapshot-on-open: a freshly connected client gets the recent
            // history immediately instead of an empty map.
            List<String> snap;
            // The ring is copied under the lock and sent after releasing it, so a slow client
            // never holds up writers.
            synchronized (history) { snap = new ArrayList<>(history); }
            for (String h : snap) trySend(h);
        }
        @Override protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
            // Removing the socket here stops broadcasts and heartbeats from reaching it.
            clients.remove(this);
        }
        @Override protected void onMessage(WebSocketFrame message) { /* passive feed — ignore inbound */ }
        @Override protected void onPong(WebSocketFrame pong) { /* no-op */ }
        /**
         * An I/O error drops the socket from the broadcast list in the same way as a close.
         */
        @Override protected void onException(IOException e) { clients.remove(this); }

        void trySend(String json) {
            // Any failed send removes the socket from the client list, so later broadcasts and
            // heartbeats skip it.
            try { send(json); } catch (Throwable t) { clients.remove(this); }
        }
    }
}

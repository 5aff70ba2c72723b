package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Peer-sensor ingest + mesh node + fusion seed.
 *
 * <ul>
 *   <li><b>Ingest</b> — ws/wss peers fanned in; each detection is tagged with
 *       the peer's sensor_id as source and marked remote.</li>
 *   <li><b>Friendly force</b> — each peer's {@code type:"status"} position
 *       is broadcast as a {@code kind:"node"} frame so sensors appear
 *       distinct from detections.</li>
 *   <li><b>Fusion</b> — detection frames that carry {@code rssi_dbm} but no
 *       position are fed to {@link PeerFusion}
 *       which attempts trilateration and synthesizes a position-bearing
 *       fix detection injected as a separate, fused track.</li>
 * </ul>
 *
 * <p>Fused fixes are an APPROXIMATE estimate derived from pooled RSSI
 * ranges, not a surveyed position. The ingest is enabled via prefs;
 * the default is <b>OFF</b>.
 */
public class FeedIngest {
    private static final String TAG = "FeedIngest";
    /** Max length of a sensor id shown in labels before it is shortened. */
    static final int LABEL_MAX = 18;
    /** Peer id under which THIS phone's own scans are fused. */
    private static final String SELF_PEER_ID = "self";
    private static final AtomicInteger NODE_SEQ = new AtomicInteger();

    private static FeedIngest INSTANCE;

    /** Start the ingest if enabled in prefs. Stops any running ingest first. */
    public static synchronized void start(Context ctx) {
        // Stopping first means a second start never leaves an older instance with live sockets and
        // a scheduler; stop takes the same class lock, which is reentrant here.
        stop();
        SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // The ingest stays off unless the pref is set; with no instance, every static feeder and
        // counter below does nothing or returns 0.
        if (!p.getBoolean("ingest_enabled", false)) return;
        List<String> urls = parseSensors(p.getString("ingest_sensors", ""));
        if (urls.isEmpty()) return;

        // This phone's sensor id; also used to stamp frames built here and to
        // skip our own broadcasts coming back from peers.
        String ourId = SensorIdentity.feedId(ctx);
        INSTANCE = new FeedIngest(ourId);
        for (String u : urls) INSTANCE.addPeer(u);
        Log.i(TAG, "Ingest starting — linked " + urls.size() + " peer sensor(s)");
    }

    /** Stop the ingest (if running) and close all peer connections. */
    public static synchronized void stop() {
        FeedIngest f = INSTANCE;
        if (f == null) return;
        // INSTANCE is cleared before the sockets close, so setLocalPosition and
        // observeLocalDetection stop feeding this instance right away.
        INSTANCE = null;
        // This must be set before the peers close: closing fires onClosed, and scheduleReconnect
        // only returns early when stopped is already true.
        f.stopped = true;
        for (Peer p : f.peers) p.close();
        try {
            // shutdownNow drops pending reconnects; any later schedule call throws and is caught
            // in scheduleReconnect.
            f.sched.shutdownNow();
        } catch (Throwable ignored) {
        }
        try {
            f.client.dispatcher().executorService().shutdown();
            f.client.connectionPool().evictAll();
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "Ingest stopped");
    }

    /** Convenience for the Settings toggle: stop then (if enabled) start again. */
    public static synchronized void restart(Context ctx) {
        // start already calls stop, so a restart needs nothing more.
        start(ctx);
    }

    /** Best-effort count of currently-open peer connections (for the status line). */
    public static int connectedCount() {
        // INSTANCE is read once into a local, so a concurrent stop cannot null it partway through
        // the loop.
        FeedIngest f = INSTANCE;
        if (f == null) return 0;
        int n = 0;
        for (Peer p : f.peers) if (p.open) n++;
        return n;
    }

    /**
     * Counts configured peers, whether their socket is open or not.
     */
    public static int linkedCount() {
        FeedIngest f = INSTANCE;
        return f == null ? 0 : f.peers.size();
    }

    /* ─────────────────────────── ingest state ───────────────────────────── */

    private final List<Peer> peers = new ArrayList<>();
    private final OkHttpClient client;
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor();
    private final PeerFusion fusion = new PeerFusion();
    private final String myId;
    /**
     * This is read from OkHttp callback threads and the scheduler thread, so it is volatile.
     */
    private volatile boolean stopped;

    private FeedIngest(String myId) {
        this.myId = myId;
        // A 20 s ping lets a silent dead peer fail, and that failure leads to onFailure and a
        // reconnect.
        this.client = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    private void addPeer(String url) {
        url = normalize(url);
        Peer p = new Peer(url);
        peers.add(p);
        p.connect();
    }

    /* ─────────────────────── frame handling ─────────────────────── */

    private void handleFrame(String line) {
        try {
            JsonObject obj = JsonParser.parseString(line).getAsJsonObject();
            String type = obj.has("type") ? obj.get("type").getAsString() : "";
            // A frame with no sensor_id is attributed to "peer", so it never matches our own id.
            String sid = obj.has("sensor_id") ? obj.get("sensor_id").getAsString() : "peer";

            // Don't ingest our OWN broadcast back.
            if (myId.equals(sid)) return;

            // Status frames return here, so they never become detections, even when they carry
            // "kind".
            if ("status".equals(type)) {
                // Mesh/friendly-force: this peer's reported position becomes a
                // kind:"node" marker, AND feeds fusion as a known sensor node.
                JsonObject node = buildNode(obj, sid);
                if (node != null) FeedServer.injectRemote(node.toString());
                if (obj.has("position")) {
                    JsonObject pos = obj.getAsJsonObject("position");
                    if (pos != null && pos.has("lat") && pos.has("lon")) {
                        fusion.onPeerNode(sid,
                                pos.get("lat").getAsDouble(),
                                pos.get("lon").getAsDouble());
                    }
                }
                return;
            }

            // Any frame with a "kind" counts as a detection, even when it has no "type".
            if ("detection".equals(type) || obj.has("kind")) {
                // self_test frames must not become tracks or fusion observations.
                if (obj.has("self_test") && obj.get("self_test").isJsonPrimitive()
                        && obj.get("self_test").getAsBoolean()) return;

                // If the incoming detection has no position but has RSSI,
                // try fusion first.
                String fixed = tryFuse(obj, sid);
                if (fixed != null) FeedServer.injectRemote(fixed);

                obj.addProperty("source", sid);          // which sensor/instance saw it
                obj.addProperty("remote", Boolean.valueOf(true));
                if (obj.has("track_id") && !obj.get("track_id").isJsonNull()) {
                    // Prefixing with the sensor id keeps peers with equal ids apart. For example,
                    // peer "A" track "7" becomes "A/7".
                    obj.addProperty("track_id", sid + "/" + obj.get("track_id").getAsString());
                }
                if (obj.has("id") && !obj.get("id").isJsonNull()) {
                    obj.addProperty("id", sid + "/" + obj.get("id").getAsString());
                }
                // Frames with no_source_tag set keep their label without the
                // sensor badge.
                boolean skipBadge = obj.has("no_source_tag")
                        && obj.get("no_source_tag").isJsonPrimitive()
                        && obj.get("no_source_tag").getAsBoolean();
                if (!skipBadge && obj.has("label") && !obj.get("label").isJsonNull()) {
                    obj.addProperty("label",
                            obj.get("label").getAsString() + "  ·  " + shortId(sid));
                }
                // Frames that match neither branch are dropped. Bad JSON, a non-object root or a
                // non-string field throws, and the catch below drops just that frame.
                FeedServer.injectRemote(obj.toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /** WaveForge wfx frame: convert Type-2 hex line to a detection JSON. */
    private void handleWfx(String line) {
        try {
            WfxFrame.Frame f = WfxFrame.decodeHexLine(line);
            if (f == null) return;
            if (f.type != 2) return;   // only type-2 (detection) frames

            double lat = WfxFrame.droneLat(f);
            double lon = WfxFrame.droneLon(f);
            String gatewayId = f.src != null ? f.src : "wfx";
            String mac = WfxFrame.mac(f);
            String basicId = WfxFrame.basicId(f);

            // Track-stable id: prefer broadcast basic_id, then MAC; fall back
            // to seq for one-shots.
            String idBody = (basicId != null && !basicId.isEmpty()) ? basicId
                    : (mac != null && !mac.isEmpty()) ? mac
                    : ("seq" + f.seq);
            // The gateway is part of the id, so one drone heard through two gateways gives two
            // tracks. With the seq fallback, every frame gives a new track.
            String trackId = "wfx/" + gatewayId + "/" + idBody;

            JsonObject det = new JsonObject();
            det.addProperty("schema", "cgdh.detection.v1");
            det.addProperty("type", "detection");
            // Stamped with our own id, so the self-echo check in handleFrame drops this frame if
            // it comes back from a peer.
            det.addProperty("sensor_id", myId);
            det.addProperty("sensor_type", "android");
            det.addProperty("source", "wfx:" + gatewayId);
            det.addProperty("remote", Boolean.valueOf(true));
            det.addProperty("via", "lora_mesh");
            det.addProperty("id", trackId);
            det.addProperty("track_id", trackId);
            det.addProperty("kind", "remote_id");
            det.addProperty("source_module", "wfx_lora_relay");

            String labelHead = (basicId != null && !basicId.isEmpty())
                    ? ("Drone " + basicId)
                    : "Remote-ID Drone";
            det.addProperty("label", labelHead + "  ·  " + shortId(gatewayId) + " (LoRa)");
            det.addProperty("alert_level", "threat");

            int rssi = WfxFrame.rssi(f);
            // An RSSI of 0 is treated as absent.
            if (rssi != 0) det.addProperty("rssi_dbm", Double.valueOf((double) rssi));

            // Only add "position" when we have a real drone lat/lon (not 0/0).
            if (lat != 0 || lon != 0) {
                JsonObject pos = new JsonObject();
                pos.addProperty("lat", Double.valueOf(lat));
                pos.addProperty("lon", Double.valueOf(lon));
                double altM = WfxFrame.altM(f);
                if (altM != 0) pos.addProperty("alt_m", Double.valueOf(altM));
                det.add("position", pos);
            }

            double plat = WfxFrame.pilotLat(f), plon = WfxFrame.pilotLon(f);
            if (plat != 0 || plon != 0) {
                JsonObject op = new JsonObject();
                op.addProperty("lat", Double.valueOf(plat));
                op.addProperty("lon", Double.valueOf(plon));
                det.add("operator_position", op);
            }

            JsonObject raw = new JsonObject();
            if (mac != null) raw.addProperty("mac", mac);
            if (basicId != null) raw.addProperty("basic_id", basicId);
            if (WfxFrame.modclass(f) != null) raw.addProperty("modclass", WfxFrame.modclass(f));
            if (WfxFrame.protoFamily(f) != null) raw.addProperty("protocol_family", WfxFrame.protoFamily(f));
            if (WfxFrame.astmVersion(f) != null) raw.addProperty("astm_f3411", WfxFrame.astmVersion(f));
            raw.addProperty("relay", "WaveForge LoRa mesh");
            raw.addProperty("sensor", gatewayId);
            det.add("raw", raw);

            FeedServer.injectRemote(det.toString());
        } catch (Throwable t) {
            // Silent — one bad frame shouldn't break the ingest loop.
        }
    }

    /**
     * If the incoming detection has rssi_dbm and no position, look up the
     * track's identity (raw.id or track_id) and attempt fusion. Returns a
     * fusion fix detection JSON to inject as a separate track, or null.
     */
    private String tryFuse(JsonObject det, String sid) {
        // Fusion only runs for detections that have no position.
        if (det.has("position")) return null;               // already has position — not a fusion case
        if (!det.has("rssi_dbm") || det.get("rssi_dbm").isJsonNull()) return null;

        String idKey = identityKey(det);
        if (idKey == null) return null;

        double rssi = det.get("rssi_dbm").getAsDouble();
        String kind = det.has("kind") ? det.get("kind").getAsString() : "rf_misc";
        String label = det.has("label") && !det.get("label").isJsonNull()
                ? det.get("label").getAsString() : idKey;
        String level = det.has("alert_level") && !det.get("alert_level").isJsonNull()
                ? det.get("alert_level").getAsString() : "info";

        // A null result means fusion gave no fix for this observation, and nothing extra is
        // injected.
        PeerFusion.Fix f = fusion.observe(sid, idKey, rssi, System.currentTimeMillis());
        if (f == null) return null;
        return buildFixFrame(kind, label, level, idKey, f).toString();
    }

    /** Same fusion path, but fed from THIS phone's own scans. Returns a fix
     *  frame when fusion produces one, otherwise null. */
    private String tryFuseLocal(String idKey, String kind, String label, String level, double rssi) {
        if (idKey == null || idKey.isEmpty()) return null;
        // This phone's own scans are pooled under the fixed peer id "self", next to the peers'
        // sensor ids.
        PeerFusion.Fix f = fusion.observe(SELF_PEER_ID, idKey, rssi, System.currentTimeMillis());
        return f == null ? null : buildFixFrame(kind, label, level, idKey, f).toString();
    }

    private String identityKey(JsonObject det) {
        // Prefer raw.id when present.
        if (det.has("raw") && det.get("raw").isJsonObject()) {
            JsonObject raw = det.getAsJsonObject("raw");
            // raw.id wins over track_id when both are present.
            if (raw.has("id") && !raw.get("id").isJsonNull()) return raw.get("id").getAsString();
        }
        // Fall back to track_id if present.
        if (det.has("track_id") && !det.get("track_id").isJsonNull())
            return det.get("track_id").getAsString();
        return null;
    }

    private JsonObject buildFixFrame(String kind, String label, String level,
                                     String idKey, PeerFusion.Fix f) {
        JsonObject det = new JsonObject();
        det.addProperty("schema", "cgdh.detection.v1");
        det.addProperty("type", "detection");
        det.addProperty("sensor_id", myId);
        det.addProperty("sensor_type", "android");
        det.addProperty("source", "fusion");
        det.addProperty("remote", Boolean.valueOf(true));
        // A fixed "fusion/" id makes each new fix update one fused track. It also stays separate
        // from the peer-prefixed original track.
        det.addProperty("id", "fusion/" + idKey);
        det.addProperty("track_id", "fusion/" + idKey);
        det.addProperty("kind", kind);
        det.addProperty("source_module", "peer_multilateration");
        det.addProperty("label",
                String.format(Locale.US, "%s · fused fix (%d sensors, ±%.0f m)",
                        label, f.sensorCount, f.residualM));
        det.addProperty("alert_level", level);
        JsonObject pos = new JsonObject();
        pos.addProperty("lat", Double.valueOf(f.lat));
        pos.addProperty("lon", Double.valueOf(f.lon));
        det.add("position", pos);
        JsonObject raw = new JsonObject();
        raw.addProperty("fused_from", idKey);
        raw.addProperty("sensor_count", Integer.valueOf(f.sensorCount));
        raw.addProperty("residual_m", Double.valueOf(f.residualM));
        raw.addProperty("method", "RSSI trilateration (approximate — see PeerFusion honest caveat)");
        det.add("raw", raw);
        return det;
    }

    /* ────────── local observation feeders (GPS fix + our own scans) ────────── */

    /** Seed/refresh this phone's own "self" node for fusion. Call when the
     *  phone's GPS fix updates. */
    public static void setLocalPosition(double lat, double lon) {
        FeedIngest f = INSTANCE;
        if (f == null) return;
        f.fusion.onPeerNode(SELF_PEER_ID, lat, lon);
    }

    /** Feed one of THIS phone's own RF scan hits into fusion; a resulting
     *  fused fix is injected as its own track. No effect if ingest is stopped. */
    public static void observeLocalDetection(String idKey, String kind, String label,
                                             String level, double rssi) {
        FeedIngest f = INSTANCE;
        if (f == null) return;
        String fixed = f.tryFuseLocal(idKey, kind, label, level, rssi);
        if (fixed != null) FeedServer.injectRemote(fixed);
    }

    /**
     * Friendly-force node marker from a peer's status heartbeat: shows the
     * sensor's OWN reported fix so it appears on the shared map as a known
     * ally, distinct from any threat it detects.
     */
    private JsonObject buildNode(JsonObject status, String sid) {
        if (!status.has("position")) return null;
        JsonObject pos = status.getAsJsonObject("position");
        if (pos == null || (!pos.has("lat") && !pos.has("lon"))) return null;

        JsonObject det = new JsonObject();
        det.addProperty("schema", "cgdh.detection.v1");
        det.addProperty("type", "detection");
        det.addProperty("sensor_id", myId);
        det.addProperty("sensor_type", "android");
        det.addProperty("source", sid);
        det.addProperty("remote", Boolean.valueOf(true));
        det.addProperty("id", "node/" + sid);
        det.addProperty("track_id", "node/" + sid);
        if (status.has("ts")) det.add("ts", status.get("ts"));
        det.addProperty("kind", "node");
        det.addProperty("source_module", "friendly_force");
        det.addProperty("label", "Sensor " + shortId(sid));
        det.addProperty("alert_level", "friendly");
        det.add("position", pos);
        JsonObject raw = new JsonObject();
        raw.addProperty("role", "friendly sensor node");
        if (status.has("uptime_s")) raw.addProperty("uptime_s", Long.valueOf(status.get("uptime_s").getAsLong()));
        raw.addProperty("sensor", sid);
        det.add("raw", raw);

        // Incrementing sequence number on every node frame.
        det.addProperty("seq", Integer.valueOf(NODE_SEQ.incrementAndGet()));
        return det;
    }

    /* ─────── persisted sensor-list parse + connect (storage + UX) ─────── */

    /** Parse a comma/semicolon/newline separated sensor list into bare hosts/urls. */
    static List<String> parseSensors(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // Runs of separators collapse and blanks are trimmed away. For example, "a, b;;c\n" gives
        // [a, b, c].
        for (String tok : raw.split("[,\\n\\r;]+")) {
            String t = tok.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Turn a sensor host/ip[:port] into a connectable ws:// or wss:// URL.
     * http(s):// is mapped to ws(s)://; a bare host without a port gets
     * ":8091". A missing path becomes "/feed".
     */
    static String normalize(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return s;
        String lower = s.toLowerCase(Locale.US);
        if (lower.startsWith("https://")) s = "wss://" + s.substring(8);
        else if (lower.startsWith("http://")) s = "ws://" + s.substring(7);
        else if (!lower.startsWith("wss://") && !lower.startsWith("ws://")) {
            s = "ws://" + s;
            if (!s.substring(5).contains(":")) s += ":8091";
        }
        if (!s.substring(s.indexOf("://") + 3).contains("/")) s += "/feed";
        return s;
    }

    static String shortId(String sid) {
        if (sid == null) return "peer";
        // 8 is the length of "android-".
        String s = sid.startsWith("android-") ? sid.substring(8) : sid;
        if (s.length() <= LABEL_MAX) return s;
        // 11 + 1 + 6 = 18 = LABEL_MAX. For example, a 20-char id keeps its first 11 and last 6
        // chars around "~".
        return s.substring(0, 11) + "~" + s.substring(s.length() - 6);
    }

    /* ─────────────────────────── peer connection ──────────────────────────── */

    private final class Peer extends WebSocketListener {
        final String url;
        volatile WebSocket ws;
        volatile boolean open;
        int backoffMs = 2000;

        Peer(String url) { this.url = url; }

        void connect() {
            if (stopped) return;
            try {
                Request req = new Request.Builder().url(url).build();
                // The connection is asynchronous, and the outcome arrives through the callbacks
                // below. A malformed URL throws here instead and is retried with backoff.
                ws = client.newWebSocket(req, this);
            } catch (Throwable t) {
                Log.w(TAG, "bad peer url " + url + ": " + t.getMessage());
                scheduleReconnect();
            }
        }

        void close() {
            open = false;
            try {
                // Code 1000 is a normal closure. The onClosed that follows does not reconnect,
                // because stopped is already set.
                if (ws != null) ws.close(1000, "stop");
            } catch (Throwable ignored) {
            }
        }

        void scheduleReconnect() {
            if (stopped) return;
            ws = null;
            final int delay = backoffMs;
            // The delays run 2, 4, 8, 16, 30, 30 s, and onOpen resets them to 2 s.
            backoffMs = Math.min(backoffMs * 2, 30_000);     // 2s → 30s cap
            try {
                // Scheduling throws once the scheduler is shut down, which only happens during
                // stop.
                sched.schedule(Peer.this::connect, delay, TimeUnit.MILLISECONDS);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            open = true;
            backoffMs = 2000;
            Log.i(TAG, "peer linked: " + url);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // A frame may carry several JSON docs (one per line).
            for (String line : text.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // WFX hex lines are routed out before any JSON parsing.
                if (WfxFrame.isWfxLine(line)) {
                    handleWfx(line);
                } else {
                    handleFrame(line);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            open = false;
            try {
                // Answering the peer's close finishes the handshake, and onClosed then schedules
                // the reconnect.
                webSocket.close(1000, null);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            open = false;
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // OkHttp reports a failed socket here instead of in onClosed, so this path must
            // reconnect by itself.
            open = false;
            Log.w(TAG, "peer failure " + url + ": " + t.getMessage());
            scheduleReconnect();
        }
    }
}

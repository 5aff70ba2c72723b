/*
 * Stand-in for a LAN sensor's firmware HTTP API, as feed/SensorStatusIngest, SensorDiscovery and
 * SensorControlClient call it. Plain HTTP on 127.0.0.1. /status reports the name, uid and position given
 * at start (or set later through /set-location), the uptime since start or the last /reboot, and the
 * counters given as key=value arguments (every counter the app reads is present, 0 unless given).
 *   GET /status                                    JSON snapshot (open without a token, as discovery probes it)
 *   GET /interop-config?host&port&path[&token]     stores the egress, answers {"token_set":...}
 *   GET /test-capability[?class=&detail=]          the counters of each class (prefix) and how many are non-zero
 *   GET /rf-forensics                              the RF counters (fe5g8_*, subghz_*) as text
 *   GET /set-location?lat&lon                      moves the sensor; /status reports the new fix
 *   GET /reboot                                    restarts the uptime count
 * Every path takes "Authorization: Bearer <token>"; a wrong token gets 401, and a missing one gets 401
 * everywhere but /status.
 *
 * Start:  java stubs/servers/LanSensor.java 8081 sensor-token SENSOR-1 38.5824 -78.1449 dji_drones=2 dji_with_pos=1 sec_deauth_60s=40
 *         (port, bearer token, sensor_name, lat, lon, then any /status field as key=value)
 * App prefs: status_sensors=127.0.0.1:8081, status_token=sensor-token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.CRC32;

public class LanSensor {
    static final String[] COUNTERS = ("ble_spam_60s dji_drones dji_with_pos dji_with_pilot nan_rid_drones nan_rid_with_loc "
            + "wifi_odid_rid_hits wifi_odid_frames_seen fe5g8_detections fe5g8_occupied_channels fe5g8_last_freq fe5g8_last_rssi "
            + "sec_deauth_60s sec_disassoc_60s sec_evil_twin rogue_evil_twin rogue_karma rogue_pineapple rogue_pwnagotchi "
            + "rogue_marauder ble_flipper pmkids handshakes sec_open_nets sec_wep_nets sec_tkip_nets wpa3_downgrade "
            + "wpa3_transition wpa3_sae_aps wpa3_pmf_req ble_findmy ble_tile ble_smarttag ble_swift_pair_60s ble_samsung_60s "
            + "rogue_beacon_spam_60s subghz_decode_rx subghz_decode_lorawan_joinreq subghz_decode_join_flood_alerts "
            + "subghz_decode_devnonce_replays subghz_decode_fcnt_replays c2_consecutive_failures c2_queue_dropped "
            + "net_forced_reboots inject_sent_total inject_attempts rid_inject_sent_total gps_satellites").split(" ");
    static final String[] FLAGS = ("sec_deauth_alert ble_findmy_follower ble_follow_candidate ble_spam_alert rogue_beacon_alert "
            + "subghz_decode_join_flood_active fe5g8_present mesh_meshtastic mesh_meshcore mesh_rnode c2_configured").split(" ");

    static String token;
    static final Map<String, Object> status = new LinkedHashMap<>();
    static final Map<String, Object> interop = new LinkedHashMap<>();
    static long bootMs = System.currentTimeMillis();
    static int reboots;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        token = args[1];
        CRC32 crc = new CRC32();
        crc.update(args[2].getBytes(StandardCharsets.UTF_8));
        status.put("sensor_name", args[2]);
        status.put("sensor_uid", String.format("%08X", crc.getValue()));
        status.put("lat", Double.parseDouble(args[3]));
        status.put("lon", Double.parseDouble(args[4]));
        status.put("board", "loopback stand-in");
        status.put("fw", "stand-in");
        status.put("wifi_ip", "127.0.0.1");
        status.put("auth_configured", true);
        for (String k : COUNTERS) status.put(k, 0);
        for (String k : FLAGS) status.put(k, false);
        for (int i = 5; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            status.put(kv[0], value(kv[1]));
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", LanSensor::handle);
        s.start();
        System.out.println("LAN sensor stand-in " + args[2] + " on http://127.0.0.1:" + port + " (bearer " + token + ")");
    }

    static Object value(String v) {
        if (v.equals("true") || v.equals("false")) return Boolean.parseBoolean(v);
        try { return v.contains(".") ? (Object) Double.parseDouble(v) : (Object) Long.parseLong(v); }
        catch (NumberFormatException e) { return v; }
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        System.out.println("GET " + ex.getRequestURI() + (auth == null ? "" : " [" + auth + "]"));
        boolean good = ("Bearer " + token).equals(auth);
        if (!good && (auth != null || !path.equals("/status"))) { send(ex, 401, Map.of("error", "unauthorized")); return; }
        switch (path) {
            case "/status": {
                Map<String, Object> st = new LinkedHashMap<>(status);
                st.put("uptime_s", (System.currentTimeMillis() - bootMs) / 1000);
                boolean fix = ((Number) st.get("lat")).doubleValue() != 0 || ((Number) st.get("lon")).doubleValue() != 0;
                st.putIfAbsent("gps_has_fix", fix);
                st.putIfAbsent("gps_locked", fix);
                send(ex, 200, st);
                break;
            }
            case "/interop-config":
                if (q.get("host") == null || q.get("host").isEmpty()) { send(ex, 400, Map.of("error", "host required")); return; }
                interop.put("host", q.get("host"));
                interop.put("port", Integer.parseInt(q.getOrDefault("port", "443")));
                interop.put("path", q.getOrDefault("path", "/api/sensor/interop-rx"));
                if (q.containsKey("token")) interop.put("token_set", !q.get("token").isEmpty());
                interop.putIfAbsent("token_set", false);
                send(ex, 200, interop);
                break;
            case "/test-capability": {
                String cls = q.get("class");
                Map<String, Object> classes = new TreeMap<>();
                for (Map.Entry<String, Object> e : status.entrySet()) {
                    if (!(e.getValue() instanceof Number || e.getValue() instanceof Boolean) || e.getKey().equals("lat") || e.getKey().equals("lon")) continue;
                    String c = e.getKey().split("_")[0];
                    if (cls != null && !cls.isEmpty() && !cls.equals(c)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) classes.computeIfAbsent(c, k -> new TreeMap<String, Object>());
                    m.put(e.getKey(), e.getValue());
                }
                Map<String, Object> active = new TreeMap<>();
                classes.forEach((c, m) -> active.put(c, ((Map<?, ?>) m).values().stream().filter(LanSensor::nonZero).count()));
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("ok", true);
                out.put("sensor_name", status.get("sensor_name"));
                out.put("class", cls == null ? "all" : cls);
                out.put("detail", q.getOrDefault("detail", ""));
                out.put("active_counters", active);
                if ("phone-triggered".equals(q.get("detail")) || "full".equals(q.get("detail"))) out.put("counters", classes);
                send(ex, 200, out);
                break;
            }
            case "/rf-forensics": {
                StringBuilder sb = new StringBuilder("RF forensics — " + status.get("sensor_name") + "\n");
                status.forEach((k, v) -> { if (k.startsWith("fe5g8_") || k.startsWith("subghz_")) sb.append(k).append(" = ").append(v).append('\n'); });
                byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                break;
            }
            case "/set-location":
                try {
                    double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                    if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException("out of range");
                    status.put("lat", lat);
                    status.put("lon", lon);
                    send(ex, 200, Map.of("ok", true, "lat", lat, "lon", lon));
                } catch (RuntimeException e) {
                    send(ex, 400, Map.of("error", "lat/lon missing or out of range"));
                }
                break;
            case "/reboot":
                bootMs = System.currentTimeMillis();
                reboots++;
                send(ex, 200, Map.of("ok", true, "rebooting", true, "reboots", reboots));
                break;
            default:
                send(ex, 404, Map.of("error", "no route " + path));
        }
    }

    static boolean nonZero(Object v) {
        return v instanceof Boolean ? (Boolean) v : ((Number) v).doubleValue() != 0;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, Map<String, ?> json) throws IOException {
        byte[] b = toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static String toJson(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
            return j.toString();
        }
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

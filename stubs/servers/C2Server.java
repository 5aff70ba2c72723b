/*
 * Stand-in for the C2 server the app reports to and tasks sensors through (feed/C2Ingest, C2Publisher,
 * C2SensorBeacon, C2CommandClient, C2Session, ConfigureActivity). Plain HTTP on 127.0.0.1; everything
 * it serves comes from what was posted to it since it started:
 *   GET  /api/sensor/fleet                  sensors seen in health beacons and detection posts
 *   GET  /api/sensor/detections?hours&limit  posted detections, newest first, each with an assigned id
 *   POST /api/sensor/detection, /api/sensor/health
 *   POST /api/sensor/command -> {"id"}; GET /api/sensor/command/<id>: PENDING on the first poll, then
 *        COMPLETE with result_data built from the command and the target's last health beacon
 *        (FAILED when the target never reported); DELETE cancels.
 *   POST /api/operator/login {callsign,pin} -> {"token"}; GET /api/operator/me
 * Sensor endpoints take the static bearer token or an operator session; command and /me endpoints
 * need an operator session (the static token gets 401, which is what sends the app to its sign-in).
 *
 * Start:  java stubs/servers/C2Server.java 8443 c2-token 1234      (port, static bearer token, operator PIN)
 * App prefs: c2_base=http://127.0.0.1:8443, c2_token=c2-token
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public class C2Server {
    static String staticToken, pin;
    static final List<Map<String, Object>> detections = new ArrayList<>();
    static final Map<String, Map<String, Object>> sensors = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, Map<String, Object>> commands = new HashMap<>();
    static final Map<String, Integer> polls = new HashMap<>();
    static int nextDet = 1, nextCmd = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        staticToken = args[1];
        pin = args.length > 2 ? args[2] : "1234";
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", C2Server::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("C2 stand-in on http://127.0.0.1:" + port + " (bearer " + staticToken + ", PIN " + pin + ")");
    }

    static void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(m + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        try {
            synchronized (C2Server.class) { route(ex, m, path, body); }
        } catch (RuntimeException e) {
            send(ex, 400, Map.of("error", "bad request: " + e.getMessage()));
        }
    }

    static void route(HttpExchange ex, String m, String path, String body) throws IOException {
        String bearer = Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization"))
                .filter(h -> h.startsWith("Bearer ")).map(h -> h.substring(7).trim()).orElse("");
        boolean session = sessions.containsKey(bearer);
        if (path.equals("/api/operator/login") && m.equals("POST")) { login(ex, obj(body)); return; }
        if (path.startsWith("/api/operator/") || path.startsWith("/api/sensor/command")) {
            if (!session) { send(ex, 401, Map.of("error", "operator login required")); return; }
        } else if (!session && !bearer.equals(staticToken)) {
            send(ex, 401, Map.of("error", "unauthorized")); return;
        }
        long now = System.currentTimeMillis() / 1000;
        if (path.equals("/api/operator/me")) {
            send(ex, 200, Map.of("callsign", sessions.get(bearer)));
        } else if (path.equals("/api/sensor/detection") && m.equals("POST")) {
            Map<String, Object> d = obj(body);
            d.put("id", "d" + nextDet++);
            d.putIfAbsent("timestamp", now);
            detections.add(d);
            seen(d, str(d.get("sensor_id")), str(d.get("gateway_id")), d.containsKey("sensor_lat") ? d.get("sensor_lat") : d.get("lat"),
                    d.containsKey("sensor_lon") ? d.get("sensor_lon") : d.get("lon"), d.get("timestamp"));
            send(ex, 201, Map.of("ok", true, "id", d.get("id")));
        } else if (path.equals("/api/sensor/health") && m.equals("POST")) {
            Map<String, Object> h = obj(body);
            for (Object o : (List<?>) h.getOrDefault("sensors", List.of())) {
                Map<String, Object> s = cast(o);
                Map<String, Object> rec = seen(s, str(s.get("sensor_id")), str(h.get("gateway_id")), s.get("lat"), s.get("lon"),
                        s.getOrDefault("last_seen", h.getOrDefault("timestamp", now)));
                for (String k : List.of("status", "sensor_type", "battery_pct", "rssi_dbm", "uptime_s", "free_heap", "note"))
                    if (s.containsKey(k)) rec.put(k, s.get(k));
            }
            send(ex, 200, Map.of("ok", true, "sensors", sensors.size()));
        } else if (path.equals("/api/sensor/fleet")) {
            send(ex, 200, Map.of("sensors", new ArrayList<>(sensors.values())));
        } else if (path.equals("/api/sensor/detections")) {
            Map<String, String> q = query(ex);
            long since = now - (long) (Double.parseDouble(q.getOrDefault("hours", "6")) * 3600);
            int limit = Integer.parseInt(q.getOrDefault("limit", "200"));
            List<Object> out = new ArrayList<>();
            for (int i = detections.size() - 1; i >= 0 && out.size() < limit; i--)
                if (num(detections.get(i).get("timestamp")) >= since) out.add(detections.get(i));
            send(ex, 200, Map.of("detections", out));
        } else if (path.equals("/api/sensor/command") && m.equals("POST")) {
            Map<String, Object> c = obj(body);
            if (str(c.get("target_gateway_id")) == null || !(c.get("params") instanceof Map)) {
                send(ex, 400, Map.of("error", "target_gateway_id and params required")); return;
            }
            String id = "c" + nextCmd++;
            c.put("issued_by", sessions.get(bearer));
            commands.put(id, c);
            polls.put(id, 0);
            send(ex, 201, Map.of("id", id));
        } else if (path.startsWith("/api/sensor/command/")) {
            String id = path.substring("/api/sensor/command/".length());
            Map<String, Object> c = commands.get(id);
            if (c == null) { send(ex, 404, Map.of("error", "no command " + id)); return; }
            if (m.equals("DELETE")) { commands.remove(id); send(ex, 200, Map.of("ok", true)); return; }
            int n = polls.merge(id, 1, Integer::sum);
            send(ex, 200, Map.of("command", commandState(id, c, n, now)));
        } else {
            send(ex, 404, Map.of("error", "no route " + m + " " + path));
        }
    }

    static void login(HttpExchange ex, Map<String, Object> b) throws IOException {
        String cs = str(b.get("callsign")), p = str(b.get("pin"));
        if (cs == null || cs.isBlank() || !pin.equals(p)) { send(ex, 401, Map.of("error", "bad callsign or PIN")); return; }
        byte[] r = new byte[16];
        new SecureRandom().nextBytes(r);
        String token = HexFormat.of().formatHex(r);
        sessions.put(token, cs);
        send(ex, 200, Map.of("token", token, "callsign", cs));
    }

    /** Records (or refreshes) a fleet entry for a sensor the server heard from. */
    static Map<String, Object> seen(Map<String, Object> src, String id, String gw, Object lat, Object lon, Object ts) {
        if (id == null) id = "unknown";
        Map<String, Object> rec = sensors.computeIfAbsent(id, k -> new LinkedHashMap<>(Map.of("sensor_id", k, "status", "ONLINE")));
        if (gw != null) rec.put("gateway_id", gw);
        if (lat != null && lon != null) { rec.put("lat", lat); rec.put("lon", lon); }
        if (ts != null) rec.put("last_seen", ts);
        if (src.containsKey("sensor_uid")) rec.put("sensor_uid", src.get("sensor_uid"));
        return rec;
    }

    /** The command's state at its n-th poll: PENDING first, then the target's answer. */
    static Map<String, Object> commandState(String id, Map<String, Object> c, int n, long now) {
        Map<String, Object> st = new LinkedHashMap<>(c);
        st.put("id", id);
        String target = str(c.get("target_gateway_id"));
        Map<String, Object> s = sensors.values().stream()
                .filter(r -> target.equals(r.get("sensor_id")) || target.equals(r.get("gateway_id"))).findFirst().orElse(null);
        if (c.get("expires_at") != null && num(c.get("expires_at")) < now) {
            st.put("status", "EXPIRED"); st.put("last_message", "expired before the sensor picked it up");
        } else if (n < 2) {
            st.put("status", "PENDING"); st.put("last_message", "queued for " + target);
        } else if (s == null) {
            st.put("status", "FAILED"); st.put("last_message", "sensor " + target + " has never reported to this C2");
        } else {
            Map<String, Object> p = cast(c.get("params"));
            Map<String, Object> rd = new LinkedHashMap<>();
            rd.put("ack_status", "OK");
            rd.put("cmd_type", p.getOrDefault("cmd_type", c.get("type")));
            String ct = str(rd.get("cmd_type"));
            if ("REPORT_STATUS".equals(ct)) {
                copy(s, "battery_pct", rd, "battery_pct");
                copy(s, "rssi_dbm", rd, "wifi_rssi_dbm");
                copy(s, "uptime_s", rd, "uptime_s");
                copy(s, "free_heap", rd, "free_heap_bytes");
            } else if ("NETWORK_SCAN_DUMP".equals(ct)) {
                rd.put("detections_reported", detections.stream().filter(d -> target.equals(d.get("sensor_id"))).count());
            } else {
                p.forEach((k, v) -> { if (!k.equals("cmd_type")) rd.put(k, v); });
                if ("SET_STEALTH".equals(c.get("type"))) s.put("stealth", p.get("enable"));
            }
            st.put("status", "COMPLETE"); st.put("last_message", "acknowledged by " + target);
            st.put("result_data", rd);
        }
        return st;
    }

    static void copy(Map<String, Object> from, String k, Map<String, Object> to, String as) {
        if (from.get(k) != null) to.put(as, from.get(k));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] b = toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }
    static Map<String, Object> obj(String s) { return cast(new Json(s).value()); }
    static String str(Object o) { return o == null ? null : o.toString(); }
    static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o)); }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) o).forEach((k, v) -> j.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (Collection<?>) o) j.add(toJson(v));
            return j.toString();
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) return String.valueOf(((Double) o).longValue());
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers (as Double), true/false/null. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("empty JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                if (peek('}')) return m;
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
                expect('}'); return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; ws();
                if (peek(']')) return l;
                do { l.add(value()); ws(); } while (peek(','));
                expect(']'); return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return Double.parseDouble(s.substring(st, i));
        }
        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            i++;
            return sb.toString();
        }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean peek(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!peek(c)) throw new IllegalArgumentException("expected '" + c + "' at " + i); }
    }
}

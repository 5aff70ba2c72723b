package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valbeno.dronehunter.config.ConfigureLink;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * On-device control edge: talks to the sensor firmware's local HTTP API.
 *
 * <p>Actuators carry client-side confirmation gates; this class does the I/O. Every call returns
 * a {@link Result}; failures never throw.
 */
public final class SensorControlClient {

    private static final String TAG = "SensorControlClient";

    /** Result of one control call. {@link #json()} parses the body when it is a JSON object. */
    public static final class Result {
        public final boolean ok;
        public final int http;
        public final String body;
        public final String error;

        Result(boolean ok, int http, String body, String error) {
            this.ok = ok;
            this.http = http;
            this.body = body;
            this.error = error;
        }

        /**
         * http 0 with an empty body marks a request refused before any network call. Transport
         * failures in call also use http 0 and differ only in error.
         */
        static Result guard(String reason) {
            return new Result(false, 0, "", reason);
        }

        public JsonObject json() {
            return C2CommandClient.asObject(body);
        }
    }

    private final String token;
    private final OkHttpClient client;

    SensorControlClient(String token) {
        this.token = token;
        this.client = new OkHttpClient.Builder()
                // A LAN sensor: short timeouts and no retry (control actions must never repeat silently).
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public static SensorControlClient fromPrefs(Context ctx) {
        SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // A missing pref gives an empty token, so requests go out without an Authorization header.
        return new SensorControlClient(p.getString("status_token", ""));
    }

    /** Read the sensor's status. */
    public Result status(String host) {
        return call(SensorStatusIngest.normalizeHost(host) + "/status");
    }

    /** Read the sensor's capability report. */
    public Result reportCapability(String host) {
        return call(SensorStatusIngest.normalizeHost(host) + "/test-capability");
    }

    /** Capability report, optionally narrowed to one class ({@code cls}) and with a {@code detail} level. */
    public Result capabilityReport(String host, String cls, String detail) {
        StringBuilder path = new StringBuilder(SensorStatusIngest.normalizeHost(host)
                + "/test-capability");
        // first picks "?" or "&". cls "rf" with detail "full" gives
        // "/test-capability?class=rf&detail=full", and detail alone gives "?detail=full".
        boolean first = true;
        if (cls != null && !cls.isEmpty()) { path.append("?class=").append(enc(cls)); first = false; }
        if (detail != null && !detail.isEmpty()) {
            path.append(first ? "?" : "&").append("detail=").append(enc(detail));
        }
        return call(path.toString());
    }

    /**
     * Replay one captured open-ID message through the sensor's decoders. {@code type} defaults to
     * {@code wifi}; {@code hex} is the message itself.
     */
    public Result testOdid(String host, String hex, String type) {
        // A null hex becomes "", because URLEncoder.encode throws on null.
        String t = type == null || type.isEmpty() ? "wifi" : type;
        return call(SensorStatusIngest.normalizeHost(host) + "/test-odid"
                + "?type=" + enc(t) + "&hex=" + enc(hex == null ? "" : hex));
    }

    /** Read the sensor's RF forensics. */
    public Result rfForensics(String host) {
        return call(SensorStatusIngest.normalizeHost(host) + "/rf-forensics");
    }

    /** Read the sensor's interop counters. */
    public Result interopStats(String host) {
        return call(SensorStatusIngest.normalizeHost(host) + "/interop-stats");
    }

    // Actuators.

    /** {@code GET /set-location}. Out-of-range coordinates are refused before any network call. */
    public Result setLocation(String host, double lat, double lon) {
        if (!latLonInRange(lat, lon)) {
            return Result.guard("latitude/longitude out of range");
        }
        // Locale.US keeps '.' as the decimal point. Seven places turn 51.5 into 51.5000000.
        return call(SensorStatusIngest.normalizeHost(host)
                + String.format(Locale.US,
                        "/set-location?lat=%.7f&lon=%.7f", lat, lon));
    }

    /** {@code GET /mesh-enable}. proto ∈ meshtastic|meshcore|rnode|all. */
    public Result meshEnable(String host, String proto, boolean enable) {
        String p = normMeshProto(proto);
        if (p == null) return Result.guard("unknown mesh proto: " + proto);
        // proto is appended unencoded. normMeshProto only ever returns one of four fixed lowercase
        // words.
        return call(SensorStatusIngest.normalizeHost(host) + "/mesh-enable"
                + "?proto=" + p + "&enable=" + (enable ? 1 : 0));
    }

    static boolean latLonInRange(double lat, double lon) {
        // NaN and infinities fail isFinite. Both bounds are inclusive.
        return Double.isFinite(lat) && Double.isFinite(lon)
                && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /** Lowercased proto name or null when unrecognized. */
    static String normMeshProto(String proto) {
        String p = proto == null ? "" : proto.trim().toLowerCase(Locale.US);
        return (p.equals("meshtastic") || p.equals("meshcore")
                || p.equals("rnode") || p.equals("all")) ? p : null;
    }

    /** C2 re-point; needs confirmation. */
    public Result setC2(String host, String c2Host, int port, String path, boolean confirmed) {
        if (!confirmed) return Result.guard("repointing C2 needs confirmation");
        if (c2Host == null || c2Host.trim().isEmpty()) return Result.guard("no C2 host");
        // The default path applies only to null or empty. A blank path is passed through, and port
        // is not checked.
        String p = (path == null || path.isEmpty()) ? "/api/sensor/detection" : path;
        return call(SensorStatusIngest.normalizeHost(host) + "/c2-config"
                + "?host=" + enc(c2Host.trim())
                + "&port=" + port
                + "&path=" + enc(p));
    }

    /**
     * One-tap "enable reporting": point the sensor's interop egress at the C2 base the phone
     * already knows. Only ever targets approved C2 hosts.
     */
    public static Result enableMeshReporting(Context ctx, String host) {
        SharedPreferences p = ctx.getApplicationContext()
                .getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        String base = p.getString("c2_base", "https://c2.example");
        if (base == null) base = "https://c2.example";
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.isEmpty()) return Result.guard("no C2 configured");
        String c2Host;
        int port;
        try {
            // URI.create throws on bad syntax. A URL that parses but has no host gives a null host
            // and is refused below.
            URI u = URI.create(base);
            c2Host = u.getHost();
            String scheme = u.getScheme();
            // A URL without an explicit port defaults by scheme (http->80, otherwise 443).
            port = u.getPort() > 0 ? u.getPort() : ("http".equalsIgnoreCase(scheme) ? 80 : 443);
        } catch (Throwable t) {
            return Result.guard("bad C2 URL");
        }
        // The sensor is handed a C2 key, so it may only be pointed at an approved host.
        if (c2Host == null || !ConfigureLink.isApprovedC2Host(c2Host)) {
            return Result.guard("C2 host is not an approved Acme server");
        }
        // A sensor key is required; refuse rather than configure without one.
        String token = p.getString("interop_token", "");
        // interop_token is preferred, and status_token is the fallback.
        if (token.isEmpty()) token = p.getString("status_token", "");
        if (token.isEmpty()) return Result.guard("no sensor key — ask Dana for a fresh setup link");
        // The request itself authenticates with status_token via fromPrefs, while the chosen key
        // travels in the query string.
        return fromPrefs(ctx).interopConfig(host, c2Host, port, "/api/sensor/interop-rx", token);
    }

    /** True when the reply reports {@code token_set}. */
    public static boolean meshReportingConfirmed(Result r) {
        // json() reparses the body on each call. An absent or false token_set means not confirmed.
        return r != null && r.ok && r.json() != null && r.json().has("token_set")
                && r.json().get("token_set").getAsBoolean();
    }

    /** Interop RX egress config. {@code token} is sent to the sensor only when non-blank. */
    public Result interopConfig(String host, String c2Host, int port, String path,
                                String token) {
        if (c2Host == null || c2Host.trim().isEmpty()) return Result.guard("no C2 host");
        String p = (path == null || path.isEmpty()) ? "/api/sensor/interop-rx" : path;
        String url = SensorStatusIngest.normalizeHost(host) + "/interop-config"
                + "?host=" + enc(c2Host.trim())
                + "&port=" + port
                + "&path=" + enc(p);
        // The token travels in the query string, which call strips before logging.
        if (token != null && !token.trim().isEmpty()) {
            url += "&token=" + enc(token.trim());
        }
        return call(url);
    }

    /** Reboot; needs confirmation. */
    public Result reboot(String host, boolean confirmed) {
        if (!confirmed) return Result.guard("reboot needs confirmation — the sensor goes offline for ~1 min");
        return call(SensorStatusIngest.normalizeHost(host) + "/reboot");
    }

    /** Queue an OTA firmware pull; needs confirmation and an https URL. */
    public Result otaPull(String host, String firmwareUrl, boolean runNow, boolean confirmed) {
        if (!confirmed) return Result.guard("OTA install needs confirmation — it flashes new firmware");
        if (firmwareUrl == null || firmwareUrl.trim().isEmpty()) return Result.guard("no firmware URL");
        if (!firmwareUrl.trim().toLowerCase(Locale.US).startsWith("https://")) {
            return Result.guard("OTA URL must be https");
        }
        return call(SensorStatusIngest.normalizeHost(host) + "/ota-pull-config"
                + "?url=" + enc(firmwareUrl.trim())
                + (runNow ? "&now=1" : ""));
    }

    private static String enc(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not reached.
            // Spaces encode as '+'.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private Result call(String url) {
        Request request;
        try {
            // url() throws IllegalArgumentException for a malformed address or a scheme other than
            // http/https. That becomes a guard Result instead of a network call.
            Request.Builder b = new Request.Builder().url(url).get()
                    .header("User-Agent", "CGDroneHunter/5.7 (sensor-control)");
            if (token != null && !token.isEmpty()) {
                b.header("Authorization", "Bearer " + token);
            }
            request = b.build();
        } catch (IllegalArgumentException bad) {
            return Result.guard("bad sensor address: " + bad.getMessage());
        }
        try (Response resp = client.newCall(request).execute()) {
            String body = C2CommandClient.readCapped(resp, 1_000_000L);
            // A 401 gets its own message pointing at the token setting. The body is still
            // returned.
            if (resp.code() == 401) {
                return new Result(false, 401, body, "sensor rejected the token (set the sensor HTTP token in settings)");
            }
            return new Result(resp.isSuccessful(), resp.code(), body,
                    resp.isSuccessful() ? null : "HTTP " + resp.code());
        } catch (IOException e) {
            // Log the URL without its query, which can carry a token.
            int q = url.indexOf('?');
            Log.d(TAG, "control call failed " + (q >= 0 ? url.substring(0, q) : url)
                    + ": " + e.getMessage());
            return new Result(false, 0, "", "unreachable: " + e.getMessage());
        } finally {
            // Drop pooled connections after every call.
            try { client.connectionPool().evictAll(); } catch (Throwable ignored) {}
        }
    }
}

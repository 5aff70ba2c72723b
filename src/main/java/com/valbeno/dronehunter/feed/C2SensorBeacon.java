package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Heartbeats this phone to C2 as a sensor — status, location, battery, RSSI —
 * posted to {@code POST /api/sensor/health} on a fixed cadence.
 *
 * <p>Battery comes from {@code BatteryManager}, RSSI from the live Wi-Fi link,
 * heap from the runtime. Location is the phone's own fix; without one the beacon
 * reports NO_FIX and omits coordinates.
 *
 * <p>Reads its config from the {@code cgdh_relay} prefs.
 */
public class C2SensorBeacon {

    private static final String TAG = "C2SensorBeacon";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final long BEACON_INTERVAL_S = 60;
    /** The live Health row goes stale after this (three missed beats). */
    private static final long STALE_MS = 3 * 60_000L;

    private static C2SensorBeacon INSTANCE;

    private final Context appCtx;
    private final String base;
    private final String token;
    private final String sensorId;
    private final OkHttpClient client;
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "C2SensorBeacon"); t.setDaemon(true); return t;
    });

    /** Latest own-device fix; written by {@link #setSelfPosition}, read on the
     *  beacon thread. */
    private volatile double lat, lon;
    private volatile boolean haveFix;

    private final AtomicInteger sent = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private volatile String lastError;

    private C2SensorBeacon(Context ctx, String base, String token, String sensorId) {
        this.appCtx = ctx.getApplicationContext();
        this.base = base;
        this.token = token;
        this.sensorId = sensorId;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Start (or restart) heartbeating when enabled and configured; idempotent. */
    public static synchronized void start(Context ctx) {
        // Tearing down any running beacon first makes repeated calls safe and resets counters and
        // the fix.
        stop();
        Context app = ctx.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // Heartbeating is off unless the pref is set.
        if (!p.getBoolean("c2_beacon", false)) return;
        String base = C2Ingest.normalizeBase(p.getString("c2_base", "https://c2.example"));
        if (base.isEmpty()) return;
        String sid = p.getString("c2_sensor_id", "");
        if (sid == null || sid.trim().isEmpty()) sid = SensorIdentity.prefixed(app, "CGDH-");
        C2SensorBeacon beacon = new C2SensorBeacon(app, base, p.getString("c2_token", ""), sid.trim());
        INSTANCE = beacon;
        // The first beat comes after 5 s, then 60 s after each beat finishes. A slow POST (up to
        // 10 s connect plus 15 s read) pushes later beats back.
        beacon.sched.scheduleWithFixedDelay(SafeTask.wrap("c2-beacon", beacon::beat),
                5, BEACON_INTERVAL_S, TimeUnit.SECONDS);
        Log.i(TAG, "C2 sensor beacon starting — " + base + " as " + sid
                + " every " + BEACON_INTERVAL_S + "s");
    }

    public static synchronized void stop() {
        C2SensorBeacon old = INSTANCE;
        if (old == null) return;
        INSTANCE = null;
        // Clear the Health row so a stopped beacon leaves no stale entry.
        try { Health.clear("c2_beacon"); } catch (Throwable ignored) {}
        // shutdownNow interrupts a beat that is mid-POST.
        try { old.sched.shutdownNow(); } catch (Throwable ignored) {}
        try { old.client.dispatcher().executorService().shutdown();
              old.client.connectionPool().evictAll(); } catch (Throwable ignored) {}
        Log.i(TAG, "C2 sensor beacon stopped");
    }

    public static synchronized void restart(Context ctx) { start(ctx); }

    public static boolean isRunning() { return INSTANCE != null; }

    /** The id this beacon heartbeats under, or null when off. */
    public static String sensorId() { C2SensorBeacon b = INSTANCE; return b == null ? null : b.sensorId; }

    /** Feed the beacon our own fix; 0/0 means "no fix" and is ignored. */
    public static void setSelfPosition(double lat, double lon) {
        C2SensorBeacon b = INSTANCE;
        if (b == null) return;
        // Once a fix is stored, haveFix never goes back to false for this instance, so the last
        // known fix keeps being reported.
        if (lat == 0.0 && lon == 0.0) return;
        b.lat = lat;
        b.lon = lon;
        // haveFix is written after the coordinates and is read before them in beat(). A beat that
        // sees true therefore also sees coordinates from that fix or a later one.
        b.haveFix = true;
    }

    /** Human one-liner status summary. */
    public static String status() {
        C2SensorBeacon b = INSTANCE;
        if (b == null) return "off";
        return String.format(Locale.US, "%d sent, %d failed%s%s",
                b.sent.get(), b.failed.get(), b.haveFix ? "" : " · NO FIX",
                b.lastError == null ? "" : " · " + b.lastError);
    }

    // -- beat (C2SensorBeacon thread) ----------------------------------------

    private void beat() {
        // Arguments are evaluated left to right, so haveFix is read before lat/lon. Both times are
        // in seconds: uptime includes deep sleep, and elapsedRealtime 3_600_500 ms gives 3600.
        // freeMemory is free space in the current heap, not the maximum heap.
        String body = payload(sensorId, haveFix, lat, lon, batteryPct(), wifiRssi(),
                SystemClock.elapsedRealtime() / 1000,
                Runtime.getRuntime().freeMemory(),
                System.currentTimeMillis() / 1000, Build.MODEL);
        try {
            Request.Builder b = new Request.Builder()
                    .url(base + "/api/sensor/health")
                    .post(RequestBody.create(body, JSON));
            // Bearer token header, omitted when no token is set.
            if (token != null && !token.isEmpty()) {
                b.header("Authorization", "Bearer " + token);
            }
            try (Response resp = client.newCall(b.build()).execute()) {
                if (resp.isSuccessful()) {
                    sent.incrementAndGet();
                    lastError = null;
                    // The Health row is refreshed only on success, so failing beats let it go
                    // stale after STALE_MS.
                    Health.ok("c2_beacon", STALE_MS,
                            (haveFix ? "on map" : "NO FIX") + ", " + sent.get() + " sent");
                } else {
                    // Failed beats are not retried. The next beat sends fresh readings instead.
                    failed.incrementAndGet();
                    lastError = "HTTP " + resp.code();
                    Log.w(TAG, "beacon rejected: " + lastError);
                }
            }
        } catch (Throwable t) {
            failed.incrementAndGet();
            lastError = String.valueOf(t.getMessage());
            Log.w(TAG, "beacon failed: " + t);
        }
    }

    // -- payload --------------------------------------------------------------

    /**
     * The SENSOR_HEALTH body. {@code lat}/{@code lon} are included only on a real
     * fix; the {@code note} field carries {@code device} when it is non-empty.
     */
    static String payload(String sensorId, boolean haveFix, double lat, double lon,
                          int batteryPct, int rssi, long uptimeS, long freeHeap,
                          long now, String device) {
        StringBuilder s = new StringBuilder(384);
        // gateway_id carries the "ANDROID_APP:" prefix, while sensor_id carries the bare id.
        s.append("{\"gateway_id\":\"ANDROID_APP:").append(esc(sensorId)).append("\",")
         .append("\"timestamp\":").append(now).append(",")
         .append("\"sensors\":[{")
         .append("\"sensor_id\":\"").append(esc(sensorId)).append("\",")
         .append("\"sensor_type\":\"CGDH_ANDROID\",")
         .append("\"status\":\"").append(haveFix ? "ONLINE" : "NO_FIX").append("\",")
         .append("\"battery_pct\":").append(batteryPct).append(",")
         .append("\"rssi_dbm\":").append(rssi).append(",")
         .append("\"last_seen\":").append(now);
        if (haveFix) {
            // Locale.US guarantees a '.' decimal separator, which JSON needs. Example: 51.5
            // becomes 51.5000000.
            s.append(",\"lat\":").append(String.format(Locale.US, "%.7f", lat))
             .append(",\"lon\":").append(String.format(Locale.US, "%.7f", lon));
        }
        s.append(",\"uptime_s\":").append(uptimeS)
         .append(",\"free_heap\":").append(freeHeap);
        // The device model travels as the note field.
        if (device != null && !device.isEmpty()) {
            s.append(",\"note\":\"").append(esc(device)).append('"');
        }
        s.append("}]}");
        return s.toString();
    }

    /** Minimal JSON string escape for the few free-text fields we send. */
    private static String esc(String v) {
        // Null is written as an empty string rather than the text "null".
        if (v == null) return "";
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. Newlines become spaces.
        return v.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ");
    }

    // -- device probes --------------------------------------------------------

    private int batteryPct() {
        try {
            BatteryManager bm = (BatteryManager) appCtx.getSystemService(Context.BATTERY_SERVICE);
            // 0 stands for "unknown" in the payload, the same as for a failed query.
            if (bm == null) return 0;
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable t) { return 0; }
    }

    /** Live Wi-Fi link RSSI in dBm, or 0 when unavailable. */
    private int wifiRssi() {
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getConnectionInfo() == null) return 0;
            return wm.getConnectionInfo().getRssi();
        } catch (Throwable t) { return 0; }
    }
}

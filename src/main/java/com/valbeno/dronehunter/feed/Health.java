/*
 * Keeps a static table that maps a service key to its last proof of life. ok replaces a row and
 * clear deletes it. report and staleKeys read the whole table against a given time, all under the
 * map's lock. A key that never called ok has no row, so it never reads stale.
 */
package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide health table: one row per background service (feed_server, c2_ingest, c2_publish,
 * c2_beacon, sensor_status, gnss_monitor, tak_uplink). A service calls {@link #ok} each time it
 * does its job, naming how long that proof of life stays good; a row whose last ok is older than
 * that reads stale. {@link #report()} is the JSON served at {@code /api/health}; {@link Watchdog}
 * restarts services whose row went stale.
 */
public final class Health {

    /** One service's last proof of life. */
    private static final class Row {
        final long okMs, staleMs;
        final String detail;
        Row(long okMs, long staleMs, String detail) { this.okMs = okMs; this.staleMs = staleMs; this.detail = detail; }
        /**
         * A row is stale only when strictly older than staleMs: an ok at 1,000 with staleMs 90,000
         * is fresh at 91,000 and stale at 91,001.
         */
        boolean stale(long now) { return now - okMs > staleMs; }
    }

    /** Sorted so the report lists services in a stable order. Guarded by its own lock. */
    private static final Map<String, Row> ROWS = new TreeMap<>();

    private Health() {}

    /** The service {@code key} worked just now; its row stays fresh for {@code staleMs}. */
    public static void ok(String key, long staleMs, String detail) {
        // A TreeMap with natural ordering cannot hold a null key, so a null key is ignored.
        if (key == null) return;
        // A later ok replaces the whole row, including its staleMs and detail; a null detail is
        // stored as empty.
        Row r = new Row(System.currentTimeMillis(), staleMs, detail == null ? "" : detail);
        synchronized (ROWS) { ROWS.put(key, r); }
    }

    /** Drop the row: a stopped service is absent, not stale. */
    public static void clear(String key) {
        synchronized (ROWS) { ROWS.remove(key); }
    }

    /** The table as JSON: {@code {"ts","ok","services":{key:{"state","age_ms","stale_after_ms","detail"}}}}. */
    public static JsonObject report() { return report(System.currentTimeMillis()); }

    /** {@link #report()} as seen at {@code now}; "ok" is false when any row is stale. */
    static JsonObject report(long now) {
        JsonObject services = new JsonObject();
        boolean allFresh = true;
        synchronized (ROWS) {
            for (Map.Entry<String, Row> e : ROWS.entrySet()) {
                Row r = e.getValue();
                boolean stale = r.stale(now);
                // An empty table reports ok as true.
                allFresh &= !stale;
                JsonObject o = new JsonObject();
                o.addProperty("state", stale ? "stale" : "fresh");
                // The age is clamped at 0 when the clock reads earlier than the last ok.
                o.addProperty("age_ms", Math.max(0, now - r.okMs));
                o.addProperty("stale_after_ms", r.staleMs);
                o.addProperty("detail", r.detail);
                services.add(e.getKey(), o);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("ts", now);
        out.addProperty("ok", allFresh);
        out.add("services", services);
        return out;
    }

    /** Keys whose row is stale at {@code now}. */
    static List<String> staleKeys(long now) {
        List<String> out = new ArrayList<>();
        synchronized (ROWS) {
            // The keys are copied out under the lock, so the caller can act on them without
            // holding it.
            for (Map.Entry<String, Row> e : ROWS.entrySet()) if (e.getValue().stale(now)) out.add(e.getKey());
        }
        return out;
    }
}

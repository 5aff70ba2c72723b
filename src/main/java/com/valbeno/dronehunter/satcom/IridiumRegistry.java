package com.valbeno.dronehunter.satcom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** SatCom (Iridium) registry: entries keyed by sat_id (Iridium sats) and pager RIC (paging
 *  carriers); last-seen + count; CSV/JSON export. Past a high-water mark the stalest paging
 *  entries are dropped first, down to {@value #MAX_ENTRIES}. */
public final class IridiumRegistry {

    public enum Kind { SATELLITE, PAGING }

    /** Max retained entries after an eviction pass. */
    public static final int MAX_ENTRIES = 5000;
    /** Hysteresis: evict only when we exceed high-water (bounds memory under RIC churn via
     *  amortised, stalest-first eviction) rather than on every insert while sitting at cap. */
    private static final int HIGH_WATER = 6024;

    public static final class Entry {
        public final String     key;          // "SAT-27" or "RIC-12345"
        public final Kind       kind;
        // satellite fields (when kind == SATELLITE)
        public int              satId = -1;
        public int              beamId = -1;
        public double           lat, lon, altKm;
        public boolean          hasPosition;
        // paging fields (when kind == PAGING)
        public int              ric = -1;
        public int              msgFormat = -1;
        // common
        public long             freqHz;       // channel/carrier freq it was last heard on
        public float            rssiLast;
        public int              count;
        public long             firstSeenMs;
        public long             lastSeenMs;
        /**
         * Package-private, so entries are created only by the registry's upsert methods.
         */
        Entry(String key, Kind kind) { this.key = key; this.kind = kind; }
    }

    private static final IridiumRegistry INSTANCE = new IridiumRegistry();
    public static IridiumRegistry get() { return INSTANCE; }

    // ConcurrentHashMap for concurrent demod-thread updates.
    private final Map<String, Entry> byKey = new ConcurrentHashMap<>();

    private IridiumRegistry() { }

    /** Upsert by satellite id. Keeps position once seen (positions are sparse). */
    public Entry recordSatellite(int satId, int beamId, double lat, double lon, double altKm,
                                 boolean hasPosition, long freqHz, float rssi, long nowMs) {
        String key = "SAT-" + satId;
        Entry e = byKey.get(key);
        if (e == null) { e = new Entry(key, Kind.SATELLITE); e.firstSeenMs = nowMs; byKey.put(key, e); }
        e.satId = satId; e.beamId = beamId;
        // A report without a position keeps the last known lat/lon/alt, and hasPosition stays true
        // once set.
        if (hasPosition) { e.lat = lat; e.lon = lon; e.altKm = altKm; e.hasPosition = true; }
        e.freqHz = freqHz; e.rssiLast = rssi; e.lastSeenMs = nowMs; e.count++;
        return e;
    }

    /** Upsert by pager RIC. */
    public Entry recordPaging(int ric, int msgFormat, long freqHz, float rssi, long nowMs) {
        String key = "RIC-" + ric;
        Entry e = byKey.get(key);
        // Only a new paging key triggers eviction, and only after the put, so the new entry counts
        // toward HIGH_WATER. Satellite inserts never evict.
        if (e == null) { e = new Entry(key, Kind.PAGING); e.firstSeenMs = nowMs; e.lastSeenMs = nowMs; byKey.put(key, e); evictIfNeeded(); }
        e.ric = ric; e.msgFormat = msgFormat; e.freqHz = freqHz; e.rssiLast = rssi;
        e.lastSeenMs = nowMs; e.count++;
        return e;
    }

    /** Amortised eviction — only past HIGH_WATER, drop stalest down to MAX_ENTRIES (spread the
     *  cost over many inserts instead of a full map pass on every add at cap). */
    private void evictIfNeeded() {
        if (byKey.size() <= HIGH_WATER) return;
        // Sorts a copy, so the map keeps serving upserts until the removals below.
        List<Entry> all = new ArrayList<>(byKey.values());
        Collections.sort(all, (a, b) -> {
            // pagers before satellites (so sats are evicted last), then oldest first
            boolean as = a.kind == Kind.SATELLITE;
            boolean bs = b.kind == Kind.SATELLITE;
            // Satellites sort after every pager, so a satellite is removed only when there are
            // fewer paging entries than the number to drop.
            if (as != bs) return as ? 1 : -1;
            return Long.compare(a.lastSeenMs, b.lastSeenMs);
        });
        // For example, at 6025 entries this drops 1025, which leaves exactly MAX_ENTRIES (5000).
        int drop = all.size() - MAX_ENTRIES;
        for (int i = 0; i < drop && i < all.size(); i++) byKey.remove(all.get(i).key);
    }

    public int size() { return byKey.size(); }
    public void clear() { byKey.clear(); }

    /** All entries, most-recently-seen first (for an info/UI table or export). */
    public List<Entry> snapshot() {
        // The list is new, but it holds the live Entry objects, which later upserts keep changing.
        List<Entry> all = new ArrayList<>(byKey.values());
        // Capture lastSeenMs once, so the scanner's upserts cannot change the sort keys mid-sort.
        Map<Entry, Long> seenAt = new HashMap<>();
        for (Entry e : all) seenAt.put(e, e.lastSeenMs);
        Collections.sort(all, (a, b) -> Long.compare(seenAt.get(b), seenAt.get(a)));
        return all;
    }

    /** CSV export. */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        sb.append("kind,sat_id,beam_id,ric,msg_format,lat,lon,alt_km,freq_mhz,rssi,count,"
                + "first_seen_ms,last_seen_ms\n");
        for (Entry e : snapshot()) {
            sb.append(e.kind).append(',')
                    .append(e.satId).append(',').append(e.beamId).append(',')
                    .append(e.ric).append(',').append(e.msgFormat).append(',')
                    .append(e.hasPosition ? String.valueOf(e.lat) : "").append(',')
                    .append(e.hasPosition ? String.valueOf(e.lon) : "").append(',')
                    .append(e.hasPosition ? String.valueOf(e.altKm) : "").append(',')
                    .append(e.freqHz / 1e6).append(',')
                    .append(e.rssiLast).append(',').append(e.count).append(',')
                    .append(e.firstSeenMs).append(',').append(e.lastSeenMs).append('\n');
        }
        return sb.toString();
    }

    /** JSON export (array of entry objects). */
    public String toJson() {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : snapshot()) {
                JSONObject o = new JSONObject();
                o.put("kind", e.kind.toString());
                // Unlike the CSV, only the fields of the entry's own kind are written.
                if (e.kind == Kind.SATELLITE) { o.put("sat_id", e.satId); o.put("beam_id", e.beamId); }
                else { o.put("ric", e.ric); o.put("msg_format", e.msgFormat); }
                if (e.hasPosition) { o.put("lat", e.lat); o.put("lon", e.lon); o.put("alt_km", e.altKm); }
                o.put("freq_mhz", e.freqHz / 1e6);
                o.put("rssi", e.rssiLast);
                o.put("count", e.count);
                o.put("first_seen_ms", e.firstSeenMs);
                o.put("last_seen_ms", e.lastSeenMs);
                arr.put(o);
            }
        } catch (Exception ignored) { }
        // Uses an indent of 2 spaces, and falls back to compact output if that throws.
        try { return arr.toString(2); } catch (Exception e) { return arr.toString(); }
    }
}

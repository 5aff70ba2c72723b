package com.valbeno.dronehunter.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** A registry of every unique MAC address observed — Wi-Fi APs/clients and
 *  BLE advertisers — keyed by MAC.
 *
 *  <p>This records *all* nearby devices, one row per device, updated in
 *  place as it is re-seen.
 *
 *  <p>Each entry is enriched with the IEEE OUI vendor ({@link OuiDatabase}).
 *  Nothing here is persisted across process restarts — it is rebuilt live
 *  while scanning, and can be exported to CSV or JSON.
 */
public final class MacRegistry {

    /** Where a MAC was observed. */
    public enum Source { WIFI, BLE }

    /** A single observed device. Public fields for easy export; updated via
     *  {@link #record} and {@link #classify}. */
    public static final class Entry {
        public final String mac;          // upper-cased address
        public final Source source;
        public String vendor;             // OUI vendor, or null if unknown/randomized
        public String label;              // last non-blank display label
        /** Classification set by the caller via {@link #classify}; null until
         *  one is recorded for this MAC. */
        public String classification;
        public long firstSeenMs;
        public long lastSeenMs;
        public int rssiBest;
        public int rssiLast;
        public int count;
        public boolean randomized;        // locally-administered / private MAC

        Entry(String mac, Source source) {
            this.mac = mac;
            this.source = source;
        }
    }

    private static final MacRegistry INSTANCE = new MacRegistry();

    /** Per-MAC retention. Eviction only starts once the registry grows past
     *  {@link #HIGH_WATER}; it then drops every entry not seen within
     *  {@link #TTL_MS}, and if more than {@link #MAX_ENTRIES} still remain,
     *  sheds the excess (randomized MACs first, then least-recently-seen). */
    public static final long TTL_MS = 60L * 60_000L;   // 1 hour
    public static final int MAX_ENTRIES = 20_000;      // hard last-resort ceiling
    /**
     * Example: the 24,097th entry triggers evict(). The TTL sweep runs first, and if 24,000 still
     * remain, the 4,000 lowest-ranked go, leaving 20,000. No further sweep runs until the count
     * passes 24,096 again.
     */
    private static final int HIGH_WATER = 24_096;      // start evicting past this

    /** MAC (upper-cased) -> entry. */
    private final Map<String, Entry> byMac = new ConcurrentHashMap<>();

    public static MacRegistry get() { return INSTANCE; }

    private MacRegistry() { }

    /** Record one observation. Creates the entry on first sight; on reuse it
     *  updates the last-seen time, best/last RSSI, count, and refreshes the
     *  label if {@code label} is non-blank.
     *
     *  @param mac      device address (any case)
     *  @param source   WIFI or BLE
     *  @param label    display label (ESSID/name); may be null/blank
     *  @param rssi     received signal strength, dBm
     *  @param nowMs    observation time (epoch ms)
     *  @return the entry, or null if {@code mac} was null/empty */
    public Entry record(String mac, Source source, String label, int rssi, long nowMs) {
        if (mac == null || mac.isEmpty()) return null;
        // Upper-casing makes "aa:bb:..." and "AA:BB:..." share one entry; classify() applies the
        // same rule to find it.
        String key = mac.toUpperCase(Locale.US);
        Entry e = byMac.get(key);
        if (e == null) {
            e = new Entry(key, source);
            e.firstSeenMs = nowMs;
            // Seeded from the first reading because RSSI is negative dBm; a best of 0 would beat
            // every real reading.
            e.rssiBest = rssi;
            e.randomized = OuiDatabase.isRandomized(key);
            // Randomized (private) MACs carry no real vendor — don't waste an
            // OUI lookup or mislabel one.
            e.vendor = e.randomized ? null : OuiDatabase.get().vendor(key);
            byMac.put(key, e);
        }
        e.lastSeenMs = nowMs;
        e.rssiLast = rssi;
        if (rssi > e.rssiBest) e.rssiBest = rssi;
        if (label != null && !label.isEmpty()) e.label = label;
        // Promote a late-loading OUI database from "unknown" to a real vendor.
        if (e.vendor == null && !e.randomized) {
            e.vendor = OuiDatabase.get().vendor(key);
        }
        // Incremented on both the new and the existing path, so a first sighting leaves count at
        // 1.
        e.count++;
        // Checked after the update, so the entry just recorded has lastSeenMs == nowMs and is not
        // dropped by the TTL sweep.
        if (byMac.size() > HIGH_WATER) evict(nowMs);
        return e;
    }

    /** A snapshot of when each entry was last seen, taken once for the whole
     *  call so sorting compares values that concurrent {@link #record} calls
     *  can't change mid-sort. */
    private static Map<Entry, Long> frozenLastSeen(List<Entry> entries) {
        // Keyed by object identity: each Entry is looked up as the same object that was put in.
        Map<Entry, Long> m = new IdentityHashMap<>(entries.size() * 2);
        for (Entry e : entries) m.put(e, e.lastSeenMs);
        return m;
    }

    private void evict(long nowMs) {
        byMac.entrySet().removeIf(en ->
                nowMs - en.getValue().lastSeenMs > TTL_MS);
        if (byMac.size() <= MAX_ENTRIES) return;
        List<Entry> ordered = new ArrayList<>(byMac.values());
        Map<Entry, Long> seen = frozenLastSeen(ordered);
        // Randomized/private MACs are shed first; otherwise the stalest-seen
        // goes first.
        Collections.sort(ordered, (a, b) -> {
            // A negative result puts a first, so randomized entries sort to the front and are
            // removed first. Within each group the oldest lastSeen sorts first.
            if (a.randomized != b.randomized) return a.randomized ? -1 : 1;
            return Long.compare(seen.get(a), seen.get(b));
        });
        // The excess is measured after the TTL sweep. The list-size bound keeps the loop inside
        // the sorted list.
        int excess = byMac.size() - MAX_ENTRIES;
        for (int i = 0; i < excess && i < ordered.size(); i++) {
            // Removed by key, since the list holds Entry objects and the map is keyed by MAC.
            byMac.remove(ordered.get(i).mac);
        }
    }

    /** Record the classification for a MAC. No-op if the MAC isn't in the
     *  registry yet. */
    public void classify(String mac, String kind) {
        if (mac == null || kind == null) return;
        Entry e = byMac.get(mac.toUpperCase(Locale.US));
        if (e != null) e.classification = kind;
    }

    public int size() { return byMac.size(); }

    public void clear() { byMac.clear(); }

    /** A snapshot of all entries, most-recently-seen first. */
    public List<Entry> snapshot() {
        List<Entry> out = new ArrayList<>(byMac.values());
        Map<Entry, Long> seen = frozenLastSeen(out);
        Collections.sort(out,
                (a, b) -> Long.compare(seen.get(b), seen.get(a)));
        return out;
    }

    /** Human-readable vendor for display: friendly labels for the special
     *  cases (randomized / unknown) instead of a stray null string. */
    public static String displayVendor(Entry e) {
        // Randomized is tested first, so such rows always read as private in the vendor column.
        if (e.randomized) return "randomized (private)";
        return e.vendor != null ? e.vendor : "unknown vendor";
    }

    /** RFC-4180-ish CSV (header + one row per device). */
    public String toCsv() {
        StringBuilder sb = new StringBuilder();
        sb.append("mac,source,vendor,classification,randomized,label,rssi_best,rssi_last,")
                .append("count,first_seen_ms,last_seen_ms\n");
        // Rows follow snapshot order, newest first.
        for (Entry e : snapshot()) {
            sb.append(e.mac).append(',')
                    .append(e.source).append(',')
                    .append(csv(displayVendor(e))).append(',')
                    .append(csv(e.classification == null ? "" : e.classification)).append(',')
                    .append(e.randomized).append(',')
                    .append(csv(e.label == null ? "" : e.label)).append(',')
                    .append(e.rssiBest).append(',')
                    .append(e.rssiLast).append(',')
                    .append(e.count).append(',')
                    .append(e.firstSeenMs).append(',')
                    .append(e.lastSeenMs).append('\n');
        }
        return sb.toString();
    }

    /** Pretty-printed JSON array, one object per device. */
    public String toJson() {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : snapshot()) {
                JSONObject o = new JSONObject();
                o.put("mac", e.mac);
                o.put("source", e.source.toString());
                o.put("vendor", displayVendor(e));
                if (e.classification != null) o.put("classification", e.classification);
                o.put("randomized", e.randomized);
                o.put("label", e.label == null ? "" : e.label);
                o.put("rssi_best", e.rssiBest);
                o.put("rssi_last", e.rssiLast);
                o.put("count", e.count);
                o.put("first_seen_ms", e.firstSeenMs);
                o.put("last_seen_ms", e.lastSeenMs);
                arr.put(o);
            }
        } catch (Exception ignored) { }
        try {
            return arr.toString(2);
        } catch (Exception e) {
            return arr.toString();
        }
    }

    /** RFC-4180 quoting (wrap + double embedded quotes if the value has a
     *  comma / quote / newline), plus formula-injection neutralization:
     *  a cell that opens with =, +, -, @, TAB or CR may be interpreted as a
     *  formula by spreadsheet software on import. Prefix such cells with '
     *  so they are read as literal text. Device names are broadcast by third
     *  parties, so they can't be trusted. */
    static String csv(String s) {
        if (s == null) return "";
        // The prefix is added before the quoting check, so the ' ends up inside any quotes: the
        // value =1,2 is written as "'=1,2".
        if (!s.isEmpty() && "=+-@\t\r".indexOf(s.charAt(0)) >= 0) s = "'" + s;
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }
}

/*
 * Keeps one process-wide map of ADS-B targets keyed by icao24, where each entry is a mutable
 * record whose volatile fields callers update in place. Callers get entries through getOrCreate,
 * which trims the map with sweep only once it grows past the high-water mark. Sweep drops stale
 * entries first and then the least recently seen ones.
 */
package com.valbeno.dronehunter.bus;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Aircraft {

    /** Кэш «живых» ADS-B целей: icao24 → Aircraft. */
    public static final ConcurrentHashMap<String, Aircraft> REGISTRY = new ConcurrentHashMap<>();
    public static final long TTL_MS = 10 * 60 * 1000L;       // запись живёт 10 мин без сигнала
    public static final long POS_FRESH_MS = 60 * 1000L;      // позиция валидна 60 с
    public static final int MAX_ENTRIES = 2000;
    /**
     * Sweep runs only above this mark, 512 past MAX_ENTRIES, so after a trim to 2000 another 513
     * new entries must arrive before getOrCreate sweeps again.
     */
    private static final int HIGH_WATER = 2512;

    public final String icao24;
    public volatile long lastSeenMs;
    public volatile String callsign;
    public volatile double lat, lon, altitudeMeters;
    public volatile float speedKts, headingDeg;
    public volatile float verticalRateMs;
    public volatile String squawk;
    public volatile boolean onGround;
    public volatile int messages;
    public volatile long posTimeMs;

    public volatile String aircraftType;
    public volatile String onlineType;
    public volatile String onlineDesc;
    public volatile String onlineReg;
    public volatile String category;

    public Aircraft(String icao24) {
        this.icao24 = icao24;
        this.lastSeenMs = System.currentTimeMillis();
    }

    public static Aircraft getOrCreate(String icao24) {
        // The size check runs before the insert, so several threads can each start a sweep at the
        // same time.
        if (REGISTRY.size() > HIGH_WATER) sweep(System.currentTimeMillis());
        return REGISTRY.computeIfAbsent(icao24, Aircraft::new);
    }

    /** Удалить записи, не виданные дольше TTL_MS; затем ужать до MAX_ENTRIES (LRU). */
    public static int sweep(long nowMs) {
        int before = REGISTRY.size();
        REGISTRY.values().removeIf(a -> nowMs - a.lastSeenMs > TTL_MS);
        if (REGISTRY.size() > MAX_ENTRIES) {
            List<Aircraft> list = new ArrayList<>(REGISTRY.values());
            // снимок lastSeenMs: сортировка не ломается, если запись обновят параллельно
            IdentityHashMap<Aircraft, Long> seen = new IdentityHashMap<>();
            for (Aircraft a : list) seen.put(a, a.lastSeenMs);
            list.sort((a, b) -> Long.compare(seen.get(a), seen.get(b)));
            // The list is sorted oldest first, so this removes the surplus from the front: if 2100
            // entries are left after the TTL pass, the 100 oldest are removed.
            for (int i = 0; i < list.size() - MAX_ENTRIES; i++) {
                REGISTRY.remove(list.get(i).icao24);
            }
        }
        return before - REGISTRY.size();
    }

    public void touch() {
        this.lastSeenMs = System.currentTimeMillis();
        this.messages++;
    }
}

/*
 * Keeps one process-wide map of Remote ID drones keyed by identifier, where each entry holds
 * decoded fields that callers update in place. getOrCreate sweeps the map only once it passes the
 * high-water mark. Sweep removes entries unseen for 30 minutes and then trims the rest to the 1000
 * most recently seen.
 */
package com.valbeno.dronehunter.bus;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BusDrone {

    /** Кэш RID-дронов: identifier → BusDrone. */
    public static final ConcurrentHashMap<String, BusDrone> REGISTRY = new ConcurrentHashMap<>();
    public static final long TTL_MS = 30 * 60 * 1000L;       // RID-цель живёт 30 мин без сигнала
    public static final int MAX_ENTRIES = 1000;
    /**
     * After a trim to 1000, getOrCreate sweeps again only once the map holds 1513 entries.
     */
    private static final int HIGH_WATER = 1512;

    public final String identifier;
    public volatile String macAddress;
    public volatile String detectionPath;
    public volatile long lastSeenMs;
    public volatile float rssiDbm;
    // Декодированные RemoteID-поля
    public volatile String manufacturer, serialNumber, operatorId;
    public volatile int uaType;
    public volatile double droneLat, droneLon, droneAlt;
    public volatile double operatorLat, operatorLon;
    public volatile float speed, heading;

    public BusDrone(String identifier) {
        this.identifier = identifier;
        this.lastSeenMs = System.currentTimeMillis();
    }

    public static BusDrone getOrCreate(String id) {
        if (REGISTRY.size() > HIGH_WATER) sweep(System.currentTimeMillis());
        return REGISTRY.computeIfAbsent(id, BusDrone::new);
    }

    /** Удалить записи с истёкшим TTL_MS; затем ужать до MAX_ENTRIES (самые старые lastSeenMs). */
    public static int sweep(long nowMs) {
        int before = REGISTRY.size();
        REGISTRY.values().removeIf(d -> nowMs - d.lastSeenMs > TTL_MS);
        if (REGISTRY.size() > MAX_ENTRIES) {
            List<BusDrone> list = new ArrayList<>(REGISTRY.values());
            // снимок lastSeenMs: сортировка не ломается, если запись обновят параллельно
            IdentityHashMap<BusDrone, Long> seen = new IdentityHashMap<>();
            for (BusDrone d : list) seen.put(d, d.lastSeenMs);
            list.sort((a, b) -> Long.compare(seen.get(a), seen.get(b)));
            // For example, if 1200 entries are left after the TTL pass, the bound is 200 and the
            // 200 oldest are removed from the front of the sorted list.
            for (int i = 0; i < list.size() - MAX_ENTRIES; i++) {
                REGISTRY.remove(list.get(i).identifier);
            }
        }
        return before - REGISTRY.size();
    }

    /**
     * Refreshes only the timestamp that sweep uses to age and rank entries.
     */
    public void touch() { this.lastSeenMs = System.currentTimeMillis(); }
}

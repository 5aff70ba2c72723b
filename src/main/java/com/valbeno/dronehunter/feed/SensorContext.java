package com.valbeno.dronehunter.feed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide live context from the notify payload: the rolling 60 s total
 * BLE-spam count per sensor (the {@code ble_spam} field).
 *
 * <p>A sensor whose fresh reading is ≥ {@value BLE_FLOOD_PER_MIN} spoofed-advertising frames/min
 * counts as being under a BLE flood.
 */
public final class SensorContext {

    /** Per-minute total at or above which a flood is reported. */
    static final int BLE_FLOOD_PER_MIN = 150;

    /** A reading older than this is stale. */
    static final long FRESH_MS = 3 * 60 * 1000L;

    /** Bound on tracked sensors; the map is cleared when it grows past this. */
    private static final int MAX_SENSORS = 256;

    private SensorContext() {}

    /** One sensor's last-reported BLE spam posture. */
    public static final class Reading {
        public final int bleSpam60s;
        public final long tsMs;

        Reading(int bleSpam60s, long tsMs) {
            this.bleSpam60s = bleSpam60s;
            this.tsMs = tsMs;
        }
    }

    /** sensor id -> last-seen reading. Values are immutable; the map only ever replaces whole entries. */
    private static final Map<String, Reading> BY_SENSOR = new ConcurrentHashMap<>();

    /** Record a sensor's latest {@code ble_spam} value (60 s total count). No-op on a blank id. */
    public static void updateBleSpam(String sensorId, int bleSpam60s, long tsMs) {
        if (sensorId == null || sensorId.isEmpty()) return;
        // Size is checked before put, so the map can hold MAX_SENSORS + 1 entries. Clearing drops
        // every sensor, and each one reads as unknown until it reports again.
        if (BY_SENSOR.size() > MAX_SENSORS) BY_SENSOR.clear();
        BY_SENSOR.put(sensorId, new Reading(bleSpam60s, tsMs));
    }

    /** True when {@code sensorId} last reported a flood-level spam rate and that reading is fresh. */
    public static boolean bleFloodActive(String sensorId, long nowMs) {
        if (sensorId == null) return false;
        Reading r = BY_SENSOR.get(sensorId);
        // Age is inclusive: a reading at tsMs 0 is fresh through nowMs 180000. A reading
        // timestamped after nowMs has a negative age and counts as fresh. Exactly 150 counts as a
        // flood.
        return r != null
                && (nowMs - r.tsMs) <= FRESH_MS
                && r.bleSpam60s >= BLE_FLOOD_PER_MIN;
    }

    /** The sensor's last fresh 60 s BLE spam total, or -1 when unknown/stale. */
    public static int bleSpam(String sensorId, long nowMs) {
        if (sensorId == null) return -1;
        Reading r = BY_SENSOR.get(sensorId);
        // -1 keeps an unknown or stale sensor distinct from a real count of 0.
        return (r != null && (nowMs - r.tsMs) <= FRESH_MS) ? r.bleSpam60s : -1;
    }

    /** Drop all readings. */
    public static void clear() {
        BY_SENSOR.clear();
    }
}

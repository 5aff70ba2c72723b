package com.valbeno.dronehunter.dsp;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-device Remote ID state: the latest message of each type is kept, so a
 * complete picture is accumulated over several frames rather than expected
 * from one. Freshness is bounded per type: LOCATION expires after 10 s, all
 * other types after 120 s.
 */
public final class RidMessageCache {

    /** Freshness window for telemetry (live) vs static identity messages. */
    public static final long LOCATION_MAX_AGE_MS = 10_000;
    public static final long STATIC_MAX_AGE_MS = 120_000;

    private final Map<RemoteIdParser.MessageType, RemoteIdParser.Message> msgs =
            new EnumMap<>(RemoteIdParser.MessageType.class);
    private final Map<RemoteIdParser.MessageType, Long> times =
            new EnumMap<>(RemoteIdParser.MessageType.class);

    /** Drop entries past their per-type freshness window. */
    public void ageOut(long nowMs) {
        Iterator<Map.Entry<RemoteIdParser.MessageType, Long>> it = times.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RemoteIdParser.MessageType, Long> e = it.next();
            // LOCATION expires after 10 s; every other type expires after 120 s.
            long maxAge = e.getKey() == RemoteIdParser.MessageType.LOCATION
                    ? LOCATION_MAX_AGE_MS : STATIC_MAX_AGE_MS;
            // Strictly greater, so an entry exactly at its window age is kept.
            if (nowMs - e.getValue() > maxAge) {
                it.remove();
                // msgs and times are removed together so that they always hold the same keys.
                msgs.remove(e.getKey());
            }
        }
    }

    /** Stores m under its type; returns true when that type was newly seen. */
    public boolean put(RemoteIdParser.Message m, long nowMs) {
        // Also true for a type that ageOut dropped earlier and is now arriving again.
        boolean fresh = !msgs.containsKey(m.type);
        msgs.put(m.type, m);
        times.put(m.type, nowMs);
        return fresh;
    }

    public RemoteIdParser.Message get(RemoteIdParser.MessageType t) { return msgs.get(t); }

    public int size() { return msgs.size(); }
}

/*
 * consider is the only entry point, and it stays silent until init stores a context. It filters
 * frames first by substring, then by parsed fields, and rate-limits each track through due before
 * it calls FieldModeController.onThreat. due and its bounded LAST map run under the class lock, so
 * concurrent feeds cannot double-alert one track.
 */
package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.util.Log;

import com.valbeno.dronehunter.FieldModeController;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Raises the local threat alert for threat-level frames that arrive from elsewhere (peer feeds,
 * the C2 fleet, LAN sensors). Remote frames go straight to the feed, never through the detection
 * bus, so without this a peer's drone would show on the map but never buzz the phone.
 *
 * <p>Each track alerts at most once per {@link #REALERT_MS}; {@link FieldModeController} adds its
 * own global gap and the mode's choice of haptic or visual alert.
 */
public final class RemoteAlerter {

    private static final String TAG = "RemoteAlerter";
    static final long REALERT_MS = 60_000;
    private static final int MAX_TRACKS = 256;

    /**
     * The field is volatile so that consider, on any thread, sees the context that init stored.
     */
    private static volatile Context app;
    /** Track → last alert time. Guarded by the class lock. */
    private static final Map<String, Long> LAST = new HashMap<>();

    private RemoteAlerter() {}

    /** Gives the alerter the application context it alerts through; until then it stays quiet. */
    public static void init(Context ctx) { app = ctx.getApplicationContext(); }

    /** Alert if {@code frameJson} is a threat-level contact not alerted on recently. */
    public static void consider(String frameJson, long nowMs) {
        Context ctx = app;
        // The substring test skips parsing for frames that cannot carry a threat level.
        if (ctx == null || frameJson == null || !frameJson.contains("threat")) return;
        String key, label;
        try {
            JsonObject o = JsonParser.parseString(frameJson).getAsJsonObject();
            if (!"threat".equals(str(o, "alert_level")) || "node".equals(str(o, "kind"))) return;
            // track_id wins over id. With neither, every such frame shares the key "?" and so one
            // rate limit.
            key = str(o, "track_id") != null ? str(o, "track_id") : str(o, "id");
            label = str(o, "label");
        } catch (Throwable bad) {
            return;
        }
        if (!due(key == null ? "?" : key, nowMs)) return;
        String what = FieldModeController.onThreat(ctx, true);
        Log.i(TAG, "remote threat " + (label == null ? key : label) + (what == null ? " (alert held back)" : ": " + what));
    }

    /** True (and the time recorded) when {@code key} has not alerted within the gap. */
    static synchronized boolean due(String key, long nowMs) {
        Long last = LAST.get(key);
        // With the last alert at 10,000 ms, 69,999 is still inside the gap and 70,000 alerts
        // again.
        if (last != null && nowMs - last < REALERT_MS) return false;
        // At 256 tracks, expired entries go first. If all are still recent, the map is emptied and
        // those tracks may alert again early.
        if (LAST.size() >= MAX_TRACKS) LAST.values().removeIf(t -> nowMs - t >= REALERT_MS);
        if (LAST.size() >= MAX_TRACKS) LAST.clear();
        LAST.put(key, nowMs);
        return true;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }
}

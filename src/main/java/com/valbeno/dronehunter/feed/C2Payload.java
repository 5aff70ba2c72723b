package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Pure mapper: one of OUR feed detections → the raw detection document published to OpenForge C2
 * (classification, confidence, timestamp, position, RSSI/frequency and a human detail line).
 *
 * <p>No Android dependencies -> JVM-unit-testable.
 */
public final class C2Payload {
    private C2Payload() {}

    /**
     * Minimum scored confidence to publish. A detection scored below it stays local. An unscored detection
     * is not gated here and is published with {@link #DEFAULT_CONFIDENCE 0.5}.
     */
    static final double MIN_PUBLISH_CONFIDENCE = 0.7;
    /** Confidence published for a detection nothing scored. */
    static final double DEFAULT_CONFIDENCE = 0.5;

    /**
     * @param det           one of our feed detection records
     * @param sensorId      our ingest uid
     * @param ourLat        our fix latitude (degrees); stands in when the detection has no usable position,
     *                      and is sent as {@code sensor_lat} when non-zero
     * @param ourLon        our fix longitude (degrees)
     * @return the payload, or {@code null} if the detection can't be published
     */
    public static JsonObject payload(JsonObject det, String sensorId, double ourLat, double ourLon) {
        if (det == null || sensorId == null || sensorId.isEmpty()) return null;
        // Never republish a record that came from elsewhere (remote/via markers).
        if (det.has("remote") && !det.get("remote").isJsonNull() && det.get("remote").getAsBoolean()) return null;
        String via = str(det, "via");
        // Any non-empty via value blocks publishing, not only "openforge_c2".
        if (via != null && !via.isEmpty()) return null;

        String kind = str(det, "kind");
        String alert = str(det, "alert_level");
        // fleetNode stamps every fleet node as friendly, which is a second reason they are never
        // published.
        if ("friendly".equals(alert)) return null;       // friendly forces are never published as threats
        String classification = classify(kind);          // unmapped kinds (e.g. ble_vendor) are not sent
        // The kind match is case-sensitive. For example, "Jammer" is not sent.
        if (classification == null) return null;

        // Confidence gate: a scored detection below MIN_PUBLISH_CONFIDENCE stays local.
        Double conf = scoredConfidence(det);
        // The clamped score is compared here. 0.69 stays local, 0.7 is published, and an
        // out-of-range 7 clamps to 1.0 and passes.
        if (conf != null && conf < MIN_PUBLISH_CONFIDENCE) return null;

        // Use the detection's own non-zero position; otherwise fall back to our fix, or drop it when we
        // have none either.
        JsonObject gh = det.has("position") && det.get("position").isJsonObject()
                ? det.getAsJsonObject("position") : null;
        Double radioLat = gh == null ? null : num(gh, "lat");
        Double radioLon = gh == null ? null : num(gh, "lon");
        boolean jammerHasPos = radioLat != null && radioLon != null && !(radioLat == 0 && radioLon == 0);
        if (!jammerHasPos) {
            // (0,0) for our own fix means we have no fix, so a detection with no position of its
            // own is dropped.
            if (ourLat == 0 && ourLon == 0) return null;
            radioLat = ourLat;
            radioLon = ourLon;
        }

        JsonObject doc = new JsonObject();
        doc.addProperty("sensor_id", sensorId);
        doc.addProperty("gateway_id", "DIRECT_APP:" + sensorId);
        doc.addProperty("classification", classification);
        // This uses the same scored value as the gate, or 0.5 when the detection is unscored.
        doc.addProperty("confidence", confidence(det));
        doc.addProperty("timestamp", tsSeconds(det));   // epoch seconds
        // Ring anchor: the detection's position, or ours when it had none.
        doc.addProperty("lat", radioLat);
        doc.addProperty("lon", radioLon);
        doc.addProperty("threat_level", threatLevel(alert));
        // When the detection had no position, lat/lon here equal sensor_lat/sensor_lon.
        if (ourLat != 0 || ourLon != 0) {                 // our own position, never the emitter's
            doc.addProperty("sensor_lat", ourLat);
            doc.addProperty("sensor_lon", ourLon);
        }
        Double rssi = num(det, "rssi_dbm");
        // An RSSI of 0 is treated as absent. Frequency and bandwidth must be strictly positive.
        if (rssi != null && rssi != 0) doc.addProperty("rssi_dbm", rssi);
        // FeedJson carries frequency and bandwidth as raw.freq_mhz / raw.bw_khz.
        JsonObject raw = det.has("raw") && det.get("raw").isJsonObject() ? det.getAsJsonObject("raw") : new JsonObject();
        Double freq = num(det, "freq_hz");
        if (freq == null && num(raw, "freq_mhz") != null) freq = (double) Math.round(num(raw, "freq_mhz") * 1e6);
        if (freq != null && freq > 0) doc.addProperty("freq_hz", freq);
        Double bw = num(det, "bandwidth_hz");
        if (bw == null && num(raw, "bw_khz") != null) bw = (double) Math.round(num(raw, "bw_khz") * 1e3);
        if (bw != null && bw > 0) doc.addProperty("bandwidth_hz", bw);
        // RID identity recorded in raw, when present.
        String platformId = platformId(det);
        if (platformId != null) doc.addProperty("platform_id", platformId);
        // Human-only triage context; says so when the position is ours rather than the emitter's.
        String detail = detail(det, !jammerHasPos);
        if (detail != null) doc.addProperty("detail", detail);
        String mlModel = str(det, "source_module");   // provenance only
        // source_module is forwarded under the name ml_model.
        if (mlModel != null) doc.addProperty("ml_model", mlModel);
        return doc;
    }

    /** Map a feed detection's kind to the OF classification; {@code null} for kinds that are not sent. */
    static String classify(String kind) {
        if (kind == null) return null;
        switch (kind) {
            case "jammer":      return "JAMMER";
            case "remote_id":   return "DRONE_RF";
            case "mavlink":     return "DRONE_RF";
            case "fpv_link":    return "DRONE_RF";
            case "acoustic":    return "DRONE_ACOUSTIC";
            case "wifi":        return "NETWORK_THREAT";
            case "net_threat":  return "NETWORK_THREAT";
            case "ism":         return "RF_ANOMALY";
            case "rf_misc":     return "RF_ANOMALY";
            case "unknown":     return "UNKNOWN";
            default:            return null;            // ble_vendor / anything unrecognized → not sent
        }
    }

    /** Device alert_level → OF threat_level. */
    static String threatLevel(String alert) {
        if ("threat".equals(alert)) return "HIGH";
        if ("caution".equals(alert)) return "MEDIUM";
        return "LOW";
    }

    /**
     * The confidence score to publish: the top-level {@code confidence}, else {@code raw.confidence}
     * (which {@link C2Mapper} copies verbatim), clamped to [0, 1]. Null when nothing scored it.
     */
    static Double scoredConfidence(JsonObject det) {
        Double c = num(det, "confidence");
        // The raw fallback covers records whose score sits only in raw.confidence.
        if (c == null && det.has("raw") && det.get("raw").isJsonObject()) {
            c = num(det.getAsJsonObject("raw"), "confidence");
        }
        // Out-of-range scores are clamped: -0.2 becomes 0.0 and 1.3 becomes 1.0.
        return c == null ? null : Math.max(0.0, Math.min(1.0, c));
    }

    /** Confidence to publish — the scored value (top-level, else recovered from raw), else DEFAULT. */
    static double confidence(JsonObject det) {
        Double c = scoredConfidence(det);
        return c != null ? c : DEFAULT_CONFIDENCE;
    }

    /** Detection epoch seconds from its millisecond timestamp, falling back to now when it has none. */
    static long tsSeconds(JsonObject det) {
        long ms = FeedJson.tsMillis(det);
        // A timestamp of zero, a negative value or a missing one is replaced by the current time.
        if (ms <= 0) ms = System.currentTimeMillis();
        // The division truncates, so 1999 ms becomes 1 s.
        return ms / 1000;
    }

    /**
     * The RID identity recorded in {@code raw}: {@code platform_id}, else {@code basic_id}, else
     * {@code serial}. Null when none is present or it is empty.
     */
    private static String platformId(JsonObject det) {
        if (det.has("raw") && det.get("raw").isJsonObject()) {
            JsonObject raw = det.getAsJsonObject("raw");
            String serial = str(raw, "platform_id");
            // The fallbacks apply only when the key is absent or null. An empty platform_id stops
            // the chain and yields null without consulting basic_id or serial.
            if (serial == null) serial = str(raw, "basic_id");
            if (serial == null) serial = str(raw, "serial");
            // FeedJson.fromBus records a Remote ID detection's identity as raw.id.
            if (serial == null && "remote_id".equals(str(det, "kind"))) serial = str(raw, "id");
            if (serial != null && !serial.isEmpty()) return serial;
        }
        return null;
    }

    /**
     * Human detail for triage: label and summary, plus a note when the position is the reporting device's
     * rather than the emitter's. Capped at 480 characters; null when empty.
     */
    private static String detail(JsonObject det, boolean noCarrierFix) {
        StringBuilder d = new StringBuilder();
        String label = str(det, "label");
        if (label != null) d.append(label);
        String summary = str(det, "summary");
        if (summary != null && !summary.isEmpty()) {
            if (d.length() > 0) d.append(" · ");
            d.append(summary);
        }
        if (noCarrierFix) {
            if (d.length() > 0) d.append(" · ");
            d.append("position is the reporting device, not the emitter");
        }
        if (d.length() == 0) return null;
        // The cut is a hard cut at 480 chars, with no ellipsis.
        return d.length() > 480 ? d.substring(0, 480) : d.toString();
    }

    /**
     * Stable per-detection identity for the publish throttle: "kind|track_id", falling back to the
     * {@code id} when there is no track id.
     */
    public static String throttleKey(JsonObject det) {
        String track = str(det, "track_id");
        // A record with neither a track_id nor an id gets "<kind>|?", so all such records of one
        // kind share a single throttle key.
        String id = track != null ? track : str(det, "id");
        String kind = str(det, "kind");
        return (kind == null ? "?" : kind) + "|" + (id == null ? "?" : id);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
    private static Double num(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : null; }
        catch (Throwable t) { return null; }
    }

    /** Diagnostic one-liner; "(not publishable)" for a null payload. */
    static String describe(JsonObject p) {
        if (p == null) return "(not publishable)";
        // This reads classification and confidence without checking them, because payload always
        // sets both.
        return String.format(java.util.Locale.US, "%s conf=%.2f %s",
                p.get("classification").getAsString(), p.get("confidence").getAsDouble(),
                p.has("detail") ? p.get("detail").getAsString() : "");
    }
}

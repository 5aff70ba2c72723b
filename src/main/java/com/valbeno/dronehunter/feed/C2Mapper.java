package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Pure mapper: a raw {@code GET /api/detections} element → a {@value #SCHEMA} feed document, so the
 * detections reported to OpenForge C2 appear as rings on the map.
 *
 * <p>No Android dependencies → JVM-unit-testable. REMOTE_ID detections carrying a {@code platform_id}
 * collapse onto a {@code rid/<platform_id>} track id, but the originating-sensor identity is KEPT in the
 * label and the raw passthrough.
 */
public final class C2Mapper {
    private C2Mapper() {}

    public static final String SCHEMA = "cgdh.detection.v1";

    /**
     * Clock-skew tolerance: a node whose {@code last_seen} is more than 5 min in the FUTURE is treated as a
     * clock/source bug, not a live endpoint, and its liveness is not asserted. Smaller future skew is
     * treated as fresh.
     */
    static final long CLOCK_SKEW_TOLERANCE_S = 300L;
    /**
     * A STATUS=ONLINE node whose {@code last_seen} hasn't advanced in this long is suffixed STALE so the
     * operator does not treat a frozen, last-known-good ring as a live ONLINE endpoint indefinitely.
     */
    static final long STALE_AFTER_S = 10 * 60;

    /**
     * @param det            a raw element from OF {@code GET /api/detections}
     * @param localSensorId  our ingest uid, stamped as the document's {@code sensor_id}
     * @return a feed document, or {@code null} if the detection has no id or no usable position
     */
    public static JsonObject detection(JsonObject det, String localSensorId) {
        if (det == null) return null;

        String cgdhId = str(det, "id");
        if (cgdhId == null || cgdhId.isEmpty()) return null;   // no stable identity → do not render
        String reportingSensor = str(det, "sensor_id");
        String classification  = str(det, "classification");
        String threatLevel     = str(det, "threat_level");
        String platformId      = str(det, "platform_id");

        // ── identity collapse ─────────────────────────────────────────────────────────────────────
        // Detections with a platform_id share one track per platform regardless of the observing sensor;
        // everything else keeps a per-(sensor, classification) track.
        String trackId;
        // A non-empty platform_id gives one track per platform, so two sensors reporting the same
        // drone land on the same "rid/<platform_id>" ring. An empty platform_id falls through to
        // the per-sensor "c2/<sensor>/<class>" track.
        if (platformId != null && !platformId.isEmpty()) trackId = "rid/" + platformId;
        else trackId = "c2/" + (reportingSensor == null ? "unknown" : reportingSensor)
                + "/" + (classification == null ? "rf" : classification);

        JsonObject out = new JsonObject();
        out.addProperty("schema", SCHEMA);
        out.addProperty("type", "detection");
        out.addProperty("sensor_id", localSensorId);
        out.addProperty("sensor_type", "android");

        // ── remote markers ────────────────────────────────────────────────────────────────────────
        // Stamp every marker that identifies this as a C2-sourced record, not one of our own detections.
        out.addProperty("source", "c2:" + (reportingSensor == null ? "unknown" : reportingSensor));
        out.addProperty("remote", true);
        out.addProperty("via", "openforge_c2");
        // This differs from track_id: each C2 detection keeps its own id while several can share
        // one track.
        out.addProperty("id", "c2/" + cgdhId);                 // namespaced cgdhId
        out.addProperty("track_id", trackId);
        boolean remoteId = (platformId != null && !platformId.isEmpty());
        out.addProperty("kind", remoteId ? "remote_id" : kindOf(classification));
        out.addProperty("source_module", "c2_sensor_ingest");
        // A detection with a platform_id is always "threat", whatever its threat_level says.
        out.addProperty("alert_level", remoteId ? "threat" : alertOf(classification, threatLevel));

        // ── label ─────────────────────────────────────────────────────────────────────────────────
        String label;
        if (remoteId) label = "Drone " + platformId + (reportingSensor == null ? "" : "  ·  " + reportingSensor);
        else label = label(classification, reportingSensor);                 // "Type · sensor"

        // ── summary: detail, confidence and the originating sensor ────────────────────────────────
        StringBuilder sumB = new StringBuilder();
        String det0 = str(det, "detail");
        if (det0 != null && !det0.isEmpty()) sumB.append(det0);
        Double conf = num(det, "confidence");
        if (conf != null) {
            if (sumB.length() > 0) sumB.append("  ·  ");
            sumB.append(String.format(Locale.US, "confidence %.0f%%", conf * 100));
        }
        if (reportingSensor != null) {
            if (sumB.length() > 0) sumB.append("  ·  ");
            sumB.append("reported by ").append(reportingSensor);
        }

        // ── BLE-flood reconciliation ──────────────────────────────────────────────────────────────
        // A JAMMER reported by a sensor that is also seeing an active BLE advertisement flood is
        // reclassified down to a net_threat caution instead of being presented as a jammer.
        boolean reclassified = false;
        // Only non-RID detections with a JAMMER class (any case) are checked. The flood lookup is
        // keyed by the reporting sensor, so it needs one.
        if (!remoteId && "JAMMER".equalsIgnoreCase(classification) && reportingSensor != null) {
            // This uses the wall clock, so the same input can map differently depending on when it
            // is mapped.
            long now = System.currentTimeMillis();
            if (SensorContext.bleFloodActive(reportingSensor, now)) {
                int bleSpam = SensorContext.bleSpam(reportingSensor, now);
                // These replace the kind and alert_level already written above, because a second
                // addProperty with the same key overwrites the first.
                out.addProperty("kind", "net_threat");
                out.addProperty("alert_level", "caution");
                label = "BLE advert flood (not RF jamming)"
                        + (reportingSensor == null ? "" : "  ·  " + reportingSensor);
                if (sumB.length() > 0) sumB.append("  ·  ");
                sumB.append(String.format(Locale.US,
                        "the sensor classified this a jammer, but is also seeing %d BLE adverts/min — "
                                + "consistent with an advertisement flood, not RF jamming", bleSpam));
                reclassified = true;
            }
        }
        // The label is written only after the flood check, so a reclassified label is the one the
        // fix-quality step reads back below.
        out.addProperty("label", label);

        if (sumB.length() > 0) out.addProperty("summary", sumB.toString());
        if (det.has("timestamp") && !det.get("timestamp").isJsonNull()) {
            // The C2 timestamp is in epoch seconds and the feed uses milliseconds. For example,
            // 1500 s becomes 1 500 000 ms.
            out.addProperty("ts", det.get("timestamp").getAsLong() * 1000L);   // s → ms
        }
        if (det.has("rssi_dbm") && !det.get("rssi_dbm").isJsonNull()) {
            double r = det.get("rssi_dbm").getAsDouble();
            // An RSSI of exactly 0 is treated as not measured and is left out.
            if (r != 0) out.addProperty("rssi_dbm", r);
        }

        // ── ring POSITION: a non-zero geolocation_estimate wins over the reporter's own lat/lon ──────
        // Without an estimate the ring sits at the reporting sensor's position (where IT stands, not where
        // the emitter is). Skip only if NEITHER a non-zero geolocation_estimate NOR a reporter position exists.
        JsonObject gf = det.has("geolocation_estimate") && det.get("geolocation_estimate").isJsonObject()
                ? det.getAsJsonObject("geolocation_estimate") : null;
        Double fLat = gf == null ? null : num(gf, "lat");
        Double fLon = gf == null ? null : num(gf, "lon");
        // Both coordinates are needed, and (0,0) counts as "no fix". A single zero coordinate,
        // such as lat 0 with a non-zero lon, is still accepted.
        boolean hasSensorFix = fLat != null && fLon != null && !(fLat == 0 && fLon == 0);
        Double sLat = num(det, "lat"), sLon = num(det, "lon");
        boolean hasPos = hasSensorFix || (sLat != null && sLon != null && !(sLat == 0 && sLon == 0));
        // This check runs after the flood lookup, so a detection with no position is dropped even
        // if it was reclassified.
        if (!hasPos) return null;        // neither a fix nor a reporter position — nothing to render

        JsonObject position = new JsonObject();
        position.addProperty("lat", hasSensorFix ? fLat : sLat);
        position.addProperty("lon", hasSensorFix ? fLon : sLon);
        out.add("position", position);

        // ── lossless raw passthrough ──────────────────────────────────────────────────────────────
        JsonObject raw = new JsonObject();
        raw.addProperty("origin", "OpenForge C2");
        if (reclassified) {
            raw.addProperty("reclassified_from", "JAMMER");
            raw.addProperty("correlated_cause", "ble_advertisement_flood");
        }
        if (hasSensorFix) {
            String method = str(gf, "method");
            raw.addProperty("position_is", "multi-sensor emitter fix");
            if (method != null) raw.addProperty("fix_method", method);
            copyIfPresent(gf, raw, "contributing_sensor_count");
            copyIfPresent(gf, raw, "contributing_sensor_ids");
            copyIfPresent(gf, raw, "rms_residual_m");

            // Surface the fix quality in the ring label: fix kind, sensor count and residual.
            Double nSens = num(gf, "contributing_sensor_count");
            Double rmsRes = num(gf, "rms_residual_m");
            // The current label is read back from out so the fix-quality text is appended after
            // any flood relabel.
            StringBuilder lab = new StringBuilder(out.get("label").getAsString());
            // Only the method "multilateration" reads as "fix". Any other method, or none, reads
            // as "coarse fix".
            lab.append("  ·  ").append("multilateration".equals(method) ? "fix" : "coarse fix");
            // For 3 sensors with a 12.4 m residual, this appends "  ·  fix (3 sensors, ±12 m)".
            // intValue truncates the count, so 3.9 becomes 3. The parenthesis is opened and closed
            // only when the count exists.
            if (nSens != null) lab.append(String.format(Locale.US, " (%d sensors", nSens.intValue()));
            if (rmsRes != null) lab.append(String.format(Locale.US, ", ±%.0f m", rmsRes));
            if (nSens != null) lab.append(")");
            out.addProperty("label", lab.toString());

            // Keep the observing-sensor coords on a fused ring, which is anchored on the emitter.
            if (sLat != null && sLon != null && !(sLat == 0 && sLon == 0)) {
                raw.addProperty("sensor_lat", sLat);
                raw.addProperty("sensor_lon", sLon);
            }
        } else {
            raw.addProperty("position_is", "observing sensor, not emitter");
        }
        if (platformId != null && !platformId.isEmpty()) raw.addProperty("platform_id", platformId);
        if (reportingSensor != null) raw.addProperty("sensor", reportingSensor);
        copyIfPresent(det, raw, "sensor_uid");
        copyIfPresent(det, raw, "gateway_id");
        copyIfPresent(det, raw, "classification");
        copyIfPresent(det, raw, "threat_level");
        copyIfPresent(det, raw, "confidence");
        copyIfPresent(det, raw, "hops");
        copyIfPresent(det, raw, "detail");
        out.add("raw", raw);

        return out;
    }

    /**
     * Map a {@code /api/sensor_nodes} element → a {@value #SCHEMA} "node" document so a fleet sensor
     * appears on our map.
     *
     * <p>Stamped with {@code source_module=friendly_force} and {@code alert_level=friendly} so they are
     * never mistaken for tracks. A missing sensor id, or a missing or (0,0) lat/lon → {@code null}.
     */
    public static JsonObject fleetNode(JsonObject node, String localSensorId) {
        // This uses the wall clock. Tests should use the overload that takes nowMs.
        return fleetNode(node, localSensorId, System.currentTimeMillis());
    }

    /**
     * Same as {@link #fleetNode(JsonObject, String)} but with the reference time injectable so the
     * liveness/skew classification around {@link #STALE_AFTER_S} / {@link #CLOCK_SKEW_TOLERANCE_S} is
     * deterministically testable.
     */
    public static JsonObject fleetNode(JsonObject node, String localSensorId, long nowMs) {
        if (node == null) return null;

        String sensorId   = str(node, "sensor_id");   // also the id source
        String status     = str(node, "status");      // ONLINE | OFFLINE
        Double lat = num(node, "lat");
        Double lon = num(node, "lon");

        if (sensorId == null || sensorId.isEmpty()) return null;
        // Both lat and lon are required, and (0,0) counts as no fix.
        if (lat == null || lon == null || (lat == 0 && lon == 0)) return null;  // no fix → no ring

        // Label = "Sensor <sensor_id>" + a presence suffix: only a STATUS=ONLINE node whose last_seen has
        // advanced within STALE_AFTER_S reads as live; otherwise the label is demoted.
        String label = "Sensor " + sensorId + livenessSuffix(num(node, "last_seen"), status, nowMs);

        JsonObject out = new JsonObject();
        out.addProperty("schema", SCHEMA);
        out.addProperty("type", "detection");
        out.addProperty("sensor_id", localSensorId);
        out.addProperty("sensor_type", "android");

        out.addProperty("source", "c2:" + sensorId);
        out.addProperty("remote", true);
        // The "node/c2/" prefix can never equal a detection id, because those always start with
        // "c2/". id and track_id are identical, so there is exactly one node per sensor id.
        out.addProperty("id", "node/c2/" + sensorId);
        out.addProperty("track_id", "node/c2/" + sensorId);
        out.addProperty("kind", "node");
        out.addProperty("source_module", "friendly_force");
        out.addProperty("alert_level", "friendly");
        out.addProperty("label", label);

        JsonObject position = new JsonObject();
        position.addProperty("lat", lat);
        position.addProperty("lon", lon);
        out.add("position", position);

        // Lossless raw: the node/device fields live here; the top level keeps only identity + position.
        JsonObject raw = new JsonObject();
        raw.addProperty("role", "friendly sensor node");
        raw.addProperty("origin", "OpenForge C2");
        copyIfPresent(node, raw, "sensor_uid");
        copyIfPresent(node, raw, "sensor_type");
        copyIfPresent(node, raw, "status");
        copyIfPresent(node, raw, "battery_pct");
        copyIfPresent(node, raw, "rssi_dbm");
        copyIfPresent(node, raw, "gateway_id");
        copyIfPresent(node, raw, "last_seen");
        out.add("raw", raw);

        return out;
    }

    /**
     * Presence suffix for a node label, classifying {@code last_seen} vs {@code now}:
     * <ul>
     *   <li>{@code last_seen} in the FUTURE by more than {@link #CLOCK_SKEW_TOLERANCE_S} → a CLOCK BAD
     *       tag. Checked BEFORE the ONLINE gate, so a bad clock overrides any status.</li>
     *   <li>ONLINE and {@code last_seen} more than {@link #STALE_AFTER_S} old → STALE {@code <age>}.</li>
     *   <li>else a non-ONLINE status → {@code (STATUS)} suffix; fresh/absent ONLINE → empty.</li>
     * </ul>
     * Future skew within tolerance counts as fresh. Pure (Double/String only) → JVM-testable.
     */
    static String livenessSuffix(Double lastSeenSec, String status, long nowMs) {
        boolean online = "ONLINE".equals(status);
        String statusSuffix = (status == null || status.isEmpty()) ? "" : " (" + status + ")";
        if (lastSeenSec != null) {
            // The age is in whole seconds, and longValue drops any fractional part of last_seen. A
            // negative age means last_seen is in the future.
            long age = nowMs / 1000 - lastSeenSec.longValue();
            // The test is strict. With now = 1000 s, last_seen 1301 gives an age of -301, which is
            // CLOCK BAD. last_seen 1300 gives -300 and falls through as fresh.
            if (age < -CLOCK_SKEW_TOLERANCE_S) {
                return " (CLOCK BAD - liveness unverifiable)";
            }
        }
        // The comparison is case-sensitive: "online" is not ONLINE and yields " (online)". A null
        // or empty status yields "".
        if (!online) return statusSuffix;
        if (lastSeenSec == null) return "";
        long age = nowMs / 1000 - lastSeenSec.longValue();
        // The test is strict. An age of 600 s stays unmarked, while 601 s gives " (STALE 10m)".
        if (age > STALE_AFTER_S) return " (STALE " + humanAge(age) + ")";
        return "";
    }

    /** Compact age for the STALE suffix: "45s" / "12m" / "3h" / "2d" (largest whole unit). */
    private static String humanAge(long s) {
        // Each unit switches at two of the next unit down. For example, 119 s gives "119s", 7199 s
        // gives "119m" and 7200 s gives "2h".
        if (s < 120) return s + "s";
        if (s < 2 * 3600) return (s / 60) + "m";
        if (s < 2 * 86400) return (s / 3600) + "h";
        return (s / 86400) + "d";
    }

    /** Map classification → device kind. */
    static String kindOf(String classification) {
        // Locale.US keeps upper-casing independent of the device locale, for example a Turkish
        // dotless i, so "jammer" matches JAMMER everywhere.
        switch (classification == null ? "" : classification.toUpperCase(Locale.US)) {
            case "JAMMER":          return "jammer";
            case "BLE_THREAT":      return "ble_vendor";
            case "WIFI_THREAT":
            case "NETWORK_THREAT":  return "net_threat";
            case "REMOTE_ID":
            case "DRONE_RF":
            case "RID_DETECTION":   return "remote_id";
            default:                return "rf_misc";
        }
    }

    /**
     * Map classification → alert level: JAMMER / remote-id / drone RF → threat; other *THREAT* classes →
     * caution; else by threat level (HIGH/CRITICAL → threat, MEDIUM → caution, otherwise info).
     */
    static String alertOf(String classification, String threatLevel) {
        switch (classification == null ? "" : classification.toUpperCase(Locale.US)) {
            case "JAMMER":
            case "REMOTE_ID":
            case "RID_DETECTION":
            case "DRONE_RF":        return "threat";
            case "BLE_THREAT":
            case "WIFI_THREAT":
            case "NETWORK_THREAT":  return "caution";
            default:
                // Only classes not listed above consult threat_level. RF_ANOMALY, for example, is
                // rated by threat_level alone.
                if (threatLevel == null) return "info";
                switch (threatLevel.toUpperCase(Locale.US)) {
                    case "CRITICAL":
                    case "HIGH":    return "threat";
                    case "MEDIUM":  return "caution";
                    default:        return "info";
                }
        }
    }

    /** "Type · sensor" — distinguishes several sensors reporting the same class. */
    static String label(String classification, String sensorId) {
        String t;
        switch (classification == null ? "" : classification.toUpperCase(Locale.US)) {
            case "JAMMER":           t = "Jammer"; break;
            case "REMOTE_ID":
            case "RID_DETECTION":    t = "Remote-ID Drone"; break;
            case "DRONE_RF":         t = "Drone RF"; break;
            case "NETWORK_THREAT":   t = "Network threat"; break;
            case "RF_ANOMALY":       t = "RF anomaly"; break;
            // An unrecognized classification is shown exactly as received, without being
            // upper-cased.
            default: t = classification == null || classification.isEmpty() ? "RF contact" : classification; break;
        }
        return sensorId == null || sensorId.isEmpty() ? t : t + "  ·  " + sensorId;
    }

    /**
     * Both an absent key and a JSON null read as null. Unlike num, no exception is caught here.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
    /**
     * Any value that cannot be read as a number is treated as absent rather than failing the
     * mapping.
     */
    private static Double num(JsonObject o, String k) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : null; }
        catch (Throwable t) { return null; }
    }
    private static void copyIfPresent(JsonObject src, JsonObject dst, String k) {
        if (src.has(k) && !src.get(k).isJsonNull()) dst.add(k, src.get(k));
    }
}

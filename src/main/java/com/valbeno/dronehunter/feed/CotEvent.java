package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds a Cursor-on-Target {@code <event>} document from one canonical detection.
 *
 * <p>The CoT UID is {@code CGDH.<track_id>} (or {@code CGDH.<id>} when there is no
 * track id).
 */
public final class CotEvent {

    /** Offset from the event time to its stale time. */
    static final long STALE_MS = 300_000;

    private CotEvent() { }

    /**
     * Builds one {@code <event>} document for a canonical detection, or {@code null}
     * if it has no usable position (a CoT point needs lat/lon). {@code fallbackTsMs}
     * stamps the track when {@code ts} is absent.
     *
     * @param det         canonical detection ({@code position} + {@code track_id}/{@code id})
     * @param fallbackTsMs epoch-ms used when the detection carries no {@code ts}
     * @return the CoT XML document, or null when there is no usable position
     */
    public static String fromDetection(JsonObject det, long fallbackTsMs) {
        // A null return means "nothing to send": no detection, no position, a 0/0 fix or no id to
        // build a UID from.
        if (det == null) {
            return null;
        }
        JsonObject pos = det.has("position") && det.get("position").isJsonObject()
                ? det.getAsJsonObject("position") : null;
        if (pos == null) {
            return null;
        }
        Double lat = num(pos, "lat");
        Double lon = num(pos, "lon");
        // Exactly 0,0 is treated as an unset fix, not a real position; a single zero coordinate is
        // still accepted.
        if (lat == null || lon == null || (lat == 0d && lon == 0d)) {
            return null;                                   // no usable fix
        }

        String kind = str(det, "kind");
        String alert = str(det, "alert_level");
        String uid = uidOf(det);
        if (uid == null) {
            return null;
        }

        String type = cotType(kind, alert);
        double hae = pos.has("alt_m") && !pos.get("alt_m").isJsonNull()
                ? pos.get("alt_m").getAsDouble() : 0d;
        // Horizontal accuracy: a positive residual when the raw record carries it, else a nominal.
        double ce = 9_999_999d;
        JsonObject raw = det.has("raw") && det.get("raw").isJsonObject()
                ? det.getAsJsonObject("raw") : null;
        if (raw != null) {
            Double rr = num(raw, "rms_residual_m");
            if (rr != null && rr > 0) ce = rr;
        }

        long tsMs = ts(det, fallbackTsMs);
        String time = iso(tsMs);
        String stale = iso(tsMs + STALE_MS);

        // The callsign falls back from label to kind to the UID, and uidOf is non-null by now, so
        // it is never empty.
        String label = firstNonEmpty(str(det, "label"), kind, uid);
        StringBuilder detail = new StringBuilder();
        detail.append("<contact callsign=\"").append(esc(label)).append("\"/>");
        // Team group colour by affiliation.
        detail.append(group(alert));
        // Remarks: summary, source and the raw position note, dot-separated.
        String summary = firstNonEmpty(str(det, "summary"), null);
        String source = str(det, "source");
        StringBuilder remarks = new StringBuilder();
        if (summary != null) {
            remarks.append(summary);
        }
        if (source != null) {
            if (remarks.length() > 0) {
                remarks.append(" · ");
            }
            remarks.append("via ").append(source);
        }
        if (raw != null && raw.has("position_is") && !raw.get("position_is").isJsonNull()) {
            if (remarks.length() > 0) {
                remarks.append(" · ");
            }
            remarks.append("position = ").append(raw.get("position_is").getAsString());
        }
        if (remarks.length() > 0) {
            detail.append("<remarks>").append(esc(remarks.toString())).append("</remarks>");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<event version=\"2.0\" uid=\"").append(esc(uid))
                .append("\" type=\"").append(esc(type))
                .append("\" how=\"m-g\" time=\"").append(time)
                .append("\" start=\"").append(time)
                .append("\" stale=\"").append(stale).append("\">")
                .append("<point lat=\"").append(lat)
                .append("\" lon=\"").append(lon)
                .append("\" hae=\"").append(hae)
                .append("\" ce=\"").append(fmt(ce))
                .append("\" le=\"9999999\"/>")
                .append("<detail>").append(detail).append("</detail>")
                .append("</event>");
        return sb.toString();
    }

    /** CoT type for a detection kind + alert-level affiliation. */
    static String cotType(String kind, String alert) {
        // node and friendly are always friendly. Every other kind takes its affiliation from the
        // alert level, so the type is "a-h-A-C-F" for an adsb threat.
        char aff = affiliation(alert);
        String k = kind == null ? "" : kind;
        switch (k) {
            case "node":          return "a-f-G-U-C";       // friendly ground unit
            case "friendly":      return "a-f-G-U-C";
            case "ais":           return "a-" + aff + "-S-C";
            case "stdc":          return "a-" + aff + "-S-C";
            case "adsb":          return "a-" + aff + "-A-C-F";
            case "mode_s":        return "a-" + aff + "-A-C-F";
            case "remote_id":     return "a-" + aff + "-A-M-F-Q";
            case "mavlink":       return "a-" + aff + "-A-M-F-Q";
            case "fpv_link":      return "a-" + aff + "-A-M-F-Q";
            case "jammer":        return "a-" + aff + "-G-E-X";
            case "wifi":          return "a-" + aff + "-G-E";
            case "ble_vendor":    return "a-" + aff + "-G-E";
            case "net_threat":    return "a-" + aff + "-G-E";
            default:              return "a-" + aff + "-G";
        }
    }

    /** Affiliation char from the alert level (anything else → unknown). */
    static char affiliation(String alert) {
        if ("friendly".equals(alert)) return 'f';
        if ("threat".equals(alert)) return 'h';
        return 'u';
    }

    private static String group(String alert) {
        if ("friendly".equals(alert)) {
            return "<__group name=\"Blue\" role=\"Team Member\"/>";
        }
        if ("threat".equals(alert)) {
            return "<__group name=\"Red\" role=\"Team Member\"/>";
        }
        return "<__group name=\"White\" role=\"Team Member\"/>";
    }

    /** The CoT UID from the detection's track id (or id). */
    static String uidOf(JsonObject det) {
        String tid = firstNonEmpty(str(det, "track_id"), str(det, "id"));
        return tid == null ? null : "CGDH." + tid;
    }

    private static long ts(JsonObject det, long fallback) {
        long ms = FeedJson.tsMillis(det);
        // A zero or negative timestamp counts as absent, and the caller's fallback is used.
        return ms > 0 ? ms : fallback;
    }

    /** ISO-8601 UTC with millis: {@code yyyy-MM-ddTHH:mm:ss.SSSZ}. */
    static String iso(long ms) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Example: 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String fmt(double v) {
        // Whole values are written without a fraction and others with one decimal. For example,
        // 12.0 gives "12" and 12.34 gives "12.3".
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.US, "%.1f", v);
    }

    /** XML attribute/text escape — the five predefined entities. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        // & must be replaced first; otherwise the & in the entities added after it would be
        // escaped again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty()) return a;
        if (b != null && !b.isEmpty()) return b;
        return null;
    }

    private static String firstNonEmpty(String a, String b, String c) {
        String r = firstNonEmpty(a, b);
        return r != null ? r : c;
    }

    private static String str(JsonObject o, String k) {
        if (!o.has(k) || o.get(k).isJsonNull()) {
            return null;
        }
        return o.get(k).getAsString();
    }

    /**
     * Any value that cannot be read as a number, such as a non-numeric string, gives null instead
     * of an exception.
     */
    private static Double num(JsonObject o, String k) {
        try {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                return o.get(k).getAsDouble();
            }
        } catch (Throwable ignore) { }
        return null;
    }
}

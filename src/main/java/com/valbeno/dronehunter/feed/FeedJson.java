/*
 * Turns detection records into single-line JSON strings in one shared wire shape, and reads
 * timestamps back from incoming frames. Every builder starts from base(), which stamps schema,
 * type, sensor_id and sensor_type. fromBus and fromLegacy then map two different detection models
 * onto the same field names, and status emits a smaller posture record. Optional fields are
 * written only when their value differs from a sentinel (zero, null, an RSSI at or below -990, or
 * a negative confidence), so absent data is left out rather than sent as zero. All builders share
 * one Gson instance and one UTC formatter, and iso() locks that formatter.
 */
package com.valbeno.dronehunter.feed;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.model.Detection;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serialises detection → the normalized wire JSON.
 * Two mappers: {@link #fromBus} for the lean {@link BusDetection} and
 * {@link #fromLegacy} for the rich app {@link Detection}. Pure, no Android
 * deps.
 */
final class FeedJson {

    /**
     * Written into every outgoing object by base(), so a consumer can tell which version of this
     * layout it received.
     */
    private static final String SCHEMA = "cgdh.detection.v1";
    private static final Gson GSON = new Gson();
    private static final SimpleDateFormat ISO;
    static {
        // The 'Z' is a literal here, not a zone pattern, so the output is only correct because the
        // next line pins the formatter to UTC.
        ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        ISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private FeedJson() {}

    /**
     * Parse a per-alert timestamp from a frame's {@code ts} field: either a
     * number (epoch seconds, or taken as-is outside the seconds range) or an
     * ISO-8601 UTC string.
     *
     * @return epoch ms, or -1 if absent/unparseable (caller keeps the fallback)
     */
    static long tsMillis(JsonObject src) {
        // A missing key and an explicit JSON null both give -1, the same result as an unparseable
        // value.
        if (src == null || !src.has("ts") || src.get("ts").isJsonNull()) return -1;
        try {
            JsonPrimitive tp = src.getAsJsonPrimitive("ts");
            if (tp.isNumber()) {
                double tv = tp.getAsDouble();
                // Values between 1e9 and 1e11 are epoch seconds; any other
                // positive value is taken as-is.
                if (tv > 1e9 && tv < 1e11) return (long) (tv * 1000d);
                // Zero and negative numbers give -1, so the caller keeps its fallback time.
                return tv > 0 ? (long) tv : -1;
            }
            // Any non-number primitive is read as text, so a boolean ts becomes "true", matches
            // neither pattern and ends in -1.
            String tss = tp.getAsString().trim();
            // ISO-8601 with milliseconds, or without; try the candidate
            // patterns and keep the first full match.
            String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
            for (String p : pats) {
                try {
                    // A fresh formatter is built for each attempt, so parsing never touches the
                    // shared ISO instance or its lock; X reads the zone from the text itself.
                    SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Non-lenient parsing rejects out-of-range fields instead of rolling them into
                    // the next unit.
                    f.setLenient(false);
                    ParsePosition pp = new ParsePosition(0);
                    Date d = f.parse(tss, pp);
                    // parse(String, ParsePosition) returns null on failure rather than throwing,
                    // and the index check rejects strings with trailing characters after a valid
                    // prefix.
                    if (d != null && pp.getIndex() == tss.length()) return d.getTime();
                } catch (Throwable ignored) { /* try next pattern */ }
            }
        } catch (Throwable ignored) { }
        return -1;
    }

    /** Format an epoch-millis as the wire's ISO-8601 UTC millisecond form. */
    private static String iso(long millis) {
        // SimpleDateFormat is not thread-safe; serialise.
        synchronized (ISO) { return ISO.format(new Date(millis)); }
    }

    // A self-test/demo emitter must never egress; everything else does.
    static boolean egresses(BusDetection d) {
        // A null detection also counts as not egressing.
        return d != null && !d.isSelfTest();
    }

    /** Parse-free self-test check for a generic bus-wire frame. */
    static boolean isSelfTestFrame(String line) {
        // This is a plain substring test, so it only matches the compact spelling with no
        // whitespace around the colon, which is the form Gson writes for fromBus output.
        return line != null && line.contains("\"self_test\":true");
    }

    /**
     * d must be non-null, and its type and severity are dereferenced without checks. A lat/lon of
     * 0,0 counts as no fix, and an RSSI at or below -990 or a negative confidence counts as
     * absent.
     */
    static String fromBus(BusDetection d, String sensorId) {
        JsonObject o = base("detection", sensorId);
        o.addProperty("id", d.getId());
        String ident = d.getIdentifier();
        // Both a null and an empty identifier fall back to the record id, so track_id is always
        // present.
        o.addProperty("track_id", ident != null && !ident.isEmpty() ? ident : d.getId());
        o.addProperty("ts", iso(d.getTimestampMs()));
        o.addProperty("kind", busKind(d.getType()));
        if (d.getSourceModule() != null) o.addProperty("source_module", d.getSourceModule());
        // With no label, the enum name is lower-cased and underscores become spaces, e.g.
        // ADSB_POSITION gives "adsb position".
        o.addProperty("label", d.getLabel() != null ? d.getLabel() : pretty(d.getType().name()));
        o.addProperty("alert_level", alert(d.getSeverity().value));
        if (d.isSelfTest()) o.addProperty("self_test", true);

        if (d.getRssiDbm() > -990) o.addProperty("rssi_dbm", (double) d.getRssiDbm());
        if (d.getConfidence() >= 0) o.addProperty("confidence", (double) d.getConfidence());

        double lat = d.getDisplayLat(), lon = d.getDisplayLon();
        // The position is written if either coordinate is nonzero.
        if (lat != 0 || lon != 0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", lat); p.addProperty("lon", lon);
            // Drone altitude is preferred, and general altitude is used when it is 0.
            double alt = d.getDroneAlt() != 0 ? d.getDroneAlt() : d.getAltMeters();
            if (alt != 0) p.addProperty("alt_m", alt);
            o.add("position", p);
        }
        if (d.getOperatorLat() != 0 || d.getOperatorLon() != 0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", d.getOperatorLat()); p.addProperty("lon", d.getOperatorLon());
            o.add("operator_position", p);
        }
        if (d.getHeading() != 0) o.addProperty("heading_deg", (double) d.getHeading());
        if (d.getSpeed() != 0) o.addProperty("speed_mps", (double) d.getSpeed());
        if (!Double.isNaN(d.getBearingOrNaN())) o.addProperty("bearing_deg", d.getBearingOrNaN());

        // raw repeats values in the units the decoders use, e.g. 1,090,000,000 Hz becomes freq_mhz
        // 1090.0 and 125,000 Hz becomes bw_khz 125.0.
        JsonObject raw = new JsonObject();
        if (d.getIdentifier() != null) raw.addProperty("id", d.getIdentifier());
        if (d.getModulation() != null) raw.addProperty("modulation", d.getModulation());
        if (d.getFrequencyHz() != 0) raw.addProperty("freq_mhz", d.getFrequencyHz() / 1_000_000.0);
        if (d.getBandwidthHz() != 0) raw.addProperty("bw_khz", d.getBandwidthHz() / 1000.0);
        if (d.getManufacturer() != null) raw.addProperty("manufacturer", d.getManufacturer());
        if (d.getSquawk() != null) raw.addProperty("squawk", d.getSquawk());
        if (d.getAircraftType() != null) raw.addProperty("ident", d.getAircraftType());
        if (d.getOperatorId() != null) raw.addProperty("operator", d.getOperatorId());
        // Rounds metres to whole feet, e.g. 100 m / 0.3048 = 328.08, written as 328; speed_kt
        // works the same way, e.g. 10 m/s becomes 19.
        if (d.getAltMeters() != 0) raw.addProperty("alt_ft", Math.round(d.getAltMeters() / 0.3048));
        if (d.getSpeed() != 0) raw.addProperty("speed_kt", Math.round(d.getSpeed() / 0.514444));
        if (d.getHeading() != 0) raw.addProperty("track_deg", Math.round(d.getHeading()));
        if (d.getNotes() != null) raw.addProperty("text", d.getNotes());
        if (d.getSummary() != null) raw.addProperty("summary", d.getSummary());
        // raw is dropped entirely when no field was set, rather than sent as an empty object.
        if (raw.size() > 0) o.add("raw", raw);

        return GSON.toJson(o);
    }

    /**
     * Uses the same wire layout as fromBus but with the legacy getters. RSSI uses the same -990
     * sentinel, and a bearing of exactly 0 is treated as absent.
     */
    static String fromLegacy(Detection d, String sensorId) {
        JsonObject o = base("detection", sensorId);
        o.addProperty("id", d.getId());
        // SDR_REMOTE_ID is outside this set, so it still gets kind remote_id from legacyKind, but
        // the generic label, track and text rules apply to it.
        boolean isRid = d.getType() == Detection.Type.BLE_REMOTE_ID
                || d.getType() == Detection.Type.WIFI_REMOTE_ID;
        // Stable per-target id for this source.
        String track = isRid && d.getMacAddress() != null ? d.getMacAddress()
                : d.getSerialNumber() != null ? d.getSerialNumber()
                : d.getMacAddress() != null ? d.getMacAddress() : d.getId();
        // Precedence: MAC for Remote ID types, then serial number, then MAC, then the record id.
        o.addProperty("track_id", track);
        o.addProperty("ts", iso(d.getTimestamp()));
        o.addProperty("kind", legacyKind(d.getType()));
        // The legacy enum name is lower-cased as the module, e.g. BLE_DRONE becomes "ble_drone".
        o.addProperty("source_module", d.getType().name().toLowerCase(Locale.US));

        String label = d.getDeviceName() != null && !d.getDeviceName().isEmpty()
                ? d.getDeviceName()
                : d.getManufacturer() != null ? d.getManufacturer() : d.getTypeLabel();
        // Remote ID labels replace the generic label. With no manufacturer and serial S this gives
        // "Drone · S"; a non-null integrity verdict prefixes the spoof warning.
        if (isRid) {
            String m = d.getManufacturer() != null && !d.getManufacturer().isEmpty()
                    ? d.getManufacturer() : "Drone";
            String warn = d.getIntegrity() != null ? "\u26a0 SPOOF \u00b7 " : "";
            label = warn + m + (d.getSerialNumber() != null
                    ? " \u00b7 " + d.getSerialNumber() : " \u00b7 Remote ID");
        }
        o.addProperty("label", label);
        o.addProperty("alert_level", alert(d.getThreatLevel().value));
        if (d.getRssi() > -990) o.addProperty("rssi_dbm", d.getRssi());

        // Each coordinate falls back on its own, so a record with only a drone latitude mixes it
        // with the sensor's longitude.
        double lat = d.getDroneLat() != 0 ? d.getDroneLat() : d.getLatitude();
        double lon = d.getDroneLon() != 0 ? d.getDroneLon() : d.getLongitude();
        if (lat != 0 || lon != 0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", lat); p.addProperty("lon", lon);
            if (d.getDroneAlt() != 0) p.addProperty("alt_m", d.getDroneAlt());
            o.add("position", p);
        }
        if (d.getOperatorLat() != 0 || d.getOperatorLon() != 0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", d.getOperatorLat()); p.addProperty("lon", d.getOperatorLon());
            o.add("operator_position", p);
        }
        if (d.getDroneHeading() != 0) o.addProperty("heading_deg", (double) d.getDroneHeading());
        if (d.getDroneSpeed() != 0) o.addProperty("speed_mps", (double) d.getDroneSpeed());
        if (d.getBearing() != 0) o.addProperty("bearing_deg", (double) d.getBearing());

        JsonObject raw = new JsonObject();
        if (d.getSerialNumber() != null) raw.addProperty("serial", d.getSerialNumber());
        if (d.getRidInfo() != null) raw.addProperty("remote_id", d.getRidInfo());
        if (d.getManufacturer() != null) raw.addProperty("manufacturer", d.getManufacturer());
        if (d.getMacAddress() != null) raw.addProperty("mac", d.getMacAddress());
        // When an integrity verdict exists it wins over the Remote ID info as text, and notes then
        // go to a separate key instead of being lost.
        if (isRid && (d.getIntegrity() != null || d.getRidInfo() != null)) {
            // SPOOF FLAG: this claims to be a drone's Remote ID broadcast.
            // Surface the integrity verdict so it never reads as a trusted ID.
            String text = d.getIntegrity() != null
                    ? "SPOOF SUSPECTED: " + d.getIntegrity() : d.getRidInfo();
            raw.addProperty("text", text);
            if (d.getNotes() != null) raw.addProperty("notes", d.getNotes());
        } else if (d.getNotes() != null) {
            raw.addProperty("text", d.getNotes());
        }
        if (raw.size() > 0) o.add("raw", raw);

        return GSON.toJson(o);
    }

    /** Lightweight posture line ({@code type:"status"}) — no kind/label/track. */
    static String status(String sensorId, double lat, double lon, long uptimeSeconds) {
        // The caller's uptime and coordinates go straight in, and position follows the same 0,0
        // no-fix rule as detections.
        JsonObject o = base("status", sensorId);
        // ISO ts = wall-clock at send; this builder has no per-line scan
        // timestamp.
        o.addProperty("ts", iso(System.currentTimeMillis()));
        o.addProperty("uptime_s", uptimeSeconds);
        if (lat != 0 || lon != 0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", lat); p.addProperty("lon", lon);
            o.add("position", p);
        }
        return GSON.toJson(o);
    }

    /**
     * Every outgoing object gets these four keys first; sensor_id is written as given.
     */
    private static JsonObject base(String type, String sensorId) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("type", type);
        o.addProperty("sensor_id", sensorId);
        o.addProperty("sensor_type", "android");
        return o;
    }

    /**
     * Several bus types share a kind, such as all ADS-B variants and UAT, or both pager types. Any
     * type not listed falls to rf_misc, and a null type throws at the switch.
     */
    private static String busKind(BusDetection.Type t) {
        switch (t) {
            case ADSB_POSITION: case ADSB_CALLSIGN: case ADSB_VELOCITY:
            case ADSB_SURVEILLANCE: case ADSB_TCAS_RA: return "adsb";
            case UAT_ADSB: return "adsb";
            case VDL2_FRAME: return "vdl2";
            case ELT_BURST: return "elt";
            case MODE_S_MIL: return "mode_s";
            case BLE_REMOTE_ID: case WIFI_REMOTE_ID: return "remote_id";
            case BLE_VENDOR: return "ble_vendor";
            case MAVLINK_FRAME: return "mavlink";
            case CROSSFIRE_FHSS: return "fpv_link";
            case ACOUSTIC_DRONE: return "acoustic";
            case AIRBAND_VOICE: return "vhf";
            case NFM_VOICE: return "voice";
            case ACARS_MESSAGE: return "acars";
            case RTL433_SIGNAL: return "ism";
            case POCSAG_PAGER: case FLEX_PAGE: return "pager";
            case APRS_POSITION: return "aprs";
            case RDS_STATION: return "rds";
            case DSC_CALL: return "dsc";
            case RADIOSONDE: return "sonde";
            case WMBUS_METER: return "wmbus";
            case NETWORK_THREAT: return "net_threat";
            case STDC_EGC: case STDC_DISTRESS: return "stdc";
            case AIS_POSITION: return "ais";
            case IRIDIUM_RING_ALERT: case IRIDIUM_BROADCAST: return "iridium_sat";
            case IRIDIUM_PAGE: return "iridium_page";
            case IRIDIUM_SBD: return "iridium_sbd";
            case IRIDIUM_VOICE_DATA: return "iridium_channel";
            case FUSION_UNKNOWN_EMITTER: return "unknown";
            default: return "rf_misc";
        }
    }

    /**
     * Only five legacy kinds are distinguished, and everything else becomes rf_misc.
     */
    private static String legacyKind(Detection.Type t) {
        switch (t) {
            case WIFI_REMOTE_ID: case BLE_REMOTE_ID: case SDR_REMOTE_ID: return "remote_id";
            case BLE_DRONE: return "ble_vendor";
            case WIFI_DRONE: return "wifi";
            case ADS_B: return "adsb";
            case DJI_DRONEID: return "rf_signal";
            default: return "rf_misc";
        }
    }

    /**
     * s must be non-null.
     */
    private static String pretty(String s) {
        return s.toLowerCase(Locale.US).replace('_', ' ');
    }

    /**
     * Example: severity 5 gives threat, 2 gives caution, and 1, 0 or any negative value gives
     * info.
     */
    private static String alert(int level) {
        if (level >= 3) return "threat";
        if (level == 2) return "caution";
        return "info";
    }
}

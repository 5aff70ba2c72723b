/*
 * Converts one parsed sensor /status snapshot into a list of detection messages, one per notable
 * category, plus a separate friendly node message that carries the sensor's own position.
 * detections reads counters and flags through lenient getters that turn missing, null or
 * unconvertible values into 0, 0.0 or false. It tests each category's condition in a fixed order
 * and hands each one that qualifies to add, which puts id, kind, alert level, label and summary on
 * the common envelope built by base. node builds on the same envelope with node/lan ids and copies
 * a fixed set of identity and health keys into its raw sub-object.
 */
package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns CGDH sensor /status telemetry into CGDH detection / node JSON messages.
 *
 * Only the sensor's aggregated counters/flags are read here; no payloads, SSIDs or MACs.
 */
public final class SensorStatusMapper {

    private SensorStatusMapper() {}

    /**
     * Inclusive threshold: a ble_spam_60s of 50 with no sensor alert still emits a blespam
     * detection at info level, while 49 emits none.
     */
    private static final int BLE_SPAM_FLOOR = 50;     // ble_spam_60s at/above this -> notable
    /**
     * Inclusive as well: 5 spoofed beacons in 60 s emits beaconspam at info level, and the
     * sensor's rogue_beacon_alert flag emits it at caution whatever the count.
     */
    private static final int BEACON_SPAM_FLOOR = 5;   // rogue_beacon_spam_60s notable floor

    /**
     * Emit zero or more CGDH detection messages from one /status snapshot. Returns an empty
     * list when the sensor has no name or reports nothing notable.
     */
    public static List<JsonObject> detections(JsonObject raw, String sensorId, String remoteAddr) {
        List<JsonObject> out = new ArrayList<>();
        // A null snapshot or a missing or empty sensor_name returns an empty list before
        // SensorContext is touched, because that call takes the name.
        if (raw == null) return out;
        String name   = str(raw, "sensor_name");
        if (name == null || name.isEmpty()) return out;
        // The timestamp is taken once per snapshot and used only for the SensorContext update.
        long now = System.currentTimeMillis();

        // Record the sensor's current BLE spam count in the shared sensor context.
        SensorContext.updateBleSpam(name, getInt(raw, "ble_spam_60s"), now);

        // ── Remote-ID / drones observed ──────────────────────────────────────
        int dji = getInt(raw, "dji_drones");
        // Each category is added at most once per snapshot, and its id and track_id are
        // sensor/<name>/<cat>, so repeated snapshots give the same id for the same category.
        if (dji > 0) {
            add(out, raw, sensorId, remoteAddr, name, "dji", "remote_id", "threat",
                    "DJI DroneID: " + dji + " aircraft",
                    String.format(Locale.US,
                            "%d DJI aircraft broadcasting DroneID (%d with position, %d with pilot location).",
                            dji, getInt(raw, "dji_with_pos"), getInt(raw, "dji_with_pilot")));
        }
        // Only nan_rid_drones decides whether this is emitted; a missing nan_rid_with_loc prints
        // as 0 in the summary.
        int nan = getInt(raw, "nan_rid_drones");
        if (nan > 0) {
            add(out, raw, sensorId, remoteAddr, name, "nanrid", "remote_id", "threat",
                    "Wi-Fi NAN Remote ID: " + nan + " aircraft",
                    String.format(Locale.US,
                            "%d aircraft broadcasting ASTM F3411 Remote ID over Wi-Fi NAN (%d with location).",
                            nan, getInt(raw, "nan_rid_with_loc")));
        }
        int odid = getInt(raw, "wifi_odid_rid_hits");
        if (odid > 0) {
            add(out, raw, sensorId, remoteAddr, name, "odid", "remote_id", "threat",
                    "Open Drone ID: " + odid + " frames",
                    String.format(Locale.US, "%d decoded Open Drone ID frames out of %d Wi-Fi frames examined.",
                            odid, getInt(raw, "wifi_odid_frames_seen")));
        }

        // ── FPV video ────────────────────────────────────────────────────────
        int fpv = getInt(raw, "fe5g8_detections");
        // fe5g8_last_freq is divided by 1e6 for MHz, so 5800000000 prints as 5800.000 MHz, and a
        // missing value prints as 0.000.
        if (fpv > 0) {
            add(out, raw, sensorId, remoteAddr, name, "fpv58", "fpv_link", "threat",
                    "5.8 GHz FPV: " + fpv + " detections",
                    String.format(Locale.US,
                            "%d analogue FPV video detections, %d channels occupied, last %.3f MHz at %d dBm.",
                            fpv, getInt(raw, "fe5g8_occupied_channels"),
                            getDouble(raw, "fe5g8_last_freq") / 1e6, getInt(raw, "fe5g8_last_rssi")));
        }

        // ── Wi-Fi attack / misuse ────────────────────────────────────────────
        boolean deauthAlert = getBoolean(raw, "sec_deauth_alert");
        int deauth60 = getInt(raw, "sec_deauth_60s");
        int disassoc = getInt(raw, "sec_disassoc_60s");
        // Any one of the three triggers it; the sensor's alert flag alone gives "0 deauth and 0
        // disassoc frames in the last 60 s — sensor raised its own alert."
        if (deauthAlert || deauth60 > 0 || disassoc > 0) {
            add(out, raw, sensorId, remoteAddr, name, "deauth", "net_threat", "threat",
                    "Deauth activity",
                    String.format(Locale.US, "%d deauth and %d disassoc frames in the last 60 s%s.",
                            deauth60, disassoc, deauthAlert ? " — sensor raised its own alert" : ""));
        }
        // Both evil-twin counters are summed, so sec_evil_twin 1 and rogue_evil_twin 2 report 3.
        int evilTwins = getInt(raw, "sec_evil_twin") + getInt(raw, "rogue_evil_twin");
        int karma = getInt(raw, "rogue_karma");
        if (evilTwins > 0 || karma > 0) {
            add(out, raw, sensorId, remoteAddr, name, "eviltwin", "net_threat", "threat",
                    "Evil twin / KARMA AP",
                    String.format(Locale.US,
                            "%d evil-twin AP(s) and %d KARMA responder(s) — an AP is impersonating a known network or answering any probe.",
                            evilTwins, karma));
        }
        // appendTool skips zero or negative counts, so Pineapple 1 and Flipper 2 build "Wi-Fi
        // Pineapple x1, Flipper Zero x2", and all zeros leave it empty with no detection.
        StringBuilder tools = new StringBuilder();
        appendTool(tools, "Wi-Fi Pineapple", getInt(raw, "rogue_pineapple"));
        appendTool(tools, "Pwnagotchi",      getInt(raw, "rogue_pwnagotchi"));
        appendTool(tools, "ESP32 Marauder",  getInt(raw, "rogue_marauder"));
        appendTool(tools, "Flipper Zero",    getInt(raw, "ble_flipper"));
        if (tools.length() > 0) {
            add(out, raw, sensorId, remoteAddr, name, "attacktool", "net_threat", "threat",
                    "Attack tool present",
                    "Recognised attack hardware in range: " + tools + ".");
        }
        // PMKIDs and 4-way handshakes observed by the sensor count as capture activity.
        int pmkids = getInt(raw, "pmkids");
        int handshakes = getInt(raw, "handshakes");
        if (pmkids > 0 || handshakes > 0) {
            add(out, raw, sensorId, remoteAddr, name, "credcapture", "wifi", "caution",
                    "WPA material observed",
                    String.format(Locale.US,
                            "%d PMKID(s) and %d 4-way handshake(s) observed — enough material for offline cracking of those networks.",
                            pmkids, handshakes));
        }
        int openN = getInt(raw, "sec_open_nets");
        int wepN  = getInt(raw, "sec_wep_nets");
        int tkipN = getInt(raw, "sec_tkip_nets");
        int wpa3Dwn = getInt(raw, "wpa3_downgrade");
        int wpa3Tr  = getInt(raw, "wpa3_transition");
        // wpa3_transition never triggers this on its own and only appears in the text; the level
        // is caution for any WEP network or downgrade, so 3 open networks alone give info.
        if (openN > 0 || wepN > 0 || tkipN > 0 || wpa3Dwn > 0) {
            add(out, raw, sensorId, remoteAddr, name, "weakcrypto", "wifi",
                    (wepN > 0 || wpa3Dwn > 0) ? "caution" : "info",
                    "Weak Wi-Fi crypto in range",
                    String.format(Locale.US,
                            "%d open, %d WEP, %d TKIP network(s); %d active WPA3 downgrade(s) and %d WPA3-transition AP(s) that a client can be forced back to WPA2 on.",
                            openN, wepN, tkipN, wpa3Dwn, wpa3Tr));
        }

        // ── BLE: trackers following / flood ──────────────────────────────────
        if (getBoolean(raw, "ble_findmy_follower")) {
            add(out, raw, sensorId, remoteAddr, name, "findmy", "ble_vendor", "caution",
                    "Find My tracker following",
                    String.format(Locale.US,
                            "A Find My device has stayed with this sensor across scans (%d Find My, %d Tile, %d SmartTag beacons seen). Consistent with an unwanted tracker rather than a passing device.",
                            getInt(raw, "ble_findmy"), getInt(raw, "ble_tile"), getInt(raw, "ble_smarttag")));
        }
        // This reads the same value that was passed to SensorContext at the start of the method.
        int bleSpam = getInt(raw, "ble_spam_60s");
        if (getBoolean(raw, "ble_spam_alert") || bleSpam >= BLE_SPAM_FLOOR) {
            add(out, raw, sensorId, remoteAddr, name, "blespam", "ble_vendor",
                    getBoolean(raw, "ble_spam_alert") ? "caution" : "info",
                    "BLE advertisement flood",
                    String.format(Locale.US,
                            "%d BLE adverts in the last 60 s — consistent with a spam/DoS tool, or simply a very busy environment.",
                            bleSpam));
        }
        int beaconSpam = getInt(raw, "rogue_beacon_spam_60s");
        if (getBoolean(raw, "rogue_beacon_alert") || beaconSpam >= BEACON_SPAM_FLOOR) {
            add(out, raw, sensorId, remoteAddr, name, "beaconspam", "net_threat",
                    getBoolean(raw, "rogue_beacon_alert") ? "caution" : "info",
                    "Beacon flood", beaconSpam + " spoofed beacon frames in the last 60 s.");
        }

        // ── LoRaWAN / Sub-GHz attack indicators (aggregated, NOT raw frames) ──
        int loraFlood  = getInt(raw, "subghz_decode_join_flood_alerts");
        int devReplays = getInt(raw, "subghz_decode_devnonce_replays");
        int fcntReplay = getInt(raw, "subghz_decode_fcnt_replays");
        // join_flood_active does not trigger the detection; it only appends the ACTIVE note when
        // one of the counters is non-zero.
        if (loraFlood > 0 || devReplays > 0 || fcntReplay > 0) {
            add(out, raw, sensorId, remoteAddr, name, "lorawan", "ism", "threat",
                    "LoRaWAN attack activity",
                    String.format(Locale.US,
                            "%d join-flood alert(s), %d DevNonce replay(s), %d frame-counter replay(s)%s.",
                            loraFlood, devReplays, fcntReplay,
                            getBoolean(raw, "subghz_decode_join_flood_active") ? " — flood ACTIVE now" : ""));
        }

        // ── Node health (only when something is wrong) ────────────────────────
        List<String> health = new ArrayList<>();
        // Only a present key counts, so a snapshot without gps_has_fix never complains, while a
        // present value that is not true, JSON null included, reports "no GPS fix".
        if (raw.has("gps_has_fix") && !getBoolean(raw, "gps_has_fix")) health.add("no GPS fix");
        if (getInt(raw, "c2_consecutive_failures") > 0) health.add(getInt(raw, "c2_consecutive_failures") + " consecutive C2 failures");
        if (getInt(raw, "c2_queue_dropped") > 0) health.add(getInt(raw, "c2_queue_dropped") + " C2 reports dropped");
        if (getInt(raw, "net_forced_reboots") > 0) health.add(getInt(raw, "net_forced_reboots") + " network reboots");
        // Problems are joined in check order, e.g. "Reporting: no GPS fix; 2 C2 reports dropped."
        if (!health.isEmpty()) {
            add(out, raw, sensorId, remoteAddr, name, "health", "node", "caution",
                    "Sensor degraded", "Reporting: " + String.join("; ", health) + ".");
        }

        // The list order follows the order of the checks above, and the list is empty when nothing
        // qualified.
        return out;
    }

    /** Build the friendly node CGDH message the sensor reports about itself (its own fix). */
    public static JsonObject node(JsonObject raw, String sensorId, String remoteAddr) {
        // Unlike detections, this returns null rather than an empty value, so callers must check
        // for null.
        if (raw == null) return null;
        String name = str(raw, "sensor_name");
        if (name == null || name.isEmpty()) return null;
        double lat = getDouble(raw, "lat"), lon = getDouble(raw, "lon");
        // Only (0, 0) counts as no position; a latitude of 0 with a non-zero longitude is still
        // accepted.
        if (lat == 0.0 && lon == 0.0) return null;

        JsonObject o = base(sensorId, remoteAddr, name);
        // The node/lan/ prefix keeps the node message's id apart from the sensor/ ids used by
        // detections.
        o.addProperty("id", "node/lan/" + name);
        o.addProperty("track_id", "node/lan/" + name);
        o.addProperty("kind", "node");
        o.addProperty("source_module", "friendly_force");
        o.addProperty("alert_level", "friendly");
        o.addProperty("label", "Sensor " + name);
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat); p.addProperty("lon", lon);
        o.add("position", p);
        // The raw object from base already holds origin, sensor and any address, and the role and
        // copied keys are added to it.
        JsonObject rawObj = o.getAsJsonObject("raw");
        rawObj.addProperty("role", "friendly sensor node");
        // Only keys present and not JSON null are copied, and each keeps its JSON value as the
        // sensor sent it.
        copy(raw, rawObj, "board", "fw", "build", "uptime_s", "wifi_rssi", "wifi_ip",
                "gps_has_fix", "gps_satellites", "c2_secs_since_success",
                "mesh_meshtastic", "mesh_meshcore", "mesh_rnode");
        return o;
    }

    // ── internals ────────────────────────────────────────────────────────────

    private static void appendTool(StringBuilder sb, String label, int n) {
        if (n <= 0) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(label).append(" x").append(n);
    }

    /**
     * Builds one detection on the base envelope and appends it to out; cat becomes both the id
     * suffix and raw.category.
     */
    private static void add(List<JsonObject> out, JsonObject raw, String sensorId, String remoteAddr,
                            String name, String cat, String kind, String level, String label, String summary) {
        JsonObject o = base(sensorId, remoteAddr, name);
        o.addProperty("id", "sensor/" + name + "/" + cat);
        o.addProperty("track_id", "sensor/" + name + "/" + cat);
        o.addProperty("kind", kind);
        o.addProperty("source_module", "sensor_status");
        o.addProperty("alert_level", level);
        // The label carries the sensor name after a spaced dot separator, e.g. "Beacon flood  ·
        // <name>".
        o.addProperty("label", label + "  ·  " + name);
        o.addProperty("summary", summary);
        double lat = getDouble(raw, "lat"), lon = getDouble(raw, "lon");
        // Position is attached unless both coordinates are 0.0, so a sensor that reports no
        // coordinates produces detections with no position field.
        if (lat != 0.0 || lon != 0.0) {
            JsonObject p = new JsonObject();
            p.addProperty("lat", lat); p.addProperty("lon", lon);
            o.add("position", p);
        }
        JsonObject rawObj = o.getAsJsonObject("raw");
        rawObj.addProperty("category", cat);
        // Every one of these is a sensor-observed event, not an emitter at this position.
        rawObj.addProperty("position_is", "observing sensor, not emitter");
        out.add(o);
    }

    /**
     * Common envelope for both message types; callers add id, kind and level afterwards and fetch
     * the returned raw sub-object to extend it.
     */
    private static JsonObject base(String sensorId, String remoteAddr, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", "cgdh.detection.v1");
        o.addProperty("type", "detection");
        o.addProperty("sensor_id", sensorId);
        o.addProperty("sensor_type", "android");
        o.addProperty("source", "lan:" + name);
        o.addProperty("remote", true);
        o.addProperty("via", "sensor_status");
        JsonObject rawObj = new JsonObject();
        rawObj.addProperty("origin", "sensor /status");
        rawObj.addProperty("sensor", name);
        // A null remote address leaves the address key out of raw rather than writing JSON null.
        if (remoteAddr != null) rawObj.addProperty("address", remoteAddr);
        o.add("raw", rawObj);
        return o;
    }

    private static void copy(JsonObject src, JsonObject dst, String... keys) {
        // Missing keys and JSON null values are skipped, so dst never gains a null entry.
        for (String k : keys) if (src.has(k) && !src.get(k).isJsonNull()) dst.add(k, src.get(k));
    }
    /**
     * Returns null for a missing key or a JSON null; a numeric primitive comes back as its text.
     */
    private static String str(JsonObject o, String k) {
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : null;
    }
    private static int getInt(JsonObject o, String k) {
        // A missing, null or unconvertible value reads as 0, so a counter the sensor does not send
        // simply leaves its category silent.
        try { return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsInt() : 0; } catch (Throwable t) { return 0; }
    }
    private static double getDouble(JsonObject o, String k) {
        try { return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsDouble() : 0.0; } catch (Throwable t) { return 0.0; }
    }
    private static boolean getBoolean(JsonObject o, String k) {
        // A missing, null or unconvertible value reads as false; Gson also accepts the string
        // "true" as true.
        try { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); } catch (Throwable t) { return false; }
    }
}

/*
 * Flattens a sensor /status record into titled groups of label and value rows for display, and
 * builds a one-line list of tripped threat indicators. groups walks a fixed table of key and label
 * pairs per group, and add keeps only keys present as JSON primitives. A row is flagged as an
 * alert only when its group is threat-bearing, its key passes isThreatKey and its value passes
 * isNonZero. Groups left with no rows are dropped, so the number of groups depends on what the
 * sensor reported. activeSummary applies the same non-zero test to its own table of flags.
 */
package com.valbeno.dronehunter.feed;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CGDH sensor /status keys, grouped and labelled, for the full telemetry view. Threat keys
 * with a non-zero value are flagged as alerts.
 */
public final class SensorTelemetry {

    private SensorTelemetry() {}

    /** A /status key is "threat-bearing" if a non-zero value means the sensor SAW something
     *  or FIRED — counters of adversary activity or misuse. */
    private static boolean isThreatKey(String k) {
        // Matching is by prefix or substring, so any key containing "alert" qualifies,
        // wpa3_sae_aps matches through "wpa3_", and keys such as subghz_decode_rx or
        // fe5g8_detections match nothing and never alert.
        return k.startsWith("rogue_") || k.startsWith("sec_") || k.startsWith("ble_")
                || k.startsWith("wpa3_") || k.equals("pmkids") || k.equals("handshakes")
                || k.startsWith("dji_") || k.startsWith("nan_rid") || k.contains("alert")
                || k.contains("replay") || k.contains("flood") || k.startsWith("inject_")
                || k.startsWith("rid_inject") || k.contains("downgrade") || k.contains("evil_twin")
                || k.contains("follow");
    }

    /**
     * One display row; value is the JSON primitive rendered as text, e.g. "true" or "42".
     */
    public static final class Item {
        public final String label, value;
        public final boolean alert;     // threat-bearing AND non-zero
        Item(String label, String value, boolean alert) {
            this.label = label; this.value = value; this.alert = alert;
        }
    }

    /**
     * Rows appear in the order of the pairs given to add.
     */
    public static final class Group {
        public final String title;
        public final List<Item> items = new ArrayList<>();
        Group(String title) { this.title = title; }
    }

    /**
     * Build the full grouped telemetry for a sensor /status record. Only keys the sensor
     * actually reported are emitted.
     *
     * @param nonZeroOnly true = hide zero/empty values in threat groups; Identity and C2
     *                    groups are always shown in full.
     */
    public static List<Group> groups(JsonObject s, boolean nonZeroOnly) {
        List<Group> out = new ArrayList<>();
        // A null record yields an empty list rather than null.
        if (s == null) return out;

        add(out, s, "Identity", nonZeroOnly, new String[][]{
            {"sensor_name","Name"},{"board","Board"},{"fw","Firmware"},{"build","Build"},
            {"uptime_s","Uptime (s)"},{"wifi_rssi","WiFi RSSI"},{"wifi_ip","IP"},
            {"gps_locked","GPS lock"},{"lat","Lat"},{"lon","Lon"}});
        add(out, s, "Rogue APs / adversary hardware", nonZeroOnly, new String[][]{
            {"rogue_evil_twin","Evil-twin"},{"rogue_karma","KARMA"},{"rogue_beacon_spam_60s","Beacon spam/60s"},
            {"rogue_pineapple","WiFi Pineapple"},{"rogue_pwnagotchi","Pwnagotchi"},{"rogue_marauder","Marauder"},
            {"rogue_beacon_alert","Beacon alert"},{"sec_evil_twin","Evil-twin (sec)"}});
        add(out, s, "Deauth / jamming / weak nets", nonZeroOnly, new String[][]{
            {"sec_deauth_60s","Deauth/60s"},{"sec_disassoc_60s","Disassoc/60s"},{"sec_deauth_alert","Deauth alert"},
            {"sec_open_nets","Open nets"},{"sec_wep_nets","WEP nets"},{"sec_tkip_nets","TKIP nets"}});
        add(out, s, "Credential capture", nonZeroOnly, new String[][]{
            {"pmkids","PMKIDs"},{"handshakes","Handshakes"}});
        add(out, s, "WPA3 / SAE", nonZeroOnly, new String[][]{
            {"wpa3_sae_aps","SAE APs"},{"wpa3_transition","Transition-mode"},{"wpa3_pmf_req","PMF-required"},
            {"wpa3_downgrade","Downgrade seen"}});
        add(out, s, "BLE threats", nonZeroOnly, new String[][]{
            {"ble_flipper","Flipper"},{"ble_findmy","Find My"},{"ble_findmy_follower","Find-My follower"},
            {"ble_follow_candidate","Follow candidate"},{"ble_tile","Tile"},{"ble_smarttag","SmartTag"},
            {"ble_spam_alert","BLE-spam alert"},{"ble_spam_60s","BLE spam/60s"},{"ble_swift_pair_60s","Swift-Pair/60s"},
            {"ble_samsung_60s","Samsung/60s"}});
        add(out, s, "Drone / Remote-ID research", nonZeroOnly, new String[][]{
            {"dji_drones","DJI drones"},{"dji_with_pos","DJI w/ position"},{"dji_with_pilot","DJI w/ pilot"},
            {"nan_rid_drones","NAN-RID drones"},{"nan_rid_with_loc","NAN-RID w/ loc"},
            {"wifi_odid_rid_hits","ODID RID hits"}});
        add(out, s, "Sub-GHz / LoRaWAN", nonZeroOnly, new String[][]{
            {"subghz_decode_rx","RX frames"},{"subghz_decode_lorawan_joinreq","LoRaWAN join-req"},
            {"subghz_decode_join_flood_alerts","Join-flood alerts"},{"subghz_decode_devnonce_replays","DevNonce replays"},
            {"subghz_decode_fcnt_replays","FCnt replays"}});
        add(out, s, "5.8 GHz FPV", nonZeroOnly, new String[][]{
            {"fe5g8_present","Front-end present"},{"fe5g8_detections","FPV detections"},
            {"fe5g8_occupied_channels","Occupied ch"},{"fe5g8_last_freq","Last freq"}});
        add(out, s, "Injection counters", nonZeroOnly, new String[][]{
            {"inject_sent_total","Deauth-inject sent"},{"inject_attempts","Inject attempts"},
            {"rid_inject_sent_total","RID-inject sent"}});
        // This group passes false for nonZeroOnly, and its title starts with "C2", so every
        // present key is shown and none can alert.
        add(out, s, "C2 / health", false, new String[][]{
            {"c2_configured","C2 configured"},{"c2_secs_since_success","C2 last-ok (s)"},
            {"mesh_meshtastic","Meshtastic"},{"mesh_meshcore","MeshCore"},{"mesh_rnode","RNode"},
            {"auth_configured","HTTP auth set"}});
        return out;
    }

    private static void add(List<Group> out, JsonObject s, String title, boolean nonZeroOnly, String[][] pairs) {
        Group g = new Group(title);
        // Threat-bearing groups are everything except Identity / C2 health inventory.
        boolean groupThreaty = !title.startsWith("Identity") && !title.startsWith("C2");
        for (String[] p : pairs) {
            String key = p[0], label = p[1];
            // Objects, arrays and JSON null are skipped, because only primitives have a single
            // displayable value.
            if (!s.has(key) || s.get(key).isJsonNull() || !s.get(key).isJsonPrimitive()) continue;
            String val = s.get(key).getAsString();
            boolean nonZero = isNonZero(val);
            // A non-zero value alerts only inside a threat group.
            boolean alert = groupThreaty && isThreatKey(key) && nonZero;
            // Alert is computed before this filter, but a zero value can never alert, so dropping
            // it loses no alert; if pmkids and handshakes are both 0, the Credential capture group
            // ends up empty and is left out.
            if (nonZeroOnly && groupThreaty && !nonZero) continue;   // dense threat view drops zeros
            g.items.add(new Item(label, val, alert));
        }
        if (!g.items.isEmpty()) out.add(g);
    }

    private static boolean isNonZero(String v) {
        if (v == null) return false;
        // Booleans are handled first because "true" and "false" do not parse as doubles.
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        try { return Double.parseDouble(v) != 0.0; } catch (Exception e) { return !v.isEmpty(); }
    }

    /** One-line summary of the threat counters currently tripped, for the compact status line. */
    public static String activeSummary(JsonObject s) {
        // A null record gives an empty string, the same result as having nothing active.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        // Table order sets the order of names in the output line.
        String[][] flags = {
            {"rogue_evil_twin","evil-twin"},{"rogue_pineapple","Pineapple"},{"rogue_pwnagotchi","Pwnagotchi"},
            {"rogue_marauder","Marauder"},{"sec_deauth_alert","deauth"},{"ble_flipper","Flipper"},
            {"ble_findmy_follower","FindMy-follower"},{"wpa3_downgrade","WPA3-downgrade"},
            {"pmkids","PMKID"},{"handshakes","handshake"},{"dji_drones","DJI"},
            {"subghz_decode_join_flood_active","LoRa-join-flood"},
        };
        for (String[] f : flags) {
            // Absent keys are skipped, and so is JSON null, because it is not a primitive.
            if (!s.has(f[0]) || !s.get(f[0]).isJsonPrimitive()) continue;
            if (isNonZero(s.get(f[0]).getAsString())) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(f[1]);
            }
        }
        // For example pmkids 2 and dji_drones 1 give "active: PMKID, DJI", and no tripped flags
        // give "".
        return sb.length() == 0 ? "" : String.format(Locale.US, "active: %s", sb);
    }
}

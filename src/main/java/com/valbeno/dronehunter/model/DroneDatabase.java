/*
 * Identifies likely drone radios from three kinds of evidence: a MAC address prefix, a Bluetooth
 * company identifier and a Wi-Fi SSID. MAC lookups first try an exact 3-octet key in ouiMap, then
 * scan LONG_PREFIX_DATABASE for longer hex prefixes. BLE lookups scan DRONE_BLE_COMPANIES, and
 * SSID checks run the compiled regex list, while a separate keyword chain guesses a vendor label.
 * The static block at the end fills ouiMap and compiledPatterns from the constant tables during
 * class initialization, so both are built before any static method here can run. Lookups return a
 * DroneSignature, a string or null when nothing matches.
 */
package com.valbeno.dronehunter.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Known drone MAC OUI prefixes and SSID patterns.
 * This is a heuristic DB; long-block prefixes are checked as a second tier
 * after the 24-bit OUI lookup.
 */
public class DroneDatabase {

    /**
     * One match result, shared by OUI rows and by the objects built on the fly for long-prefix and
     * BLE matches; in those built results ouiPrefix holds a display label such as "98:AA:FC
     * (28-bit block)" rather than a bare prefix.
     */
    public static class DroneSignature {
        public final String ouiPrefix;   // stored uppercase
        public final String manufacturer;
        public final String notes;
        /**
         * Threat level reported for a match; BLE matches always get MEDIUM, whatever the table row
         * says.
         */
        public final Detection.ThreatLevel defaultThreat;

        public DroneSignature(String oui, String manufacturer, String notes, Detection.ThreatLevel defaultThreat) {
            // Uppercasing here is what lets matchOui find the row, since it uppercases the MAC
            // prefix before the ouiMap lookup; a null oui throws. It also applies to labels, so
            // "BLE 0x08AA" is stored as "BLE 0X08AA".
            this.ouiPrefix = oui.toUpperCase();
            this.manufacturer = manufacturer;
            this.notes = notes;
            this.defaultThreat = defaultThreat;
        }
    }

    // 24-bit OUI prefixes (first 3 octets, colon-separated) of drone Wi-Fi/BLE MACs.
    // Not exhaustive; vendors without a dedicated OUI rely on SSID detection.
    private static final DroneSignature[] OUI_DATABASE = new DroneSignature[]{
        // DJI
        new DroneSignature("04:A8:5A", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("0C:9A:E6", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("20:1F:55", "DJI", "DJI handheld camera/gimbal (Osmo/Ronin)",                Detection.ThreatLevel.MEDIUM),
        new DroneSignature("24:91:23", "DJI", "DJI handheld camera/gimbal (Osmo/Ronin)",                Detection.ThreatLevel.MEDIUM),
        new DroneSignature("34:91:F0", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("34:D2:62", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("48:1C:B9", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("4C:43:F6", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("58:B8:58", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("60:60:1F", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("88:29:85", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("8C:58:23", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("9C:5A:8A", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("C8:A1:62", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("E4:7A:2C", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("EC:72:F7", "DJI", "DJI drone/controller",                                   Detection.ThreatLevel.HIGH),
        new DroneSignature("F8:40:68", "DJI", "DJI handheld camera/gimbal (Osmo/Ronin)",                Detection.ThreatLevel.MEDIUM),
        // Parrot
        new DroneSignature("00:12:1C", "Parrot", "Parrot drone",                                        Detection.ThreatLevel.HIGH),
        new DroneSignature("00:26:7E", "Parrot", "Parrot drone",                                        Detection.ThreatLevel.HIGH),
        new DroneSignature("90:03:B7", "Parrot", "Parrot drone",                                        Detection.ThreatLevel.HIGH),
        new DroneSignature("90:3A:E6", "Parrot", "Parrot drone",                                        Detection.ThreatLevel.HIGH),
        new DroneSignature("A0:14:3D", "Parrot", "Parrot drone",                                        Detection.ThreatLevel.HIGH),
        // Skydio
        new DroneSignature("38:1D:14", "Skydio", "Skydio drone",                                        Detection.ThreatLevel.HIGH),
        // Teal Drones
        new DroneSignature("B0:30:C8", "Teal Drones", "Teal drone",                                     Detection.ThreatLevel.HIGH),
        // Freefly
        new DroneSignature("EC:71:5E", "Freefly", "Freefly Systems UAS",                                Detection.ThreatLevel.HIGH),
        // XAG agricultural drones
        new DroneSignature("A4:51:29", "XAG", "XAG agricultural drone",                                 Detection.ThreatLevel.HIGH),
        // HOVERAir (Zero Zero Robotics)
        new DroneSignature("84:83:19", "Zero Zero (HOVERAir)", "HOVERAir drone",                        Detection.ThreatLevel.HIGH),
        // PowerVision
        new DroneSignature("54:7D:40", "PowerVision", "PowerVision drone",                              Detection.ThreatLevel.HIGH),
        // Zipline delivery drones
        new DroneSignature("74:B8:0F", "Zipline", "Zipline delivery drone",                             Detection.ThreatLevel.HIGH),
        // Shield AI
        new DroneSignature("14:DD:48", "Shield AI", "Shield AI UAS",                                    Detection.ThreatLevel.HIGH),
        // AeroVironment
        new DroneSignature("00:1A:F9", "AeroVironment", "AeroVironment UAS",                            Detection.ThreatLevel.HIGH),
        // uAvionix UAS avionics / Remote ID modules
        new DroneSignature("54:6F:71", "uAvionix", "uAvionix UAS avionics / Remote ID",                 Detection.ThreatLevel.MEDIUM),
    };

    // Long-block prefixes (more than 24 bits), matched against the MAC with
    // separators stripped. Bit length shown in the match is 4 per hex char.
    //
    // [0] hex prefix
    // [1] manufacturer name
    // [2] short note
    // [3] threat level
    private static final String[][] LONG_PREFIX_DATABASE = new String[][]{
        // Hubsan
        {"98AAFC7", "Hubsan",                    "Hubsan drone",                 "HIGH"},
        // Yuneec
        {"E0B6F58", "Yuneec",                    "Yuneec drone",                 "HIGH"},
        // Autel
        {"EC5BCDE", "Autel Robotics",            "Autel drone",                  "HIGH"},
        // FIMI (Xiaomi)
        {"6CDFFBE", "FIMI (Xiaomi)",             "FIMI drone",                   "HIGH"},
        // HOVERAir long block
        {"C863144", "Zero Zero (HOVERAir)",      "HOVERAir drone",               "HIGH"},
        // Inspired Flight
        {"34B5F32", "Inspired Flight",           "Inspired Flight UAS",          "HIGH"},
        // Quantum-Systems UAS
        {"AC86D17", "Quantum-Systems",           "Quantum-Systems UAS",          "HIGH"},
        // uAvionix ADS-B and Remote ID modules
        {"04714B1", "uAvionix",                  "uAvionix UAS avionics / Remote ID", "MEDIUM"},
        // BlueMark Remote ID modules
        {"70B3D5325", "BlueMark",                "BlueMark Remote ID module",          "MEDIUM"},
        // Flirtey delivery drones
        {"70B3D52AA", "Flirtey",                 "Flirtey delivery drone",             "HIGH"},
        // ideaForge UAS
        {"8C1F640F1", "ideaForge",               "ideaForge UAS",                      "HIGH"},
        // AeroVironment UAS
        {"8C1F64B07", "AeroVironment",           "AeroVironment UAS",                  "HIGH"},
        // Insitu UAS long blocks
        {"0050C2C35", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"0050C2FD4", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"70B3D57AD", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"70B3D5865", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"70B3D5B3B", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"70B3D5D36", "Insitu",                  "Insitu UAS",                         "HIGH"},
        {"70B3D5DD2", "Insitu",                  "Insitu UAS",                         "HIGH"},
    };

    // Bluetooth SIG company identifiers (displayed as hex).
    private static final Object[][] DRONE_BLE_COMPANIES = new Object[][]{
        {2218, "DJI",            "DJI Bluetooth device (drone, controller or accessory)"},
        {2547, "Zero Zero (HOVERAir)", "HOVERAir Bluetooth device"},
    };

    // Drone-associated SSID patterns (compiled case-insensitive)
    private static final String[] DRONE_SSID_PATTERNS = new String[]{
        // Consumer drones
        "DJI[-_]",                 // DJI_Phantom, DJI_Mavic, etc.
        "PHANTOM[-_]",
        "Mavic[-_]",
        "SPARK[-_]",
        "INSPIRE[-_]",
        "Mini[-_ ]SE",
        "Tello[-_]",               // Ryze Tello
        "ANAFI[-_]",               // Parrot ANAFI family
        "BebopDrone[-_]",          // Parrot Bebop / Bebop 2
        "Disco[-_]",               // Parrot Disco fixed-wing
        "Mambo[-_]",
        "Swing[-_]",
        "EVO[-_ ]II",
        "Autel[-_]",
        "SKYDIO[-_]",
        "Yuneec[-_]",
        "typhoon[-_]",
        "breeze[-_]",
        "3DR[-_]Solo",
        "Hubsan[-_]",
        "HS\\d{3}",                // HS followed by three digits
        "FPV[-_]",
        "WiFi[-_]FPV",
        "SG\\d{3}",                // SG followed by three digits
        "Walkera[-_]",
        "RC[-_]Drone",
        "JJRC[-_]",
        "Potensic[-_]",
        "Ruko[-_]",
        // Remote ID style identifier: "RID-" plus 6-20 chars without I and O
        "RID-[0-9A-HJ-NP-Z]{6,20}",
        // Generic / white-label camera drones
        "SJRC[-_ ]",
        "SJ-GPS-PRO",
        "Hubsan[-_ ]?Zino",
        "Deerc(FPV)?[-_ ]",
        "Contixo[ -_]?F\\d\\d",
        "HolyStone[-_ ]?GIM",
        "^Drone4G[-_]",            // only at the start of the SSID
        "F11[-_ ]?(4K|PRO|GIM)",
        "FIMI[-_]",
        "BetaFPV[-_]",
    };

    // Drone control-band center frequencies.
    public static final long[] DRONE_CONTROL_FREQS = {
        433_920_000L,
        868_000_000L,
        915_000_000L,
    };

    // Compiled patterns
    private static List<Pattern> compiledPatterns = new ArrayList<>();
    /**
     * Keyed by the uppercase "XX:XX:XX" prefix; if two OUI_DATABASE rows shared a prefix, the
     * later put would replace the earlier one.
     */
    private static Map<String, DroneSignature> ouiMap = new HashMap<>();

    /**
     * Linear scan of DRONE_BLE_COMPANIES; the first row whose id equals companyId wins, and null
     * means no match. Example: 2218 formats as "BLE 0x08AA" and yields DJI with MEDIUM threat.
     */
    public static DroneSignature matchBleCompany(int companyId) {
        for (Object[] row : DRONE_BLE_COMPANIES) {
            // The Object cell holds a boxed Integer, so the cast unboxes it before the numeric
            // comparison.
            if ((int) row[0] == companyId) {
                return new DroneSignature(
                        String.format("BLE 0x%04X", companyId),
                        (String) row[1],
                        (String) row[2],
                        Detection.ThreatLevel.MEDIUM);
            }
        }
        return null;
    }

    // Test-only: maps each built-in OUI prefix to its manufacturer label.
    static java.util.Map<String, String> ouiVendorsForTest() {
        // Builds a fresh map on each call, so callers may change it without touching the lookup
        // tables.
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (DroneSignature sig : OUI_DATABASE) out.put(sig.ouiPrefix, sig.manufacturer);
        return out;
    }

    /**
     * Needs at least 8 characters, the length of "AA:BB:CC"; shorter or null input returns null
     * before any lookup.
     */
    public static DroneSignature matchOui(String macAddress) {
        if (macAddress == null || macAddress.length() < 8) return null;
        // Only colon-separated MACs can hit ouiMap, because its keys use colons; a dash form like
        // "04-A8-5A-..." misses here and falls through to the long-prefix scan.
        String prefix = macAddress.substring(0, 8).toUpperCase();

        // Fast path: OUI-24 (first 3 octets) — covers every row in OUI_DATABASE.
        DroneSignature ouiMatch = ouiMap.get(prefix);
        // Example: "04:a8:5a:12:34:56" becomes "04:A8:5A", which is in ouiMap, so the shared DJI
        // HIGH row is returned as the same object every time.
        if (ouiMatch != null) return ouiMatch;

        // Long-prefix path: match against the MAC with separators removed.
        String norm = macAddress.replace(":", "").replace("-", "").toUpperCase();
        // Rows are scanned in table order and the first prefix that matches wins, so a shorter
        // entry listed before a longer overlapping one would shadow it.
        for (String[] row : LONG_PREFIX_DATABASE) {
            if (norm.startsWith(row[0])) {
                // Each hit builds a new signature; the bit count is 4 per hex digit, so
                // "98:AA:FC:71:22:33" normalizes to "98AAFC712233", matches "98AAFC7" and gets the
                // label "98:AA:FC (28-bit block)", while a 9-digit row reports 36 bits.
                return new DroneSignature(
                        macAddress.substring(0, 8).toUpperCase() + " (" + (row[0].length() * 4) + "-bit block)",
                        row[1], row[2], Detection.ThreatLevel.valueOf(row[3]));
            }
        }
        return null;
    }

    /**
     * Uses find(), so a pattern may match anywhere in the SSID unless it is anchored with ^, as
     * the Drone4G entry is; null and empty SSIDs return false without running any pattern.
     */
    public static boolean matchSsid(String ssid) {
        if (ssid == null || ssid.isEmpty()) return false;
        for (Pattern p : compiledPatterns) {
            if (p.matcher(ssid).find()) return true;
        }
        return false;
    }

    /**
     * Same scan as matchSsid, but returns the source string of the first matching pattern instead
     * of a boolean, which lets callers show which rule fired.
     */
    public static String getMatchedSsidPattern(String ssid) {
        if (ssid == null || ssid.isEmpty()) return null;
        // The loop index is used for both compiledPatterns and DRONE_SSID_PATTERNS, so the two
        // lists must hold the same patterns in the same order.
        for (int i = 0; i < compiledPatterns.size(); i++) {
            if (compiledPatterns.get(i).matcher(ssid).find()) {
                return DRONE_SSID_PATTERNS[i];
            }
        }
        return null;
    }

    /**
     * Plain substring and keyword checks on the uppercased SSID, independent of compiledPatterns;
     * the first branch that hits decides, so "DJI_EVO" yields "DJI (SSID)" before the Autel check
     * runs. Null returns null, but an empty or unrecognized SSID falls through to the generic
     * label.
     */
    public static String guessManufacturerFromSsid(String ssid) {
        if (ssid == null) return null;
        String upper = ssid.toUpperCase();
        // Established consumer brands
        if (upper.contains("DJI") || upper.contains("PHANTOM") || upper.contains("MAVIC") ||
            upper.contains("SPARK") || upper.contains("INSPIRE") || upper.contains("TELLO") ||
            upper.contains("MINI SE")) return "DJI (SSID)";
        // Reached only when no DJI keyword is present; like every check here it is a substring
        // test, so the keyword can sit anywhere in the name.
        if (upper.contains("PARROT") || upper.contains("ANAFI") || upper.contains("BEBOP") ||
            upper.contains("DISCO") || upper.contains("MAMBO")) return "Parrot (SSID)";
        // Because "EVO" is tested as a substring, any SSID containing those three letters is
        // labelled Autel unless an earlier branch already matched.
        if (upper.contains("AUTEL") || upper.contains("EVO")) return "Autel (SSID)";
        if (upper.contains("SKYDIO")) return "Skydio (SSID)";
        if (upper.contains("YUNEEC") || upper.contains("TYPHOON")) return "Yuneec (SSID)";
        // Generic / white-label vendors
        if (upper.contains("RUKO") || upper.contains("SJRC") || upper.startsWith("SJ-GPS")
                || upper.matches(".*F11[-_ ]?(4K|PRO|GIM).*"))
            return "Ruko / SJRC (SSID)";
        if (upper.contains("HUBSAN")) return "Hubsan (SSID)";
        // Checked before the FPV branch, so "DeercFPV_..." is labelled DEERC rather than FPV.
        if (upper.contains("DEERC")) return "DEERC (SSID)";
        if (upper.contains("CONTIXO")) return "Contixo (SSID)";
        if (upper.contains("HOLYSTONE")) return "Holy Stone (SSID)";
        // Uses startsWith, mirroring the ^ anchor on the Drone4G SSID pattern.
        if (upper.startsWith("DRONE4G")) return "MJX (SSID)";
        // Kept late in the chain as a catch-all, so more specific vendor keywords take priority
        // over an FPV substring.
        if (upper.contains("FPV")) return "FPV Drone (SSID)";
        return "Unknown Drone (SSID pattern)";
    }

    /**
     * Returns the same array ouiMap was built from; ouiMap is filled only once, so later element
     * changes would not reach matchOui.
     */
    public static DroneSignature[] getAllSignatures() {
        return OUI_DATABASE;
    }

    /**
     * Returns the uncompiled source strings; matching uses compiledPatterns, built once, so
     * changes to this array do not alter matching.
     */
    public static String[] getSsidPatterns() {
        return DRONE_SSID_PATTERNS;
    }

    static {
        // Compiles each SSID pattern once, case-insensitively, so the per-SSID loops only run
        // matchers.
        for (String pattern : DRONE_SSID_PATTERNS) {
            // A pattern that throws while compiling is left out of compiledPatterns and
            // initialization carries on.
            try {
                compiledPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
            } catch (Exception ignored) {}
        }
        // Runs after compiledPatterns is filled and only once per class load; ouiMap then answers
        // the 3-octet fast path in matchOui.
        for (DroneSignature sig : OUI_DATABASE) {
            ouiMap.put(sig.ouiPrefix, sig);
        }
    }
}

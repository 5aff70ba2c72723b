package com.valbeno.dronehunter.dsp.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Classifies Wi-Fi networks into broad device families by SSID naming conventions.
 * Pure logic — no Android APIs. This is best-effort SSID-pattern matching.
 */
public final class WifiClassifier {
    /** Broad device families recognized by SSID pattern alone. */
    public enum Kind {
        WIFI_DIRECT,
        PRINTER,
        CAMERA,
        IOT,
        HOTSPOT,
        STREAMING,
        UNKNOWN
    }

    private WifiClassifier() {}

    /**
     * Classifies one SSID by naming conventions. Returns null for anything that doesn't match a
     * known family.
     */
    public static String classifySsid(String ssid) {
        // Null and empty SSIDs are unclassified.
        if (ssid == null || ssid.isEmpty()) return null;
        // Locale.US keeps upper-casing independent of the device locale, e.g. the Turkish dotless
        // i.
        String upper = ssid.toUpperCase(Locale.US);

        // Checks run in order and the first match wins. For example, "DIRECT-xy-EPSON" is reported
        // as "WiFi Direct", not "Printer".
        if (upper.startsWith("DIRECT-")) return "WiFi Direct";
        if (upper.contains("HP-PRINT") || upper.contains("HP_PRINT") || upper.contains("CANON_")
                || upper.contains("CANON-") || upper.contains("EPSON") || upper.contains("BROTHER")
                || upper.contains("-PRINT-") || upper.contains("OFFICEJET") || upper.contains("DESKJET"))
            return "Printer";
        if (upper.contains("GOPRO") || upper.contains("INSTA360") || upper.contains("EZVIZ")
                || upper.contains("WYZE") || upper.contains("RING-") || upper.contains("ARLO")
                || upper.contains("NEST-") || upper.contains("REOLINK") || upper.contains("HIKVISION")
                || upper.contains("DAHUA"))
            return "Camera/DVR";
        if (upper.contains("ESP_") || upper.contains("ESP-") || upper.contains("TASMOTA")
                || upper.contains("SHELLY") || upper.contains("SONOFF") || upper.contains("M5STACK")
                || upper.contains("ARDUINO"))
            return "IoT module";
        if (upper.contains("CHROMECAST") || upper.contains("ROKU") || upper.contains("FIRETV")
                || upper.contains("FIRE TV") || upper.contains("APPLE TV") || upper.contains("ANDROIDTV"))
            return "Streaming device";
        // Phone hotspot defaults follow a recognizable-but-manufacturer-specific pattern; this is
        // the weakest family (plenty of legitimately-named routers look similar).
        if (upper.contains("IPHONE") || upper.contains("GALAXY") || upper.contains("PIXEL")
                || upper.contains("ANDROIDAP") || upper.contains("MI PHONE") || upper.contains("ONEPLUS"))
            return "Phone hotspot";
        // Also the result for any SSID none of the substrings match.
        return null;
    }

    /** A scan result reduced to what the rogue-network heuristic needs. */
    public static final class ApInfo {
        public final String bssid;
        public final String ssid;
        public final String vendor;
        public ApInfo(String bssid, String ssid, String vendor) {
            this.bssid = bssid; this.ssid = ssid; this.vendor = vendor;
        }
    }

    /** Returns the SSIDs advertised by access points from more than one vendor. */
    public static List<String> findRogueCandidates(List<ApInfo> aps) {
        // SSIDs are compared case-sensitively. A vendor seen many times for one SSID counts once.
        Map<String, Set<String>> vendorsBySsid = new HashMap<>();
        for (ApInfo ap : aps) {
            // APs with no SSID or unknown vendor can't be compared, so they are skipped.
            if (ap.ssid == null || ap.ssid.isEmpty() || ap.vendor == null) continue;
            vendorsBySsid.computeIfAbsent(ap.ssid, k -> new HashSet<>()).add(ap.vendor);
        }
        // Order follows HashMap iteration and is not stable across runs.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : vendorsBySsid.entrySet()) {
            if (e.getValue().size() > 1) out.add(e.getKey());
        }
        return out;
    }
}

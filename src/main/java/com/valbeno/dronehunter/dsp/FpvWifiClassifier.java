package com.valbeno.dronehunter.dsp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Classifies Wi-Fi access points as likely drones from the BSSID's OUI and the SSID. */
public final class FpvWifiClassifier {

    public static final class Result {
        public boolean likelyDrone;
        public double confidence;
        public String vendor;
        public String reason;
    }

    /**
     * Keys must be six upper-case hex digits, the form ouiOf returns. Otherwise lookups never hit.
     */
    private static final Map<String, String> DRONE_OUI = new HashMap<>();
    private static final Map<String, String> CHIPSET_OUI = new HashMap<>();

    static {
        // DJI
        for (String o : new String[]{ "04A85A", "0C9AE6", "3491F0", "34D262", "481CB9", "4C43F6", "58B858",
                "60601F", "882985", "8C5823", "9C5A8A", "C8A162", "E47A2C", "EC72F7" }) DRONE_OUI.put(o, "DJI");
        // Parrot
        for (String o : new String[]{ "00121C", "00267E", "9003B7", "903AE6", "A0143D" }) DRONE_OUI.put(o, "Parrot");
        // Skydio
        DRONE_OUI.put("381D14", "Skydio");
        // dual-use chipsets (weak evidence only)
        for (String o : new String[]{ "240AC4", "30AEA4", "3C71BF", "84CCA8", "8CAAB5", "A4CF12" }) CHIPSET_OUI.put(o, "Espressif");
        CHIPSET_OUI.put("00E04C", "Realtek");
    }

    /** Case-insensitive drone/FPV keywords; the lookbehind rejects matches preceded by a letter.
     * The end-of-match boundary is checked separately in {@link #ssidMatch}. */
    private static final Pattern DRONE_SSID =
            Pattern.compile(
                    "(?i)(?<![A-Z])(DJI|MAVIC|PHANTOM|SPARK|TELLO|AVATA|INSPIRE|MATRICE|BEBOP|ANAFI|DISCO|PARROT|AUTEL|EVO|SKYDIO|YUNEEC|TYPHOON|HUBSAN|FPV|UAV|DRONE|QUADCOPTER|SJRC|JJRC|SYMA|E58|E88|CAMHI|AI[-_]?CAM|WIFI[-_]?CAM)");

    /** Returns true if any keyword match in `ssid` also passes the trailing boundary check. */
    static boolean ssidMatch(String ssid) {
        Matcher m = DRONE_SSID.matcher(ssid);
        // A match that fails the boundary check does not end the search; later matches are still
        // tried.
        while (m.find()) {
            int end = m.end();
            // Boundary check: must be the end of the string, or the next char must not be a
            // letter, or it must be a lower-to-upper case transition.
            if (end >= ssid.length()) return true;
            char next = ssid.charAt(end);
            // Every keyword alternative is non-empty, so end - 1 is always inside the match.
            char prev = ssid.charAt(end - 1);
            if (!Character.isLetter(next)) return true;
            // Allows camel-case joins: in "droneCam" the match "drone" ends at 'e' and 'C'
            // follows, so it counts. "Drones" does not.
            if (Character.isLowerCase(prev) && Character.isUpperCase(next)) return true;
        }
        return false;
    }

    public static Result classify(String bssid, String ssid) {
        Result r = new Result();
        // Vendor is "" rather than null when no OUI matched.
        r.vendor = "";

        String oui = ouiOf(bssid);
        String droneVendor = oui != null ? DRONE_OUI.get(oui) : null;
        String chipset = oui != null ? CHIPSET_OUI.get(oui) : null;

        // A null or empty SSID counts as no SSID hit.
        boolean ssidHit = ssid != null && !ssid.isEmpty() && ssidMatch(ssid);

        // Branch order sets precedence: a drone-vendor OUI outranks a chipset OUI. A chipset OUI
        // alone never sets likelyDrone.
        if (droneVendor != null && ssidHit) {
            r.likelyDrone = true; r.vendor = droneVendor; r.confidence = 0.97;
            r.reason = "drone-vendor OUI (" + droneVendor + ") + SSID pattern";
        } else if (droneVendor != null) {
            r.likelyDrone = true; r.vendor = droneVendor; r.confidence = 0.75;
            r.reason = "drone-vendor OUI (" + droneVendor + ")";
        } else if (ssidHit && chipset != null) {
            r.likelyDrone = true; r.vendor = chipset; r.confidence = 0.80;
            r.reason = "FPV SSID pattern + DIY chipset OUI (" + chipset + ")";
        } else if (ssidHit) {
            r.likelyDrone = true; r.confidence = 0.70; r.reason = "FPV/drone SSID pattern";
        } else if (chipset != null) {
            r.likelyDrone = false; r.vendor = chipset; r.confidence = 0.30;
            r.reason = "dual-use chipset OUI (" + chipset + ") - weak, could be any IoT";
        } else {
            r.likelyDrone = false; r.confidence = 0.0; r.reason = "no drone OUI or SSID match";
        }
        return r;
    }

    /** Returns the first six hex digits of the BSSID in upper case, or null if there are fewer. */
    static String ouiOf(String bssid) {
        if (bssid == null) return null;
        StringBuilder hex = new StringBuilder();
        // Non-hex characters are skipped, so separators in any style are ignored:
        // "04:a8:5a:12:34:56" yields "04A85A". The loop stops after six digits.
        for (int i = 0; i < bssid.length() && hex.length() < 6; i++) {
            char c = bssid.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
                hex.append(Character.toUpperCase(c));
            }
        }
        return hex.length() == 6 ? hex.toString() : null;
    }

    private FpvWifiClassifier() {}
}

package com.valbeno.dronehunter.dsp.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Detects SSIDs being advertised by more than one access point with conflicting security
 * posture (at least one open and at least one secured AP carrying the same SSID at once) —
 * an evil-twin / rogue-AP signature.
 *
 * Pure logic, no Android APIs; detection is a heuristic over SSID and security flags only.
 */
public final class WifiRogueDetector {
    private WifiRogueDetector() {}

    /** One advertising radio as seen in a scan. */
    public static final class Ap {
        public final String ssid;
        public final boolean secured;
        public Ap(String ssid, boolean secured) { this.ssid = ssid; this.secured = secured; }
    }

    /** A conflicting-advertisement finding for one SSID. */
    public static final class Finding {
        public final String ssid;
        public final int openCount;
        public final int securedCount;
        Finding(String ssid, int openCount, int securedCount) {
            this.ssid = ssid; this.openCount = openCount; this.securedCount = securedCount;
        }
        /** Human-readable description of the finding. */
        public String describe() {
            return String.format(Locale.US,
                    "SSID \"%s\" is being advertised both OPEN and secured at once " +
                    "(%d open, %d secured AP). Consistent with an evil-twin cloning a known " +
                    "network — a client can be lured onto the open copy.",
                    ssid, openCount, securedCount);
        }
    }

    /** Group by SSID and flag any name advertised with both an open and a secured radio. */
    public static List<Finding> detect(List<Ap> aps) {
        List<Finding> out = new ArrayList<>();
        if (aps == null) return out;
        // Index 0 counts open APs and index 1 counts secured ones.
        Map<String, int[]> counts = new HashMap<>(); // ssid -> {open, secured}
        for (Ap ap : aps) {
            // Null entries and blank SSIDs are skipped, as hidden networks can't be compared by
            // name.
            if (ap == null || ap.ssid == null || ap.ssid.isEmpty()) continue;
            int[] c = counts.computeIfAbsent(ap.ssid, k -> new int[2]);
            if (ap.secured) c[1]++; else c[0]++;
        }
        // Only SSIDs with both counts above zero are reported. Output order follows HashMap
        // iteration.
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            if (e.getValue()[0] > 0 && e.getValue()[1] > 0) {
                out.add(new Finding(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
        }
        return out;
    }

    /**
     * True if a ScanResult capabilities string advertises security
     * (WPA/RSN/SAE/WEP/PSK/EAP/OWE).
     */
    public static boolean isSecured(String capabilities) {
        // A null capabilities string is treated as open.
        if (capabilities == null) return false;
        String c = capabilities.toUpperCase(Locale.US);
        // These are plain substring checks on the upper-cased string, so any token containing one
        // of these words counts as secured.
        return c.contains("WPA") || c.contains("RSN") || c.contains("SAE")
                || c.contains("WEP") || c.contains("PSK") || c.contains("EAP")
                || c.contains("OWE");
    }
}

/*
 * Holds the fixed set of demodulator kind codes and maps each code to a name for speech or toasts;
 * isKind checks membership and display picks a readable name, falling back to the code itself.
 */
package com.valbeno.dronehunter.voice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Recognized demod "kinds", with a spoken-name fallback for toasts/speech.
 */
public final class Kinds {

    /** Every recognized start_demod kind. */
    public static final Set<String> ALL = new HashSet<>(Arrays.asList(
            "adsb", "ais", "aero", "acars", "uat", "pocsag", "flex", "rs41",
            "wmbus", "rtl433", "mavlink", "crossfire", "elt", "dsc", "aprs",
            "rds", "inmarsat", "lte", "voice_airband", "voice_fm", "cw", "rtty",
            "iridium"));

    private Kinds() {}

    /**
     * Membership is an exact, case-sensitive match, so "AIS" is rejected while "ais" is accepted;
     * null is rejected before the set lookup.
     */
    public static boolean isKind(String kind) {
        return kind != null && ALL.contains(kind);
    }

    /** Human-friendly name for a kind, for spoken replies and toasts. */
    public static String display(String kind) {
        if (kind == null) return "that";
        // Every code in ALL has its own case here, so a kind added to the set without a matching
        // case will be spoken as its raw code.
        switch (kind) {
            case "adsb": return "ADS-B";
            case "ais": return "AIS";
            case "aero": return "Aero";
            case "acars": return "ACARS";
            case "uat": return "UAT";
            case "pocsag": return "POCSAG paging";
            case "flex": return "FLEX paging";
            case "rs41": return "radiosonde";
            case "wmbus": return "wireless M-Bus";
            case "rtl433": return "ISM sensors";
            case "mavlink": return "MAVLink telemetry";
            case "crossfire": return "FPV control link";
            case "elt": return "406 emergency beacon";
            case "dsc": return "DSC distress";
            case "aprs": return "APRS";
            case "rds": return "FM RDS";
            case "inmarsat": return "Inmarsat";
            case "lte": return "LTE cell scan";
            case "voice_airband": return "airband voice";
            case "voice_fm": return "V H F and U H F voice scan";
            case "cw": return "CW";
            case "rtty": return "RTTY";
            case "iridium": return "Iridium satellite scan";
            // Any other non-null string comes back unchanged, so display never returns null.
            default: return kind;
        }
    }
}

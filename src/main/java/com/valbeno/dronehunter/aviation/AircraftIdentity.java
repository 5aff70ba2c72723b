/*
 * Derives display facts about an aircraft from its 24-bit address and callsign without network
 * access. usRegistration turns a US address into an N-number by successive division, country
 * matches the address against fixed allocation ranges, and operator maps a callsign's three-letter
 * prefix through a static table. label and category build short display strings.
 * noteworthyCategory tests the strings that category returns, so the two must change together.
 */
package com.valbeno.dronehunter.aviation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * "Who's upstairs": registration derived from the 24-bit ICAO address,
 * ICAO allocation country, and operator from the callsign.
 */
public final class AircraftIdentity {
    private AircraftIdentity() {}

    // FAA N-number ICAO24 arithmetic.
    private static final int B1 = 101711, B2 = 10111, B3 = 951, B4 = 35, SUF = 601;
    private static final String ALL = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
    private static final String CS = "ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static String suffix(int r) {
        if (r == 0) return "";
        // Slots 1..600 form 24 groups of 25; e.g. r=1 gives A, r=2 gives AA, and r=26 gives B.
        int d = r - 1;
        String s = "" + CS.charAt(d / 25);
        d %= 25;
        return d == 0 ? s : s + CS.charAt(d - 1);
    }

    /** ICAO24 -> US N-number, or null if outside the US block. */
    public static String usRegistration(String icao24) {
        int a;
        try {
            // Offset from the first US address, so A00001 gives 0 and the result N1; text that
            // fails to parse returns null.
            a = Integer.parseInt(icao24, 16) - 0xA00001;
            // Offsets of 915399 and above return null.
            if (a < 0 || a >= 915399) return null;
        } catch (Exception e) {
            return null;
        }
        // The first digit comes from the B1 block. Each later level either ends with a letter
        // suffix, when the remainder is below SUF, or skips the suffix slots and emits another
        // digit; e.g. A00002 gives a=1, rest=1 and N1A.
        StringBuilder n = new StringBuilder("N").append(a / B1 + 1);
        int rest = a % B1;
        if (rest < SUF) return n.append(suffix(rest)).toString();
        rest -= SUF;
        n.append(rest / B2);
        rest %= B2;
        if (rest < SUF) return n.append(suffix(rest)).toString();
        rest -= SUF;
        n.append(rest / B3);
        rest %= B3;
        if (rest < SUF) return n.append(suffix(rest)).toString();
        rest -= SUF;
        n.append(rest / B4);
        rest %= B4;
        // The last position: remainder 0 adds nothing, otherwise one of the 34 characters in ALL.
        if (rest == 0) return n.toString();
        return n.append(ALL.charAt(rest - 1)).toString();
    }

    /** Coarse ICAO allocation-block country from the 24-bit address. */
    public static String country(String icao24) {
        try {
            int a = Integer.parseInt(icao24, 16);
            // Ranges are checked in order and the first match wins; an address in none of them
            // returns null.
            if (a >= 0xA00000 && a <= 0xAFFFFF) return "United States";
            if (a >= 0xC00000 && a <= 0xC3FFFF) return "Canada";
            if (a >= 0x0D0000 && a <= 0x0D7FFF) return "Mexico";
            if (a >= 0x400000 && a <= 0x43FFFF) return "United Kingdom";
            if (a >= 0x3C0000 && a <= 0x3FFFFF) return "Germany";
            if (a >= 0x380000 && a <= 0x3BFFFF) return "France";
            if (a >= 0x300000 && a <= 0x33FFFF) return "Italy";
            if (a >= 0x340000 && a <= 0x37FFFF) return "Spain";
            if (a >= 0x480000 && a <= 0x487FFF) return "Netherlands";
            if (a >= 0x7C0000 && a <= 0x7FFFFF) return "Australia";
            if (a >= 0x840000 && a <= 0x87FFFF) return "Japan";
            if (a >= 0x780000 && a <= 0x7BFFFF) return "China";
            if (a >= 0xE40000 && a <= 0xE7FFFF) return "Brazil";
        } catch (Exception ignored) {}
        return null;
    }

    /** The compact "who's upstairs" string: reg, else sqk, else callsign; altitude appended. */
    public static String label(String callsign, String reg, String sqk, double altM) {
        // A non-empty reg wins; sqk is used whenever it is non-null, even if empty.
        String id = reg != null && !reg.isEmpty() ? reg : (sqk != null ? sqk : callsign);
        // An altitude of 0 or NaN is treated as unknown and adds nothing.
        if (altM != 0 && !Double.isNaN(altM)) {
            long ft = Math.round(altM / 0.3048);
            // At 18000 ft and above the altitude is shown as a flight level: 10000 m gives 32808
            // ft and FL328, while 3048 m gives "10,000 ft".
            id = ft >= 18000 ? String.format(Locale.US, "%s FL%03d", id, Math.round(ft / 100.0))
                    : String.format(Locale.US, "%s %,d ft", id, ft);
        }
        return id;
    }

    /** ADS-B emitter category (wire values 0-7) as a short label, or null. */
    public static String category(int set, int value) {
        // Value 0 and any set or value with no case here return null.
        if (value == 0) return null;
        switch (set) {
            case 2: // ground vehicles
                switch (value) {
                    case 1: return "Surface emergency vehicle";
                    case 3: return "Surface service vehicle";
                    case 4: case 5: case 6: case 7: return "Ground obstruction";
                }
                break;
            case 3: // gliders / lighter-than-air / parachutist / UAV / space
                switch (value) {
                    case 1: return "Glider/sailplane";
                    case 2: return "Lighter-than-air";
                    case 3: return "Parachutist";
                    case 4: return "Ultralight/hang-glider";
                    case 6: return "UAV (unmanned)";
                    case 7: return "Space vehicle";
                }
                break;
            case 4: // airborne
                switch (value) {
                    case 1: return "Light (<7 t)";
                    case 2: return "Small (7-34 t)";
                    case 3: return "Large (34-136 t)";
                    case 4: return "High-vortex large";
                    case 5: return "Heavy (>136 t)";
                    case 6: return "High performance";
                    case 7: return "Rotorcraft";
                }
                break;
        }
        return null;
    }

    /** True for the unusual categories: UAV, rotorcraft, ultralight, lighter-than-air, parachutist. */
    public static boolean noteworthyCategory(String category) {
        // Prefix tests against the exact strings category returns.
        return category != null && (category.startsWith("UAV") || category.startsWith("Rotorcraft")
                || category.startsWith("Ultralight") || category.startsWith("Lighter")
                || category.startsWith("Parachutist"));
    }

    /**
     * Keys are three-letter callsign prefixes; the map is filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, String> AIRLINES = new HashMap<>();
    static {
        for (String[] a : new String[][]{
                {"AAL", "American Airlines"}, {"DAL", "Delta Air Lines"}, {"UAL", "United Airlines"},
                {"SWA", "Southwest Airlines"}, {"JBU", "JetBlue"}, {"ASA", "Alaska Airlines"},
                {"NKS", "Spirit"}, {"FFT", "Frontier"}, {"AAY", "Allegiant"}, {"SCX", "Sun Country"},
                {"HAL", "Hawaiian"}, {"MXY", "Breeze"},
                {"JIA", "PSA Airlines (American Eagle)"}, {"ENY", "Envoy (American Eagle)"},
                {"PDT", "Piedmont (American Eagle)"},
                {"RPA", "Republic Airways"}, {"SKW", "SkyWest"},
                {"EDV", "Endeavor (Delta Connection)"}, {"ASH", "Mesa Airlines"},
                {"GJS", "GoJet"}, {"AWI", "Air Wisconsin"}, {"CPZ", "Compass"},
                {"QXE", "Horizon"},
                {"UPS", "UPS Airlines"}, {"FDX", "FedEx"}, {"GTI", "Atlas Air"},
                {"ABX", "ABX Air"}, {"ATN", "Air Transport Intl"},
                {"WJA", "WestJet"}, {"ACA", "Air Canada"}, {"JZA", "Jazz (Air Canada Express)"},
                {"ROU", "Air Canada Rouge"}, {"POE", "Porter"}, {"TSC", "Air Transat"},
                {"BAW", "British Airways"}, {"VIR", "Virgin Atlantic"}, {"DLH", "Lufthansa"},
                {"AFR", "Air France"}, {"KLM", "KLM"}, {"IBE", "Iberia"}, {"AZA", "ITA/Alitalia"},
                {"UAE", "Emirates"}, {"QTR", "Qatar Airways"}, {"ETD", "Etihad"},
                {"THY", "Turkish Airlines"}, {"SAS", "SAS"}, {"EIN", "Aer Lingus"},
                {"ICE", "Icelandair"},
                {"AMX", "Aeromexico"}, {"VOI", "Volaris"}, {"CMP", "Copa"}, {"AVA", "Avianca"},
                {"LAN", "LATAM"},
                {"EJA", "NetJets"}, {"LXJ", "Flexjet"}, {"XOJ", "XOJET/Vista"}, {"VJA", "VistaJet"},
                {"JSX", "JSX"}, {"CNS", "Cobalt/Charter"},
                {"RCH", "US Air Force (Reach)"}, {"CNV", "US Navy"}, {"PAT", "US Army (Priority Air Transport)"},
                {"SAM", "USAF Special Air Mission"}})
            AIRLINES.put(a[0], a[1]);
    }

    /** Airline/operator from a 3-letter-prefixed callsign ("JIA4652"); null if unknown. */
    public static String operator(String callsign) {
        if (callsign == null) return null;
        // Upper-casing lets lower-case callsigns match the upper-case keys.
        String cs = callsign.trim().toUpperCase();
        // Airline callsigns: 3 letters + digit (+suffix).
        if (cs.length() < 4 || !Character.isLetter(cs.charAt(0)) || !Character.isLetter(cs.charAt(1))
                || !Character.isLetter(cs.charAt(2)) || !Character.isDigit(cs.charAt(3))) return null;
        // E.g. JIA4652 looks up JIA, while N123AB fails the letter test and returns null.
        return AIRLINES.get(cs.substring(0, 3));
    }
}

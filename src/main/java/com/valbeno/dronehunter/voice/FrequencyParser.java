package com.valbeno.dronehunter.voice;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Spoken frequency / gain / distance parsing.
 */
public final class FrequencyParser {

    /** Tunable range, Hz. */
    public static final long MIN_TUNE_HZ = 24_000_000L;
    public static final long MAX_TUNE_HZ = 1_766_000_000L;

    private FrequencyParser() {}

    /** A frequency in Hz from a digit spec ({@code "162 megahertz"}) or a bare number. */
    public static Long parseHz(String text) {
        if (text == null) return null;
        String t = text.toLowerCase();
        Double v = NumberWords.firstNumber(t);
        if (v == null) return null;
        Double mult = unitMultiplier(t);
        // An explicit unit wins over magnitude: "162 megahertz" gives 162000000.
        if (mult != null) return Math.round(v * mult);
        // A bare number with no unit: big is already Hz, small is implicitly MHz.
        if (v >= 1e7) return Math.round(v);      // already Hz
        // A bare 1 to 4999 is read as MHz: "900" gives 900000000. Values from 5000 up to 1e7, and
        // values below 1, are kept as raw Hz and then fail tunable().
        if (v >= 1 && v < 5000) return Math.round(v * 1e6);   // "900" -> 900 MHz
        return Math.round(v);
    }

    private static Double unitMultiplier(String t) {
        // Order matters. Every unit contains "hertz", so the plain-Hz check has to stay last.
        if (contains(t, "gigahertz") || contains(t, "ghz") || contains(t, "gigs")
                || word(t, "gig")) return 1e9;
        if (contains(t, "megahertz") || contains(t, "mhz") || contains(t, "megs")
                || word(t, "meg") || contains(t, "megahurts")) return 1e6;
        if (contains(t, "kilohertz") || contains(t, "khz")) return 1e3;
        // The leading space keeps "mhz"/"khz" from matching here. Those are caught above anyway.
        if (contains(t, "hertz") || contains(t, " hz")) return 1.0;
        return null;
    }

    /** Gain 0-49, or null if nothing usable was said. */
    public static Integer parseGain(String text) {
        if (text == null) return null;
        String t = text.toLowerCase();
        // Keywords win over numbers, so "max 40" gives 49.
        if (contains(t, "max") || contains(t, "maximum") || contains(t, "full")) return 49;
        if (contains(t, "minimum") || contains(t, "lowest") || contains(t, "no gain")) return 0;
        Double v = NumberWords.firstNumber(t);
        if (v == null) return null;
        int g = (int) Math.round(v);
        // Out-of-range numbers return null: "60" gives null, not 49.
        if (g < 0 || g > 49) return null;   // don't silently clamp a wrong number
        return g;
    }

    /**
     * A distance in METERS from a spoken spec ("two hundred meters", "0.5 km").
     * Null for unparseable. Unitless numbers are meters.
     */
    public static Double parseDistanceMeters(String text) {
        if (text == null) return null;
        String t = text.toLowerCase();
        Double v = NumberWords.firstNumber(t);
        if (v == null) return null;
        // "click" is treated as kilometers.
        if (contains(t, "kilometer") || contains(t, "kilometre") || contains(t, "km")
                || contains(t, "click")) return v * 1000.0;
        if (contains(t, "mile")) return v * 1609.34;
        if (contains(t, "feet") || contains(t, "foot")) return v * 0.3048;
        if (contains(t, "yard")) return v * 0.9144;
        // "meter(s)" or bare number -> meters
        return v;
    }

    /** Spell a frequency for speech: {@code 162000000} -> {@code "162 megahertz"}. */
    public static String speak(long hz) {
        double mhz = hz / 1e6;
        // Whole MHz prints without decimals. Otherwise three decimals with zeros trimmed:
        // 162500000 gives "162.5 megahertz".
        if (hz % 1_000_000 == 0) {
            return String.format(Locale.US, "%.0f megahertz", mhz);
        }
        String s = String.format(Locale.US, "%.3f", mhz);
        // strip trailing zeros / dangling dot
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s + " megahertz";
    }

    private static boolean contains(String t, String n) {
        return t.indexOf(n) >= 0;
    }

    /** Whole-word match (so the "gig" / "meg" aliases don't hit substrings). */
    private static boolean word(String t, String w) {
        // The \b boundaries make "2 gig" match while "gigabyte" does not.
        return Pattern.compile("\\b" + w + "\\b").matcher(t).find();
    }

    public static boolean tunable(long hz) {
        // Both bounds are inclusive: 24 MHz and 1766 MHz are tunable.
        return hz >= MIN_TUNE_HZ && hz <= MAX_TUNE_HZ;
    }
}

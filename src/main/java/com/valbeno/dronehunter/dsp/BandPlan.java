package com.valbeno.dronehunter.dsp;

import java.util.Locale;

/**
 * A hand-curated allocation table: {@code frequency range -> what
 * transmits there}, with the facts that matter for the on-hit gate
 * attached to each row.
 *
 * <p>Beyond the band label, it gives an EXPECTEDNESS score — a cluster seen
 * on a strict band that does not host its signal type or bandwidth scores
 * as out-of-place.
 *
 * <p>Non-strict rows are practical norms — used for display and weak
 * suspicion, never as proof.
 */
public final class BandPlan {
    private BandPlan() {}

    public static final class Allocation {
        public final long loHz, hiHz;
        public final String name;
        public final String[] morphs;     // emission types expected; empty = any
        public final double loBwHz, hiBwHz;   // expected cluster-bandwidth range
        public final boolean strict;
        Allocation(long lo, long hi, String name, String[] morphs,
                   double loBw, double hiBw, boolean strict) {
            this.loHz = lo; this.hiHz = hi; this.name = name;
            this.morphs = morphs; this.loBwHz = loBw; this.hiBwHz = hiBw;
            this.strict = strict;
        }
    }

    private static Allocation A(long lo, long hi, String name, String[] m,
                                double loBw, double hiBw, boolean strict) {
        return new Allocation(lo, hi, name, m, loBw, hiBw, strict);
    }

    private static final String[] ANY = new String[0];
    /**
     * Rows may overlap. lookup() settles overlaps by width, not row order, so a narrow row nested
     * in a wide one (ELT inside radiosonde, 433 ISM inside 70 cm) wins in its span. A 0/0
     * bandwidth pair means no bandwidth check.
     */
    private static final Allocation[] PLAN = new Allocation[]{
        A( 26_965_000,  27_405_000, "CB radio",                 new String[]{"CW"},            3000,   12000, true),
        A( 88_000_000, 108_000_000, "FM broadcast",             new String[]{"wideband"},    120000,  300000, true),
        A(108_000_000, 118_000_000, "VOR / ILS nav",            new String[]{"CW","wideband"}, 5000,  25000, true),
        A(118_000_000, 137_000_000, "Airband AM voice",         new String[]{"CW"},            3000,  12000, true),
        A(137_000_000, 138_000_000, "Weather sat (APT/LRPT)",   new String[]{"wideband"},      30000, 140000, true),
        A(144_000_000, 148_000_000, "2 m ham / APRS",           new String[]{"FSK","CW"},       3000,  20000, false),
        A(156_000_000, 158_000_000, "Marine VHF / DSC",         new String[]{"FSK"},            8000,  25000, true),
        A(161_500_000, 162_500_000, "AIS",                      new String[]{"FSK"},            8000,  30000, true),
        A(162_400_000, 162_600_000, "NOAA weather radio",       new String[]{"wideband"},      10000,  30000, true),
        A(225_000_000, 400_000_000, "Military air / UHF",       ANY,                           0,      0, false),
        A(400_000_000, 406_100_000, "Radiosonde (RS41)",        new String[]{"FSK"},            6000,  30000, true),
        A(406_000_000, 406_100_000, "COSPAS-SARSAT ELT",        new String[]{"FSK"},            3000,  30000, true),
        A(430_000_000, 440_000_000, "70 cm ham",                ANY,                           0,      0, false),
        A(433_050_000, 434_790_000, "433 MHz ISM",              ANY,                           0,      0, false),
        A(462_000_000, 468_000_000, "FRS / GMRS",               new String[]{"CW","FSK"},       6000,  25000, false),
        A(862_000_000, 870_000_000, "868 MHz ISM / wM-Bus",     new String[]{"FSK"},           20000, 200000, false),
        A(902_000_000, 928_000_000, "902-928 ISM",              ANY,                           0,      0, false),
        A(929_000_000, 932_000_000, "FLEX / POCSAG paging",     new String[]{"FSK"},           10000,  30000, true),
        A(960_000_000, 977_000_000, "DME / aeronav",            new String[]{"pulsed"},         0,      0, true),
        A(977_000_000, 979_000_000, "UAT ADS-B",                new String[]{"pulsed","FSK"},   500_000, 2_000_000, true),
        A(1_030_000_000,1_030_500_000,"SSR interrogation",      new String[]{"pulsed"},         0,      0, true),
        A(1_089_000_000,1_091_000_000,"ADS-B / Mode-S",         new String[]{"pulsed"},         0,      0, true),
        A(1_525_000_000,1_560_000_000,"Inmarsat AERO/STD-C",    new String[]{"FSK","wideband"}, 0,      0, false),
        A(1_616_000_000,1_626_500_000,"Iridium",                new String[]{"pulsed","FSK"},   0,      0, false),
    };

    /** Narrowest allocation containing {@code freq}, or null. */
    public static Allocation lookup(long freq) {
        Allocation best = null;
        for (Allocation a : PLAN) {
            // Both ends are inclusive, so a shared edge goes to the narrower row: 108 MHz resolves
            // to VOR / ILS nav (10 MHz wide) over FM broadcast (20 MHz).
            if (freq < a.loHz || freq > a.hiHz) continue;
            // Strict < keeps the earlier row when widths are equal.
            if (best == null || (a.hiHz - a.loHz) < (best.hiHz - best.loHz)) best = a;
        }
        return best;
    }

    /** Human band name, or null if the table has no opinion. */
    public static String allocationName(long freq) {
        Allocation a = lookup(freq);
        return a == null ? null : a.name;
    }

    /**
     * Expectedness of a cluster on a band given its emission type and
     * bandwidth: {@code 1} = strict band hosts this signal type,
     * {@code 0.5} = non-strict band hosts it, {@code -1} = out-of-place on a
     * strict band, {@code 0} = no opinion. Non-strict rows can only ever
     * return 0.5 or 0 — never out-of-place — so a weak practical norm cannot
     * fire the strong flag.
     */
    public static double expectedness(long freq, String morphType, double bwHz) {
        Allocation a = lookup(freq);
        if (a == null) return 0;

        // An empty morph list accepts any type; a null morphType matches only such rows.
        boolean morphMatch = a.morphs.length == 0 || contains(a.morphs, morphType);
        // Bandwidth passes when the row has no range, when it is unknown (<= 0), or within a
        // factor of two of the range: airband's 3-12 kHz accepts 1.5-24 kHz.
        boolean bwMatch = (a.loBwHz <= 0 && a.hiBwHz <= 0) || bwHz <= 0
                || (bwHz >= a.loBwHz * 0.5 && bwHz <= a.hiBwHz * 2.0);
        if (morphMatch && bwMatch) return a.strict ? 1.0 : 0.5;

        // unexpected — but only a STRICT allocation may say so
        return a.strict ? -1.0 : 0.0;
    }

    /** True if the band's allocation asserts this signal shouldn't be there. */
    public static boolean isOutOfPlace(long freq, String morphType, double bwHz) {
        return expectedness(freq, morphType, bwHz) < 0;
    }

    // ---- internals ----

    private static boolean contains(String[] arr, String x) {
        if (x == null) return false;
        // Exact, case-sensitive match.
        for (String s : arr) if (s.equals(x)) return true;
        return false;
    }

    /** Convenience: a fully-formed display tag for report/detail text. */
    public static String tag(long freq) {
        String n = allocationName(freq);
        // Locale.US keeps the decimal point a dot; e.g. 50 MHz, outside every row, gives [50.000
        // MHz].
        return n == null ? String.format(Locale.US, "[%.3f MHz]", freq / 1e6)
                         : "[" + n + "]";
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.Locale;

/**
 * Turns one classified capture into a plain category label.
 */
public final class SignalTaxonomy {
    // Feature indices read from the capture feature vector.
    private static final int IQ_BAUD = 2;
    private static final int IQ_OFDM = 4;
    private static final int IQ_PAPR = 5;

    // Occupied-bandwidth split between a single carrier and a wider emission.
    private static final double NARROW_HZ = 15_000.0;
    private static final double WIDE_HZ = 100_000.0;

    private SignalTaxonomy() {
    }

    /**
     * Best-effort category for one active tile.
     *
     * @param kind    classifier verdict ("CW", "FSK", "FHSS", "chirp", "pulsed",
     *                "wideband") or null if unclassified
     * @param bwHz    occupied bandwidth in Hz, or 0 if none
     * @param feats   capture features (may be null)
     * @param anomaly anomaly score
     * @param novelty novelty score
     */
    public static String label(String kind, double bwHz, double[] feats,
                               double anomaly, double novelty) {
        // Unknown emphasis precedes the known taxonomy: a novel capture should
        // read "UNKNOWN/anomalous" even when its closest kind is familiar.
        if (anomaly >= 0.6 || novelty >= 0.8) {
            return "UNKNOWN/anomalous";
        }
        if (kind == null) {
            return "?";
        }

        // A non-null feature vector needs at least six entries. A null one reads every score as 0,
        // so a "wideband" verdict that is not narrow ends as "wideband/const-env".
        double formFactor = feats != null ? feats[IQ_BAUD] : 0.0;
        double ofdmScore = feats != null ? feats[IQ_OFDM] : 0.0;
        double paprScore = feats != null ? feats[IQ_PAPR] : 0.0;
        // Zero bandwidth is neither narrow nor wide. So is anything from 15 kHz up to just below
        // 100 kHz.
        boolean narrow = bwHz > 0 && bwHz < NARROW_HZ;
        boolean wide = bwHz >= WIDE_HZ;

        switch (kind) {
            case "CW":
                if (!narrow && wide) {
                    return "wideband/digital";
                }
                return formFactor > 0.4 ? "narrowband/modulated" : "CW/tone";
            case "FSK":
                // Form factor is tested before width, so a narrow FSK tile above 0.45 still reads
                // "FSK/data". The cut here is 0.45, against 0.4 for the other kinds.
                if (formFactor > 0.45) {
                    return "FSK/data";
                }
                return narrow ? "narrowband/FSK" : "FSK";
            case "chirp":
                return formFactor > 0.4 ? "chirp/LoRa-like" : "chirp/sweep";
            case "pulsed":
                return "pulsed/burst";
            case "FHSS":
                return "frequency-hopper";
            case "wideband":
                if (narrow) {
                    return formFactor > 0.4 ? "narrowband/data" : "narrowband";
                }
                // OFDM is tested before PAPR, so a low-PAPR OFDM capture still reads
                // "wideband/OFDM".
                if (ofdmScore > 0.4) {
                    return "wideband/OFDM";
                }
                if (paprScore < 0.2) {
                    return "wideband/const-env";
                }
                return wide ? "wideband/digital" : "digital";
            default:
                // Verdicts not listed above pass through unchanged as their own label.
                return kind;
        }
    }

    /** Label plus a compact score suffix. */
    public static String describe(String kind, double bwHz, double[] feats,
                                  double anomaly, double novelty) {
        // Locale.US keeps a dot as the decimal mark whatever the default locale; anomaly 0.456
        // prints as "anom 0.46".
        return String.format(Locale.US, "%s  (anom %.2f, nov %.2f)",
                label(kind, bwHz, feats, anomaly, novelty), anomaly, novelty);
    }

    /**
     * Label for one active tile placed in context through the {@link BandPlan}.
     * The base label is prefixed with the covering band allocation when the
     * signal is expected there, flagged as out of place when it is not, and
     * suffixed with the allocation otherwise.
     *
     * @param kind     classifier verdict, or null if unclassified
     * @param bwHz     occupied/estimated bandwidth
     * @param centerHz tile RF centre, Hz
     */
    public static String labelWithBand(String kind, double bwHz, double[] feats,
                                       double anomaly, double novelty, long centerHz) {
        // The anomaly override still applies here, so an out-of-place flag can wrap
        // "UNKNOWN/anomalous".
        String base = label(kind, bwHz, feats, anomaly, novelty);
        String allocation = BandPlan.allocationName(centerHz);
        if (allocation == null) {
            return base;
        }
        // Only the sign of the fit is used: positive prefixes the allocation, negative flags the
        // tile, zero appends it. The raw kind, possibly null, is passed on.
        double fit = BandPlan.expectedness(centerHz, kind, bwHz);
        if (fit > 0) {
            return allocation + " · " + base;
        }
        if (fit < 0) {
            return "⚠ out-of-place: " + base + " in " + allocation;
        }
        return base + " · in " + allocation;
    }
}

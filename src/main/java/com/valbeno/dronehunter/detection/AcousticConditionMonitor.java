/*
 * Static spectral measures that estimate how strongly wind noise dominates a dB power spectrum,
 * and that turn the estimate into a sensing-quality weight and a status line. windIndex combines
 * three measures of one spectrum: the log-frequency slope from 200 to 1500 Hz, how far 20–200 Hz
 * power exceeds 200–2000 Hz power, and how far the 20–200 Hz band rises above its own
 * straight-line fit. sensingQuality and describe then read that index. No state is kept between
 * calls.
 */
package com.valbeno.dronehunter.detection;

import java.util.Locale;

public final class AcousticConditionMonitor {
    private AcousticConditionMonitor() {
    }

    public static final double SLOPE_F1_HZ = 200.0;
    public static final double SLOPE_F2_HZ = 1500.0;
    private static final double SLOPE_NOT_WIND = -5.0;
    private static final double SLOPE_FULLY_WIND = -35.0;
    private static final double MIN_QUALITY = 0.15;

    /**
     * Least-squares slope of the spectrum values against log10 of bin frequency, so a dB spectrum
     * gives dB per decade. Bins run from floor(f1/binHz) to ceil(f2/binHz), clamped to 1..length-1
     * so the DC bin is skipped.
     */
    public static double spectralSlopeDbPerDecade(double[] psd, double binHz,
                                                  double f1Hz, double f2Hz) {
        if (psd == null || binHz <= 0 || f2Hz <= f1Hz) return 0.0;
        int lo = Math.max(1, (int) Math.floor(f1Hz / binHz));
        int hi = Math.min(psd.length - 1, (int) Math.ceil(f2Hz / binHz));
        // Fewer than five bins, or a degenerate fit, returns 0.0, which windIndex reads as "not
        // wind".
        if (hi - lo < 4) return 0.0;
        double n = 0;
        double sumX = 0;
        double sumY = 0;
        double sumXY = 0;
        double sumXX = 0;
        for (int i = lo; i <= hi; i++) {
            double f = i * binHz;
            if (f <= 0) continue;
            double x = Math.log10(f);
            double y = psd[i];
            n++;
            sumX += x;
            sumY += y;
            sumXY += x * y;
            sumXX += x * x;
        }
        if (n < 4) return 0.0;
        double denom = n * sumXX - sumX * sumX;
        if (Math.abs(denom) < 1e-12) return 0.0;
        return (n * sumXY - sumX * sumY) / denom;
    }

    /**
     * Spectral flatness: the geometric mean of linear power over the arithmetic mean. It is near 1
     * for noise-like bands and near 0 for tonal ones. Null or empty input gives 1.0. The 1e-30
     * terms keep the log and the division finite.
     */
    public static double bandFlatness(double[] psdDb, double binHz, double fLoHz, double fHiHz) {
        if (psdDb == null || binHz <= 0) return 1.0;
        int lo = Math.max(1, (int) Math.floor(fLoHz / binHz));
        int hi = Math.min(psdDb.length - 1, (int) Math.ceil(fHiHz / binHz));
        if (hi <= lo) return 1.0;
        double logSum = 0;
        double linSum = 0;
        int n = 0;
        for (int i = lo; i <= hi; i++) {
            double p = Math.pow(10.0, psdDb[i] / 10.0);
            logSum += Math.log(1e-30 + p);
            linSum += p;
            n++;
        }
        if (n == 0 || linSum <= 0) return 1.0;
        return Math.exp(logSum / n) / (linSum / n + 1e-30);
    }

    /**
     * Largest positive dB excess of any bin over the fitted line. It is 0 when every bin lies on
     * or below the line, because peak starts at 0.
     */
    public static double spectralPeakinessDb(double[] psdDb, double binHz, double fLoHz, double fHiHz) {
        if (psdDb == null || binHz <= 0 || fHiHz <= fLoHz) return 0.0;
        int lo = Math.max(1, (int) Math.floor(fLoHz / binHz));
        int hi = Math.min(psdDb.length - 1, (int) Math.ceil(fHiHz / binHz));
        if (hi - lo < 4) return 0.0;
        double slope = spectralSlopeDbPerDecade(psdDb, binHz, fLoHz, fHiHz);
        double n = 0;
        double sumY = 0;
        double sumX = 0;
        for (int i = lo; i <= hi; i++) {
            double f = i * binHz;
            if (f <= 0) continue;
            n++;
            sumX += Math.log10(f);
            sumY += psdDb[i];
        }
        if (n < 4) return 0.0;
        // The least-squares line passes through the mean point, so intercept = mean(y) −
        // slope·mean(x).
        double intercept = (sumY - sumX * slope) / n;
        double peak = 0.0;
        for (int i = lo; i <= hi; i++) {
            double f = i * binHz;
            if (f <= 0) continue;
            double residual = psdDb[i] - (slope * Math.log10(f) + intercept);
            if (residual > peak) peak = residual;
        }
        return peak;
    }

    /**
     * Ratio in dB of linear power in 20–200 Hz to 200–2000 Hz. For example, ten times more
     * low-band power gives +10 dB. Zero power in either band returns 0.
     */
    public static double lowFrequencyDominanceDb(double[] psdDb, double binHz) {
        double lowPower = bandPower(psdDb, binHz, 20.0, 200.0);
        double restPower = bandPower(psdDb, binHz, 200.0, 2000.0);
        if (lowPower <= 0 || restPower <= 0) return 0.0;
        return 10.0 * Math.log10(lowPower / restPower);
    }

    private static double bandPower(double[] psdDb, double binHz, double fLo, double fHi) {
        if (psdDb == null || binHz <= 0) return 0.0;
        int lo = Math.max(1, (int) Math.floor(fLo / binHz));
        int hi = Math.min(psdDb.length - 1, (int) Math.ceil(fHi / binHz));
        double sum = 0;
        for (int i = lo; i <= hi; i++) {
            sum += Math.pow(10.0, psdDb[i] / 10.0);
        }
        return sum;
    }

    /**
     * The three factors are multiplied, so all three must point to wind. The slope maps −5 to −35
     * dB/decade onto 0..1. Low-band dominance maps 3 to 20 dB onto 0..1. Peakiness is reversed, so
     * 20 dB maps to 0 and 6 dB maps to 1. Example: slope −20 gives 0.5, dominance 11.5 dB gives
     * 0.5, peakiness 13 dB gives 0.5, so the index is 0.125.
     */
    public static double windIndex(double[] psdDb, double binHz) {
        double flat = clamp01(norm(spectralSlopeDbPerDecade(psdDb, binHz, SLOPE_F1_HZ, SLOPE_F2_HZ),
                SLOPE_NOT_WIND, SLOPE_FULLY_WIND));
        double lew = clamp01(norm(lowFrequencyDominanceDb(psdDb, binHz), 3.0, 20.0));
        double npd = clamp01(norm(spectralPeakinessDb(psdDb, binHz, 20.0, 200.0), 20.0, 6.0));
        return clamp01(flat * lew * npd);
    }

    /**
     * Quality never drops below MIN_QUALITY. A wind index of 0.9 gives max(0.15, 0.1) = 0.15.
     */
    public static double sensingQuality(double windIndex) {
        return Math.max(MIN_QUALITY, 1.0 - clamp01(windIndex));
    }

    public static String describe(double windIndex) {
        double quality = sensingQuality(windIndex);
        String label;
        if (windIndex >= 0.66) label = "WIND-BLIND";
        else if (windIndex >= 0.33) label = "degraded";
        else label = "clear";
        return String.format(Locale.US, "acoustic %s (wind %.2f, sensitivity %.0f%%)",
                label, windIndex, quality * 100.0);
    }

    /**
     * Linear map with start→0 and end→1. Descending ranges also work because end−start is
     * negative. Equal bounds give 0.
     */
    private static double norm(double value, double start, double end) {
        if (end == start) return 0.0;
        return clamp01((value - start) / (end - start));
    }

    private static double clamp01(double value) {
        // A NaN input is treated as 0, so NaN never reaches a product or a threshold.
        if (Double.isNaN(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }
}

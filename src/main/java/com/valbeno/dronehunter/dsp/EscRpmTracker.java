/*
 * Estimates motor electrical frequency from the spacing of the harmonic comb in a block's power
 * spectrum, found with HarmonicComb, and converts it to RPM. Confidence comes from the normalised
 * autocorrelation of that spectrum at the found spacing. track repeats estimate per block, and
 * throttleEvents scans the resulting series for large relative jumps.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Per-capture ESC RPM estimate.
 *
 * <p>Implementation: PSD → harmonic comb spacing (autocorrelation) →
 * RPM = Fe · 120 / poles.
 */
public final class EscRpmTracker {
    private EscRpmTracker() {}

    public static final class Rpm {
        public int spacingBins;
        public double feHz;
        public double rpm;
        public double confidence;
    }

    /** RPM estimate from a single IF block using the autocorr-based comb. */
    public static Rpm estimate(
            float[] re, float[] im, double sampleRate, int poles, int minLag, int maxLag) {
        float[] psd = HarmonicComb.powerSpectrum(re, im);
        int spaceBins = HarmonicComb.combAutocorrSpacing(psd, minLag, maxLag);
        Rpm r = new Rpm();
        r.spacingBins = spaceBins;
        // Spacing times the bin width sampleRate/psd.length gives Fe; for example, 12 bins at 2.4
        // MS/s with 4096 bins gives 7031.25 Hz, and with 14 poles the RPM is 7031.25·120/14 ≈
        // 60268.
        r.feHz = spaceBins * sampleRate / psd.length;
        r.rpm = poles > 0 ? (r.feHz * 120.0 / (double) poles) : 0.0;
        // A non-positive spacing means no comb was found, so confidence is 0.
        r.confidence = spaceBins > 0 ? normAutocorrAtLag(psd, spaceBins) : 0.0;
        return r;
    }

    /** Tracked RPM over blocks. Returns RPM series (length = blocks). */
    public static double[] track(
            float[][] reBlocks, float[][] imBlocks, double sampleRate,
            int poles, int minLag, int maxLag) {
        double[] out = new double[reBlocks.length];
        for (int i = 0; i < reBlocks.length; i++) {
            Rpm r = estimate(reBlocks[i], imBlocks[i], sampleRate, poles, minLag, maxLag);
            out[i] = r.rpm;
        }
        return out;
    }

    /** Blocks where |ΔRPM/RPM| > threshold (throttle change). */
    public static int[] throttleEvents(double[] rpm, double threshold) {
        // Indices go into a buffer of full length and are then trimmed to the count found. Pairs
        // where either RPM is ≤ 0 are skipped, so failed estimates never register as jumps. For
        // example, 10000 → 12000 gives rel 0.2.
        int[] out = new int[rpm.length];
        int n = 0;
        for (int i = 1; i < rpm.length; i++) {
            if (rpm[i - 1] <= 0 || rpm[i] <= 0) {
                continue;
            }
            double rel = Math.abs(rpm[i] - rpm[i - 1]) / rpm[i - 1];
            if (rel > threshold) {
                out[n++] = i;
            }
        }
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * Lag autocorrelation about the mean, divided by the total variance, so 1.0 is a perfect
     * periodic match; a flat spectrum returns 0.
     */
    private static double normAutocorrAtLag(float[] x, int lag) {
        int n = x.length;
        double mean = 0;
        for (float v : x) {
            mean += v;
        }
        mean /= n;
        double var = 0;
        for (int i = 0; i < n; i++) {
            double d = x[i] - mean;
            var += d * d;
        }
        double sum = 0;
        for (int i = 0; i + lag < n; i++) {
            sum += (x[i] - mean) * (x[i + lag] - mean);
        }
        return var > 0 ? sum / var : 0.0;
    }
}

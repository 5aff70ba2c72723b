/*
 * Decides whether a complex baseband buffer holds one bursty OFDM transmission. detect smooths the
 * instantaneous power with a prefix-sum moving average and sets a gate 10 dB above a given noise
 * floor or the lower-quartile one. It keeps the longest run above the gate, trims its smeared
 * edges to half the run's mean level, and rejects runs shorter than 50 µs or spanning the whole
 * buffer. The trimmed raw samples go to Cyclostationary.detectOfdm for the cyclic-prefix test, and
 * duration and SNR are measured on the same slice. Nothing is shared between calls; each returns a
 * fresh Burst.
 */
package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * OFDM burst detection for OcuSync-class downlinks: an energy gate finds the longest burst in the
 * buffer, then a cyclic-prefix check ({@link Cyclostationary#detectOfdm}) over the burst alone
 * decides whether it is OFDM. A gate that stays open over the whole buffer is a continuous
 * carrier, not a burst.
 */
public final class OcuSyncBurst {

    /** Envelope threshold over the noise floor. */
    private static final double GATE_DB = 10.0;
    /** Shortest run of the gated envelope that counts as a burst. */
    private static final double MIN_BURST_US = 50.0;
    /** Envelope smoothing span; OFDM's peak-to-average swings would otherwise chop the burst. */
    private static final double SMOOTH_US = 2.0;
    /** FFT sizes tried by the cyclic-prefix check, with the prefix length correlated. */
    private static final int[] OFDM_FFTS = { 64, 128, 256, 512, 1024 };
    private static final int CP_LEN = 16;
    /** Separation of the prefix-correlation peak from its baseline needed to call it OFDM. */
    private static final double OFDM_METRIC = 6.0;

    private OcuSyncBurst() {}

    /** The longest burst found; {@code present} is false when there is none. */
    public static final class Burst {
        /**
         * These fields keep their defaults (false, 0) whenever detect returns before a run passes
         * every check.
         */
        public boolean present;
        public boolean ofdmConfirmed;
        public double durationMs;
        public double snrDb;
    }

    /**
     * @param noiseFloor mean noise power per sample, or 0 to estimate it as the buffer's lower
     *                   quartile of smoothed power (the burst must leave a quarter of it quiet)
     */
    public static Burst detect(double[] re, double[] im, double sampleRateHz, double noiseFloor) {
        Burst b = new Burst();
        int n = Math.min(re.length, im.length);
        // Smoothing width in samples, at least one: at 10 MHz, 2 µs gives 20.
        int span = Math.max(1, (int) Math.round(sampleRateHz * SMOOTH_US * 1e-6));
        // Buffers shorter than four spans return the empty Burst.
        if (n < 4 * span) return b;
        // Prefix sums of |x|², so each window mean costs two lookups: cum[i] is the power of
        // samples 0..i-1.
        double[] cum = new double[n + 1];
        for (int i = 0; i < n; i++) cum[i + 1] = cum[i] + re[i] * re[i] + im[i] * im[i];
        // A centred window keeps the burst edges in place.
        double[] env = new double[n];
        for (int i = 0; i < n; i++) {
            // Windows clip at the buffer ends and divide by their clipped length: with span 20,
            // sample 0 averages samples 0..9.
            int lo = Math.max(0, i - span / 2), hi = Math.min(n, i - span / 2 + span);
            env[i] = (cum[hi] - cum[lo]) / (hi - lo);
        }
        double floor = noiseFloor;
        if (floor <= 0) {
            double[] s = env.clone();
            Arrays.sort(s);
            // Lower quartile of the smoothed power: with n = 1000 this is the 251st smallest
            // value, s[250].
            floor = s[n / 4];
        }
        // Keeps the gate and the SNR division above zero for an all-zero buffer.
        floor = Math.max(floor, 1e-20);
        double gate = floor * Math.pow(10, GATE_DB / 10);
        int bestStart = -1, bestLen = 0;
        for (int i = 0; i < n; ) {
            if (env[i] <= gate) { i++; continue; }
            int j = i;
            while (j < n && env[j] > gate) j++;
            // Only a strictly longer run replaces the best, so among equal runs the earliest is
            // kept.
            if (j - i > bestLen) { bestLen = j - i; bestStart = i; }
            i = j;
        }
        // Either no sample cleared the gate, or the gate stayed open over every sample, which is a
        // continuous carrier: no burst either way.
        if (bestStart < 0 || bestLen >= n) return b;
        // The smoothed edges lean out by up to half the span at high SNR; a centred average crosses
        // half the plateau right at the true edge, so trim the run to that level.
        double plateau = 0;
        for (int i = bestStart; i < bestStart + bestLen; i++) plateau += env[i];
        double half = plateau / bestLen / 2;
        // Trimming stops at one sample, so the later division and the OFDM slice never see an
        // empty run.
        while (bestLen > 1 && env[bestStart] < half) { bestStart++; bestLen--; }
        while (bestLen > 1 && env[bestStart + bestLen - 1] < half) bestLen--;
        double durUs = bestLen / sampleRateHz * 1e6;
        // The minimum is checked after trimming: at 10 MHz, 50 µs needs at least 500 samples.
        if (durUs < MIN_BURST_US) return b;

        // The cyclic-prefix check sees the raw, unsmoothed samples of the trimmed run.
        float[] br = new float[bestLen], bi = new float[bestLen];
        double pw = 0;
        for (int i = 0; i < bestLen; i++) {
            br[i] = (float) re[bestStart + i];
            bi[i] = (float) im[bestStart + i];
            pw += br[i] * br[i] + bi[i] * bi[i];
        }
        pw /= bestLen;
        b.present = true;
        b.durationMs = durUs / 1000.0;
        // Burst power less the floor, over the floor: pw = 11·floor gives 10 dB; a burst no
        // stronger than the floor clamps to a tiny positive ratio instead of taking the log of
        // zero or less.
        b.snrDb = 10 * Math.log10(Math.max(pw - floor, 1e-20) / floor);
        b.ofdmConfirmed = Cyclostationary.detectOfdm(br, bi, OFDM_FFTS, CP_LEN, OFDM_METRIC).present;
        return b;
    }
}

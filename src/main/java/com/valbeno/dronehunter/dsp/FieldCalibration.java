package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * Field calibration output: per-band noise floor in dB-full-scale, plus a
 * recommended OOK hunt margin.
 */
public final class FieldCalibration {
    private FieldCalibration() {}

    /** Calibration result: per-band noise floors and the chosen OOK margin. */
    public static final class Profile {
        public BandResult[] bands = new BandResult[0];
        /**
         * Default margin used until calibration sets one.
         */
        public float ookMarginDb = 6f;
        public long calibratedAtMs;

        public boolean hasData() {
            return bands.length > 0;
        }
    }

    public static final class BandResult {
        public final String label;
        public final long freqHz;
        public final double noiseFloorDb;

        public BandResult(String label, long freqHz, double noiseFloorDb) {
            this.label = label;
            this.freqHz = freqHz;
            this.noiseFloorDb = noiseFloorDb;
        }
    }

    /** Compute noise-floor dB (median sample magnitude, 20·log10). */
    public static double noiseFloorDb(byte[] buf, int nbytes) {
        // An odd trailing byte is ignored, and an empty buffer yields -∞.
        int n = nbytes / 2;
        if (n <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        float[] mags = new float[n];
        for (int i = 0; i < n; i++) {
            float re = ((buf[i * 2] & 0xff) - 127.5f) / 127.5f;
            float im = ((buf[i * 2 + 1] & 0xff) - 127.5f) / 127.5f;
            mags[i] = (float) Math.hypot(re, im);
        }
        Arrays.sort(mags);
        // For even n this takes the upper middle value. The 1e-9 floor limits the result to -180
        // dB.
        float median = mags[n / 2];
        return 20.0 * Math.log10(Math.max(1e-9, median));
    }

    /**
     * Recommend an OOK margin from a worst-band noise floor reading.
     */
    public static float recommendedOokMarginDb(double maxNoiseFloorDbFs) {
        // Every 10 dB of ambient above -40 dBFS adds 1 dB to the 6 dB base; clamped to 3..12 dB.
        double m = 6.0 + ((maxNoiseFloorDbFs + 40.0) / 10.0);
        // For example, -20 dBFS gives 8 dB, while -100 dBFS computes 0 and is raised to 3.
        if (m < 3) {
            m = 3;
        }
        if (m > 12) {
            m = 12;
        }
        return (float) m;
    }
}

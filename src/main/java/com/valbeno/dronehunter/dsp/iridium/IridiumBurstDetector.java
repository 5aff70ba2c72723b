/*
 * Finds stretches of a complex sample buffer whose short-term power rises above an adaptive noise
 * floor. detect averages |x|^2 over 64-sample blocks and takes the 35th-percentile block energy as
 * the floor, scaled by thresholdDb. It then walks the blocks once, turning each run of
 * above-threshold blocks into a padded sample range that is kept only if long enough. Bursts come
 * out in time order, and padding can make neighbouring ranges overlap.
 */
package com.valbeno.dronehunter.dsp.iridium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Short-duration energy burst detector: blocks of 64 samples, adaptive
 * threshold = low-energy percentile floor * threshold_db factor.
 */
public final class IridiumBurstDetector {

    private IridiumBurstDetector() {}

    public static final class Burst {
        public final int start;
        public final int end;

        public Burst(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static List<Burst> detect(float[] re, float[] im, int n,
                                     double thresholdDb, int minLenSamples,
                                     int padBeforeSamples, int padAfterSamples) {
        List<Burst> out = new ArrayList<>();
        final int blk = 64;
        // Trailing samples that do not fill a whole block are left out of the energies; fewer than
        // 4 blocks (256 samples) returns no bursts.
        int nBlocks = n / blk;
        if (nBlocks < 4) return out;

        double[] energy = new double[nBlocks];
        for (int b = 0; b < nBlocks; b++) {
            double sum = 0;
            int off = b * blk;
            for (int k = 0; k < blk; k++) {
                float v = re[off + k], w = im[off + k];
                sum += (double) v * v + (double) w * w;
            }
            energy[b] = sum / blk;
        }

        // With 10 blocks, the floor is the sorted energy at index round(0.35 × 9) = 3, which keeps
        // it near the quiet blocks.
        double floor = percentile(energy, 0.35);
        // Converts dB to a power ratio, so thresholdDb 6 multiplies the floor by about 3.98.
        double thr = floor * Math.pow(10.0, thresholdDb / 10.0);
        boolean[] above = new boolean[nBlocks];
        for (int b = 0; b < nBlocks; b++) above[b] = energy[b] > thr;

        int start = 0;
        boolean in = false;
        for (int b = 0; b < nBlocks; b++) {
            if (above[b] && !in) {
                start = b;
                in = true;
            }
            if (!above[b] && in) {
                // A run covering blocks start..b-1 ends at sample b × 64, exclusive.
                addIfLongEnough(out, start * blk, b * blk, n, minLenSamples, padBeforeSamples, padAfterSamples);
                in = false;
            }
        }
        // A run still open at the last block extends to n, so it takes in the partial block that
        // was left out of the energies.
        if (in) addIfLongEnough(out, start * blk, n, n, minLenSamples, padBeforeSamples, padAfterSamples);
        return out;
    }

    private static void addIfLongEnough(List<Burst> out, int s0, int s1, int n,
                                        int minLen, int padBefore, int padAfter) {
        // The padded range is clamped to [0, n], and the length check uses the padded range, so
        // padding counts toward minLenSamples.
        int a = Math.max(0, s0 - padBefore);
        int b = Math.min(n, s1 + padAfter);
        if (b - a >= minLen) out.add(new Burst(a, b));
    }

    private static double percentile(double[] vals, double frac) {
        if (vals.length == 0) return 0;
        double[] v = vals.clone();
        Arrays.sort(v);
        // Nearest-rank index, clamped to the array bounds.
        int idx = (int) Math.max(0, Math.min(v.length - 1, Math.round(frac * (v.length - 1))));
        return v[idx];
    }
}

/*
 * Finds emitters in one linear power spectrum. detect first replaces each bin with the circular
 * mean over its guard span. It then marks a cell as a hit when that cell exceeds the scaled
 * rank-th smallest of the 2·train cells just outside the guard on both sides. Finally it walks the
 * hit flags once around the circle and reports each run by its strongest raw bin. Indices wrap
 * with floorMod throughout, so edge bins are trained with bins from the other end.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ordered-statistic CFAR over a linear power spectrum.
 *
 * <p>Each cell under test is compared with the {@code rank}-th smallest of the training cells on
 * both sides (skipping {@code guard} cells next to it), scaled by {@code scaleDb}. Taking an order
 * statistic rather than the mean keeps a neighbouring strong emitter from masking a weaker one.
 * The spectrum is treated as circular, as an FFT's is.</p>
 *
 * <p>Cells are the spectrum averaged over the guard span (2·guard+1 bins), the width a target may
 * spread over: a single periodogram bin scatters too widely (exponentially) for a margin of a few
 * dB to hold off false alarms, while the average keeps a narrow tone within about 8 dB of its
 * peak bin.</p>
 */
public final class OsCfar {

    private OsCfar() {}

    /**
     * Bins of the emitters found: every run of adjacent cells over the threshold counts once, by
     * its strongest spectrum bin, so one wide carrier is one emitter.
     *
     * @param spectrum linear power per bin
     * @param guard    cells skipped on each side of the cell under test
     * @param train    training cells on each side beyond the guard
     * @param rank     1-based order statistic among the 2·train training cells
     * @param scaleDb  margin over that statistic, in dB
     */
    public static List<Integer> detect(float[] spectrum, int guard, int train, int rank, double scaleDb) {
        List<Integer> out = new ArrayList<>();
        int n = spectrum.length;
        // Too few bins for one cell, both guards and both training sets, or no training cells at
        // all, gives an empty list.
        if (n < 2 * (guard + train) + 1 || train < 1) return out;
        // Rank is clamped to 1..2·train and made 0-based: with train 8, rank 12 picks cells[11],
        // while rank 0 or 40 picks index 0 or 15.
        int k = Math.max(1, Math.min(2 * train, rank)) - 1;
        // The dB margin becomes a power factor: 6 dB is about 3.98.
        double scale = Math.pow(10.0, scaleDb / 10.0);
        int w = 2 * guard + 1;
        float[] cell = new float[n];
        double acc = 0;
        // The running sum is seeded with the window around bin 0, which wraps into the top bins.
        for (int j = -guard; j <= guard; j++) acc += spectrum[Math.floorMod(j, n)];
        for (int i = 0; i < n; i++) {
            cell[i] = (float) (acc / w);
            // Slides the window one bin: the bin entering on the right is added and the one
            // leaving on the left dropped.
            acc += spectrum[Math.floorMod(i + guard + 1, n)] - spectrum[Math.floorMod(i - guard, n)];
        }
        boolean[] hit = new boolean[n];
        float[] cells = new float[2 * train];
        for (int i = 0; i < n; i++) {
            int c = 0;
            for (int j = guard + 1; j <= guard + train; j++) {
                cells[c++] = cell[Math.floorMod(i - j, n)];
                cells[c++] = cell[Math.floorMod(i + j, n)];
            }
            Arrays.sort(cells);
            // The averaged cell, not the raw bin, is what gets compared with the threshold.
            hit[i] = cell[i] > scale * cells[k];
        }
        // Start the run scan on a cell below threshold so a run across the wrap is not split.
        int start = -1;
        for (int i = 0; i < n; i++) if (!hit[i]) { start = i; break; }
        // When every cell is a hit there is no quiet cell to start from, and nothing is reported.
        if (start < 0) return out;
        int best = -1;
        // s runs up to n, so the walk ends on start itself, a non-hit, which flushes a run that
        // ends just before it.
        for (int s = 1; s <= n; s++) {
            int i = (start + s) % n;
            if (hit[i]) {
                // Picks the strongest raw bin of the run; on ties the first bin met is kept.
                if (best < 0 || spectrum[i] > spectrum[best]) best = i;
            } else if (best >= 0) {
                out.add(best);
                best = -1;
            }
        }
        return out;
    }
}

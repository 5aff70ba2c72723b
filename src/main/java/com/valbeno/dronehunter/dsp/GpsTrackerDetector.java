package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects GPS-tracker-like transmissions in a series of power readings. The pattern looked for
 * is a consistent <strong>periodic burst structure</strong> — a sharp rise in power inside a
 * short time window, silence in between, repeating at a stable period.
 *
 * <p>The burst threshold is derived <em>directly from the window's own distribution</em>
 * (median + 6× median-absolute-deviation, with a percentile-based fallback when a few strong
 * bursts dominate).</p>
 */
public final class GpsTrackerDetector {

    /**
     * Analysis-window decision: did this window contain a periodic burst pattern?
     * {@link #periodicBurst} is true only when the full gate set passes.
     */
    public static final class Result {
        /** Burst threshold in dB above the window's median. */
        public double thresholdDb;
        /** Number of bursts (rising edges above threshold). */
        public int burstCount;
        /** Estimated period in seconds between bursts. */
        public double periodSec;
        /** Period stability: 1 - (MAD/median) of the gaps between burst starts. */
        public double periodStability;
        /** Fraction of steps above threshold — low is tracker-like. */
        public double dutyCycle;
        public boolean periodicBurst;
    }

    private static final double MAD_MULTIPLIER = 6.0;   // threshold = median + 6*MAD
    private static final double DENSITY_GAP_SHIFT = 0.3; // fallback threshold: 30% of the way from median to 95th percentile

    private GpsTrackerDetector() { }

    private static double median(double[] s) {
        // Sorts a copy so the caller's order is kept. An even length averages the two middle
        // values.
        double[] c = s.clone(); Arrays.sort(c);
        int m = c.length / 2;
        return c.length % 2 == 0 ? (c[m - 1] + c[m]) / 2.0 : c[m];
    }

    private static double medianAbsDev(double[] s, double med) {
        double[] d = new double[s.length];
        for (int i = 0; i < s.length; i++) d[i] = Math.abs(s[i] - med);
        return median(d);
    }

    private static double percentile(double[] s, double p) {
        double[] c = s.clone(); Arrays.sort(c);
        // Nearest rank by rounding; e.g. 20 samples at p=0.95 gives index round(18.05) = 18.
        int idx = (int) Math.round(p * (c.length - 1));
        return c[Math.max(0, Math.min(c.length - 1, idx))];
    }

    /**
     * Analyze a window of per-step power readings for periodic burst structure.
     *
     * @param samples          per-step power values (dB)
     * @param samplePeriodSec  duration of one step in seconds
     */
    public static Result analyze(double[] samples, double samplePeriodSec) {
        int ns = samples.length;
        Result r = new Result();
        // Fewer than 8 readings return an all-zero Result with periodicBurst false.
        if (ns < 8) return r;

        // The noise floor is the window's own median.
        double median = median(samples);
        double mad    = medianAbsDev(samples, median);
        double p95    = percentile(samples, 0.95);
        double thrDb;
        // Example: median -90, p95 -60 and MAD 1 take this branch, giving a threshold of -81
        // instead of -84.
        if (p95 - median > mad * MAD_MULTIPLIER) {
            // A few strong bursts poke far above the noise: place the threshold
            // between the median and the 95th percentile.
            thrDb = median + (p95 - median) * DENSITY_GAP_SHIFT;
        } else {
            thrDb = median + mad * MAD_MULTIPLIER;
        }
        // Reported relative to the median, while thrDb stays absolute for the comparison below.
        r.thresholdDb = thrDb - median;

        // ---- Per-step power ----
        boolean[] isBurst = new boolean[ns];
        int burstSteps = 0;
        for (int i = 0; i < ns; i++) {
            // The comparison is strict, so a reading equal to the threshold is not a burst.
            isBurst[i] = samples[i] > thrDb;
            if (isBurst[i]) burstSteps++;
        }
        r.dutyCycle = (double) burstSteps / ns;

        // ---- Score the "above threshold" run segments ----
        // Adjacent above-threshold steps count as one burst: a burst starts where isBurst is
        // true and the prior step's isn't.
        List<Integer> burstStarts = new ArrayList<>();
        for (int i = 1; i < ns; i++) if (isBurst[i] && !isBurst[i - 1]) burstStarts.add(i);
        // A window that opens mid-burst counts index 0; inserting it at the front keeps the starts
        // ascending.
        if (isBurst[0]) burstStarts.add(0, 0);
        r.burstCount = burstStarts.size();
        // Three starts are needed to get at least two gaps.
        if (burstStarts.size() < 3) return r;

        double[] gaps = new double[burstStarts.size() - 1];
        // Gaps are in steps; periodSec converts them to seconds.
        for (int i = 0; i < gaps.length; i++) gaps[i] = burstStarts.get(i + 1) - burstStarts.get(i);
        double medGap = median(gaps.clone());
        double madGap = medianAbsDev(gaps, medGap);
        r.periodSec      = medGap * samplePeriodSec;
        // Stability is 1 when all gaps are equal and is clipped at 0 when they scatter widely.
        r.periodStability = medGap > 0 ? Math.max(0, 1.0 - madGap / medGap) : 0;

        // ---- The gate ---- every condition must hold.
        r.periodicBurst =
               r.burstCount >= 3                         // must repeat, not single event
            && r.dutyCycle < 0.35                        // mostly-silent windows
            && r.periodStability > 0.7                   // bursts at a stable period
            && r.periodSec > 2.0 * samplePeriodSec;      // not a momentary spike
        return r;
    }
}

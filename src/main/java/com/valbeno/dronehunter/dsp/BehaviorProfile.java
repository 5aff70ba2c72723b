package com.valbeno.dronehunter.dsp;

import java.util.Locale;

/**
 * A small online profile of ONE emitter's behaviour — whether it is
 * always-on or bursty, its burst period, its duty cycle, and whether the last
 * burst broke pattern.
 *
 * <p>Feed it the millisecond timestamps of the frames where the tracked peak
 * was DETECTED (its present windows). Everything is running: no history list,
 * just a few scalars, so it is cheap per active track.
 *
 * <p>A run of detected windows separated by short gaps is ONE burst episode;
 * a gap larger than {@link #GAP_MS} ends the episode and starts the next, and
 * the gap between consecutive episode <em>starts</em> is the observed period.
 * Inter-episode timing is tracked with Welford's online mean/variance so a
 * single irregular gap doesn't throw the period, and a new gap is judged as an
 * anomaly against the distribution observed UP TO that point.
 */
public final class BehaviorProfile {
    private static final long GAP_MS = 1500; // > this breaks the episode
    /**
     * -1 marks that nothing has been seen, so timestamps must be non-negative; they are also taken
     * as non-decreasing, since a backwards step would subtract from presentMs.
     */
    private long firstMs = -1, lastMs = -1;
    private long episodeStartMs = -1;
    private long presentMs = 0;              // cumulative detected time
    private int episodes = 0;
    private int interCount = 0;
    private double interMean = 0, interM2 = 0;
    private boolean anomaly = false;

    public void note(long tMs) {
        if (firstMs < 0) { firstMs = lastMs = tMs; episodeStartMs = tMs; episodes = 1; return; }
        long gap = tMs - lastMs;
        if (gap > GAP_MS) {
            // a long hole ENDS the current episode; its length was
            // (lastMs - episodeStart), its start-to-start (what sets the
            // period) is (tMs - episodeStart).
            double interval = tMs - episodeStartMs;
            // The gap is judged against statistics from before it, so this test must precede the
            // Welford update. It needs three earlier intervals, a regular pattern (spread under
            // 35% of the mean) and a miss beyond 3 sd + 50 ms: with mean 5000 ms and sd 200 ms,
            // anything outside 4350-5650 ms flags.
            if (interCount >= 3) {
                double sd = Math.sqrt(interM2 / interCount);
                // The flag is set or cleared here and then holds until the next gap of either
                // kind.
                anomaly = (sd / Math.max(1, interMean)) < 0.35
                        && Math.abs(interval - interMean) > sd * 3 + 50;
            }
            interCount++;
            // Welford: d uses the old mean, the second factor the new one; interM2/interCount is
            // the population variance.
            double d = interval - interMean;
            interMean += d / interCount;
            interM2 += d * (interval - interMean);
            episodes++;
            episodeStartMs = tMs;
        } else {
            // Only in-episode gaps add on-air time, so each episode's first window adds nothing.
            // Example: windows every 100 ms from 0 to 1000 ms, then one at 5000 ms, give 1000 ms
            // present over a 5000 ms span, duty 0.2.
            presentMs += gap;               // same episode: accumulate on-air time
            anomaly = false;                // an in-pattern gap clears the flag
        }
        lastMs = tMs;
    }

    public double dutyCycle() {
        long span = lastMs - firstMs;
        return span > 0 ? (double) presentMs / span : 0;
    }

    public int episodes() { return episodes; }
    /**
     * 0 until a second episode has started.
     */
    public double periodMs() { return interMean; }
    public boolean anomaly() { return anomaly; }

    /** One-word summary for the report / UI. */
    public String describe() {
        if (firstMs < 0) return "";
        if (dutyCycle() > 0.6) return "continuous";
        // Needs two start-to-start intervals (three episodes) before calling it periodic; 0.35 is
        // the same regularity threshold the anomaly test uses.
        if (interCount >= 2) {
            double cv = Math.sqrt(interM2 / Math.max(1, interCount)) / Math.max(1, interMean);
            return cv < 0.35
                    ? String.format(Locale.US, "periodic ~%.0fs", interMean / 1000.0)
                    : "bursty";
        }
        return "intermittent";
    }
}

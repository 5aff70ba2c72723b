/*
 * Analyses hop observations. Frequencies are grouped into channels by tolerance, and each
 * observation is relabelled with its channel's rank in ascending frequency. Dwell, hop rate and
 * regularity come from the median and median absolute deviation of consecutive timestamp gaps.
 * Fewer than four paired samples yield a default Result. The hopping flag combines channel count,
 * regularity and rate.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frequency-Hopping Spread-Spectrum tracker.
 *
 * <p>Operates on a sequence of (timestamp, center frequency) samples.
 *
 * <ul>
 *   <li>Cluster carrier frequencies into a discrete channel set</li>
 *   <li>Detect hop pattern regularity (consecutive gap distribution)</li>
 *   <li>Estimate dwell time (median inter-arrival gap)</li>
 * </ul>
 */
public final class FhssTracker {
    private FhssTracker() {}

    public static final class Result {
        public int channelCount;
        public double bandSpanHz;
        public long[] channelSetHz;
        public int[] hopSequence;
        public double dwellSec;
        public double hopRateHz;
        public double hopRegularity;
        public boolean hopping;
    }

    public static Result analyze(long[] timestampsMs, long[] freqsHz, long centerTolHz) {
        Result r = new Result();
        // Extra entries in the longer array are ignored. Gaps are taken between consecutive
        // entries in the given order.
        int n = Math.min(timestampsMs.length, freqsHz.length);
        if (n < 4) {
            return r;
        }

        // 1. Cluster frequencies
        List<Long> clusters = new ArrayList<>();
        int[] labels = new int[n];
        // Greedy clustering: each frequency joins the first cluster whose seed is within
        // centerTolHz, otherwise it seeds a new one. Seeds never move, so results depend on order.
        // With a 1 MHz tolerance, 2400.0, 2400.8 and 2401.6 MHz form two clusters, because the
        // third is 1.6 MHz from the seed.
        for (int i = 0; i < n; i++) {
            int found = -1;
            for (int k = 0; k < clusters.size(); k++) {
                if (Math.abs(clusters.get(k) - freqsHz[i]) <= centerTolHz) {
                    found = k;
                    break;
                }
            }
            if (found < 0) {
                clusters.add(freqsHz[i]);
                found = clusters.size() - 1;
            }
            labels[i] = found;
        }
        // Sort cluster indices by frequency for deterministic channel index
        Long[] sortedFreqsT = clusters.toArray(new Long[0]);
        Arrays.sort(sortedFreqsT);
        long[] sortedFreqs = new long[sortedFreqsT.length];
        for (int i = 0; i < sortedFreqsT.length; i++) {
            sortedFreqs[i] = sortedFreqsT[i];
        }
        // Maps each cluster's creation index to its rank by seed frequency, so channel 0 is always
        // the lowest frequency.
        int[] remap = new int[clusters.size()];
        for (int i = 0; i < clusters.size(); i++) {
            for (int k = 0; k < sortedFreqs.length; k++) {
                if (sortedFreqs[k] == clusters.get(i)) {
                    remap[i] = k;
                    break;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            labels[i] = remap[labels[i]];
        }

        r.channelSetHz = sortedFreqs;
        r.channelCount = sortedFreqs.length;
        // The span is measured between the lowest and highest seeds; a single channel gives 0.
        r.bandSpanHz = r.channelCount > 1 ? (sortedFreqs[sortedFreqs.length - 1] - sortedFreqs[0]) : 0;
        r.hopSequence = labels;

        // 2. Dwell + regularity
        double[] gaps = new double[n - 1];
        for (int i = 0; i < gaps.length; i++) {
            gaps[i] = (timestampsMs[i + 1] - timestampsMs[i]) / 1000.0;
        }
        // median sorts its argument in place, so it gets a copy.
        double med = median(gaps.clone());
        double mad = medianAbsDev(gaps, med);
        r.dwellSec = med;
        r.hopRateHz = med > 0 ? 1.0 / med : 0;
        // Regularity is 1 − MAD/median, floored at 0. For gaps 0.01, 0.01, 0.012 and 0.01 s:
        // median 0.01, MAD 0, regularity 1.0, hop rate 100 Hz.
        r.hopRegularity = med > 0 ? Math.max(0.0, 1.0 - mad / med) : 0;
        r.hopping = r.channelCount >= 3 && r.hopRegularity > 0.6 && r.hopRateHz > 1.0;
        return r;
    }

    private static double median(double[] a) {
        Arrays.sort(a);
        int n = a.length;
        // For an even length, the two middle values are averaged.
        return n % 2 == 0 ? ((a[n / 2 - 1] + a[n / 2]) / 2.0) : a[n / 2];
    }

    private static double medianAbsDev(double[] a, double med) {
        double[] dev = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            dev[i] = Math.abs(a[i] - med);
        }
        return median(dev);
    }
}

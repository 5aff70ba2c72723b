/*
 * Turns one dB spectrum into a ranked list of Signal records. detect takes the median bin as the
 * noise floor and scans for runs of bins above floor plus threshold, dropping single-bin runs. For
 * each run it computes a centroid weighted by linear power over the floor, along with the run's
 * width and peak. The list is then sorted by SNR and cut to maxSignals. Signal is also the record
 * other detectors fill, so label, weak and cyclicHz keep their defaults here.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds signals in one fftshifted dB spectrum (index 0 = centre − fs/2, as
 * {@link Dsp#spectrumDb} lays it out): contiguous runs of bins standing more than a threshold
 * above the noise floor, the floor being the median bin, so a band full of signals still reads
 * its floor from the quiet half.
 */
public final class RfSignalDetector {

    /** Narrower runs are taken for noise spikes; a windowed carrier spans at least two bins. */
    private static final int MIN_BINS = 2;

    private RfSignalDetector() {}

    /** One detected (or, from {@link WeakSignalDetector}, inferred) signal. */
    public static final class Signal {
        /** Absolute centre frequency (power-weighted centroid of the run) and occupied width. */
        public double centerHz, bwHz;
        public double snrDb, noiseDb, peakDb;
        /** Cyclic frequency of a weak signal's feature line; 0 for spectrum detections. */
        public double cyclicHz;
        /** Bin indices into the spectrum the signal was found in. */
        public int centerBin, loBin, hiBin;
        /** Class label; null until a classifier sets it. */
        public String label;
        /** True when found below the spectrum threshold by cyclostationary search. */
        public boolean weak;
    }

    /**
     * Signals more than {@code thresholdDb} above the median floor of {@code powerDb},
     * strongest (highest SNR) first, at most {@code maxSignals}.
     */
    public static List<Signal> detect(float[] powerDb, long centerHz, int sampleRate,
                                      double thresholdDb, int maxSignals) {
        List<Signal> out = new ArrayList<>();
        // A null or too-short spectrum, or a limit of zero or less, gives an empty list.
        if (powerDb == null || powerDb.length < MIN_BINS || maxSignals <= 0) return out;
        int n = powerDb.length;
        float[] sorted = powerDb.clone();
        Arrays.sort(sorted);
        // For even n this is the upper median: with 1024 bins, the 513th smallest.
        double noise = sorted[n / 2];
        double thr = noise + thresholdDb;
        // Hz per bin: 2 048 000 samples/s over 1024 bins is 2 kHz.
        double binHz = (double) sampleRate / n;
        for (int i = 0; i < n; ) {
            if (powerDb[i] <= thr) { i++; continue; }
            int lo = i;
            while (i < n && powerDb[i] > thr) i++;
            int hi = i - 1;
            // i already sits past the run, so a one-bin run is simply skipped.
            if (hi - lo + 1 < MIN_BINS) continue;
            double peak = Double.NEGATIVE_INFINITY, wSum = 0, pSum = 0;
            for (int k = lo; k <= hi; k++) {
                peak = Math.max(peak, powerDb[k]);
                // Linear power relative to the floor: a bin 20 dB up weighs 100 and one 10 dB up
                // weighs 10, so the centroid leans toward the strongest bins.
                double lin = Math.pow(10, (powerDb[k] - noise) / 10);
                wSum += lin * k;
                pSum += lin;
            }
            double centroid = wSum / pSum;
            Signal s = new Signal();
            s.loBin = lo;
            s.hiBin = hi;
            s.centerBin = (int) Math.round(centroid);
            // Bin n/2 is the tuned centre: with n = 1024, a centroid of 612.0 and 2 kHz bins lies
            // 200 kHz above centerHz.
            s.centerHz = centerHz + (centroid - n / 2) * binHz;
            // The width counts whole bins of the run; it is not a −3 dB width.
            s.bwHz = (hi - lo + 1) * binHz;
            s.noiseDb = noise;
            s.peakDb = peak;
            // SNR comes from the run's peak bin, not its mean.
            s.snrDb = peak - noise;
            out.add(s);
        }
        // Sorted by descending SNR; List.sort is stable, so equal SNRs keep their frequency order.
        out.sort((a, b) -> Double.compare(b.snrDb, a.snrDb));
        // The subList is copied so the result does not hold a view into the larger list.
        return out.size() > maxSignals ? new ArrayList<>(out.subList(0, maxSignals)) : out;
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Narrowband sub-noise / weak-signal detection for emitters that sit below
 * the wideband noise floor, where a power filter + FFT can't see them.
 * <p>
 * Method: channelize the wideband block (SignalChannelizer), then on each
 * channel compute time-averaged spectral lines two ways — the plain
 * cyclic-spectrum (spectral-correlation) line magnitude and its conjugate twin.
 * A modulated emitter has a strong line at its symbol cycle frequency; thermal
 * noise is white/temporally flat. A peak-over-median (MAD-normalised) gate keeps
 * only structured (modulated) energy. Channels overlapping already known
 * signals are skipped, and at most the four strongest results are returned.
 */
public final class WeakSignalDetector {

    /**
     * Alphas step by (0.5 − 0.02)/48 = 0.01, from 0.03 up to A_MAX; 0.02 itself is never
     * evaluated.
     */
    private static final int STEPS = 48;                 // line-magnitude eval freqs
    private static final double A_MIN = 0.02;            // cycles/sample
    private static final double A_MAX = 0.5;

    private WeakSignalDetector() {}

    public static List<RfSignalDetector.Signal> sweep(float[] re, float[] im,
                                                      double fs, long centerHz, int fftN,
                                                      List<RfSignalDetector.Signal> known,
                                                      int chans, double minSnrDb) {
        List<RfSignalDetector.Signal> out = new ArrayList<>();
        int n = re == null ? 0 : Math.min(re.length, im.length);
        // At least 1024 samples and two channels are needed; otherwise an empty list is returned.
        if (n < 1024 || chans < 2) return out;
        double bw = fs / chans;
        for (int c = 0; c < chans; c++) {
            // Channel centres tile the band upward from −fs/2. For example, fs = 2 MHz and chans =
            // 8 give bw = 250 kHz, with channel 0 at −875 kHz.
            double coff = -fs / 2.0 + (c + 0.5) * bw;
            double cf = centerHz + coff;
            if (overlapsKnown(cf, bw, known)) continue;
            SignalChannelizer.Channel ch = SignalChannelizer.channelize(
                    re, im, fs, coff / fs, bw * 0.9, 1024);
            if (ch == null || ch.length() < 256) continue;

            int L = ch.length();
            double pow = 0;
            for (int i = 0; i < L; i++) pow += ch.re[i] * ch.re[i] + ch.im[i] * ch.im[i];
            // Mean power per sample. The 1e-12 keeps a silent channel from dividing by zero in
            // lineMag.
            double nl = pow / L + 1e-12;

            double[] mag = new double[STEPS];
            double[] cmr = new double[STEPS];
            for (int s = 0; s < STEPS; s++) {
                double a = A_MIN + (A_MAX - A_MIN) * (s + 1) / STEPS;
                mag[s] = lineMag(ch.re, ch.im, a, nl, false);
                cmr[s] = lineMag(ch.re, ch.im, a, nl, true);
            }
            int iMag = argmax(mag);
            int iCmr = argmax(cmr);
            // The score is how many MADs the peak sits above the median; the 1e-9 guards a flat
            // spectrum.
            double sMag = (mag[iMag] - median(mag)) / (mad(mag, median(mag)) + 1e-9);
            double sCmr = (cmr[iCmr] - median(cmr)) / (mad(cmr, median(cmr)) + 1e-9);
            // On a tie the plain line wins.
            boolean useCmr = sCmr > sMag;
            double rawSnr = useCmr ? sCmr : sMag;
            int aIdx = useCmr ? iCmr : iMag;
            if (rawSnr < minSnrDb) continue;

            RfSignalDetector.Signal s = new RfSignalDetector.Signal();
            s.centerHz = cf;
            s.bwHz = bw * 0.6;
            s.weak = true;
            // This must repeat the sweep's alpha formula, scaled by the channel rate ch.fs rather
            // than fs.
            s.cyclicHz = (A_MIN + (A_MAX - A_MIN) * (aIdx + 1) / STEPS) * ch.fs;
            s.label = useCmr ? "conj" : "";
            s.snrDb = Math.min(20.0, rawSnr);
            s.noiseDb = -12.0;
            s.peakDb = s.noiseDb + s.snrDb;
            // synthetic waterfall row placement (UI slices the FFT row by bin)
            int centerBin = (int) ((coff / fs + 0.5) * fftN);
            // For example, fs = 2 MHz, fftN = 1024 and bw = 250 kHz span 150 kHz, so halfBins =
            // (int) 38.4 = 38.
            int halfBins = Math.max(1, (int) (bw * 0.6 / fs * fftN / 2));
            s.centerBin = clamp(centerBin, 0, fftN - 1);
            s.loBin = clamp(centerBin - halfBins, 0, fftN - 1);
            s.hiBin = clamp(centerBin + halfBins, 0, fftN - 1);
            out.add(s);
        }
        // List.sort is stable, so results tied at the 20 dB cap keep channel order.
        out.sort((x, y) -> Double.compare(y.snrDb, x.snrDb));
        if (out.size() > 4) out = new ArrayList<>(out.subList(0, 4));
        return out;
    }

    /** Time-averaged spectral-correlation line magnitude at cycle alpha. */
    private static double lineMag(float[] re, float[] im, double alpha, double nl, boolean conj) {
        // The lag is about half a cycle period: alpha 0.5 gives 1 and alpha 0.03 gives 17.
        int lag = (int) Math.round(0.5 / alpha);
        if (lag < 1) lag = 1;
        // With at least 256 channel samples the cap is at least 64, above the largest sweep lag.
        int maxLag = re.length / 4;
        if (lag > maxLag) lag = maxLag;
        double[] r = conj
                ? Cyclostationary.conjCyclicAutocorr(re, im, alpha, lag)
                : Cyclostationary.cyclicAutocorr(re, im, alpha, lag);
        return Math.sqrt(r[0] * r[0] + r[1] * r[1]) / nl;
    }

    private static int argmax(double[] v) {
        int best = 0;
        for (int i = 1; i < v.length; i++) if (v[i] > v[best]) best = i;
        return best;
    }

    private static double median(double[] in) {
        double[] v = in.clone();
        Arrays.sort(v);
        int n = v.length;
        return n % 2 == 1 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2.0;
    }

    private static double mad(double[] in, double med) {
        double[] d = new double[in.length];
        for (int i = 0; i < in.length; i++) d[i] = Math.abs(in[i] - med);
        return median(d);
    }

    private static boolean overlapsKnown(double cf, double bw, List<RfSignalDetector.Signal> k) {
        if (k == null) return false;
        double lo = cf - bw / 2, hi = cf + bw / 2;
        for (RfSignalDetector.Signal s : k) {
            double a = s.centerHz - s.bwHz / 2, b = s.centerHz + s.bwHz / 2;
            // Intervals are closed, so merely touching edges counts as overlap.
            if (b >= lo && a <= hi) return true;
        }
        return false;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

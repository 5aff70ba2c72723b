package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Offline analysis + synthesis for digital two-way radio (NXDN / DMR / P25 Phase 1).
 *
 * <p>Works on a recorded baseband IQ snippet: FM-discriminates it, recovers the
 * symbol timing that gives the best eye opening at the given symbol rate,
 * decides between 2-level and 4-level FSK and reports the eye quality. It can
 * also synthesize a 4FSK baseband for testing.
 */
public final class DigitalVoiceDetector {

    private DigitalVoiceDetector() {}

    /** Frame sync words for the protocols we care about. */
    public static final long P25_FRAME_SYNC = 0x5575F5FF77FFL;
    public static final long DMR_BS_VOICE_SYNC = 0x755FD7DF75F7L;
    public static final long NXDN_FSW = 0xCEF7L; // 16-bit

    /** Result of analysing one baseband IQ snippet. All rates in Hz. */
    public static final class Report {
        public String modClass = "unknown";   // "4FSK" / "2FSK" / "analog?" / "unknown"
        public double symbolRate;             // symbol rate the snippet was analysed at
        public int levels;                    // distinct symbol levels found (0, 2 or 4)
        public double eye;                    // 0..1 eye-opening quality
        public boolean syncFound;
        public String mode = "unknown";       // best guess at the protocol family
        public String detail = "";

        public String summary() {
            return String.format(Locale.US,
                    "%s %.0f sym/s  %d-level  eye %.2f  %s%s",
                    modClass, symbolRate, levels, eye, mode,
                    syncFound ? "  [sync✓]" : "");
        }
    }

    /**
     * Analyse baseband IQ (I then Q offset-binary bytes)
     * at {@code sampleRate} for symbol rate {@code symbolRate}.
     */
    public static Report analyze(byte[] iq, int iqBytes, double sampleRate, double symbolRate) {
        Report r = new Report();
        r.symbolRate = symbolRate;
        int n = iqBytes / 2;
        if (n < 64) return r;

        // 1. Instantaneous phase increment -> FM discriminator output.
        double[] disc = new double[n];
        float iLast = 0, qLast = 0;
        int m = 0;
        boolean first = true;
        for (int k = 0; k + 1 < iqBytes; k += 2, first = false) {
            // Maps offset-binary 0..255 onto about -1..+1 around a 127.5 midpoint, so no byte
            // value lands exactly on zero.
            float ii = ((iq[k] & 0xff) - 127.5f) / 127.5f;
            float qq = ((iq[k + 1] & 0xff) - 127.5f) / 127.5f;
            // The first sample only seeds the previous value, so m ends at n-1 discriminator
            // outputs.
            if (first) { iLast = ii; qLast = qq; continue; }
            // phase diff = atan2(im(cur*conj(prev)), re(cur*conj(prev)))
            double re = ii * iLast + qq * qLast;
            double im = qq * iLast - ii * qLast;
            // The result is a per-sample phase step in -π..π; steps beyond half the sample rate
            // wrap.
            disc[m++] = Math.atan2(im, re);
            iLast = ii; qLast = qq;
        }
        // Remove DC (carrier offset / deviation asymmetry).
        double mean = 0;
        for (int k = 0; k < m; k++) mean += disc[k];
        mean /= Math.max(1, m);
        for (int k = 0; k < m; k++) disc[k] -= mean;

        // 2. Symbol-timing recovery: the sampling phase that maximises the eye opening.
        double sps = sampleRate / symbolRate;
        // Two symbols are dropped so the later phase offsets stay near the end of the data; m =
        // 999, sps = 10 gives 97 symbols.
        int span = (int) (m / sps) - 2;
        if (span < 16) return r;
        double eye = -1; double[] symsBest = null;
        // Steps by about a sixth of a symbol: sps 48 tries phases 0, 8 … 40; sps 10 steps by 1 and
        // tries all 10. With sps below 1 no phase is tried and symsBest stays null.
        for (int phase = 0; phase < (int) sps; phase += Math.max(1, (int) (sps / 6.0))) {
            double[] syms = new double[span];
            for (int k = 0; k < span; k++) {
                int idx = (int) (phase + k * sps);
                // Each symbol averages ±30% of a symbol around the sampling point (sps 10 gives w
                // = 3, 7 samples). Samples past either end are skipped, not zero-filled.
                double acc = 0; int cnt = 0; int w = (int) (sps * 0.30);
                for (int j = -w; j <= w; j++) {
                    int ii = idx + j;
                    if (ii >= 0 && ii < m) { acc += disc[ii]; cnt++; }
                }
                syms[k] = cnt > 0 ? acc / cnt : 0;
            }
            double e = eyeQuality(syms);
            // Strict comparison keeps the earliest phase on ties.
            if (e > eye) { eye = e; symsBest = syms; }
        }
        // An untried sweep leaves eye at -1, which clamps to 0.
        r.eye = clamp01(eye);
        if (symsBest == null) return r;
        int levels = levelCount(symsBest);
        r.levels = levels;
        if (levels >= 4) {
            r.modClass = "4FSK";
            // 4-level signals at or above 4000 sym/s go to one family and slower ones to the
            // other.
            r.mode = (symbolRate >= 4000) ? "DMR/P25 family" : "NXDN-like";
        } else if (levels == 2) {
            r.modClass = "2FSK";
            r.mode = "2-FSK data";
        } else {
            r.modClass = "analog?";
            r.mode = "not digital-FSK";
        }
        r.detail = String.format(Locale.US, "%d symbols, eye %.2f", span, r.eye);
        return r;
    }

    /**
     * Slice symbol soft values into dibits 0..3, using thresholds midway between
     * the four level means estimated from the quartiles, so any amplitude scale works.
     */
    public static int[] toDibits(double[] f) {
        // Needs at least one value; an empty array fails inside quartiles. Dibit 0 is the most
        // negative level.
        double[] q = quartiles(f);
        double lo = avgBelow(f, q[0]);
        double m1 = between(f, q[0], q[1]);
        double m2 = between(f, q[1], q[2]);
        double hi = avgAbove(f, q[2]);
        double t0 = (lo + m1) / 2, t1 = (m1 + m2) / 2, t2 = (m2 + hi) / 2;
        int[] d = new int[f.length];
        for (int i = 0; i < f.length; i++) {
            double v = f[i];
            d[i] = v < t0 ? 0 : v < t1 ? 1 : v < t2 ? 2 : 3;
        }
        return d;
    }

    /* ---- synthesis ---- */

    /**
     * Build baseband IQ (offset-binary I/Q bytes) carrying 4FSK at the given
     * symbol rate.
     * deviationHz: frequency offset per unit symbol level (levels are ±1, ±3).
     */
    public static byte[] modulate4fsk(int[] syms, double sampleRate, double symbolRate, double deviationHz) {
        // The rounded samples-per-symbol ratio shifts the actual symbol rate when sampleRate /
        // symbolRate is not an integer.
        int sps = (int) Math.round(sampleRate / symbolRate);
        byte[] out = new byte[syms.length * sps * 2];
        double[] levels = {-3, -1, 1, 3};
        double phase = 0;
        int o = 0;
        for (int s : syms) {
            // Only the low two bits pick the level, so any int maps to 0..3. Example: deviation
            // 600 Hz at level 3 gives 1800 Hz, which at 48 kHz is about 0.236 rad per sample.
            double freq = levels[s & 3] * deviationHz;
            double dphi = 2 * Math.PI * freq / sampleRate;
            for (int k = 0; k < sps; k++) {
                // Phase carries across symbol boundaries, so the FSK is phase-continuous. The
                // values 127.5 ± 127 round to 1..255.
                out[o++] = (byte) clampByte((int) Math.round(127.5 + 127 * Math.cos(phase)));
                out[o++] = (byte) clampByte((int) Math.round(127.5 + 127 * Math.sin(phase)));
                phase += dphi;
            }
        }
        return out;
    }

    /* ---- internals ---- */

    // Histogram test: true when there are at least as many separated peaks
    // as mode centers, each pair split by a clear valley.
    static boolean valleysBetween(double[] f, double[] modeCenters) {
        double lo = modeCenters[0], hi = modeCenters[modeCenters.length - 1];
        double range = hi - lo;
        // Coinciding outer centers mean nothing to separate.
        if (range <= 0) return false;
        // Histogram padded by a quarter of the range on each side.
        double padding = range * 0.25;
        double min = lo - padding;
        int bins = 48;
        // The 48 bins cover 1.5 × range, so each is range/32 wide; values outside the padded
        // window are dropped.
        double step = range * 1.5 / bins;
        int[] hist = new int[bins];
        for (double v : f) {
            int b = (int) ((v - min) / step);
            if (b >= 0 && b < bins) hist[b]++;
        }
        // A peak must hold at least 1% of the samples, and never fewer than one.
        int threshold = Math.max(1, f.length / 100);
        // 3-bin smooth
        double[] smooth = new double[bins];
        for (int i = 0; i < bins; i++) {
            double a = 0; int c = 0;
            for (int j = i - 1; j <= i + 1; j++) if (j >= 0 && j < bins) { a += hist[j]; c++; }
            smooth[i] = a / c;
        }
        // Find peaks (local max above threshold)
        List<Integer> peaks = new ArrayList<>();
        for (int i = 0; i < bins; i++) {
            double left = i > 0 ? smooth[i - 1] : -1;
            double right = i + 1 < bins ? smooth[i + 1] : -1;
            // Using ≥ on the left and > on the right credits a flat top to its rightmost bin. The
            // -1 sentinels let the first and last bins be peaks.
            if (smooth[i] >= threshold && smooth[i] >= left && smooth[i] > right) {
                peaks.add(i);
            }
        }
        if (peaks.isEmpty()) return false;
        // Count separated peaks: a peak counts when the dip before it drops below half the smaller peak height
        int valleysFound = 1;
        int lastPeak = peaks.get(0);
        for (int p = 1; p < peaks.size(); p++) {
            int cur = peaks.get(p);
            // find min between lastPeak and cur
            double min_val = Double.MAX_VALUE;
            for (int k = lastPeak; k <= cur; k++) if (smooth[k] < min_val) min_val = smooth[k];
            double dip = Math.min(smooth[lastPeak], smooth[cur]);
            // When a peak is not split off, the taller of the two stays the reference for the next
            // comparison.
            if (min_val < dip * 0.5) { valleysFound++; lastPeak = cur; }
            else if (smooth[cur] > smooth[lastPeak]) lastPeak = cur;
        }
        return valleysFound >= modeCenters.length;
    }

    private static double eyeQuality(double[] s) {
        double mean = 0; for (double v : s) mean += v; mean /= s.length;
        double var = 0; for (double v : s) { double d = v - mean; var += d * d; }
        var /= s.length;
        // A near-constant input yields eye 0 rather than dividing by zero.
        if (var < 1e-9) return 0;
        // Residual spread around the nearest of four levels relative to total variance; higher = cleaner eye.
        double[] q = quartiles(s);
        double l0 = avgBelow(s, q[0]), l1 = between(s, q[0], q[1]),
               l2 = between(s, q[1], q[2]), l3 = avgAbove(s, q[2]);
        double within = 0;
        double[] levels = {l0, l1, l2, l3};
        for (double v : s) {
            double best = Double.MAX_VALUE;
            for (double lv : levels) { double d = v - lv; best = Math.min(best, d * d); }
            within += best;
        }
        within /= s.length;
        // Example: a residual of 0.1 against a variance of 1.0 scores 0.9.
        return clamp01(1.0 - within / var);
    }

    private static int levelCount(double[] s) {
        double[] q = quartiles(s);
        double l0 = avgBelow(s, q[0]), l1 = between(s, q[0], q[1]),
               l2 = between(s, q[1], q[2]), l3 = avgAbove(s, q[2]);
        double span = l3 - l0;
        if (span < 1e-6) return 0;
        // 4 distinct levels when adjacent gaps are each a real share of the span
        // AND the symbol histogram shows separated peaks at the four level centers.
        double thr = span * 0.15;
        boolean all = (l1 - l0 > thr) && (l3 - l2 > thr) && (l2 - l1 > thr);
        if (all && valleysBetween(s, new double[]{l0, l1, l2, l3})) return 4;
        if (valleysBetween(s, new double[]{l0, l3})) return 2;
        return 0;
    }

    private static double[] quartiles(double[] a) {
        double[] b = a.clone(); Arrays.sort(b);
        int n = b.length;
        // Takes plain sorted-index picks with no interpolation: n = 100 gives indices 25, 50 and
        // 75. The clone leaves the caller's order intact.
        return new double[]{b[n / 4], b[n / 2], b[n * 3 / 4]};
    }
    /**
     * The outer averages include values equal to the threshold. Between() excludes both ends, so a
     * value equal to a middle quartile falls into no middle group.
     */
    private static double avgBelow(double[] a, double t) { double s = 0; int c = 0; for (double v : a) if (v <= t) { s += v; c++; } return c > 0 ? s / c : t; }
    private static double avgAbove(double[] a, double t) { double s = 0; int c = 0; for (double v : a) if (v >= t) { s += v; c++; } return c > 0 ? s / c : t; }
    private static double between(double[] a, double lo, double hi) { double s = 0; int c = 0; for (double v : a) if (v > lo && v < hi) { s += v; c++; } return c > 0 ? s / c : (lo + hi) / 2; }
    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }
    private static int clampByte(int v) { return v < 0 ? 0 : Math.min(255, v); }
}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.List;

/**
 * Characterizes a run of OOK pulse durations in microseconds: clusters them
 * into a short and a long level, then estimates the line coding, the baud rate
 * and whether a rolling code is likely.
 */
public final class Rtl433Census {

    public enum Coding { UNKNOWN, OOK_PWM, OOK_PPM, MANCHESTER, NRZ }

    public static final class Result {
        public int pulseCount;
        public double shortUs, longUs;        // the two levels (shortUs <= longUs)
        public double confidence;             // 0..1 bimodal fit quality
        public Coding coding = Coding.UNKNOWN;
        public int[] manchesterBits;          // decoded bits when MANCHESTER, else empty
        public double baudEstimate;           // 1 / shortUs, in symbols per second
        public boolean rollingCodeLikely;     // at least 40 data bits
    }

    private Rtl433Census() {}

    public static Result analyze(double[] pulsesUs) {
        Result r = new Result();
        r.pulseCount = pulsesUs == null ? 0 : pulsesUs.length;
        // With fewer than 6 pulses only pulseCount is set; coding stays UNKNOWN and manchesterBits
        // stays null.
        if (pulsesUs == null || pulsesUs.length < 6) return r;

        // ---- 1. two-level clustering (k-means with k=2) ----
        double lo = pulsesUs[0], hi = pulsesUs[0];
        for (double p : pulsesUs) { lo = Math.min(lo, p); hi = Math.max(hi, p); }
        // Centres are seeded at the extremes, and ties go to the low cluster. Identical pulses
        // give span 0 and confidence 0.
        double cLo = lo, cHi = hi;
        // Stops after at most 20 passes, or earlier once both centres move less than 1e-6 us.
        for (int it = 0; it < 20; it++) {
            double sumLo = 0, sumHi = 0; int nLo = 0, nHi = 0;
            for (double p : pulsesUs) {
                if (Math.abs(p - cLo) <= Math.abs(p - cHi)) { sumLo += p; nLo++; }
                else { sumHi += p; nHi++; }
            }
            // An empty cluster keeps its previous centre instead of dividing by zero.
            double nLo2 = nLo > 0 ? sumLo / nLo : cLo, nHi2 = nHi > 0 ? sumHi / nHi : cHi;
            if (Math.abs(nLo2 - cLo) < 1e-6 && Math.abs(nHi2 - cHi) < 1e-6) {
                cLo = nLo2; cHi = nHi2; break;
            }
            cLo = nLo2; cHi = nHi2;
        }
        r.shortUs = Math.min(cLo, cHi);
        r.longUs = Math.max(cLo, cHi);

        // confidence: how tightly the data hugs its two centers
        double err = 0;
        for (double p : pulsesUs) {
            double c = Math.abs(p - r.shortUs) <= Math.abs(p - r.longUs) ? r.shortUs : r.longUs;
            err += (p - c) * (p - c);
        }
        double rms = Math.sqrt(err / pulsesUs.length);
        double span = r.longUs - r.shortUs;
        // RMS error relative to half the gap, clamped to 0..1. With centres 400 and 800 and an RMS
        // of 50: 1 - 50/200 = 0.75.
        r.confidence = span > 0 ? Math.max(0.0, Math.min(1.0, 1.0 - rms / (span / 2))) : 0.0;

        // ---- 2. coding scheme ----
        // A long/short ratio near 2 with similar variance on both phases points
        // to Manchester; otherwise the phase whose runs vary more carries the data.
        double vEven = levelVariance(pulsesUs, 0, r.shortUs, r.longUs), vOdd = levelVariance(pulsesUs, 1, r.shortUs, r.longUs);
        // The floor guards against a zero short level.
        double ratio = r.longUs / Math.max(1e-9, r.shortUs);
        double balance = Math.max(vEven, vOdd) > 0
                ? Math.min(vEven, vOdd) / Math.max(vEven, vOdd) : 0;
        boolean nearDouble = ratio > 1.6 && ratio < 2.5;

        // Levels within a ratio of 1.35 are treated as a single width, hence NRZ.
        if (ratio < 1.35) {
            r.coding = Coding.NRZ;
        } else if (nearDouble && balance > 0.3) {
            r.coding = Coding.MANCHESTER;
            r.manchesterBits = decodeManchester(pulsesUs, r.shortUs);
            if (r.manchesterBits.length == 0) r.coding = Coding.OOK_PWM; // runs did not decode
        } else if (vEven > vOdd * 1.5) {
            r.coding = Coding.OOK_PWM;   // mark runs vary = data lives there
        } else if (vOdd > vEven * 1.5) {
            r.coding = Coding.OOK_PPM;   // gap runs vary = data lives there
        } else {
            r.coding = Coding.OOK_PWM;   // no clear winner
        }

        // ---- 3. baud + rolling-code heuristic ----
        r.baudEstimate = r.shortUs > 0 ? 1_000_000.0 / r.shortUs : 0;
        // Without Manchester bits, every two runs count as one bit, so 80 pulses give 40 bits and
        // rollingCodeLikely is true.
        int dataBits = r.manchesterBits != null ? r.manchesterBits.length : pulsesUs.length / 2;
        r.rollingCodeLikely = dataBits >= 40;
        if (r.manchesterBits == null) r.manchesterBits = new int[0];
        return r;
    }

    /** Population variance of every second run, starting at index phase. */
    private static double levelVariance(double[] us, int phase, double lo, double hi) {
        double sum = 0; int n = 0;
        for (int i = phase; i < us.length; i += 2) { sum += us[i]; n++; }
        if (n == 0) return 0;
        double mean = sum / n;
        double var = 0;
        for (int i = phase; i < us.length; i += 2) var += (us[i] - mean) * (us[i] - mean);
        return var / n;
    }

    /** Decode a run-length tape in units of shortUs: a one-unit run gives a 1,
     *  longer runs give that many 0s. Returns EMPTY when any run lies outside
     *  0.5..2.5 units. */
    private static int[] decodeManchester(double[] us, double shortUs) {
        List<Integer> bits = new ArrayList<>();
        for (double v : us) {
            double units = v / shortUs;
            // Any run outside 0.5..2.5 units empties the whole result.
            if (units < 0.5 || units > 2.5) return new int[0];
            // The rounded count is always 1, 2 or 3, since 2.5 rounds up to 3.
            int n = (int) Math.round(units);
            for (int i = 0; i < n; i++) bits.add(n == 1 ? 1 : 0);
        }
        int[] out = new int[bits.size()];
        for (int i = 0; i < out.length; i++) out[i] = bits.get(i);
        return out;
    }
}

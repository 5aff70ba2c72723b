package com.valbeno.dronehunter.dsp.iridium;

/**
 * Differential QPSK helpers for Iridium bursts: carrier-offset estimation, derotation,
 * symbol/bit mapping, a simple modulator and unique-word search.
 */
public final class IridiumDemod {
    /**
     * Static helpers only; no instances.
     */
    private IridiumDemod() {}

    /** Estimate carrier frequency offset (rad/sample) by differential phase average. */
    public static double estimateCfoRad(double[] re, double[] im) {
        // accRe and accIm hold the imaginary and real parts of the summed x[i]·conj(x[i-1]). The
        // atan2 of that sum is the mean phase step per sample, in (-pi, pi]. With fewer than two
        // samples both stay 0, and atan2(0, 0) returns 0.
        double accRe = 0, accIm = 0;
        for (int i = 1; i < re.length; i++) {
            accRe += im[i] * re[i - 1] - re[i] * im[i - 1];
            accIm += re[i] * re[i - 1] + im[i] * im[i - 1];
        }
        return Math.atan2(accRe, accIm);
    }

    /** Rotate the IQ stream by -cfoRad per sample. */
    public static void derotate(double[] re, double[] im, double cfoRad) {
        // Works in place. The angle is computed from i directly rather than accumulated, so
        // rounding error does not grow along the buffer.
        for (int i = 0; i < re.length; i++) {
            double c = Math.cos(-cfoRad * i), s = Math.sin(-cfoRad * i);
            double nr = re[i] * c - im[i] * s;
            double ni = re[i] * s + im[i] * c;
            re[i] = nr;
            im[i] = ni;
        }
    }

    /** QPSK differential demod: one phase-difference symbol (0..3) per {@code samplesPerSymbol}
     * samples, starting at sample {@code phaseOffset}.
     * {@link #demodSymbols(double[], double[], int)} uses the symbol midpoint as the default offset. */
    public static int[] demodSymbols(double[] re, double[] im, int samplesPerSymbol, int phaseOffset) {
        // samplesPerSymbol must be positive. The count is floored, so trailing samples that don't
        // fill a symbol are dropped.
        int n = (re.length - phaseOffset) / samplesPerSymbol;
        int[] syms = new int[Math.max(0, n)];
        if (n <= 0) return syms;
        // prevPhase starts at the first sampled point, so syms[0] is always 0. Real data begins at
        // the second symbol.
        double prevPhase = Math.atan2(im[phaseOffset], re[phaseOffset]);
        for (int s = 0; s < n; s++) {
            int idx = phaseOffset + s * samplesPerSymbol;
            if (idx >= re.length) {
                syms[s] = syms[Math.max(0, s - 1)];
                continue;
            }
            double phase = Math.atan2(im[idx], re[idx]);
            double dPhase = phase - prevPhase;
            while (dPhase <= -Math.PI) dPhase += 2 * Math.PI;
            while (dPhase > Math.PI) dPhase -= 2 * Math.PI;
            // Rounds the wrapped difference to the nearest quarter turn and maps it into 0..3. For
            // example, +pi/2 gives 1, -pi/2 gives -1 and then 3, and pi gives 2.
            syms[s] = ((int) Math.round(dPhase / (Math.PI / 2.0)) % 4 + 4) % 4;
            prevPhase = phase;
        }
        return syms;
    }

    /** Convenience: midpoint sampling for callers without a known onset. */
    public static int[] demodSymbols(double[] re, double[] im, int samplesPerSymbol) {
        // The default offset is the middle of the first symbol, e.g. offset 2 when
        // samplesPerSymbol is 4.
        return demodSymbols(re, im, samplesPerSymbol, samplesPerSymbol / 2);
    }

    // Delta-symbol index -> 2-bit value
    private static final int[] DELTA_TO_BITS = {0, 2, 3, 1};
    /**
     * The two tables must stay inverses. Symbol 1 gives value 2 (bits 1,0), and BITS_TO_DELTA[2]
     * gives back 1.
     */
    private static final int[] BITS_TO_DELTA = {0, 3, 1, 2}; // inverse

    /**
     * Two bits per symbol, most significant first. The & 3 makes any int symbol wrap into 0..3.
     */
    public static int[] symbolsToBits(int[] symbols) {
        int[] bits = new int[symbols.length * 2];
        for (int i = 0; i < symbols.length; i++) {
            int b = DELTA_TO_BITS[symbols[i] & 3];
            bits[2 * i] = (b >> 1) & 1;
            bits[2 * i + 1] = b & 1;
        }
        return bits;
    }

    /**
     * An odd trailing bit is ignored. Bits must be 0 or 1, or the table index goes out of range.
     */
    public static int[] bitsToSymbols(int[] bits) {
        int n = bits.length / 2;
        int[] symbols = new int[n];
        for (int i = 0; i < n; i++) {
            symbols[i] = BITS_TO_DELTA[(bits[2 * i] << 1) | bits[2 * i + 1]];
        }
        return symbols;
    }

    /** Differentially QPSK-modulate symbols (each adds symbol * pi/2 to the phase), upsample by
     * samplesPerSymbol, then smooth with two passes of a single-pole low-pass filter. */
    public static double[][] modulateSymbols(int[] symbols, int samplesPerSymbol, double fs) {
        int n = symbols.length * samplesPerSymbol;
        double[] re = new double[n], im = new double[n];
        // Phase starts at 0, so the first symbol sets the absolute phase. The demodulator reports
        // that first symbol as 0.
        double phase = 0;
        for (int i = 0; i < symbols.length; i++) {
            phase += symbols[i] * (Math.PI / 2.0);
            while (phase > Math.PI) phase -= 2 * Math.PI;
            while (phase <= -Math.PI) phase += 2 * Math.PI;
            double c = Math.cos(phase), s = Math.sin(phase);
            for (int k = 0; k < samplesPerSymbol; k++) {
                int idx = i * samplesPerSymbol + k;
                re[idx] = c;
                im[idx] = s;
            }
        }
        // two passes of a 15.75 kHz single-pole low-pass
        lowPassDouble(re, im, 15_750, fs);
        lowPassDouble(re, im, 15_750, fs);
        return new double[][]{re, im};
    }

    /**
     * Filters in place, starting from state 0, so the first samples ramp up from zero. alpha =
     * dt/(RC+dt). For example, fs = 100 kHz gives alpha ≈ 0.497.
     */
    private static void lowPassDouble(double[] re, double[] im, double cutoffHz, double fs) {
        double dt = 1.0 / fs;
        double alpha = dt / (1.0 / (2 * Math.PI * cutoffHz) + dt);
        double r = 0, iq = 0;
        for (int i = 0; i < re.length; i++) {
            r += alpha * (re[i] - r);
            iq += alpha * (im[i] - iq);
            re[i] = r;
            im[i] = iq;
        }
    }

    public static final class UwMatch {
        public final int offset;       // symbol index into the bit stream
        public final int errors;
        public final boolean downlink;

        UwMatch(int offset, int errors, boolean downlink) {
            this.offset = offset;
            this.errors = errors;
            this.downlink = downlink;
        }
    }

    /** Slide a window over {@code bits} and return the best downlink/uplink unique-word match
     * (at most 2 mismatches), or null. */
    public static UwMatch findUniqueWord(int[] bits, int maxSkipSymbols) {
        // The strict < keeps the earliest offset on ties. At the same offset, downlink wins over
        // uplink.
        int bestErrors = Integer.MAX_VALUE;
        UwMatch best = null;
        // If bits is shorter than the word, maxOffset is negative, the loop never runs, and null
        // is returned.
        int maxOffset = Math.min(bits.length - IridiumConstants.UW_DOWNLINK.length, Math.min(maxSkipSymbols, bits.length));
        for (int off = 0; off <= maxOffset; off++) {
            int dErr = mismatches(bits, off, IridiumConstants.UW_DOWNLINK_DELTA);
            int uErr = mismatches(bits, off, IridiumConstants.UW_UPLINK_DELTA);
            if (dErr <= 2 && dErr < bestErrors) {
                bestErrors = dErr;
                best = new UwMatch(off, dErr, true);
            }
            if (uErr <= 2 && uErr < bestErrors) {
                bestErrors = uErr;
                best = new UwMatch(off, uErr, false);
            }
        }
        return best;
    }

    private static int mismatches(int[] bits, int offset, int[] delta) {
        int errs = 0;
        for (int i = 0; i < delta.length; i++) {
            // Positions past the end of bits count as mismatches.
            int byteOffset = offset + i;
            if (byteOffset >= bits.length || bits[byteOffset] != delta[i]) errs++;
        }
        return errs;
    }
}

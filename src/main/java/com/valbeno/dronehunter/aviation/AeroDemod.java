package com.valbeno.dronehunter.aviation;

/**
 * Inmarsat Aero-L (ACARS) MSK modulator / soft demodulator.
 *
 * <ul>
 *   <li>{@link #modulateMsk}: deterministic MSK->I/Q synth (used by the offline self-test).</li>
 *   <li>{@link #softDemodMsk}: phase-differential soft demod; the carrier offset is estimated
 *       from the squared symbol-end samples and removed first.</li>
 * </ul>
 */
public final class AeroDemod {

    private AeroDemod() {}

    /**
     * Continuous-phase MSK modulate. +pi/2 per bit on a 1, -pi/2 on a 0, phase integrated
     * ACROSS bit boundaries so the envelope stays constant. Output is the complex baseband as
     * parallel cos / sin(imag) arrays.
     */
    public static double[][] modulateMsk(int[] bits, int samplesPerSymbol) {
        // Each symbol moves the phase by ±pi/(2·sps) per sample, for ±pi/2 per bit. At sps = 8
        // that is ±pi/16 per sample.
        int n = bits.length * samplesPerSymbol;
        double[] re = new double[n];
        double[] im = new double[n];
        double phase = 0.0;
        int k = 0;
        for (int b : bits) {
            double dPhi = (b == 1 ? 1.0 : -1.0) * (Math.PI / 2.0) / samplesPerSymbol;
            for (int i = 0; i < samplesPerSymbol; i++) {
                phase += dPhi;
                re[k] = Math.cos(phase);
                im[k] = Math.sin(phase);
                k++;
            }
        }
        return new double[][]{re, im};
    }

    /**
     * Phase-differential soft demod. Each symbol-end sample is de-rotated by the estimated
     * carrier offset, then soft[k] = -arg(s[k] * conj(s[k-1])) / (pi/2).
     *
     * @param re     incoming Re[s] (cos component)
     * @param im     incoming Im[s] (sin component)
     * @param sps    samples per symbol
     * @param nSyms  number of symbols to demod
     * @return soft[k] per symbol; negative means bit 1
     */
    public static double[] softDemodMsk(double[] re, double[] im, int sps, int nSyms) {
        double cfo = estimateMskCfoPerSample(re, im, sps);
        // The reference starts at 1+0j, so the first symbol is measured against phase 0.
        double pCos = 1.0, pSin = 0.0;
        double[] soft = new double[nSyms];
        for (int k = 0; k < nSyms; k++) {
            // At sps = 8, symbol 0 uses sample 7 and symbol 1 uses sample 15.
            int idx = k * sps + sps - 1; // symbol-end (edge) sample
            // If the input is short, the remaining soft values keep Java's default 0.0, which is a
            // neutral decision.
            if (idx >= re.length) break;
            double cfoA = -cfo * idx; // de-rotate CFO
            double cReal = Math.cos(cfoA), sReal = Math.sin(cfoA);
            double nR0 = re[idx], nI0 = im[idx];
            double nR = nR0 * cReal - nI0 * sReal;
            double nI = nR0 * sReal + nI0 * cReal;
            double diff = Math.atan2(pCos * nI - pSin * nR, nR * pCos + nI * pSin); // arg s[n]*conj(s[n-1])
            soft[k] = -diff / (Math.PI / 2.0);
            // The de-rotated sample becomes the reference for the next symbol.
            pSin = nI; pCos = nR;
        }
        return soft;
    }

    /**
     * Hard bit decisions from the differential demod: negative soft value -> 1, otherwise 0.
     */
    public static int[] demodBits(double[] re, double[] im, int sps, int nSyms) {
        double[] soft = softDemodMsk(re, im, sps, nSyms);
        int[] out = new int[nSyms];
        for (int i = 0; i < out.length; i++) out[i] = soft[i] < 0 ? 1 : 0;
        return out;
    }

    /**
     * Data-independent MSK carrier-offset estimate in radians per sample. Squaring turns the
     * ±pi/2 phase step of each symbol into pi, so the squared symbol-end samples one symbol apart
     * differ by pi plus the offset over sps samples, whatever the bits.
     */
    private static double estimateMskCfoPerSample(double[] re, double[] im, int sps) {
        double cRe = 0, cIm = 0;
        for (int n = 2 * sps - 1; n < re.length; n += sps) {
            int m = n - sps;
            double aR = re[n] * re[n] - im[n] * im[n], aI = 2 * re[n] * im[n];
            double bR = re[m] * re[m] - im[m] * im[m], bI = 2 * re[m] * im[m];
            cRe -= aR * bR + aI * bI; // negated to remove the pi step
            cIm -= aI * bR - aR * bI;
        }
        return Math.atan2(cIm, cRe) / (2.0 * sps);
    }
}

package com.valbeno.dronehunter.maritime;

/**
 * Complex front-end helpers: cu8 to complex (I,Q) conversion, anti-alias
 * low-pass design, and a streaming complex decimating FIR.
 */
public final class MaritimeFrontEnd {

    private MaritimeFrontEnd() { /* static helpers only */ }

    // ════════════════════════════════════════════════════════════════════
    //  LIVE PATH — cu8 (interleaved uint8 I,Q) → double[] [2][n] complex
    // ════════════════════════════════════════════════════════════════════

    /** cu8 {@code (I,Q)(I,Q)…} (2 uint8 per complex sample) → a {@code double [2][n]}
     *  complex (I,Q) pair, DC-centred and scaled to roughly ±1.0. Pure Java, no native
     *  dep. */
    public static double[][] cu8ToComplex(byte[] cu8, int n) {
        // n counts bytes, not samples. A trailing odd byte is dropped.
        int n_i = n / 2;
        double[] I = new double[n_i], Q = new double[n_i];
        for (int k = 0; k < n_i; k++) {
            int o = k * 2;
            // Example: 0 → −1.0, 255 → +1.0, 128 → +0.0039.
            I[k] = ((cu8[o] & 0xFF) - 127.5) / 127.5;
            Q[k] = ((cu8[o + 1] & 0xFF) - 127.5) / 127.5;
        }
        return new double[][] { I, Q };
    }

    /** Anti-alias low-pass for a decimation factor: cutoff {@code 0.45 / decimation},
     *  designed with {@link StdcDemod#designLowpass}. */
    public static double[] antiAlias(int decimation, int taps) {
        // Example: decimation 8 gives cutoff 0.45/8 = 0.05625.
        return StdcDemod.designLowpass(0.45 / decimation, taps);
    }

    /**
     * Streaming complex decimating FIR.
     *
     * <p>Each output at absolute input index {@code o} (stepping by {@code decim}) is
     * {@code Σ_k taps[k]·x[o − k]}, computed from a carried-history + input working
     * buffer, with the tail carried to the next block — so output spacing does not
     * depend on how the input is chunked. Stateful: construct ONE instance per
     * receiver and call {@link #process} per block in order.</p>
     */
    public static final class Decimator {
        private final double[] taps;
        private final int decim;
        private final int order;        // taps - 1
        private final double[] carryR;  // last `order` real inputs, for the next block
        private final double[] carryI;
        private long inPos;             // absolute input index of the next input sample
        private long nextOut;           // absolute index of the next pending output

        public Decimator(double[] taps, int decim) {
            this.taps = taps;
            this.decim = decim;
            // taps must be non-empty. An empty array gives order −1, and the carry allocation
            // throws.
            this.order = taps.length - 1;
            // Carries start at zero, so the first outputs treat samples before stream start as 0.
            this.carryR = new double[order];
            this.carryI = new double[order];
        }

        /**
         * Filter one block: returns the NEW decimated complex samples ({@code double [2][n]}).
         * Zero input → stays 0.
         * Stateful across blocks (callers must keep one instance per source).
         */
        public double[][] process(double[] iIn, double[] qIn) {
            int n = iIn.length;
            // qIn is expected to have at least iIn's length, since both are copied with n =
            // iIn.length.
            int total = carryR.length + n, order = this.order;
            double[] R = new double[total], I = new double[total];
            System.arraycopy(carryR, 0, R, 0, order);
            System.arraycopy(carryI, 0, I, 0, order);
            System.arraycopy(iIn, 0, R, order, n);
            System.arraycopy(qIn, 0, I, order, n);

            // R[0] holds absolute input index base, so absolute index o sits at R[o − base].
            // Because o ≥ inPos, o − base ≥ order, and buf − k never goes below 0.
            long base = inPos - order, end = inPos + n - 1;
            // Starting at nextOut keeps decimation phase across blocks. Example with 5 taps and
            // decim 3: block one (n = 10) outputs o = 0, 3, 6, 9. Block two outputs 12, 15, 18.
            long firstO = Math.max(nextOut, inPos), lastO = end;
            int count = 0;
            for (long o = firstO; o <= lastO; o += decim) count++;
            double[] outR = new double[count];
            double[] outI = new double[count];

            long o = Math.max(nextOut, inPos);
            int idx = 0;
            for (; o <= lastO; o += decim, idx++) {
                int buf = (int) (o - base);
                double accR = 0, accI = 0;
                for (int k = 0; k < taps.length; k++) {
                    accR += R[buf - k] * taps[k];
                    accI += I[buf - k] * taps[k];
                }
                outR[idx] = accR;
                outI[idx] = accI;
            }
            // o is now the first output index past this block, which is where the next block
            // resumes.
            nextOut = o;
            inPos += n;
            // carry the last `order` samples of this working buffer
            System.arraycopy(R, total - order, carryR, 0, order);
            System.arraycopy(I, total - order, carryI, 0, order);
            return new double[][] { outR, outI };
        }
    }
}

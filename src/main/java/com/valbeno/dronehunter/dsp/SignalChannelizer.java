package com.valbeno.dronehunter.dsp;

/**
 * Wideband → per-signal baseband channelizer: centers a detected signal at
 * DC, low-passes it and decimates so the sample rate is a small multiple of
 * the signal bandwidth.
 */
public final class SignalChannelizer {

    public static final class Channel {
        /** Channelized baseband, centered at DC, at {@link #fs}. */
        public final float[] re, im;
        /** Output sample rate after decimation. */
        public final double fs;
        Channel(float[] re, float[] im, double sampleRate) {
            this.re = re; this.im = im; this.fs = sampleRate;
        }
        public int length() { return re.length; }
    }

    private SignalChannelizer() {}

    /**
     * Mix {@code offsetHz} (in cycles per input sample) to DC, low-pass and
     * decimate to about 4 samples per {@code bwHz}.
     * Returns null when the signal is too short to channelize meaningfully
     * (< 64 output samples).
     *
     * @param maxOutLen  hard cap on output length (excess dropped from the tail)
     */
    public static Channel channelize(float[] iIn, float[] qIn,
                                     double sampleRate, double offsetHz,
                                     double bwHz, int maxOutLen) {
        // Extra samples in the longer array are ignored.
        int n = Math.min(iIn.length, qIn.length);
        if (n < 64) return null;

        // Decimation: 4 samples per occupied bandwidth.
        int dec = (int) Math.round(sampleRate / Math.max(1.0, 4.0 * bwHz));
        // Example: 20 MHz input with 1 MHz bandwidth gives dec 5 and 4 MHz output. dec is clamped
        // to 1..64.
        if (dec < 1) dec = 1;
        if (dec > 64) dec = 64;

        // 0.45/dec sits just below the output Nyquist of 0.5/dec. Taps grow by 8 per decimation
        // step and stay odd for a centre tap, capped at 129 from dec 16. Example: dec 5 gives 41.
        double cutoffNorm = 0.45 / dec;                 // normalized vs input rate
        int taps = Math.min(129, (dec * 8) | 1);

        double[] h = lowpass(taps, cutoffNorm);
        // Only the input needed for maxOutLen outputs is mixed.
        int nMix = Math.min(n, maxOutLen * dec + taps);
        // Output k reads inputs k*dec through k*dec+taps-1, so the last window ends inside nMix.
        // Because outLen never exceeds maxOutLen, a maxOutLen under 64 always returns null.
        int outLen = (nMix - taps) / dec;
        if (outLen < 64) return null;
        if (outLen > maxOutLen) outLen = maxOutLen;

        // Mixer to DC: y[i] = x[i] · e^{-j fc · i}.
        double fc = 2.0 * Math.PI * offsetHz;
        float[] mix_i = new float[nMix];
        float[] mix_q = new float[nMix];
        double cRe = 1, cIm = 0;
        // Phasor recurrence: one complex multiply per sample instead of cos and sin, at the cost
        // of slow magnitude drift.
        double dRe = Math.cos(-fc), dIm = Math.sin(-fc);
        for (int i = 0; i < nMix; i++) {
            double xi = iIn[i], xq = qIn[i];
            mix_i[i] = (float) (xi * cRe - xq * cIm);
            mix_q[i] = (float) (xi * cIm + xq * cRe);
            double ncRe = cRe * dRe - cIm * dIm;
            double ncIm = cRe * dIm + cIm * dRe;
            // Renormalize every 1024 steps to keep phase unit modulus.
            if ((i & 0x3FF) == 0) {
                // Runs at i = 0 and every 1024 samples after.
                double m = Math.sqrt(ncRe * ncRe + ncIm * ncIm);
                if (m > 1e-9) { ncRe /= m; ncIm /= m; }
            }
            cRe = ncRe; cIm = ncIm;
        }

        float[] outI = new float[outLen];
        float[] outQ = new float[outLen];
        int off = taps / 2;
        for (int k = 0; k < outLen; k++) {
            // center and off cancel out, so output k lags its input by taps/2 samples.
            int center = k * dec + off;
            double sI = 0, sQ = 0;
            for (int t = 0; t < taps; t++) {
                int idx = center + t - off;
                double hv = h[t];
                sI += mix_i[idx] * hv;
                sQ += mix_q[idx] * hv;
            }
            outI[k] = (float) sI;
            outQ[k] = (float) sQ;
        }
        return new Channel(outI, outQ, sampleRate / dec);
    }

    // ──────────────────────────────────────────────────────────────────
    // Fixed-length waveform feature vector from a channelized snippet.
    //
    // Layout (6 dims):
    //   [0] C40           tanh-squashed fourth-order cumulant
    //   [1] C42           tanh-squashed
    //   [2] cyc strength  cyclic correlation strength (0..1)
    //   [3] cyc alpha     alpha / 0.5, clamped to 0..1
    //   [4] OFDM score    tanh-squashed cyclic-prefix metric
    //   [5] PAPR          peak/mean power ratio, tanh-squashed
    // ──────────────────────────────────────────────────────────────────
    public static final int IQ_FEATN = 6;

    /**
     * Compute a {@link #IQ_FEATN}-dim feature vector characterizing the
     * channelized signal's waveform. All components are in [0, 1] or
     * [-1, 1].
     */
    public static double[] waveformFeatures(float[] iBase, float[] qBase,
                                            double channelSampleRate) {
        double[] f = new double[IQ_FEATN];
        int n = Math.min(iBase.length, qBase.length);
        // Input this short returns all zeros.
        if (n < 64) return f;

        AmcCumulants.Features amc = AmcCumulants.features(iBase, qBase);
        f[0] = Math.tanh(amc.c40 * 0.6);
        f[1] = Math.tanh(amc.c42 * 0.6);

        Cyclostationary.Cyclic cyc = Cyclostationary.estimateBaud(
                iBase, qBase, new int[]{1, 2, 3}, 0.02, 0.50, 32, 0.7);
        f[2] = clamp01(cyc.strength);
        f[3] = clamp01(cyc.alpha / 0.5);

        // Below 320 samples, the OFDM score stays 0.
        if (n >= 320) {
            f[4] = Math.tanh(Math.max(0, Cyclostationary.detectOfdm(
                    iBase, qBase, new int[]{64, 128}, 16, 3.0).metric) / 6.0);
        }

        // Peak-to-mean power ratio.
        double sum = 0, peak = 0;
        for (int i = 0; i < n; i++) {
            double p = iBase[i] * iBase[i] + qBase[i] * qBase[i];
            sum += p;
            if (p > peak) peak = p;
        }
        double mean = sum / n;
        // All-zero input counts as ratio 1.
        double papr = mean > 1e-12 ? peak / mean : 1.0;
        // A constant envelope gives 0. A ratio of 5 gives tanh(1), about 0.76.
        f[5] = Math.tanh((papr - 1.0) / 4.0);
        return f;
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Hann-windowed sinc scaled to unity DC gain. taps must be at least 2, and channelize always
     * passes 9 or more. The window makes the first and last taps zero.
     */
    private static double[] lowpass(int taps, double fcNorm) {
        double[] h = new double[taps];
        double sum = 0;
        int m = taps - 1;
        for (int i = 0; i < taps; i++) {
            double x = i - m / 2.0;
            double sinc = Math.abs(x) < 1e-9
                    ? 2 * fcNorm
                    : Math.sin(2 * Math.PI * fcNorm * x) / (Math.PI * x);
            // Hann window.
            double window = 0.5 * (1 - Math.cos(2 * Math.PI * i / m));
            h[i] = sinc * window;
            sum += h[i];
        }
        for (int i = 0; i < taps; i++) h[i] /= sum;
        return h;
    }
}

package com.valbeno.dronehunter.detection;

import java.util.Arrays;

/**
 * Model-free acoustic signature analysis.
 *
 * <h3>Spectral Line Structure — cepstrum</h3>
 * A propeller spectrum consists of lines spaced at the blade-passage frequency f0 (plus
 * harmonics). The cepstrum shows that spacing as a peak at the matching quefrency; the search
 * is limited to the quefrencies of the {@link #F0_MIN_HZ}..{@link #F0_MAX_HZ} band.
 *
 * <h3>Propeller Amplitude Modulation</h3>
 * The block envelope (blocks of {@link #MOD_DECIMATION} samples) is Goertzel-scanned for a
 * strong periodic component in 80–700 Hz.
 *
 * Both analyses consume samples only. Every output carrying a confidence is in [0,1] and
 * degrades to 0.
 */
public final class AcousticSignatures {

    private AcousticSignatures() {}

    /** Cepstral fundamental search band. */
    public static final double F0_MIN_HZ = 80.0;
    public static final double F0_MAX_HZ = 2600.0;

    /** Block size for the modulation envelope. */
    public static final int MOD_DECIMATION = 32;
    private static final double MOD_MIN_HZ = 80.0;
    private static final double MOD_MAX_HZ = 700.0;

    /**
     * Peak-to-median ratio above which the cepstral strength starts to rise; it saturates to 1
     * at twice this ratio.
     */
    private static final double NOISE_CEILING_CEPSTRAL = 4.5;

    /**
     * Peak-to-mean Goertzel power ratio above which the modulation strength starts to rise; it
     * saturates to 1 at twice this ratio.
     */
    private static final double NOISE_CEILING_MODULATION = 3.5;

    /**
     * Cepstrum of {@code data}, searched over quefrencies corresponding to the
     * [F0_MIN_HZ]..[F0_MAX_HZ] band.
     *
     * @return f0 Hz (0 if too little data or no peak) and peak-to-median strength in [0,1].
     */
    public static Cepstral cepstralPeak(double[] data, int sampleRate) {
        // Fewer than 64 samples, or no sample rate, yields f0 0 and strength 0.
        if (data == null || data.length < 64 || sampleRate <= 0) return new Cepstral(0.0, 0.0);

        // Mirror the scaled input into a zero-padded power-of-two buffer so the transform is
        // taken over an even sequence.
        final int n = Integer.highestOneBit(2 * data.length - 1) << 1;
        // Padding stretches the quefrency axis: padded index q is a lag of q / scale samples.
        final double scale = n / (2.0 * data.length);
        final double[] log = new double[n];
        for (int i = 0; i < data.length; i++) {
            final double s = data[i] / 20.0;
            log[i] = s;
            log[n - 1 - i] = s;
        }
        // Transforms in place with a zero imaginary part; only the real parts in log are read
        // afterwards.
        fft(log, new double[n]);

        // Example at 48000 Hz with 1024 samples: qMin = max(2, 18) = 18 and qMax = min(1023, 600)
        // = 600, so f0 spans 2666.7 Hz down to 80 Hz.
        final int qMin = Math.max(2, (int) Math.floor(scale * sampleRate / F0_MAX_HZ));
        final int qMax = Math.min(n / 2 - 1, (int) Math.ceil(scale * sampleRate / F0_MIN_HZ));
        // A short input or low sample rate can leave an empty or one-point range.
        if (qMin >= qMax) return new Cepstral(0.0, 0.0);

        double peak = Double.NEGATIVE_INFINITY;
        int peakQ = -1;
        final double[] scores = new double[qMax - qMin + 1];
        for (int q = qMin; q <= qMax; q++) {
            final double v = Math.abs(log[q]);
            scores[q - qMin] = v;
            if (v > peak) {
                peak = v;
                peakQ = q;
            }
        }
        // Reached only when every score is NaN, since NaN never compares greater than the running
        // peak.
        if (peakQ < 0) return new Cepstral(0.0, 0.0);
        // The scores array holds at least two values here because qMin < qMax.
        final double median = median(scores);
        // Guards the division below against a near-zero background.
        if (median <= 1.0e-12) return new Cepstral(0.0, 0.0);

        final double ratio = peak / median;
        // A ratio of 4.5 gives 0, 6.75 gives 0.5, and 9 or more gives 1.
        final double strength = clamp01((ratio - NOISE_CEILING_CEPSTRAL) / NOISE_CEILING_CEPSTRAL);
        return new Cepstral(scale * sampleRate / (double) peakQ, strength);
    }

    /**
     * Scans the block envelope of [data] for periodic propeller amplitude modulation. A Goertzel
     * is evaluated at every multiple of 5 Hz in the search band, below the envelope's Nyquist.
     *
     * @return rate Hz (0 if no clear component) and a peak-above-background strength in [0,1].
     */
    public static Modulation propellerModulation(float[] data, int sampleRate) {
        // Needs at least a quarter second of samples, e.g. 12000 at 48000 Hz.
        if (data == null || data.length < sampleRate / 4 || sampleRate <= 0) {
            return new Modulation(0.0, 0.0);
        }
        // Trailing samples beyond a whole number of blocks are dropped.
        final int blocks = data.length / MOD_DECIMATION;
        // At least 32 blocks, i.e. 1024 samples, are required.
        if (blocks < 32) return new Modulation(0.0, 0.0);

        final double[] env = new double[blocks];
        for (int b = 0; b < blocks; b++) {
            double sum = 0.0;
            for (int j = 0; j < MOD_DECIMATION; j++) {
                final int i = b * MOD_DECIMATION + j;
                // Sample 0 has no predecessor; every other difference may reach back into the
                // previous block.
                final double diff = i > 0 ? data[i] - data[i - 1] : 0.0;
                sum += Math.abs(diff); // mean absolute first difference per block
            }
            env[b] = sum / MOD_DECIMATION;
        }
        // At 48000 Hz the envelope runs at 1500 Hz, so all 125 steps from 80 to 700 Hz are
        // scanned; at 16000 Hz it runs at 500 Hz and the scan stops at 245 Hz.
        final double envRate = sampleRate / (double) MOD_DECIMATION;

        double mean = 0.0;
        for (double v : env) mean += v;
        mean /= env.length;
        // The mean is removed so the envelope's DC level does not leak into the scanned bins.
        if (mean <= 1.0e-12) return new Modulation(0.0, 0.0);
        for (int i = 0; i < env.length; i++) env[i] -= mean;

        double benchmark = 0.0;
        int benchCount = 0;
        double bestPower = 0.0;
        double bestRate = 0.0;
        for (double f = MOD_MIN_HZ; f <= MOD_MAX_HZ && f < envRate / 2.0; f += 5.0) {
            final double power = goertzel(env, envRate, f);
            benchmark += power;
            benchCount++;
            // A strict comparison keeps the lowest frequency on ties; bestRate stays 0 if every
            // value is 0.
            if (power > bestPower) {
                bestPower = power;
                bestRate = f;
            }
        }
        // No frequency was scanned when envRate / 2 is 80 Hz or less, i.e. a sample rate of 5120
        // Hz or less.
        if (benchCount == 0) return new Modulation(0.0, 0.0);
        final double benchmarkMean = benchmark / benchCount;
        if (benchmarkMean <= 1.0e-12) return new Modulation(0.0, 0.0);

        // Both terms are goertzel magnitudes, and the mean includes the peak itself. A ratio of
        // 3.5 gives 0 and 7 or more gives 1.
        final double ratio = bestPower / benchmarkMean;
        final double strength = clamp01((ratio - NOISE_CEILING_MODULATION) / NOISE_CEILING_MODULATION);
        return new Modulation(bestRate, strength);
    }

    /**
     * True when two rates agree directly or by an integer ratio of up to 3, within the relative
     * {@code tolerance}.
     */
    public static boolean ratesAgree(double a, double b, double tolerance) {
        // Non-positive rates (absent estimates are 0) never agree.
        if (a <= 0 || b <= 0) return false;
        for (int k = 1; k <= 3; k++) {
            // The error is relative to the multiple, e.g. a = 300 and b = 100 agree exactly at k =
            // 3.
            if (Math.abs(a - k * b) / (k * b) <= tolerance) return true;
            if (Math.abs(b - k * a) / (k * a) <= tolerance) return true;
        }
        return false;
    }

    public static final class Cepstral {
        /** Fundamental estimate in Hz, 0 when absent. */
        public final double f0Hz;
        /** Peak-above-background strength in [0,1]. */
        public final double strength;

        Cepstral(double f0Hz, double strength) {
            this.f0Hz = f0Hz;
            this.strength = strength;
        }
    }

    public static final class Modulation {
        /** Amplitude modulation rate in Hz, 0 when absent. */
        public final double rateHz;
        /** Periodicity strength in [0,1]. */
        public final double strength;

        Modulation(double rateHz, double strength) {
            this.rateHz = rateHz;
            this.strength = strength;
        }
    }

    /** Goertzel single-frequency DFT magnitude, amplitude-normalised. */
    static double goertzel(double[] data, double sampleRate, double frequencyHz) {
        // Fewer than 3 samples return 0.
        if (data.length < 3 || sampleRate <= 0) return 0.0;
        final double omega = 2.0 * Math.PI * frequencyHz / sampleRate;
        final double coeff = 2.0 * Math.cos(omega);
        double s1 = 0.0;
        double s2 = 0.0;
        for (double sample : data) {
            final double s0 = sample + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // The final state pair yields the DFT term at frequencyHz, which need not fall on a bin.
        final double real = s1 - s2 * Math.cos(omega);
        final double imag = s2 * Math.sin(omega);
        // Divides by N/2 so a sinusoid of amplitude A at the target frequency returns about A.
        return Math.sqrt(real * real + imag * imag) / (data.length / 2.0);
    }

    private static double median(double[] values) {
        final double[] sorted = values.clone();
        Arrays.sort(sorted);
        // For an even count this returns the upper of the two middle values; the clone leaves the
        // caller's array unsorted.
        return sorted[sorted.length / 2];
    }

    private static double clamp01(double v) {
        // Math.max and Math.min pass NaN through, so NaN is mapped to 0 explicitly.
        if (Double.isNaN(v)) return 0.0;
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** In-place radix-2 complex FFT (arrays must be the same power-of-two length). */
    private static void fft(double[] re, double[] im) {
        final int n = re.length;
        // For a power-of-two n this is log2(n).
        final int bits = Integer.numberOfTrailingZeros(Integer.highestOneBit(n));
        for (int i = 0; i < n; i++) {
            // Reverses the low `bits` bits of i; j > i swaps each pair only once.
            final int j = Integer.reverse(i) >>> (32 - bits);
            if (j > i) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            final int half = len / 2;
            // The negative angle gives the forward transform; no 1/n scaling is applied.
            final double ang = -2.0 * Math.PI / len;
            final double wlr = Math.cos(ang);
            final double wli = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double wr = 1.0;
                double wi = 0.0;
                for (int k = 0; k < half; k++) {
                    final int a = i + k;
                    final int b = a + half;
                    final double ur = re[a];
                    final double ui = im[a];
                    final double vr = re[b] * wr - im[b] * wi;
                    final double vi = re[b] * wi + im[b] * wr;
                    re[a] = ur + vr;
                    im[a] = ui + vi;
                    re[b] = ur - vr;
                    im[b] = ui - vi;
                    // Rotates the twiddle by one step instead of calling cos and sin for every k.
                    final double nr = wr * wlr - wi * wli;
                    wi = wr * wli + wi * wlr;
                    wr = nr;
                }
            }
        }
    }
}

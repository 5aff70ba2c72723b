package com.valbeno.dronehunter.detection;

import java.util.Arrays;

/**
 * Rotor-versus-engine cue scoring from spectra and amplitude envelopes:
 * harmonic line-width growth, blade-modulation envelope beat, band
 * energy ratio, and an f0 trajectory tracker for vehicle passes.
 * Everything here is stateless except {@link F0Track}.
 */
public final class AcousticRotorDiscriminator {

    private AcousticRotorDiscriminator() {
    }

    // ---------------------------------------------------------------
    // Tunables.
    // ---------------------------------------------------------------

    /** Search window half-width around each harmonic, as a fraction of its frequency. */
    private static final double WIDTH_WINDOW_FRAC = 0.08;
    /** Width level: peak level minus this many dB. */
    private static final double WIDTH_DROP_DB = 6.0;
    /** Harmonic peaks must clear the window's median by this much. */
    private static final double MIN_PROMINENCE_DB = 12.0;
    /** A line must occupy at most this fraction of the search window. */
    private static final double MAX_OCCUPANCY_FRACTION = 0.25;
    /** The secondary floor sits at most this far below the fundamental's peak level. */
    private static final double HARMONIC_DYNAMIC_RANGE_DB = 40.0;
    /** Low harmonic group. */
    private static final int LOW_K_MIN = 1;
    private static final int LOW_K_MAX = 2;
    /** Upper harmonic group used for the widening slope. */
    private static final int HIGH_K_MIN = 5;
    private static final int HIGH_K_MAX = 10;

    /** Envelope-beat search band and the upper limit of the reference probes. */
    private static final double BEAT_MIN_HZ = 1.5;
    private static final double BEAT_MAX_HZ = 30.0;
    private static final double BEAT_REF_MAX_HZ = 60.0;

    // ---------------------------------------------------------------
    // Harmonic-line-width growth.
    // ---------------------------------------------------------------

    /**
     * -6 dB width (Hz) at harmonic n of f0, or 0 when the line is
     * absent: no data, peak not clearing the floor and the window
     * median, or a top occupying too much of the window.
     */
    static double harmonicLineWidthHz(double[] envDb, double freqPerBinHz, double f0Hz, int n,
                                      double secondaryFloorDb) {
        if (f0Hz <= 0.0 || n < 1 || freqPerBinHz <= 0.0) {
            return 0.0;
        }
        double centre = f0Hz * n;
        // Bin 0 (DC) is never searched. For example, f0 200 Hz, n 5 and 10 Hz bins give bins
        // 92..108.
        int lo = Math.max(1, (int) Math.floor(centre * (1.0 - WIDTH_WINDOW_FRAC) / freqPerBinHz));
        int hi = Math.min(envDb.length - 1, (int) Math.ceil(centre * (1.0 + WIDTH_WINDOW_FRAC) / freqPerBinHz));
        // An empty window means the harmonic lies past the end of the spectrum.
        if (lo >= hi) {
            return 0.0;
        }
        int peakIdx = -1;
        double peakDb = Double.NEGATIVE_INFINITY;
        for (int i = lo; i <= hi; i++) {
            if (envDb[i] > peakDb) {
                peakDb = envDb[i];
                peakIdx = i;
            }
        }
        // The peak must stand at least 6 dB over the floor passed in.
        if (peakIdx < 0 || peakDb - secondaryFloorDb < WIDTH_DROP_DB) {
            return 0.0;
        }
        // medianOf takes the upper median, so a tone filling half the window cannot pass.
        if (peakDb - medianOf(envDb, lo, hi) < MIN_PROMINENCE_DB) {
            return 0.0;
        }
        double widthDbFloor = peakDb - WIDTH_DROP_DB;
        int first = -1;
        int last = -1;
        // Bins above the -6 dB level are counted wherever they are, so dips between first and last
        // still count toward the width.
        int over = 0;
        for (int i = lo; i <= hi; i++) {
            if (envDb[i] >= widthDbFloor) {
                if (first < 0) {
                    first = i;
                }
                last = i;
                over++;
            }
        }
        if (first < 0) {
            return 0.0;
        }
        // In a 17-bin window, at most 4 bins may be above the -6 dB level.
        if (over > (hi - lo + 1) * MAX_OCCUPANCY_FRACTION) {
            return 0.0;
        }
        // For example, 3 bins from first to last at 10 Hz per bin give 30 Hz.
        return (last - first + 1) * freqPerBinHz;
    }

    /**
     * Growth of the mean -6 dB line width from the low harmonic group
     * to the upper harmonic group, mapped to 0..1. The floor is
     * derived from the fundamental's peak level and the primary floor;
     * 0 when either group has no measurable line.
     */
    public static double harmonicWidthGrowth(double[] envDb, double freqPerBinHz, double f0Hz,
                                             double primaryFloorDb) {
        if (f0Hz <= 0.0 || envDb == null || freqPerBinHz <= 0.0) {
            return 0.0;
        }
        // No threshold here: this is -infinity only when the window around f0 has no bins.
        double windowPeak = peakLevelNear(envDb, freqPerBinHz, f0Hz);
        if (windowPeak == Double.NEGATIVE_INFINITY) {
            return 0.0;
        }
        // The floor is either 6 dB over the primary floor or 40 dB under the f0 peak, whichever is
        // higher. With a primary floor of -80 and a peak of -20 this gives -60. Passing it minus 6
        // dB means a harmonic peak must itself reach -60 to be measured.
        double secondaryFloor = Math.max(primaryFloorDb + 6.0, windowPeak - HARMONIC_DYNAMIC_RANGE_DB);
        double widthFloor = secondaryFloor - WIDTH_DROP_DB;
        double lowWidth = 0.0;
        int counted = 0;
        for (int k = LOW_K_MIN; k <= LOW_K_MAX; k++) {
            double w = harmonicLineWidthHz(envDb, freqPerBinHz, f0Hz, k, widthFloor);
            if (w > 0.0) {
                lowWidth += w;
                counted++;
            }
        }
        double highWidth = 0.0;
        int highCounted = 0;
        for (int k = HIGH_K_MIN; k <= HIGH_K_MAX; k++) {
            double w = harmonicLineWidthHz(envDb, freqPerBinHz, f0Hz, k, widthFloor);
            if (w > 0.0) {
                highWidth += w;
                highCounted++;
            }
        }
        if (counted == 0 || highCounted == 0) {
            return 0.0;
        }
        double lowMean = lowWidth / counted;
        double highMean = highWidth / highCounted;
        if (lowMean <= 0.0) {
            return 0.0;
        }
        // A width ratio of 1 maps to 0 and a ratio of 3 or more to 1. For example, 10 Hz low and
        // 20 Hz high give 0.5.
        return Math.max(0.0, Math.min(1.0, (highMean / lowMean - 1.0) / 2.0));
    }

    /** Peak level within the shared ±8% window around freqHz (no threshold). */
    private static double peakLevelNear(double[] envDb, double freqPerBinHz, double freqHz) {
        double peak = Double.NEGATIVE_INFINITY;
        int lo = Math.max(1, (int) Math.floor(freqHz * (1.0 - WIDTH_WINDOW_FRAC) / freqPerBinHz));
        int hi = Math.min(envDb.length - 1, (int) Math.ceil(freqHz * (1.0 + WIDTH_WINDOW_FRAC) / freqPerBinHz));
        for (int i = lo; i <= hi; i++) {
            if (envDb[i] > peak) {
                peak = envDb[i];
            }
        }
        return peak;
    }

    // ---------------------------------------------------------------
    // Blade-modulation envelope beat.
    // ---------------------------------------------------------------

    /** Default block-RMS envelope stride in samples. */
    public static final int ENVELOPE_DECIMATION = 128;

    /** Block-RMS envelope. */
    public static double[] envelope(float[] audio, int decimation) {
        if (audio == null || audio.length == 0 || decimation < 1) {
            return new double[0];
        }
        // A trailing partial block is dropped: 1000 samples at stride 128 give 7 values. The
        // envelope rate is the sample rate divided by the stride.
        int n = audio.length / decimation;
        double[] env = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = 0.0;
            int base = i * decimation;
            for (int j = 0; j < decimation; j++) {
                double s = audio[base + j];
                sum += s * s;
            }
            env[i] = Math.sqrt(sum / decimation);
        }
        return env;
    }

    /** Single-bin DFT magnitude (Goertzel). */
    static double goertzel(double[] x, double sampleRate, double freqHz) {
        int n = x.length;
        if (n < 3 || sampleRate <= 0.0) {
            return 0.0;
        }
        double omega = 2.0 * Math.PI * freqHz / sampleRate;
        double coeff = 2.0 * Math.cos(omega);
        double s1 = 0.0;
        double s2 = 0.0;
        for (double sample : x) {
            double s0 = sample + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        double real = s1 - s2 * Math.cos(omega);
        double imag = s2 * Math.sin(omega);
        return Math.sqrt(real * real + imag * imag) / (n / 2.0);
    }

    /**
     * Blade-beat prominence: the strongest mean-removed envelope
     * modulation between BEAT_MIN_HZ and BEAT_MAX_HZ relative to the
     * mean magnitude over 0.5 Hz probes up to BEAT_REF_MAX_HZ (or the
     * envelope's Nyquist), mapped to 0..1.
     */
    public static double envelopeBeatScore(double[] envelope, double envelopeHz) {
        // Needs at least 32 envelope values; 0 for silence or a flat envelope.
        if (envelope == null || envelope.length < 32 || envelopeHz <= 0.0) {
            return 0.0;
        }
        double mean = 0.0;
        for (double v : envelope) {
            mean += v;
        }
        mean /= envelope.length;
        if (mean <= 1e-12) {
            return 0.0;
        }
        // Removing the mean keeps the DC term out of the lowest probes.
        double[] centered = new double[envelope.length];
        for (int i = 0; i < centered.length; i++) {
            centered[i] = envelope[i] - mean;
        }
        double total = 0.0;
        double best = 0.0;
        int probes = 0;
        // Steps of 0.5 are exact in binary, so f does not drift. Probing stops below the envelope
        // Nyquist. At 375 Hz that allows 120 probes up to 60 Hz, and 58 of them fall in the beat
        // band.
        for (double f = 0.5; f <= BEAT_REF_MAX_HZ && !(f >= envelopeHz / 2.0); f += 0.5) {
            double mag = goertzel(centered, envelopeHz, f);
            total += mag;
            probes++;
            if (f >= BEAT_MIN_HZ && f <= BEAT_MAX_HZ && mag > best) {
                best = mag;
            }
        }
        // No probes when the envelope rate is 1 Hz or less.
        if (probes == 0) {
            return 0.0;
        }
        double meanMag = total / probes;
        if (meanMag <= 1e-12) {
            return 0.0;
        }
        // A peak equal to the mean maps to 0, and 6 times the mean maps to 1.
        return Math.max(0.0, Math.min(1.0, (best / meanMag - 1.0) / 5.0));
    }

    /** Power-density ratio in dB of the 800-4000 Hz band over the 60-300 Hz band. */
    public static double bandEnergyRatioDb(double[] envDb, double freqPerBinHz) {
        if (envDb == null || freqPerBinHz <= 0.0) {
            return 0.0;
        }
        double inBand = bandPowerDensity(envDb, freqPerBinHz, 800.0, 4000.0);
        double outBand = bandPowerDensity(envDb, freqPerBinHz, 60.0, 300.0);
        // 0 dB is also returned when either band has no bins or no power.
        if (inBand <= 0.0 || outBand <= 0.0) {
            return 0.0;
        }
        return 10.0 * Math.log10(inBand / outBand);
    }

    /** Weighted blend of beat score, width growth and band ratio, clamped to 0..1. */
    public static double multirotorScore(double beatScore, double widthGrowth, double bandRatioDb) {
        // The band term maps -6 dB to 0 and +12 dB to 1. The weights sum to 1: beat 0.6, growth
        // 0.5 and band 3 dB give 0.55.
        double bandTerm = Math.max(0.0, Math.min(1.0, (bandRatioDb + 6.0) / 18.0));
        return Math.max(0.0, Math.min(1.0,
                0.5 * clamp01(beatScore) + 0.3 * clamp01(widthGrowth) + 0.2 * bandTerm));
    }

    /** Engine-like veto: low band ratio, no width growth and a gliding f0 track. */
    public static boolean engineLikeVeto(double widthGrowth, double bandRatioDb, F0Track f0Track) {
        // All four conditions must hold; a null track never vetoes.
        return bandRatioDb <= -6.0
                && widthGrowth <= 0.05
                && f0Track != null
                && f0Track.looksLikeVehiclePass();
    }

    // ---------------------------------------------------------------
    // f0 trajectory: a vehicle pass glides.
    // ---------------------------------------------------------------

    /**
     * Rolling window of f0 observations used to recognise a vehicle
     * pass. Stateful and bounded; {@link #clear()} empties it.
     */
    public static final class F0Track {
        private final double[] buf;
        private int head; // next write slot
        private int count;

        public F0Track(int windowSize) {
            // At least 3 slots. looksLikeVehiclePass needs 6 samples, so a window under 6 never
            // reports a pass.
            buf = new double[Math.max(3, windowSize)];
        }

        public void push(double f0Hz) {
            // Non-positive f0 means nothing was tracked; it is skipped without clearing the
            // history.
            if (f0Hz <= 0.0) {
                return;
            }
            buf[head] = f0Hz;
            // When the buffer is full, the oldest sample is overwritten.
            head = (head + 1) % buf.length;
            if (count < buf.length) {
                count++;
            }
        }

        public void clear() {
            // Old values stay in buf; count alone decides what is read.
            head = 0;
            count = 0;
        }

        public int size() {
            return count;
        }

        /** Samples oldest-to-newest. */
        private double[] ordered() {
            double[] out = new double[count];
            // For example, length 8, head 2 and count 8 start at slot 2.
            int start = (head - count + buf.length) % buf.length;
            for (int i = 0; i < count; i++) {
                out[i] = buf[(start + i) % buf.length];
            }
            return out;
        }

        /**
         * Monotone gliding: fraction of f0 steps moving in the
         * dominant direction, mapped so 0.5 (random walk) is 0 and
         * 1.0 (pure glide) is 1. Unchanged steps are ignored.
         */
        public double monotonicity() {
            // Needs 4 samples, that is 3 steps.
            if (count < 4) {
                return 0.0;
            }
            double[] o = ordered();
            int ups = 0;
            int downs = 0;
            for (int i = 1; i < o.length; i++) {
                double d = o[i] - o[i - 1];
                if (d > 0.0) {
                    ups++;
                } else if (d < 0.0) {
                    downs++;
                }
            }
            int moves = ups + downs;
            if (moves == 0) {
                return 0.0;
            }
            // For example, 7 ups and 1 down give 7/8, which maps to 0.75.
            return Math.max(0.0, ((double) Math.max(ups, downs) / moves - 0.5) * 2.0);
        }

        /** (max-min)/mean over the window. */
        public double relativeSpread() {
            if (count < 2) {
                return 0.0;
            }
            double[] o = ordered();
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            double sum = 0.0;
            for (double v : o) {
                min = Math.min(min, v);
                max = Math.max(max, v);
                sum += v;
            }
            double mean = sum / o.length;
            // For example, a range of 100..130 Hz with mean 115 gives about 0.26.
            return mean <= 0.0 ? 0.0 : (max - min) / mean;
        }

        /** Whether the track looks like a vehicle pass (gliding AND wide relative glide). */
        public boolean looksLikeVehiclePass() {
            return count >= 6 && monotonicity() >= 0.75 && relativeSpread() >= 0.25;
        }
    }

    // ---------------------------------------------------------------
    // Shared numerics.
    // ---------------------------------------------------------------

    private static double medianOf(double[] env, int lo, int hi) {
        int length = hi - lo + 1;
        if (length <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        double[] window = new double[length];
        System.arraycopy(env, lo, window, 0, window.length);
        Arrays.sort(window);
        // For an even length this takes the upper of the two middle values.
        return window[window.length / 2];
    }

    private static double bandPowerDensity(double[] envDb, double freqPerBinHz,
                                           double loHz, double hiHz) {
        int lo = Math.max(1, (int) Math.floor(loHz / freqPerBinHz));
        int hi = Math.min(envDb.length - 1, (int) Math.ceil(hiHz / freqPerBinHz));
        if (hi < lo) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = lo; i <= hi; i++) {
            // dB values are converted to linear power before averaging, so strong bins dominate
            // the density.
            sum += Math.pow(10.0, envDb[i] / 10.0);
        }
        return sum / (hi - lo + 1);
    }

    private static double clamp01(double v) {
        // NaN counts as 0 so one bad cue cannot poison the blend.
        if (Double.isNaN(v)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, v));
    }
}

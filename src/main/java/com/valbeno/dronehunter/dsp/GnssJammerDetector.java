package com.valbeno.dronehunter.dsp;

/**
 * GNSS jammer detection + characterization from raw I/Q.
 *
 * Detection: a jammer either raises the mean power well above a clean reference
 * (power ratio > 6 dB) or adds a dominant tone that makes the per-frame spectral
 * peak-to-average power ratio (PAPR) spike.
 *
 * Classification:
 *   • CLEAN — power within range, no strong tone
 *   • WIDEBAND_NOISE — power up, no strong tone
 *   • CW — strong tone + narrow peak spread (stationary sinusoid)
 *   • CHIRP — strong tone + wide peak spread + linear peak-frequency trajectory
 *
 * All methods are stateless, operate on float[] re/im blocks, no JNI required.
 */
public final class GnssJammerDetector {

    // GNSS band centres
    public static final double L1_HZ = 1_575_420_000.0;
    public static final double L2_HZ = 1_227_600_000.0;
    public static final double L5_HZ = 1_176_450_000.0;

    public enum Type {CLEAN, CW, CHIRP, WIDEBAND_NOISE}

    public static final class Result {
        public double perFramePapr;       // avg per-frame peak/mean (high ≈ sparse tone)
        public double freqSpread;         // normalised span of peak bins (0=CW, high=sweep)
        public double chirpLinearity;     // R² of peak-bin trajectory  (0=scattered, 1=linear)
        public double sweepRateHzPerSec;  // estimated df/dt in Hz/s
        public double powerRatioDb;       // 10·log10(mean_power / ref_power)
        public boolean jammerPresent;
        public Type type;
    }

    private GnssJammerDetector() {}

    /**
     * Analyze one block of raw I/Q for jammer structure.
     *
     * @param re,im            I and Q parts as separate arrays (zero-centred, float)
     * @param sampleRate       Hz
     * @param fftSize          FFT length (power of 2 recommended)
     * @param hop              hop between FFT windows; fftSize/2 = 50 % overlap
     * @param referencePowerLin clean-baseline mean power (linear). PR = 10·log10(current / ref).
     */
    public static Result analyze(float[] re, float[] im, double sampleRate,
                                 int fftSize, int hop, double referencePowerLin) {
        final int ns = re.length;

        // ---- whole-block mean (linear) power ----
        double sumLin = 0;
        for (int i = 0; i < ns; i++) {
            float a = re[i], b = im[i];
            sumLin += a * a + b * b;
        }
        // An empty block gives a mean of 0 rather than NaN.
        double meanPowerLin = sumLin / Math.max(1, ns);

        // ---- coarse STFT: per-frame peak/mean + peak-bin trajectory ----
        int frames = 0, maxFrames = Math.max(1, (ns - fftSize) / hop + 1);
        double sumRatio = 0;
        double[] peakBinTrack = new double[maxFrames];
        for (int s = 0; s + fftSize <= ns; s += hop, frames++) {
            // Hann window + in-place fft
            float[] wr = new float[fftSize], wi = new float[fftSize];
            for (int i = 0; i < fftSize; i++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (fftSize - 1));
                wr[i] = (float) (re[s + i] * w);
                wi[i] = (float) (im[s + i] * w);
            }
            Fft.fft(wr, wi, false);
            int peakBin = 0; double peakLin = -1, sum = 0;
            for (int k = 0; k < fftSize; k++) {
                double pk = wr[k] * wr[k] + wi[k] * wi[k];
                sum += pk;
                if (pk > peakLin) { peakLin = pk; peakBin = k; }
            }
            // The 1e-20 keeps an all-zero frame from dividing by zero.
            double mean = sum / fftSize + 1e-20;
            sumRatio += peakLin / mean;
            // Stored as a fraction 0..1 of fftSize, so spread, the thresholds and the slope do not
            // depend on FFT length.
            peakBinTrack[frames] = (peakBin + 0.0) / fftSize;
        }
        double perFramePapr = sumRatio / Math.max(1, frames);

        // ---- peak-frequency spread + chirp linearity (R² of unwrapped peak-bin track) ----
        double minB = 1, maxB = 0;
        for (int f = 0; f < frames; f++) {
            minB = Math.min(minB, peakBinTrack[f]);
            maxB = Math.max(maxB, peakBinTrack[f]);
        }
        double freqSpread = maxB - minB;

        // unwrap the circular peak-bin trajectory into a monotonic track
        double[] unwrapped = unwrapLinearity(peakBinTrack, frames);
        double r2 = unwrapped[0], slope = unwrapped[1];  // slope = d(unwrapped_bin)/d(frame)

        Result r = new Result();
        r.perFramePapr = perFramePapr;
        r.freqSpread = freqSpread;
        r.chirpLinearity = r2;
        // slope in (fraction of sampleRate)/frame → Hz/s; 1 frame = hop/sampleRate s
        r.sweepRateHzPerSec = slope * sampleRate * sampleRate / hop;
        // The 1e-20 terms keep log10 finite for a zero block or a zero reference.
        r.powerRatioDb = 10.0 * Math.log10((meanPowerLin + 1e-20) / (referencePowerLin + 1e-20));

        // ---- detection gate ----
        boolean clPower   = r.powerRatioDb > 6.0;   // 6 dB over clean baseline
        boolean clPapr    = perFramePapr > 50.0;     // sparse tone: peak 50× the mean
        r.jammerPresent = clPower || clPapr;

        // ---- classification ----
        if (!r.jammerPresent) {
            r.type = Type.CLEAN;
        } else if (clPapr && freqSpread < 0.08) {
            r.type = Type.CW;                 // single stationary tone
        } else if (clPapr && r.chirpLinearity > 0.85 && freqSpread > 0.15) {
            r.type = Type.CHIRP;              // trackable + swept
        } else if (clPapr) {
            r.type = Type.CW;                 // still a tone; bin moves but R² is low
        } else {
            r.type = Type.WIDEBAND_NOISE;
        }
        return r;
    }

    /**
     * Unwrap a circular bin-index trajectory and return (R², slope).
     * R² = 1 → perfectly linear; 0 → scattered.
     * slope = normalised bins per frame (negative slope = decreasing frequency).
     */
    private static double[] unwrapLinearity(double[] track, int n) {
        // With fewer than 3 points no fit is attempted; R² 0 rules out CHIRP.
        if (n < 3) return new double[]{0, 0};
        double[] u = new double[n];
        u[0] = track[0];
        for (int i = 1; i < n; i++) {
            double d = track[i] - track[i - 1];
            // A jump of more than half the band is treated as wrapping around, e.g. 0.95 → 0.05
            // counts as +0.10.
            if (d < -0.5) d += 1; else if (d > 0.5) d -= 1;
            u[i] = u[i - 1] + d;
        }
        // linear regression
        double sxy = 0, sxx = 0, syy = 0;
        double mx = (n - 1) / 2.0, my = 0; for (int i = 0; i < n; i++) my += u[i]; my /= n;
        for (int i = 0; i < n; i++) {
            double vx = i - mx, vy = u[i] - my;
            sxy += vx * vy; sxx += vx * vx; syy += vy * vy;
        }
        // R² is 0 when either variance is zero, e.g. for a constant peak track.
        double r2 = (sxx > 0 && syy > 0) ? (sxy * sxy) / (sxx * syy) : 0;
        double slope = sxx > 0 ? sxy / sxx : 0;
        return new double[]{r2, slope};
    }
}

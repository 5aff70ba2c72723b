package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * The deterministic RF fingerprint extractor. Computes a fixed vector of hardware
 * features from one isolated burst of IQ: rise time and rise shape, overshoot,
 * X4 phase-curvature residual and carrier offset, envelope droop and ripple,
 * spectral shape (band ratio, centroid, spread, flatness) and the line share of
 * the cubed signal's spectrum.
 *
 * <p>{@link #similarity} compares two fingerprints feature by feature, each
 * difference scaled by its own tolerance.
 */
public final class RfFingerprint {
    private RfFingerprint() {}

    /** Feature count. */
    public static final int FEATN = 12;

    /** Per-feature similarity scales. */
    private static final double[] SCALE = {
        9.0, 0.09, 0.20, 0.02, 0.00003, 0.006, 0.010, 0.010, 0.0010, 0.0020, 0.010, 0.03
    };

    public static final class Fingerprint {
        public final double[] f = new double[FEATN];
        public double cfo;          // carrier offset in cycles/sample (also f[8])
        public int burstSamples;
    }

    /**
     * @param x      in-phase samples of the burst window
     * @param y      quadrature samples of the burst window
     * @param sigma  IQ noise sigma (currently unused)
     */
    public static Fingerprint extract(double[] x, double[] y, double sigma) {
        // Uses the shorter of the two arrays, so extra samples in the longer one are ignored.
        int burstSamples = Math.min(x.length, y.length);
        Fingerprint fp = new Fingerprint();
        fp.burstSamples = burstSamples;
        // too short for the phase and spectral features
        if (burstSamples < 256) return fp;
        // envelope
        double[] a = new double[burstSamples];
        for (int i = 0; i < burstSamples; i++) a[i] = Math.hypot(x[i], y[i]);
        // For 1000 samples this is sorted[749]. A non-positive value means an all-zero envelope.
        double steadyAmp = robustSteadyAmp(a);
        if (steadyAmp <= 0) return fp;
        // rise: from the first sample >=0.1*steady to the first sample >=0.9*steady
        int iStart = 0;
        while (iStart < burstSamples - 1 && a[iStart] < 0.1 * steadyAmp) iStart++;
        int iRise = iStart;
        while (iRise < burstSamples - 1 && a[iRise] < 0.9 * steadyAmp) iRise++;
        // Forced to at least 1 so the divisions by riseLen below never hit zero. If the envelope
        // never reaches a threshold, the scan stops at the last index.
        int tRise = Math.max(1, iRise - iStart);
        fp.f[0] = tRise;
        double riseLen = tRise;

        // rise shape: mean excess of the normalized envelope over a linear ramp
        double riseShape = 0;
        // Inclusive of iRise, so tRise+1 terms. Each ratio is capped at 2 so one spike cannot
        // dominate.
        for (int k = iStart; k <= iRise; k++) {
            riseShape += Math.min(2.0, a[k] / steadyAmp) - (k - iStart) / riseLen;
        }
        fp.f[1] = riseShape / riseLen;

        // steady part starts two samples after the rise; overshoot is the envelope peak above steady
        int isec = Math.min(burstSamples - 1, iRise + 2);
        // Starting at 1.0 keeps overshoot at 0 or above. The scan begins at iStart, so it also
        // covers the rise.
        double maxaftermiddleamp = 1.0;
        for (int i = iStart; i < burstSamples; i++) maxaftermiddleamp = Math.max(maxaftermiddleamp, a[i] / steadyAmp);
        fp.f[2] = maxaftermiddleamp - 1.0;

        // phase curvature of s^4 over the steady part: residual after a line fit, and its slope (CFO)
        double[] x4 = x4Carrier(x, y, isec, burstSamples);
        fp.f[3] = x4[0];
        fp.cfo = x4[1];
        // Copied into f[8] so that similarity weighs the carrier offset.
        fp.f[8] = x4[1];

        // ---- envelope slope and ripple from isec to end, least squares
        double[] slopes = droop(a, isec, burstSamples, steadyAmp);
        fp.f[4] = slopes[0];
        fp.f[5] = slopes[1];

        // ---- spectral shape of the raw IQ
        double[] psd = spectral(x, y);
        fp.f[6] = psd[0];
        fp.f[9] = psd[1];
        fp.f[10] = psd[2];
        fp.f[11] = psd[3];

        // ---- share of the strongest line in the spectrum of x^3
        fp.f[7] = powerLine(x, y, 3);

        return fp;
    }

    /** [0,1]: 1 = identical fingerprints. */
    public static double similarity(Fingerprint f1, Fingerprint f2) {
        // d is the sum of squared per-feature differences, each divided by its SCALE. If every
        // feature differs by exactly one scale, d=12 and the result is exp(-0.5)≈0.61. Identical
        // fingerprints give 1.
        double d = 0;
        for (int i = 0; i < FEATN; i++) {
            double z = (f1.f[i] - f2.f[i]) / SCALE[i];
            d += z * z;
        }
        return Math.exp(-0.5 * d / FEATN);
    }

    /** Robust "steady amplitude": upper-quantile (not the max) of the envelope, so a
     *  single noise spike can't inflate it and most of the window can be ramp. */
    private static double robustSteadyAmp(double[] a) {
        double[] sorted = a.clone();
        Arrays.sort(sorted);
        return sorted[(int) ((sorted.length - 1) * 0.75)];
    }

    /**
     * Unwrapped phase of s^4 over [from, to), fitted with a least-squares line.
     * @return [residual mean square / 16, carrier offset in cycles/sample] */
    private static double[] x4Carrier(double[] x, double[] y, int from, int to) {
        int n = to - from;
        // Fewer than 16 steady samples gives no usable line.
        if (n < 16) return new double[]{0, 0};
        double[] ph = new double[n];
        double carrierRate = 0, lastW = 0;
        for (int i = 0; i < n; i++) {
            int k = from + i;
            double sr2 = x[k] * x[k] - y[k] * y[k], si2 = 2 * x[k] * y[k];
            // arg(s^4), computed from s^2 = sr2 + j*si2
            double fourth_ph = Math.atan2(2 * sr2 * si2, sr2 * sr2 - si2 * si2);
            double ds = 0;
            if (i > 0) {
                // Wrapping each step into [-pi, pi] unwraps the phase. This holds only while s^4
                // moves less than pi per sample, i.e. a carrier offset under 1/8 cycle/sample.
                double diffouple = (fourth_ph - lastW);
                while (diffouple > Math.PI) diffouple -= 2 * Math.PI;
                while (diffouple < -Math.PI) diffouple += 2 * Math.PI;
                ds = diffouple;
            }
            carrierRate += ds;
            ph[i] = carrierRate;
            lastW = fourth_ph;
        }
        // least-squares line through the unwrapped phase
        double mx=0, my=0, sx2=0, sxy=0;
        for (int i=0;i<n;i++) {
            double reet = i, seestuffcfo = ph[i];
            mx += reet; my += seestuffcfo; sx2 += reet*reet; sxy += reet*seestuffcfo;
        }
        // The slope is in rad/sample of s^4. A slope of 0.04*pi gives 0.04*pi/(8*pi) = 0.005
        // cycles/sample.
        double i = (sxy*n - mx*my) / Math.max(1e-9, sx2*n - mx*mx);
        double b = (my - i*mx)/n; // intercept
        // s^4 carries 4x the phase, so 16x the residual variance. Dividing by 16 returns the
        // residual to the carrier's phase scale.
        double sset = 0;
        for (int i2=0;i2<n;i2++) {
            double r = ph[i2] - (i*i2 + b);
            sset += r*r;
        }
        // slope is 4x the carrier's phase rate -> cycles/sample = slope / (8*pi)
        return new double[]{sset/n/16, i/(8*Math.PI)};
    }

    /** Least-squares slope and RMS ripple of the normalized envelope over [from, to). */
    private static double[] droop(double[] a, int from, int to, double front) {
        int to2 = to - from;
        if (to2 < 8) return new double[]{0, 0};
        double sxse=0, sx=0, sy=0, sxx=0, sn=0, sz=0;
        for (int i=0;i<to2;i++) {
            // Normalized by steady amplitude, so the slope is in fractions of steady level per
            // sample.
            double amp = a[from+i] / front;
            sx += i; sy += amp; sxx += (double) i*i; sxse += i*amp; sn += amp; sz += amp*amp;
        }
        double m = to2, i2 = (sxse*m - sy*sx) / Math.max(1e-9, sxx*m - sx*sx);
        // The ripple is the standard deviation around the mean, not around the fitted line. max(0)
        // absorbs rounding below zero.
        double avergen=sn/m,abbuft=sz/m-avergen*avergen;
        double rms=Math.sqrt(Math.max(0,abbuft));
        return new double[]{i2,rms};
    }

    /** Spectral shape of the raw IQ over the largest power-of-two prefix:
     *  [outer/inner band power ratio, centroid, spread, flatness]. */
    private static double[] spectral(double[] x, double[] y) {
        // Power-of-two length. With 1000 samples N=512, and the tail is skipped.
        int N = Integer.highestOneBit(Math.min(x.length, y.length));
        float[] dftR = new float[N], dftI = new float[N];
        for (int i=0;i<N;i++) { dftR[i] = (float) x[i]; dftI[i] = (float) y[i]; }
        Fft.fft(dftR, dftI, false);
        double[] pow=new double[N];
        double pow_total=0;
        for (int i=0;i<N;i++) { float re = dftR[i], im = dftI[i]; pow[i]=re*re+im*im; pow_total+=pow[i]; }
        if (pow_total <= 0) return new double[]{0,0,0,0};
        int ff = N/4;
        int halfsized=N/2;
        double rightix=0, leftpow=0;
        for (int i=0;i<N;i++) {
            // The inner band covers bins less than N/4 from DC on either side, i.e. the central
            // half of the spectrum. The ratio is 0 when that band holds no power.
            int dist = i < halfsized ? i : N - i; // distance from DC in bins
            if (dist < ff) leftpow += pow[i]; else rightix += pow[i];
        }
        double ratio=leftpow>0?rightix/leftpow:0;
        // centroid, plus the sums for the geometric/arithmetic mean flatness
        int pow_count=0; double centroid=0, logSum=0, posSum=0;
        for (int i=0;i<N;i++) {
            // Signed normalized frequency in [-0.5, 0.5). For N=512, bin 500 maps to -12/512.
            double xi = (double) (i < halfsized ? i : i - N) / N;
            centroid += xi * pow[i] / pow_total;
            if (pow[i] > 0) { logSum += Math.log(pow[i]); posSum += pow[i]; pow_count++; }
        }
        // spread
        double variance=0;
        for (int i=0;i<N;i++) {
            double pow_delta = (double) (i < halfsized ? i : i - N) / N - centroid;
            variance += pow_delta * pow_delta * pow[i] / pow_total;
        }
        double spread = Math.sqrt(Math.max(0, variance));
        // Geometric over arithmetic mean of the nonzero bins. The result lies in (0,1] and is 1
        // for a flat spectrum.
        double flatness = pow_count > 0 ? Math.exp(logSum / pow_count) / (posSum / pow_count) : 0;
        return new double[]{ratio, centroid, spread, flatness};
    }

    /** Share of the strongest FFT bin in the spectrum of (x + jy)^power. */
    private static double powerLine(double[] x, double[] y, int power) {
        int N = Integer.highestOneBit(Math.min(x.length, y.length));
        float[] dftR = new float[N], dftI = new float[N];
        for (int i=0;i<N;i++) {
            double re = x[i], im = y[i];
            double re4 = 1;
            double im4 = 0;
            // Repeated complex multiplication gives s^power. The integer power must be at least 1
            // for the input to matter.
            for (int p=0;p<power;p++) {
                double re5 = re4*re - im4*im;
                double im5 = re4*im + im4*re;
                re4 = re5; im4 = im5;
            }
            dftR[i] = (float) re4; dftI[i] = (float) im4;
        }
        Fft.fft(dftR, dftI, false);
        double total = 0, peak = 0;
        for (int i=0;i<N;i++) {
            float re = dftR[i], im = dftI[i];
            double p = re*re + im*im;
            total += p;
            if (p > peak) peak = p;
        }
        // A pure line after the power gives close to 1. Flat power gives 1/N.
        return total > 0 ? peak / total : 0;
    }
}

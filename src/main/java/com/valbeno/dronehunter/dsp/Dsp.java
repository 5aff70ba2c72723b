/*
 * Complex-baseband helpers that work either on split float re/im arrays or on interleaved unsigned
 * 8-bit I/Q bytes. cu8ToComplex maps bytes to floats near ±1, which the filter, resampler, FM
 * discriminator, CFO estimator, derotator, power and spectrum routines then process. spectrumDb
 * chains removeDc, a window and Fft.fft for each segment. The two cu8 resamplers work directly on
 * bytes and carry continuity between blocks through a caller-owned three-element state array, so
 * blocks must be fed in order with the same array. lowPassComplex, removeDc and derotate overwrite
 * their inputs in place.
 */
package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/** Complex-baseband DSP primitives on split re/im arrays and raw cu8 buffers. */
public final class Dsp {
    private Dsp() {}

    /**
     * An odd trailing byte is dropped because n = nbytes/2. Each unsigned byte is centred on 127.5
     * and scaled, so 0 maps to -1.0, 255 to +1.0 and 128 to about 0.0039.
     */
    public static float[][] cu8ToComplex(byte[] buf, int nbytes) {
        int n = nbytes / 2;
        float[] re = new float[n];
        float[] im = new float[n];
        for (int i = 0; i < n; i++) {
            float iq = (buf[i * 2] & 0xff) - 127.5f;
            float iq2 = (buf[i * 2 + 1] & 0xff) - 127.5f;
            re[i] = iq / 127.5f;
            im[i] = iq2 / 127.5f;
        }
        return new float[][]{re, im};
    }

    /** First-order low-pass. */
    public static void lowPassComplex(float[] re, float[] im, double cutoffHz, double sr) {
        // alpha = dt/(RC+dt) is the single-pole RC smoothing factor; for example, a 100 kHz cutoff
        // at 2 MS/s gives RC≈1.59e-6 s, dt=5e-7 s and alpha≈0.24.
        double rc = 1.0 / (2.0 * Math.PI * cutoffHz);
        double dt = 1.0 / sr;
        double alpha = dt / (rc + dt);
        // Filter state starts at zero on every call, so the first outputs ramp up from zero and
        // nothing carries over to the next block.
        double yr = 0;
        double yi = 0;
        for (int i = 0; i < re.length; i++) {
            yr = yr + alpha * (re[i] - yr);
            yi = yi + alpha * (im[i] - yi);
            re[i] = (float) yr;
            im[i] = (float) yi;
        }
    }

    public static float[][] resampleComplex(float[] re, float[] im, double srIn, double srOut) {
        double ratio = srIn / srOut;
        // The output count is floor(length/ratio); with ratio 2.5 and 10 inputs there are 4
        // outputs, read at positions 0, 2.5, 5 and 7.5.
        int nOut = (int) Math.floor(re.length / ratio);
        float[] or = new float[nOut];
        float[] oi = new float[nOut];
        for (int j = 0; j < nOut; j++) {
            double pos = j * ratio;
            int i0 = (int) Math.floor(pos);
            double frac = pos - i0;
            // The clamp keeps the right-hand neighbour inside the array when i0 is the last
            // sample.
            int i1 = Math.min(i0 + 1, re.length - 1);
            or[j] = (float) (re[i0] * (1 - frac) + re[i1] * frac);
            oi[j] = (float) (im[i0] * (1 - frac) + im[i1] * frac);
        }
        return new float[][]{or, oi};
    }

    /**
     * Instantaneous frequency in radians per sample, taken as the wrapped phase difference between
     * neighbouring samples; inst[0] stays 0 because sample 0 has no predecessor.
     */
    public static double[] fmDiscriminate(float[] re, float[] im) {
        int n = re.length;
        double[] inst = new double[n];
        for (int i = 1; i < n; i++) {
            double ph0 = Math.atan2(im[i], re[i]);
            double ph1 = Math.atan2(im[i - 1], re[i - 1]);
            double d = ph0 - ph1;
            // Wrapping into [-π, π] makes a step from +3.1 to -3.1 rad read as about +0.08 rad
            // instead of -6.2.
            while (d > Math.PI) {
                d -= 2 * Math.PI;
            }
            while (d < -Math.PI) {
                d += 2 * Math.PI;
            }
            inst[i] = d;
        }
        return inst;
    }

    /**
     * Averages the power spectra of nWin non-overlapping fftLen-sample segments and ignores
     * trailing samples that do not fill a segment. It returns null when fewer than fftLen samples
     * exist. window needs at least fftLen values, and Fft.fft requires fftLen to be a power of
     * two.
     */
    public static float[] spectrumDb(float[] re, float[] im, int fftLen, float[] window) {
        int nWin = re.length / fftLen;
        if (nWin < 1) {
            return null;
        }
        double[] pwr = new double[fftLen];
        float[] fr = new float[fftLen];
        float[] fi = new float[fftLen];
        for (int w = 0; w < nWin; w++) {
            int off = w * fftLen;
            System.arraycopy(re, off, fr, 0, fftLen);
            System.arraycopy(im, off, fi, 0, fftLen);
            // fr/fi are refilled for each segment. Removing the mean here keeps a constant offset
            // from showing up as a bin-0 spike.
            removeDc(fr, fi, fftLen);
            for (int i = 0; i < fftLen; i++) {
                fr[i] *= window[i];
                fi[i] *= window[i];
            }
            Fft.fft(fr, fi, false);
            for (int i = 0; i < fftLen; i++) {
                pwr[i] += fr[i] * fr[i] + fi[i] * fi[i];
            }
        }
        float[] mag = new float[fftLen];
        // fftshift
        int half = fftLen / 2;
        for (int i = 0; i < fftLen; i++) {
            // Rotating by half puts negative frequencies first: with fftLen 8, mag[0] takes bin 4
            // and mag[4] takes bin 0, so DC lands in the middle.
            int si = (i + half) % fftLen;
            // Dividing by nWin averages the segments and dividing by fftLen normalises; the 1e-9
            // floor keeps log10 finite, so a zero bin reads -90 dB.
            double v = pwr[si] / nWin / fftLen;
            mag[i] = (float) (10 * Math.log10(v + 1e-9));
        }
        return mag;
    }

    /**
     * Linear-interpolating cu8 resampler. state holds the fractional read
     * position and the last I/Q sample of the previous block.
     */
    public static byte[] resampleCu8(byte[] raw, int nbytes, double srIn, double srOut, double[] state) {
        // state[0] is the read position relative to this block's first sample. A value in [-1, 0)
        // means the next output lies between the previous block's last sample (state[1], state[2])
        // and this block's first sample.
        int nin = nbytes / 2;
        if (nin == 0) {
            return new byte[0];
        }
        double ratio = srIn / srOut;
        double pos = state[0];
        // The loop stops before pos reaches nin-1, so sample i0+1 always exists. A position past
        // the last sample is left for the next call.
        double last = nin - 1;
        // Capacity is about (nin-pos)/ratio outputs plus 2 slack for rounding; the buffer is
        // trimmed to oi*2 bytes on return.
        int maxOut = (int) Math.ceil((nin - pos) / ratio) + 2;
        byte[] out = new byte[maxOut * 2];
        int oi = 0;
        while (pos < last) {
            int i0 = (int) Math.floor(pos);
            double frac = pos - i0;
            for (int ch = 0; ch < 2; ch++) {
                double a;
                if (i0 < 0) {
                    a = state[1 + ch];
                } else {
                    a = raw[i0 * 2 + ch] & 0xff;
                }
                double b = raw[(i0 + 1) * 2 + ch] & 0xff;
                double v = a * (1.0 - frac) + b * frac;
                out[oi * 2 + ch] = (byte) Math.round(v);
            }
            oi++;
            pos += ratio;
        }
        // The overshoot carries over: with nin 100, a loop ending at pos 99.5 stores -0.5, so the
        // next call interpolates halfway between this block's last sample and the new first
        // sample.
        state[0] = pos - nin;
        state[1] = raw[(nin - 1) * 2] & 0xff;
        state[2] = raw[(nin - 1) * 2 + 1] & 0xff;
        return Arrays.copyOf(out, oi * 2);
    }

    /**
     * Area-averaging cu8 resampler. state holds the read position and the
     * partial I/Q sums carried over from the previous block.
     */
    public static byte[] resampleCu8Area(
            byte[] raw, int nbytes, double srIn, double srOut, double[] state) {
        int nin = nbytes / 2;
        if (nin == 0) {
            return new byte[0];
        }
        double ratio = srIn / srOut;
        double pos = state[0];
        int maxOut = (int) Math.ceil((nin - pos) / ratio) + 2;
        byte[] out = new byte[maxOut * 2];
        int oi = 0;
        // Only averaging windows that end inside this block are emitted, so end never exceeds nin
        // here.
        while (pos + ratio <= nin) {
            double end = pos + ratio;
            double accum0 = 0.0;
            double accum1 = 0.0;
            // A negative pos means this window began in the previous block; its weighted partial
            // sums resume from state[1] and state[2].
            if (pos < 0.0) {
                accum0 = state[1];
                accum1 = state[2];
                pos = 0.0;
            }
            int i0 = (int) Math.floor(pos);
            while (pos < end && i0 < nin) {
                int i1 = i0 + 1;
                // Each sample is weighted by how much of the window it covers. For pos 1.6 and
                // ratio 2.5 (end 4.1), sample 1 gets 0.4, samples 2 and 3 get 1 each, and sample 4
                // gets 0.1. The weights total 2.5, so dividing by ratio yields the average.
                double segEnd = Math.min(end, i1);
                double cov = segEnd - pos;
                accum0 += (raw[i0 * 2] & 0xff) * cov;
                accum1 += (raw[i0 * 2 + 1] & 0xff) * cov;
                i0 = i1;
                pos = segEnd;
            }
            out[oi * 2] = (byte) Math.round(accum0 / ratio);
            out[oi * 2 + 1] = (byte) Math.round(accum1 / ratio);
            oi++;
            pos = end;
        }
        double rem0;
        double rem1;
        double start;
        // pos now marks the start of an unfinished window. The samples from there to the block end
        // are summed with coverage weights so the next call can complete it. A still-negative pos
        // means no window closed, so the whole block adds to the carried sums.
        if (pos < 0.0) {
            rem0 = state[1];
            rem1 = state[2];
            start = 0.0;
        } else {
            rem0 = 0.0;
            rem1 = 0.0;
            start = pos;
        }
        int i0 = (int) Math.floor(start);
        while (i0 < nin) {
            int i1 = i0 + 1;
            double cov = Math.min(i1, nin) - Math.max(start, i0);
            rem0 += (raw[i0 * 2] & 0xff) * cov;
            rem1 += (raw[i0 * 2 + 1] & 0xff) * cov;
            i0 = i1;
        }
        // state[0] is zero or negative; for example, pos 98.5 with nin 100 stores -1.5, meaning
        // 1.5 samples of the open window already sit in state[1..2].
        state[0] = pos - nin;
        state[1] = rem0;
        state[2] = rem1;
        return Arrays.copyOf(out, oi * 2);
    }

    /**
     * Only the first n samples are averaged and shifted. Math.max avoids dividing by zero, and n=0
     * leaves the arrays unchanged.
     */
    public static void removeDc(float[] re, float[] im, int n) {
        double meanR = 0;
        double meanI = 0;
        for (int i = 0; i < n; i++) {
            meanR += re[i];
            meanI += im[i];
        }
        meanR /= Math.max(1, n);
        meanI /= Math.max(1, n);
        for (int i = 0; i < n; i++) {
            re[i] -= (float) meanR;
            im[i] -= (float) meanI;
        }
    }

    public static double mean(double[] a) {
        double s = 0;
        for (double v : a) {
            s += v;
        }
        return a.length == 0 ? 0 : s / a.length;
    }

    /** Carrier frequency offset (radians per sample) from the lag-1 autocorrelation. */
    public static double estimateCfo(float[] re, float[] im, int n) {
        double acc_re = 0;
        double acc_im = 0;
        for (int i = 1; i < n; i++) {
            // Accumulates x[i]·conj(x[i-1]); its angle is the amplitude-weighted mean phase step
            // per sample, so a tone advancing 0.1 rad per sample yields about 0.1. The result lies
            // in [-π, π].
            double r = re[i] * re[i - 1] - im[i] * (-im[i - 1]);
            double ii = re[i] * (-im[i - 1]) + im[i] * re[i - 1];
            acc_re += r;
            acc_im += ii;
        }
        return Math.atan2(acc_im, acc_re);
    }

    public static double power(float[] re, float[] im, int n) {
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += re[i] * re[i] + im[i] * im[i];
        }
        return n == 0 ? 0 : s / n;
    }

    /** Derotate in-place by phase ramp -cfo. */
    public static void derotate(float[] re, float[] im, double cfo) {
        // Instead of calling trig per sample, the unit phasor (c,s) is multiplied by (cos,sin)
        // each step, so sample i is rotated by -i·cfo. A tone at +cfo rad/sample becomes DC.
        double dph = -cfo;
        double cos = Math.cos(dph);
        double sin = Math.sin(dph);
        double c = 1.0;
        double s = 0.0;
        for (int i = 0; i < re.length; i++) {
            double nr = re[i] * c - im[i] * s;
            double ni = re[i] * s + im[i] * c;
            re[i] = (float) nr;
            im[i] = (float) ni;
            double nc = cos * c - sin * s;
            double ns = sin * c + cos * s;
            c = nc;
            s = ns;
        }
    }
}

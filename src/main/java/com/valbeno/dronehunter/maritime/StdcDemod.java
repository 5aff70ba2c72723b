package com.valbeno.dronehunter.maritime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STDC demodulator: complex baseband samples → blind coarse CFO removal →
 * resampling to a whole number of samples per symbol → RRC matched filter →
 * symbol timing → carrier-phase derotation → UW search with polarity
 * detection → hard or soft frame decode.
 *
 * Also provides a digital down-converter and an RRC-shaped modulator.
 */
public final class StdcDemod {
    private StdcDemod() {}

    public static final double SYMBOL_RATE = 1200.0;

    // ---- radix-2 FFT helper ------------------------------------------

    /** In-place iterative radix-2 FFT; length must be a power of two.
     *  sign = -1 forward, +1 inverse (unscaled). */
    static void fftRadix2(double[] re, double[] im, int sign) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            // The reversed-carry increment keeps j equal to i with its bits reversed.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            // Swapping only when i < j exchanges each pair once.
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = sign * 2 * Math.PI / len;
            double wlr = Math.cos(ang), wli = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double wr = 1, wi = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                    // The twiddle is advanced by complex multiplication instead of calling cos and
                    // sin for every k.
                    double nwr = wr * wlr - wi * wli;
                    wi = wr * wli + wi * wlr;
                    wr = nwr;
                }
            }
        }
    }

    /** FFT of arbitrary length N via Bluestein chirp-z. Returns {re, im};
     *  forward convention e^(-2*pi*i*k*n/N). */
    static double[][] fft(double[] inRe, double[] inIm) {
        int n = inRe.length;
        if ((n & (n - 1)) == 0) {
            double[][] r = {inRe.clone(), inIm.clone()};
            fftRadix2(r[0], r[1], -1);
            return r;
        }
        // A power-of-two length of at least 2n-1 makes the circular convolution equal the linear
        // one; for n = 1000, m = 2048.
        int m = Integer.highestOneBit(2 * n - 1) << 1;      // >= 2n-1, pow2
        double[] ar = new double[m], ai = new double[m];
        double[] br = new double[m], bi = new double[m];
        for (int i = 0; i < n; i++) {
            // Reducing i*i modulo 2n keeps the chirp angle pi*e/n inside [0, 2pi), which preserves
            // accuracy for large i. The long product avoids int overflow once i passes 46340.
            long e = ((long) i * i) % (2L * n);
            double cr = Math.cos(Math.PI * e / n), ci = Math.sin(Math.PI * e / n);
            // a[i] = x[i] * conj(W^(i^2/2))
            ar[i] = inRe[i] * cr + inIm[i] * ci;
            ai[i] = -inRe[i] * ci + inIm[i] * cr;
            // b[i] = W^(i^2/2), mirrored to m - i for i != 0
            br[i] = cr; bi[i] = ci;
            // Index m - i holds the chirp for lag -i, since the chirp is symmetric in i.
            if (i != 0) { br[m - i] = cr; bi[m - i] = ci; }
        }
        fftRadix2(ar, ai, -1);
        fftRadix2(br, bi, -1);
        for (int i = 0; i < m; i++) {
            double pr = ar[i] * br[i] - ai[i] * bi[i];
            double pi = ar[i] * bi[i] + ai[i] * br[i];
            ar[i] = pr; ai[i] = pi;
        }
        fftRadix2(ar, ai, 1);
        // The inverse radix-2 pass is unscaled, so the result is divided by m here.
        for (int i = 0; i < m; i++) { ar[i] /= m; ai[i] /= m; }
        double[] xre = new double[n], xim = new double[n];
        for (int i = 0; i < n; i++) {
            long e = ((long) i * i) % (2L * n);
            double cr = Math.cos(Math.PI * e / n), ci = Math.sin(Math.PI * e / n);
            xre[i] = ar[i] * cr + ai[i] * ci;
            xim[i] = -ar[i] * ci + ai[i] * cr;
        }
        return new double[][]{xre, xim};
    }

    // ---- filters ------------------------------------------------------

    /** Root-raised-cosine matched filter taps.
     *  span: filter length in symbols. Energy-normalized. */
    static double[] rrc(double beta, int sps, int span) {
        int n = span * sps;
        // There are n + 1 taps centered at n/2; with span 8 and an integer sps, the center falls
        // on a whole sample.
        double[] taps = new double[n + 1];
        double energy = 0.0;
        for (int i = 0; i <= n; i++) {
            double t = (i - n / 2.0) / sps;
            double v;
            // At t = 0 and at |t| = 1/(4*beta) the general formula divides by zero, so the
            // closed-form limits are used.
            if (Math.abs(t) < 1e-9) {
                v = 1.0 - beta + beta * 4.0 / Math.PI;
            } else if (beta > 0 && Math.abs(Math.abs(t) - 1.0 / (4 * beta)) < 1e-9) {
                v = (beta / Math.sqrt(2.0)) * (
                        (1 + 2 / Math.PI) * Math.sin(Math.PI / (4 * beta))
                      + (1 - 2 / Math.PI) * Math.cos(Math.PI / (4 * beta)));
            } else {
                v = (Math.sin(Math.PI * t * (1 - beta))
                   + 4 * beta * t * Math.cos(Math.PI * t * (1 + beta)))
                  / (Math.PI * t * (1 - Math.pow(4 * beta * t, 2)));
            }
            taps[i] = v;
            energy += v * v;
        }
        // After this the squared taps sum to 1.
        double norm = Math.sqrt(energy);
        for (int i = 0; i <= n; i++) taps[i] /= norm;
        return taps;
    }

    /** Hann-windowed sinc lowpass FIR; cutoff as fraction of sample rate
     *  (0..0.5). Unity DC gain. */
    static double[] designLowpass(double cutoff, int taps) {
        // An odd length puts the center on a whole sample, so convolveSame removes the delay
        // exactly.
        if (taps % 2 == 0) taps += 1;
        double[] h = new double[taps];
        double sum = 0.0;
        for (int i = 0; i < taps; i++) {
            double n = i - (taps - 1) / 2.0;
            double s = (Math.abs(2 * cutoff * n) < 1e-12)
                    ? 1.0
                    : Math.sin(2 * cutoff * n * Math.PI) / (2 * cutoff * n * Math.PI);
            h[i] = 2 * cutoff * s * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (taps - 1)));
            sum += h[i];
        }
        // Dividing by the tap sum gives unity gain at DC.
        for (int i = 0; i < taps; i++) h[i] /= sum;
        return h;
    }

    /** Direct complex FIR with 'same'-length output (group delay removed). */
    static void convolveSame(double[] xRe, double[] xIm, double[] h,
                             double[] yRe, double[] yIm) {
        int n = xRe.length, taps = h.length, center = (taps - 1) / 2;
        for (int i = 0; i < n; i++) {
            // jStart and jEnd clip the tap range so idx stays in [0, n); samples outside the input
            // count as zero.
            int jStart = Math.max(0, center - i);
            int jEnd = Math.min(taps, n + center - i);
            double sr = 0, si = 0;
            for (int j = jStart; j < jEnd; j++) {
                int idx = i + j - center;
                sr += xRe[idx] * h[j];
                si += xIm[idx] * h[j];
            }
            yRe[i] = sr; yIm[i] = si;
        }
    }

    // ---- synchronization ----------------------------------------------

    /** Blind coarse CFO estimate-and-remove. Squaring strips the binary
     *  modulation and leaves a tone at twice the offset; its spectral peak is
     *  searched only within ±0.8·dev, refined by a parabolic fit, accepted
     *  only if it stands well above the median, and half of it is removed.
     *  Mutates re/im in place. */
    static void removeCoarseCfo(double[] re, double[] im, double f0, double dev) {
        int n = re.length;
        double[] p4Re = new double[n], p4Im = new double[n];
        double meanRe = 0, meanIm = 0;
        for (int i = 0; i < n; i++) {
            p4Re[i] = re[i] * re[i] - im[i] * im[i];
            p4Im[i] = 2 * re[i] * im[i];
            meanRe += p4Re[i];
            meanIm += p4Im[i];
        }
        // Subtracting the mean keeps a constant term in the squared signal from dominating bin 0.
        meanRe /= n; meanIm /= n;          // remove the DC component
        for (int i = 0; i < n; i++) { p4Re[i] -= meanRe; p4Im[i] -= meanIm; }
        double[][] spec = fft(p4Re, p4Im);
        double[] mag = new double[n];
        for (int i = 0; i < n; i++) mag[i] = Math.hypot(spec[0][i], spec[1][i]);
        // symbols passes the symbol rate as dev, so at 1200 Bd the doubled tone is searched within
        // ±960 Hz. That covers offsets up to ±480 Hz.
        double range = 0.8 * dev;          // search window for the doubled-offset peak
        int bestIdx = -1; double bestMag = -1;
        for (int i = 0; i < n; i++) {
            int fbin = (i <= (n - 1) / 2) ? i : i - n;
            if (Math.abs(fbin * f0 / n) < range && mag[i] > bestMag) { bestMag = mag[i]; bestIdx = i; }
        }
        if (bestIdx < 0) return;
        double[] mags = mag.clone();
        Arrays.sort(mags);
        double median = mags[n / 2];
        // The peak must be at least six times the median bin magnitude; otherwise the samples are
        // left unchanged.
        if (mag[bestIdx] < 6.0 * median) return;   // no clear tone
        // parabolic fit around the peak for fractional-bin accuracy
        double a = mag[(bestIdx - 1 + n) % n], b = mag[bestIdx], c = mag[(bestIdx + 1) % n];
        double roff = 0;
        if (a - 2 * b + c != 0)
            roff = Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / (a - 2 * b + c)));
        int bin = bestIdx > (n - 1) / 2 ? bestIdx - n : bestIdx;
        // Squaring doubled the offset, so the tone frequency is halved. With n = 4096, f0 = 9600
        // and peak bin 10, delta = 10 * 9600 / 4096 / 2 ≈ 11.7 Hz.
        double delta = (bin * f0 / n + roff * f0 / n) / 2.0;
        for (int i = 0; i < n; i++) {
            double ph = -2 * Math.PI * (delta / f0) * i;
            double cos = Math.cos(ph), sin = Math.sin(ph);
            double nr = re[i] * cos - im[i] * sin;
            double ni = re[i] * sin + im[i] * cos;
            re[i] = nr; im[i] = ni;
        }
    }

    /** Linear-interpolation resample from rateIn to sps*symRate exactly.
     *  Identity when rateIn is already on-rate. */
    static double[][] resampleToSps(double[] re, double[] im, double rateIn,
                                    double symRate, int sps) {
        double target = sps * symRate;
        // The input arrays themselves are returned, not copies.
        if (Math.abs(rateIn - target) < 1e-6) return new double[][]{re, im};
        int n = re.length;
        int m = (int) Math.floor((double) n * target / rateIn);
        if (m <= 1) return new double[][]{new double[0], new double[0]};
        double[] outRe = new double[m], outIm = new double[m];
        double step = rateIn / target;   // input samples per output sample
        for (int k = 0; k < m; k++) {
            double pos = k * step;
            int lo = (int) Math.floor(pos);
            // Positions at or past the last input pair repeat the last sample.
            if (lo >= n - 1) { outRe[k] = re[n - 1]; outIm[k] = im[n - 1]; continue; }
            double w = pos - lo;
            outRe[k] = re[lo] * (1 - w) + re[lo + 1] * w;
            outIm[k] = im[lo] * (1 - w) + im[lo + 1] * w;
        }
        return new double[][]{outRe, outIm};
    }

    /** Matched filter + symbol-timing selection. Coarse CFO is removed
     *  blindly and the input is resampled to exactly sps samples per symbol
     *  inside this method. Returns complex symbol estimates from the most
     *  energetic of the sps timing phases. */
    static double[][] symbols(double[] re, double[] im, double sampleRate,
                              double symRate, double alpha, int sps) {
        if (re.length < 4 * sps) return new double[][]{new double[0], new double[0]};
        // Working on copies keeps removeCoarseCfo from altering the caller's arrays.
        double[] cRe = re.clone(), cIm = im.clone();
        removeCoarseCfo(cRe, cIm, sampleRate, symRate);
        double[][] rs = resampleToSps(cRe, cIm, sampleRate, symRate, sps);
        re = rs[0]; im = rs[1];
        if (re.length < sps) return new double[][]{new double[0], new double[0]};
        double[] h = rrc(alpha, sps, 8);   // explicit span
        double[] yRe = new double[re.length], yIm = new double[re.length];
        convolveSame(re, im, h, yRe, yIm);
        // A trailing partial symbol is dropped, so every timing phase sums the same nS symbols.
        int nUse = (yRe.length / sps) * sps;
        if (nUse < sps) return new double[][]{new double[0], new double[0]};
        int nS = nUse / sps;
        // Energy-metric timing: summed |matched|^2 per phase, peak picks the phase
        double[] energy = new double[sps];
        for (int k = 0; k < nS; k++)
            for (int p = 0; p < sps; p++) {
                int idx = k * sps + p;
                energy[p] += yRe[idx] * yRe[idx] + yIm[idx] * yIm[idx];
            }
        int phase = 0;
        // On a tie the lowest phase is kept.
        for (int p = 1; p < sps; p++) if (energy[p] > energy[phase]) phase = p;
        double[] sRe = new double[nS], sIm = new double[nS];
        for (int k = 0; k < nS; k++) { sRe[k] = yRe[k * sps + phase]; sIm[k] = yIm[k * sps + phase]; }
        return new double[][]{sRe, sIm};
    }

    // ---- frame recovery -----------------------------------------------

    /** Common phase correction: estimate the carrier phase from the sum of
     *  the squared symbols over a window (the binary symbol sign cancels
     *  under the square) and derotate, so sign-per-symbol hard slicing
     *  compares against a fixed threshold. */
    static double[][] derotate(double[] re, double[] im, int start, int nSyms) {
        double m2Re = 0, m2Im = 0;
        for (int k = 0; k < nSyms; k++) {
            int i = start + k;
            m2Re += re[i] * re[i] - im[i] * im[i];
            m2Im += 2 * re[i] * im[i];
        }
        // the square doubles the phase, so halve the angle
        double ph = nSyms > 1 ? 0.5 * Math.atan2(m2Im, m2Re) : 0.0;
        double cos = Math.cos(-ph), sin = Math.sin(-ph);
        double[] outRe = new double[nSyms], outIm = new double[nSyms];
        for (int k = 0; k < nSyms; k++) {
            int i = start + k;
            outRe[k] = re[i] * cos - im[i] * sin;
            outIm[k] = re[i] * sin + im[i] * cos;
        }
        return new double[][]{outRe, outIm};
    }

    /** Demodulate complex baseband samples to symbols, find UW-anchored
     *  frames and decode each one, hard or soft, with up to uwMaxErrors UW
     *  mismatches and polarity taken from the UW match. */
    public static List<Stdc.Frame> receive(double[] symRe, double[] symIm,
                                           double sampleRate, double symRate,
                                           int uwMaxErrors, boolean soft) {
        // Roll-off 0.3 and 8 samples per symbol are fixed here.
        double[][] sm = symbols(symRe, symIm, sampleRate, symRate, 0.3, 8);
        symRe = sm[0]; symIm = sm[1];
        List<Stdc.Frame> frames = new ArrayList<>();
        // Frame length in symbols; a capture shorter than one frame returns no frames.
        int frameLen = 10368;
        if (symRe.length < frameLen) return frames;
        // One phase estimate over the whole capture is used only to slice for the UW search.
        double[][] rot = derotate(symRe, symIm, 0, symRe.length);
        int[] slice = new int[rot[0].length];
        for (int i = 0; i < slice.length; i++) slice[i] = rot[0][i] < 0 ? 1 : 0;
        for (Stdc.Hit hit : Stdc.findUw(slice, uwMaxErrors)) {
            int off = hit.offset;
            // Frames running past the last symbol are skipped.
            if (off + frameLen > symRe.length) continue;   // truncated tail
            // The phase is re-estimated over this frame alone, so drift that the whole-capture
            // estimate averages out is followed per frame.
            double[][] d = derotate(symRe, symIm, off, frameLen);
            // find the UW again in the frame-derotated symbols to get its polarity
            int[] hard = new int[frameLen];
            for (int i = 0; i < frameLen; i++) hard[i] = d[0][i] < 0 ? 1 : 0;
            List<Stdc.Hit> duw = Stdc.findUw(hard, uwMaxErrors);
            if (duw.isEmpty()) continue;
            // Polarity comes from the first UW match in the frame; when it is reversed, every
            // symbol sign is flipped before decoding.
            boolean inv = duw.get(0).reversed;
            Stdc.Frame fr;
            if (soft) {
                double[] llr = new double[frameLen];
                // Positive values stand for bit 0, matching the hard slicer, where a negative real
                // part gives 1.
                for (int i = 0; i < frameLen; i++) llr[i] = inv ? -d[0][i] : d[0][i];
                fr = Stdc.decodeSoft(llr);
            } else {
                int[] bits = new int[frameLen];
                for (int i = 0; i < frameLen; i++)
                    bits[i] = (inv ? -d[0][i] : d[0][i]) < 0 ? 1 : 0;
                fr = Stdc.decodeFrame(bits);
            }
            fr.offset = off;
            frames.add(fr);
        }
        return frames;
    }

    /** Receive with the default symbol rate, up to 30 UW errors and soft decoding. */
    public static List<Stdc.Frame> receive(double[] symRe, double[] symIm,
                                           double sampleRate) {
        return receive(symRe, symIm, sampleRate, SYMBOL_RATE, 30, true);
    }

    // ---- down-conversion and synthesis --------------------------------

    /**
     * Digital down-converter: complex mixer moving centerHz to baseband →
     * Hann-windowed FIR lowpass at 0.9 of the output Nyquist band (skipped
     * when that is not below the input Nyquist) → linear-interpolation
     * resampling to outSampleRate. Returns {re, im}.
     */
    public static double[][] ddc(double[] inRe, double[] inIm, double sampleRate,
                                 double centerHz, double outSampleRate) {
        int n = inRe.length;
        double[] mRe = new double[n], mIm = new double[n];
        for (int i = 0; i < n; i++) {
            // The phase is computed from i for each sample rather than accumulated, so no rounding
            // drift builds up.
            double ph = -2 * Math.PI * (centerHz / sampleRate) * i;
            double cos = Math.cos(ph), sin = Math.sin(ph);
            mRe[i] = inRe[i] * cos - inIm[i] * sin;
            mIm[i] = inRe[i] * sin + inIm[i] * cos;
        }
        double ratio = outSampleRate / sampleRate;
        // The cutoff is 0.45 of the output rate, given as a fraction of the input rate. For 48000
        // to 9600 Hz, ratio 0.2 gives 0.09, i.e. 4320 Hz. Filtering is skipped once the output
        // rate reaches about 1.11 times the input rate.
        double cutoff = ratio * 0.5 * 0.9;
        if (cutoff < 0.5) {
            double[] lp = designLowpass(cutoff, 127);   // odd → group delay 63
            double[] fRe = new double[n], fIm = new double[n];
            convolveSame(mRe, mIm, lp, fRe, fIm);
            mRe = fRe; mIm = fIm;                        // phase-aligned filtering
        }
        int m = (int) Math.floor(n * ratio);
        if (m <= 1) return new double[][]{new double[0], new double[0]};
        double[] outRe = new double[m], outIm = new double[m];
        for (int k = 0; k < m; k++) {
            double pos = k / ratio;
            int lo = (int) Math.floor(pos);
            if (lo >= n - 1) { outRe[k] = mRe[n - 1]; outIm[k] = mIm[n - 1]; continue; }
            double w = pos - lo;
            outRe[k] = mRe[lo] * (1 - w) + mRe[lo + 1] * w;
            outIm[k] = mIm[lo] * (1 - w) + mIm[lo + 1] * w;
        }
        return new double[][]{outRe, outIm};
    }

    /** IQ synthesis: NRZ impulses → root-raised-cosine shaping. Returns
     *  {re, im}; the imaginary part is all zero. */
    public static double[][] modulateIq(int[] bits, int sps, double alpha) {
        double[] sym = new double[bits.length];
        // Bit 0 maps to +1 and bit 1 to -1, the inverse of the slicing in receive.
        for (int i = 0; i < bits.length; i++) sym[i] = 1 - 2.0 * bits[i];
        double[] up = new double[bits.length * sps];
        for (int i = 0; i < bits.length; i++) up[i * sps] = sym[i];
        double[] h = rrc(alpha, sps, 8);
        // This is a full convolution, so the output is h.length - 1 samples longer than the
        // impulse train. Each symbol peak lies (h.length - 1)/2 samples later, which is 4 symbols
        // with span 8.
        double[] yRe = new double[up.length + h.length - 1], yIm = new double[yRe.length];
        for (int i = 0; i < up.length; i++) {
            if (up[i] == 0) continue;
            for (int j = 0; j < h.length; j++) yRe[i + j] += h[j] * up[i];
        }
        return new double[][]{yRe, yIm};
    }
}

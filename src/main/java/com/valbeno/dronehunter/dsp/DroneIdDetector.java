package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pure-Java detector for DroneID-like OFDM bursts in complex baseband IQ.
 * No external DSP libraries are required.
 *
 * Algorithm summary:
 *   1. Short-time envelope (64-sample blocks) -> block energies in dB.
 *   2. Energy gate: moving-average band detect of ON/OFF bursts; bursts with
 *      0.55 < duration < 0.80 ms are candidate symbols.
 *   3. For each candidate: remove IQ DC offset, then compute confirmers:
 *        - CP correlation rho at the 1024-pt OFDM symbol lag, against the
 *          best rho at two off-lag controls
 *        - occupied bandwidth via an 8192-pt PSD                (7.5-16 MHz)
 *        - median envelope over the noise floor (SNR)
 *        - normalised matched filter for the Zadoff-Chu root-600 sequence
 *   4. Verdict: CP rho, rho margin and bandwidth must pass, then the ZC score.
 *
 * Fs = 15.36 MHz.
 */
public final class DroneIdDetector {

    public static final double FS = 15_360_000.0;   // sample rate (Hz)
    public static final int CP = 72;                 // cyclic-prefix samples / symbol
    public static final int NFFT = 1024;             // FFT size of the OFDM symbol
    public static final int DEC = 64;                // short-time energy block length

    // ---- thresholds ----
    static final double RHO_MIN = 0.60;              // CP-rho floor
    static final double RHO_MARGIN = 0.30;           // margin over the off-lag control rho
    static final double BW_MIN_MHZ = 7.5, BW_MAX_MHZ = 16.0;
    static final double MIN_MS = 0.55, MAX_MS = 0.80;    // burst-length gate
    static final double ZC_MIN = 0.50;               // ZC normalised-matched-filter floor

    /** One candidate/detected DroneID-like OFDM burst. */
    public static final class Burst {
        public final int startSample, endSample;
        public final double durMs;
        public final double cpRho;     // CP correlation rho at the 1K-symbol lag
        public final double cpCtrl;    // max CP rho over 887/1161 control lags
        public final double bwMhz;
        public final double snrDb;     // median burst envelope over the noise floor (dB)
        public final double zc600;     // normalised ZC matched-filter peak
        public final boolean droneId;  // passes the DroneID checks
        Burst(int s, int e, double dur, double rho, double ctrl, double bw, double snr,
              double zc, boolean dj) {
            startSample = s; endSample = e; durMs = dur; cpRho = rho; cpCtrl = ctrl;
            bwMhz = bw; snrDb = snr; zc600 = zc; droneId = dj;
        }
        @Override public String toString() {
            return String.format(java.util.Locale.US,
                    "burst %.3f ms rho %.2f/%.2f bw %.1f MHz snr %.1f dB zc600 %.2f %s",
                    durMs, cpRho, cpCtrl, bwMhz, snrDb, zc600,
                    droneId ? "DRONEID" : "-");
        }
    }

    // ======================================================================
    // Simple centred moving average, output the same length as the input.
    // ======================================================================
    static double[] movavg(final double[] x, final int n) {
        final int L = x.length;
        // An empty input yields an empty output.
        if (L < n) {
            // too short for one window: every output is the overall mean
            final double[] out = new double[L];
            double s = 0; for (final double v : x) s += v;
            java.util.Arrays.fill(out, L == 0 ? 0 : s / L);
            return out;
        }
        final double[] same = new double[L - n + 1];
        double run = 0;
        for (int i = 0; i < n; i++) run += x[i];
        same[0] = run / n;
        for (int i = 1; i < same.length; i++) {
            run += x[i + n - 1] - x[i - 1];
            same[i] = run / n;
        }
        // pad back to L, replicating the edge values on both sides
        final double[] out = new double[L];
        // leftPad = n/2 and rightPad = n - 1 - n/2; e.g. n = 25 pads 12 and 12, n = 4 pads 2 and
        // 1.
        final int leftPad = n / 2;
        final int rightPad = L - same.length - leftPad;
        for (int i = 0; i < leftPad; i++) out[i] = same[0];
        System.arraycopy(same, 0, out, leftPad, same.length);
        for (int i = 0; i < rightPad; i++) out[leftPad + same.length + i] = same[same.length - 1];
        return out;
    }

    // ---- utilities ----
    static double percentile(final double[] x, final double p) {
        final double[] s = x.clone(); java.util.Arrays.sort(s);
        // Linear interpolation between ranks; x must be non-empty.
        double idx = (s.length - 1) * p / 100.0;
        int lo = (int) Math.floor(idx), hi = Math.min(lo + 1, s.length - 1);
        return s[lo] + (s[hi] - s[lo]) * (idx - lo);
    }

    static double median(final double[] x, final int from, final int to) {
        final double[] s = java.util.Arrays.copyOfRange(x, from, to); java.util.Arrays.sort(s);
        // An empty range returns 0.
        int n = s.length; if (n == 0) return 0;
        return n % 2 == 1 ? s[n / 2] : 0.5 * (s[n / 2 - 1] + s[n / 2]);
    }

    // ======================================================================
    // (1) short-time energy envelope
    // ======================================================================
    public static double[] envelopeDb(final float[] I, final float[] Q, final int n) {
        final int nb = n / DEC;
        final double[] p = new double[nb];
        for (int b = 0; b < nb; b++) {
            double s = 0; final int o = b * DEC;
            for (int i = o; i < o + DEC; i++) { final float a = I[i], c = Q[i]; s += a * a + c * c; }
            p[b] = s / DEC;
        }
        // Smoothing over 4 blocks spans 256 samples, about 16.7 µs.
        final double[] m = movavg(p, 4);
        // The 1e-12 keeps log10 finite on all-zero blocks, flooring them at -120 dB.
        for (int i = 0; i < m.length; i++) m[i] = 10.0 * Math.log10(m[i] + 1e-12);
        return m;
    }

    // ======================================================================
    // (2-4) detect + confirm DroneID-like bursts
    // ======================================================================
    public static List<Burst> detect(final float[] I, final float[] Q, final int n) {
        // NaN tells the full overload to estimate the noise floor itself.
        return detect(I, Q, n, Double.NaN);
    }

    /** Pass the stream noise floor (dB) if known, else it is estimated as the 20th percentile. */
    public static List<Burst> detect(final float[] I, final float[] Q, final int n, double noiseDb) {
        final List<Burst> out = new ArrayList<>();
        final double[] envDb = envelopeDb(I, Q, n);
        // Fewer than 8 blocks (512 samples) is treated as no detection.
        if (envDb.length < 8) return out;
        if (Double.isNaN(noiseDb)) noiseDb = percentile(envDb, 20);

        // --- band detect ---
        final int len = envDb.length;
        final double[] have = new double[len];
        // A block counts as ON when it is more than 6 dB above the noise floor.
        for (int i = 0; i < len; i++) have[i] = envDb[i] > noiseDb + 6.0 ? 1.0 : 0.0;
        final int w = 25;
        final double[] sm = movavg(have, w);
        final double[] bin = new double[len];
        final boolean[] mask = new boolean[len];
        boolean any = false;
        // Two moving-average passes form a morphological closing: the first threshold (any ON
        // block among 25) dilates and the second (all 25 ON) erodes, so gaps shorter than about 25
        // blocks (1600 samples, about 104 µs) are bridged without lengthening the burst.
        for (int i = 0; i < len; i++) { bin[i] = sm[i] > 0.5 / w ? 1 : 0; }
        double[] bin2m = movavg(bin, w);
        for (int i = 0; i < len; i++) { mask[i] = bin2m[i] > (1 - 0.5 / w); any |= mask[i]; }
        if (!any) return out;

        final List<Integer> starts = new ArrayList<>(), stops = new ArrayList<>();
        if (mask[0]) starts.add(0);
        for (int i = 0; i + 1 < len; i++) {
            if (!mask[i] && mask[i + 1]) starts.add(i);
            if (mask[i] && !mask[i + 1]) stops.add(i);
        }
        if (mask[len - 1]) stops.add(len - 1);
        // Boundary starts and stops make the two counts equal; min only pairs them by index.
        final int m = Math.min(starts.size(), stops.size());

        for (int i = 0; i < m; i++) {
            // Edges are in block units; a start is the last OFF block before the rise. Lengths are
            // multiples of 64 samples, and 0.55-0.80 ms is 8448-12288 samples.
            final int s = starts.get(i) * DEC, e = stops.get(i) * DEC;
            final int ln = e - s;
            final double durMs = ln / FS * 1000.0;
            if (!(MIN_MS < durMs && durMs < MAX_MS) || ln < 1106) continue;

            // Removing the per-burst IQ mean keeps a DC offset from correlating at every lag and
            // from producing a bin-0 spike in the PSD.
            double muI = 0, muQ = 0;
            for (int k = s; k < e; k++) { muI += I[k]; muQ += Q[k]; }
            muI /= ln; muQ /= ln;
            final double[] xIa = new double[ln], xQa = new double[ln];
            for (int k = 0; k < ln; k++) { xIa[k] = I[s + k] - muI; xQa[k] = Q[s + k] - muQ; }

            final double rho = cpRho(xIa, xQa, NFFT);
            // A real CP correlates only at the symbol lag, so rho must beat the best of lags 887
            // and 1161 by RHO_MARGIN.
            final double ctrl = Math.max(cpRho(xIa, xQa, NFFT - 137), cpRho(xIa, xQa, NFFT + 137));
            final double bw = occupiedMhz(xIa, xQa);
            // The upper bound is forced past the start block so at least one envelope block is
            // used.
            final double snrDb = median(envDb, s / DEC, Math.max(s / DEC + 1, e / DEC)) - noiseDb;

            // the ZC matched filter only runs on bursts that pass the CP and bandwidth checks
            final boolean fullyScored = rho > RHO_MIN && (rho - ctrl) > RHO_MARGIN
                    && bw >= BW_MIN_MHZ && bw <= BW_MAX_MHZ;
            final double zc = fullyScored ? zcScore(xIa, xQa) : 0;
            // Bursts failing the CP or bandwidth checks are still returned, with zc 0 and droneId
            // false.
            out.add(new Burst(s, e, durMs, rho, ctrl, bw, snrDb, zc, fullyScored && zc > 0.5));
        }
        return out;
    }

    // (3a) CP correlation rho at lag N, maximised over CP-length windows:
    // |sum x[k] conj(x[k+N])| / sqrt(sum|x[k]|^2 * sum|x[k+N]|^2)
    // Implemented with prefix sums; quiet windows are skipped.
    static double cpRho(final double[] xI, final double[] xQ, final int N) {
        final int L = xI.length;
        // At least N + CP + 1 samples are needed for one window; otherwise rho is 0.
        if (L <= N + CP) return 0;
        final int last = L - N;
        final int lags = last - CP + 1; // number of CP-length windows
        final double[] cumRe = new double[last + 1];
        final double[] cumIm = new double[last + 1];
        final double[] cumPa = new double[last + 1];
        final double[] cumPb = new double[last + 1];
        for (int k = 0; k < last; k++) {
            final double aR = xI[k], aI = xQ[k];
            final double bR = xI[k + N], bI = xQ[k + N];
            cumRe[k + 1] = cumRe[k] + (aR * bR + aI * bI); // real part of x_k conj(x_{k+N})
            cumIm[k + 1] = cumIm[k] + (aI * bR - aR * bI);
            cumPa[k + 1] = cumPa[k] + aR * aR + aI * aI;
            cumPb[k + 1] = cumPb[k] + bR * bR + bI * bI;
        }
        final double[] pa = new double[lags], pb = new double[lags];
        for (int r = 0; r < lags; r++) {
            pa[r] = cumPa[r + CP] - cumPa[r];
            pb[r] = cumPb[r + CP] - cumPb[r];
        }
        final double medA = median(pa, 0, lags);
        final double medB = median(pb, 0, lags);
        double maxRho = -1;
        for (int r = 0; r < lags; r++) {
            // Windows with under a quarter of the median power are skipped, so near-silent
            // stretches cannot yield a high ratio from noise; if every window is skipped the
            // result is 0.
            if (pa[r] > medA * 0.25 && pb[r] > 0.25 * medB) { // quiet gate
                final double cpRe = cumRe[r + CP] - cumRe[r];
                final double cpIm = cumIm[r + CP] - cumIm[r];
                // The +1e-12 avoids division by zero; the ratio is at most 1 by Cauchy-Schwarz.
                final double rhoNow = Math.hypot(cpRe, cpIm) / (Math.sqrt(pa[r] * pb[r]) + 1e-12);
                if (rhoNow > maxRho) maxRho = rhoNow;
            }
        }
        return maxRho < 0 ? 0 : maxRho;
    }

    // (3b) coarse CP-phase CFO (Hz) — used to de-rotate before ZC matched filter.
    static double cpCfoHz(final double[] xI, final double[] xQ) {
        final int L = xI.length;
        // With no full CP window at lag NFFT the estimate is 0 Hz.
        if (L - NFFT <= CP) return 0;
        final int lim = L - NFFT;
        final double[] cumRe = new double[lim + 1], cumIm = new double[lim + 1];
        for (int k = 0; k < lim; k++) {
            final double aR = xI[k], aI = xQ[k];
            final double bR = xI[k + NFFT], bI = xQ[k + NFFT];
            cumRe[k + 1] = cumRe[k] + (aR * bR + aI * bI);
            cumIm[k + 1] = cumIm[k] + (aI * bR - aR * bI);
        }
        double best = -1, bestTheta = 0;
        for (int r = 0; r + CP <= lim; r++) {
            final double Re = cumRe[r + CP] - cumRe[r], Im = cumIm[r + CP] - cumIm[r];
            final double pw = Re * Re + Im * Im;
            if (pw > best) { best = pw; bestTheta = Math.atan2(Im, Re); }
        }
        // The CP correlation x[k]·conj(x[k+N]) has phase -2π·f·NFFT/FS, hence the minus sign; the
        // estimate spans ±FS/(2·NFFT) = ±7.5 kHz, half a 15 kHz subcarrier.
        return -bestTheta * FS / (NFFT * 2.0 * Math.PI);
    }

    // (3c) occupied bandwidth from an 8192-pt PSD (MHz): bins within 15 dB of the smoothed peak
    static double occupiedMhz(final double[] xI, final double[] xQ) {
        final int nf = 8192;
        final double[] aR = new double[nf], aI = new double[nf];
        // Only the first 8192 samples are used; shorter input is zero-padded. Bin width is FS/8192
        // = 1875 Hz.
        final int len = Math.min(nf, xI.length);
        System.arraycopy(xI, 0, aR, 0, len);
        System.arraycopy(xQ, 0, aI, 0, len);
        fft(aR, aI, false); // forward
        final double[] p = new double[nf];
        for (int i = 0; i < nf; i++) {
            // Rotating by nf/2 puts -FS/2 at index 0 and DC at the centre.
            final int k = (i + nf / 2) % nf; // shift for centred axis
            p[i] = aR[k] * aR[k] + aI[k] * aI[k];
        }
        // 33 bins span about 62 kHz.
        final double[] sp = movavg(p, 33);
        double mx = 0; for (double v : sp) mx = Math.max(mx, v);
        final double thr = 10.0 * Math.log10(mx + 1e-20) - 15;
        int hit = 0;
        for (double v : sp) if (10.0 * Math.log10(v + 1e-20) > thr) hit++;
        // Counted bins need not be contiguous; each adds 1875 Hz.
        return (double) hit / nf * FS / 1e6;
    }

    // (4) Zadoff-Chu root-600 normalised matched filter; time-domain template cached lazily.
    private static double[] zcRe = null, zcIm = null;
    private static double zcNorm = 0;

    static synchronized void ensureZc() {
        if (zcRe != null) return;
        // Zadoff-Chu root 600, length 601, with the middle term dropped.
        final double[] tr = new double[601 - 1], ti = new double[601 - 1];
        int idx = 0;
        for (int nn = 0; nn < 601; nn++) {
            // Index 300 is dropped, leaving 600 values for 600 subcarriers.
            if (nn == 600 / 2) continue;
            final double ang = -Math.PI * 600 * nn * (nn + 1) / 601;
            tr[idx] = Math.cos(ang); ti[idx] = Math.sin(ang); idx++;
        }
        final double[] ar = new double[NFFT], ai = new double[NFFT];
        // subcarriers -300..-1 and 1..300; the DC bin stays empty
        for (int i = 0; i < 300; i++) { ar[NFFT - 300 + i] = tr[i]; ai[NFFT - 300 + i] = ti[i]; }
        for (int i = 0; i < 300; i++) { ar[1 + i] = tr[300 + i]; ai[1 + i] = ti[300 + i]; }
        fft(ar, ai, true); // IFFT to time domain
        double e = 0;
        for (int i = 0; i < NFFT; i++) { e += ar[i] * ar[i] + ai[i] * ai[i]; }
        // zcNorm is taken after the 1/n-scaled IFFT, so the template and its norm use the same
        // scaling; zcRe is assigned last, and the class lock covers the null check.
        zcRe = ar; zcIm = ai; zcNorm = Math.sqrt(e);
    }

    static double zcScore(final double[] xI, final double[] xQ) {
        // At least two symbols' worth of samples is required; shorter input scores 0.
        if (xI.length < 2 * NFFT) return 0;
        ensureZc();
        final double cfo = cpCfoHz(xI, xQ);
        final int L = xI.length, last = L - NFFT;
        final double[] nrm = new double[last + 1];
        {
            double w = 0;
            for (int i = 0; i < NFFT; i++) { w += xI[i] * xI[i] + xQ[i] * xQ[i]; }
            for (int r = 0; r <= last; r++) {
                if (r > 0) {
                    final int k0 = r - 1, k1 = r + NFFT - 1;
                    w += xI[k1] * xI[k1] + xQ[k1] * xQ[k1] - xI[k0] * xI[k0] - xQ[k0] * xQ[k0];
                }
                // The max guards against tiny negative energies left by the running add/subtract;
                // nrm[r] is the energy of x[r..r+NFFT).
                nrm[r] = Math.sqrt(Math.max(w, 0)) + 1e-12;
            }
        }
        // fast xcorr via FFT: score(r) ~ IFFT( conj(FFT(z)) .* FFT(x) )[r]
        final int nfft = Integer.highestOneBit(L + NFFT - 1);
        final int nf = nfft < L + NFFT - 1 ? nfft << 1 : nfft;
        final double[] zr = new double[nf], zi = new double[nf];
        System.arraycopy(zcRe, 0, zr, 0, NFFT);
        System.arraycopy(zcIm, 0, zi, 0, NFFT);
        fft(zr, zi, false); // FFT of the zero-padded ZC template
        double best = 0;
        for (int d = -2; d <= 2; d++) {
            // de-rotate by the CFO estimate plus a shift of d subcarriers
            final double w = -2.0 * Math.PI * (d * FS / NFFT + cfo) / FS;
            final double[] ra = new double[nf], ia = new double[nf];
            for (int i = 0; i < L; i++) {
                final double p = w * i, c = Math.cos(p), s = Math.sin(p);
                ra[i] = xI[i] * c - xQ[i] * s;
                ia[i] = xI[i] * s + xQ[i] * c;
            }
            fft(ra, ia, false);
            for (int i = 0; i < nf; i++) {
                final double c = ra[i] * zr[i] + ia[i] * zi[i]; // conj(FFT(z)) * FFT(x)
                final double s = ia[i] * zr[i] - ra[i] * zi[i];
                ra[i] = c; ia[i] = s;
            }
            fft(ra, ia, true); // IFFT -> cross-correlation
            for (int r = 0; r <= last; r++) {
                // By Cauchy-Schwarz v stays in [0, 1]; de-rotation keeps sample magnitudes, so the
                // unrotated window energies in nrm still apply.
                final double v = Math.hypot(ra[r], ia[r]) / (nrm[r] * zcNorm);
                if (v > best) best = v;
            }
        }
        return best;
    }

    // ======================================================================
    // Minimal iterative radix-2 FFT (in-place). Supports forward and inverse;
    // the inverse is scaled by 1/n.
    // ======================================================================
    static void fft(final double[] re, final double[] im, final boolean inverse) {
        // n must be a power of two, and im must be as long as re.
        final int n = re.length;
        // bit-reversal
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            final int half = len >> 1;
            // The forward transform uses e^{-j}, the inverse e^{+j}.
            final double ang = 2.0 * Math.PI * (inverse ? 1 : -1) / len;
            for (int base = 0; base < half; base++) {
                final double c = Math.cos(base * ang), s = Math.sin(base * ang);
                for (int i = base; i < n; i += len) {
                    final double xr = re[i + half], xi = im[i + half];
                    final double tr = xr * c - xi * s, ti = xr * s + xi * c;
                    re[i + half] = re[i] - tr; im[i + half] = im[i] - ti;
                    re[i] += tr; im[i] += ti;
                }
            }
        }
        if (inverse) for (int i = 0; i < n; i++) { re[i] /= n; im[i] /= n; }
    }

    // ======================================================================
    // Convenience: convert a raw interleaved uint8 CU8 buffer to float I/Q.
    // Returns the number of samples written.
    // ======================================================================
    public static int fromCu8(final byte[] cu8, final int nBytes,
                              final float[] outI, final float[] outQ) {
        // The count is limited by outI only; outQ must be at least as long.
        final int nSamples = Math.min(nBytes / 2, outI.length);
        for (int i = 0; i < nSamples; i++) {
            final int a = cu8[2 * i] & 0xff, b = cu8[2 * i + 1] & 0xff;
            // Maps 0..255 to -1.0..0.9921875, with 128 as zero.
            outI[i] = (a - 128) / 128.0f;
            outQ[i] = (b - 128) / 128.0f;
        }
        return nSamples;
    }

    private DroneIdDetector() {}
}

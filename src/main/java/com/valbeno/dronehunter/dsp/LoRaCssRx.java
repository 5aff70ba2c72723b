package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * Chirp-spread-spectrum LoRa modulator and receive kernel: preamble search by
 * dechirp + FFT, fractional preamble and SFD timing refinement, and payload
 * symbol demodulation.
 */
public final class LoRaCssRx {
    /**
     * This is the rate the raw captures arrive at. The live decoders resample from it to the
     * caller's rate, after which each symbol spans n = 2^sf samples.
     */
    public static final int SAMPLE_RATE = 2_048_000;
    public static final int SYNC_SYMBOLS = 2;
    public static final int SFD = 2;
    public static final int SYNC_PRIVATE = 0x12;

    private LoRaCssRx() {
    }

    /** Sample offset of the first payload symbol: preamble, sync symbols, SFD
     * downchirps and the trailing quarter downchirp. */
    static int payloadOffset(int symLen, int preambleSymbols) {
        // With sf 8 and 8 preamble symbols: (8 + 2 + 2) * 256 + 64 = 3136.
        return (preambleSymbols + SYNC_SYMBOLS + SFD) * symLen + symLen / 4;
    }

    /** Modulate a symbol stream into a complex CSS-LoRa burst: n-upchirp preamble,
     * sync, 2.25 SFD downchirps, then data upchirps. Returns {re, im}. */
    public static double[][] modulate(int[] symbols, int sf, int preambleCount) {
        return modulate(symbols, sf, preambleCount, SYNC_PRIVATE);
    }

    public static double[][] modulate(int[] symbols, int sf, int preambleCount, int syncWord) {
        int n = 1 << sf;
        int frame = payloadOffset(n, preambleCount) + symbols.length * n;
        double[] re = new double[frame];
        double[] im = new double[frame];
        // Phase carries across symbols, so the burst stays phase-continuous.
        double ph = 0;
        int pos = 0;
        for (int i = 0; i < preambleCount; i++) {
            ph = emit(0, n, re, im, pos, ph);
            pos += n;
        }
        // Each sync nibble becomes a symbol value times 8, so 0x12 gives 8 then 16.
        ph = emit(((syncWord >> 4) & 0xf) << 3, n, re, im, pos, ph);
        pos += n;
        ph = emit((syncWord & 0xf) << 3, n, re, im, pos, ph);
        pos += n;
        for (int i = 0; i < SFD; i++) {
            ph = emitDown(n, n, re, im, pos, ph);
            pos += n;
        }
        ph = emitDown(n, n / 4, re, im, pos, ph);
        pos += n / 4;
        for (int s : symbols) {
            ph = emit(s, n, re, im, pos, ph);
            pos += n;
        }
        return new double[][] {re, im};
    }

    private static double emit(int value, int n, double[] re, double[] im, int offset, double ph) {
        for (int i = 0; i < n; i++) {
            // The value cyclically shifts the sweep. Frequency runs from -0.5 to +0.5 cycles per
            // sample and wraps at the shifted point.
            int idx = (value + i) % n;
            ph += (idx / (double) n - 0.5) * (2 * Math.PI);
            re[offset + i] = Math.cos(ph);
            im[offset + i] = Math.sin(ph);
        }
        return ph;
    }

    private static double emitDown(int n, int count, double[] re, double[] im, int offset, double ph) {
        for (int i = 0; i < count; i++) {
            // Frequency falls from +0.5 cycles per sample. A count of n/4 produces the quarter
            // downchirp.
            ph += (0.5 - i / (double) n) * (2 * Math.PI);
            re[offset + i] = Math.cos(ph);
            im[offset + i] = Math.sin(ph);
        }
        return ph;
    }

    // ---- receiver DSP primitives ----

    /** Base downchirp (dechirp reference) at chip rate n. Returns {re, im}. */
    private static float[][] downChirp(int n) {
        float[] re = new float[n];
        float[] im = new float[n];
        double f = 0;
        for (int k = 0; k < n; k++) {
            // This is the same accumulated phase as emit with value 0, negated. Multiplying an
            // upchirp of value v by it leaves a tone at bin v.
            f += (k / (double) n - 0.5) * 2 * Math.PI;
            re[k] = (float) Math.cos(-f);
            im[k] = (float) Math.sin(-f);
        }
        return new float[][] {re, im};
    }

    /** Multiply one symbol by the reference chirp and FFT it. Writes the peak bin and
     * its share of the total power; if {@code out} has a third slot, also the
     * interpolated fractional peak position. */
    private static void dechirpPeak(float[] re, float[] im, int offset, int n,
            float[] refR, float[] refI, float[] buf1r, float[] buf1i, double[] out) {
        // buf1r and buf1i must hold n samples and are overwritten, while the frame is only read.
        // out needs at least two slots.
        for (int i = 0; i < n; i++) {
            int idx = offset + i;
            float ir = re[idx];
            float ii = im[idx];
            buf1r[i] = refR[i] * ir - refI[i] * ii;
            buf1i[i] = refR[i] * ii + refI[i] * ir;
        }
        Fft.fft(buf1r, buf1i, false);
        int bestI = 0;
        double best = -1;
        double total = 0;
        for (int k = 0; k < n; k++) {
            double p = buf1r[k] * buf1r[k] + buf1i[k] * buf1i[k];
            total += p;
            // The strict > keeps the lowest bin on ties. out[1] lies in [0, 1] and measures how
            // concentrated the symbol's energy is.
            if (p > best) {
                best = p;
                bestI = k;
            }
        }
        out[0] = bestI;
        out[1] = total > 0 ? best / total : 0;
        if (out.length > 2) {
            // Sub-bin parabolic interpolation of the peak magnitude, clamped to half a bin.
            int bLeft = (bestI - 1 + n) % n;
            int bRight = (bestI + 1) % n;
            double mLeft = Math.sqrt(buf1r[bLeft] * buf1r[bLeft] + buf1i[bLeft] * buf1i[bLeft]);
            double mPeak = Math.sqrt(best);
            double mRight = Math.sqrt(buf1r[bRight] * buf1r[bRight] + buf1i[bRight] * buf1i[bRight]);
            double denom = mLeft - 2 * mPeak + mRight;
            // This is the vertex of the parabola through the three magnitudes. For example, 2, 4,
            // 3 give 0.5 * (2 - 3) / (2 - 8 + 3) = 0.167. Neighbours wrap circularly, so out[2]
            // can fall slightly below 0 or above n - 1.
            double frac = denom != 0 ? 0.5 * (mLeft - mRight) / denom : 0;
            out[2] = bestI + Math.max(-0.5, Math.min(0.5, frac));
        }
    }

    /** Mean fractional peak position over the preamble symbols, each unwrapped
     * around the coarse preamble bin. Uses the fractional peak (out[2]). */
    private static double preambleFrac(float[] frame, float[] frameI, int start,
            int symLen, int preambleCount, int cfracTiming, float[] refR, float[] refI,
            float[] buf1r, float[] buf1i) {
        double[] res = new double[3];
        double sum = 0;
        for (int p = 0; p < preambleCount; p++) {
            dechirpPeak(frame, frameI, start + p * symLen, symLen, refR, refI, buf1r, buf1i, res);
            // Unwrapping around the coarse bin lets peaks that straddle bin 0 average correctly.
            // With n = 256 and coarse bin 255, a peak at 0.3 counts as 256.3, so the result can
            // exceed n and symbolAt wraps it.
            double d = res[2] - cfracTiming;
            while (d > symLen / 2.0) d -= symLen;
            while (d < -symLen / 2.0) d += symLen;
            sum += d;
        }
        return cfracTiming + sum / preambleCount;
    }

    /** Wrap a difference into (-h, h]. */
    private static double wrap(double d, double h) {
        // Java's % keeps the dividend's sign, so w starts in (-2h, 2h) and is folded once. For
        // example, wrap(7, 4) = -1 and wrap(-5, 4) = 3.
        double w = d % (2 * h);
        if (w > h) w -= 2 * h;
        if (w <= -h) w += 2 * h;
        return w;
    }

    /** Dechirps the SFD symbols against the upchirp reference and averages their peak
     * residuals against the preamble position. Writes the resulting bin shift to
     * {@code out[0]} and returns the whole-sample timing correction. */
    private static int sfdTiming(float[] frame, float[] frameI, int start, int n,
            int preambleCount, double cfracTiming, float[] refR, float[] refI,
            float[] buf1r, float[] buf1i, double[] out) {
        double[] res = new double[3];
        double sum = 0;
        for (int s = 0; s < SFD; s++) {
            // The SFD symbols follow the preamble and the two sync symbols.
            int c = start + (preambleCount + SYNC_SYMBOLS + s) * n;
            dechirpPeak(frame, frameI, c, n, refR, refI, buf1r, buf1i, res);
            sum += wrap(res[2] - cfracTiming, n / 2.0);
        }
        double m = cfracTiming + sum / SFD;
        // A timing offset moves up- and downchirp peaks in opposite directions, while a frequency
        // offset moves both the same way. The half-sum of the preamble and SFD positions, wrapped
        // to (-n/4, n/4], therefore isolates the shared bin shift, and the remainder is timing.
        double sign = wrap((cfracTiming + m) / 2.0, n / 4.0);
        double wt = wrap(m - sign, n / 2.0);
        out[0] = sign;
        return (int) Math.round(wt);
    }

    /** Rotate the samples by a linear phase ramp of -2*pi*shift/n per sample,
     * moving every dechirped bin by {@code -shift}. */
    private static void derotateBins(float[] re, float[] im, double shift, int n) {
        // The ramp is referenced to sample 0 of the whole buffer. The constant phase it leaves in
        // each symbol does not move FFT peaks. For example, shift 0.5 with n = 256 turns by
        // -pi/256 per sample.
        double k = -2 * Math.PI * shift / n;
        for (int i = 0; i < re.length; i++) {
            double c = Math.cos(k * i);
            double s = Math.sin(k * i);
            double r = re[i] * c - im[i] * s;
            im[i] = (float) (re[i] * s + im[i] * c);
            re[i] = (float) r;
        }
    }

    /** Snap a fractional FFT peak to the nearest integer bin and wrap to [0, n). */
    private static int symbolAt(double pos, double base, int n) {
        // The double modulo maps negative differences into [0, n). For example, n = 256, pos 3.4
        // and base 258 give raw -255, which maps to symbol 1.
        int raw = (int) Math.round(pos - base);
        return ((raw % n) + n) % n;
    }

    /**
     * Live decode of one captured CSS-LoRa frame: DC and CFO removal, resampling from
     * {@link #SAMPLE_RATE} to {@code sampleRate}, a preamble search over every start
     * offset, SFD timing refinement and de-rotation, then {@code symbolCount} payload
     * symbols. Returns an empty array if the capture is too short or no preamble is found.
     */
    public static int[] decodeLive(float[] re, float[] im, int origLen, int sf, int preambleCount,
            int symbolCount, double sampleRate) {
        int n = 1 << sf;
        // These are working copies, so the caller's buffers stay unmodified. origLen may be
        // shorter than the arrays.
        float[] lr0 = Arrays.copyOf(re, origLen);
        float[] li0 = Arrays.copyOf(im, origLen);
        Dsp.removeDc(lr0, li0, origLen);
        Dsp.derotate(lr0, li0, Dsp.estimateCfo(lr0, li0, origLen));
        float[][] rs = Dsp.resampleComplex(lr0, li0, SAMPLE_RATE, sampleRate);
        float[] rd = rs[0];
        float[] id = rs[1];
        int len = rd.length;
        int need = payloadOffset(n, preambleCount) + symbolCount * n;
        // need covers the preamble, sync, SFD and every payload symbol, so every window the search
        // reads fits for any start up to lastStart.
        if (len < need) {
            return new int[0];
        }

        float[][] baseQ = downChirp(n);
        float[] baseRe = baseQ[0];
        float[] baseIm = baseQ[1];
        float[] upQr = new float[n];
        float[] upQi = new float[n];
        for (int k = 0; k < n; k++) {
            upQr[k] = baseRe[k];
            upQi[k] = -baseIm[k]; // conj of the base downchirp == upchirp reference
        }
        float[] bufR = new float[n];
        float[] bufI = new float[n];
        // Two slots only, because the search uses integer peaks and skips interpolation.
        double[] res = new double[2];
        int lastStart = len - need;
        int bestStart = -1;
        double bestScore = -1;
        int preambleBin = 0;
        // This is an exhaustive search: each candidate start costs preambleCount + 4 FFTs of size
        // n.
        for (int start = 0; start <= lastStart; start++) {
            double score = 0;
            int firstBin = -1;
            boolean consistent = true;
            for (int p = 0; p < preambleCount; p++) {
                dechirpPeak(rd, id, start + p * n, n, baseRe, baseIm, bufR, bufI, res);
                int bin = (int) res[0];
                if (p == 0) {
                    firstBin = bin;
                } else if (Math.abs(circDiff(bin, firstBin, n)) > 1) {
                    consistent = false;
                }
                score += res[1];
            }
            for (int s = 0; s < SYNC_SYMBOLS; s++) {
                dechirpPeak(rd, id, start + (preambleCount + s) * n, n, baseRe, baseIm, bufR, bufI, res);
                score += res[1];
            }
            for (int s = 0; s < SFD; s++) {
                dechirpPeak(rd, id, start + (preambleCount + SYNC_SYMBOLS + s) * n, n, upQr, upQi,
                        bufR, bufI, res);
                score += res[1];
            }
            // score sums concentration ratios and is at most preambleCount + 4. The strict > keeps
            // the earliest start on ties.
            if (consistent && score > bestScore) {
                bestStart = start;
                preambleBin = firstBin;
                bestScore = score;
            }
        }
        if (bestStart < 0) {
            return new int[0];
        }
        int[] symbols = new int[symbolCount];
        double frac = preambleFrac(rd, id, bestStart, n, preambleCount, preambleBin, baseRe, baseIm,
                bufR, bufI);
        double[] shift = new double[1];
        int start = bestStart + sfdTiming(rd, id, bestStart, n, preambleCount, frac, upQr, upQi,
                bufR, bufI, shift);
        // Falls back to the coarse start when the timing correction would push the frame outside
        // the buffer.
        if (start < 0 || start + need > len) {
            start = bestStart;
        }
        // Derotates the resampled copy in place, before the preamble is measured again at the
        // corrected start.
        derotateBins(rd, id, shift[0], n);
        int payloadStart = start + payloadOffset(n, preambleCount);
        // Re-measuring after derotation gives the reference that payload peaks are taken relative
        // to, so any offset shared by preamble and payload cancels.
        double base = preambleFrac(rd, id, start, n, preambleCount, preambleBin, baseRe, baseIm,
                bufR, bufI);
        double[] peak = new double[3];
        for (int k = 0; k < symbolCount; k++) {
            dechirpPeak(rd, id, payloadStart + k * n, n, baseRe, baseIm, bufR, bufI, peak);
            symbols[k] = symbolAt(peak[2], base, n);
        }
        return symbols;
    }

    /**
     * Like {@link #decodeLive}, but decodes every whole symbol after the payload start.
     * The capture must hold at least eight payload symbols for the search; returns an
     * empty array if nothing is found.
     */
    public static int[] decodeLiveAll(float[] re, float[] im, int origLen, int sf, int preambleCount,
            double sampleRate) {
        int n = 1 << sf;
        float[] lr0 = Arrays.copyOf(re, origLen);
        float[] li0 = Arrays.copyOf(im, origLen);
        Dsp.removeDc(lr0, li0, origLen);
        Dsp.derotate(lr0, li0, Dsp.estimateCfo(lr0, li0, origLen));
        float[][] rs = Dsp.resampleComplex(lr0, li0, SAMPLE_RATE, sampleRate);
        float[] rd = rs[0];
        float[] id = rs[1];
        int len = rd.length;
        // The search requires room for eight payload symbols. Decoding then takes every whole
        // symbol that fits.
        int need = payloadOffset(n, preambleCount) + n * 8;
        if (len < need) {
            return new int[0];
        }

        float[][] baseQ = downChirp(n);
        float[] baseRe = baseQ[0];
        float[] baseIm = baseQ[1];
        float[] upQr = new float[n];
        float[] upQi = new float[n];
        for (int k = 0; k < n; k++) {
            upQr[k] = baseRe[k];
            upQi[k] = -baseIm[k]; // conj of the base downchirp == upchirp reference
        }
        float[] bufR = new float[n];
        float[] bufI = new float[n];
        double[] res = new double[2];
        int lastStart = len - need;
        int bestStart = -1;
        double bestScore = -1;
        int preambleBin = 0;
        for (int start = 0; start <= lastStart; start++) {
            double score = 0;
            boolean consistent = true;
            int firstBin = -1;
            for (int p = 0; p < preambleCount; p++) {
                dechirpPeak(rd, id, start + p * n, n, baseRe, baseIm, bufR, bufI, res);
                int bin = (int) res[0];
                if (p == 0) {
                    firstBin = bin;
                } else if (Math.abs(circDiff(bin, firstBin, n)) > 1) {
                    consistent = false;
                }
                score += res[1];
            }
            for (int s = 0; s < SYNC_SYMBOLS; s++) {
                dechirpPeak(rd, id, start + (preambleCount + s) * n, n, baseRe, baseIm, bufR, bufI, res);
                score += res[1];
            }
            for (int s = 0; s < SFD; s++) {
                dechirpPeak(rd, id, start + (preambleCount + SYNC_SYMBOLS + s) * n, n, upQr, upQi,
                        bufR, bufI, res);
                score += res[1];
            }
            if (consistent && score > bestScore) {
                bestScore = score;
                preambleBin = firstBin;
                bestStart = start;
            }
        }
        if (bestStart < 0) {
            return new int[0];
        }
        double frac = preambleFrac(rd, id, bestStart, n, preambleCount, preambleBin, baseRe, baseIm,
                bufR, bufI);
        double[] shift = new double[1];
        int start = bestStart + sfdTiming(rd, id, bestStart, n, preambleCount, frac, upQr, upQi,
                bufR, bufI, shift);
        if (start < 0 || start + need > len) {
            start = bestStart;
        }
        derotateBins(rd, id, shift[0], n);
        int payloadStart = start + payloadOffset(n, preambleCount);
        // A trailing partial symbol is dropped.
        int count = (len - payloadStart) / n;
        if (count <= 0) {
            return new int[0];
        }
        int[] symbols = new int[count];
        double base = preambleFrac(rd, id, start, n, preambleCount, preambleBin, baseRe, baseIm,
                bufR, bufI);
        double[] peak = new double[3];
        for (int k = 0; k < count; k++) {
            dechirpPeak(rd, id, payloadStart + k * n, n, baseRe, baseIm, bufR, bufI, peak);
            symbols[k] = symbolAt(peak[2], base, n);
        }
        return symbols;
    }

    /** Demodulates {@code count} payload symbols from a burst laid out exactly as
     * {@link #modulate} produces it (integer peak bins, no timing search). */
    public static int[] demodAligned(double[] re, double[] im, int sf, int preambleCount, int count) {
        int n = 1 << sf;
        float[] fr = new float[re.length];
        float[] fi = new float[re.length];
        for (int i = 0; i < re.length; i++) {
            fr[i] = (float) re[i];
            fi[i] = (float) im[i];
        }
        float[][] down = downChirp(n);
        float[] bufR = new float[n];
        float[] bufI = new float[n];
        double[] res = new double[2];
        int[] symbols = new int[count];
        // Assumes the burst starts at sample 0 with no offsets, so each peak bin equals the
        // transmitted value.
        for (int k = 0; k < count; k++) {
            dechirpPeak(fr, fi, payloadOffset(n, preambleCount) + k * n, n, down[0], down[1],
                    bufR, bufI, res);
            symbols[k] = (int) res[0];
        }
        return symbols;
    }

    /** Signed circular difference a - b modulo n, folded into about [-n/2, n/2]. */
    private static int circDiff(int a, int b, int n) {
        // % keeps the sign of a - b, so both folds are needed. For example, n = 256, a = 1 and b =
        // 255 give -254, which folds to 2.
        int d = (a - b) % n;
        if (d > n / 2) {
            d -= n;
        }
        return d < -n / 2 ? d + n : d;
    }

    public static int grayDecode(int g) {
        int v = g;
        // This is the prefix XOR of all right shifts: 6 becomes 6 ^ 3 ^ 1 = 4. A non-positive g is
        // returned unchanged.
        while (g > 0) {
            g >>= 1;
            v ^= g;
        }
        return v;
    }

    public static int grayEncode(int v) {
        // >> binds tighter than ^, so this computes v ^ (v >> 1). For example, 4 becomes 6.
        return v ^ v >> 1;
    }
}

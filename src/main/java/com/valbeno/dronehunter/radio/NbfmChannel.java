package com.valbeno.dronehunter.radio;

/**
 * Shared-capture narrowband-FM channel. Given one shared IQ block (an
 * interleaved uint8 I,Q,I,Q… buffer at a known {@code inputRate} around a known
 * {@code centerHz}), it extracts this channel by complex downconversion by
 * (f − center), two-stage decimation to mid rate (~32 kHz) with a channel lowpass,
 * FM discriminate (d(atan2)/dt), DC-block, resample to 22.05 kHz audio, scale.
 *
 * <p>Feed successive blocks via {@link #process} reusing one instance — NCO phase,
 * filter history and discriminator state carry across blocks, so audio is continuous.
 * {@link #midRate()} exposes the mid-rate sample rate.
 */
public final class NbfmChannel {

    public static final int AUDIO_RATE = 22050;
    private static final int MID_RATE_TARGET = 32000;

    public final long freqHz;
    private final double inputRate;
    private final double midRate;
    private final int decim1, decim2;

    private final float[] taps;       // channel lowpass FIR, applied to both I and Q
    private final float[] histI;
    private final float[] histQ;
    private int hPos = 0;

    // NCO step (per input sample): rotate by (freqHz - centerHz)
    private final double rotC, rotS;
    // NCO running state
    private double ncoC = 1, ncoS = 0;
    private int renorm = 0;

    // two-stage decimation accumulators
    private double accI = 0, accQ = 0;
    private int accN = 0;
    private int d2Count = 0;
    private final double scale;

    // discriminator state
    private double prevI = 1, prevQ = 0;
    // DC-blocking high-pass on the discriminator (one-pole)
    private double dcIn = 0, dcOut = 0;
    private static final double DCA = 0.9996;

    // fractional resampler to 22.05 kHz
    private final double rsStep;
    private double rsPos = 0, rsPrev = 0;

    /**
     * @param inputRate    sample rate of the shared IQ block
     * @param deviationHz  FM peak deviation (demod gain target)
     */
    public NbfmChannel(long freqHz, long centerHz, int inputRate, double deviationHz) {
        this.freqHz = freqHz;
        this.inputRate = inputRate;

        double off = freqHz - centerHz;
        // Negative step shifts the tuned channel down to 0 Hz. For example, an offset of +100 kHz
        // at 2.4 MS/s gives about -0.2618 rad per input sample.
        double step = -2.0 * Math.PI * off / inputRate;
        this.rotC = Math.cos(step);
        this.rotS = Math.sin(step);

        // Total decimation is rounded to the nearest integer, and max(1, …) guards input rates
        // below 16 kHz. At 2,400,000 this gives 75; at 240,000 it gives 8.
        int total = Math.max(1, (int) Math.round(inputRate / (double) MID_RATE_TARGET));
        int d2 = 4;
        while (total % d2 != 0 && d2 > 1) d2--;
        this.decim2 = d2;
        this.decim1 = total / d2;
        // The actual mid rate can differ from the 32 kHz target. At 240 kS/s it is 30,000.
        this.midRate = inputRate / (double) (decim1 * decim2);

        int ntap = 96;
        // The 7.5 kHz cutoff is normalized to the rate after the first stage, because that is
        // where the FIR runs. For 2.4 MS/s with decim1 = 25, that is 7500 / 96000, about 0.078.
        this.taps = lowpass(ntap, 7500.0 / (inputRate / (double) decim1));
        this.histI = new float[taps.length];
        this.histQ = new float[taps.length];

        // Each mid-rate sample advances a span of 1.0, and each output consumes rsStep of it. At
        // 32 kHz, rsStep is about 1.451, so about 0.689 outputs come per mid-rate sample.
        this.rsStep = midRate / AUDIO_RATE;
        // Full deviation is a phase step of 2π·dev/midRate per sample, and this maps it to ±11000.
        // With 5 kHz at 32 kHz, the step is 0.982 rad and the scale is about 11205.
        this.scale = 11000.0 / (2.0 * Math.PI * deviationHz / midRate);
    }

    /** Baseband mid-rate sample rate (after both decimation stages). */
    public double midRate() { return midRate; }

    /** Windowed-sinc lowpass, normalized to unity DC gain. */
    static float[] lowpass(int n, double fc) {
        float[] t = new float[n];
        double c = (n - 1) / 2.0, sum = 0;
        for (int i = 0; i < n; i++) {
            double d = i - c;
            // Uses the limit 2·fc at the centre tap to avoid 0/0.
            double sinc = (d == 0) ? 2.0 * fc : Math.sin(2.0 * Math.PI * fc * d) / (Math.PI * d);
            // Hamming window. n must be at least 2, or this term is 0/0.
            double win = 0.54 - 0.46 * Math.cos(2.0 * Math.PI * i / (n - 1));
            t[i] = (float) (sinc * win); sum += t[i];
        }
        for (int i = 0; i < n; i++) t[i] /= sum;
        return t;
    }

    /**
     * Process one shared interleaved uint8 IQ block; returns this channel's 22.05 kHz
     * int16 PCM (length varies slightly block to block).
     */
    public short[] process(byte[] iq, int length) {
        int nIn = length / 2;
        // Slack of 4 absorbs resampler carry-over between blocks. Any overflow past nOut is
        // dropped, and unused space is trimmed at the end.
        int nOut = (int) ((double) nIn / (decim1 * decim2) / rsStep) + 4;
        short[] out = new short[nOut];
        int oi = 0;

        // An odd trailing byte is ignored.
        for (int k = 0; (k + 1) < length; k += 2) {
            // center the unsigned bytes on zero
            double ri = (iq[k] & 0xff) - 127.5;
            double rq = (iq[k + 1] & 0xff) - 127.5;

            // mix with the current NCO phase
            double shI = ri * ncoC - rq * ncoS;
            double shQ = ri * ncoS + rq * ncoC;

            // rotate by (freq - center)
            double rc = ncoC * rotC - ncoS * rotS;
            double rs = ncoC * rotS + ncoS * rotC;
            ncoC = rc; ncoS = rs;
            // Renormalizes every 4096 samples so that rounding in the repeated rotation cannot
            // drift the NCO magnitude away from 1.
            if (++renorm == 4096) { renorm = 0;
                double n = 1.0 / Math.sqrt(ncoC * ncoC + ncoS * ncoS);
                ncoC *= n; ncoS *= n; }
            // The first stage is a plain average of decim1 samples.
            accI += shI; accQ += shQ; accN++;
            if (accN < decim1) continue;

            // first-stage decimated sample -> channel FIR history
            histI[hPos] = (float) (accI / decim1);
            histQ[hPos] = (float) (accQ / decim1);
            accI = accQ = 0; accN = 0;
            // History is circular. After the increment, hPos indexes the oldest entry. History is
            // fed on every first-stage sample, but the FIR is evaluated only on every decim2-th
            // one.
            hPos = (hPos + 1) % taps.length;
            if (++d2Count < decim2) continue;
            d2Count = 0;

            // filtered complex sample
            double fI = 0, fQ = 0;
            int idx = hPos;
            for (int t = 0; t < taps.length; t++) {
                float tap = taps[t];
                fI += histI[idx] * tap;
                fQ += tap * histQ[idx];
                if (++idx == taps.length) idx = 0;
            }

            // discriminate
            double dre = fI * prevI + fQ * prevQ;
            double dim = fQ * prevI - fI * prevQ;
            prevI = fI; prevQ = fQ;
            double phase = Math.atan2(dim, dre);
            // One-pole DC blocker. With 0.9996 at 32 kHz, its corner is about 2 Hz.
            double audio = phase - dcIn + DCA * dcOut; dcIn = phase; dcOut = audio;

            // resample to 22.05 kHz
            while (rsPos <= 1.0) {
                double v = (rsPrev + (audio - rsPrev) * rsPos) * scale;
                // The clamp is symmetric, so -32768 is never produced.
                if (oi < nOut) out[oi++] = (short) Math.max(-32767, Math.min(32767, v));
                rsPos += rsStep;
            }
            rsPos -= 1.0; rsPrev = audio;
        }
        if (oi != nOut) {
            short[] trimmed = new short[oi];
            System.arraycopy(out, 0, trimmed, 0, oi);
            return trimmed;
        }
        return out;
    }
}

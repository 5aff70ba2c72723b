package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * Continuous, streaming FSK demodulator. Instead of carving the stream into fixed blocks
 * (which breaks phase across boundaries), it carries state forward over the whole recording:
 * <ol>
 *   <li>FM-discriminate IQ → baseband frequency, across block boundaries.</li>
 *   <li>Moving-average filter over ~0.75 symbol.</li>
 *   <li>Running DC removal (one-pole tracker) → zero-mean.</li>
 *   <li>Zero-crossing PLL symbol timing → one sliced bit per symbol.</li>
 * </ol>
 */
public final class FskDemod {

    /** Receives decoded bits (0/1). */
    public interface BitSink { void bit(int b); }

    private final int pllStep;
    private final BitSink sink;
    private int pll = 0, prevDemod = 0;
    private float pI = 0f, pQ = 0f;
    private boolean primed = false;
    private double dc = 0.0, dcAlpha;
    private int boxPos = 0;
    private double boxSum = 0.0;
    private final double[] box;

    public FskDemod(double sampleRate, double symbolRate, BitSink sink) {
        // Symbol rate as a fraction of 2^32 per sample, so the 32-bit accumulator wraps once per
        // symbol; e.g. 1 MS/s and 10 kbaud give round(4294967296 × 0.01) = 42949673.
        this.pllStep = (int) Math.round(((1L << 32) * symbolRate) / sampleRate);
        // The smoothing factor scales with symbols per sample, so the DC tracker settles over
        // about 200 symbols whatever the sample rate.
        this.dcAlpha = 0.005 * (symbolRate / sampleRate);
        this.sink = sink;
        // The box spans about 0.75 symbol and is at least 1 sample long; e.g. 100 samples per
        // symbol gives 75.
        int nbox = Math.max(1, (int) Math.round(sampleRate / symbolRate * 0.75));
        this.box = new double[nbox];
    }

    /** Reset all carried state (call before each new continuous stream). */
    public void reset() {
        pll = 0; prevDemod = 0; pI = 0f; pQ = 0f; primed = false;
        dc = 0.0; boxPos = 0; boxSum = 0.0;
        Arrays.fill(box, 0.0);
    }

    /** Feed a chunk of interleaved uint8 IQ (2·n bytes) of the continuous stream. */
    public void pushIq(byte[] iq, int length) {
        for (int i = 0; i + 1 < length; i += 2) {
            // Maps uint8 0..255 to roughly -1..+1 around the 127.5 midpoint, matching the
            // modulators' 127 × x + 127.5 encoding.
            float i_ = ((iq[i] & 0xFF) - 127.5f) / 127.5f;
            float q_ = ((iq[i + 1] & 0xFF) - 127.5f) / 127.5f;
            // The very first sample only primes the discriminator; nothing is emitted for it.
            if (!primed) { pI = i_; pQ = q_; primed = true; }
            else {
                // This is the previous sample's conjugate times the current one, so its angle is
                // the phase step between samples, in (-π, π]; positive means above the centre
                // frequency.
                double re = pI * i_ + pQ * q_, im = pI * q_ - pQ * i_;
                double demod = Math.atan2(im, re);
                pI = i_; pQ = q_;
                filterAndStep(demod);
            }
        }
    }

    /** Feed one already-discriminated (demodulated) sample — for testing or
     *  when an upstream FM stage exists. */
    public void pushDiscriminated(double d) {
        filterAndStep(d);
    }

    private void filterAndStep(double demod) {
        // moving-average filter + running DC removal
        boxSum += demod - box[boxPos];
        box[boxPos] = demod;
        boxPos = (boxPos + 1) % box.length;
        double ma = boxSum / box.length;
        // The slow one-pole tracker follows the average level, so slicing at zero still works when
        // the carrier is offset.
        dc += dcAlpha * (ma - dc);
        step(ma - dc);
    }

    /** Symbol-timing recovery + bit slicing for one demodulated sample. */
    private void step(double demod) {
        int d = demod >= 0 ? 1 : 0;
        // On each level change the accumulator is pulled 25% toward zero, which is half a symbol
        // before the next sampling point, so bits land nearer symbol centres.
        if (d != prevDemod) pll = (int) (pll * 0.75);
        prevDemod = d;
        int prev = pll;
        // Java int overflow wraps, and that wrap is what marks the symbol boundary.
        pll += pllStep;
        // A bit is emitted only when the accumulator flips from non-negative to negative, which
        // happens once per 2^32 of phase.
        if (prev >= 0 && pll < 0) sink.bit(d);
    }

    // ---- FSK modulation (test signal generation) ----

    /**
     * GFSK (Gaussian Frequency-Shift Keying) modulator.
     *
     * Unlike binary FSK (abrupt rectangular tones), GFSK shapes the mark/space level
     * stream with a Gaussian filter before FM, giving a smooth frequency trajectory.
     *
     * @param bits        payload bits
     * @param sampleRate  output IQ sample rate (Hz)
     * @param symbolRate  line rate (Hz)
     * @param deviation   peak frequency deviation (Hz)
     */
    public static byte[] modulateGfsk(int[] bits, double sampleRate, double symbolRate,
                                      double deviation) {
        // Samples per symbol is rounded, so the real symbol rate is sampleRate / sps.
        int sps = (int) Math.round(sampleRate / symbolRate);
        // Upsample NRZ levels (+1/-1), then Gaussian-shape them.
        double[] nrz = new double[bits.length * sps];
        for (int i = 0; i < bits.length; i++) {
            double lv = bits[i] == 1 ? 1.0 : -1.0;
            for (int k = 0; k < sps; k++) nrz[i * sps + k] = lv;
        }
        double atPerSym = 0.5;   // Gaussian sigma, in symbols
        // With sigma at 0.5 symbol, the kernel spans two symbols, which is ±2 sigma.
        int gn = sps * 2;
        double[] g = new double[gn];
        double gsum = 0;
        for (int i = 0; i < gn; i++) {
            double t = (i - gn / 2.0) / sps;
            g[i] = Math.exp(-(t * t) / (2 * atPerSym * atPerSym));
            gsum += g[i];
        }
        // Unit-sum normalisation keeps long runs of equal bits at ±1, and so at full deviation.
        for (int i = 0; i < gn; i++) g[i] /= gsum;
        double[] sh = new double[nrz.length];
        int c = gn / 2;
        for (int n = 0; n < nrz.length; n++) {
            double acc = 0;
            for (int k = 0; k < gn; k++) {
                int idx = n + k - c;
                // Samples outside the array count as zero, so the first and last symbols ramp in
                // and out.
                if (idx >= 0 && idx < nrz.length) acc += nrz[idx] * g[k];
            }
            sh[n] = acc;
        }
        // FM modulate the shaped levels.
        byte[] out = new byte[sh.length * 2];
        double phase = 0.0;
        for (int n = 0; n < sh.length; n++) {
            // Phase is accumulated and never reset, so the signal stays phase-continuous; the
            // instantaneous frequency is deviation × sh[n].
            phase += 2.0 * Math.PI * deviation * sh[n] / sampleRate;
            double I = Math.cos(phase), Q = Math.sin(phase);
            out[2 * n]     = (byte) Math.max(0, Math.min(255, (int) Math.round(I * 127 + 127.5)));
            out[2 * n + 1] = (byte) Math.max(0, Math.min(255, (int) Math.round(Q * 127 + 127.5)));
        }
        return out;
    }

    /** Binary FSK modulator with rectangular (unshaped) tones and continuous phase. */
    public static byte[] modulateFsk(int[] bits, double sampleRate, double symbolRate,
                                     double deviation) {
        int sps = (int) Math.round(sampleRate / symbolRate);
        byte[] out = new byte[bits.length * sps * 2];
        double phase = 0.0;
        int n = 0;
        for (int b : bits) {
            // The per-sample phase step for ±deviation carries across bit boundaries because phase
            // is never reset.
            double step = (b == 1 ? deviation : -deviation) * (2.0 * Math.PI) / sampleRate;
            for (int k = 0; k < sps; k++) {
                // Each sample is written before the phase advances, so the very first sample has
                // phase 0.
                out[2 * n]     = (byte) Math.max(0, Math.min(255, (int) Math.round(Math.cos(phase) * 127 + 127.5)));
                out[2 * n + 1] = (byte) Math.max(0, Math.min(255, (int) Math.round(Math.sin(phase) * 127 + 127.5)));
                phase += step;
                n++;
            }
        }
        return out;
    }

}

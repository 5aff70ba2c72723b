package com.valbeno.dronehunter.drone;

import java.util.Arrays;

/**
 * Band-limiting FIR decimation-by-3.
 *
 * A 61-tap symmetric FIR low-pass over a shift-free ring buffer; every third
 * input sample (once the buffer is primed) yields one filtered output float.
 */
public final class Decimator3 {

    /**
     * H is symmetric about H[30]; every tap a nonzero multiple of 3 away from it is near zero.
     */
    static final int TAPS = 61;
    private static final int HALF = (TAPS - 1) / 2;   // 30

    // Symmetric low-pass FIR taps, embedded as literals so the build is
    // self-contained and there is no init cost.
    static final float[] H = {
         -4.7730705e-19f, -0.0005075758f, -0.0007171615f,  1.2363095e-18f,
          0.0012758309f,   0.0016363257f, -2.3296367e-18f, -0.0025516902f,
         -0.0031211658f,   3.7379655e-18f,  0.0045264230f,  0.0053827470f,
         -5.3944870e-18f, -0.0074672885f, -0.0087291130f,   7.1880590e-18f,
          0.0118076360f,   0.0136906700f, -8.9739140e-18f, -0.0183984880f,
         -0.0213858300f,   1.0590673e-17f,  0.0293410380f,  0.0348413400f,
         -1.1881191e-17f, -0.0518280900f, -0.0662632360f,   1.2713992e-17f,
          0.1365522100f,   0.2751477400f,  0.3335354000f,   0.2751477400f,
          0.1365522100f,   1.2713992e-17f, -0.0662632360f, -0.0518280900f,
         -1.1881191e-17f,  0.0348413400f,  0.0293410380f,   1.0590673e-17f,
         -0.0213858300f,  -0.0183984880f, -8.9739140e-18f,  0.0136906700f,
          0.0118076360f,   7.1880590e-18f, -0.0087291130f, -0.0074672885f,
         -5.3944870e-18f,  0.0053827470f,  0.0045264230f,   3.7379655e-18f,
         -0.0031211658f,  -0.0025516902f, -2.3296367e-18f,  0.0016363257f,
          0.0012758309f,   1.2363095e-18f, -0.0007171615f, -0.0005075758f,
         -4.7730705e-19f
    };

    private final float[] hist = new float[2 * TAPS]; // doubled so a contiguous dot needs no wrap
    private int pos;
    private long seen;

    public Decimator3() { reset(); }

    public void reset() {
        Arrays.fill(hist, 0f);
        pos = 0;
        seen = HALF; // first output after HALF+1 input samples; earlier taps read the zeroed history
    }

    /**
     * Push short samples (length nsamps), scale each by gain, write decimated floats
     * to out starting at index 0. Caller must size out >= nsamps/3 +1.
     * @return number of output floats written.
     */
    public int process(short[] iq, int nsamps, float gain, float[] out) {
        int n = 0;
        // Filter and decimation phase carry over between calls, so any buffer split gives the same
        // output; gain applies before filtering.
        for (int i = 0; i < nsamps; i++) n = step(iq[i] * gain, out, n);
        return n;
    }

    /** Push float samples, write decimated floats to out. Caller sizes out >= nsamps/3 +1. */
    public int process(float[] fm, int nsamps, float[] out) {
        int n = 0;
        for (int i = 0; i < nsamps; i++) n = step(fm[i], out, n);
        return n;
    }

    private int step(float v, float[] out, int n) {
        hist[pos] = v;
        hist[pos + TAPS] = v;              // mirror write -> contiguous window
        pos = (pos + 1) % TAPS;
        seen++;
        // Outputs come at seen = 61, 64, 67, ..., after inputs 31, 34, 37, ...; the first puts
        // input 1 on the center tap H[30], so outputs line up with inputs 1, 4, 7 with no index
        // delay.
        if (seen >= TAPS && ((seen - TAPS) % 3) == 0) {
            // newest sample is at absolute (pos-1+TAPS); h[k] multiplies x[m-k]
            int base = pos - 1 + TAPS;
            float acc = 0f;
            for (int k = 0; k < TAPS; k++) acc += H[k] * hist[base - k];
            out[n++] = acc;
        }
        return n;
    }
}

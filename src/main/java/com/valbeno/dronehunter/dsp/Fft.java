/*
 * Transforms split real/imaginary arrays in place with a bit-reversal reordering followed by
 * log2(n) butterfly stages, and finds the strongest bin of a spectrum.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Cooley-Tukey iterative radix-2 FFT on split float arrays.
 * Length must be a power of two. The inverse transform is scaled by 1/n.
 */
public final class Fft {
    private Fft() {}

    /** In-place complex FFT. re/im lengths must match, power-of-2. */
    public static void fft(float[] re, float[] im, boolean inverse) {
        // Only re's length is checked, so im must be at least as long. Lengths 0 and 1 are
        // returned unchanged.
        int n = re.length;
        if (n <= 1) {
            return;
        }
        if ((n & (n - 1)) != 0) {
            throw new IllegalArgumentException("FFT length must be power of two: " + n);
        }
        // Bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            // j holds the bit-reversal of i and is incremented in reversed bit order: carries
            // clear the high set bits, then the next bit is set. With n=8, i=1 gives j=4 and i=3
            // gives j=6.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            // Swapping only when i < j exchanges each pair once; a second swap would undo the
            // first.
            if (i < j) {
                float t;
                t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The twiddle step is e^(∓2πi/len), negative for the forward transform.
            double ang = 2 * Math.PI / len * (inverse ? 1 : -1);
            float wlenRe = (float) Math.cos(ang);
            float wlenIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float wRe = 1f;
                float wIm = 0f;
                for (int k = 0; k < len / 2; k++) {
                    int u = i + k;
                    int v = u + len / 2;
                    // Butterfly: x = w·v, then u becomes u+x and v becomes u−x. The twiddle w
                    // advances by the recurrence instead of per-k trig.
                    float xRe = re[v] * wRe - im[v] * wIm;
                    float xIm = re[v] * wIm + im[v] * wRe;
                    re[v] = re[u] - xRe;
                    im[v] = im[u] - xIm;
                    re[u] += xRe;
                    im[u] += xIm;
                    float nwRe = wRe * wlenRe - wIm * wlenIm;
                    float nwIm = wRe * wlenIm + wIm * wlenRe;
                    wRe = nwRe;
                    wIm = nwIm;
                }
            }
        }
        // The 1/n scaling makes a forward transform followed by an inverse transform return the
        // input.
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }

    /** Index of the bin with the largest magnitude. */
    public static int argmaxMag(float[] re, float[] im) {
        // bestV starts at -1, so bin 0 always wins over nothing. Ties keep the lowest index, and
        // an empty array returns 0.
        int best = 0;
        double bestV = -1;
        for (int i = 0; i < re.length; i++) {
            double m = re[i] * re[i] + im[i] * im[i];
            if (m > bestV) {
                bestV = m;
                best = i;
            }
        }
        return best;
    }
}

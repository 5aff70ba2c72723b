/*
 * Labels each detected RF signal by resampling the dB spectrum around it into a 64-point,
 * noise-relative profile scaled to a peak of 1. The profile then goes either through two
 * convolution/ReLU/max-pool stages and a dense layer, or through a bandwidth-and-flatness
 * heuristic. The static initializer tries to load the weights once, and the loaded flag decides
 * which path classify takes for every signal.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Small 1-D CNN that labels detected RF signals from a 64-bin slice of the
 * live spectrum around each signal. Classes:
 *   0 narrowband
 *   1 FSK/data
 *   2 wideband
 *   3 analog
 *
 * Weights are read from the resource /rf_spectrogram_cnn.bin; without them a
 * bandwidth heuristic labels the signals instead (labels prefixed with "~").
 */
public final class RfSpectrogramCnn {
    public static final String[] CLASSES =
            {"narrowband", "FSK/data", "wideband", "analog"};
    public static final int IN = 64, C1F = 8, C1K = 7,
            C2F = 16, C2K = 5;
    private static int nClasses = CLASSES.length;
    private static float[] conv1Weights, conv1Bias, conv2Weights, conv2Bias,
            denseWeights, denseBias;
    private static int flatLen;
    private static boolean loaded = false;

    static {
        try (java.io.InputStream is = RfSpectrogramCnn.class
                .getResourceAsStream("/rf_spectrogram_cnn.bin")) {
            // A missing resource leaves loaded false, so classify falls back to the heuristic.
            if (is != null) load(new java.io.DataInputStream(is));
        } catch (Throwable ignored) { loaded = false; }
    }
    private RfSpectrogramCnn() {}

    private static void load(java.io.DataInputStream in) throws Exception {
        int inLen = in.readInt(), c1f = in.readInt(), c1k = in.readInt();
        int c2f = in.readInt(), c2k = in.readInt(), cls = in.readInt();
        // A header whose layer sizes differ from the constants returns before any weights are
        // read, so loaded stays false.
        if (inLen != IN || c1f != C1F || c1k != C1K
                || c2f != C2F || c2k != C2K) return;
        nClasses = cls;
        // With the constants, 64-7+1=58 pools to 29, then 29-5+1=25 pools to 12, and 12 positions
        // times 16 filters gives 192 inputs per class.
        flatLen = ((inLen - c1k + 1) / 2 - c2k + 1) / 2 * c2f;
        conv1Weights = readN(in, c1k * c1f);
        conv1Bias = readN(in, c1f);
        conv2Weights = readN(in, c1f * c2f * c2k);
        conv2Bias = readN(in, c2f);
        denseWeights = readN(in, flatLen * cls);
        denseBias = readN(in, cls);
        loaded = true;
    }

    private static float[] readN(java.io.DataInputStream in, int n) throws Exception {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = in.readFloat();
        return a;
    }

    /** Labels every signal in place from the dB spectrum. */
    public static void classify(java.util.List<RfSignalDetector.Signal> sigs,
                                float[] db, double binHz) {
        if (sigs == null || sigs.isEmpty()) return;
        for (RfSignalDetector.Signal s : sigs) {
            float[] inp = profile(db, s);
            s.label = loaded ? cnnLabel(inp) : heuristic(s, inp);
        }
    }

    /** Resamples IN bins spanning the signal +/- margin, noise-relative,
     *  scaled so the peak is 1. */
    private static float[] profile(float[] db, RfSignalDetector.Signal s) {
        int w = s.hiBin - s.loBin + 1;
        int margin = Math.max(2, w / 2);
        // Example: bins 100..109 give w=10, margin 5 and a window of 95..114 (span 20), clipped at
        // the spectrum edges.
        int lo = Math.max(0, s.loBin - margin), hi = Math.min(db.length - 1, s.hiBin + margin);
        int span = hi - lo + 1;
        float[] out = new float[IN];
        for (int i = 0; i < IN; i++) {
            // Maps output index 0 to bin lo and index 63 to bin hi, then interpolates linearly
            // between bins j and jj. Clamping jj covers the last bin, where f is 0.
            double pos = lo + i / (double)(IN - 1) * (span - 1);
            int j = (int)Math.floor(pos);
            int jj = Math.min(db.length - 1, j + 1);
            double f = pos - j;
            out[i] = (float)((db[j] * (1 - f) + db[jj] * f) - s.noiseDb);
        }
        // The 1e-6 floor keeps the divisor positive when no bin rises above the noise level.
        float max = 1e-6f;
        for (float v : out) if (v > max) max = v;
        for (int i = 0; i < IN; i++) out[i] /= max;
        return out;
    }

    private static String cnnLabel(float[] x) {
        // ---- conv1 + ReLU + pool(2) ----
        int l1 = IN - C1K + 1;
        float[][] a1 = new float[C1F][l1];
        for (int f = 0; f < C1F; f++)
            for (int t = 0; t < l1; t++) {
                float s = conv1Bias[f];
                // Valid convolution without padding; weights are laid out filter-major as [f][k].
                for (int k = 0; k < C1K; k++) s += conv1Weights[f * C1K + k] * x[t + k];
                a1[f][t] = s > 0 ? s : 0;
            }
        // Pooling halves 58 positions to 29.
        a1 = pool2(a1, l1 / 2);
        // ---- conv2 + ReLU + pool(2) ----
        int l2in = l1 / 2, l2 = l2in - C2K + 1;
        float[][] a2 = new float[C2F][l2];
        for (int f = 0; f < C2F; f++)
            for (int t = 0; t < l2; t++) {
                float s = conv2Bias[f];
                // conv2 weights are indexed [filter][input channel][tap] and sum over all eight
                // conv1 channels.
                for (int c = 0; c < C1F; c++)
                    for (int k = 0; k < C2K; k++)
                        s += conv2Weights[(f * C1F + c) * C2K + k] * a1[c][t + k];
                a2[f][t] = s > 0 ? s : 0;
            }
        // l2 is 25, so pooling keeps 12 positions and drops the last one.
        a2 = pool2(a2, l2 / 2);
        // ---- dense + argmax ----
        float[] flat = new float[flatLen];
        int p = 0;
        // Flattens filter-major, matching the row layout cls*flatLen+i of denseWeights.
        for (int f = 0; f < C2F; f++) for (int t = 0; t < l2 / 2; t++) flat[p++] = a2[f][t];
        int best = 0; float bestV = -1e9f;
        for (int cls = 0; cls < nClasses; cls++) {
            float s = denseBias[cls];
            for (int i = 0; i < flatLen; i++) s += denseWeights[cls * flatLen + i] * flat[i];
            if (s > bestV) { bestV = s; best = cls; }
        }
        // A file declaring more classes than CLASSES maps any extra winning index to the last
        // label.
        return CLASSES[Math.min(best, CLASSES.length - 1)];
    }

    private static float[][] pool2(float[][] a, int outLen) {
        float[][] o = new float[a.length][outLen];
        for (int f = 0; f < a.length; f++)
            for (int t = 0; t < outLen; t++) o[f][t] = Math.max(a[f][t * 2], a[f][t * 2 + 1]);
        return o;
    }

    /** Fallback used when no model is loaded. */
    private static String heuristic(RfSignalDetector.Signal s, float[] inp) {
        double bwKhz = s.bwHz / 1000.0;
        int active = 0, flat = 0;
        // active counts profile points above half the peak; flat counts those above 0.85 of it.
        for (float v : inp) { if (v > 0.5f) active++; if (v > 0.85f) flat++; }
        double flatRatio = active > 0 ? flat / (double) active : 0;
        if (bwKhz < 15.0) return "~narrowband";
        // Example: 50 kHz with 10 active and 6 flat points gives a ratio of 0.6, which yields
        // ~FSK/data.
        if (bwKhz < 120.0) return flatRatio > 0.5 ? "~FSK/data" : "~narrowband";
        return flatRatio > 0.45 ? "~wideband" : "~analog";
    }

    public static boolean modelLoaded() { return loaded; }
}

package com.valbeno.dronehunter.dsp;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Learned classifier over short-time spectrogram images. Weights load from the
 * bundled resource /rf_spectrogram2d_cnn.bin; the architecture is an 8-16 CNN,
 * 3x3 kernels, ReLU and 2x2 max-pool, followed by a dense softmax layer.
 * No weights file -> classifyLabel returns null, so callers can fall back to
 * another classifier.
 */
public final class RfSpectrogram2dCnn {
    public static final int H = 32, W = 32, C1F = 8, C1K = 3, C2F = 16, C2K = 3;
    public static final String[] CLASSES = {"CW","FSK","chirp","FHSS","wideband","pulsed"};

    /**
     * 32-3+1=30, pooled to 15. 15-3+1=13, pooled to 6 with the last row and column dropped.
     * FLAT=16*6*6=576.
     */
    private static final int H1 = 30, W1 = 30, PH1 = 15, PW1 = 15;
    private static final int H2 = 13, W2 = 13, PH2 = 6, PW2 = 6;
    private static final int FLAT = C2F * PH2 * PW2;

    /**
     * These stay null unless load succeeds. classify does not check loaded; only classifyLabel
     * does.
     */
    private static float[] c1w, c1b, c2w, c2b, fcw, fcb;
    private static int nClasses = CLASSES.length;
    private static boolean loaded = false;

    static {
        // Runs once per class load. Any failure, or a missing resource, leaves the model unloaded.
        try (InputStream in = RfSpectrogram2dCnn.class.getResourceAsStream(
                "/rf_spectrogram2d_cnn.bin")) {
            if (in != null) { load(new DataInputStream(in)); }
        } catch (Throwable t) { loaded = false; }
    }

    private RfSpectrogram2dCnn() {}

    private static void load(DataInputStream d) throws Exception {
        int h = d.readInt(), w = d.readInt(), c1f = d.readInt(), c1k = d.readInt(),
                c2f = d.readInt(), c2k = d.readInt(), nc = d.readInt();
        // The header must match the compiled architecture. On a mismatch the method returns with
        // loaded still false.
        if (h != H || w != W || c1f != C1F || c1k != C1K || c2f != C2F || c2k != C2K) return;
        // The class count comes from the file and may differ from CLASSES.length.
        nClasses = nc;
        // Big-endian floats in this order: conv1 [f][dy][dx], its biases, conv2 [f][c][dy][dx],
        // its biases, dense [class][576], its biases.
        c1w = readN(d, C1F * C1K * C1K); c1b = readN(d, C1F);
        c2w = readN(d, C2F * C1F * C2K * C2K); c2b = readN(d, C2F);
        fcw = readN(d, nClasses * FLAT); fcb = readN(d, nClasses);
        loaded = true;
    }
    private static float[] readN(DataInputStream d, int n) throws Exception {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = d.readFloat();
        return a;
    }

    public static boolean modelLoaded() { return loaded; }

    /** Full softmax (one entry per model class) for a 32x32 image given row-major. */
    public static float[] classify(float[] image) {
        // conv1 (1x32x32 -> 8x30x30) + relu
        float[][][] a1 = new float[C1F][H1][W1];
        for (int f = 0; f < C1F; f++)
            for (int y = 0; y < H1; y++)
                for (int x = 0; x < W1; x++) {
                    float s = c1b[f];
                    for (int dy = 0; dy < C1K; dy++)
                        for (int dx = 0; dx < C1K; dx++)
                            s += c1w[f * C1K * C1K + dy * C1K + dx]
                                    * image[(y + dy) * W + (x + dx)];
                    a1[f][y][x] = s > 0 ? s : 0;
                }
        a1 = pool(a1, PH1, PW1);
        // conv2 (8x15x15 -> 16x13x13) + relu
        float[][][] a2 = new float[C2F][H2][W2];
        for (int f = 0; f < C2F; f++)
            for (int y = 0; y < H2; y++)
                for (int x = 0; x < W2; x++) {
                    float s = c2b[f];
                    for (int c = 0; c < C1F; c++)
                        for (int dy = 0; dy < C2K; dy++)
                            for (int dx = 0; dx < C2K; dx++)
                                s += c2w[((f * C1F + c) * C2K + dy) * C2K + dx]
                                        * a1[c][y + dy][x + dx];
                    a2[f][y][x] = s > 0 ? s : 0;
                }
        a2 = pool(a2, PH2, PW2);
        // flatten (channel-major, 16x6x6)
        float[] flat = new float[FLAT];
        int k = 0;
        for (int c = 0; c < C2F; c++)
            for (int y = 0; y < PH2; y++)
                for (int x = 0; x < PW2; x++) flat[k++] = a2[c][y][x];
        // linear + softmax
        float[] logit = new float[nClasses];
        // Subtracting the largest logit keeps exp from overflowing. The outputs still sum to 1.
        float mx = -1e9f;
        for (int o = 0; o < nClasses; o++) {
            float s = fcb[o];
            for (int i = 0; i < FLAT; i++) s += fcw[o * FLAT + i] * flat[i];
            logit[o] = s;
            if (s > mx) mx = s;
        }
        float sum = 0;
        for (int o = 0; o < nClasses; o++) { logit[o] = (float) Math.exp(logit[o] - mx); sum += logit[o]; }
        for (int o = 0; o < nClasses; o++) logit[o] /= sum;
        return logit;
    }

    public static String classifyLabel(float[] image) {
        if (!loaded) return null;
        float[] p = classify(image);
        int best = 0;
        for (int i = 1; i < p.length; i++) if (p[i] > p[best]) best = i;
        // Extra model classes beyond CLASSES map to the last label.
        return CLASSES[Math.min(best, CLASSES.length - 1)];
    }

    private static float[][][] pool(float[][][] a, int oh, int ow) {
        float[][][] o = new float[a.length][oh][ow];
        for (int c = 0; c < a.length; c++)
            for (int y = 0; y < oh; y++)
                for (int x = 0; x < ow; x++) {
                    // 2x2 stride-2 max. An odd trailing row or column is never read.
                    float m = a[c][2 * y][2 * x];
                    for (int dy = 0; dy < 2; dy++)
                        for (int dx = 0; dx < 2; dx++) {
                            float v = a[c][2 * y + dy][2 * x + dx];
                            if (v > m) m = v;
                        }
                    o[c][y][x] = m;
                }
        return o;
    }

    /**
     * Build a 32x32 spectrogram-shaped image from one burst's FFT rows (rowPool
     * = a ring of power rows, newest written at writeIdx-1, wrapping by its
     * length; poolLen = number of rows available). Rows older than the available
     * history repeat the oldest available row.
     *
     * The 32 columns are resampled from the burst's bins, frequency-zoomed to the
     * burst extent with a guard of half its width (at least 2 bins) on each side.
     * @param floor per-frame noise level to subtract
     * @return 32x32 image[row 31 = newest][col 0 = low freq], normalized to peak 1, values>=0
     */
    public static float[] buildPatch(float[][] rowPool, int poolLen, int writeIdx,
                                     int fftSize, int burstLeft /* bin idx, unwrapped */,
                                     int burstRight, float floor) {
        // Guard is half the burst width, at least 2 bins. Left=100, right=109: width 10, guard 5,
        // giving bins 95..114 and span 19.
        int binLo = Math.max(0, burstLeft - Math.max(2, (burstRight - burstLeft + 1) / 2));
        int binHi = Math.min(fftSize - 1, burstRight + Math.max(2, (burstRight - burstLeft + 1) / 2));
        int span = Math.max(1, binHi - binLo);
        int ring = rowPool.length;
        // A tiny starting peak avoids division by zero. An all-floor patch stays all zero.
        float peak = 1e-6f;
        float[] img = new float[H * W];
        for (int r = 0; r < H; r++) {
            int age = H - 1 - r;          // newest row last
            // The double modulo keeps negative indices in [0, ring). With poolLen=10, rows 22..31
            // hold the newest ten and rows 0..21 repeat frame writeIdx-10.
            int frame = age < Math.min(poolLen, H)
                    ? ((writeIdx - 1 - age) % ring + ring) % ring
                    : ((writeIdx - Math.min(poolLen, H)) % ring + ring) % ring;
            float[] row = rowPool[frame];
            // Missing rows stay zero.
            if (row == null) continue;
            for (int c = 0; c < W; c++) {
                // Column 0 lands on binLo and column 31 on binHi. Clamping i1 keeps the
                // interpolation inside the row.
                double pos = binLo + c / (double) (W - 1) * span;
                int i0 = (int) Math.floor(pos);
                int i1 = Math.min(fftSize - 1, i0 + 1);
                double fr = pos - i0;
                float v = (float) ((row[i0] * (1 - fr) + row[i1] * fr) - floor);
                if (v < 0) v = 0;
                img[r * W + c] = v;
                if (v > peak) peak = v;
            }
        }
        for (int i = 0; i < img.length; i++) img[i] /= peak;
        return img;
    }
}

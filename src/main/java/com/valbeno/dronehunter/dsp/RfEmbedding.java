/*
 * Loads a fixed-shape convolutional network once, at class init, from a binary resource whose
 * header must match the compile-time shape constants, and keeps its weights and the loaded flag in
 * static fields shared by every caller. embed runs a 32x32 patch through two valid-conv, ReLU and
 * 2x2 maxpool blocks, flattens channel-major, applies a ReLU dense layer and a linear dense layer,
 * then scales the result to unit length. dist2 compares two such embeddings. embed returns null
 * until a load has fully succeeded.
 */
package com.valbeno.dronehunter.dsp;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Small conv embedding network (two conv/maxpool blocks, two dense layers) run on-device.
 *
 * Weights are read from the {@code /rf_embedding.bin} resource at class-init. {@link #embed} maps a
 * spectrogram patch to an L2-normalized embedding; {@link #dist2} compares two embeddings.
 */
public final class RfEmbedding {

    public static final int H = 32, W = 32;       // input patch side
    public static final int C1F = 8, C1K = 3;     // conv blocks: filters, kernel size
    public static final int C2F = 16, C2K = 3;
    public static final int D1 = 64;              // dense down-projection width
    public static final int EMB = 32;             // L2-normalized embedding dim

    private static float[] conv1W, conv1B, conv2W, conv2B, dense1W, dense1B, dense2W, dense2B;
    private static boolean loaded;

    private static final int H1 = H - C1K + 1, W1 = W - C1K + 1;     // 30x30 after valid conv1
    private static final int PH1 = H1 / 2, PW1 = W1 / 2;             // 15x15 after maxpool
    private static final int H2 = PH1 - C2K + 1, W2 = PW1 - C2K + 1; // 13x13 after valid conv2
    /**
     * Integer division floors 13/2 to 6, so pool never reads the last row and column of conv2's
     * output.
     */
    private static final int PH2 = H2 / 2, PW2 = W2 / 2;             // 6x6 after maxpool
    private static final int FLAT = C2F * PH2 * PW2;                  // 576

    static {
        // A missing resource gives a null stream, so load is skipped and loaded stays false; a
        // truncated file throws mid-read, also leaving loaded false.
        try (InputStream is = RfEmbedding.class.getResourceAsStream("/rf_embedding.bin")) {
            if (is != null) load(new DataInputStream(is));
        } catch (Throwable ignored) {
            loaded = false;
        }
    }

    private static void load(DataInputStream d) throws Exception {
        // These eight header ints must equal the constants exactly; on any mismatch load returns
        // before reading weights.
        int h = d.readInt(), w = d.readInt(), c1f = d.readInt(), c1k = d.readInt(),
                c2f = d.readInt(), c2k = d.readInt(), d1 = d.readInt(), emb = d.readInt();
        if (h != H || w != W || c1f != C1F || c1k != C1K || c2f != C2F || c2k != C2K || d1 != D1 || emb != EMB)
            return;
        // Read order fixes the file layout: conv1 as [filter][row][col] (72 floats), conv2 as
        // [out][in][row][col] (1152), dense1 as [out][in] (64x576 = 36864), dense2 as [out][in]
        // (2048).
        conv1W = readFloats(d, C1F * C1K * C1K);
        conv1B = readFloats(d, C1F);
        conv2W = readFloats(d, C2F * C1F * C2K * C2K);
        conv2B = readFloats(d, C2F);
        dense1W = readFloats(d, D1 * FLAT);
        dense1B = readFloats(d, D1);
        dense2W = readFloats(d, EMB * D1);
        dense2B = readFloats(d, EMB);
        // Set only after every array is read, so embed never runs with partially loaded weights.
        loaded = true;
    }

    private static float[] readFloats(DataInputStream d, int count) throws Exception {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = d.readFloat();
        return out;
    }

    private RfEmbedding() {
    }

    public static boolean modelLoaded() {
        return loaded;
    }

    /** L2-normalized 32-dim embedding of one 1024-dim spectrogram patch, or null if unavailable. */
    public static float[] embed(float[] p) {
        // The length of p is not checked; it must hold at least 1024 values in row-major order
        // (index y*32+x), or indexing throws.
        if (!loaded) return null;
        // conv1: valid 3x3 over 32x32 -> 30x30 x 8 filters, + bias, ReLU.
        float[][][] a1 = (float[][][]) Array.newInstance(float.class, C1F, H1, W1);
        for (int f = 0; f < C1F; f++)
            for (int y = 0; y < H1; y++)
                for (int x = 0; x < W1; x++) {
                    float s = conv1B[f];
                    for (int i = 0; i < C1K; i++)
                        for (int j = 0; j < C1K; j++)
                            s += conv1W[(f * C1K + i) * C1K + j] * p[(y + i) * W + (x + j)];
                    a1[f][y][x] = s > 0 ? s : 0;
                }
        float[][][] pooled1 = pool(a1, PH1, PW1);

        // conv2: valid 3x3 over 15x15 -> 13x13 x 16 filters, + bias, ReLU.
        float[][][] a2 = (float[][][]) Array.newInstance(float.class, C2F, H2, W2);
        for (int f = 0; f < C2F; f++)
            for (int y = 0; y < H2; y++)
                for (int x = 0; x < W2; x++) {
                    float s = conv2B[f];
                    // Each conv2 output sums its 3x3 window over all 8 pooled conv1 channels.
                    for (int c = 0; c < C1F; c++)
                        for (int i = 0; i < C2K; i++)
                            for (int j = 0; j < C2K; j++)
                                s += conv2W[((f * C1F + c) * C2K + i) * C2K + j] * pooled1[c][y + i][x + j];
                    a2[f][y][x] = s > 0 ? s : 0;
                }
        float[][][] pooled2 = pool(a2, PH2, PW2);

        // Flatten channel-major (c,h,w).
        float[] flat = new float[FLAT];
        // This c, y, x order must match the column order of dense1W, which is indexed o*FLAT+i.
        int k = 0;
        for (int c = 0; c < C2F; c++)
            for (int y = 0; y < PH2; y++)
                for (int x = 0; x < PW2; x++) flat[k++] = pooled2[c][y][x];

        float[] h1 = new float[D1];
        for (int o = 0; o < D1; o++) {
            float s = dense1B[o];
            for (int i = 0; i < FLAT; i++) s += dense1W[o * FLAT + i] * flat[i];
            h1[o] = s > 0 ? s : 0;
        }

        float[] emb = new float[EMB];
        double norm2 = 0;
        // No ReLU here: the second dense layer is linear before normalization.
        for (int o = 0; o < EMB; o++) {
            float s = dense2B[o];
            for (int i = 0; i < D1; i++) s += dense2W[o * D1 + i] * h1[i];
            emb[o] = s;
            norm2 += s * s;
        }

        // The epsilon keeps an all-zero output from dividing by zero; it then stays a zero vector
        // instead of becoming NaN.
        double norm = Math.sqrt(norm2) + 1e-8;
        for (int i = 0; i < EMB; i++) emb[i] = (float) (emb[i] / norm);
        return emb;
    }

    /** Squared Euclidean distance between two embeddings. */
    public static double dist2(float[] a, float[] b) {
        double s = 0;
        // Loops over a.length, so b must be at least as long. For two unit-length embeddings the
        // result equals 2 - 2cos, lying in [0, 4].
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return s;
    }

    /** 2x2, stride-2 maxpool (floor). */
    private static float[][][] pool(float[][][] in, int ph, int pw) {
        int channels = in.length;
        float[][][] out = (float[][][]) Array.newInstance(float.class, channels, ph, pw);
        for (int c = 0; c < channels; c++)
            for (int y = 0; y < ph; y++)
                for (int x = 0; x < pw; x++) {
                    // Window top-left is (2y, 2x); for the 13x13 input with ph = 6, the largest
                    // index read is 11.
                    int i = y * 2, j = x * 2;
                    float m = in[c][i][j];
                    for (int di = 0; di < 2; di++)
                        for (int dj = 0; dj < 2; dj++) {
                            float v = in[c][i + di][j + dj];
                            if (v > m) m = v;
                        }
                    out[c][y][x] = m;
                }
        return out;
    }
}

/*
 * Permutes bit or soft-value arrays in 64-row blocks and undoes that permutation. For the same
 * blocks count, deinterleave and deinterleaveSoft invert interleave exactly.
 */
package com.valbeno.dronehunter.aviation;

/**
 * Row interleaver over 64 rows with the row permutation {@code (i*27) mod 64}.
 */
public final class AeroInterleaver {
    public static final int M = 64;
    static final int[] ROW_PERMUTE = new int[M];
    static final int[] ROW_DEPERMUTE = new int[M];

    static {
        for (int i = 0; i < M; i++) {
            // 27 is odd, so i*27 mod 64 hits each row once; e.g. i=1 maps to 27, so
            // ROW_DEPERMUTE[1]=27 and ROW_PERMUTE[27]=1.
            int j = (i * 27) % M;
            ROW_DEPERMUTE[i] = j;
            ROW_PERMUTE[j] = i;
        }
    }

    private AeroInterleaver() {}

    /** Column-major input (64 entries per column), output row by row in permuted row order. */
    public static int[] interleave(int[] in, int blocks) {
        // The input needs at least blocks*64 entries.
        int[] out = new int[blocks * M];
        int o = 0;
        for (int i = 0; i < M; i++)
            for (int col = 0; col < blocks; col++)
                out[o++] = in[ROW_PERMUTE[i] + col * M];
        return out;
    }

    public static int[] deinterleave(int[] in, int blocks) {
        int[] out = new int[blocks * M];
        int o = 0;
        // Reads the row-major interleaved array back into column-major order, so out[col*64+i]
        // equals the original in[i+col*64].
        for (int col = 0; col < blocks; col++)
            for (int i = 0; i < M; i++)
                out[o++] = in[ROW_DEPERMUTE[i] * blocks + col];
        return out;
    }

    public static double[] deinterleaveSoft(double[] in, int blocks) {
        double[] out = new double[blocks * M];
        int o = 0;
        for (int col = 0; col < blocks; col++)
            for (int i = 0; i < M; i++)
                out[o++] = in[ROW_DEPERMUTE[i] * blocks + col];
        return out;
    }
}

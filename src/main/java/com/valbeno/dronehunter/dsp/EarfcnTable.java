package com.valbeno.dronehunter.dsp;

/** DL EARFCN → Hz. */
public final class EarfcnTable {
    private EarfcnTable() {}

    // band, first EARFCN, last EARFCN, DL low frequency in 100 kHz units
    private static final int[][] BANDS = {
        {2, 600, 1199, 19300},
        {4, 1950, 2399, 21100},
        {5, 2400, 2649, 8690},
        {12, 5010, 5179, 7290},
        {13, 5180, 5279, 7460},
        {17, 5730, 5849, 7340},
        {25, 8040, 8689, 19300},
        {26, 8690, 9039, 8590},
        {66, 66436, 67335, 21100},
        {71, 68586, 68935, 6170},
    };

    /** Return DL center Hz, or -1 if out of table. */
    public static long dlHz(int earfcn) {
        // The first matching row wins. The ranges in BANDS do not overlap.
        for (int[] b : BANDS) {
            if (earfcn >= b[1] && earfcn <= b[2]) {
                // One EARFCN step is 100 kHz. For example, 5230 in band 13 gives 7460 + 50 = 7510,
                // which is 751.0 MHz.
                long fMHz = b[3] + (earfcn - b[1]);
                return fMHz * 100_000L;
            }
        }
        return -1;
    }

    public static int bandOf(int earfcn) {
        for (int[] b : BANDS) {
            if (earfcn >= b[1] && earfcn <= b[2]) {
                return b[0];
            }
        }
        return -1;
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.Arrays;

/**
 * NOAA APT demodulator: FM discriminator, 2.4 kHz subcarrier envelope, averaging
 * down to 4160 px/s, and sync-A correlation for line alignment.
 */
public final class AptDecoder {

    /** Per-channel segment widths in words: sync, space, image, telemetry. */
    public static final int SYNC_A = 39;
    public static final int SPACE_A = 47;
    public static final int IMAGE_A = 909;
    public static final int TELEM_A = 45;
    public static final int WORDS_PER_LINE = 2 * (SYNC_A + SPACE_A + IMAGE_A + TELEM_A); // 2080 words/line
    public static final int IMAGE_A_OFFSET = SYNC_A + SPACE_A;                      // pixel offset of channel A in a full line
    public static final int IMAGE_B_OFFSET = WORDS_PER_LINE / 2 + IMAGE_A_OFFSET;   // pixel offset of channel B in a full line
    private static final double FDEV = 3000.0;
    public static final double PIXELS_PER_SEC = 4160.0;
    public static final double SUBCARRIER_HZ = 2400.0;

    private AptDecoder() {}

    public static final class Image {
        public int width, height;
        public byte[] pix;          // row-major 8-bit envelope at 4160 px/s
        public int syncCol;
        public double syncStrength; // normalized sync-A correlation

        public int px(int row, int col) { return pix[row * width + col] & 0xff; }
    }

    /** Demodulate interleaved 8-bit IQ into an aligned line image. */
    public static Image decode(byte[] iq, int len, double rateHz) {
        // The discriminator needs the previous sample, so there is one output fewer than IQ pairs.
        int n = len / 2 - 1;
        // Fewer samples than one line's word count give an empty image of height 0.
        if (n < WORDS_PER_LINE) {
            Image im = new Image(); im.width = WORDS_PER_LINE; im.pix = new byte[0];
            return im;
        }
        // 1) FM discriminator, mix the 2.4 kHz subcarrier to baseband, moving-average envelope
        double stepPerFrame = 2 * Math.PI * SUBCARRIER_HZ / rateHz;
        // A box of rate / 4800 samples spans one period of twice the subcarrier, which cancels the
        // mixing image; at 48 kHz it is 10 samples.
        int box = Math.max(3, (int) Math.round(rateHz / (2 * SUBCARRIER_HZ)));
        double[] boxR = new double[box], boxI = new double[box];
        float[] env = new float[n];
        // Maps unsigned bytes onto about -1..1 around 127.5.
        float pr = ((iq[0] & 0xff) - 127.5f) / 127.5f, pi = ((iq[1] & 0xff) - 127.5f) / 127.5f;
        int k = 0, boxN = 0, boxK = 0; double sr = 0, si = 0;
        for (int i = 2; i + 1 < len; i += 2, k++) {
            float cr = ((iq[i] & 0xff) - 127.5f) / 127.5f, ci = ((iq[i + 1] & 0xff) - 127.5f) / 127.5f;
            double dph = Math.atan2(pr * ci - pi * cr, cr * pr + ci * pi);   // arg(s[n] * conj(s[n-1]))
            pr = cr; pi = ci;
            // Absolute subcarrier phase does not matter, because only the magnitude is kept.
            double ph = k * stepPerFrame, c = Math.cos(ph), s = Math.sin(ph);
            double mr = dph * c, mi = dph * s;                         // mix subcarrier down
            sr += mr; si += mi;
            // Running sum over a circular buffer; until it fills, boxN counts the samples held, so
            // early outputs average fewer samples.
            if (boxN == box) { sr -= boxR[boxK]; si -= boxI[boxK]; } else boxN++;
            boxR[boxK] = mr; boxI[boxK] = mi; boxK = (boxK + 1) % box;
            env[k] = (float) Math.hypot(sr / boxN, si / boxN);
        }
        // 2) average down to 4160 px/s over each pixel's sample span
        double rr = rateHz / PIXELS_PER_SEC;
        int outN = (int) (k / rr);
        double[] res = new double[outN];
        for (int i = 0; i < outN; i++) {
            // Rounded span edges keep pixel timing from drifting: at 48 kHz a pixel is about 11.54
            // samples, giving spans of 11 or 12.
            int a = (int) Math.round(i * rr), b = (int) Math.round((i + 1) * rr);
            double acc = 0; int cnt = 0;
            for (int j = a; j < b && j < k; j++) { acc += env[j]; cnt++; }
            res[i] = cnt > 0 ? acc / cnt : 0;
        }
        // 3) robust normalize: 2nd/98th percentile -> 0..255
        double[] srt = res.clone();
        Arrays.sort(srt);
        double lo = srt[(int) (0.02 * (outN - 1))], hi = srt[(int) (0.98 * (outN - 1))];
        // A flat signal would divide by zero; scale 1 maps it to 0.
        double scale = hi - lo; if (scale < 1e-9) scale = 1;
        byte[] flat = new byte[outN];
        for (int i = 0; i < outN; i++) {
            int v = (int) Math.round((res[i] - lo) * 255 / scale);
            flat[i] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
        }
        // 4) find best sync-A horizontal offset, then lay lines out at that offset
        int rows = outN / WORDS_PER_LINE;
        Image im = new Image();
        im.width = WORDS_PER_LINE; im.height = rows; im.pix = new byte[rows * WORDS_PER_LINE];
        // With no full line, pix holds up to 2080 unaligned bytes while height stays 0.
        if (rows == 0) { im.pix = Arrays.copyOf(flat, Math.min(outN, WORDS_PER_LINE)); return im; }
        int[] tmpl = syncTemplate();
        double best = -1; int bestOff = 0;
        // Offsets wrap inside each row, so one rotation is found for all rows.
        for (int off = 0; off < WORDS_PER_LINE; off++) {
            double s2 = 0;
            for (int r = 0; r < rows; r++) {
                double sum = 0;
                for (int j = 0; j < tmpl.length; j++)
                    sum += tmpl[j] * ((flat[r * WORDS_PER_LINE + (off + j) % WORDS_PER_LINE] & 0xff) - 128);
                s2 += sum;
            }
            if (s2 > best) { best = s2; bestOff = off; }
        }
        im.syncCol = bestOff;
        // Each term is at most 128 in size, so strength lies in -1..1.
        im.syncStrength = best / (rows * tmpl.length * 128.0);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < WORDS_PER_LINE; c++)
                im.pix[r * WORDS_PER_LINE + c] = flat[r * WORDS_PER_LINE + (bestOff + c) % WORDS_PER_LINE];
        return im;
    }

    static int[] syncTemplate() {
        // Seven periods of +1, +1, -1, -1, matching the pulse pairs buildLine writes.
        int[] t = new int[7 * 4];
        for (int i = 0; i < 7; i++) {
            t[4 * i] = 1; t[4 * i + 1] = 1; t[4 * i + 2] = -1; t[4 * i + 3] = -1;
        }
        return t;
    }

    /**
     * Build one full-format APT line as pixel values (0..255). Each channel: 4 black
     * words, 7 sync pulse pairs, black padding to 39 words, 47 space words, 909 image
     * pixels cycled from the channel's content, 45 telemetry words of 128.
     */
    public static int[] buildLine(int[] chA, int[] chB) {
        int[] line = new int[WORDS_PER_LINE];
        int p = 0;
        // Four black words plus 7 × 4 pulse words fill 32 of the 39 sync words.
        p = putSync(line, p, 4, 244, 11, 7);      // black + sync-A
        for (; p < SYNC_A; p++) line[p] = 11;
        for (int i = 0; i < SPACE_A; i++) line[p++] = 11;
        // chA and chB must be non-empty; shorter content repeats.
        for (int i = 0; i < IMAGE_A; i++) line[p++] = clamp(chA[i % chA.length]);
        for (int i = 0; i < TELEM_A; i++) line[p++] = 128;
        // 1040, the start of channel B.
        int syncB = p;
        p = putSync(line, p, 4, 244, 11, 7);      // black + sync-B
        for (; p < syncB + SYNC_A; p++) line[p] = 11;
        for (int i = 0; i < SPACE_A; i++) line[p++] = 11;
        for (int i = 0; i < IMAGE_A; i++) line[p++] = clamp(chB[i % chB.length]);
        for (int i = 0; i < TELEM_A; i++) line[p++] = 128;
        return line;
    }

    private static int putSync(int[] line, int p, int black, int hi1, int lo1, int pairs) {
        for (int i = 0; i < black; i++) line[p++] = lo1;
        for (int i = 0; i < pairs; i++) { line[p++] = hi1; line[p++] = hi1; line[p++] = lo1; line[p++] = lo1; }
        return p;
    }

    private static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

    /** AM-modulate line pixels onto a 2.4 kHz subcarrier, FM-modulate it, and emit interleaved 8-bit IQ. */
    public static byte[] modulateApt(int[][] lines, double rateHz) {
        double spp = rateHz / PIXELS_PER_SEC;
        // Long arithmetic keeps the sample count from overflowing int; the array still needs 2 *
        // outN to fit in an int.
        long outN = Math.round(lines.length * (long) WORDS_PER_LINE * spp);
        byte[] iq = new byte[(int) (2 * outN)];
        double stepPerFrame = 2 * Math.PI * SUBCARRIER_HZ / rateHz, ph = 0;
        long k = 0, a = 0;
        for (int[] l : lines) {
            for (int pix : l) {
                double m = pix / 255.0;
                // Rounding the cumulative end sample keeps pixels locked to 4160 px/s; outN caps
                // the last pixel.
                long b = Math.min(outN, Math.round((a + 1) * spp));
                for (; k < b; k++) {
                    // Instantaneous frequency is pixel/255 × 3 kHz × the subcarrier cosine,
                    // integrated into phase.
                    ph += Math.cos(stepPerFrame * k) * m * FDEV * (2 * Math.PI) / rateHz;
                    iq[(int) (2 * k)] = u8(Math.cos(ph));
                    iq[(int) (2 * k + 1)] = u8(Math.sin(ph));
                }
                a++;
            }
        }
        return iq;
    }

    /**
     * -1 maps to 1 and +1 to 255 because Math.round rounds 0.5 up; the decoder inverts around
     * 127.5.
     */
    private static byte u8(double v) { return (byte) Math.round(v * 127 + 127.5); }
}

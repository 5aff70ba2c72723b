package com.valbeno.dronehunter.dsp;

import java.util.Arrays;
import java.util.Locale;

/**
 * Minimal DMR physical layer: sync, the BPTC(196,96) block code and Reed-Solomon(12,9) of the Link Control,
 * the Golay-coded slot type and 4-level FSK framing. This is enough to find and decode a burst's destination
 * talkgroup and source radio ID.
 *
 * FSK phase model: symbol dibit d maps to a phase rate of LEVEL_DEV[DIBIT_TO_LEVEL[d]] / 3 times the given
 * deviation. The demodulator averages the instantaneous phase rate over each symbol's central samples and
 * slices at 0 and ±2/3 of the largest observed rate.
 */
public final class DmrPhy {
    public static final int SYMBOL_RATE = 4800;
    public static final int BURST_BITS = 264;      // 132 dibits
    public static final int BURST_SYMS = 132;
    /** Offset of the masked sync window inside a burst, in bits. */
    static final int SYNC_TABLE_ORIGIN = 104;

    private DmrPhy() {}

    public static final int DT_VOICE_LC_HEADER = 1;
    public static final int DT_TERMINATOR_WITH_LC = 2;
    public static final int DT_CSBK = 3;
    public static final int FLCO_GROUP = 0x00;
    public static final int FLCO_USER_USER = 0x03;

    /* ---------------- sync patterns (48 bits inside a 56-bit masked window) ---------------- */

    private static byte[] b(int... v) { byte[] r = new byte[v.length]; for (int i = 0; i < v.length; i++) r[i] = (byte) v[i]; return r; }

    public static final byte[] BS_AUDIO_SYNC = b(0x07, 0x55, 0xFD, 0x7D, 0xF7, 0x5F, 0x70);
    public static final byte[] BS_DATA_SYNC  = b(0x0D, 0xFF, 0x57, 0xD7, 0x5D, 0xF5, 0xD0);
    public static final byte[] MS_AUDIO_SYNC = b(0x07, 0xF7, 0xD5, 0xDD, 0x57, 0xDF, 0xD0);
    public static final byte[] MS_DATA_SYNC  = b(0x0D, 0x5D, 0x7F, 0x77, 0xFD, 0x75, 0x70);

    /**
     * Only the 48 middle bits of the 56-bit window are compared. The zero nibbles cover burst bits
     * 104..107 and 156..159, which hold slot-type bits.
     */
    private static final byte[] SYNC_MASK = b(0x0F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xF0);

    /* ---------------- GF(256) + RS(12,9) ---------------- */

    private static final int[] EXP = new int[256];
    private static final int[] LOG = new int[256];
    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            // Reduces by 0x11D whenever the shift overflows 8 bits, so EXP lists successive powers
            // of 2 in GF(256).
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        EXP[255] = EXP[0];
    }
    private static int gmul(int a, int c) {
        // Zero has no logarithm, so LOG[0] must never be read.
        if (a == 0 || c == 0) return 0;
        return EXP[(LOG[a] + LOG[c]) % 255];
    }
    /** Feedback encoder generator coefficients, lowest degree first. */
    private static final int[] RS_POLY = {64, 56, 14, 1};
    private static final int RS_NPAR = 3;

    /**
     * Shift-register division by RS_POLY. b[2] ends as the highest-degree parity, so callers store
     * it first; the leading 1 at RS_POLY[3] is never read.
     */
    private static int[] rsParity(int[] data9) {
        int[] b = new int[RS_NPAR];
        for (int i = 0; i < 9; i++) {
            int fb = data9[i] ^ b[RS_NPAR - 1];
            for (int j = RS_NPAR - 1; j > 0; j--) b[j] = b[j - 1] ^ gmul(RS_POLY[j], fb);
            b[0] = gmul(RS_POLY[0], fb);
        }
        return b;
    }

    /** True if the 12-symbol word (9 data + 3 parity) is consistent. */
    private static boolean rsCheck(int[] d) {
        int[] par = rsParity(java.util.Arrays.copyOfRange(d, 0, 9));
        return d[9] == par[2] && d[10] == par[1] && d[11] == par[0];
    }

    /* ---------------- Hamming(13,9,3): columns (BPTC 9×13) ---------------- */

    private static void ham1393parity(int[] col) {
        col[9]  = col[0] ^ col[1] ^ col[3] ^ col[5] ^ col[6];
        col[10] = col[0] ^ col[1] ^ col[2] ^ col[4] ^ col[6] ^ col[7];
        col[11] = col[0] ^ col[1] ^ col[2] ^ col[3] ^ col[5] ^ col[7] ^ col[8];
        col[12] = col[0] ^ col[2] ^ col[4] ^ col[5] ^ col[8];
    }

    private static final int[] SYN1393 = new int[16];
    static {
        // Syndrome bit k is parity check k. Syndromes 9 and 11 map to no position, so
        // ham1393decode leaves such a column unchanged and reports no correction.
        int[][] pos = {{15, 0}, {7, 1}, {14, 2}, {5, 3}, {10, 4}, {13, 5}, {3, 6},
                {6, 7}, {12, 8}, {1, 9}, {2, 10}, {4, 11}, {8, 12}};
        java.util.Arrays.fill(SYN1393, -1);
        for (int[] p : pos) SYN1393[p[0]] = p[1];
    }

    /** Corrects at most one bit in place; returns true if a correction was made. */
    private static boolean ham1393decode(int[] col) {
        int s = (col[9]  ^ col[0] ^ col[1] ^ col[3] ^ col[5] ^ col[6])
              | (col[10] ^ col[0] ^ col[1] ^ col[2] ^ col[4] ^ col[6] ^ col[7]) << 1
              | (col[11] ^ col[0] ^ col[1] ^ col[2] ^ col[3] ^ col[5] ^ col[7] ^ col[8]) << 2
              | (col[12] ^ col[0] ^ col[2] ^ col[4] ^ col[5] ^ col[8]) << 3;
        if (s != 0 && SYN1393[s] >= 0) { col[SYN1393[s]] ^= 1; return true; }
        return false;
    }

    /* ---------------- Hamming(15,11,3): rows (BPTC 9×15) ---------------- */

    private static void ham15113parity(int[] row) {
        row[11] = row[0] ^ row[1] ^ row[2] ^ row[3] ^ row[5] ^ row[7] ^ row[8];
        row[12] = row[1] ^ row[2] ^ row[3] ^ row[4] ^ row[6] ^ row[8] ^ row[9];
        row[13] = row[2] ^ row[3] ^ row[4] ^ row[5] ^ row[7] ^ row[9] ^ row[10];
        row[14] = row[0] ^ row[1] ^ row[2] ^ row[4] ^ row[6] ^ row[7] ^ row[10];
    }

    private static final int[] SYN15113 = new int[16];
    static {
        // All 15 nonzero syndromes map to a position, so any nonzero syndrome flips one bit,
        // two-bit errors included.
        int[][] pos = {{1, 11}, {2, 12}, {4, 13}, {8, 14}, {9, 0}, {11, 1}, {15, 2},
                {7, 3}, {14, 4}, {5, 5}, {10, 6}, {13, 7}, {3, 8}, {6, 9}, {12, 10}};
        java.util.Arrays.fill(SYN15113, -1);
        for (int[] p : pos) SYN15113[p[0]] = p[1];
    }

    static boolean ham15113decode(int[] row) {
        int s = (row[11] ^ row[0] ^ row[1] ^ row[2] ^ row[3] ^ row[5] ^ row[7] ^ row[8])
              | (row[12] ^ row[1] ^ row[2] ^ row[3] ^ row[4] ^ row[6] ^ row[8] ^ row[9]) << 1
              | (row[13] ^ row[2] ^ row[3] ^ row[4] ^ row[5] ^ row[7] ^ row[9] ^ row[10]) << 2
              | (row[14] ^ row[0] ^ row[1] ^ row[2] ^ row[4] ^ row[6] ^ row[7] ^ row[10]) << 3;
        if (s != 0 && SYN15113[s] >= 0) { row[SYN15113[s]] ^= 1; return true; }
        return false;
    }

    /** Returns the 11 data bits extended to a 15-bit codeword with parity. */
    static int[] ham15113encodeForTest(int[] data) {
        int[] row = Arrays.copyOf(data, 15);
        ham15113parity(row);
        return row;
    }

    /* ---------------- BPTC(196,96) block code ---------------- */

    /** Inclusive ranges of the data bit positions in the 196-bit BPTC matrix. */
    private static final int[][] DATA_RANGES = {{4, 11}, {16, 26}, {31, 41}, {46, 56},
            {61, 71}, {76, 86}, {91, 101}, {106, 116}, {121, 131}};

    /**
     * data12 is read MSB first: k=9 is bit 6 of data12[1]. Matrix cells are 1..195; cell 0 and
     * cells 1..3 stay zero.
     */
    static int[] bptcEncode(int[] data12) {
        int[] x = new int[196];
        int k = 0;
        for (int[] r : DATA_RANGES)
            for (int p = r[0]; p <= r[1]; p++) { x[p] = (data12[k >> 3] >> (7 - (k & 7))) & 1; k++; }
        // Rows must be coded before columns, so the column parity also covers the row parity bits.
        for (int row = 0; row <= 8; row++) {
            int[] w = new int[15];
            for (int i = 0; i < 15; i++) w[i] = x[row * 15 + i + 1];
            ham15113parity(w);
            for (int i = 11; i < 15; i++) x[row * 15 + i + 1] = w[i];
        }
        for (int c = 0; c < 15; c++) {
            int[] col = new int[13];
            for (int i = 0; i < 13; i++) col[i] = x[i * 15 + c + 1];
            ham1393parity(col);
            for (int i = 9; i < 13; i++) x[i * 15 + c + 1] = col[i];
        }
        int[] out = new int[196];
        // 181 and 196 share no factor, so this is a permutation. For example, i=1 goes to
        // out[181].
        for (int i = 0; i < 196; i++) out[(181 * i) % 196] = x[i];
        return out;
    }

    /** Returns 12 decoded bytes (96 bits) after up to 5 rounds of column/row correction. */
    static int[] bptcDecode(int[] bits196) {
        int[] x = new int[196];
        for (int i = 0; i < 196; i++) x[i] = bits196[(181 * i) % 196];
        // Each round runs columns, then rows. It stops early once a full round changes nothing.
        for (int iter = 0; iter < 5; iter++) {
            boolean corrected = false;
            for (int c = 0; c < 15; c++) {
                int[] col = new int[13];
                for (int i = 0; i < 13; i++) col[i] = x[i * 15 + c + 1];
                if (ham1393decode(col)) {
                    for (int i = 0; i < 13; i++) x[i * 15 + c + 1] = col[i];
                    corrected = true;
                }
            }
            for (int row = 0; row <= 8; row++) {
                int[] w = new int[15];
                for (int i = 0; i < 15; i++) w[i] = x[row * 15 + i + 1];
                if (ham15113decode(w)) {
                    for (int i = 0; i < 15; i++) x[row * 15 + i + 1] = w[i];
                    corrected = true;
                }
            }
            if (!corrected) break;
        }
        int[] data12 = new int[12];
        int k = 0;
        for (int[] r : DATA_RANGES)
            for (int p = r[0]; p <= r[1]; p++) { data12[k >> 3] |= x[p] << (7 - (k & 7)); k++; }
        return data12;
    }

    /* ---------------- Golay(20,8) on the 8-bit slot-type value ---------------- */

    private static final int GOLAY_GENPOL = 0xC75;
    private static int golayEncode(int data8) {
        int cw = data8 << 11;
        int r = cw;
        // Systematic remainder: data in bits 11..18 is divided by the degree-11 polynomial 0xC75,
        // leaving 11 check bits.
        for (int i = 18; i >= 11; i--) if (((r >> i) & 1) != 0) r ^= GOLAY_GENPOL << (i - 11);
        cw |= r & 0x7FF;
        int parity = Integer.bitCount(cw) & 1;
        // An overall parity bit is appended, giving 20 bits with data at 19..12.
        return (cw << 1) | parity;
    }
    private static final int[] GOLAY_CW = new int[256];
    static { for (int i = 0; i < 256; i++) GOLAY_CW[i] = golayEncode(i); }

    /**
     * Exhaustive nearest match. Ties go to the lowest value, and some value is always returned, so
     * noise still yields a colour code.
     */
    private static int golayDecode(int recv) {
        int best = 0, bestDist = 99;
        for (int i = 0; i < 256; i++) {
            int d = Integer.bitCount(GOLAY_CW[i] ^ recv);
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best; // nearest codeword
    }

    /* ---------------- LC model + build/parse ---------------- */

    public static final class Lc {
        public int flco = FLCO_GROUP;
        public int fid = 0;
        public int options = 0;
        public int dstId;        // talkgroup (group call) or target (unit-unit)
        public int srcId;        // radio ID of the transmitting peer
        public boolean group;
        public int colorCode;
        public int dataType;     // DT_* of the LC-bearing burst

        @Override public String toString() {
            return String.format(Locale.US, "DMR CC%d %s src=%d %s=%d (FLCO %d, FID %d)",
                    colorCode, dataTypeName(dataType), srcId, group ? "TG" : "dst", dstId, flco, fid);
        }
    }

    public static String dataTypeName(int dt) {
        switch (dt) {
            case DT_VOICE_LC_HEADER: return "VoiceLCHeader";
            case DT_TERMINATOR_WITH_LC: return "TerminatorLC";
            case DT_CSBK: return "CSBK";
            default: return "DT" + dt;
        }
    }

    /** XOR masks on the RS parity that tell the LC burst types apart. */
    private static final int[] VOICE_LC_HEADER_CRC_MASK = {0x96, 0x96, 0x96};
    private static final int[] TERMINATOR_WITH_LC_CRC_MASK = {0x99, 0x99, 0x99};

    /** Builds a complete 264-bit burst whose embedded LC is decodable. */
    public static int[] encodeBurst(Lc lc, byte[] syncBytes) {
        int[] d = new int[12];
        // Only 6 FLCO bits are kept. Values above 63 lose their top bits.
        d[0] = lc.flco & 0x3F;
        d[1] = lc.fid & 0xFF;
        d[2] = lc.options & 0xFF;
        // IDs are 24-bit big-endian. For example, 3100 = 0x000C1C gives d[3..5] = 0x00, 0x0C,
        // 0x1C; higher bits are dropped.
        d[3] = (lc.dstId >> 16) & 0xFF; d[4] = (lc.dstId >> 8) & 0xFF; d[5] = lc.dstId & 0xFF;
        d[6] = (lc.srcId >> 16) & 0xFF; d[7] = (lc.srcId >> 8) & 0xFF; d[8] = lc.srcId & 0xFF;
        int[] par = rsParity(java.util.Arrays.copyOfRange(d, 0, 9));
        // Every data type except the terminator, CSBK included, gets the header mask.
        int[] mask = lc.dataType == DT_TERMINATOR_WITH_LC ? TERMINATOR_WITH_LC_CRC_MASK
                : VOICE_LC_HEADER_CRC_MASK;
        d[9] = par[2] ^ mask[0]; d[10] = par[1] ^ mask[1]; d[11] = par[0] ^ mask[2];
        int[] half = bptcEncode(d); // 196 bits: first 98, then second 98

        int[] sym = new int[BURST_BITS];
        // Burst layout: coded bits 0..97, slot type 98..107, sync 108..155, slot type 156..165,
        // coded bits 166..263.
        System.arraycopy(half, 0, sym, 0, 98);
        System.arraycopy(half, 98, sym, 166, 98);
        for (int i = 0; i < 56; i++) {
            if (((SYNC_MASK[i >> 3] >> (7 - (i & 7))) & 1) != 0)
                sym[SYNC_TABLE_ORIGIN + i] = (syncBytes[i >> 3] >> (7 - (i & 7))) & 1;
        }
        // slot type: 20 Golay bits, 10 on each side of the sync
        int cach = (lc.colorCode & 0x0F) << 4 | (lc.dataType & 0x0F);
        int g = GOLAY_CW[cach];
        for (int i = 0; i < 10; i++) sym[98 + i] = (g >> (19 - i)) & 1;
        for (int i = 0; i < 10; i++) sym[156 + i] = (g >> (9 - i)) & 1;
        return sym;
    }

    /** Decodes a 264-bit burst → LC, or null if not a valid LC. */
    public static Lc decodeBurst(int[] sym) {
        if (sym == null || sym.length < BURST_BITS) return null;
        int g = 0;
        for (int i = 0; i < 10; i++) g = (g << 1) | sym[98 + i];
        for (int i = 0; i < 10; i++) g = (g << 1) | sym[156 + i];
        // Only the colour code is taken from the slot type. The returned data type comes from
        // whichever CRC mask passes.
        int cach = golayDecode(g);
        int colorCode = (cach >> 4) & 0x0F;

        int[] half = new int[196];
        System.arraycopy(sym, 0, half, 0, 98);
        System.arraycopy(sym, 166, half, 98, 98);
        int[] dec = bptcDecode(half);
        int[][] masks = {VOICE_LC_HEADER_CRC_MASK, TERMINATOR_WITH_LC_CRC_MASK};
        int[] dts = {DT_VOICE_LC_HEADER, DT_TERMINATOR_WITH_LC};
        // The header mask is tried first. Only these two types can be returned, never CSBK.
        for (int i = 0; i < 2; i++) {
            // Cloned so the second mask starts from the unmasked parity.
            int[] d = dec.clone();
            d[9] ^= masks[i][0]; d[10] ^= masks[i][1]; d[11] ^= masks[i][2];
            if (!rsCheck(d)) continue;
            return parseLc(d, colorCode, dts[i]);
        }
        return null;
    }

    private static Lc parseLc(int[] d, int colorCode, int dataType) {
        Lc lc = new Lc();
        lc.flco = d[0] & 0x3F;
        lc.fid = d[1] & 0xFF;
        lc.options = d[2] & 0xFF;
        lc.dstId = d[3] << 16 | d[4] << 8 | d[5];
        lc.srcId = d[6] << 16 | d[7] << 8 | d[8];
        lc.colorCode = colorCode;
        lc.dataType = dataType;
        // group is derived from FLCO alone; encodeBurst never reads this field.
        lc.group = lc.flco == FLCO_GROUP;
        return lc;
    }

    /* ---------------- 4-level FSK framing ---------------- */

    private static final int[] LEVEL_TO_DIBIT = {1, 0, 2, 3}; // levels +3, +1, -1, -3
    private static final int[] DIBIT_TO_LEVEL = new int[4];
    static { for (int l = 0; l < 4; l++) DIBIT_TO_LEVEL[LEVEL_TO_DIBIT[l]] = l; }
    private static final double[] LEVEL_DEV = {3.0, 1.0, -1.0, -3.0};

    /** Modulates dibits to IQ, continuous phase at 4800 sym/s. */
    public static void modulate(int[] dibits, double[] outCos, double[] outSin,
            double sampleRate, double amplitude) {
        // Rounded, so a rate that is not a multiple of 4800 drifts symbol timing. For example,
        // 48000 Hz gives 10 samples per symbol, and a rate below 2400 Hz writes nothing.
        int pps = (int) Math.round(sampleRate / SYMBOL_RATE);
        double phase = 0;
        // dibits holds two bits per symbol. An odd trailing bit is ignored.
        int nSym = dibits.length / 2;
        int out = 0;
        for (int sIdx = 0; sIdx < nSym; sIdx++) {
            int dibit = dibits[sIdx * 2] << 1 | dibits[sIdx * 2 + 1];
            // amplitude is the deviation in Hz of the outer levels. For example, 1800 gives ±1800
            // Hz and ±600 Hz.
            double dev = LEVEL_DEV[DIBIT_TO_LEVEL[dibit]] * (amplitude / 3.0);
            double w = dev * 2 * Math.PI / sampleRate;
            for (int i = 0; i < pps; i++) {
                // Stops silently when the output buffers are full.
                if (out >= outCos.length) return;
                outCos[out] = Math.cos(phase);
                outSin[out] = Math.sin(phase);
                out++;
                phase += w;
            }
        }
    }

    /** Demodulates IQ to bits using per-symbol averaged mid-symbol phase rate. */
    public static int[] demodBits(double[] cosIn, double[] sinIn, int n, double sampleRate) {
        // instantaneous phase rate via rotation between samples
        double[] rate = new double[n];
        // Seeding with the first sample leaves rate[0] at 0.
        double pCos = cosIn.length > 0 ? cosIn[0] : 1;
        double pSin = sinIn.length > 0 ? sinIn[0] : 0;
        for (int i = 1; i < n; i++) {
            double c = cosIn[i], s = sinIn[i];
            // conj(prev)*cur
            double re = pCos * c + pSin * s;
            double im = pCos * s - pSin * c;
            // atan2 limits the per-sample step to ±π, so deviations above half the sample rate
            // wrap.
            rate[i] = Math.atan2(im, re);
            pCos = cosIn[i]; pSin = sinIn[i];
        }
        // samples per symbol
        int pps = (int) Math.round(sampleRate / SYMBOL_RATE);
        if (pps < 1) pps = 1;
        // Only n-1 differences exist. For example, n=2641 with pps=10 gives 264 symbols; symbols
        // are assumed to start at sample 0.
        int nSym = (n - 1) / pps;
        double[] symRate = new double[nSym];
        // Nonzero floor keeps step positive on a silent input.
        double maxRate = 1e-9;
        for (int s = 0; s < nSym; s++) {
            // Central half only. For example, pps=10 averages samples 2..6.
            int start = s * pps + pps / 4, end = s * pps + 3 * pps / 4;
            double sum = 0; int cnt = 0;
            for (int i = start; i < end && i < n; i++) { sum += rate[i]; cnt++; }
            symRate[s] = cnt > 0 ? sum / cnt : 0;
            maxRate = Math.max(maxRate, Math.abs(symRate[s]));
        }
        int[] bits = new int[nSym * 2];
        // normalise to ±3 levels using the observed extremes
        double step = maxRate / 3.0;
        for (int s = 0; s < nSym; s++) {
            double v = symRate[s];
            // Thresholds sit at 0 and ±2/3 of maxRate. An all-zero input lands every symbol on
            // level 2, giving bits 1,0.
            int level = v > 2 * step ? 0 : v > 0 ? 1 : v > -2 * step ? 2 : 3;
            int dibit = LEVEL_TO_DIBIT[level];
            bits[s * 2] = (dibit >> 1) & 1;
            bits[s * 2 + 1] = dibit & 1;
        }
        return bits;
    }

    /* ---------------- framing: bits -> LC ---------------- */

    static boolean syncMatch(int[] bits, int offset, byte[] pattern, int maxErrors) {
        // offset is the start of the 56-bit window, not of the burst.
        if (offset < 0 || offset + 56 > bits.length) return false;
        int errors = 0;
        for (int i = 0; i < 56; i++) {
            if (((SYNC_MASK[i >> 3] >> (7 - (i & 7))) & 1) == 0) continue;
            int want = (pattern[i >> 3] >> (7 - (i & 7))) & 1;
            // Counts mismatches only in unmasked bits. With maxErrors 4, up to four are accepted.
            if (bits[offset + i] != want && ++errors > maxErrors) return false;
        }
        return true;
    }

    /**
     * Finds the first DMR burst whose sync is within 4 bit-errors and decodes
     * its LC.
     */
    public static Lc findAndDecode(int[] bits) {
        byte[][] syncs = {BS_AUDIO_SYNC, BS_DATA_SYNC, MS_AUDIO_SYNC, MS_DATA_SYNC};
        // Each offset is tried against all four patterns before moving on, so the earliest burst
        // that decodes wins. A sync hit whose LC fails the RS check does not stop the scan.
        for (int i = 0; i + 56 <= bits.length; i++) {
            for (byte[] sync : syncs) {
                if (!syncMatch(bits, i, sync, 4)) continue;
                // The window sits 104 bits into the burst, so a sync seen before bit 104 or within
                // 160 bits of the end is skipped.
                int start = i - SYNC_TABLE_ORIGIN;
                if (start < 0 || start + BURST_BITS > bits.length) continue;
                int[] burst = new int[BURST_BITS];
                System.arraycopy(bits, start, burst, 0, BURST_BITS);
                Lc lc = decodeBurst(burst);
                if (lc != null) return lc;
            }
        }
        return null;
    }
}

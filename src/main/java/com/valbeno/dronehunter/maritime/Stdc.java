/*
 * Encodes 640-byte information blocks into 10,368-symbol frames and decodes them back, using
 * static tables built once at class load. encodeFrame runs scrambleBytes, unpackbits and
 * convEncode, then scatters the coded bits through TX_POS and writes each row's unique-word
 * symbols. decodeFrame and decodeSoft gather the same positions, run hard or soft Viterbi, pack
 * the bits and apply scrambleBytes again, which undoes the first application. findUw locates frame
 * starts in a hard symbol stream so callers can slice whole frames for decoding. The interleaver,
 * encoder and trellis tables are shared by all these methods and must stay consistent with each
 * other.
 */
package com.valbeno.dronehunter.maritime;

import java.util.ArrayList;
import java.util.List;

/**
 * Inmarsat STD-C Enhanced Group Call (EGC) physical layer.
 *
 * Bit-reverse + descramble, K=7 rate-1/2 convolutional FEC (G1=171o, G2=133o),
 * row interleaving over 64 rows and unique-word (UW) insertion.
 * A frame is 10,368 symbols: 64 rows of 2 UW symbols + 160 coded symbols.
 */
public final class Stdc {
    private Stdc() {}

    public static final int ROWS = 0x40;                  // 64
    public static final int COLS = 0xA0;                  // 160
    public static final int INFO_BYTES = ROWS * COLS / 16; // 640
    public static final int CODED_BITS = ROWS * COLS;     // 10240
    public static final int FRAME_SYMBOLS = CODED_BITS + ROWS * 2; // 10368

    static final int G1 = 0x79; // 171 octal = 0b1111001
    static final int G2 = 0x5B; // 133 octal = 0b1011011

    /** Unique word; each bit is sent twice (both UW positions of a row). */
    static final int[] UW = {
            0,0,0,0,0,1,1,1,1,1,1,0,1,0,1,0,
            1,1,0,0,1,1,0,1,1,1,0,1,1,0,1,0,
            0,1,0,0,1,1,1,0,0,0,1,0,1,1,1,1,
            0,0,1,0,1,0,0,0,1,1,0,0,0,0,1,0};

    // -------- interleaver: block interleave over 64 rows with prime stride 23 ----
    static final int[] PERM = new int[ROWS];
    static final int[] PERM_INV = new int[ROWS];
    static {
        // Stride 23 is odd and so coprime with 64, which makes PERM a permutation of 0..63; for
        // example PERM[1] = 23 and PERM[3] = 69 % 64 = 5.
        for (int p = 0; p < ROWS; p++) PERM[p] = (p * 23) % ROWS;
        // Inverts PERM so that PERM_INV[transmitted row] gives the logical row; uwBits depends on
        // this.
        for (int p = 0; p < ROWS; p++) PERM_INV[PERM[p]] = p;
    }

    /** Flat index = col*ROWS + row. */
    static final int[] TX_POS = new int[CODED_BITS];   // coded bit -> symbol position
    static final int[] DECODE_GATHER = new int[CODED_BITS];
    static final int[] UW_POS0 = new int[ROWS];
    static final int[] UW_POS1 = new int[ROWS];
    static {
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Coded bit k lands in logical row k % 64 and column k / 64, so consecutive coded
                // bits go to different rows; for example k = 65 is row 1, col 1.
                int flat = col * ROWS + row;
                // Each transmitted row is 162 symbols (2 UW, then 160 coded) and is placed at row
                // PERM[row]; for k = 65, pos = 23 * 162 + 2 + 1 = 3729.
                int pos = PERM[row] * (2 + COLS) + 2 + col;
                TX_POS[flat] = pos;
                // Decoding reads exactly the positions encoding wrote, so the two tables must stay
                // identical.
                DECODE_GATHER[flat] = pos;
            }
        }
        for (int p = 0; p < ROWS; p++) {
            // The UW pair for logical row p occupies the first two symbols of transmitted row
            // PERM[p].
            UW_POS0[p] = PERM[p] * (2 + COLS);
            UW_POS1[p] = PERM[p] * (2 + COLS) + 1;
        }
    }

    // -------- forward encode tables (PC1<-G1, PC2<-G2) ---------------------------
    static final int[] PC1 = new int[128];
    static final int[] PC2 = new int[128];
    static {
        for (int s = 0; s < 128; s++) {
            // Each entry is the parity of the 7-bit register masked by one generator, which is one
            // encoder output bit for that register value.
            PC1[s] = parity(s & G1);
            PC2[s] = parity(s & G2);
        }
    }

    // -------- Viterbi trellis: 64 states, 2 predecessors each --------------------
    static final int[] PREV0 = new int[64], PREV1 = new int[64];
    static final int[] EO0A = new int[64], EO0B = new int[64], EO1A = new int[64], EO1B = new int[64];
    static final double[] S0A = new double[64], S0B = new double[64], S1A = new double[64], S1B = new double[64];
    static {
        for (int st = 0; st < 64; st++) {
            // State st holds the last six input bits, with the newest in bit 0; the two states
            // that shift into it differ only in the bit that falls out, hence st >> 1 with bit 5
            // clear or set.
            PREV0[st] = st >> 1;
            PREV1[st] = (st >> 1) | 32;
            int bit = st & 1;
            // Rebuilds the 7-bit register the encoder sees on that branch, so the expected outputs
            // match convEncode exactly.
            int reg0 = (PREV0[st] << 1) | bit;
            int reg1 = (PREV1[st] << 1) | bit;
            EO0A[st] = PC1[reg0];
            EO0B[st] = PC2[reg0];
            EO1A[st] = PC1[reg1];
            EO1B[st] = PC2[reg1];
            // soft branch "symbol" in [-1,1]: +1 when expected output bit is 0
            S0A[st] = 1.0 - 2.0 * EO0A[st];
            S0B[st] = 1.0 - 2.0 * EO0B[st];
            S1A[st] = 1.0 - 2.0 * EO1A[st];
            S1B[st] = 1.0 - 2.0 * EO1B[st];
        }
    }

    // -------- 160-bit descrambler sequence: feedback = xor of bits 0,2,3,4 ------
    static final int[] DESCR = new int[COLS];
    static {
        // Eight-bit shift register seeded with only bit 7 set; each step emits bit 0 and shifts
        // the feedback into bit 7, giving one bit per 4-byte group of a 640-byte block.
        int lfsr = 0b10000000;
        for (int i = 0; i < COLS; i++) {
            int bit = lfsr & 1;
            DESCR[i] = bit;
            int fb = bit ^ ((lfsr >> 2) & 1) ^ ((lfsr >> 3) & 1) ^ ((lfsr >> 4) & 1);
            lfsr = (lfsr >> 1) | (fb << 7);
        }
    }

    static final int[] BITREV = new int[256];
    static {
        for (int v = 0; v < 256; v++) {
            int r = 0;
            // Mirrors bit b to bit 7 - b, so 0x01 becomes 0x80 and 0x03 becomes 0xC0.
            for (int b = 0; b < 8; b++) if (((1 << b) & v) != 0) r |= 1 << (7 - b);
            BITREV[v] = r;
        }
    }

    // ---------------- descramble: per-byte bit-reverse + per-4-byte-word invert ---
    public static byte[] scrambleBytes(byte[] data) {
        // Reverses the bits of every byte, then inverts all 4 bytes of group i when DESCR[i] is 1.
        // The second loop touches bytes 0..639, so data must hold at least 640 bytes. Reversing
        // and inverting commute, so applying the method twice returns the input; decodeFrame
        // relies on this to undo encodeFrame.
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) BITREV[data[i] & 0xFF];
        for (int row = 0; row < COLS; row++) {
            if (DESCR[row] == 1) {
                // XOR with -1 flips all eight bits of the byte after the narrowing cast.
                for (int byteIdx = 0; byteIdx < 4; byteIdx++) out[row * 4 + byteIdx] ^= 0xFFFFFFFF;
            }
        }
        return out;
    }

    // ---------------- Forward encode ------------------------------------------
    static int[] convEncode(int[] infoBits) {
        int[] out = new int[infoBits.length * 2];
        // The encoder starts in state 0, which both Viterbi decoders assume by penalising every
        // other start state; no tail bits are added, so the final state is left open.
        int st = 0;
        for (int k = 0; k < infoBits.length; k++) {
            int reg = (st << 1) | infoBits[k];
            // Outputs alternate G1 then G2 for each input bit; 5,120 info bits give the 10,240
            // coded bits of a frame.
            out[k * 2] = PC1[reg];
            out[k * 2 + 1] = PC2[reg];
            // Keeps the six newest bits as the next state, matching the PREV0/PREV1 trellis
            // layout.
            st = reg & 63;
        }
        return out;
    }

    // ---------------- hard Viterbi decode -------------------------------------
    static int[] viterbiDecode(int[] rx) {
        // A large but finite start cost for states other than 0 forces paths to begin in state 0
        // while staying far from long overflow.
        final int N = 0x40000000;
        int n = rx.length / 2;
        long[] prev = new long[64];
        for (int s = 1; s < 64; s++) prev[s] = N;
        // Stores the chosen predecessor for every state at every step, 5,120 × 64 ints per frame,
        // for the traceback.
        int[][] bt = new int[n][64];
        long[] c = new long[64];
        int last = 0;
        for (int t = 0; t < n; t++) {
            int y0 = rx[t * 2], y1 = rx[t * 2 + 1];
            for (int st = 0; st < 64; st++) {
                // Branch cost is the Hamming distance between the two received bits and the
                // expected outputs, from 0 to 2.
                long m0 = prev[PREV0[st]] + (EO0A[st] ^ y0) + (EO0B[st] ^ y1);
                long m1 = prev[PREV1[st]] + (EO1A[st] ^ y0) + (EO1B[st] ^ y1);
                // Ties keep the PREV0 branch, so equal metrics resolve deterministically.
                if (m1 < m0) { c[st] = m1; bt[t][st] = PREV1[st]; }
                else { c[st] = m0; bt[t][st] = PREV0[st]; }
            }
            System.arraycopy(c, 0, prev, 0, 64);
            last = 0;
            // The best state is taken only from the last step; no termination state is assumed.
            for (int s = 1; s < 64; s++) if (prev[s] < prev[last]) last = s;
        }
        int[] out = new int[n];
        int j = last;
        for (int t = n - 1; t >= 0; t--) {
            // Bit 0 of a state is the input bit that entered at that step, so walking predecessors
            // backwards yields the decoded bits in order.
            out[t] = j & 1;
            j = bt[t][j];
        }
        return out;
    }

    static int[] softViterbi(double[] rx) {
        int n = rx.length / 2;
        double[] prev = new double[64];
        // Soft metrics are maximised, so non-zero start states get a huge negative score rather
        // than a large cost.
        for (int s = 1; s < 64; s++) prev[s] = -1e18;
        int[][] bt = new int[n][64];
        double[] c = new double[64];
        int last = 0;
        for (int t = 0; t < n; t++) {
            double y0 = rx[t * 2], y1 = rx[t * 2 + 1];
            for (int st = 0; st < 64; st++) {
                // The score correlates the received soft values with the ±1 expected symbols, so
                // positive inputs favour bit 0; for example y0 = 0.8 and y1 = -0.6 add 1.4 on a
                // branch expecting 0 then 1.
                double m0 = prev[PREV0[st]] + S0A[st] * y0 + S0B[st] * y1;
                double m1 = prev[PREV1[st]] + S1A[st] * y0 + S1B[st] * y1;
                if (m1 > m0) { c[st] = m1; bt[t][st] = PREV1[st]; }
                else { c[st] = m0; bt[t][st] = PREV0[st]; }
            }
            System.arraycopy(c, 0, prev, 0, 64);
            last = 0;
            for (int s = 1; s < 64; s++) if (prev[s] > prev[last]) last = s;
        }
        int[] out = new int[n];
        int j = last;
        for (int t = n - 1; t >= 0; t--) {
            out[t] = j & 1;
            j = bt[t][j];
        }
        return out;
    }

    // ---------------- bit pack/unpack (MSB first) -----------------------------
    static int[] unpackbits(byte[] data) {
        int[] bits = new int[data.length * 8];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            // MSB first: byte 0xA0 unpacks to 1,0,1,0,0,0,0,0.
            for (int b = 0; b < 8; b++) bits[i * 8 + b] = (v >> (7 - b)) & 1;
        }
        return bits;
    }

    static byte[] packbits(int[] bits) {
        // Trailing bits that do not fill a byte are dropped; the decoders pass 5,120 bits and get
        // 640 bytes back.
        byte[] out = new byte[bits.length / 8];
        for (int i = 0; i < out.length; i++) {
            int v = 0;
            for (int b = 0; b < 8; b++) v |= bits[i * 8 + b] << (7 - b);
            out[i] = (byte) v;
        }
        return out;
    }

    /** Info block (640 bytes) -> 10,368 symbols (0/1) ready to modulate. */
    public static int[] encodeFrame(byte[] infoBlock) {
        if (infoBlock.length != INFO_BYTES)
            throw new IllegalArgumentException("frame must be " + INFO_BYTES + " bytes");
        byte[] scrambled = scrambleBytes(infoBlock);
        int[] coded = convEncode(unpackbits(scrambled));
        int[] symbols = new int[FRAME_SYMBOLS];
        // Scatters the coded bits into their interleaved slots; together with the UW writes below,
        // every one of the 10,368 positions is set exactly once.
        for (int k = 0; k < CODED_BITS; k++) symbols[TX_POS[k]] = coded[k];
        for (int i = 0; i < ROWS; i++) {
            // Both UW symbols of a row carry the same bit, and findUw checks both positions.
            symbols[UW_POS0[i]] = UW[i];
            symbols[UW_POS1[i]] = UW[i];
        }
        return symbols;
    }

    /** Viterbi-decode + descramble. Symbols 0/1, size must be 10,368. */
    public static Frame decodeFrame(int[] symbols) {
        if (symbols.length != FRAME_SYMBOLS)
            throw new IllegalArgumentException("frame must be " + FRAME_SYMBOLS + " symbols");
        int[] rx = new int[CODED_BITS];
        // UW symbols are skipped; only the 10,240 coded positions are gathered back into coded-bit
        // order.
        for (int k = 0; k < CODED_BITS; k++) rx[k] = symbols[DECODE_GATHER[k]];
        int[] bits = viterbiDecode(rx);
        // Viterbi yields 5,120 bits, which are packed into 640 bytes before descrambling.
        byte[] descr = scrambleBytes(packbits(bits));
        return new Frame(descr);
    }

    /** Soft-decision decode of 10,368 soft symbols (UW positions are skipped). */
    public static Frame decodeSoft(double[] qSymbols) {
        if (qSymbols.length != FRAME_SYMBOLS)
            throw new IllegalArgumentException("frame must be " + FRAME_SYMBOLS + " symbols");
        double[] rx = new double[CODED_BITS];
        // Soft values must be positive for bit 0 to match the S0A..S1B tables used by softViterbi.
        for (int k = 0; k < CODED_BITS; k++) rx[k] = qSymbols[DECODE_GATHER[k]];
        return new Frame(scrambleBytes(packbits(softViterbi(rx))));
    }

    // ---------------- unique-word search (hard symbols) -----------------------
    /** Symbol indices of all 128 UW bit positions within a frame. */
    private static int[] uwIdx() {
        int[] idx = new int[128];
        for (int i = 0; i < ROWS; i++) {
            // Indices follow transmitted-row order: entry i is the first symbol of row i and entry
            // i + 64 is its second symbol.
            idx[i] = i * (2 + COLS);
            idx[i + 64] = idx[i] + 1;
        }
        return idx;
    }

    /** Expected spread UW, index-aligned with {@link #uwIdx()}. */
    private static int[] uwBits() {
        int[] bits = new int[128];
        for (int i = 0; i < ROWS; i++) {
            // Transmitted row i carries the UW bit of logical row PERM_INV[i]; for example row 23
            // = PERM[1] carries UW[1].
            bits[i] = UW[PERM_INV[i]];
            bits[i + 64] = UW[PERM_INV[i]];
        }
        return bits;
    }

    /**
     * A frame start found by findUw: offset is the symbol index where a frame begins, and reversed
     * marks a match on the inverted pattern.
     */
    public static final class Hit {
        public final int offset;
        public final boolean reversed;
        Hit(int offset, boolean reversed) { this.offset = offset; this.reversed = reversed; }
    }

    /** Hard-symbol sliding UW correlator, non-maximum-suppressed per frame. */
    public static List<Hit> findUw(int[] symbols, int maxErrors) {
        List<Hit> hits = new ArrayList<>();
        // A shorter input cannot hold a full frame, so an empty list is returned.
        if (symbols.length < FRAME_SYMBOLS) return hits;
        int[] idx = uwIdx();
        int[] ref = uwBits();
        // Every start offset that leaves room for a complete frame is tried; a 20,736-symbol input
        // gives 10,369 offsets.
        int limit = symbols.length - FRAME_SYMBOLS + 1;
        int[] diff = new int[limit];
        int[] err = new int[limit];
        for (int p = 0; p < limit; p++) {
            int d = 0;
            for (int k = 0; k < ref.length; k++) if (symbols[idx[k] + p] != ref[k]) d++;
            diff[p] = d;
            // An inverted match counts as equally good, so a sign-flipped symbol stream is still
            // found; d = 120 of 128 gives err = 8.
            err[p] = Math.min(d, ref.length - d);
        }
        int lastOff = -FRAME_SYMBOLS;
        for (int p = 0; p < limit; p++) {
            if (err[p] > maxErrors) continue;
            boolean localMin = true;
            // An offset must have no strictly lower error within ±4 symbols; equal neighbours both
            // pass, and the spacing test keeps the earliest.
            for (int q = Math.max(0, p - 4), qe = Math.min(limit, p + 5); q < qe; q++) {
                if (err[q] < err[p]) { localMin = false; break; }
            }
            // Accepted hits are at least one frame apart, so overlapping candidates are not
            // reported twice.
            if (!localMin || p - lastOff < FRAME_SYMBOLS) continue;
            // More than half the bits mismatched means the inverted pattern matched.
            hits.add(new Hit(p, diff[p] > ref.length - diff[p]));
            lastOff = p;
        }
        return hits;
    }

    private static int parity(int x) {
        int p = 0;
        // Counts set bits mod 2, so 0b1011 gives 1; inputs here are non-negative, so the shift
        // loop ends.
        while (x != 0) { p ^= x & 1; x >>= 1; }
        return p;
    }

    // ---------------- decoded frame metadata ---------------------------------
    public static final class Frame {
        public final byte[] bytes;
        /**
         * Read big-endian from bytes 2 and 3, so the block must hold at least four bytes.
         */
        public final int frameNumber;
        public int offset; // symbol offset, set by caller
        Frame(byte[] bytes) {
            this.bytes = bytes;
            this.frameNumber = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        }
    }
}

/*
 * Encodes and decodes bit arrays, one int 0 or 1 per bit, with a constraint-length-7, rate-1/2
 * convolutional code, and adds a CRC-16 and a fixed scrambling pattern. The static block builds
 * every table once: output parities for each 7-bit register value, the trellis of predecessors and
 * expected outputs for each 6-bit state, and the scramble sequence. convEncode starts from state
 * 0, and both Viterbi decoders assume that start and trace back from the best final state.
 * appendCrc and crc16Check both place the 16 CRC bits least significant first.
 */
package com.valbeno.dronehunter.aviation;

/**
 * ACARS link-layer coder: K=7 rate-1/2 convolutional code with hard- and
 * soft-decision Viterbi decoding, a bitwise CRC-16 and a cyclically
 * repeating 5000-bit scrambler pattern.
 */
public final class AeroFec {
    static final int ORDER = 7;
    /**
     * 64 states, one for each value of the last six input bits the encoder holds.
     */
    static final int STATES = 1 << (ORDER - 1);
    static final int G1 = 0x6D;     // 0155 octal
    static final int G2 = 0x4F;     // 0117 octal
    static final int SCRAMBLE_LEN = 5000;

    /**
     * Indexed by a 7-bit register value with the newest bit in the LSB; each entry is the parity
     * of the bits selected by G1 (PC1) or G2 (PC2).
     */
    static final int[] PC1 = new int[1 << ORDER];
    static final int[] PC2 = new int[1 << ORDER];
    /**
     * Two states lead into s. Both are s shifted right one place and differ only in bit 5, which
     * is 0 for PREV0 and 1 for PREV1.
     */
    static final int[] PREV0 = new int[STATES];
    static final int[] PREV1 = new int[STATES];
    static final int[] EO0A = new int[STATES];
    static final int[] EO0B = new int[STATES];
    static final int[] EO1A = new int[STATES];
    static final int[] EO1B = new int[STATES];
    /**
     * Expected outputs mapped 0 to +1 and 1 to -1, so a soft symbol with the same sign as the
     * expected bit raises the correlation.
     */
    static final double[] S0A = new double[STATES];
    static final double[] S0B = new double[STATES];
    static final double[] S1A = new double[STATES];
    static final double[] S1B = new double[STATES];
    static final int[] SCRAMBLE = new int[SCRAMBLE_LEN];

    static {
        for (int i = 0; i < (1 << ORDER); i++) {
            PC1[i] = parity(i & G1);
            PC2[i] = parity(i & G2);
        }
        // Trellis tables: both predecessor states of s and the encoder outputs
        // on the transition into s (the input bit is the LSB of s).
        for (int s = 0; s < STATES; s++) {
            PREV0[s] = s >> 1;
            PREV1[s] = (s >> 1) | (1 << (ORDER - 2));
            // Rebuild the 7-bit register as the predecessor shifted left with s's newest bit in
            // the LSB; e.g. s=5 gives PREV0=2, r0=5, and PREV1=34, r1=69.
            int r0 = (PREV0[s] << 1) | (s & 1);
            int r1 = (PREV1[s] << 1) | (s & 1);
            EO0A[s] = PC1[r0];
            EO0B[s] = PC2[r0];
            EO1A[s] = PC1[r1];
            EO1B[s] = PC2[r1];
            S0A[s] = 1 - 2.0 * EO0A[s];
            S0B[s] = 1 - 2.0 * EO0B[s];
            S1A[s] = 1 - 2.0 * EO1A[s];
            S1B[s] = 1 - 2.0 * EO1B[s];
        }
        // Scrambler: 15-cell shift register, feedback from the first and last cells.
        int[] reg = {1, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1};
        for (int i = 0; i < SCRAMBLE_LEN; i++) {
            int s = reg[0] ^ reg[14];
            SCRAMBLE[i] = s;
            // Move every cell up one place, dropping the last, then feed the output bit back into
            // the first cell.
            for (int k = 14; k > 0; k--) reg[k] = reg[k - 1];
            reg[0] = s;
        }
    }

    private AeroFec() {}

    /** Rate-1/2 convolutional encode. */
    public static int[] convEncode(int[] bits) {
        int[] out = new int[bits.length * 2];
        int state = 0;
        for (int i = 0; i < bits.length; i++) {
            // The new bit enters at the LSB, and masking to six bits then drops the oldest one,
            // which matches the trellis layout.
            int r = (state << 1) | bits[i];
            out[2 * i] = PC1[r];
            out[2 * i + 1] = PC2[r];
            state = r & (STATES - 1);
        }
        return out;
    }

    /** Hard-decision Viterbi; traceback starts from the best final state. */
    public static int[] viterbiDecode(int[] coded) {
        int frames = coded.length / 2;
        long[] metric = new long[STATES];
        // Only state 0 starts at zero cost because the encoder starts there; the other states
        // start at 2^30 so paths from them lose.
        for (int i = 1; i < STATES; i++) metric[i] = 1L << 30;
        // Survivor table of frames x 64 entries, so memory grows with message length; an odd
        // trailing symbol is ignored.
        int[][] prevState = new int[frames][STATES];
        long[] next = new long[STATES];
        for (int f = 0; f < frames; f++) {
            int r0 = coded[2 * f], r1 = coded[2 * f + 1];
            for (int s = 0; s < STATES; s++) {
                int p0 = PREV0[s], p1 = PREV1[s];
                long m0 = metric[p0] + (EO0A[s] ^ r0) + (EO0B[s] ^ r1);
                long m1 = metric[p1] + (EO1A[s] ^ r0) + (EO1B[s] ^ r1);
                // Ties go to the PREV0 branch.
                if (m1 < m0) { next[s] = m1; prevState[f][s] = p1; }
                else { next[s] = m0; prevState[f][s] = p0; }
            }
            // Copy only after all states are done, so each new metric is built from the previous
            // frame's metrics alone.
            System.arraycopy(next, 0, metric, 0, STATES);
        }
        int state = 0;
        for (int s = 1; s < STATES; s++) if (metric[s] < metric[state]) state = s;
        int[] out = new int[frames];
        for (int f = frames - 1; f >= 0; f--) {
            // The LSB of a state is the bit that entered it, so reading it while following
            // survivors backwards recovers the input in order.
            out[f] = state & 1;
            state = prevState[f][state];
        }
        return out;
    }

    /**
     * Soft-decision Viterbi (branch metric = correlation of received soft
     * symbols with the encoder's expected ±1 outputs).
     */
    public static int[] softViterbi(double[] soft) {
        int frames = soft.length / 2;
        double[] metric = new double[STATES];
        // Correlation is maximized here, so non-zero start states get a very large negative metric
        // instead.
        for (int i = 1; i < STATES; i++) metric[i] = -1e18;
        int[][] prevState = new int[frames][STATES];
        double[] next = new double[STATES];
        for (int f = 0; f < frames; f++) {
            double r0 = soft[2 * f], r1 = soft[2 * f + 1];
            for (int s = 0; s < STATES; s++) {
                int p0 = PREV0[s], p1 = PREV1[s];
                double m0 = metric[p0] + S0A[s] * r0 + S0B[s] * r1;
                double m1 = metric[p1] + S1A[s] * r0 + S1B[s] * r1;
                if (m1 > m0) { next[s] = m1; prevState[f][s] = p1; }
                else { next[s] = m0; prevState[f][s] = p0; }
            }
            System.arraycopy(next, 0, metric, 0, STATES);
        }
        int state = 0;
        for (int s = 1; s < STATES; s++) if (metric[s] > metric[state]) state = s;
        int[] out = new int[frames];
        for (int f = frames - 1; f >= 0; f--) {
            out[f] = state & 1;
            state = prevState[f][state];
        }
        return out;
    }

    /** XOR with the cyclically repeating 5000-bit scrambler pattern (self-inverse). */
    public static void scramble(int[] bits) {
        // The index wraps at 5000, so longer inputs reuse the pattern from its start; XORing twice
        // restores the input.
        for (int i = 0; i < bits.length; i++) bits[i] ^= SCRAMBLE[i % SCRAMBLE_LEN];
    }

    /** CRC-16, reflected polynomial 0x8408, init 0xFFFF, inverted result; bitwise LSB-first. */
    public static int crc16(int[] bits, int length) {
        int reg = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int lsb = reg & 1;
            reg >>= 1;
            // Shift first, then XOR in the polynomial when the dropped bit differs from the input
            // bit; this is the reflected, LSB-first form.
            if ((lsb ^ bits[i]) != 0) reg ^= 0x8408;
        }
        return (~reg) & 0xFFFF;
    }

    public static boolean crc16Check(int[] bits, int length) {
        int received = 0;
        // Assemble the trailing 16 bits with the last bit as the most significant, undoing
        // appendCrc's layout; length must be at least 16.
        for (int i = length - 1; i >= length - 16; i--) received = (received << 1) | bits[i];
        return (received & 0xFFFF) == crc16(bits, length - 16);
    }

    public static int[] appendCrc(int[] bits) {
        int crc = crc16(bits, bits.length);
        int[] out = new int[bits.length + 16];
        System.arraycopy(bits, 0, out, 0, bits.length);
        // Bit i of the CRC goes to position i, least significant first.
        for (int i = 0; i < 16; i++) out[bits.length + i] = (crc >> i) & 1;
        return out;
    }

    private static int parity(int value) {
        int p = 0;
        // XOR of all bits: 1 when the count of set bits is odd.
        for (; value != 0; value >>= 1) p ^= value & 1;
        return p;
    }
}

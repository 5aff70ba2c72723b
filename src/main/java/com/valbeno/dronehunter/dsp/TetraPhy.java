/*
 * Encodes and decodes the 120-bit TETRA synchronisation block and converts between bits and
 * pi/4-DQPSK samples. encodeBsch runs CRC, convolutional encoding, puncturing, interleaving and
 * scrambling, and decodeBsch undoes these steps in reverse order with a Viterbi decoder. demodBits
 * turns samples into dibits. findAndDecode then scans those bits for the training sequence and
 * passes the 120 bits before it to decodeBsch. buildSyncPdu and parseSync share one field layout.
 */
package com.valbeno.dronehunter.dsp;

/**
 * TETRA physical-layer building blocks: the BSCH coding chain (CRC,
 * convolutional code, puncturing, interleaving, scrambling), pi/4-DQPSK
 * symbol modulation/demodulation, and training-sequence detection.
 * <p>
 * The sync PDU carries system code, colour code, MCC and MNC.
 */
public final class TetraPhy {

    private TetraPhy() {}

    public static final int SYMBOL_RATE = 18000;

    private static final int K = 120;
    private static final int T1 = 60;
    private static final int T2 = 80;
    private static final int T3 = 120;
    private static final int TAIL = 4;

    /**
     * The 38-bit training sequence that findAndDecode expects right after a coded block. Up to
     * Y_TOL mismatches are accepted.
     */
    static final int[] Y_BITS = {
            1,1,0,0,0,0,0,1,1,0,0,1,1,1,0,0,1,1,1,0,
            1,0,0,1,1,1,0,0,0,0,0,1,1,0,0,1,1,1
    };
    private static final int Y_TOL = 2;

    public static final class Sync {
        public int systemCode;
        public int colourCode;
        public int mcc;
        public int mnc;

        @Override
        public String toString() {
            // The system code is parsed but left out of this text.
            return String.format(java.util.Locale.US, "TETRA CC%d MCC%d MNC%d",
                    colourCode, mcc, mnc);
        }
    }

    // --- CRC-16-CCITT -----------------------------------------------------------

    private static int crc16(int[] bits, int n) {
        // MSB-first CRC with polynomial 0x1021 and register preset to 0xFFFF. The top register bit
        // is XORed with each input bit to form the feedback.
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            int fb = (bits[i] & 1) ^ ((crc >> 15) & 1);
            crc = (crc << 1) & 0xFFFF;
            if (fb != 0) crc ^= 0x1021;
        }
        return crc & 0xFFFF;
    }

    // --- Rate-1/4 mother convolutional code, constraint length 5 ----------------

    private static final int[] POLY = {19, 29, 23, 27};

    /**
     * Shifts each bit into a 5-bit register and outputs the parity of the register ANDed with each
     * of the four generators, which gives 4 coded bits per input bit.
     */
    private static int[] convEncode(int[] info, int n) {
        int[] coded = new int[n * 4];
        int state = 0;
        for (int t = 0; t < n; t++) {
            state = ((state << 1) | (info[t] & 1)) & 0x1F;
            for (int g = 0; g < 4; g++) {
                coded[t * 4 + g] = Integer.bitCount(POLY[g] & state) & 1;
            }
        }
        return coded;
    }

    /**
     * Hard-decision Viterbi decoding over 16 states, starting from state 0. Path metrics count
     * mismatching coded bits. surv records each state's predecessor for the later traceback.
     */
    private static int[] viterbiDecode(int[] rxLevels, int nInfo) {
        final int inf = 0x100000;
        int[] pm = new int[16];
        java.util.Arrays.fill(pm, inf);
        pm[0] = 0;
        int[][] surv = new int[nInfo][16];
        for (int t = 0; t < nInfo; t++) {
            int[] npm = new int[16];
            java.util.Arrays.fill(npm, inf);
            for (int s = 0; s < 16; s++) {
                if (pm[s] >= inf) continue;
                for (int bit = 0; bit < 2; bit++) {
                    int reg = ((s << 1) | bit) & 0x1F;
                    int ns = reg & 0xF;
                    int cost = pm[s];
                    for (int g = 0; g < 4; g++) {
                        int rx = rxLevels[t * 4 + g];
                        // Negative levels mark punctured positions, which add no cost to any
                        // branch.
                        if (rx < 0) continue;
                        int out = Integer.bitCount(reg & POLY[g]) & 1;
                        if (out != rx) cost++;
                    }
                    // Strict less-than keeps the first predecessor that reaches a state when two
                    // paths tie.
                    if (cost < npm[ns]) {
                        npm[ns] = cost;
                        surv[t][ns] = s;
                    }
                }
            }
            pm = npm;
        }
        // Traceback starts from the best final state. Each state's low bit is the input bit that
        // entered it.
        int best = 0, bestM = pm[0];
        for (int s = 1; s < 16; s++) {
            if (pm[s] < bestM) { bestM = pm[s]; best = s; }
        }
        int[] info = new int[nInfo];
        int state = best;
        for (int t = nInfo - 1; t >= 0; t--) {
            int prev = surv[t][state];
            info[t] = state & 1;
            state = prev;
        }
        return info;
    }

    // --- Puncturing of the rate-1/4 mother code to rate 2/3 ---------------------

    private static final int PUNCT_PERIOD = 8;
    private static final int PUNCT_T = 3;
    private static final int[] P_RATE_2_3 = {0, 1, 2, 5};

    /**
     * Every 3 output bits take coded indices i*8 + {0, 1, 4}, keeping 3 of each 8 mother-code
     * bits. For example, k=4 gives i=1 and j=1, so coded[8] is used.
     */
    private static int[] puncture(int[] coded, int n23) {
        int[] out = new int[n23];
        for (int k = 1; k <= n23; k++) {
            int i = (k - 1) / PUNCT_T;
            int j = k - (i * PUNCT_T);
            out[k - 1] = coded[i * PUNCT_PERIOD + P_RATE_2_3[j] - 1];
        }
        return out;
    }

    /**
     * Puts each received bit back at its mother-code position. All other positions stay -1 as
     * erasures for viterbiDecode.
     */
    private static int[] depuncture(int[] rx23, int nTotal, int n23) {
        int[] soft = new int[nTotal];
        java.util.Arrays.fill(soft, -1);
        for (int k = 1; k <= n23; k++) {
            int i = (k - 1) / PUNCT_T;
            int j = k - (i * PUNCT_T);
            soft[i * PUNCT_PERIOD + P_RATE_2_3[j] - 1] = rx23[k - 1];
        }
        return soft;
    }

    // --- Block interleaver -------------------------------------------------------

    private static final int A = 11;

    /**
     * Moves bit k to position (11k mod 120)+1, so k=1 goes to 12 and k=120 goes to 1. Because 11
     * and 120 share no factor, this is a permutation, and deinterleave reverses it.
     */
    private static int[] interleave(int[] in) {
        int[] out = new int[K];
        for (int k = 1; k <= K; k++) {
            int kk = ((A * k) % K) + 1;
            out[kk - 1] = in[k - 1];
        }
        return out;
    }

    private static int[] deinterleave(int[] in) {
        int[] out = new int[K];
        for (int k = 1; k <= K; k++) {
            int kk = ((A * k) % K) + 1;
            out[k - 1] = in[kk - 1];
        }
        return out;
    }

    // --- Scrambler (self-inverse) over the 120 coded bits -----------------------

    private static final int SCRAMB_INIT = 3;

    /**
     * 32-bit LFSR that XORs its low bit into each data bit and shifts the feedback into bit 31.
     * Starting again from the same init undoes the XOR, which is why decodeBsch calls it too.
     */
    private static void scramble(int[] bits, int n, int init) {
        int state = init;
        for (int i = 0; i < n; i++) {
            int fb = tap(state, 32) ^ tap(state, 26) ^ tap(state, 23) ^ tap(state, 22)
                    ^ tap(state, 16) ^ tap(state, 12) ^ tap(state, 11) ^ tap(state, 10)
                    ^ tap(state, 8) ^ tap(state, 7) ^ tap(state, 5) ^ tap(state, 4)
                    ^ tap(state, 2) ^ tap(state, 1);
            bits[i] ^= (state & 1);
            state = (state >>> 1) | (fb << 31);
        }
    }

    private static int tap(int state, int k) {
        return (state >>> (k - 1)) & 1;
    }

    // --- Full BSCH encode --------------------------------------------------------

    public static int[] encodeBsch(int[] syncBits60) {
        // The 80-bit encoder input holds 60 PDU bits, 16 inverted CRC bits, and 4 bits left at
        // zero.
        int[] info = new int[T2];
        System.arraycopy(syncBits60, 0, info, 0, T1);
        int crc = crc16(syncBits60, T1);
        int crcInv = (~crc) & 0xFFFF;
        for (int i = 0; i < 16; i++) info[T1 + i] = (crcInv >> (15 - i)) & 1;

        // 80 bits give 320 coded bits, and puncturing keeps 120 of them.
        int[] coded = convEncode(info, T2);
        int[] mapped = puncture(coded, T3);
        int[] il = interleave(mapped);
        scramble(il, T3, SCRAMB_INIT);
        return il;
    }

    // --- Full BSCH decode (inverse of encodeBsch) ---------------------------------

    public static Sync decodeBsch(int[] rxBits120) {
        // Inputs shorter than 120 bits return null. Only the first 120 bits are used.
        if (rxBits120 == null || rxBits120.length < T3) return null;
        int[] desc = rxBits120.clone();
        scramble(desc, T3, SCRAMB_INIT);
        int[] dil = deinterleave(desc);
        int[] rx = depuncture(dil, T2 * 4, T3);
        int[] info = viterbiDecode(rx, T2);
        // Running the CRC over the data plus the inverted CRC should leave the fixed residue. Any
        // other value rejects the block with null.
        if (crc16(info, T1 + 16) != CRC_RESIDUE_OK) return null;
        return parseSync(info);
    }

    /**
     * Reads the fields MSB first at the same offsets that buildSyncPdu writes.
     */
    private static Sync parseSync(int[] info) {
        Sync s = new Sync();
        s.systemCode = bits(info, 0, 4);
        s.colourCode = bits(info, 4, 6);
        s.mcc = bits(info, 31, 10);
        s.mnc = bits(info, 41, 14);
        return s;
    }

    private static int bits(int[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 1) | (b[off + i] & 1);
        return v;
    }

    /**
     * Returns a 60-bit PDU. Bits 10 to 30 and 55 to 59 stay zero.
     */
    public static int[] buildSyncPdu(int systemCode, int colourCode, int mcc, int mnc) {
        int[] bits60 = new int[T1];
        put(bits60, 0, 4, systemCode);
        put(bits60, 4, 6, colourCode);
        put(bits60, 31, 10, mcc);
        put(bits60, 41, 14, mnc);
        return bits60;
    }

    private static void put(int[] b, int off, int n, int value) {
        // Writes the low n bits of value MSB first, and any higher bits are dropped.
        for (int i = 0; i < n; i++) b[off + i] = (value >> (n - 1 - i)) & 1;
    }

    // --- pi/4-DQPSK modulation ---------------------------------------------------

    private static final double[] DPHI = {
            Math.PI / 4.0, 3.0 * Math.PI / 4.0,
            -Math.PI / 4.0, -3.0 * Math.PI / 4.0
    };

    /**
     * Each bit pair selects a phase step: 00 gives +pi/4, 01 gives +3pi/4, 10 gives -pi/4 and 11
     * gives -3pi/4. The accumulated phase is held for sps samples, for example 4 samples at
     * fs=72000. Output stops silently when the arrays are full.
     */
    public static void modulate(int[] bits, double[] outCos, double[] outSin, double fs) {
        int sps = (int) Math.round(fs / SYMBOL_RATE);
        int nSym = bits.length / 2;
        double phase = 0;
        for (int s = 0; s < nSym; s++) {
            int dibit = ((bits[2 * s] & 1) << 1) | (bits[2 * s + 1] & 1);
            phase += DPHI[dibit];
            for (int i = 0; i < sps; i++) {
                int idx = s * sps + i;
                if (idx >= outCos.length) return;
                outCos[idx] = Math.cos(phase);
                outSin[idx] = Math.sin(phase);
            }
        }
    }

    /**
     * Samples the middle of each symbol at s*sps + sps/2. The phase of the current sample times
     * the conjugate of the previous one is matched to the nearest DPHI step.
     */
    public static int[] demodBits(double[] re, double[] im, int nSamples, double fs) {
        int sps = (int) Math.round(fs / SYMBOL_RATE);
        if (sps < 1) sps = 1;
        int nSym = nSamples / sps;
        // The first symbol only serves as a reference, so nSym symbols give nSym-1 dibits. For
        // example, 40 samples at sps=4 give 18 bits.
        int[] out = new int[2 * Math.max(0, nSym - 1)];
        double ppRe = 0, ppIm = 0;
        int out2 = 0;
        boolean have = false;
        for (int s = 0; s < nSym; s++) {
            int idx = s * sps + sps / 2;
            if (idx >= nSamples) break;
            double cRe = re[idx], cIm = im[idx];
            if (have) {
                double dRe = cRe * ppRe + cIm * ppIm;
                double dIm = cIm * ppRe - cRe * ppIm;
                double dphi = Math.atan2(dIm, dRe);
                double bestErr = 1e9;
                int best = 0;
                for (int d = 0; d < 4; d++) {
                    double err = Math.abs(angleDiff(dphi, DPHI[d]));
                    if (err < bestErr) { bestErr = err; best = d; }
                }
                if (2 * out2 + 1 < out.length) {
                    out[2 * out2] = (best >> 1) & 1;
                    out[2 * out2 + 1] = best & 1;
                    out2++;
                }
            }
            ppRe = cRe; ppIm = cIm;
            have = true;
        }
        return java.util.Arrays.copyOf(out, 2 * out2);
    }

    /**
     * Wraps the difference into the range -pi to pi, so that for example 3pi/4 and -3pi/4 are
     * treated as pi/2 apart.
     */
    private static double angleDiff(double a, double b) {
        double d = a - b;
        while (d > Math.PI) d -= 2.0 * Math.PI;
        while (d < -Math.PI) d += 2.0 * Math.PI;
        return d;
    }

    // --- Training-sequence detection & burst decode loop -------------------------

    private static boolean trainingAt(int[] bits, int pos) {
        // Returns false when the sequence would run past the end, and stops at the third mismatch.
        if (pos < 0 || pos + Y_BITS.length > bits.length) return false;
        int mismatches = 0;
        for (int k = 0; k < Y_BITS.length; k++) {
            if (bits[pos + k] != Y_BITS[k]) {
                mismatches++;
                if (mismatches > Y_TOL) return false;
            }
        }
        return true;
    }

    public static Sync findAndDecode(int[] bits) {
        // Tries every start position in turn and returns the first block that passes the CRC, or
        // null if none does.
        for (int coded = 0; coded + T3 + Y_BITS.length <= bits.length; coded++) {
            if (trainingAt(bits, coded + T3)) {
                int[] burst = new int[T3];
                System.arraycopy(bits, coded, burst, 0, T3);
                Sync s = decodeBsch(burst);
                if (s != null) return s;
            }
        }
        return null;
    }

    static int[] convEncodeForTest(int[] info) { return convEncode(info, info.length); }
    static int[] viterbiForTest(int[] levels, int nInfo) { return viterbiDecode(levels, nInfo); }
    static int crc16ForTest(int[] bits, int n) { return crc16(bits, n); }

    /**
     * Residue that crc16 leaves over the 60 data bits followed by their inverted CRC when no bit
     * is in error.
     */
    static final int CRC_RESIDUE_OK = 0x1D0F;
}

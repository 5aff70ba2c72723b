/*
 * Turns an LTE MIB into 120 PBCH bits and back. The 24 payload bits are followed by a 16-bit CRC
 * XORed with a mask that depends on the antenna-port count. The resulting 40 bits are tail-biting
 * convolutionally coded at rate 1/3 and XORed with a Gold sequence seeded by the cell id.
 * decodePbch undoes these steps in reverse order and needs the same cellId that encodePbch used.
 * All methods are static and share no mutable state; pack and parse meet only through the
 * MSB-first put/get layout.
 */
package com.valbeno.dronehunter.dsp;

import java.util.Arrays;
import java.util.Locale;

/**
 * LTE Master Information Block — the minimal subset a sniffer needs to identify a
 * cell: downlink bandwidth, antenna ports, SFN, PHICH config.
 *
 * <p>Frame layout: {@link #pack(Mib)} packs the 24 payload bits, {@link #parse}
 * unpacks them. {@link #encodePbch} appends a CRC masked by the antenna-port count,
 * convolutionally encodes payload+CRC and scrambles with the c_init=cell-id Gold
 * sequence; {@link #decodePbch} descrambles, Viterbi-decodes the tail-biting code
 * and recovers the antenna-port count from the CRC mask.
 */
public final class LteMib {
    private static final int CONV_GEN_0 = 0133, CONV_GEN_1 = 0171, CONV_GEN_2 = 0165;
    /**
     * The index of a PRB count in this table is its 3-bit bandwidth code, so the order must match
     * between pack and parse.
     */
    private static final int[] BW = {6, 15, 25, 50, 75, 100};

    private LteMib() {}

    // bits: [0..2] dl_bandwidth index, [3] phich_duration, [4..5] phich_resource, [6..13] sfn
    public static final class Mib {
        public int dlBandwidthPrb; public int phichDuration; public int phichResource; public int sfn;
        public int antennaPorts;
        public double bandwidthMHz() {
            switch (dlBandwidthPrb) { case 6: return 1.4; case 15: return 3; case 25: return 5;
                // Any PRB count not in the table gives 0 MHz.
                case 50: return 10; case 75: return 15; case 100: return 20; default: return 0; }
        }
        public String summary() {
            return String.format(Locale.US, "%.1f MHz (%d PRB), %d ant, SFN %d, PHICH %s/%d",
                    bandwidthMHz(), dlBandwidthPrb, antennaPorts, sfn, phichDuration == 0 ? "normal" : "ext", phichResource);
        }
    }

    public static int[] pack(Mib m) {
        int[] b = new int[24];
        int bwIdx = 0;
        // A PRB count not in the table leaves bwIdx at 0, so it encodes as 6 PRB; bits 14..23 are
        // never written and stay zero.
        for (int i = 0; i < BW.length; i++) if (BW[i] == m.dlBandwidthPrb) bwIdx = i;
        put(b, 0, bwIdx, 3); put(b, 3, m.phichDuration & 1, 1); put(b, 4, m.phichResource & 3, 2);
        put(b, 6, (m.sfn) & 0xFF, 8);
        return b;
    }

    public static Mib parse(int[] b, int antennaPorts) {
        Mib m = new Mib();
        // A 3-bit code can be 6 or 7; the clamp maps both to index 5, which is 100 PRB.
        int bwIdx = get(b, 0, 3); m.dlBandwidthPrb = BW[Math.min(bwIdx, BW.length - 1)];
        m.phichDuration = get(b, 3, 1); m.phichResource = get(b, 4, 2);
        m.sfn = get(b, 6, 8); m.antennaPorts = antennaPorts;
        return m;
    }

    public static final class Result { public boolean valid; public Mib mib; }

    /** Encode → scramble: returns the 120 coded, scrambled PBCH bits. */
    public static int[] encodePbch(Mib m, int antennaPorts, int cellId) {
        int[] bits = pack(m);
        // The mask comes from the antennaPorts argument, not from m.antennaPorts, which the
        // encoder ignores.
        int crc = crc16(bits, 24) ^ antennaMask(antennaPorts);
        int[] tx = new int[40];
        System.arraycopy(bits, 0, tx, 0, 24);
        // The CRC is stored MSB-first in bits 24..39, matching how decodePbch rebuilds crcRx.
        for (int i = 0; i < 16; i++) tx[24 + i] = (crc >> (15 - i)) & 1;
        int[] coded = convEncodeTailBiting(tx);
        int[] c = goldSeq(cellId, coded.length);
        for (int i = 0; i < coded.length; i++) coded[i] ^= c[i];
        return coded;
    }

    /** Descramble → tail-biting Viterbi → CRC: hard-decision {0,1} input. */
    public static Result decodePbch(int[] burned, int cellId) {
        Result r = new Result();
        int[] coded = burned.clone();
        int[] c = goldSeq(cellId, coded.length);
        for (int i = 0; i < coded.length; i++) coded[i] ^= c[i];
        int[] dec = viterbiTailBiting(coded);
        int crcCal = crc16(dec, 24);
        int crcRx = 0; for (int i = 0; i < 16; i++) crcRx = (crcRx << 1) | dec[24 + i];
        // The three masks are distinct, so at most one port count can match. If none matches,
        // valid stays false and mib stays null.
        for (int ant : new int[]{1, 2, 4}) {
            if ((crcCal ^ antennaMask(ant)) == crcRx) {
                r.mib = parse(dec, ant); r.valid = true; return r;
            }
        }
        return r;
    }

    // ---- Convolutional code, rate 1/3, constraint length 7, tail-biting ----
    static int[] convEncodeTailBiting(int[] in) {
        int state = 0;
        // Preloading the register with the last six input bits makes the encoder end in the state
        // it started from, which is what tail-biting means. The input must hold at least six bits.
        for (int i = in.length - 6; i < in.length; i++) state = ((state << 1) | in[i]) & 63;
        int[] out = new int[in.length * 3];
        for (int n = 0; n < in.length; n++) {
            // The newest bit sits at bit 6 above six past bits; each generator (octal, 7 taps)
            // selects which of the seven bits are XORed into one output.
            int r = (in[n] << 6) | state;
            out[3 * n]     = par(r & CONV_GEN_0);
            out[3 * n + 1] = par(r & CONV_GEN_1);
            out[3 * n + 2] = par(r & CONV_GEN_2);
            state = ((state << 1) | in[n]) & 63;
        }
        return out;
    }

    static int[] viterbiTailBiting(int[] y) {
        int stages = y.length / 3, ns = 64;
        int start = 0; // fallback end state when all metrics tie
        // All metrics start at 0, so every start state is allowed. Start equals end is not
        // enforced; the decoder only keeps the best final path.
        double[] metric = new double[ns];
        int[][] prev = new int[stages][ns];
        for (int t = 0; t < stages; t++) {
            double[] next = new double[ns];
            java.util.Arrays.fill(next, 1e9);
            int[] pr = prev[t];
            for (int s = 0; s < ns; s++) {
                if (metric[s] >= 1e9) continue;
                for (int b = 0; b < 2; b++) {
                    int reg = (b << 6) | s;
                    int o0 = par(reg & CONV_GEN_0), o1 = par(reg & CONV_GEN_1), o2 = par(reg & CONV_GEN_2);
                    int ns2 = ((s << 1) | b) & 63;
                    // Hamming distance between expected and received triple, 0..3; 1e9 marks
                    // states not yet reached.
                    double d = (o0 ^ y[3 * t]) + (o1 ^ y[3 * t + 1]) + (o2 ^ y[3 * t + 2]);
                    if (metric[s] + d < next[ns2]) { next[ns2] = metric[s] + d; pr[ns2] = s; }
                }
            }
            metric = next;
        }
        int best = start;
        // On equal metrics the lowest state index wins, because the comparison is strict.
        for (int s = 1; s < ns; s++) if (metric[s] < metric[best]) best = s;
        int[] dec = new int[stages]; int s = best;
        // The state's low bit is the input bit that produced it, so traceback reads each decoded
        // bit straight from the state.
        for (int t = stages - 1; t >= 0; t--) { dec[t] = s & 1; s = prev[t][s]; }
        return dec;
    }

    private static int par(int v) { return Integer.bitCount(v) & 1; }

    // ---- CRC-16 (poly 0x1021), init 0 ----
    static int crc16(int[] bits, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            // Bits are fed MSB-first with no final XOR; encode and decode both pass n=24, so only
            // the payload is covered.
            int fb = (((crc >> 15) & 1) ^ bits[i]) & 1;
            crc = (crc << 1) & 0xFFFF;
            if (fb == 1) crc ^= 0x1021;
        }
        return crc & 0xFFFF;
    }

    // ---- LTE scrambling Gold sequence, cinit = cell id ----
    static int[] goldSeq(int cinit, int len) {
        int Nc = 1600, total = Nc + 31 + len;
        int[] x1 = new int[total], x2 = new int[total];
        x1[0] = 1;
        // Only the low 31 bits of cinit seed x2, while x1 starts as a single 1 followed by zeros.
        for (int i = 0; i < 31; i++) x2[i] = (cinit >> i) & 1;
        for (int n = 0; n + 31 < total; n++) {
            x1[n + 31] = x1[n + 3] ^ x1[n];
            x2[n + 31] = x2[n + 3] ^ x2[n + 2] ^ x2[n + 1] ^ x2[n];
        }
        int[] c = new int[len];
        // The first 1600 outputs are skipped; total is sized as 1600 + 31 + len so that n + Nc
        // always stays in range.
        for (int n = 0; n < len; n++) c[n] = (x1[n + Nc] ^ x2[n + Nc]) & 1;
        return c;
    }

    // ---- bit helpers (MSB-first) ----
    private static void put(int[] b, int pos, int val, int n) {
        // Writes the low n bits of val MSB-first; for example, val 5 with n 3 gives 1,0,1. get
        // reverses this.
        for (int i = 0; i < n; i++) b[pos + i] = (val >> (n - 1 - i)) & 1;
    }
    private static int get(int[] b, int pos, int n) {
        int v = 0; for (int i = 0; i < n; i++) v = (v << 1) | b[pos + i]; return v;
    }
    private static int antennaMask(int ports) {
        // Any count other than 1 or 2 gets 0x5555, so 4 and, say, 3 encode alike.
        return ports == 1 ? 0x0000 : ports == 2 ? 0xFFFF : 0x5555;
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-alone P25 Phase 1 physical-layer element decoders:
 *  - NID: 64 bits following the 48-bit frame sync, a (63,16) BCH
 *    codeword plus an overall parity bit, corrected up to 11 bit
 *    errors; yields NAC (12 bits) and DUID (4 bits).
 *  - LDU1 Link Control Word: 24 Hamming (10,6) codewords wrap a
 *    Reed-Solomon (24,12) code over GF(64) that corrects up to 6
 *    symbol errors. The 9 decoded bytes carry the
 *    LCO/MFID/service-options/talkgroup/source fields.
 **/
public final class P25Phy {

    private P25Phy() {
    }

    // The 48-bit P25 frame sync word
    public static final long FRAME_SYNC = 0x5575F5FF77FFL;
    public static final int NID_BITS = 64;   // 63-bit BCH codeword + parity

    public static final int DUID_HDU = 0;
    public static final int DUID_TDU = 3;
    public static final int DUID_LDU1 = 5;
    public static final int DUID_TSBK = 7;
    public static final int DUID_LDU2 = 10;
    public static final int DUID_PDU = 12;
    public static final int DUID_TDULC = 15;

    public static String duidName(int duid) {
        switch (duid) {
            case DUID_HDU:
                return "HDU";
            case DUID_TDU:
                return "TDU";
            case DUID_LDU1:
                return "LDU1";
            case DUID_TSBK:
                return "TSBK";
            case DUID_LDU2:
                return "LDU2";
            case DUID_PDU:
                return "PDU";
            case DUID_TDULC:
                return "TDULC";
            default:
                return "DUID" + duid;
        }
    }

    // ---- GF(64), primitive polynomial x^6 + x + 1 ----

    private static final int GF = 64;
    private static final int GF_MASK = GF - 1;
    /**
     * EXP repeats with period 63: entries 63..127 copy earlier ones, so EXP[i] = alpha^(i mod 63)
     * for any index below 128.
     */
    private static final int[] EXP = new int[2 * GF];
    /**
     * LOG[0] is never written because zero has no logarithm. gmul guards zero, and ginv needs a
     * nonzero argument.
     */
    private static final int[] LOG = new int[GF];

    static {
        int x = 1;
        for (int i = 0; i < GF_MASK; ++i) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            // Once bit 6 is set, XOR with x^6 + x + 1 clears it and reduces modulo the field
            // polynomial. The 63 steps visit every nonzero element once.
            if ((x & GF) != 0) x ^= (1 << 6) | 0x3;
        }
        for (int i = GF_MASK; i < 2 * GF; ++i) EXP[i] = EXP[i - GF_MASK];
    }

    private static int gmul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        // The % 63 wraps a log sum of up to 124 back into 0..62.
        return EXP[(LOG[a] + LOG[b]) % GF_MASK];
    }

    /**
     * Precondition: a != 0. alpha^-k is alpha^(63-k), and the % 63 maps a = 1 (log 0) to index 0.
     */
    private static int ginv(int a) {
        return EXP[(GF_MASK - LOG[a]) % GF_MASK];
    }

    // ---- (63,16) BCH, designed distance 23, corrects 11 ----
    // Generator = product of minimal polynomials of roots
    // alpha^1..alpha^22 of x^6+x+1 (degree 47).

    private static final long BCH_GEN;
    // 64-bit words: the 63-bit codeword shifted left by one with an
    // overall parity bit in bit 0, indexed by the 16 information bits.
    private static final long[] BCH_CW = new long[1 << 16];

    static {
        boolean[] seen = new boolean[GF_MASK];
        long poly = 1;   // start with "1"; shift-xor into product
        // seen[] makes each conjugacy class, and so each minimal polynomial, enter the product
        // once. A repeated factor would raise the generator degree past 47.
        for (int r = 1; r <= 22; ++r) {
            if (seen[r]) continue;
            // Conjugate roots of the minimal polynomial
            List<Integer> conj = new ArrayList<>();
            int root = r;
            do {
                if (!seen[root]) {
                    seen[root] = true;
                    conj.add(root);
                }
                // Conjugates are r, 2r, 4r, ... mod 63; for example, r = 3 gives {3, 6, 12, 24,
                // 48, 33}.
                root = (root * 2) % GF_MASK;
            } while (root != r);
            // minpoly = product (x - alpha^c), computed over GF(64)
            int[] mp = new int[]{ 1 };   // coefficient array, low first
            for (int c : conj) {
                int a = EXP[c];
                int[] nm = new int[mp.length + 1];
                for (int i = 0; i < mp.length; ++i) {
                    // (x - a) * mp  =  x*mp + a*mp
                    nm[i + 1] ^= mp[i];
                    nm[i] ^= gmul(mp[i], a);
                }
                mp = nm;
            }
            // pack binary minpoly (coeffs are 0 or 1) and multiply into poly
            long mpb = 0;
            // Each minimal polynomial has GF(2) coefficients, so every mp[i] is 0 or 1 and packs
            // into one bit.
            for (int i = 0; i < mp.length; ++i) {
                if (mp[i] != 0) mpb |= 1L << i;
            }
            poly = gfPolyMul(poly, mpb);
        }
        BCH_GEN = poly;   // degree 47
        // Build the 2^16 systematic (63,16) codewords (degree-<=15 data
        // -> high bits) plus an overall parity bit in bit 0.
        int degbits = highBit(BCH_GEN);  // 47
        for (int data = 0; data < (1 << 16); ++data) {
            long d = ((long) data) << degbits; // shift into high coeffs
            long rem = gfPolyMod(d, BCH_GEN, degbits);
            long cw = d | rem;
            // Overall parity over the first 63 bits
            cw = (cw << 1) | (Long.bitCount(cw) & 1);
            BCH_CW[data] = cw;
        }
    }

    // Carry-less polynomial ops over GF(2), bit-vector longs.
    private static long gfPolyMul(long a, long b) {
        long r = 0;
        // Bits shifted past bit 63 are lost, so the product degree must stay at most 63; here it
        // is 47.
        for (int i = 0; i <= highBit(b); ++i) {
            if (((b >> i) & 1) != 0) r ^= a << i;
        }
        return r;
    }

    private static long gfPolyMod(long a, long g, int gdeg) {
        // Bits are cleared from the top down, so after the loop nothing at or above bit gdeg
        // remains.
        for (int i = highBit(a); i >= gdeg; --i) {
            if (((a >> i) & 1) != 0) a ^= g << (i - gdeg);
        }
        return a & ((1L << gdeg) - 1);
    }

    private static int highBit(long v) {
        // highBit(0) returns 0, the same as highBit(1). With a = 0 the mod loop runs nothing for
        // any gdeg above 0.
        return v == 0 ? 0 : 63 - Long.numberOfLeadingZeros(v);
    }

    public static long nidEncode(int nac, int duid) {
        // NAC goes in bits 15..4 and DUID in bits 3..0. Out-of-range inputs are masked, not
        // rejected; for example, NAC 0x293 with DUID 5 gives index 0x2935.
        int data = ((nac & 0xFFF) << 4) | (duid & 0xF);
        return BCH_CW[data];
    }

    public static final class Nid {
        public int nac;
        public int duid;
    }

    /**
     * Decode the (63,16) NID codeword by maximum-likelihood search
     * over the 2^16 codewords (correcting any pattern of at most 11
     * bit errors). Returns null past that, which covers anything
     * beyond the designed distance.
     */
    public static Nid nidDecode(long bits) {
        int best = -1;
        int bestd = 99;
        // Exhaustive search: 65536 popcounts per call, cut short only on an exact match. On ties
        // the lowest data value wins, since only a strictly smaller distance replaces the best.
        for (int d = 0; d < (1 << 16); ++d) {
            int dist = Long.bitCount(bits ^ BCH_CW[d]);
            if (dist < bestd) {
                bestd = dist;
                best = d;
                if (dist == 0) break;
            }
        }
        // Returns null once the nearest entry differs in more than 11 bits.
        if (best < 0 || bestd > 11) return null;
        Nid n = new Nid();
        // This unpacking mirrors the index layout of nidEncode.
        n.nac = (best >> 4) & 0xFFF;
        n.duid = best & 0xF;
        return n;
    }

    // ---- (10,6) Hamming, corrects 1 error (4 parity bits) ----

    private static int ham1063parity(int d) {
        // d: 6 data bits; returns the 4 parity bits
        int d5 = (d >> 5) & 1, d4 = (d >> 4) & 1, d3 = (d >> 3) & 1,
                d2 = (d >> 2) & 1, d1 = (d >> 1) & 1, d0 = d & 1;
        // Data occupies codeword bits 9..4 and these four parity bits occupy bits 3..0.
        int p3 = d5 ^ d4 ^ d3;
        int p2 = d4 ^ d3 ^ d2 ^ d1;
        int p1 = d5 ^ d4 ^ d1 ^ d0;
        int p0 = d5 ^ d3 ^ d2 ^ d0;
        return (p3 << 3) | (p2 << 2) | (p1 << 1) | p0;
    }

    private static int ham1063encode(int d6) {
        return ((d6 & 0x3F) << 4) | ham1063parity(d6 & 0x3F);
    }

    /** Nearest-codeword decode; returns the 6 data bits (errors <= 1 fixed). */
    private static int ham1063decode(int c10) {
        int best = 0;
        int bestd = 99;
        // The search always returns some 6-bit value, so an uncorrectable word is not flagged here
        // and is left to the Reed-Solomon stage.
        for (int d = 0; d < 64; ++d) {
            // Only the low 10 bits of c10 take part in the comparison.
            int dist = Integer.bitCount(ham1063encode(d) ^ (c10 & 0x3FF));
            if (dist < bestd) {
                bestd = dist;
                best = d;
                if (dist == 0) break;
            }
        }
        return best;
    }

    // ---- RS(24,12) over GF(64), generator roots alpha^1..alpha^12 ----

    private static final int[] RS_GEN;

    static {
        // g(x) = prod (x + alpha^i), i=1..12
        int[] g = new int[]{ 1 };
        // Twelve roots give 12 parity symbols, leaving 24 - 12 = 12 data symbols. The product is
        // monic of degree 12.
        for (int i = 1; i <= 12; ++i) {
            int a = EXP[i];
            int[] ng = new int[g.length + 1];
            for (int k = 0; k < g.length; ++k) {
                // (x + a) * g  =  x*g + a*g
                ng[k + 1] ^= g[k];
                ng[k] ^= gmul(g[k], a);
            }
            g = ng;
        }
        // Store descending order (leading coeff first), length 13
        RS_GEN = new int[g.length];
        // After the reversal RS_GEN[0] is 1, which the encoder's division relies on.
        for (int i = 0; i < g.length; ++i) RS_GEN[i] = g[g.length - 1 - i];
    }

    // Codeword array index 0..23 <-> polynomial coefficient x^(23-i)

    private static int[] rsEncode(int[] data12) {
        int[] cw = new int[24];
        System.arraycopy(data12, 0, cw, 0, 12);
        // Systematic: remainder of data * x^12 divided by g(x)
        int[] rem = new int[24];
        System.arraycopy(data12, 0, rem, 0, 12);
        // Long division from the top coefficient. Because RS_GEN[0] is 1, each pass zeroes rem[i],
        // leaving the remainder in rem[12..23].
        for (int i = 0; i < 12; ++i) {
            int coef = rem[i];
            if (coef == 0) continue;
            for (int j = 0; j < RS_GEN.length; ++j) {
                rem[i + j] ^= gmul(RS_GEN[j], coef);
            }
        }
        // cw parity = rem[12..23]
        System.arraycopy(rem, 12, cw, 12, 12);
        return cw;
    }

    /**
     * RS(24,12) decode: syndromes -> Berlekamp-Massey -> Chien search ->
     * Forney. Corrects up to 6 symbol errors. cw = 24 symbols
     * (index 0..11 data, 12..23 parity).
     */
    private static int[] rsDecode(int[] cw) {
        // Syndromes S1..S12 at alpha^1..alpha^12 (treat cw as poly, MSB first)
        int[] S = new int[12];
        boolean allzero = true;
        for (int i = 0; i < 12; ++i) {
            int a = EXP[i + 1];
            int s = 0;
            // Horner evaluation treats cw[0] as the x^23 coefficient, matching the index mapping
            // above.
            for (int j = 0; j < 24; ++j) s = gmul(s, a) ^ cw[j];
            S[i] = s;
            if (s != 0) allzero = false;
        }
        int[] data = new int[12];
        // All-zero syndromes mean no detectable error, so the data symbols are returned unchanged.
        if (allzero) {
            System.arraycopy(cw, 0, data, 0, 12);
            return data;
        }
        // Berlekamp-Massey
        int[] C = new int[]{ 1 }, B = new int[]{ 1 };
        int L = 0, m = 1, b = 1;
        // C is the error locator and L its degree. B is the locator before the last length change,
        // b its discrepancy, and m the shift since then.
        for (int n = 0; n < 12; ++n) {
            int d = S[n];
            for (int i = 1; i <= L; ++i) if (i < C.length) d ^= gmul(C[i], S[n - i]);
            if (d == 0) {
                m++;
            } else {
                int[] T = C.clone();
                int coef = gmul(d, ginv(b));
                // C = C - coef * x^m * B
                int[] shifted = shiftMul(B, coef, m);
                C = polyAdd(C, shifted);
                // The locator length grows only when 2L <= n.
                if (2 * L <= n) {
                    L = n + 1 - L;
                    B = T;
                    b = d;
                    m = 1;
                } else {
                    m++;
                }
            }
        }
        // Chien search: a zero of C(x) at alpha^pos marks the coefficient
        // of exponent (63 - pos) % 63, i.e. cw[23 - exponent] is erroneous.
        java.util.List<Integer> err = new java.util.ArrayList<>();
        // Only exponents 0..23 map to codeword positions. Roots at exponents 24..62 are dropped,
        // which then fails the count check below.
        for (int pos = 0; pos < 63; ++pos) {
            // value = C(alpha^pos)
            int x = EXP[pos];
            int val = 0;
            for (int i = 0; i < C.length; ++i) {
                val ^= gmul(C[i], EXP[(LOG[x == 0 ? 1 : x]) * i % 63]);
            }
            if (val == 0) {
                int idx = (63 - pos) % 63;
                if (idx < 24) err.add(23 - idx);
            }
        }
        // Decoding fails with null unless the in-range roots number exactly L and L is at most 6,
        // the code's capacity.
        if (err.size() != L || L > 6) return null;
        // Forney: error value e = -Omega(x)/Lambda'(x) at the roots.
        // Omega = S * C mod x^12
        int[] Omega = polyMulMod(S, C, 12);
        int[] recv = cw.clone();
        // With first root alpha^1 the extra Forney factor is 1, and negation is a no-op in
        // characteristic 2. So e = Omega(X^-1) / Lambda'(X^-1).
        for (int posArr : err) {
            // Reconstruct "pos" (power exponent) from the polynomial position
            int pw = 23 - posArr;   // poly exponent of errored coefficient
            // For example, pw = 5 gives alpha^58, the inverse of alpha^5, and pw = 0 gives
            // alpha^0.
            int x = EXP[(63 - pw) % 63];     // alpha^-pw
            int omegaV = 0;
            for (int i = 0; i < Omega.length; ++i)
                omegaV ^= gmul(Omega[i], EXP[(LOG[x]) * i % 63]);
            // Lambda' : derivative — keep only odd-k terms (char 2)
            int lamP = 0;
            for (int i = 1; i < C.length; i += 2)
                lamP ^= gmul(C[i], EXP[(LOG[x]) * (i - 1) % 63]);
            // A zero derivative at a root makes the error value undefined, so decoding fails.
            if (lamP == 0) return null;
            int e = gmul(omegaV, ginv(lamP));
            recv[posArr] ^= e;
        }
        // Verify syndromes now zero
        for (int i = 0; i < 12; ++i) {
            // If any syndrome is still nonzero after correction, null is returned instead of
            // altered data.
            int a = EXP[i + 1], s = 0;
            for (int j = 0; j < 24; ++j) s = gmul(s, a) ^ recv[j];
            if (s != 0) return null;
        }
        System.arraycopy(recv, 0, data, 0, 12);
        return data;
    }

    private static int[] shiftMul(int[] poly, int coef, int shift) {
        // Multiplies by coef * x^shift; the low shift coefficients stay zero.
        int[] r = new int[poly.length + shift];
        for (int i = 0; i < poly.length; ++i)
            r[i + shift] = gmul(poly[i], coef);
        return r;
    }

    private static int[] polyAdd(int[] a, int[] b) {
        int[] r = new int[Math.max(a.length, b.length)];
        for (int i = 0; i < a.length; ++i) r[i] ^= a[i];
        for (int i = 0; i < b.length; ++i) r[i] ^= b[i];
        return r;
    }

    /**
     * Multiply Omega = S*C, truncated to < n terms (keep low order)
     */
    private static int[] polyMulMod(int[] S, int[] C, int n) {
        int[] r = new int[S.length + C.length];
        for (int i = 0; i < S.length; ++i)
            for (int j = 0; j < C.length; ++j)
                r[i + j] ^= gmul(S[i], C[j]);
        // copyOf truncates to n terms, or pads with zeros if the product is shorter.
        return Arrays.copyOf(r, n);
    }

    public static final class Lcw {
        public int lco;         // Link Control Opcode
        public int mfid;        // Manufacturer ID
        public int serviceOptions;
        public int talkGroup;   // talkgroup or destination unit
        public int sourceId;
        public boolean group;   // true when LCO is 0

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "P25 LCO%d %s src=%d %s=%d (MFID %d)",
                    lco, group ? "group" : "unit", sourceId,
                    group ? "TG" : "dst", talkGroup, mfid);
        }
    }

    /**
     * The 9 LCW bytes are packed 6 bits per symbol into 12 hex words,
     * RS(24,12)-encoded, and each of the 24 symbols is expanded to a
     * 10-bit (10,6) Hamming codeword.
     */
    public static int[] encodeLdu1Lc(Lcw lcw) {
        int[] hex = lcwHexWords(lcw);
        int[] rs = rsEncode(hex);
        int[] out = new int[24];
        for (int i = 0; i < 24; ++i) out[i] = ham1063encode(rs[i]);
        return out;
    }

    public static Lcw decodeLdu1Lc(int[] h10) {
        // Fewer than 24 words yields null; entries past index 23 are ignored.
        if (h10 == null || h10.length < 24) return null;
        int[] hex = new int[24];
        for (int i = 0; i < 24; ++i) hex[i] = ham1063decode(h10[i]);
        int[] rs = rsDecode(hex);
        if (rs == null) return null;
        // Unpack 12 hex words back into 9 bytes
        int[] bytes = new int[9];
        // 12 symbols x 6 bits = 72 bits = 9 bytes, unpacked MSB first, mirroring lcwHexWords.
        for (int i = 0; i < 12; ++i) {
            for (int b = 0; b < 6; ++b) {
                int bit = (rs[i] >> (5 - b)) & 1;
                int pos = (i * 6 + b);
                bytes[pos >> 3] |= bit << (7 - (pos & 7));
            }
        }
        Lcw r = new Lcw();
        // Only the low 6 bits of byte 0 become lco. Byte 3 is not read; the encoder always writes
        // it as 0.
        r.lco = bytes[0] & 0x3F;
        r.mfid = bytes[1] & 0xFF;
        r.serviceOptions = bytes[2] & 0xFF;
        // talkGroup is 16 bits from bytes 4-5 and sourceId is 24 bits from bytes 6-8, both
        // big-endian.
        r.talkGroup = ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF);
        r.sourceId = ((bytes[6] & 0xFF) << 16) | ((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF);
        r.group = r.lco == 0;   // LCO 0 = group call
        return r;
    }

    private static int[] lcwHexWords(Lcw l) {
        int[] by = new int[9];
        by[0] = l.lco & 0xFF;
        by[1] = l.mfid & 0xFF;
        by[2] = l.serviceOptions & 0xFF;
        by[3] = 0;
        by[4] = (l.talkGroup >> 8) & 0xFF;
        by[5] = l.talkGroup & 0xFF;
        by[6] = (l.sourceId >> 16) & 0xFF;
        by[7] = (l.sourceId >> 8) & 0xFF;
        by[8] = l.sourceId & 0xFF;
        int[] w = new int[12];
        for (int i = 0; i < 12; ++i) {
            int v = 0;
            for (int b = 0; b < 6; ++b) {
                int pos = i * 6 + b;
                v = (v << 1) | ((by[pos >> 3] >> (7 - (pos & 7))) & 1);
            }
            w[i] = v;
        }
        return w;
    }

    // ---- package-private test accessors ----
    static int[] rsEncodeForTest(int[] d) {
        return rsEncode(d);
    }

    static int[] rsDecodeForTest(int[] c) {
        return rsDecode(c);
    }

    /**
     * True if the 48 bits at offset match FRAME_SYNC with at most
     * maxErrors differing bits.
     */
    private static boolean syncMatch(int[] bitstream, int offset, int maxErrors) {
        if (offset + 48 > bitstream.length) return false;
        int se = 0;
        for (int j = 0; j < 48; ++j) {
            // FRAME_SYNC is compared most significant bit first. bitstream holds one bit per int.
            int want = (int) ((FRAME_SYNC >> (47 - j)) & 1);
            // The mismatch counter advances only on a differing bit, and the scan stops as soon as
            // it exceeds maxErrors.
            if (bitstream[offset + j] != want && ++se > maxErrors) return false;
        }
        return true;
    }

    /**
     * Slide a NID decode across a 1-bit stream, returning the first
     * plausible Nid or null.
     */
    public static Nid findNid(int[] bitstream) {
        // Offsets advance one bit at a time. Every sync match costs a full 65536-entry NID search,
        // and the first decodable NID wins.
        for (int i = 0; i + 48 + NID_BITS <= bitstream.length; ++i) {
            // Allow a few sync bit errors then the BCH does the rest
            if (!syncMatch(bitstream, i, 4)) continue;
            long nid = 0;
            // Entries must be 0 or 1, because each one is ORed in unmasked.
            for (int j = 0; j < NID_BITS; ++j)
                nid = (nid << 1) | bitstream[i + 48 + j];
            Nid n = nidDecode(nid);
            if (n != null) return n;
        }
        return null;
    }
}

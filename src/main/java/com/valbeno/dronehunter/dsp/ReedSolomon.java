/*
 * Encodes and checks Reed–Solomon codewords over GF(256). The constructor builds antilog and log
 * tables from the field polynomial and multiplies out the generator, storing it in log form for
 * the encoder. codeword runs LFSR division to append parity. syndromesZero evaluates a received
 * word at each generator root to tell whether it is a codeword. After construction an instance
 * holds only tables that are never written again.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Systematic Reed–Solomon code over GF(2^8), RS(255, 255 - nroots) and its shortened forms.
 * <p>
 * The field polynomial, the first consecutive root (fcr) and the primitive element's power
 * (prim) are parameters, so the same class serves codes with different conventions: the
 * generator's roots are α^(prim·(fcr+i)), i = 0..nroots-1. A codeword is the data symbols
 * followed by the parity symbols, highest-degree coefficient first; data shorter than
 * 255 - nroots is a shortened code (leading zeros implied).</p>
 */
public final class ReedSolomon {

    /**
     * Count of nonzero field elements, and the modulus for exponents since α^255 = 1.
     */
    private static final int NN = 255;

    /**
     * alphaTo[i] is α^i; indexOf is its inverse, the log of a nonzero element.
     */
    private final int[] alphaTo = new int[NN + 1];
    private final int[] indexOf = new int[NN + 1];
    /** Generator polynomial coefficients in index (log) form, genpoly[nroots] = 1 (leading). */
    private final int[] genpoly;
    private final int fcr, prim, nroots;

    /**
     * @param gfPoly field generator polynomial including the x^8 term, e.g. 0x11d
     * @param fcr    first consecutive root, as a power of the primitive element
     * @param prim   primitive element power used for the roots (1 for most codes)
     * @param nroots number of parity symbols
     */
    public ReedSolomon(int gfPoly, int fcr, int prim, int nroots) {
        this.fcr = fcr; this.prim = prim; this.nroots = nroots;
        int sr = 1;
        // Each step multiplies by α with a left shift and reduces by gfPoly when bit 8 sets; with
        // a primitive polynomial this visits each of the 255 nonzero elements once.
        for (int i = 0; i < NN; i++) {
            alphaTo[i] = sr;
            indexOf[sr] = i;
            sr <<= 1;
            if ((sr & 0x100) != 0) sr ^= gfPoly;
        }
        // log(0) has no value: NN marks it, and alphaTo[NN] = 0 keeps the lookups total.
        indexOf[0] = NN;
        alphaTo[NN] = 0;

        int[] g = new int[nroots + 1];      // polynomial form, g[0] = constant term
        g[0] = 1;
        // Roots start at α^(fcr·prim) and step by α^prim; root is left unreduced because mod
        // reduces every sum it is added to.
        for (int i = 0, root = fcr * prim; i < nroots; i++, root += prim) {
            // The new leading coefficient is 1, so g stays monic.
            g[i + 1] = 1;
            // Multiply g(x) by (x + α^root).
            for (int j = i; j > 0; j--)
                g[j] = g[j] == 0 ? g[j - 1] : g[j - 1] ^ alphaTo[mod(indexOf[g[j]] + root)];
            // The constant term is only multiplied by α^root, as it has no lower term to add.
            g[0] = alphaTo[mod(indexOf[g[0]] + root)];
        }
        genpoly = new int[nroots + 1];
        for (int i = 0; i <= nroots; i++) genpoly[i] = indexOf[g[i]];
    }

    /**
     * Reduces a non-negative exponent to 0..254 by repeated subtraction.
     */
    private static int mod(int x) {
        while (x >= NN) x -= NN;
        return x;
    }

    /** The data symbols (0..255, at most 255 - nroots) followed by their nroots parity symbols. */
    public int[] codeword(int[] data) {
        // With nroots 32 at most 223 data symbols fit; fewer make a shortened code.
        if (data.length > NN - nroots) throw new IllegalArgumentException("too many data symbols");
        int[] parity = new int[nroots];
        // LFSR division of data(x)·x^nroots by g(x); parity[0] holds the highest-degree remainder term.
        for (int d : data) {
            // Log of the symbol entering the register; it is NN when that symbol cancels to zero,
            // and the register then just shifts.
            int feedback = indexOf[(d & 0xFF) ^ parity[0]];
            for (int j = 1; j < nroots; j++)
                parity[j - 1] = parity[j] ^ (feedback != NN ? alphaTo[mod(feedback + genpoly[nroots - j])] : 0);
            // The last cell takes only the feedback times the generator's constant term.
            parity[nroots - 1] = feedback != NN ? alphaTo[mod(feedback + genpoly[0])] : 0;
        }
        int[] cw = new int[data.length + nroots];
        // Data symbols are masked to 8 bits in the output as well as in the division.
        for (int i = 0; i < data.length; i++) cw[i] = data[i] & 0xFF;
        System.arraycopy(parity, 0, cw, data.length, nroots);
        return cw;
    }

    /** True when every syndrome of {@code cw} (data then parity, as {@link #codeword} lays it out) is zero. */
    public boolean syndromesZero(int[] cw) {
        for (int i = 0; i < nroots; i++) {
            // Exponent of the i-th generator root, reduced mod 255.
            int root = (fcr + i) * prim % NN;
            // Horner evaluation of cw(x) at α^root.
            int s = 0;
            // A zero accumulator stays zero, as log 0 has no entry to add to; each step multiplies
            // by α^root and adds the next symbol.
            for (int c : cw) s = (s == 0 ? 0 : alphaTo[mod(indexOf[s] + root)]) ^ (c & 0xFF);
            // Returns on the first nonzero syndrome without evaluating the rest.
            if (s != 0) return false;
        }
        return true;
    }
}

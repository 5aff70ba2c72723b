/*
 * Implements binary cyclic-code arithmetic on bit strings packed into longs, where bit n-1 is the
 * first bit of an n-bit word. remainder does long division by the generator polynomial and
 * everything else builds on it. encode appends the remainder as parity, and divides checks that a
 * word is a codeword. repair looks up a nonzero remainder in a cached syndrome-to-error table,
 * built from every single bit flip and, when t is 2 or more, every double flip.
 */
package com.valbeno.dronehunter.dsp.iridium;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic binary BCH encode/decode. Longs carry MSB-first bitstrings.
 */
public final class Bch {

    private Bch() {}

    /** Polynomial (MSB-first incl. leading bit) remainder of value mod poly over n bits. */
    public static long remainder(long poly, long value, int n) {
        // polyBits is the generator's degree plus one, and p is the left shift that aligns the
        // generator with bit n-1. Example: poly 0b1011, n=7, value 0b1000000 gives 0011000 after
        // XOR at p=3, 0001110 at p=1, and remainder 101 at p=0.
        int polyBits = 64 - Long.numberOfLeadingZeros(poly);
        int p = n - polyBits;
        long v = value;
        long top = 1L << (n - 1);
        while (p >= 0) {
            if ((v & top) != 0) v ^= poly << p;
            top >>= 1;
            p--;
        }
        return v;
    }

    public static boolean divides(long poly, long value, int n) {
        return remainder(poly, value, n) == 0;
    }

    // syndrome -> error mask, cached per poly/n/t
    private static final Map<String, Map<Long, Long>> TABLES = new HashMap<>();

    private static Map<Long, Long> tableFor(long poly, int n, int t) {
        String key = poly + "/" + n + "/" + t;
        Map<Long, Long> cached = TABLES.get(key);
        if (cached != null) return cached;
        Map<Long, Long> table = new HashMap<>();
        // putIfAbsent keeps the first error pattern seen for each syndrome, so single-bit
        // patterns, which are added first, win over any double-bit pattern with the same
        // remainder.
        for (int i = 0; i < n; i++) {
            long e = 1L << i;
            long r = remainder(poly, e, n);
            if (r != 0) table.putIfAbsent(r, e);
        }
        // Double-bit patterns are enumerated only when t is 2 or more, giving n(n-1)/2 candidates,
        // which is 465 for n=31; a larger t adds no further entries.
        if (t >= 2) {
            for (int i = 0; i < n; i++)
                for (int k = i + 1; k < n; k++) {
                    long e = (1L << i) | (1L << k);
                    long r = remainder(poly, e, n);
                    if (r != 0) table.putIfAbsent(r, e);
                }
        }
        TABLES.put(key, table);
        return table;
    }

    public static final class Result {
        public final boolean ok;
        public final int errorsFixed;
        public final long dataBits;
        public final long parityBits;

        Result(boolean ok, int errorsFixed, long dataBits, long parityBits) {
            this.ok = ok;
            this.errorsFixed = errorsFixed;
            this.dataBits = dataBits;
            this.parityBits = parityBits;
        }
    }

    public static Result repair(long poly, long word, int n, int t) {
        // The parity width is the generator's degree: the low pBits of a word are parity, and the
        // bits above them are data.
        int pBits = 64 - Long.numberOfLeadingZeros(poly) - 1;
        long syn = remainder(poly, word, n);
        if (syn == 0)
            return new Result(true, 0, word >>> pBits, word & ((1L << pBits) - 1));
        Long err = tableFor(poly, n, t).get(syn);
        // A syndrome that is not in the table is outside what the table covers, so ok is false and
        // errorsFixed is -1.
        if (err == null) return new Result(false, -1, 0, 0);
        word ^= err;
        return new Result(true, Long.bitCount(err),
                word >>> pBits, word & ((1L << pBits) - 1));
    }

    public static long encode(long poly, long data, int n) {
        int pBits = 64 - Long.numberOfLeadingZeros(poly) - 1;
        // Systematic encoding: shifting data up by the degree leaves the low bits zero, and OR-ing
        // in the remainder gives a word that poly divides exactly.
        long d = data << pBits;
        return (d | remainder(poly, d, n));
    }

    /** MSB-first bits[offset:offset+len] -> long. */
    public static long bitsToLong(int[] bits, int offset, int len) {
        long v = 0;
        // Only the low bit of each int is used; len should be at most 64, since earlier bits shift
        // off the top.
        for (int i = 0; i < len; i++) v = (v << 1) | (bits[offset + i] & 1);
        return v;
    }

    /** long -> MSB-first bit array of the given width. */
    public static int[] longToBits(long v, int width) {
        int[] out = new int[width];
        for (int i = 0; i < width; i++) out[i] = (int) ((v >>> (width - 1 - i)) & 1);
        return out;
    }
}

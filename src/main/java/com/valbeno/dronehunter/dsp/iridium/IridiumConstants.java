/*
 * Holds the fixed parameters shared across the demodulator: band and channel frequencies, symbol
 * timing, frame-length windows, BCH code sizes, unique-word patterns, scan dwell centres and an
 * interleave map. Most are plain literals. The two delta unique-word arrays are derived during
 * class initialisation by passing the access bitstrings through IridiumDemod.bitsToSymbols, so
 * loading this class also loads IridiumDemod.
 */
package com.valbeno.dronehunter.dsp.iridium;

/**
 * Shared constants for the Iridium demod.
 */
public final class IridiumConstants {

    private IridiumConstants() {}

    public static final double BAND_LOW_HZ = 1_616_000_000.0;
    public static final double BAND_HIGH_HZ = 1_626_500_000.0;
    public static final double FREQ_BASE_HZ = 1_615_604_164.0;
    public static final double CHANNEL_SPACING_HZ = 41_667.0;
    public static final double SYMBOL_RATE_HZ = 25_000.0;
    public static final int BITS_PER_SYMBOL = 2;
    /**
     * Derived value: 2 bits per symbol at 25000 symbols/s gives 50000 bits/s.
     */
    public static final double BURST_BPS = BITS_PER_SYMBOL * SYMBOL_RATE_HZ;
    public static final double OCCUPIED_BW_HZ = 31_500.0;

    public static final double SIMPLEX_LOW_HZ = 1_626_000_000.0;
    /**
     * The simplex sub-band runs from SIMPLEX_LOW_HZ up to the top of the band.
     */
    public static final double SIMPLEX_HIGH_HZ = BAND_HIGH_HZ;

    public static final int SIMPLEX_MIN_SYMBOLS = 80;   // ~160 bits
    public static final int SIMPLEX_MAX_SYMBOLS = 444;  // ~888 bits
    public static final int PREAMBLE_SHORT_SYMBOLS = 16;
    public static final int PREAMBLE_LONG_SYMBOLS = 64;

    // RA block coding
    public static final int RA_IBC_BCH_N = 31;
    /**
     * Bch treats the generator's degree as the parity width; for 1207 that degree is 10, which
     * equals n − k = 31 − 21.
     */
    public static final int RA_IBC_BCH_K = 21;
    /**
     * With t=2, Bch.repair builds its table from every single and double bit flip of a 31-bit
     * word.
     */
    public static final int RA_IBC_BCH_T = 2;
    public static final int RA_IBC_BCH_POLY = 1207;
    public static final int RA_IBC_BLOCK_COUNT = 3;

    // duplex RA delimit window (non-preamble frames)
    public static final int DUPLEX_MIN_SYMBOLS = 131;
    public static final int DUPLEX_MAX_SYMBOLS = 191;

    // LCW protection
    public static final int LCW_BEST_EFFORT_T = 1;
    public static final int LCW_FT_SYNC = 7;
    public static final int HDR_N = 6;
    /**
     * Under Bch's split, generator 29 has degree 4, leaving 2 data bits in a 6-bit word and 3 in a
     * 7-bit word. Generator 465 has degree 8, leaving 6 of 14 bits, and generator 41 has degree 5,
     * leaving 21 of 26 bits.
     */
    public static final int HDR_POLY = 29;
    public static final int LCW1_N = 7;
    public static final int LCW1_POLY = 29;
    public static final int LCW2_N = 14;
    public static final int LCW2_POLY = 465;
    public static final int LCW3_N = 26;
    public static final int LCW3_POLY = 41;

    // messaging header pattern (chips, MSB first)
    public static final String HEADER_MESSAGING_BITS = "00110011111100110011001111110011";

    // access unique-word bitstrings
    public static final String ACCESS_DOWNLINK_BITS = "001100000011000011110011";
    public static final String ACCESS_UPLINK_BITS = "110011000011110011111100";
    public static final int MESSAGING_HEADER_HEX = 0x9669;
    public static final int MESSAGING_HEADER_BITS = 32;
    public static final int MESSAGING_HEADER_MAX_BITDIFF = 1;

    // 12-symbol unique words
    public static final int[] UW_DOWNLINK = {0, 2, 2, 2, 2, 0, 0, 0, 2, 0, 0, 2};
    public static final int[] UW_UPLINK = {2, 2, 0, 0, 0, 2, 0, 0, 2, 0, 2, 2};

    /** Messaging header chips (0/1), MSB first. */
    public static int[] messagingHeaderChips() {
        // Converts HEADER_MESSAGING_BITS one character at a time, '0' and '1' becoming 0 and 1.
        // Each call returns a new array, so callers may change it.
        String bits = messagingHeaderPattern();
        int[] chips = new int[bits.length()];
        for (int i = 0; i < bits.length(); i++)
            chips[i] = bits.charAt(i) - '0';
        return chips;
    }

    public static String messagingHeaderPattern() {
        return HEADER_MESSAGING_BITS;
    }

    /**
     * Does the same character-to-int conversion for any bitstring; it runs during static
     * initialisation to build the two delta arrays below.
     */
    static int[] bits(String s) {
        int[] out = new int[s.length()];
        for (int i = 0; i < s.length(); i++) out[i] = s.charAt(i) - '0';
        return out;
    }

    // access unique words as demodulated symbols
    public static final int[] UW_DOWNLINK_DELTA = IridiumDemod.bitsToSymbols(bits(ACCESS_DOWNLINK_BITS));
    /**
     * Static initialisers run in textual order, so bits and the access strings are ready by this
     * point. These arrays are built once and shared, and since they are plain arrays, callers can
     * overwrite their elements.
     */
    public static final int[] UW_UPLINK_DELTA = IridiumDemod.bitsToSymbols(bits(ACCESS_UPLINK_BITS));

    /** Scan dwell center frequencies. */
    public static final double[] SCAN_DWELL_CENTERS_HZ = {
            1_617_000_000, 1_619_000_000, 1_621_000_000,
            1_623_000_000, 1_625_000_000, 1_626_200_000,
    };

    // LCW interleave -> 1-based source positions
    public static final int[] LCW_INTERLEAVE_TABLE_1BASED = {
        40, 39, 36, 35, 32, 31, 28, 27, 24, 23, 20, 19, 16, 15, 12, 11, 8, 7, 4, 3,
        41, 38, 37, 34, 33, 30, 29, 26, 25, 22, 21, 18, 17, 14, 13, 10, 9, 6, 5, 2, 1,
        46, 45, 44, 43, 42,
    };
}

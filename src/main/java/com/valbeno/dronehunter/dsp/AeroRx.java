package com.valbeno.dronehunter.dsp;

import com.valbeno.dronehunter.aviation.AeroDemod;
import com.valbeno.dronehunter.aviation.AeroFec;
import com.valbeno.dronehunter.aviation.AeroInterleaver;

import java.util.Arrays;

/**
 * Aerial data burst transmit/receive path.
 *
 * Receive pipeline: complex IQ -> DC-block -> low-pass +/-2 kHz (three passes)
 * -> resample 2.048 MS/s -> 9.6 kS/s -> MSK soft demod -> unique-word scan
 * (bounded) -> deinterleave -> Viterbi -> descramble -> CRC-16 check.
 *
 * Every timing offset is tried with both demodulator polarities; the first
 * CRC-16 pass wins.
 */
public final class AeroRx {

    /**
     * The burst is received at 2.048 MS/s and resampled to 9600 S/s (1200 symbols/s × 8 samples
     * per symbol) before demodulation.
     */
    public static final int SAMPLE_RATE = 2_048_000;  // complex IQ input rate
    public static final int SYMBOL_RATE = 1200;
    public static final int WORK_SPS = 8;             // 9600 S/s = 1200 * 8
    public static final int MSG_CHARS = 30;
    public static final int CODED_LEN = 512;
    public static final int INTERLEAVE_COLS = 8;

    /** 32-bit alternating 0/1 preamble. */
    public static final int[] PREAMBLE = buildPreamble(32);

    /** 24-bit unique word that follows the preamble. */
    public static final int[] UNIQUE_WORD = {1,1,0,1,0,0,1,0,1,1,1,0,0,1,0,0,1,0,1,1,0,0,0,1};

    private AeroRx() {
    }

    /**
     * Produces 0,1,0,1,… starting with 0, because bit i is the low bit of i.
     */
    private static int[] buildPreamble(int bits) {
        int[] p = new int[bits];
        for (int i = 0; i < bits; i++) {
            p[i] = i & 1;
        }
        return p;
    }

    // --- Transmit-side assembly -------------------------------------------------

    /** Encode one 30-char burst to coded bits: ASCII -> CRC16 -> scramble -> conv -> interleave. */
    public static int[] buildCodedBlock(String msg) throws Exception {
        // The checked UnsupportedEncodingException from getBytes is why this method declares
        // Exception. The message is not padded to MSG_CHARS here, so the block length follows
        // msg.length().
        byte[] text = msg.getBytes("US-ASCII");
        // The clone keeps the in-place scramble below confined to this copy.
        int[] bits = AeroFec.appendCrc(bytesToBits(text)).clone();
        AeroFec.scramble(bits);
        int[] coded = AeroFec.convEncode(bits);
        return AeroInterleaver.interleave(coded, INTERLEAVE_COLS);
    }

    /** Assemble preamble+UW+coded bits and MSK-modulate to a baseband burst. */
    public static double[][] modulateBurst(int[] codedBits, int sps) {
        int[] frame = new int[PREAMBLE.length + UNIQUE_WORD.length + codedBits.length];
        int o = 0;
        System.arraycopy(PREAMBLE, 0, frame, o, PREAMBLE.length);
        o += PREAMBLE.length;
        System.arraycopy(UNIQUE_WORD, 0, frame, o, UNIQUE_WORD.length);
        o += UNIQUE_WORD.length;
        System.arraycopy(codedBits, 0, frame, o, codedBits.length);
        return AeroDemod.modulateMsk(frame, sps);
    }

    // --- Live decode -------------------------------------------------------------

    /**
     * Receive one aerial burst from complex IQ at 2.048 MS/s
     * -> decoded 30-char message, or null.
     */
    public static String decodeLive(float[] i, float[] q, int len) {
        // Copying keeps the caller's buffers unmodified by the in-place filters. If len exceeds
        // the input length, the tail is zero-filled.
        float[] xi = Arrays.copyOf(i, len);
        float[] xq = Arrays.copyOf(q, len);
        Dsp.removeDc(xi, xq, len);
        // Low-pass +/-2 kHz, applied three times.
        Dsp.lowPassComplex(xi, xq, 2000, SAMPLE_RATE);
        Dsp.lowPassComplex(xi, xq, 2000, SAMPLE_RATE);
        Dsp.lowPassComplex(xi, xq, 2000, SAMPLE_RATE);
        // Resample 2048000 -> 9600.
        float[][] c = Dsp.resampleComplex(xi, xq, SAMPLE_RATE, SYMBOL_RATE * (double) WORK_SPS);
        float[] fi = c[0];
        float[] fq = c[1];
        int n = fi.length;
        // The demodulator works in double precision, so the float output is widened here.
        double[] re = new double[n];
        double[] im = new double[n];
        for (int k = 0; k < n; k++) {
            re[k] = fi[k];
            im[k] = fq[k];
        }
        // A null result means no timing offset and no polarity gave a passing CRC.
        int[] data = decodeBurst(re, im, WORK_SPS, CODED_LEN, INTERLEAVE_COLS);
        if (data == null) {
            return null;
        }
        // Only the first MSG_CHARS × 8 = 240 bits are packed, so the trailing CRC bits are
        // dropped.
        byte[] bytes = bitsToBytes(data, MSG_CHARS);
        try {
            // Trim strips padding spaces and control characters at both ends. US-ASCII is always
            // supported by the Java platform, so the catch only keeps the signature free of
            // checked exceptions.
            return new String(bytes, "US-ASCII").trim();
        } catch (Exception e) {
            return null;
        }
    }

    // --- Receive pipeline ---------------------------------------------------------

    /**
     * Recover one burst's data bits from an MSK stream at {@code sps} samples per
     * symbol: every timing offset x both demodulator polarities (+1 as-received,
     * then -1 sign-flipped); first CRC-16 pass wins.
     * Returns the data bits (incl. 16-bit CRC) or null.
     */
    public static int[] decodeBurst(double[] re, double[] im, int sps, int codedLen, int interleaveCols) {
        int uwLen = PREAMBLE.length + UNIQUE_WORD.length; // UW follows the preamble
        // With these constants, need = 32 + 24 + 512 = 568 symbols. Offsets that leave fewer
        // symbols are skipped.
        int need = uwLen + codedLen;
        // All offsets are tried with normal polarity before any is tried inverted, so a
        // normal-polarity pass takes precedence.
        for (int phase = 0; phase < 2; phase++) {
            for (int off = 0; off < sps; off++) {
                // Example: with 4600 samples at sps 8 and off 3, nSym = 4597 / 8 = 574.
                int nSym = (re.length - off) / sps;   // symbols available at this timing offset
                if (nSym < need) {
                    continue;
                }
                double[] r = Arrays.copyOfRange(re, off, re.length);
                double[] x = Arrays.copyOfRange(im, off, im.length);
                double[] soft = AeroDemod.softDemodMsk(r, x, sps, nSym);
                if (phase == 1) {               // inverted polarity: sign-flip
                    for (int s = 0; s < soft.length; s++) soft[s] = -soft[s];
                }
                int[] hard = new int[soft.length];
                for (int k = 0; k < soft.length; k++) {
                    hard[k] = soft[k] < 0 ? 1 : 0;   // negative discriminator -> bit 1
                }
                int ds = findUniqueWord(hard);
                // ds is the first symbol after the unique word, so all codedLen soft values must
                // fit after it.
                if (ds < 0 || ds + codedLen > soft.length) {
                    continue;
                }
                double[] coded = Arrays.copyOfRange(soft, ds, ds + codedLen);
                double[] deint = AeroInterleaver.deinterleaveSoft(coded, interleaveCols);
                int[] dec = AeroFec.softViterbi(deint);
                // The same scramble call undoes the transmit-side scrambling in place, before the
                // CRC is checked.
                AeroFec.scramble(dec);
                if (AeroFec.crc16Check(dec, dec.length)) {
                    return dec;
                }
            }
        }
        return null;
    }

    /**
     * Unique-word scan over every shift (first 4096 positions), threshold
     * >= len-2 matching bits. Returns the index just after the best match, or -1.
     */
    public static int findUniqueWord(int[] bits) {
        int L = UNIQUE_WORD.length;
        int best = -1;
        int bestMatch = 0;
        // The scan stops at a perfect match or after 4096 start positions, whichever comes first.
        for (int pos = 0; pos + L <= bits.length && pos < 4096; pos++) {
            int match = 0;
            for (int i = 0; i < L; i++) {
                if (bits[pos + i] == UNIQUE_WORD[i]) {
                    match++;
                }
            }
            // Because the comparison is strict, the earliest of equally good positions is kept.
            if (match > bestMatch) {
                bestMatch = match;
                best = pos;
            }
            if (match == L) {
                break;
            }
        }
        if (bestMatch >= L - 2) {   // threshold >= len-2 (22-of-24)
            // This returns the index of the first bit after the word. A word found at position 32,
            // right after the preamble, returns 56.
            return best + L;
        }
        return -1;
    }

    // --- Bit helpers ----------------------------------------------------------------

    public static int[] bytesToBits(byte[] bytes) {
        int[] out = new int[bytes.length * 8];
        for (int i = 0; i < bytes.length; i++) {
            for (int j = 0; j < 8; j++) {
                out[i * 8 + j] = (bytes[i] >> j) & 1;
            }
        }
        return out;
    }

    /**
     * This is the inverse of bytesToBits. Missing bits read as 0, so a short input yields
     * zero-padded bytes.
     */
    public static byte[] bitsToBytes(int[] bits, int nBytes) {
        byte[] out = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            int v = 0;
            for (int j = 0; j < 8; j++) {
                int k = i * 8 + j;
                if (k < bits.length && bits[k] == 1) {
                    v |= (1 << j);
                }
            }
            out[i] = (byte) v;
        }
        return out;
    }
}

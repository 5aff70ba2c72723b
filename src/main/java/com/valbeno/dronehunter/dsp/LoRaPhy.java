/*
 * Turns a payload into a stream of interleaved symbol values and back. encode appends a big-endian
 * CRC-16 of the payload, XORs the frame with an LFSR keystream, splits each byte low nibble first,
 * maps each nibble through the shared ENC codeword table, and interleaves SF codewords into each
 * block of 8 words. decode must be given the same SF and the payload length. It undoes the
 * interleave, picks the nearest codeword, rebuilds the bytes, applies the same keystream and
 * compares the CRC.
 */
package com.valbeno.dronehunter.dsp;

// LoRa-style PHY framing:
//
//   payload ──► CRC16 ──► whiten ──► nibbles ──► enc(8,4) ──► diagonal interleave
//
// decode runs the inverse: deinterleave ──► dec(8,4) ──► de-whiten ──► CRC check.
public final class LoRaPhy {
    private LoRaPhy() {}

    // ---- 8-bit (8,4) SECDED ----
    private static final int[] ENC = new int[16];
    static {
        // ENC is filled once at class load, and both encode and dec84 read it.
        for (int i = 0; i < 16; i++) ENC[i] = enc84(i);
    }

    /** dec(8,4) SECDED: nearest codeword by Hamming distance → {nibble, hamming_distance}. */
    private static int[] dec84(int word) {
        // best starts at 9, above any 8-bit distance, so the first candidate always wins. The
        // strict comparison keeps the lower nibble on ties.
        int best = 9, nibble = 0;
        for (int c = 0; c < 16; c++) {
            int d = Integer.bitCount(ENC[c] ^ word);
            if (d < best) { best = d; nibble = c; }
        }
        return new int[]{nibble, best};
    }

    /** Self-inverse LFSR whitening, applied to the whole frame. */
    private static void whiten(byte[] frame) {
        // The register restarts at 0x1FF on every call, so a second call XORs the same keystream
        // and restores the frame.
        int lfsr = 0x1FF;
        for (int k = 0; k < frame.length; k++) {
            int ks = 0;
            for (int b = 0; b < 8; b++) {
                ks |= (lfsr & 1) << b;
                int fb = ((lfsr >> 5) ^ lfsr) & 1;
                // Feedback is bit 0 XOR bit 5; it enters at bit 8, keeping the register 9 bits
                // wide.
                lfsr = ((lfsr >> 1) & 0x0FF) | (fb << 8);
            }
            frame[k] ^= (byte) ks;
        }
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF), low 16 bits of the register. */
    public static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int k = 0; k < len; k++) {
            crc ^= (data[k] & 0xFF) << 8;
            for (int b = 0; b < 8; b++)
                crc = ((crc << 1) ^ (((crc & 0x8000) != 0) ? 0x1021 : 0)) & 0xFFFF;
        }
        return crc & 0xFFFF;
    }

    // diagonal interleave: word j bit r ← (code r bit (j+r)%8); de-interleave inverts.
    private static int[] interleaveBlock(int[] codes, int SF) {
        int[] I = new int[8];
        for (int j = 0; j < 8; j++) {
            int v = 0;
            for (int r = 0; r < SF; r++) v |= ((codes[r] >> ((j + r) % 8)) & 1) << r;
            I[j] = v;
        }
        return I;
    }

    private static int[] deinterleaveBlock(int[] words, int SF) {
        int[] codes = new int[SF];
        for (int r = 0; r < SF; r++) {
            int v = 0;
            for (int j = 0; j < 8; j++)
                v |= ((words[((j - r) % 8 + 8) % 8] >> r) & 1) << j;
            codes[r] = v;
        }
        return codes;
    }

    /** Encode payload+CRC16 into an 8-bit interleaved symbol-index stream. */
    public static int[] encode(byte[] payload, int SF) {
        int crc = crc16(payload, payload.length);
        byte[] frame = new byte[payload.length + 2];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        // The CRC is stored high byte first, and decode reads it back in that order.
        frame[payload.length] = (byte) (crc >> 8);
        frame[payload.length + 1] = (byte) (crc & 0xFF);
        whiten(frame);
        int[] nib = new int[frame.length * 2];
        for (int j = 0; j < frame.length; j++) {
            nib[2 * j] = frame[j] & 0xF;
            nib[2 * j + 1] = (frame[j] >> 4) & 0xF;
        }
        // Blocks are rounded up. Example: a 3-byte payload gives a 5-byte frame of 10 nibbles, so
        // SF=7 gives nb=2 and 16 output words, and the last 4 codeword slots hold ENC[0].
        int nb = (nib.length + SF - 1) / SF;
        int[] out = new int[nb * 8];
        for (int blk = 0; blk < nb; blk++) {
            int[] codes = new int[SF];
            for (int c = 0; c < SF; c++) {
                int idx = blk * SF + c;
                codes[c] = idx < nib.length ? ENC[nib[idx]] : ENC[0];
            }
            int[] words = interleaveBlock(codes, SF);
            System.arraycopy(words, 0, out, blk * 8, 8);
        }
        return out;
    }

    /** Result of decoding an 8-bit symbol-index stream and verifying its CRC-16. */
    public static final class DecodeResult {
        public byte[] payload;
        public boolean crcOk;
        public int corrected;          // codewords that were 1-bit corrected
        public boolean uncorrectable;  // a codeword was >=2 bits from the nearest codeword
    }

    public static DecodeResult decode(int[] idx, int SF, int payloadLen) {
        // Entries past the last full group of 8 are ignored.
        int nb = idx.length / 8;
        // nb*SF must be at least nNib, or the byte rebuild reads past nib. Any padding nibbles are
        // decoded but dropped.
        int nNib = (payloadLen + 2) * 2;
        int[] nib = new int[nb * SF];
        DecodeResult res = new DecodeResult();
        for (int b = 0; b < nb; b++) {
            int[] words = new int[8];
            System.arraycopy(idx, b * 8, words, 0, 8);
            int[] codes = deinterleaveBlock(words, SF);
            for (int c = 0; c < SF; c++) {
                int[] d = dec84(codes[c]);
                // The counts cover every decoded codeword, padding included.
                if (d[1] == 1) res.corrected++;
                if (d[1] >= 2) res.uncorrectable = true;
                nib[b * SF + c] = d[0];
            }
        }
        byte[] frame = new byte[nNib / 2];
        for (int j = 0; j < frame.length; j++)
            frame[j] = (byte) ((nib[2 * j] & 0xF) | ((nib[2 * j + 1] & 0xF) << 4));
        whiten(frame);
        byte[] payload = new byte[payloadLen];
        System.arraycopy(frame, 0, payload, 0, payloadLen);
        int rx = ((frame[payloadLen] & 0xFF) << 8) | (frame[payloadLen + 1] & 0xFF);
        res.payload = payload;
        res.crcOk = (rx == crc16(payload, payloadLen));
        return res;
    }

    private static int enc84(int nibble) {
        int d1 = nibble & 1, d2 = (nibble >> 1) & 1, d3 = (nibble >> 2) & 1, d4 = (nibble >> 3) & 1;
        int p1 = d1 ^ d2 ^ d4, p2 = d1 ^ d3 ^ d4, p3 = d2 ^ d3 ^ d4;
        // p0 is the XOR of the other seven bits, so every codeword has even parity.
        int p0 = d1 ^ d2 ^ d3 ^ d4 ^ p1 ^ p2 ^ p3;
        // Data sits in bits 0-3 and parity in bits 4-7. Example: nibble 1 gives p1=1, p2=1, p3=0,
        // p0=1, so the codeword is 0xB1.
        return (d4 << 3) | (d3 << 2) | (d2 << 1) | d1
                | (p1 << 4) | (p2 << 5) | (p3 << 6) | (p0 << 7);
    }
}

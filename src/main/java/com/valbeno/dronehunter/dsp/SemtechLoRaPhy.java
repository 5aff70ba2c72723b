/*
 * Converts between LoRa demodulated symbol values and payload bytes, in both directions. decode
 * reads an 8-symbol header block whose first five nibbles carry the payload length, coding rate,
 * CRC flag and check bits, then reads blocks of cr+4 symbols, joins nibbles low-first into bytes,
 * removes whitening and checks the CRC. encode mirrors that path: it appends the CRC, applies
 * whitening, builds the header nibbles, then Hamming-codes and interleaves them into symbols.
 * block and encodeBlock, parseHeader and headerNibbles, and hammingDecode and hammingEncode are
 * matched pairs; all methods are static and share only the whitening table.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.List;

/**
 * Semtech LoRa modem airlink — whitening, Hamming, interleave, diag header.
 */
public final class SemtechLoRaPhy {
    private SemtechLoRaPhy() {
    }

    /**
     * XOR sequence applied to payload bytes, never to the CRC bytes; the index wraps modulo the
     * table length.
     */
    private static final int[] WHITENING_SEQ = {
        0xFF,0xFE,0xFC,0xF8,0xF0,0xE1,0xC2,0x85,0x0B,0x17,0x2F,0x5E,0xBC,0x78,0xF1,0xE3,
        0xC6,0x8D,0x1A,0x34,0x68,0xD0,0xA0,0x40,0x80,0x01,0x02,0x04,0x08,0x11,0x23,0x47,
        0x8E,0x1C,0x38,0x71,0xE2,0xC4,0x89,0x12,0x25,0x4B,0x97,0x2E,0x5C,0xB8,0x70,0xE0,
        0xC0,0x81,0x03,0x06,0x0C,0x19,0x32,0x64,0xC9,0x92,0x24,0x49,0x93,0x26,0x4D,0x9B,
        0x37,0x6E,0xDC,0xB9,0x72,0xE4,0xC8,0x90,0x20,0x41,0x82,0x05,0x0A,0x15,0x2B,0x56,
        0xAD,0x5B,0xB6,0x6D,0xDA,0xB5,0x6B,0xD6,0xAC,0x59,0xB2,0x65,0xCB,0x96,0x2C,0x58,
        0xB0,0x61,0xC3,0x87,0x0F,0x1F,0x3E,0x7D,0xFB,0xF6,0xED,0xDB,0xB7,0x6F,0xDE,0xBD,
        0x7A,0xF5,0xEB,0xD7,0xAE,0x5D,0xBA,0x74,0xE8,0xD1,0xA2,0x44,0x88,0x10,0x21,0x43,
        0x86,0x0D,0x1B,0x36,0x6C,0xD8,0xB1,0x63,0xC7,0x8F,0x1E,0x3C,0x79,0xF3,0xE7,0xCE,
        0x9C,0x39,0x73,0xE6,0xCC,0x98,0x31,0x62,0xC5,0x8B,0x16,0x2D,0x5A,0xB4,0x69,0xD2,
        0xA4,0x48,0x91,0x22,0x45,0x8A,0x14,0x29,0x52,0xA5,0x4A,0x95,0x2A,0x54,0xA9,0x53,
        0xA7,0x4E,0x9D,0x3B,0x77,0xEE,0xDD,0xBB,0x76,0xEC,0xD9,0xB3,0x67,0xCF,0x9E,0x3D,
        0x7B,0xF7,0xEF,0xDF,0xBF,0x7E,0xFD,0xFA,0xF4,0xE9,0xD3,0xA6,0x4C,0x99,0x33,0x66,
        0xCD,0x9A,0x35,0x6A,0xD4,0xA8,0x51,0xA3,0x46,0x8C,0x18,0x30,0x60,0xC1,0x83,0x07,
        0x0E,0x1D,0x3A,0x75,0xEA,0xD5,0xAA,0x55,0xAB,0x57,0xAF,0x5F,0xBE,0x7C,0xF9,0xF2,
        0xE5,0xCA,0x94,0x28,0x50,0xA1,0x42,0x84,0x09,0x13,0x27,0x4F,0x9F,0x3F,0x7F
    };

    /**
     * Result of decode; when decode returns early (fewer than 8 symbols or a rejected header), the
     * payload stays empty and the flags stay false.
     */
    public static final class Frame {
        public byte[] payload   = new byte[0];
        public boolean headerOk;
        public boolean crcOk;
        public boolean hasCrc;
        public int    payloadLen;
        public int    cr;
        public int    corrected;
    }

    public static Frame decode(int[] symbols, int sf, boolean lowRate) {
        Frame fr = new Frame();
        int n = 1 << sf;
        // Bits carried per symbol, which is also the number of nibbles per block; the low-rate
        // mode loses 2 bits, so sf=7 gives 5.
        int sfApp = lowRate ? sf - 2 : sf;

        if (symbols.length < 8) return fr;
        // The header block always uses the reduced mode (divide by 4, sf-2 rows) with 8-bit
        // codewords, whatever the coding rate. For sf=7 this yields 5 nibbles, all of them header;
        // for sf=12 it yields 10, and the last five are already payload.
        int[] diag = block(symbols, 0, 8, sf - 2, n, true);
        if (!parseHeader(diag, fr)) return fr;

        int payloadBytes = fr.payloadLen + (fr.hasCrc ? 2 : 0);
        int cwLen = fr.cr + 4;
        int nibbles = payloadBytes * 2;
        int symIdx = 8;

        List<Integer> nibList = new ArrayList<>();
        // Header nibbles stay in the list, so payload nibble positions count from the start of the
        // header block (offset 5).
        for (int v : diag) nibList.add(v);
        // Stops once enough nibbles are gathered or the symbols run out; on a truncated input, idx
        // later fills the missing nibbles with zero.
        while (nibList.size() < nibbles + 5 && symIdx + cwLen <= symbols.length) {
            int[] blk = block(symbols, symIdx, cwLen, sfApp, n, lowRate);
            for (int v : blk) nibList.add(v);
            symIdx += cwLen;
        }
        int[] nibbles5 = new int[nibList.size()];
        for (int i = 0; i < nibbles5.length; i++) nibbles5[i] = nibList.get(i);

        byte[] raw = new byte[payloadBytes];
        for (int rb = 0; rb < payloadBytes; rb++) {
            // Low nibble first: byte 0 takes nibble 5 as its low half and nibble 6 as its high
            // half.
            int p = rb * 2 + 5;
            int lo = idx(nibbles5, p), hi = idx(nibbles5, p + 1);
            raw[rb] = (byte) (((hi & 0xF) << 4) | (lo & 0xF));
        }
        for (int rb = 0; rb < fr.payloadLen; rb++)
            raw[rb] ^= (byte) WHITENING_SEQ[rb % WHITENING_SEQ.length];

        fr.payload = new byte[fr.payloadLen];
        System.arraycopy(raw, 0, fr.payload, 0, fr.payloadLen);

        // The CRC covers the first payloadLen-2 bytes, then the last two payload bytes are XORed
        // in; the result is compared with the two bytes after the payload, low byte first, exactly
        // as encode writes them.
        if (fr.hasCrc && fr.payloadLen >= 2) {
            int crc = crc16(fr.payload, fr.payloadLen - 2);
            int lo = fr.payload[fr.payloadLen - 1] & 0xFF;
            int hi = fr.payload[fr.payloadLen - 2] & 0xFF;
            crc ^= lo ^ (hi << 8);
            fr.crcOk = ((raw[fr.payloadLen] & 0xFF)
                    | ((raw[fr.payloadLen + 1] & 0xFF) << 8)) == (crc & 0xFFFF);
        }
        return fr;
    }

    /**
     * Produces 8 header symbols followed by blocks of cr+4 symbols each; the header keeps only the
     * low 8 bits of the payload length.
     */
    public static int[] encode(byte[] payload, int sf, int cr, boolean hasCrc, boolean lowRate) {
        int n = 1 << sf;
        int sfApp = lowRate ? sf - 2 : sf;
        int cwLenNormal = cr + 4;
        int payloadLen = payload.length;
        int payloadBytes = payloadLen + (hasCrc ? 2 : 0);
        byte[] raw = new byte[payloadBytes];
        System.arraycopy(payload, 0, raw, 0, payloadLen);
        // With a payload shorter than 2 bytes, the two CRC slots stay zero.
        if (hasCrc && payloadLen >= 2) {
            int crc = crc16(payload, payloadLen - 2);
            int lo = payload[payloadLen - 1] & 0xFF;
            int hi = payload[payloadLen - 2] & 0xFF;
            crc ^= lo ^ (hi << 8);
            raw[payloadLen] = (byte) (crc & 0xFF);
            raw[payloadLen + 1] = (byte) ((crc >> 8) & 0xFF);
        }
        for (int i = 0; i < payloadLen; i++)
            raw[i] ^= (byte) WHITENING_SEQ[i % WHITENING_SEQ.length];

        int[] diagNib = headerNibbles(payloadLen, cr, hasCrc);
        // Five header nibbles, then two nibbles per byte, low nibble first, matching the layout
        // decode reads.
        int totalNibs = payloadBytes * 2 + 5;
        int[] nibbles = new int[totalNibs];
        System.arraycopy(diagNib, 0, nibbles, 0, 5);
        for (int rb = 0; rb < payloadBytes; rb++) {
            int p = rb * 2 + 5;
            nibbles[p] = raw[rb] & 0xF;
            nibbles[p + 1] = (raw[rb] >> 4) & 0xF;
        }

        List<Integer> syms = new ArrayList<>();
        // The first block takes sf-2 nibbles from position 0, forced to reduced mode with 8-bit
        // codewords, so it always emits the 8 symbols decode expects.
        encodeBlock(nibbles, 0, sf - 2, 8, 4, sf - 2, n, true, syms);
        int pos = sf - 2;
        // Each later block consumes sfApp nibbles and emits cr+4 symbols, and the final block is
        // padded with zeros. Example: sf=7, cr=1, no low rate, 3 bytes, no CRC gives 11 nibbles;
        // the header takes 5, one block covers nibbles 5 to 11, for 8+5=13 symbols.
        while (pos < nibbles.length) {
            encodeBlock(nibbles, pos, sfApp, cwLenNormal, cr, sfApp, n, lowRate, syms);
            pos += sfApp;
        }

        int[] out = new int[syms.size()];
        for (int i = 0; i < out.length; i++) out[i] = syms.get(i);
        return out;
    }

    // ── block decode ──────────────────────────────────────────────

    private static int[] block(int[] sym, int idx, int cwLen, int sfApp, int n, boolean lowRate) {
        // Each symbol loses its +1 offset and is reduced modulo n (divided by 4 in reduced mode),
        // then mapped through s ^ (s >> 1), which undoes invGray in encodeBlock. Example: n=128,
        // symbol 0 gives 127.
        int div = lowRate ? 4 : 1;
        int[] cw = new int[cwLen];
        for (int i = 0; i < cwLen; i++) {
            int s = mod(sym[idx + i] - 1, n) / div;
            cw[i] = s ^ (s >> 1);
        }
        // De-interleave: bit b of row r becomes bit r of nibble (r-b-1) mod sfApp, a diagonal
        // shift that is the inverse of the one in encodeBlock.
        int[] nib = new int[sfApp];
        for (int r = 0; r < cwLen; r++)
            for (int b = 0; b < sfApp; b++)
                nib[mod(r - b - 1, sfApp)] |= ((cw[r] >> b) & 1) << r;
        for (int t = 0; t < sfApp; t++) nib[t] = hammingDecode(nib[t], cwLen);
        return nib;
    }

    // ── block encode ──────────────────────────────────────────────

    private static void encodeBlock(int[] nibbles, int idx, int sf, int cwLen, int cr,
                                     int sfApp, int n, boolean lowRate, List<Integer> out) {
        // Hamming-codes sfApp nibbles, then transposes them diagonally into cwLen words: bit r of
        // word b is bit b of codeword (b-r-1) mod sfApp.
        int div = lowRate ? 4 : 1;
        int[] cw = new int[sfApp];
        for (int i = 0; i < sfApp; i++) {
            int p = idx + i;
            // Past the end of the nibbles, a zero nibble pads the block.
            int nib = p < nibbles.length ? nibbles[p] : 0;
            cw[i] = hammingEncode(nib & 0xF, cwLen, cr);
        }
        int[] inp = new int[cwLen];
        for (int b = 0; b < cwLen; b++) {
            for (int r = 0; r < sfApp; r++)
                inp[b] |= ((cw[mod(b - r - 1, sfApp)] >> b) & 1) << r;
        }
        for (int i = 0; i < cwLen; i++) {
            // Example: inp=3 with no low rate gives invGray(3)=2, plus 1 = 3; block maps 3 back to
            // 2, and 2^1 to 3.
            int sym2 = invGray(inp[i]) * div + 1;
            out.add(mod(sym2, n));
        }
    }

    // ── header ────────────────────────────────────────────────────

    private static int[] headerNibbles(int payloadLen, int cr, boolean hasCrc) {
        // Length high nibble, length low nibble, then cr shifted left over the CRC flag; h0..h5
        // are XOR parities over these bits, and h4 is used only inside h5.
        int[] nib = {payloadLen>>4&0xF, payloadLen&0xF, (cr<<1 | (hasCrc?1:0))&0xF};
        int[] diag = new int[5];
        diag[0] = nib[0]; diag[1] = nib[1]; diag[2] = nib[2];
        int h0 = bit(nib[0],3)^bit(nib[0],2)^bit(nib[0],1)^bit(nib[0],0);
        int h1 = bit(nib[0],3)^bit(nib[1],3)^bit(nib[1],2)^bit(nib[1],1)^bit(nib[2],0);
        int h2 = bit(nib[0],2)^bit(nib[1],3)^bit(nib[1],0)^bit(nib[2],3)^bit(nib[2],1);
        int h3 = bit(nib[0],1)^bit(nib[1],2)^bit(nib[1],0)^bit(nib[2],2)^bit(nib[2],1)^bit(nib[2],0);
        int h4 = bit(nib[0],0)^bit(nib[1],1)^bit(nib[2],3)^bit(nib[2],2)^bit(nib[2],1);
        int h5 = bit(nib[2],0)^h4;
        diag[3] = h0 & 1;
        diag[4] = (h5 | (h3<<1) | (h2<<2) | (h1<<3)) & 0xF;
        return diag;
    }

    /**
     * Recomputes the parities from the received nibbles and compares the 5-bit value
     * h0,h1,h2,h3,h5 with bit 0 of n[3] above n[4]. A zero length, or a cr outside 1..4, is also
     * rejected. The fields of fr are set even when the header fails.
     */
    private static boolean parseHeader(int[] n, Frame fr) {
        if (n.length < 5) return false;
        int n0=n[0],n1=n[1],n2=n[2],n3=n[3],n4=n[4];
        fr.payloadLen = (n0<<4) + n1;
        fr.hasCrc     = (n2&1) != 0;
        fr.cr         = n2>>1;
        int h0 = bit(n0,3)^bit(n0,2)^bit(n0,1)^bit(n0,0);
        int h1 = bit(n0,3)^bit(n1,3)^bit(n1,2)^bit(n1,1)^bit(n2,0);
        int h2 = bit(n0,2)^bit(n1,3)^bit(n1,0)^bit(n2,3)^bit(n2,1);
        int h3 = bit(n0,1)^bit(n1,2)^bit(n1,0)^bit(n2,2)^bit(n2,1)^bit(n2,0);
        int h4 = bit(n0,0)^bit(n1,1)^bit(n2,3)^bit(n2,2)^bit(n2,1);
        int h5 = bit(n2,0)^h4;
        int expected = (h0<<4)+(h1<<3)+(h2<<2)+(h3<<1)+h5;
        int actual   = ((n3&1)<<4)+n4;
        fr.headerOk = expected == actual && fr.payloadLen > 0 && fr.cr >= 1 && fr.cr <= 4;
        return fr.headerOk;
    }

    // ── CRC-16/CCITT ─────────────────────────────────────────────

    public static int crc16(byte[] data, int length) {
        // Processes bits MSB-first with polynomial 0x1021, initial value 0 and no final XOR; a
        // length of 0 returns 0.
        int crc = 0x0000;
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifting by 8 lines up the CRC's top bit with bit 7 of the data byte.
                boolean msb = (((crc & 0x8000) >> 8) ^ (b & 0x80)) != 0;
                crc = (crc << 1) & 0xFFFF;
                if (msb) crc ^= 0x1021;
                // Bits shifted above bit 7 are never read, because only mask 0x80 is tested.
                b <<= 1;
            }
        }
        return crc & 0xFFFF;
    }

    // ── Hamming codec ─────────────────────────────────────────────

    private static int hammingDecode(int cw, int cwLen) {
        // The data is the low 4 bits. Codewords shorter than 7 bits come back uncorrected; for 7
        // and 8 bits, syndromes 5, 7, 3 and 6 flip data bits 0 to 3, and any other syndrome leaves
        // the data unchanged.
        int nib = cw & 0xF;
        if (cwLen >= 7) {
            int s0 = ((cw>>4)&1)^(cw&1)^((cw>>1)&1)^((cw>>2)&1);
            int s1 = ((cw>>1)&1)^((cw>>2)&1)^((cw>>3)&1)^((cw>>5)&1);
            int s2 = ((cw>>6)&1)^(cw&1)^((cw>>1)&1)^((cw>>3)&1);
            int syn = (s2 << 2) | (s1 << 1) | s0;
            int bad = switch (syn) {
                case 5 -> 0; case 7 -> 1; case 3 -> 2;
                case 6 -> 3; default -> -1;
            };
            if (bad >= 0) nib ^= (1 << bad);
        }
        return nib & 0xF;
    }

    /**
     * A 5-bit codeword adds one overall parity bit; lengths 6 to 8 add the parity bits above the 4
     * data bits, in the order shown.
     */
    private static int hammingEncode(int nib, int cwLen, int cr) {
        int w0=nib&1, w1=(nib>>1)&1, w2=(nib>>2)&1, w3=(nib>>3)&1;
        int p0=w0^w1^w2, p1=w1^w2^w3, p2=w0^w1^w3, p3=w0^w1^w2^w3;
        int cw = w0|(w1<<1)|(w2<<2)|(w3<<3);
        if (cwLen == 5) {
            cw |= (w0^w1^w2^w3)<<4;
        } else {
            if (cwLen >= 6) cw |= p0<<4;
            if (cwLen >= 7) cw |= p1<<5;
            if (cwLen >= 8) cw |= (p3<<7) | (p2<<6);
            if (cwLen == 7) cw |= p2<<6;
        }
        return cw;
    }

    // ── helpers ───────────────────────────────────────────────────

    static int invGray(int n) {
        // XORs in each right shift of the input, turning Gray code into binary; for example, 3
        // becomes 2.
        for (int s = n; s > 0; s >>= 1) n ^= s >> 1;
        return n;
    }

    /**
     * Always returns a value in [0, n), even for negative a, for example mod(-1, 128) = 127.
     */
    private static int mod(int a, int n) { a %= n; return a < 0 ? a + n : a; }
    /**
     * An out-of-range index reads as 0.
     */
    private static int idx(int[] a, int i) { return i >= 0 && i < a.length ? a[i] : 0; }
    private static int bit(int v, int b) { return (v >> b) & 1; }

}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.List;

/**
 * VDL mode 2 (VDL2) framing and modulation: AVLC frames with a CRC-16 FCS,
 * bit-stuffed inside HDLC flags, carried as differential 8-PSK (D8PSK)
 * symbols with Gray-mapped π/4 phase steps.
 *
 * <p>{@link #decode} expects symbols that are already symbol-timed; it does
 * not do clock recovery.
 */
public final class Vdl2Phy {

    private Vdl2Phy() {}

    /** Decoded AVLC frame. */
    public static final class Frame {
        public int srcType;   // address type byte
        public int icao;      // 24-bit aircraft address
        public byte[] info;   // info field
        public boolean fcsOk;
        public Frame() { info = new byte[0]; }
    }

    // Bit triple -> phase-step index via Gray code (b ^ (b >> 1)), and its inverse.
    private static final int[] BITS_TO_STEP = new int[8];
    private static final int[] STEP_TO_BITS = new int[8];
    static {
        for (int b = 0; b < 8; b++) {
            int g = b ^ (b >> 1);          // natural binary -> Gray
            BITS_TO_STEP[b] = g;
            STEP_TO_BITS[g] = b;
        }
    }

    /**
     * Build an AVLC frame: four zero bytes, the address type, the 24-bit
     * ICAO address, a control byte, then the info bytes.
     */
    public static byte[] buildAvlc(int icao, int srcType, int ctrl, byte[] info) {
        // A null info is treated as empty, which gives a 9-byte frame.
        if (info == null) info = new byte[0];
        byte[] frame = new byte[9 + info.length];
        frame[0] = 0x00;
        frame[1] = 0; frame[2] = 0; frame[3] = 0;
        frame[4] = (byte) srcType;             // address type
        // Only the low 24 bits of icao survive the byte casts.
        frame[5] = (byte) (icao >> 16);
        frame[6] = (byte) (icao >> 8);
        frame[7] = (byte) icao;
        frame[8] = (byte) ctrl;                // control byte
        System.arraycopy(info, 0, frame, 9, info.length);
        return frame;
    }

    /** D8PSK-modulate {@code avlc} into a {1+nsym} baseband (re/im) array. */
    public static double[][] modulate(byte[] avlc) {
        // The FCS covers the whole AVLC frame, header included.
        int crc = crc16(avlc, avlc.length);    // 16-bit FCS, appended LSB first
        byte[] body = new byte[avlc.length + 2];
        System.arraycopy(avlc, 0, body, 0, avlc.length);
        body[avlc.length]     = (byte) (crc & 0xff);
        body[avlc.length + 1] = (byte) ((crc >> 8) & 0xff);

        // Bit-stuff the whole body (frame + FCS), LSB first, wrap it in HDLC
        // flags, then pad with zeros to a multiple of 3 bits per symbol.
        List<Integer> bits = new ArrayList<>();
        // Inserting a zero after every five ones keeps six ones in a row, and so the flag pattern,
        // out of the stuffed body.
        appendFlag(bits);
        int ones = 0;
        for (byte b : body) {
            for (int k = 0; k < 8; k++) {
                int bit = (b >> k) & 1;
                bits.add(bit);
                if (bit == 1) { if (++ones == 5) { bits.add(0); ones = 0; } } else ones = 0;
            }
        }
        appendFlag(bits);
        while (bits.size() % 3 != 0) bits.add(0);

        // Example: a 9-byte frame without stuffing is 16 + 88 = 104 bits, padded to 105, giving 35
        // symbols and arrays of 36.
        int nsym = bits.size() / 3;
        double[] re = new double[nsym + 1], im = new double[nsym + 1];
        // Symbol 0 is the phase reference at 1 + 0j. Each data symbol advances the phase by its
        // step, counted modulo 8 eighths of a turn.
        re[0] = 1; im[0] = 0;
        int step = 0;
        for (int s = 0; s < nsym; s++) {
            // The first bit of each triple is the most significant; decode unpacks them in the
            // same order.
            int d = (bits.get(3 * s) << 2) | (bits.get(3 * s + 1) << 1) | bits.get(3 * s + 2);
            step = (step + BITS_TO_STEP[d]) & 7;
            double ph = step * Math.PI / 4.0;
            re[s + 1] = Math.cos(ph);
            im[s + 1] = Math.sin(ph);
        }
        return new double[][]{re, im};
    }

    /**
     * Differentially decode a D8PSK phase-reference-prefixed symbol stream back
     * to an AVLC frame. {@code re/im} carry one phase-reference symbol followed
     * by the data symbols, already symbol-timed.
     */
    public static Frame decode(double[] re, double[] im) {
        int n = re.length;
        // Fewer than 4 samples returns null.
        if (n < 4) return null;
        List<Integer> bits = new ArrayList<>();
        for (int i = 1; i < n; i++) {
            double dphi = Math.atan2(im[i], re[i]) - Math.atan2(im[i - 1], re[i - 1]);
            // The raw difference lies in (-2π, 2π), and masking with 7 wraps it modulo 8. For
            // example, -π/4 rounds to -1 and becomes step 7.
            int step = (int) Math.round(dphi / (Math.PI / 4.0)) & 7;
            int d = STEP_TO_BITS[step];
            bits.add((d >> 2) & 1); bits.add((d >> 1) & 1); bits.add(d & 1);
        }
        return deframe(bits);
    }

    private static Frame deframe(List<Integer> bits) {
        int n = bits.size();
        // locate the two flags (01111110)
        int[] flags = new int[2];
        int fc = 0;
        for (int i = 0; i + 8 <= n && fc < 2; i++) {
            // i += 7 plus the loop increment skips the whole flag, so the second flag never
            // overlaps the first.
            if (isFlag(bits, i)) { flags[fc++] = i; i += 7; }
        }
        if (fc < 2) return null;

        // un-stuff the region between the flags
        List<Integer> body = new ArrayList<>();
        int ones = 0;
        for (int i = flags[0] + 8; i < flags[1]; i++) {
            int bit = bits.get(i);
            // After five ones, the next bit is taken as a stuffed zero and dropped without
            // checking its value.
            if (ones == 5) { ones = 0; continue; }   // drop the inserted zero
            body.add(bit);
            if (bit == 1) ones++; else ones = 0;
        }
        // Trailing bits short of a full byte are discarded.
        int nb = body.size() / 8;
        if (nb < 11) return null;                    // need 9 header bytes + 2 FCS
        byte[] bytes = new byte[nb];
        for (int i = 0; i < nb; i++) {
            int v = 0;
            for (int k = 0; k < 8; k++) v |= body.get(i * 8 + k) << k;   // LSB first
            bytes[i] = (byte) v;
        }
        Frame f = new Frame();
        int crc = (bytes[nb - 2] & 0xff) | ((bytes[nb - 1] & 0xff) << 8);
        // The frame is returned even when the FCS does not match, so callers must check fcsOk.
        f.fcsOk = (crc16(bytes, nb - 2) == crc);
        // The control byte at index 8 is not returned.
        f.srcType = bytes[4] & 0xff;
        f.icao = ((bytes[5] & 0xff) << 16) | ((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff);
        int infoLen = nb - 9 - 2;
        if (infoLen > 0) {
            f.info = new byte[infoLen];
            System.arraycopy(bytes, 9, f.info, 0, infoLen);
        }
        return f;
    }

    private static boolean isFlag(List<Integer> b, int i) {
        return b.get(i) == 0 && b.get(i + 1) == 1 && b.get(i + 2) == 1 && b.get(i + 3) == 1
                && b.get(i + 4) == 1 && b.get(i + 5) == 1 && b.get(i + 6) == 1 && b.get(i + 7) == 0;
    }

    private static void appendFlag(List<Integer> bits) {
        int[] f = {0, 1, 1, 1, 1, 1, 1, 0};
        for (int b : f) bits.add(b);
    }

    /** HDLC FCS: CRC-16/X.25 (reflected 0x1021), init 0xFFFF, final inversion, LSB-first. */
    public static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                int fb = (crc ^ (b >> k)) & 1;
                crc >>= 1;
                // 0x8408 is 0x1021 bit-reversed, which suits LSB-first processing.
                if (fb != 0) crc ^= 0x8408;
            }
        }
        return (~crc) & 0xffff;
    }
}

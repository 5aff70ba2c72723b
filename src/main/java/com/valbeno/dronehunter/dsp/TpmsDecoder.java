/*
 * Builds and decodes tyre-pressure sensor frames held as strings of '0'/'1' characters. Each
 * decoder scans every occurrence of its sync pattern and packs the bits that follow into bytes
 * with pack. It accepts the first occurrence whose vendor check passes and turns raw pressure and
 * temperature into a Reading in kPa and °C. A sync too near the end of the string ends the search
 * with null. buildToyota runs the other way, producing the on-air differential-Manchester chips of
 * a Toyota frame; crc8, be32, toBits and pack are shared helpers, and nothing is kept between
 * calls.
 */
package com.valbeno.dronehunter.dsp;

import java.util.Locale;

/**
 * Tyre-pressure (TPMS) frame decoders for the 315/433 MHz FSK sensors {@link FskBurstAnalyzer}
 * frames. Each {@code decode…FromBits} takes line-decoded bits ('0'/'1', any length, the frame
 * anywhere inside, possibly repeated), finds the vendor's sync word and returns a reading only
 * when the frame's own check (CRC, checksum, inverted copy) holds; otherwise null.
 * <p>
 * Bit layouts (after the sync, MSB first):</p>
 * <ul>
 *   <li>Toyota (differential Manchester): id 32, status bit, pressure 8, temperature 8,
 *       status 7, inverted pressure 8, CRC-8 (poly 0x07, init 0x80) over the first 8 bytes.
 *       psi = p/4 − 7, °C = t − 40.</li>
 *   <li>PMV-107J (differential Manchester): id 28, status 4, pressure 8, inverted pressure 8,
 *       temperature 8, CRC-8 (poly 0x13, init 0) over the first 7 bytes. kPa = (p − 40)·2.48.</li>
 *   <li>Renault (Manchester): flags 6, pressure 10, temperature 8, id 24 little-endian,
 *       2 bytes, CRC-8 (poly 0x07, init 0) over all 9 bytes = 0. kPa = p·0.75, °C = t − 30.</li>
 *   <li>Ford (Manchester): id 32, pressure 8, temperature 8, flags 8 (bit 5 = pressure bit 8),
 *       sum of the first 7 bytes. psi = p/4, °C = (t &amp; 0x7F) − 56.</li>
 *   <li>Hyundai VDO (Manchester): state 8, pressure 8, temperature 8, id 32, CRC-8 (poly 0x07,
 *       init 0xAA) over the first 7 bytes. kPa = p·1.5, °C = t − 50.</li>
 *   <li>Nissan (Manchester after its own preamble): mode 5, id 24, pressure 8 (psi = p/4 − 7);
 *       the frame carries no check, so only a plausible id and pressure are accepted.</li>
 * </ul>
 */
public final class TpmsDecoder {

    /** Sync after the preamble of zeros, in decoded bits (differential Manchester vendors). */
    private static final String TOYOTA_SYNC = "00111111";
    /**
     * The same pattern as MANCHESTER_SYNC, but searched in differential-Manchester-decoded bits.
     */
    private static final String PMV_SYNC = "11111110";
    /** 0xAAA9 on air, i.e. seven 1s then a 0 once Manchester-decoded. */
    private static final String MANCHESTER_SYNC = "11111110";
    /**
     * Converts the psi-scaled vendors (Toyota, Ford, Nissan) to kPa.
     */
    private static final double KPA_PER_PSI = 6.894757;

    private TpmsDecoder() {}

    /** One sensor reading. */
    public static final class Reading {
        public final String vendor;
        private final long id;
        /**
         * tempC is NaN when the frame carries no temperature, and summary then leaves it out.
         */
        private final double kpa, tempC;
        private final int flags;

        Reading(String vendor, long id, double kpa, double tempC, int flags) {
            this.vendor = vendor; this.id = id; this.kpa = kpa; this.tempC = tempC; this.flags = flags;
        }

        /** Fields for display, e.g. "id=1A2B3C4D 206.8 kPa 25 °C flags=0x00". */
        public String summary() {
            // The id prints in hex, and flags with at least two hex digits.
            return String.format(Locale.US, "id=%X %.1f kPa%s flags=0x%02X", id, kpa,
                    Double.isNaN(tempC) ? "" : String.format(Locale.US, " %.0f °C", tempC), flags);
        }
    }

    // ------------------------------------------------------------------ Toyota

    /**
     * The on-air chips of a Toyota frame as bytes (MSB first): 16 zero bits of preamble, the
     * sync and the 72 frame bits, differential-Manchester coded, 24 bytes in all.
     */
    public static byte[] buildToyota(long id, int pressure, int temperature, int flags) {
        byte[] b = new byte[9];
        // Big-endian id in bytes 0..3.
        for (int i = 0; i < 4; i++) b[i] = (byte) (id >>> (24 - 8 * i));
        // One status bit precedes pressure, so pressure and temperature straddle byte boundaries:
        // pressure 100 (0x64) puts 0x32 in byte 4's low seven bits and its bit 0 at the top of
        // byte 5.
        b[4] = (byte) ((flags & 0x80) | (pressure >> 1 & 0x7F));
        b[5] = (byte) ((pressure & 1) << 7 | (temperature >> 1 & 0x7F));
        b[6] = (byte) ((temperature & 1) << 7 | (flags & 0x7F));
        // Inverted pressure, the copy decodeToyotaFromBits compares against.
        b[7] = (byte) ~pressure;
        // CRC over bytes 0..7, the same call the decoder makes.
        b[8] = (byte) crc8(b, 8, 0x07, 0x80);
        // 16 + 8 + 72 = 96 bits, which become 192 chips, packed evenly into 24 bytes.
        String bits = "0000000000000000" + TOYOTA_SYNC + toBits(b);
        // Differential Manchester: a transition mid-bit always, and one at the bit start for 0.
        StringBuilder chips = new StringBuilder(bits.length() * 2);
        char level = '0';
        for (int i = 0; i < bits.length(); i++) {
            // A 1 starts at the current level and a 0 flips it first; the second chip always
            // flips, and that level carries into the next bit.
            char first = bits.charAt(i) == '1' ? level : flip(level);
            chips.append(first).append(flip(first));
            level = flip(first);
        }
        return pack(chips.toString(), 0, chips.length() / 8);
    }

    public static Reading decodeToyotaFromBits(String bits) {
        // Searching again from at + 1 tries every later sync, overlapping ones included.
        for (int at = bits.indexOf(TOYOTA_SYNC); at >= 0; at = bits.indexOf(TOYOTA_SYNC, at + 1)) {
            byte[] b = pack(bits, at + TOYOTA_SYNC.length(), 9);
            // Later syncs leave even fewer bits, so a short frame ends the search.
            if (b == null) return null;
            // Pressure straddles bytes 4 and 5, after the status bit.
            int p = (b[4] & 0x7F) << 1 | (b[5] & 0xFF) >> 7;
            // Both the CRC and the inverted-pressure copy must match; a failure moves on to the
            // next sync.
            if (crc8(b, 8, 0x07, 0x80) != (b[8] & 0xFF) || (~b[7] & 0xFF) != p) continue;
            int t = (b[5] & 0x7F) << 1 | (b[6] & 0xFF) >> 7;
            // p = 100 gives 25 − 7 = 18 psi, about 124.1 kPa; t = 65 gives 25 °C.
            return new Reading("Toyota", be32(b, 0), (p * 0.25 - 7) * KPA_PER_PSI, t - 40,
                    (b[4] & 0x80) | (b[6] & 0x7F));
        }
        return null;
    }

    // ------------------------------------------------------------------ PMV-107J

    public static Reading decodePmv107jFromBits(String bits) {
        for (int at = bits.indexOf(PMV_SYNC); at >= 0; at = bits.indexOf(PMV_SYNC, at + 1)) {
            byte[] b = pack(bits, at + PMV_SYNC.length(), 8);
            if (b == null) return null;
            int p = b[4] & 0xFF;
            // Pressure is byte 4 and its inverse byte 5; the CRC in byte 7 covers bytes 0..6.
            if (crc8(b, 7, 0x13, 0x00) != (b[7] & 0xFF) || (~b[5] & 0xFF) != p) continue;
            // The 28-bit id is the top of bytes 0..3, whose low nibble holds the status flags; p =
            // 123 gives 83 × 2.48 = 205.84 kPa, and a byte 6 of 65 gives 25 °C.
            return new Reading("PMV-107J", be32(b, 0) >>> 4, (p - 40) * 2.48, (b[6] & 0xFF) - 40, b[3] & 0x0F);
        }
        return null;
    }

    // ------------------------------------------------------------------ Manchester vendors

    public static Reading decodeRenaultFromBits(String bits) {
        for (int at = bits.indexOf(MANCHESTER_SYNC); at >= 0; at = bits.indexOf(MANCHESTER_SYNC, at + 1)) {
            byte[] b = pack(bits, at + MANCHESTER_SYNC.length(), 9);
            if (b == null) return null;
            // The CRC byte is included, so a valid frame leaves a zero remainder.
            if (crc8(b, 9, 0x07, 0x00) != 0) continue;
            // Little-endian 24-bit id from bytes 3..5.
            long id = (b[5] & 0xFF) << 16 | (b[4] & 0xFF) << 8 | (b[3] & 0xFF);
            // Ten-bit pressure, the low two bits of byte 0 above byte 1: p = 300 gives 225 kPa.
            int p = (b[0] & 0x03) << 8 | (b[1] & 0xFF);
            // The top six bits of byte 0 are the flags; a temperature byte of 55 is 25 °C.
            return new Reading("Renault", id, p * 0.75, (b[2] & 0xFF) - 30, (b[0] & 0xFF) >> 2);
        }
        return null;
    }

    public static Reading decodeFordFromBits(String bits) {
        for (int at = bits.indexOf(MANCHESTER_SYNC); at >= 0; at = bits.indexOf(MANCHESTER_SYNC, at + 1)) {
            byte[] b = pack(bits, at + MANCHESTER_SYNC.length(), 8);
            if (b == null) return null;
            int sum = 0;
            // The sum of bytes 0..6 modulo 256 is compared with byte 7.
            for (int i = 0; i < 7; i++) sum += b[i] & 0xFF;
            if ((sum & 0xFF) != (b[7] & 0xFF)) continue;
            // Bit 5 of byte 6, shifted to bit 8, extends pressure to nine bits: byte 4 = 0x60 with
            // that bit clear is 96/4 = 24 psi, about 165.5 kPa.
            int p = (b[6] & 0x20) << 3 | (b[4] & 0xFF);
            // Only the low seven bits of byte 5 hold temperature: 0x51 is 81 − 56 = 25 °C.
            return new Reading("Ford", be32(b, 0), p * 0.25 * KPA_PER_PSI, (b[5] & 0x7F) - 56, b[6] & 0xFF);
        }
        return null;
    }

    public static Reading decodeHyundaiVdoFromBits(String bits) {
        for (int at = bits.indexOf(MANCHESTER_SYNC); at >= 0; at = bits.indexOf(MANCHESTER_SYNC, at + 1)) {
            byte[] b = pack(bits, at + MANCHESTER_SYNC.length(), 8);
            if (b == null) return null;
            // The CRC with init 0xAA over bytes 0..6 must equal byte 7.
            if (crc8(b, 7, 0x07, 0xAA) != (b[7] & 0xFF)) continue;
            // The id follows state, pressure and temperature, in bytes 3..6.
            long id = be32(b, 3);
            // p = 140 gives 210 kPa; t = 75 gives 25 °C.
            return new Reading("Hyundai VDO", id, (b[1] & 0xFF) * 1.5, (b[2] & 0xFF) - 50, b[0] & 0xFF);
        }
        return null;
    }

    /** A Nissan frame packed from its first data bit: mode 5, id 24, pressure 8 (5 bytes). */
    public static Reading decodeNissan(byte[] raw) {
        if (raw == null || raw.length < 5) return null;
        long v = 0;
        // Packs five bytes into the low 40 bits of v, the first byte highest.
        for (int i = 0; i < 5; i++) v = v << 8 | (raw[i] & 0xFF);
        v >>>= 3;                                   // 37 frame bits; the last 3 are not the frame's
        // After the shift v holds 37 bits: mode in bits 32..36, id in 8..31 and pressure in 0..7.
        int mode = (int) (v >>> 32);
        long id = v >>> 8 & 0xFFFFFF;
        int p = (int) (v & 0xFF);
        // No check on air: an all-0/all-1 id or pressure is what noise and idle carriers give.
        if (id == 0 || id == 0xFFFFFF || p == 0 || p == 0xFF) return null;
        // The frame has no temperature field, so NaN, which summary leaves out.
        return new Reading("Nissan", id, (p * 0.25 - 7) * KPA_PER_PSI, Double.NaN, mode);
    }

    // ------------------------------------------------------------------ bit helpers

    /** Bytes to a '0'/'1' string, MSB first. */
    public static String toBits(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 8);
        // Takes bit k of each byte from 7 down, so bytes round-trip through pack.
        for (byte x : bytes) for (int k = 7; k >= 0; k--) sb.append((x >> k & 1) != 0 ? '1' : '0');
        return sb.toString();
    }

    /** {@code nBytes} bytes from {@code bits} starting at {@code bitOffset}, MSB first; null when too short. */
    public static byte[] pack(String bits, int bitOffset, int nBytes) {
        // Null when the string is null, the offset negative or fewer than nBytes·8 bits remain;
        // the decoders treat null as the end of their sync search.
        if (bits == null || bitOffset < 0 || bitOffset + nBytes * 8 > bits.length()) return null;
        byte[] out = new byte[nBytes];
        for (int i = 0; i < nBytes * 8; i++)
            if (bits.charAt(bitOffset + i) == '1') out[i / 8] |= (byte) (0x80 >> (i % 8));
        return out;
    }

    /**
     * MSB-first CRC-8 with no reflection and no final XOR; the result is 0..255.
     */
    private static int crc8(byte[] b, int len, int poly, int init) {
        int crc = init;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            // Shifts left and XORs in the polynomial when the top bit falls out; the & 0xFF drops
            // bit 8.
            for (int k = 0; k < 8; k++) crc = (crc & 0x80) != 0 ? (crc << 1 ^ poly) & 0xFF : crc << 1 & 0xFF;
        }
        return crc;
    }

    private static long be32(byte[] b, int o) {
        // The first byte is widened to long before its shift, so ids at or above 0x80000000 stay
        // positive.
        return (long) (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static char flip(char c) { return c == '1' ? '0' : '1'; }
}

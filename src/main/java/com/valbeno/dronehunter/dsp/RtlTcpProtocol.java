package com.valbeno.dronehunter.dsp;

/**
 * The rtl_tcp wire protocol, platform-free.
 *
 * rtl_tcp (osmocom librtlsdr) exposes a local SDR over TCP with a fixed, simple
 * protocol:
 *
 * Server → client, once on connect: a 12-byte greeting
 *   bytes 0-3  ASCII "RTL0"
 *   bytes 4-7  uint32 big-endian tuner type code
 *   bytes 8-11 uint32 big-endian number of discrete gains
 *
 * Client → server: a tiny fixed command set, each exactly 5 bytes —
 *   1 byte command id + 4 bytes big-endian uint32 parameter.
 */
public final class RtlTcpProtocol {

    private RtlTcpProtocol() {}

    public static final int DEFAULT_PORT = 1234;

    // ── Client → server command ids ─────────────────────────────────────────
    public static final int CMD_FREQ = 0x01;              // center frequency, Hz
    public static final int CMD_SAMPLE_RATE = 0x02;       // sample rate, S/s
    public static final int CMD_GAIN_MODE = 0x03;         // param 1 = manual, 0 = auto
    public static final int CMD_GAIN = 0x04;              // param = tenths of a dB
    public static final int CMD_FREQ_CORRECTION = 0x05;   // PPM
    public static final int CMD_AGC_MODE = 0x08;          // param 1 = RTL AGC on

    /** Parsed 12-byte greeting. */
    public static final class Header {
        public final int tunerType;    // librtlsdr RTLSDR_TUNER_* code
        public final int gainCount;    // number of discrete tuner gains
        Header(int tunerType, int gainCount) {
            this.tunerType = tunerType;
            this.gainCount = gainCount;
        }
        public String tunerName() { return RtlTcpProtocol.tunerName(tunerType); }
    }

    /** Returns the parsed header, or null if bytes don't start with the RTL0 magic. */
    public static Header parseHeader(byte[] h) {
        // Too few bytes returns null, just like a wrong magic, so a short read looks the same as a
        // non-rtl_tcp peer.
        if (h == null || h.length < 12) return null;
        if (h[0] != 'R' || h[1] != 'T' || h[2] != 'L' || h[3] != '0') return null;
        return new Header(be32(h, 4), be32(h, 8));
    }

    /** librtlsdr tuner type → human name. */
    public static String tunerName(int code) {
        switch (code) {
            case 1: return "E4000";
            case 2: return "FC0012";
            case 3: return "FC0013";
            case 4: return "FC2580";
            case 5: return "R820T";
            case 6: return "R828D";
            // Codes outside 1-6 still get a printable label rather than null.
            default: return "tuner " + code;
        }
    }

    static int be32(byte[] h, int off) {
        // Masking with 0xFF stops sign extension of each byte. Codes of 2^31 and above come back
        // negative, because the result is an int.
        return ((h[off] & 0xFF) << 24)
             | ((h[off + 1] & 0xFF) << 16)
             | ((h[off + 2] & 0xFF) << 8)
             |  (h[off + 3] & 0xFF);
    }

    /** Builds one 5-byte command: 1 byte id + 4 bytes big-endian param. */
    public static byte[] command(int cmd, long param) {
        // The param is a long so unsigned values up to 2^32-1 fit. The casts keep only the low 8
        // bits of cmd and the low 32 bits of param. For example, 100 MHz (100000000 = 0x05F5E100)
        // becomes 01 05 F5 E1 00.
        return new byte[] {
            (byte) cmd,
            (byte) (param >>> 24), (byte) (param >>> 16),
            (byte) (param >>> 8), (byte) param
        };
    }
}

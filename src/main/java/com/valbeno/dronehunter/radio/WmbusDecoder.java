/*
 * Decodes Wireless M-Bus Mode T meter frames from a shared RTL-SDR IQ stream and posts each
 * accepted meter as a detection. start creates an FskDemod whose recovered bits feed a Framer. The
 * Framer hunts for the 16-bit sync word and collects six-bit symbols until the length field says
 * the frame is complete. It then 3-of-6 decodes the frame, checks every format-A block CRC and
 * hands a Meter to emit. emit drops a repeat unless the throttle says its manufacturer-id key is
 * due. Static helpers build, encode and modulate frames for the self-test and the offline decodeIq
 * path.
 */
package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wireless M-Bus (EN 13757-4) decoder — power / gas / heat / water meters on
 * 868.95 MHz (Mode T, 100 kc/s, fDEV ±25 kHz, 3-of-6 line coding).
 * <p>
 * Demodulation is a two-level Gaussian FSK front-end ({@link FskDemod});
 * framing/ line decode ({@link Framer}) locates the sync word 0x543D,
 * verifies the 3-of-6 line + block CRCs, and parses the format-A device
 * id / manufacturer / type.
 */
public class WmbusDecoder {
    private static final String TAG = "WmbusDecoder";

    public static final long FREQ_HZ = 868_950_000L;
    static final int SDR_RATE = 1_000_000;        // 10 samples per 100 kc/s chip
    static final double CHIP_BAUD = 100_000.0;     // Mode T on-air bit rate
    static final double DEV_HZ = 25_000.0;         // Gaussian FSK ±25 kHz deviation
    static final int SYNC16 = 0x543D;              // frame sync word

    // ===== 3-of-6 code table (EN 13757-4 Annex : symbol = 4-bit nibble) =====
    // indexed by nibble (MSB first) -> 6-bit code word (bit5 first on air)
    static final int[] TOS = {22, 13, 14, 11, 28, 25, 26, 19, 44, 37, 38, 35, 52, 49, 50, 41};
    /**
     * Inverse of TOS, mapping a six-bit code word back to its nibble; it has 64 entries so every
     * masked six-bit value can be looked up.
     */
    private static final int[] TOS_REV = new int[64];
    static {
        // Everything starts at -1, so any six-bit value outside the 16 valid code words decodes as
        // invalid.
        for (int i = 0; i < 64; i++) TOS_REV[i] = -1;
        for (int i = 0; i < 16; i++) TOS_REV[TOS[i]] = i;
    }

    /**
     * getAndSet makes start and stop take effect only once each; the sample callback also checks
     * it, so samples arriving after stop are dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final RepostThrottle repost = new RepostThrottle(60_000);
    private RtlSdrManager radio;
    private FskDemod demod;

    public void start(final RtlSdrManager sharedRadio) {
        if (running.getAndSet(true)) return;
        radio = sharedRadio;

        // The Framer is built first because the demodulator's bit sink is the Framer's bit method;
        // decoded meters flow back through emit.
        Framer framer = new Framer(this::emit);
        demod = new FskDemod(SDR_RATE, CHIP_BAUD, framer::bit);

        sharedRadio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] u8, int n) {
                // Raw unsigned IQ bytes go straight into the demodulator on the radio's callback
                // thread; the Framer runs on that same thread.
                if (running.get() && demod != null) demod.pushIq(u8, n);
            }
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
            @Override public void onDeviceAttached(String s) { }
            @Override public void onDeviceDetached() { }
            @Override public void onDeviceReady(int t, long gr) { }
        });

        // The sample rate must match the SDR_RATE given to FskDemod, otherwise its
        // 10-samples-per-chip timing would be wrong.
        sharedRadio.setSampleRate(SDR_RATE);
        sharedRadio.setFrequency(FREQ_HZ);
        sharedRadio.startStreaming();
        Log.i(TAG, "wM-Bus decoder started @ 868.95 MHz (Mode T, FskDemod front-end live)");
    }

    public void stop() {
        // Only streaming is stopped; the callback stays installed, and the running check discards
        // anything that still arrives. radio is null if start never ran.
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "wM-Bus decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ===================================================================
    //  framing / line decode (off-air)
    // ===================================================================

    /** Carrier logic-bit stream → sync 0x543D → 3-of-6 → length → CRC → meter. */
    static final class Framer {
        private final MeterSink sink;
        /**
         * Sliding 16-bit window of the most recent bits, used only while hunting for sync.
         */
        private int reg = 0;
        private boolean synced = false;
        private int bitcnt = 0;
        /**
         * cur gathers the bits of the current six-bit symbol, and bitcnt counts them from 0 to 6.
         */
        private int cur = 0;
        /**
         * Stays -1 until the first two symbols yield the length byte; the completion check below
         * needs it positive.
         */
        private int totalSymbols = -1;
        private final List<Integer> syms = new ArrayList<>();

        Framer(MeterSink sink) { this.sink = sink; }

        void bit(int b) {
            if (!synced) {
                reg = ((reg << 1) | (b & 1)) & 0xFFFF;
                // fuzzy: ≤1 bit of the 16 differ from the sync word
                if (Integer.bitCount(reg ^ SYNC16) <= 1) {
                    // Clearing the symbol state here means symbols are counted from the first bit
                    // after the sync word.
                    synced = true; cur = 0; bitcnt = 0; totalSymbols = -1; syms.clear();
                }
                return;
            }
            // Bits are shifted in MSB first, matching the bit5-first order that modulateFrameIq
            // transmits.
            cur = ((cur << 1) | (b & 1));
            if (++bitcnt == 6) {
                syms.add(cur & 0x3F); cur = 0; bitcnt = 0;
                // Two symbols make the first byte, the L field, which fixes how long the rest of
                // the frame is.
                if (syms.size() == 2) {
                    byte[] h = threeOfSixDecode(new int[]{syms.get(0), syms.get(1)});
                    if (h == null) { reset(); return; }
                    int L = h[0] & 0xFF;                       // length (byte after sync)
                    if (L < 9) { reset(); return; }            // bogus / preamble garbage
                    int data = L - 9;                          // data bytes after the L field
                    // Header block of 10 bytes plus its CRC, then the data bytes plus 2 CRC bytes
                    // per started 16-byte block. For L = 9 that gives 12 bytes (24 symbols). For L
                    // = 44, data is 35 in three blocks, giving 10 + 35 + 2 + 6 = 53 bytes (106
                    // symbols).
                    int needBytes = 10 + data + 2 + ((data + 15) / 16) * 2;
                    totalSymbols = needBytes * 2;
                    if (totalSymbols < 24 || totalSymbols > 600) { reset(); return; }
                }
                // Fires once the symbol count reaches exactly the size derived from L, since each
                // symbol carries half a byte.
                if (totalSymbols > 0 && syms.size() == totalSymbols) {
                    int[] s = new int[syms.size()];
                    for (int i = 0; i < s.length; i++) s[i] = syms.get(i);
                    byte[] pkt = threeOfSixDecode(s);
                    Meter m = (pkt == null) ? null : parseFull(pkt);  // validates format-A + all block CRCs
                    if (m != null && sink != null) sink.onMeter(m);
                    // Whether or not the frame was accepted, the Framer goes back to hunting for
                    // sync.
                    reset();
                }
            }
        }

        private void reset() { synced = false; reg = 0; cur = 0; bitcnt = 0; totalSymbols = -1; syms.clear(); }
    }

    interface MeterSink { void onMeter(Meter m); }

    private void emit(Meter m) {
        // The same manufacturer-id string is used for throttling and as the detection identifier,
        // so one meter is reposted no more often than the throttle allows.
        String key = m.manufacturer + "-" + m.id;
        if (!repost.dueToPost(key, System.currentTimeMillis())) return;
        // The %08d format zero-pads the id; for example id 345 appears as 00000345.
        String label = String.format(Locale.US, "wM-Bus meter %s id %08d v%d type %s",
                m.manufacturer, m.id, m.version, deviceType(m.type));
        DetectionBus.get().post(new BusDetection(BusDetection.Type.WMBUS_METER)
                .from(TAG).freq(FREQ_HZ).label(label)
                .severity(BusDetection.Severity.LOW)
                .modulation("wM-Bus Mode T, 2-FSK, 3-of-6, CRC-16")
                .identifier(m.manufacturer + "-" + m.id));
        Log.i(TAG, "WMBUS-DECODED " + label);
    }

    // ===================================================================
    //  self-test — 3-of-6 / CRC round trip
    // ===================================================================

    public void runSelfTest() {
        // Runs on its own thread. It checks only the 3-of-6 and header CRC round trip of a built
        // frame, not the FSK demodulator.
        new Thread(() -> {
            try {
                byte[] frame = buildFrame("CGD", 12345678, 0x01, 0x07);
                // decode of our own encode must round-trip
                byte[] rt = threeOfSixDecode(threeOfSixEncode(frame));
                // parse, not parseFull, is used here. buildFrame writes L = 9, so the frame has no
                // data blocks and the header CRC is its only CRC.
                Meter m = (rt == null) ? null : parse(rt);
                boolean ok = (m != null && "CGD".equals(m.manufacturer) && m.id == 12345678L);
                DetectionBus.get().post(new BusDetection(BusDetection.Type.WMBUS_METER)
                        .from(TAG).freq(FREQ_HZ)
                        .label("wM-Bus self-test " + (ok ? "*** PASS ***" : "check")
                                + (m != null ? " " + m.manufacturer + " " + m.id : ""))
                        .severity(BusDetection.Severity.LOW)
                        .modulation("wM-Bus 3-of-6 / CRC-16").selfTest());
                Log.i(TAG, "self-test ok=" + ok);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "WmbusDecoder-SelfTest").start();
    }

    // ===================================================================
    //  pure helpers
    // ===================================================================

    /** Full pipeline: IQ bytes -> first decoded meter (null if none). */
    static Meter decodeIq(final byte[] iqU8, final double rateHz) {
        // A one-element array lets the lambda record a result. Only the first meter is kept, even
        // if later frames in the same buffer also decode.
        final Meter[] out = new Meter[1];
        Framer framer = new Framer(m -> { if (out[0] == null) out[0] = m; });
        FskDemod demodulator = new FskDemod(rateHz, CHIP_BAUD, framer::bit);
        demodulator.pushIq(iqU8, iqU8.length);
        return out[0];
    }

    /** preamble + sync word + symbols -> IQ. */
    static byte[] modulateFrameIq(final byte[] frame, final double rateHz) {
        int[] syms = threeOfSixEncode(frame);
        List<Integer> bits = new java.util.ArrayList<>();
        // 48 alternating bits, 0 then 1, come ahead of the sync word.
        for (int i = 0; i < 48; i++) bits.add(i & 1);                          // preamble 0101...
        for (int i = 15; i >= 0; i--) bits.add((SYNC16 >> i) & 1);             // sync 0x543D
        // Each symbol is sent bit5 first, the order Framer.bit shifts them back in.
        for (int s : syms) for (int i = 5; i >= 0; i--) bits.add((s >> i) & 1);
        int[] b = new int[bits.size()];
        for (int i = 0; i < b.length; i++) b[i] = bits.get(i);
        return FskDemod.modulateGfsk(b, rateHz, CHIP_BAUD, DEV_HZ);
    }

    static int[] threeOfSixEncode(final byte[] data) {
        int[] sym = new int[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two symbols, high nibble first; for example 0x09 becomes TOS[0] =
            // 22, then TOS[9] = 37.
            sym[2 * i]     = TOS[(data[i] >> 4) & 0x0F];
            sym[2 * i + 1] = TOS[data[i] & 0x0F];
        }
        return sym;
    }

    /** Pairs of six-bit symbols -> bytes; null on odd length or an invalid 3-of-6 code word. */
    static byte[] threeOfSixDecode(final int[] sym) {
        if ((sym.length & 1) != 0) return null;
        byte[] out = new byte[sym.length / 2];
        for (int i = 0; i < out.length; i++) {
            // Masking to six bits keeps the lookup inside TOS_REV; an entry of -1 means the symbol
            // is not a valid code word.
            int hi = TOS_REV[sym[2 * i] & 0x3F];
            int lo = TOS_REV[sym[2 * i + 1] & 0x3F];
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** EN 13757 CRC-16 (poly 0x3D65, init 0, result inverted ^0xFFFF). */
    static int crc16(final byte[] b, final int off, final int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // The byte is folded into the top of the 16-bit register, and the eight shifts that
            // follow process it MSB first.
            crc ^= (b[off + i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 0x8000) != 0) ? (((crc << 1) ^ 0x3D65) & 0xFFFF)
                                            : ((crc << 1) & 0xFFFF);
            }
        }
        // The final inversion is part of the check value, so the builders and the checkers must
        // both use this same routine.
        return (~crc) & 0xFFFF;
    }

    /** [L][C][M1][M0][id3..id0 bcd][ver][type] + CRC over first 10. */
    static byte[] buildFrame(final String mfr, final int id, final int version, final int typeByte) {
        int m = manufacturerCode(mfr);
        byte[] hdr = new byte[10];
        hdr[0] = 0x09;                              // L = format A data length (no EN data block)
        hdr[1] = 0x44;                              // C = SND-NR
        hdr[2] = (byte) (m & 0xFF);
        hdr[3] = (byte) ((m >> 8) & 0xFF);
        int v = id;
        // The id is stored as four BCD bytes, least significant pair first; 12345678 becomes 0x78,
        // 0x56, 0x34, 0x12.
        for (int i = 0; i < 4; i++) { hdr[4 + i] = (byte) toBcd(v % 100); v /= 100; }
        hdr[8] = (byte) version;
        hdr[9] = (byte) typeByte;
        int crc = crc16(hdr, 0, 10);
        byte[] out = new byte[12];
        System.arraycopy(hdr, 0, out, 0, 10);
        // The CRC is written high byte first; be16 and parse read it back in that order.
        out[10] = (byte) ((crc >> 8) & 0xFF);
        out[11] = (byte) (crc & 0xFF);
        return out;
    }

    /** parse + CRC check. */
    static Meter parse(final byte[] pkt) {
        if (pkt.length < 12) return null;
        // The stored CRC in bytes 10 and 11 is compared with a CRC computed over the first 10
        // bytes.
        int crc = ((pkt[10] & 0xFF) << 8) | (pkt[11] & 0xFF);
        if (crc16(pkt, 0, 10) != crc) return null;
        return parseIdentity(pkt);
    }

    /** header parse, no CRC gate (used after block-CRC verification). */
    static Meter parseIdentity(final byte[] pkt) {
        if (pkt.length < 10) return null;
        Meter m = new Meter();
        // The manufacturer field is little-endian: byte 2 is the low byte and byte 3 the high
        // byte. The masks bind before the OR.
        m.manufacturer = decodeManufacturer(pkt[2] & 0xFF | ((pkt[3] & 0xFF) << 8));
        long id = 0, mul = 1;
        for (int i = 0; i < 4; i++) {
            // Reverses the BCD order from buildFrame, weighting pair i by 100 to the power i.
            id += (long) fromBcd(pkt[4 + i] & 0xFF) * mul;
            mul *= 100;
        }
        m.id = id;
        m.version = pkt[8] & 0xFF;
        m.type = pkt[9] & 0xFF;
        return m;
    }

    /**
     * strip per-16-byte-block CRCs -> data fields (EN 13757-4 format A).
     * Layout: 10-byte header block (10 data + 2 CRC), then data in blocks of ≤16 bytes each
     * followed by a 2-byte CRC. Returns the de-framed stream or null on any CRC failure.
     */
    static byte[] deframeFormatA(final byte[] pkt) {
        if (pkt.length < 12) return null;
        int L = pkt[0] & 0xFF;
        if (L < 9) return null;
        // block 0: 10 header data bytes + 2 CRC
        if (crc16(pkt, 0, 10) != be16(pkt, 10)) return null;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(pkt, 0, 10);
        // Data bytes after the header block number L - 9. For L = 44, the 35 bytes come as blocks
        // of 16, 16 and 3, each followed by its own CRC.
        int idx = 12, remaining = L - 9;   // remaining data fields after the 10-byte header block
        while (remaining > 0) {
            int n = Math.min(16, remaining);
            // A truncated buffer is rejected before any CRC is read past its end.
            if (idx + n + 2 > pkt.length) return null;
            if (crc16(pkt, idx, n) != be16(pkt, idx + n)) return null;
            out.write(pkt, idx, n);
            idx += n + 2;
            remaining -= n;
        }
        // The result has no CRC bytes: the 10 header bytes plus L - 9 data bytes, so L + 1 bytes
        // in all.
        return out.toByteArray();
    }

    /** CRC-checked de-framed identity (every block, incl. data CRCs, verified). */
    static Meter parseFull(final byte[] pkt) {
        // Any block CRC failure gives null, so no Meter is produced from a partly corrupted frame.
        byte[] df = deframeFormatA(pkt);
        return (df == null) ? null : parseIdentity(df);
    }

    private static int be16(final byte[] b, final int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** Build a format-A frame: header + CRC'd data blocks of ≤16 bytes. */
    static byte[] buildFormatAFrame(final String mfr, final int id, final int version,
                                    final int typeByte, final byte[] data) {
        int m = manufacturerCode(mfr);
        byte[] hdr = new byte[10];
        hdr[0] = (byte) (9 + data.length);          // L
        hdr[1] = 0x44;
        hdr[2] = (byte) (m & 0xFF);
        hdr[3] = (byte) ((m >> 8) & 0xFF);
        int v = id;
        for (int i = 0; i < 4; i++) { hdr[4 + i] = (byte) toBcd(v % 100); v /= 100; }
        hdr[8] = (byte) version;
        hdr[9] = (byte) typeByte;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(hdr, 0, 10);
        // The header CRC comes straight after the 10 header bytes. This is the layout that
        // deframeFormatA expects and that the Framer's length formula counts.
        writeCrc(out, crc16(hdr, 0, 10));
        int idx = 0;
        while (idx < data.length) {
            // Blocks hold 16 bytes, except the last, which holds whatever is left.
            int n = Math.min(16, data.length - idx);
            out.write(data, idx, n);
            writeCrc(out, crc16(data, idx, n));
            idx += n;
        }
        return out.toByteArray();
    }

    private static void writeCrc(final java.io.ByteArrayOutputStream out, final int crc) {
        out.write((crc >> 8) & 0xFF);
        out.write(crc & 0xFF);
    }

    /**
     * Valid for 0 to 99, which the id % 100 callers guarantee for non-negative ids.
     */
    private static int toBcd(final int v) { return ((v / 10) << 4) | (v % 10); }

    static int manufacturerCode(final String mfr) {
        // Padding with "AAA" and cutting to three letters means shorter input still yields three
        // characters. Each letter takes five bits, with A = 1. For example "CGD" gives (3 << 10) |
        // (7 << 5) | 4 = 0x0CE4.
        String up = (mfr + "AAA").substring(0, 3).toUpperCase(Locale.US);
        return ((up.charAt(0) - 64) << 10) | ((up.charAt(1) - 64) << 5) | (up.charAt(2) - 64);
    }

    static String decodeManufacturer(final int m) {
        // Inverse of manufacturerCode: each five-bit field plus 64 gives back its letter, so
        // 0x0CE4 decodes to "CGD".
        return "" + (char) (((m >> 10) & 31) + 64) + (char) (((m >> 5) & 31) + 64) + (char) ((m & 31) + 64);
    }

    static String deviceType(final int t) {
        switch (t) {
            case 0x02: return "electricity";
            case 0x03: return "gas";
            case 0x04: return "heat";
            case 0x06: return "warm water";
            case 0x07: return "water";
            case 0x08: return "heat cost";
            case 0x16: return "cold water";
            // Any type byte not listed is shown as hex, for example 0x1b as "type 0x1b".
            default:   return "type 0x" + Integer.toHexString(t);
        }
    }

    /**
     * Nibbles are not checked for being valid BCD; 0x1F would give 1 * 10 + 15 = 25.
     */
    private static int fromBcd(final int b) { return ((b >> 4) & 0xF) * 10 + (b & 0xF); }

    /**
     * Plain holder that parseIdentity fills from the header. emit reads the manufacturer and id as
     * the meter's key.
     */
    static final class Meter {
        String manufacturer;
        long id;
        int version;
        int type;
    }
}

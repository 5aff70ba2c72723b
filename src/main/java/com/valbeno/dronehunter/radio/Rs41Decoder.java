package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.ReedSolomon;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RS41 radiosonde (sounding balloon) decoder.
 * <p>
 * Drives the shared rtl_sdr IQ stream into {@link FskDemod} (GFSK clock + decision) and
 * {@link Framer} (32-bit header word-search), which de-mask a full frame, check its
 * Reed–Solomon syndromes and parse it. The demod→FEC→decode chain is exercised by
 * {@link #runSelfTest()}.</p>
 */
public class Rs41Decoder {

    private static final String TAG = "Rs41Decoder";

    /** RS41 sonde frequency tuned by the decoder. */
    public static final long FREQ_HZ = 404_000_000L;

    // --- RS41 air-interface constants (4800 Bd GFSK) ---
    static final int SDR_RATE = 240_000;
    static final double BAUD = 4800.0;
    static final double DEV_HZ = 2400.0;

    // Frame layout: 4-byte sync, then 48 masked bytes = 24 data + 24 parity.
    static final byte[] HEADER = new byte[]{0x10, (byte) 0xB6, (byte) 0xCA, 0x11};
    /** Full 8-byte RS41 sync word; HEADER is its first four bytes. */
    static final byte[] REAL_HEADER8 = new byte[]{0x10, (byte) 0xB6, (byte) 0xCA, 0x11, 0x22, (byte) 0x96, 0x12, (byte) 0xF8};
    static final int DATA_LEN = 24;
    static final int RS_PARITY = 24;
    /** Serial/ID is the first data bytes (8, space-padded). The position follows as three 4-byte
     *  little-endian int32s = cm in ECEF (X/Y/Z), converted to WGS-84 on decode. */
    static final int SERIAL_LEN = 8;

    private static final double SEMI_MAJOR_AXIS = 6378137.0;
    private static final double ECC_SQ = 6.6943799901413165e-3; // e^2 for WGS-84
    private static final double FLATTENING = 1.0 / 298.257223563;
    private static final double SECOND_ECC_SQ = ECC_SQ / (1.0 - ECC_SQ); // (a^2 - b^2)/b^2
    private static final double SEMI_MINOR_AXIS = SEMI_MAJOR_AXIS * (1.0 - FLATTENING);

    /**
     * RS41 per-byte data masking sequence. The transmitted frame is XOR'ed with this 64-entry table
     * keyed by byte index mod 64; it repeats once per 512 bits. Symmetric, so masking the received
     * bytes un-does it.
     */
    static final int[] MASK = {
            0x96, 0x83, 0x3e, 0x51, 0xb1, 0x49, 0x08, 0x98, 0x32, 0x05, 0x59, 0x0e, 0xf9, 0x44, 0xc6, 0x26,
            0x21, 0x60, 0xc2, 0xea, 0x79, 0x5d, 0x6d, 0xa1, 0x54, 0x69, 0x47, 0x0c, 0xdc, 0xe8, 0x5c, 0xf1,
            0xf7, 0x76, 0x82, 0x7f, 0x07, 0x99, 0xa2, 0x2c, 0x93, 0x7c, 0x30, 0x63, 0xf5, 0x10, 0x2e, 0x61,
            0xd0, 0xbc, 0xb4, 0xb6, 0x06, 0xaa, 0xf4, 0x23, 0x78, 0x6e, 0x3b, 0xae, 0xbf, 0x7b, 0x4c, 0xc1};
    // GF(2^8) Reed–Solomon (primitive polynomial 0x11d) with RS_PARITY parity symbols.
    static final ReedSolomon RS = new ReedSolomon(0x11d, 0, 1, RS_PARITY);

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private FskDemod demod;

    /** Attaches the decoder to the shared {@link RtlSdrManager}, tunes it and starts streaming. */
    public void start(RtlSdrManager manager) {
        // A second start while running is a no-op, which keeps the callback and demodulator from
        // being replaced mid-stream.
        if (running.getAndSet(true)) return;
        radio = manager;

        Framer framer = new Framer(this::emit);
        // The demodulator is created before the callback is installed, so the first samples
        // already find a demod.
        demod = new FskDemod(SDR_RATE, BAUD, framer::bit);

        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override
            public void onSamplesReceived(byte[] samples, int length) {
                // stop() leaves the callback installed, so this check drops samples that arrive
                // after stopping.
                if (!running.get() || demod == null) return;
                demod.pushIq(samples, length);
            }

            @Override
            public void onError(String msg) { Log.e(TAG, "err " + msg); }

            @Override
            public void onDeviceAttached(String name) { /* owned elsewhere */ }

            @Override
            public void onDeviceDetached() { /* owned elsewhere */ }

            @Override
            public void onDeviceReady(int fd, long freqHz) { /* owned elsewhere */ }
        });

        // Rate and frequency are set before streaming starts, so no samples are produced with the
        // wrong tuning.
        radio.setSampleRate(SDR_RATE);
        radio.setFrequency(FREQ_HZ);
        radio.startStreaming();
        Log.i(TAG, "RS41 radiosonde decoder started @ " + FREQ_HZ
                + " Hz (GFSK front-end live)");
    }

    public void stop() {
        // Only the call that flips running from true to false stops the stream. Repeated stops do
        // nothing.
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "RS41 decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void emit(Sonde s) {
        // Locale.US keeps a decimal point in the coordinates regardless of device locale.
        String summary = String.format(Locale.US,
                "Radiosonde %s @ %.5f,%.5f  %.0f m", s.serial, s.lat, s.lon, s.altM);
        DetectionBus.get().post(new BusDetection(BusDetection.Type.RADIOSONDE)
                .from("Rs41Decoder").freq(FREQ_HZ).label(summary)
                .severity(BusDetection.Severity.LOW)
                .modulation("RS41 GFSK 4800, RS FEC")
                .identifier(s.serial).position(s.lat, s.lon).altitude(s.altM));
        Log.i(TAG, "RS41-DECODED " + summary);
    }

    /**
     * Deterministic round-trip through the full over-the-air chain: build frame → RS encode → mask →
     * GFSK modulate → {@link FskDemod} clock/decide → {@link Framer} sync → de-mask → RS syndrome
     * check → parse. Posts a PASS/check result.
     */
    public void runSelfTest() {
        // Runs off the caller's thread, and the catch of Throwable means a failure is only logged.
        new Thread(() -> {
            try {
                byte[] frame = buildFrame("V1234567", 38.5820, -78.1450, 12000.0);
                byte[] iq = modulateFrameIq(frame);

                Sonde out = decodeIq(iq, SDR_RATE);

                // 0.001° is roughly 111 m of latitude, and altitude may be off by up to 50 m.
                // Centimetre rounding adds at most 0.5 cm per axis.
                boolean pass = out != null
                        && "V1234567".equals(out.serial)
                        && Math.abs(out.lat - 38.5820) < 0.001
                        && Math.abs(out.lon - (-78.1450)) < 0.001
                        && Math.abs(out.altM - 12000.0) < 50;
                String detail = pass ? "*** PASS ***" : "check";
                if (out != null) detail += " " + out.serial
                        + String.format(Locale.US, " %.4f,%.4f", out.lat, out.lon);

                DetectionBus.get().post(new BusDetection(BusDetection.Type.RADIOSONDE)
                        .from("Rs41Decoder").freq(FREQ_HZ)
                        .label("RS41 self-test " + detail)
                        .severity(BusDetection.Severity.LOW)
                        .modulation("RS41 RS FEC / ECEF").selfTest());
                Log.i(TAG, "self-test ok=" + pass);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "Rs41Decoder-SelfTest").start();
    }

    // ============================================================ pipeline core

    /** HEADER packed big-endian into a 32-bit word for the bit-level search. */
    private static int headerAsBits() {
        int v = 0;
        // The & 0xFF stops sign extension of bytes above 0x7F such as 0xB6 and 0xCA, which would
        // otherwise set the upper bits of v.
        for (byte b : HEADER) v = (v << 8) | (b & 0xFF);
        return v;
    }

    /**
     * Accumulates demodulated bits, word-searches the 32-bit HEADER, and — once 48 masked bytes
     * after the header are collected — de-masks, checks the Reed–Solomon syndromes, and parses.
     */
    static final class Framer {
        /**
         * Big-endian packing matches the MSB-first shift in bit(), so the last 32 received bits
         * line up with HEADER's byte order.
         */
        private static final int HEADER_BITS = Rs41Decoder.headerAsBits();
        /**
         * 48 bytes × 8 = 384 bits collected after each header match.
         */
        private static final int BITS_PER_FRAME = (DATA_LEN + RS_PARITY) * 8; // 48 bytes after the header

        private final SondeSink sink;
        private int reg = 0;          // rolling 32-bit OTA window for header match
        private int cpos = -1;        // -1 = hunting; else index in collect[]
        private final int[] collect = new int[BITS_PER_FRAME];

        Framer(SondeSink sink) { this.sink = sink; }

        /** Feed one demodulated bit. Reports a decoded sonde (if any) to the sink. */
        void bit(int bit) {
            if (cpos < 0) {
                reg = ((reg << 1) | (bit & 1));
                // reg keeps only the newest 32 bits because older bits shift out of the int. Up to
                // 2 differing bits still count as a header match.
                if (Integer.bitCount(reg ^ HEADER_BITS) <= 2) cpos = 0; // tolerate a couple of bit errors
            } else {
                collect[cpos++] = bit & 1;
                if (cpos == collect.length) {
                    // unpack collected bits into the OTA byte stream (4 header bytes + 48 masked bytes)
                    byte[] frame = new byte[HEADER.length + DATA_LEN + RS_PARITY];
                    // The nominal HEADER is written here, not the received bits, so decode()'s
                    // exact header search succeeds even when the match above tolerated bit errors.
                    System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
                    for (int i = 0; i < (DATA_LEN + RS_PARITY); i++) {
                        int v = 0;
                        // Packs MSB-first, the same order modulateFrameIq puts bits on air.
                        for (int b = 0; b < 8; b++) v = (v << 1) | collect[i * 8 + b];
                        frame[HEADER.length + i] = (byte) v;
                    }
                    Sonde s = Rs41Decoder.decode(frame);
                    if (s != null && sink != null) sink.onSonde(s);
                    // Resets after every full frame, whether or not it decoded, so one bad frame
                    // never blocks the next header search.
                    cpos = -1; // re-hunt for the next frame
                }
            }
        }
    }

    /** Full-chain self-test: GFSK IQ in → first decoded {@link Sonde} out (null if none). */
    static Sonde decodeIq(byte[] iq, double sdrRate) {
        Sonde[] out = new Sonde[1];
        // Only the first decoded sonde is kept. Later frames in the same IQ buffer are ignored.
        FskDemod d = new FskDemod(sdrRate, BAUD, new Framer(s -> { if (out[0] == null) out[0] = s; })::bit);
        d.pushIq(iq, iq.length);
        return out[0];
    }

    /** Test modulator: GFSK-modulates a frame from {@link #buildFrame} after a 64-bit preamble. */
    static byte[] modulateFrameIq(byte[] frame) {
        // Build an on-air bit stream: 64 alternating preamble bits, then the frame bytes MSB-first.
        int settleBits = 64;
        int[] bits = new int[settleBits + frame.length * 8];
        // The 64 alternating bits give FskDemod's clock recovery time to settle before the header
        // arrives.
        for (int i = 0; i < settleBits; i++) bits[i] = (i & 1);
        for (int i = 0; i < frame.length; i++)
            for (int b = 0; b < 8; b++) bits[settleBits + i * 8 + b] = ((frame[i] & 0xFF) >>> (7 - b)) & 1;
        return FskDemod.modulateGfsk(bits, SDR_RATE, BAUD, DEV_HZ);
    }

    // ============================================================ decode / build (RS(48,24))

    /** Test helper: serial + WGS-84 → a full OTA frame: 4-byte header + RS-encoded, masked data. */
    static byte[] buildFrame(String serial, double lat, double lon, double altM) {
        byte[] data = new byte[DATA_LEN];
        // Longer serials are cut to 8 characters and shorter ones padded with spaces, which
        // decode() trims off. A null serial becomes "null    ".
        String sn = (serial + "        ").substring(0, SERIAL_LEN); // space-pad to 8
        // Expects single-byte characters. Only the first SERIAL_LEN encoded bytes are copied.
        System.arraycopy(sn.getBytes(), 0, data, 0, SERIAL_LEN);
        double[] e = geodeticToEcef(lat, lon, altM);                // centimetres, 4-byte LE each
        // Centimetres fit in int32. At lat 0, lon 0, h 0, X is 6378137 m = 637,813,700 cm, below
        // 2,147,483,647.
        putI32(data, 8, (int) Math.round(e[0] * 100.0));
        putI32(data, 12, (int) Math.round(e[1] * 100.0));
        putI32(data, 16, (int) Math.round(e[2] * 100.0));

        int[] block = new int[DATA_LEN];
        for (int i = 0; i < DATA_LEN; i++) block[i] = data[i] & 0xFF;
        int[] cw = RS.codeword(block);                              // data + parity symbols

        byte[] frame = new byte[HEADER.length + cw.length];
        System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
        for (int i = 0; i < cw.length; i++) frame[HEADER.length + i] = (byte) (cw[i] ^ MASK[i % MASK.length]);
        return frame;
    }

    /**
     * Decode ONE OTA frame (binary packet): find the sync header, de-mask, check the Reed–Solomon
     * syndromes, and parse serial + WGS-84. Returns null if the header isn't present, the frame is
     * too short, or the syndromes are not all zero.
     */
    static Sonde decode(byte[] frame) {
        int start = findHeader(frame);
        if (start < 0) return null;
        int of = HEADER.length;
        if (start + of + DATA_LEN + RS_PARITY > frame.length) return null;

        int[] work = new int[DATA_LEN + RS_PARITY];
        for (int i = 0; i < work.length; i++) {
            // Mask index restarts at 0 on the first byte after the header. 48 bytes is fewer than
            // 64, so the table never wraps within one frame.
            work[i] = (frame[start + of + i] & 0xFF) ^ MASK[i % MASK.length]; // de-mask then RS view
        }
        // Syndromes are only checked, never used for correction, so a frame with any symbol error
        // is dropped.
        if (!RS.syndromesZero(work)) return null; // codeword contains errors
        byte[] data = new byte[DATA_LEN];
        // The first DATA_LEN symbols are the data and the parity follows them, the same layout
        // buildFrame gets from RS.codeword.
        for (int i = 0; i < DATA_LEN; i++) data[i] = (byte) work[i];

        Sonde s = new Sonde();
        s.serial = new String(data, 0, SERIAL_LEN).trim();
        double x = getI32(data, 8) / 100.0, y = getI32(data, 12) / 100.0, z = getI32(data, 16) / 100.0;
        double[] ll = ecefToGeodetic(x, y, z);
        s.lat = ll[0];
        s.lon = ll[1];
        s.altM = ll[2];
        return s;
    }

    /** Absolute index of the 4-byte sync header in {@code frame}, or -1. */
    private static int findHeader(byte[] frame) {
        for (int i = 0; i + HEADER.length <= frame.length; i++) {
            int k = 0;
            while (k < HEADER.length && frame[i + k] == HEADER[k]) k++;
            if (k == HEADER.length) return i;
        }
        return -1;
    }

    private static void putI32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        // The top byte carries the sign bit, so negative coordinates round-trip through getI32.
        // For example, lon −78.145 gives a negative Y.
        b[off + 3] = (byte) (v >> 24);
    }

    private static int getI32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    // ============================================================ ECEF <-> WGS-84 geodesy

    /** Geodetic → ECEF. Returns {x,y,z} in metres. */
    static double[] geodeticToEcef(double latDeg, double lonDeg, double hMetres) {
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
        double n = SEMI_MAJOR_AXIS / Math.sqrt(1.0 - ECC_SQ * sinLat * sinLat);
        return new double[]{
                (n + hMetres) * cosLat * Math.cos(lon),
                (n + hMetres) * cosLat * Math.sin(lon),
                (n * (1.0 - ECC_SQ) + hMetres) * sinLat
        };
    }

    /** ECEF → geodetic (Bowring closed-form). Returns {latDeg, lonDeg, hMetres}. */
    static double[] ecefToGeodetic(double x, double y, double z) {
        double lon = Math.atan2(y, x);
        double p = Math.sqrt(x * x + y * y);
        // theta is the parametric-latitude estimate that the closed form uses in place of
        // iterating.
        double theta = Math.atan2(z * SEMI_MAJOR_AXIS, p * SEMI_MINOR_AXIS);
        double sinT = Math.sin(theta), cosT = Math.cos(theta);
        double lat = Math.atan2(z + SECOND_ECC_SQ * SEMI_MINOR_AXIS * sinT * sinT * sinT,
                p - ECC_SQ * SEMI_MAJOR_AXIS * cosT * cosT * cosT);
        double sinLat = Math.sin(lat);
        double n = SEMI_MAJOR_AXIS / Math.sqrt(1.0 - ECC_SQ * sinLat * sinLat);
        // As |lat| approaches 90°, both p and cos(lat) approach zero.
        double h = p / Math.cos(lat) - n;
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon), h};
    }

    // ============================================================ types

    interface SondeSink { void onSonde(Sonde s); }

    static final class Sonde {
        String serial;
        double lat, lon, altM;
    }
}

package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Standalone DSC (Digital Selective Calling) decoder — modem + framing +
 * checksum/validation.
 *
 * Calls are received as 1200-baud FSK through the shared FskDemod. A call is a
 * dot-pattern preamble, the 16-bit sync 0x8D5B, then a fixed frame of 10-bit
 * symbols (7 information bits + 3 check bits):
 *
 *   [format] [format] [5 MMSI symbols] [category] [telecommand] [checksum]
 *
 * The format code 112 = DISTRESS (reported as critical), as does category 112.
 * The MMSI (9 decimal digits, 2 digits per symbol) identifies the caller.
 *
 * Error detection is built into every 10-bit symbol: the 3 check bits are
 * `checkBits(v) = 7 - bitCount(v & 0x7F)` and a symbol is valid iff
 * `(sym>>7) == checkBits(sym&0x7F)`, so any single-bit corruption is
 * detectable. A call is accepted only with sync + every symbol valid + the
 * checksum symbol matching.
 *
 * The symbol coding is self-testable offline — no SDR, no RF:
 *
 *     call -> buildCall -> decode -> call'
 *
 * and {@link #modulateFrameIq} / {@link #decodeIq} round-trip a frame through
 * the real FskDemod + Framer.
 *
 * Tuning: 156.525 MHz = VHF marine Channel 70.
 */
public class DscDecoder {
    private static final String TAG = "DscDecoder";

    /** Marine VHF DSC calling frequency = Channel 70 (Hz). */
    public static final long FREQ_HZ = 156_525_000L;
    static final double BAUD = 1200.0;
    /** SDR capture rate fed to FskDemod (divisible by the 1200 baud; 200 spb). */
    static final int SDR_RATE = 240_000;
    /** FSK deviation (Hz) used when modulating a test frame. */
    static final double DEV_HZ = 400.0;

    /** Symbols per call frame (each symbol = 7 info bits + 3 check bits). */
    static final int CALL_SYMBOLS = 10;

    /** 16-bit DSC sync (always preceded by the dot-pattern preamble). Used to ALIGN. */
    static final int SYNC16 = 0x8D5B;

    /** One decoded DSC call (error-checked). */
    static final class Call {
        int format;     // 112 distress, 116 all-ships, 114 group, 120 individual,
                        // 123 individual auto, 102 geographic area
        int category;   // 100 routine, 108 safety, 110 urgency, 112 distress
        long mmsi;      // caller's 9-digit Maritime Mobile Service Identity
    }

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private FskDemod demod; // shared FSK front-end

    public void start(RtlSdrManager sdr) {
        // A second start while running returns at once, without re-registering the callback or
        // re-tuning.
        if (running.getAndSet(true)) return;
        radio = sdr;
        demod = new FskDemod(SDR_RATE, BAUD,
                new Framer((Call c) -> emit(c)) ::bit);
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int length) {
                // Buffers arriving after stop() are dropped even if the SDR still delivers them.
                if (running.get() && demod != null) demod.pushIq(iq, length);
            }
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int g, long f) {}
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
        });
        sdr.setSampleRate(SDR_RATE);
        sdr.setFrequency(FREQ_HZ);
        sdr.startStreaming();
        Log.i(TAG, "DSC decoder started @ 156.525 MHz (Ch70, FskDemod front-end live)");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "DSC decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void emit(Call c) {
        // %09d keeps leading zeros so the MMSI always shows 9 digits.
        String s = String.format(Locale.US,
                "DSC %s from MMSI %09d (%s)", formatName(c.format), c.mmsi,
                categoryName(c.category));
        DetectionBus.get().post(new BusDetection(BusDetection.Type.DSC_CALL).from(TAG)
                .freq(FREQ_HZ).label(s)
                .severity(c.format == 112 || c.category == 112
                        ? BusDetection.Severity.CRITICAL : BusDetection.Severity.MEDIUM)
                .modulation("DSC FSK 170 Hz shift, 100 baud, 10-bit ECC")
                .identifier("MMSI-" + c.mmsi));
        Log.i(TAG, "DSC-DECODED " + s);
    }

    // ---------------------------------------------------------------------
    // Self-test (offline, no SDR).
    // ---------------------------------------------------------------------

    /**
     * Offline round-trip at the symbol level: build a valid call, then decode
     * the symbol frame back to the call.
     */
    public void runSelfTest() {
        new Thread(() -> {
            try {
                int fmt = 116; // all-ships
                int cat = 108; // safety
                long mmsi = 366123456L;
                int[] syms = buildCall(fmt, cat, mmsi);
                Call rt = decode(syms);
                boolean pass = rt != null && rt.mmsi == mmsi && rt.format == fmt;
                DetectionBus.get().post(new BusDetection(BusDetection.Type.DSC_CALL).from(TAG)
                        .freq(FREQ_HZ).label("DSC self-test " + (pass ? "*** PASS ***" : "check")
                                + (rt != null ? String.format(Locale.US, " MMSI %09d", rt.mmsi) : ""))
                        .severity(BusDetection.Severity.LOW)
                        .modulation("DSC 10-bit ECC / MMSI").selfTest());
                Log.i(TAG, "self-test ok=" + pass);
            } catch (Throwable t) { Log.e(TAG, "self-test failed: " + t, t); }
        }, "DscDecoder-SelfTest").start();
    }

    /**
     * Offline end-to-end check through the real demod: push IQ at an explicit
     * sample rate into an FskDemod + the bit Framer (no SDR) and return the
     * first decoded call, or null.
     */
    static Call decodeIq(byte[] iq, double sampleRate) {
        final Call[] out = new Call[1];
        // Only the first call is kept. Later calls in the same IQ are ignored.
        Framer framer = new Framer(c -> { if (out[0] == null) out[0] = c; });
        FskDemod demod = new FskDemod(sampleRate, BAUD, framer::bit);
        demod.pushIq(iq, iq.length);
        return out[0];
    }

    // ---------------------------------------------------------------------
    // FSK-modulate a frame of 10-bit symbols to IQ.
    // ---------------------------------------------------------------------
    /**
     * FSK-modulate a frame to IQ through the shared {@link FskDemod#modulateGfsk}:
     * 64 alternating preamble bits, the 16-bit sync, then the symbols.
     *
     * @param symbols DSC symbols (10-bit values), MSB-first within the symbol
     * @param sampleRate Hz
     */
    static byte[] modulateFrameIq(int[] symbols, double sampleRate) {
        // For a 10-symbol call this is 64 + 16 + 100 = 180 bits.
        int nbits = 64 + 16 + symbols.length * 10;
        int[] bits = new int[nbits];
        int p = 0;
        for (int i = 0; i < 64; i++) bits[p++] = i & 1;
        for (int i = 15; i >= 0; i--) bits[p++] = (SYNC16 >> i) & 1;
        // MSB-first, so each symbol's 3 check bits go out before its info bits. Framer.bit
        // reassembles in the same order.
        for (int s : symbols) for (int i = 9; i >= 0; i--) bits[p++] = (s >> i) & 1;
        return FskDemod.modulateGfsk(bits, sampleRate, BAUD, DEV_HZ);
    }

    // ---------------------------------------------------------------------
    // 10-bit symbol coding (ECC built in: any single flip is detectable).
    // ---------------------------------------------------------------------

    /** The 3 check bits for a 7-bit info value: 7 − bitCount(info). */
    static int checkBits(int info7) { return 7 - Integer.bitCount(info7 & 0x7F); }

    /** Encode a 7-bit info value to a valid 10-bit symbol (info in LOW 7, check in HIGH 3). */
    static int encodeSymbol(int info7) {
        // checkBits is 0..7, so it fits the top 3 bits. For example, info 116 has 4 set bits, so
        // check = 3 and the symbol is (3<<7)|116 = 500.
        return (checkBits(info7) << 7) | (info7 & 0x7F);
    }

    /** Decode a 10-bit symbol to its 7-bit info value, or −1 if the ECC check fails. */
    static int decodeSymbol(int sym) {
        int info7 = sym & 0x7F;
        // Only bits 9..7 are compared. Any bits above bit 9 are ignored.
        return ((sym >> 7) & 7) == checkBits(info7) ? info7 : -1;
    }

    // ---------------------------------------------------------------------
    // Symbol-frame build / decode (fixed-length frame).
    // ---------------------------------------------------------------------

    /**
     * Build a call symbol frame (10-bit symbols, in order):
     * [format, format, 5×symbol(mmsi), category, telecommand("no information"=127),
     *  checksum]. The checksum is the XOR of all data symbols' low-7 values so
     * the receiver can verify the whole frame (checked by decode()).
     */
    static int[] buildCall(int format, int category, long mmsi) {
        // Encode MMSI into 5 symbols (2 digits each, last pair fills the last symbol).
        int[] mmsiSyms = mmsiSymbols(mmsi);
        // 2 format + 5 MMSI + category + telecommand + checksum = 10. This must equal CALL_SYMBOLS
        // or the Framer will never see a complete call.
        int[] raw = new int[2 + 5 + 3];
        int k = 0;
        raw[k++] = format;       // format
        raw[k++] = format;       // format repetition
        for (int v : mmsiSyms) raw[k++] = v;
        raw[k++] = category;     // category
        raw[k++] = 127;          // telecommand: no information
        // Checksum = XOR of all data symbols' low-7.
        int sum = 0;
        for (int i = 0; i < k; i++) sum ^= raw[i];
        raw[k++] = sum & 0x7F;
        int[] frame = new int[k];
        // encodeSymbol keeps only the low 7 bits, so format and category codes must be ≤127.
        for (int i = 0; i < k; i++) frame[i] = encodeSymbol(raw[i]);
        return frame;
    }

    /**
     * Decode a symbol frame. Returns null if any symbol fails ECC, the
     * checksum mismatches, or the frame is too short — so a corrupted call
     * never yields a wrong MMSI.
     */
    static Call decode(int[] symbols) {
        // decode reads info[2..7] for MMSI and category, so fewer than 9 symbols cannot be parsed.
        // The Framer always passes CALL_SYMBOLS (10).
        if (symbols.length < 9) return null; // need at least the fixed fields + checksum
        int[] info = new int[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            info[i] = decodeSymbol(symbols[i]);
            if (info[i] < 0) return null; // ECC failure => whole call rejected
        }
        // Verify checksum over all data symbols before the trailing checksum symbol.
        int sum = 0;
        // The checksum covers every symbol but the last, including both format copies and the
        // telecommand.
        for (int i = 0; i < info.length - 1; i++) sum ^= info[i];
        if ((sum & 0x7F) != info[info.length - 1]) return null;

        Call c = new Call();
        c.format = info[0];
        long mmsi = 0;
        for (int i = 0; i < 5; i++) mmsi = mmsi * 100 + info[2 + i];
        // Undoes the ×10 shift in mmsiSymbols. For example, symbols 36,61,23,45,60 rebuild
        // 3661234560, and /10 gives MMSI 366123456. The low digit of the last symbol is always
        // dropped, whatever it holds.
        c.mmsi = mmsi / 10L;       // last symbol uses only its high digit (5×2=10 ≥9 digits)
        c.category = info[7];
        return c;
    }

    /** Pack a 9-digit MMSI into 5 two-digit symbols (last symbol high digit only). */
    static int[] mmsiSymbols(long mmsi) {
        // A 9-digit MMSI times 10 gives 10 digits, exactly five pairs. For example, 366123456
        // becomes 3661234560.
        long m = mmsi * 10L; // shift so digits align to 5 symbols
        int[] out = new int[5];
        // Fills from the end so out[0] holds the most significant pair. Each pair is 0..99, which
        // fits the 7 info bits (max 127).
        for (int i = 4; i >= 0; i--) { out[i] = (int) (m % 100L); m /= 100L; }
        return out;
    }

    // ---------------------------------------------------------------------
    // Code -> name tables (for the detection label).
    // ---------------------------------------------------------------------
    static String formatName(int f) {
        switch (f) {
            case 112: return "DISTRESS";
            case 116: return "all-ships";
            case 114: return "group call";
            case 120: return "individual";
            case 123: return "individual (auto)";
            case 102: return "geographic area";
            default:  return "format " + f;
        }
    }

    static String categoryName(int c) {
        switch (c) {
            case 112: return "distress";
            case 110: return "urgency";
            case 108: return "safety";
            case 100: return "routine";
            default:  return "cat " + c;
        }
    }

    // ---------------------------------------------------------------------
    // Streaming bit framer: hunt for 0x8D5B (up to 2 bit errors), then collect
    // a fixed frame of 10-bit symbols and decode it, emitting a Call.
    // ---------------------------------------------------------------------
    interface CallSink { void onCall(Call c); }

    static final class Framer {
        private int reg = 0;
        private boolean synced = false;
        private int cur = 0, bitcnt = 0;
        private int[] symbols = new int[CALL_SYMBOLS];
        private int symIdx = 0;
        private final CallSink sink;
        Framer(CallSink sink) { this.sink = sink; }

        void bit(int b) {
            if (!synced) {
                // Keeps only the last 16 bits, since the int register would otherwise keep growing
                // past the sync width.
                reg = ((reg << 1) | (b & 1)) & 0xFFFF;
                // With up to 2 bit errors allowed, the alternating preamble cannot sync by itself.
                // Its 16-bit windows 0x5555 and 0xAAAA differ from 0x8D5B in 7 and 9 bits.
                if (Integer.bitCount(reg ^ SYNC16) <= 2) {
                    synced = true; symIdx = 0; cur = 0; bitcnt = 0;
                }
                return;
            }
            cur = (cur << 1) | (b & 1);
            bitcnt++;
            if (bitcnt == 10) {                       // one 10-bit symbol
                symbols[symIdx++] = cur & 0x3FF;
                cur = 0; bitcnt = 0;
                if (symIdx == CALL_SYMBOLS) {         // full frame collected
                    // Passes a copy because the symbols array is reused for the next frame.
                    Call c = decode(symbols.clone());
                    if (c != null && sink != null) sink.onCall(c);
                    // After a full frame, good or bad, the hunt restarts from an empty register.
                    // Old frame bits therefore cannot complete a sync match.
                    synced = false; reg = 0;
                }
            }
        }
    }
}

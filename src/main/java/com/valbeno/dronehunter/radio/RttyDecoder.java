package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * **RTTY decoder** — the 5-unit (Baudot/ITA2) teleprinter code at 45.45 baud
 * with a 170 Hz shift.
 *
 * Pipeline (all on-device):
 * <ol>
 *   <li>RTL-SDR IQ → instantaneous frequency via the differential phase of
 *       successive samples (mark/space appear as a frequency step of opposite
 *       sign).</li>
 *   <li>A box-averaging bit slicer with a slow DC tracker recovers the
 *       mark/space level.</li>
 *   <li>An async UART framer pulls 5-bit Baudot codes out of start/data/stop
 *       frames (start = space, stop = mark).</li>
 *   <li>ITA2 LTRS/FIGS shift decoding turns codes into text, which is posted
 *       only when the line's framing-error ratio says the stream looks real.</li>
 * </ol>
 *
 * **Verification:** {@link #runSelfTest()} modulates a known string, pushes the
 * IQ through the decoder and checks that the callsign decodes.
 */
public class RttyDecoder {
    private static final String TAG = "RttyDecoder";

    /** Common HF RTTY parameters (45.45 bd, 170 Hz). */
    public static final double BAUD = 45.45;
    public static final double SHIFT_HZ = 170.0;
    public static final long   DEFAULT_HZ = 145_300_000L;
    /**
     * Sample rate for both the live feed and the self-test; at 45.45 baud this is about 5500.6
     * samples per bit.
     */
    private static final int   RF_RATE = 250_000;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private long freqHz = DEFAULT_HZ;

    public void setFrequency(long hz) { this.freqHz = hz; }

    public void start(RtlSdrManager rm) {
        if (running.getAndSet(true)) return;
        radio = rm;
        // A new Uart on each start zeroes its counters and shift state, which is why lastGood and
        // lastBad are zeroed with it.
        uart = new Uart(RF_RATE, BAUD, this::emitChar);
        lastGood = 0; lastBad = 0;
        lineBuf.setLength(0);
        // While unprimed, the first IQ pair of the new session only seeds the previous sample.
        prevI = 0; prevQ = 0; primed = false;
        rm.setCallback(new RtlSdrManager.RtlSdrCallback() {
            // Blocks that arrive after stop() are dropped here.
            @Override public void onSamplesReceived(byte[] s, int n) { if (running.get()) feed(s, n); }
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
            @Override public void onDeviceAttached(String s) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int a, long b) {}
        });
        rm.setSampleRate(RF_RATE);
        rm.setFrequency(freqHz);
        rm.startStreaming();
        Log.i(TAG, "RTTY decoder started @ " + freqHz + " Hz");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "RTTY decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ----- live feed: differential phase → UART -------------------------
    private Uart uart;
    private int lastGood, lastBad;
    private final StringBuilder lineBuf = new StringBuilder();
    private float prevI, prevQ;
    private boolean primed;

    private void feed(byte[] data, int len) {
        Uart u = uart;
        for (int i = 0; i + 1 < len; i += 2) {
            // Unsigned bytes 0..255 map to about -1..+1 around 127.5.
            float I = ((data[i] & 0xFF) - 127.5f) / 127.5f;
            float Q = ((data[i + 1] & 0xFF) - 127.5f) / 127.5f;
            double freqRef; // instantaneous frequency proxy: the phase of z*conj(z_prev)
            if (!primed) { prevI = I; prevQ = Q; primed = true; continue; }
            // z * conj(z_prev) → phase difference; the sign gives mark vs space.
            float re = prevI * I + prevQ * Q;
            float im = prevI * Q - prevQ * I;
            freqRef = Math.atan2(im, re); // ~ 2π*(f - f_ref)/fs ; sign = mark vs space
            prevI = I; prevQ = Q;
            // At 250 kHz an 85 Hz offset turns 2π·85/250000 ≈ 0.0021 rad per sample, far from the
            // ±π wrap; smoothing and slicing happen in the Uart.
            u.sample(freqRef);
        }
    }

    private void emitChar(char c) {
        if (c == '\r' || c == '\n') {
            // Lines of two characters or fewer skip emitLine, so their UART counts roll into the
            // next posted line's deltas.
            if (lineBuf.length() > 2) emitLine(lineBuf.toString());
            lineBuf.setLength(0);
            return;
        }
        lineBuf.append(c);
        // Posts every 60 characters, so text with no CR or LF still appears.
        if (lineBuf.length() >= 60) { emitLine(lineBuf.toString()); lineBuf.setLength(0); }
    }

    private void emitLine(String text) {
        // Counts since the previous emitted line, not since start.
        int goodDelta = uart.goodChars - lastGood;
        int badDelta = uart.framingErrors - lastBad;
        lastGood = uart.goodChars; lastBad = uart.framingErrors;
        if (!lineLooksReal(goodDelta, badDelta)) return; // demodulated noise
        DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE)
                .from(TAG).freq(freqHz).label("RTTY: " + text.trim())
                .severity(BusDetection.Severity.LOW)
                .modulation("RTTY 45.45/170 Baudot")
                .identifier("RTTY"));
        Log.i(TAG, "RTTY-DECODED " + text);
    }

    // ----- self-test ----------------------------------------------------
    public void runSelfTest() {
        // Runs off the caller's thread; any failure is logged, never thrown.
        new Thread(() -> {
            try {
                double fs = RF_RATE;
                String text = "RYRY DE CGDH 599";
                byte[] iq = modulateIq(text, fs);
                String got = decodeIq(iq, fs);
                // Substring match, so stray characters around the callsign still pass.
                boolean pass = got.toUpperCase(Locale.US).contains("CGDH");
                DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE)
                        .from(TAG).freq(freqHz)
                        .label("RTTY self-test " + (pass ? "*** PASS ***" : "check")
                                + ": \"" + got.trim() + "\"")
                        .severity(BusDetection.Severity.LOW).modulation("RTTY Baudot").selfTest());
                Log.i(TAG, "self-test decoded '" + got + "'");
            } catch (Throwable t) { Log.e(TAG, "self-test failed: " + t, t); }
        }, "RttyDecoder-SelfTest").start();
    }

    // ----- ITA-2 / Baudot tables ---------------------------------------
    static final int LTRS = 31, FIGS = 27;
    /**
     * Indexed by the 5-bit code; unassigned entries stay 0 and are never emitted.
     */
    static final char[] LTR = new char[32], FIG = new char[32];
    static {
        put(3, 'A', '-'); put(25, 'B', '?'); put(14, 'C', ':'); put(9, 'D', '$');
        put(1, 'E', '3'); put(13, 'F', '!'); put(26, 'G', '&'); put(20, 'H', '#');
        put(6, 'I', '8'); put(11, 'J', '\''); put(15, 'K', '('); put(18, 'L', ')');
        put(28, 'M', '.'); put(12, 'N', ','); put(24, 'O', '9'); put(22, 'P', '0');
        put(23, 'Q', '1'); put(10, 'R', '4'); put(5, 'S', '\''); put(16, 'T', '5');
        put(7, 'U', '7'); put(30, 'V', ';'); put(19, 'W', '2'); put(29, 'X', '/');
        put(21, 'Y', '6'); put(17, 'Z', '"');
        // Space, LF and CR are the same in both shifts, so they never force a shift code. Code 0
        // maps to 0, which is neither emitted nor encoded.
        put(4, ' ', ' '); put(2, '\n', '\n'); put(8, '\r', '\r'); put(0, (char)0, (char)0);
    }
    private static void put(int code, char l, char f) { LTR[code] = l; FIG[code] = f; }

    /** Pure-JVM core: IQ → decoded text via the same differential-phase UART chain. */
    static String decodeIq(byte[] iq, double fs) {
        StringBuilder sb = new StringBuilder();
        // Same Uart as the live path, with characters appended straight into the buffer.
        Uart u = new Uart(fs, BAUD, sb::append);
        float pI = 0, pQ = 0; boolean primed = false;
        for (int i = 0; i + 1 < iq.length; i += 2) {
            float I = ((iq[i] & 0xFF) - 127.5f) / 127.5f;
            float Q = ((iq[i + 1] & 0xFF) - 127.5f) / 127.5f;
            if (!primed) { pI = I; pQ = Q; primed = true; continue; }
            float re = pI * I + pQ * Q, im = pI * Q - pQ * I;
            u.sample(Math.atan2(im, re));
            pI = I; pQ = Q;
        }
        return sb.toString();
    }

    /** Text → Baudot codes with LTRS/FIGS shifting. */
    static int[] textToCodes(String s) {
        List<Integer> out = new ArrayList<>();
        // Starts in letters shift, matching the Uart's initial state.
        boolean figs = false;
        for (char ch : s.toUpperCase(Locale.US).toCharArray()) {
            int li = indexOf(LTR, ch), fi = indexOf(FIG, ch);
            // A character in both tables keeps the current shift, and characters in neither are
            // dropped. Example: "599" gives FIGS, 16, 24, 24.
            if (li >= 0 && (!figs || fi < 0)) {
                if (figs && li >= 0 && fi < 0) { out.add(LTRS); figs = false; }
                out.add(li);
            } else if (fi >= 0) {
                if (!figs) { out.add(FIGS); figs = true; }
                out.add(fi);
            }
        }
        int[] a = new int[out.size()]; for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }
    private static int indexOf(char[] t, char c) {
        // Returns the lowest matching code, so the apostrophe, listed at 5 and 11, encodes as 5; 0
        // never matches.
        for (int i = 0; i < t.length; i++) if (t[i] == c && c != 0) return i; return -1;
    }

    /** Text → FSK IQ using the shared {@link FskDemod#modulateFsk}. */
    static byte[] modulateIq(String text, double fs) {
        int[] codes = textToCodes(text);
        List<Integer> bits = new ArrayList<>();
        // 40 mark bits, about 0.88 s, let the box average and DC tracker settle and give a mark
        // level before the first start edge.
        for (int i = 0; i < 40; i++) bits.add(1);                 // idle marking preamble
        for (int code : codes) {
            bits.add(0);                                          // start (space)
            // Least significant bit first, matching how the Uart rebuilds the code.
            for (int i = 0; i < 5; i++) bits.add((code >> i) & 1);
            // The Uart samples only the first stop bit; the second is idle mark ahead of the next
            // start edge.
            bits.add(1); bits.add(1);                             // stop bits (mark)
        }
        int[] b = new int[bits.size()]; for (int i = 0; i < b.length; i++) b[i] = bits.get(i);
        return FskDemod.modulateFsk(b, fs, BAUD, 85.0); // half of the 170 Hz shift
    }

    /**
     * Pure decision: would the channel-watch report a line with these per-line UART
     * deltas? A line is real if we saw at least {@code MIN_GOOD} plausible characters
     * and framing errors are at most 10 % of good characters. Demodulated noise
     * produces a flurry of framing errors instead of clean Baudot codes.
     */
    static boolean lineLooksReal(int goodChars, int framingErrors) {
        final int MIN_GOOD = 5;
        // Integer form of errors ≤ 10 % of good: 20 good chars tolerate 2 errors but not 3, and
        // fewer than 5 good never pass.
        return goodChars >= MIN_GOOD && framingErrors * 10 <= goodChars;
    }

    // ----- the async UART framer ---------------------------------------
    interface CharSink { void ch(char c); }

    /**
     * Sample-rate-agnostic 5-bit async decoder. Smooths the phase estimate with a
     * box average, slices it against a slow DC tracker, and starts a frame on the
     * mark-to-space start edge. Stop bits are at mark (high).
     */
    static final class Uart {
        private final double samplesPerBit;
        private final CharSink sink;
        private final double[] box;
        private double boxSum, dcLevel;
        private int boxPos;
        private final double dcAlpha;
        private int prevLevel = 1;

        private int state = 0;          // 0 idle, 1 data bits, 2 stop bit
        private double clock;
        private int bitIdx, data;
        private boolean figs = false;

        int goodChars, framingErrors;

        Uart(double fs, double baud, CharSink sink) {
            this.samplesPerBit = fs / baud;
            // The box spans about 0.75 bit, about 4125 samples at 250 kHz, and is at least one
            // sample long.
            int box0 = Math.max(1, (int) Math.round(samplesPerBit * 0.75));
            this.box = new double[box0];
            // 0.02 per bit spread over samplesPerBit samples: about 3.6e-6 per sample at 250 kHz,
            // a time constant near 50 bits, so single bits barely move the threshold.
            this.dcAlpha = 0.02 * (baud / fs);
            this.sink = sink;
        }

        void sample(double freqRef) {
            // Running sum: add the newest value and drop the one it overwrites.
            boxSum += freqRef - box[boxPos];
            box[boxPos] = freqRef;
            boxPos = (boxPos + 1) % box.length;
            double smooth = boxSum / box.length;
            dcLevel += dcAlpha * (smooth - dcLevel);
            // 1 means at or above the tracked mean and is taken as mark; 0 is space.
            int cur = (smooth - dcLevel) >= 0 ? 1 : 0;

            switch (state) {
                case 0: // idle — wait for start bit (SPACE after MARK)
                    if (prevLevel == 1 && cur == 0) {
                        state = 1;
                        // 1.5 bits from the start edge lands mid-way through data bit 0, about
                        // 8251 samples here.
                        clock = samplesPerBit * 1.5;
                        bitIdx = 0; data = 0;
                    }
                    break;
                case 1: // data bits, 5 of them
                    clock--;
                    if (clock <= 0) {
                        data |= (cur << bitIdx);
                        bitIdx++;
                        // Adding instead of resetting keeps the fractional bit length from
                        // drifting over the frame.
                        clock += samplesPerBit;
                        // After bit 4 about one bit length remains, so the stop check also lands
                        // mid-bit.
                        if (bitIdx >= 5) state = 2;
                    }
                    break;
                case 2: // stop bit
                    clock--;
                    if (clock <= 0) {
                        // A stop bit at space is a framing error and its code is discarded. Shift
                        // codes count as good even though they print nothing.
                        if (cur == 1) { emit(data); goodChars++; }
                        else framingErrors++;
                        // Back to idle mid-stop-bit; the next frame needs a new mark-to-space
                        // edge.
                        state = 0;
                    }
                    break;
            }
            // Updated in every state, so edge detection compares consecutive samples only.
            prevLevel = cur;
        }

        private void emit(int code) {
            // The shift persists until the other shift code arrives; neither code prints.
            if (code == LTRS) { figs = false; return; }
            if (code == FIGS) { figs = true; return; }
            char c = figs ? FIG[code & 31] : LTR[code & 31];
            if (c != 0 && sink != null) sink.ch(c);
        }
    }
}

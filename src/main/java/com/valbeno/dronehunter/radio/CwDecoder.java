package com.valbeno.dronehunter.radio;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Morse / CW reader on a configurable frequency (default {@link #DEFAULT_HZ}, 144.050 MHz).
 *
 * Front-end: the RTL-SDR tunes to the CW frequency and the incoming IQ is reduced to a {@link #LIVE_ENV_RATE}
 * baseband magnitude ENVELOPE (decimated |I,Q|) by {@link #feedLive}, which is fed directly from the
 * manager's sample callback. The envelope is buffered and handed to {@link #decodeKeying} once the key has
 * been idle long enough, or once the buffer grows too long.
 *
 * A synthetic end-to-end self-test ({@link #runSelfTest}) keys a message into IQ and decodes it again.
 * Decoded text is posted as NFM_VOICE/"CW: …" via the DetectionBus.
 */
public class CwDecoder {

    private static final String TAG = "CwDecoder";
    public static final long   DEFAULT_HZ = 144_050_000L;     // 144.050 MHz
    private static final int    RF_RATE       = 250_000;      // SDR sample rate
    /**
     * Must equal RF_RATE / LIVE_DECIMATE (250,000 / 100 = 2,500). Change all three together or the
     * dit timing in decodeKeying is off.
     */
    private static final double LIVE_ENV_RATE = 2_500.0;      // live envelope sample rate (100 RF samples/point)
    private static final int    LIVE_DECIMATE = 100;
    private final AtomicBoolean running = new AtomicBoolean(false);

    private RtlSdrManager radio;

    private long freqHz = DEFAULT_HZ;

    // live envelope buffer (fed from sample callback): IQ magnitude, flushed to decodeKeying on key-idle
    private final List<Double> envBuf = new ArrayList<>();
    private double peakSeen, deciAcc;
    private int silenceRun, deciCount;

    public void setFrequency(long hz) { freqHz = hz; }

    /** Start streaming the CW frequency through the given (already-attached) radio. Idempotent. */
    public void start(RtlSdrManager radio) {
        // A second start while running is a no-op, so the callback and the tuning are installed
        // only once.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        // Clears the previous run's envelope and levels so a stale half-word is never decoded
        // after a restart.
        envBuf.clear(); peakSeen = 0; deciAcc = 0; silenceRun = 0; deciCount = 0;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            // Samples that arrive after stop() are dropped rather than buffered.
            @Override public void onSamplesReceived(byte[] iq, int len) { if (running.get()) feedLive(iq, len); }
            @Override public void onError(String m) { android.util.Log.e(TAG, "err " + m); }
            @Override public void onDeviceReady(int s, long f) {}
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
        });
        // The rate is set before tuning and streaming because the decimation assumes 250 ks/s.
        radio.setSampleRate(RF_RATE);
        radio.setFrequency(freqHz);
        radio.startStreaming();
        android.util.Log.i(TAG, "CW decoder started @ " + freqHz + " Hz (magnitude-envelope front-end live)");
    }

    /**
     * Live front end, fed straight from the manager's sample callback: take the magnitude of the RTL-SDR IQ,
     * decimate to {@link #LIVE_ENV_RATE}, and append the envelope to the buffer. A keying-idle run comfortably
     * longer than a letter gap hands the captured envelope to {@link #decodeKeying}, as in the synthetic round-trip.
     */
    private void feedLive(byte[] iq, int len) {
        // A trailing odd byte is ignored, since only whole I,Q pairs are used.
        for (int i = 0; i + 1 < len; i += 2) {
            // RTL bytes are unsigned around 127.5. The mask undoes Java's signed byte.
            double I = (iq[i] & 0xFF) - 127.5, Q = (iq[i + 1] & 0xFF) - 127.5;
            deciAcc += Math.hypot(I, Q);
            if (++deciCount >= LIVE_DECIMATE) {
                double env = deciAcc / deciCount; deciAcc = 0; deciCount = 0;
                envBuf.add(env);
                // While keyed, the peak decays 0.1% per point, so it halves in about 693 points (~0.28 s
                // at 2.5 kHz). This lets the level follow a weaker station after a strong one. During a
                // key-up gap the peak is held so the gap keeps counting as silence.
                peakSeen = (env >= peakSeen * 0.30) ? Math.max(peakSeen * 0.999, env) : peakSeen;
                // Points below 30% of the tracked peak count as key-up, and any louder point
                // restarts the run.
                silenceRun = (env < peakSeen * 0.30) ? silenceRun + 1 : 0;
                // flush on a quiet gap so a whole word decodes at once, or on a runaway-length cap
                // (an un-keyed carrier / unsquelched static) so the buffer never grows unbounded
                boolean idleEnd = silenceRun > 2000 && envBuf.size() > 40;
                // Decoding runs synchronously on the sample-callback thread. 2,000 silent points
                // is 0.8 s; the 37,500-point cap is the 15 s bound.
                if (idleEnd || envBuf.size() > 37_500) decodeAndEmit();      // ~15 s @ 2.5 kHz cap
            }
        }
    }

    private void decodeAndEmit() {
        // Fewer than 8 points is treated as noise and discarded without decoding.
        if (envBuf.size() < 8) { envBuf.clear(); return; }
        int n = envBuf.size();
        double[] env = new double[n];
        for (int i = 0; i < n; i++) env[i] = envBuf.get(i);
        // The peak and silence run are reset so the next word learns its own level and needs a
        // fresh gap before the next flush.
        envBuf.clear(); silenceRun = 0; peakSeen = 0;
        String text = decodeKeying(env, LIVE_ENV_RATE);
        emit(text);
    }

    public void stop() {
        // Only the first stop after a start acts. The buffer is left as is and cleared by the next
        // start().
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        android.util.Log.i(TAG, "CW decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void emit(String txt) {
        // Empty or blank decodes are never posted.
        if (txt == null || txt.trim().isEmpty()) return;
        DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE).from(TAG).freq(freqHz)
                .label("CW: " + txt.trim()).severity(BusDetection.Severity.LOW).modulation("CW / Morse (OOK)").identifier("CW"));
        android.util.Log.i(TAG, "CW-DECODED " + txt);
    }

    // ---- in-app self-test: synthesize CW IQ (Morse keying of a 600 Hz tone), run through the envelope
    // front-end, and decode it — end-to-end OOK decode with no RF needed ----
    public void runSelfTest() {
        // Runs on its own thread so the caller is not blocked. Any Throwable is logged, not
        // thrown.
        new Thread(() -> {
            try {
                String sent = "CQ DE N0CALL";
                // At 20 wpm and 8 kHz a dit is 1.2/20 = 60 ms = 480 samples.
                byte[] iq = modulateIq(sent, 20.0, 8000, 600);
                String got = decodeIq(iq, 8000);
                // Comparison ignores case and whitespace runs, because decodeKeying can add
                // leading or doubled spaces.
                boolean ok = normalize(got).equals(normalize(sent));
                DetectionBus.get().post(new BusDetection(BusDetection.Type.NFM_VOICE).from(TAG).freq(freqHz)
                        .label("CW self-test " + (ok ? "*** PASS ***" : "check") + ": \"" + got.trim() + "\"")
                        .severity(BusDetection.Severity.LOW).modulation("CW / Morse").selfTest());
                android.util.Log.i(TAG, "self-test decoded '" + got + "'");
            } catch (Throwable t) { android.util.Log.e(TAG, "self-test failed: " + t, t); }
        }, "CwDecoder-SelfTest").start();
    }

    // =================== Morse tables ===================
    private static final Map<String, Character> MORSE = new HashMap<>();
    private static final Map<Character, String> REV = new HashMap<>();
    /**
     * Fills both directions at once. A repeated code or character would overwrite the earlier
     * entry.
     */
    private static void put(String code, char c) { MORSE.put(code, c); REV.put(c, code); }
    static {
        put(".-", 'A'); put("-...", 'B'); put("-.-.", 'C'); put("-..", 'D'); put(".", 'E'); put("..-.", 'F');
        put("--.", 'G'); put("....", 'H'); put("..", 'I'); put(".---", 'J'); put("-.-", 'K'); put(".-..", 'L');
        put("--", 'M'); put("-.", 'N'); put("---", 'O'); put(".--.", 'P'); put("--.-", 'Q'); put(".-.", 'R');
        put("...", 'S'); put("-", 'T'); put("..-", 'U'); put("...-", 'V'); put(".--", 'W'); put("-..-", 'X');
        put("-.--", 'Y'); put("--..", 'Z'); put("-----", '0'); put(".----", '1'); put("..---", '2');
        put("...--", '3'); put("....-", '4'); put(".....", '5'); put("-....", '6'); put("--...", '7');
        put("---..", '8'); put("----.", '9');
        put(".-.-.-", '.'); put("--..--", ','); put("..--..", '?'); put("-..-.", '/'); put("-...-", '='); put(".-.-.", '+');
        put("-.-.--", '!'); put("---...", ':');
    }

    /**
     * Model-free CW (OOK) keying decoder. Thresholds the input envelope at half its peak, estimates the dit
     * length as the mean of the shortest third of the "on" runs, and discriminates
     * dit/dah/element-gap/letter-gap/word-gap. Threshold-relative so it is robust to the absolute level.
     *
     * @param env     baseband magnitude samples of the CW keying
     * @param envRate the envelope sample rate in Hz
     */
    public static String decodeKeying(double[] env, double envRate) {
        double pk = 0; for (double v : env) pk = Math.max(pk, v);
        // Also covers an empty array, which returns before env[0] is read.
        if (pk <= 0) return "";
        double thr = pk * 0.5;                                              // key down if above half the peak
        List<int[]> runs = new ArrayList<>();                                // {state(1=on,0=off), lengthSamples}
        // Runs alternate on/off and their lengths sum to env.length.
        int state = env[0] > thr ? 1 : 0, len = 1;
        for (int i = 1; i < env.length; i++) {
            int s = env[i] > thr ? 1 : 0;
            if (s == state) len++;
            else { runs.add(new int[]{state, len}); state = s; len = 1; }
        }
        runs.add(new int[]{state, len});
        // KEY-PRESENCE GATE: real OOK keying has a wide value range (carrier on vs. off). An un-keyed carrier
        // (incl. a TPMS FSK tone, or steady output) is near constant and must NOT be decoded into junk.
        // So require the "on" level clearly above the "off" level.
        double hi = 0, lo = 0; int nHi = 0, nLo = 0;
        for (double e : env) { if (e > thr) { hi += e; nHi++; } else { lo += e; nLo++; } }
        // Mean "on" level must be at least twice the mean "off" level. The 1e-12 floor keeps an
        // all-zero off level from demanding nothing at all.
        if (nLo == 0 || nHi == 0 || (hi / nHi) < Math.max(1e-12, lo / nLo) * 2.0) return "";
        // estimate dit as the mean length of the shortest third of the "on" runs
        List<Integer> onRuns = new ArrayList<>();
        for (int[] r : runs) if (r[0] == 1) onRuns.add(r[1]);
        if (onRuns.size() < 3) return "";                                     // too little keying to discriminate dit/dah (steady carrier)
        onRuns.sort(Comparator.naturalOrder());
        // The shortest third is taken because dits outnumber or match dahs in typical text. With
        // 10 on runs, the 3 shortest are averaged.
        double dit = 0; int take = Math.max(1, onRuns.size() / 3);
        for (int i = 0; i < take; i++) dit += onRuns.get(i);
        dit /= take;

        StringBuilder out = new StringBuilder();
        StringBuilder cur = new StringBuilder();
        for (int[] r : runs) {
            // Cut at 2 dits, between the nominal 1-dit dit and 3-dit dah.
            if (r[0] == 1) { cur.append(r[1] > dit * 2 ? '-' : '.'); continue; }
            // Off runs over 5 dits (nominal 7) end a word, and 2–5 dits (nominal 3) end a letter.
            // Shorter ones are element gaps. A long leading silence yields a leading space.
            if (r[1] > dit * 5) { flush(out, cur); out.append(' '); }        // word gap
            else if (r[1] > dit * 2) { flush(out, cur); }                     // letter gap (keep cur across intra-element)
        }
        flush(out, cur);
        return out.toString();
    }

    private static void flush(StringBuilder out, StringBuilder cur) {
        if (cur.length() == 0) return;
        Character c = MORSE.get(cur.toString());
        // Unknown element patterns become '#' so letter count is preserved.
        out.append(c != null ? c : '#');
        cur.setLength(0);
    }

    // =================== synthesis (self-test transmitter): Morse text -> keyed envelope ===================
    /** Key a message -> a baseband on/off keying envelope (1 = carrier on, 0 = off) for {@code wpm} words-per-minute. */
    static double[] keyText(String text, double wpm, double sampleRate) {
        // 1.2 s / wpm is the standard dit length: 20 wpm → 0.06 s.
        double dit = 1.2 / wpm;                                        // dit length in seconds
        int d = (int) Math.round(dit * sampleRate);                     // dit length in samples
        List<Double> s = new ArrayList<>();
        for (int k = 0; k < d * 4; k++) s.add(0.0);                     // leading silence: don't truncate the first letter
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            // Added after the letter's own 3-dit gap, so word spacing totals 7 dits.
            if (c == ' ') { for (int k = 0; k < d * 4; k++) s.add(0.0); continue; }   // word gap (word space)
            // Characters with no Morse code are skipped silently.
            String code = REV.get(c); if (code == null) continue;
            for (int e = 0; e < code.length(); e++) {
                int el = code.charAt(e) == '-' ? d * 3 : d;
                for (int k = 0; k < el; k++) s.add(1.0);                 // element
                for (int k = 0; k < d; k++) s.add(0.0);                  // intra-element gap
            }
            for (int k = 0; k < d * 2; k++) s.add(0.0);                  // so total inter-letter gap = d*3
        }
        double[] out = new double[s.size()]; for (int i = 0; i < out.length; i++) out[i] = s.get(i);
        return out;
    }

    /**
     * Locale.US keeps upper-casing independent of the device locale.
     */
    private static String normalize(String s) { return s.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US); }

    // =================== self-test path (interleaved 8-bit RTL I,Q -> envelope -> decode) ===================
    /** Decode CW from interleaved 8-bit I,Q (the self-test path): take the IQ magnitude, smooth it over 4 samples, then {@link #decodeKeying}. */
    static String decodeIq(byte[] iq, double sampleRate) {
        int n = iq.length / 2; double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            double I = (iq[2 * i] & 0xFF) - 127.5, Q = (iq[2 * i + 1] & 0xFF) - 127.5;
            m[i] = Math.hypot(I, Q);
        }
        double[] env = new double[n]; double acc = 0; int win = 4;
        // Moving average over 4 samples. The first 3 outputs average only the samples seen so far
        // (i+1).
        for (int i = 0; i < n; i++) { acc += m[i]; if (i >= win) acc -= m[i - win]; env[i] = acc / Math.min(i + 1, win); }
        return decodeKeying(env, sampleRate);
    }

    /** Key a message into an OOK CW IQ byte buffer (keyed complex tone, offset by 127.5 unsigned). */
    static byte[] modulateIq(String text, double wpm, double sampleRate, double toneHz) {
        double[] key = keyText(text, wpm, sampleRate);
        byte[] iq = new byte[key.length * 2];
        // Amplitude 100 about 127.5 spans 27.5..227.5, inside the 8-bit range.
        double amp = 100, w = 2 * Math.PI * toneHz / sampleRate, ph = 0;
        for (int i = 0; i < key.length; i++) {
            double v = key[i] > 0.5 ? amp : 0;
            // The (byte) cast wraps 128..255 to negative values, which the decoder's & 0xFF
            // restores.
            iq[2 * i] = (byte) clamp8(127.5 + v * Math.cos(ph));
            iq[2 * i + 1] = (byte) clamp8(127.5 + v * Math.sin(ph));
            ph += w;
        }
        return iq;
    }

    private static int clamp8(double v) { return (int) Math.max(0, Math.min(255, Math.round(v))); }
}

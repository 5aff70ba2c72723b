package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AcarsDecoder — ACARS (Aircraft Communications Addressing and Reporting
 * System) receiver for MSK 2400 bps ARINC-618 frames.
 *
 * <h3>Frame layout</h3>
 * <ul>
 *   <li>Preamble, then SYN SYN SOH, then mode (1 char), registration
 *       (7 chars), one further byte, label (2 chars), block id (1 char),
 *       STX, text, ETX or ETB, CRC (2 bytes, LSB first), DEL.</li>
 *   <li>Each character is 7-bit ASCII with an odd-parity bit in bit 7,
 *       sent LSB first.</li>
 *   <li>CRC-16/KERMIT, reflected poly <code>0x8408</code>, init
 *       <code>0x0000</code>, no XOR out, computed over mode..ETX.</li>
 * </ul>
 *
 * <h3>Implementation strategy</h3>
 * <p>Time-multiplex across the ACARS channels: tune, dwell ~6 s, capture
 * complex IQ, demodulate, find the sync + frame, extract the registration +
 * label + body, publish a {@link BusDetection}, retune.
 *
 * <h3>Demodulator</h3>
 * The IQ envelope is decimated by 42 into an audio stream, mixed down from
 * {@link #AUDIO_CENTRE_HZ}, lowpassed, FM-discriminated and integrated over
 * each bit. Both inverted and non-inverted polarity are tried, and a
 * differentially decoded variant as a fallback.
 */
public class AcarsDecoder {

    private static final String TAG = "AcarsDecoder";

    // ARINC 618 framing
    static final int SOH = 0x01;
    static final int STX = 0x02;
    static final int ETX = 0x03;
    static final int ETB = 0x17;
    static final int DEL = 0x7F;
    static final int SYN = 0x16;
    static final int[] SYNC_CHARS = { SYN, SYN, SOH };

    // MSK demodulator parameters.
    private static final int AUDIO_SR    = 24000;          // self-test audio rate
    private static final int BIT_RATE    = 2400;
    private static final int SAMPLE_RATE = 1_024_000;      // RTL-SDR sample rate
    static final double      AUDIO_CENTRE_HZ = 1800d;      // POA audio centre

    // Time-multiplex tunable params.
    private static final int DWELL_MS  = 6000;      // 6 s per channel
    private static final int CYCLE_GAP_MS = 200;    // pause between channels

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private volatile Thread worker;

    // Per-channel scratch state — only one capture in flight at a time.
    private final Object bufLock = new Object();
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int     sampleCount = 0;
    private long    currentFreq;

    // ══════════════════════════════════════════════════════════════════════
    //  Public API
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Self-test without radio: builds a known ACARS frame, MSK-modulates it
     * at baseband with noise (18 dB SNR), runs it through the demodulation
     * chain (fskSoft → softToBits → decodeMessages) and posts the verdict to
     * the DetectionBus. Runs on a background thread.
     */
    public void runSelfTest() {
        new Thread(() -> {
            try {
                String want = "OPS NORMAL FOB 123.4 ETA 1830";
                // This frame is 464 bits: 64 preamble, 24 sync, 43 body bytes for the 29-character
                // text, 16 CRC, 8 DEL and 8 trailer; at 10 samples per bit that is 4,640 samples.
                int[] bits = buildAcars("2", ".N123AB", "H1", want);
                double[][] iq = mskModulate(bits, AUDIO_SR, BIT_RATE, 18.0, 7L);
                double[] demod = fskSoft(iq[0], iq[1], AUDIO_SR, BIT_RATE);
                int[] frames = softToBits(demod);
                java.util.List<AcarsMsg> out = decodeMessages(frames);

                AcarsMsg hit = null;
                for (AcarsMsg m : out) {
                    // The registration is compared after trim and the text exactly; a match still
                    // passes only if its CRC checked out.
                    if (m.reg.trim().equals(".N123AB") && m.text.equals(want)) { hit = m; break; }
                }
                boolean ok = hit != null && hit.crcOk;
                if (!ok) {
                    String reason = out.isEmpty() ? "no frame/CRC recovered"
                            : (hit == null ? "reg/text mismatch" : "CRC not confirmed");
                    BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                            .label("ACARS self-test")
                            .summary("ACARS self-test: chain ran but " + reason)
                            .from("AcarsDecoder").modulation("MSK 2400bps ARINC-618")
                            .severity(BusDetection.Severity.LOW)
                            .selfTest();
                    DetectionBus.get().post(d);
                    Log.w(TAG, "self-test miss: " + reason);
                    return;
                }
                String summary = String.format(Locale.US,
                        "ACARS self-test *** DECODED ***: %s \"%s\" (CRC OK)", hit.reg.trim(), hit.text);
                BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                        .label("ACARS " + hit.reg).summary(summary)
                        .from("AcarsDecoder").modulation("MSK 2400bps ARINC-618")
                        .identifier("acars:" + hit.reg.trim()).aircraftType(hit.reg)
                        .notes(hit.text).severity(BusDetection.Severity.MEDIUM)
                        .selfTest();
                DetectionBus.get().post(d);
                Log.i(TAG, summary);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "AcarsDecoder-SelfTest").start();
    }

    public void start(RtlSdrManager radio) {
        // getAndSet makes a second start a no-op while running; stop likewise returns early if
        // already stopped.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceReady(int v, long p) { /* no-op */ }
            @Override public void onDeviceAttached(String n)   { /* no-op */ }
            @Override public void onDeviceDetached()           { /* no-op */ }
            @Override public void onError(String m) {
                Log.w(TAG, "Radio: " + m);
            }
            @Override public void onSamplesReceived(byte[] b, int len) {
                // Runs on the radio's thread; bufLock serialises it against the worker.
                appendSamples(b, len);
            }
        });
        worker = new Thread(this::cycleLoop, "AcarsDecoder-Cycle");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "AcarsDecoder started - " + AviationChannels.acars().size() + " POA channels");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // Waits at most 2 s. The dwell loop checks running every 50 ms, but a decode already in
        // progress is not interrupted.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        Log.i(TAG, "AcarsDecoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ══════════════════════════════════════════════════════════════════════
    //  Per-cycle channel rotation
    // ══════════════════════════════════════════════════════════════════════

    private void cycleLoop() {
        // The sample rate is set once per start; a failure here is ignored and the loop carries
        // on.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get() && Thread.currentThread() == worker) {
            for (long freq : AviationChannels.acars()) {
                if (!running.get() || Thread.currentThread() != worker) break;
                try {
                    captureWindow(freq);
                    analyzeWindow(freq);
                } catch (Throwable t) {
                    // Errors on one channel are logged, and the rotation moves on to the next.
                    Log.e(TAG, "Error on " + freq + ": " + t.getMessage(), t);
                }
                sleep(CYCLE_GAP_MS);
            }
        }
    }

    /**
     * Allocate buffer, tune, dwell, save the captured samples. analyzeWindow
     * runs after to demodulate.
     */
    private void captureWindow(long freq) {
        synchronized (bufLock) {
            // The minimum is always 4,000,000 samples, about 3.9 s at 1.024 MS/s, so appendSamples
            // discards the last ~2.1 s of each 6 s dwell once the buffer is full.
            int cap = Math.min(4_000_000, 12_296_192);
            // Fresh arrays each window mean analyzeWindow never sees samples from the previous
            // frequency. The swap happens under bufLock because appendSamples runs on the radio's
            // callback thread.
            iSamples = new float[cap];
            qSamples = new float[cap];
            sampleCount = 0;
            currentFreq = freq;
        }
        try {
            radio.setFrequency(freq);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "tune fallito @ " + freq + ": " + t.getMessage());
        }
        long deadline = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < deadline) sleep(50);
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void appendSamples(byte[] interleaved, int len) {
        synchronized (bufLock) {
            if (sampleCount >= iSamples.length) return;
            // One sample is an I/Q byte pair; an odd trailing byte is ignored.
            int n = len / 2;
            for (int k = 0; k < n && sampleCount < iSamples.length; k++) {
                int i = interleaved[2 * k]     & 0xFF;
                int q = interleaved[2 * k + 1] & 0xFF;
                // Unsigned 8-bit samples map to about ±1: 0 → -1.0, 255 → +1.0. The 127.5 offset
                // leaves no code at exactly zero.
                iSamples[sampleCount] = (i - 127.5f) / 127.5f;
                qSamples[sampleCount] = (q - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  MSK demodulator + ARINC frame decoder
    // ══════════════════════════════════════════════════════════════════════

    private void analyzeWindow(long freq) {
        float[] I, Q;
        int n;
        synchronized (bufLock) {
            // Copy under the lock and demodulate outside it, so the sample callback is never
            // blocked for the length of a decode.
            n = sampleCount;
            I = new float[n]; Q = new float[n];
            System.arraycopy(iSamples, 0, I, 0, n);
            System.arraycopy(qSamples, 0, Q, 0, n);
        }
        // Fewer than 1,024,000 samples means under one second of capture.
        if (n < SAMPLE_RATE) return;     // <1s — useless

        // Envelope + activity gate.
        float[] env = new float[n];
        double powerSum = 0;
        for (int k = 0; k < n; k++) {
            env[k] = (float) Math.sqrt(I[k] * I[k] + Q[k] * Q[k]);
            powerSum += env[k];
        }
        float mean = (float) (powerSum / n);

        // Decimate the DC-removed envelope by 42 (block average):
        // 1.024 MS/s → ~24.38 kS/s audio.
        final int DECIM = 42;
        // 1,024,000 / 42 ≈ 24,381 Hz. At 2400 bps that is about 10.16 samples per bit, a
        // non-integer that fskSoft handles by rounding each symbol boundary.
        final double ACARS_AUDIO_SR = SAMPLE_RATE / (double) DECIM;
        int outN = n / DECIM;
        float[] audio = new float[outN];
        float carrier = 0;
        for (int k = 0; k < outN; k++) {
            float s = 0;
            int base = k * DECIM;
            for (int j = 0; j < DECIM; j++) s += env[base + j];
            // The carrier level is taken out locally, tracked from the first sample over about 2 ms
            // (5 bits), leaving the audio centred on zero for the activity gate and the mixer. An
            // aircraft keys its carrier on only for a message, and a mean over the whole window
            // would leave that step in the audio, which the 1800 Hz mix turns into a tone.
            carrier += (k == 0 ? 1f : 0.02f) * (s / DECIM - carrier);
            audio[k] = s / DECIM - carrier;
        }

        // Activity: high-pass RMS.
        double rmsHP = 0;
        for (int k = 0; k < outN; k++) rmsHP += audio[k] * audio[k];
        rmsHP = Math.sqrt(rmsHP / outN);
        // Below 0.005 RMS the window counts as silent and no decode is attempted.
        if (rmsHP < 0.005) return;

        // Mix the audio down from AUDIO_CENTRE_HZ, FM-discriminate, slice
        // to bits and scan the bit stream for ARINC frames.
        java.util.List<AcarsMsg> decoded = decodeAudio(audio, outN, ACARS_AUDIO_SR);
        if (decoded.isEmpty()) return;

        // Prefer CRC-verified frames, then the highest confidence.
        AcarsMsg msg = null;
        // A CRC-verified frame always beats an unverified one; among equals the higher confidence
        // wins, and on ties the first one seen is kept.
        for (AcarsMsg m : decoded) {
            if (msg == null
                || (m.crcOk && !msg.crcOk)
                || (m.crcOk == msg.crcOk && m.confidence > msg.confidence)) {
                msg = m;
            }
        }
        // Drop unverified framing hits unless their parity-based confidence
        // is high enough.
        if (!msg.crcOk && msg.confidence < 0.85) {
            // Reached only for frames without a CRC match whose parity ratio is below 0.875, given
            // parseMessage's confidence formula.
            Log.d(TAG, "ACARS framing hit dropped (unverified) @ " + freq / 1e6);
            return;
        }

        // Example: mean 0.1 gives 20·log10(0.1) - 30 = -50. The 1e-6 floor keeps log10 finite,
        // bottoming out at -150.
        float rssiDbfs = (float) (20.0 * Math.log10(Math.max(1e-6, mean)) - 30.0);

        String status = msg.crcOk
                ? "CRC OK"
                : "unverified (parity only)";
        BusDetection.Severity sev =
                msg.crcOk ? BusDetection.Severity.MEDIUM : BusDetection.Severity.LOW;

        String label = String.format(Locale.US,
                "ACARS message on %.3f MHz - %s",
                freq / 1e6, msg.reg.trim());
        String summary = String.format(Locale.US,
                "ACARS %s label=%s block=%s [%s]",
                msg.reg.trim(), msg.label, msg.blockId, status);
        BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                .label(label)
                .summary(summary)
                .from("AcarsDecoder")
                .freq(freq)
                .rssi(rssiDbfs)
                .modulation("MSK 2400bps ARINC-618")
                .identifier("acars:" + msg.reg.trim())
                .aircraftType(msg.reg)
                .severity(sev);
        if (msg.text != null && !msg.text.isEmpty()) d.notes(msg.text);
        DetectionBus.get().post(d);
        Log.i(TAG, "ACARS @ " + (freq / 1e6) + " MHz reg=" + msg.reg.trim()
                + " label=" + msg.label + " " + status);
    }

    static final class AcarsMsg {
        String reg, label, blockId, mode, text;
        boolean crcOk;
        double parityRatio;
        double confidence;
    }

    /** Odd-parity bit for a 7-bit ASCII character: total of all 8 bits is odd. */
    static int oddParityBit(int ch7) {
        int ones = Integer.bitCount(ch7 & 0x7F);
        return (ones % 2 == 0) ? 1 : 0;
    }

    /** ARINC 8-bit wire byte = ASCII char with bit 7 forced to make odd parity. */
    static int[] charToBits(int ch7) {
        // Example: 'A' (0x41) has two set bits, so bit 7 is set, giving 0xC1; SYN (0x16) has
        // three, so it stays 0x16.
        int with = (ch7 & 0x7F) | (oddParityBit(ch7) << 7);
        int[] bits = new int[8];
        // Bits are listed LSB first, matching byteFromBits.
        for (int k = 0; k < 8; k++) bits[k] = (with >> k) & 1;
        return bits;
    }

    /** Reconstruct an 8-bit byte (parity bit included) from 8 received bits, LSB first. */
    static int byteFromBits(int[] bits, int off) {
        int v = 0;
        for (int k = 0; k < 8; k++) v |= (bits[off + k] & 1) << k;
        return v;
    }

    /** True if the byte's parity bit is consistent with an odd-parity ASCII byte. */
    static boolean parityOk(int byteVal) {
        // A byte passes when its 8 bits hold an odd count of ones.
        return (Integer.bitCount(byteVal & 0xFF) % 2) == 1;
    }

    /**
     * CRC-16/KERMIT — reflected poly 0x8408, init 0x0000, no XOR out.
     * Returns the 16-bit value; it is sent as two bytes little-endian
     * (LSB first).
     */
    static int crc16Kermit(int[] bytes) {
        int crc = 0;
        for (int b : bytes) {
            crc ^= (b & 0xFF);
            for (int k = 0; k < 8; k++) {
                int lsb = crc & 1;
                crc >>>= 1;
                if (lsb != 0) crc ^= 0x8408;
            }
        }
        return crc & 0xFFFF;
    }

    /** CRC-16/CCITT (poly 0x1021, init 0xFFFF, no XOR out). */
    static int crc16Ccitt(int[] bytes) {
        int crc = 0xFFFF;
        for (int b : bytes) {
            crc ^= ((b & 0xFF) << 8);
            for (int k = 0; k < 8; k++) {
                crc = (((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : (crc << 1)) & 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Software MSK transmitter (for the self-test)
    // ══════════════════════════════════════════════════════════════════════

    /** Build an ARINC-618 POAS bit stream for a message. Returns one bit per array entry. */
    static int[] buildAcars(String modeChars, String regString, String label, String text) {
        // The registration must be exactly 7 characters and the label exactly 2, else
        // IllegalArgumentException.
        if (regString.length() != 7 || label.length() != 2)
            throw new IllegalArgumentException("reg must be 7 chars, label 2 chars");
        List<Integer> body = new ArrayList<>();  // 7-bit ASCII codes
        body.add((int) modeChars.charAt(0));
        for (int k = 0; k < 7; k++)                  body.add((int) regString.charAt(k));
        // Only the first mode character is used; the byte after the registration is always 'H',
        // and the block id is always 'A'.
        body.add((int) "H".charAt(0));               // byte between reg and label
        for (int k = 0; k < label.length(); k++)     body.add((int) label.charAt(k));
        body.add((int) "A".charAt(0));               // block id
        body.add(STX);
        for (int k = 0; k < text.length(); k++)      body.add((int) text.charAt(k));
        body.add(ETX);

        // CRC-16/KERMIT over the wire bytes (ASCII + odd-parity bit).
        // Wire format is little-endian: crcLo first, then crcHi.
        int[] bodyArr = new int[body.size()];
        for (int k = 0; k < body.size(); k++) {
            int c = body.get(k);
            // Parity is added before the CRC, so the CRC covers the 8-bit wire bytes; parseMessage
            // likewise keeps the parity bit in the bytes it checks.
            bodyArr[k] = (oddParityBit(c) << 7) | (c & 0x7F);
        }
        int crc = crc16Kermit(bodyArr);

        List<Integer> frame = new ArrayList<>();
        // 64 alternating bits of preamble ahead of the sync.
        for (int k = 0; k < 32; k++) { frame.add(0); frame.add(1); }           // preamble
        append(frame, charToBits(SYN));
        append(frame, charToBits(SYN));
        append(frame, charToBits(SOH));
        for (int c : body) append(frame, charToBits(c));
        // CRC bits are sent raw, without a parity bit, low byte first.
        for (int k = 0; k < 8; k++)  frame.add((crc >> k) & 1);   // CRC lo first
        for (int k = 0; k < 8; k++)  frame.add((crc >> (k+8)) & 1); // CRC hi
        // DEL frame terminator.
        append(frame, charToBits(DEL));
        for (int k = 0; k < 4; k++) { frame.add(0); frame.add(1); }            // trailer

        int[] out = new int[frame.size()];
        for (int k = 0; k < out.length; k++) out[k] = frame.get(k);
        return out;
    }

    /**
     * MSK-modulate a bit stream at baseband: continuous phase, tone offset
     * ±baud/4 per bit (+ for 1, − for 0).
     * Returns [I,Q][N] with additive complex Gaussian noise at snrDb.
     */
    static double[][] mskModulate(int[] bits, double fs, double baud, double snrDb, long seed) {
        // A fixed seed makes the noise, and so the self-test verdict, repeatable.
        Random rng = new Random(seed);
        int spb = Math.max(1, (int) Math.round(fs / baud));
        // At 2400 baud, 600 Hz of deviation turns the phase by exactly π/2 per bit, spread over 10
        // samples at 24 kHz.
        double dev = baud / 4d;                                   // MSK Δf
        int N = bits.length * spb;
        double[] I = new double[N], Q = new double[N];
        double phase = 0;
        int idx = 0;
        for (int s = 0; s < bits.length; s++) {
            double hz = bits[s] == 1 ? dev : -dev;
            for (int k = 0; k < spb; k++) {
                phase += 2 * Math.PI * hz / fs;
                I[idx] = Math.cos(phase);
                Q[idx] = Math.sin(phase);
                idx++;
            }
        }
        double sigma = Math.sqrt(Math.pow(10, -snrDb / 10) / 2);
        for (int i = 0; i < N; i++) {
            I[i] += rng.nextGaussian() * sigma;
            Q[i] += rng.nextGaussian() * sigma;
        }
        return new double[][] { I, Q };
    }

    // ── Receiver primitives (package-private so tests can drive them) ────────

    /** Phase-difference discriminator on complex IQ → wideband FM real signal. */
    static double[] fmDiscriminate(double[] I, double[] Q) {
        double[] v = new double[I.length];
        for (int k = 1; k < I.length; k++) {
            // Wrapping keeps each step within ±π, and v[0] stays 0. In the self-test, ±600 Hz at
            // 24 kHz gives ±π/20 per sample.
            double dphi = Math.atan2(Q[k], I[k]) - Math.atan2(Q[k-1], I[k-1]);
            while (dphi > Math.PI)  dphi -= 2 * Math.PI;
            while (dphi < -Math.PI) dphi += 2 * Math.PI;
            v[k] = dphi;            // ±2π·dev/fs for ±dev Hz FSK
        }
        return v;
    }

    /**
     * Non-coherent FSK soft slicer: FM-discriminate the IQ and sum the
     * discriminator over each symbol window. Returns one soft value per
     * symbol whose sign encodes the bit (>0 → bit 1, ≤0 → bit 0).
     */
    static double[] fskSoft(double[] I, double[] Q, double fs, double baud) {
        double[] disc = fmDiscriminate(I, Q);
        double spb = fs / baud;
        // We don't know the sampling phase a priori; slide offset within a
        // bit and pick the one with the largest total symbol magnitude.
        double bestEnergy = -1;
        double[] bestSym = new double[0];
        // Every whole-sample offset within one bit is tried. The winner is the offset whose symbol
        // sums have the largest total magnitude, i.e. where the bit windows straddle the fewest
        // transitions.
        for (int startOff = 0; startOff < Math.max(1, (int) Math.round(spb)); startOff++) {
            // Input too short for any offset yields an empty array.
            int n = (int) ((disc.length - startOff) / spb);
            if (n <= 0) continue;
            double[] sym = new double[n];
            double energy = 0;
            for (int s = 0; s < n; s++) {
                // Boundaries are rounded from s·spb rather than accumulated, so a fractional spb
                // such as 10.16 does not drift over a long frame.
                int a = (int) Math.round(s * spb) + startOff;
                int b = (int) Math.round((s + 1) * spb) + startOff;
                double acc = 0;
                for (int p = a; p < b && p < disc.length; p++) acc += disc[p];
                sym[s] = acc;
                energy += Math.abs(acc);
            }
            if (energy > bestEnergy) { bestEnergy = energy; bestSym = sym; }
        }
        return bestSym;
    }

    /** Soft→hard slice: bit=1 if soft>0 else 0. */
    static int[] softToBits(double[] soft) {
        int[] b = new int[soft.length];
        for (int k = 0; k < soft.length; k++) b[k] = soft[k] > 0 ? 1 : 0;
        return b;
    }

    /** NOT every bit — for trying polarity inversion in the receiver. */
    static int[] inverted(int[] bits) {
        int[] out = new int[bits.length];
        for (int k = 0; k < bits.length; k++) out[k] = bits[k] ^ 1;
        return out;
    }

    /** Copy the first n bits into a fresh array. */
    static int[] trim(int[] bits, int n) {
        int[] out = new int[n];
        System.arraycopy(bits, 0, out, 0, n);
        return out;
    }

    /** Try both polarities — return the first that yields a decoded message. */
    static java.util.List<AcarsMsg> decodeMessages(int[] frameBits) {
        java.util.List<AcarsMsg> out = decodeBits(frameBits);
        if (!out.isEmpty()) return out;
        // The inverted stream is tried only if the direct one yields no message.
        return decodeBits(inverted(frameBits));
    }

    static void append(List<Integer> dst, int[] src) {
        for (int b : src) dst.add(b);
    }

    /**
     * Mix the audio down from AUDIO_CENTRE_HZ, lowpass, FSK-slice and decode.
     * Falls back to differential decoding if the plain bit stream yields nothing.
     */
    static java.util.List<AcarsMsg> decodeAudio(float[] audio, int n, double sr) {
        double cosW = 2 * Math.PI * AUDIO_CENTRE_HZ / sr;
        double[] mixI = new double[n], mixQ = new double[n];
        for (int k = 0; k < n; k++) {
            // Multiplying by e^(-jωk) shifts 1800 Hz to 0 Hz, so a tone 600 Hz (a quarter of 2400
            // bps) above or below the centre lands at +600 or -600 Hz, whose sign the
            // discriminator reads as the bit.
            mixI[k] = audio[k] * Math.cos(cosW * k);
            mixQ[k] = -audio[k] * Math.sin(cosW * k);  // conjugate (lower sideband)
        }

        // Simple lowpass via moving average over sr/3600 samples.
        final int LPF_TAPS = Math.max(1, (int) Math.round(sr / 3600d));
        double[] lpI = new double[n], lpQ = new double[n];
        double sI = 0, sQ = 0;
        for (int k = 0; k < n; k++) {
            sI += mixI[k]; sQ += mixQ[k];
            if (k >= LPF_TAPS) { sI -= mixI[k - LPF_TAPS]; sQ -= mixQ[k - LPF_TAPS]; }
            lpI[k] = sI / LPF_TAPS; lpQ[k] = sQ / LPF_TAPS;
        }

        // FM-discriminate the baseband and slice one bit per symbol.
        int[] bb = softToBits(fskSoft(lpI, lpQ, sr, BIT_RATE));
        java.util.List<AcarsMsg> out = decodeMessages(bb);
        if (!out.isEmpty()) return out;
        // Differential decoding is tried only when both polarities of the plain stream produced
        // nothing.
        return decodeMessages(differential(bb));
    }

    /** Differential decoding — bit_n = NOT(bit_n ⊕ bit_{n-1}), init 0. */
    static int[] differential(int[] bits) {
        int[] out = new int[bits.length];
        int last = 0;
        // Equal consecutive input bits give 1 and a change gives 0; the first bit is compared
        // against an assumed 0.
        for (int k = 0; k < bits.length; k++) { out[k] = (bits[k] ^ last) == 0 ? 1 : 0; last = bits[k]; }
        return out;
    }

    /** Hunt for SYN SYN SOH at every offset (≤2 bit-errors), parse each hit
     *  and collect the distinct messages. */
    static java.util.List<AcarsMsg> decodeBits(int[] bits) {
        java.util.List<AcarsMsg> msgs = new java.util.ArrayList<>();
        int[] sync = syncPattern();
        // At least 32 bits are needed: the 24-bit sync plus one character.
        if (bits.length < sync.length + 8) return msgs;
        java.util.Set<String> emitted = new java.util.HashSet<>();
        // Every bit offset is scanned, so one frame can match at several nearby offsets. The
        // reg|label|text key keeps only the first parse of each message.
        for (int idx = 0; idx + sync.length <= bits.length; idx++) {
            int errs = 0;
            for (int k = 0; k < sync.length; k++) if (bits[idx + k] != sync[k]) errs++;
            // Up to 2 of the 24 sync bits may be wrong.
            if (errs > 2) continue;
            AcarsMsg m = parseMessage(bits, idx + sync.length);
            if (m == null) continue;
            String key = m.reg + "|" + m.label + "|" + m.text;
            if (emitted.add(key)) msgs.add(m);
        }
        return msgs;
    }

    /**
     * Parse a message body after the SYN SYN SOH pattern:
     *
     *   <mode (1B)> <reg (7B)> <1B; ignored> <label (2B)> <block id (1B)>
     *   <STX> <text ...> <ETX|ETB> <CRC_lo> <CRC_hi>
     *
     * The registration bytes must be printable ASCII; CRC verification is
     * what confirms a real frame vs a decoder accident.
     */
    static AcarsMsg parseMessage(int[] bits, int off) {
        final int HEAD_SIZE = 1 + 7 + 1 + 2 + 1 + 1;   // mode,reg,ack,label,block,STX = 13
        final int MAX_TEXT  = 260;
        int pos = off;

        int[] head = readChars(bits, pos, HEAD_SIZE);
        if (head == null) return null;

        int stx = head[HEAD_SIZE - 1] & 0x7F;
        if (stx != STX) return null;  // not an ACARS message or corrupt bit-stream

        // Loose ASCII sanity: all 7 reg bytes must be printable (0x20–0x7E).
        for (int k = 1; k <= 7; k++) {
            int b = head[k] & 0x7F;
            if (b < 0x20 || b >= 0x7F) return null;
        }

        StringBuilder reg = new StringBuilder();
        for (int k = 1; k <= 7; k++) reg.append((char)(head[k] & 0x7F));
        // head[8], the byte between the registration and the label, is not kept.
        String label = "" + (char)(head[9] & 0x7F) + (char)(head[10] & 0x7F);
        String mode  = "" + (char)(head[0] & 0x7F);
        String blockId = "" + (char)(head[11] & 0x7F);
        pos = off + HEAD_SIZE * 8;

        // The 12 header bytes before STX seed the parity tally; each text byte then adds one to
        // total, and to parityHits if its parity is odd. The terminator is matched on its low 7
        // bits only and is never counted.
        int parityHits = 0, total = 12;  // count bytes with good parity (STX excluded)
        for (int k = 0; k < 12; k++) if (parityOk(head[k])) parityHits++;

        // Text until ETX or ETB (or cap).
        java.util.List<Integer> textRaw = new java.util.ArrayList<>();
        int endMark = -1;
        // Text is capped at 260 characters. Hitting the cap, or running out of bits, leaves
        // endMark at -1, so no CRC is checked and the message survives only with a parityRatio of
        // at least 0.75.
        while (textRaw.size() < MAX_TEXT) {
            int[] one = readChars(bits, pos, 1);
            if (one == null) { endMark = -1; break; }
            int v7 = one[0] & 0x7F;
            if (v7 == ETX || v7 == ETB) { endMark = pos; break; }
            textRaw.add(one[0]);
            if (parityOk(one[0])) parityHits++;
            total++;
            pos += 8;
        }

        double parityRatio = total > 0 ? (double) parityHits / total : 0;

        StringBuilder tb = new StringBuilder();
        for (int v : textRaw) tb.append((char)(v & 0x7F));
        String text = tb.toString();

        // CRC-16/KERMIT over [mode..text, ETX] (not the SYN SYN SOH prefix).
        boolean crcOk = false;
        // The CRC follows the ETX/ETB; without a terminator there is nothing
        // to check against.
        if (endMark >= 0) {
            // The byte at endMark is the ETX/ETB terminator itself, so it becomes the last CRC
            // input; the two bytes after it are the received CRC, low byte first.
            int[] crcLo = readChars(bits, endMark, 1);
            int[] crcHi = readChars(bits, endMark + 8, 2);
            if (crcLo != null && crcHi != null) {
                int len = HEAD_SIZE + textRaw.size() + 1;
                int[] buf = new int[len];
                System.arraycopy(head, 0, buf, 0, HEAD_SIZE);
                for (int k = 0; k < textRaw.size(); k++) buf[HEAD_SIZE + k] = textRaw.get(k);
                buf[buf.length - 1] = crcLo[0];
                int lo = crcHi[0] & 0xFF;
                int hi = crcHi[1] & 0xFF;
                // The received CRC is assembled little-endian, matching the low-then-high order
                // buildAcars writes.
                int received = lo | (hi << 8);
                int computed = crc16Kermit(buf);
                crcOk = (computed == received);
            }
        }

        // No terminator found: keep the message only if ≥75% of bytes are
        // parity-OK (it stays unverified).
        if (endMark < 0 && parityRatio < 0.75) return null;

        AcarsMsg m = new AcarsMsg();
        m.mode = mode; m.reg = reg.toString(); m.label = label; m.blockId = blockId;
        m.text = text; m.crcOk = crcOk; m.parityRatio = parityRatio;
        // Unverified confidence is 0.5 + 0.4 × parityRatio, so at most 0.9; analyzeWindow's 0.85
        // cut therefore needs a ratio of at least 0.875, e.g. 21 of 24 bytes.
        m.confidence = crcOk ? 0.97 : (0.5 + parityRatio * 0.4);
        return m;
    }

    /** Read nChars × 8 bits and return the raw 8-bit bytes (parity bit included). */
    static int[] readChars(int[] bits, int off, int nChars) {
        if (off < 0 || off + nChars * 8 > bits.length) return null;
        int[] out = new int[nChars];
        for (int k = 0; k < nChars; k++) {
            out[k] = byteFromBits(bits, off + k * 8);
        }
        return out;
    }

    /** 24-bit sync sequence (SYN SYN SOH) pre-encoded with per-char parity. */
    static int[] syncPattern() {
        int[] all = new int[SYNC_CHARS.length * 8];
        int o = 0;
        for (int c : SYNC_CHARS) { System.arraycopy(charToBits(c), 0, all, o, 8); o += 8; }
        return all;
    }

    private void sleep(long ms) {
        // An interrupt only cuts the sleep short; the callers recheck running themselves.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}

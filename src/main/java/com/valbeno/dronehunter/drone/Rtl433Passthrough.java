/*
 * Tunes a radio to 433.92 MHz at 1 MS/s and decodes what it receives along two paths, both driven
 * by processIq on the sample callback. Raw IQ bytes build up into a window of up to one second.
 * FskBurstAnalyzer scans that window every 1.2 s, or as soon as it fills, and throttled TPMS
 * decodes are posted to the DetectionBus. The same samples are also reduced to an |I|+|Q|
 * envelope, gated against an adaptive noise threshold, and collected into bursts. Each burst goes
 * through decodeEnvelope: pulses, chips, Manchester bits, sync search, bytes, then decoders. The
 * noise ring, burst buffer and FSK window are instance state that only processIq advances; start
 * resets most of it.
 */
package com.valbeno.dronehunter.drone;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskBurstAnalyzer;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.dsp.TpmsDecoder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Integrazione rtl_433 via re-implementazione DSP in Java (nessuna libreria nativa):
 * riceve IQ, calcola l'envelope |I|+|Q| inline dentro processIq(), ed estrae burst binari
 * (findSync + Manchester); in parallelo passa l'IQ grezzo al decoder FSK TPMS.
 */
public class Rtl433Passthrough {
    private static final String TAG = "Rtl433Passthrough";
    private static final long CENTER_HZ = 433920000L;          // 433.92 MHz
    private static final int SAMPLE_RATE = 1000000;             // 1 MS/s

    private static final float DEFAULT_THR_DB_MARGIN = 6.0f;    // margine OOK di default (dB)
    private static final int NOISE_WIN = 50000;                 // ~50 ms @ 1 MS/s
    private static final int BURST_GAP_SAMPLES = 5000;          // 5 ms di silenzio = fine burst
    /**
     * Upper bound on one burst: when envLen reaches this, the burst is flushed even if the signal
     * is still on.
     */
    private static final int MAX_ENV = 2000000;                 // tetto memoria pulse analysis
    private static final long FSK_PASS_MS = 1200L;              // intervallo tra passate FSK
    private static final long ISM_REPOST_MS = 15_000L;          // quiet period live OOK
    private static final long TPMS_REPOST_MS = 30_000L;         // quiet period TPMS FSK

    // Chip minimi per stimare l'altezza di riferimento.
    private static final double MIN_CHIP_SAMPLES = 4;          // minimum samples per Manchester chip
    // Preambolo/postambolo dei frame sintetici.
    private static final int PREAMBLE = 0xAA, POSTAMBLE = 0xAA;
    // TPMS generici: pressione da byte 4, temperatura da byte 5 - 50.
    private static final int TPMS_PAYLOAD = 7, TEMP_OFFSET = 50;
    // Sync bytes 0x2D 0xD4.
    private static final int[] SYNC_BYTES = {0x2D, 0xD4};
    /**
     * Sync pattern as 16 bits, MSB first; findSync matches against it, and chipSlice uses its
     * length to set the minimum slice size.
     */
    private static final byte[] SYNC_BITS = bytesToBits(new byte[]{(byte) 0x2D, (byte) 0xD4});
    /**
     * Order matters: decodeTpms is tried first. decodeGenericOok accepts any payload of at least 2
     * bytes, so whatever fails the TPMS checksum ends up there, and decodeEnvelope stops at the
     * first decoder that returns non-null.
     */
    private static final OokDecoder[] DECODERS = {Rtl433Passthrough::decodeTpms, Rtl433Passthrough::decodeGenericOok};

    /** Esito di un singolo decoder OOK. */
    static final class Device {
        /**
         * Either "TPMS" or "unknown"; postLiveDevice chooses its message format from this value.
         */
        String model;
        /**
         * Filled only by decodeTpms; the generic decoder leaves it at 0.
         */
        long id;
        String idHex;
        int pressureKpa;
        int tempC;
        int bits;
        String hex;
        /**
         * Filled only by decodeGenericOok; its four-digit hex form becomes the device identity.
         */
        int crc;
        /**
         * Dedup key with a "tpms:" or "ism:" prefix. The per-burst seen set and ismThrottle both
         * use it.
         */
        String trackId;
    }

    /** Decoder OOK: restituisce null se il payload non viene riconosciuto. */
    interface OokDecoder { Device decode(byte[] bytes); }

    private RtlSdrManager radio;
    /**
     * getAndSet makes repeated start/stop calls no-ops; processIq reads it to drop samples that
     * arrive after stop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Stato adaptive noise-floor (ring buffer del magnitudo).
    private final float[] noiseBuf = new float[NOISE_WIN];
    /**
     * Next write slot in noiseBuf; it wraps at NOISE_WIN, so the ring holds the last 50,000
     * magnitudes.
     */
    private int noiseIdx = 0;
    private boolean noiseFilled = false;
    private float threshold = 0.05f;                 // soglia iniziale, poi ricalcolata ogni 1024 campioni
    /**
     * Masked with 1023 so the threshold is recomputed once every 1024 samples; wrap-around past
     * Integer.MAX_VALUE keeps the same period.
     */
    private int sampleCounter = 0;
    private float thrDbMargin = DEFAULT_THR_DB_MARGIN;

    /** Override del margine OOK (dB sopra il noise floor). */
    public void setOokMarginDb(float marginDb) { this.thrDbMargin = marginDb; }

    // Stato pulse analysis.
    private float[] envBuf = new float[65536];
    private int envLen = 0;
    /**
     * True from the first sample above threshold until the burst is flushed.
     */
    private boolean recording = false;
    /**
     * Consecutive below-threshold samples inside the current burst; any sample above threshold
     * resets it to 0.
     */
    private int silenceRun = 0;
    // Raccolta IQ parallela per l'analisi FSK TPMS.
    private byte[] fskIqBuf = new byte[2000000];
    private int fskIqLen = 0;
    /**
     * Starts at 0, so the first processIq call always runs an FSK pass on just its first chunk.
     */
    private long lastFskPassMs = 0;
    private final RepostThrottle tpmsThrottle = new RepostThrottle(TPMS_REPOST_MS);  // stesso TPMS al piu' ogni 30 s
    private final RepostThrottle ismThrottle = new RepostThrottle(ISM_REPOST_MS);    // dedup live OOK

    public void start(RtlSdrManager radio) {
        // A second start while running returns without touching the radio or state.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        noiseIdx = 0; noiseFilled = false; sampleCounter = 0;
        envLen = 0; recording = false; silenceRun = 0;

        // Only onSamplesReceived feeds the decoder; the other callbacks just log.
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String m) { Log.i(TAG, "Radio attached: " + m); }
            @Override public void onDeviceReady(int r, long s) { Log.i(TAG, "Radio ready @ " + s); }
            @Override public void onSamplesReceived(byte[] d, int l) { processIq(d, l); }
            @Override public void onDeviceDetached() { Log.w(TAG, "Radio detached"); }
            @Override public void onError(String msg) { Log.e(TAG, "Radio error: " + msg); }
        });

        // Rate and frequency are set before streaming, so the first samples already arrive at 1
        // MS/s on 433.92 MHz.
        radio.setSampleRate(SAMPLE_RATE);
        radio.setFrequency(CENTER_HZ);
        radio.startStreaming();
        Log.i(TAG, "rtl_433 decoder avviato @ " + CENTER_HZ);
    }

    /** Self-test: censimento OOK su envelope sintetico rumoroso e decode FSK di un burst TPMS Toyota sintetico. */
    public void runSelfTest() {
        // Runs on its own thread so the caller is not blocked by the synthetic decode.
        new Thread(() -> {
            try {
                // OOK: frame AA AA 2D D4 DE AD BE EF AA AA, Manchester + sync 2D D4.
                byte[] payload = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
                // Six bytes follow the sync, fewer than TPMS_PAYLOAD, so the expected OOK result
                // comes from the generic fallback decoder.
                byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) SYNC_BYTES[0], (byte) SYNC_BYTES[1],
                        payload[0], payload[1], payload[2], payload[3], (byte) 0xAA, (byte) 0xAA};
                // 25 samples per chip: 10 bytes give 80 bits, 160 chips and 4,000 samples, plus 50
                // silent samples on each side.
                float[] env = modulateOok(bytesToBits(frame), 25);
                java.util.Random rng = new java.util.Random(7);
                // Gaussian noise with sigma 0.10 from a fixed seed, so every run sees the same
                // envelope; it is clamped at 0 because an envelope is never negative.
                for (int i = 0; i < env.length; i++) env[i] = Math.max(0f, env[i] + 0.10f * (float) rng.nextGaussian());
                List<Device> ookDev = decodeEnvelope(env);
                // The test passes only if the first device found is the generic "unknown" model,
                // not a TPMS checksum match.
                boolean ookOk = !ookDev.isEmpty() && "unknown".equals(ookDev.get(0).model);

                // FSK: burst TPMS Toyota sintetico.
                byte[] tp = TpmsDecoder.buildToyota(0x1A2B3C4DL, 0x94, 0x41, 0);
                // The burst is modulated at 250,000 samples per second, and the same rate is
                // passed to analyze below, unlike the 1 MS/s live pass.
                byte[] fiq = FskBurstAnalyzer.modulateBurst(TpmsDecoder.toBits(tp), 6, 250000.0, 9615.0, 12000.0, 900, 900, 4L);
                boolean tpmsReal = false; String tpmsInfo = "";
                // Takes the first burst labelled "TPMS Toyota" and keeps its info string for the
                // report.
                for (FskBurstAnalyzer.Burst b : FskBurstAnalyzer.analyze(fiq, fiq.length, 250000.0).bursts)
                    if (b.protocol != null && b.protocol.equals("TPMS Toyota")) { tpmsReal = true; tpmsInfo = b.info; break; }

                String msg = String.format(Locale.US,
                        "rtl_433 self-test: OOK census %s, real TPMS(FSK) %s%s",
                        ookOk ? "OK" : "FAIL", tpmsReal ? "*** DECODED ***" : "FAIL", tpmsReal ? " \u2014 " + tpmsInfo : "");
                // Severity is INFO only when both the OOK and the FSK checks pass, otherwise LOW.
                DetectionBus.get().post(new BusDetection(BusDetection.Type.RTL433_SIGNAL)
                        .from(TAG).label("rtl_433 self-test").summary(msg)
                        .freq(CENTER_HZ).modulation("OOK + FSK")
                        .severity(ookOk && tpmsReal ? BusDetection.Severity.INFO : BusDetection.Severity.LOW)
                        .selfTest());
                Log.i(TAG, msg);
            } catch (Throwable t) {
                // Throwable is caught so a failing self-test only logs and ends its thread.
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "Rtl433-SelfTest").start();
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        // A burst still being recorded is decoded here instead of being dropped.
        if (envLen > 0) flushLive();
        Log.i(TAG, "rtl_433 decoder fermato");
    }

    public boolean isRunning() { return running.get(); }

    // ==================== DSP ====================

    /** Envelope OOK: |I|+|Q| per campione IQ uint8 + adaptive threshold + gating burst. */
    private void processIq(byte[] data, int len) {
        // Callbacks that arrive after stop are ignored.
        if (!running.get()) return;
        // The chunk is appended first, so the pass below already includes it.
        appendFskIq(data, len);
        // La passata FSK gira sulla finestra IQ accumulata: ogni 1,2 s oppure subito quando
        // la finestra si riempie.
        long nowMs = System.currentTimeMillis();
        // Example: with the window full at 2,000,000 bytes, or 1.2 s after the last pass, the
        // window is analysed now.
        if (fskIqLen >= fskIqBuf.length || nowMs - lastFskPassMs > FSK_PASS_MS) {
            lastFskPassMs = nowMs;
            // The copy has the exact filled length, and resetting fskIqLen lets the next chunks
            // start a fresh window.
            byte[] window = java.util.Arrays.copyOf(fskIqBuf, fskIqLen);
            fskIqLen = 0;
            // An FSK failure is logged and the envelope path below still runs for this chunk.
            try {
                fskTpmsPass(window);
            } catch (Throwable t) {
                Log.e(TAG, "FSK TPMS pass error: " + t.getMessage(), t);
            }
        }
        // Steps over I/Q byte pairs; an odd trailing byte is ignored.
        for (int i = 0; i + 1 < len; i += 2) {
            // Unsigned bytes centred at 127.5 map to about -1..1, so mag ranges 0..2; for example
            // I=255, Q=0 gives 1+1=2.
            float i_val = ((data[i] & 0xFF) - 127.5f) / 127.5f;
            float q_val = ((data[i + 1] & 0xFF) - 127.5f) / 127.5f;
            float mag = Math.abs(i_val) + Math.abs(q_val);

            noiseBuf[noiseIdx] = mag;
            noiseIdx = (noiseIdx + 1) % NOISE_WIN;
            if (!noiseFilled && noiseIdx == 0) noiseFilled = true;
            // Also runs on the very first sample. Ring slots not yet written read 0, so early
            // medians, and the threshold with them, can be 0 or very low.
            if ((sampleCounter & 1023) == 0) {
                threshold = computeAdaptiveThreshold();
            }
            sampleCounter++;

            boolean signal = mag > threshold;
            if (signal) { recording = true; silenceRun = 0; }
            else if (recording) { silenceRun++; }

            // Once recording, quiet samples are stored too, so gaps between pulses stay in the
            // envelope. Each flushed burst ends with up to 5,000 silent samples.
            if (recording) {
                appendEnv(mag);
                // 5,000 quiet samples is 5 ms at 1 MS/s.
                if (silenceRun >= BURST_GAP_SAMPLES || envLen >= MAX_ENV) flushLive();
            }
        }
    }

    private void appendFskIq(byte[] data, int len) {
        // Only the free space is copied; the rest of a chunk that overflows the window is not
        // kept.
        int n = Math.min(len, fskIqBuf.length - fskIqLen);
        if (n <= 0) return;
        System.arraycopy(data, 0, fskIqBuf, fskIqLen, n);
        fskIqLen += n;
    }

    /**
     * Analizza la finestra IQ corrente con il decoder FSK TPMS.
     * Dedup per (protocollo, dettaglio): stesso TPMS ripassato a ogni finestra -> un solo post.
     */
    private void fskTpmsPass(byte[] iq) {
        // Rate 1E06 matches SAMPLE_RATE, since the window holds live IQ pairs.
        for (FskBurstAnalyzer.Burst b : FskBurstAnalyzer.analyze(iq, iq.length, 1E06).bursts) {
            if (b.protocol == null) continue;
            // Keeps only protocol names that begin with "TPMS ".
            if (!b.protocol.startsWith("TPMS ") || b.protocol.equals("TPMS?")) continue;
            // The key includes info, so the same sensor with changed readings counts as a new
            // post.
            String key = b.protocol + "|" + b.info;
            // The same key is posted at most once per TPMS_REPOST_MS (30 s).
            if (!tpmsThrottle.dueToPost(key, System.currentTimeMillis())) continue;

            BusDetection det = new BusDetection(BusDetection.Type.RTL433_SIGNAL)
                    .from(TAG).identifier(key)
                    .label(b.protocol)
                    .summary("rtl_433 " + b.protocol + " *** DECODED (CRC OK) ***: " + b.info)
                    .freq(CENTER_HZ).modulation("FSK " + b.lineCode)
                    .notes(b.info)
                    .severity(BusDetection.Severity.INFO);
            DetectionBus.get().post(det);
            Log.i(TAG, "Real TPMS decode: " + b.protocol + " " + b.info);
        }
    }

    private void appendEnv(float v) {
        // Doubling from 65,536 reaches 2,097,152, the first size at or above MAX_ENV, because
        // processIq flushes at MAX_ENV.
        if (envLen >= envBuf.length) envBuf = java.util.Arrays.copyOf(envBuf, envBuf.length * 2);
        envBuf[envLen++] = v;
    }

    private void flushLive() {
        if (envLen > 0) {
            // An exact-length copy, so the decoders never see stale samples past envLen.
            float[] snap = java.util.Arrays.copyOf(envBuf, envLen);
            try {
                analyze(snap);
            } catch (Throwable t) {
                Log.e(TAG, "analyze error: " + t.getMessage(), t);
            }
        }
        // Reset even when nothing was buffered, so gating always starts a new burst.
        envLen = 0; recording = false; silenceRun = 0;
    }

    private void analyze(float[] env) {
        for (Device d : decodeEnvelope(env)) postLiveDevice(d);
    }

    private void postLiveDevice(Device d) {
        // Same trackId posts at most once per 15 s, no matter how many bursts repeat it.
        if (!ismThrottle.dueToPost(d.trackId, System.currentTimeMillis())) return;
        BusDetection det;
        if ("TPMS".equals(d.model)) {
            det = new BusDetection(BusDetection.Type.RTL433_SIGNAL)
                    .from(TAG).identifier(d.trackId)
                    .label("TPMS " + d.idHex)
                    .summary(String.format(Locale.US,
                            "rtl_433 TPMS %s: %d kPa, %d C", d.idHex, d.pressureKpa, d.tempC))
                    .freq(CENTER_HZ).modulation("OOK/Manchester")
                    .notes(String.format(Locale.US,
                            "pressure=%d kPa temp=%d C", d.pressureKpa, d.tempC))
                    .severity(BusDetection.Severity.INFO);
        } else {
            det = new BusDetection(BusDetection.Type.RTL433_SIGNAL)
                    .from(TAG).identifier(d.trackId)
                    .label("OOK " + d.idHex)
                    .summary(String.format(Locale.US,
                            "rtl_433 OOK device %s (%d bits): %s", d.idHex, d.bits, d.hex))
                    .freq(CENTER_HZ).modulation("OOK")
                    .notes("hex=" + d.hex)
                    .severity(BusDetection.Severity.LOW);
        }
        DetectionBus.get().post(det);
    }

    /** Mediana di 256 campioni del ring di rumore × 10^(margine/20). */
    private float computeAdaptiveThreshold() {
        // Reads indices 0, 195, ..., 49,725, which spreads 256 samples across the 50,000-slot
        // ring.
        float[] sorted = new float[256];
        for (int i = 0; i < 256; i++) sorted[i] = noiseBuf[(i * 195) % NOISE_WIN];
        java.util.Arrays.sort(sorted);
        // Example: with a 6 dB margin the factor is 10^(6/20), about 1.995, so the threshold is
        // roughly twice the median.
        return sorted[128] * (float) Math.pow(10.0, thrDbMargin / 20.0);
    }

    // ==================== Pipeline rtl_433 ====================
    // (envelope -> pulse binario -> chip -> byte -> decoder).
    // La dedup live e' per-intervallo (trackId, ISM_REPOST_MS).

    /** Soglia a meta' tra p10 e p99 dell'envelope: restituisce i run [onOff][len]. */
    static int[][] ookEnvelopeToPulses(float[] env) {
        // Fewer than 4 samples yields no pulses.
        if (env == null || env.length < 4) return new int[0][];
        // The subsampled copy is sorted only to estimate percentiles; the run scan below uses the
        // full envelope.
        float[] sub = subsample(env, 16384);
        java.util.Arrays.sort(sub);
        double floorV = percentileSorted(sub, 10), peakV = percentileSorted(sub, 99);
        // Without enough contrast, where the 99th percentile is not above twice the 10th, the
        // burst is treated as having no pulses.
        if (peakV <= 2.0 * floorV) return new int[0][];
        // Example: floor 0.1 and peak 1.0 give a slicing level of 0.55.
        double high = floorV + (peakV - floorV) * 0.5;

        java.util.ArrayList<int[]> out = new java.util.ArrayList<>();
        int n = env.length, i = 0;
        // Run-length encodes the envelope into alternating {1 or 0, length} entries that together
        // cover every sample.
        while (i < n) {
            boolean onOff = env[i] > high;
            int j = i + 1;
            while (j < n && (env[j] > high) == onOff) j++;
            out.add(new int[]{onOff ? 1 : 0, j - i});
            i = j;
        }
        return out.toArray(new int[0][]);
    }

    /** Slicing per chip: durata chip = mediana del quartile piu' corto dei run ON, reset a 12× di silenzio. */
    static java.util.List<byte[]> chipSlice(int[][] pulses) {
        java.util.List<byte[]> slices = new java.util.ArrayList<>();
        if (pulses == null || pulses.length == 0) return slices;
        java.util.ArrayList<Integer> onRuns = new java.util.ArrayList<>();
        for (int[] p : pulses) if (p[0] == 1) onRuns.add(p[1]);
        if (onRuns.isEmpty()) return slices;
        int[] arr = new int[onRuns.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = onRuns.get(i);
        java.util.Arrays.sort(arr);
        // Chip length is the median of the shortest quarter of ON runs. Example: sorted runs
        // [24,25,25,26,50,50,51,52] give nGood 2 and a chip of (24+25)/2 = 24.5 samples.
        double high = medianOfFirst(arr, Math.max(1, arr.length / 4));
        // Chips shorter than MIN_CHIP_SAMPLES (4) are treated as noise, and nothing is sliced.
        if (high < MIN_CHIP_SAMPLES) return slices;

        // An OFF run longer than 12 chips ends the current slice, so separate transmissions are
        // not joined.
        double resetLimit = 12.0 * high;
        java.util.ArrayList<Byte> cur = new java.util.ArrayList<>();
        for (int[] p : pulses) {
            int onOff = p[0], len = p[1];
            if (onOff == 0 && len > resetLimit) {
                if (!cur.isEmpty()) { slices.add(toByteArray(cur)); cur.clear(); }
                continue;
            }
            // Each run becomes round(len/chip) chips, at least one; for example, 50/24.5 rounds to
            // 2 chips.
            int reps = Math.max(1, (int) Math.round(len / high));
            for (int r = 0; r < reps; r++) cur.add((byte) onOff);
        }
        if (!cur.isEmpty()) slices.add(toByteArray(cur));
        // (16 + 56) * 2 = 144 chips, enough for the sync plus 7 Manchester-coded bytes; shorter
        // slices are dropped.
        int minLen = (SYNC_BITS.length + 8 * 7) * 2;     // SYNC + 7 byte in chip
        java.util.List<byte[]> kept = new java.util.ArrayList<>();
        for (byte[] s : slices) if (s.length >= minLen) kept.add(s);
        return kept;
    }

    /** Manchester: chip 01 -> 1, 10 -> 0, altro -> 0. */
    static byte[] manchesterDecode(byte[] chips) {
        // An odd trailing chip is dropped.
        int nChips = (chips.length / 2) * 2;
        byte[] bits = new byte[nChips / 2];
        for (int i = 0; i < nChips; i += 2) {
            int a = chips[i], b = chips[i + 1];
            // Matches manchesterEncode, where bit 1 is sent as chips 0,1; invalid pairs 00 and 11
            // decode as 0.
            if (a == 0 && b == 1) bits[i / 2] = 1;
            else if (a == 1 && b == 0) bits[i / 2] = 0;
            else bits[i / 2] = 0;
        }
        return bits;
    }

    /** Prova offset di fase 0/1; cerca sync 2D D4; restituisce i byte dopo il sync se almeno 7, altrimenti i bit del primo offset. */
    static byte[] decodeChips(byte[] chips) {
        byte[] fallback = null;
        // Tries both chip phases, because a slice may start in the middle of a bit.
        for (int start = 0; start < 2; start++) {
            // Math.min keeps the range valid when chips is empty.
            byte[] bits = manchesterDecode(java.util.Arrays.copyOfRange(chips, Math.min(start, chips.length), chips.length));
            for (int syncBit : findSync(bits)) {
                int payloadBit = syncBit + SYNC_BITS.length;
                // The payload is every whole byte after the sync; the first sync hit with at least
                // 7 bytes wins.
                byte[] payload = packBits(java.util.Arrays.copyOfRange(bits, payloadBit, bits.length));
                if (payload.length >= TPMS_PAYLOAD) return payload;
            }
            // The fallback always comes from phase 0 and is never null, because packBits returns
            // at least an empty array.
            if (fallback == null) fallback = packBits(bits);
        }
        return fallback;
    }

    static java.util.List<Integer> findSync(byte[] bits) {
        java.util.List<Integer> hits = new java.util.ArrayList<>();
        int n = SYNC_BITS.length;
        // Checks every start position, overlaps included; input shorter than 16 bits gives no
        // hits.
        for (int k = 0; k + n <= bits.length; k++) {
            boolean match = true;
            for (int b = 0; b < n; b++) {
                if (bits[k + b] != SYNC_BITS[b]) { match = false; break; }
            }
            if (match) hits.add(k);
        }
        return hits;
    }

    /**
     * TPMS generico: somma dei byte 0..5 == payload[6]; pressione payload[4] (kPa),
     * temperatura payload[5] - 50 (gradi C). ID = payload[0..3].
     */
    static Device decodeTpms(byte[] payload) {
        if (payload == null || payload.length < TPMS_PAYLOAD) return null;
        int b0 = payload[0] & 0xFF, b1 = payload[1] & 0xFF, b2 = payload[2] & 0xFF, b3 = payload[3] & 0xFF;
        int pressureKpa = payload[4] & 0xFF, tempRaw = payload[5] & 0xFF;
        int parity = payload[6] & 0xFF;
        // Example: bytes 01 02 03 04 05 06 sum to 0x15, so payload[6] must be 0x15 or the payload
        // is rejected.
        if (((b0 + b1 + b2 + b3 + pressureKpa + tempRaw) & 0xFF) != parity) return null;
        Device d = new Device();
        d.model = "TPMS";
        // Example: bytes 1A 2B 3C 4D give id 0x1A2B3C4D; b0 is widened first so the top byte stays
        // positive in the long.
        d.id = ((long) b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
        d.idHex = String.format(Locale.US, "%08X", d.id);
        d.pressureKpa = pressureKpa;
        // A raw value of 0..255 becomes -50..205 C.
        d.tempC = tempRaw - TEMP_OFFSET;
        d.trackId = "tpms:" + d.idHex;
        return d;
    }

    /** Fallback generico: qualsiasi payload di almeno 2 byte, identificato dal CRC16. */
    static Device decodeGenericOok(byte[] bytes) {
        // Payloads of 0 or 1 byte are rejected; everything else is accepted.
        if (bytes == null || bytes.length < 2) return null;
        Device d = new Device();
        d.model = "unknown";
        d.bits = bytes.length * 8;
        d.hex = toHex(bytes);
        // Identical byte strings give the same CRC and so the same trackId, which is what lets
        // repeats be throttled.
        d.crc = crc16Ccitt(bytes);
        d.idHex = String.format(Locale.US, "%04X", d.crc);
        d.trackId = "ism:" + d.idHex;
        return d;
    }

    /** Pipeline completa su un buffer envelope di un singolo burst. */
    static List<Device> decodeEnvelope(float[] env) {
        List<Device> out = new java.util.ArrayList<>();
        // Drops repeats of the same device within one burst; repeats across bursts are left to
        // ismThrottle.
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        int[][] pulses = ookEnvelopeToPulses(env);
        if (pulses.length == 0) return out;
        for (byte[] chips : chipSlice(pulses)) {
            byte[] payload = decodeChips(chips);
            if (payload == null) continue;
            for (OokDecoder dec : DECODERS) {
                Device d = dec.decode(payload);
                if (d == null) continue;
                if (seen.add(d.trackId)) out.add(d);
                // Only the first decoder that accepts the payload counts.
                break;
            }
        }
        return out;
    }

    // ---- helper di simulazione self-test (trasmettitore OOK Manchester sintetico) ----

    /** Costruisce il frame TPMS: 0xAA 2D D4 + id(4) + pressione + temp + parity + 0xAA. */
    static byte[] buildTpmsFrame(long id, int pressureKpa, int tempC) {
        int b0 = (int) ((id >> 24) & 0xFFL), b1 = (int) ((id >> 16) & 0xFFL);
        int b2 = (int) ((id >> 8) & 0xFFL), b3 = (int) (id & 0xFFL);
        // Temperature is stored with the +50 offset, so 25 C becomes raw 75; the byte order
        // matches decodeTpms once the sync is removed.
        int type = pressureKpa & 0xFF, tempRaw = (tempC + TEMP_OFFSET) & 0xFF;
        int parity = (b0 + b1 + b2 + b3 + type + tempRaw) & 0xFF;
        return new byte[]{(byte) 0xAA, (byte) SYNC_BYTES[0], (byte) SYNC_BYTES[1],
                (byte) b0, (byte) b1, (byte) b2, (byte) b3, (byte) type, (byte) tempRaw, (byte) parity, (byte) 0xAA};
    }

    static byte[] manchesterEncode(byte[] bits) {
        byte[] chips = new byte[bits.length * 2];
        for (int i = 0; i < bits.length; i++) {
            // Bit 1 becomes chips 0,1 and bit 0 becomes 1,0, the inverse of manchesterDecode.
            chips[2 * i] = (byte) (1 - bits[i]);
            chips[2 * i + 1] = bits[i];
        }
        return chips;
    }

    /** Modula bit in Manchester a spb sample/chip; buffer con 2*spb di silenzio prima/dopo. */
    static float[] modulateOok(byte[] bits, int spb) {
        byte[] chips = manchesterEncode(bits);
        // Example: spb 25 puts 50 zero samples before and after the chips.
        int lead = 2 * spb;
        float[] env = new float[lead + chips.length * spb + lead];
        for (int c = 0; c < chips.length; c++) {
            if (chips[c] == 1) {
                for (int k = 0; k < spb; k++) env[lead + c * spb + k] = 1f;
            }
        }
        return env;
    }

    static byte[] bytesToBits(byte[] data) {
        byte[] bits = new byte[data.length * 8];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            // Expands each byte MSB first; 0x2D gives 0,0,1,0,1,1,0,1.
            for (int b = 0; b < 8; b++) bits[i * 8 + b] = (byte) ((v >> (7 - b)) & 1);
        }
        return bits;
    }

    /** Impacchetta i bit MSB-first in byte; i bit finali incompleti vengono scartati. */
    static byte[] packBits(byte[] bits) {
        int nBytes = bits.length / 8;
        if (nBytes == 0) return new byte[0];
        byte[] bytes = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            int v = 0;
            for (int b = 0; b < 8; b++) v = (v << 1) | (bits[i * 8 + b] & 1);
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    /** crc16 poly 0x1021, init 0xFFFF, non riflesso. */
    static int crc16Ccitt(byte[] data) {
        // Processes bits MSB first, shifting the 0x1021 polynomial out of bit 15 and masking to 16
        // bits after each step.
        int crc = 0xFFFF;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return crc & 0xFFFF;
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Two lowercase hex digits per byte.
        for (byte b : data) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        return sb.toString();
    }

    // ---- statistiche su array ordinati ----

    /** Mediana dei primi nGood elementi di un array ordinato. */
    private static double medianOfFirst(int[] sorted, int nGood) {
        // Guards against a zero count; an empty array gives 0.
        if (nGood <= 0) return sorted.length > 0 ? sorted[0] : 0;
        if ((nGood & 1) == 1) return sorted[nGood / 2];
        return (sorted[nGood / 2 - 1] + sorted[nGood / 2]) / 2.0;
    }

    /** Sottocampionamento uniforme a circa max campioni. */
    private static float[] subsample(float[] env, int maxLen) {
        if (env.length <= maxLen) return env.clone();
        // The step is rounded down, so the output can exceed maxLen. For example, 20,000 samples
        // with maxLen 16,384 give step 1 and all 20,000 samples.
        int step = env.length / maxLen;
        float[] out = new float[env.length / step];
        for (int i = 0; i < out.length; i++) out[i] = env[i * step];
        return out;
    }

    private static double percentileSorted(float[] sorted, double percentile) {
        int n = sorted.length;
        if (n == 0) return 0;
        if (n == 1) return sorted[0];
        // Linear interpolation between neighbours. With n=11, p99 gives rank 9.9, so sorted[9] +
        // 0.9 * (sorted[10] - sorted[9]).
        double rank = (percentile / 100.0) * (n - 1);
        int lo = (int) Math.floor(rank), hi = (int) Math.ceil(rank);
        return sorted[lo] + (rank - lo) * (sorted[hi] - sorted[lo]);
    }

    private static byte[] toByteArray(java.util.List<Byte> list) {
        byte[] out = new byte[list.size()];
        // Unboxes the collected chips into a primitive array for the Manchester decoder.
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}

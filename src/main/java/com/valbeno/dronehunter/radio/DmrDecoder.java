package com.valbeno.dronehunter.radio;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.DmrPhy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Multi-channel DMR reader.
 *
 * This one CYCLES the RTL-SDR through a list of DMR channels — briefly tune to each candidate, capture
 * {@link #DWELL_MS} ms of IQ, run the DMR PHY demodulator and decoder ({@link DmrPhy}), then move on.
 *
 * For each decoded link control the reader posts a {@link BusDetection} of type DMR_VOICE carrying
 * the source radio id (BusDetection.identifier), the channel frequency, and a label / summary with the
 * colour code, destination and group vs private call.
 */
public class DmrDecoder {

    private static final String TAG = "DmrDecoder";

    /** Sample rate to feed the demodulator: 240 ks/s = 50 samples per 4800 sym/s symbol. */
    private static final int SAMPLE_RATE = 240_000;

    /** Default channels to sweep. */
    public static final long[] DEFAULT_CHANNELS = {
            433_450_000L,
            438_800_000L,
            441_000_000L,
            446_500_000L,
            145_790_000L,
            439_000_000L,
            439_100_000L,
            439_200_000L,
    };

    /** Capture time per channel (ms). */
    private static final int DWELL_MS = 250;
    /** Pause after each channel's capture and analysis before tuning to the next one (ms). */
    private static final int CYCLE_GAP_MS = 60;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;
    private RtlSdrManager radio;
    /**
     * Stored as given, so a later setChannels takes effect when the current pass over the array
     * finishes.
     */
    private long[] channels = DEFAULT_CHANNELS;

    // Sample-callback target — appends to a per-channel buffer (interleaved 8-bit I,Q -> 2 normalized floats per sample).
    private final Object bufLock = new Object();
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;

    /**
     * Null or empty lists are ignored and the previous channels kept.
     */
    public void setChannels(long[] hz) { if (hz != null && hz.length > 0) this.channels = hz; }

    public void start(RtlSdrManager radio) {
        if (running.getAndSet(true)) return;
        this.radio = radio;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            // No running check here: append stops by itself once the per-channel buffer is full.
            @Override public void onSamplesReceived(byte[] iq, int len) { append(iq, len); }
            @Override public void onError(String m) { android.util.Log.w(TAG, "radio: " + m); }
            @Override public void onDeviceReady(int sr, long f) {}
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
        });
        worker = new Thread(this::cycleLoop, "DmrDecoder-Cycle");
        // Daemon, so the sweep never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
        android.util.Log.i(TAG, "DMR decoder started — scanning " + channels.length + " channels");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // Waits at most 2 s; the worker may still be inside a dwell or analysis when this returns.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        android.util.Log.i(TAG, "DMR decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ================= main capture-analyze-hop loop =================

    private void cycleLoop() {
        // The rate is set once; only the frequency changes per hop.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get()) {
            for (long freq : channels) {
                if (!running.get()) break;
                try {
                    captureChannel(freq);
                    analyzeChannel(freq);
                } catch (Throwable t) {
                    android.util.Log.e(TAG, "err @ " + freq + ": " + t.getMessage(), t);
                }
                sleep(CYCLE_GAP_MS);
            }
        }
    }

    private void captureChannel(long freqHz) {
        synchronized (bufLock) {
            // 240,000 × 0.3 s. The 250 ms dwell fills ~60,000 samples, leaving headroom for
            // callbacks arriving before streaming stops.
            int cap = 72_000;                                   // room for 300 ms at SAMPLE_RATE
            // Fresh arrays per channel, so samples from the previous frequency never mix in.
            iSamples = new float[cap]; qSamples = new float[cap]; sampleCount = 0;
        }
        try { radio.setFrequency(freqHz); radio.startStreaming(); } catch (Throwable t) {
            android.util.Log.w(TAG, "tune failed @ " + freqHz + ": " + t.getMessage());
        }
        long end = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < end) sleep(20);
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    /** Append {@code len} bytes of interleaved 8-bit I,Q (RTL convention: value 0..255 around 127.5). */
    private void append(byte[] iq, int len) {
        synchronized (bufLock) {
            if (sampleCount >= iSamples.length) return;        // buffer full — discard the rest
            int n = len / 2;
            for (int i = 0; i < n && sampleCount < iSamples.length; i++) {
                // Scaled to roughly −1..+1.
                iSamples[sampleCount] = ((iq[i * 2] & 0xFF) - 127.5f) / 127.5f;
                qSamples[sampleCount] = ((iq[i * 2 + 1] & 0xFF) - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    /** Demodulate and decode the captured samples; post and log any decoded link control. */
    private void analyzeChannel(long freqHz) {
        int n; double[] iArr, qArr;
        synchronized (bufLock) {
            // Copied under the lock, then demodulated outside it so the sample callback is not
            // blocked during decoding.
            n = sampleCount;
            iArr = new double[n]; qArr = new double[n];
            for (int i = 0; i < n; i++) { iArr[i] = iSamples[i]; qArr[i] = qSamples[i]; }
        }
        // 12,000 samples is 50 ms at 240 ks/s, i.e. 240 symbols at 50 samples each.
        if (n < 12_000) return;                               // too few samples to decode
        DmrPhy.Lc lc = DmrPhy.findAndDecode(DmrPhy.demodBits(iArr, qArr, n, SAMPLE_RATE));
        // Nothing is posted for a channel without a decodable link control.
        if (lc == null) return;

        String typeLabel = DmrPhy.dataTypeName(lc.dataType);
        String groupLabel = String.format(Locale.US, "%s%d", lc.group ? "TG " : "private→", lc.dstId);
        String label = String.format(Locale.US, "DMR %s CC%d on %.4f MHz", groupLabel,
                lc.colorCode, freqHz / 1e6);
        String summary = String.format(Locale.US,
                "DMR %s: radio %d → %s %d (colour code %d, %s, RS-valid)",
                typeLabel, lc.srcId, lc.group ? "talkgroup" : "radio", lc.dstId, lc.colorCode,
                lc.group ? "group call" : "private call");

        BusDetection d = new BusDetection(BusDetection.Type.DMR_VOICE)
                .from(TAG).freq(freqHz)
                .modulation("DMR 4FSK 4800 sym/s, BPTC+RS(12,9)")
                .label(label)
                .summary(summary)
                .identifier(String.valueOf(lc.srcId))
                .severity(BusDetection.Severity.MEDIUM);
        DetectionBus.get().post(d);
        android.util.Log.i(TAG, "DMR-DECODED " + summary);
    }

    /**
     * An interrupt is swallowed; the loop ends only through the running flag.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}

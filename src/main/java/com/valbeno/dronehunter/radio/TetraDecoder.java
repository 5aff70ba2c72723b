/*
 * Scans a list of radio channels for TETRA cells and posts each decoded cell identity to the
 * detection bus. A daemon worker thread tunes each channel in turn, lets the radio stream for a
 * fixed dwell, stops it, then demodulates what arrived with TetraPhy. The radio callback thread
 * fills the shared I/Q buffers through append, and the worker resets and snapshots them, so every
 * access to those buffers goes through bufLock. start must come before any scanning; stop clears
 * the running flag, which ends the dwell wait and the channel loop.
 */
package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.TetraPhy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * **TETRA** decoder. Cycles through a configurable channel list, captures a short
 * IQ window on each channel, demodulates it with {@link TetraPhy} and reports any
 * cell whose BSCH decodes with a valid CRC-16 (MCC, MNC, colour code).
 *
 * It does NOT produce voice audio; it only reports the cell identity.
 *
 * @see com.valbeno.dronehunter.dsp.TetraPhy
 */
public class TetraDecoder {
    private static final String TAG = "TetraDecoder";

    /** Default channel list; callers may override it with {@link #setChannels(long[])}. */
    public static final long[] DEFAULT_CHANNELS = {
            390_000_000L, 392_000_000L, 395_000_000L,
            412_000_000L, 415_000_000L, 420_000_000L,
            425_000_000L, 430_000_000L,
    };

    private static final int SAMPLE_RATE = 288_000;     // exactly 16 × 18 k symbols
    /**
     * At 288,000 samples/s a 250 ms dwell yields about 72,000 complex samples, which fits inside
     * the 86,400-sample window allocated by capture.
     */
    private static final int DWELL_MS = 250;             // capture time per channel
    private static final int CYCLE_GAP_MS = 60;

    /** IQ window captured on the current channel for the analysis pass. */
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;
    private RtlSdrManager radio;
    /**
     * cycleLoop's for-each reads this reference once per pass, so a list set by setChannels takes
     * effect from the next pass.
     */
    private long[] channels = DEFAULT_CHANNELS;

    /** Override the monitored channel list (Hz). */
    public void setChannels(long[] hz) {
        // A null or empty list is ignored and the previous list stays in use.
        if (hz != null && hz.length > 0) this.channels = hz;
    }

    public void start(RtlSdrManager rm) {
        if (running.getAndSet(true)) return;
        this.radio = rm;
        // Samples arrive on the radio's thread, not the worker, which is why append locks bufLock.
        rm.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] d, int l) { append(d, l); }
            @Override public void onError(String m) { Log.w(TAG, "radio: " + m); }
            @Override public void onDeviceAttached(String s) {}
            @Override public void onDeviceReady(int a, long b) {}
            @Override public void onDeviceDetached() {}
        });
        worker = new Thread(this::cycleLoop, "TetraDecoder-Cycle");
        // Being a daemon, the scan thread does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "TETRA decoder started — scanning " + channels.length + " channels");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // The join is bounded at 2 s; once running is false the dwell loop exits within about 20
        // ms, so the worker normally ends well before that.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) {
            try { radio.stopStreaming(); } catch (Throwable t) {}
        }
        Log.i(TAG, "TETRA decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void cycleLoop() {
        // The sample rate is set once per start, before any channel is tuned.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable t) {}
        while (running.get()) {
            for (long freq : channels) {
                if (!running.get()) break;
                try {
                    capture(freq);
                    analyze(freq);
                } catch (Throwable t) {
                    Log.e(TAG, "err @ " + freq + ": " + t.getMessage(), t);
                }
                sleep(CYCLE_GAP_MS);
            }
        }
    }

    private void capture(long freqHz) {
        // Fresh arrays and a zero count are installed under the lock, so samples for the new
        // channel never land after data from the previous one.
        synchronized (bufLock) {
            iSamples = new float[86_400]; // 300 ms at SAMPLE_RATE
            qSamples = new float[iSamples.length];
            sampleCount = 0;
        }
        try {
            radio.setFrequency(freqHz);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "tune failed @ " + freqHz + ": " + t.getMessage());
        }
        long end = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < end) sleep(20);
        try { radio.stopStreaming(); } catch (Throwable t) {}
    }

    private final Object bufLock = new Object();

    private void append(byte[] data, int len) {
        synchronized (bufLock) {
            // Each complex sample takes two bytes; a trailing odd byte is dropped, and once the
            // window is full further samples are discarded.
            int n = len / 2;
            for (int i = 0; i < n && sampleCount < iSamples.length; i++) {
                float I = ((data[2 * i] & 0xFF) - 127.5f) / 127.5f;
                float Q = ((data[2 * i + 1] & 0xFF) - 127.5f) / 127.5f;
                iSamples[sampleCount] = I;
                qSamples[sampleCount] = Q;
                sampleCount++;
            }
        }
    }

    private void analyze(long freqHz) {
        double[] iCopy, qCopy;
        int cnt;
        // The snapshot is taken under the lock and widened to double, so TetraPhy works on a
        // stable copy while the callback may still run.
        synchronized (bufLock) {
            cnt = sampleCount;
            iCopy = new double[cnt];
            qCopy = new double[cnt];
            for (int i = 0; i < cnt; i++) { iCopy[i] = iSamples[i]; qCopy[i] = qSamples[i]; }
        }
        // 288,000 / 20 = 14,400 samples; a shorter capture, for example after a failed tune, is
        // skipped without decoding.
        int minSamples = SAMPLE_RATE / 20; // need at least 50 ms of samples
        if (cnt < minSamples) return;
        TetraPhy.Sync sync = TetraPhy.findAndDecode(TetraPhy.demodBits(iCopy, qCopy, cnt, SAMPLE_RATE));
        if (sync == null) return;
        String label = String.format(Locale.US, "TETRA MCC%d MNC%d CC%d on %.4f MHz",
                sync.mcc, sync.mnc, sync.colourCode, freqHz / 1e6);
        String summary = String.format(Locale.US,
                "TETRA cell: MCC %d, MNC %d, colour code %d (BSCH CRC-16 valid)",
                sync.mcc, sync.mnc, sync.colourCode);
        BusDetection d = new BusDetection(BusDetection.Type.TETRA_BURST)
                .from(TAG).freq(freqHz)
                .modulation("TETRA π/4-DQPSK 18 ksym/s, BSCH RCPC+CRC16")
                .label(label)
                .summary(summary)
                .identifier(String.format(Locale.US, "%d-%d", sync.mcc, sync.mnc))
                .severity(BusDetection.Severity.MEDIUM);
        DetectionBus.get().post(d);
        Log.i(TAG, "TETRA-DECODED " + summary);
    }

    /**
     * An interrupt is swallowed, so the loops stop only through the running flag.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}

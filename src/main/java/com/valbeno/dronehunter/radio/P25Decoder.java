package com.valbeno.dronehunter.radio;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.DmrPhy;
import com.valbeno.dronehunter.dsp.P25Phy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * P25 hunter. Runs its own loop on the radio it is given.
 *
 * <p>It cycles a list of channels, capturing each and attempting to decode the
 * P25 Phase 1 NID (NAC + BCH(64,16)). A BCH-valid decode raises a 'P25_VOICE' bus
 * detection. Errors while tuning or decoding are logged and the loop moves on to
 * the next channel.
 */
public class P25Decoder {

    private static final String TAG = "P25Decoder";
    private static final int DWELL_MS = 250;
    /**
     * Capture buffers hold 72000 samples, which is 0.3 s at this rate. A 250 ms dwell yields about
     * 60000, and anything beyond the buffer is discarded.
     */
    private static final int SAMPLE_RATE = 240000;

    // Channels cycled by default.
    public static final long[] DEFAULT_CHANNELS = {
            453_212_500L, 453_500_000L, 460_000_000L,
            770_000_000L, 771_000_000L,
            851_012_500L, 851_500_000L, 856_000_000L
    };

    private final AtomicBoolean running = new AtomicBoolean(false);
    private long[] channels = DEFAULT_CHANNELS;
    private RtlSdrManager radio;
    private Thread worker;

    // per-dwell capture (filled by the radio callback, analyzed after the dwell)
    private final Object bufLock = new Object();
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;

    /** Optional override of the channel list (center frequencies in Hz). */
    public void setChannels(long[] channels) {
        // A null or empty list is ignored and the current one is kept. The array is stored as
        // given, without copying.
        if (channels != null && channels.length > 0) this.channels = channels;
    }

    /** Begin the decode loop on the given radio. No-op if already running. */
    public void start(RtlSdrManager radio) {
        // getAndSet lets only the first caller through until stop() clears the flag.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] buffer, int length) { append(buffer, length); }
            @Override public void onError(String error) { android.util.Log.w(TAG, "radio: " + error); }
            @Override public void onDeviceReady(int s, long f) { }
            @Override public void onDeviceDetached() { }
            @Override public void onDeviceAttached(String n) { }
        });
        worker = new Thread(this::cycleLoop, "P25Decoder-Cycle");
        // Daemon, so the scan thread never keeps the process alive by itself.
        worker.setDaemon(true);
        worker.start();
        android.util.Log.i(TAG, "P25 decoder started — scanning " + channels.length + " channels");
    }

    /** Stop and release. Safe to call repeatedly. */
    public void stop() {
        if (!running.getAndSet(false)) return;
        // Waits at most 2 s for the loop. Streaming is stopped even if the worker is still
        // running.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) { }
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) { } }
        android.util.Log.i(TAG, "P25 decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    /** Hop through the channel list, capturing + decoding each, until stopped. */
    private void cycleLoop() {
        // The rate is set once per loop start, and a failure here is ignored.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) { }
        while (running.get()) {
            for (long freq : channels) {
                if (!running.get()) break;
                try {
                    capture(freq);
                    analyze(freq);
                } catch (Throwable t) {
                    android.util.Log.e(TAG, "err @ " + freq + ": " + t.getMessage(), t);
                }
                sleep(60);
            }
        }
    }

    private void capture(long freq) {
        // Buffers are replaced before retuning, so each dwell starts empty.
        synchronized (bufLock) {
            iSamples = new float[72000];
            qSamples = new float[72000];
            sampleCount = 0;
        }
        try {
            radio.setFrequency(freq);
            radio.startStreaming();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "tune failed @ " + freq + ": " + t.getMessage());
        }
        long until = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < until) sleep(20);
        try { radio.stopStreaming(); } catch (Throwable ignored) { }
    }

    private void append(byte[] buf, int len) {
        synchronized (bufLock) {
            // Once the buffer is full, further callbacks are dropped. An odd trailing byte is
            // ignored.
            if (sampleCount >= iSamples.length) return;
            int pairs = len / 2;
            for (int p = 0; p < pairs && sampleCount < iSamples.length; p++) {
                // Maps a byte to [-1, 1]: 0 becomes -1.0 and 255 becomes +1.0.
                iSamples[sampleCount] = ((buf[p * 2] & 0xFF) - 127.5f) / 127.5f;
                qSamples[sampleCount] = ((buf[p * 2 + 1] & 0xFF) - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    private void analyze(long freq) {
        double[] is, qs; int n;
        synchronized (bufLock) {
            // Copies under the lock so demodulation works on a snapshot while callbacks continue.
            n = sampleCount;
            is = new double[n]; qs = new double[n];
            for (int i = 0; i < n; i++) { is[i] = iSamples[i]; qs[i] = qSamples[i]; }
        }
        // SAMPLE_RATE / 20 is 12000 samples, i.e. 50 ms.
        if (n < SAMPLE_RATE / 20) return;   // too few samples to analyze

        P25Phy.Nid nid = P25Phy.findNid(DmrPhy.demodBits(is, qs, n, (double) SAMPLE_RATE));
        if (nid == null) return;             // no BCH-valid P25 NID at this freq (normal)

        // A BCH-valid P25 NID was found.
        String mhz = String.format(Locale.US, "%.4f", freq / 1e6);
        String summary = String.format(Locale.US,
                "P25 Phase 1 system NAC 0x%03X, frame %s (BCH(64,16)-valid)",
                nid.nac, P25Phy.duidName(nid.duid));

        BusDetection det = new BusDetection(BusDetection.Type.P25_VOICE)
                .from("P25Decoder")
                .freq(freq)
                .modulation("P25 C4FM 4800 sym/s, BCH(64,16) NID")
                .label(String.format(Locale.US, "P25 NAC 0x%03X (%s) on %s MHz",
                        nid.nac, P25Phy.duidName(nid.duid), mhz))
                .summary(summary)
                .identifier(String.format(Locale.US, "NAC%03X", nid.nac))
                .severity(BusDetection.Severity.MEDIUM);
        DetectionBus.get().post(det);
        android.util.Log.i(TAG, "P25-DECODED " + summary);
    }

    private void sleep(long ms) {
        // The interrupt is swallowed, so the loop ends only through the running flag.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }
}

/*
 * Receives AIS ship reports from an RTL-SDR radio and posts them to DetectionBus as AIS_POSITION
 * detections. start() chooses one of two paths. If the native AisCatcher library initialises, raw
 * radio bytes are pushed straight into it, and a worker thread polls its parsed messages.
 * Otherwise a worker repeatedly captures a fixed dwell into a shared buffer and decodes it with
 * AisRx, falling back to a bursty-energy test when no CRC-valid frame is found. The radio callback
 * thread and the fallback worker share that buffer under bufLock, and the running flag gates
 * start, stop and both loops; runSelfTest separately pushes a synthetic frame through the AisRx
 * chain.
 */
package com.valbeno.dronehunter.maritime;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.AisRx;
import com.valbeno.dronehunter.dsp.Dsp;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AisDecoder {

    private static final String TAG = "AisDecoder";

    /**
     * Default fallback tuning; setChannel replaces it, while the native path ignores it and always
     * tunes 162 MHz.
     */
    public static final long DEFAULT_CHANNEL_HZ = 161_975_000L;
    private static final int SAMPLE_RATE = 2_048_000;    // 2.048 MS/s
    private static final int DWELL_MS = 1200;
    private static final int POLL_MS = 500;
    /**
     * With 32-sample windows at 2.048 MS/s each window spans 15.625 µs, so 20 ms needs a run of
     * 1280 consecutive windows above the floor.
     */
    private static final int MIN_HIT_MS = 20;
    /**
     * Threshold over the whole-dwell mean power: 10^(6/10) ≈ 3.98, so a window needs about four
     * times the average power to count as a hit.
     */
    private static final double DETECT_DB = 6.0;
    /**
     * Used only as the bandwidth value reported on every posted detection.
     */
    private static final double CELL_BW = 14000.0;

    /** True when the native AIS-catcher path is active. */
    private volatile boolean useNative = false;

    /** Channel tuned by the fallback path. */
    private long channelHz = DEFAULT_CHANNEL_HZ;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private volatile Thread worker;

    /**
     * MMSIs seen since the last start(); it only decides whether postNative logs a message, never
     * whether it posts one.
     */
    private final Set<Long> seenMmsi = ConcurrentHashMap.newKeySet();

    /** Capture buffer for one fallback dwell, guarded by bufLock. */
    private final Object bufLock = new Object();
    /**
     * Replaced wholesale by capture() each dwell while append() writes into whichever arrays are
     * current, so every access holds bufLock.
     */
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;

    /**
     * Takes effect at the next capture(), which retunes on every dwell; the native path does not
     * read it.
     */
    public void setChannel(long hz) { this.channelHz = hz; }
    public boolean isRunning() { return running.get(); }

    /**
     * LOOPBACK SELF-TEST: build an AIS position report, GMSK-modulate it,
     * add noise + a small CFO, run it through the AisRx chain, and post
     * a clearly-labelled self-test detection if it decodes. Exercises the full RX
     * (HDLC/CRC/fields) without needing an over-air ship.
     */
    public void runSelfTest() {
        new Thread(() -> {
            try {
                // Fixed test values, so a successful decode should echo MMSI 247123456 at 37.5,
                // 13.2.
                long mmsi = 247123456L; double lat = 37.5, lon = 13.2, sog = 12.3, cog = 145.6; int hd = 146;
                // Builds the frame in transmit order: type-1 payload, CRC appended, then bit
                // stuffing, with flags added afterwards by frame().
                int[] stuffed = AisRx.bitStuff(AisRx.appendCrc(AisRx.buildType1(mmsi, lat, lon, sog, cog, hd, 0)));
                int[] framed = AisRx.frame(stuffed);
                int[] air = AisRx.nrziEncode(framed, 1);
                // Eight samples per bit at BT 0.4; the demodulator below is called with the same 8
                // samples per bit.
                double[][] tx = AisRx.gmskModulate(air, 8, 0.4);
                double[] I = tx[0], Q = tx[1];
                // Fixed seed 7 makes the noise, and so the pass or fail outcome, repeatable across
                // runs.
                Random rng = new Random(7);
                double cfo = 2 * Math.PI * 400.0 / 200_000.0;     // small residual CFO
                for (int n = 0; n < I.length; n++) {
                    double c = Math.cos(cfo * n), s = Math.sin(cfo * n);
                    double ii = I[n], qq = Q[n];
                    I[n] = ii * c - qq * s + rng.nextGaussian() * 0.06;
                    Q[n] = ii * s + qq * c + rng.nextGaussian() * 0.06;
                }
                int nbits = air.length;
                // Drive demod/NRZI/deframe directly to get CRC status.
                int[] soft = AisRx.gmskDemod(I, Q, 8, nbits);
                int[] nrz = AisRx.nrziDecode(soft, 1);
                int[] body = AisRx.deframe(nrz);
                boolean crcOk = body != null && AisRx.crcOk(body);
                String outcome;
                if (body != null && crcOk) {
                    int[] payBits = AisRx.payloadFromAir(body);
                    AisRx.Ais a = AisRx.parseType1(payBits);
                    outcome = String.format(Locale.US, "AIS self-test *** DECODED ***: MMSI %d @ %.5f,%.5f  "
                        + "SOG %.1f kn  COG %.1f (CRC OK)", a.mmsi, a.lat, a.lon, a.sog, a.cog);
                    BusDetection d = new BusDetection(BusDetection.Type.AIS_POSITION)
                        .label(String.format(Locale.US, "AIS ship MMSI %d (self-test)", a.mmsi))
                        .summary(outcome).from("AisDecoder").freq(channelHz)
                        .bandwidth((float) CELL_BW)
                        .modulation("GMSK BT=0.4 9600 bps, NRZI/HDLC, CRC-16")
                        .velocity((float) a.sog, (float) a.cog).severity(BusDetection.Severity.LOW)
                        .position(a.lat, a.lon).selfTest();
                    DetectionBus.get().post(d);
                    Log.i(TAG, outcome);
                } else {
                    String why = body == null ? "no HDLC frame found" : "CRC failed";
                    // A failure is still posted, flagged as self-test with RSSI 0, so the outcome
                    // shows on the bus.
                    postBurst(true, "AIS self-test: chain ran but " + why, 0f);
                    Log.w(TAG, "self-test CRC/frame miss");
                }
            } catch (Throwable t) {
                // Any Throwable is only logged, so the test thread ends without affecting the
                // receiver.
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "AisDecoder-SelfTest").start();
    }

    public void start(RtlSdrManager radio) {
        // getAndSet makes a second start() while running a no-op, keeping one worker and one radio
        // callback.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        seenMmsi.clear();
        // Native path: feed the radio's raw CU8 stream to AIS-catcher and drain parsed messages.
        useNative = com.valbeno.dronehunter.dsp.AisCatcher.isAvailable();
        if (useNative) {
            try { useNative = com.valbeno.dronehunter.dsp.AisCatcher.nativeInit(1536000); }
            catch (Throwable t) { Log.w(TAG, "native init failed: " + t); useNative = false; }
        }
        if (useNative) {
            radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
                @Override public void onSamplesReceived(byte[] b, int n) {
                    // Bytes go straight to native code with no Java buffering; errors are dropped
                    // so the radio callback keeps running.
                    try { com.valbeno.dronehunter.dsp.AisCatcher.nativePushCU8(b, n); } catch (Throwable ignored) {}
                }
                @Override public void onDeviceAttached(String m) {}
                @Override public void onDeviceDetached() {}
                @Override public void onDeviceReady(int fd, long freq) {}
                @Override public void onError(String msg) { Log.w(TAG, "Radio: " + msg); }
            });
            worker = new Thread(this::nativeLoop, "AisDecoder-Native");
            worker.setDaemon(true);
            worker.start();
            Log.i(TAG, "AisDecoder started (NATIVE AIS-catcher) @ 162.000 MHz / 1536000 sps");
            return;
        }
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] b, int n) { append(b, n); }
            @Override public void onDeviceAttached(String m) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int fd, long freq) {}
            @Override public void onError(String msg) { Log.w(TAG, "Radio: " + msg); }
        });
        worker = new Thread(this::loop, "AisDecoder-Cycle");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "AisDecoder started (AisRx fallback) @ " + channelHz / 1e6 + " MHz");
    }

    public void stop() {
        // Only the call that flips running from true proceeds; the worker sees the flag at its
        // next check, and the join waits at most 2 s before streaming is stopped anyway.
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) {
            try { radio.stopStreaming(); } catch (Throwable ignored) {}
        }
        // Native state is reset only when the native path was chosen at start.
        if (useNative) { try { com.valbeno.dronehunter.dsp.AisCatcher.nativeReset(); } catch (Throwable ignored) {} }
        Log.i(TAG, "AisDecoder stopped");
    }

    /** Native continuous-consume loop: hold 162.0 MHz / 1536000 sps and drain parsed
     *  messages every 500 ms. */
    private void nativeLoop() {
        // Radio setup failures are swallowed; the loop still polls and simply gets nothing if no
        // samples arrive.
        try { radio.setSampleRate(1536000); } catch (Throwable ignored) {}
        try { radio.setFrequency(162_000_000L); } catch (Throwable ignored) {}
        try { radio.startStreaming(); } catch (Throwable t) { Log.w(TAG, "native stream start failed: " + t.getMessage()); }
        while (running.get()) {
            try {
                // Sleeping first means the messages produced during each POLL_MS interval are
                // drained as one batch.
                Thread.sleep(POLL_MS);
                String[] ms = com.valbeno.dronehunter.dsp.AisCatcher.nativePoll();
                // Messages without a position are still posted; a null parse result is skipped in
                // postNative.
                if (ms != null) for (String l : ms) postNative(com.valbeno.dronehunter.dsp.AisCatcher.parse(l));
            } catch (InterruptedException e) { break; } catch (Throwable e) { Log.e(TAG, "native poll error: " + e.getMessage(), e); }
        }
    }

    private void postNative(com.valbeno.dronehunter.dsp.AisCatcher.Msg m) {
        if (m == null) return;
        // add returns true only the first time an MMSI appears since start(), so the log line is
        // written once per ship.
        boolean fresh = seenMmsi.add(m.mmsi);
        BusDetection d = new BusDetection(BusDetection.Type.AIS_POSITION)
            .label(String.format(Locale.US, "AIS %s MMSI %d", aisTypeName(m.type), m.mmsi))
            .summary(String.format(Locale.US, "AIS *** DECODED *** (AIS-catcher): type %d %s, MMSI %d%s",
                m.type, aisTypeName(m.type), m.mmsi,
                m.hasPosition() ? String.format(Locale.US, " @ %.5f,%.5f", m.lat, m.lon) : ""))
            .from("AisDecoder").freq(162_000_000L).bandwidth((float) CELL_BW)
            .modulation("GMSK BT=0.4 9600 bps (coherent), NRZI/HDLC, CRC-16")
            .severity(BusDetection.Severity.LOW);
        if (m.hasPosition()) d.position(m.lat, m.lon);
        DetectionBus.get().post(d);
        if (fresh) Log.i(TAG, "AIS decoded MMSI " + m.mmsi + " type " + m.type);
    }

    /**
     * Unlisted types keep their number, e.g. 27 gives "type 27".
     */
    private static String aisTypeName(int t) {
        switch (t) {
            case 1: case 2: case 3: return "vessel";
            case 4: return "base station";
            case 5: case 24: return "static/voyage";
            case 18: case 19: return "class-B vessel";
            case 21: return "aid-to-navigation";
            default: return "type " + t;
        }
    }

    private void loop() {
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        // The identity check also ends this loop if worker has been replaced by a newer thread.
        while (running.get() && Thread.currentThread() == worker) {
            try {
                capture();        // DWELL_MS on channelHz @ 2.048 MS/s
                analyze();        // CRC decode first; else bursty-hit fallback
            } catch (Throwable t) {
                Log.e(TAG, "cycle error: " + t.getMessage(), t);
            }
        }
    }

    private void capture() {
        synchronized (bufLock) {
            // min always yields 4,000,000 floats per channel, room for about 1.95 s at 2.048 MS/s,
            // more than the 2,457,600 pairs of a 1.2 s dwell.
            int cap = Math.min(4_000_000, 8_200_192);
            iSamples = new float[cap]; qSamples = new float[cap]; sampleCount = 0;
        }
        // Streaming starts only after the buffer reset, so each dwell holds samples from this
        // tuning alone.
        try { radio.setFrequency(channelHz); radio.startStreaming(); }
        catch (Throwable t) { Log.w(TAG, "tune failed: " + t.getMessage()); }
        long end = System.currentTimeMillis() + DWELL_MS;
        // Waits in 50 ms steps so stop() can cut the dwell short.
        while (running.get() && System.currentTimeMillis() < end) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void append(byte[] data, int length) {
        synchronized (bufLock) {
            // Once the buffer is full, further bytes are dropped until the next capture().
            if (sampleCount >= iSamples.length) return;
            int pairs = length / 2;
            for (int i = 0; i < pairs && sampleCount < iSamples.length; i++) {
                // Unsigned bytes map 0 to −1.0, 255 to +1.0 and 128 to about 0.004; an odd
                // trailing byte is ignored by length/2.
                iSamples[sampleCount] = ((data[i*2] & 0xFF) - 127.5f) / 127.5f;
                qSamples[sampleCount] = ((data[i*2+1] & 0xFF) - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    private void analyze() {
        float[] i; float[] q; int n;
        synchronized (bufLock) {
            // Copies under the lock, then decodes outside it, so append() is never held up by the
            // DSP.
            n = sampleCount; i = new float[n]; q = new float[n];
            System.arraycopy(iSamples, 0, i, 0, n); System.arraycopy(qSamples, 0, q, 0, n);
        }
        // Needs at least 256,000 pairs (125 ms); shorter captures, e.g. after a failed tune, post
        // nothing.
        if (n < SAMPLE_RATE / 8) return;
        double sigPow = Dsp.power(i, q, n);
        // Power in dB minus 30, floored at 1e-9 (−120 dB); e.g. a mean power of 0.01 gives −50.
        float rssiDb = (float) (10.0 * Math.log10(Math.max(1e-9, sigPow)) - 30.0);

        // ── Decode first: NRZI → HDLC → CRC. ──
        List<AisRx.Ais> msgs = AisRx.decodeLive(i, q, n);
        // Any CRC-valid message suppresses the energy fallback for this dwell.
        if (!msgs.isEmpty()) {
            for (AisRx.Ais m : msgs) {
                BusDetection d = new BusDetection(BusDetection.Type.AIS_POSITION)
                    .label(String.format(Locale.US, "AIS ship MMSI %d", m.mmsi))
                    .summary(String.format(Locale.US, "AIS *** DECODED ***: MMSI %d @ %.5f,%.5f  "
                        + "SOG %.1f kn  COG %.1f (CRC OK)", m.mmsi, m.lat, m.lon, m.sog, m.cog))
                    .from("AisDecoder").freq(channelHz).rssi(rssiDb).bandwidth((float) CELL_BW)
                    .modulation("GMSK BT=0.4 9600 bps, NRZI/HDLC, CRC-16")
                    .velocity((float) m.sog, (float) m.cog).severity(BusDetection.Severity.LOW)
                    .position(m.lat, m.lon);
                DetectionBus.get().post(d);
            }
            return;
        }

        // ── Fallback: bursty-energy detection (no decode this dwell). ──
        double alpha = 0.02102422052527439;
        double floor = sigPow * Math.pow(10, DETECT_DB / 10.0);
        int win = 32; double acc = 0, iLp = 0, qLp = 0; int wn = 0, hit = 0, maxRun = 0;
        for (int s = 0; s < n; s++) {
            iLp += alpha * (i[s] - iLp); qLp += alpha * (q[s] - qLp);
            acc += iLp * iLp + qLp * qLp; wn++;
            if (wn >= win) {
                if (acc / wn > floor) { hit++; if (hit > maxRun) maxRun = hit; } else hit = 0;
                acc = 0; wn = 0;
            }
        }
        // 2,048,000/32 gives 64,000 windows per second, so a maxRun of 1280 equals 20 ms.
        double runMs = maxRun * 1000.0 / (SAMPLE_RATE / win);
        if (runMs >= MIN_HIT_MS) {
            postBurst(String.format(Locale.US,
                "AIS GMSK burst %.0f ms (no CRC-valid frame this dwell).", runMs), rssiDb);
        }
    }

    private void postBurst(String summary, float rssi) { postBurst(false, summary, rssi); }
    private void postBurst(boolean selfTest, String summary, float rssi) {
        // The label uses channelHz even for self-test posts.
        BusDetection d = new BusDetection(BusDetection.Type.AIS_POSITION)
            .label(String.format(Locale.US, "AIS burst %.3f MHz", channelHz / 1e6))
            .summary(summary).from("AisDecoder").freq(channelHz).rssi(rssi)
            .bandwidth((float) CELL_BW).modulation("GMSK BT=0.4 9600 bps")
            .severity(BusDetection.Severity.LOW);
        // Marks the detection as self-test, as the decoded self-test path does with selfTest().
        if (selfTest) d.selfTest();
        DetectionBus.get().post(d);
    }
}

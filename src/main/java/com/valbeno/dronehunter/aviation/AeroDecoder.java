package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.AeroRx;
import com.valbeno.dronehunter.dsp.Dsp;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AeroDecoder — the Inmarsat Aero-L (ACARS) RX bridge on the RTL-SDR. The loop tunes the radio to
 * the Aero channel ({@link #DEFAULT_CHANNEL_HZ} by default), captures a dwell, tries a full decode
 * and otherwise reports a sustained energy burst as Aero-L presence on the bus.
 *
 * On-device self-test ({@link #runSelfTest()}) runs the decode chain
 * (encode -> interleave -> MSK modulate -> add noise -> soft demod -> de-interleave -> Viterbi CRC)
 * on-phone and posts the decoded line on the bus.
 */
public class AeroDecoder {

    private static final String TAG = "AeroDecoder";

    /** Default Aero-L channel (1545.01 MHz). */
    public static final long DEFAULT_CHANNEL_HZ = 1_545_010_000L;

    /**
     * At 2.048 Msps, a 64-sample block lasts 31.25 µs, which gives 32,000 blocks per second.
     */
    private static final int    SAMPLE_RATE  = 2_048_000;
    private static final double CELL_BW      = 1700.0;  // Hz
    private static final double DETECT_DB    = 6.0;     // dB above noise floor to call a burst
    private static final int    DWELL_MS     = 1500;    // listen per cycle
    /**
     * 40 ms equals 1,280 consecutive 64-sample blocks above the threshold.
     */
    private static final int    MIN_HIT_MS   = 40;      // shortest burst to report
    private static final int    SELFTEST_COLS = 8;      // samples/symbol for the offline self-test

    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread worker;
    private RtlSdrManager radio;
    private long channelHz = DEFAULT_CHANNEL_HZ;

    // I/Q capture buffer (reset by capture(), filled by the radio callback)
    private final Object bufLock = new Object();
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;

    /** Set the live Aero channel. */
    public void setChannel(long hz) { this.channelHz = hz; }

    public boolean isRunning() { return running.get(); }

    // ── offline self-test: encode->mod->demod->FEC->parse end to end ──────────────────────────
    /** Run a synthetic Aero-L frame through the chain on-phone, post the result. */
    public void runSelfTest() {
        // The self-test runs on its own thread and never uses the radio, so it does not depend on
        // start().
        new Thread(() -> {
            try {
                // The message is 30 ASCII characters, which matches the 30 bytes read back below.
                String msg = "AERO ACARS TEST .POS N37.5E013";
                int[] info = AeroRx.bytesToBits(msg.getBytes("US-ASCII"));
                // scramble works in place, so it runs on this copy.
                int[] frame = AeroFec.appendCrc(info).clone();  // append CRC
                AeroFec.scramble(frame);                        // TX scrambling
                int[] coded = AeroFec.convEncode(frame);        // convolutional encode
                int[] txRaw = AeroInterleaver.interleave(coded, SELFTEST_COLS);
                double[][] iqs = AeroDemod.modulateMsk(txRaw, SELFTEST_COLS);
                double[] re = iqs[0], im = iqs[1];
                // The fixed seed gives identical noise on every run, so a CRC failure is
                // reproducible.
                Random rnd = new Random(1);
                // Add a carrier phase ramp + Gaussian noise so the soft demod's phase-relative
                // differential has real work to do.
                double ramp = Math.PI / 10.0 / SELFTEST_COLS;
                for (int i = 0; i < re.length; i++) {
                    double th = ramp * i, cs = Math.cos(th), sn = Math.sin(th);
                    double a = re[i], b = im[i];
                    re[i] = a * cs - b * sn + rnd.nextGaussian() * 0.15;
                    im[i] = a * sn + b * cs + rnd.nextGaussian() * 0.15;
                }
                double[] soft = AeroDemod.softDemodMsk(re, im, SELFTEST_COLS, txRaw.length);
                double[] softRaw = AeroInterleaver.deinterleaveSoft(soft, SELFTEST_COLS);
                int[] vite = AeroFec.softViterbi(softRaw);      // soft Viterbi
                // Applying scramble a second time undoes the TX scrambling.
                AeroFec.scramble(vite);                         // de-scramble
                boolean crcOk = AeroFec.crc16Check(vite, vite.length);
                // Only the first 30 bytes are converted, so the CRC bits that follow the text are
                // left out of the string.
                byte[] dec = AeroRx.bitsToBytes(vite, 30);
                String decoded = new String(dec, "US-ASCII");
                String summary = crcOk
                        ? "Aero self-test *** DECODED ***: " + decoded + " (CRC OK)"
                        : "Aero self-test: chain ran but CRC failed";
                BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                        .label("Inmarsat Aero-L self-test")
                        .summary(summary)
                        .from(TAG)
                        .freq(channelHz)
                        .modulation("MSK 600/1200 bps, K=7 r1/2 (109/79)")
                        .severity(BusDetection.Severity.LOW)
                        .selfTest();
                DetectionBus.get().post(d);
                Log.i(TAG, summary);
            } catch (Throwable e) {
                // On any failure the error is only logged and nothing is posted to the bus.
                Log.e(TAG, "self-test failed: " + e, e);
            }
        }, "AeroDecoder-SelfTest").start();
    }

    // ── live capture/analyze loop ────────────────────────────────────────────────────────────
    public void start(RtlSdrManager r) {
        // getAndSet turns a second start() into a no-op while the loop is already running.
        if (running.getAndSet(true)) return;
        this.radio = r;
        // This replaces the radio's callback, and every streamed buffer goes to append().
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String m) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int a, long c) {}
            @Override public void onSamplesReceived(byte[] s, int l) { append(s, l); }
            @Override public void onError(String e) { Log.w(TAG, "Radio: " + e); }
        });
        worker = new Thread(this::loop, "AeroDecoder-Cycle");
        // As a daemon thread, the loop does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "AeroDecoder started @ " + (channelHz / 1e6) + " MHz");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // Because the dwell wait polls running every 50 ms, the join usually returns well within 2
        // s. If the worker is still inside analyze(), it can outlive the join.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) try { radio.stopStreaming(); } catch (Throwable ignored) {}
        Log.i(TAG, "AeroDecoder stopped");
    }

    private void loop() {
        // The sample rate is set once per start. A failure is ignored and the radio keeps its
        // current rate.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get() && Thread.currentThread() == worker) {
            try {
                capture();
                // An error in one cycle is logged and the next cycle still starts, so only stop()
                // ends the loop.
                analyze();
            } catch (Throwable e) {
                Log.e(TAG, "cycle error: " + e.getMessage(), e);
            }
        }
    }

    private void capture() {
        synchronized (bufLock) {
            // 4,000,000 samples is about 1.95 s at 2.048 Msps, which covers the 1.5 s dwell of
            // 3,072,000 samples.
            int cap = Math.min(4_000_000, 8_200_192);
            // The buffers are swapped under bufLock because append() runs on the radio's callback
            // thread.
            iSamples = new float[cap];
            qSamples = new float[cap];
            sampleCount = 0;
        }
        try {
            radio.setFrequency(channelHz);
            radio.startStreaming();
        } catch (Throwable e) { Log.w(TAG, "tune failed: " + e.getMessage()); }
        // The dwell is measured in wall-clock time and ends early once stop() clears running.
        long end = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < end) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void append(byte[] raw, int length) {
        synchronized (bufLock) {
            // When the buffer is full, later samples in the dwell are dropped.
            if (sampleCount >= iSamples.length) return;
            // Samples are interleaved unsigned 8-bit I/Q, and an odd trailing byte is ignored.
            int pairs = length / 2;
            for (int k = 0; k < pairs && sampleCount < iSamples.length; k++) {
                // The scaling maps 0 to -1.0 and 255 to +1.0.
                iSamples[sampleCount] = ((raw[2 * k] & 0xFF) - 127.5f) / 127.5f;
                qSamples[sampleCount] = ((raw[2 * k + 1] & 0xFF) - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    private void analyze() {
        final int n;
        final float[] ii, qq;
        synchronized (bufLock) {
            n = sampleCount;
            // A dwell with fewer than 256,000 samples (125 ms) is skipped without any report.
            if (n < 256_000) return;
            // Copying the samples lets the decode and burst scan run without holding the lock
            // against the callback.
            ii = new float[n];
            qq = new float[n];
            System.arraycopy(iSamples, 0, ii, 0, n);
            System.arraycopy(qSamples, 0, qq, 0, n);
        }

        // 1) Try a full decode of the dwell; post the message when one passes CRC.
        double pwr = Dsp.power(ii, qq, n);
        // This is 10·log10(power) − 30, so a power of 1.0 gives -30. The 1e-9 floor keeps log10
        // away from zero and bottoms out at -120.
        float dbm = (float) (10.0 * Math.log10(Math.max(1e-9, pwr)) - 30.0);
        String decoded = AeroRx.decodeLive(ii, qq, n);
        if (decoded != null) {
            BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                    .label(String.format(Locale.US, "Inmarsat Aero-L %.3f MHz", channelHz / 1e6))
                    .summary("Aero *** DECODED ***: " + decoded + " (CRC OK)")
                    .from(TAG).freq(channelHz).rssi(dbm)
                    .modulation("MSK 600/1200 bps, K=7 r1/2 (109/79)")
                    .severity(BusDetection.Severity.LOW);
            DetectionBus.get().post(d);
            // A decoded frame replaces the burst report for this dwell.
            return;
        }

        // 2) No frame this dwell — report the longest run of 64-sample blocks whose low-passed
        // energy stays above the threshold as a burst.
        final double aLp = 0.0026009845767759757; // one-pole low-pass coefficient
        // The floor is the mean power of the whole dwell scaled to the low-pass output, since a
        // one-pole low-pass passes a/(2-a) of white noise power. 6 dB is a factor of about 3.98.
        // The channel is tuned to the centre, on the dongle's DC offset, so the dwell mean is
        // removed first; otherwise the narrow low-pass reads the offset as a burst.
        Dsp.removeDc(ii, qq, n);
        double floor = Dsp.power(ii, qq, n) * aLp / (2.0 - aLp);
        double thresh = floor * Math.pow(10.0, DETECT_DB / 10.0);
        double env = 0.0;
        int blk = 0, cl = 0, best = 0;
        // The low-pass state carries across block boundaries and is never reset inside a dwell.
        double lpI = 0, lpQ = 0;
        final int blkN = 64;
        for (int i = 0; i < n; i++) {
            lpI += aLp * (ii[i] - lpI);
            lpQ += aLp * (qq[i] - lpQ);
            env += lpI * lpI + lpQ * lpQ;
            blk++;
            if (blk >= blkN) {
                // cl counts consecutive blocks above the threshold, and any quiet block resets it.
                // A trailing block shorter than 64 samples is never tested.
                if ((env / blk) > thresh) { cl++; if (cl > best) best = cl; } else cl = 0;
                env = 0; blk = 0;
            }
        }
        // For example, 1,280 blocks × 1000 / 32,000 gives 40 ms.
        double ms = best * 1000.0 / (SAMPLE_RATE / (double) blkN);
        if (ms >= MIN_HIT_MS) {
            BusDetection d = new BusDetection(BusDetection.Type.JAERO_BURST)
                    .label(String.format(Locale.US, "Inmarsat Aero-L burst %.3f MHz", channelHz / 1e6))
                    .summary(String.format(Locale.US,
                            "Aero-L signalling burst %.0f ms (no CRC-valid frame this dwell).", ms))
                    .from(TAG).freq(channelHz).rssi(dbm).bandwidth(1700f)
                    .modulation("MSK 600/1200 bps").severity(BusDetection.Severity.LOW);
            DetectionBus.get().post(d);
        }
    }
}

package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class EltDecoder {

    private static final String TAG = "EltDecoder";

    private static final int SAMPLE_RATE_406 = 2048000;
    private static final int SAMPLE_RATE_121 = 1024000;

    private static final int DWELL_406_MS = 10000;
    private static final int DWELL_121_MS = 2000;

    private static final double BURST_MIN_MS = 440;
    private static final double BURST_MAX_MS = 600;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread worker;
    private RtlSdrManager radio;

    private final Object bufLock = new Object();
    private float[] iSamples = new float[0];
    private float[] qSamples = new float[0];
    private int sampleCount = 0;
    private int currentSr = SAMPLE_RATE_406;
    private long currentFreq = 406_025_000L;
    // Samples the radio delivered while the buffer was already full during a 406 dwell.
    // Accumulated in appendSamples(), read and reset at the end of each 406 dwell.
    private long droppedSamples = 0;
    // Dropped-sample count of the last completed 406 dwell. Written after captureWindow() reads
    // and resets droppedSamples; a 121.5 dwell never overwrites it.
    volatile long lastDwellDropped = 0;

    public void start(RtlSdrManager radioManager) {
        // getAndSet makes a second start() a no-op while running.
        if (running.getAndSet(true)) return;
        radio = radioManager;

        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceReady(int s, long f) {}
            @Override public void onDeviceAttached(String name) {}
            @Override public void onDeviceDetached() {}
            @Override public void onSamplesReceived(byte[] samples, int length) {
                appendSamples(samples, length);
            }
            @Override public void onError(String message) {
                Log.w(TAG, "Radio: " + message);
            }
        });

        worker = new Thread(this::cycleLoop, "EltDecoder-Cycle");
        // Daemon, so this thread alone does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "EltDecoder started - alternanza 406.025 MHz / 121.5 MHz");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // captureWindow() rechecks running every 50 ms, so the worker normally exits well inside
        // the 2 s join. Streaming is stopped after that, or once the wait runs out.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) try { radio.stopStreaming(); } catch (Throwable ignored) {}
        Log.i(TAG, "EltDecoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    /**
     * Diagnostic: a self-contained synthetic-bitstream test that never touches the RTL-SDR.
     * It modulates a known 406 MHz beacon frame into I/Q, runs the same decodeBeacon() path the
     * air path uses, and posts the result on the bus as "self-test".
     * Works with no dongle attached, so the whole decoder is exercised end-to-end.
     */
    public void runSelfTest() {
        new Thread(() -> {
            try {
                final String hex = "ADCE7C1D2A5F3B8";
                // The fixed seed makes the noise and carrier phase repeat on every run. At 48 kHz
                // a chip is 60 samples, and 288 chips plus the 40 ms lead give 19,200 samples (400
                // ms).
                double[][] iq = modulate(hex, 48000.0, false, 40.0, 16.0, 3);
                String[] out = decodeBeacon(iq[0], iq[1], 48000.0);
                final BusDetection det;
                // decodeBeacon returns upper-case hex, so the expected ID must be written upper
                // case to compare equal.
                if (out != null && out[0].equals(hex)) {
                    final String c = out[1];
                    final String sum = String.format(Locale.US,
                            "406 SARSAT self-test *** DECODED ***: beacon %s country %s", out[0], c);
                    det = new BusDetection(BusDetection.Type.ELT_BURST)
                            .label("SARSAT beacon " + c + " (self-test)").selfTest()
                            .summary(sum).from("EltDecoder").freq(406_025_000L)
                            .modulation("biphase-L 400bps").identifier("elt:" + out[0])
                            .notes("hexId=" + out[0]).severity(BusDetection.Severity.CRITICAL);
                    DetectionBus.get().post(det);
                    Log.e(TAG, sum);
                } else {
                    det = new BusDetection(BusDetection.Type.ELT_BURST)
                            .label("406 SARSAT self-test").selfTest()
                            .summary("406 SARSAT self-test: chain ran but no frame sync / ID recovered")
                            .from("EltDecoder").freq(406_025_000L).modulation("biphase-L 400bps")
                            .severity(BusDetection.Severity.LOW);
                    DetectionBus.get().post(det);
                    Log.w(TAG, "406 self-test: ran but no sync");
                }
            } catch (Throwable t) {
                Log.e(TAG, "406 self-test failed: " + t, t);
            }
        }, "EltDecoder-SelfTest").start();
    }

    /**
     * Alternates a 10 s 406.025 MHz dwell with a 2 s 121.5 MHz dwell. Each half has its own catch,
     * so an exception in one does not end the loop.
     */
    private void cycleLoop() {
        while (running.get() && Thread.currentThread() == worker) {
            try {
                captureWindow(406_025_000L, SAMPLE_RATE_406, DWELL_406_MS);
                analyze406();
            } catch (Throwable t) {
                Log.e(TAG, "Window error 406: " + t.getMessage(), t);
            }

            // Skips the 121.5 dwell when stop() arrived during the 406 one.
            if (!running.get() || Thread.currentThread() != worker) break;

            try {
                captureWindow(121_500_000L, SAMPLE_RATE_121, DWELL_121_MS);
                analyze121();
            } catch (Throwable t) {
                Log.e(TAG, "Window error 121.5: " + t.getMessage(), t);
            }
        }
    }

    private void captureWindow(long freq, int sampleRate, int dwellMs) {
        synchronized (bufLock) {
            // With these rates this is always 4,000,000. 406 gives (10+1)*2,048,000*2 = 45,056,000
            // and 121.5 gives (2+1)*1,024,000*2 = 6,144,000, and both are capped. That holds about
            // 1.95 s of 406 samples, so a 10 s dwell relies on the mid-dwell analyze406() calls. A
            // 121.5 dwell needs 2,048,000 samples and fits.
            int maxLen = Math.min(4_000_000, (dwellMs / 1000 + 1) * sampleRate * 2);
            iSamples = new float[maxLen];
            qSamples = new float[maxLen];
            sampleCount = 0;
            currentSr = sampleRate;
            currentFreq = freq;
        }
        try {
            radio.setSampleRate(sampleRate);
            radio.setFrequency(freq);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "tune failed at " + freq + ": " + t.getMessage());
        }

        long deadline = System.currentTimeMillis() + dwellMs;
        while (running.get() && System.currentTimeMillis() < deadline) {
            sleep(50);
            boolean nearlyFull;
            synchronized (bufLock) {
                // Three-quarters of 4,000,000 is 3,000,000 samples, about 1.46 s at 2.048 MS/s.
                nearlyFull = sampleCount >= iSamples.length * 3 / 4;
            }
            // On 406, analyze mid-dwell once the buffer is three-quarters full; analyze406()
            // keeps only a short tail, freeing room for the rest of the dwell.
            if (nearlyFull && freq == 406_025_000L) analyze406();
        }

        try { radio.stopStreaming(); } catch (Throwable ignored) {}

        // Drop accounting exists only for 406, where mid-dwell analysis competes with capture.
        if (freq != 406_025_000L) return;

        long dropped;
        synchronized (bufLock) {
            dropped = droppedSamples;
            droppedSamples = 0;
        }
        if (dropped > 0) {
            // e.g. 204,800 dropped samples at 2.048 MS/s is 100 ms.
            double ms = dropped * 1000.0 / sampleRate;
            Log.w(TAG, String.format(Locale.US,
                    "406 dwell dropped %d samples (%.0f ms): analysis fell behind capture",
                    dropped, ms));
        }
        lastDwellDropped = dropped;
    }

    /**
     * Runs on the radio callback thread. bufLock orders it against captureWindow() replacing the
     * buffers and analyze406() trimming them.
     */
    private void appendSamples(byte[] data, int length) {
        synchronized (bufLock) {
            if (sampleCount >= iSamples.length) {
                // Only the 406 dwell's drops are tracked.
                if (currentFreq == 406_025_000L) {
                    droppedSamples += length / 2;
                }
                return;
            }
            // Input is interleaved unsigned 8-bit I/Q; an odd trailing byte is ignored.
            // Subtracting 127.5 and dividing by it maps 0..255 onto -1..+1.
            int pairs = length / 2;
            for (int i = 0; i < pairs && sampleCount < iSamples.length; i++) {
                int iBits = data[i * 2] & 0xFF;
                int qBits = data[i * 2 + 1] & 0xFF;
                iSamples[sampleCount] = (iBits - 127.5f) / 127.5f;
                qSamples[sampleCount] = (qBits - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    private void analyze121() {
        float[] iBuf, qBuf;
        int count;
        synchronized (bufLock) {
            count = sampleCount;
            iBuf = new float[count];
            qBuf = new float[count];
            System.arraycopy(iSamples, 0, iBuf, 0, count);
            System.arraycopy(qSamples, 0, qBuf, 0, count);
        }

        // Needs at least a quarter second, which is 256,000 samples at 1.024 MS/s.
        if (count < currentSr / 4) return;

        float[] env = new float[count];
        double meanSquared = 0;
        for (int i = 0; i < count; i++) {
            env[i] = (float) Math.sqrt(iBuf[i] * iBuf[i] + qBuf[i] * qBuf[i]);
            meanSquared += env[i];
        }
        float meanPower = (float) (meanSquared / count);

        // Subtracting the mean envelope removes the carrier level, leaving only the AM tone for
        // the Goertzel test.
        for (int i = 0; i < env.length; i++) env[i] -= meanPower;

        // 1,024,000 / 8000 = 128. Block averaging brings the envelope to 8000 S/s and acts as a
        // low-pass ahead of the 700-1100 Hz tests.
        int decimFactor = currentSr / 8000;
        if (decimFactor < 1) decimFactor = 1;
        int decimLen = count / decimFactor;
        float[] decim = new float[decimLen];
        for (int i = 0; i < decimLen; i++) {
            float sum = 0;
            for (int j = 0; j < decimFactor; j++) sum += env[i * decimFactor + j];
            decim[i] = sum / decimFactor;
        }

        double effectiveSr = currentSr / (double) decimFactor;
        // 300 ms at 8000 S/s is 2400 samples. A full 2 s dwell gives 16,000 decimated samples,
        // which is 6 segments.
        int bandLen = (int) (300 * effectiveSr / 1000.0);
        if (bandLen < 32) return;

        // Walk consecutive 300 ms segments, moving on to the next sweep band after each hit.
        int segments = decimLen / bandLen;
        double[] bands = {700.0, 900.0, 1100.0};
        int hits = 0;
        int band = 0;
        // Because the band only advances on a hit, tones must appear in rising order 700, 900,
        // 1100 Hz. Segments without a hit may fall between them.
        for (int seg = 0; seg < segments && band < 3; seg++) {
            float[] segment = new float[bandLen];
            System.arraycopy(decim, seg * bandLen, segment, 0, bandLen);
            double mag = goertzelMagnitude(segment, effectiveSr, bands[band]);
            // Both a relative floor (30% of the segment RMS) and an absolute one (0.01) must be
            // passed.
            if (mag > rms(segment) * 0.3 && mag > 0.01) {
                hits++;
                band++;
            }
        }
        if (hits >= 2) {
            // The mean is clamped at 1e-6 so log10 stays finite, e.g. 0.1 gives 20*(-1) - 30 =
            // -50.
            float rssiDb = (float) (Math.log10(Math.max(1e-6, meanPower)) * 20 - 30);
            final BusDetection det = new BusDetection(BusDetection.Type.ELT_BURST)
                    .label("121.5 MHz swept tone (possible analog ELT)")
                    .summary("Swept 700-1200 Hz tone heard on 121.5 MHz (" + hits + "/3 bands). "
                            + "Possibly an analog ELT/EPIRB or a test transmission; tone energy "
                            + "alone, not a decoded beacon.")
                    .from("EltDecoder").freq(121_500_000L)
                    .rssi(rssiDb).modulation("AM swept tone")
                    .severity(BusDetection.Severity.MEDIUM);
            DetectionBus.get().post(det);
            Log.w(TAG, "ELT 121.5 sweep heard (hits=" + hits + ")");
        }
    }

    private void analyze406() {
        float[] iBuf, qBuf;
        int count;
        synchronized (bufLock) {
            count = sampleCount;
            iBuf = new float[count];
            qBuf = new float[count];
            System.arraycopy(iSamples, 0, iBuf, 0, count);
            System.arraycopy(qSamples, 0, qBuf, 0, count);
            // Retain an overlap tail (~0.7 s) so a burst whose start lands at the very end of
            // this buffer is still whole in the next analysis.
            int retainLen = Math.min(count, (int) (currentSr * 0.7));
            // Source and destination overlap in one array, which System.arraycopy handles as if
            // through a temporary copy. At 2.048 MS/s the tail is 1,433,600 samples, longer than
            // the 1,228,800-sample (600 ms) longest accepted burst. The tail lasts only within a
            // dwell, because the next captureWindow() allocates fresh buffers.
            System.arraycopy(iSamples, count - retainLen, iSamples, 0, retainLen);
            System.arraycopy(qSamples, count - retainLen, qSamples, 0, retainLen);
            sampleCount = retainLen;
        }

        // Under one second (2,048,000 samples at 406) no burst search runs, but the tail kept
        // above still carries into the next call.
        if (count < currentSr) return;

        float[] power = channelPower(iBuf, qBuf, count, currentSr);
        List<int[]> bursts = bursts(power, count, currentSr);
        for (int[] r : bursts) {
            // r[1] is a length in samples, e.g. 1,024,000 at 2.048 MS/s is 500 ms.
            handle406Burst(iBuf, qBuf, r[0], r[1], r[1] * 1000.0 / currentSr);
        }
    }

    // ---- Channel-power + burst detection (host-testable, no Android/hardware deps) ----

    /** Per-sample smoothed channel power: average blocks of CHAN_DECIM samples (DC removed),
     * then moving-average the block power over 10 ms. */
    static float[] channelPower(float[] iBuf, float[] qBuf, int len, double sampleRate) {
        // Averaging 32 samples is a boxcar low-pass. At 2.048 MS/s the blocks arrive at 64 kHz,
        // and only energy near the tuned centre survives.
        int cLen = len / CHAN_DECIM;

        double meanI = 0, meanQ = 0;
        for (int i = 0; i < len; i++) { meanI += iBuf[i]; meanQ += qBuf[i]; }
        meanI /= Math.max(1, len);
        meanQ /= Math.max(1, len);

        double[] coarsePower = new double[cLen];
        for (int j = 0; j < cLen; j++) {
            double rI = 0, rQ = 0;
            for (int k = j * CHAN_DECIM; k < (j + 1) * CHAN_DECIM; k++) {
                rI += iBuf[k];
                rQ += qBuf[k];
            }
            rI = rI / CHAN_DECIM - meanI;
            rQ = rQ / CHAN_DECIM - meanQ;
            coarsePower[j] = rI * rI + rQ * rQ;
        }

        // 2,048,000 / 32 / 100 = 640 blocks, i.e. 10 ms.
        int smoothWin = Math.max(1, (int) (sampleRate / CHAN_DECIM / 100.0));
        float[] out = new float[len];
        double acc = 0;
        for (int j = 0; j < cLen; j++) {
            acc += coarsePower[j];
            if (j >= smoothWin) acc -= coarsePower[j - smoothWin];
            // The first smoothWin-1 outputs average over the blocks seen so far rather than a
            // zero-padded window.
            int winLen = Math.min(j + 1, smoothWin);
            float v = (float) (acc / winLen);
            int o0 = j * CHAN_DECIM;
            int o1 = (j + 1) * CHAN_DECIM;
            for (int k = o0; k < o1; k++) out[k] = v;
        }
        // The last len % 32 samples do not fill a block and repeat the final value. With cLen 0
        // they are 0.
        for (int k = cLen * CHAN_DECIM; k < len; k++) {
            out[k] = cLen > 0 ? out[cLen * CHAN_DECIM - 1] : 0f;
        }
        return out;
    }

    /** Burst detector: contiguous runs above 1.3x the lower-quartile noise whose length is in
     * [BURST_MIN_MS, BURST_MAX_MS]. Returns {startSample, lenSamples} pairs. */
    static List<int[]> bursts(float[] power, int len, double sampleRate) {
        List<int[]> results = new ArrayList<>();

        // About 4096 points are sampled for the noise estimate, e.g. len 3,000,000 gives step 732
        // and 4099 points. len must be at least 1 for tmp[tmp.length / 4] to exist; analyze406()
        // passes a full second.
        int ss = Math.max(1, len / 4096);
        float[] sub = new float[(len + ss - 1) / ss];
        for (int i = 0, j = 0; i < len; i += ss, j++) sub[j] = power[i];
        float[] tmp = sub.clone();
        Arrays.sort(tmp);
        double noise = tmp[tmp.length / 4];
        double threshold = noise * 1.3;

        int start = -1;
        // Running to i == len closes and measures a run that reaches the end of the buffer.
        for (int i = 0; i <= len; i++) {
            boolean above = i < len && power[i] > threshold;
            if (above) {
                if (start < 0) start = i;
            } else if (start >= 0) {
                int segLen = i - start;
                double durMs = segLen * 1000.0 / sampleRate;
                // At 2.048 MS/s this accepts runs of 901,120 to 1,228,800 samples.
                if (durMs >= BURST_MIN_MS && durMs <= BURST_MAX_MS) {
                    results.add(new int[]{start, segLen});
                }
                start = -1;
            }
        }
        return results;
    }

    /** Full-rate moving-average power over a 1 ms window. */
    static float[] smoothedPower(float[] iBuf, float[] qBuf, int len, double sampleRate) {
        // 2048 samples at 2.048 MS/s; the first win-1 outputs average over fewer samples.
        int win = (int) (sampleRate / 1000.0);
        if (win < 1) win = 1;
        float[] out = new float[len];
        double acc = 0;
        for (int k = 0; k < len; k++) {
            float i = iBuf[k], q = qBuf[k];
            acc += i * i + q * q;
            if (k >= win) {
                float oi = iBuf[k - win], oq = qBuf[k - win];
                acc -= oi * oi + oq * oq;
            }
            out[k] = (float) (acc / Math.min(k + 1, win));
        }
        return out;
    }

    private void handle406Burst(float[] iBuf, float[] qBuf, int start, int blkLen, double durMs) {
        double[] iBlk = new double[blkLen];
        double[] qBlk = new double[blkLen];
        for (int k = 0; k < blkLen; k++) {
            iBlk[k] = iBuf[start + k];
            qBlk[k] = qBuf[start + k];
        }

        String[] id = decodeBeacon(iBlk, qBlk, currentSr);
        if (id != null) {
            final String hexLocal = id[0];
            final String country = id[1];
            // A missing mode or BCH field counts as normal mode and failed BCH.
            final boolean isTest = id.length > 2 && "test".equals(id[2]);
            final boolean bchOk = id.length > 3 && "bch-ok".equals(id[3]);
            // Severity policy: a routine test-mode beacon is LOW, not CRITICAL; a genuine
            // BCH-verified distress beacon is CRITICAL; a normal ID that failed BCH is MEDIUM.
            final BusDetection.Severity sev = isTest ? BusDetection.Severity.LOW
                    : (bchOk ? BusDetection.Severity.CRITICAL
                            : BusDetection.Severity.MEDIUM);
            final String head = "SARSAT beacon " + country
                    + (isTest ? " (beacon self-test mode)" : (bchOk ? "" : " (BCH failed)"));
            final String summary;
            if (isTest) {
                summary = String.format(Locale.US, "406 MHz beacon SELF-TEST transmission "
                        + "(test-mode frame sync): ID %s country %s. Routine owner test, not a "
                        + "distress.", hexLocal, country);
            } else if (bchOk) {
                summary = String.format(Locale.US, "406 MHz COSPAS-SARSAT distress beacon "
                        + "DECODED: ID %s country %s (burst %.0f ms, BCH-1 valid). Active "
                        + "distress -- alert immediately.", hexLocal, country, durMs);
            } else {
                summary = String.format(Locale.US, "406 MHz frame decoded but BCH-1 does not "
                        + "check: ID %s country %s may be corrupted. Possible distress beacon; "
                        + "watch for a clean repeat (~50 s).", hexLocal, country);
            }
            final BusDetection det = new BusDetection(BusDetection.Type.ELT_BURST)
                    .label(head)
                    .summary(summary)
                    .from("EltDecoder").freq(406_025_000L)
                    .modulation("biphase-L 400bps")
                    .identifier("elt:" + hexLocal).notes("hexId=" + hexLocal)
                    .severity(sev);
            // The key is ID plus severity, so the same beacon at another severity is throttled
            // under its own key.
            if (!decodedRepost.dueToPost(hexLocal + "|" + sev, System.currentTimeMillis())) return;
            DetectionBus.get().post(det);
            Log.e(TAG, "406 DECODED (" + sev + ") id=" + hexLocal + " country=" + country
                    + " dur=" + (int) durMs + "ms");
        } else {
            // Keep the detection rather than discarding it, but flag it unverified so the
            // operator knows it is not a confirmed decode.
            final String label = String.format(Locale.US,
                    "406 MHz COSPAS-SARSAT burst (%.0f ms)", durMs);
            // Every unverified burst shares this one key, whatever its duration.
            if (!decodedRepost.dueToPost("unverified", System.currentTimeMillis())) return;
            final BusDetection det = new BusDetection(BusDetection.Type.ELT_BURST)
                    .label(label + " (unverified)")
                    .summary("406 MHz burst matched by duration/in-channel power only; frame "
                            + "sync not recovered, so it is NOT verified as a beacon (low SNR, "
                            + "phase, or another emitter). Watch for a decode.")
                    .from("EltDecoder").freq(406_025_000L)
                    .modulation("biphase-L 400bps")
                    .severity(BusDetection.Severity.MEDIUM);
            DetectionBus.get().post(det);
            Log.e(TAG, "406 burst dur=" + (int) durMs + "ms no-sync");
        }
    }

    // ---- COSPAS-SARSAT 406 MHz 144-bit frame constants / codecs --------
    // Frame = 15-bit all-ones bit sync + 9-bit frame sync + message bits; the Hex ID, country
    // code and BCH-1 parity sit at fixed offsets. Only the fields this app uses are decoded.
    static final double BAUD = 400.0;
    static final double CHIP_RATE = 2.0 * BAUD;        // biphase-L: 2 chips per bit
    static final double PHASE_DEV = 1.1;               // +/- peak phase deviation, radians

    static final int CHAN_DECIM = 32;                  // coarse channelizer decimation

    static final int SHORT_MSG_BITS = 144;
    static final int BIT_SYNC_LEN = 15;                // bits 1-15: all ones
    static final int FRAME_SYNC_OFF = 15;              // bits 16-24: 9-bit frame sync
    static final String FRAME_SYNC_NORMAL = "000101111";
    static final String FRAME_SYNC_TEST = "011010000"; // test-mode frame sync
    // PDF-1 starts at 1-indexed bit 25, i.e. 0-indexed offset 24.
    static final int PDF1_OFF = 24, PDF1_BITS = 61;
    /**
     * PDF-1 covers 0-indexed bits 24..84, BCH-1 parity 85..105, and the remainder 106..143. The
     * Hex ID (25..84) is PDF-1 without its first bit, and the country code (26..35) is the top of
     * the Hex ID.
     */
    static final int HEXID_OFF = 25, HEXID_BITS = 60;  // bits 26-85 1-indexed
    static final int COUNTRY_OFF = 26, COUNTRY_BITS = 10; // bits 27-36 1-indexed
    static final int BCH1_BITS = 21;
    /**
     * The set bits of 2546147 are exactly the exponents listed: 2^21 + 2^18 + ... + 2^1 + 1.
     */
    static final long G1 = 2546147L; // x^21+x^18+x^17+x^15+x^14+x^12+x^11+x^8+x^7+x^6+x^5+x+1

    private final RepostThrottle decodedRepost = new RepostThrottle(20_000);

    private double goertzelMagnitude(float[] samples, double sampleRate, double freq) {
        int N = samples.length;
        double omega = freq / sampleRate * (2.0 * Math.PI);
        double coeff = 2.0 * Math.cos(omega);
        double q1 = 0, q2 = 0;
        for (int i = 0; i < N; i++) {
            double q0 = samples[i] + coeff * q1 - q2;
            q2 = q1;
            q1 = q0;
        }
        double real = q1 - q2 * Math.cos(omega);
        double imag = q2 * Math.sin(omega);
        // Dividing by N makes the result comparable with rms() at any segment length. A sine on
        // the target frequency yields about half its amplitude.
        return Math.sqrt(real * real + imag * imag) / N;
    }

    private double rms(float[] samples) {
        double sum = 0;
        for (float s : samples) sum += s * s;
        return Math.sqrt(sum / Math.max(1, samples.length));
    }

    private void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    // ---- Pure long-frame codecs (static, host-testable, no Android/hardware deps) -----------

    /** bits[off .. off+n) MSB-first -> unsigned long. */
    static long bitsToUint(int[] bits, int off, int n) {
        long v = 0;
        // A long holds n up to 64 bits; callers use 60 and 10.
        for (int i = 0; i < n; i++) v = (v << 1) | (bits[off + i] & 1);
        return v;
    }

    /** 60-bit Hex ID from a 15-hex-digit string (inverse of extract15HexId). */
    static int[] hexToBits(String hex15) {
        // Up to 15 hex digits fit in 60 bits and parse without overflow. Non-hex input throws
        // NumberFormatException, and only the low 60 bits are copied.
        long v = Long.parseLong(hex15, 16);
        int[] b = new int[HEXID_BITS];
        for (int i = 0; i < HEXID_BITS; i++) b[i] = (int) ((v >> (HEXID_BITS - 1 - i)) & 1L);
        return b;
    }

    static String extract15HexId(int[] bits, int start) {
        // Zero-padded to 15 upper-case digits, e.g. 0x1F becomes 00000000000001F.
        return String.format(Locale.ROOT, "%015X", bitsToUint(bits, start + HEXID_OFF, HEXID_BITS));
    }

    static int countryCode(int[] bits, int start) {
        return (int) bitsToUint(bits, start + COUNTRY_OFF, COUNTRY_BITS);
    }

    /** Build a raw (pre-biphase) 144-bit frame: 15 ones bit-sync, 9-bit sync word (normal or
     * test sync), 60-bit Hex ID, BCH-1 parity in bits 85-105, then a one on every even bit
     * from 106 on (0-indexed). */
    static int[] buildFrameBits(String hex15, boolean testMode) {
        int[] bits = new int[SHORT_MSG_BITS];
        for (int i = 0; i < BIT_SYNC_LEN; i++) bits[i] = 1;
        String sync = testMode ? FRAME_SYNC_TEST : FRAME_SYNC_NORMAL;
        for (int i = 0; i < sync.length(); i++) bits[FRAME_SYNC_OFF + i] = sync.charAt(i) - '0';
        int[] hex = hexToBits(hex15);
        for (int i = 0; i < HEXID_BITS; i++) bits[HEXID_OFF + i] = hex[i];
        // Filler starts at index 106, after the parity, and never touches PDF-1, so writing it
        // before computing parity does not change the parity. Bit 24, the first PDF-1 bit, stays
        // 0.
        for (int i = PDF1_OFF + PDF1_BITS + BCH1_BITS; i < SHORT_MSG_BITS; i += 2) bits[i] = 1;
        int[] par = bch1(bits, 0);
        System.arraycopy(par, 0, bits, PDF1_OFF + PDF1_BITS, BCH1_BITS);
        return bits;
    }

    /** 21-bit BCH-1 parity over the 61-bit PDF-1 field of the frame starting at 'base':
     * the field followed by 21 zero bits, divided by G1. */
    static int[] bch1(int[] bits, int base) {
        long g = G1;
        int m = BCH1_BITS, e = PDF1_BITS; // 21, 61
        long shift = 0;
        for (int i = 0; i < e + m; i++) {
            shift <<= 1;
            int inBit = (i < e) ? bits[base + PDF1_OFF + i] : 0;
            shift |= inBit;
            // Bit 21 of shift is the overflow of the 21-bit remainder. G1 also has bit 21 set, so
            // the XOR clears it and keeps shift below 2^21. After 61 data bits and 21 zeros, shift
            // holds PDF-1 times x^21 modulo G1.
            if (((shift >>> m) & 1L) == 1L) shift ^= g;
        }
        int[] parity = new int[BCH1_BITS];
        for (int i = 0; i < BCH1_BITS; i++) parity[i] = (int) ((shift >>> (m - 1 - i)) & 1L);
        return parity;
    }

    /** True iff the bits after the PDF-1 already hold its valid BCH-1 parity. */
    static boolean bch1Ok(int[] bits, int base) {
        int pStart = base + PDF1_OFF + PDF1_BITS;
        // A frame too short to hold the parity counts as failing.
        if (pStart + BCH1_BITS > bits.length) return false;
        int[] expect = bch1(bits, base);
        for (int i = 0; i < BCH1_BITS; i++) if (bits[pStart + i] != expect[i]) return false;
        return true;
    }

    /** Test-mode detection from the 9-bit sync word. */
    static boolean isTestSync(int[] bits, int base) {
        return matchAt(bits, base + FRAME_SYNC_OFF, FRAME_SYNC_TEST);
    }

    /** End-to-end synthetic modulator: builds the frame's biphase-L chip stream after preLeadMs
     *  of unmodulated carrier, adds a random constant carrier phase + AWGN, and returns {I,Q}.
     *  Used to exercise demodulation/decode. */
    static double[][] modulate(String hex15, double sampleRate, boolean testMode, double preLeadMs,
            double snrDb, long seed) {
        return modulate(hex15, sampleRate, testMode, preLeadMs, snrDb, seed, 0.0);
    }

    /**
     * As {@link #modulate(String, double, boolean, double, double, long)} but with a constant
     * carrier frequency offset (Hz) applied across the whole signal as a linear phase ramp.
     */
    static double[][] modulate(String hex15, double sampleRate, boolean testMode, double preLeadMs,
            double snrDb, long seed, double freqOffsetHz) {
        Random rng = new Random(seed);
        // 2.048 MS/s gives exactly 2560 samples per chip; 48 kHz gives 60.
        int nsInChip = (int) Math.round(sampleRate / CHIP_RATE);

        int[] bits = buildFrameBits(hex15, testMode);
        int nBitsFrame = bits.length;          // 144
        int nChips = 2 * nBitsFrame;           // biphase-L
        double[] baseline = new double[nChips];
        for (int b = 0; b < nBitsFrame; b++) {
            if (bits[b] == 1) { baseline[2 * b] = 1.0; baseline[2 * b + 1] = -1.0; }
            else { baseline[2 * b] = -1.0; baseline[2 * b + 1] = 1.0; }
        }

        int preLeadS = (int) Math.round((preLeadMs * 0.001) * sampleRate);
        int total = nChips * nsInChip + preLeadS;

        double[] pm = new double[total];
        for (int chip = 0; chip < nChips; chip++) {
            double val = baseline[chip] * PHASE_DEV;
            int a = preLeadS + chip * nsInChip;
            for (int off = 0; off < nsInChip; off++) pm[a + off] = val;
        }

        double phase0 = -Math.PI + rng.nextDouble() * (2.0 * Math.PI);

        // The signal has unit power, so noise power is 10^(-snr/10). 16 dB gives about 0.025,
        // which is sigma of about 0.112 per component.
        double noiseP = Math.pow(10.0, -snrDb / 10.0); // avgP ~1 after unit-circle representation
        double sigma = Math.sqrt(noiseP / 2.0);        // per component (I or Q)

        double[] iv = new double[total], qv = new double[total];
        for (int n = 0; n < total; n++) {
            // Phase modulation + constant carrier phase + carrier-frequency-offset ramp.
            double ph = pm[n] + phase0
                    + 2.0 * Math.PI * freqOffsetHz * n / sampleRate;
            double re = Math.cos(ph) + rng.nextGaussian() * sigma;
            double im = Math.sin(ph) + rng.nextGaussian() * sigma;
            iv[n] = re;
            qv[n] = im;
        }
        return new double[][]{iv, qv};
    }

    /** Max-eye slicer: pick the sample offset (mod nsInChip) maximizing summed |sample|, then
     *  take every nsInChip-th sample from that offset (only as many as fit completely). Empty
     *  array if fewer than one full chip fits. */
    static double[] sliceBitsMaxEye(double[] sym, double nsInChip) {
        int n = (int) Math.round(nsInChip);
        if (n < 1 || sym.length < n) return new double[0];
        int nSym = sym.length / n;
        double best = -1.0;
        int bestOff = 0;
        for (int off = 0; off < n; off++) {
            double score = 0.0;
            for (int s = 0; s < nSym; s++) score += Math.abs(sym[s * n + off]);
            score /= nSym;
            if (score > best) { best = score; bestOff = off; }
        }
        double[] bits = new double[nSym];
        for (int b = 0; b < nSym; b++) bits[b] = sym[b * n + bestOff];
        return bits;
    }

    /** Biphase-L chip demodulator: removes a coarse carrier offset (lag-autocorrelation phase),
     *  refines it with a linear fit of 1 ms block phases, removes the mean phase, then tries 16
     *  sub-chip timing offsets and keeps the one with the largest summed |chip phase|. Each chip
     *  is sliced to 1 when its phase is positive. */
    static int[] deriveBiphaseBits(double[] iv, double[] qv, double sampleRate) {
        int n = iv.length;
        double nsInChip = sampleRate / CHIP_RATE;

        // Coarse CFO from the phase of the lag-m autocorrelation.
        int m = Math.max(1, (int) (sampleRate / 65536.0));
        // Lag m is 31 at 2.048 MS/s and 1 at 48 kHz. The angle over m samples is unambiguous only
        // within +/-pi, so this step removes offsets up to about sampleRate/(2m), roughly +/-33
        // kHz at 2.048 MS/s.
        double sumRe = 0, sumIm = 0;
        // sumRe and sumIm are the real and imaginary parts of x[k]*conj(x[k-m]), whose angle is
        // the carrier advance over m samples.
        for (int k = m; k < n; k++) {
            sumRe += iv[k] * iv[k - m] + qv[k] * qv[k - m];
            sumIm += qv[k] * iv[k - m] - iv[k] * qv[k - m];
        }
        double cfo = Math.atan2(sumIm, sumRe) / m;

        // De-rotate by the coarse CFO and accumulate the complex sum.
        double dts = 0, dtc = 0;
        double[] iv2 = new double[n], qv2 = new double[n];
        for (int i = 0; i < n; i++) {
            double theta = i * cfo;
            double ct = Math.cos(theta), st = Math.sin(theta);
            // Multiplies each sample by exp(-i*theta), rotating the coarse offset out.
            double a = iv[i] * ct + qv[i] * st;
            double b = qv[i] * ct - iv[i] * st;
            iv2[i] = a; qv2[i] = b;
            dts += a; dtc += b;
        }
        // Residual CFO: slope of the unwrapped phase of up to 35 one-millisecond blocks.
        int eW = Math.max(1, (int) (sampleRate / 1000.0));
        // Blocks are taken from the start of the input, within its first eighth, and there are at
        // most 35. A 500 ms burst at 2.048 MS/s has n = 1,024,000, so n/8/eW = 62 and 35 blocks
        // are used. Fewer than 8 blocks, meaning n under about 64 ms of samples, skips the
        // refinement.
        int eN = Math.min(35, n / 8 / eW);
        if (eN >= 8) {
            double[] acc = new double[eN];
            double unw = 0;
            for (int k = 0; k < eN; k++) {
                int s = k * eW;
                double dec = 0, deq = 0;
                for (int i = s; i < (k + 1) * eW; i++) { dec += iv2[i]; deq += qv2[i]; }
                double ang = Math.atan2(deq, dec);
                // Unwrapping keeps each block angle within pi of the previous one, so the fitted
                // line has no 2*pi jumps.
                if (k > 0) {
                    while (ang - unw > Math.PI) ang -= 2 * Math.PI;
                    while (ang - unw < -Math.PI) ang += 2 * Math.PI;
                }
                unw = ang; acc[k] = unw;
            }
            double xm = (eN - 1) / 2.0, ym = 0;
            for (int k = 0; k < eN; k++) ym += acc[k]; ym /= eN;
            double sxx = 0, sxy = 0;
            for (int k = 0; k < eN; k++) {
                double x = k - xm;
                sxx += x * x; sxy += x * (acc[k] - ym);
            }
            // Least-squares slope in radians per block; dividing by eW turns it into radians per
            // sample, the unit theta uses below.
            double rate = sxy / sxx / eW;
            for (int i = 0; i < n; i++) {
                double theta = i * rate;
                double ct = Math.cos(theta), st = Math.sin(theta);
                double a = iv2[i] * ct + qv2[i] * st;
                double b = qv2[i] * ct - iv2[i] * st;
                iv2[i] = a; qv2[i] = b;
            }
            dts = 0; dtc = 0;
            for (int i = 0; i < n; i++) { dts += iv2[i]; dtc += qv2[i]; }
        }
        // Remove the mean carrier phase of the whole block.
        double angle = Math.atan2(dtc, dts);
        double cr = Math.cos(angle), sr = Math.sin(angle);
        for (int i = 0; i < n; i++) {
            double a = iv2[i], b = qv2[i];
            iv2[i] = a * cr + b * sr;
            qv2[i] = b * cr - a * sr;
        }

        // Chip timing: scan 16 sub-chip offsets, keeping the one that maximizes summed |angle|.
        double bestSum = -1;
        double[] symBest = new double[0];
        // A window aligned to a chip sees the full +/-PHASE_DEV phase, while one straddling a chip
        // edge averages opposite phases toward zero. The largest summed |angle| therefore marks
        // the best alignment. bestSum starts at -1, so the first offset with Ns > 0 is always
        // taken.
        for (int o = 0; o < 16; o++) {
            double off = o * nsInChip / 16.0;
            int Ns = (int) ((n - off) / nsInChip);
            if (Ns <= 0) continue;
            double[] sym = new double[Ns];
            double s = 0;
            for (int j = 0; j < Ns; j++) {
                int s0 = (int) Math.round(j * nsInChip + off);
                int s1 = (int) Math.round((j + 1) * nsInChip + off);
                double re = 0, im = 0;
                for (int i = s0; i < s1 && i < n; i++) { re += iv2[i]; im += qv2[i]; }
                sym[j] = Math.atan2(im, re);
                s += Math.abs(sym[j]);
            }
            if (s > bestSum) { bestSum = s; symBest = sym; }
        }
        if (symBest.length == 0) return new int[0];

        int[] bits = new int[symBest.length];
        for (int j = 0; j < bits.length; j++) bits[j] = symBest[j] > 0 ? 1 : 0;
        return bits;
    }

    /** Biphase-L Manchester decode of chip pairs from 'start', each chip XORed with 'inv':
     *  (1,0) -> 1, (0,1) -> 0, invalid pairs -> 0. */
    static int[] manchesterDecode(int[] bits, int start, int inv) {
        // An odd leftover chip is dropped, and a start past the end gives an empty array.
        int n = Math.max(0, (bits.length - start) / 2);
        int[] near = new int[n];
        for (int j = 0; j < n; j++) {
            int c0 = bits[start + 2 * j] ^ inv;
            int c1 = bits[start + 2 * j + 1] ^ inv;
            // Invalid pairs (0,0) and (1,1) become 0 without a flag, leaving frame sync and BCH-1
            // to catch them.
            if (c0 == 0 && c1 == 1) near[j] = 0;
            else if (c0 == 1 && c1 == 0) near[j] = 1;
            else near[j] = 0;
        }
        return near;
    }

    private static boolean matchAt(int[] bits, int off, String pattern) {
        for (int i = 0; i < pattern.length(); i++) if (bits[off + i] != pattern.charAt(i) - '0') return false;
        return true;
    }

    /** Find a normal or test 9-bit frame-sync word preceded by a bit sync of at least 13 ones
     *  out of 15, with room for the Hex ID after it; returns the index of the bit sync's start,
     *  or -1 if not found. */
    static int findFrameSync(int[] bits) {
        String[] syncs = {FRAME_SYNC_NORMAL, FRAME_SYNC_TEST};
        for (String sync : syncs) {
            for (int i = 0; i + sync.length() <= bits.length; i++) {
                if (!matchAt(bits, i, sync)) continue;
                int start = i - FRAME_SYNC_OFF;
                // Only the Hex ID must fit (start + 85 bits). A frame cut short before its parity
                // still returns, and bch1Ok() then reports failure.
                if (start < 0 || start + HEXID_OFF + HEXID_BITS > bits.length) continue;
                int ones = 0;
                for (int k = 0; k < BIT_SYNC_LEN; k++) ones += bits[start + k];
                // Up to two wrong bits are allowed in the 15-bit bit sync. The normal sync is
                // searched across the whole frame before the test sync, so a normal match anywhere
                // wins.
                if (ones >= BIT_SYNC_LEN - 2) return start;
            }
        }
        return -1;
    }

    /** Derives chips and tries both chip offsets + both Manchester polarities; returns
     *  {hexId, country, "test"|"normal", "bch-ok"|"bch-fail"} on a sync hit, null otherwise. */
    static String[] decodeBeacon(double[] iv, double[] qv, double sampleRate) {
        int[] bits = deriveBiphaseBits(iv, qv, sampleRate);
        // 144 + 15 + 9 = 168 is the floor here. These are chip decisions, two per frame bit, so a
        // whole 144-bit frame takes 288.
        if (bits.length < SHORT_MSG_BITS + BIT_SYNC_LEN + 9) return null;
        // The chip that starts a bit pair and the polarity meaning 1 are both unknown, so all four
        // combinations are tried. The first one with a frame sync is returned, whether or not its
        // BCH-1 checks.
        for (int chipOffset = 0; chipOffset < 2; chipOffset++) {
            for (int inv = 0; inv < 2; inv++) {
                int[] frame = manchesterDecode(bits, chipOffset, inv);
                int start = findFrameSync(frame);
                if (start < 0) continue;
                String hex = extract15HexId(frame, start);
                int country = countryCode(frame, start);
                String modeLabel = isTestSync(frame, start) ? "test" : "normal";
                String bchLabel = bch1Ok(frame, start) ? "bch-ok" : "bch-fail";
                return new String[]{hex, Integer.toString(country), modeLabel, bchLabel};
            }
        }
        return null;
    }
}

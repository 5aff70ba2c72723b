package com.valbeno.dronehunter.weather;

import android.content.Context;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.AptDecoder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for NOAA APT weather imagery on the 137 MHz band.
 *
 * Hops through NOAA-15 (137.620 MHz), NOAA-18 (137.9125 MHz) and NOAA-19 (137.100 MHz),
 * capturing a fixed dwell on each, running the APT decoder over the capture and reporting
 * the satellite, frequency and sync strength. Captures with a convincing sync are saved
 * as PNG strips.
 */
public class AptImageDecoder {
    private static final String TAG = "AptImageDecoder";

    public static final long[] NOAA_FREQ_HZ = {
            137_620_000L, 137_912_500L, 137_100_000L
    };
    public static final String[] NOAA_NAME = {"NOAA-15", "NOAA-18", "NOAA-19"};

    // Capture window per satellite.
    private static final int SAMPLE_RATE = 2_048_000;
    private static final int DWELL_MS    = 8_000;

    private final Context appCtx;
    private RtlSdrManager radio;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Thread worker;

    private int  freqIdx = 0;

    // Capture buffer.
    private final Object bufLock = new Object();
    private byte[] cu8Buf = new byte[0];
    private int    cu8Len = 0;
    private int    cu8Cap = 0;

    /**
     * Only the application context is kept, so no Activity is held.
     */
    public AptImageDecoder(Context ctx) { this.appCtx = ctx.getApplicationContext(); }
    public boolean isRunning() { return running.get(); }

    // ── Self-test: chain correctness on a modulated synthetic image ───────────────────────
    //
    // Builds a known grayscale gradient image (6 lines of 2080 pixels), modulates it onto
    // APT, and runs AptDecoder over it. A working chain recovers a non-zero-height image
    // with a positive sync strength. No antenna needed, and a decode success here does NOT
    // imply anything about a real satellite.
    public void runSelfTest() {
        new Thread(() -> {
            try {
                int lines = 6, pix = 2080;
                int[][] img = new int[lines][pix];
                for (int l = 0; l < lines; l++)
                    for (int p = 0; p < pix; p++)
                        img[l][p] = (p * 255) / pix;   // simple horizontal gradient
                byte[] cu8 = AptDecoder.modulateApt(img, SAMPLE_RATE);
                AptDecoder.Image out = AptDecoder.decode(cu8, cu8.length, SAMPLE_RATE);
                String msg;
                // Both a non-empty image and a positive sync are required to count as decoded.
                boolean ok = out.height > 0 && out.syncStrength > 0;
                if (ok) {
                    msg = String.format(Locale.US,
                            "APT self-test *** DECODED ***: %dx%d, sync col %d strength %.1f",
                            out.width, out.height, out.syncCol, out.syncStrength);
                } else {
                    msg = "APT self-test: chain ran but no image recovered";
                }
                DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                        .from("AptImageDecoder")
                        .label("APT self-test")
                        .summary(msg)
                        .severity(ok ? BusDetection.Severity.LOW : BusDetection.Severity.INFO)
                        .selfTest());
                Log.i(TAG, msg);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "AptImageDecoder-SelfTest").start();
    }

    public void start(RtlSdrManager radio) {
        // getAndSet makes start idempotent; a second call while running keeps the first radio and
        // worker.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        this.freqIdx = 0;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] u8, int length) { append(u8, length); }
            @Override public void onError(String msg) { Log.w(TAG, "Radio: " + msg); }
            @Override public void onDeviceAttached(String name) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int g, long f) {}
        });
        worker = new Thread(this::loop, "AptImageDecoder-Cycle");
        // Daemon, so a scan left running does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "APT scan started — hopping NOAA-15/18/19");
    }

    public void stop() {
        // Only the call that flips running to false does the teardown.
        if (!running.getAndSet(false)) return;
        // The join is bounded, so stop() can return while a decode is still finishing.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        worker = null;
        if (radio != null) try { radio.stopStreaming(); } catch (Throwable ignored) {}
        Log.i(TAG, "APT scan stopped");
    }

    private void loop() {
        // The rate is set once per start, not per hop; a failure is ignored and the loop
        // continues.
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get() && worker == Thread.currentThread()) {
            long freq = NOAA_FREQ_HZ[freqIdx];
            String name = NOAA_NAME[freqIdx];
            try {
                capture(freq);
                analyze(freq, name);
            } catch (Throwable t) {
                Log.e(TAG, "cycle error: " + t.getMessage(), t);
            }
            // Cycles 0, 1, 2, 0, … NOAA_FREQ_HZ and NOAA_NAME are parallel and must stay the same
            // length.
            if (worker != Thread.currentThread()) break;
            freqIdx = (freqIdx + 1) % NOAA_FREQ_HZ.length;
        }
    }

    private void capture(long freqHz) {
        synchronized (bufLock) {
            // Dwell plus one second of interleaved I/Q bytes, plus a little slack.
            cu8Cap = (DWELL_MS / 1000 + 1) * SAMPLE_RATE * 2 + 8192;
            cu8Buf = new byte[cu8Cap];
            cu8Len = 0;
        }
        try {
            // A tune failure is only logged; the dwell still runs and analyze sees whatever
            // arrived.
            radio.setFrequency(freqHz);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "tune failed: " + t.getMessage());
        }
        long end = System.currentTimeMillis() + DWELL_MS;
        // Polling every 50 ms lets stop() end a dwell early instead of waiting the full 8 s.
        while (running.get() && System.currentTimeMillis() < end) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void append(byte[] src, int len) {
        synchronized (bufLock) {
            int room = cu8Cap - cu8Len;
            int n = Math.min(len, room);
            // Once the buffer is full, further samples are dropped rather than grown into, so a
            // late callback cannot exceed cu8Cap.
            if (n <= 0) return;
            System.arraycopy(src, 0, cu8Buf, cu8Len, n);
            cu8Len += n;
        }
    }

    private void analyze(long freqHz, String name) {
        byte[] cu8;
        synchronized (bufLock) {
            // Copy under the lock so the slow decode runs outside it and the radio callback never
            // blocks on analysis.
            cu8 = Arrays.copyOf(cu8Buf, cu8Len);
            cu8Len = 0;
        }
        // Captures under SAMPLE_RATE / 4 = 512,000 bytes (0.125 s of I/Q at 2.048 MS/s) are
        // skipped without a report, e.g. after a failed tune.
        if (cu8.length < SAMPLE_RATE / 4) return;

        // Full APT decode. The severity is gated on the decoder's sync strength rather than
        // a raw RF-power threshold.
        AptDecoder.Image img = AptDecoder.decode(cu8, cu8.length, SAMPLE_RATE);
        // Strips under 4 lines produce no report at all, not even at INFO.
        if (img.height < 4) return;   // chain ran but too few lines to call anything real

        // SYNC_GATE alone decides both whether a PNG is saved and whether severity is LOW or INFO.
        boolean aptish = img.syncStrength >= SYNC_GATE;
        String saved = aptish ? saveImage(img, name) : null;

        String summary = String.format(Locale.US,
                "APT %s @ %.4f MHz: %dx%d strip, sync col %d strength %.2f%s%s",
                name, freqHz / 1e6, img.width, img.height, img.syncCol,
                img.syncStrength,
                aptish ? " (sync looks real)" : " (weak/uncertain sync)",
                saved != null ? " — saved " + saved : "");
        DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                .from("AptImageDecoder")
                .label("APT " + name)
                .summary(summary)
                .freq(freqHz)
                .modulation("APT FM/AM 2400Hz subcarrier")
                .notes(saved == null ? "" : saved)
                .severity(aptish ? BusDetection.Severity.LOW : BusDetection.Severity.INFO));
        Log.i(TAG, summary);
    }

    /** Sync strength at/above which a capture looks like real APT (see {@link AptDecoder}). */
    static final double SYNC_GATE = 0.25;

    /** Writes a decoded image strip as a grayscale PNG; returns the path, or null on failure
     *  (best-effort — a save failure must never break detection reporting). */
    private String saveImage(AptDecoder.Image img, String name) {
        try {
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                    img.width, img.height, android.graphics.Bitmap.Config.ARGB_8888);
            int[] row = new int[img.width];
            for (int y = 0; y < img.height; y++) {
                for (int x = 0; x < img.width; x++) {
                    int v = img.px(y, x);
                    // Opaque gray: the same value in R, G and B with alpha 0xFF.
                    row[x] = 0xFF000000 | (v << 16) | (v << 8) | v;
                }
                bmp.setPixels(row, 0, img.width, 0, y, img.width, 1);
            }
            java.io.File dir = new java.io.File(appCtx.getExternalFilesDir(null), "apt_images");
            if (!dir.exists()) dir.mkdirs();
            String ts = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new java.util.Date());
            java.io.File out = new java.io.File(dir, "apt_" + name + "_" + ts + ".png");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
            }
            return out.getAbsolutePath();
        } catch (Throwable t) {
            Log.w(TAG, "saveImage failed: " + t.getMessage());
            return null;
        }
    }
}

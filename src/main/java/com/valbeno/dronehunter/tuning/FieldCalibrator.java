package com.valbeno.dronehunter.tuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FieldCalibration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-tap in-field calibration. Sweeps the RTL-SDR across a set of known-signal bands,
 * measures the noise floor at each, and persists the measured environment.
 *
 * It does not decode anything — it measures the RF environment and turns it into the OOK
 * keyed-vs-unkeyed margin ({@link FieldCalibration}), derived from the ISM/TPMS band.
 * Per-band noise floors are recorded in the profile as data.
 *
 * Pure-Java: the RTL-SDR manager streams raw u8 IQ. Needs ~7 s (one dwell per band).
 */
public final class FieldCalibrator {

    private static final String TAG = "FieldCalibrator";
    private static final int DWELL_MS = 1000;            // capture time per band
    private static final int SAMPLE_RATE = 1_000_000;

    /** Bands swept: {label, centre Hz}. First entry is the ISM keyed-vs-unkeyed anchor the
     *  OOK margin is derived from. */
    private static final Object[][] BANDS = {
            {"ISM/TPMS 433.92", 433_920_000L},
            {"NOAA APT 137.62", 137_620_000L},
            {"ADS-B 1090",      1_090_000_000L},
            {"AIS 161.975",     161_975_000L},
            {"POCSAG 466.05",   466_050_000L},
            {"FLEX 929.6125",   929_612_500L},
            {"LTE 739 (repr.)", 739_000_000L},
    };

    public interface OnComplete { void onDone(FieldCalibration.Profile p); }

    private final AtomicBoolean running = new AtomicBoolean(false);

    public boolean isRunning() { return running.get(); }

    /** Runs the sweep on a background thread; posts a summary to the DetectionBus and, on
     *  success, invokes {@code onDone} (also on the worker thread). */
    public void run(final Context ctx, final RtlSdrManager rtl, final OnComplete onDone) {
        // Only one sweep runs at a time. A second call while running returns at once and never
        // calls onDone.
        if (!running.compareAndSet(false, true)) return;
        // Uses the application context, so the worker thread doesn't keep the caller's context
        // alive for the whole sweep.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
            final List<FieldCalibration.BandResult> results = new ArrayList<>();
            DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                    .from("FieldCalibrator").label("Field calibration")
                    .summary("Field calibration started — sweeping " + BANDS.length + " bands (~"
                            + (BANDS.length * DWELL_MS / 1000) + " s)")
                    .severity(BusDetection.Severity.INFO));
            for (Object[] b : BANDS) {
                String label = (String) b[0];
                long hz = (Long) b[1];
                byte[] iq = capture(rtl, hz);
                double floor = FieldCalibration.noiseFloorDb(iq, iq.length);
                results.add(new FieldCalibration.BandResult(label, hz, floor));
                Log.i(TAG, String.format(Locale.US,
                        "%s @ %.4f MHz: floor %.1f dBFS", label, hz / 1e6, floor));
            }
            FieldCalibration.Profile p = new FieldCalibration.Profile();
            p.bands = results.toArray(new FieldCalibration.BandResult[0]);
            // If the ISM anchor produced no usable measurement (NaN/Inf floor), abort and
            // keep the saved margin rather than persisting a value that wasn't measured.
            FieldCalibration.BandResult ism = results.get(0); // first band is the ISM anchor
            // Returning here still runs the finally, so running is cleared. Nothing is saved and
            // onDone is not called.
            if (!measured(ism.noiseFloorDb)) {
                DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                        .from("FieldCalibrator").label("Field calibration")
                        .summary("Field calibration aborted: no samples from the radio on "
                                + ism.label + " — existing ISM/TPMS margin kept")
                        .severity(BusDetection.Severity.LOW));
                Log.w(TAG, "calibration aborted: ISM floor " + ism.noiseFloorDb);
                return;
            }
            p.ookMarginDb = FieldCalibration.recommendedOokMarginDb(ism.noiseFloorDb);
            // Set only after the ISM floor has passed the measured() check.
            p.calibratedAtMs = System.currentTimeMillis();
            save(app, p);

            StringBuilder summary = new StringBuilder("Field calibration complete: ");
            for (FieldCalibration.BandResult r : results)
                summary.append(String.format(Locale.US, "%s=%.0fdBFS ", r.label, r.noiseFloorDb));
            summary.append(String.format(Locale.US,
                    "-> ISM/TPMS margin set to %.1f dB (was 6.0 dB default)", p.ookMarginDb));
            DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                    .from("FieldCalibrator").label("Field calibration")
                    .summary(summary.toString()).severity(BusDetection.Severity.INFO));
            Log.i(TAG, summary.toString());
            // Reached only on success, and called on the worker thread, not the caller's.
            if (onDone != null) onDone.onDone(p);
            } catch (Throwable t) {
                // A failure mid-sweep surfaces on the bus as well as in the log.
                Log.e(TAG, "calibration failed: " + t, t);
                DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                        .from("FieldCalibrator").label("Field calibration")
                        .summary("Field calibration failed: " + t.getMessage())
                        .severity(BusDetection.Severity.LOW));
            } finally {
                // Clears the flag after success, abort and failure alike, so a later run() can
                // start.
                running.set(false);
            }
        }, "FieldCalibrator").start();
    }

    // false when a band's noise floor is NaN/Inf (no samples streamed). Package-private util.
    static boolean measured(double floorDb) { return !Double.isNaN(floorDb) && !Double.isInfinite(floorDb); }

    /** Tunes {@code hz}, streams for one dwell window, and returns the captured u8 IQ. */
    // Blocks the calibrator thread while the rtl manager's sample callback fills the buffer — the
    // way to get a raw capture out of a push-callback API. Bounded: Thread.sleep returns after the
    // dwell regardless, and start/stop failures are swallowed here so they can't mask the result.
    private byte[] capture(RtlSdrManager rtl, long hz) throws InterruptedException {
        // 1000 ms × (1,000,000 / 1000) = 1,000,000 bytes kept per band. The length check runs
        // before appending, so the last chunk can push the buffer past this.
        final int want = DWELL_MS * (SAMPLE_RATE / 1000);
        // A one-element holder, so the anonymous callback can swap in each grown array.
        final byte[][] buf = {new byte[0]};
        final Object lk = new Object();
        rtl.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceReady(int d, long s) { }
            @Override public void onDeviceAttached(String model) { }
            @Override public void onSamplesReceived(byte[] iq, int n) {
                synchronized (lk) { if (buf[0].length < want) {
                    byte[] nb = new byte[buf[0].length + n];
                    System.arraycopy(buf[0], 0, nb, 0, buf[0].length);
                    System.arraycopy(iq, 0, nb, buf[0].length, n);
                    buf[0] = nb;
                } }
            }
            @Override public void onDeviceDetached() { }
            @Override public void onError(String error) { }
        });
        try {
            rtl.setSampleRate(SAMPLE_RATE);
            rtl.setFrequency(hz);
            rtl.startStreaming();
        } catch (Throwable ignored) { /* capture whatever streams */ }
        // The dwell is fixed, so any start-up delay shortens the capture instead of extending the
        // wait.
        Thread.sleep(DWELL_MS);
        try { rtl.stopStreaming(); } catch (Throwable ignored) { }
        // Reads under the same lock the sample callback writes under.
        synchronized (lk) { return buf[0]; }
    }

    // --- persistence ---
    private static final String PREFS = "cg_dronehunter_calibration";
    private static final String K_OOK_MARGIN_DB = "ook_margin_db";
    private static final String K_CALIBRATED_AT = "calibrated_at_ms";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save(Context ctx, FieldCalibration.Profile p) {
        // Only the margin and timestamp persist. The per-band floors reach callers only through
        // the Profile passed to onDone.
        prefs(ctx).edit()
                .putFloat(K_OOK_MARGIN_DB, p.ookMarginDb)
                .putLong(K_CALIBRATED_AT, p.calibratedAtMs)
                .apply();
    }

    /** Persisted OOK margin in dB (default 6.0 if never calibrated). */
    public static float savedOokMarginDb(Context ctx) {
        // 6.0 dB matches the default named in the completion summary.
        return prefs(ctx).getFloat(K_OOK_MARGIN_DB, 6.0f);
    }

    /** Epoch ms of the last calibration, 0 if never. */
    public static long lastCalibratedAtMs(Context ctx) {
        return prefs(ctx).getLong(K_CALIBRATED_AT, 0L);
    }
}

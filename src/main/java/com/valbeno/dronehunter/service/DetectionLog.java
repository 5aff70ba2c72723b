package com.valbeno.dronehunter.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Bus self-test logger. Subscribes (incl. legacy) and APPENDS every detection to a
 * CSV under Android/.../files/acoustic/bus-<ts>.csv for verifying end-to-end detection
 * flow. Flushes at most once a second, or immediately for HIGH-severity detections.
 */
final class DetectionLog implements DetectionBus.Listener {
    private static final String TAG = "DetectionLog";
    private static DetectionLog instance;
    private FileWriter out;
    // Flush at most once per window unless the detection is HIGH severity. Delayed one-shot
    // flush so lower-severity rows still reach disk within a second (no periodic alarm churn).
    private static final int  FLUSH_INTERVAL_MS = 1000;
    private static final Handler FLUSH = new Handler(Looper.getMainLooper());
    private boolean flushPending; private long lastFlushMs;
    /**
     * Runs on the main thread through FLUSH. By the time this delayed flush fires, stop() may
     * already have set out to null.
     */
    private synchronized void flushNow() { flushPending = false; if (out == null) return;
        try { out.flush(); lastFlushMs = System.currentTimeMillis(); } catch (Throwable ignored) { } }

    static synchronized void start(Context ctx) {
        if (instance != null) return;
        DetectionLog dl = new DetectionLog();
        try {
            File dir = new File(ctx.getExternalFilesDir(null), "acoustic");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "bus-" + System.currentTimeMillis() + ".csv");
            // The file name carries the start time, so each start normally begins a new file even
            // in append mode.
            dl.out = new FileWriter(f, true);
            dl.out.write("ts_ms,type,source,identifier,label,confidence,rssi_dbm,lat,lon,self_test\n");
            dl.out.flush();
            Log.i(TAG, "detection log: " + f);
        } catch (Throwable t) { Log.w(TAG, "detection log unavailable: " + t.getMessage()); return; }
        DetectionBus.get().subscribeIncludingLegacy(dl);
        instance = dl;
    }

    static synchronized void stop() {
        if (instance == null) return;
        DetectionBus.get().unsubscribe(instance);
        try { instance.out.close(); } catch (Throwable ignored) { }
        instance.out = null; instance = null;
    }

    /**
     * Double quotes become single quotes and newlines become spaces, so a value can't end its
     * field or row. Null becomes an empty, unquoted field.
     */
    private static String q(String s) { return s == null ? "" : "\"" + s.replace("\"", "'").replace('\n', ' ') + "\""; }

    // HIGH+ severity forces an immediate flush for operationally-significant events.
    @Override public synchronized void onDetection(BusDetection d) {
        if (out == null || d == null) return;
        try {
            out.write(String.format(Locale.US,
                    "%d,%s,%s,%s,%s,%.3f,%.1f,%.6f,%.6f,%d\n",
                    d.getTimestampMs(), d.getType(), q(d.getSourceModule()), q(d.getIdentifier()), q(d.getLabel()),
                    d.getConfidence(), d.getRssiDbm(), d.getDisplayLat(), d.getDisplayLon(), d.isSelfTest() ? 1 : 0));
            long nowMs = System.currentTimeMillis();
            // A null severity counts as below HIGH and does not force a flush.
            boolean high = d.getSeverity() != null && d.getSeverity().value >= BusDetection.Severity.HIGH.value;
            if (high || (nowMs - lastFlushMs) >= FLUSH_INTERVAL_MS) { out.flush(); lastFlushMs = nowMs; flushPending = false; }
            else if (!flushPending) { flushPending = true; FLUSH.postDelayed(this::flushNow, FLUSH_INTERVAL_MS); }
        } catch (Throwable t) { Log.w(TAG, "append failed: " + t.getMessage()); }
    }
}

/*
 * Drives an SDR through a fixed list of bands, passes each batch of IQ samples to a
 * SignalProcessor, and relays its detections and RSSI to a ScanCallback. The constructor wires one
 * callback into the manager and one into the processor. start() resets scan state and picks a
 * mode; after that, the scan runs as delayed tasks on a main-looper Handler. tuneAndDwell stops
 * streaming, retunes, reconfigures the processor and resumes streaming 50 ms later, while sweep
 * mode chains dwell timers across SCAN_BANDS. Direction finding needs lockFrequency before start.
 */
package com.valbeno.dronehunter.detection;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans frequency bands to detect and identify drone RC signals.
 * Supports sweep mode (cycle through bands), single-frequency mode and direction finding
 * on a locked frequency.
 */
public class IsmBandScanner {

    private static final String TAG = "IsmBandScanner";

    // --- Frequency bands to scan ---
    public static final FrequencyBand[] SCAN_BANDS = {
        new FrequencyBand("433 ISM",   433_920_000L,   2_000_000L, "ISM 433 MHz - GPS trackers, RC controls, LoRa"),
        new FrequencyBand("868 EU ISM", 868_000_000L,  2_000_000L, "EU ISM 868 MHz - LoRa, drone telemetry"),
        new FrequencyBand("915 US ISM", 915_000_000L,  2_000_000L, "US ISM 915 MHz - LoRa, drone telemetry"),
        new FrequencyBand("1090 ADS-B", 1_090_000_000L,2_000_000L, "ADS-B aircraft transponder"),
    };

    /**
     * onBandChanged fires on every retune, onSweepComplete once per pass through SCAN_BANDS, and
     * onRssiUpdate only in DIRECTION_FIND mode.
     */
    public interface ScanCallback {
        void onSignalDetected(Detection detection, FrequencyBand band);
        void onRssiUpdate(float rssiDb, float trend, FrequencyBand band);
        void onBandChanged(FrequencyBand band);
        void onSweepComplete(int signalCount);
    }

    public enum ScanMode {
        SINGLE_FREQ,    // Stay on one frequency (locked band or the first band)
        SWEEP,          // Cycle through all bands
        DIRECTION_FIND   // Precision DF on a locked frequency
    }

    private final RtlSdrManager sdrManager;
    private final SignalProcessor signalProcessor;
    private final Handler handler;
    private final RtlSdrManager.RtlSdrCallback sdrCallback;

    private ScanMode mode = ScanMode.SWEEP;
    /**
     * Only sweep mode advances this; after start, other modes leave it at 0, so lookups keyed on
     * it give SCAN_BANDS[0].
     */
    private int currentBandIndex = 0;
    private boolean isScanning = false;
    /**
     * Read each time a dwell timer is posted, so setDwellTime takes effect from the next band
     * onward.
     */
    private long dwellTimeMs = 3000; // 3 seconds per band in sweep
    /**
     * Reset by every startSweep, whereas sweepDetections is cleared only by start and so grows
     * across repeated passes.
     */
    private int signalsThisSweep = 0;
    /**
     * Survives stop and start; SINGLE_FREQ falls back to the first band when it is null, and
     * DIRECTION_FIND refuses to start.
     */
    private FrequencyBand lockedBand = null;

    private ScanCallback scanCallback;
    private final List<Detection> sweepDetections = new ArrayList<>();

    public IsmBandScanner(RtlSdrManager sdrManager) {
        this.sdrManager = sdrManager;
        this.signalProcessor = new SignalProcessor();
        // Every dwell, restart and stream-start task runs on the main thread through this handler,
        // which is why removing its messages cancels a whole scan.
        this.handler = new Handler(Looper.getMainLooper());

        // Wire up SDR callbacks
        this.sdrCallback = new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String deviceName) {
                Log.i(TAG, "SDR attached: " + deviceName);
            }

            @Override public void onDeviceReady(int sampleRate, long centerFreq) {
                signalProcessor.configure(centerFreq, sampleRate);
                Log.i(TAG, "SDR ready for scanning");
            }

            @Override public void onSamplesReceived(byte[] iqSamples, int length) {
                signalProcessor.processIqSamples(iqSamples, length);
            }

            @Override public void onDeviceDetached() {
                stop();
                Log.w(TAG, "SDR detached during scan");
            }

            @Override public void onError(String message) {
                Log.e(TAG, "SDR error: " + message);
            }
        };
        // Kept in a field so start can register the same instance again.
        sdrManager.setCallback(sdrCallback);

        // Wire up signal processor callbacks
        signalProcessor.setCallback(new SignalProcessor.SignalCallback() {
            @Override public void onSpectrumUpdate(float[] m, float b, long c, int n) {
                // Spectrum updates are not used by the scanner
            }

            @Override public void onSignalDetected(Detection detection) {
                signalsThisSweep++;
                sweepDetections.add(detection);

                // After the last dwell the index equals SCAN_BANDS.length for the 500 ms pause
                // before restart; a detection arriving then is counted but not forwarded, because
                // band is null.
                FrequencyBand band = currentBandIndex < SCAN_BANDS.length
                    ? SCAN_BANDS[currentBandIndex] : null;

                if (scanCallback != null && band != null) {
                    scanCallback.onSignalDetected(detection, band);
                }
            }

            @Override public void onRssiUpdate(float rssiDb, long timestamp) {
                // The trend comes from the processor's own RSSI history, which start resets for
                // each direction-finding session.
                if (mode == ScanMode.DIRECTION_FIND && scanCallback != null) {
                    FrequencyBand band = lockedBand != null ? lockedBand : SCAN_BANDS[currentBandIndex];
                    float trend = signalProcessor.getRssiTrend();
                    scanCallback.onRssiUpdate(rssiDb, trend, band);
                }
            }
        });
    }

    public void setScanCallback(ScanCallback callback) {
        this.scanCallback = callback;
    }

    // --- Scanning control ---

    public boolean start(ScanMode mode) {
        if (!sdrManager.isConnected()) {
            Log.e(TAG, "Cannot start scan - SDR not connected");
            return false;
        }

        // Checked before any state is touched, so a refused start leaves a running scan untouched.
        if (mode == ScanMode.DIRECTION_FIND && lockedBand == null) {
            Log.e(TAG, "Direction find requires a locked frequency");
            return false;
        }

        // Re-register our callback in case it was replaced in the meantime.
        sdrManager.setCallback(sdrCallback);

        // Drop any dwell, sweep restart or stream start left from a scan already running.
        handler.removeCallbacksAndMessages(null);

        this.mode = mode;
        this.isScanning = true;
        // Resetting here, after the pending tasks are cleared, means no old dwell timer can
        // advance the new index.
        this.currentBandIndex = 0;
        this.signalsThisSweep = 0;
        this.sweepDetections.clear();

        switch (mode) {
            case SWEEP:
                startSweep();
                break;
            case SINGLE_FREQ:
                if (lockedBand != null) {
                    tuneAndDwell(lockedBand);
                } else {
                    // With no lock this is the 433.92 MHz entry.
                    tuneAndDwell(SCAN_BANDS[0]);
                }
                break;
            case DIRECTION_FIND:
                if (lockedBand != null) {
                    // Reset peak RSSI tracking for fresh DF session
                    signalProcessor.resetPeakRssi();
                    tuneAndDwell(lockedBand);
                } else {
                    Log.e(TAG, "Direction find requires a locked frequency");
                    return false;
                }
                break;
        }

        Log.i(TAG, "Scanning started, mode=" + mode);
        return true;
    }

    public void stop() {
        // Cleared before the handler is emptied, so the isScanning guards in startSweep and
        // tuneAndDwell also turn away any task already running.
        isScanning = false;
        handler.removeCallbacksAndMessages(null);
        sdrManager.stopStreaming();
        Log.i(TAG, "Scanning stopped");
    }

    public void lockFrequency(FrequencyBand band) {
        this.lockedBand = band;
    }

    public void lockFrequency(long frequencyHz) {
        // A fixed 2 MHz width is recorded; the new lock takes effect only at the next start or
        // retune.
        this.lockedBand = new FrequencyBand("Custom", frequencyHz, 2_000_000L, "User-selected frequency");
    }

    public void setDwellTime(long ms) {
        this.dwellTimeMs = ms;
    }

    // --- Internal scanning logic ---

    private void startSweep() {
        if (!isScanning) return;
        currentBandIndex = 0;
        signalsThisSweep = 0;
        // Example: four bands at the default 3000 ms dwell make a pass of about 12 s, followed by
        // a 500 ms pause and then the next pass.
        sweepNextBand();
    }

    private void sweepNextBand() {
        // This branch runs when the index passes the end or scanning has been switched off; the
        // restart is posted only in the first case.
        if (!isScanning || currentBandIndex >= SCAN_BANDS.length) {
            // Sweep complete
            if (scanCallback != null) {
                scanCallback.onSweepComplete(signalsThisSweep);
            }
            // Restart sweep after a brief pause
            if (isScanning) {
                handler.postDelayed(this::startSweep, 500);
            }
            return;
        }

        FrequencyBand band = SCAN_BANDS[currentBandIndex];
        tuneAndDwell(band);

        // After dwell time, move to next band
        handler.postDelayed(() -> {
            // Streaming stops before the index moves, so samples from the old band are not
            // processed under the new one.
            sdrManager.stopStreaming();
            currentBandIndex++;
            sweepNextBand();
        }, dwellTimeMs);
    }

    private void tuneAndDwell(FrequencyBand band) {
        // The order matters: stop the stream, retune, then reconfigure the processor with the new
        // centre so its bin frequencies match the hardware.
        sdrManager.stopStreaming();
        sdrManager.setFrequency(band.centerHz);
        signalProcessor.configure(band.centerHz, sdrManager.getSampleRate());

        if (scanCallback != null) {
            scanCallback.onBandChanged(band);
        }

        // Brief delay after tuning before streaming resumes
        handler.postDelayed(() -> {
            // Rechecked when the task runs, so a stop inside the 50 ms window keeps the stream
            // off.
            if (isScanning) {
                sdrManager.startStreaming();
            }
        }, 50);
    }

    // --- Getters ---

    public boolean isScanning() { return isScanning; }
    public ScanMode getMode() { return mode; }
    public SignalProcessor getSignalProcessor() { return signalProcessor; }
    public FrequencyBand getCurrentBand() {
        // Returns null during the pause between sweep passes.
        return currentBandIndex < SCAN_BANDS.length ? SCAN_BANDS[currentBandIndex] : null;
    }
    /**
     * Returns a copy, so callers can iterate it while detections keep arriving.
     */
    public List<Detection> getSweepDetections() { return new ArrayList<>(sweepDetections); }

    // --- Data class ---

    public static class FrequencyBand {
        public final String name;
        public final long centerHz;
        public final long bandwidthHz;
        public final String description;

        /**
         * Only centerHz is used for tuning; bandwidthHz and description are carried for callers.
         */
        public FrequencyBand(String name, long center, long bw, String desc) {
            this.name = name;
            this.centerHz = center;
            this.bandwidthHz = bw;
            this.description = desc;
        }
    }
}

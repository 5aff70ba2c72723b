package com.valbeno.dronehunter.detection;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Opportunistic capture of acoustic-gate triggers. A trigger is any moment the presence score
 * reaches {@link #CAPTURE_THRESHOLD}; the window is saved at trigger time.
 *
 * <h3>Labels</h3>
 * Capture is gated on a {@link #LABEL_FILE} beside the capture directory: no label file, no
 * capture. Its content names the label for newly captured triggers.
 *
 * <h3>Bounded state</h3>
 * At most one saved window per {@code MIN_INTERVAL_MS} and at most {@code MAX_EXAMPLES}
 * files (oldest evicted). Windows are saved as raw 16-bit PCM WAV.
 */
public final class AcousticTriggerCapture {

    /** File whose content names the label for newly captured triggers (its presence enables). */
    public static final String LABEL_FILE = "LABEL";

    /** Presence-score trigger threshold. */
    public static final double CAPTURE_THRESHOLD = 0.45;

    /** Minimum spacing between saved windows. */
    private static final long MIN_INTERVAL_MS = 5_000L;

    /** Corpus cap; oldest evicted first. */
    private static final int MAX_EXAMPLES = 1500;

    /** Re-read the LABEL file at most this often. */
    private static final long LABEL_POLL_MS = 5_000L;

    private static final String TAG = "AcousticTrigCap";

    private final File dir;
    private final int sampleRate;

    /**
     * Null while no LABEL file exists; this switches capture off.
     */
    private String label;
    /**
     * Starts at 0, so the first trigger after start is saved.
     */
    private long lastCaptureMs;
    /**
     * Starts at 0, so the first offer reads the LABEL file.
     */
    private long lastLabelPollMs;
    private long triggers;
    private long captured;
    private long evicted;
    private FileWriter manifest;

    /** Captures are written to a {@code triggers} directory under {@code baseDir}. */
    public AcousticTriggerCapture(File baseDir, int sampleRate) {
        this.dir = new File(baseDir, "triggers");
        this.sampleRate = sampleRate;
    }

    /** Diagnostic status line. */
    public String status() {
        if (label == null) return "trigger-capture: off (touch " + LABEL_FILE + " to enable)";
        return String.format(java.util.Locale.US,
                "trigger-capture: label='%s' %d triggers, %d saved, %d evicted",
                label, triggers, captured, evicted);
    }

    /** Triggers seen since start (captured or not). */
    public long triggerCount() { return triggers; }

    /** Windows actually written. */
    public long capturedCount() { return captured; }

    /**
     * Records a trigger in the manifest and, when the label is set and the interval allows,
     * saves the window {@code sample}.
     */
    public void offer(short[] sample, int n, float presence, float[] scores,
                      AcousticEvidenceFuser.Verdict cnnVerdict, long nowMs) {
        // Polled before the checks so creating or deleting LABEL takes effect within
        // LABEL_POLL_MS.
        pollLabel(nowMs);
        // n must not exceed sample.length, since writeWav reads pcm[0..n-1].
        if (label == null || sample == null || n <= 0) return; // capture off
        if (presence < CAPTURE_THRESHOLD) return;              // not a trigger

        triggers++;
        // The manifest records every trigger, including those not saved because of the interval.
        writeManifest(presence, scores, cnnVerdict, nowMs, nowMs - lastCaptureMs >= MIN_INTERVAL_MS);
        if (nowMs - lastCaptureMs < MIN_INTERVAL_MS) return;
        // Advanced before the write, so a failed write still holds off the next save for the
        // interval.
        lastCaptureMs = nowMs;

        try {
            if (!dir.exists() && !dir.mkdirs()) return;
            evictIfFull();
            // Example: label "bench test" at presence 0.456 gives "bench-test-<nowMs>-p046.wav".
            final String name = String.format(java.util.Locale.US, "%s-%d-p%03d.wav",
                    safe(label), nowMs, Integer.valueOf(Math.round(presence * 100)));
            writeWav(new File(dir, name), sample, n);
            captured++;
        } catch (Throwable t) {
            logw("capture failed", t);
        }
    }

    private void pollLabel(long nowMs) {
        if (nowMs - lastLabelPollMs < LABEL_POLL_MS) return;
        lastLabelPollMs = nowMs;
        // LABEL sits in baseDir, the parent of the triggers directory.
        final File f = new File(dir.getParentFile(), LABEL_FILE);
        if (!f.exists()) {
            label = null;
            return;
        }
        final String read = readSmall(f);
        // An empty, blank or unreadable file still enables capture, with the label "unlabelled".
        final String next = (read == null || read.trim().isEmpty()) ? "unlabelled" : read.trim();
        if (!next.equals(label)) {
            label = next;
            logi("trigger capture enabled, label='" + label + "'");
        }
    }

    /** First 64 bytes of the label file; empty on failure. */
    private static String readSmall(File f) {
        // Reads once into 64 bytes; a multi-byte character cut at the end may not decode intact.
        try (FileInputStream in = new FileInputStream(f)) {
            final byte[] buf = new byte[64];
            final int len = in.read(buf);
            return len <= 0 ? "" : new String(buf, 0, len, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Label → filename-safe token of at most 24 characters. */
    static String safe(String s) {
        if (s == null) return "unlabelled";
        // Example: "My Drone #1!" becomes "My-Drone--1-", then "My-Drone-1-", then "My-Drone-1".
        final String clean = s.replaceAll("[^A-Za-z0-9_-]", "-").replaceAll("-{2,}", "-")
                .replaceAll("^-+|-+$", "");
        return clean.isEmpty() ? "unlabelled" : (clean.length() > 24 ? clean.substring(0, 24) : clean);
    }

    // Logging failures are swallowed.
    private static void logi(String m) { try { Log.i(TAG, m); } catch (Throwable ignored) {} }
    private static void logw(String m, Throwable t) { try { Log.w(TAG, m, t); } catch (Throwable ignored) {} }

    private void evictIfFull() {
        // Only .wav files are counted, so triggers.csv is never evicted.
        final File[] files = dir.listFiles((d, name) -> name.endsWith(".wav"));
        if (files == null || files.length < MAX_EXAMPLES) return;
        // Oldest by modification time first; a failed delete is not counted or retried.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Leaves room for the file about to be written: 1500 existing files lose 1, and the new
        // one restores 1500.
        final int excess = files.length - MAX_EXAMPLES + 1;
        for (int i = 0; i < excess && i < files.length; i++) {
            if (files[i].delete()) evicted++;
        }
    }

    private void writeManifest(float presence, float[] v, AcousticEvidenceFuser.Verdict cnn, long nowMs,
                               boolean saved) {
        try {
            if (manifest == null) {
                if (!dir.exists() && !dir.mkdirs()) return;
                final File f = new File(dir, "triggers.csv");
                // The header is written only for a new or empty file, so appending across restarts
                // does not repeat it.
                final boolean fresh = !f.exists() || f.length() == 0;
                manifest = new FileWriter(f, true);
                if (fresh) manifest.write("ts_ms,label,cnn_drone,cnn_aircraft,cnn_nontarget,"
                        + "structure,width_growth,beat,band_db,f0_hz,lines,structure_usable,wav\n");
            }
            // The cnn_drone column carries presence; scores[1] and [2] fill the next two, or NaN
            // when missing. A null verdict writes 0s, lines 1 and structure_usable 1.
            manifest.write(String.format(java.util.Locale.US,
                    "%d,%s,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.2f,%.1f,%d,%d,%d\n",
                    Long.valueOf(nowMs), safe(label), Float.valueOf(presence),
                    Float.valueOf(v == null || v.length <= 1 ? Float.NaN : v[1]),
                    Float.valueOf(v == null || v.length <= 2 ? Float.NaN : v[2]),
                    Double.valueOf(cnn == null ? 0 : cnn.structureScore),
                    Double.valueOf(cnn == null ? 0 : cnn.widthGrowth),
                    Double.valueOf(cnn == null ? 0 : cnn.beatScore),
                    Double.valueOf(cnn == null ? 0 : cnn.bandRatioDb),
                    Double.valueOf(cnn == null ? 0 : cnn.dominantF0Hz),
                    Integer.valueOf(cnn == null ? 1 : cnn.corroboratingLines),
                    Integer.valueOf(cnn == null || cnn.structureUsable ? 1 : 0),
                    Integer.valueOf(saved ? 1 : 0)));
            // Flushed per row so rows written so far are on disk even if close() is never called.
            manifest.flush();
        } catch (Throwable t) {
            logw("manifest write failed", t);
        }
    }

    /** Writes a mono 16-bit WAV at {@code sampleRate}. */
    private void writeWav(File f, short[] pcm, int n) throws IOException {
        // Two little-endian bytes per sample.
        final int dataBytes = n * 2;
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(header(dataBytes, sampleRate));
            final byte[] data = new byte[dataBytes];
            for (int i = 0; i < n; i++) {
                data[2 * i] = (byte) (pcm[i] & 0xFF);
                data[2 * i + 1] = (byte) ((pcm[i] >> 8) & 0xFF);
            }
            out.write(data);
        }
    }

    /** 44-byte RIFF/PCM16 mono header (little-endian). */
    static byte[] header(int dataBytes, int sampleRate) {
        final byte[] h = new byte[44];
        // The RIFF size is the file length minus 8; e.g. at 16000 Hz the byte rate is 32000 and
        // block align 2.
        putText(h, 0, "RIFF"); putInt32(h, 4, 36 + dataBytes); putText(h, 8, "WAVE");
        putText(h, 12, "fmt "); putInt32(h, 16, 16); putInt16(h, 20, 1); putInt16(h, 22, 1);
        putInt32(h, 24, sampleRate); putInt32(h, 28, sampleRate * 2); putInt16(h, 32, 2);
        putInt16(h, 34, 16); putText(h, 36, "data"); putInt32(h, 40, dataBytes);
        return h;
    }

    private static void putText(byte[] b, int o, String s) {
        for (int i = 0; i < s.length(); i++) b[o + i] = (byte) s.charAt(i);
    }
    private static void putInt32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24);
    }
    private static void putInt16(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >> 8);
    }

    public void close() {
        // Nulled so a later trigger reopens the manifest in append mode.
        if (manifest != null) { try { manifest.close(); } catch (IOException ignored) {} manifest = null; }
    }

    /** The save cadence decision. */
    static boolean shouldSaveWaveform(long nowMs, long lastCaptureMs, long minIntervalMs) {
        // Same comparison as the one made inline in offer.
        return nowMs - lastCaptureMs >= minIntervalMs;
    }
}

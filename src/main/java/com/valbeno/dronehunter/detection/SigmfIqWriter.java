/*
 * Writes unsigned 8-bit interleaved IQ into rotating SigMF pairs: a raw data file plus a JSON meta
 * file that is rewritten in full. write starts a new part on the first call, on a sample-rate
 * change or when the run would overflow the part. Otherwise it starts a new capture segment when
 * the frequency changes or after a gap. gap records an annotation at the current sample offset,
 * and close flushes the data and writes the final meta. The capture and annotation lists belong to
 * the current part only, and all public state access goes through the object lock.
 */
package com.valbeno.dronehunter.detection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes raw IQ as a standard SigMF capture pair:
 * {@code iq-<session>-pNN-<t0>.sigmf-data} (interleaved I/Q, cu8) +
 * {@code .sigmf-meta} (JSON).
 *
 * <p>Parts rotate at {@code maxPartBytes}, and the writer stops (recording why)
 * when free space falls below {@code minFreeBytes}. Captures are written per
 * (frequency, time) run; a {@link #gap} adds both an annotation and a
 * capture-segment split so every annotation stays wholly inside one segment.
 */
public final class SigmfIqWriter {

    public static final String PREFIX = "iq-";

    /**
     * Compared against the caller-supplied timestamp t, not the wall clock, so meta refreshes
     * follow the sample timeline.
     */
    private static final long META_EVERY_MS = 5000;

    private final File dir;
    private final String session;
    private final String recorder;
    private final long maxPartBytes;
    private final long minFreeBytes;
    /**
     * Volatile because setHardware runs without the lock; the next meta rewrite picks up the new
     * value.
     */
    private volatile String hw = "";

    private OutputStream out;
    private File dataFile;
    private File metaFile;
    private int part;
    private int rate;
    /**
     * -1 means no capture has been recorded in this part yet.
     */
    private long freq = -1;
    private long bytes;           // current part
    private long totalBytes;      // whole session
    private long totalGapBytes;
    private long lastMetaMs;
    /**
     * Set by gap and cleared by addCapture, so exactly one new segment follows each gap.
     */
    private boolean newCaptureNext;
    private final List<String> captures = new ArrayList<>();
    private final List<String> annotations = new ArrayList<>();
    /**
     * Once set, write returns at once for the rest of the writer's life; only write sets it.
     */
    private String stopReason;

    public SigmfIqWriter(File dir, String session, String recorder,
                         long maxPartBytes, long minFreeBytes) {
        this.dir = dir;
        this.session = session;
        this.recorder = recorder;
        this.maxPartBytes = maxPartBytes;
        this.minFreeBytes = minFreeBytes;
    }

    public void setHardware(String hw) { this.hw = hw == null ? "" : hw; }

    /** Appends a contiguous run of IQ; rotates parts / splits captures as needed. */
    public synchronized void write(byte[] iq, int len, long freqHz, int sps, long t)
            throws IOException {
        if (stopReason != null || len <= 0) return;
        if (dir.getUsableSpace() < minFreeBytes) {
            // Shifting by 20 converts bytes to MiB, e.g. 524288000 becomes 500.
            stopReason = "phone within " + (minFreeBytes >> 20) + " MB of full";
            // stopReason is set before close, so the final meta carries the cgdh:stopped field.
            close();
            return;
        }
        // Example: maxPartBytes 100, bytes 90, len 20 gives 110 > 100, so a new part opens; a
        // single run larger than the limit still lands whole in the fresh part because bytes
        // restarts at 0.
        if (out == null || sps != rate || bytes + len > maxPartBytes) {
            openPart(sps, freqHz, t);
        } else if (freqHz != freq || newCaptureNext) {
            // Only in the else branch, because openPart already adds the first capture of a new
            // part.
            addCapture(freqHz, t);
        }
        out.write(iq, 0, len);
        bytes += len;
        totalBytes += len;
        if (t - lastMetaMs >= META_EVERY_MS) writeMeta(t);
    }

    /** Records that {@code gapBytes} were dropped before the current sample offset. */
    public synchronized void gap(long gapBytes, long t) {
        // A gap before any part is open is ignored and not counted in totalGapBytes.
        if (out == null || gapBytes <= 0) return;
        totalGapBytes += gapBytes;
        annotations.add(String.format(Locale.US,
                "{\"core:sample_start\":%d,\"core:sample_count\":0,"
                        + "\"core:label\":\"gap\",\"core:comment\":"
                        + "\"%d bytes (%d samples) dropped before this sample, at %s\"}",
                bytes / 2, gapBytes, gapBytes / 2, iso(t)));
        newCaptureNext = true;   // keep the annotation inside a single segment
    }

    public synchronized void close() throws IOException {
        if (out == null) return;
        try {
            out.close();
        } finally {
            // Cleared in finally so that a failing close still lets the next write open a fresh
            // part; the meta is stamped with wall-clock time.
            out = null;
            writeMeta(System.currentTimeMillis());
        }
    }

    public synchronized String stopReason() { return stopReason; }

    public synchronized long totalBytes() { return totalBytes; }

    public synchronized long totalGapBytes() { return totalGapBytes; }

    public synchronized int parts() { return part; }

    public synchronized File currentData() { return dataFile; }

    private void openPart(int sps, long freqHz, long t) throws IOException {
        // Finishes the old part's meta before metaFile is pointed at the new name.
        close();
        part++;
        rate = sps;
        bytes = 0;
        captures.clear();
        annotations.clear();
        // Example: session abc, part 3, t 1700 gives iq-abc-p03-1700.
        String base = String.format(Locale.US, "%s%s-p%02d-%d", PREFIX, session, part, t);
        dataFile = new File(dir, base + ".sigmf-data");
        metaFile = new File(dir, base + ".sigmf-meta");
        out = new BufferedOutputStream(new FileOutputStream(dataFile), 1 << 20);
        freq = -1;
        addCapture(freqHz, t);
        writeMeta(t);
    }

    private void addCapture(long freqHz, long t) {
        freq = freqHz;
        newCaptureNext = false;
        captures.add(String.format(Locale.US,
                "{\"core:sample_start\":%d,\"core:frequency\":%d,"
                        + "\"core:datetime\":\"%s\"}",
                bytes / 2, freqHz, iso(t)));
    }

    /** Rewrites the .sigmf-meta via a temp file + rename. */
    private void writeMeta(long t) {
        // Nothing to write before the first part has opened.
        if (metaFile == null) return;
        lastMetaMs = t;
        // Strings from outside go through esc; capture and annotation entries are already
        // formatted JSON objects.
        String json = "{\n"
                + " \"global\":{\"core:datatype\":\"cu8\",\"core:sample_rate\":" + rate
                + ",\"core:version\":\"1.0.0\",\"core:recorder\":\"" + esc(recorder)
                + "\",\"core:hw\":\"" + esc(hw)
                + "\",\"core:description\":\"CGDH Recorder session " + esc(session)
                + " part " + part + "\",\"cgdh:session\":\"" + esc(session)
                + "\",\"cgdh:part\":" + part
                + (stopReason != null ? ",\"cgdh:stopped\":\"" + esc(stopReason) + "\"" : "")
                + "},\n"
                + " \"captures\":[\n  " + String.join(",\n  ", captures) + "\n ],\n"
                + " \"annotations\":["
                + (annotations.isEmpty() ? "" : "\n  "
                + String.join(",\n  ", annotations) + "\n ")
                + "]\n}\n";
        // The temp file plus rename keeps readers from seeing a half-written meta file.
        File tmp = new File(metaFile.getPath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return; // meta is rewritten at the next interval; don't kill the capture
        }
        // renameTo can fail when the target exists on some platforms, so the old meta is deleted
        // and the rename tried again.
        if (!tmp.renameTo(metaFile)) {
            metaFile.delete();
            tmp.renameTo(metaFile);
        }
    }

    static String iso(long millis) {
        // A fresh formatter on each call, so no formatter state is shared; the output is UTC with
        // milliseconds.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    /** Minimal JSON string escaping. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}

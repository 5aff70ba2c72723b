/*
 * Keeps a bounded, in-memory history of detection events and renders it as newline-delimited JSON.
 * add copies the signal's fields and scores, quantizes the patch to bytes and appends the event,
 * evicting the oldest ones past the cap. Every public method synchronizes on the log, so adding,
 * clearing, snapshotting and exporting can run from different threads. Snapshots copy the list but
 * share the Capture objects, and the embedding and IQ arrays are kept by reference.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Rolling ring buffer of detection events with single-byte quantized patches
 * and per-event metadata. Exports as NDJSON.
 */
public final class SignalCaptureLog {

    /**
     * One logged event; patchQ is null when no patch was given.
     */
    public static final class Capture {
        public long     tsMs;
        public double   centerHz;
        public double   bwHz;
        public double   snrDb;
        public double   novelty;
        public double   anomaly;
        public int      emitterId;
        public String   label;
        public byte[]   patchQ;       // quantized patch, 0..255
        public float[]  embedding;    // optional
        public double[] iq;           // baseband snippet, optional
    }

    /**
     * Maximum number of events retained; a cap of 0 drops each event as soon as it is added.
     */
    private final int cap;
    private final Deque<Capture> ring = new ArrayDeque<>();

    public SignalCaptureLog(int cap) { this.cap = cap; }

    /**
     * Defaults to 256 events.
     */
    public SignalCaptureLog() { this(256); }

    /**
     * Reads centerHz, bwHz, snrDb and label from s.
     */
    public synchronized void add(long tsMs, RfSignalDetector.Signal s, float[] patch,
                                 float[] embedding, double[] iq,
                                 double novelty, double anomaly, int emitterId) {
        Capture c = new Capture();
        c.tsMs     = tsMs;
        c.centerHz = s.centerHz;
        c.bwHz     = s.bwHz;
        c.snrDb    = s.snrDb;
        c.novelty  = novelty;
        c.anomaly  = anomaly;
        c.emitterId = emitterId;
        c.label    = s.label;
        if (patch != null) {
            c.patchQ = new byte[patch.length];
            for (int i = 0; i < patch.length; i++) {
                // Scales patch values expected in 0..1 to 0..255, then rounds and clamps: 0.5
                // becomes 128, -0.2 becomes 0 and 1.3 becomes 255.
                int q = Math.round(patch[i] * 255f);
                // Values above 127 are stored as negative bytes; patchStr masks them back to
                // 0..255.
                c.patchQ[i] = (byte) (q < 0 ? 0 : q > 255 ? 255 : q);
            }
        }
        // Stored by reference, so later changes to the caller's arrays show up in the log and in
        // the export.
        c.embedding = embedding;
        c.iq        = iq;
        // Evicts from the front until the size is back within cap, so the log keeps the most
        // recent events.
        ring.addLast(c);
        while (ring.size() > cap) ring.removeFirst();
    }

    public synchronized int size()  { return ring.size(); }

    public synchronized void clear() { ring.clear(); }

    /**
     * A shallow copy: later add or clear calls do not change it, but its Capture objects are the
     * live ones.
     */
    public synchronized List<Capture> snapshot() { return new ArrayList<>(ring); }

    /** Newline-delimited JSON, one capture per line. */
    public synchronized String exportNdjson() {
        // Writes events oldest first, with numbers formatted in the US locale so the decimal mark
        // is a dot. Frequencies are rounded to whole Hz, SNR to one decimal place and scores to
        // three. Optional keys are omitted when null, and the patch is written as a string, not an
        // array.
        StringBuilder sb = new StringBuilder();
        for (Capture c : ring) {
            sb.append('{')
              .append("\"ts\":").append(c.tsMs)
              .append(",\"emitter\":").append(c.emitterId)
              .append(",\"label\":\"").append(c.label == null ? "" : c.label).append('"')
              .append(String.format(Locale.US,
                      ",\"center_hz\":%.0f,\"bw_hz\":%.0f,\"snr_db\":%.1f",
                      c.centerHz, c.bwHz, c.snrDb))
              .append(String.format(Locale.US,
                      ",\"novelty\":%.3f,\"anomaly\":%.3f", c.novelty, c.anomaly));
            if (c.embedding != null) sb.append(",\"embedding\":[").append(csv(c.embedding)).append(']');
            if (c.iq != null)        sb.append(",\"iq\":[").append(csv(c.iq)).append(']');
            if (c.patchQ != null)    sb.append(",\"patch\":\"").append(patchStr(c.patchQ)).append('"');
            sb.append("}\n");
        }
        return sb.toString();
    }

    /**
     * Four decimal places, comma-separated; an empty array yields an empty JSON array.
     */
    private static String csv(float[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(String.format(Locale.US, "%.4f", a[i]));
        }
        return sb.toString();
    }

    private static String csv(double[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(String.format(Locale.US, "%.4f", a[i]));
        }
        return sb.toString();
    }

    /**
     * Space-separated unsigned byte values; for example, byte -128 is written as 128.
     */
    private static String patchStr(byte[] p) {
        StringBuilder sb = new StringBuilder(p.length * 3);
        for (int i = 0; i < p.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(p[i] & 0xFF);
        }
        return sb.toString();
    }
}

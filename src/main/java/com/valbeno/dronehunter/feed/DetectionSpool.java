package com.valbeno.dronehunter.feed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Durable, two-segment rolling spool of canonical detections.
 *
 * <p><b>Format.</b> Plain UTF-8 JSONL — one record per line, each
 * {@code "<seq>\t<detection-json>\n"}. The sequence number is strictly increasing and
 * survives restarts (recovered from the highest on-disk record).
 *
 * <p><b>Bounding.</b> Two segments: {@code detections.jsonl} (active) and
 * {@code detections.1.jsonl} (the previous, full segment). When the active segment
 * reaches {@link #maxSegmentBytes} it is rotated over the previous one, so the spool
 * keeps roughly the most recent {@code 2×maxSegmentBytes} of history. {@link #since}
 * reads the segments as one seq stream for drain pagination.
 *
 * <p>All public methods are {@code synchronized}; each append is written and flushed
 * immediately.
 */
public final class DetectionSpool {

    /** Rotate the active segment once it reaches this size (default 2 MB). */
    public static final long DEFAULT_SEGMENT_BYTES = 2 * 1024 * 1024;

    private static final String ACTIVE = "detections.jsonl";
    private static final String PREV = "detections.1.jsonl";

    private final File dir;
    private final File active;
    private final File previous;
    private final long maxSegmentBytes;

    private BufferedWriter out;
    private long seq;
    private long activeBytes;
    private long writeErrors;

    /** One drained spool record: its sequence + the detection JSON. */
    public static final class Record {
        public final long seq;
        public final String json;
        Record(long seq, String json) {
            this.seq = seq;
            this.json = json;
        }
    }

    /** Spool under {@code dir} with the default segment size. */
    public DetectionSpool(File dir) {
        this(dir, DEFAULT_SEGMENT_BYTES);
    }

    public DetectionSpool(File dir, long maxSegmentBytes) {
        this.dir = dir;
        // The segment size is floored at 4096 bytes, so a tiny or negative setting cannot make
        // every append rotate.
        this.maxSegmentBytes = Math.max(4096, maxSegmentBytes);
        this.active = new File(dir, ACTIVE);
        this.previous = new File(dir, PREV);
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Resume the sequence from whatever survived the last run so a restart
            // never re-issues an earlier seq.
            this.seq = highestSeq();
            // The size is taken from the existing file so that records from the last run count
            // toward the next rotation.
            this.activeBytes = active.length();
            openWriter();
        } catch (Throwable t) {
            // A failed setup leaves out null; append() tries to open the writer again on each
            // call.
            writeErrors++;
        }
    }

    /**
     * Assigns the next sequence, writes one record and flushes it. Returns the seq,
     * or -1 if the input is empty or the write failed.
     */
    public synchronized long append(String detectionJson) {
        if (detectionJson == null || detectionJson.isEmpty()) {
            return -1;
        }
        // Guard against a raw newline in the payload corrupting the
        // line-delimited format (one physical line per record is the invariant).
        String line = detectionJson.replace('\n', ' ').replace('\r', ' ');
        try {
            if (out == null) {
                openWriter();
                if (out == null) {
                    return -1;
                }
            }
            // The seq is taken before the write, so a failed write leaves a gap in the sequence
            // rather than reusing the number.
            long s = ++seq;
            String record = s + "\t" + line + "\n";
            out.write(record);
            out.flush();
            // Sizes are counted in UTF-8 bytes to match the file. The check runs after the write,
            // so a segment can overshoot the limit by one record.
            activeBytes += record.getBytes(StandardCharsets.UTF_8).length;
            if (activeBytes >= maxSegmentBytes) {
                rotate();
            }
            return s;
        } catch (Throwable t) {
            // Never throw over a spool write error — count it and move on.
            writeErrors++;
            return -1;
        }
    }

    /** Rotate: close, demote active → previous (overwriting it), open a fresh active. */
    private void rotate() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            // The old previous segment is deleted first so the rename does not have to overwrite
            // an existing file.
            if (previous.exists() && !previous.delete()) {
                writeErrors++;
            }
            // If the rename fails, the active records are dropped rather than being kept in the
            // active segment.
            if (!active.renameTo(previous)) {
                writeErrors++;
                // Could not demote — still free the active name so new records land.
                active.delete();
            }
            activeBytes = 0;
            openWriter();
        } catch (Throwable t) {
            writeErrors++;
        }
    }

    private void openWriter() {
        try {
            // The file is opened in append mode, so a restart or reopen continues the existing
            // active segment.
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(active, true), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            out = null;
            writeErrors++;
        }
    }

    /**
     * Records with {@code seq > afterSeq}, oldest first, capped at {@code limit}. Reads
     * the previous segment then the active one so the seq stream is continuous across a
     * rotation boundary.
     */
    public synchronized List<Record> since(long afterSeq, int limit) {
        List<Record> result = new ArrayList<>();
        // The limit is shared across both segments, so the active segment is read only while room
        // is left. Reading previous first keeps the results in ascending seq order.
        readInto(previous, afterSeq, limit, result);
        readInto(active, afterSeq, limit, result);
        return result;
    }

    private void readInto(File file, long afterSeq, int limit, List<Record> result) {
        if (result.size() >= limit || !file.exists()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = r.readLine()) != null && result.size() < limit) {
                int tab = line.indexOf('\t');
                // A line with no tab, or with the tab at position 0, has no seq and is skipped.
                if (tab <= 0) {
                    continue;                 // malformed line — skip, never throw
                }
                long s;
                try {
                    s = Long.parseLong(line.substring(0, tab));
                } catch (NumberFormatException nfe) {
                    continue;
                }
                if (s > afterSeq) {
                    result.add(new Record(s, line.substring(tab + 1)));
                }
            }
        } catch (Throwable ignore) {
            // Unreadable segment — keep what was read; never break the caller.
        }
    }

    /** The most recently assigned sequence (0 if empty). No I/O. */
    public synchronized long latestSeq() {
        return seq;
    }

    public synchronized int size() {
        // This reads and parses both segments on every call.
        return since(0, Integer.MAX_VALUE).size();
    }

    public synchronized long bytesOnDisk() {
        // File.length() returns 0 for a file that does not exist, so a missing segment adds
        // nothing.
        return active.length() + previous.length();
    }

    public synchronized long writeErrors() {
        return writeErrors;
    }

    /** Drop everything and start a fresh active segment. Does NOT reset the seq. */
    public synchronized void clear() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Throwable ignore) { }
        // seq is deliberately kept, so readers that drain by afterSeq still see only new records
        // after a clear.
        active.delete();
        previous.delete();
        activeBytes = 0;
        openWriter();
    }

    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Throwable ignore) { }
    }

    /** Scan both segments for the highest persisted sequence (0 on an empty spool). */
    private long highestSeq() {
        long max = 0;
        // Both segments are scanned because the active segment may be empty or missing right after
        // a rotation.
        for (File f : new File[]{previous, active}) {
            if (!f.exists()) {
                continue;
            }
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab <= 0) {
                        continue;
                    }
                    try {
                        long s = Long.parseLong(line.substring(0, tab));
                        if (s > max) {
                            max = s;
                        }
                    } catch (NumberFormatException nfe) {
                        // skip
                    }
                }
            } catch (Throwable ignore) {
                // skip unreadable segment
            }
        }
        return max;
    }
}

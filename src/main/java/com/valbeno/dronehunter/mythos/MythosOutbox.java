package com.valbeno.dronehunter.mythos;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On-disk queue of events awaiting delivery to Mythos, one file per event. Files are named by a
 * monotonic sequence number and read back in numeric order; each event becomes visible to readers
 * via a rename from a temp file, so a reader never observes a partially written event.
 *
 * <p>On-disk entry format: {@code [u16 detail length_BE][detail UTF-8][signed wire frame]}.
 */
public final class MythosOutbox {

    /**
     * Tag for log lines written when an enqueue fails.
     */
    private static final String TAG = "MythosOutbox";

    public static final int MAX_ENTRIES = 4000;

    private final File dir;
    private long nextSeq;
    private int dropped;

    public MythosOutbox(File dir) {
        this.dir = dir;
        dir.mkdirs();
        long max = 0;
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                if (n.endsWith(".ev")) {
                    try {
                        // Strips the 3-character ".ev" suffix. Names that don't parse are skipped,
                        // so they never raise the starting sequence.
                        max = Math.max(max, Long.parseLong(n.substring(0, n.length() - 3)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // Resumes after the highest existing entry so new files sort after survivors. An empty
        // directory starts at 1.
        nextSeq = max + 1;
    }

    /**
     * Enqueue one event. Trims the oldest entries down to {@code MAX_ENTRIES - 1} first (overflow
     * policy: bounded; the oldest are shed and counted). Swallows IO errors with a log -- a witness
     * must never crash the host app over a full disk.
     */
    public synchronized void enqueue(byte[] signedFrame, String detail) {
        try {
            // Keeps at most 3999 old entries so the new one brings the total to MAX_ENTRIES at
            // most.
            trimToCapacity(MAX_ENTRIES - 1);

            // The number is used up even if the write below fails; readers sort numerically, so
            // gaps are harmless.
            long seq = nextSeq++;
            byte[] det = detail == null ? new byte[0] : detail.getBytes(StandardCharsets.UTF_8);
            // The length prefix is two bytes, so the detail is cut at 65535 bytes.
            int dl = Math.min(det.length, 65535);
            File tmp = new File(dir, seq + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write((dl >> 8) & 0xff);
                fos.write(dl & 0xff);
                fos.write(det, 0, dl);
                fos.write(signedFrame);
            }
            File dst = new File(dir, seq + ".ev");
            try {
                // Publishing by rename means peek only ever sees a completely written file.
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable moveFailed) {
                // Fallback: clear the target and try a plain rename. If that also fails, drop the
                // temp file and report the original error.
                dst.delete();
                if (!tmp.renameTo(dst)) {
                    tmp.delete();
                    throw moveFailed;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "enqueue failed: " + t.getMessage());
        }
    }

    /** Oldest-first snapshot of up to {@code limit} entries, without removing them. */
    public synchronized List<Entry> peek(int limit) {
        List<Entry> out = new ArrayList<>();
        for (File f : sortedFiles()) {
            if (out.size() >= limit) break;
            Entry e = read(f);
            if (e != null) {
                out.add(e);
            } else {
                // Unreadable or malformed entries are deleted here so they cannot block the head
                // of the queue. They do not count toward the limit.
                f.delete();
            }
        }
        return out;
    }

    /** Delete one entry by sequence number. */
    public synchronized void remove(long seq) {
        new File(dir, seq + ".ev").delete();
    }

    /** Number of entries currently on disk. */
    public synchronized int size() {
        String[] names = dir.list();
        if (names == null) return 0;
        int n = 0;
        for (String name : names) if (name.endsWith(".ev")) n++;
        return n;
    }

    public synchronized int droppedCount() {
        return dropped;
    }

    // ------------------------------------------------------------------ internals --------

    private void trimToCapacity(int maxKeep) {
        File[] files = sortedFiles();
        // Zero or negative when under capacity, in which case nothing is shed.
        int excess = files.length - maxKeep;
        for (int i = 0; i < excess; i++) {
            files[i].delete();
            dropped++;
        }
    }

    /** Sorted by numeric seq. */
    private File[] sortedFiles() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".ev"));
        if (files == null) return new File[0];
        // Compares numerically so 10.ev follows 9.ev, which plain name order would not do.
        Arrays.sort(files, (a, b) -> Long.compare(seqOf(a), seqOf(b)));
        return files;
    }

    /** Sequence number from the file name; unparsable names sort last. */
    private static long seqOf(File f) {
        String name = f.getName();
        try {
            // Callers pass only ".ev" names, so dropping the last 3 characters leaves the number.
            return Long.parseLong(name.substring(0, name.length() - 3));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private Entry read(File f) {
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            if (data.length < 2) return null;
            // Big-endian u16. The masks stop byte sign extension, e.g. 0x80 0x01 gives 32769.
            int dl = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            if (2 + dl > data.length) return null;
            String detail = new String(data, 2, dl, StandardCharsets.UTF_8);
            byte[] frame = Arrays.copyOfRange(data, 2 + dl, data.length);
            // An entry with no frame bytes is treated as corrupt.
            if (frame.length == 0) return null;
            return new Entry(seqOf(f), frame, detail);
        } catch (Throwable t) {
            return null;
        }
    }

    /** One queued event: its stable sequence number, the signed wire frame, and UI detail text. */
    public static final class Entry {
        public final long seq;
        public final byte[] frame;
        public final String detail;

        Entry(long seq, byte[] frame, String detail) {
            this.seq = seq;
            this.frame = frame;
            this.detail = detail;
        }
    }
}

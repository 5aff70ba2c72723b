package com.valbeno.dronehunter.detection;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Journal of the acoustic detector's inputs and outputs for later
 * re-scoring. Two independent sinks:
 *
 *   - WAV audio, written ONLY while the {@link #SENTINEL} file exists
 *     in the capture folder, the field session allows audio and a
 *     session is current. Long sessions roll over into numbered
 *     600 MB parts, and audio stops when phone storage dips under
 *     1 GB free.
 *   - CSV feature rows and detector rows, written on EVERY run.
 *
 * Failures are caught and logged so a recorder problem does not take
 * the live detector down.
 */
public final class AcousticFlightRecorder {

    /**
     * Name of the file whose presence in the capture folder enables
     * audio recording; an "audio" field-session option of false turns
     * audio off even when it is present. The feature CSV journal below
     * stays unconditional.
     */
    public static final String SENTINEL = "RECORD";

    private static final String TAG = "AcousticFlightRec";
    /** A part rolls over at 600 MB. */
    static final long ROLL_WAV_BYTES = 600L * 1024L * 1024L;
    /** Capture backs off when less than this much phone storage is free. */
    static final long MIN_FREE_BYTES = 1024L * 1024L * 1024L;
    /** Sentinel presence is polled at most once per second. */
    private static final long SENTINEL_POLL_MS = 1_000L;

    /**
     * Null means audio is off and the CSV journals still run; every method checks this first.
     */
    private final File dir;
    private final int sampleRate;
    /** Byte cap at which the open part rolls to a new file. */
    private final long rollBytes;

    /**
     * The open WAV part, or null when none is open. isRecordingAudio and status both read this.
     */
    private RandomAccessFile wav;
    /** Data bytes written into the CURRENT part (matches the header). */
    private long wavDataBytes;
    /**
     * Part number within the current flight session; reset when the
     * session name changes, incremented per opened part.
     */
    private int part;
    private File wavFile;
    private String session;

    /**
     * Cached between polls, so adding or removing the sentinel takes effect up to a second late.
     */
    private boolean sentinelPresent;
    /**
     * Once set, stays set until the sentinel goes away, so free space is not checked again on
     * every buffer.
     */
    private boolean capped;
    private long lastSentinelCheck;

    private FileWriter csv;
    private File csvFile;

    private FileWriter detCsv;

    public AcousticFlightRecorder(File dir, int sampleRate) {
        this(dir, sampleRate, ROLL_WAV_BYTES);
    }

    /** @param rollBytes part-file cap; small values let tests exercise rollover. */
    AcousticFlightRecorder(File dir, int sampleRate, long rollBytes) {
        this.dir = dir;
        this.sampleRate = sampleRate;
        this.rollBytes = rollBytes;
        // A failed mkdirs is only logged. Later writes into the folder then fail inside their own
        // catch blocks.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            logW("could not create capture dir " + dir, null);
        }
    }

    /** Whether a WAV part is open right now. */
    public boolean isRecordingAudio() {
        return wav != null;
    }

    /** Short human-readable capture status. */
    public String status() {
        if (capped) {
            return "capture: phone storage nearly full, audio stopped (CSV continues)";
        }
        if (wav == null) {
            return "capture: features only (touch RECORD to record audio)";
        }
        return String.format(Locale.US, "capture: recording %.1f MB to %s",
                wavDataBytes / (1024.0 * 1024.0),
                wavFile != null ? wavFile.getName() : "?");
    }

    /** Append PCM16 samples to the open WAV part. */
    public void appendAudio(short[] pcm, int len) {
        if (dir == null || pcm == null || len <= 0) {
            return;
        }
        // The first call always polls, because lastSentinelCheck starts at 0.
        pollSentinel();
        if (!sentinelPresent) {
            if (wav != null) {
                closeWav();
            }
            // Forgetting the session makes a later sentinel restart part numbering at p01; the
            // millisecond timestamp in the file name keeps the names from repeating.
            session = null;
            capped = false;
            return;
        }
        if (wav == null && !capped) {
            String current = FieldSession.current(dir);
            if (current == null) {
                return; // sentinel but no session yet; keep polling
            }
            // A rollover within the same session keeps the counter, so parts go p01, p02, and so
            // on.
            if (!current.equals(session)) {
                session = current;
                part = 0;
            }
            openWav();
        }
        if (wav == null) {
            return;
        }
        try {
            // One bulk write rather than one write call per byte.
            byte[] bytes = new byte[len * 2];
            for (int i = 0; i < len; i++) {
                bytes[2 * i] = (byte) (pcm[i] & 0xFF);
                bytes[2 * i + 1] = (byte) ((pcm[i] >> 8) & 0xFF);
            }
            wav.write(bytes);
            wavDataBytes += bytes.length;
            // Checked after the write, so a part can run past rollBytes by up to one buffer. The
            // next append opens the following part of the same session.
            if (wavDataBytes >= rollBytes) {
                logI("WAV reached " + rollBytes + " bytes; continuing in the next part");
                closeWav();
            }
        } catch (IOException e) {
            // capped is not set, so the next append with the sentinel present tries to open a new
            // part.
            logW("audio append failed, stopping capture", e);
            closeWav();
        }
    }

    /** Cheap presence poll; closes the open part when the session changes. */
    private void pollSentinel() {
        long now = System.currentTimeMillis();
        if (now - lastSentinelCheck < SENTINEL_POLL_MS) {
            return;
        }
        lastSentinelCheck = now;
        // A field session with no audio option counts as true.
        boolean present = new File(dir, SENTINEL).exists()
                && FieldSession.option(dir, "audio", true);
        sentinelPresent = present;
        // Only reached while the sentinel holds; when it is gone, appendAudio closes the part
        // itself.
        if (present && wav != null && session != null
                && !session.equals(FieldSession.current(dir))) {
            // Session switched under an active recording: close out
            // the old part now; the next append opens the new session.
            closeWav();
        }
    }

    private void openWav() {
        try {
            // Free space is checked only when a part opens; an open part keeps growing until it
            // rolls.
            if (dir.getUsableSpace() < MIN_FREE_BYTES) {
                logW("phone storage below " + MIN_FREE_BYTES + " bytes free; audio not recorded", null);
                capped = true;
                return;
            }
            part++;
            wavFile = new File(dir, String.format(Locale.US,
                    "flight-%s-p%02d-%d.wav", session, part, System.currentTimeMillis()));
            wav = new RandomAccessFile(wavFile, "rw");
            // Mode "rw" does not truncate an existing file, so the length is reset before the
            // header goes in.
            wav.setLength(0L);
            // Placeholder header declaring zero data bytes until closeWav rewrites the sizes.
            writeWavHeader(0L);
            wavDataBytes = 0L;
            logI("recording audio to " + wavFile);
        } catch (IOException e) {
            logW("could not open WAV", e);
            wav = null;
        }
    }

    private void closeWav() {
        if (wav == null) {
            return;
        }
        try {
            // Sizes become final only here. A part that is never closed keeps the zero-length
            // header.
            writeWavHeader(wavDataBytes);
            wav.close();
            // Two bytes per mono sample: 629145600 bytes at 48000 Hz is 6553.6 s.
            logI(String.format(Locale.US, "closed %s (%.1f MB, %.0f s)", wavFile,
                    wavDataBytes / (1024.0 * 1024.0),
                    (wavDataBytes / 2.0) / sampleRate));
        } catch (IOException e) {
            logW("WAV close failed", e);
        } finally {
            // Cleared even when close throws, so no later call writes to a closed file.
            wav = null;
        }
    }

    /** PCM16 mono WAV header at byte 0, rewritten when the file closes. */
    private void writeWavHeader(long dataBytes) throws IOException {
        long saved = wav.getFilePointer();
        wav.seek(0L);
        wav.writeBytes("RIFF");
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data.
        writeLe32(36L + dataBytes);
        wav.writeBytes("WAVEfmt ");
        writeLe32(16L);                 // fmt chunk size
        writeLe16(1);                   // PCM
        writeLe16(1);                   // mono
        writeLe32(sampleRate);
        // Mono 16-bit, so 48000 Hz gives 96000 bytes per second.
        writeLe32(sampleRate * 2L);     // byte rate
        writeLe16(2);                   // block align
        writeLe16(16);                  // bits per sample
        wav.writeBytes("data");
        writeLe32(dataBytes);
        // Restore the append position. Right after opening the pointer was 0, so writes resume
        // after the 44-byte header.
        if (saved > 44) {
            wav.seek(saved);
        } else {
            wav.seek(44L);
        }
    }

    private void writeLe32(long v) throws IOException {
        // Fields are 32 bits wide; the default 600 MB cap keeps the data size within them.
        wav.write((int) (v & 0xFF));
        wav.write((int) ((v >> 8) & 0xFF));
        wav.write((int) ((v >> 16) & 0xFF));
        wav.write((int) ((v >> 24) & 0xFF));
    }

    private void writeLe16(int v) throws IOException {
        wav.write(v & 0xFF);
        wav.write((v >> 8) & 0xFF);
    }

    /**
     * Append one CSV row describing this buffer: the raw CNN scores,
     * the verdict's structure features, the fused probability and
     * whether the buffer emitted.
     */
    public void appendFeatures(long timestampMs, double rms, float[] q,
                               AcousticEvidenceFuser.Verdict v, boolean emitted) {
        // Rows from this overload carry NaN engine and turbine scores and an advisory of 0.
        appendFeatures(timestampMs, rms, q, v, emitted,
                Float.NaN, Float.NaN, false);
    }

    public void appendFeatures(long timestampMs, double rms, float[] q,
                               AcousticEvidenceFuser.Verdict v, boolean emitted,
                               float engineScore, float turbineScore,
                               boolean engineLikeAdvisory) {
        if (dir == null) {
            return;
        }
        try {
            if (csv == null) {
                // One feature file per open, named by open time, kept open across rows.
                csvFile = new File(dir, "features-" + System.currentTimeMillis() + ".csv");
                boolean fresh = !csvFile.exists() || csvFile.length() == 0L;
                csv = new FileWriter(csvFile, true);
                if (fresh) {
                    csv.write("ts_ms,rms,cnn_drone,cnn_aircraft,cnn_nontarget,"
                            + "structure,width_growth,beat,band_db,f0_hz,wind,quality,"
                            + "engine_like,lines,fused_p,emitted,engine_score,turbine_score,engine_advisory\n");
                }
                Log.i(TAG, "feature log: " + csvFile);
            }
            // CNN scores missing from q are written as NaN.
            float drone = (q != null && q.length > 0) ? q[0] : Float.NaN;
            float aircraft = (q != null && q.length > 1) ? q[1] : Float.NaN;
            float nontarget = (q != null && q.length > 2) ? q[2] : Float.NaN;
            // Column order must match the header above. A null verdict throws here and the catch
            // drops the row.
            csv.write(String.format(Locale.US,
                    "%d,%.1f,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.2f,%.1f,%.4f,%.3f,%d,%d,%.4f,%d,%.4f,%.4f,%d\n",
                    timestampMs, rms, drone, aircraft, nontarget,
                    v.structureScore, v.widthGrowth, v.beatScore, v.bandRatioDb,
                    v.dominantF0Hz, v.windIndex, v.sensingQuality,
                    v.engineLike ? 1 : 0, v.corroboratingLines, v.fusedProbability,
                    emitted ? 1 : 0, engineScore, turbineScore,
                    engineLikeAdvisory ? 1 : 0));
            // Flushing each row means a crash loses at most the row in progress.
            csv.flush(); // every row
        } catch (Throwable e) {
            // Throwable, not IOException: a recorder problem must
            // never take the detector down.
            Log.w(TAG, "feature append failed", e);
        }
    }

    /**
     * Per-call detector journal: one CSV row per detector call with
     * the level, all three logits, and the call's fired count.
     * Written EVERY run alongside the feature log.
     */
    public synchronized void appendDetector(long timestampMs, String detector,
                                            float gainedDbfs, float[] logits, int emitCount) {
        if (dir == null || logits == null) {
            return;
        }
        try {
            if (detCsv == null) {
                java.io.File file = new java.io.File(dir,
                        "detectors-" + System.currentTimeMillis() + ".csv");
                detCsv = new java.io.FileWriter(file, true);
                detCsv.write("ts_ms,detector,level_dbfs,"
                        + "logit0,logit1,logit2,fired\n");
                Log.i(TAG, "detector log: " + file);
            }
            detCsv.write(String.format(java.util.Locale.US,
                    "%d,%s,%.1f,%.3f,%.3f,%.3f,%d\n",
                    timestampMs, detector, gainedDbfs,
                    logits[0], logits.length > 1 ? logits[1] : Float.NaN,
                    logits.length > 2 ? logits[2] : Float.NaN, emitCount));
            detCsv.flush(); // per call
        } catch (Throwable e) {
            Log.w(TAG, "detector append failed", e);
        }
    }

    /** Safe logging (android.util.Log throws under JVM unit tests). */
    private static void logI(String message) {
        try {
            Log.i(TAG, message);
        } catch (Throwable ignored) {
        }
    }

    private static void logW(String message, Throwable t) {
        try {
            Log.w(TAG, message, t);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closing finalizes the WAV header. A later append opens new CSV files rather than reopening
     * these.
     */
    public synchronized void close() {
        if (detCsv != null) {
            try { detCsv.close(); } catch (IOException ignored) { }
            detCsv = null;
        }
        closeWav();
        if (csv != null) {
            try {
                csv.close();
            } catch (IOException ignored) {
            }
            csv = null;
        }
    }
}

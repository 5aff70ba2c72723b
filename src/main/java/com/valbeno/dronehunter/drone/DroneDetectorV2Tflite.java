/*
 * Keeps a rolling log-frequency spectrogram and RMS level of 16 kHz audio, and scores a captured
 * window with a TFLite model reached through reflection. push feeds both the frontend and a
 * sliding sum of squares. captureWindow snapshots both into a Window, logitOf copies the
 * spectrogram into a direct buffer and runs the interpreter, and accept compares the result with
 * the threshold. load either maps a cached model at once or installs one on a background thread,
 * so loaded may turn true at any later time. loadFromBuffer and logitOf share the instance
 * monitor, so the buffers and the interpreter never change during an inference.
 */
package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;

/**
 * Drone detector v2 ({@code detector_v2.tflite}): one logit over a 9.75 s, 64×976 log-frequency
 * spectrogram of 16 kHz audio ({@link AcousticLogFreqFrontend}), fed continuously by
 * {@link #push}. The same window also feeds the loitering-munition detector.
 *
 * <p>The model is installed from the APK asset through {@link ModelFetch}; with no model the
 * detector stays inactive ({@link #logitOf} gives NaN) while the spectrogram still runs. There
 * is no download: no pinned hash is known for this model to verify one against.</p>
 */
public final class DroneDetectorV2Tflite {
    private static final String TAG = "DroneDetectorV2";

    private static final String CACHE_NAME = "detector_v2.tflite";
    /** Operating-point logit: fire iff the logit strictly exceeds it (sigmoid = 0.9). */
    static final float THRESHOLD_LOGIT = 2.1972f;
    /** Smallest file taken for a model; anything shorter is a truncated copy. */
    private static final long MIN_MODEL_BYTES = 64 * 1024;

    /** One captured window: the spectrogram and the audio level it was taken at. */
    public static final class Window {
        /** {@code [64][976]} log-frequency bins, oldest frame first. */
        public float[][] spec;
        /** RMS level of the audio in the window, dBFS. */
        public float levelDb;
    }

    /**
     * Builds the [64][976] spectrogram from the pushed samples; its snapshot is null until the
     * spectrogram is full.
     */
    private final AcousticLogFreqFrontend frontend = new AcousticLogFreqFrontend();
    /** Sum of squares per pushed block, kept for the last window's worth of samples. */
    private final ArrayDeque<double[]> levelBlocks = new ArrayDeque<>();
    /**
     * Totals of the blocks still held in levelBlocks; captureWindow divides one by the other to
     * get the mean square.
     */
    private double levelSum, levelCount;

    /** Volatile because the background install sets it while other threads poll isLoaded(). */
    private volatile boolean loaded;
    /**
     * Held as Object and called through runMethod, so the class itself needs no compile-time
     * TFLite type.
     */
    private Object interpreter;
    private Method runMethod;
    /**
     * Direct, native-order buffers reused for every inference: the input holds the spectrogram as
     * floats, and the output holds one float logit.
     */
    private ByteBuffer in, out;

    /** Loads the cached model, or installs the bundled copy in the background and returns false until then. */
    public boolean load(Context c) {
        try {
            File dest = new File(c.getFilesDir(), CACHE_NAME);
            // A valid cached copy is loaded on the caller's thread, which gets the real result.
            if (valid(dest)) return loadFromFile(dest);
            Log.w(TAG, "v2 model not cached - installing the bundled copy in the background; inactive until then");
            // The task checks the cache again, otherwise seeds it from the APK asset with valid as
            // the acceptance check, then loads it; it may finish long after this method has
            // returned false.
            ModelFetch.inBackground(TAG, CACHE_NAME,
                () -> (valid(dest) || ModelFetch.seedFromAsset(c.getApplicationContext(),
                    CACHE_NAME, dest, DroneDetectorV2Tflite::valid)) && loadFromFile(dest));
            return false;
        } catch (Throwable t) { Log.w(TAG, "v2 load failed: " + t.getMessage()); return false; }
    }

    private boolean loadFromFile(File f) {
        try (FileInputStream fis = new FileInputStream(f); FileChannel ch = fis.getChannel()) {
            // A mapped buffer stays usable after its channel is closed, so the try-with-resources
            // does not invalidate the model.
            return loadFromBuffer(ch.map(FileChannel.MapMode.READ_ONLY, 0, f.length()));
        } catch (Throwable t) { Log.w(TAG, "v2 loadFromFile failed: " + t.getMessage()); return false; }
    }

    private synchronized boolean loadFromBuffer(ByteBuffer model) {
        try {
            // Looked up first, so a missing library fails here and leaves loaded false.
            Class<?> iCls = Class.forName("org.tensorflow.lite.Interpreter");
            interpreter = TfliteInterp.create(model, TfliteInterp.DETECTOR_THREADS, TAG);
            runMethod = iCls.getMethod("run", Object.class, Object.class);
            in = ByteBuffer.allocateDirect(AcousticLogFreqFrontend.N_BINS * AcousticLogFreqFrontend.FRAMES * 4)
                    .order(ByteOrder.nativeOrder());
            // The input buffer above holds 64 × 976 floats, 249,856 bytes; this one holds the
            // single 4-byte logit.
            out = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            // Set last, so isLoaded turns true only once the interpreter and both buffers exist.
            loaded = true;
            Log.i(TAG, "detector_v2.tflite loaded (9.75 s log-frequency)");
        } catch (Throwable t) { loaded = false; Log.w(TAG, "v2 interpreter unavailable: " + t.getMessage()); }
        return loaded;
    }

    public boolean isLoaded() { return loaded; }

    /** Frees the interpreter's native memory; the owner loads a new detector on its next start. */
    void close() { TfliteInterp.close(interpreter); }

    /** Test seam: drops the model as if it had never loaded. */
    void unloadForTest() { loaded = false; }

    /** Starts a new stream: the spectrogram refills before the next window. */
    public void reset() {
        frontend.reset();
        // Clearing the level blocks together with the frontend keeps the level and the spectrogram
        // covering the same stream.
        levelBlocks.clear();
        levelSum = 0; levelCount = 0;
    }

    /** Feeds {@code n} fresh 16 kHz samples (|x| up to about 1). */
    public void push(float[] samples, int n) {
        frontend.push(samples, n);
        double sq = 0;
        // Squares come from the raw samples, so a block of n samples at a constant 0.5 adds
        // 0.25·n.
        for (int i = 0; i < n; i++) sq += samples[i] * samples[i];
        levelBlocks.addLast(new double[] { sq, n });
        levelSum += sq; levelCount += n;
        // Drops the oldest block only while the remaining blocks still span a full window, so the
        // level covers at least WIN_SAMPLES and at most one block more.
        while (levelCount - levelBlocks.peekFirst()[1] >= AcousticLogFreqFrontend.WIN_SAMPLES) {
            double[] old = levelBlocks.removeFirst();
            levelSum -= old[0]; levelCount -= old[1];
        }
    }

    /** True once a full 9.75 s of frames has been pushed since the last reset. */
    public boolean spectrogramReady() { return frontend.ready(); }

    /** The current window, or null before the spectrogram is full. */
    public Window captureWindow() {
        float[][] spec = frontend.snapshot();
        if (spec == null) return null;
        Window w = new Window();
        w.spec = spec;
        // Converts the mean square to dB: a full-scale sine, with mean square 0.5, gives about −3
        // dB. Silence is floored at 1e-12, which is −120 dB, and a zero count is treated as 1 to
        // avoid dividing by zero.
        w.levelDb = (float) (10 * Math.log10(Math.max(levelSum / Math.max(1, levelCount), 1e-12)));
        return w;
    }

    /** The window's logit, or NaN when no model is loaded or inference fails. */
    public synchronized float logitOf(Window w) {
        if (!loaded || w == null || w.spec == null) return Float.NaN;
        ((Buffer) in).clear();
        // Writes row-major: all 976 frames of bin 0, then those of bin 1, and so on. The Buffer
        // casts call the base-class methods rather than ByteBuffer's covariant overrides added in
        // Java 9.
        for (int r = 0; r < AcousticLogFreqFrontend.N_BINS; r++)
            for (int t = 0; t < AcousticLogFreqFrontend.FRAMES; t++)
                in.putFloat(w.spec[r][t]);
        ((Buffer) in).rewind(); ((Buffer) out).clear();
        try {
            // run writes the logit into out; the buffers are shared between calls, which is why
            // this method holds the monitor.
            runMethod.invoke(interpreter, in, out);
        } catch (Throwable t) { Log.w(TAG, "v2 inference failed: " + t.getMessage()); return Float.NaN; }
        // An absolute read at index 0, which does not depend on out's position after run.
        return out.getFloat(0);
    }

    /** Fire iff the logit strictly exceeds the operating point; NaN never fires. */
    public boolean accept(float logit) { return !Float.isNaN(logit) && logit > THRESHOLD_LOGIT; }

    /** Logistic sigmoid of a logit, for display. */
    public static float probability(float logit) { return 1.0f / ((float) Math.exp(-logit) + 1.0f); }

    /** A TFLite flatbuffer ("TFL3" at byte 4) of plausible size. */
    private static boolean valid(File f) {
        // Files under 64 KiB fail before anything is read.
        if (!f.isFile() || f.length() < MIN_MODEL_BYTES) return false;
        byte[] head = new byte[8];
        try (InputStream s = new FileInputStream(f)) {
            // A read that returns fewer than 8 bytes counts as invalid.
            return s.read(head) == 8 && head[4] == 'T' && head[5] == 'F' && head[6] == 'L' && head[7] == '3';
        } catch (Throwable t) { return false; }
    }
}

/*
 * Detects drones in 16 kHz mono audio windows. Each window goes through the mel frontend, is
 * packed into a reused 64×98 float buffer, and is run through a TensorFlow Lite interpreter that
 * is reached by reflection, giving one logit. load accepts a cached model only if its size and
 * SHA-256 match. If the cached copy is missing or wrong, load hands ModelFetch a task that tries
 * the bundled asset and then the download before mapping the file. Until loadFromBuffer succeeds,
 * the logit methods return NaN, and fires treats NaN as not firing.
 */
package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 64×98 log-mel drone detector ({@code detector.tflite}): one logit per window, fired
 * against a single fixed threshold.
 */
public final class DroneDetectorTflite {
    private static final String TAG = "DroneDetectorTflite";

    /** Operating-point logit threshold: sigmoid(9.4356) = 0.99992. */
    public static final float THRESHOLD_LOGIT = 9.4356f;

    private final AcousticMelFrontend frontend = new AcousticMelFrontend();
    /**
     * Volatile, so a load that completes inside the ModelFetch.inBackground task is visible to
     * callers of isLoaded and logit.
     */
    private volatile boolean loaded;
    private Object interpreter;
    private Method runMethod;
    /**
     * in holds 64×98 floats (25,088 bytes) and out holds one float; both are direct buffers in
     * native byte order and are reused on every inference call.
     */
    private ByteBuffer in, out;

    /** Loads the cached model, or installs it in the background and returns false until then. */
    public boolean load(Context c) {
        try {
            File dest = new File(c.getFilesDir(), CACHE_NAME);
            // A valid cached file loads right away; anything else makes this call return false
            // while the background task tries to install the model.
            if (valid(dest)) return loadFromFile(dest);
            // Seed from the bundled asset first; download only if that fails.
            Log.w(TAG, "detector model not cached - installing the bundled copy in the "
                + "background (download only if absent); inactive until then");
            // Short-circuit order: a file that became valid meanwhile, then the bundled asset,
            // then the network; the file is mapped and loaded only if one of these succeeded.
            ModelFetch.inBackground(TAG, CACHE_NAME,
                () -> (valid(dest) || ModelFetch.seedFromAsset(c.getApplicationContext(),
                    CACHE_NAME, dest, DroneDetectorTflite::valid) || download(dest))
                    && loadFromFile(dest));
            return false;
        } catch (Throwable t) { Log.w(TAG, "detector load failed: " + t.getMessage()); return false; }
    }

    boolean loadFromFile(File f) {
        try (FileInputStream fis = new FileInputStream(f);
             FileChannel ch = fis.getChannel()) {
            // The read-only mapping covers the whole file and stays usable after the channel
            // closes, so the interpreter can keep reading it.
            return loadFromBuffer(ch.map(FileChannel.MapMode.READ_ONLY, 0, f.length()));
        } catch (Throwable t) { Log.w(TAG, "loadFromFile failed: " + t.getMessage()); return false; }
    }

    boolean loadFromBuffer(ByteBuffer model) {
        try {
            Class<?> iCls = Class.forName("org.tensorflow.lite.Interpreter");
            // Because the interpreter is found by reflection, a missing TFLite runtime only leaves
            // loaded false through the catch below.
            Constructor<?> ctor = iCls.getConstructor(ByteBuffer.class);
            interpreter = ctor.newInstance(model);
            runMethod = iCls.getMethod("run", Object.class, Object.class);
            in = ByteBuffer.allocateDirect(64 * 98 * 4).order(ByteOrder.nativeOrder());
            out = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
            loaded = true;
            Log.i(TAG, "detector.tflite loaded");
        } catch (Throwable t) { loaded = false; Log.w(TAG, "detector interpreter unavailable: " + t.getMessage()); }
        return loaded;
    }

    public boolean isLoaded() { return loaded; }

    /** Frees the interpreter's native memory; the owner loads a new detector on its next start. */
    void close() { TfliteInterp.close(interpreter); }

    private static final String MODEL_URL = "https://models.example/dl/detector.tflite";
    private static final String CACHE_NAME = "detector.tflite";
    /** Pinned model bytes — a mismatch is a different or corrupt model and is never loaded. */
    private static final String EXPECTED_SHA256 = "73373624df2c20392217316ae18891029f74fee1d87f85c96d4a5b3867e23440";
    private static final long EXPECTED_SIZE = 2935972L;

    private static boolean valid(File f) {
        try {
            // The cheap length check comes first so a wrong-sized file is never hashed; any I/O
            // error while hashing counts as invalid.
            if (!f.exists() || f.length() != EXPECTED_SIZE) return false;
            return EXPECTED_SHA256.equals(sha256(f));
        } catch (Throwable t) { return false; }
    }

    private boolean download(File dest) {
        // While ModelFetch reports a mismatch hold, no request is made.
        if (ModelFetch.inMismatchHold(TAG, System.currentTimeMillis())) return false;
        // Bytes stream into a .part file so dest never holds a partial or unverified model.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        try (Response r = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(MODEL_URL)
                    .header("User-Agent", "cgdh-detector").build()).execute()) {
            if (!r.isSuccessful() || r.body() == null) { Log.w(TAG, "detector download HTTP " + r.code()); return false; }
            // OkHttp reports -1 when the length is unknown, which the mismatch rule below accepts
            // as complete.
            long served = r.body().contentLength();
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // A 2,935,972-byte body with a wrong hash and a matching served length counts as a
            // mismatch; a 400,000-byte body is only discarded.
            if (!valid(tmp)) {
                Log.w(TAG, "downloaded detector failed size/sha verification — discarded");
                // Only a large, complete transfer counts as a real mismatch; a short body is
                // treated as a transient cut-off.
                if (tmp.length() > 1_000_000 && (served < 0 || tmp.length() == served))
                    ModelFetch.noteMismatch(TAG, System.currentTimeMillis());
                tmp.delete();
                return false;
            }
            // File.renameTo is not guaranteed to replace an existing target, so the old file is
            // removed first.
            dest.delete();
            if (!tmp.renameTo(dest)) { tmp.delete(); return false; }
            Log.i(TAG, "detector model downloaded + verified (" + EXPECTED_SIZE + " bytes)");
            return true;
        } catch (Throwable t) { Log.w(TAG, "detector download failed: " + t.getMessage()); tmp.delete(); return false; }
    }

    private static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters, matching the lowercase constant
        // under the case-sensitive equals.
        for (byte b : d.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Logit for one float mono audio window. */
    public float logit(float[] window16k) {
        // The frontend's log-mel output must be at least 64×98, because logitFromLogmel reads
        // exactly that many cells.
        return logitFromLogmel(frontend.logMel(window16k));
    }

    /** Logit for one PCM16 audio window. */
    public float logit(short[] pcm16k) {
        return logitFromLogmel(frontend.logMel(pcm16k));
    }

    /**
     * Fills the buffer row by row (mel band outer, frame inner), so the model sees a [64][98]
     * layout.
     */
    float logitFromLogmel(float[][] logMel) {
        if (!loaded) return Float.NaN;
        ((Buffer) in).clear();
        for (int r = 0; r < 64; r++)
            for (int t = 0; t < 98; t++)
                in.putFloat(logMel[r][t]);
        ((Buffer) in).rewind(); ((Buffer) out).clear();
        try {
            runMethod.invoke(interpreter, in, out);
        } catch (Throwable t) { Log.w(TAG, "inference failed: " + t.getMessage()); return Float.NaN; }
        ((Buffer) out).rewind();
        return out.getFloat(0);
    }

    /** Thresholding contract: fire iff logit strictly exceeds THRESHOLD_LOGIT. */
    public static boolean fires(float logitValue) {
        // A logit of exactly 9.4356 does not fire, while 9.5 does.
        return !Float.isNaN(logitValue) && logitValue > THRESHOLD_LOGIT;
    }

    /** sigmoid(logit) for display. */
    public static float probability(float logitValue) {
        // A logit of 0 gives 0.5; a logit of -100 makes exp overflow to float infinity, which
        // gives 0.
        return 1.0f / ((float) Math.exp(-logitValue) + 1.0f);
    }
}

package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
 * 3-class detector ({@code detector_lm.tflite}) that tells which kind of drone is heard,
 * in 9.75-second windows. Heads: {@code piston_lm}, {@code jet_lm}, {@code piston_uav}.
 *
 * <p>Input is a 64×976 log-frequency patch; output is one logit per head, each compared
 * against its own threshold. Disabled heads never fire.</p>
 */
public final class DroneDetectorLmTflite {
    private static final String TAG = "DroneDetectorLM";
    public static final long INFER_INTERVAL_MS = 2500;

    /**
     * Every per-head array below, and the model's output order, follow this index order;
     * reordering one means reordering all of them.
     */
    public static final String[] CLASS_NAMES = { "piston_lm", "jet_lm", "piston_uav" };
    public static final String[] DISPLAY = {
        "Shahed/Geran-type loitering munition (two-stroke pusher)",
        "Jet loitering munition (Geran-3 / Shahed-238 type)",
        "Piston UAV (Rotax-class: TB2 / Heron / Mohajer / Shahed-129 / Orion)",
    };
    /**
     * Index constants into the per-head arrays. In probability terms the thresholds are about
     * 0.646, 0.223 and 0.657.
     */
    public static final int PISTON_LM = 0, JET_LM = 1, PISTON_UAV = 2;

    /** Per-head logit thresholds. */
    static final float THRESHOLD_LOGIT[] = { 0.60f, -1.25f, 0.65f };
    /** Measured-performance line per head. */
    static final String MEASURED[] = {
        "Held-out test: 0.8333 of 24 verified windows (20 videos, video recall 0.85); "
            + "0.6087 false alarms/h on 110 h held-out outdoor audio; confusers fire on 0.025 of test clips.",
        "Held-out test: 0.0 of 1 verified windows (1 videos, video recall 0.0); "
            + "0.1635 false alarms/h on 110 h held-out outdoor audio; confusers fire on 0.0 of test clips.",
        "Held-out test: 0.4225 of 71 clips (16 videos); 0.0 of 4 older hand-verified windows (2 videos); "
            + "0.4088 false alarms/h on 110 h held-out outdoor audio; confusers fire on 0.022 of test clips. "
            + "A Rotax ultralight sounds the same - corroborate.",
    };
    /** Which heads may fire; a disabled head logs its DISABLED_REASON instead. */
    static final boolean[] ENABLED = { true, true, true };
    static final String[] DISABLED_REASON = { "", "", "" };
    /** Short evidence note per head. */
    static final String[] EVIDENCE = {
        "measured on 20 held-out videos",
        "early: 1 held-out test video, treat as advisory",
        "measured on 16 held-out videos; Rotax light aircraft can trigger it",
    };

    private static final String MODEL_URL = "https://models.example/dl/detector_lm5h.tflite";
    private static final String CACHE_NAME = "detector_lm.tflite";
    /** Pinned model bytes: a file only loads if its size and SHA-256 match. */
    static final String EXPECTED_SHA256 =
        "62fcfa5128a20c5f216a1e1e897634c16ea741724d61de408babb2308661695d";
    static final long EXPECTED_SIZE = 17629724L;

    /**
     * Volatile because the background install sets it while other threads poll isLoaded(). It is
     * written after the buffers, so a reader that sees true also sees them.
     */
    private volatile boolean loaded;
    private Object interpreter;
    private Method runMethod;
    private ByteBuffer in, out;
    /** Logits of the last inference. */
    private final float[] last = new float[3];

    /** Loads the cached model, or installs it in the background (bundled asset first,
     *  download only if that fails) and returns false until then. */
    public boolean load(Context c) {
        try {
            File dest = new File(c.getFilesDir(), CACHE_NAME);
            if (valid(dest)) return loadFromFile(dest);
            Log.w(TAG, "LM model not cached - installing the bundled copy in the background "
                + "(download only if absent); inactive until then");
            // The task rechecks the cache in case an earlier attempt already installed it, then
            // tries the bundled asset, then the network. It loads only if one of them left a valid
            // file.
            ModelFetch.inBackground(TAG, CACHE_NAME,
                () -> (valid(dest) || ModelFetch.seedFromAsset(c.getApplicationContext(),
                    CACHE_NAME, dest, DroneDetectorLmTflite::valid) || download(dest))
                    && loadFromFile(dest));
            // The model becomes usable later; callers learn this through isLoaded().
            return false;
        } catch (Throwable t) { Log.w(TAG, "LM load failed: " + t.getMessage()); return false; }
    }

    private boolean loadFromFile(File f) {
        try (FileInputStream fis = new FileInputStream(f);
             FileChannel ch = fis.getChannel()) {
            // A read-only mapping stays valid after the channel is closed, so the interpreter can
            // keep using it.
            return loadFromBuffer(ch.map(FileChannel.MapMode.READ_ONLY, 0, f.length()));
        } catch (Throwable t) { Log.w(TAG, "LM loadFromFile failed: " + t.getMessage()); return false; }
    }

    boolean loadFromBuffer(ByteBuffer model) {
        try {
            Class<?> iCls = Class.forName("org.tensorflow.lite.Interpreter");
            interpreter = TfliteInterp.create(model, 4, TAG);
            runMethod = iCls.getMethod("run", Object.class, Object.class);
            in = ByteBuffer.allocateDirect(64 * 976 * 4).order(ByteOrder.nativeOrder());
            // Three floats, one logit per head. The input buffer above is 64 × 976 × 4 = 249,856
            // bytes. Both use native order, as the interpreter expects for direct buffers.
            out = ByteBuffer.allocateDirect(3 * 4).order(ByteOrder.nativeOrder());
            // Set only after every field above is assigned; any failure leaves it false.
            loaded = true;
            Log.i(TAG, "detector_lm.tflite loaded (3 classes, 9.75 s log-frequency)");
            for (int i = 0; i < 3; i++) {
                if (ENABLED[i]) Log.i(TAG, CLASS_NAMES[i] + " ACTIVE: " + MEASURED[i]);
                else Log.w(TAG, CLASS_NAMES[i] + " NOT ACTIVE: " + DISABLED_REASON[i]);
            }
        } catch (Throwable t) { loaded = false; Log.w(TAG, "LM interpreter unavailable: " + t.getMessage()); }
        return loaded;
    }

    /** Whether the model is loaded and ready to classify. */
    public boolean isLoaded() { return loaded; }

    /** Frees the interpreter's native memory; the owner loads a new detector on its next start. */
    void close() { TfliteInterp.close(interpreter); }

    /** Run one window: {@code [64][976]} log-frequency patches → 3 logits, or null when the
     *  model is not loaded, the input is null or inference fails. */
    public float[] logits(float[][] patches) {
        // Returns null without touching the buffers. The Buffer casts bind clear() and rewind() to
        // Buffer's own methods, which also works on runtimes without ByteBuffer's covariant
        // overrides.
        if (!loaded || patches == null) return null;
        ((Buffer) in).clear();
        // Row-major fill: element [r][t] lands at float index r*976 + t. The input needs at least
        // 64 rows of 976 values; this loop is outside the try, so a smaller array throws to the
        // caller.
        for (int r = 0; r < 64; r++)
            for (int t = 0; t < 976; t++)
                in.putFloat(patches[r][t]);
        ((Buffer) in).rewind(); ((Buffer) out).clear();
        try {
            runMethod.invoke(interpreter, in, out);
        } catch (Throwable t) {
            Log.w(TAG, "LM inference failed: " + t.getMessage());
            return null;
        }
        ((Buffer) out).rewind();
        // Absolute reads at byte offsets 0, 4 and 8, one per head in CLASS_NAMES order.
        for (int c = 0; c < 3; c++) last[c] = out.getFloat(c * 4);
        // A copy, so the next inference does not change an array the caller holds.
        return last.clone();
    }

    /** The enabled head that fires hardest (margin above its own threshold), or -1. A disabled
     *  head never fires. */
    public static int firing(float[] lg) {
        if (lg == null) return -1;
        int best = -1;
        float bestMargin = 0f;
        for (int c = 0; c < 3; c++) {
            // A NaN threshold or logit makes that head drop out instead of taking part in the
            // comparison.
            if (!ENABLED[c] || Float.isNaN(THRESHOLD_LOGIT[c]) || Float.isNaN(lg[c])) continue;
            float m = lg[c] - THRESHOLD_LOGIT[c];
            // The margin must be strictly positive, and on a tie the lower index wins. Example:
            // logits {1.0, -1.0, 0.9} give margins 0.40, 0.25 and 0.25, so head 0 fires.
            if (m > 0f && (best < 0 || m > bestMargin)) { best = c; bestMargin = m; }
        }
        return best;
    }

    /**
     * Logistic sigmoid: 0 gives 0.5. A very negative logit makes exp overflow to infinity and
     * yields 0, not NaN.
     */
    public static float probability(float logit) { return 1.0f / ((float) Math.exp(-logit) + 1.0f); }

    private static boolean valid(File f) {
        try {
            // Size is compared first, so a wrong-size file is rejected without hashing it. Any
            // read error also counts as invalid.
            if (!f.exists() || f.length() != EXPECTED_SIZE) return false;
            return EXPECTED_SHA256.equalsIgnoreCase(sha256(f));
        } catch (Throwable t) { return false; }
    }

    private boolean download(File dest) {
        // While a recorded mismatch is on hold, no request is made.
        if (ModelFetch.inMismatchHold(TAG, System.currentTimeMillis())) return false;
        // The model is written to a .part file and moved into place only after verification, so
        // dest never holds a partial or unverified model.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        try (Response r = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(MODEL_URL).header("User-Agent", "cgdh-detector-lm").build())
                .execute()) {
            if (!r.isSuccessful() || r.body() == null) { Log.w(TAG, "LM download HTTP " + r.code()); return false; }
            long served = r.body().contentLength();
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!valid(tmp)) {
                Log.w(TAG, "downloaded LM model failed size/sha verification - discarded");
                // Only a large, complete transfer counts as a real mismatch; a short body is
                // treated as a transient cut-off.
                if (tmp.length() > 1_000_000 && (served < 0 || tmp.length() == served))
                    ModelFetch.noteMismatch(TAG, System.currentTimeMillis());
                tmp.delete();
                return false;
            }
            // Any old file is removed first because renameTo may fail when the target exists.
            dest.delete();
            if (!tmp.renameTo(dest)) { tmp.delete(); return false; }
            Log.i(TAG, "LM model downloaded + verified (" + EXPECTED_SIZE + " bytes)");
            return true;
        } catch (Throwable t) { Log.w(TAG, "LM download failed: " + t.getMessage()); tmp.delete(); return false; }
    }

    private static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : d.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Model install for the acoustic detectors: the install task runs off the caller's thread, a
 * model is seeded from the APK asset of the same name and validated before it takes the cache
 * file's place, and a complete download that failed its hash puts that model's downloads on hold.
 *
 * <p>On a test host (Robolectric) the hold never lifts, so no test reaches the network.</p>
 */
public final class ModelFetch {
    private static final String TAG = "ModelFetch";

    /** Back-off after a full download whose hash did not match: the server holds a different model. */
    static final long MISMATCH_HOLD_MS = 6 * 60 * 60 * 1000L;

    /** Cache names whose install task is running, so a second load() does not start another. */
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> MISMATCH_AT = new ConcurrentHashMap<>();

    private ModelFetch() {}

    /** Runs {@code task} on a background thread unless one for {@code cacheName} is still running. */
    public static void inBackground(String tag, String cacheName, BooleanSupplier task) {
        if (!RUNNING.add(cacheName)) { Log.d(tag, cacheName + " install already running"); return; }
        Thread t = new Thread(() -> {
            try {
                Log.i(tag, cacheName + (task.getAsBoolean() ? " installed and loaded" : " not installed; detector stays inactive"));
            } catch (Throwable e) {
                Log.w(tag, cacheName + " install failed: " + e);
            } finally {
                RUNNING.remove(cacheName);
            }
        }, "ModelFetch-" + cacheName);
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Copies the APK asset {@code assetName} to {@code dest} through a temporary file that must
     * pass {@code validator} first, so {@code dest} never holds a partial or foreign model.
     */
    public static boolean seedFromAsset(Context ctx, String assetName, File dest, Predicate<File> validator) {
        File tmp = new File(dest.getAbsolutePath() + ".seed");
        try (InputStream in = ctx.getAssets().open(assetName); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (FileNotFoundException e) {
            tmp.delete();
            Log.i(TAG, "no bundled " + assetName);
            return false;
        } catch (Throwable t) {
            tmp.delete();
            Log.w(TAG, "seeding " + assetName + " failed: " + t);
            return false;
        }
        if (!validator.test(tmp)) {
            tmp.delete();
            Log.w(TAG, "bundled " + assetName + " failed validation - discarded");
            return false;
        }
        // renameTo may fail onto an existing file.
        dest.delete();
        if (!tmp.renameTo(dest)) { tmp.delete(); return false; }
        Log.i(TAG, "seeded " + assetName + " from the APK");
        return true;
    }

    /** Whether downloads for {@code tag} are held (after a hash mismatch, or on a test host). */
    public static boolean inMismatchHold(String tag, long nowMs) {
        if ("robolectric".equals(Build.FINGERPRINT)) return true;
        Long at = MISMATCH_AT.get(tag);
        return at != null && nowMs - at < MISMATCH_HOLD_MS;
    }

    /** Records a complete download that failed its hash; downloads for {@code tag} pause. */
    public static void noteMismatch(String tag, long nowMs) {
        MISMATCH_AT.put(tag, nowMs);
        Log.w(tag, "model hash mismatch - downloads held for " + MISMATCH_HOLD_MS / 60_000 + " min");
    }
}

package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Short, human-scannable device id for the dashboard mesh view.
 *
 * <p>Format: {@code "android-<model>-<short>"}, where {@code <model>} is
 * {@link Build#MODEL} with whitespace folded to hyphens and lowercased (e.g.
 * {@code pixel-8}, {@code moto-g-play}) and {@code <short>} is the first six
 * alphanumeric chars of {@link Settings.Secure#ANDROID_ID}, so the dashboard can
 * tell two identically-modelled phones apart. When no ANDROID_ID is available
 * the suffix is dropped, e.g. "android-pixel-8". A caller-supplied prefix
 * replaces the "android-" default when a role-typed slot ("nano-", "pole-")
 * is wanted.
 *
 * <p>Returns the same value for the app's lifetime; computed lazily on first
 * access.
 */
public final class SensorIdentity {

    private SensorIdentity() {}

    /** Number of ANDROID_ID characters to fold into the visible id. Enough
     *  for "what phone am I looking at" disambiguation on the dashboard
     *  without making rows wrap on narrow phones. */
    private static final int SUFFIX_LEN = 6;

    /** Lazy singleton. Volatile so a racing first call from multiple
     *  threads publishes the resolved value across the memory barrier. */
    private static volatile String cached;

    /**
     * Stable id for this Android device.
     *
     * <p>Built from {@link Build#MODEL} so the dashboard reads naturally even
     * when the ANDROID_ID suffix is unavailable for any reason.
     */
    public static String feedId(Context ctx) {
        // One volatile read into a local. Two racing first calls may both compose, but from the
        // same inputs, so either write stores an equal string.
        String c = cached;
        if (c != null) return c;
        // ctx is used only on this first call; later calls return the cached id whatever context
        // they pass.
        c = compose(Build.MODEL, androidId(ctx));
        cached = c;
        return c;
    }

    /**
     * Variant for callers that want a non-default prefix — e.g.
     * {@code prefixed(ctx, "nano-")} yields {@code "nano-Pixel-8-abc123"}.
     * The model keeps its case here. Caller-owned prefix is taken verbatim,
     * so any separator needed has to be in it.
     */
    public static String prefixed(Context ctx, String prefix) {
        // Not cached and not lowercased, unlike feedId. Only a null model falls back to "android";
        // a blank one is used as folded.
        String model = Build.MODEL == null ? "android" : Build.MODEL.replaceAll("\\s+", "-");
        String suffix = shortId(androidId(ctx));
        return suffix.isEmpty() ? (prefix + model) : (prefix + model + "-" + suffix);
    }

    /** Pure helper: the whitespace-to-hyphen, lowercase model fold plus the short suffix. */
    static String compose(String model, String androidId) {
        // Example: model "Pixel 8" with id "ABC123def" gives "android-pixel-8-abc123".
        String modelClean = (model == null || model.trim().isEmpty())
                ? "android"
                : model.replaceAll("\\s+", "-").toLowerCase(Locale.US);
        String suffix = shortId(androidId);
        return suffix.isEmpty()
                ? ("android-" + modelClean)
                : ("android-" + modelClean + "-" + suffix);
    }

    /** First {@link #SUFFIX_LEN} chars of an alphanumeric, lowercase fold
     *  of {@code androidId}. Strips any non-alphanumeric characters. */
    static String shortId(String androidId) {
        if (androidId == null) return "";
        // Example: "a1-B2c3d4e5" strips to "a1b2c3d4e5" and truncates to "a1b2c3".
        String stripped = androidId.replaceAll("[^0-9a-zA-Z]", "").toLowerCase(Locale.US);
        if (stripped.isEmpty()) return "";
        return stripped.length() > SUFFIX_LEN ? stripped.substring(0, SUFFIX_LEN) : stripped;
    }

    private static String androidId(Context ctx) {
        // Any failure yields null, which drops the suffix instead of failing the id.
        try {
            return Settings.Secure.getString(
                    ctx.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            return null;
        }
    }
}

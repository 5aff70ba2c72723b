/*
 * Stores the operating mode as its enum name in private preferences and reads it back. Each
 * behaviour switch is derived from a mode passed in, so a caller can read current once and then
 * query every switch.
 */
package com.valbeno.dronehunter;

import android.content.Context;

/**
 * FIELD or BENCH operation, kept in the {@code cgdh_relay} preferences. FIELD is for carrying
 * the phone: no resident map, screen not kept on, no speech, haptic alerts. BENCH is the desk
 * set-up: live map, screen on, speech and visual alerts. The default is BENCH.
 */
public final class OperatingMode {
    public enum Mode { FIELD, BENCH }

    private static final String PREFS = "cgdh_relay";
    private static final String KEY = "operating_mode";

    private OperatingMode() {}

    public static Mode current(Context ctx) {
        String v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, Mode.BENCH.name());
        // Any stored value other than exactly "FIELD", including a missing key, reads as BENCH.
        return Mode.FIELD.name().equals(v) ? Mode.FIELD : Mode.BENCH;
    }

    public static void set(Context ctx, Mode mode) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next current call.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name()).apply();
    }

    public static boolean isField(Context ctx) { return current(ctx) == Mode.FIELD; }

    public static String describe(Mode mode) {
        return mode == Mode.FIELD
            ? "Field mode — no resident map, screen not kept on, no voice; vibrate on threats"
            : "Bench mode — live map, screen kept on, voice and visual alerts";
    }

    /**
     * Screen, map, speech and visual alerts are BENCH-only and haptics are FIELD-only, so exactly
     * one of speech or haptic is allowed in either mode.
     */
    public static boolean keepScreenOn(Mode mode) { return mode == Mode.BENCH; }
    public static boolean buildMapEagerly(Mode mode) { return mode == Mode.BENCH; }
    public static boolean allowSpeech(Mode mode) { return mode == Mode.BENCH; }
    public static boolean allowHaptic(Mode mode) { return mode == Mode.FIELD; }
    public static boolean allowVisualAlert(Mode mode) { return mode == Mode.BENCH; }
}

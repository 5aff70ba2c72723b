package com.valbeno.dronehunter;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

/**
 * Field-mode controller. Bridges {@link OperatingMode} to OS-level settings:
 *
 *   • Screen settings (brightness / timeout / stay-on) via Settings
 *     (needs WRITE_SETTINGS; skipped when not held).
 *   • An explicit haptic pattern (Vibrator) for verified-threat alerts.
 *   • Rate-limited threat alerts (≤1/15 s) so a flapping detection
 *     doesn't buzz continuously.
 */
public final class FieldModeController {
    private static final String TAG = "FieldMode";
    private static final int BENCH_BRIGHTNESS = 120;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final int BENCH_TIMEOUT_MS = 30 * 60 * 1000;
    static final long THREAT_ALERT_GAP_MS = 15 * 1000; // ≤1 alert / 15 s

    private FieldModeController() {}

    /** Apply the screen policy for a mode and record it. Returns true when
     *  the OS settings were applied (false → WRITE_SETTINGS not granted; the
     *  app-level behaviour—haptics / alert gating—still applies). */
    public static boolean apply(Context ctx, OperatingMode.Mode mode) {
        // The mode is recorded before the screen settings are tried, so it sticks even if they
        // fail.
        OperatingMode.set(ctx, mode);
        boolean applied = false;
        try {
            if (mode == OperatingMode.Mode.FIELD) {
                // Field mode uses brightness 1 on the 0–255 scale, turns the screen off after 15
                // s, and clears stay-on.
                applied = writeDisplaySettings(ctx, 1, 15 * 1000, false);
            } else {
                applied = writeDisplaySettings(ctx, BENCH_BRIGHTNESS, BENCH_TIMEOUT_MS, true);
            }
        } catch (Throwable t) {
            // Degrade gracefully.
            Log.w(TAG, "display settings not applied", t);
        }
        Log.i(TAG, OperatingMode.describe(mode)
            + (applied ? "" : " (display settings need WRITE_SETTINGS; app behaviour still applied)"));
        return applied;
    }

    private static boolean writeDisplaySettings(Context ctx, int brightness,
                                                int timeoutMs, boolean stayOn) {
        try {
            ContentResolver r = ctx.getApplicationContext().getContentResolver();
            // Manual brightness so the value actually takes.
            Settings.System.putInt(r, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(r, Settings.System.SCREEN_BRIGHTNESS, brightness);
            Settings.System.putInt(r, Settings.System.SCREEN_OFF_TIMEOUT, timeoutMs);
            try {
                // The bitmask keeps the screen on for any power source (AC, USB, wireless, dock).
                // A value of 0 turns stay-on off.
                Settings.Global.putInt(r, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                    stayOn
                        ? BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB
                            | BatteryManager.BATTERY_PLUGGED_WIRELESS | BatteryManager.BATTERY_PLUGGED_DOCK
                        : 0);
            } catch (Throwable ignore) {
                // Global setting may not be writable; harmless to skip.
            }
            // Still true when only the Global write was skipped.
            return true;
        } catch (Throwable t) {
            // SecurityException (WRITE_SETTINGS not granted) lands here.
            return false;
        }
    }

    /** Threat alert policy: rate-limited, mode-aware. Exposed for tests. */
    static boolean shouldAlert(boolean modeAllowsThreatAlert, boolean verifiedThreat,
                               long nowMs, long lastAlertMs) {
        // A lastAlertMs of 0 means no alert yet, so the first alert always passes. The gap is
        // inclusive: with the last alert at 100000, 115000 passes and 114999 does not. If the
        // clock goes backwards, the difference is negative and alerts stay blocked.
        return modeAllowsThreatAlert && verifiedThreat
            && (lastAlertMs == 0 || (nowMs - lastAlertMs) >= THREAT_ALERT_GAP_MS);
    }

    /**
     * Shared across the process. It is read and written only inside the class-locked synchronized
     * methods.
     */
    private static long lastThreatAlertMs = 0;

    /** Records nowMs as the last alert time when the policy allows an alert. */
    static synchronized boolean claim(boolean modeAllowsThreatAlert, boolean verifiedThreat, long nowMs) {
        // The check and the update happen under one lock, so two threats at the same moment cannot
        // both pass.
        if (!shouldAlert(modeAllowsThreatAlert, verifiedThreat, nowMs, lastThreatAlertMs)) return false;
        lastThreatAlertMs = nowMs;
        return true;
    }

    /** Test hook — reset the rate-limit clock. */
    static synchronized void resetForTest() { lastThreatAlertMs = 0; }

    /** Fire a threat alert if the current mode + state (+ rate limit) allow.
     *  Returns the alert description or null when suppressed. */
    public static synchronized String onThreat(Context ctx, boolean verifiedThreat) {
        // A null context or an unverified threat returns before claim, so it never uses up the
        // rate-limit slot.
        if (ctx == null || !verifiedThreat) return null;
        boolean field = OperatingMode.isField(ctx);
        long now = System.currentTimeMillis();
        // The slot is claimed before anything fires, so even a "network only" result starts the 15
        // s gap.
        if (!claim(field, true, now)) return null;
        String what = alert(ctx);
        Log.i(TAG, "threat alert: " + what);
        return what;
    }

    /** Fire the mode-aware alert; returns what fired (for the event log). */
    public static String alert(Context ctx) {
        OperatingMode.Mode mode = OperatingMode.current(ctx);
        StringBuilder fired = new StringBuilder();
        // "haptic" is reported only when vibrate() issued the request.
        if (OperatingMode.allowHaptic(mode) && vibrate(ctx)) fired.append("haptic");
        if (OperatingMode.allowVisualAlert(mode)) {
            if (fired.length() > 0) fired.append('+');
            fired.append("visual");
        }
        if (fired.length() == 0) fired.append("network only");
        return fired.toString();
    }

    /** Haptic pattern for threat alerts: three short pulses. */
    private static final long[] ALERT_PATTERN = {0, 120, 90, 120, 90, 120};

    private static boolean vibrate(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return false;
            if (Build.VERSION.SDK_INT >= 33) {
                // A repeat index of -1 plays the pattern once: three 120 ms pulses with 90 ms
                // gaps, 540 ms in total.
                v.vibrate(VibrationEffect.createWaveform(ALERT_PATTERN, -1),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM));
            } else {
                @SuppressWarnings("deprecation")
                AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build();
                v.vibrate(VibrationEffect.createWaveform(ALERT_PATTERN, -1), a);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

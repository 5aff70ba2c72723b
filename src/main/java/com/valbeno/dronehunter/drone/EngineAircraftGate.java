/*
 * Turns a per-window engine score into single advisories. Each offer refreshes lastHighMs, then
 * either checks whether a tripped episode has ended, or extends the run of high windows and trips
 * once the run is long enough and the cooldown has passed.
 */
package com.valbeno.dronehunter.drone;

/**
 * Persistence and cooldown gate for the engine-aircraft score: one advisory per flyby.
 *
 * <p>The gate trips once the score has held at or over the threshold for {@code persistWindows}
 * windows in a row and the cooldown since the previous trip has run out. The tripped episode
 * ends once the score has stayed under the threshold for {@code departMs} (the aircraft left),
 * or {@code maxFlybyMs} after the trip at the latest; only then can a new run of windows build.</p>
 */
public final class EngineAircraftGate {

    private final float threshold;
    private final int persistWindows;
    private final long cooldownMs, maxFlybyMs, departMs;

    private int streak;
    private boolean tripped;
    /**
     * Starting tripMs at Long.MIN_VALUE / 2 lets the first cooldown check pass without nowMs -
     * tripMs overflowing.
     */
    private long tripMs = Long.MIN_VALUE / 2, lastHighMs;

    public EngineAircraftGate(float threshold, int persistWindows, long cooldownMs, long maxFlybyMs, long departMs) {
        this.threshold = threshold;
        this.persistWindows = persistWindows;
        this.cooldownMs = cooldownMs;
        this.maxFlybyMs = maxFlybyMs;
        this.departMs = departMs;
    }

    /** Feeds one window's engine score; true only on the window that trips the gate. */
    public boolean offer(float engineScore, long nowMs) {
        // NaN compares false, so a failed score counts as a quiet window.
        boolean high = engineScore >= threshold;
        if (high) lastHighMs = nowMs;
        if (tripped) {
            if (nowMs - lastHighMs >= departMs || nowMs - tripMs >= maxFlybyMs) { tripped = false; streak = 0; }
            return false;
        }
        streak = high ? streak + 1 : 0;
        // The streak keeps growing during a cooldown. With persistWindows 3, three high windows
        // trip at once if the cooldown has passed; otherwise the first high window after it ends
        // does.
        if (streak < persistWindows || nowMs - tripMs < cooldownMs) return false;
        tripped = true;
        tripMs = nowMs;
        return true;
    }
}

package com.valbeno.dronehunter.service;

import android.content.Context;

/** Public door to {@link DetectionLog}, whose start/stop are package-private, so the engine can run the bus CSV log. */
public final class DetectionLogControl {
    private DetectionLogControl() {}

    /** Starts appending every bus detection to {@code <extFiles>/acoustic/bus-<ts>.csv}; no-op if running. */
    public static void start(Context ctx) { DetectionLog.start(ctx); }

    public static void stop() { DetectionLog.stop(); }
}

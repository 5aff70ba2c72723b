package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Self-heal supervisor. Every {@value #CHECK_S} s it reads the {@link Health} table and restarts
 * each service whose row went stale (a hung poll, a dead thread), counting the restarts for the
 * main screen's link strip ("⟳ n self-heals").
 *
 * <p>A service's stop clears its row, so after a restart the row is absent until the service
 * works again: a service that stays broken is restarted once, not on every sweep.
 */
public final class Watchdog {

    private static final String TAG = "Watchdog";
    static final long CHECK_S = 30;

    /** Health key → the restart of the service that writes it. */
    private static final Map<String, Consumer<Context>> RESTARTS = new LinkedHashMap<>();
    static {
        RESTARTS.put("c2_ingest", C2Ingest::restart);
        RESTARTS.put("c2_publish", C2Publisher::restart);
        RESTARTS.put("c2_beacon", C2SensorBeacon::restart);
        RESTARTS.put("sensor_status", SensorStatusIngest::restart);
        RESTARTS.put("tak_uplink", TakUplink::restart);
    }

    private static final AtomicInteger RESTARTED = new AtomicInteger();
    private static ScheduledExecutorService sched;

    private Watchdog() {}

    /** Start the periodic sweep (idempotent). */
    public static synchronized void start(Context ctx) {
        if (sched != null) return;
        Context app = ctx.getApplicationContext();
        sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Watchdog"); t.setDaemon(true); return t;
        });
        sched.scheduleWithFixedDelay(SafeTask.wrap("watchdog", () -> sweep(app, System.currentTimeMillis())),
                CHECK_S, CHECK_S, TimeUnit.SECONDS);
    }

    /** Restarts performed since the process started. */
    public static int restartCount() { return RESTARTED.get(); }

    /** One pass: restart every restartable service whose row is stale at {@code now}. */
    static void sweep(Context app, long now) {
        for (String key : Health.staleKeys(now)) {
            Consumer<Context> restart = RESTARTS.get(key);
            if (restart == null) continue;
            Log.w(TAG, "health row '" + key + "' went stale — restarting its service");
            // Cleared first, so a restart that throws is not retried every sweep.
            Health.clear(key);
            try {
                restart.accept(app);
            } catch (Throwable t) {
                Log.e(TAG, "restart of " + key + " failed", t);
            }
            RESTARTED.incrementAndGet();
        }
    }
}

/*
 * Wraps a Runnable so that anything it throws is logged under its name and swallowed, which keeps
 * a scheduled repeat alive.
 */
package com.valbeno.dronehunter.feed;

import android.util.Log;

/**
 * Guards a periodic task. A {@code ScheduledExecutorService} silently cancels a repeating task
 * the first time it throws; wrapped, the throw is logged and the next run still happens.
 */
public final class SafeTask {
    private static final String TAG = "SafeTask";

    private SafeTask() {}

    /** {@code task}, with every Throwable it raises logged under {@code name} and swallowed. */
    public static Runnable wrap(String name, Runnable task) {
        // Catching Throwable covers Errors as well as exceptions.
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, name + " failed; it runs again on its next tick", t);
            }
        };
    }
}

/*
 * Starts C2Publisher against a loopback base so that its Health row appears, then calls
 * Watchdog.sweep with a clock 61 s ahead. The first sweep must restart the publisher once and
 * remove its row. A second sweep finds no stale row and restarts nothing, and the restarted
 * service then reports fresh again.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    /**
     * The publisher is started statically, so it is stopped after each test.
     */
    @After public void tearDown() { C2Publisher.stop(); }

    private static JsonObject row(String key) {
        return Health.report().getAsJsonObject("services").getAsJsonObject(key);
    }

    @Test public void restartsAServiceWhoseRowWentStaleOnceAndCountsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit()
                .putBoolean("c2_publish", true).putString("c2_base", "http://127.0.0.1:9").commit();
        C2Publisher.start(app);
        // Waits up to 5 s for the publisher's first row.
        for (int i = 0; i < 50 && row("c2_publish") == null; i++) Thread.sleep(100);
        // The restart count is global, so the test compares against the value taken here instead
        // of an absolute number.
        int before = Watchdog.restartCount();

        // A minute on, the idle publisher's row has gone stale.
        long later = System.currentTimeMillis() + 61_000;
        Watchdog.sweep(app, later);
        assertEquals(before + 1, Watchdog.restartCount());
        assertNull(row("c2_publish"));
        // Until the restarted service reports again there is nothing stale to restart.
        Watchdog.sweep(app, later);
        assertEquals(before + 1, Watchdog.restartCount());

        for (int i = 0; i < 50 && row("c2_publish") == null; i++) Thread.sleep(100);
        assertEquals("fresh", row("c2_publish").get("state").getAsString());
    }
}

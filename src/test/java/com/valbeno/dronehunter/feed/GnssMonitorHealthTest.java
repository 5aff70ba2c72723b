/*
 * Drives GnssIntegrityMonitor with an RtlSdrManager subclass whose startStreaming delivers one
 * block of noise while live and returns false after. The test reads the monitor's gnss_monitor row
 * from Health.report at chosen times. It checks that the row's age stops being refreshed once
 * delivery stops, and that the row turns stale exactly 30 s after the last good delivery.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.gnss.GnssIntegrityMonitor;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/** The GNSS monitor's Health row, with a dongle that streams and then stops delivering. */
@RunWith(RobolectricTestRunner.class)
public class GnssMonitorHealthTest {

    /** Each startStreaming delivers a block of noise while {@code live}. */
    static final class FakeSdr extends RtlSdrManager {
        /**
         * Volatile because the test thread clears it while the monitor's thread calls
         * startStreaming.
         */
        volatile boolean live = true;
        private RtlSdrCallback cb;
        private final Random rnd = new Random(1);
        FakeSdr(Context c) { super(c); }
        @Override public void setCallback(RtlSdrCallback c) { cb = c; }
        @Override public boolean setSampleRate(int hz) { return true; }
        @Override public boolean setFrequency(long hz) { return true; }
        @Override public void stopStreaming() { }
        @Override public boolean startStreaming() {
            if (!live) return false;
            byte[] iq = new byte[16_384];
            // Noise centred on 127 with a spread of 4 counts gives a weak, signal-free input.
            for (int i = 0; i < iq.length; i++) iq[i] = (byte) (127 + rnd.nextGaussian() * 4);
            // Samples are delivered on the caller's thread before startStreaming returns, so each
            // dwell has its block in hand.
            cb.onSamplesReceived(iq, iq.length);
            return true;
        }
    }

    /**
     * Passing the clock in lets the test ask how the row would look at any moment without waiting
     * for it.
     */
    private static JsonObject row(long now) {
        return Health.report(now).getAsJsonObject("services").getAsJsonObject("gnss_monitor");
    }

    @Test public void rowGoesStaleOnceTheDongleStopsDelivering() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FakeSdr sdr = new FakeSdr(app);
        GnssIntegrityMonitor mon = new GnssIntegrityMonitor(app);
        mon.start(sdr);
        try {
            for (int i = 0; i < 50 && row(System.currentTimeMillis()) == null; i++) Thread.sleep(100);
            assertEquals("fresh", row(System.currentTimeMillis()).get("state").getAsString());

            sdr.live = false;
            Thread.sleep(800);                      // dwells in flight finish
            long t = System.currentTimeMillis();
            // age_ms is measured from the given now, so t minus the age recovers the absolute time
            // of the last refresh.
            long lastOk = t - row(t).get("age_ms").getAsLong();
            Thread.sleep(800);                      // empty dwells refresh nothing
            long now = System.currentTimeMillis();
            // If a failed dwell had refreshed the row, lastOk would have moved and the two values
            // would differ.
            assertEquals(lastOk, now - row(now).get("age_ms").getAsLong());
            // At an age of exactly 30 000 ms the row is still fresh; at 30 001 ms it is stale.
            assertEquals("fresh", row(lastOk + 30_000).get("state").getAsString());
            assertEquals("stale", row(lastOk + 30_001).get("state").getAsString());
        } finally {
            // Stopping in finally ends the monitor's work even when an assertion fails.
            mon.stop();
        }
    }
}

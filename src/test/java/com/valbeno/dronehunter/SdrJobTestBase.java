/*
 * Base class for decoder tests that run a job the way the app does. serve starts an rtl_tcp
 * process playing the given cu8 IQ and waits for the HunterEngine singleton to link to it. decoded
 * then waits for a matching bus post, its summary in the bridge's log and its id in the feed on
 * port 8091. place and u8 build the IQ by resampling, shifting and adding noise to a baseband
 * waveform, and call reaches package-private builders by name. The engine is reset before and
 * after each test, and every server process is destroyed.
 */
package com.valbeno.dronehunter;

import static org.junit.Assert.assertTrue;


import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/** A decoder button run as the app runs it: the engine linked to the rtl_tcp stand-in, read back from bus, log and feed. */
abstract class SdrJobTestBase {
    private final List<Process> servers = new ArrayList<>();
    /**
     * A StringBuffer, whose appends are synchronized, because the bridge may write to it from
     * engine threads while the decoded lambda reads it.
     */
    final StringBuffer log = new StringBuffer();
    private final HunterEngine.UiBridge bridge = new HunterEngine.UiBridge() {
        @Override public void log(String text, int color) { log.append(text).append('\n'); }
        @Override public void status(String text, int color) { }
        @Override public void sensor(String key, String text) { }
    };

    @Before public void setUp() throws Exception { EngineTestSupport.freshEngine(); }

    @After public void tearDown() throws Exception {
        EngineTestSupport.freshEngine();
        for (Process p : servers) p.destroy();
    }

    /** Serves the IQ through the stand-in, links the engine to it and returns the engine. */
    HunterEngine serve(byte[] cu8) throws Exception {
        EngineTestSupport.rtlTcp(cu8, servers);
        HunterEngine e = HunterEngine.get();
        e.init(RuntimeEnvironment.getApplication());
        e.setBridge(bridge);
        assertTrue("rtl_tcp linked", EngineTestSupport.runUntil(e::sdrConnected, 10));
        return e;
    }

    /** Waits for a bus post of this type passing the check, its line on the log and its entry in the feed. */
    BusDetection decoded(BusDetection.Type type, Predicate<BusDetection> check, double seconds) throws Exception {
        BusDetection[] hit = new BusDetection[1];
        EngineTestSupport.runUntil(() -> {
            for (BusDetection d : DetectionBus.get().snapshotByType(type))
                if (!d.isSelfTest() && check.test(d)) hit[0] = d;
            // The wait ends only when the post, its summary line in the log and its id in the feed
            // are all present. The three asserts that follow then report which one was missing.
            return hit[0] != null && log.toString().contains(hit[0].getSummary()) && inFeed(hit[0]);
        }, seconds);
        assertTrue(type + " not decoded: " + DetectionBus.get().snapshotByType(type) + "\nlog:\n" + log, hit[0] != null);
        assertTrue(log.toString(), log.toString().contains(hit[0].getSummary()));
        assertTrue("not in the feed: " + hit[0].getId(), inFeed(hit[0]));
        return hit[0];
    }

    /** In the feed server's snapshot, as the in-app map reads it (when another process holds its port, not checked). */
    static boolean inFeed(BusDetection d) { return !FeedServer.isRunning() || feed().contains(d.getId()); }

    static String feed() {
        // The same whole-body read as the feed helpers elsewhere: "\A" makes the body one token,
        // and any error comes back as text, so contains simply fails.
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:8091/api/snapshot").openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (Exception e) { return e.toString(); }
    }

    /** Calls a package-private static builder of a decoder (the decoder's own encoders). */
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // Only the name and argument count are matched, not the types, so with overloads of equal
        // arity the first one reflection lists is called. A failing call arrives wrapped as an
        // InvocationTargetException.
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** cu8 byte of a sample in -1..1 around the 127.5 midpoint. */
    static byte u8(double v) { return (byte) Math.max(0, Math.min(255, Math.round(127.5 + 127 * v))); }

    /**
     * Baseband IQ at fsIn, linearly interpolated to fsOut, scaled by amp, shifted by offHz and placed
     * at sample `at` of `total` samples of cu8 with Gaussian noise of sigma `noise` (in the -1..1 scale).
     */
    static byte[] place(double[][] iq, double fsIn, int fsOut, double amp, double offHz, int at, int total, double noise) {
        // The fixed seed 1 makes the noise the same on every run, so results can be repeated.
        Random rng = new Random(1);
        byte[] out = new byte[2 * total];
        // Using length − 1 keeps j + 1 in range for interpolation. For example, 481 samples at 48
        // kHz placed at 2,048,000 Hz give 480 / 48000 × 2048000 = 20,480 output samples.
        int len = (int) ((iq[0].length - 1) / fsIn * fsOut);
        for (int n = 0; n < total; n++) {
            double re = 0, im = 0;
            int k = n - at;
            if (k >= 0 && k < len) {
                // t is the fractional input position of output sample k, and f is its weight
                // toward the next input sample, giving linear interpolation between j and j + 1.
                double t = k * fsIn / fsOut, f = t - Math.floor(t);
                int j = (int) t;
                double a = iq[0][j] * (1 - f) + iq[0][j + 1] * f, b = iq[1][j] * (1 - f) + iq[1][j + 1] * f;
                // The phase is computed from the absolute n rather than from k, so the offset
                // carrier's phase follows the output index and doesn't restart at the burst.
                double ph = 2 * Math.PI * offHz * n / fsOut, c = Math.cos(ph), s = Math.sin(ph);
                re = amp * (a * c - b * s);
                im = amp * (a * s + b * c);
            }
            // Noise is added to every output sample, so the samples outside the burst window are
            // noise around the midpoint.
            out[2 * n] = u8(re + noise * rng.nextGaussian());
            out[2 * n + 1] = u8(im + noise * rng.nextGaussian());
        }
        return out;
    }
}

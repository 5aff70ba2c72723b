/*
 * Shared base for SDR job tests that wires the HunterEngine singleton to an rtl_tcp process and
 * records what the engine logs and reports as status. serve starts the server before init and
 * returns only once the engine reports the link. cu8, tone and clip build the unsigned 8-bit IQ
 * that the server plays. call runs package-private static helpers by reflection. rig and unrig
 * reset the engine and its process-wide state around each test and kill every server process.
 */
package com.valbeno.dronehunter;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The engine with the rtl_tcp stand-in as its radio, and what it logs, for the SDR job tests. */
abstract class RtlTcpJobRig {
    final List<Process> servers = new ArrayList<>();
    /**
     * Two StringBuffers, whose appends are synchronized, because the bridge may write to them from
     * engine threads while test lambdas read them.
     */
    final StringBuffer log = new StringBuffer(), status = new StringBuffer();
    Application app;
    /** Held here: the engine keeps its bridge only weakly, as it would an activity. */
    final HunterEngine.UiBridge bridge = new HunterEngine.UiBridge() {
        @Override public void log(String text, int color) { log.append(text).append('\n'); }
        @Override public void status(String text, int color) { status.append(text).append('\n'); }
        @Override public void sensor(String key, String text) { }
    };
    HunterEngine engine;

    @Before public void rig() throws Exception {
        EngineTestSupport.freshEngine();
        app = RuntimeEnvironment.getApplication();
    }

    /** The phone sensors, the bus log and the feed's clear mark are process-wide: none outlives its test. */
    @After public void unrig() throws Exception {
        // The job is stopped before the engine is reset, so nothing still running can post into
        // the next test.
        HunterEngine.get().stopAll(null);
        // clearedAtUs is a static of WifiDroneDetector, so it is reached by reflection and set
        // back to 0; otherwise its value would persist across tests in the same JVM.
        java.lang.reflect.Field cleared = com.valbeno.dronehunter.detection.WifiDroneDetector.class.getDeclaredField("clearedAtUs");
        cleared.setAccessible(true);
        cleared.setLong(null, 0L);
        EngineTestSupport.freshEngine();
        for (Process p : servers) p.destroy();
    }

    /** Serves this IQ through the stand-in named in the app's setting; returns once the engine holds the link. */
    HunterEngine serve(byte[] cu8) throws Exception {
        EngineTestSupport.rtlTcp(cu8, servers);
        engine = HunterEngine.get();
        // In this order the bridge is set after init, so anything the engine reports during init
        // itself doesn't reach log or status.
        engine.init(app);
        engine.setBridge(bridge);
        if (!EngineTestSupport.runUntil(engine::sdrConnected, 10)) throw new AssertionError("rtl_tcp not linked");
        return engine;
    }

    /** Complex baseband (re, im in ±1 full scale) to cu8 with a little receiver noise. */
    static byte[] cu8(float[] re, float[] im, double noise, long seed) {
        Random rng = new Random(seed);
        byte[] out = new byte[2 * re.length];
        for (int i = 0; i < re.length; i++) {
            // Full scale ±1 maps to 0.5 to 254.5 around the 127.5 midpoint; for example re = 0.5
            // gives 191. The noise is a Gaussian sigma in byte counts, and clip keeps the rounded
            // value in 0 to 255.
            out[2 * i] = clip(127.5 + 127 * re[i] + noise * rng.nextGaussian());
            out[2 * i + 1] = clip(127.5 + 127 * im[i] + noise * rng.nextGaussian());
        }
        return out;
    }

    /** A carrier offset from the centre by hz, of amplitude amp (full scale 1), n samples at fs. */
    static float[][] tone(double hz, double fs, int n, double amp) {
        float[] re = new float[n], im = new float[n];
        for (int i = 0; i < n; i++) {
            re[i] = (float) (amp * Math.cos(2 * Math.PI * hz * i / fs));
            im[i] = (float) (amp * Math.sin(2 * Math.PI * hz * i / fs));
        }
        return new float[][] {re, im};
    }

    /**
     * The value is rounded and limited to 0 to 255 before the byte cast. Values of 128 and up wrap
     * to negative Java bytes but keep their unsigned bit pattern.
     */
    static byte clip(double v) { return (byte) Math.max(0, Math.min(255, Math.round(v))); }

    /** A package-private static of the first commit's own code or tests (its modulators). */
    static Object call(String cls, String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod needs the exact parameter types, and invoke is given a null receiver,
        // so only static methods can be called; any exception inside the method arrives wrapped as
        // an InvocationTargetException.
        java.lang.reflect.Method m = Class.forName(cls).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}

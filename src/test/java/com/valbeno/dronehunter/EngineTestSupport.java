/*
 * Helpers that reset the app's process-wide singletons between Robolectric tests, start helper
 * servers as child JVMs running single-file Java sources, pump the main looper while the app's
 * threads work, and find clickable views by text. freshEngine runs before and after each test, so
 * the next test sees a new HunterEngine, no feed or log server, an empty DetectionBus and no LAN
 * discovery. rtlTcp and server add each Process to the caller's list; the caller must destroy
 * them.
 */
package com.valbeno.dronehunter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.feed.FeedServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared by the tests that run the app as it joins itself: a fresh engine, the rtl_tcp stand-in, time. */
final class EngineTestSupport {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private EngineTestSupport() {}

    /** Robolectric keeps statics between tests: each test starts from a new engine and feed server. */
    static void freshEngine() throws Exception {
        // The old engine's SDR consumers are stopped and its listeners dropped before INSTANCE is
        // cleared. Otherwise they would keep running with no way left to reach them.
        HunterEngine old = HunterEngine.get();
        old.stopAllSdrConsumers(null);
        FeedServer.stopServer();
        com.valbeno.dronehunter.service.DetectionLogControl.stop();
        dropEngineListeners();
        // The private static field is nulled by reflection, so the next HunterEngine.get() cannot
        // hand back the old engine.
        Field f = HunterEngine.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
        DetectionBus.get().clear();
        com.valbeno.dronehunter.aviation.AircraftLookup.setEnabled(false);
        // The app sweeps its /24 for LAN sensors; in a test that would be this machine's network.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("cgdh_relay", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("status_autodiscover", false).commit();
    }

    /** The rtl_tcp stand-in of stubs/ serving this IQ, looped, named in the app's rtl_tcp setting; returns its port once it listens. */
    static int rtlTcp(byte[] cu8, java.util.List<Process> started) throws Exception {
        // The IQ goes to a temp file, passed to the server by path and deleted when the JVM exits.
        File iq = File.createTempFile("rtltcp", ".cu8");
        iq.deleteOnExit();
        Files.write(iq.toPath(), cu8);
        int port;
        // Binding to port 0 picks a free port. The socket closes before the child starts, so the
        // child can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Uses the running JVM's own java launcher to run the server source file, with stderr
        // merged into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/servers/RtlTcpServer.java",
                String.valueOf(port), iq.getPath()).redirectErrorStream(true).start();
        started.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the child prints its listen address. If the child exits first, readLine
        // returns null and the method still returns the port.
        for (String line; (line = out.readLine()) != null; ) if (line.contains("127.0.0.1:" + port)) break;
        // Drains the rest of the output on its own thread so the child never stalls on a full
        // pipe.
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        // commit writes synchronously, so an engine started afterwards reads this address.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("cgdh_relay", android.content.Context.MODE_PRIVATE)
                .edit().putString(HunterEngine.PREF_RTL_TCP, "127.0.0.1:" + port).commit();
        return port;
    }

    /**
     * Starts the stand-in stubs/servers/NAME.java on a free loopback port (its first argument, then
     * {@code args}); returns the port once it listens. Every line it prints is kept in {@code out}.
     */
    static int server(String name, java.util.List<Process> started, java.util.List<String> out, String... args) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/servers/" + name + ".java", String.valueOf(port)));
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        started.add(p);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Lines printed before the listen line are kept as well.
        for (String line; (line = in.readLine()) != null; ) { out.add(line); if (line.contains("127.0.0.1:" + port)) break; }
        new Thread(() -> { try { for (String l; (l = in.readLine()) != null; ) out.add(l); } catch (Exception ignored) { } }).start();
        return port;
    }

    /**
     * Unsubscribes the bus listeners of every engine made so far: a dropped engine otherwise keeps
     * logging each post to its old screen, and many of them starve the main looper of later tests.
     */
    static void dropEngineListeners() throws Exception {
        // The private listeners list is reached by reflection. The class-name prefix matches
        // HunterEngine and its nested and anonymous classes, such as HunterEngine$1.
        Field f = DetectionBus.class.getDeclaredField("listeners");
        f.setAccessible(true);
        ((java.util.List<?>) f.get(DetectionBus.get())).removeIf(l -> l.getClass().getName().startsWith(HunterEngine.class.getName()));
    }

    /** Runs the main looper and lets the app's threads work until the condition holds or time is up. */
    static boolean runUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock 100 ms and runs what falls due; the 50 ms
            // real sleep lets background threads work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // A final idle and check, so a condition met by the last queued tasks still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The clickable view holding a text with {@code text} (a card's title sits inside the card). */
    static android.view.View clickable(android.view.View v, String text) {
        // Null and non-visible subtrees are skipped, so hidden buttons are never found.
        if (v == null || v.getVisibility() != android.view.View.VISIBLE) return null;
        // From a matching TextView it walks up the parents to the first one with a click listener.
        // If none has one, the search of this branch returns null.
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(text))
            for (android.view.View c = v; c != null; c = c.getParent() instanceof android.view.View ? (android.view.View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c;
        // Depth-first, in child order: the first match wins.
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = clickable(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}

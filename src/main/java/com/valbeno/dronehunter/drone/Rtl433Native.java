package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.net.RfSnapshotOutbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The native rtl_433 backend. Runs the bundled librtl433.so as a child process, streams IQ at 1 Msps via stdin,
 * and reads JSON device lines from stdout.
 *
 * Two stages: (1) CENSUS — hop the ISM bands and record every decoded device, posting each one at most once per
 * throttle window; (2) IDENTIFICATION — packages no rtl_433 protocol decoded are taken from the "-A" analyzer
 * output, posted as unknown devices and queued together with the recent IQ ring as a snapshot.
 */
public class Rtl433Native {

    private static final String TAG = "Rtl433Native";
    public static final int SAMPLE_RATE = 1_000_000;

    public static final class Hop {
        public final long hz; public final int dwellMs; public final String why;
        public Hop(long hz, int dwellMs, String why) { this.hz = hz; this.dwellMs = dwellMs; this.why = why; }
    }

    public static final Hop[] US_PLAN = new Hop[] {
        new Hop(433_920_000L, 40_000, "433.92 consumer sensors, weather, doorbells, remotes"), // longer dwell
        new Hop(315_000_000L, 20_000, "315 TPMS, key fobs, US security"),
        new Hop(345_000_000L, 20_000, "345 Honeywell / 2GIG security sensors"),
        new Hop(915_000_000L, 20_000, "915 ISM sensors and meters"),
    };

    public interface Listener { void onDevice(JSONObject json, long hz); }

    // Metadata keys, left out of describe().
    private static final Set<String> META = new HashSet<>(Arrays.asList(
            "time", "model", "id", "mod", "freq", "freq1", "freq2", "rssi", "snr", "noise",
            "protocol", "mic", "rows", "codes", "len", "data"));

    private final File exe;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile Process proc;
    private volatile RtlSdrManager radio;
    private Thread hopThread;
    private volatile Hop[] plan = US_PLAN;
    private volatile long lockedHz = 0;
    private volatile long tunedHz = 0;
    private volatile Listener listener;

    /**
     * Bounded at 64 buffers so a stalled rtl_433 stdin cannot grow memory; when full, new buffers
     * are dropped and counted rather than blocking the SDR callback.
     */
    private final BlockingQueue<byte[]> iqQueue = new ArrayBlockingQueue<>(64);

    private final RepostThrottle throttle = new RepostThrottle(15_000);
    private final AtomicLong decodes = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final ConcurrentHashMap<String, JSONObject> census = new ConcurrentHashMap<>();

    private final byte[] ring = new byte[2 * SAMPLE_RATE]; // last 1 s of cu8 IQ
    private int ringPos = 0; private boolean ringFull = false;

    private final RepostThrottle unknownThrottle = new RepostThrottle(60_000);

    public Rtl433Native(Context context) { this.exe = new File(context.getApplicationInfo().nativeLibraryDir, "librtl433.so"); }

    public boolean available() { return exe.isFile() && exe.canExecute(); }
    public boolean isRunning() { return running.get(); }
    public long decodes() { return decodes.get(); }
    public long tunedHz() { return tunedHz; }
    public void setListener(Listener listener) { this.listener = listener; }

    /** Use this tuning plan; a null/empty plan keeps the current one. */
    public void setPlan(Hop[] plan) { if (plan != null && plan.length > 0) this.plan = plan; }
    /** Pin to one frequency; 0 = hop the plan. */
    public void lock(long hz) { this.lockedHz = hz; }

    public List<JSONObject> censusSnapshot() { return new ArrayList<>(census.values()); }

    public void start(RtlSdrManager r) {
        if (!available()) { Log.e(TAG, "librtl433.so missing or not executable: " + exe); return; }
        // getAndSet makes a second start() a no-op while already running; stop() mirrors this, so
        // either may be called repeatedly.
        if (running.getAndSet(true)) return;
        this.radio = r;
        r.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceReady(int fd, long hz) { /* hopper owns tuning */ }
            @Override public void onSamplesReceived(byte[] data, int len) {
                if (!running.get()) return;
                // The queue holds the buffer after the callback returns, so only a private copy is
                // queued.
                byte[] copy = new byte[len]; System.arraycopy(data, 0, copy, 0, len);
                if (!iqQueue.offer(copy)) dropped.incrementAndGet();
            }
            @Override public void onDeviceDetached() { Log.w(TAG, "SDR detached"); stop(); }
            @Override public void onError(String msg) { Log.e(TAG, "SDR error: " + msg); }
            @Override public void onDeviceAttached(String n) { }
        });
        hopThread = new Thread(this::hopLoop, "rtl433-hop"); hopThread.start();
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        try { if (radio != null) radio.stopStreaming(); } catch (Throwable ignored) { }
        killProc();
        Thread t = hopThread;
        if (t != null) t.interrupt();
        iqQueue.clear();
        Log.i(TAG, "stopped; packages=" + packages.get() + " decodes=" + decodes.get() + " dropped_buffers=" + dropped.get());
    }

    private void killProc() {
        Process p = proc; proc = null;
        // Closing stdin first gives rtl_433 an EOF before the process is destroyed.
        if (p != null) { try { p.getOutputStream().close(); } catch (Throwable ignored) { } p.destroy(); }
    }

    private void hopLoop() {
        int i = 0;
        while (running.get()) {
            long locked = lockedHz;
            Hop[] pl = plan;
            // A pin becomes a synthetic 60 s hop tagged "locked"; dwell() matches on that tag to
            // notice when the pin is released. plan is reread each pass, so setPlan() takes effect
            // at the next hop.
            Hop hop = locked > 0 ? new Hop(locked, 60_000, "locked") : pl[i++ % pl.length];
            // An interrupt from stop() ends the loop; any other failure is logged and the loop
            // moves on to the next hop.
            try { dwell(hop); }
            catch (InterruptedException e) { break; }
            catch (Throwable t) { Log.e(TAG, "dwell error @ " + hop.hz + ": " + t, t); }
        }
    }

    private void dwell(Hop hop) throws Exception {
        RtlSdrManager r = radio;
        // Streaming stops and queued samples are discarded before retuning, so IQ from the
        // previous frequency never reaches the new process.
        r.stopStreaming(); iqQueue.clear();
        r.setSampleRate(SAMPLE_RATE);
        r.setFrequency(hop.hz); tunedHz = hop.hz;

        List<String> cmd = new ArrayList<>();
        cmd.add(exe.getAbsolutePath());
        cmd.add("-r"); cmd.add("cu8:-");
        cmd.add("-s"); cmd.add(String.valueOf(SAMPLE_RATE));
        cmd.add("-f"); cmd.add(String.valueOf(hop.hz));
        cmd.add("-F"); cmd.add("json");
        cmd.add("-M"); cmd.add("level");
        cmd.add("-M"); cmd.add("protocol");   // annotate each device with the protocol number too
        cmd.add("-M"); cmd.add("time:unix");
        cmd.add("-C"); cmd.add("si");
        cmd.add("-A");                         // analyze undecoded packages (written to stderr)

        // The process and its readers start before streaming so stdin is ready for the first
        // buffer; stderr stays separate because it carries the -A analyzer text, not JSON.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
        proc = p;
        Thread tOut = new Thread(() -> readJson(p, hop.hz), "rtl433-out");
        Thread tErr = new Thread(() -> drainErr(p), "rtl433-err");
        tOut.start(); tErr.start();

        r.startStreaming();
        Log.i(TAG, String.format(Locale.US, "dwell %.3f MHz for %d s (%s)", hop.hz / 1e6, hop.dwellMs / 1000, hop.why));

        long end = System.currentTimeMillis() + hop.dwellMs;
        OutputStream os = p.getOutputStream();
        try {
            while (running.get() && System.currentTimeMillis() < end) {
                // The 250 ms poll bounds how long a stop, pin change or dwell end can go
                // unnoticed.
                byte[] buf = iqQueue.poll(250, TimeUnit.MILLISECONDS);
                if (buf != null) { os.write(buf); ring(buf); }
                long locked = lockedHz;
                // The pin moved to another frequency: leave now so hopLoop retunes to it.
                if (!(locked <= 0 || locked == hop.hz)) break;    // a pin moved: retune now
                if (locked == 0 && "locked".equals(hop.why)) break; // pin released: back to hopping
            }
            os.flush();
        } catch (IOException e) {
            Log.w(TAG, "rtl_433 stdin closed: " + e.getMessage());
        } finally {
            r.stopStreaming();
            try { os.close(); } catch (Throwable ignored) { }
            // rtl_433 gets up to 1.5 s after EOF to flush its last JSON lines before destroy; the
            // stdout reader then gets 500 ms to finish.
            p.waitFor(1500, TimeUnit.MILLISECONDS); p.destroy(); tOut.join(500);
            // Cleared only if killProc() has not already taken this process.
            if (proc == p) proc = null;
        }
    }

    /**
     * Synchronized with ringSnapshot(), since writes come from the hop thread and snapshots from
     * the stderr reader and queueSnapshot() callers.
     */
    private synchronized void ring(byte[] buf) {
        int n = buf.length;
        // A buffer at least as large as the ring keeps only its last ring.length bytes, and the
        // write position restarts at 0.
        if (n >= ring.length) { System.arraycopy(buf, n - ring.length, ring, 0, ring.length); ringPos = 0; ringFull = true; return; }
        int off = 0;
        while (off < n) {
            int chunk = Math.min(n - off, ring.length - ringPos);
            System.arraycopy(buf, off, ring, ringPos, chunk);
            ringPos += chunk; off += chunk;
            if (ringPos == ring.length) { ringPos = 0; ringFull = true; }
        }
    }

    private synchronized byte[] ringSnapshot() {
        // Until the ring first wraps, only bytes [0, ringPos) are valid. After it wraps, the copy
        // starts at ringPos so samples come out oldest first.
        if (!ringFull) return Arrays.copyOf(ring, ringPos);
        byte[] out = new byte[ring.length];
        System.arraycopy(ring, ringPos, out, 0, ring.length - ringPos);
        System.arraycopy(ring, 0, out, ring.length - ringPos, ringPos);
        return out;
    }

    private final AtomicLong packages = new AtomicLong();
    public long packagesSeen() { return packages.get(); }

    // --- stage 2: identification via analyzing undecoded packages -------------------------------------------
    // rtl_433's "-A" mode dumps every package no protocol decoded, from which we learn the device's modulation
    // type and timing signature.

    static final class Unknown {
        String kind = "OOK", modulation = "", flex = "", code = "";
        int pulses = 0;
        long seenMs = 0, decodeMs = 0;
        /** Device identity = modulation + quantized timing + leading code bits. */
        String key() {
            String g1 = field("m"), g2 = field("s"), g3 = field("l");
            // Timings are rounded to 25 before keying, so small jitter maps to the same identity.
            // Only the first 12 characters of the code are used.
            return kind + "|" + g1 + "|" + q25(g2) + "|" + q25(g3) + "|" + (code.length() > 12 ? code.substring(0, 12) : code);
        }
        private String field(String n) {
            for (String part : flex.split(",")) if (part.startsWith(n + "=")) return part.substring(n.length() + 1);
            return "";
        }
        /**
         * Rounds to the nearest 25, e.g. "612" gives 24.48 → 24 → "600" and "613" gives 24.52 → 25
         * → "625". A non-numeric value is returned unchanged.
         */
        private static String q25(String v) { try { return String.valueOf(Math.round(Double.parseDouble(v) / 25.0) * 25); } catch (Exception e) { return v; } }
    }

    /**
     * Parse one line of rtl_433 "-A" analyzer stderr into a captured package, pure static. Feed every
     * stderr line in order; it returns the FINISHED package once the next "Detected" header starts a new
     * one, carrying {@code state} forward, or null otherwise.
     */
    static Unknown feedAnalyzer(Unknown[] state, String line) {
        // state[0] is the package being filled. A new header replaces it and returns the previous
        // one, which is null for the very first header.
        Unknown done = state[0];
        if (line.startsWith("Detected OOK package") || line.startsWith("Detected FSK package")) {
            Unknown u = new Unknown();
            u.kind = line.startsWith("Detected FSK") ? "FSK" : "OOK";
            state[0] = u;
            return done;
        }
        // Lines before the first header are ignored.
        if (done == null) return null;
        Matcher m;
        if ((m = Pattern.compile("^Total count:\\s*(\\d+)").matcher(line)).find()) {
            done.pulses = Integer.parseInt(m.group(1));
        } else if (line.startsWith("Guessing modulation:")) {
            done.modulation = line.substring("Guessing modulation:".length()).trim();
        } else if ((m = Pattern.compile("-X '([^']+)'").matcher(line)).find()) {
            done.flex = m.group(1).replace("n=name,", "");
        } else if ((m = Pattern.compile("^(?:codes\\s*:\\s*|\\[\\d+\\]\\s*)(\\{\\d+\\}\\s*[0-9a-fA-F ]+)").matcher(line.trim())).find()
                && done.code.isEmpty()) {
            done.code = m.group(1).replaceAll("\\s+", "");
        }
        return null;
    }

    private void drainErr(Process p) {
        Unknown[] pkg = new Unknown[1];
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
            String t;
            while ((t = r.readLine()) != null) {
                if (t.isEmpty()) continue;
                // Counts every header, whether or not the package later yields a post.
                if (t.startsWith("Detected ")) packages.incrementAndGet();
                Unknown done = feedAnalyzer(pkg, t);
                if (pkg[0] != null) {
                    if (pkg[0].seenMs == 0) pkg[0].seenMs = System.currentTimeMillis();
                    // The latest decode while this package's own lines arrive: a later package's
                    // decode may already have replaced lastDecodeMs when this one is closed.
                    pkg[0].decodeMs = lastDecodeMs;
                }
                if (done != null) onUnknown(done);
            }
            // No further header will arrive to close the last package, so it is flushed here when
            // stderr ends.
            if (pkg[0] != null) onUnknown(pkg[0]); // flush the final package at EOF / hop
        } catch (Throwable ignored) { }
    }

    /**
     * Queue the IQ ring for offline identification, tagged with the tuned frequency (or {@code fallbackHz}
     * when nothing is tuned). Returns false when no snapshot outbox is available.
     */
    public boolean queueSnapshot(long fallbackHz, String reason) {
        RfSnapshotOutbox qq = RfSnapshotOutbox.peek();
        if (qq == null) return false;
        byte[] iq = ringSnapshot();
        return qq.enqueue(iq, iq.length, SAMPLE_RATE, tunedHz > 0 ? tunedHz : fallbackHz, fallbackHz, 0f, reason);
    }

    private void onUnknown(Unknown u) {
        if (u.modulation.isEmpty() && u.flex.isEmpty()) return; // nothing to identify it by
        // An undecoded package whose header arrived within 1.5 s of a successful JSON decode is
        // treated as the same transmission and skipped.
        if (Math.abs(u.decodeMs - u.seenMs) < 1500 || Math.abs(lastDecodeMs - u.seenMs) < 1500) return; // overlap with a successful decode
        long hz = tunedHz;
        // Post at most once per throttle window per identity.
        if (!unknownThrottle.dueToPost(u.key(), System.currentTimeMillis())) return;
        String summary = String.format(Locale.US, "%.3f MHz · %s · %d pulses%s%s",
                hz / 1e6, u.modulation.isEmpty() ? u.kind : u.modulation, u.pulses,
                u.flex.isEmpty() ? "" : " · timing " + u.flex,
                u.code.isEmpty() ? "" : " · bits " + u.code);
        DetectionBus.get().post(new BusDetection(BusDetection.Type.RTL433_SIGNAL).from("Rtl433Native")
                .identifier("unknown:" + u.key()).label("Unknown " + u.kind + " device (no rtl_433 protocol)")
                .summary(summary).freq(hz)
                .modulation(u.kind + (u.flex.isEmpty() ? "" : " " + u.flex))
                .notes(summary).severity(BusDetection.Severity.LOW));
        Log.i(TAG, "UNKNOWN " + summary);
        // Attach the recent IQ for offline analysis.
        RfSnapshotOutbox q = RfSnapshotOutbox.peek();
        if (q != null) {
            byte[] iq = ringSnapshot();
            // The fallback frequency is 0 here, unlike queueSnapshot(), which passes its caller's
            // value.
            q.enqueue(iq, iq.length, SAMPLE_RATE, hz, 0, 0f,
                    "rtl_433 saw an " + u.kind + " package no protocol matched: " + summary);
        }
    }

    private void readJson(Process p, long hz) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("{")) {
                    try { onJson(new JSONObject(line), hz); } catch (Throwable t) { Log.w(TAG, "bad json: " + line); }
                }
            }
        } catch (Throwable ignored) { }
    }

    static String describe(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> ks = json.keys();
        while (ks.hasNext()) {
            String k = ks.next();
            if (META.contains(k)) continue;
            // For example, model, id and temperature_C=21.5 give "temperature_C=21.5"; metadata
            // keys never appear, and order follows the JSONObject key iteration.
            if (sb.length() > 0) sb.append(", ");
            sb.append(k).append('=').append(json.opt(k));
        }
        return sb.toString();
    }

    static String key(JSONObject json) {
        // Identity is model#id plus /ch<channel> when present. The code field stands in when there
        // is no id, then "?"; a missing model gives "unknown".
        String id = json.has("id") ? String.valueOf(json.opt("id")) : (json.has("code") ? String.valueOf(json.opt("code")) : "?");
        String ch = json.has("channel") ? "/ch" + json.opt("channel") : "";
        return json.optString("model", "unknown") + "#" + id + ch;
    }

    private volatile long lastDecodeMs;

    /** Always count it; post at most once per throttle window per device. */
    private void onJson(JSONObject json, long hz) {
        decodes.incrementAndGet();
        // Set before anything that can fail, so onUnknown() suppression sees every decode.
        lastDecodeMs = System.currentTimeMillis();
        String key = key(json);
        // The census keeps only the latest JSON per device key.
        census.put(key, json);

        Listener l = listener;
        // Listener failures are swallowed so they cannot stop the stdout reader.
        if (l != null) { try { l.onDevice(json, hz); } catch (Throwable ignored) { } }

        long now = System.currentTimeMillis();
        if (!throttle.dueToPost(key, now)) return;               // repeat chatter: counted, not announced

        // rtl_433 reports freq in MHz; the tuned frequency is the fallback. 433.92 becomes
        // 433,920,000 Hz below.
        double f = json.optDouble("freq", hz / 1e6);
        String label = describe(json);
        String verified = json.optString("mic", "");
        BusDetection d = new BusDetection(BusDetection.Type.RTL433_SIGNAL).from("Rtl433Native").identifier(key)
                .label(json.optString("model", "ISM device") + (json.has("id") ? " #" + json.opt("id") : ""))
                .summary(String.format(Locale.US, "%s @ %.3f MHz%s — %s", key, f, verified.isEmpty() ? "" : " (" + verified + " verified)", label))
                .freq(Math.round(f * 1e6))
                .modulation(json.optString("mod", "") + (json.has("protocol") ? " proto " + json.opt("protocol") : ""))
                .notes(json.toString())
                .severity(BusDetection.Severity.INFO);
        if (json.has("rssi")) d.rssi((float) json.optDouble("rssi"));
        DetectionBus.get().post(d);
        Log.i(TAG, "IDENTIFIED " + key + " @ " + String.format(Locale.US, "%.3f", f) + " MHz: " + label);
    }
}

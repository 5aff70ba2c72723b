/*
 * Keeps a disk-backed queue of captured IQ bursts as SigMF file pairs and drains it on a
 * background daemon thread through a swappable classifier. enqueue writes the data file, then the
 * meta file, prunes the oldest pairs to size and count limits, and wakes the worker through the
 * shared kick monitor. The worker wakes every minute or on a kick, checks connectivity and
 * credentials, and runs pass. pass builds one JSON request per pair, classifies it, posts the
 * result on the detection bus and deletes the pair. Rejected pairs move to a subfolder, while any
 * other failure ends the pass so the pair is retried later.
 */
package com.valbeno.dronehunter.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WaveForge handoff.
 *
 * Captured bursts are saved as SigMF pairs (.sigmf-data holds raw IQ,
 * .sigmf-meta the JSON metadata) into a private outbox, then a delivery pass
 * hands each snapshot to the classifier (by default a POST to WaveForge's
 * /api/rf/classify). The reply comes back as a low-severity unknown-emitter
 * detection on the bus.
 * A persistent, de-duplicated queue of RF snapshots awaiting classification
 * (modulation, symbol rate, occupied BW, confidence + note).
 * Two classifier backends:
 * <ul>
 * <li>{@link Classifier} - remote POST (default).</li>
 * <li>{@link LocalMarker} - classifiers carrying this marker run the delivery
 *     pass without WaveForge credentials.</li>
 * </ul>
 */
public final class RfSnapshotOutbox {

    /**
     * Receives the request body built in pass, not the stored SigMF meta; throwing
     * RejectedException sets the pair aside, while any other exception stops the pass and leaves
     * the pair queued.
     */
    public interface Classifier { JSONObject classify(JSONObject sigmf) throws Exception; }

    /**
     * Marks a classifier that doesn't need WaveForge credentials to run.
     */
    public interface LocalMarker {}

    private static final String TAG = "RfSnapshotOutbox";
    /**
     * A snapshot whose frequency falls in the same 25 kHz bucket within this many milliseconds of
     * the last accepted one is dropped.
     */
    private static final long DEDUP_MS = 120_000;            // suppress re-enqueue within 2 min
    private static final long PASS_MS = 60_000;              // drain at this interval or when kicked
    /**
     * prune deletes the oldest pairs until both caps hold; 150L << 20 is 157,286,400 bytes.
     */
    private static final int MAX_FILES = 300;
    private static final long MAX_BYTES = 150L << 20;
    /**
     * Volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile RfSnapshotOutbox INSTANCE;

    private final Context ctx;
    private final File dir;
    /**
     * dir.listFiles with a suffix filter does not descend into this folder, so moved pairs are
     * neither pending nor retried.
     */
    private final File rejected;
    // coarse dedupe: freq rounded to 25 kHz -> last enqueue time
    private final ConcurrentHashMap<Long, Long> lastQueued = new ConcurrentHashMap<>();

    /**
     * uploaded counts classified pairs; failed counts both rejections and retryable errors; status
     * reports both.
     */
    private final AtomicLong uploaded = new AtomicLong();
    private final AtomicLong queued = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    /**
     * Either the last classification summary or the last error text; empty means nothing has
     * happened yet, and status then omits it.
     */
    private volatile String lastResult = "";
    /**
     * enqueue notifies on this monitor, and loop waits on it with a timeout.
     */
    private final Object kick = new Object();

    /**
     * Volatile so the worker thread sees a backend swapped by setClassifier.
     */
    private volatile Classifier classifier;

    private RfSnapshotOutbox(Context c) {
        // Holds the application context so the long-lived singleton does not pin an activity.
        ctx = c.getApplicationContext();
        dir = new File(ctx.getFilesDir(), "rf_outbox");
        rejected = new File(dir, "rejected");
        dir.mkdirs();
        rejected.mkdirs();
        // default = remote POST; setClassifier can swap in another backend.
        classifier = this::remoteClassify;
        // Started once per instance; as a daemon it does not keep the process alive.
        Thread t = new Thread(this::loop, "rf-outbox");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static RfSnapshotOutbox get(Context c) {
        if (INSTANCE == null) {
            synchronized (RfSnapshotOutbox.class) {
                if (INSTANCE == null) INSTANCE = new RfSnapshotOutbox(c);
            }
        }
        return INSTANCE;
    }

    /**
     * Returns null until get has been called once.
     */
    public static RfSnapshotOutbox peek() { return INSTANCE; }

    /** Swap the classification backend. null -> ignored (current one stays). */
    public void setClassifier(Classifier c) { if (c != null) classifier = c; }

    /**
     * 0,0 is treated as unset: enqueue omits geolocation when both are zero.
     */
    private volatile double lat, lon;
    public void setPosition(double lat, double lon) { this.lat = lat; this.lon = lon; }

    public int pending() {
        // Counts meta files only, so a data file without its meta is not pending.
        File[] f = dir.listFiles((d, n) -> n.endsWith(".sigmf-meta"));
        return f == null ? 0 : f.length;
    }

    public String status() {
        return String.format(Locale.US,
                "WaveForge outbox: %d pending, %d sent, %d failed%s%s",
                pending(), uploaded.get(), failed.get(),
                configured() ? "" : " (WaveForge not set up: snapshots are kept on the phone)",
                lastResult.isEmpty() ? "" : " \u00b7 last: " + lastResult);
    }

    /**
     * Save a captured baseband burst. samples are interleaved unsigned IQ
     * (the RTL-SDR native layout). Returns false if it fell inside the
     * dedupe window, was too short, or could not be written.
     */
    public boolean enqueue(byte[] samples, int len, int sampleRateHz,
                           long centerHz, long labelHz, float occupiedBwHz,
                           String cue) {
        // Bursts under 4096 bytes (2048 IQ pairs) are refused.
        if (samples == null || len < 4096) return false;
        long now = System.currentTimeMillis();
        long freq = labelHz > 0 ? labelHz : centerHz;
        // Example: 433.92 MHz gives 17356.8, rounded to 17357; every frequency from 433.9125 to
        // 433.9375 MHz shares that bucket.
        long bucket = Math.round(freq / 25_000.0);
        Long last = lastQueued.get(bucket);
        if (last != null && now - last < DEDUP_MS) return false;
        lastQueued.put(bucket, now);

        // A new formatter per call because SimpleDateFormat is not thread-safe; the fixed-width
        // UTC stamp makes name order match time order, which prune and pass sort on.
        String stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date(now));
        String base = String.format(Locale.US, "%s_%.4fMHz", stamp, freq / 1e6);
        try {
            // .sigmf-data first, trimmed to whole IQ pairs
            try (java.io.OutputStream o = new java.io.FileOutputStream(new File(dir, base + ".sigmf-data"))) {
                // Drops a trailing odd byte so only whole I/Q pairs are written: len 4097 writes
                // 4096.
                o.write(samples, 0, len - (len & 1));
            }
            JSONObject meta = new JSONObject();
            JSONObject g = new JSONObject();
            g.put("core:datatype", "cu8");
            g.put("core:sample_rate", sampleRateHz);
            g.put("core:version", "1.0.0");
            g.put("core:recorder", "CG Drone Hunter RTL-SDR");
            // The cue stored here is later sent as the request's reason and shown as "heard
            // because".
            g.put("core:description", cue);
            if (lat != 0 || lon != 0)
                g.put("core:geolocation", new JSONObject().put("type", "Point")
                        .put("coordinates", new JSONArray(java.util.Arrays.asList(lon, lat))));
            // Stored even when 0 or negative; pass forwards it only when positive.
            g.put("cgdh:target_hz", labelHz);
            g.put("cgdh:bandwidth_hz", occupiedBwHz);
            meta.put("global", g);
            meta.put("captures", new JSONArray().put(new JSONObject()
                    .put("core:sample_start", 0)
                    .put("core:frequency", centerHz)
                    .put("core:datetime", stamp.replace("T", "T"))));
            meta.put("annotations", new JSONArray());
            // The meta is written after the data, so pass finds a meta only once its data file is
            // in place.
            try (java.io.OutputStream o = new java.io.FileOutputStream(new File(dir, base + ".sigmf-meta"))) {
                o.write(meta.toString(1).getBytes(StandardCharsets.UTF_8));
            }
            queued.incrementAndGet();
            prune();
            // Wakes the worker at once instead of waiting out PASS_MS.
            synchronized (kick) { kick.notifyAll(); }
            Log.i(TAG, "queued " + base + " (" + cue + ")");
            return true;
        } catch (Exception e) {
            // A failure after the data write leaves a data file with no meta; pass never sends it,
            // but prune counts and removes it in age order.
            Log.w(TAG, "enqueue failed: " + e);
            return false;
        }
    }

    private void prune() {
        File[] data = dir.listFiles((d, n) -> n.endsWith(".sigmf-data"));
        if (data == null) return;
        // Sorting by name is oldest-first thanks to the timestamp prefix.
        java.util.Arrays.sort(data, (a, b) -> a.getName().compareTo(b.getName()));
        long total = 0;
        for (File f : data) total += f.length();
        int i = 0;
        // Example: with 305 data files under the byte cap, the 5 oldest pairs are removed; it
        // keeps going while total still exceeds MAX_BYTES.
        while ((data.length - i > MAX_FILES || total > MAX_BYTES) && i < data.length) {
            total -= data[i].length();
            delete(data[i]);
            i++;
        }
    }

    private static void delete(File data) {
        String base = data.getName().replace(".sigmf-data", "");
        data.delete();
        // Deletes the meta that shares the data file's base name, so callers pass the data file
        // and both go.
        new File(data.getParentFile(), base + ".sigmf-meta").delete();
    }

    /** does this build have WaveForge credentials to phone home with */
    private boolean configured() {
        // Mode 0 is private; both the base URL and the key must be non-empty.
        SharedPreferences p = ctx.getSharedPreferences("cgdh_relay", 0);
        return !p.getString("waveforge_base", "").isEmpty() && !p.getString("waveforge_key", "").isEmpty();
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network a = cm.getActiveNetwork();
            NetworkCapabilities c = a == null ? null : cm.getNetworkCapabilities(a);
            // Requires a validated internet connection; any exception counts as offline.
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) { return false; }
    }

    private void loop() {
        for (;;) {
            try {
                // Returns on timeout or on a kick; either way the checks below decide whether to
                // run.
                synchronized (kick) { kick.wait(PASS_MS); }
                if (pending() == 0 || !online()) continue;
                // a LocalMarker classifier runs without credentials; a remote
                // classifier only uploads if we actually have relay creds.
                if (!(classifier instanceof LocalMarker) && !configured()) continue;
                pass();
            } catch (InterruptedException e) { return; }
            catch (Throwable t) { Log.w(TAG, "pass: " + t); }
        }
    }

    private void pass() {
        // Oldest first, with at most 10 successful classifications per pass.
        File[] metas = dir.listFiles((d, n) -> n.endsWith(".sigmf-meta"));
        if (metas == null) return;
        java.util.Arrays.sort(metas, (a, b) -> a.getName().compareTo(b.getName()));
        int sent = 0;
        for (File m : metas) {
            if (sent >= 10) break;
            String base = m.getName().replace(".sigmf-meta", "");
            File data = new File(dir, base + ".sigmf-data");
            // A meta whose data file is gone is discarded.
            if (!data.isFile()) { m.delete(); continue; }
            try {
                JSONObject g, cap;
                try {
                    JSONObject sigmf = new JSONObject(new String(readAll(m), StandardCharsets.UTF_8));
                    g = sigmf.getJSONObject("global");
                    cap = sigmf.getJSONArray("captures").getJSONObject(0);
                } catch (org.json.JSONException bad) {
                    // A stored meta that does not parse never will: it is set aside like a
                    // rejection instead of stopping every later pass on it.
                    throw new RejectedException("unreadable meta: " + bad.getMessage());
                }
                // The raw bytes go base64-encoded without line breaks; the device model forms the
                // sensor id.
                JSONObject body = new JSONObject()
                        .put("sensor_id", "cgdh-" + android.os.Build.MODEL)
                        .put("iq_cu8_b64", android.util.Base64.encodeToString(readAll(data), android.util.Base64.NO_WRAP))
                        .put("sample_rate", g.getDouble("core:sample_rate"))
                        .put("center_hz", cap.getDouble("core:frequency"))
                        .put("captured_utc", cap.optString("core:datetime"))
                        .put("reason", g.optString("core:description"));
                long th = g.optLong("cgdh:target_hz", 0);
                if (th > 0) body.put("target_hz", (double) th);
                double bw = g.optDouble("cgdh:bandwidth_hz", 0);
                if (bw > 0) body.put("bandwidth_hz", bw);
                // The current classifier's outcome decides the branch: return value is posted,
                // RejectedException moves the pair, anything else stops the pass.
                JSONObject result = classifier.classify(body);
                post(result, base, g.optString("core:description"));
                // Removes both files of the pair after a successful post.
                delete(data);
                uploaded.incrementAndGet();
                sent++;
            } catch (RejectedException re) {
                failed.incrementAndGet();
                lastResult = "rejected " + re.getMessage();
                // Both files move into the rejected folder so later passes skip them.
                data.renameTo(new File(rejected, data.getName()));
                m.renameTo(new File(rejected, m.getName()));
            } catch (Exception e) {
                failed.incrementAndGet();
                lastResult = "will retry: " + e.getMessage();
                Log.w(TAG, "upload " + base + ": " + e);
                // The remaining pairs stay queued for the next wake-up.
                return; // network/service trouble: stop the pass, retry later
            }
        }
    }

    private JSONObject remoteClassify(JSONObject body) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("cgdh_relay", 0);
        String base = p.getString("waveforge_base", "");
        String key = p.getString("waveforge_key", "");
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/rf/classify").openConnection();
        c.setConnectTimeout(10000);
        // 10 s to connect, 60 s to read the classification.
        c.setReadTimeout(60000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-PDL-API-Key", key);
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a known Content-Length instead of buffering the body.
        c.setFixedLengthStreamingMode(out.length);
        try (java.io.OutputStream os = c.getOutputStream()) { os.write(out); }
        int code = c.getResponseCode();
        // Example: 400 or 413 is a permanent rejection; 408 and 429 fall through to the retry
        // below.
        if (code >= 400 && code < 500 && code != 408 && code != 429)
            throw new RejectedException("HTTP " + code);
        // Every other code other than 200, such as 201, 3xx or 503, is treated as transient and
        // retried.
        if (code != 200) throw new IOException("HTTP " + code);
        try (java.io.InputStream in = c.getInputStream()) {
            return new JSONObject(new String(readAllStream(in), StandardCharsets.UTF_8));
        }
    }

    // one-line human-friendly rendering for reports / the log
    static String describe(JSONObject r) {
        // Example: verdict FSK with mod_confidence 0.87, symbol_rate 9600 and occupied_bw_hz
        // 125000 renders "FSK (87%), 9600 baud, 125.0 kHz wide".
        StringBuilder b = new StringBuilder(r.optString("verdict", "?"));
        if (r.has("mod_confidence"))
            b.append(String.format(Locale.US, " (%.0f%%)", r.optDouble("mod_confidence") * 100));
        if (r.optDouble("symbol_rate", 0) > 0)
            b.append(String.format(Locale.US, ", %.0f baud", r.optDouble("symbol_rate")));
        if (r.optDouble("occupied_bw_hz", 0) > 0)
            b.append(String.format(Locale.US, ", %.1f kHz wide", r.optDouble("occupied_bw_hz") / 1e3));
        JSONObject bm = r.optJSONObject("bursts");
        // SNR is appended whenever a bursts object exists, even without snr_db.
        if (bm != null)
            b.append(String.format(Locale.US, ", SNR %.0f dB", bm.optDouble("snr_db")));
        if (r.has("note")) b.append(" — ").append(r.optString("note"));
        return b.toString();
    }

    private void post(JSONObject r, String base, String reason) {
        String summary = describe(r);
        lastResult = summary;
        // The fraction is truncated; without emitter_hz the frequency is 0 and the label reads
        // 0.000 MHz.
        long f = (long) r.optDouble("emitter_hz", 0);
        // The snapshot's base name makes each identifier unique per capture.
        DetectionBus.get().post(new BusDetection(BusDetection.Type.FUSION_UNKNOWN_EMITTER)
                .from("WaveForge").identifier("wf:" + base)
                .label(String.format(Locale.US, "WaveForge: %s @ %.3f MHz",
                        r.optString("verdict", "?"), f / 1e6))
                .summary(summary + " · heard because: " + reason)
                .freq(f).modulation(r.optString("verdict", ""))
                .notes(r.toString()).severity(BusDetection.Severity.LOW));
        Log.i(TAG, "classified " + base + ": " + summary);
    }

    private static byte[] readAll(File f) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) { return readAllStream(in); }
    }

    private static byte[] readAllStream(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /**
     * Marks a snapshot that will never be accepted, so pass moves it aside instead of retrying.
     */
    static final class RejectedException extends Exception {
        RejectedException(String m) { super(m); }
    }
}

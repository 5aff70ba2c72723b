/*
 * Queries a public aircraft database once per 24-bit address and copies registration, type and
 * operator into the shared Aircraft record. request drops repeats through the asked set and passes
 * work to a single daemon thread. That thread fetches, parses, applies the result and then sleeps,
 * so lookups run one at a time. A failed lookup removes the address from asked so that a later
 * request can try again.
 */
package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.Aircraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Best-effort online registration enrichment from the public aggregator
 * api.adsb.lol, switchable via setEnabled, rate-paced, and asked once per hex.
 */
public final class AircraftLookup {
    private static final String TAG = "AircraftLookup";
    /**
     * volatile so a change from setEnabled on any thread is seen by callers of request.
     */
    private static volatile boolean enabled = true;
    private static final Set<String> asked = ConcurrentHashMap.newKeySet();
    /**
     * One worker and a 256-slot queue; once the queue is full, further tasks are discarded
     * silently while their hex stays in asked.
     */
    private static final ExecutorService EXEC = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(256), r -> {
        Thread t = new Thread(r, "aircraft-lookup");
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.DiscardPolicy());

    private AircraftLookup() {}

    public static void setEnabled(boolean on) { enabled = on; }

    /** Fire-and-forget enrichment for a seen hex (no-op when disabled or already asked). */
    public static void request(String hex) {
        // asked.add returns false for a hex already queued or fetched, which limits each hex to
        // one lookup; only the length is checked, not the hex digits.
        if (!enabled || hex == null || hex.length() != 6 || !asked.add(hex)) return;
        EXEC.execute(() -> {
            try {
                fetch(hex);
                // The sleep holds the only worker thread, so lookups start at least 1.5 s apart.
                Thread.sleep(1500); // ~40 requests/minute ceiling
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                asked.remove(hex); // allow a retry later
                Log.d(TAG, "lookup " + hex + ": " + e.getMessage());
            }
        });
    }

    private static void fetch(String hex) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("https://api.adsb.lol/v2/hex/"
                + hex.toLowerCase()).openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(5000);
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) aircraft-id");
        // Any non-200 status throws, which request treats as a failure that allows a retry.
        if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Reading stops once the buffer reaches 64 KiB, though the last chunk can push it up to 4
        // KiB past that.
        try (InputStream in = con.getInputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0 && buf.size() < 65536) buf.write(b, 0, n);
        }
        apply(hex, new JSONObject(buf.toString("UTF-8")));
    }

    // JSON -> Aircraft fields. Reads "r"/"t"/"desc"/"ownOp" only. Returns
    // false when the payload carries no matching aircraft.
    static boolean apply(String hex, JSONObject json) {
        JSONArray acs = json.optJSONArray("ac");
        if (acs == null || acs.length() == 0) return false;
        JSONObject ac = acs.optJSONObject(0);
        // Only the first entry is used, and only if its hex matches the requested one ignoring
        // case.
        if (ac == null || !hex.equalsIgnoreCase(ac.optString("hex"))) return false;
        Aircraft a = Aircraft.getOrCreate(hex.toUpperCase());
        String reg = ac.optString("r", "");
        String type = ac.optString("t", "");
        String desc = ac.optString("desc", "");
        String owner = ac.optString("ownOp", "");
        // Empty fields leave existing values untouched; type gets desc appended in parentheses
        // when both are present.
        if (!reg.isEmpty()) a.onlineReg = reg;
        if (!type.isEmpty()) a.onlineType = desc.isEmpty() ? type : type + " (" + desc + ")";
        if (!owner.isEmpty()) a.onlineDesc = owner;
        return true;
    }
}

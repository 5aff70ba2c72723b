package com.valbeno.dronehunter.detection;

import android.content.Context;

import com.valbeno.dronehunter.model.Detection;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Persistent detection audit trail. JSONL under the app's external files dir
 * (`audit/detections-yyyyMMdd.jsonl`), one appended line per record:
 *   - local detections (record), with the observer position when known;
 *   - relayed peer messages (recordRemote), except "node" frames;
 *   - bus frames (recordBus), except remote_id, wifi* and ble* frames;
 *   - free-form markers (mark).
 *
 * Thread-safety: append() is synchronized.
 */
public final class DetectionAuditLog {
    /**
     * Null until install succeeds; every recorder drops its record silently before then.
     */
    private static File dir;

    private DetectionAuditLog() {}

    public static synchronized void install(Context app) {
        try {
            File d = new File(app.getExternalFilesDir(null), "audit");
            // The mkdirs result is not checked; if the directory is missing, append throws and
            // records are dropped.
            if (!d.exists()) d.mkdirs();
            dir = d;
        } catch (Throwable ignore) {}
    }

    /**
     * Local detection. Takes the observer's own position (0,0 when unknown, then omitted).
     */
    public static void record(Detection det, double observerLat, double observerLon) {
        if (dir == null || det == null) return;
        try {
            JSONObject j = new JSONObject();
            j.put("t_ms", det.getTimestamp());
            j.put("type", det.getType().name());
            j.put("threat", det.getThreatLevel().name());
            j.put("mac", det.getMacAddress());
            j.put("rssi", det.getRssi());
            j.put("serial", det.getSerialNumber());
            j.put("rid_id_type", det.getRidIdType());
            j.put("name", det.getDeviceName());
            j.put("manufacturer", det.getManufacturer());
            // A drone position of exactly 0,0 counts as unknown and is left out.
            if (det.getDroneLat() != 0.0 || det.getDroneLon() != 0.0) {
                j.put("lat", det.getDroneLat());
                j.put("lon", det.getDroneLon());
            }
            // Observer position, omitted when unknown (0,0).
            if (observerLat != 0.0 || observerLon != 0.0) {
                j.put("sensor_lat", observerLat);
                j.put("sensor_lon", observerLon);
            }
            j.put("integrity", det.getIntegrity());
            j.put("notes", det.getNotes());
            j.put("summary", det.getSummary());
            append(j);
        } catch (Throwable ignore) {}
    }

    /** Peer message relayed verbatim. */
    public static void recordRemote(String json) {
        if (dir == null || json == null) return;
        try {
            // Unparseable JSON is dropped by the catch below.
            JSONObject src = new JSONObject(json);
            // optString gives "" for a missing kind, so frames without one are recorded.
            String kind = src.optString("kind");
            // "node" frames are not recorded.
            if ("node".equals(kind)) return;
            JSONObject j = new JSONObject();
            j.put("t_ms", System.currentTimeMillis());
            j.put("type", "REMOTE");
            j.put("frame", src);
            append(j);
        } catch (Throwable ignore) {}
    }

    /**
     * Bus frame, except remote_id and frames whose kind starts with wifi or ble.
     */
    public static void recordBus(String json) {
        if (dir == null || json == null) return;
        try {
            JSONObject src = new JSONObject(json);
            String kind = src.optString("kind");
            // A missing kind reads as "" and passes these filters.
            if (kind.equals("remote_id") || kind.startsWith("wifi") || kind.startsWith("ble")) return;
            JSONObject j = new JSONObject();
            j.put("t_ms", System.currentTimeMillis());
            j.put("type", "BUS");
            j.put("frame", src);
            append(j);
        } catch (Throwable ignore) {}
    }

    /** Free-form marker. */
    public static void mark(String note) {
        if (dir == null) return;
        try {
            JSONObject j = new JSONObject();
            j.put("t_ms", System.currentTimeMillis());
            j.put("type", "MARK");
            j.put("note", note);
            append(j);
        } catch (Throwable ignore) {}
    }

    /**
     * Synchronized so concurrent lines do not interleave within the file.
     */
    private static synchronized void append(JSONObject j) throws Exception {
        // One file per day; no size rotation.
        String stamp = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File f = new File(dir, "detections-" + stamp + ".jsonl");
        // Opened and closed per line in append mode; no handle is kept between records.
        try (FileOutputStream fos = new FileOutputStream(f, true)) {
            fos.write((j.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}

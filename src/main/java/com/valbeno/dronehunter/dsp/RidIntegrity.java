package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Remote ID integrity checks:
 *
 *   Level 1  serial format rules (CTA-2063-A)
 *   Level 2  consistency over time: cloned IDs, physically impossible motion
 *   Level 3  physics vs own sensors: absolute RSSI vs claimed range
 *
 * Each Finding carries its own explanation so the warning is inspectable.
 */
public final class RidIntegrity {

    // Thresholds used by the checks below.
    public static final double MAX_SPEED_MS = 75.0;
    public static final double MIN_DT_S     = 0.8;
    public static final double MIN_JUMP_M   = 150.0;
    public static final double MAX_EIRP_DBM = 20.0;
    public static final double RSSI_MARGIN_DB = 15.0;
    public static final double MIN_RANGE_M = 500.0;
    public static final long   CLONE_WINDOW_MS = 30_000L;

    public static final class Finding {
        public final String code;     // SERIAL_FORMAT, IMPOSSIBLE_MOTION, CLONED_ID, RSSI_RANGE
        public final String text;
        Finding(String code, String text) { this.code = code; this.text = text; }
        @Override public String toString() { return code + ": " + text; }
    }

    private static final class Track {
        boolean hasPos; double lat, lon; long tMs;
        final Map<String, Long> macs = new HashMap<>(); // mac -> last seen ms (cloning detector)
    }

    private final Map<String, Track> tracks = new HashMap<>();

    /** Overload that assumes the BLE transport. */
    public synchronized List<Finding> check(String serial, int idType, String mac,
                                                      double droneLat, double droneLon, double rssi,
                                                      double obsLat, double obsLon, long tMs) {
        return check(serial, idType, mac, "ble", droneLat, droneLon, rssi, obsLat, obsLon, tMs);
    }

    /** idType 1 is a serial-number ID. Clone tracks are keyed serial#transport,
     *  so sightings over different transports never mix; motion tracks are
     *  keyed serial|mac. */
    public synchronized List<Finding> check(String serial, int idType, String mac,
                                                      String transport,
                                                      double droneLat, double droneLon, double rssi,
                                                      double obsLat, double obsLon, long tMs) {
        List<Finding> out = new ArrayList<>();
        // A null or empty serial yields no findings and creates no track.
        if (serial == null || serial.isEmpty()) return out;

        // ---- L1. Spec-format rules (CTA-2063-A) — only for SERIAL-type IDs ----
        if (idType == 1) {
            RidSerial.Parsed p = RidSerial.parse(serial);
            if (!p.valid)
                out.add(new Finding("SERIAL_FORMAT",
                        "serial " + serial + " breaks CTA-2063-A: " + p.problem));
        }

        // A null transport counts as "ble", the same key the overload uses.
        Track t = tracks.get(serial + "#" + (transport == null ? "ble" : transport));
        if (t == null) { t = new Track(); tracks.put(serial + "#" + (transport == null ? "ble" : transport), t); }

        // ---- L2. Cloned ID: same serial from two radios within the window ----
        if (mac != null) {
            // The current MAC is stamped before pruning, so it always survives the window check.
            t.macs.put(mac, tMs);
            Iterator<Map.Entry<String, Long>> it = t.macs.entrySet().iterator();
            while (it.hasNext()) if (tMs - it.next().getValue() > CLONE_WINDOW_MS) it.remove();
            // Two distinct MACs within 30 s raise CLONED_ID again on every call while both stay in
            // the window.
            if (t.macs.size() >= 2)
                out.add(new Finding("CLONED_ID", String.format(Locale.US,
                        "serial %s is being broadcast by %d radios %s within %d s",
                        serial, t.macs.size(), t.macs.keySet(), CLONE_WINDOW_MS / 1000)));
        }

        // A null mac gives the key "serial|null", so all MAC-less sightings share one motion
        // track.
        Track m = tracks.get(serial + "|" + mac);
        if (m == null) { m = new Track(); tracks.put(serial + "|" + mac, m); }

        // ---- L2. Impossible motion ----
        boolean droneOk = valid(droneLat, droneLon);
        if (droneOk && m.hasPos) {
            double dt = (tMs - m.tMs) / 1000.0;
            double jump = distanceM(m.lat, m.lon, droneLat, droneLon);
            // Both floors must pass before speed is judged: 150 m in 1 s (150 m/s) is flagged, 150
            // m in 2 s (exactly 75 m/s) is not.
            if (dt >= MIN_DT_S && jump >= MIN_JUMP_M) {
                double mps = jump / dt;
                if (mps > MAX_SPEED_MS)
                    out.add(new Finding("IMPOSSIBLE_MOTION", String.format(Locale.US,
                            "position jumped %.0f m in %.1f s = %.0f m/s (limit %.0f m/s)",
                            jump, dt, mps, MAX_SPEED_MS)));
            }
        }
        // Updated even when flagged, so the next sighting is compared with the jumped position.
        if (droneOk) { m.lat = droneLat; m.lon = droneLon; m.tMs = tMs; m.hasPos = true; }

        // ---- L3. Absolute-RSSI vs range ----
        if (droneOk && valid(obsLat, obsLon) && rssi < 0 && !Double.isNaN(rssi)) {
            double range = distanceM(obsLat, obsLon, droneLat, droneLon);
            if (range >= MIN_RANGE_M) {
                // At 1000 m: 60 + 187.75 - 147.55 = about 100.2 dB, so the prediction is about
                // -80.2 dBm and readings above -65.2 dBm are flagged.
                double fspl = fsplDb(range, 2.44e9);          // 2.4 GHz
                double predicted = MAX_EIRP_DBM - fspl;        // strongest expected reading at that range
                if (rssi > predicted + RSSI_MARGIN_DB)
                    out.add(new Finding("RSSI_RANGE", String.format(Locale.US,
                            "claims %.1f km away but RSSI %.0f dBm; a legal broadcaster there reads at most %.0f dBm",
                            range / 1000.0, rssi, predicted)));
            }
        }
        return out;
    }

    public static double fsplDb(double m, double hz) {
        // Free-space path loss in dB, with distance in metres and frequency in Hz.
        return 20 * Math.log10(m) + 20 * Math.log10(hz) - 147.55;
    }
    static boolean valid(double lat, double lon) {
        // (0, 0) counts as no fix, as do out-of-range coordinates.
        return !(lat == 0 && lon == 0) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }
    public static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2),
                dLat = p2 - p1, dLon = Math.toRadians(lon2 - lon1);
        double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine great-circle distance on a 6371 km sphere.
        return R * 2 * Math.atan2(Math.sqrt(s), Math.sqrt(1 - s));
    }

    /**
     * One shared instance, so every caller accumulates into the same tracks.
     */
    private static final RidIntegrity INSTANCE = new RidIntegrity();
    public static RidIntegrity get() { return INSTANCE; }
}

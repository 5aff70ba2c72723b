/*
 * Keeps two tables under the instance lock: sensor positions from onPeerNode, and each identity's
 * latest RSSI per sensor from observe. observe stores the hit and prunes that identity's expired
 * hits. It projects the located sensors onto flat metres and turns RSSI into ranges through
 * Detection.estimateDistanceFromRssi. It then solves with Multilateration.solveRanges and maps the
 * answer back to degrees. A sensor's hits count only once onPeerNode has placed it, and evict
 * bounds the identity table at MAX_IDS.
 */
package com.valbeno.dronehunter.feed;

import com.valbeno.dronehunter.dsp.Multilateration;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fuses the RSSI one emitter shows at several sensors into a position. Each sensor (a peer feed,
 * or this phone as "self") reports its own fix through {@link #onPeerNode}; each RSSI hit goes
 * through {@link #observe}. When three or more sensors with known positions heard the same
 * identity within {@link #WINDOW_MS}, their RSSI becomes ranges (log-distance model) and a
 * least-squares trilateration gives the fix and its RMS range residual.
 *
 * <p>RSSI ranging is coarse (antenna, body and multipath shift it by tens of dB), so a fix is an
 * approximate area, and the residual says how poorly the ranges agree.
 */
public class PeerFusion {

    /** Hits older than this no longer pair with new ones. */
    static final long WINDOW_MS = 30_000;
    /** Expected RSSI at 1 m for a drone-class 2.4 GHz transmitter. */
    static final int RSSI_AT_1M_DBM = -40;
    /** Path-loss exponent for outdoor links near the ground. */
    static final float PATH_LOSS_EXP = 2.7f;
    /** Identities tracked at once; the stalest is dropped beyond this. */
    private static final int MAX_IDS = 512;
    /**
     * This is the mean Earth radius in metres.
     */
    private static final double EARTH_R = 6_371_000.0;

    /** One fused position estimate. */
    public static class Fix {
        public double lat, lon;
        /** Sensors whose ranges went into the fix. */
        public int sensorCount;
        /** RMS disagreement of those ranges with the fix, metres. */
        public double residualM;
    }

    private static final class Hit {
        final double rssi;
        final long ms;
        Hit(double rssi, long ms) { this.rssi = rssi; this.ms = ms; }
    }

    /** Sensor id → {lat, lon}. */
    private final Map<String, double[]> nodes = new HashMap<>();
    /** Identity → (sensor id → latest hit). */
    private final Map<String, Map<String, Hit>> hits = new HashMap<>();

    /** Records (or moves) a sensor's own position. */
    public synchronized void onPeerNode(String peerId, double lat, double lon) {
        // A 0,0 position counts as no fix. A repeat call moves the sensor, and hits already stored
        // use the new place.
        if (peerId == null || (lat == 0 && lon == 0) || !Double.isFinite(lat) || !Double.isFinite(lon)) return;
        nodes.put(peerId, new double[] {lat, lon});
    }

    /**
     * Records that {@code peerId} heard {@code idKey} at {@code rssiDbm}; returns a fix when three
     * or more located sensors heard it within the window, else null.
     */
    public synchronized Fix observe(String peerId, String idKey, double rssiDbm, long nowMs) {
        if (peerId == null || idKey == null || !Double.isFinite(rssiDbm)) return null;
        Map<String, Hit> byPeer = hits.get(idKey);
        if (byPeer == null) {
            // Eviction runs only when a new identity arrives at capacity.
            if (hits.size() >= MAX_IDS) evict(nowMs);
            byPeer = new HashMap<>();
            hits.put(idKey, byPeer);
        }
        // Each sensor keeps only its latest hit per identity.
        byPeer.put(peerId, new Hit(rssiDbm, nowMs));

        List<double[]> at = new ArrayList<>();
        List<Double> rssi = new ArrayList<>();
        for (Iterator<Map.Entry<String, Hit>> it = byPeer.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Hit> e = it.next();
            // Only this identity's expired hits are pruned here; idle identities are removed in
            // evict. Hits from sensors with no position stay stored but are not used.
            if (nowMs - e.getValue().ms > WINDOW_MS) { it.remove(); continue; }
            double[] pos = nodes.get(e.getKey());
            if (pos != null) { at.add(pos); rssi.add(e.getValue().rssi); }
        }
        // With fewer than three sensors, the hit stays stored for a later observe.
        if (at.size() < 3) return null;

        // Local east/north metres around the first sensor; the span of a sensor net is small
        // enough for a flat-earth frame.
        double lat0 = at.get(0)[0], lon0 = at.get(0)[1];
        // ky = 6,371,000 × π/180 ≈ 111,195 metres per degree; kx shrinks with cos(lat0), to about
        // 55,597 at 60°.
        double kx = Math.toRadians(1) * EARTH_R * Math.cos(Math.toRadians(lat0));
        double ky = Math.toRadians(1) * EARTH_R;
        double[][] xy = new double[at.size()][];
        double[] ranges = new double[at.size()];
        for (int i = 0; i < at.size(); i++) {
            xy[i] = new double[] {(at.get(i)[1] - lon0) * kx, (at.get(i)[0] - lat0) * ky};
            // RSSI is rounded to whole dBm before the log-distance conversion.
            ranges[i] = Detection.estimateDistanceFromRssi((int) Math.round(rssi.get(i)),
                    RSSI_AT_1M_DBM, PATH_LOSS_EXP);
        }
        Multilateration.Fix m = Multilateration.solveRanges(xy, ranges);
        // Sensors in a line give no unique solution.
        if (!m.converged) return null;
        Fix f = new Fix();
        f.lat = lat0 + m.y / ky;
        f.lon = lon0 + m.x / kx;
        f.sensorCount = at.size();
        f.residualM = m.residual;
        return f;
    }

    /** Drops identities with no hit in the window, or the stalest one if all are live. */
    private void evict(long nowMs) {
        String stalest = null;
        long oldest = Long.MAX_VALUE;
        for (Iterator<Map.Entry<String, Map<String, Hit>>> it = hits.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, Hit>> e = it.next();
            long last = 0;
            for (Hit h : e.getValue().values()) last = Math.max(last, h.ms);
            // Identities with no hit inside the window are removed outright.
            if (nowMs - last > WINDOW_MS) { it.remove(); continue; }
            if (last < oldest) { oldest = last; stalest = e.getKey(); }
        }
        // Only one live identity goes: the one whose newest hit is oldest. That leaves room for
        // exactly the new identity that observe is adding.
        if (hits.size() >= MAX_IDS && stalest != null) hits.remove(stalest);
    }
}

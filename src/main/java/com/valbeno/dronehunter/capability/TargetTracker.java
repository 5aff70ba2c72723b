/*
 * Merges a stream of detections into per-target tracks and reports entries into a circular
 * geofence. Each update first drops tracks idle past the TTL, then finds or creates the track by
 * identity, refreshes its label, score and position, and tests the position against the armed
 * circle. An entry is queued in a breach list that drainBreaches empties. The tracks live in one
 * insertion-ordered map that update, activeTracks and expire share, and callers receive the same
 * Track objects that the tracker keeps changing.
 */
package com.valbeno.dronehunter.capability;

import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Target tracks built from detections, keyed by serial number, else MAC. A track unseen for the
 * TTL is dropped. With a geofence set, a track's entry into the circle is a breach; a track first
 * seen inside counts as entering, and so does one coming back after leaving.
 *
 * <p>Not thread-safe: {@link SurveyFusion} calls it under its own monitor.</p>
 */
public final class TargetTracker {

    private static final double EARTH_RADIUS_M = 6_371_000.0;

    /** One tracked target. */
    public static final class Track {
        public String key;
        public String label;
        public String type;
        public boolean hasPosition;
        public double lat, lon;
        /** Hits weighted by threat: each update adds 1 + the threat level (INFO 0 .. CRITICAL 4). */
        public double score;
        long lastSeenMs;
        /**
         * Tells whether the last positioned update put the track within the fence; only a change
         * from false to true queues a breach.
         */
        boolean inside;
    }

    private final long ttlMs;
    /**
     * Insertion order means activeTracks lists tracks in first-seen order; a track that expires
     * and returns is added again as a new one with score 0.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final List<Track> breaches = new ArrayList<>();
    private boolean fenceOn;
    private double fenceLat, fenceLon, fenceRadiusM;

    public TargetTracker(long ttlMs) { this.ttlMs = ttlMs; }

    /** Arms a circular fence; every track must enter it anew to breach. */
    public void setGeofence(double lat, double lon, double radiusM) {
        fenceLat = lat; fenceLon = lon; fenceRadiusM = radiusM; fenceOn = true;
        // Clearing every flag makes a track already inside the new circle breach on its next
        // positioned update.
        for (Track t : tracks.values()) t.inside = false;
    }

    public void clearGeofence() { fenceOn = false; breaches.clear(); }

    public int trackCount() { return tracks.size(); }

    /** Tracks seen within the TTL of {@code nowMs}; older ones are dropped. */
    public List<Track> activeTracks(long nowMs) {
        expire(nowMs);
        return new ArrayList<>(tracks.values());
    }

    /** Folds one detection in; a detection with neither serial nor MAC has no identity to track. */
    public void update(Detection d, long nowMs) {
        expire(nowMs);
        // The serial wins over the MAC, and a null or empty serial falls back to the MAC; both
        // kinds of identifier share one key space.
        String key = nonEmpty(d.getSerialNumber()) ? d.getSerialNumber()
                : nonEmpty(d.getMacAddress()) ? d.getMacAddress() : null;
        if (key == null) return;
        Track t = tracks.get(key);
        if (t == null) { t = new Track(); t.key = key; tracks.put(key, t); }
        t.type = d.getTypeLabel();
        if (nonEmpty(d.getDeviceName())) t.label = d.getDeviceName();
        t.lastSeenMs = nowMs;
        t.score += 1 + d.getThreatLevel().value;
        // The drone's own reported position beats the detection's generic one.
        if (d.getDroneLat() != 0 || d.getDroneLon() != 0) {
            t.lat = d.getDroneLat(); t.lon = d.getDroneLon(); t.hasPosition = true;
        } else if (d.getLatitude() != 0 || d.getLongitude() != 0) {
            t.lat = d.getLatitude(); t.lon = d.getLongitude(); t.hasPosition = true;
        }
        // A track is never tested without a position, so its inside flag keeps its earlier value.
        if (!fenceOn || !t.hasPosition) return;
        boolean in = distanceM(t.lat, t.lon, fenceLat, fenceLon) <= fenceRadiusM;
        // A track that leaves and comes back between two drains is queued once for each entry.
        if (in && !t.inside) breaches.add(t);
        t.inside = in;
    }

    /** Breaches since the last call, oldest first; never null. */
    public List<Track> drainBreaches() {
        List<Track> out = new ArrayList<>(breaches);
        breaches.clear();
        return out;
    }

    private void expire(long nowMs) {
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext(); )
            if (nowMs - it.next().lastSeenMs > ttlMs) it.remove();
    }

    private static boolean nonEmpty(String s) { return s != null && !s.isEmpty(); }

    /** Haversine great-circle distance. */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping at 1 keeps rounding from pushing asin outside its domain into NaN. Example:
        // 0.001° of latitude gives about 111 m.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}

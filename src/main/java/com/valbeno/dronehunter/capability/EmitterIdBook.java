package com.valbeno.dronehunter.capability;

import com.valbeno.dronehunter.dsp.RfFingerprint;

import java.util.ArrayList;
import java.util.List;

/**
 * Emitter identification by RF fingerprint.
 *
 * <p>Two modes, one object:</p>
 * <ul>
 *   <li><b>Enrolment</b> — show the app a <em>known legitimate</em> transmitter
 *       so it learns what that transmitter looks like in RF; {@link #identify}
 *       looks a fingerprint up against that book.</li>
 *   <li><b>Clustering</b> — {@link #observe} groups live fingerprints into
 *       "Emitter #N" clusters, flagging each newly seen one.</li>
 * </ul>
 *
 * <p>Thread-safe: all state guarded by the instance monitor.</p>
 */
public final class EmitterIdBook {

    /** Similarity at/above which a fingerprint is declared a match. */
    public static final double MATCH_THRESHOLD = 0.78;
    /** Min gap between best and second-best class for an unambiguous call. */
    public static final double MARGIN_MIN      = 0.05;

    /** One enrolled emitter or one live cluster. */
    private static final class Entry {
        /**
         * Assigned only for live clusters; enrolled entries keep 0.
         */
        int id;
        String label;
        RfFingerprint.Fingerprint centroid;
        int count;
        long lastMs;
    }

    /**
     * Grows by one entry per enroll call and is never expired or merged, even for a repeated
     * label.
     */
    private final List<Entry> enrolled = new ArrayList<>();

    // ─── Live emitter clusters ──────────────────────────────────────────────
    // Bounded (oldest dropped) and TTL-expired.
    private static final int MAX_CLUSTERS = 64;
    /**
     * Insertion order is creation order, so index 0 is always the oldest surviving cluster.
     */
    private final List<Entry> clusters = new ArrayList<>();
    /**
     * Starts at 1 and is never reused, even after expiry or eviction.
     */
    private int nextCluster = 1;
    private final long ttlMs;

    public EmitterIdBook(long clusterTtlMs) {
        this.ttlMs = clusterTtlMs;
    }

    /** Enroll one dwell/burst as a known emitter. Call a few times per vendor if stable. */
    public synchronized void enroll(String label, RfFingerprint.Fingerprint fp) {
        Entry e = new Entry();
        e.label = label;
        // The caller's fingerprint object is stored as is, not copied.
        e.centroid = fp;
        e.count = 1;
        enrolled.add(e);
    }

    /** Number of enrolled emitters. */
    public synchronized int enrolledCount() { return enrolled.size(); }

    /**
     * Read-only lookup against the enrolment book (no cluster learning).
     */
    public synchronized Match identify(RfFingerprint.Fingerprint fp) {
        // With an empty book, best stays -1: similarity 0, label null, margin -1, confident false.
        // With one entry, second stays -1 and is floored to 0, so margin equals best.
        Match m = new Match();
        double best = -1, second = -1;
        String bestLabel = null;
        for (Entry e : enrolled) {
            double s = RfFingerprint.similarity(fp, e.centroid);
            // Ties keep the earlier entry, because only a strictly greater score replaces best.
            if (s > best) { second = best; best = s; bestLabel = e.label; }
            else if (s > second) { second = s; }
        }
        m.similarity = Math.max(0, best);
        m.margin = best - Math.max(0, second);
        m.label = bestLabel;
        m.confident = (best >= MATCH_THRESHOLD) && (m.margin >= MARGIN_MIN);
        return m;
    }

    /**
     * Feed every dwell's fingerprint; returns the cluster it falls into.
     * An unseen emitter spawns a new "Emitter #N" cluster.
     *
     * <p>Similarity to each existing cluster centroid: at/above
     * {@link #MATCH_THRESHOLD} → join (centroid updated as a running mean),
     * else → spawn a new cluster. {@link Match#newEmitter} flags the spawn.</p>
     */
    public synchronized Match observe(RfFingerprint.Fingerprint fp, long nowMs) {
        // Expire first so a stale cluster cannot absorb the new fingerprint.
        expire(nowMs);
        Match m = new Match();
        double best = -1, second = -1;
        Entry bestC = null;
        for (Entry c : clusters) {
            double s = RfFingerprint.similarity(fp, c.centroid);
            if (s > best) { second = best; best = s; bestC = c; }
            else if (s > second) { second = s; }
        }
        if (bestC != null && best >= MATCH_THRESHOLD) {
            // Same persistent emitter — fold in as a running mean.
            int n = bestC.count;
            // Running mean over the 12 features: with n=3, old 0.6 and new 1.0 give (0.6·3+1.0)/4
            // = 0.7. Only f is averaged; cfo and burstSamples keep the first dwell's values.
            for (int i = 0; i < 12; i++)
                bestC.centroid.f[i] = (bestC.centroid.f[i] * n
                        + fp.f[i]) / (n + 1);
            bestC.count++; bestC.lastMs = nowMs;
            m.label = bestC.label; m.clusterId = bestC.id;
            m.similarity = best; m.margin = best - Math.max(0, second);
            // On a join, confidence depends only on the margin, since the threshold already
            // passed.
            m.confident = m.margin >= MARGIN_MIN; m.newEmitter = false;
            return m;
        }
        // No sufficiently-similar cluster → new emitter.
        Entry nu = new Entry();
        nu.id = nextCluster++; nu.label = "Emitter #" + nu.id;
        // Copied so the in-place mean update never alters the caller's fingerprint.
        nu.centroid = copy(fp); nu.count = 1; nu.lastMs = nowMs;
        // Eviction drops the oldest by creation, not the least recently seen.
        if (clusters.size() >= MAX_CLUSTERS) clusters.remove(0);
        clusters.add(nu);
        m.label = nu.label; m.clusterId = nu.id;
        // A brand-new cluster always reports margin 0 and is never confident.
        m.similarity = Math.max(0, best); m.margin = 0; m.confident = false;
        m.newEmitter = true;
        return m;
    }

    /** Live emitter clusters (currently/recently on-air). */
    public synchronized int clusterCount() { return clusters.size(); }

    /**
     * Backwards so removals don't shift unvisited indices. Strict > means a cluster exactly ttlMs
     * old survives.
     */
    private void expire(long nowMs) {
        for (int i = clusters.size() - 1; i >= 0; i--)
            if (nowMs - clusters.get(i).lastMs > ttlMs) clusters.remove(i);
    }

    private static RfFingerprint.Fingerprint copy(RfFingerprint.Fingerprint src) {
        RfFingerprint.Fingerprint f = new RfFingerprint.Fingerprint();
        System.arraycopy(src.f, 0, f.f, 0, 12);
        f.cfo = src.cfo; f.burstSamples = src.burstSamples;
        return f;
    }

    /** Identification / observation verdict. */
    public static final class Match {
        /** Best-matching enrolled label or "Emitter #N" cluster label. */
        public String label;
        public int clusterId;
        /** Best similarity, floored at 0. */
        public double similarity;
        /** best − secondBest similarity. */
        public double margin;
        /** True only when similarity ≥ MATCH_THRESHOLD && margin ≥ MARGIN_MIN. */
        public boolean confident;
        /** True only the first time a brand-new emitter is seen. */
        public boolean newEmitter;
    }
}

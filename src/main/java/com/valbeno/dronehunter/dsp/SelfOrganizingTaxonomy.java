/*
 * Sorts emitters into clusters by their signature vectors. assign scales each signature to unit
 * length and matches it to the nearest stored centroid by squared distance, then either starts a
 * new cluster or drifts that centroid toward it. Clusters carry a running novelty, a tally of text
 * hints and a generated name. summarize later counts live emitters per cluster from their
 * speciesId, picks a representative and ranks clusters by sightings. All public methods
 * synchronize on the instance, which owns the species list.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SelfOrganizingTaxonomy — deep unsupervised clustering into a virtual taxonomy.
 *
 * Groups emitters sharing similar modulation/spectral "genome" into SPECIES —
 * a virtual taxonomy (e.g. **Type-A 8PSK deep space relay ×110**).
 */
public final class SelfOrganizingTaxonomy {

    public static final class Species {
        public int id;
        public String name, descriptor = "?";
        public double[] centroid;
        public int memberEmitters, repEmitterId;
        public long totalSightings, firstSeenMs, lastSeenMs;
        public double meanNovelty;
        final Map<String, Integer> hints = new HashMap<>();
        /**
         * Formats, for example, "Type-A 8PSK  ×110 (3 emitters)", and adds a novel tag once
         * meanNovelty reaches 0.75.
         */
        public String display() {
            return String.format(Locale.US, "%s %s  ×%d (%d emitter%s)%s",
                    name, descriptor, totalSightings, memberEmitters, memberEmitters == 1 ? "" : "s",
                    meanNovelty >= 0.75 ? "  ⟨novel⟩" : "");
        }
    }

    /**
     * For two unit vectors of equal length squared distance is 2 − 2·cos, so it ranges from 0 to
     * 4; the default 0.9 means a cosine similarity under 0.55 opens a new species.
     */
    private final double splitThresh;   // squared distance between normalized signatures above which → new species
    private final int maxSpecies;
    private final List<Species> species = new ArrayList<>();
    private int nextId = 1;

    public SelfOrganizingTaxonomy(double splitThresh, int maxSpecies) {
        this.splitThresh = splitThresh;
        this.maxSpecies = maxSpecies;
    }

    public SelfOrganizingTaxonomy() { this(0.9, 40); }

    public synchronized void reset() { species.clear(); nextId = 1; }

    public synchronized Species assign(int emitterId, double[] signature, String hint,
                                       double novelty, long nowMs) {
        // Signatures are compared by direction only, because normalize scales them to unit length.
        double[] g = normalize(signature);
        Species best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (Species s : species) {
            double d = squaredDistance(g, s.centroid);
            if (d < bestD) { bestD = d; best = s; }
        }
        // With no species yet, or none within the threshold, a new one is created with the
        // signature itself as its centroid.
        if (best == null || bestD > splitThresh) {
            best = new Species();
            best.id = nextId++;
            best.name = name(best.id);
            best.centroid = g.clone();
            best.firstSeenMs = nowMs;
            best.lastSeenMs = nowMs;
            species.add(best);
            // Eviction runs right after adding, so the list never stays above maxSpecies.
            evictIfNeeded();
        } else {
            // The centroid moves 10% of the way toward the new signature and is not renormalized
            // afterwards.
            for (int i = 0; i < g.length; i++) best.centroid[i] += (g[i] - best.centroid[i]) * 0.1;
        }
        best.lastSeenMs = nowMs;
        // Running mean with weight 0.1 starting from 0; a new species seen once with novelty 1.0
        // holds 0.1, so reaching the 0.75 display tag takes repeated high-novelty sightings.
        best.meanNovelty += (novelty - best.meanNovelty) * 0.1;
        if (hint != null && !hint.isEmpty()) best.hints.merge(hint, 1, Integer::sum);
        // The descriptor is recomputed on every assign from the most frequent hint.
        best.descriptor = dominant(best.hints);
        return best;
    }

    /**
     * Reconcile emitter → species membership and the ranked species readout.
     * Computed fresh from the current emitter set. Also fills
     * memberEmitters / totalSightings / repEmitterId.
     */
    public synchronized List<Species> summarize(List<UnknownSignalDiscovery.Emitter> emitters) {
        Map<Integer, Species> byId = new HashMap<>();
        for (Species s : species) {
            // Counts are zeroed first because summarize rebuilds them from the emitter list on
            // every call.
            s.memberEmitters = 0; s.totalSightings = 0; s.repEmitterId = 0;
            byId.put(s.id, s);
        }
        Map<Integer, Long> bestCount = new HashMap<>();
        for (UnknownSignalDiscovery.Emitter e : emitters) {
            Species s = byId.get(e.speciesId);
            // Emitters whose species has been evicted are skipped.
            if (s == null) continue;
            s.memberEmitters += 1;
            s.totalSightings += e.count;
            // Using >= means that among emitters tied on count, the later one in the list becomes
            // the representative.
            if (e.count >= bestCount.getOrDefault(s.id, -1L)) {
                bestCount.put(s.id, (long) e.count);
                s.repEmitterId = e.id;
            }
        }
        List<Species> out = new ArrayList<>();
        for (Species s : species) if (s.memberEmitters > 0) out.add(s);
        // Highest total sightings first.
        out.sort((a, b) -> Long.compare(b.totalSightings, a.totalSightings));
        return out;
    }

    /** Unique species currently held by ≥1 live emitter. */
    public synchronized int speciesCount(List<UnknownSignalDiscovery.Emitter> emitters) {
        // Calls summarize, so it also rewrites each species' counts and representative.
        return summarize(emitters).size();
    }

    private void evictIfNeeded() {
        while (species.size() > maxSpecies) {
            Species oldest = null;
            // Each pass removes the species with the oldest lastSeenMs.
            for (Species s : species) if (oldest == null || s.lastSeenMs < oldest.lastSeenMs) oldest = s;
            species.remove(oldest);
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────
    private static double[] normalize(double[] v) {
        double s = 0;
        for (double x : v) s += x * x;
        // The 1e-9 added to the norm keeps an all-zero signature from dividing by zero.
        s = Math.sqrt(s) + 1e-9;
        double[] out = new double[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] / s;
        return out;
    }

    private static double squaredDistance(double[] a, double[] b) {
        // Vectors of unequal length are compared over their common prefix only.
        int n = Math.min(a.length, b.length);
        double s = 0;
        for (int i = 0; i < n; i++) { double d = a[i] - b[i]; s += d * d; }
        return s;
    }

    private static String dominant(Map<String, Integer> m) {
        String best = "?";
        int bc = -1;
        // On a tie the hint the HashMap yields first is kept; an empty map gives "?".
        for (Map.Entry<String, Integer> en : m.entrySet()) if (en.getValue() > bc) { bc = en.getValue(); best = en.getKey(); }
        return best;
    }

    static String name(int i) {
        StringBuilder sb = new StringBuilder();
        int n = i;
        // Bijective base-26 lettering: 1 gives A, 26 gives Z, 27 gives AA and 28 gives AB, because
        // decrementing before each digit removes the zero digit.
        while (n > 0) { n--; sb.insert(0, (char) ('A' + (n % 26))); n /= 26; }
        return "Type-" + sb;
    }
}

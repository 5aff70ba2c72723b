package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cross-emitter association: which transmitters are doing ONE job together.
 *
 * <p>Two emitters are linked when they appear in the same time bin far more
 * often than independence would predict: time is split into 1-second bins
 * and pairs are ranked by <b>lift</b> = P(A and B in the same bin) over
 * P(A)*P(B). Connected components of the lift graph are candidate SYSTEMS
 * (a control node + telemetry emitters).
 *
 * <p>Links are computed between emitter ids, and the result is a candidate
 * system, not a designation.
 */
public final class AssociationGraph {
    public static final long BIN_MS = 1000;     // 1-second bins

    public static final class Link {
        public int a, b;                // track ids
        public int coBins;              // bins where both were active
        public double lift;             // P(a,b)/(P(a)P(b))
    }

    /**
     * Long.MIN_VALUE marks that no bin has been opened; committed = true with an empty set keeps
     * flush() from counting anything.
     */
    private long curBin = Long.MIN_VALUE;
    private final Set<Integer> curSet = new HashSet<>();
    private boolean committed = true;
    private long totalBins = 0;
    private final Map<Integer, Integer> binCount = new HashMap<>();      // #bins a present
    private final Map<Long, Integer> coBin = new HashMap<>();            // #bins both present

    public synchronized void reset() {
        curBin = Long.MIN_VALUE;
        curSet.clear();
        committed = true;
        totalBins = 0;
        binCount.clear();
        coBin.clear();
    }

    /** Feed one frame's set of active track ids with its wall time;
     *  bins are committed as time advances. */
    public synchronized void observeFrame(Collection<Integer> ids, long tMs) {
        // Frames in the same BIN_MS window collapse into one set, so an id seen in many frames of
        // a bin counts once for that bin.
        long bin = tMs / BIN_MS;
        if (bin != curBin) {
            // The previous bin is committed only when a frame from another bin arrives, or when
            // links() is called.
            flush();
            curBin = bin;
            curSet.clear();
            committed = false;
        }
        curSet.addAll(ids);
    }

    private void flush() {
        // Bins with no active id are never counted, so totalBins covers only non-empty bins.
        // committed stops the open bin being counted twice after links() flushed it; later frames
        // in that same bin are then not counted.
        if (committed || curSet.isEmpty()) return;
        totalBins++;
        List<Integer> ids = new ArrayList<>(curSet);
        for (int a : ids) binCount.merge(a, 1, Integer::sum);
        for (int i = 0; i < ids.size(); i++)
            for (int j = i + 1; j < ids.size(); j++)
                coBin.merge(key(ids.get(i), ids.get(j)), 1, Integer::sum);
        committed = true;
    }

    private double lift(int a, int b, int co) {
        int ca = binCount.getOrDefault(a, 0), cb = binCount.getOrDefault(b, 0);
        if (ca == 0 || cb == 0 || totalBins == 0) return 0;
        // Lift = (co/total) over (ca/total)(cb/total). Example: 100 bins, a in 20, b in 10, both
        // in 8 gives 8*100/(20*10) = 4; independence gives about 1.
        return (double) co * totalBins / ((double) ca * cb);
    }

    /** All pairs with enough co-occurrence, strongest first. */
    public synchronized List<Link> links(double minLift, int minCoBins) {
        // Commits the open bin first so the counts include the latest frames.
        flush();
        List<Link> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : coBin.entrySet()) {
            int co = e.getValue();
            if (co < minCoBins) continue;
            // Decodes key(): the smaller id from the high half, the larger from the low half.
            int a = (int) (e.getKey() >> 32), b = (int) (e.getKey() & 0xffffffffL);
            double lift = lift(a, b, co);
            if (lift < minLift) continue;
            Link link = new Link();
            link.a = a;
            link.b = b;
            link.coBins = co;
            link.lift = lift;
            out.add(link);
        }
        out.sort((x, y) -> Double.compare(y.lift, x.lift));
        return out;
    }

    /** Connected components over the surviving links = candidate systems. */
    public synchronized List<List<Integer>> systems(double minLift, int minCoBins) {
        List<Link> links = links(minLift, minCoBins);
        Map<Integer, Integer> parent = new HashMap<>();
        for (Link l : links) {
            parent.putIfAbsent(l.a, l.a);
            parent.putIfAbsent(l.b, l.b);
            union(parent, l.a, l.b);
        }
        Map<Integer, List<Integer>> groups = new HashMap<>();
        for (int id : parent.keySet())
            groups.computeIfAbsent(find(parent, id), k -> new ArrayList<>()).add(id);
        List<List<Integer>> out = new ArrayList<>();
        for (List<Integer> g : groups.values()) {
            if (g.size() < 2) continue;
            g.sort(Integer::compareTo);
            out.add(g);
        }
        // Largest system first; members within each are ascending.
        out.sort((x, y) -> Integer.compare(y.size(), x.size()));
        return out;
    }

    private static long key(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        // The smaller id goes high so (a, b) and (b, a) share one key; masking stops a negative hi
        // from sign-extending over the high half.
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }
    private static int find(Map<Integer, Integer> p, int x) {
        // Path halving: each step points x at its grandparent, shortening later lookups.
        while (p.get(x) != x) { p.put(x, p.get(p.get(x))); x = p.get(x); }
        return x;
    }
    private static void union(Map<Integer, Integer> p, int x, int y) {
        int rx = find(p, x), ry = find(p, y);
        if (rx != ry) p.put(rx, ry);
    }
}

/*
 * Builds relative 2D node coordinates at known heights from pairwise 3D distances. The first three
 * nodes are placed in closed form, and each later node is fixed by a non-robust Solver fit against
 * the nodes already placed. Six passes then re-fit nodes 1 onward against all others, and anchor
 * restores the frame after each pass. The returned arrays are fresh per call and are changed in
 * place by anchor.
 */
package com.valbeno.dronehunter.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Relative survey of nodes from measured pairwise separations: nodes 0, 1 and 2 are placed
 * directly from their planar distances, further nodes are placed by trilateration at their known
 * heights, followed by a few relaxation passes with the same estimator.
 *
 * <p>Each node's known height is used so only the planar range component enters the placement.
 */
public final class Survey {

    private Survey() {}

    /**
     * @param ranges pairwise 3D distances; {@link Double#NaN} for missing (either triangle may hold the value)
     * @param rangeSigma 1-sigma per distance
     * @param heightAgl per-node height above local ground, used for planar projection
     * @return positions with node 0 at the origin, node 1 on the positive x axis and node 2 at y >= 0
     */
    public static double[][] fromRanges(double[][] ranges, double rangeSigma, double[] heightAgl) {
        int n = ranges.length;
        if (n < 3) throw new IllegalArgumentException("need at least 3 nodes");
        double[][] pos = new double[n][];

        // Distances are reduced to their planar part before the closed-form placement; e.g. a 5 m
        // distance between nodes 3 m apart in height gives 4 m.
        double d01 = horizontal(get(ranges, 0, 1), heightAgl[0], heightAgl[1]);
        double d02 = horizontal(get(ranges, 0, 2), heightAgl[0], heightAgl[2]);
        double d12 = horizontal(get(ranges, 1, 2), heightAgl[1], heightAgl[2]);
        if (Double.isNaN(d01) || Double.isNaN(d02) || Double.isNaN(d12))
            throw new IllegalArgumentException("nodes 0, 1 and 2 need all three distances");
        pos[0] = new double[] {0, 0, heightAgl[0]};
        pos[1] = new double[] {d01, 0, heightAgl[1]};
        // Applies the law of cosines along the axis from node 0 to node 1; e.g. d01 = 4, d02 = 3,
        // d12 = 5 puts node 2 at (0, 3). max(0, ...) keeps distances that do not form a triangle
        // from producing NaN.
        double x = (d02 * d02 - d12 * d12 + d01 * d01) / (2 * d01);
        pos[2] = new double[] {x, Math.sqrt(Math.max(0, d02 * d02 - x * x)), heightAgl[2]};

        double diameter = Math.max(d01, Math.max(d02, d12));
        Solver local = new Solver().robust(false);
        // In this first pass node i sees only nodes 0 to i-1, because later entries of pos are
        // still null.
        for (int i = 3; i < n; i++) pos[i] = place(ranges, rangeSigma, heightAgl, pos, i, diameter, local);
        for (int pass = 0; pass < 6; pass++) {
            // Node 0 is never re-fit directly, and each updated position is used at once by the
            // nodes after it.
            for (int i = 1; i < n; i++) pos[i] = place(ranges, rangeSigma, heightAgl, pos, i, diameter, local);
            anchor(pos);
        }
        return pos;
    }

    private static double[] place(double[][] ranges, double rangeSigma, double[] heights,
                                  double[][] pos, int i, double diameter, Solver local) {
        List<Measurement> ms = new ArrayList<Measurement>();
        // The box spans every x and y reachable from each placed neighbour, and lo[2] == hi[2]
        // pins z so multiStart uses a single height layer.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, heights[i]};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, heights[i]};
        for (int j = 0; j < pos.length; j++) {
            if (j == i || pos[j] == null) continue;
            double d = get(ranges, i, j);
            if (Double.isNaN(d)) continue;
            // The raw 3D distance is used here, not its planar projection, since the node's height
            // is part of the fit.
            ms.add(Measurement.range(pos[j], d, rangeSigma));
            for (int k = 0; k < 2; k++) { lo[k] = Math.min(lo[k], pos[j][k] - d); hi[k] = Math.max(hi[k], pos[j][k] + d); }
        }
        if (ms.size() < 2) throw new IllegalArgumentException("node " + i + " has fewer than 2 distances to placed nodes");
        // near-certain height prior pins the node to its known height
        ms.add(Measurement.height(heights[i], rangeSigma * 0.001));
        return local.solve(ms, lo, hi).x;
    }

    /** Translate to node 0 = origin, rotate node 1 onto the positive x axis, mirror if node 2 has y < 0. */
    static void anchor(double[][] pos) {
        double ox = pos[0][0], oy = pos[0][1];
        for (double[] p : pos) { p[0] -= ox; p[1] -= oy; }
        // Example: node 1 at (0, 5) gives angle -pi/2 and rotates to (5, 0); heights are
        // untouched.
        double angle = -Math.atan2(pos[1][1], pos[1][0]);
        double c = Math.cos(angle), s = Math.sin(angle);
        for (double[] p : pos) {
            double x = p[0], y = p[1];
            p[0] = x * c - y * s;
            p[1] = x * s + y * c;
        }
        if (pos[2][1] < 0) for (double[] p : pos) p[1] = -p[1];
    }

    private static double get(double[][] r, int i, int j) {
        double d = r[i][j];
        // A missing value falls back to the mirrored entry; if both are NaN the result stays NaN.
        return Double.isNaN(d) ? r[j][i] : d;
    }

    /** Planar range between two nodes given their 3D range and heights above ground (0 if inconsistent). */
    private static double horizontal(double d3, double hi, double hj) {
        double dz = hi - hj;
        return Math.sqrt(Math.max(0.0, d3 * d3 - dz * dz));
    }
}

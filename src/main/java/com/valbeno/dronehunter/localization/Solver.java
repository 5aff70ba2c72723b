/*
 * Estimates a 3D position inside an axis-aligned box from a list of Measurement objects. solve
 * repeatedly calls multiStart on the active subset. multiStart scores a grid of cell centres,
 * picks up to starts well-separated low-cost cells and refines each with a box-clamped
 * Levenberg-Marquardt loop, and finish then builds the covariance and diagnostics. The
 * configuration fields are set through the fluent setters and read on every solve, so one instance
 * can be reused; solveBestReference runs solve once per alternative list.
 */
package com.valbeno.dronehunter.localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deterministic maximum-likelihood position estimation over mixed measurements.
 *
 * <p>Runs a coarse grid start set over the search box, Levenberg-Marquardt refinement projected
 * onto the box, multi-hypothesis detection, a CRLB at the optimum (rank deficiency reported),
 * consistency testing, and a robust rejection loop.
 */
public final class Solver {

    private int gridXY = 16;   // grid resolution per horizontal axis
    private int gridZ = 8;     // grid resolution for height
    private int starts = 5;    // local optimizations to track/refine
    private int maxIter = 80;
    private boolean robust = true;
    private int maxRejections = Integer.MAX_VALUE;
    /**
     * Relative threshold passed to Mat3.inverse and Mat3.rankDeficiency for treating the
     * information matrix as rank-deficient.
     */
    static final double RANK_FLOOR = 1e-10;        // information-matrix relative floor (see inverse)

    public Solver grid(int xy, int z) { this.gridXY = Math.max(2, xy); this.gridZ = Math.max(1, z); return this; }
    public Solver starts(int n) { this.starts = Math.max(1, n); return this; }
    public Solver robust(boolean on) { this.robust = on; return this; }
    /** Cap how many measurements the robust loop may reject. */
    public Solver maxRejections(int n) { this.maxRejections = Math.max(0, n); return this; }

    /**
     * Robust fit. Starts with all measurements, detects inconsistency against the chi-square gate,
     * and drops the worst conflicting measurement (largest absolute residual) until consistent or
     * too few remain.
     */
    public Solution solve(List<Measurement> input, double[] lower, double[] upper) {
        if (input.isEmpty()) throw new IllegalArgumentException("no measurements");
        List<Integer> active = new ArrayList<Integer>();
        // active holds indices into input, so rejected entries refer to positions in the caller's
        // list.
        for (int i = 0; i < input.size(); i++) active.add(i);
        List<Integer> rejected = new ArrayList<Integer>();

        while (true) {
            List<Measurement> ms = new ArrayList<Measurement>();
            for (int i : active) ms.add(input.get(i));
            Fit fit = multiStart(ms, lower, upper);
            int dof = ms.size() - 3;
            // The cost is compared directly with the chi-square bound; e.g. five measurements give
            // dof 2 and a gate near 14.13.
            boolean consistent = dof <= 0 ? true : fit.cost <= Solution.chi2Bound(dof);

            // Rejection stops once dof is 1 or less, because dropping another measurement would
            // leave no redundancy. With five measurements at most one is ever rejected, since the
            // next pass has dof 1.
            if (consistent || !robust || dof - 1 < 1 || rejected.size() >= maxRejections) {
                return finish(ms, fit, dof, consistent, rejected, lower, upper);
            }
            // reject the measurement with the largest normalized residual
            int worst = -1; double worstNorm = -1;
            for (int k = 0; k < ms.size(); k++) {
                double r = Math.abs(ms.get(k).residual(fit.x));
                if (r > worstNorm) { worstNorm = r; worst = k; }
            }
            // remove(int) takes position worst out of active and returns the original input index,
            // which is what rejected stores.
            rejected.add(active.remove(worst));
        }
    }

    /**
     * Evaluate reference-node alternatives and keep the structurally best solve: consistent first,
     * then fewer rejections, then lower chi-square.
     */
    public Solution solveBestReference(List<List<Measurement>> alternatives, double[] lower,
                                       double[] upper, int[] bestIndex) {
        if (alternatives.isEmpty()) throw new IllegalArgumentException("no measurement sets");
        Solution best = null; int bestAt = -1;
        for (int i = 0;  i < alternatives.size(); i++) {
            Solution candidate = solve(alternatives.get(i), lower, upper);
            if (best == null || better(candidate, best)) { best = candidate; bestAt = i; }
        }
        // bestIndex is an optional out-parameter; a null or empty array skips reporting the
        // winning index.
        if (bestIndex != null && bestIndex.length > 0) bestIndex[0] = bestAt;
        return best;
    }

    private static boolean better(Solution a, Solution b) {
        if (a.consistent != b.consistent) return a.consistent;
        if (a.rejected.size() != b.rejected.size()) return a.rejected.size() < b.rejected.size();
        return a.chi2 < b.chi2;
    }

    /** CRLB (3x3) for a measurement set at a position (diagnostic/evaluation path). */
    public static double[] crlb(List<Measurement> ms, double[] at) {
        double[] jtwj = information(ms, at);
        return Mat3.inverse(jtwj, RANK_FLOOR);
    }

    // ---- internals ----

    /** Information matrix J^T Sigma^-1 J at a position (CRLB when pseudo-inverted). */
    static double[] information(List<Measurement> ms, double[] at) {
        double[] m = new double[9];
        double[] g = new double[3];
        for (Measurement mm : ms) {
            mm.gradient(at, g);
            double w = 1.0 / (mm.sigma * mm.sigma);
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) m[i * 3 + j] += g[i] * w * g[j];
        }
        return m;
    }

    /** Weighted residual sum of squares at a point. */
    static double cost(List<Measurement> ms, double[] at) {
        double s = 0;
        for (Measurement m : ms) {
            double r = m.residual(at);
            // This plain sum of squared residuals is what solve compares with the chi-square gate
            // and what Solution.chi2 reports.
            s += r * r;
        }
        return s;
    }

    private static final class Fit {
        /**
         * alternate is the one mutable field, filled in by multiStart after the fits are ranked.
         */
        final double[] x; final double cost; double[] alternate;
        Fit(double[] x, double cost) { this.x = x; this.cost = cost; }
    }

    private Fit multiStart(List<Measurement> ms, double[] lower, double[] upper) {
        // A box with zero height extent collapses the grid to one layer at lower[2]; Survey relies
        // on this to pin a node's height.
        boolean useZ = upper[2] > lower[2];
        // coarse grid, keep the best non-nearby local minima as Levenberg-Marquardt starts
        int nz = useZ ? gridZ : 1;
        double[][] c = new double[gridXY * gridXY * nz][];
        double[] cc = new double[c.length];
        double[] step = new double[] {
            (upper[0] - lower[0]) / gridXY,
            (upper[1] - lower[1]) / gridXY,
            nz > 1 ? (upper[2] - lower[2]) / nz : 0
        };
        int idx = 0;
        for (int ix = 0; ix < gridXY; ix++)
            for (int iy = 0; iy < gridXY; iy++)
                for (int iz = 0; iz < nz; iz++) {
                    double[] p = {
                        lower[0] + (ix + 0.5) * step[0],
                        lower[1] + (iy + 0.5) * step[1],
                        nz > 1 ? lower[2] + (iz + 0.5) * step[2] : lower[2]
                    };
                    c[idx] = p; cc[idx] = cost(ms, p); idx++;
                }
        Integer[] order = new Integer[c.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(cc[a], cc[b]));

        List<double[]> startPts = new ArrayList<double[]>();
        for (int i : order) {
            double[] p = c[i];
            boolean nearby = false;
            for (double[] s : startPts) {
                // A candidate is skipped only when it lies within 1.5 cells of an accepted start
                // on all three axes, which rules out the neighbouring cells of one basin. The 1e-9
                // slack lets the z test pass when step[2] is 0.
                if (Math.abs(s[0] - p[0]) < step[0] * 1.5 && Math.abs(s[1] - p[1]) < step[1] * 1.5
                        && Math.abs(s[2] - p[2]) < step[2] * 1.5 + 1e-9) { nearby = true; break; }
            }
            if (!nearby) startPts.add(p);
            // Candidates are visited from cheapest up, so the starts are the lowest-cost mutually
            // separated cells; fewer than starts may be found.
            if (startPts.size() >= starts) break;
        }

        List<Fit> fits = new ArrayList<Fit>();
        for (double[] s0 : startPts) fits.add(levenbergMarquardt(ms, s0, lower, upper));
        fits.sort((pa, pb) -> Double.compare(pa.cost, pb.cost));

        // mirror ambiguity: a clearly distinct hypothesis whose cost is within the detection margin
        Fit best = fits.get(0);
        double[] maxCoord = Mat3.inverse(information(ms, best.x), RANK_FLOOR);
        // The clamp keeps the root finite when the information matrix is singular. The separation
        // radius is three times the root of the covariance trace, including z.
        double sigmaH = Math.sqrt(Math.max(1e-6, Math.min(1e12, maxCoord[0] + maxCoord[4] + maxCoord[8]))) * 3.0;
        for (int i = 1; i < fits.size(); i++) {
            Fit f = fits.get(i);
            double sep = Measurement.dist(f.x, best.x);
            // Example: a best cost of 20 admits costs up to 24 (the fixed 4 dominates), and a best
            // cost of 100 admits up to 110; the first qualifying fit in cost order becomes the
            // alternate.
            if (sep > Math.max(1.0, sigmaH)
                    && f.cost <= best.cost + Math.max(4.0, best.cost * 0.1)) {
                best.alternate = f.x;
                break;
            }
        }
        return best;
    }

    /** Damped Gauss-Newton / Levenberg-Marquardt with backtracking and projection onto the box. */
    private Fit levenbergMarquardt(List<Measurement> ms, double[] start, double[] lo, double[] hi) {
        double[] x = start.clone();
        double cost = cost(ms, x);
        // lambda carries across outer iterations, shrinking by 3 after each accepted step and
        // growing by 4 after each rejected one.
        double lambda = 1e-3;
        double[] g = new double[3];
        for (int it = 0; it < maxIter; it++) {
            // normal equations with per-measurement 1/sigma row weighting
            double[] jtj = new double[9]; double[] jtr = new double[3];
            for (Measurement m : ms) {
                m.gradient(x, g);
                double r = m.residual(x);
                double wi = 1.0 / m.sigma;
                for (int i = 0; i < 3; i++) {
                    jtr[i] += g[i] * wi * r;
                    for (int j = 0; j < 3; j++) jtj[i * 3 + j] += g[i] * g[j] * wi * wi;
                }
            }
            boolean accepted = false;
            double trace = jtj[0] + jtj[4] + jtj[8];
            while (lambda < 1e12) {
                double[] a = jtj.clone();
                // Adds lambda times the diagonal plus a tiny ridge proportional to the trace, so
                // an axis with no information, such as a pinned height, still gives a solvable
                // system.
                for (int i = 0; i < 3; i++) a[i * 4] += lambda * jtj[i * 4] + (trace + 1e-30) * 1e-12;
                double[] step = Mat3.solve(a, jtr);
                if (step == null) { lambda *= 10; continue; }
                double[] cand = new double[3]; boolean clamped = false;
                for (int i = 0; i < 3; i++) {
                    // Clamping keeps every iterate inside the box; clamped records whether the
                    // clamp changed the step.
                    cand[i] = Math.max(lo[i], Math.min(hi[i], x[i] + step[i]));
                    if (cand[i] != x[i] + step[i]) clamped = true;
                }
                double cc = cost(ms, cand);
                if (cc < cost) {
                    double gain = cost - cc, move = Measurement.dist(x, cand);
                    // Convergence is declared on a negligible relative cost gain, or, for an
                    // unclamped step only, on a move that is tiny relative to the horizontal
                    // coordinate magnitudes.
                    boolean converged = gain < (cost + 1.0) * 1e-12
                            || (!clamped && move < (Math.abs(cand[0]) + 1 + Math.abs(cand[1])) * 1e-7);
                    x = cand; cost = cc; accepted = true;
                    lambda = Math.max(lambda / 3.0, 1e-12);
                    if (converged) {
                        return new Fit(x, cost);
                    }
                    break;
                }
                lambda *= 4;
            }
            // If lambda reaches 1e12 without an improving step, refinement ends at the current
            // point.
            if (!accepted) break; // no improving step found even at max damping
        }
        return new Fit(x, cost);
    }

    private Solution finish(List<Measurement> ms, Fit fit, int dof, boolean consistent,
                            List<Integer> rejected, double[] lo, double[] hi) {
        double[] jtwj = information(ms, fit.x);
        double[] cov = Mat3.inverse(jtwj, RANK_FLOOR);
        int unobs = Mat3.rankDeficiency(jtwj, RANK_FLOOR);
        boolean onBox = false;
        for (int i = 0; i < 3; i++) {
            // The margin scales with the axis extent, e.g. 2e-4 for a 200-unit range, with a floor
            // of 1e-6 for extents under 1.
            double margin = Math.max(1.0, hi[i] - lo[i]) * 1e-6;
            // Axes with hi == lo, such as a pinned height, never count as a box face.
            if (hi[i] > lo[i] && (fit.x[i] <= lo[i] + margin || fit.x[i] >= hi[i] - margin)) onBox = true;
        }
        return new Solution(fit.x, cov, fit.cost, dof, unobs, consistent, rejected, fit.alternate, onBox);
    }
}

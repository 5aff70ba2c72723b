/*
 * Holds the outcome of one Solver fit: position, 3x3 covariance, chi-square value and degrees of
 * freedom, rejected measurement indices, an optional alternate hypothesis and a box-face flag. The
 * accessors derive 1-sigma spreads from the covariance diagonal (indices 0, 4, 8). nees checks a
 * known position against the covariance, and chi2Bound supplies the gate Solver.solve uses to set
 * consistent.
 */
package com.valbeno.dronehunter.localization;

import java.util.Collections;
import java.util.List;

/** A robust maximum-likelihood fit: position, covariance, and consistency diagnostics. */
public final class Solution {

    /** Estimated position (x, y, z), within the search domain. */
    public final double[] x;
    /** 3x3 row-major covariance from the CRLB at the solution (quadratic-model uncertainty). */
    public final double[] cov;
    /** Residual weighted sum of squares at the solution (lower is more consistent). */
    public final double chi2;
    /** Degrees of freedom after rejection = usedMeasurements - 3. */
    public final int dof;
    /** Number of unobservable directions (rank deficiency); 0 when well-observed. */
    public final int unobservable;
    /** True when the chi-square consistency test passes. */
    public final boolean consistent;
    /** Indices of measurements rejected by the robust consistency loop. */
    public final List<Integer> rejected;
    /** Second distinct position hypothesis with a similar fit, or null if unique. */
    public final double[] alternate;
    /** True when the estimate sits on the search-domain boundary in any axis (prior-dominated). */
    public final boolean onBoxFace;

    Solution(double[] x, double[] cov, double chi2, int dof, int unobservable,
             boolean consistent, List<Integer> rejected, double[] alternate, boolean onBoxFace) {
        this.x = x; this.cov = cov; this.chi2 = chi2; this.dof = dof;
        this.unobservable = unobservable; this.consistent = consistent;
        // The list is wrapped in an unmodifiable view, not copied, so later changes to the
        // caller's list would show through; the arrays are stored as given.
        this.rejected = Collections.unmodifiableList(rejected); this.alternate = alternate;
        this.onBoxFace = onBoxFace;
    }

    /** True when a separate hypothesis fits nearly as well. */
    public boolean ambiguous() { return alternate != null; }

    /** Horizontal 1-sigma radius from the quadratic-model covariance. */
    public double sigmaHorizontal() { return Math.sqrt(cov[0] + cov[4]); }
    /** Vertical 1-sigma (from the z variance). */
    public double sigmaVertical() { return Math.sqrt(cov[8]); }

    /**
     * Normalized squared error of a reference position against this solution (use with a known
     * ground truth in evaluation): nees ~ chi2 distributed with 3 dof when the model holds.
     */
    public double nees(double[] truth) {
        double[] e = {truth[0] - x[0], truth[1] - x[1], truth[2] - x[2]};
        // Solves cov * ci = e instead of inverting, and a null result makes the score NaN.
        // Example: e = (1, 0, 0) with a diagonal cov whose x variance is 4 gives 0.25.
        double[] ci = Mat3.solve(cov, e);
        if (ci == null) return Double.NaN;
        return e[0] * ci[0] + e[1] * ci[1] + e[2] * ci[2];
    }

    /** Wilson-Hilferty approximation of the chi-square upper quantile used as the consistency gate. */
    static double chi2Bound(int dof) {
        // With no spare degrees of freedom there is no test: the infinite bound lets every such
        // fit pass.
        if (dof <= 0) return Double.POSITIVE_INFINITY;
        double a = 2.0 / (9.0 * dof);
        double base = 1.0 - a + Math.sqrt(a) * 3.09; // z = 3.09 => ~0.1% upper tail
        // Example: dof = 1 gives a ≈ 0.222, base ≈ 2.234 and a bound near 11.16; dof = 2 gives
        // about 14.13.
        return dof * base * base * base;
    }
}

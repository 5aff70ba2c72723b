package com.valbeno.dronehunter.dsp;

/**
 * Sparse tone recovery for irregularly timed I/Q samples.
 *
 * <p>Fits a sparse sum of complex sinusoids directly to (t, re, im):
 * model s(t) = Σ_k a_k e^{j 2π f_k t}, with frequencies f_k taken from a
 * caller-supplied candidate grid.
 *
 * <p>Method: greedy Orthogonal-Matching-Pursuit. OMP picks the grid tone that
 * best correlates with the residual, re-solves the least-squares amplitudes of
 * all chosen tones, updates the residual, and repeats.
 */
public final class SparseRecovery {

    /** Recovered model: tones in selection order, amps as complex (re, im). */
    public static final class Result {
        /** Frequency of each recovered tone. */
        public double[] freqs;
        /** Complex amplitude real part per tone. */
        public double[] ampRe;
        /** Complex amplitude imaginary part per tone. */
        public double[] ampIm;
    }

    private SparseRecovery() {
    }

    /**
     * OMP recovery.
     *
     * @param timeSec sample times
     * @param re sample I
     * @param im sample Q
     * @param gridHz candidate frequencies
     * @param maxTones maximum number of tones to extract
     */
    public static Result omp(int[] timeSec, double[] re, double[] im,
                              double[] gridHz, int maxTones) {
        // Times are whole numbers, so grid frequencies differing by a whole number give the same
        // tone. For example, 0.25 and 1.25 cannot be told apart and make the normal equations
        // singular. re and im need at least n entries.
        int n = timeSec.length;
        int g = gridHz.length;
        double[] rRe = re.clone();
        double[] rIm = im.clone();
        // maxTones of zero yields an empty result; a negative value throws.
        int[] chosen = new int[maxTones];

        double[][] coeffs = new double[2][0];
        int m = 0;
        for (int it = 0; it < maxTones && m < maxTones; it++) {
            // Pick the grid tone with max projection of the residual onto
            // e^{j2πf t}.
            int bestF = -1;
            // Starting below zero means some unchosen tone always wins, even with zero projection.
            // There is no residual stopping rule: the loop ends only after maxTones picks or once
            // every grid entry is chosen.
            double bestP = -1;
            for (int j = 0; j < g; j++) {
                // Skip already-chosen frequencies.
                boolean done = false;
                for (int i = 0; i < m; i++) if (chosen[i] == j) { done = true; break; }
                if (done) continue;
                double f = gridHz[j];
                double cRe = 0, cIm = 0;
                for (int t = 0; t < n; t++) {
                    double ang = -2 * Math.PI * f * timeSec[t];
                    double ca = Math.cos(ang), cb = Math.sin(ang);
                    // Residual times e^{-j2πft}; the squared magnitude of this sum is the
                    // correlation score.
                    cRe += ca * rRe[t] - cb * rIm[t];
                    cIm += ca * rIm[t] + cb * rRe[t];
                }
                double pw = cRe * cRe + cIm * cIm;
                if (pw > bestP) { bestP = pw; bestF = j; }
            }
            if (bestF < 0) break;
            chosen[m] = bestF;
            m++; // freqs are chosen[0..m-1]

            // Normal equations G c = b for the m chosen tones.
            double[][] G = new double[m][m];
            double[][] Gi = new double[m][m];
            double[] b = new double[m];
            double[] bi = new double[m];
            for (int a = 0; a < m; a++) {
                double fa = gridHz[chosen[a]];
                for (int bidx = 0; bidx < m; bidx++) {
                    double fb = gridHz[chosen[bidx]];
                    double gR = 0, gI = 0;
                    for (int t = 0; t < n; t++) {
                        double ang = 2 * Math.PI * (fb - fa) * timeSec[t];
                        gR += Math.cos(ang);
                        gI += Math.sin(ang);
                    }
                    G[a][bidx] = gR;
                    Gi[a][bidx] = gI;
                }
                double sr = 0, si = 0;
                for (int t = 0; t < n; t++) {
                    double ang = -2 * Math.PI * fa * timeSec[t];
                    double ca = Math.cos(ang), cb = Math.sin(ang);
                    // The right-hand side projects the original samples, not the residual, so all
                    // amplitudes are re-fit jointly and earlier ones may shift.
                    sr += ca * re[t] - cb * im[t];
                    si += ca * im[t] + cb * re[t];
                }
                b[a] = sr;
                bi[a] = si;
            }
            coeffs = solveComplex(G, Gi, b, bi);

            // Residual = data - Σ coeffs · e^{j2πf t}
            for (int t = 0; t < n; t++) {
                double rr = re[t], ri = im[t];
                for (int a = 0; a < m; a++) {
                    double ang = 2 * Math.PI * gridHz[chosen[a]] * timeSec[t];
                    double ca = Math.cos(ang), cb = Math.sin(ang);
                    double cr = coeffs[0][a], ci = coeffs[1][a];
                    rr -= cr * ca - ci * cb;
                    ri -= cr * cb + ci * ca;
                }
                rRe[t] = rr;
                rIm[t] = ri;
            }
        }

        Result out = new Result();
        out.freqs = new double[m];
        out.ampRe = new double[m];
        out.ampIm = new double[m];
        for (int i = 0; i < m; i++) {
            out.freqs[i] = gridHz[chosen[i]];
            out.ampRe[i] = coeffs[0].length > i ? coeffs[0][i] : 0;
            out.ampIm[i] = coeffs[1].length > i ? coeffs[1][i] : 0;
        }
        return out;
    }

    /** Synthesize the complex tone sum at time t. */
    public static double[] synth(Result r, int t) {
        double re = 0, im = 0;
        for (int i = 0; i < r.freqs.length; i++) {
            // t must be in the same time units as the timeSec used for the fit.
            double ang = 2 * Math.PI * r.freqs[i] * t;
            double ca = Math.cos(ang), cb = Math.sin(ang);
            re += r.ampRe[i] * ca - r.ampIm[i] * cb;
            im += r.ampRe[i] * cb + r.ampIm[i] * ca;
        }
        return new double[]{re, im};
    }

    /** Solve NxN complex linear system M x = rhs via Gauss-Jordan elimination
     *  with partial pivoting. Returns real+imag coefficients [2][N]. */
    private static double[][] solveComplex(double[][] Mr, double[][] Mi,
                                            double[] rr, double[] ri) {
        int n = rr.length;
        double[][] ar = new double[n][n];
        double[][] ai = new double[n][n];
        // Working copies leave the caller's matrices and vectors unchanged.
        for (int i = 0; i < n; i++) System.arraycopy(Mr[i], 0, ar[i], 0, n);
        for (int i = 0; i < n; i++) System.arraycopy(Mi[i], 0, ai[i], 0, n);
        double[] br = rr.clone();
        double[] bi = ri.clone();

        for (int k = 0; k < n; k++) {
            int piv = k;
            // mag is the squared magnitude, which is enough for ordering; the 1e-15 cut below also
            // applies to that square.
            double best = mag(ar[k][k], ai[k][k]);
            for (int i = k + 1; i < n; i++) {
                double m = mag(ar[i][k], ai[i][k]);
                if (m > best) { best = m; piv = i; }
            }
            if (piv != k) {
                double[] tr = ar[piv]; ar[piv] = ar[k]; ar[k] = tr;
                double[] ti = ai[piv]; ai[piv] = ai[k]; ai[k] = ti;
                double tbr = br[piv]; br[piv] = br[k]; br[k] = tbr;
                double tbi = bi[piv]; bi[piv] = bi[k]; bi[k] = tbi;
            }
            double pr = ar[k][k], pi = ai[k][k];
            // A near-zero pivot column is left unreduced. If the pivot is exactly zero, the clamp
            // in cdiv makes its coefficient 0.
            if (mag(pr, pi) < 1e-15) continue;
            // Rows above and below the pivot are both cleared, leaving a diagonal system for the
            // final division.
            for (int i = 0; i < n; i++) {
                if (i == k) continue;
                double[] f = cdiv(ar[i][k], ai[i][k], pr, pi);
                // Row k is already zero left of column k, so elimination starts at k.
                for (int j = k; j < n; j++) {
                    double[] p = cmul(f[0], f[1], ar[k][j], ai[k][j]);
                    ar[i][j] -= p[0];
                    ai[i][j] -= p[1];
                }
                double[] br2 = cmul(f[0], f[1], br[k], bi[k]);
                br[i] -= br2[0];
                bi[i] -= br2[1];
            }
        }
        for (int k = 0; k < n; k++) {
            double[] s = cdiv(br[k], bi[k], ar[k][k], ai[k][k]);
            br[k] = s[0];
            bi[k] = s[1];
        }
        return new double[][]{br, bi};
    }

    private static double[] cdiv(double ar, double ai, double br, double bi) {
        double d = br * br + bi * bi;
        // The clamp keeps a zero divisor from producing NaN or infinity.
        if (d < 1e-300) d = 1e-300;
        return new double[]{(ar * br + ai * bi) / d, (ai * br - ar * bi) / d};
    }

    private static double[] cmul(double ar, double ai, double br, double bi) {
        return new double[]{ar * br - ai * bi, ar * bi + ai * br};
    }

    private static double mag(double r, double i) {
        return r * r + i * i;
    }
}

/*
 * Estimates the frequencies and complex amplitudes of a few complex exponentials in a short record
 * of complex samples. The public estimate builds forward and backward linear-prediction normal
 * equations, solves them with solveComplex and finds the prediction polynomial's roots with
 * durandKerner. It keeps the roots nearest the unit circle as frequencies, then amplitudes solves
 * a second least-squares system through solveComplex. synth rebuilds the fitted signal at any
 * sample index. All methods are static and share no state between calls.
 */
package com.valbeno.dronehunter.dsp;

/**
 * Sub-bin frequency estimation for complex samples.
 * <p>
 * Fits a forward-backward linear-prediction polynomial of order m (with a
 * small diagonal loading), finds its roots with Durand-Kerner, keeps the nExp
 * roots closest to the unit circle as the signal poles z_k = e^{j2*pi*f_k},
 * and then least-squares fits the complex amplitude of each pole.
 * Frequencies are in cycles per sample.
 */
public final class SuperResolution {

    private SuperResolution() {}

    /**
     * Output of estimate: freqs holds cycles per sample sorted in ascending order, magz holds the
     * radius of each chosen root in the same order, and ampRe/ampIm are the fitted complex
     * amplitudes for those frequencies.
     */
    public static final class Result {
        public double[] freqs;
        public double[] ampRe;
        public double[] ampIm;
        public double[] magz;
    }

    public static Result estimate(float[] xRe, float[] xIm, int nExp) {
        // Default prediction order, for example n=64 and nExp=2 gives max(4, min(32, 62)) = 32.
        int m = Math.max(nExp * 2, Math.min(xRe.length / 2, xRe.length - 2));
        return estimate(xRe, xIm, nExp, m);
    }

    public static Result estimate(float[] xRe, float[] xIm, int nExp, int m) {
        int n = xRe.length;
        // The order is capped at n-1 so that the forward pass has at least one target sample.
        if (m > n - 1) m = n - 1;

        double[][] R0r = new double[m][m], R0i = new double[m][m];
        double[] r0 = new double[m], r1 = new double[m];

        // Forward pass: each x[k] is predicted from the m earlier samples. R accumulates
        // conj(u_i)*u_j over the lag vectors and r accumulates x[k]*conj(u_i), with real parts in
        // R0r/r0 and imaginary parts in R0i/r1.
        for (int k = m; k < n; k++) {
            for (int i = 0; i < m; i++) {
                double uR = xRe[k - 1 - i], uI = xIm[k - 1 - i];
                r0[i] += xRe[k] * uR + xIm[k] * uI;
                r1[i] += xIm[k] * uR - xRe[k] * uI;
                for (int j = 0; j < m; j++) {
                    double vR = xRe[k - 1 - j], vI = xIm[k - 1 - j];
                    R0r[i][j] += uR * vR + uI * vI;
                    R0i[i][j] += vI * uR - vR * uI;
                }
            }
        }
        // Backward pass: the conjugated samples x[k+1..k+m] predict conj(x[k]), and the result is
        // added to the same sums. This gives the forward-backward normal equations.
        for (int k = 0; k < n - m; k++) {
            double uR = xRe[k], uI = -xIm[k];
            for (int i = 0; i < m; i++) {
                double vR = xRe[k + 1 + i], vI = -xIm[k + 1 + i];
                r0[i] += vR * uR + vI * uI;
                r1[i] += vR * uI - vI * uR;
                for (int j = 0; j < m; j++) {
                    double wR = xRe[k + 1 + j], wI = -xIm[k + 1 + j];
                    R0r[i][j] += vR * wR + vI * wI;
                    R0i[i][j] += wI * vR - wR * vI;
                }
            }
        }

        double trace = 0;
        for (int i = 0; i < m; i++) trace += R0r[i][i];
        // Diagonal loading of one thousandth of the mean diagonal power keeps the system solvable
        // when the record holds fewer than m components.
        double lam = trace * 1e-3 / m;
        for (int i = 0; i < m; i++) R0r[i][i] += lam;

        double[][] q = solveComplex(R0r, R0i, r0, r1);

        // Builds the monic polynomial z^m - q1 z^(m-1) - ... - qm with the highest power first,
        // which is the layout polyEval and durandKerner expect.
        double[] coef = new double[m + 1];
        double[] coefI = new double[m + 1];
        coef[0] = 1.0;
        for (int i = 1; i <= m; i++) {
            coef[i] = -q[0][i - 1];
            coefI[i] = -q[1][i - 1];
        }

        double[][] roots = durandKerner(coef, coefI);

        double[] freq = new double[m];
        double[] magz  = new double[m];
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) {
            // The root angle over 2*pi gives the frequency in cycles per sample, in the range -0.5
            // to 0.5.
            freq[i] = Math.atan2(roots[1][i], roots[0][i]) / (2.0 * Math.PI);
            magz[i]  = Math.hypot(roots[0][i], roots[1][i]);
            order[i] = i;
        }
        // Ranks the roots by their distance from the unit circle, because signal poles sit near
        // |z|=1 while extra roots tend to fall inside it.
        java.util.Arrays.sort(order, (a, b) -> Double.compare(Math.abs(magz[a] - 1), Math.abs(magz[b] - 1)));

        double[] outFreq = new double[nExp];
        double[] outMag  = new double[nExp];
        // order has m entries, so nExp must not exceed the effective m.
        for (int i = 0; i < nExp; i++) {
            outFreq[i] = freq[order[i]];
            outMag[i]  = magz[order[i]];
        }
        // Exchange sort puts the chosen frequencies in ascending order and moves each radius with
        // its frequency.
        for (int i = 0; i < nExp; i++) for (int j = i + 1; j < nExp; j++) {
            if (outFreq[j] < outFreq[i]) {
                double t = outFreq[i]; outFreq[i] = outFreq[j]; outFreq[j] = t;
                t = outMag[i]; outMag[i] = outMag[j]; outMag[j] = t;
            }
        }

        Result res = new Result();
        res.freqs = outFreq;
        res.magz  = outMag;
        // res.freqs must already be set, because amplitudes reads it to build the exponential
        // basis.
        amplitudes(xRe, xIm, res);
        return res;
    }

    /**
     * Returns {re, im} of the sum of amp_k * e^{j*2*pi*f_k*offset}. Offset 0 lines up with the
     * first input sample, so offsets outside the record extrapolate the model.
     */
    public static double[] synth(Result res, int offset) {
        double zr = 0, zi = 0;
        for (int i = 0; i < res.freqs.length; i++) {
            double ph = 2 * Math.PI * res.freqs[i] * offset;
            double c = Math.cos(ph), s = Math.sin(ph);
            zr += res.ampRe[i] * c - res.ampIm[i] * s;
            zi += res.ampRe[i] * s + res.ampIm[i] * c;
        }
        return new double[]{zr, zi};
    }

    /**
     * Least squares for the amplitudes: A+jB = E^H E and r+js = E^H x, where column a of E is
     * e^{j*2*pi*f_a*i}. Solving gives the amplitudes that minimise the residual.
     */
    private static void amplitudes(float[] xRe, float[] xIm, Result res) {
        int n = xRe.length;
        int k = res.freqs.length;
        double[][] A = new double[k][k], B = new double[k][k];
        double[] r = new double[k], s = new double[k];
        for (int i = 0; i < n; i++) {
            for (int a = 0; a < k; a++) {
                double ph = 2 * Math.PI * res.freqs[a] * i;
                double ca = Math.cos(ph), sa = Math.sin(ph);
                r[a] += xRe[i] * ca + xIm[i] * sa;
                s[a] += xIm[i] * ca - xRe[i] * sa;
                for (int b = 0; b < k; b++) {
                    double ph2 = 2 * Math.PI * res.freqs[b] * i;
                    double cb = Math.cos(ph2), sb = Math.sin(ph2);
                    A[a][b] += ca * cb + sa * sb;
                    B[a][b] += sb * ca - cb * sa;
                }
            }
        }
        double[][] sol = solveComplex(A, B, r, s);
        res.ampRe = sol[0];
        res.ampIm = sol[1];
    }

    /**
     * Finds all roots of a monic complex polynomial at once. Each step moves root i by p(z_i)
     * divided by the product of (z_i - z_j) over the other roots. Updates are made in place, so
     * later roots in the same sweep already use the moved earlier ones.
     */
    private static double[][] durandKerner(double[] coef, double[] coefI) {
        int deg = coef.length - 1;
        double[] zr = new double[deg], zi = new double[deg];
        // The starting points are successive powers of 0.4+0.9j, which has a modulus of about
        // 0.985. This spreads them on a spiral with no symmetric pairs.
        double re = 1, im = 0;
        for (int i = 0; i < deg; i++) {
            zr[i] = re; zi[i] = im;
            double nr = re * (0.4) - im * (0.9);
            double ni = re * (0.9) + im * (0.4);
            re = nr; im = ni;
        }
        for (int it = 0; it < 800; it++) {
            double maxStep = 0;
            for (int i = 0; i < deg; i++) {
                double[] p = polyEval(coef, coefI, zr[i], zi[i]);
                double dr = 1, di = 0;
                for (int j = 0; j < deg; j++) {
                    if (j == i) continue;
                    double ddr = zr[i] - zr[j], ddi = zi[i] - zi[j];
                    double nr = dr * ddr - di * ddi;
                    double ni = dr * ddi + di * ddr;
                    dr = nr; di = ni;
                }
                double[] div = cdiv(p[0], p[1], dr, di);
                zr[i] -= div[0]; zi[i] -= div[1];
                double step = Math.hypot(div[0], div[1]);
                if (step > maxStep) maxStep = step;
            }
            // Stops early once the largest correction in a sweep is below 1e-13, and otherwise
            // stops after 800 sweeps.
            if (maxStep < 1e-13) break;
        }
        return new double[][]{zr, zi};
    }

    /**
     * Horner evaluation with the coefficients ordered from the highest power down.
     */
    private static double[] polyEval(double[] cr, double[] ci, double zr, double zi) {
        double pr = cr[0], pi = ci[0];
        for (int i = 1; i < cr.length; i++) {
            double nr = pr * zr - pi * zi + cr[i];
            double ni = pr * zi + pi * zr + ci[i];
            pr = nr; pi = ni;
        }
        return new double[]{pr, pi};
    }

    /**
     * Complex Gauss-Jordan elimination with partial pivoting on squared magnitude. It works on
     * copies, so the caller's matrices and vectors are left untouched. The result is {real, imag}.
     */
    private static double[][] solveComplex(double[][] aRe, double[][] aIm, double[] yRe, double[] yIm) {
        int n = yRe.length;
        double[][] mr = new double[n][n], mi = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(aRe[i], 0, mr[i], 0, n);
            System.arraycopy(aIm[i], 0, mi[i], 0, n);
        }
        double[] vr = yRe.clone(), vi = yIm.clone();
        for (int col = 0; col < n; col++) {
            int pv = col; double best = mr[col][col] * mr[col][col] + mi[col][col] * mi[col][col];
            for (int r = col + 1; r < n; r++) {
                double v = mr[r][col] * mr[r][col] + mi[r][col] * mi[r][col];
                if (v > best) { best = v; pv = r; }
            }
            if (pv != col) {
                double[] t = mr[pv]; mr[pv] = mr[col]; mr[col] = t;
                    t = mi[pv]; mi[pv] = mi[col]; mi[col] = t;
                double t2 = vr[pv]; vr[pv] = vr[col]; vr[col] = t2;
                    t2 = vi[pv]; vi[pv] = vi[col]; vi[col] = t2;
            }
            double dr = mr[col][col], di = mi[col][col];
            // A column with a pivot magnitude squared below 1e-18 is not eliminated. Its final
            // division then relies on the denominator floor in cdiv.
            if (dr * dr + di * di < 1e-18) continue;
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                double[] f = cdiv(mr[r][col], mi[r][col], dr, di);
                for (int c = col; c < n; c++) {
                    mr[r][c] -= f[0] * mr[col][c] - f[1] * mi[col][c];
                    mi[r][c] -= f[0] * mi[col][c] + f[1] * mr[col][c];
                }
                vr[r] -= f[0] * vr[col] - f[1] * vi[col];
                vi[r] -= f[0] * vi[col] + f[1] * vr[col];
            }
        }
        for (int i = 0; i < n; i++) {
            double[] d = cdiv(vr[i], vi[i], mr[i][i], mi[i][i]);
            vr[i] = d[0]; vi[i] = d[1];
        }
        return new double[][]{vr, vi};
    }

    /**
     * Computes n*conj(d)/|d|^2. For example, 1/(0+1j) gives {0, -1}. A denominator below 1e-300 is
     * raised to 1e-300, so a zero divisor yields a huge value rather than NaN.
     */
    private static double[] cdiv(double nr, double ni, double dr, double di) {
        double den = dr * dr + di * di;
        if (den < 1e-300) den = 1e-300;
        return new double[]{(nr * dr + ni * di) / den, (ni * dr - nr * di) / den};
    }
}

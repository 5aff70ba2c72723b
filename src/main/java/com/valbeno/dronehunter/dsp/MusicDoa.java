package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Multi-source MUSIC bearings on a uniform line array.
 *
 * <p>Element m sees a source at angle θ from broadside with phase ψ = 2π·d·m·sin θ, d being the
 * spacing in wavelengths. The noise subspace is taken from the sample covariance's eigenvectors;
 * the Hermitian matrix is solved as its real 2M×2M form [[Re, −Im], [Im, Re]] by cyclic Jacobi,
 * where every complex eigenvalue appears twice.</p>
 */
public final class MusicDoa {

    /** Scan step of the pseudospectrum, refined by a parabola through each peak. */
    private static final double STEP_DEG = 0.1;

    private MusicDoa() {}

    /** Bearings in degrees from broadside, strongest pseudospectrum peak first. */
    public static final class Result {
        public double[] anglesDeg;
    }

    /**
     * @param re       {@code [element][snapshot]} real parts
     * @param im       {@code [element][snapshot]} imaginary parts
     * @param nSources sources to resolve; clamped to 1..M−1
     */
    public static Result estimate(double[][] re, double[][] im, int nSources, double spacingWavelengths) {
        int m = re.length, t = re[0].length;
        int k = Math.max(1, Math.min(m - 1, nSources));
        double[][] a = new double[2 * m][2 * m];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < m; j++) {
                double sr = 0, si = 0;
                for (int s = 0; s < t; s++) {
                    sr += re[i][s] * re[j][s] + im[i][s] * im[j][s];
                    si += im[i][s] * re[j][s] - re[i][s] * im[j][s];
                }
                sr /= t; si /= t;
                a[i][j] = sr; a[i + m][j + m] = sr;
                a[i][j + m] = -si; a[i + m][j] = si;
            }
        double[][] v = new double[2 * m][2 * m];
        double[] eig = jacobi(a, v);
        // The 2(M−k) smallest eigenvalues of the real form span the noise subspace.
        int nNoise = 2 * (m - k);
        Integer[] order = new Integer[2 * m];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (x, y) -> Double.compare(eig[x], eig[y]));

        int steps = (int) Math.round(180 / STEP_DEG);
        double[] p = new double[steps + 1];
        for (int g = 0; g <= steps; g++) {
            double psi = 2 * Math.PI * spacingWavelengths * Math.sin(Math.toRadians(-90 + g * STEP_DEG));
            double q = 0;
            for (int e = 0; e < nNoise; e++) {
                int c = order[e];
                double dot = 0;
                for (int i = 0; i < m; i++) dot += v[i][c] * Math.cos(psi * i) + v[i + m][c] * Math.sin(psi * i);
                q += dot * dot;
            }
            p[g] = 1.0 / Math.max(q, 1e-15);
        }
        List<double[]> peaks = new ArrayList<>();
        for (int g = 1; g < steps; g++) {
            if (p[g] <= p[g - 1] || p[g] < p[g + 1]) continue;
            double den = p[g - 1] - 2 * p[g] + p[g + 1];
            double frac = den != 0 ? 0.5 * (p[g - 1] - p[g + 1]) / den : 0;
            peaks.add(new double[] { -90 + (g + frac) * STEP_DEG, p[g] });
        }
        peaks.sort((x, y) -> Double.compare(y[1], x[1]));
        Result r = new Result();
        r.anglesDeg = new double[Math.min(k, peaks.size())];
        for (int i = 0; i < r.anglesDeg.length; i++) r.anglesDeg[i] = peaks.get(i)[0];
        return r;
    }

    /** Eigenvalues of symmetric {@code a} (destroyed); eigenvectors into the columns of {@code v}. */
    private static double[] jacobi(double[][] a, double[][] v) {
        int n = a.length;
        for (int i = 0; i < n; i++) v[i][i] = 1;
        for (int sweep = 0; sweep < 60; sweep++) {
            double off = 0, diag = 0;
            for (int i = 0; i < n; i++) {
                diag += a[i][i] * a[i][i];
                for (int j = i + 1; j < n; j++) off += a[i][j] * a[i][j];
            }
            if (off <= 1e-24 * Math.max(diag, 1e-300)) break;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++) {
                    if (a[p][q] == 0) continue;
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double tn = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) tn = 1;
                    double c = 1 / Math.sqrt(tn * tn + 1), s = tn * c;
                    for (int r = 0; r < n; r++) {
                        double arp = a[r][p], arq = a[r][q];
                        a[r][p] = c * arp - s * arq;
                        a[r][q] = s * arp + c * arq;
                    }
                    for (int r = 0; r < n; r++) {
                        double apr = a[p][r], aqr = a[q][r];
                        a[p][r] = c * apr - s * aqr;
                        a[q][r] = s * apr + c * aqr;
                    }
                    for (int r = 0; r < n; r++) {
                        double vrp = v[r][p], vrq = v[r][q];
                        v[r][p] = c * vrp - s * vrq;
                        v[r][q] = s * vrp + c * vrq;
                    }
                }
        }
        double[] d = new double[n];
        for (int i = 0; i < n; i++) d[i] = a[i][i];
        return d;
    }
}

package com.valbeno.dronehunter.dsp;

/**
 * Direction finding over an array of receivers, all at the same carrier/bin.
 *
 * <p>Inputs:
 * <ul>
 *   <li>element positions {@code positions[n] = {x, y, z}} in metres,
 *       east/north/up from a shared origin</li>
 *   <li>the complex snapshots of each element, as separate re/im arrays
 *       {@code [element][sample]}</li>
 * </ul>
 * Output bearings are {@code {azimuth, elevation}} in radians in the ENU
 * frame of those positions: azimuth measured clockwise from north, in
 * {@code [0, 2pi)}, and elevation above the local horizontal in
 * {@code [0, pi/2]}.
 *
 * <p>The steering phase of an element at {@code d} is
 * {@code 2*pi*d.k/wavelength} with
 * {@code k = [cos(el)sin(az), cos(el)cos(az), sin(el)]}.
 *
 * <p>Pure functions, no state.
 */
public final class ArrayDf {
    /**
     * Element positions, the snapshots and the bearing convention are described in the class
     * comment; the methods here keep no state between calls.
     */
    private ArrayDf() {}

    /** Conventional delay-and-sum (Bartlett) beamformer: scan every
     *  direction, pick the strongest. {@code positions} {@code [p][3]} m,
     *  {@code re/im} {@code [p][k]} snapshots, {@code wavelength} m. */
    public static double[] bartlett(double[][] positions, float[][] re, float[][] im,
                                    double wavelength, int azSteps, int elSteps) {
        double[][] cov = covariance(re, im);                  // Re plane, Im plane, {n}
        return scan(positions, wavelength, azSteps, elSteps,
                dir -> bartlettPower(positions, cov, wavelength,
                        dir[0], dir[1]));
    }

    /** MUSIC subspace beamformer: project the steering vector off the noise
     *  subspace of the snapshot covariance. Assumes one dominant source. */
    public static double[] music(double[][] positions, float[][] re, float[][] im,
                                 double wavelength, int azSteps, int elSteps,
                                 boolean forwardBackward) {
        double[][] cov = covariance(re, im);
        if (forwardBackward) forwardBackward(cov);            // coherent-source rescue
        // Holds the single dominant (signal) eigenvector, not a noise basis; musicPower turns it
        // into the noise projection as n - |a^H v|^2.
        double[][] noiseBasis = topEigenvector(cov);          // [2][...]: signal dir
        return scan(positions, wavelength, azSteps, elSteps,
                dir -> musicPower(positions, noiseBasis, wavelength,
                        dir[0], dir[1]));
    }

    // ---- covariance ----

    /** Sample covariance {@code R[i][j] = <x_i conj(x_j)>} over the bin's
     *  snapshots. Returns {@code [3][]}: real plane {@code [n*n]}, imaginary
     *  plane {@code [n*n]}, and {@code {n}}. */
    static double[][] covariance(float[][] re, float[][] im) {
        // Needs at least one element, and every element must hold at least as many samples as
        // element 0's shorter re/im row. With no snapshots each entry is 0/0, i.e. NaN.
        int n = re.length;
        int snaps = Math.min(re[0].length, im[0].length);
        double[] rRe = new double[n * n];
        double[] rIm = new double[n * n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                double sr = 0, si = 0;
                for (int s = 0; s < snaps; s++) {
                    // x_i * conj(x_j)
                    double xr = re[i][s], xi = im[i][s];
                    double yr = re[j][s], yi = im[j][s];
                    sr += xr * yr + xi * yi;
                    // Imaginary part of (xr + j xi)(yr - j yi).
                    si += xi * yr - xr * yi;
                }
                // Row-major flat storage: entry (i, j) lives at i*n + j, e.g. (1, 2) at 6 when n =
                // 4.
                rRe[i * n + j] = sr / snaps;
                rIm[i * n + j] = si / snaps;
            }
        // n rides along as a double so one array carries both the matrix and its size.
        return new double[][]{rRe, rIm, {n}};
    }

    /** Forward-backward averaging: {@code R <- (R + J R* J)/2}. Makes the
     *  covariance robust to two coherent sources. In place. */
    static void forwardBackward(double[][] cov) {
        int n = (int) cov[2][0];
        double[] rRe = cov[0], rIm = cov[1];
        // The copies are read while the originals are overwritten; reading in place would mix
        // already-averaged entries back in at the mirrored index.
        double[] tRe = rRe.clone(), tIm = rIm.clone();
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                // conj(R) at the reversed index
                int r = n - 1, a = i * n + j, b = (r - i) * n + (r - j);
                rRe[a] = (tRe[a] + tRe[b]) * 0.5;
                // The imaginary part is subtracted because the mirrored entry enters conjugated.
                rIm[a] = (tIm[a] - tIm[b]) * 0.5;
            }
    }

    /** Dominant eigenvector of the Hermitian covariance by power iteration —
     *  the signal direction (we want ONLY it: every other eigenvector of R
     *  is noise, so "noise" = n-1 others = everything but this). Returns
     *  the unit vector {@code [2][n]} (re, im). Up to 80 iterations; no
     *  LAPACK dependency. */
    static double[][] topEigenvector(double[][] cov) {
        int n = (int) cov[2][0];
        double[] rRe = cov[0], rIm = cov[1];
        double[] vRe = new double[n], vIm = new double[n];
        // Real, equal-weight unit start vector; power iteration reaches the dominant eigenvector
        // as long as this start is not orthogonal to it.
        java.util.Arrays.fill(vRe, 1.0 / Math.sqrt(n));
        // Always 80 rounds unless R v vanishes; there is no convergence test, so each call costs
        // 80 O(n^2) matrix-vector products.
        for (int it = 0; it < 80; it++) {
            double[] nRe = new double[n], nIm = new double[n];
            for (int i = 0; i < n; i++) {
                double sr = 0, si = 0;
                for (int j = 0; j < n; j++) {
                    int a = i * n + j;
                    sr += rRe[a] * vRe[j] - rIm[a] * vIm[j];
                    si += rRe[a] * vIm[j] + rIm[a] * vRe[j];
                }
                nRe[i] = sr;
                nIm[i] = si;
            }
            double norm = 0;
            for (int i = 0; i < n; i++) norm += nRe[i] * nRe[i] + nIm[i] * nIm[i];
            norm = Math.sqrt(norm);
            // R v is numerically zero (e.g. an all-zero covariance): stop and keep the last unit
            // vector rather than divide by zero.
            if (norm < 1e-300) break;
            for (int i = 0; i < n; i++) {
                vRe[i] = nRe[i] / norm;
                vIm[i] = nIm[i] / norm;
            }
        }
        // The overall phase of the result is arbitrary; musicPower only uses |a^H v|^2, which
        // ignores it.
        return new double[][]{vRe, vIm};
    }

    // ---- spectrum scan + peak refinement ----

    interface Spectrum { double at(double[] dir); }  // dir = {az, el} rad

    /** Coarse grid over az [0,2pi) x el [0,pi/2], then 9x9 zoom windows
     *  around the best cell, so the answer is not quantised to the grid. */
    static double[] scan(double[][] pos, double wavelength, int azSteps,
                         int elSteps, Spectrum s) {
        // Starts below every finite power so the first finite sample always becomes the best; a
        // NaN power never does.
        double bestP = -Double.MAX_VALUE, bestAz = 0, bestEl = 0;
        for (int ai = 0; ai < azSteps; ai++) {
            double az = 2 * Math.PI * ai / azSteps;
            // Inclusive upper bound so both horizon and zenith are sampled; azSteps and elSteps
            // must each be at least 1.
            for (int ei = 0; ei <= elSteps; ei++) {
                double el = (Math.PI / 2) * ei / elSteps;
                double p = s.at(new double[]{az, el});
                if (p > bestP) { bestP = p; bestAz = az; bestEl = el; }
            }
        }
        // +-1 coarse cell, 9x9 fine grid, 3 zoom rounds
        double azSpan = 2 * Math.PI / azSteps, elSpan = (Math.PI / 2) / elSteps;
        for (int round = 0; round < 3; round++) {
            // Each round centres on the best point found before it, even if the best moves during
            // the round.
            double cAz = bestAz, cEl = bestEl;
            // Quarter-span steps over -4..4 cover +-1 span. With azSteps = 360 the azimuth step
            // goes 1 deg coarse, then 0.25, 1/16 and 1/64 deg over the three rounds.
            for (int i = -4; i <= 4; i++)
                for (int j = -4; j <= 4; j++) {
                    // Azimuth is left unwrapped here; the steering phase is periodic in az and
                    // norm2pi folds the result at the end.
                    double az = cAz + i * azSpan / 4;
                    double el = clampEl(cEl + j * elSpan / 4);
                    double p = s.at(new double[]{az, el});
                    if (p > bestP) { bestP = p; bestAz = az; bestEl = el; }
                }
            azSpan /= 4; elSpan /= 4;
        }
        return new double[]{norm2pi(bestAz), bestEl};
    }

    // ---- steering vector + the two spectra ----

    /** Steering phase {@code 2*pi*d.k/wavelength} per element. Writes its
     *  cos/sin into the two output rows. */
    public static void steer(double[][] pos, double wavelength, double az,
                             double el, double[] cos, double[] sin) {
        // Wavenumber in rad/m. cos and sin must hold at least pos.length entries.
        double k = 2 * Math.PI / wavelength;
        double kx = Math.cos(el) * Math.sin(az);
        double ky = Math.cos(el) * Math.cos(az);
        double kz = Math.sin(el);
        for (int p = 0; p < pos.length; p++) {
            double d = (pos[p][0] * kx + pos[p][1] * ky + pos[p][2] * kz) * k;
            cos[p] = Math.cos(d);
            sin[p] = Math.sin(d);
        }
    }

    /** Bartlett power {@code P(d) = a(d)^H . R . a(d)}. */
    static double bartlettPower(double[][] pos, double[][] rCov, double wl,
                                double az, double el) {
        int n = pos.length;
        double[] ar = new double[n], ai = new double[n];
        steer(pos, wl, az, el, ar, ai);
        double[] rRe = rCov[0], rIm = rCov[1];
        double sr = 0;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                // conj(a_i) * R_ij * a_j ; the real part of a^H R a suffices
                // because R (and therefore the quadratic form) is Hermitian.
                double arConj = ar[i] * ar[j] + ai[i] * ai[j]; // Re(conj(a_i) a_j)
                double aiConj = ar[i] * ai[j] - ai[i] * ar[j]; // Im(conj(a_i) a_j)
                int idx = i * n + j;
                sr += arConj * rRe[idx] - aiConj * rIm[idx];
            }
        return sr;
    }

    /** MUSIC pseudo-spectrum {@code 1/(a^H . Vn . Vn^H . a)} where
     *  {@code vn} holds the NOISE eigenvectors. Implemented via the single
     *  signal eigenvector: {@code a^H.Vn.Vn^H.a = n - |a^H.v|^2}, which
     *  keeps this O(n) per direction instead of an n^3 product. */
    static double musicPower(double[][] pos, double[][] vSig, double wl,
                             double az, double el) {
        int n = pos.length;
        double[] ar = new double[n], ai = new double[n];
        steer(pos, wl, az, el, ar, ai);
        double[] vRe = vSig[0], vIm = vSig[1];
        // a^H . v
        double hr = 0, hi = 0;
        for (int i = 0; i < n; i++) {
            hr += vRe[i] * ar[i] + vIm[i] * ai[i];   // conj(a_i)*v_i, real
            hi += vRe[i] * ai[i] - vIm[i] * ar[i];
        }
        double proj = hr * hr + hi * hi;             // |a^H.v|^2
        // Each steering entry has unit modulus, so |a|^2 = n, and v is unit length, so proj is at
        // most n; the floor caps the peak at 1e9 where a lines up with v.
        return 1.0 / Math.max(n - proj, 1e-9);
    }

    // ---- helpers ----

    private static double clampEl(double el) {
        if (el < 0) el = 0;
        if (el > Math.PI / 2) el = Math.PI / 2;
        return el;
    }

    private static double norm2pi(double az) {
        az %= 2 * Math.PI;
        // Java % keeps the sign of the dividend, so a negative angle needs 2pi added to land in
        // [0, 2pi).
        return az < 0 ? az + 2 * Math.PI : az;
    }
}

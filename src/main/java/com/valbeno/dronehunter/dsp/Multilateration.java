package com.valbeno.dronehunter.dsp;

/**
 * TDOA multilateration: estimates a 2-D emitter position from receiver
 * positions and the arrival-time differences measured across them.
 *
 * Each receiver pair constrains the emitter to a hyperbola;
 * intersecting them with Gauss-Newton pins it down. Callers should
 * check {@link Fix#converged} and {@link Fix#residual} before trusting
 * the result.
 **/
public final class Multilateration {

    public static final double C = 299_792_458.0;  // m/s

    public static final class Fix {
        public double x, y;        // meters in the local frame
        public double residual;    // RMS TDOA-equivalent range error (m)
        public int iterations;
        public boolean converged;
    }

    private Multilateration() {
    }

    /**
     * Solve for the emitter position given mic world positions
     * {xi, yi} and arrival delays tau_i (seconds, arrival at mic i minus
     * arrival at mic 0; delays[0] is not used).
     * Uses mic 0 as the reference; needs at least 3 mics.
     */
    public static Fix solveTdoa(double[][] mics, double[] delays) {
        int n = mics.length;
        Fix f = new Fix();
        // With fewer than three mics no fix is attempted. The Fix keeps x = y = 0, iterations = 0
        // and converged = false.
        if (n < 3) return f;
        // Initial guess: centroid of the mics
        double x = 0, y = 0;
        for (double[] m : mics) {
            x += m[0];
            y += m[1];
        }
        x /= n;
        y /= n;

        // At most 60 Gauss-Newton steps are taken. If a step never drops below 0.1 mm, the last
        // iterate is returned with converged still false.
        for (int iter = 0; iter < 60; ++iter) {
            double r0 = dist(x, y, mics[0]);
            // Normal equations for J (2x2): JtJ * d = -Jt r
            double a00 = 0, a01 = 0, a11 = 0, b0 = 0, b1 = 0, sse = 0;
            int used = 0;
            for (int i = 1; i < n; ++i) {
                // delays[i] * C turns seconds into meters, so a 1 us delay is about 299.8 m of
                // range difference. The 1e-9 floors below keep the gradient finite when the
                // estimate lands exactly on a mic.
                double ri = dist(x, y, mics[i]);
                // Residual: predicted range difference minus measured (m)
                double res = ri - r0 - delays[i] * C;
                // Jacobian row: d(ri-r0)/dx, /dy
                double gx = (x - mics[i][0]) / Math.max(1e-9, ri)
                        - (x - mics[0][0]) / Math.max(1e-9, r0);
                double gy = (y - mics[i][1]) / Math.max(1e-9, ri)
                        - (y - mics[0][1]) / Math.max(1e-9, r0);
                a00 += gx * gx;
                a01 += gx * gy;
                a11 += gy * gy;
                b0 += gx * res;
                b1 += gy * res;
                sse += res * res;
                ++used;
            }
            double det = a00 * a11 - a01 * a01;
            // A near-singular JtJ ends the loop. On the first pass that leaves iterations and
            // residual at 0, so a zero residual says nothing unless converged is set.
            if (Math.abs(det) < 1e-9) break;
            // Step = -(JtJ)^-1 * Jt r
            double dx = -(a11 * b0 - a01 * b1) / det;
            double dy = -(a00 * b1 - a01 * b0) / det;
            x += dx;
            y += dy;
            f.iterations = iter + 1;
            // The residual is measured at the position before this step, so it trails the returned
            // x, y by one update.
            f.residual = Math.sqrt(sse / Math.max(1, used));
            if (Math.hypot(dx, dy) < 1e-4) {
                f.converged = true;
                break;
            }
        }
        f.x = x;
        f.y = y;
        return f;
    }

    /**
     * Algebraic range-based solve: subtracting the last circle's
     * equation from the others linearizes the system into A x = b,
     * solved by least squares. Here ranges[] are absolute distances
     * (meters) from mics[] to the emitter.
     */
    public static Fix solveRanges(double[][] mics, double[] ranges) {
        int n = mics.length;
        Fix f = new Fix();
        if (n < 3) return f;
        // The last mic is the reference. Subtracting its circle from circle i cancels x^2 and y^2
        // and leaves the linear row ax*x + ay*y = bb.
        int ref = n - 1;
        double xr = mics[ref][0], yr = mics[ref][1], r0 = ranges[ref];
        // Normal equations of the linearized system
        double a00 = 0, a01 = 0, a11 = 0, b0 = 0, b1 = 0;
        for (int i = 0; i < n - 1; ++i) {
            double ax = 2.0 * (mics[i][0] - xr);
            double ay = 2.0 * (mics[i][1] - yr);
            double bb = r0 * r0 - ranges[i] * ranges[i]
                    + (mics[i][0] * mics[i][0] - xr * xr)
                    + (mics[i][1] * mics[i][1] - yr * yr);
            a00 += ax * ax;
            a01 += ax * ay;
            a11 += ay * ay;
            b0 += ax * bb;
            b1 += ay * bb;
        }
        double det = a00 * a11 - a01 * a01;
        // Collinear mics make every row parallel and det near 0. The Fix is then returned at (0,
        // 0) with converged false.
        if (Math.abs(det) < 1e-9) return f;
        f.x = (a11 * b0 - a01 * b1) / det;
        f.y = (a00 * b1 - a01 * b0) / det;
        double sse = 0;
        for (int i = 0; i < n; ++i) {
            double r = dist(f.x, f.y, mics[i]) - ranges[i];
            sse += r * r;
        }
        f.residual = Math.sqrt(sse / n);
        // A direct solve always reports converged. The residual is the only quality signal; it is
        // the RMS range error over all n mics, including the reference.
        f.converged = true;
        return f;
    }

    private static double dist(double x, double y, double[] m) {
        return Math.hypot(x - m[0], y - m[1]);
    }
}

package com.valbeno.dronehunter.dsp;

/**
 * Modulation classifier for BPSK / QPSK / 8PSK / 16QAM, based on the normalized
 * 4th-order cumulants C40 and C42, evaluated at the CFO found by a grid search.
 */
public final class AmcCumulants {

    public enum Mod { BPSK, QPSK, PSK8, QAM16 }

    /**
     * Order must match the rows of REF; classify returns the entry at the index of the nearest REF
     * row.
     */
    private static final Mod[] REF_MOD = {Mod.BPSK, Mod.QPSK, Mod.PSK8, Mod.QAM16};
    /** Normalized (C40, C42) references. */
    private static final double[][] REF = {{2, 2}, {1, 1}, {0, 1}, {0.68, 0.68}};

    public static final class Features { public double c40, c42, power; }

    private AmcCumulants() {}

    public static Features features(float[] re, float[] im) {
        int n = re.length;
        double power = 0;
        for (int i = 0; i < n; i++) power += re[i] * re[i] + im[i] * im[i];
        // Empty input makes power 0/0, so every feature is NaN and classify keeps the first entry.
        power /= n;

        // Coarse CFO search over ±0.02 cycles/sample maximizing the 4th-order
        // moment magnitude, then a finer search around the best coarse value.
        double s = 1.0 / Math.sqrt(power + 1e-20);
        double bestCfo = 0, best = -1;
        for (int k = -60; k <= 60; k++) {
            // 121 coarse points spaced 1/3000 from -0.02 to +0.02 cycles/sample; strict > keeps
            // the earliest CFO on ties.
            double cfo = k * 0.0003333333333333333;
            double mom = cumulantsAt(re, im, s, cfo)[2];
            if (mom > best) { best = mom; bestCfo = cfo; }
        }
        double base = bestCfo;
        // Starting below any magnitude forces the fine pass to set bestCfo to its own maximum.
        double refined = -1;
        // 41 fine points spaced 1/60000 cover exactly one coarse step on either side of the coarse
        // winner.
        for (int k = -20; k <= 20; k++) {
            double cfo = base + k * 1.6666666666666667e-05;
            double mom = cumulantsAt(re, im, s, cfo)[2];
            if (mom > refined) { refined = mom; bestCfo = cfo; }
        }
        double[] mo = cumulantsAt(re, im, s, bestCfo);
        Features f = new Features();
        f.power = power;
        f.c40 = mo[0];
        f.c42 = mo[1];
        return f;
    }

    /** Returns {|C40|, |C42|, 4th-order moment magnitude}, normalized, at the given CFO. */
    private static double[] cumulantsAt(float[] re, float[] im, double s, double cfo) {
        int n = re.length;
        double m20r = 0, m20i = 0, m21r = 0, m40r = 0, m40i = 0, m41r = 0;
        for (int i = 0; i < n; i++) {
            double ang = -2 * Math.PI * cfo * i, c = Math.cos(ang), sn = Math.sin(ang);
            double zr = (re[i] * s) * c - (im[i] * s) * sn;
            double zi = (re[i] * s) * sn + (im[i] * s) * c;
            double z2r = zr * zr - zi * zi, z2i = 2 * zr * zi;
            double a2r = zr * zr + zi * zi;
            m20r += z2r; m20i += z2i;
            m21r += a2r;
            m40r += z2r * z2r - z2i * z2i;
            m40i += 2 * z2r * z2i;
            m41r += a2r * a2r;
        }
        m20r /= n; m20i /= n; m21r /= n; m40r /= n; m40i /= n; m41r /= n;
        double absC20sq = m20r * m20r + m20i * m20i;
        double absC21sq = m21r * m21r;
        // C40 = M40 - 3 * M20^2, C42 = M42 - |M20|^2 - 2 * M21^2
        double c40r = m40r - (m20r * m20r - m20i * m20i) * 3, c40i = m40i - m20r * 2 * m20i * 3;
        double c42r = m41r - absC20sq - 2 * absC21sq;
        // Dividing by M21 squared removes the signal scale; the small term keeps all-zero input
        // finite.
        double den = absC21sq + 1e-20;
        // Magnitudes drop the sign, so the REF values act as absolute values.
        return new double[]{Math.sqrt(c40r * c40r + c40i * c40i) / den,
                Math.abs(c42r) / den,
                Math.sqrt(m40r * m40r + m40i * m40i) / den};
    }

    public static Mod classify(float[] re, float[] im) {
        Features f = features(re, im);
        double best = Double.MAX_VALUE; int bi = 0;
        for (int r = 0; r < REF.length; r++) {
            double d1 = f.c40 - REF[r][0], d2 = f.c42 - REF[r][1];
            double d = d1 * d1 + d2 * d2;
            if (d < best) { best = d; bi = r; }
        }
        return REF_MOD[bi];
    }
}

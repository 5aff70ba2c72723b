package com.valbeno.dronehunter.dsp;

/**
 * Pure-Java estimation helpers for phone-as-DF. Kept free of Android types so they
 * can run under a plain JVM.
 */
public final class DirectionFinder {

    private DirectionFinder() {}

    /** Result of a rotation sweep. */
    public static final class Bearing {
        public double bearingDeg;   // 0..360, compass degrees
        public double strength;     // amplitude of the fitted cosine (signal swing)
        public double confidence;   // 0..1, how much of the variance the fit explains
        public int samples;
    }

    /**
     * Estimate the bearing from which a signal is strongest by rotating the phone
     * through 360°. Fits the mean-removed power as a*cosθ + b*sinθ and reports the
     * heading where that fit peaks. Returns a default result when there are fewer
     * than 3 samples or the headings don't span enough directions.
     *
     * @param headingsDeg azimuth readings at each sample, degrees, 0..360
     * @param powerDb per-sample signal strength in dB (relative)
     */
    public static Bearing estimate(double[] headingsDeg, double[] powerDb) {
        // Arrays of unequal length use only the shorter common prefix.
        int n = Math.min(headingsDeg.length, powerDb.length);
        Bearing b = new Bearing();
        b.samples = n;
        // Fewer than 3 samples return bearing 0, strength 0 and confidence 0.
        if (n < 3) return b;
        // Mean power so we fit the modulation, not the overall RF level.
        double mean = 0;
        for (int i = 0; i < n; i++) mean += powerDb[i];
        mean /= n;
        // Linear least-squares fit of powerDb ≈ mean + a*cos(theta) + b*sin(theta).
        // Closed form: normal equations for the two basis functions cos and sin.
        double scc = 0, sss = 0, scs = 0, scy = 0, ssy = 0;
        for (int i = 0; i < n; i++) {
            double th = Math.toRadians(headingsDeg[i]);
            double c = Math.cos(th), s = Math.sin(th);
            double y = powerDb[i] - mean;
            scy += y * c; ssy += y * s;
            // The cross term scs corrects for unevenly spread headings.
            scc += c * c; sss += s * s; scs += c * s;
        }
        double det = scc * sss - scs * scs;
        // The determinant is near zero when headings span too little, e.g. all at 0° or 180°,
        // where every sine is 0.
        if (Math.abs(det) < 1e-9) return b;
        double a = (scy * sss - ssy * scs) / det;
        double bb = (ssy * scc - scy * scs) / det;
        // Peak where the gradient of this fit goes to 0, which happens
        // at atan2(bb, a). (Solving dp/dθ = −a sinθ + b cosθ = 0.)
        b.bearingDeg = (Math.toDegrees(Math.atan2(bb, a)) + 360) % 360;
        // The amplitude is the peak-above-mean swing in dB.
        b.strength = Math.hypot(a, bb);
        // confidence: fraction of swept variance explained by the fit
        double ssPred = 0, ssTot = 0;
        for (int i = 0; i < n; i++) {
            double th = Math.toRadians(headingsDeg[i]);
            double pred = a * Math.cos(th) + bb * Math.sin(th);
            double y = powerDb[i] - mean;
            ssPred += pred * pred;
            ssTot += y * y;
        }
        // A flat power trace gives confidence 0, and the ratio is clamped to 0..1.
        b.confidence = ssTot > 1e-9 ? Math.max(0, Math.min(1, ssPred / ssTot)) : 0;
        return b;
    }
}

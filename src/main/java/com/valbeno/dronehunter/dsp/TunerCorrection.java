package com.valbeno.dronehunter.dsp;

/**
 * PPM crystal-error correction math for RTL-SDR dongles with a 28.8 MHz
 * reference crystal.
 *
 * <p>A positive PPM means the crystal runs fast, so the tuned frequency lands
 * at {@code f_requested × (1 + ppm/1e6)}.
 */
public final class TunerCorrection {

    /** RTL2832U nominal reference crystal — the number ppm error is measured against. */
    public static final long NOMINAL_XTAL_HZ = 28_800_000L;

    /** Accepted correction range (±200 ppm). */
    public static final int MAX_ABS_PPM = 200;

    private TunerCorrection() {
    }

    /** Clamp a stored/proposed PPM into the safe driver range. */
    public static int clampPpm(int ppm) {
        // Out-of-range values saturate instead of failing. For example, 350 becomes 200 and -999
        // becomes -200.
        return Math.max(-MAX_ABS_PPM, Math.min(MAX_ABS_PPM, ppm));
    }

    /** Predicted crystal rate at the given PPM (for display/diagnostics). */
    public static double effectiveXtalHz(int ppm) {
        // Example: 50 ppm gives 28,800,000 × 1.00005 = 28,801,440 Hz.
        return NOMINAL_XTAL_HZ * (1.0 + clampPpm(ppm) / 1e6);
    }

    /**
     * Predicted absolute error, in Hz, that the given PPM causes on a
     * requested frequency; it grows in proportion to the frequency.
     */
    public static double errorHzAt(long requestedFreqHz, int ppm) {
        // Example: 50 ppm at 1,090,000,000 Hz is off by 54,500 Hz. A negative ppm gives a negative
        // error.
        return requestedFreqHz * (clampPpm(ppm) / 1e6);
    }

    /**
     * PPM change that corresponds to an error of {@code toleranceHz} at
     * {@code referenceFreqHz}. Returns {@link #MAX_ABS_PPM} for a
     * non-positive reference frequency.
     */
    public static double maxPpmForTolerance(long referenceFreqHz, double toleranceHz) {
        if (referenceFreqHz <= 0) return MAX_ABS_PPM;
        // Example: 1,000 Hz at 100 MHz is 10 ppm. Unlike the other methods, this result is not
        // clamped.
        return toleranceHz * 1e6 / referenceFreqHz;
    }
}

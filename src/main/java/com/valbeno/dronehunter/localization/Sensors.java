/*
 * Turns acoustic arrival delays between two node positions into range-difference TDOA
 * measurements. Each builder computes the temperature-dependent speed of sound and scales the
 * delay and its timing sigma by it. It then adds a propagation term from propagationSigma in
 * quadrature before passing the result to Measurement.tdoa or Measurement.tdoaCandidates. No state
 * is held; every method is static.
 */
package com.valbeno.dronehunter.localization;

/** Sensor-specific helpers for building measurements from raw observations. */
public final class Sensors {

    private Sensors() {}

    /** Speed of sound in dry air at the given temperature in Celsius: c = 331.3 * sqrt(1 + T/273.15). */
    public static double speedOfSound(double celsius) {
        // Scales the 0 °C value by the square root of the absolute-temperature ratio; at 20 °C
        // this gives 331.3 * sqrt(1.0732) ≈ 343.2 m/s, and below -273.15 °C the root argument is
        // negative and the result is NaN.
        return 331.3 * Math.sqrt(1.0 + celsius / 273.15);
    }

    /**
     * TDOA between two node positions from a measured arrival delay, converted to a range
     * difference with the speed of sound at the given temperature, plus a 1-sigma uncertainty.
     */
    public static Measurement acousticTdoa(double[] a, double[] b, double deltaTSeconds,
                                           double sigmaTSeconds, double celsius) {
        // Zero temperature and position sigmas make both propagation terms zero, so the final
        // sigma is just sigmaTSeconds * c.
        return acousticTdoa(a, b, deltaTSeconds, sigmaTSeconds, celsius, 0.0, 0.0);
    }

    /**
     * TDOA with an added propagation uncertainty.
     *
     * <p>The timing sigma converted to a range sigma is combined in quadrature with
     * {@link #propagationSigma}.</p>
     */
    public static Measurement acousticTdoa(double[] a, double[] b, double deltaTSeconds,
                                           double sigmaTSeconds, double celsius,
                                           double temperatureSigmaCelsius,
                                           double positionSigmaMeters) {
        double c = speedOfSound(celsius);
        // Example at 20 °C: a 10 ms delay becomes about 3.43 m of range difference, and a 0.1 ms
        // timing sigma becomes about 0.034 m.
        double range = deltaTSeconds * c;
        double rawSigma = sigmaTSeconds * c;
        double modelSigma = propagationSigma(a, b, range, celsius,
                temperatureSigmaCelsius, positionSigmaMeters);
        return Measurement.tdoa(a, b, range,
                Math.sqrt(rawSigma * rawSigma + modelSigma * modelSigma));
    }

    /**
     * TDOA measurement with several candidate delays. Each candidate is converted to a range
     * difference; the propagation uncertainty is estimated from the first candidate.
     */
    public static Measurement acousticTdoaCandidates(double[] a, double[] b, double[] deltaTSeconds,
                                                     double sigmaTSeconds, double celsius,
                                                     double temperatureSigmaCelsius,
                                                     double positionSigmaMeters) {
        double c = speedOfSound(celsius);
        double[] ranges = new double[deltaTSeconds.length];
        for (int i = 0;  i < ranges.length; i++) ranges[i] = deltaTSeconds[i] * c;
        double rawSigma = sigmaTSeconds * c;
        // Only the first candidate's range sets the temperature term, so all candidates share one
        // sigma; an empty delay array fails here on ranges[0].
        double modelSigma = propagationSigma(a, b, ranges[0], celsius,
                temperatureSigmaCelsius, positionSigmaMeters);
        return Measurement.tdoaCandidates(a, b, ranges,
                Math.sqrt(rawSigma * rawSigma + modelSigma * modelSigma));
    }

    /**
     * Range-difference uncertainty from unmodeled acoustic propagation. The two terms (horizontal
     * baseline scaled by the last parameter over the speed of sound, and the temperature-induced
     * speed error over the shorter of range and baseline) are combined as independent 1-sigma inputs.
     */
    public static double propagationSigma(double[] a, double[] b, double range, double celsius,
                                          double temperatureSigmaCelsius,
                                          double positionSigmaMeters) {
        double c = speedOfSound(celsius);
        // The baseline uses only the x and y components, while the temperature term below uses
        // Measurement.dist on the full arrays.
        double baseline = Math.hypot(b[0] - a[0], b[1] - a[1]);
        double positionSigma = baseline * positionSigmaMeters / c;
        // The relative speed error dc/c equals dT / (2 * (273.15 + T)) under the square-root law;
        // e.g. 10 m with a 2 °C sigma at 20 °C gives 10 * 2 / 586.3 ≈ 0.034 m.
        double temperatureSigma = Math.min(Math.abs(range), Measurement.dist(a, b))
                * temperatureSigmaCelsius / (2.0 * (273.15 + celsius));
        return Math.sqrt(positionSigma * positionSigma + temperatureSigma * temperatureSigma);
    }
}

package com.valbeno.dronehunter.localization;

/**
 * Cross-device RF TDOA with clock correction from a sync signal sent at a known position: the clock
 * offset between nodes A and B is the sync's measured TDOA minus its geometric TDOA. Two such offsets,
 * one before and one after, are interpolated at the fractional position {@code frac} and subtracted from
 * the measured TDOA.
 */
public final class RfClockSync {

  private RfClockSync() {}

  /**
   * Propagation speed in m/s. It turns metres into seconds in offset and seconds back into metres
   * in tdoa.
   */
  public static final double C = 299_702_547.0;

  /** Clock offset (s) of B relative to A: the sync's measured TDOA minus its geometric TDOA from {@code syncSource}. */
  public static double offset(double[] syncSource, double[] nodeA, double[] nodeB, double syncMeasured) {
    // Example: a sync 300 m farther from B than from A has a geometric TDOA of about 1.0 µs, so a
    // measured 3.0 µs leaves an offset of about 2.0 µs.
    return syncMeasured - (Measurement.dist(syncSource, nodeB) - Measurement.dist(syncSource, nodeA)) / C;
  }

  /**
   * Corrected TDOA (s) = measured − ((1−frac)·offset(syncBefore) + frac·offset(syncAfter)), with
   * {@code frac} in [0,1].
   */
  public static double tdoaSeconds(double[] syncSource, double[] nodeA, double[] nodeB, double syncBefore,
      double measured, double syncAfter, double frac) {
    // The negated comparisons also reject a NaN frac.
    if (!(frac >= 0.0) || !(frac <= 1.0)) throw new IllegalArgumentException("frac " + frac);
    return measured - ((1.0 - frac) * offset(syncSource, nodeA, nodeB, syncBefore)
        + frac * offset(syncSource, nodeA, nodeB, syncAfter));
  }

  /**
   * One-sigma of the corrected TDOA (s):
   * {@code sqrt(2·sigmaAnchorA² + 2·sigmaAnchorB²·((1−frac)²+frac²) + sigmaClkGps²)}.
   */
  public static double sigmaSeconds(double sigmaAnchorA, double sigmaAnchorB, double frac, double sigmaClkGps) {
    double fa = 1.0 - frac, fb = frac;
    // At frac = 0.5 the B term reduces to sigmaAnchorB²; at frac 0 or 1 it is 2·sigmaAnchorB².
    return Math.sqrt(2.0 * sigmaAnchorA * sigmaAnchorA
        + 2.0 * sigmaAnchorB * sigmaAnchorB * (fa * fa + fb * fb)
        + sigmaClkGps * sigmaClkGps);
  }

  /** Assemble a corrected TDOA {@link Measurement} between nodes A and B. See {@link #tdoaSeconds} / {@link #sigmaSeconds}. */
  public static Measurement tdoa(double[] syncSource, double[] nodeA, double[] nodeB, double syncBefore,
      double measured, double syncAfter, double frac,
      double sigmaAnchorA, double sigmaAnchorB, double sigmaClkGps) {
    double dt = tdoaSeconds(syncSource, nodeA, nodeB, syncBefore, measured, syncAfter, frac);
    double sigmaM = C * sigmaSeconds(sigmaAnchorA, sigmaAnchorB, frac, sigmaClkGps);
    // Value and sigma are both scaled by C into metres, the units Measurement.tdoa works in.
    return Measurement.tdoa(nodeA, nodeB, dt * C, sigmaM);
  }
}

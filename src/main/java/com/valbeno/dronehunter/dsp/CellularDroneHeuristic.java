package com.valbeno.dronehunter.dsp;

/**
 * Scores the cellular-modem drone class as detection-only.
 *
 * <p>Combines caller-supplied indicators into a suspicion score in [0,1] with a rationale and an
 * operator recommendation. It never claims to decode or attribute cellular content.
 *
 * <p>Assumes caller-supplied booleans / a duty-cycle fraction; signal acquisition is out of scope.
 */
public final class CellularDroneHeuristic {

  private CellularDroneHeuristic() {}

  /** Observable evidence assessed for a cellular-drone suspicion. */
  public static final class Evidence {
    /** A cellular emitter was detected nearby. */
    public boolean cellDetectedNearby;

    /** Uplink duty-cycle fraction in [0,1]. */
    public double uplinkDutyCycle;

    /** The emitter appears to be airborne. */
    public boolean emitterAirborne;

    /** The uplink shows a persistent (non-browsing) pattern. */
    public boolean persistentUplink;

    /** A drone ID has been decoded on another channel. */
    public boolean corroboratingDroneId;
  }

  /** Suspicion result; never claims a decodable identity. */
  public static final class Result {
    public double suspicion;        // [0,1]
    public String rationale;        // indicators that fired
    public String recommendation;   // operator guidance
    public boolean contentDecodable = false; // cellular content cannot be read passively
  }

  /**
   * e must not be null. The weights add up to at most 1.10, which the final clamp brings back to
   * 1.
   */
  public static Result assess(Evidence e) {
    Result r = new Result();
    StringBuilder why = new StringBuilder();
    double s = 0;

    if (e.corroboratingDroneId) {
      s += 0.55; why.append("drone ID corroborated on another channel; ");
    }
    if (e.emitterAirborne) {
      s += 0.25; why.append("emitter appears airborne; ");
    }
    if (e.persistentUplink) {
      s += 0.15; why.append("persistent (non-browsing) uplink pattern; ");
    }
    if (e.cellDetectedNearby) {
      s += 0.05; why.append("active cell nearby; ");
    }
    // Only duty cycle above 50% adds, scaled linearly up to +0.10 at 100%.
    double ul = Math.max(0, Math.min(1, (e.uplinkDutyCycle - 0.5) / 0.5));
    // Example: a duty cycle of 0.8 gives (0.8 − 0.5) / 0.5 = 0.6, adding 0.06.
    s += 0.10 * ul;

    // Without any cellular indicator, cap the suspicion at 0.5.
    boolean cellSignal = e.cellDetectedNearby || e.persistentUplink || e.uplinkDutyCycle > 0.5;
    if (!cellSignal) {
      s = Math.min(s, 0.5);
      why.append("no cellular indicator observed; ");
    }

    r.suspicion = Math.max(0, Math.min(1, s));
    r.rationale = why.length() == 0 ? "no cellular-drone indicators" : why.toString().trim();
    // Reaching 0.6 needs a corroborating drone ID plus a cellular cue, e.g. 0.55 + 0.05 for a
    // nearby cell.
    r.recommendation = r.suspicion >= 0.6
        ? "Cross-cue optical/acoustic; cellular content cannot be decoded passively."
        : "Insufficient evidence; keep monitoring other channels (Remote ID / FPV / control link).";
    return r;
  }
}

package com.valbeno.dronehunter.localization;

/**
 * One scalar observation {@code value} with standard deviation {@code sigma}, predicting itself from a
 * candidate position via {@link #predict(double[])} — the scalar residual is {@code (value − predict(p)) / sigma},
 * with {@link #gradient} its Jacobian row. See the factories below ({@link #tdoa}, {@link #tdoaCandidates},
 * {@link #range}, {@link #height}, {@link #azimuth}, {@link #elevation}) for the sensor models. Positive
 * residual means the candidate predicts a smaller value than observed.
 */
public abstract class Measurement {

  public final double value;
  public final double sigma;

  protected Measurement(double value, double sigma) {
    // Written as !(sigma > 0) so a NaN sigma is rejected along with zero and negative values.
    if (!(sigma > 0) || Double.isInfinite(sigma)) throw new IllegalArgumentException("sigma " + sigma);
    if (Double.isNaN(value) || Double.isInfinite(value)) throw new IllegalArgumentException("value " + value);
    this.value = value;
    this.sigma = sigma;
  }

  /** Predicted value at {@code p}, in the same units as {@code value}. */
  public abstract double predict(double[] p);

  /** Write the gradient of {@link #predict} at {@code p} into the caller's {@code [x,y,z]} array — no allocation. */
  public abstract void gradient(double[] p, double[] out);

  /** Standardized residual {@code (value − predict(p)) / sigma}. Override for circular (angular) quantities. */
  public double residual(double[] p) {
    return (value - predict(p)) / sigma;
  }

  /** A copy of this measurement carrying {@code newValue} (same sigma/kind). */
  public abstract Measurement withValue(double newValue);

  /** Short label for the fix/report rows. */
  public abstract String kind();

  /** TDOA between nodes {@code nodeA} (reference) and {@code nodeB}: predicts {@code |r−nodeB| − |r−nodeA|} (m). */
  public static Measurement tdoa(double[] nodeA, double[] nodeB, double valueM, double sigmaM) {
    return new Tdoa(nodeA, nodeB, valueM, sigmaM);
  }

  /**
   * TDOA with several candidate values: the residual uses whichever candidate is nearest the prediction
   * at the current estimate.
   */
  public static Measurement tdoaCandidates(double[] nodeA, double[] nodeB, double[] candidatesM, double sigmaM) {
    return new TdoaCandidates(nodeA, nodeB, candidatesM, sigmaM);
  }

  /** Slant range to {@code node}: predicts |r−node| (m). */
  public static Measurement range(double[] node, double valueM, double sigmaM) {
    return new Range(node, valueM, sigmaM);
  }

  /** Height: predicts {@code r.z}. */
  public static Measurement height(double valueZ, double sigmaM) {
    return new Height(valueZ, sigmaM);
  }

  /** Azimuth (rad, clockwise from +y / north) from {@code node}. */
  public static Measurement azimuth(double[] node, double valueRad, double sigmaRad) {
    return new Azimuth(node, valueRad, sigmaRad);
  }

  /** Elevation (rad above horizontal) from {@code node}. */
  public static Measurement elevation(double[] node, double valueRad, double sigmaRad) {
    return new Elevation(node, valueRad, sigmaRad);
  }

  // ---- implementations ----

  static double dist(double[] a, double[] b) {
    double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  static void addUnit(double[] r, double[] node, double sign, double[] out) {
    double d = dist(r, node);
    // Within 1e-9 m of the node the direction is undefined, so the term is skipped and contributes
    // zero.
    if (d < 1e-9) return;
    out[0] += sign * (r[0] - node[0]) / d;
    out[1] += sign * (r[1] - node[1]) / d;
    out[2] += sign * (r[2] - node[2]) / d;
  }

  static double[] copy3(double[] n) {
    if (n == null || n.length != 3) throw new IllegalArgumentException("need a 3-vector");
    return new double[] {n[0], n[1], n[2]};
  }

  /** Wrap an angle to [-pi, pi]. */
  static double wrap(double a) {
    while (a > Math.PI) a -= 2 * Math.PI;
    while (a < -Math.PI) a += 2 * Math.PI;
    return a;
  }

  static final class Tdoa extends Measurement {
    final double[] nodeA, nodeB;

    Tdoa(double[] nodeA, double[] nodeB, double valueM, double sigmaM) {
      super(valueM, sigmaM);
      this.nodeA = copy3(nodeA);
      this.nodeB = copy3(nodeB);
    }

    @Override
    public double predict(double[] p) {
      // Positive when p is farther from nodeB than from nodeA.
      return dist(p, nodeB) - dist(p, nodeA);
    }

    @Override
    public void gradient(double[] p, double[] out) {
      // unit(p−nodeB) − unit(p−nodeA), so the gradient length is at most 2.
      out[0] = out[1] = out[2] = 0.0;
      addUnit(p, nodeB, +1, out);
      addUnit(p, nodeA, -1, out);
    }

    @Override
    public Measurement withValue(double newValue) {
      return new Tdoa(nodeA, nodeB, newValue, sigma);
    }

    @Override
    public String kind() {
      return "tdoa";
    }
  }

  static final class TdoaCandidates extends Measurement {
    final double[] nodeA, nodeB, candidates;

    TdoaCandidates(double[] nodeA, double[] nodeB, double[] candidatesM, double sigmaM) {
      // An empty candidate array throws here, before the NaN check. value always equals
      // candidates[0].
      super(candidatesM[0], sigmaM); // seed = first candidate (chosen() resolves to the nearest one anyway)
      for (double c : candidatesM) if (Double.isNaN(c) || Double.isInfinite(c)) throw new IllegalArgumentException("candidate " + c);
      this.nodeA = copy3(nodeA);
      this.nodeB = copy3(nodeB);
      this.candidates = candidatesM.clone();
    }

    @Override
    public double predict(double[] p) {
      return dist(p, nodeB) - dist(p, nodeA); // residual() is overridden, so plain physical delta here
    }

    @Override
    public void gradient(double[] p, double[] out) { // of the physical delta
      out[0] = out[1] = out[2] = 0.0;
      addUnit(p, nodeB, +1, out);
      addUnit(p, nodeA, -1, out);
    }

    public double chosen(double[] p) {
      double predicted = predict(p), best = candidates[0];
      // Strict < keeps the earliest candidate on a tie. Example: candidates {10, −5} with
      // predicted −3 choose −5.
      for (double c : candidates) if (Math.abs(c - predicted) < Math.abs(best - predicted)) best = c;
      return best;
    }

    @Override
    public double residual(double[] p) {
      // The chosen candidate can switch as p moves, so the residual is piecewise. The gradient of
      // the physical delta holds within each piece.
      return (chosen(p) - predict(p)) / sigma;
    }

    @Override
    public Measurement withValue(double newValue) {
      double[] m = candidates.clone();
      // Only candidates[0] changes, and it also becomes the new value.
      m[0] = newValue; // replace the primary candidate; the others stay
      return new TdoaCandidates(nodeA, nodeB, m, sigma);
    }

    @Override
    public String kind() {
      return "tdoa*";
    }
  }

  static final class Range extends Measurement {
    final double[] node;

    Range(double[] node, double valueM, double sigmaM) {
      super(valueM, sigmaM);
      this.node = copy3(node);
    }

    @Override
    public double predict(double[] p) {
      return dist(p, node);
    }

    @Override
    public void gradient(double[] p, double[] out) {
      out[0] = out[1] = out[2] = 0.0;
      addUnit(p, node, +1, out);
    }

    @Override
    public Measurement withValue(double newValue) {
      return new Range(node, newValue, sigma);
    }

    @Override
    public String kind() {
      return "range";
    }
  }

  static final class Height extends Measurement {
    Height(double valueZ, double sigmaM) {
      super(valueZ, sigmaM);
    }

    @Override
    public double predict(double[] p) {
      return p[2];
    }

    @Override
    public void gradient(double[] p, double[] out) {
      out[0] = out[1] = 0.0;
      out[2] = 1.0;
    }

    @Override
    public Measurement withValue(double newValue) {
      return new Height(newValue, sigma);
    }

    @Override
    public String kind() {
      return "height";
    }
  }

  static final class Azimuth extends Measurement {
    final double[] node;

    Azimuth(double[] node, double valueRad, double sigmaRad) {
      super(valueRad, sigmaRad);
      this.node = copy3(node);
    }

    @Override
    public double predict(double[] p) {
      // atan2(dx, dy) is 0 toward +y and π/2 toward +x, which makes it clockwise from north.
      return Math.atan2(p[0] - node[0], p[1] - node[1]);
    }

    @Override // azimuth == atan2(dx,dy), so with xe=dx, ye=dy: dtheta = (ye*dx - xe*dy) / (xe^2 + ye^2)
    public void gradient(double[] p, double[] out) {
      double xe = p[0] - node[0], ye = p[1] - node[1], rr = xe * xe + ye * ye;
      // Directly above or below the node the azimuth is undefined, so the gradient is zeroed
      // rather than divided by about zero.
      if (rr < 1e-9) {
        out[0] = out[1] = out[2] = 0.0;
        return;
      }
      out[0] = ye / rr;
      out[1] = -xe / rr;
      out[2] = 0.0;
    }

    @Override
    public double residual(double[] p) {
      // Wrapped so angles near ±π compare correctly: value 3.1 with predicted −3.1 differs by 6.2,
      // which wraps to about −0.08 rad.
      return wrap(value - predict(p)) / sigma;
    }

    @Override
    public Measurement withValue(double newValue) {
      return new Azimuth(node, newValue, sigma);
    }

    @Override
    public String kind() {
      return "az";
    }
  }

  static final class Elevation extends Measurement {
    final double[] node;

    Elevation(double[] node, double valueRad, double sigmaRad) {
      super(valueRad, sigmaRad);
      this.node = copy3(node);
    }

    @Override
    public double predict(double[] p) {
      double xe = p[0] - node[0], ye = p[1] - node[1], ze = p[2] - node[2];
      return Math.atan2(ze, Math.hypot(xe, ye));
    }

    @Override // elevation = atan2(dz, rho), rho=hypot(dx,dy): dphi/d[x,y] = -dz*[dx,dy] / (r^2*rho), dphi/dz = rho / r^2
    public void gradient(double[] p, double[] out) {
      double xe = p[0] - node[0], ye = p[1] - node[1], ze = p[2] - node[2];
      double rho = Math.hypot(xe, ye), rr = xe * xe + ye * ye + ze * ze;
      // Straight above or below the node rho is about 0 and the denominator would vanish, so the
      // gradient is zeroed there.
      if (rho < 1e-6 || rr < 1e-12) {
        out[0] = out[1] = out[2] = 0.0;
        return;
      }
      double negZ = -ze, denom = rr * rho;
      out[0] = xe * negZ / denom;
      out[1] = negZ * ye / denom;
      out[2] = rho / rr;
    }

    @Override
    public double residual(double[] p) {
      return wrap(value - predict(p)) / sigma;
    }

    @Override
    public Measurement withValue(double newValue) {
      return new Elevation(node, newValue, sigma);
    }

    @Override
    public String kind() {
      return "el";
    }
  }
}

package com.valbeno.dronehunter.dsp;

/**
 * Cyclostationary detectors over a float I/Q buffer ({@code re}/{@code im}): cyclic
 * autocorrelation, cyclic-frequency and symbol-rate estimation, and cyclic-prefix (OFDM)
 * detection. Pure JVM math with no device dependency.
 */
public final class Cyclostationary {
  private Cyclostationary() {}

  /**
   * Cyclic autocorrelation of {@code x} at cyclic frequency {@code alpha} (cycles/sample) and lag
   * {@code lag}: the average of {@code x[n]·conj(x[n-lag])·exp(−j2πα·n)}. Returns {re, im}.
   */
  public static double[] cyclicAutocorr(float[] re, float[] im, double alpha, int lag) {
    int N = re.length;
    double accRe = 0, accIm = 0;
    int count = 0;
    // lag is expected to be at least 0 and im at least as long as re. The average runs over N −
    // lag products, and lag ≥ N yields {0, 0}.
    for (int n = Math.max(0, lag); n < N; n++) {
      double xr = re[n], xi = im[n];
      double yr = re[n - lag], yi = im[n - lag];
      double pr = xr * yr + xi * yi; // x[n]·conj(x[n-lag])
      double pi = xi * yr - xr * yi;
      // The phase uses the absolute index n, so the complex result depends on where the buffer
      // starts. alpha = 0 gives the plain lag autocorrelation.
      double ang = -2.0 * Math.PI * alpha * n;
      double ch = Math.cos(ang), sh = Math.sin(ang);
      // P += prod * e^{-j2παn}
      accRe += (pr * ch - pi * sh);
      accIm += (pr * sh + pi * ch);
      count++;
    }
    if (count == 0) return new double[] {0, 0};
    return new double[] {accRe / count, accIm / count};
  }

  /**
   * Conjugate cyclic autocorrelation: the average of {@code x[n]·x[n-lag]·exp(−j2πα·n)}, without
   * conjugating the delayed sample. Returns {re, im}.
   */
  public static double[] conjCyclicAutocorr(float[] re, float[] im, double alpha, int lag) {
    int N = re.length;
    double accRe = 0, accIm = 0;
    int count = 0;
    for (int n = Math.max(0, lag); n < N; n++) {
      double xr = re[n], xi = im[n];
      double yr = re[n - lag], yi = im[n - lag];
      // x[n]·x[n-lag]
      double pr = xr * yr - xi * yi;
      double pi = xr * yi + xi * yr;
      double ang = -2.0 * Math.PI * alpha * n;
      double ch = Math.cos(ang), sh = Math.sin(ang);
      accRe += (pr * ch - pi * sh);
      accIm += (pr * sh + pi * ch);
      count++;
    }
    if (count == 0) return new double[] {0, 0};
    return new double[] {accRe / count, accIm / count};
  }

  /** A cyclic frequency and its normalized strength. */
  public static final class Cyclic {
    public double alpha;
    public double strength;
  }

  /**
   * Strongest cyclic frequency on a grid of {@code numA} points in (aMin, aMax], with strength
   * normalized by the magnitude at α = 0.
   */
  public static Cyclic estimateCyclicFreq(float[] re, float[] im, int lag, double aMin, double aMax, int numA) {
    double[] p0 = cyclicAutocorr(re, im, 0, lag);
    // The 1e-12 keeps the division finite for an all-zero buffer.
    double p0mag = Math.sqrt(p0[0] * p0[0] + p0[1] * p0[1]) + 1e-12;
    Cyclic best = new Cyclic();
    // The grid starts at i = 1, so aMin itself is never tested. Example: aMin 0, aMax 0.5, numA
    // 100 tests 0.005 up to 0.5.
    for (int i = 1; i <= numA; i++) {
      double a = aMin + (aMax - aMin) * i / numA;
      double[] p = cyclicAutocorr(re, im, a, lag);
      double s = Math.sqrt(p[0] * p[0] + p[1] * p[1]) / p0mag;
      // Strict comparison from 0: if no strength is positive, the result stays alpha 0, strength
      // 0.
      if (s > best.strength) {
        best.strength = s;
        best.alpha = a;
      }
    }
    return best;
  }

  /**
   * Mean normalized cyclic strength at {@code alpha} across several lags:
   * {@code mean_lag |P(alpha)| / |P(0)|}.
   */
  private static double lineStrength(float[] re, float[] im, int[] lags, double alpha) {
    double sum = 0;
    for (int lag : lags) {
      double[] p0 = cyclicAutocorr(re, im, 0, lag);
      double p0m = Math.sqrt(p0[0] * p0[0] + p0[1] * p0[1]) + 1e-12;
      double[] pa = cyclicAutocorr(re, im, alpha, lag);
      sum += Math.sqrt(pa[0] * pa[0] + pa[1] * pa[1]) / p0m;
    }
    // lags must be non-empty; an empty array gives NaN.
    return sum / lags.length;
  }

  /**
   * Symbol-rate estimate: finds the grid peak of {@link #lineStrength}, then checks the
   * sub-harmonics peak/k for k = 2..4 (stopping below {@code aMin}) and keeps the lowest one whose
   * strength is at least {@code keepRatio} of the peak.
   */
  public static Cyclic estimateBaud(float[] re, float[] im, int[] lags, double aMin, double aMax, int numA, double keepRatio) {
    double best = -1;
    double bestA = 0;
    for (int i = 1; i <= numA; i++) {
      double a = aMin + (aMax - aMin) * i / numA;
      double s = lineStrength(re, im, lags, a);
      if (s > best) { best = s; bestA = a; }
    }
    double bestAlpha = bestA; // kept if no sub-harmonic qualifies
    // Later k overwrite earlier ones, so the lowest qualifying sub-harmonic wins. Example: a peak
    // at 0.2 with aMin 0.05 tests 0.1, 0.0667 and 0.05.
    for (int k = 2; k <= 4; k++) {
      double sub = bestA / k;
      if (sub < aMin) break;
      if (lineStrength(re, im, lags, sub) >= keepRatio * best) bestAlpha = sub;
    }
    Cyclic b = new Cyclic();
    b.alpha = bestAlpha;
    // Recomputed for the chosen alpha, so it can be below the peak strength.
    b.strength = lineStrength(re, im, lags, bestAlpha);
    return b;
  }

  // --- cyclic-prefix / OFDM detector ---

  /** CP profile: for each candidate position d, normalized correlation between x[d..d+len) and x[d+fftLen..d+fftLen+len). */
  public static double[] cpProfile(float[] re, float[] im, int fftLen, int cpLen) {
    int N = re.length;
    int span = fftLen + cpLen;
    // Empty when the buffer is no longer than fftLen + cpLen.
    double[] rho = new double[Math.max(0, N - span)];
    for (int d = 0; d < rho.length; d++) {
      double cr = 0, ci = 0, eng = 0;
      for (int j = 0; j < cpLen; j++) {
        double ar = re[d + j], ai = im[d + j];
        double br = re[d + fftLen + j], bi = im[d + fftLen + j];
        // x[d+j]·conj(x[d+fftLen+j])
        cr += ar * br + ai * bi;
        ci += ai * br - ar * bi;
        eng += ar * ar + ai * ai + br * br + bi * bi;
      }
      // |Σ a·conj(b)| over half the summed energy is at most 1. It equals 1 when the second
      // segment repeats the first, as a cyclic prefix does.
      rho[d] = eng > 0 ? Math.sqrt(cr * cr + ci * ci) / (eng * 0.5) : 0;
    }
    return rho;
  }

  /** A detected OFDM-with-CP candidate: the FFT size, the symbol period (FFT + CP) and the peak separation metric. */
  public static final class Ofdm {
    public boolean present;
    public double metric;
    public int nu;     // FFT length
    public int period; // fftLen + cpLen
  }

  public static Ofdm detectOfdm(float[] re, float[] im, int[] candidateFfts, int cpLen, double metricThr) {
    Ofdm best = new Ofdm();
    double bestMargin = -1;
    for (int fft : candidateFfts) {
      int nu = fft + cpLen;
      double[] rho = cpProfile(re, im, fft, cpLen);
      // At least two symbol periods of profile, so every fold bin averages two or more positions.
      if (rho.length < nu * 2) continue;
      double[] fold = new double[nu];
      int[] counts = new int[nu];
      for (int d = 0; d < rho.length; d++) {
        // Prefix correlation repeats every symbol period, so folding modulo nu stacks the peaks
        // into one bin.
        fold[d % nu] += rho[d];
        counts[d % nu]++;
      }
      double peakV = -1;
      int mi = 0;
      for (int p = 0; p < nu; p++) {
        fold[p] /= Math.max(1, counts[p]);
        if (fold[p] > peakV) {
          peakV = fold[p];
          mi = p;
        }
      }
      // off-peak baseline excluding ±cpLen of the peak (same wraparound mod nu)
      double sum = 0;
      int n = 0;
      for (int p = 0; p < nu; p++) {
        int dist = Math.abs(p - mi);
        // Circular distance. Example: fft 64, cp 16, nu 80, peak at bin 2: bin 79 is 3 away and is
        // excluded.
        if (Math.min(dist, nu - dist) > cpLen) {
          sum += fold[p];
          n++;
        }
      }
      // Fewer than two off-peak bins leave no usable spread, so this FFT size is skipped.
      if (n < 2) continue;
      double mean = sum / n, var = 0;
      for (int p = 0; p < nu; p++) {
        int dist = Math.abs(p - mi);
        if (Math.min(dist, nu - dist) > cpLen) var += (fold[p] - mean) * (fold[p] - mean);
      }
      double std = Math.sqrt(var / n) + 1e-9;
      double metric = (peakV - mean) / std;        // separation, not raw ρ
      double contrast = peakV - mean;              // candidates are ranked by raw contrast
      // Candidates compete on contrast, and present is then decided by the winner's metric only. A
      // lower-contrast size with a higher metric is never reported.
      if (contrast > bestMargin) {
        bestMargin = contrast;
        best.metric = metric;
        // best.nu holds the FFT length, while the local nu is the full period.
        best.nu = fft;
        best.period = nu;
      }
    }
    // If no candidate was scored, metric stays 0 and present is true only when metricThr ≤ 0.
    best.present = best.metric >= metricThr;
    return best;
  }
}

package com.valbeno.dronehunter.localization;

import com.valbeno.dronehunter.dsp.Fft;

import java.util.ArrayList;
import java.util.List;

/**
 * GCC-PHAT peak-picking. {@link #peaksOf} returns up to K local-maximum lag candidates rather than only
 * the global maximum. Lag in seconds, positive = the second channel arrives later.
 */
public final class Gcc {

  public static final int CANDIDATES = 6;

  /** A correlation peak: its lag in seconds and its envelope magnitude. */
  public static final class Peak {
    public final double lagS;
    public final double strength;
    Peak(double lagS, double strength) { this.lagS = lagS; this.strength = strength; }
  }

  private Gcc() {}

  /** GCC magnitude envelope over lags -maxLag..+maxLag (index = lag + maxLag), PHAT-whitened when {@code phat}. */
  public static double[] envelope(float[] x, float[] y, int maxLag, boolean phat) {
    return envelope(x, y, maxLag, phat, 1.0, 0.0, Double.MAX_VALUE);
  }

  /**
   * GCC envelope with a band applied: frequency bins (at sample rate {@code fs}) outside
   * [{@code fLowHz}, {@code fHighHz}] are zeroed.
   */
  public static double[] envelope(float[] x, float[] y, int maxLag, boolean phat,
                                  double fs, double fLowHz, double fHighHz) {
    // Zero-pad to a power of two at least x.length + y.length so the circular correlation does not
    // wrap onto itself; e.g. 1000 + 1000 samples give n = 2048.
    int n = 1;
    while (n < x.length + y.length) n <<= 1;
    float[] xRe = new float[n]; 
	float[] xIm = new float[n]; 
	float[] yRe = new float[n]; 
	float[] yIm = new float[n];
    System.arraycopy(x, 0, xRe, 0, x.length);
    System.arraycopy(y, 0, yRe, 0, y.length);
    // Cross-spectrum Y * conj(X).
    Fft.fft(xRe, xIm, false); 
	Fft.fft(yRe, yIm, false);
    float[] outRe = new float[n]; 
	float[] outIm = new float[n];
    for (int k = 0; k < n; k++) {
      // Y·conj(X) per bin, which is what makes a positive lag mean y is delayed relative to x.
      double re = yRe[k] * xRe[k] + yIm[k] * xIm[k];
      double im = yIm[k] * xRe[k] - yRe[k] * xIm[k];
      if (phat) {
        double mag = Math.hypot(re, im);
        // Zero-magnitude bins stay zero instead of being divided by zero.
        if (mag > 0) { re /= mag; im /= mag; }
      }
      // Doubling positive bins and zeroing negative ones makes the inverse FFT an analytic signal
      // whose modulus is the envelope; DC and Nyquist are kept at weight 1.
      double wK = (k == 0 || k == n / 2) ? 1.0 : (k < n / 2 ? 2.0 : 0.0); // analytic: +ve freqs only
      // Bin k sits at k·fs/n Hz. The short overload passes fs = 1, a 0 Hz low edge and
      // Double.MAX_VALUE as the high edge, so no bin is dropped there.
      double fHz = k * fs / n;
      if (fHz < fLowHz || fHz > fHighHz) wK = 0.0;
      outRe[k] = (float) (re * wK);
      outIm[k] = (float) (im * wK);
    }
    Fft.fft(outRe, outIm, true);
    double[] env = new double[2 * maxLag + 1];
    for (int lag = -maxLag; lag <= maxLag; lag++) {
      // Negative lags sit at the end of the circular output: lag −3 reads index n−3.
      int idx = ((lag % n) + n) % n;
      env[lag + maxLag] = Math.hypot(outRe[idx], outIm[idx]);
    }
    return env;
  }

  /**
   * GCC magnitude envelope of the complex signal {@code xRe/xIm} against the complex reference
   * {@code cRe/cIm}, over lags -maxLag..+maxLag (index = lag + maxLag), PHAT-whitened when {@code phat}.
   */
  public static double[] complexEnvelope(float[] xRe, float[] xIm, float[] cRe, float[] cIm,
                                         int maxLag, boolean phat) {
    int chirpLen = Math.min(xRe.length, xIm.length), refLen = Math.min(cRe.length, cIm.length);
    // Same zero padding as envelope; re/im arrays of unequal length are cut to the shorter one.
    int n = 1; while (n < chirpLen + refLen) n <<= 1;
    float[] aRe = new float[n], aIm = new float[n], bRe = new float[n], bIm = new float[n];
    System.arraycopy(xRe, 0, aRe, 0, chirpLen);
    System.arraycopy(xIm, 0, aIm, 0, chirpLen);
    System.arraycopy(cRe, 0, bRe, 0, refLen);
    System.arraycopy(cIm, 0, bIm, 0, refLen);
    Fft.fft(aRe, aIm, false); Fft.fft(bRe, bIm, false);
    float[] outRe = new float[n], outIm = new float[n];
    for (int k = 0; k < n; k++) {
      // Reference times the conjugate of the signal, B·conj(A). There is no band or analytic
      // weighting here, so the envelope is the plain complex correlation magnitude.
      double re = aRe[k] * bRe[k] + aIm[k] * bIm[k];
      double im = bIm[k] * aRe[k] - bRe[k] * aIm[k];
      if (phat) { double mag = Math.hypot(re, im); if (mag > 0) { re /= mag; im /= mag; } }
      outRe[k] = (float) re; outIm[k] = (float) im;
    }
    Fft.fft(outRe, outIm, true);
    double[] env = new double[2 * maxLag + 1];
    for (int lag = -maxLag; lag <= maxLag; lag++) {
      int idx = ((lag % n) + n) % n; env[lag + maxLag] = Math.hypot(outRe[idx], outIm[idx]);
    }
    return env;
  }

  /** Convenience: top-{@code k} peaks of the GCC envelope (no band). See {@link #peaksOf}. */
  public static List<Peak> topPeaks(float[] x, float[] y, double fs, double maxLagS,
                                    int k, double excludeS, boolean phat) {
    // Rounded up so the whole requested lag span is covered, and at least 1 so the envelope has an
    // interior sample; e.g. 1 ms at 48 kHz gives 48.
    int maxLag = Math.max(1, (int) Math.ceil(maxLagS * fs));
    int exclusion = Math.max(1, (int) Math.round(excludeS * fs));
    return peaks(envelope(x, y, maxLag, phat), maxLag, fs, k, exclusion);
  }

  /** Top-K local-maximum peaks of an envelope, greedily de-duplicated by exclusion distance, parabolic-refined. */
  public static List<Peak> peaksOf(double[] env, int maxLag, double fs, int k, int exclusion) {
    return peaks(env, maxLag, fs, k, exclusion);
  }

  /** Top local-maximum peaks of {@code env}. */
  static List<Peak> peaks(double[] env, int maxLag, double fs, int k, int exclusion) {
    List<Peak> result = new ArrayList<>();
    boolean[] blocked = new boolean[env.length];
    for (int pick = 0; pick < k; pick++) {
      int best = -1;
      // Endpoints are never picked, because the local-max test and the parabola both need a
      // neighbour on each side.
      for (int i = 1; i < env.length - 1; i++) {
        if (blocked[i]) continue;
        // Non-strict comparison lets a flat top qualify; the strict > below keeps the earliest of
        // equal maxima.
        if (env[i] < env[i - 1] || env[i] < env[i + 1]) continue; // local max only
        if (best < 0 || env[i] > env[best]) best = i;
      }
      // Stops early once every remaining local max is blocked, so fewer than k peaks can come
      // back. An envelope shorter than 3 gives an empty list.
      if (best < 0) break;
      // Parabolic sub-lag refinement around the peak.
      double a = env[best - 1], b = env[best], c = env[best + 1];
      double denom = a - 2 * b + c;
      // Vertex of the parabola through the three samples, clamped to ±half a sample. Example: a=1,
      // b=2, c=1.5 gives 0.5·(−0.5)/(−1.5) ≈ 0.17 toward c. A denom that is not negative gets no
      // refinement.
      double frac = (denom < 0) ? Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / denom)) : 0.0;
      result.add(new Peak((best - maxLag + frac) / fs, b));
      // Blocks best±exclusion, so the next pick lands at least exclusion+1 samples away.
      for (int i = Math.max(0, best - exclusion); i <= Math.min(env.length - 1, best + exclusion); i++) {
        blocked[i] = true;
      }
    }
    return result;
  }

  /** The lag (seconds) of each peak. */
  public static double[] lags(List<Peak> peaks) {
    double[] times = new double[peaks.size()];
    for (int i = 0; i < times.length; i++) times[i] = peaks.get(i).lagS;
    return times;
  }
}

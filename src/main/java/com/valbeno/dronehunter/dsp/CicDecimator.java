package com.valbeno.dronehunter.dsp;

/**
 * Cascaded-integrator-comb decimator on interleaved unsigned-8-bit I/Q. Two integrator stages at
 * the input rate, then two comb stages (differential delay 1) at 1/R after every R-th input
 * sample, followed by removal of the R² gain. Integer arithmetic except for the final rounding.
 *
 * <p>Integrator, comb and phase state persist across calls, so consecutive buffers decimate as
 * one continuous stream.
 */
public final class CicDecimator {
  private final int r;
  private final long gain;
  private long iIntegrator1, iIntegrator2, qIntegrator1, qIntegrator2;
  private long iComb1, iComb2, qComb1, qComb2;
  private int phase;

  /** @param factor integer decimation rate, ≥ 1. */
  public CicDecimator(int factor) {
    if (factor < 1) throw new IllegalArgumentException("factor " + factor);
    this.r = factor;
    // Example: R = 4 gives a gain of 16.
    this.gain = (long) factor * factor; // DC gain of the two-stage CIC is R²
  }

  public int factor() { return r; }

  /**
   * Decimate one buffer of interleaved uint8 I/Q.
   *
   * @param in input interleaved I,Q pairs
   * @param length input byte count
   * @param out output buffer; filled with clipped unsigned I/Q
   * @return output byte count (= complete output samples × 2)
   */
  public int process(byte[] in, int length, byte[] out) {
    // Raw copy, so out must hold length bytes, and a trailing odd byte is copied too.
    if (r == 1) {
      System.arraycopy(in, 0, out, 0, length); // passthrough
      return length;
    }
    int outPos = 0;
    // An odd trailing byte is skipped and not carried into the next call.
    for (int i = 0; i + 1 < length; i += 2) {
      long i0 = (in[i] & 0xFF) - 128;
      long q0 = (in[i + 1] & 0xFF) - 128;
      // The integrators grow without bound. Long wrap-around is harmless because the comb
      // differences use the same two's-complement arithmetic.
      iIntegrator1 += i0;
      iIntegrator2 += iIntegrator1;
      qIntegrator1 += q0;
      qIntegrator2 += qIntegrator1;
      if (++phase == r) {
        phase = 0;
        long iOut = iIntegrator2 - iComb1;
        iComb1 = iIntegrator2;
        iOut -= iComb2;
        // After the subtraction, iOut + iComb2 is the first comb's output, so iComb2 keeps that
        // value as the delay for the next decimated sample.
        iComb2 = iOut + iComb2;
        long qOut = qIntegrator2 - qComb1;
        qComb1 = qIntegrator2;
        qOut -= qComb2;
        qComb2 = qOut + qComb2;
        out[outPos++] = clip(iOut);
        out[outPos++] = clip(qOut);
      }
    }
    return outPos;
  }

  /** uint8 re-centring with rounded gain removal, clipped to the byte range. */
  private byte clip(long integrated) {
    // Example: R = 4 and an integrated value of 160 give 160 / 16 = 10, written as 138.
    long v = Math.round((double) integrated / gain) + 128;
    if (v < 0) v = 0;
    if (v > 255) v = 255;
    return (byte) v;
  }
}

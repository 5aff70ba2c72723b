/*
 * Finds the line rate of analog video in an AM envelope. It autocorrelates over lags within
 * roughly ±10% of the NTSC and PAL line periods, refines the best lag with a parabola, and names
 * the standard whose nominal rate is nearer. Short envelopes, a lag range too long for the block,
 * and constant input all return a default no-video Result.
 */
package com.valbeno.dronehunter.dsp;

/**
 * FPV analog video detector.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>Autocorrelate the AM envelope; the peak must lie near the NTSC
 *       (15734 Hz) or PAL (15625 Hz) line period</li>
 *   <li>Confidence = peak strength relative to the mean correlation over the
 *       searched lags</li>
 * </ol>
 *
 * <p>Detection does not decode the frames; it only labels the source as
 * analog video.
 */
public final class FpvOsdKeyhole {
    private FpvOsdKeyhole() {}

    public static final double NTSC_LINE_HZ = 15734.0;
    public static final double PAL_LINE_HZ = 15625.0;

    public enum Standard {
        NONE,
        NTSC,
        PAL
    }

    public static final class Result {
        public boolean analogVideoPresent;
        public Standard standard = Standard.NONE;
        public double lineRateHz;
        public int linesPerFrame;
        public double confidence;
    }

    public static Result analyze(double[] envelope, double sampleRate) {
        Result r = new Result();
        int n = envelope.length;
        if (n < 1024) {
            return r;
        }
        // At 2 MS/s the expected lags are round(127.11)=127 for NTSC and 128 for PAL, so the
        // search covers lags 114 to 140.
        int expectedNtscLag = (int) Math.round(sampleRate / NTSC_LINE_HZ);
        int expectedPalLag = (int) Math.round(sampleRate / PAL_LINE_HZ);
        int loLag = (int) (Math.min(expectedNtscLag, expectedPalLag) * 0.90);
        int hiLag = (int) (Math.max(expectedNtscLag, expectedPalLag) * 1.10);
        // Keeping every lag below n/2 ensures each correlation sums at least n/2 products.
        if (hiLag >= n / 2) {
            return r;
        }
        double mean = 0;
        for (double v : envelope) {
            mean += v;
        }
        mean /= n;
        double var = 0;
        for (double v : envelope) {
            double d = v - mean;
            var += d * d;
        }
        if (var <= 0) {
            return r;
        }
        int bestLag = -1;
        double bestV = -1;
        double noise = 0;
        int noiseN = 0;
        double[] rho = new double[hiLag - loLag + 1];
        // Each sum is divided by the full variance, not the overlap count, so values shrink
        // slightly as lag grows. noise accumulates the mean correlation over the searched lags.
        for (int lag = loLag; lag <= hiLag; lag++) {
            double s = 0;
            for (int i = 0; i + lag < n; i++) {
                s += (envelope[i] - mean) * (envelope[i + lag] - mean);
            }
            double corr = s / var;
            rho[lag - loLag] = corr;
            noise += corr;
            noiseN++;
            if (corr > bestV) {
                bestV = corr;
                bestLag = lag;
            }
        }
        double noiseMean = noise / noiseN;
        if (bestLag < 0) {
            return r;
        }
        // Parabolic peak refinement
        double refined = bestLag;
        int idx = bestLag - loLag;
        // The parabola needs a neighbour on both sides, so a peak at either end of the range keeps
        // its integer lag.
        if (idx > 0 && idx < rho.length - 1) {
            double y0 = rho[idx - 1];
            double y1 = rho[idx];
            double y2 = rho[idx + 1];
            double denom = y0 - 2 * y1 + y2;
            if (Math.abs(denom) > 1e-12) {
                // Vertex offset is 0.5(y0−y2)/(y0−2y1+y2); for y0 0.5, y1 0.8 and y2 0.7, denom is
                // −0.4 and the offset is +0.25 lag.
                refined = bestLag + 0.5 * (y0 - y2) / denom;
            }
        }
        r.lineRateHz = sampleRate / refined;
        // Confidence is (peak − mean)/|peak|, clamped to [0,1]; a peak of 0.6 over a mean of 0.15
        // gives 0.75.
        r.confidence = Math.max(0.0, Math.min(1.0, (bestV - noiseMean) / (Math.abs(bestV) + 1e-9)));
        // Both a strong absolute peak and a clear margin over the mean are required.
        r.analogVideoPresent = bestV > 0.25 && r.confidence > 0.3;
        if (r.analogVideoPresent) {
            double dNtsc = Math.abs(r.lineRateHz - NTSC_LINE_HZ);
            double dPal = Math.abs(r.lineRateHz - PAL_LINE_HZ);
            // Nearest nominal rate wins, and an exact tie goes to NTSC; the boundary is 15679.5
            // Hz.
            if (dNtsc <= dPal) {
                r.standard = Standard.NTSC;
                r.linesPerFrame = 525;
            } else {
                r.standard = Standard.PAL;
                r.linesPerFrame = 625;
            }
        }
        return r;
    }
}

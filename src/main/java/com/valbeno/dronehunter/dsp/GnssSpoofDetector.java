package com.valbeno.dronehunter.dsp;

/**
 * GPS spoof detector.
 *
 * <h2>Two-feature detection</h2>
 * <ol>
 *   <li><b>Spectral flatness</b> [0..1]: geometric÷arithmetic mean of the averaged power
 *       spectrum.</li>
 *   <li><b>PAPR</b>: peak/mean of the averaged power spectrum.</li>
 * </ol>
 * <p>A spoof is suspected when the block power is elevated over the reference and the
 * spectrum is moderately flat without a dominant peak.</p>
 */
public final class GnssSpoofDetector {

    /** Power ratio (dB over reference) above which the block counts as elevated. */
    private static final double ELEVATED_DB = 6.0;
    /** Lower bound of the spectral flatness range for spoof suspicion. */
    private static final double FLAT_LO = 0.15;
    /** Upper bound of the spectral flatness range for spoof suspicion. */
    private static final double FLAT_HI = 0.75;
    /** Maximum PAPR for spoof suspicion; a higher value indicates a dominant tone. */
    private static final double PAPR_MAX = 30.0;

    public static final class Result {
        public double spectralFlatness;   // 0..1 geometric/arithmetic
        public double perFramePapr;       // peak/mean of the averaged spectrum
        public double powerRatioDb;       // 10·log10(this/ref)
        public boolean spoofSuspected;
        /** 0..1 confidence: 0.0 when no spoof is suspected, otherwise 0.4 up to 1.0. */
        public double confidence;
    }

    private GnssSpoofDetector() {}

    public static Result analyze(float[] re, float[] im, int fftSize, int hop,
                                 double referencePowerLin) {
        Result r = new Result();
        int n = re.length;

        // block mean power
        double sum = 0; for (int i = 0; i < n; i++) sum += re[i] * re[i] + im[i] * im[i];
        double meanPower = sum / Math.max(1, n);

        // coarse STFT → accumulate power spectrum over all frames
        double[] specAccum = new double[fftSize];
        int frames = 0;
        for (int s = 0; s + fftSize <= n; s += hop, frames++) {
            float[] wr = new float[fftSize], wi = new float[fftSize];
            for (int i = 0; i < fftSize; i++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (fftSize - 1));
                wr[i] = (float) (re[s + i] * w);
                wi[i] = (float) (im[s + i] * w);
            }
            Fft.fft(wr, wi, false);
            // This is a sum over frames; it is divided by frames below to give the average
            // spectrum.
            for (int k = 0; k < fftSize; k++) specAccum[k] += wr[k] * wr[k] + wi[k] * wi[k];
        }
        // If no full frame fits, flatness and PAPR stay 0; flatness 0 is below FLAT_LO, so no
        // spoof is suspected.
        if (frames > 0) {
            // spectral flatness = exp(mean(ln(spec)))/mean(spec)
            double logSum = 0, linSum = 0, peak = -1;
            for (int k = 0; k < fftSize; k++) {
                // The 1e-20 keeps Math.log finite for empty bins.
                double mp = specAccum[k] / frames + 1e-20;
                logSum += Math.log(mp); linSum += mp; if (mp > peak) peak = mp;
            }
            // Flatness is 1 for a perfectly flat spectrum and near 0 when one bin dominates.
            r.spectralFlatness = Math.exp(logSum / fftSize) / (linSum / fftSize);
            r.perFramePapr = peak / (linSum / fftSize);
        }
        r.powerRatioDb = 10.0 * Math.log10((meanPower + 1e-20) / (referencePowerLin + 1e-20));

        // detection gate
        boolean powerElevated    = r.powerRatioDb > ELEVATED_DB;
        boolean spectrumLookyPRN = r.spectralFlatness > FLAT_LO && r.spectralFlatness < FLAT_HI
                            && r.perFramePapr < PAPR_MAX;
        r.spoofSuspected = powerElevated && spectrumLookyPRN;

        // Confidence = soft linear blend over (power height × flatness centre).
        if (r.spoofSuspected) {
            // The power term is a 0.4 base plus up to 0.3, which is reached at 18 dB; e.g. 10 dB
            // gives 0.4 + 0.1 = 0.5.
            double pwT  = Math.min(0.3, Math.max(0, (r.powerRatioDb - 6) / 40.0)) + 0.4;
            // The flatness term peaks at 0.3 for flatness 0.45 and falls to 0 at 0.15 and 0.75,
            // the gate edges, so confidence stays within 0.4..1.0.
            double spT  = Math.min(0.3, Math.max(0, 1.0 - Math.abs(r.spectralFlatness - 0.45) / 0.30) * 0.3);
            r.confidence = Math.min(1.0, pwT + spT);
        }
        return r;
    }
}

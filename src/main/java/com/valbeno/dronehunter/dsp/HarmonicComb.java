package com.valbeno.dronehunter.dsp;

/**
 * Harmonic-comb primitives for spectra with equally spaced peaks.
 *
 * <p>{@link #combAutocorrSpacing} estimates the comb spacing from the spectrum's
 * autocorrelation, {@link #cepstrumSpacing} estimates it from the cepstrum,
 * {@link #hpsFundamental} is the Noll harmonic product spectrum and
 * {@link #spectralKurtosis} scores envelope fluctuation over a spectrogram.
 */
public final class HarmonicComb {
    private HarmonicComb() {
    }

    /** Full two-sided power spectrum of a Hann-windowed complex frame. */
    public static float[] powerSpectrum(float[] re, float[] im) {
        int n = re.length;
        float[] wr = new float[n];
        float[] wi = new float[n];
        for (int i = 0; i < n; i++) {
            // Symmetric Hann, dividing by n - 1, so the first and last samples are weighted zero.
            double win = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (n - 1));
            wr[i] = (float) (re[i] * win);
            wi[i] = (float) (im[i] * win);
        }
        // The FFT runs in place on the windowed copies, so the caller's re and im arrays are never
        // written.
        Fft.fft(wr, wi, false);
        float[] p = new float[n];
        for (int i = 0; i < n; i++) {
            p[i] = wr[i] * wr[i] + wi[i] * wi[i];
        }
        return p;
    }

    /**
     * Normalised autocorrelation of the mean-removed spectrum, maximised over
     * minLag..min(maxLag, n/2). Returns 0 for a flat spectrum or when no lag
     * scores above zero.
     */
    public static int combAutocorrSpacing(float[] spectrum, int minLag, int maxLag) {
        int n = spectrum.length;
        double mean = 0;
        for (float v : spectrum) mean += v;
        mean /= n;
        double[] x = new double[n];
        double var = 0;
        for (int i = 0; i < n; i++) {
            x[i] = spectrum[i] - mean;
            var += x[i] * x[i];
        }
        // Zero variance means a constant spectrum. It also covers an empty one, where the loop
        // sums nothing.
        if (var <= 0) return 0;
        // Capping at n/2 keeps at least half the bins in every lag's sum. best starts at 0, so
        // only positive correlation can win, and the strict > keeps the smaller lag on ties.
        int hi = Math.min(maxLag, n / 2);
        int bestLag = 0;
        double best = 0;
        for (int lag = minLag; lag <= hi; lag++) {
            double s = 0;
            for (int i = 0; i + lag < n; i++) s += x[i] * x[i + lag];
            double score = s / var;
            if (score > best) {
                best = score;
                bestLag = lag;
            }
        }
        return bestLag;
    }

    /**
     * Cepstrum of the log spectrum. The strongest quefrency between n/maxLag and
     * n/minLag is converted back to a bin spacing (n / quefrency); 0 if none is found.
     */
    public static int cepstrumSpacing(float[] spectrum, int minLag, int maxLag) {
        int n = spectrum.length;
        float[] c = new float[n];
        float[] z = new float[n];
        for (int i = 0; i < n; i++) {
            // The 1e-12 floor keeps the log finite on empty bins.
            c[i] = (float) Math.log(spectrum[i] + 1e-12f);
            z[i] = 0;
        }
        Fft.fft(c, z, false);
        // The quefrency bounds invert the spacing range. For example, n = 1024, minLag = 8 and
        // maxLag = 64 search quefrencies 16..128. An empty range leaves bestLag at 0.
        int lagHi = Math.max(1, n / maxLag);
        int lagLo = Math.min(n / 2, n / Math.max(1, minLag));
        int bestLag = 0;
        double best = -1;
        for (int lag = lagHi; lag <= lagLo; lag++) {
            double m = c[lag] * c[lag] + z[lag] * z[lag];
            if (m > best) {
                best = m;
                bestLag = lag;
            }
        }
        return bestLag > 0 ? Math.round((float) n / bestLag) : 0;
    }

    /**
     * Noll harmonic product spectrum (summed in the log domain). Returns the
     * fundamental bin in minBin..maxBin whose first maxHarmonic harmonics carry the
     * most power.
     */
    public static int hpsFundamental(float[] spectrum, int maxHarmonic, int minBin, int maxBin) {
        int n = spectrum.length;
        // This keeps the top harmonic index f * maxHarmonic at or below n/2. For example, n = 1024
        // and maxHarmonic = 4 cap f at 128, which reads bin 512. If minBin exceeds the cap, the
        // loop never runs and minBin is returned.
        int hi = Math.min(maxBin, n / (2 * maxHarmonic));
        int best = minBin;
        double bestP = -1e18;
        for (int f = minBin; f <= hi; f++) {
            double p = 0;
            for (int k = 1; k <= maxHarmonic; k++) {
                // Summing logs gives the log of the product, which avoids underflow across
                // harmonics.
                p += Math.log(spectrum[f * k] + 1e-12);
            }
            if (p > bestP) {
                bestP = p;
                best = f;
            }
        }
        return best;
    }

    /**
     * Spectral kurtosis over a 2-D [frame x bin] magnitude matrix: the largest
     * per-bin excess kurtosis (Kurt(X) - 3 = 0 for a Gaussian). Returns 0 with
     * fewer than 4 frames or when no bin has usable variance.
     */
    public static double spectralKurtosis(float[][] sg) {
        int frames = sg.length;
        if (frames < 4) return 0;
        // Every row is assumed to be as wide as row 0.
        int bins = sg[0].length;
        double best = 0;
        boolean found = false;
        for (int f = 0; f < bins; f++) {
            double mean = 0;
            for (int t = 0; t < frames; t++) mean += sg[t][f];
            mean /= frames;
            double variance = 0;
            double mom4 = 0;
            for (int t = 0; t < frames; t++) {
                double d = sg[t][f] - mean;
                variance += d * d;
                mom4 += d * d * d * d;
            }
            variance /= frames;
            mom4 /= frames;
            // The negated test also skips a NaN variance. Both moments are population moments,
            // divided by frames.
            if (!(variance > 1e-20)) continue;
            double k = mom4 / (variance * variance) - 3.0;
            // found lets the first usable bin win even with negative excess kurtosis, since best
            // starts at 0.
            if (!found || k > best) {
                best = k;
                found = true;
            }
        }
        return found ? best : 0;
    }

}

package com.valbeno.dronehunter.dsp;

/**
 * Identifies an OFDM standard from estimated parameters:
 *   subcarrier spacing df = Fs / N
 *   useful length         T  = N / Fs
 *   CP fraction           cp = L / N
 * Matches against a table of known numerologies.
 **/
public final class OfdmStandardId {

    public enum Standard {
        WIFI_11AG,      // 20 MHz, 312.5 kHz subcarriers
        WIMAX,          // 10.94 kHz subcarriers
        LTE,            // 15 kHz subcarriers
        DVBT_2K,        // 2K mode, 4.464 kHz subcarriers
        DVBT_8K,        // 8K mode, 1.116 kHz subcarriers
        DAB,            // 1 kHz subcarriers
        UNKNOWN,
    }

    public static final class Result {
        public Standard standard;
        public double confidence;    // 0..1
        public double subcarrierHz;  // estimated Fs / N
        public double usefulSymbolUs;
        public double cpFraction;
    }

    private static final class Entry {
        final Standard std;
        final double subHz;                 // Fs / N
        final double[] cpFracs;             // accepted CP fractions
        Entry(Standard s, double subHz, double[] cp) {
            this.std = s;
            this.subHz = subHz;
            this.cpFracs = cp;
        }
    }

    // Known OFDM numerologies.
    private static final Entry[] TABLE = new Entry[] {
            new Entry(Standard.WIFI_11AG, 312500.0, new double[] { 0.25 }),
            new Entry(Standard.WIMAX, 10940.0,
                    new double[] { 1.0/4, 1.0/8, 1.0/16, 1/32.0 }),
            new Entry(Standard.LTE, 15000.0, new double[] { 0.0703, 1.0/4 }),
            new Entry(Standard.DVBT_2K,  4464.0, new double[] { 1.0/4, 1.0/8, 1.0/16, 1/32.0 }),
            new Entry(Standard.DVBT_8K,  1116.0, new double[] { 1.0/4, 1.0/8, 1.0/16, 1/32.0 }),
            new Entry(Standard.DAB,      1000.0, new double[] { 0.246 }),
    };

    private OfdmStandardId() {}

    /**
     * Estimate from Fs, FFT size N, and the cyclic prefix length L.
     */
    public static Result identify(int N, int L, double fs) {
        Result r = new Result();
        // For example, Fs = 30.72 MHz with N = 2048 gives 15 kHz spacing and a 66.67 us useful
        // symbol.
        r.subcarrierHz    = fs / N;
        r.usefulSymbolUs  = 1e6 * N / fs;
        r.cpFraction      = (double) L / N;
        double best = -1;
        Entry bestE = null;
        // The log ratio is symmetric: a spacing twice or half the table value gives the same
        // error, ln 2 = 0.69.
        for (Entry e : TABLE) {
            // How close is our subcarrier spacing to the table?
            double sub_err = Math.abs(Math.log(r.subcarrierHz / e.subHz));
            // CP fraction: find the closest acceptable one
            double cp_err = 1e9;
            // The CP error is relative to the nearest accepted fraction, so a measured 0.125
            // against 0.25 gives 0.5.
            for (double cp : e.cpFracs) cp_err = Math.min(cp_err, Math.abs(r.cpFraction - cp) / cp);
            // Combined score: heavy weight on spacing
            double score = Math.exp(-sub_err / 0.15) * Math.exp(-cp_err);
            // Both factors lie in (0, 1], so score and confidence stay within 0..1. A spacing log
            // error of 0.15 alone costs a factor e^-1 = 0.37, far more than an equal CP error.
            if (score > best) {
                best = score;
                bestE = e;
            }
        }
        // Scores are never negative, so bestE is only null when every score is NaN.
        if (bestE != null) {
            // The 0.8..1.25 window is symmetric in log terms, since 0.8 = 1/1.25. Outside it even
            // the best entry is reported as UNKNOWN with confidence 0.
            double sub_err_factor = r.subcarrierHz / bestE.subHz;
            // Sanity: subcarrier spacing within 25% of the canonical
            if (sub_err_factor > 1.25 || sub_err_factor < 0.8) {
                r.standard = Standard.UNKNOWN;
                r.confidence = 0;
            } else {
                r.standard = bestE.std;
                r.confidence = best;
            }
        } else {
            r.standard = Standard.UNKNOWN;
            r.confidence = 0;
        }
        return r;
    }
}

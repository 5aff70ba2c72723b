/*
 * Combines a CNN drone probability with physical rotor evidence taken from one PCM buffer per
 * call, and keeps a rolling history so persistent local machinery is not mistaken for a drone.
 * Each observe call takes a spectrum of the newest 8192 samples, a dominant fundamental, an
 * envelope beat score and rotor-structure scores, and computes wind-based quality. It records
 * whether structure qualified in a 1200-entry ring, from which persistentToneHz and backgroundRate
 * judge the site. A fresh CorroborationEngine fuses the CNN line with the structure line only when
 * structure has persisted and is not explained by the background. The result is returned as a
 * Verdict.
 */
package com.valbeno.dronehunter.detection;

import com.valbeno.dronehunter.fusion.CorroborationEngine;

import java.util.Arrays;
import java.util.Locale;

public final class AcousticEvidenceFuser {
    /**
     * The transform size must be a power of two for fft. At 48 kHz each bin is 48000/8192 ≈ 5.86
     * Hz wide.
     */
    private static final int FFT_SIZE = 8192;
    private static final int ENVELOPE_RING = 2048;
    private static final double BPF_MIN_HZ = 80.0;
    private static final double BPF_MAX_HZ = 2600.0;

    public static final double STRUCTURE_CORROBORATES = 0.45;

    /**
     * History is counted in observe calls. The newest BACKGROUND_GUARD entries are left out of
     * background judgements, so a drone that is present now does not count as its own background.
     * At least MIN_BACKGROUND_SAMPLES older entries are needed, which means at least 300 calls.
     */
    static final int BACKGROUND_HISTORY = 1200;
    static final int BACKGROUND_GUARD = 240;
    static final int BACKGROUND_WINDOW = 960;
    static final int MIN_BACKGROUND_SAMPLES = 60;
    static final boolean MODULATION_VOTES = false;

    public static final int STRUCTURE_PERSIST_WINDOWS = 3;
    static final double TONE_MATCH_FRAC = 0.03;
    static final int TONE_HARMONIC_MAX = 6;
    static final double MAX_BACKGROUND_RATE = 0.25;
    static final double TONE_DOMINANCE = 0.5;
    public static final double CEPSTRAL_CONFIRMS = 0.4;
    public static final double MODULATION_CONFIRMS = 0.4;

    /**
     * Ring of envelope values built up across calls. envelopeHead is the next write slot and
     * envelopeCount is the number of valid values, capped at the ring size.
     */
    private final double[] envelopeRing = new double[ENVELOPE_RING];
    private int envelopeHead = 0;
    private int envelopeCount = 0;

    private final AcousticRotorDiscriminator.F0Track f0Track = new AcousticRotorDiscriminator.F0Track(24);

    private int structureStreak = 0;
    /**
     * Parallel rings, one entry per call, holding whether the structure score qualified and the f0
     * seen then. qualifiedHead is the next write slot.
     */
    private final boolean[] recentQualified = new boolean[BACKGROUND_HISTORY];
    private final double[] recentF0 = new double[BACKGROUND_HISTORY];
    private int qualifiedCount = 0;
    private int qualifiedHead = 0;

    public Verdict observe(double cnnDroneProbability, short[] pcm, int sampleRate, long timestampMs) {
        // For too little audio, the CNN probability passes through as the fused probability with
        // quality 1.0. The shorter Verdict constructor then sets structureUsable to true and the
        // remaining fields to zero.
        if (pcm == null || pcm.length < FFT_SIZE || sampleRate <= 0) {
            return new Verdict(cnnDroneProbability, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0,
                    false, cnnDroneProbability, 1, false);
        }

        // Only the newest FFT_SIZE samples are analysed. The PCM is scaled by 1/32768, so samples
        // lie in [−1, 1).
        int offset = pcm.length - FFT_SIZE;
        float[] frame = new float[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            frame[i] = pcm[offset + i] / 32768.0f;
        }

        double[] psd = powerSpectrumDb(frame);
        double binHz = sampleRate / (double) FFT_SIZE;
        double floorDb = median(psd);
        double f0 = dominantFundamental(psd, binHz, floorDb);

        f0Track.push(f0);

        // The envelope is decimated by 128 and appended to the ring. The snapshot below asks for
        // at least sampleRate/128 values, about one second of envelope (375 values at 48 kHz), and
        // returns an empty array until then.
        double[] env = AcousticRotorDiscriminator.envelope(frame, 128);
        pushEnvelope(env);

        double widthGrowth = 0.0;
        if (f0 > 0) {
            widthGrowth = AcousticRotorDiscriminator.harmonicWidthGrowth(psd, binHz, f0, floorDb);
        }
        double envelopeRateHz = sampleRate / 128.0;
        double beat = AcousticRotorDiscriminator.envelopeBeatScore(envelopeSnapshot(envelopeRateHz), envelopeRateHz);
        double bandRatioDb = AcousticRotorDiscriminator.bandEnergyRatioDb(psd, binHz);

        // Without a fundamental there is nothing to score, so the structure score is 0 and cannot
        // qualify.
        double structureScore = f0 > 0
                ? AcousticRotorDiscriminator.multirotorScore(widthGrowth, beat, bandRatioDb)
                : 0.0;

        AcousticSignatures.Cepstral cepstral = AcousticSignatures.cepstralPeak(psd, sampleRate);
        // Modulation analysis uses the whole buffer, not just the last FFT_SIZE samples.
        float[] longFrame = new float[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            longFrame[i] = pcm[i] / 32768.0f;
        }
        AcousticSignatures.Modulation modulation = AcousticSignatures.propellerModulation(longFrame, sampleRate);

        double windIndex = AcousticConditionMonitor.windIndex(psd, binHz);
        double quality = AcousticConditionMonitor.sensingQuality(windIndex);
        boolean engineLike = AcousticRotorDiscriminator.engineLikeVeto(widthGrowth, bandRatioDb, f0Track);

        // The engine is created on every call, so fused evidence does not carry over between
        // calls. Persistence across calls comes only from structureStreak and the rings. The CNN
        // line is weighted by the wind-based quality.
        CorroborationEngine engine = new CorroborationEngine();
        engine.addConfidence(CorroborationEngine.Modality.ACOUSTIC_ROTOR, cnnDroneProbability, quality,
                timestampMs, "yamnet");

        boolean qualifies = structureScore >= STRUCTURE_CORROBORATES;
        // The streak counts consecutive qualifying calls and drops to 0 on the first call that
        // does not qualify.
        structureStreak = qualifies ? structureStreak + 1 : 0;
        noteQualified(qualifies, f0);

        double toneHz = persistentToneHz();
        boolean onBackground = matchesTone(f0, toneHz);
        // A known tone explains the background, so other fundamentals are still usable even when
        // the site is busy. Without a tone, structure counts only where at most 25% of older calls
        // qualified.
        boolean broadbandSiteOk = !onBackground
                && (toneHz > 0 || backgroundRate() <= MAX_BACKGROUND_RATE);
        boolean structureUsable = broadbandSiteOk
                && structureStreak >= STRUCTURE_PERSIST_WINDOWS;

        int physicsConfirmations = structureUsable ? 1 : 0;
        // A cepstral line counts as a second physical confirmation unless its f0 sits on the
        // background tone or a harmonic of it.
        if (cepstral.strength >= CEPSTRAL_CONFIRMS && !matchesTone(cepstral.f0Hz, toneHz)) {
            physicsConfirmations++;
        }
        int corroborating = 1;
        if (structureUsable) {
            // The structure log-likelihood ratio is scaled by the same wind-based quality as the
            // CNN line.
            engine.add(CorroborationEngine.Modality.ACOUSTIC_MULTIROTOR_STRUCTURE,
                    structureLlr(structureScore) * quality, timestampMs, "rotor-structure");
            corroborating++;
        }

        double fused = engine.assess(timestampMs).probability;

        // Suppression is the engine-like veto itself. onBackgroundToneHz is reported only when the
        // current f0 matched the tone.
        return new Verdict(cnnDroneProbability, structureScore, widthGrowth, beat,
                bandRatioDb, f0, windIndex, quality, engineLike, fused, corroborating, engineLike,
                structureUsable, backgroundRate(), onBackground ? toneHz : 0.0,
                cepstral.strength, cepstral.f0Hz, modulation.strength, modulation.rateHz,
                physicsConfirmations);
    }

    /**
     * Envelope values stay in the array, but with a count of 0 the snapshot ignores them until the
     * ring refills.
     */
    public void reset() {
        envelopeHead = 0;
        envelopeCount = 0;
        structureStreak = 0;
        qualifiedHead = 0;
        qualifiedCount = 0;
        Arrays.fill(recentQualified, false);
        Arrays.fill(recentF0, 0.0);
        f0Track.clear();
    }

    private void noteQualified(boolean qualified, double f0) {
        recentQualified[qualifiedHead] = qualified;
        recentF0[qualifiedHead] = f0;
        qualifiedHead = (qualifiedHead + 1) % BACKGROUND_HISTORY;
        if (qualifiedCount < BACKGROUND_HISTORY) qualifiedCount++;
    }

    /**
     * Among qualified entries older than the guard, each candidate f0 counts how many entries
     * (itself included) lie within 3% of it, and the best candidate wins. It is returned only if
     * at least half of the eligible entries agree. For example, if 70 of 100 eligible entries sit
     * near 220 Hz, 70 ≥ 50 and a 220 Hz value is returned. Ties keep the most recent candidate
     * because only a strictly larger count replaces it.
     */
    double persistentToneHz() {
        int consider = qualifiedCount - BACKGROUND_GUARD;
        if (consider < MIN_BACKGROUND_SAMPLES) return 0.0;
        int eligible = 0;
        int dominant = 0;
        double bestHz = 0.0;
        for (int age = BACKGROUND_GUARD; age < qualifiedCount; age++) {
            // Age 0 is the newest entry. Adding 2·BACKGROUND_HISTORY keeps the value non-negative
            // before the modulo.
            int i = (qualifiedHead - 1 - age + BACKGROUND_HISTORY * 2) % BACKGROUND_HISTORY;
            if (!recentQualified[i]) continue;
            double candidate = recentF0[i];
            if (candidate <= 0) continue;
            eligible++;
            int agreeing = 0;
            for (int book = BACKGROUND_GUARD; book < qualifiedCount; book++) {
                int j = (qualifiedHead - 1 - book + BACKGROUND_HISTORY * 2) % BACKGROUND_HISTORY;
                if (!recentQualified[j]) continue;
                double otherHz = recentF0[j];
                if (otherHz <= 0) continue;
                if (Math.abs(otherHz - candidate) / candidate <= TONE_MATCH_FRAC) agreeing++;
            }
            if (agreeing > dominant) {
                dominant = agreeing;
                bestHz = candidate;
            }
        }
        // With no qualified history, or no frequency held by a majority, there is no persistent
        // tone and 0 is returned.
        if (eligible == 0 || dominant < eligible * TONE_DOMINANCE) return 0.0;
        return bestHz;
    }

    /**
     * True when hz lies within 3% of the tone or of any of its first six multiples or divisions.
     * With a 100 Hz tone, 303 Hz matches 300 (1% off) and 50 Hz matches 100/2.
     */
    static boolean matchesTone(double hz, double toneHz) {
        if (toneHz <= 0 || hz <= 0) return false;
        for (int n = 1; n <= TONE_HARMONIC_MAX; n++) {
            double at = toneHz * n;
            if (Math.abs(hz - at) / at <= TONE_MATCH_FRAC) return true;
            double below = toneHz / n;
            if (below > 0 && Math.abs(hz - below) / below <= TONE_MATCH_FRAC) return true;
        }
        return false;
    }

    /**
     * Fraction of calls older than the guard whose structure qualified. It is 0 until at least 60
     * such calls exist.
     */
    double backgroundRate() {
        int consider = qualifiedCount - BACKGROUND_GUARD;
        if (consider < MIN_BACKGROUND_SAMPLES) return 0.0;
        int qualified = 0;
        int considered = 0;
        for (int age = BACKGROUND_GUARD; age < qualifiedCount; age++) {
            int i = (qualifiedHead - 1 - age + BACKGROUND_HISTORY * 2) % BACKGROUND_HISTORY;
            if (recentQualified[i]) qualified++;
            considered++;
        }
        return considered == 0 ? 0.0 : (double) qualified / considered;
    }

    /**
     * Picks the highest strict local maximum between 80 and 2600 Hz. The index bounds keep i−1 and
     * i+1 inside the array. A peak less than 12 dB above the median floor yields 0. At 5.86 Hz
     * bins, peak bin 40 with offset 0.25 gives 40.25·5.86 ≈ 236 Hz.
     */
    static double dominantFundamental(double[] psdDb, double binHz, double medianDb) {
        int lo = Math.max(2, (int) (BPF_MIN_HZ / binHz));
        int hi = Math.min(psdDb.length - 3, (int) (BPF_MAX_HZ / binHz));
        double best = Double.NEGATIVE_INFINITY;
        int bestBin = -1;
        for (int i = lo; i <= hi; i++) {
            double v = psdDb[i];
            if (v > psdDb[i - 1] && v > psdDb[i + 1] && v > best) {
                best = v;
                bestBin = i;
            }
        }
        if (bestBin < 0 || best - medianDb < 12.0) return 0.0;
        return (bestBin + parabolicOffset(psdDb, bestBin)) * binHz;
    }

    /**
     * Vertex of the parabola through the peak bin and its two neighbours, in bins. With neighbours
     * −10 and −6 dB around 0 dB, denom = −16 and delta = 0.5·(−4)/(−16) = 0.125, toward the higher
     * neighbour. Offsets outside ±0.5 are rejected as 0.
     */
    static double parabolicOffset(double[] psdDb, int bin) {
        if (bin <= 0 || bin >= psdDb.length - 1) return 0.0;
        double a = psdDb[bin - 1];
        double b = psdDb[bin];
        double c = psdDb[bin + 1];
        double denom = a - 2.0 * b + c;
        if (Math.abs(denom) < 1e-12) return 0.0;
        double delta = 0.5 * (a - c) / denom;
        if (Double.isNaN(delta) || delta < -0.5 || delta > 0.5) return 0.0;
        return delta;
    }

    private void pushEnvelope(double[] env) {
        if (env == null) return;
        for (double v : env) {
            envelopeRing[envelopeHead] = v;
            envelopeHead = (envelopeHead + 1) % ENVELOPE_RING;
            if (envelopeCount < ENVELOPE_RING) envelopeCount++;
        }
    }

    /**
     * Copies the ring from oldest to newest, so envelope time order is kept across the wrap.
     */
    private double[] envelopeSnapshot(double minSamples) {
        if (envelopeCount < (int) minSamples) return new double[0];
        double[] out = new double[envelopeCount];
        int start = (envelopeHead - envelopeCount + ENVELOPE_RING) % ENVELOPE_RING;
        for (int i = 0; i < envelopeCount; i++) {
            out[i] = envelopeRing[(start + i) % ENVELOPE_RING];
        }
        return out;
    }

    /**
     * Hann window, then the FFT. Only the lower half of the bins is kept. The 1e-30 term keeps
     * silent bins at −300 dB instead of −infinity.
     */
    private static double[] powerSpectrumDb(float[] samples) {
        double[] re = new double[FFT_SIZE];
        double[] im = new double[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            double window = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (FFT_SIZE - 1)));
            re[i] = samples[i] * window;
        }
        fft(re, im);
        double[] psd = new double[FFT_SIZE / 2];
        for (int i = 0; i < psd.length; i++) {
            double p = re[i] * re[i] + im[i] * im[i];
            psd[i] = 10.0 * Math.log10(p + 1e-30);
        }
        return psd;
    }

    /**
     * In-place iterative radix-2 transform. Bit-reversal reordering comes first, then butterflies
     * of doubling length, with the twiddle factor advanced by repeated complex multiplication. The
     * input length must be a power of two.
     */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        int bits = Integer.numberOfTrailingZeros(Integer.highestOneBit(n));
        for (int i = 0; i < n; i++) {
            int j = Integer.reverse(i) >>> (32 - bits);
            if (j > i) {
                double t;
                t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            int half = len / 2;
            double ang = -2.0 * Math.PI / len;
            double wlenRe = Math.cos(ang);
            double wlenIm = Math.sin(ang);
            for (int start = 0; start < n; start += len) {
                double wRe = 1.0;
                double wIm = 0.0;
                for (int k = 0; k < half; k++) {
                    double uRe = re[start + k];
                    double uIm = im[start + k];
                    double vRe = re[start + k + half] * wRe - im[start + k + half] * wIm;
                    double vIm = re[start + k + half] * wIm + im[start + k + half] * wRe;
                    re[start + k + half] = uRe - vRe;
                    im[start + k + half] = uIm - vIm;
                    re[start + k] = uRe + vRe;
                    im[start + k] = uIm + vIm;
                    double nwRe = wRe * wlenRe - wIm * wlenIm;
                    wIm = wRe * wlenIm + wIm * wlenRe;
                    wRe = nwRe;
                }
            }
        }
    }

    /**
     * The copy keeps the caller's spectrum unsorted. For even lengths this returns the upper
     * middle value.
     */
    private static double median(double[] values) {
        double[] copy = values.clone();
        Arrays.sort(copy);
        return copy[copy.length / 2];
    }

    /**
     * Maps scores from the qualifying threshold up to 1.0 linearly onto 0.6 up to 2.0, and returns
     * 0 below the threshold. A score of 0.725 is halfway and gives 1.3.
     */
    static double structureLlr(double structureScore) {
        if (structureScore < STRUCTURE_CORROBORATES) return 0.0;
        double over = (structureScore - STRUCTURE_CORROBORATES) / (1.0 - STRUCTURE_CORROBORATES);
        return 0.6 + 1.4 * over;
    }

    public static final class Verdict {
        public final double cnnDroneP;
        public final double structureScore;
        public final double widthGrowth;
        public final double beatScore;
        public final double bandRatioDb;
        public final double dominantF0Hz;
        public final double windIndex;
        public final double sensingQuality;
        public final boolean engineLike;
        public final double fusedProbability;
        public final int corroboratingLines;
        public final boolean suppress;
        public final boolean structureUsable;
        public final double backgroundRate;
        public final double onBackgroundToneHz;
        public final double cepstralStrength;
        public final double cepstralF0Hz;
        public final double modulationStrength;
        public final double modulationRateHz;
        public final int physicsConfirmations;

        /**
         * Shorter form used for the early return when audio is too short.
         */
        Verdict(double cnnDroneP, double structureScore, double widthGrowth, double beatScore,
                double bandRatioDb, double dominantF0Hz, double windIndex, double sensingQuality,
                boolean engineLike, double fusedProbability, int corroboratingLines, boolean suppress) {
            this(cnnDroneP, structureScore, widthGrowth, beatScore, bandRatioDb, dominantF0Hz,
                    windIndex, sensingQuality, engineLike, fusedProbability, corroboratingLines, suppress,
                    true, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
        }

        Verdict(double cnnDroneP, double structureScore, double widthGrowth, double beatScore,
                double bandRatioDb, double dominantF0Hz, double windIndex, double sensingQuality,
                boolean engineLike, double fusedProbability, int corroboratingLines, boolean suppress,
                boolean structureUsable, double backgroundRate, double onBackgroundToneHz,
                double cepstralStrength, double cepstralF0Hz,
                double modulationStrength, double modulationRateHz, int physicsConfirmations) {
            this.structureUsable = structureUsable;
            this.backgroundRate = backgroundRate;
            this.onBackgroundToneHz = onBackgroundToneHz;
            this.cepstralStrength = cepstralStrength;
            this.cepstralF0Hz = cepstralF0Hz;
            this.modulationStrength = modulationStrength;
            this.modulationRateHz = modulationRateHz;
            this.physicsConfirmations = physicsConfirmations;
            this.cnnDroneP = cnnDroneP;
            this.structureScore = structureScore;
            this.widthGrowth = widthGrowth;
            this.beatScore = beatScore;
            this.bandRatioDb = bandRatioDb;
            this.dominantF0Hz = dominantF0Hz;
            this.windIndex = windIndex;
            this.sensingQuality = sensingQuality;
            this.engineLike = engineLike;
            this.fusedProbability = fusedProbability;
            this.corroboratingLines = corroboratingLines;
            this.suppress = suppress;
        }

        /**
         * A suppressed verdict reports only the vehicle reason. Otherwise the structure text says
         * whether structure counted, whether it matched the site's persistent tone, or whether the
         * site was too busy for structure to count.
         */
        public String explain() {
            if (suppress) {
                return String.format(Locale.US,
                        "SUPPRESSED as ground vehicle: f0 %.0f Hz sweeping, no rotor dispersion, energy low-band (%+.0f dB). CNN said %.0f%%.",
                        dominantF0Hz, bandRatioDb, cnnDroneP * 100.0);
            }
            String structure;
            if (structureUsable) {
                structure = String.format(Locale.US, "rotor-structure %.2f", structureScore);
            } else if (onBackgroundToneHz > 0) {
                structure = String.format(Locale.US,
                        "rotor-structure %.2f BUT this is the persistent %.0f Hz source that has been running here all along (cooling fans read as several rotors), so it corroborates nothing",
                        structureScore, onBackgroundToneHz);
            } else {
                structure = String.format(Locale.US,
                        "rotor-structure %.2f BUT NOT USABLE HERE (%.0f%% of the last minute already looks structured — persistent machinery nearby, so agreement proves nothing)",
                        structureScore, backgroundRate * 100.0);
            }
            return String.format(Locale.US,
                    "%d acoustic line%s agree · CNN %.0f%% · %s (dispersion %.2f, beat %.2f, band %+.0f dB, f0 %.1f Hz) · %s",
                    corroboratingLines, corroboratingLines == 1 ? "" : "s", cnnDroneP * 100.0,
                    structure, widthGrowth, beatScore, bandRatioDb, dominantF0Hz,
                    AcousticConditionMonitor.describe(windIndex));
        }
    }
}

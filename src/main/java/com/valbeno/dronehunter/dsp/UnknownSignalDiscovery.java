package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Discovery engine for the "map everything" mode. Every detected emitter is
 * turned into a feature vector — either a 16-field morphology summary or a
 * 32-dim CNN embedding, each followed by up to 6 IQ features — and clustered
 * into a growing catalog of <em>distinct radios in the area</em>. Newly
 * created clusters are flagged as unknown and get a novelty score that is
 * biased by the band plan.
 *
 * <p>Which vector is used (embedding or morphology) is fixed by the first
 * observation after construction or {@link #reset()}.
 *
 * <h3>Emitter cap with LRU eviction</h3>
 * The catalog holds at most {@code maxEmitters} clusters (default 64). New
 * vectors merge into an existing cluster when close enough; otherwise a new
 * cluster is added and, if over the cap, the least-recently-seen cluster is
 * evicted.
 */
public final class UnknownSignalDiscovery {

    /**
     * A vector is MORPH_N or EMB_N fields followed by IQ_N fields, so it holds 22 values in
     * morphology mode and 38 in embedding mode.
     */
    public static final int MORPH_N = 16;
    public static final int EMB_N = 32;
    public static final int IQ_N = 6;

    /** Per-dim weights for the morphology vector followed by the IQ vector (16 + 6). */
    private static final double[] W_MORPH = {
            0.6, 0.15, 0.15,                      // width, SNR, peak-vs-noise
            1.0,                                  // class-probability entropy
            1.0, 1.0, 1.0, 1.0, 1.0, 1.0,         // 6 soft-class probs
            1.2, 1.2,                             // row / column occupancy
            1.0, 0.8,                             // flatness, peakedness
            1.3, 1.3,                             // peak-track correlation, peak-track spread
            1.0, 1.0, 1.0, 0.8, 1.1, 0.9          // IQ features
    };
    /** Per-dim weights for the IQ vector (6). */
    private static final double[] W_IQ = {1.0, 1.0, 1.0, 0.8, 1.1, 0.9};

    /**
     * One distinct radio (cluster) in the area.
     *
     * <p>{@link #observe} writes the fingerprint-derived fields and the band
     * classification ({@link #allocation}, {@link #expected},
     * {@link #outOfPlace}); {@link #speciesName} and {@link #speciesId} are
     * not set by this class.
     */
    public static final class Emitter {
        public int id;
        public String morphology = "?";               // owned by observe()
        public double[] centroid;                     // owned by observe()
        public int count;                             // owned by observe()
        public long lastSeenMs;                       // owned by observe()
        public long firstSeenMs;                      // owned by observe()
        public double repFreqHz;                      // owned by observe()
        public double repBwHz;                        // owned by observe()
        public double repSnrDb;                       // owned by observe()
        public double repAnomaly;                     // owned by observe()
        public boolean unknown;                       // owned by observe()
        public double novelty;                        // owned by observe()
        /** Presentation: species label for this emitter. */
        public String speciesName = "";
        /** Presentation: species id for this emitter. */
        public int speciesId = 0;
        /** Band-plan allocation label where the emitter sits (display). */
        public String allocation = "";
        /** True when the band plan expects a signal with this morphology in this allocation. */
        public boolean expected = false;
        /** True when this morphology does NOT belong at the measured frequency. */
        public boolean outOfPlace = false;
        /** Behavioural signature accumulated across sightings. */
        public final BehaviorProfile behavior = new BehaviorProfile();

        public String describe() {
            String beh = behavior.describe();
            String band = allocation.isEmpty() ? ""
                    : (outOfPlace ? "  ⚠out-of-place in [" + allocation + "]"
                                   : "  [" + allocation + (expected ? "✓" : "") + "]");
            return String.format(java.util.Locale.US,
                    "%s#%d %s  %.3f MHz  BW %.0f kHz  ×%d%s%s%s",
                    unknown ? "❓" : "•", id, morphology, repFreqHz / 1e6, repBwHz / 1e3, count,
                    unknown ? "  (novel)" : "", band, beh.isEmpty() ? "" : "  " + beh);
        }
    }

    public static final class Observation {
        public Emitter emitter;                        // the cluster this observation merged into / created
        public double novelty;                         // raw novelty
        public double anomaly;
        public double nearestDist;
        public boolean discovered;                     // true if a brand-new cluster was created
        /**
         * Novelty biased by band plan: out-of-place raises it, an expected
         * emitter lowers it. A neutral band leaves it unchanged.
         */
        public double effectiveNovelty;
        /** Band-plan classification fields (mirrors of Emitter's). */
        public double bandExpectedness;
        public String allocation;
    }

    private final List<Emitter> emitters = new ArrayList<>();
    private final int maxEmitters;
    private final double threshMorph;
    private final double threshEmbed;
    private int nextId = 1;

    /**
     * These fields are set once by ensureMode. Reset clears only modeSet, so the next observe
     * rebuilds weights, dimension and threshold.
     */
    private boolean modeSet = false;
    private boolean embedMode = false;
    private double[] weights;
    private double wsum;
    private int dimension;
    private double matchThresh;

    /**
     * The two distances are weighted RMS thresholds. An observation further than this from every
     * centroid starts a new cluster instead of merging.
     */
    public UnknownSignalDiscovery(int maxEmitters, double distNovelMorph, double distNovelEmbed) {
        this.maxEmitters = maxEmitters;
        this.threshMorph = distNovelMorph;
        this.threshEmbed = distNovelEmbed;
    }

    public UnknownSignalDiscovery() {
        this(64, 0.160, 0.140);
    }

    public synchronized void reset() {
        emitters.clear();
        nextId = 1;
        modeSet = false;
    }

    /** Snapshot of the current catalog. */
    public synchronized List<Emitter> catalog() {
        // The list is a copy, but it holds the live Emitter objects that later observe calls keep
        // updating.
        return new ArrayList<>(emitters);
    }

    /** Number of clusters in the catalog that are flagged as unknown (novel). */
    public synchronized int unknownCount() {
        int n = 0;
        for (Emitter e : emitters) if (e.unknown) n++;
        return n;
    }

    /**
     * Whether embedding (CNN penultimate layer) distances are in use; false
     * means the morphology fallback or that no observation has set the mode yet.
     */
    public synchronized boolean usingEmbedding() {
        return modeSet && embedMode;
    }

    /**
     * Only the first call after construction or reset has an effect. Later calls ignore the
     * argument.
     */
    private void ensureMode(boolean embed) {
        if (modeSet) return;
        embedMode = embed;
        if (embed) {
            dimension = EMB_N + IQ_N;
            matchThresh = threshEmbed;
            weights = new double[dimension];
            for (int i = 0; i < EMB_N; i++) weights[i] = 1.0;
            for (int i = 0; i < IQ_N; i++) weights[EMB_N + i] = W_IQ[i];
        } else {
            dimension = MORPH_N + IQ_N;
            matchThresh = threshMorph;
            // Morphology mode uses the static weight array directly; it is only ever read.
            weights = W_MORPH;
        }
        // wsum normalises dist into a weighted RMS. Morphology weights sum to 20.5 and embedding
        // weights sum to 37.8.
        double s = 0; for (double w : weights) s += w; wsum = s;
        modeSet = true;
    }

    /**
     * Merges into the nearest centroid, or starts a cluster when the catalog is empty or the
     * distance exceeds the mode's threshold. Embedding mode reads 32 values from embed32;
     * morphology mode reads a 32×32 grid from iq128.
     */
    public synchronized Observation observe(RfSignalDetector.Signal sig,
                                            float[] iq128, float[] probs6,
                                            float[] embed32, double[] iq,
                                            double anomaly, long nowMs) {
        ensureMode(embed32 != null);
        double[] v = buildVector(sig, iq128, probs6, embed32, iq);
        double ent = entropy(probs6);

        Emitter best = null;
        double bestD = Double.POSITIVE_INFINITY;
        for (Emitter e : emitters) {
            double d = dist(v, e.centroid);
            if (d < bestD) { bestD = d; best = e; }
        }

        Observation obs = new Observation();
        obs.nearestDist = bestD;
        obs.anomaly = anomaly;

        // An empty catalog counts as maximally distant. Otherwise the term reaches 1 at 1.5
        // thresholds, e.g. 0.24 with the default morphology threshold of 0.16.
        double distNorm = (best == null) ? 1.0 : Math.min(1.0, bestD / (matchThresh * 1.5));
        // The three weights sum to 1, so novelty stays within [0, 1] whenever anomaly does.
        double novelty = 0.4 * ent + 0.4 * anomaly + 0.2 * distNorm;

        String mor = morphology(probs6);
        // Band-plan prior: out-of-place emitters raise novelty, expected ones lower it.
        double expn = BandPlan.expectedness((long) sig.centerHz, mor, sig.bwHz);
        String alloc = BandPlan.allocationName((long) sig.centerHz);

        obs.bandExpectedness = expn;
        obs.allocation = alloc;

        // The comparison is strict, so a distance exactly equal to the threshold still merges.
        if (best == null || bestD > matchThresh) {
            // New cluster.
            Emitter e = new Emitter();
            e.id = nextId++;
            // The clone gives the centroid its own array to be updated in place on later merges.
            e.centroid = v.clone();
            e.count = 1;
            e.lastSeenMs = nowMs;
            e.firstSeenMs = nowMs;
            e.repFreqHz = sig.centerHz;
            e.repBwHz = sig.bwHz;
            e.repSnrDb = sig.snrDb;
            e.repAnomaly = anomaly;
            e.morphology = mor;
            e.unknown = true;
            // A brand-new cluster reports at least 0.7 novelty even when all three inputs are low.
            e.novelty = Math.max(novelty, 0.7);
            applyBand(e, expn, alloc);
            e.behavior.note(nowMs);
            emitters.add(e);
            // Eviction runs after the add, so the list briefly holds maxEmitters + 1 entries.
            evictIfNeeded();

            obs.emitter = e; obs.discovered = true; obs.novelty = e.novelty;
            obs.effectiveNovelty = bandNovelty(e.novelty, expn);
            return obs;
        }

        // Merge into existing cluster — running-mean centroid + representative stats.
        double alpha = 1.0 / Math.min(best.count + 1, 24);
        for (int i = 0; i < dimension; i++) {
            best.centroid[i] += alpha * (v[i] - best.centroid[i]);
        }
        best.count++;
        best.lastSeenMs = nowMs;
        best.repFreqHz += alpha * (sig.centerHz - best.repFreqHz);
        best.repBwHz += alpha * (sig.bwHz - best.repBwHz);
        best.repSnrDb += alpha * (sig.snrDb - best.repSnrDb);
        best.repAnomaly += alpha * (anomaly - best.repAnomaly);
        // Morphology and band fields take the latest sighting, not an averaged value.
        best.morphology = mor;
        applyBand(best, expn, alloc);
        best.behavior.note(nowMs);
        // A merged cluster takes the current novelty without the 0.7 floor. The unknown flag keeps
        // the value set at creation.
        best.novelty = novelty;

        obs.emitter = best; obs.discovered = false; obs.novelty = novelty;
        obs.effectiveNovelty = bandNovelty(novelty, expn);
        return obs;
    }

    /** Mirror the band classification onto the emitter fields. */
    private static void applyBand(Emitter e, double expn, String alloc) {
        e.allocation = alloc == null ? "" : alloc;
        // Only the sign matters here. An expectedness of exactly zero leaves both flags false.
        e.expected = expn > 0.0;
        e.outOfPlace = expn < 0.0;
    }

    /**
     * Band-plan-adjusted novelty. In-band (expected) → pull novelty down toward
     * "known"; out-of-place → push up toward "novel". The effect is
     * proportional to |expectedness| so a neutral (unclassified) band leaves
     * novelty untouched.
     */
    static double bandNovelty(double novelty, double expn) {
        // Example: novelty 0.6 with expectedness 1 becomes 0.3. With -1 it becomes 0.6 + 0.4 × 0.4
        // = 0.76.
        if (expn > 0.0) {
            // pull down in proportion to expectedness; strongly-expected halves it
            novelty *= (1.0 - 0.5 * expn);
        } else if (expn < 0.0) {
            // pull up toward 1 in proportion to how out-of-place it is
            novelty += (1.0 - novelty) * 0.4 * -expn;
        }
        return clamp01(novelty);
    }

    /** Drop least-recently-seen clusters (ties: fewest sightings) until within the cap. */
    private void evictIfNeeded() {
        // On a full tie in time and count the strict comparisons keep the earliest-listed
        // candidate, and that is the one removed.
        while (emitters.size() > maxEmitters) {
            Emitter oldest = null;
            for (Emitter e : emitters) {
                if (oldest == null || e.lastSeenMs < oldest.lastSeenMs
                        || (e.lastSeenMs == oldest.lastSeenMs && e.count < oldest.count)) {
                    oldest = e;
                }
            }
            emitters.remove(oldest);
        }
    }

    // ------------------------------------------------------------ internals

    private double[] buildVector(RfSignalDetector.Signal sig, float[] iq128, float[] probs6,
                                 float[] embed32, double[] iq6) {
        // Slots that are not written, such as when iq6 is null or short, stay 0.
        double[] v = new double[dimension];
        int idx = 0;
        if (embedMode) {
            for (int i = 0; i < EMB_N; i++) v[idx++] = embed32 != null ? embed32[i] : 0.0;
        } else {
            double[] morph = morphology16(sig, iq128, probs6);
            System.arraycopy(morph, 0, v, idx, MORPH_N);
            idx += MORPH_N;
        }
        if (iq6 != null) System.arraycopy(iq6, 0, v, idx, Math.min(IQ_N, iq6.length));
        return v;
    }

    /**
     * iq128 is read as a row-major 32×32 grid (index t * 32 + f2), so it must hold at least 1024
     * values.
     */
    public static double[] morphology16(RfSignalDetector.Signal sig, float[] iq128, float[] probs6) {
        double[] f = new double[MORPH_N];
        // Bandwidth goes on a log scale: 1 kHz maps to 0, 10 kHz to 1/3, and 1 MHz or more to 1.
        // max(1, …) keeps the log defined for zero or negative widths.
        f[0] = clamp01((Math.log10(Math.max(1.0, sig.bwHz)) - 3.0) / 3.0);
        // 40 dB or more saturates to 1.
        f[1] = clamp01(sig.snrDb / 40.0);
        f[2] = clamp01((sig.peakDb - sig.noiseDb) / 40.0);
        f[3] = entropy(probs6);
        for (int i = 0; i < 6; i++) f[4 + i] = probs6 != null && i < probs6.length ? probs6[i] : 0.0;

        // Row sums and column means of the 32x32 grid.
        double[] rowE = new double[32];
        double[] colE = new double[32];
        // Starting at 1e-9 instead of 0 means an all-zero grid counts no active rows or columns.
        double rmax = 1e-9, cmax = 1e-9;
        for (int t = 0; t < 32; t++) {
            double s = 0;
            for (int f2 = 0; f2 < 32; f2++) {
                double e = iq128[t * 32 + f2];
                s += e;
                colE[f2] += e;
            }
            rowE[t] = s;
            if (s > rmax) rmax = s;
        }
        for (int f2 = 0; f2 < 32; f2++) { colE[f2] /= 32.0; if (colE[f2] > cmax) cmax = colE[f2]; }

        int active = 0;
        // A row or column counts as active above 20% of the strongest one.
        for (int t = 0; t < 32; t++) if (rowE[t] > 0.2 * rmax) active++;
        f[10] = active / 32.0;

        active = 0;
        for (int f2 = 0; f2 < 32; f2++) if (colE[f2] > 0.2 * cmax) active++;
        f[11] = active / 32.0;

        double logSum = 0, linSum = 0;
        for (int f2 = 0; f2 < 32; f2++) {
            logSum += Math.log(colE[f2] + 1e-6);
            linSum += colE[f2] + 1e-6;
        }
        double linMean = linSum / 32.0;
        // Spectral flatness is the geometric over the arithmetic mean of the column profile. It is
        // 1 for a flat profile and near 0 for a single peak. The 1e-6 offset keeps log away from
        // empty bins.
        f[12] = clamp01(linMean > 0 ? Math.exp(logSum / 32.0) / linMean : 0.0);

        double mean = 0;
        for (int f2 = 0; f2 < 32; f2++) mean += colE[f2];
        mean /= 32.0;
        double m2 = 0, m4 = 0;
        for (int f2 = 0; f2 < 32; f2++) {
            double d = colE[f2] - mean;
            m2 += d * d;
            m4 += d * d * d * d;
        }
        double var = m2 / 32.0;
        // A constant profile (variance near 0) gets kurtosis 0 instead of a division by zero.
        double kurt = (var > 1e-12) ? (m4 / 32.0) / (var * var) : 0.0;
        // tanh(kurt / 10) maps into [0, 1); a kurtosis of 3 gives about 0.29.
        f[13] = Math.tanh(kurt / 10.0);

        // Peak column of each active row: correlation with row index and spread.
        List<Integer> ts = new ArrayList<>();
        List<Integer> fs = new ArrayList<>();
        for (int t = 0; t < 32; t++) {
            if (rowE[t] <= 0.2 * rmax) continue;
            int argmax = 0;
            // On a tie the lowest column wins.
            float best = iq128[t * 32];
            for (int f2 = 1; f2 < 32; f2++) {
                float e = iq128[t * 32 + f2];
                if (e > best) { best = e; argmax = f2; }
            }
            ts.add(t);
            fs.add(argmax);
        }
        // At least three rows are needed for the correlation. Taking the absolute value makes
        // rising and falling peak tracks score alike.
        f[14] = ts.size() >= 3 ? Math.abs(pearson(ts, fs)) : 0.0;
        if (fs.size() >= 2) {
            double m = 0; for (int x : fs) m += x; m /= fs.size();
            double v2 = 0; for (int x : fs) v2 += (x - m) * (x - m);
            v2 /= fs.size();
            // Example: peaks split evenly between columns 0 and 31 have a standard deviation of
            // 15.5, giving 15.5 / 16 ≈ 0.97.
            f[15] = clamp01(Math.sqrt(v2) / 16.0);
        } else f[15] = 0.0;
        return f;
    }

    private double dist(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < dimension; i++) {
            double dd = a[i] - b[i];
            s += weights[i] * dd * dd;
        }
        // Dividing by the weight sum means a uniform per-field difference of 0.1 yields a distance
        // of 0.1.
        return Math.sqrt(s / wsum);
    }

    private static double entropy(float[] probs) {
        if (probs == null || probs.length < 2) return 0.0;
        double h = 0;
        for (float p : probs) if (p > 1e-9) h -= p * Math.log(p);
        // Normalising by log(n) makes uniform probabilities give 1 and one-hot give 0. Null input
        // or fewer than two classes gives 0.
        return clamp01(h / Math.log(probs.length));
    }

    private static String morphology(float[] probs6) {
        // Only indices present in both probs6 and CLASSES are considered. Ties go to the lower
        // index, and no probabilities gives "?".
        int n = probs6 != null ? Math.min(RfSpectrogram2dCnn.CLASSES.length, probs6.length) : 0;
        int top = 0;
        float best = -1f;
        for (int i = 0; i < n; i++) if (probs6[i] > best) { best = probs6[i]; top = i; }
        return n > 0 ? RfSpectrogram2dCnn.CLASSES[top] : "?";
    }

    private static double pearson(List<Integer> xs, List<Integer> ys) {
        int n = xs.size();
        double mx = 0, my = 0;
        for (int i = 0; i < n; i++) { mx += xs.get(i); my += ys.get(i); }
        mx /= n; my /= n;
        double num = 0, vx = 0, vy = 0;
        for (int i = 0; i < n; i++) {
            double dx = xs.get(i) - mx, dy = ys.get(i) - my;
            num += dx * dy; vx += dx * dx; vy += dy * dy;
        }
        double den = Math.sqrt(vx * vy);
        // Returns 0 when either series is constant, e.g. every peak sits in the same column.
        return den > 1e-9 ? num / den : 0.0;
    }

    private static double clamp01(double v) {
        if (v < 0) return 0;
        if (v > 1) return 1;
        return v;
    }
}

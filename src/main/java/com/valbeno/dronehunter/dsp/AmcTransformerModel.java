/*
 * Assigns a block of complex baseband samples to one of four modulation labels using a small
 * attention model. tokenize removes the carrier offset found by estimateCfo, scales the signal to
 * unit mean power and reduces each of 12 chunks to 8 amplitude and phase statistics. logits embeds
 * those tokens, adds pos, pools them with one learned query and applies a linear head. classify
 * chains these steps and returns null until weights are set, either from the bundled resource by
 * the no-argument constructor or from arrays.
 */
package com.valbeno.dronehunter.dsp;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * AMC transformer classifier: per-chunk IQ feature tokens, linear token embedding
 * with sinusoidal positions, single-query attention pooling (query = a learned
 * vector) and a linear classification head. Weights are loaded from
 * amc_transformer.bin; the file header must match the fixed dimensions.
 */
public final class AmcTransformerModel {

    public enum Mod { BPSK, QPSK, PSK8, QAM16 }
    public static final int T = 12, F = 8, D = 12, C = 4;
    public static final String RESOURCE = "/amc_transformer.bin";
    /**
     * First int of the weight file; when it differs, load returns without reading weights and
     * loaded stays false.
     */
    private static final int MAGIC = 0x414D4331;

    private float[][] embW;     // [D][F]
    private float[][] keyW;     // [D][D]
    private float[][] valueW;   // [D][D]
    private float[] queryVec;   // [D]
    private float[][] outW;     // [C][D]
    private float[] outB;       // [C]
    private boolean loaded;

    /**
     * A missing resource leaves loaded false; an exception partway through load, such as a
     * truncated file, also sets it false even though some weight fields may already be assigned.
     */
    public AmcTransformerModel() {
        try (InputStream in = AmcTransformerModel.class.getResourceAsStream(RESOURCE)) {
            if (in != null) load(new DataInputStream(in));
        } catch (Exception e) {
            loaded = false;
        }
    }

    /** Creates a model from the given weights. */
    public AmcTransformerModel(float[][] embW, float[][] keyW, float[][] valueW,
                        float[] queryVec, float[][] outW, float[] outB) {
        // Shapes are not checked here; logits indexes these arrays as [D][F], [D][D], [D][D], [D],
        // [C][D] and [C], so other sizes throw there.
        this.embW = embW; this.keyW = keyW; this.valueW = valueW;
        this.queryVec = queryVec; this.outW = outW; this.outB = outB;
        this.loaded = true;
    }

    public boolean isLoaded() { return loaded; }

    private void load(DataInputStream in) throws Exception {
        if (in.readInt() != MAGIC) return;
        // Header order is T, F, D, C, and each must equal this class's constant or the weights are
        // not read.
        int tc = in.readInt(), fc = in.readInt(), dim = in.readInt(), cc = in.readInt();
        if (tc != T || fc != F || dim != D || cc != C) return;
        // Weights follow in this order as row-major big-endian floats, matching what
        // DataInputStream.readFloat reads.
        embW = readMat(in, D, F);
        keyW = readMat(in, D, D);
        valueW = readMat(in, D, D);
        queryVec = readVec(in, D);
        outW = readMat(in, C, D);
        outB = readVec(in, C);
        loaded = true;
    }

    private static float[][] readMat(DataInputStream in, int r, int c) throws Exception {
        float[][] m = new float[r][c];
        for (int i = 0; i < r; i++) for (int j = 0; j < c; j++) m[i][j] = in.readFloat();
        return m;
    }

    private static float[] readVec(DataInputStream in, int n) throws Exception {
        float[] v = new float[n];
        for (int i = 0; i < n; i++) v[i] = in.readFloat();
        return v;
    }

    // ---- token proposal ----

    /** 12x8 IQ-descriptor tokens, one per chunk of the CFO-corrected, power-normalized signal. */
    public static float[][] tokenize(double[] re, double[] im) {
        int n = Math.min(re.length, im.length);
        double power = 0;
        for (int i = 0; i < n; i++) power += re[i] * re[i] + im[i] * im[i];
        // Brings the mean sample power to 1, e.g. 100 samples of magnitude 2 give power 400 and
        // scale sqrt(100/400) = 0.5; an all-zero input keeps scale 1.
        double scale = power > 0 ? Math.sqrt(n / power) : 1.0;
        double cfo = estimateCfo(re, im, n);
        double[] rr = new double[n], ri = new double[n];
        for (int i = 0; i < n; i++) {
            double ang = -2 * Math.PI * cfo * i, c = Math.cos(ang), s = Math.sin(ang);
            rr[i] = re[i] * c - im[i] * s;
            ri[i] = re[i] * s + im[i] * c;
        }
        float[][] tokens = new float[T][F];
        // Example n = 100: chunk is 8, tokens 0..10 cover samples 0..87 and the last token takes
        // 88..99. With n < 12, later tokens are empty and end up all zero through cnt = 1.
        int chunk = Math.max(1, n / T);
        for (int t = 0; t < T; t++) {
            int i0 = t * chunk, i1 = t == T - 1 ? n : Math.min(n, i0 + chunk);
            double mrMean = 0, mp = 0, mp2 = 0, m2r = 0, m2i = 0, m4r = 0, m4i = 0, m8r = 0, m8i = 0;
            int lowp = 0, cnt = 0;
            for (int i = i0; i < i1; i++) {
                double re_ = rr[i] * scale, im_ = ri[i] * scale;
                double r = Math.hypot(re_, im_), ang = Math.atan2(im_, re_);
                double p = r * r;
                mrMean += r; mp += p; mp2 += p * p; cnt++;
                m2r += Math.cos(2 * ang); m2i += Math.sin(2 * ang);
                m4r += Math.cos(4 * ang); m4i += Math.sin(4 * ang);
                m8r += Math.cos(8 * ang); m8i += Math.sin(8 * ang);
                if (r < 0.5) lowp++;
            }
            if (cnt == 0) cnt = 1;
            mrMean /= cnt; mp /= cnt; mp2 /= cnt;
            // Spread of the magnitude as sqrt(E[r^2] - E[r]^2); the max guards against a slightly
            // negative value from rounding.
            double mrStd = Math.sqrt(Math.max(0, mp - mrMean * mrMean));
            tokens[t][0] = (float) mrMean;
            tokens[t][1] = (float) mrStd;
            // Magnitude of the mean of e^(j*k*angle) for k = 2, 4, 8: BPSK phases 0 and π give 1
            // at k = 2, while QPSK phases cancel at k = 2 but align at k = 4.
            tokens[t][2] = (float) (Math.hypot(m2r, m2i) / cnt);
            tokens[t][3] = (float) (Math.hypot(m4r, m4i) / cnt);
            tokens[t][4] = (float) (Math.hypot(m8r, m8i) / cnt);
            // E[p^2]/E[p]^2, which is 1 for a constant envelope and larger when amplitude varies.
            tokens[t][5] = (float) (mp > 0 ? mp2 / (mp * mp) : 0);
            tokens[t][6] = (float) mp;
            // Fraction of samples whose normalized magnitude is below 0.5.
            tokens[t][7] = lowp / (float) cnt;
        }
        return tokens;
    }

    /** 4th-power spectral CFO estimate (cycles/sample): grid search with parabolic peak refinement. */
    static double estimateCfo(double[] re, double[] im, int n) {
        double[] z4r = new double[n], z4i = new double[n];
        for (int i = 0; i < n; i++) {
            // Raising z to the 4th power removes phase steps that are multiples of π/2, leaving a
            // tone at 4 times the offset, which is why the search below rotates by 4f.
            double zr = re[i] * re[i] - im[i] * im[i], zi = 2 * re[i] * im[i];
            z4r[i] = zr * zr - zi * zi;
            z4i[i] = 2 * zr * zi;
        }
        // round(0.06 / 4e-4) + 1 = 151 trial offsets, from -0.03 up to about +0.03 cycles/sample.
        int steps = (int) Math.round(2 * 0.03 / 4e-4) + 1;
        double[] mag = new double[steps], freqs = new double[steps];
        double bestMag = -1, bestFreq = 0;
        double f = -0.03;
        for (int k = 0; k < steps; k++) {
            double sr = 0, si = 0;
            for (int i = 0; i < n; i++) {
                double ang = -2 * Math.PI * (4 * f) * i, c = Math.cos(ang), s = Math.sin(ang);
                sr += z4r[i] * c - z4i[i] * s;
                si += z4r[i] * s + z4i[i] * c;
            }
            double mg = sr * sr + si * si;
            mag[k] = mg;
            freqs[k] = f;
            if (mg > bestMag) { bestMag = mg; bestFreq = f; }
            f += 4e-4;
        }
        int kb = -1;
        // Finds the index of the first maximum, which is the same grid point whose frequency
        // bestFreq already holds.
        for (int k = 0; k < steps; k++) if (mag[k] == bestMag) { kb = k; break; }
        // Fits a parabola through the peak and its neighbours, e.g. ya = 1, yb = 4, yc = 3 gives
        // 0.5*(-2)/(-4) = 0.25 bins, i.e. +1e-4. This is skipped when the peak lies on either edge
        // of the grid.
        if (kb > 0 && kb < steps - 1) {
            double ya = mag[kb - 1], yb = mag[kb], yc = mag[kb + 1];
            double denom = ya - 2 * yb + yc;
            if (Math.abs(denom) > 1e-12) bestFreq += 0.5 * (ya - yc) / denom * 4e-4;
        }
        return bestFreq;
    }

    // ---- inference ----

    public static float pos(int t, int d) {
        // d/2 pairs dimensions so d = 0 and 1 share frequency 1, d = 2 and 3 share 10000^(-2/12),
        // and so on; even dimensions use sine and odd ones cosine.
        double freq = 1.0 / Math.pow(10000, 2.0 * (d / 2) / D);
        return (float) (d % 2 == 0 ? Math.sin(t * freq) : Math.cos(t * freq));
    }

    /** Raw logits for one example; tokens is [T][F]. */
    public float[] logits(float[][] tokens) {
        // Each token is projected to D values with embW, then the position term is added.
        float[][] h = new float[T][D];
        for (int t = 0; t < T; t++) {
            for (int d = 0; d < D; d++) {
                float v = 0;
                for (int f = 0; f < F; f++) v += embW[d][f] * tokens[t][f];
                h[t][d] = v + pos(t, d);
            }
        }
        float[] scores = new float[T];
        float[][] v = new float[T][D];
        double s = 1.0 / Math.sqrt(D);
        for (int t = 0; t < T; t++) {
            float[] kt = new float[D];
            for (int d = 0; d < D; d++) {
                float kk = 0, vv = 0;
                for (int j = 0; j < D; j++) {
                    kk += keyW[d][j] * h[t][j];
                    vv += valueW[d][j] * h[t][j];
                }
                kt[d] = kk;
                v[t][d] = vv;
            }
            float score = 0;
            // The score is the one learned query dotted with the token's key, scaled by 1/sqrt(D);
            // the query itself is not projected.
            for (int d = 0; d < D; d++) score += queryVec[d] * kt[d];
            scores[t] = (float) (score * s);
        }
        // The softmax over the 12 scores gives weights summing to 1, so pooled is a weighted
        // average of the value vectors.
        float[] attn = softmax(scores);
        float[] pooled = new float[D];
        for (int t = 0; t < T; t++)
            for (int d = 0; d < D; d++) pooled[d] += attn[t] * v[t][d];
        float[] logits = new float[C];
        for (int c = 0; c < C; c++) {
            float s2 = outB[c];
            for (int d = 0; d < D; d++) s2 += outW[c][d] * pooled[d];
            logits[c] = s2;
        }
        return logits;
    }

    public Prediction classify(double[] re, double[] im) {
        // Callers must handle null when no weights are available.
        if (!loaded) return null;
        float[] logits = logits(tokenize(re, im));
        float[] probs = softmax(logits);
        int best = 0;
        // A strict comparison lets the lower index win ties.
        for (int c = 1; c < C; c++) if (probs[c] > probs[best]) best = c;
        Prediction p = new Prediction();
        // Output index c maps to the enum in declaration order, so the head rows must follow BPSK,
        // QPSK, PSK8, QAM16.
        p.mod = Mod.values()[best];
        p.confidence = probs[best];
        p.probs = probs;
        return p;
    }

    static float[] softmax(float[] x) {
        // Subtracting the maximum keeps exp from overflowing; the largest term becomes 1, so sum
        // is at least 1. An empty array throws at x[0].
        float m = x[0];
        for (float v : x) m = Math.max(m, v);
        float[] out = new float[x.length];
        float sum = 0;
        for (int i = 0; i < x.length; i++) {
            out[i] = (float) Math.exp(x[i] - m);
            sum += out[i];
        }
        for (int i = 0; i < out.length; i++) out[i] /= sum;
        return out;
    }

    public static final class Prediction {
        public Mod mod;
        public float confidence;
        public float[] probs;
    }
}

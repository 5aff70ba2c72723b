package com.valbeno.dronehunter.drone;

/**
 * Log-frequency spectrogram frontend: Hann-windowed FFT frames (N_FFT=2048, HOP=160), power
 * mapped through {@link #N_BINS} log-spaced triangular filters between 50 Hz and 8 kHz (each
 * filter's weights sum to 1), then ln(power + 1e-6).
 *
 * Two entry points share one filterbank:
 *  - {@link #logFreq(float[])} / {@link #logFreq(short[])} - WHOLE-CLIP, reflect-padded by
 *    PAD=N_FFT/2 on each side;
 *  - {@link #push(float[], int)} + {@link #snapshot()} - STREAM. push() runs one FFT per
 *    complete 2048-sample carry and stores the {@link #N_BINS} log-frequency bins in a
 *    rolling ring of {@link #FRAMES} frames.
 */
public final class AcousticLogFreqFrontend {

    /**
     * FRAMES = 1 + WIN_SAMPLES / HOP = 1 + 975. With PAD on each side, the last whole-clip frame
     * starts at 975*160 = 156000 and ends exactly at the padded length 158048.
     */
    public static final int SR = 16000;
    public static final int N_FFT = 2048;
    public static final int HOP = 160;
    public static final int N_BINS = 64;        // log-frequency bins
    public static final int FRAMES = 976;
    public static final int WIN_SAMPLES = 156000;
    public static final int N_FREQS = N_FFT / 2 + 1;      // 1025
    private static final int PAD = N_FFT / 2;             // 1024
    private static final float F_MIN = 50f;
    private static final float F_MAX = SR / 2f;           // 8000

    /** Hann(N_FFT), periodic. */
    private final float[] hann = new float[N_FFT];
    /** [N_FREQS][N_BINS] log-frequency filterbank; each bin's weights sum to 1. */
    private final float[][] fb = new float[N_FREQS][N_BINS];

    // --- streaming state (push + snapshot) ---
    private final float[] tail = new float[N_FFT];          // next-frame carry buffer
    private int tailLen = 0;
    /** Ring of processed frames, each [N_BINS] of log values. Oldest overwritten once full. */
    private final float[][] ring = new float[FRAMES][N_BINS];
    private int ringHead = 0;                                // next slot to write
    private long framesSeen = 0;                             // total frames emitted
    // Scratch reused by emitFrame - avoids per-frame allocation in the hot path.
    private final float[] re = new float[N_FFT];
    private final float[] im = new float[N_FFT];

    public AcousticLogFreqFrontend() {
        for (int i = 0; i < N_FFT; i++) {
            hann[i] = 0.5f - (float) Math.cos(2.0 * Math.PI * i / N_FFT) * 0.5f;
        }
        buildLogFreqFilterbank();
    }

    /** Build the linear->log-frequency remap (log-spaced tent filters). */
    private void buildLogFreqFilterbank() {
        double[] freqs = new double[N_FREQS];
        for (int i = 0; i < N_FREQS; i++) freqs[i] = i * (double) SR / N_FFT;

        double logLo = log2(F_MIN), logHi = log2(F_MAX);
        double[] edges = new double[N_BINS + 2];
        for (int i = 0; i < N_BINS + 2; i++) {
            // The N_BINS+2 edges keep a constant ratio of (8000/50)^(1/65) ≈ 1.081 between
            // neighbours. Filter b spans edges b..b+2.
            edges[i] = Math.pow(2.0, logLo + (logHi - logLo) * i / (N_BINS + 1));
        }
        for (int b = 0; b < N_BINS; b++) {
            double lower = edges[b], center = edges[b + 1], upper = edges[b + 2];
            // The floor keeps a zero-width side from dividing by zero.
            double leftW = Math.max(center - lower, 1e-9);
            double rightW = Math.max(upper - center, 1e-9);
            // weight per linear bin = max(0, min(left tent, right tent)), then normalised.
            double[] w = new double[N_FREQS];
            double colSum = 0;
            for (int k = 0; k < N_FREQS; k++) {
                double left = (freqs[k] - lower) / leftW;
                double right = (upper - freqs[k]) / rightW;
                double v = Math.min(left, right);
                if (v < 0) v = 0;
                w[k] = v;
                colSum += v;
            }
            // Normalise so this bin's weights sum to 1.
            if (colSum > 0) for (int k = 0; k < N_FREQS; k++) w[k] /= colSum;
            for (int k = 0; k < N_FREQS; k++) fb[k][b] = (float) w[k];
        }
    }

    private static double log2(double x) { return Math.log(x) / Math.log(2.0); }

    // ===================== streaming API (push + snapshot) =========================

    /** Reset the streaming state for a new stream. */
    public void reset() {
        // The ring is not cleared. ready() stays false until all FRAMES slots are rewritten, so
        // snapshot() never returns frames from the previous stream.
        tailLen = 0;
        ringHead = 0;
        framesSeen = 0;
    }

    /** True once a full FRAMES window of frames has been emitted since the last reset. */
    public boolean ready() { return framesSeen >= FRAMES; }

    public long framesSeen() { return framesSeen; }

    /**
     * Feed {@code n} fresh float samples (|x| <~ 1). Processes every complete 2048-sample frame,
     * emitting [N_BINS] log bins per frame into the ring, then advances the carry by HOP.
     */
    public void push(float[] pcm, int n) {
        // After a reset, the first frame needs 2048 samples and each later frame 160 more, so
        // pushing 2368 samples emits 3 frames. n must not exceed pcm.length.
        int off = 0;
        while (off < n) {
            int need = N_FFT - tailLen;
            int take = Math.min(need, n - off);
            System.arraycopy(pcm, off, tail, tailLen, take);
            tailLen += take;
            off += take;
            while (tailLen == N_FFT) {
                emitFrame(tail);
                int keep = N_FFT - HOP;
                // Slide by HOP, keeping the last 1888 samples as the head of the next frame.
                System.arraycopy(tail, HOP, tail, 0, keep);
                tailLen = keep;
                int take2 = Math.min(HOP, n - off);
                // Once input is exhausted, the partial carry waits for the next push().
                if (take2 <= 0) break;
                System.arraycopy(pcm, off, tail, tailLen, take2);
                tailLen += take2;
                off += take2;
            }
        }
    }

    /** Hann-window one 2048-sample frame, FFT, map power to N_BINS log bins into ring[ringHead]. */
    private void emitFrame(float[] win) {
        // fft runs in place on the shared re/im scratch, so they are refilled from win every
        // frame. One instance serves one stream at a time.
        for (int i = 0; i < N_FFT; i++) {
            re[i] = win[i] * hann[i];
            im[i] = 0f;
        }
        AcousticMelFrontend.fft(re, im);
        float[] row = ring[ringHead];
        // This slot held an older frame, so it is zeroed before accumulating.
        for (int b = 0; b < N_BINS; b++) row[b] = 0f;
        for (int k = 0; k < N_FREQS; k++) {
            float p = re[k] * re[k] + im[k] * im[k];
            if (p == 0f) continue;
            float[] fbRow = fb[k];
            for (int b = 0; b < N_BINS; b++) {
                float w = fbRow[b];
                if (w != 0f) row[b] += w * p;
            }
        }
        // The 1e-6 floor keeps silent bins finite: ln(1e-6) ≈ -13.8.
        for (int b = 0; b < N_BINS; b++) row[b] = (float) Math.log(row[b] + 1e-6);
        ringHead = (ringHead + 1) % FRAMES;
        framesSeen++;
    }

    /** Linearise the ring into [N_BINS][FRAMES] log values, oldest first; null until ready(). */
    public float[][] snapshot() {
        if (!ready()) return null;
        // A fresh array is built on each call, so the caller can keep it while pushing continues.
        float[][] out = new float[N_BINS][FRAMES];
        for (int f = 0; f < FRAMES; f++) {
            int srcIdx = (ringHead + f) % FRAMES;   // oldest at ringHead, newest at ringHead-1
            float[] row = ring[srcIdx];
            for (int b = 0; b < N_BINS; b++) out[b][f] = row[b];
        }
        return out;
    }

    // ===================== whole-clip API =============

    /** Mono float clip, |x|<~1 -> [N_BINS][FRAMES] log-frequency spectrogram. */
    public float[][] logFreq(float[] pcm) {
        // keep the most recent WIN_SAMPLES, zero-padding at the front when shorter.
        float[] wav = new float[WIN_SAMPLES];
        int take = Math.min(WIN_SAMPLES, pcm.length);
        // Short clips are zero-filled at the front, so early frames hold silence. An empty clip
        // gives ln(1e-6) everywhere.
        System.arraycopy(pcm, Math.max(0, pcm.length - take), wav, WIN_SAMPLES - take, take);

        // reflect pad PAD each side: x[PAD..1] before, x[-2..-PAD-1] after.
        int padded = WIN_SAMPLES + 2 * PAD;
        float[] xp = new float[padded];
        System.arraycopy(wav, 0, xp, PAD, WIN_SAMPLES);
        for (int i = 0; i < PAD; i++) {
            xp[PAD - 1 - i] = wav[Math.min(i + 1, WIN_SAMPLES - 1)];
            xp[PAD + WIN_SAMPLES + i] = wav[Math.max(0, WIN_SAMPLES - 2 - i)];
        }

        float[][] out = new float[N_BINS][FRAMES];
        float[] win = new float[N_FFT];
        float[] pim = new float[N_FFT];
        for (int t = 0; t < FRAMES; t++) {
            // Whole-clip frame t is centred on wav[t*HOP], while push() frames are unpadded and
            // start at their first sample. The two paths are therefore offset by PAD.
            int start = t * HOP;
            for (int i = 0; i < N_FFT; i++) {
                win[i] = xp[start + i] * hann[i];
                pim[i] = 0f;
            }
            // fft overwrites win, which is why win is rebuilt from xp each frame.
            AcousticMelFrontend.fft(win, pim);
            for (int b = 0; b < N_BINS; b++) {
                float acc = 0f;
                for (int k = 0; k < N_FREQS; k++) {
                    float pw = win[k] * win[k] + pim[k] * pim[k];
                    float w = fb[k][b];
                    if (w != 0f) acc += w * pw;
                }
                // ln(power + eps)
                out[b][t] = (float) Math.log(acc + 1e-6);
            }
        }
        return out;
    }

    /** Convenience: 16-bit PCM -> float in [-1,1) then logFreq. */
    public float[][] logFreq(short[] pcm16) {
        int n = Math.min(pcm16.length, WIN_SAMPLES);
        float[] f = new float[n];
        int off = Math.max(0, pcm16.length - n);
        // Dividing by 32768 maps -32768..32767 onto [-1, 0.99997].
        for (int i = 0; i < n; i++) f[i] = pcm16[off + i] / 32768f;
        return logFreq(f);
    }
}

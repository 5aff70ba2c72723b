package com.valbeno.dronehunter.drone;

/**
 * Phone-side log-mel frontend. Pipeline:
 *   1. Keep the most recent {@link #WIN_SAMPLES} of the clip, zero-padding at the front.
 *   2. Reflect-pad PAD=N_FFT/2 samples on each side.
 *   3. Frame t = padded[t*HOP .. t*HOP + N_FFT), Hann(N_FFT), FFT (one-sided
 *      {@link #N_FREQS} bins).
 *   4. Power -> {@link #N_MELS} triangular mel bands over [0, {@link #SR}/2].
 *   5. ln(power + 1e-6) for {@link #FRAMES} frames.
 *
 * The mel filterbank and the Hann window are precomputed once at construction.
 */
public final class AcousticMelFrontend {

    public static final int SR = 16000;
    public static final int N_FFT = 512;
    public static final int HOP = 160;
    public static final int N_MELS = 64;
    /**
     * FRAMES = 1 + floor(WIN_SAMPLES / HOP) = 1 + 97. The last frame spans padded[15520, 16032),
     * inside the 16112-sample padded clip.
     */
    public static final int FRAMES = 98;
    public static final int WIN_SAMPLES = 15600;
    /** One-sided FFT bins = N_FFT/2 + 1. */
    public static final int N_FREQS = N_FFT / 2 + 1;      // 257
    private static final int PAD = N_FFT / 2;             // 256
    private static final float F_MIN = 0f;
    private static final float F_MAX = SR / 2f;           // 8000

    /** Precomputed Hann(N_FFT), periodic. */
    private final float[] hann = new float[N_FFT];
    /** Precomputed mel filterbank: [N_FREQS][N_MELS]. */
    private final float[][] fb = new float[N_FREQS][N_MELS];

    public AcousticMelFrontend() {
        for (int i = 0; i < N_FFT; i++) {
            hann[i] = 0.5f - (float) Math.cos(2.0 * Math.PI * i / N_FFT) * 0.5f;
        }
        buildMelFilterbank();
    }

    // --------------------------------------------------------------- filterbank

    /** Triangular filters between N_MELS+2 mel-spaced edges over [F_MIN, F_MAX], unnormalised. */
    private void buildMelFilterbank() {
        float[] freqs = new float[N_FREQS];
        // Linear bin k sits at k*31.25 Hz.
        for (int k = 0; k < N_FREQS; k++) freqs[k] = k * F_MAX / (N_FREQS - 1);
        float melMin = hzToMel(F_MIN);
        float melMax = hzToMel(F_MAX);
        float[] melEdges = new float[N_MELS + 2];
        for (int i = 0; i < N_MELS + 2; i++) {
            // The edges are equally spaced in mel, so the filters widen as frequency rises.
            melEdges[i] = melToHz(melMin + (melMax - melMin) * i / (N_MELS + 1));
        }

        for (int i = 0; i < N_MELS; i++) {
            float center = melEdges[i + 1];
            float leftW = center - melEdges[i];
            float rightW = melEdges[i + 2] - center;
            for (int k = 0; k < N_FREQS; k++) {
                // Unlike the log-frequency frontend, these weights are not normalised. Each filter
                // rises to 1 at its centre frequency.
                float w = Math.min((freqs[k] - melEdges[i]) / leftW, (melEdges[i + 2] - freqs[k]) / rightW);
                // negative or NaN weights become 0
                fb[k][i] = w > 0.0f ? w : 0.0f;
            }
        }
    }

    /** HTK hz->mel. */
    static float hzToMel(float hz) {
        // Example: hzToMel(700) = 2595*log10(2) ≈ 781.2. melToHz is the inverse.
        return 2595.0f * (float) Math.log10(1.0 + hz / 700.0);
    }

    static float melToHz(float mel) {
        return 700.0f * (float) (Math.pow(10.0, mel / 2595.0) - 1.0);
    }

    /** 16-bit PCM: the most recent WIN_SAMPLES, front zero-padded, as float in [-1, 1). */
    public float[][] logMel(short[] pcm16) {
        float[] wav = new float[WIN_SAMPLES];
        int off = Math.max(0, pcm16.length - WIN_SAMPLES);
        int n = Math.min(WIN_SAMPLES, pcm16.length);
        // Short input ends up right-aligned behind leading zeros. Longer input keeps only its last
        // WIN_SAMPLES.
        for (int i = 0; i < n; i++) {
            wav[WIN_SAMPLES - n + i] = pcm16[off + i] / 32768.0f;
        }
        return logMel(wav);
    }

    /** [N_MELS][FRAMES] log-mel matrix for a float clip in [-1, 1). */
    public float[][] logMel(float[] wav) {
        // There is no trim or pad here. Frames read from the start, so wav needs at least
        // (FRAMES-1)*HOP = 15520 samples, and samples past index 15775 are never read.
        float[] sig = reflectPad(wav);
        float[] frame = new float[N_FFT];
        float[] imag = new float[N_FFT];
        float[][] mel = new float[N_MELS][FRAMES];

        for (int t = 0; t < FRAMES; t++) {
            int start = t * HOP;
            for (int j = 0; j < N_FFT; j++) {
                frame[j] = sig[start + j] * hann[j];
                imag[j] = 0.0f;
            }
            fft(frame, imag);
            // power -> mel bank
            for (int b = 0; b < N_MELS; b++) {
                float acc = 0.0f;
                for (int k = 0; k < N_FREQS; k++) {
                    float pw = frame[k] * frame[k] + imag[k] * imag[k];
                    float w = fb[k][b];
                    if (w != 0.0f) acc += w * pw;
                }
                mel[b][t] = (float) Math.log(acc + 1e-6);
            }
        }
        return mel;
    }

    /** Reflect-pad PAD samples on each side (edge sample not repeated). */
    static float[] reflectPad(float[] x) {
        // Needs x.length >= PAD+1 = 257 for the mirror reads. Example: x = [a,b,c,...] gives
        // ...,c,b,a,b,c,... at the front.
        int n = x.length;
        float[] out = new float[n + 2 * PAD];
        for (int i = 0; i < n; i++) {
            out[i + PAD] = x[i];
        }
        for (int i = 0; i < PAD; i++) {
            out[PAD - 1 - i] = x[i + 1];
            out[n + PAD + i] = x[n - 2 - i];
        }
        return out;
    }

    // ------------------------------------------------- minimal radix-2 FFT (in-place)
    // Iterative Cooley-Tukey; the array length must be a power of two.

    static void fft(float[] re, float[] im) {
        // im must be at least as long as re. The output is unscaled, so bin magnitudes grow with
        // n.
        int n = re.length;
        // bit-reversal permutation
        int j = 0;
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2.0 * Math.PI / len;            // FFT sign
            float wlRe = (float) Math.cos(ang);
            float wlIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float curRe = 1.0f, curIm = 0.0f;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, b = i + k + len / 2;
                    float uRe = re[b], uIm = im[b];
                    float vRe = uRe * curRe - uIm * curIm;
                    float vIm = uRe * curIm + uIm * curRe;
                    // re[b] must be written before re[a] because both use the old re[a].
                    re[b] = re[a] - vRe; im[b] = im[a] - vIm;
                    re[a] += vRe; im[a] += vIm;
                    // nxtRe holds the new real part because the update to curIm still needs the
                    // old curRe.
                    float nxtRe = curRe * wlRe - curIm * wlIm;
                    curIm = curRe * wlIm + curIm * wlRe;
                    curRe = nxtRe;
                }
            }
        }
    }
}

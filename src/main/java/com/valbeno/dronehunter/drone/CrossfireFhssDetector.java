package com.valbeno.dronehunter.drone;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.model.OperatingRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On-device detection + classification of the 868 MHz FPV control link
 * (ExpressLRS / TBS Crossfire FHSS). Detection-only: we measure the RF
 * signature and label it; we never decode, condition or modify the link
 * payload, and we emit no RF output.
 *
 * Analysis: spectrogram peaks, occupied bandwidth, hop cadence, burst timing.
 * Two front-ends, identical math:
 *  - self-test: synthesize an FHSS signal (frequency-hopping bursts) and run the
 *    SAME analysis, proving the chain detects FHSS and recovers its parameters;
 *  - live RTL-SDR: identify an FPV-link emitter in the region's FHSS band.
 *
 * Heuristic, default-low confidence.
 */
public class CrossfireFhssDetector {

    private static final String TAG = "CrossfireFhss";

    private static final long CENTER_HZ = 868_300_000L;
    public  static final int  SAMPLE_RATE = 2_400_000;

    // Window / channel-clustering parameters.
    static final int    NFFT             = 256;
    static final int    STEP             = 128;
    static final double ACTIVE_SNR_DB    = 18.0;  // peak this far above noise floor -> active tone
    static final int    MIN_BURSTS       = 6;     // need a real hopping sequence
    static final int    MIN_CHANNELS     = 4;
    static final int    MIN_BURST_FRAMES = 2;
    static final double CLUSTER_TOL_BINS = 3.0;   // peak bins within this -> same hop channel

    // Live capture: accumulate ~250 ms of I/Q, analyze, then reset.
    private static final double LIVE_WINDOW_SEC = 0.25;
    /** 600,000 complex samples per window at SAMPLE_RATE. */
    public  static final int    LIVE_CAP = (int) (SAMPLE_RATE * LIVE_WINDOW_SEC); // IQ samples
    public  static final long   EMIT_COOLDOWN_MS = 3000;

    private RtlSdrManager radio;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile long center = CENTER_HZ;

    private final float[] liveRe = new float[LIVE_CAP];
    private final float[] liveIm = new float[LIVE_CAP];
    private int liveFill = 0;
    private long lastEmitMs = 0;

    // ----- self-test: proves detection + classification + param recovery, no SDR -----
    public void runSelfTest() {
        new Thread(() -> {
            try {
                // The self-test runs at 2 MHz, not SAMPLE_RATE; analyzeFhss takes fs, so both
                // paths share the math.
                double fs = 2_000_000;
                // hop@~250 Hz, 10 channels across a 1.4 MHz band, moderate SNR, 60% duty.
                float[][] iq = synthFhss(12345L, fs, 64, 250.0, 10, 0.6, 15.0, 1.4e6);
                FhssEst est = analyzeFhss(iq[0], iq[1], fs);
                FhssClass cls = (est == null) ? null
                        : classifyFhss(est.hopRateHz, est.nChannels, est.burstMs);

                // Passing needs a class plus a channel count within 2 of 10 and a hop rate within
                // 75 Hz of 250; the class name is not checked.
                boolean chanOk = est != null && Math.abs(est.nChannels - 10) <= 2;
                boolean rateOk = est != null && Math.abs(est.hopRateHz - 250.0) <= 75.0;
                boolean ok = cls != null && chanOk && rateOk;

                if (ok) {
                    String summary = String.format(Locale.US,
                            "FHSS self-test *** DETECTED ***: %d channels @ %.0f Hz hop rate -> %s "
                                    + "(conf %.2f, burst %.2f ms, BW %.0f kHz). Detection only; payload opaque.",
                            est.nChannels, est.hopRateHz, cls.name, cls.confidence,
                            est.burstMs, est.occupiedKhz);
                    BusDetection det = new BusDetection(BusDetection.Type.CROSSFIRE_FHSS)
                            .from(TAG)
                            .identifier("fpv:868:" + est.nChannels)
                            .label("FPV control link (" + cls.name + ")")
                            .summary(summary)
                            .freq(868_300_000L)
                            .rssi(est.peakDb)
                            .modulation("FHSS")
                            .notes("hop_rate=" + String.format(Locale.US, "%.0f", est.hopRateHz)
                                    + " n_channels=" + est.nChannels)
                            .severity(BusDetection.Severity.MEDIUM)
                            .selfTest();
                    DetectionBus.get().post(det);
                    Log.i(TAG, summary);
                } else {
                    String why = (est == null) ? "no FHSS in synthetic signal"
                            : String.format(Locale.US,
                                    "n_channels=%d hop_rate=%.0f class=%s (chanOk=%b rateOk=%b)",
                                    est.nChannels, est.hopRateHz, cls == null ? "-" : cls.name,
                                    chanOk, rateOk);
                    BusDetection det = new BusDetection(BusDetection.Type.CROSSFIRE_FHSS)
                            .from(TAG).label("FHSS self-test")
                            .summary("FHSS self-test: chain ran but " + why)
                            .modulation("FHSS")
                            .severity(BusDetection.Severity.LOW)
                            .selfTest();
                    DetectionBus.get().post(det);
                    Log.w(TAG, "self-test miss: " + why);
                }
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "CrossfireFhss-SelfTest").start();
    }

    // ----- live capture -----
    public void start(RtlSdrManager radio) {
        // A second start while running returns here, keeping the current radio and callback.
        if (running.getAndSet(true)) return;
        this.radio = radio;
        // Clears buffer fill and cooldown left from an earlier run.
        liveFill = 0;
        lastEmitMs = 0;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String deviceName) { Log.i(TAG, "Radio attached: " + deviceName); }
            @Override public void onDeviceReady(int vid, long freqHz) { Log.i(TAG, "Radio ready @ " + freqHz); }
            @Override public void onSamplesReceived(byte[] samples, int bytesRead) { processIq(samples, bytesRead); }
            @Override public void onDeviceDetached() { Log.w(TAG, "Radio detached"); }
            @Override public void onError(String msg) { Log.e(TAG, "Radio error: " + msg); }
        });
        radio.setSampleRate(SAMPLE_RATE);
        // Tune to the operating region's FHSS center (Americas).
        center = OperatingRegion.fhssCenterHz(OperatingRegion.americas());
        radio.setFrequency(center);
        radio.startStreaming();
        Log.i(TAG, "FHSS FPV-link detector started @ " + center);
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        RtlSdrManager r = radio;
        if (r != null) r.stopStreaming();
        Log.i(TAG, "FHSS FPV-link detector stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void processIq(byte[] samples, int bytesRead) {
        // Buffers delivered after stop are dropped.
        if (!running.get()) return;
        // Input is interleaved unsigned 8-bit I/Q; an unpaired last byte is ignored.
        for (int i = 0; i + 1 < bytesRead; i += 2) {
            // A full window is analyzed only when the next sample arrives, then overwritten from
            // index 0.
            if (liveFill >= LIVE_CAP) {
                evaluateWindow();
                liveFill = 0;
            }
            // Maps 0..255 to -1..+1 around 127.5, so no code value lands exactly on zero.
            liveRe[liveFill] = ((samples[i]     & 0xFF) - 127.5f) / 127.5f;
            liveIm[liveFill] = ((samples[i + 1] & 0xFF) - 127.5f) / 127.5f;
            liveFill++;
        }
    }

    private void evaluateWindow() {
        // If the region's FHSS center changed, retune so this detector follows it.
        // Cheap equality check per window; only retunes when the frequency changed.
        long regionFhss = OperatingRegion.fhssCenterHz(OperatingRegion.americas());
        if (regionFhss != center && radio != null) {
            // If setFrequency fails or throws, center is kept and the retune is tried again next
            // window.
            boolean ok = false;
            try { ok = radio.setFrequency(regionFhss); } catch (Throwable ignore) {}
            if (ok) {
                center = regionFhss;
                Log.i(TAG, "region changed - FHSS detector retuned to " + center);
            }
            return; // skip analysis this window; next one is on the new channel
        }

        long now = System.currentTimeMillis();
        // For 3 s after a post, windows are discarded unanalyzed; lastEmitMs of 0 lets the first
        // window through.
        if (now - lastEmitMs < EMIT_COOLDOWN_MS) return;

        FhssEst est = analyzeFhss(liveRe, liveIm, SAMPLE_RATE);
        if (est == null) return;
        FhssClass cls = classifyFhss(est.hopRateHz, est.nChannels, est.burstMs);
        if (cls == null) return;

        String notes = "hop_rate=" + String.format(Locale.US, "%.0f", est.hopRateHz)
                + " n_channels=" + est.nChannels;
        String summary = String.format(Locale.US,
                "FPV control link (%s): %d channels @ %.0f Hz hop, burst %.2f ms, BW %.0f kHz, "
                        + "regularity %.2f (conf %.2f). Detection/classification only; payload opaque (no decode).",
                cls.name, est.nChannels, est.hopRateHz, est.burstMs, est.occupiedKhz,
                est.regularity, cls.confidence);

        BusDetection det = new BusDetection(BusDetection.Type.CROSSFIRE_FHSS)
                .from(TAG)
                .identifier("fpv:" + (center / 1_000_000) + ":" + est.nChannels)
                .label("FPV control link (" + cls.name + ")")
                .summary(summary)
                .freq(center)
                .rssi(est.peakDb)
                .bandwidth((float) (est.occupiedKhz * 1000.0))
                .modulation("FHSS")
                .notes(notes)
                .severity(BusDetection.Severity.MEDIUM);
        DetectionBus.get().post(det);
        lastEmitMs = now;
        Log.i(TAG, summary);
    }

    // ------------------------------------------------------------------
    //  PURE CORE — unit-testable, no Android/RF dependency.
    // ------------------------------------------------------------------

    /** Result of FHSS classification. */
    public static final class FhssClass {
        public final String name;  // "Crossfire-like" | "ELRS-like" | "FHSS-unknown"
        public final double confidence;
        FhssClass(String name, double confidence) { this.name = name; this.confidence = confidence; }
    }

    /** Measured FHSS parameters. */
    public static final class FhssEst {
        public double hopRateHz;   // transmitted hops/s
        public int    nChannels;   // distinct hop channels observed
        public double burstMs;     // mean burst duration (ms)
        public double occupiedKhz; // span of the hop band (kHz)
        public int    nBursts;
        public double regularity;  // 1 - gap CV (timer-driven FHSS ~1)
        public float  peakDb;
    }

    /**
     * Pure, testable heuristic classifier.
     * Hop rate >=90 Hz -> ELRS-like; 35-90 Hz -> Crossfire-like; otherwise
     * FHSS-unknown. Fewer than 4 channels -> null. Confidence clamped to 0.40-0.70.
     */
    public static FhssClass classifyFhss(double hopRateHz, int nChannels, double burstMs) {
        if (nChannels < 4) return null; // not enough channels to call FHSS
        // 10 channels at 250 Hz give 0.55 + 0.10 = 0.65. The 0.70 cap is reached only with 12 or
        // more channels at 120 Hz or above and bursts up to 20 ms. 4 channels under 35 Hz with
        // long bursts give 0.35, clamped to 0.40.
        double conf = (nChannels >= 8) ? 0.55 : 0.45;
        if (nChannels >= 12) conf += 0.05;   // broad hop band
        String cls;
        if (hopRateHz >= 120.0) {
            cls = "ELRS-like"; conf += 0.10;
        } else if (hopRateHz >= 35.0 && hopRateHz < 90.0) {
            cls = "Crossfire-like";
        } else if (hopRateHz >= 90.0 && hopRateHz < 120.0) {
            cls = "ELRS-like"; // no confidence adjustment in this band
        } else {
            cls = "FHSS-unknown"; conf -= 0.05;
        }
        if (burstMs > 20.0) conf -= 0.05; // long dwell lowers confidence
        return new FhssClass(cls, Math.max(0.40, Math.min(0.70, conf)));
    }

    /**
     * Pure, testable TF analysis: STFT per-frame spectral peaks -> active hop
     * tones (median noise floor) -> channel clustering -> burst segmentation ->
     * parameter extraction. Returns null if no credible hopping sequence.
     */
    public static FhssEst analyzeFhss(float[] iRe, float[] iIm, double fs) {
        int n = Math.min(iRe.length, iIm.length);
        if (n < NFFT * 4) return null;
        int nF = (n - NFFT) / STEP + 1;
        if (nF < 4) return null;

        // Frames advance by STEP, half of NFFT, so they overlap by half: 18,750 frames/s live at
        // 2.4 MHz, 15,625 in the 2 MHz self-test.
        double frameRate = fs / STEP;

        // precompute Hann window
        float[] win = new float[NFFT];
        for (int i = 0; i < NFFT; i++)
            win[i] = (float) (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (NFFT - 1))));

        // per-frame: peak shifted bin (down to -fs/2..fs/2) + peak power
        int[]   peakBin   = new int[nF];
        float[] peakPower = new float[nF];
        float[] realTmp = new float[NFFT];
        float[] imagTmp = new float[NFFT];
        // allPower[frame][shiftedBin] for the noise-floor estimate
        float[] allPower  = new float[nF * NFFT];

        for (int f = 0; f < nF; f++) {
            int off = f * STEP;
            for (int i = 0; i < NFFT; i++) {
                realTmp[i] = iRe[off + i] * win[i];
                imagTmp[i] = iIm[off + i] * win[i];
            }
            fft(realTmp, imagTmp); // in-place complex FFT
            int row = f * NFFT;
            float best = -1f;
            int   bk   = 0;
            for (int k = 0; k < NFFT; k++) {
                float p = realTmp[k] * realTmp[k] + imagTmp[k] * imagTmp[k];
                // natural FFT bin k -> shifted bin ((bin + NFFT/2) % NFFT), bin 0 at center
                int shifted = (k + NFFT / 2) % NFFT;
                allPower[row + shifted] = p;
                // Ties keep the lowest natural bin. Shifted index rises with frequency from -fs/2
                // at 0 to just under +fs/2 at 255, with the tuned center at 128, so bin gaps in
                // clustering follow frequency gaps.
                if (p > best) { best = p; bk = shifted; }
            }
            peakBin[f]   = bk;
            peakPower[f] = best;
        }

        // noise floor: global median across all frame-bin powers
        float[] sorted = allPower.clone();
        Arrays.sort(sorted);
        // Upper median of all frame-bin powers; hop tones fill few cells, so this tracks the
        // noise. A 600,000-sample live window gives 4,686 frames x 256 = 1,199,616 floats, sorted
        // on a copy.
        float med = sorted[sorted.length / 2];
        // 18 dB is a power ratio of about 63. The 1e-12 keeps the threshold above zero when the
        // median is zero.
        double thr = (med + 1e-12) * Math.pow(10.0, ACTIVE_SNR_DB / 10.0);

        int nActive = 0;
        for (int f = 0; f < nF; f++) if (peakPower[f] > thr) nActive++;
        if (nActive < MIN_BURSTS) return null;

        // active frames + their shifted peak bin (bin index ~ relative freq)
        int[]    actFrame = new int[nActive];
        double[] actBin   = new double[nActive];
        int aIdx = 0;
        for (int f = 0; f < nF; f++) {
            if (peakPower[f] > thr) {
                actFrame[aIdx] = f;
                actBin[aIdx]   = peakBin[f];
                aIdx++;
            }
        }

        // channel clustering (1-D): sort peak bins, split on gaps > tol bins
        Integer[] ord = new Integer[nActive];
        for (int i = 0; i < nActive; i++) ord[i] = i;
        Arrays.sort(ord, (a, b) -> Double.compare(actBin[a], actBin[b]));

        // group[i] belongs to the i-th smallest peak bin, not the i-th active frame; the two
        // remaps below turn it back into per-frame groups.
        int[] group = new int[nActive];
        int g = 0;
        // Peaks are chained: any run whose neighbouring bins differ by at most 3 becomes one
        // channel, however wide it spreads. At 2.4 MHz one bin is 9375 Hz, so the tolerance is
        // about 28 kHz.
        for (int i = 1; i < nActive; i++) {
            double gap = actBin[ord[i]] - actBin[ord[i - 1]];
            if (gap > CLUSTER_TOL_BINS) g++;
            group[i] = g; // group[0]=0 from init
        }
        int nGroups = g + 1;
        double[] gBinSum = new double[nGroups];
        int[]    gCount  = new int[nGroups];
        double[] gBinC   = new double[nGroups];
        for (int i = 0; i < nActive; i++) {
            gBinSum[group[i]] += actBin[ord[i]];
            gCount[group[i]]++;
        }
        for (int gi = 0; gi < nGroups; gi++) gBinC[gi] = gBinSum[gi] / gCount[gi];

        // map each active frame to its channel group (keyed by sorted position)
        int[] grpByActive = new int[nActive];
        for (int i = 0; i < nActive; i++) grpByActive[ord[i]] = group[i];
        int[] perActive = new int[nF];
        Arrays.fill(perActive, -1);
        for (int i = 0; i < nActive; i++) perActive[actFrame[i]] = grpByActive[i];

        // contiguous bursts of a constant channel
        List<int[]> bursts = new ArrayList<>(); // {startFrame, lenFrames, groupId}
        // Bursts are runs of consecutive active frames on one group, collected in start order,
        // which the gap statistics rely on. A hop straight onto another channel with no quiet
        // frame starts a new burst, and one-frame runs are dropped.
        int f = 0;
        while (f < nF) {
            int gid = perActive[f];
            if (gid < 0) { f++; continue; }
            int r = f;
            while (r < nF && perActive[r] == gid) r++;
            int len = r - f;
            if (len >= MIN_BURST_FRAMES) bursts.add(new int[]{f, len, gid});
            f = r;
        }
        if (bursts.size() < MIN_BURSTS) return null;

        // distinct channels actually hopped
        boolean[] used = new boolean[nGroups];
        int nUsed = 0;
        for (int[] b : bursts) {
            if (!used[b[2]]) { used[b[2]] = true; nUsed++; }
        }

        int nBursts = bursts.size();
        // span from the first frame start to the last frame end
        double streamDur = (nF - 1) / frameRate + NFFT / fs;
        double hopRateHz = (streamDur > 0) ? nBursts / streamDur : 0.0;
        double sumLen = 0.0;
        for (int[] b : bursts) sumLen += b[1];
        // Mean burst length in frames over frame rate; a 4,800-sample self-test burst is 37.5
        // frame steps, 2.4 ms.
        double burstMs = (sumLen / nBursts) / frameRate * 1000.0;

        double regularity;
        if (nBursts >= 3) {
            double sumGap = 0.0;
            for (int i = 1; i < nBursts; i++)
                sumGap += (bursts.get(i)[0] - bursts.get(i - 1)[0]);
            double meanGap = sumGap / (nBursts - 1);
            double var = 0.0;
            for (int i = 1; i < nBursts; i++) {
                double d = (bursts.get(i)[0] - bursts.get(i - 1)[0]) - meanGap;
                var += d * d;
            }
            // Coefficient of variation of start-to-start gaps, in frames; once the spread reaches
            // the mean gap, regularity is 0.
            double gapCv = Math.sqrt(var / (nBursts - 1)) / (meanGap + 1e-9);
            regularity = Math.max(0.0, Math.min(1.0, 1.0 - gapCv));
        } else {
            regularity = 0.0;
        }

        // occupied bandwidth: span of the hopped channel bins -> kHz
        double occupiedKhz = 0.0;
        if (nUsed >= 2) {
            double minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
            for (int gi = 0; gi < nGroups; gi++) {
                if (used[gi]) {
                    if (gBinC[gi] < minB) minB = gBinC[gi];
                    if (gBinC[gi] > maxB) maxB = gBinC[gi];
                }
            }
            // Span between the centroids of the lowest and highest used channel. Self-test
            // channels at -700 and +700 kHz with 7.8125 kHz bins give about 1400 kHz. At most 255
            // bins apart, so the span stays below fs.
            double hzPerBin = fs / NFFT;
            occupiedKhz = (maxB - minB) * hzPerBin / 1000.0;
        }

        float peakDb = 0f;
        for (int i = 0; i < nF; i++)
            if (peakPower[i] > peakDb) peakDb = peakPower[i];
        // dB of the strongest frame peak in raw FFT units, not calibrated. With input scaled to
        // +-1, a full-scale tone under this Hann window (sum 127.5) peaks near 42 dB.
        peakDb = (float) (10.0 * Math.log10(peakDb + 1e-12));

        FhssEst est = new FhssEst();
        est.nChannels   = nUsed;
        est.hopRateHz   = hopRateHz;
        est.burstMs     = burstMs;
        est.occupiedKhz = occupiedKhz;
        est.nBursts     = nBursts;
        est.regularity  = regularity;
        est.peakDb      = peakDb;
        return est;
    }

    // ------------------------------------------------------------------
    //  COMPLEX FFT — iterative radix-2, in-place. Length must be a power of
    //  two. After this, re[k]/im[k] hold the natural-order complex spectrum bin k
    //  (DC at 0, +fs/2 at N/2, negative frequencies N/2+1..N-1).
    // ------------------------------------------------------------------
    static void fft(float[] re, float[] im) {
        // n must be a power of two and im as long as re; analyzeFhss passes NFFT = 256.
        int n = re.length;
        // bit-reversal permutation
        int j = 0;
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) {
                float tmp = re[i]; re[i] = re[j]; re[j] = tmp;
                tmp = im[i]; im[i] = im[j]; im[j] = tmp;
            }
        }
        // iterative butterflies
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle makes this the forward transform; nothing scales by 1/n, so bin
            // powers grow with n squared.
            double ang = -2.0 * Math.PI / len;
            float wRe = (float) Math.cos(ang);
            float wIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cRe = 1.0f, cIm = 0.0f;
                int half = len >> 1;
                for (int p = 0; p < half; p++) {
                    int evenIdx = i + p;
                    int oddIdx  = i + p + half;
                    float oRe = re[oddIdx], oIm = im[oddIdx];
                    float tRe = cRe * oRe - cIm * oIm;
                    float tIm = cRe * oIm + cIm * oRe;
                    re[oddIdx] = re[evenIdx] - tRe;
                    im[oddIdx] = im[evenIdx] - tIm;
                    re[evenIdx] += tRe;
                    im[evenIdx] += tIm;
                    // Twiddle advances by complex multiplication instead of a cos/sin call per
                    // butterfly.
                    float nRe = cRe * wRe - cIm * wIm;
                    float nIm = cRe * wIm + cIm * wRe;
                    cRe = nRe; cIm = nIm;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  SELF-TEST SYNTHESIS.
    //  Narrowband-within-wideband FHSS: per hop, one tone from the channel set.
    // ------------------------------------------------------------------
    static float[][] synthFhss(long seed, double fs, int nHops, double hopRateHz, int nCh,
                               double duty, double snrDb, double bandHz) {
        // A fixed seed gives the same samples, and so the same verdict, on every run.
        Random rng = new Random(seed);
        // Self-test: 2 MHz / 250 Hz = 8,000 samples per hop, and 0.6 duty gives 4,800-sample
        // bursts; the rest of each hop is noise only.
        int hopLen = (int) Math.round(fs / hopRateHz);
        int burstLen = Math.max(1, (int) Math.round(hopLen * duty));

        double[] chanHz = new double[nCh];
        for (int c = 0; c < nCh; c++)
            chanHz[c] = (nCh == 1) ? 0.0 : (-bandHz / 2.0) + c * bandHz / (nCh - 1);

        int[] chanSeq = new int[nHops];
        int prev = -1;
        for (int i = 0; i < nHops; i++) {
            int c = rng.nextInt(nCh);
            // With duty 1.0, two hops on one channel would merge into one burst; the shift keeps
            // bursts equal to nHops.
            if (c == prev) c = (c + 1) % nCh; // no immediate repeat (keeps hopping)
            chanSeq[i] = c;
            prev = c;
        }

        int total = nHops * hopLen;
        float[] iRe = new float[total];
        float[] iIm = new float[total];
        for (int h = 0; h < nHops; h++) {
            double fN = chanHz[chanSeq[h]] / fs;
            double ph = rng.nextDouble() * 2.0 * Math.PI;
            int a = h * hopLen;
            for (int k = 0; k < burstLen; k++) {
                double t = 2.0 * Math.PI * fN * k + ph;
                iRe[a + k] = (float) Math.cos(t);
                iIm[a + k] = (float) Math.sin(t);
            }
        }
        // Tone power is 1, so per-component noise variance is 10^(-snr/10)/2; at 15 dB sigma is
        // about 0.126.
        double sigma = Math.sqrt(Math.pow(10.0, -snrDb / 10.0) / 2.0);
        for (int i = 0; i < total; i++) {
            iRe[i] += (float) (rng.nextGaussian() * sigma);
            iIm[i] += (float) (rng.nextGaussian() * sigma);
        }
        return new float[][]{iRe, iIm};
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.List;

/**
 * Live-RF analyzer engine.
 *
 * <p>Per received IQ read it (a) feeds the stream to an optional ADS-B decoder when tuned near
 * 1090 MHz, resampling to the ADS-B rate if needed, and (b) rate-limits spectrogram frames: the FFT
 * and signal detection only run when a frame is due ({@link #wantsFrame}).
 */
public final class RfAnalyzerCore {

    public static final long ADSB_HZ = 1090_000_000L;
    public static final long ADSB_WINDOW_HZ = 1_200_000L; // signal inside 1090 +/- this
    public static final int ADSB_RATE = 2_000_000;
    public static final int RATE = 2_400_000;

    public static final int FFT = 2048;
    public static final int FRAME_MS = 66;
    public static final int MAX_SIGNALS = 12;
    public static final double DETECT_DB = 12.0;
    /** Minimum number of spectrogram frames held before signals can be labeled. */
    public static final int MIN_FRAMES = 8;

    /** Receives IQ bytes at the ADS-B rate while the analyzer is tuned near 1090 MHz. */
    public interface AdsbSink {
        void decodeChunk(byte[] cu8, int len);
    }

    /** One rate-limited capture tick: the FFT frame plus the analysis run on it. */
    public static final class Frame {
        public float[] re;
        public float[] im;
        public float[] pw;
        public List<RfSignalDetector.Signal> signals;
        public long centerHz;
        public double fs;
        public long nowMs;
    }

    private AdsbSink adsb;
    private final float[] hann = hann(FFT);

    // Spectrogram history kept for the 2D-CNN patch. Ring of dB spectra.
    private float[][] ring;
    private int bins;
    private int head;
    private int count;
    private static final int CAPACITY = 32;

    /** Resampler state carried across ADS-B chunks. */
    private double[] adsbResample = new double[]{0, 127.5, 127.5};

    // Half of Long.MIN_VALUE so the first wantsFrame() difference cannot overflow.
    private long lastFrameMs = Long.MIN_VALUE / 2;

    public void setAdsbSink(AdsbSink adsb) {
        this.adsb = adsb;
    }

    public void reset() {
        adsbResample = new double[]{0, 127.5, 127.5};
        lastFrameMs = Long.MIN_VALUE / 2;
        resetSpectrogram();
    }

    public void resetSpectrogram() {
        // The ring contents stay in place. count = 0 hides them, and canLabel stays false until
        // MIN_FRAMES new pushes.
        head = 0;
        count = 0;
    }

    /**
     * Process one SDR read. Feeds the chunk to the ADS-B sink when tuned near 1090 MHz, then
     * rate-limits detection: returns a populated {@link Frame} when a spectrogram frame is due (per
     * {@link #wantsFrame}), else null.
     */
    public Frame onRead(byte[] cu8, int len, long centerHz, int sampleRateSps, long nowMs) {
        // The test is strict: a center exactly ADSB_WINDOW_HZ away, such as 1088.8 MHz, is not fed
        // to the sink.
        if (adsb != null && Math.abs(centerHz - ADSB_HZ) < ADSB_WINDOW_HZ) {
            // Decoder or resampler failures are swallowed, so a bad ADS-B chunk never stops
            // spectrogram framing.
            try {
                if (sampleRateSps == ADSB_RATE) {
                    adsb.decodeChunk(cu8, len);
                } else {
                    // adsbResample carries the resampler phase and its last samples between reads,
                    // so consecutive chunks join up. reset() restores the starting state.
                    byte[] re = Dsp.resampleCu8(cu8, len, sampleRateSps, ADSB_RATE, adsbResample);
                    adsb.decodeChunk(re, re.length);
                }
            } catch (Throwable ignored) {
            }
        }

        if (!wantsFrame(nowMs)) return null;
        // The frame slot is stamped before the FFT. A null spectrum still uses the slot, and the
        // next attempt waits another FRAME_MS.
        lastFrameMs = nowMs;

        float[][] iq = Dsp.cu8ToComplex(cu8, len);
        float[] pw = Dsp.spectrumDb(iq[0], iq[1], FFT, hann);
        // When there is no spectrum, nothing is pushed to the history and no frame is returned.
        if (pw == null) return null;
        push(pw);

        Frame f = new Frame();
        f.re = iq[0];
        f.im = iq[1];
        f.pw = pw;
        f.centerHz = centerHz;
        f.fs = sampleRateSps;
        f.nowMs = nowMs;
        f.signals = RfSignalDetector.detect(pw, centerHz, sampleRateSps, DETECT_DB, MAX_SIGNALS);
        return f;
    }

    /** True when enough wall time has elapsed to capture the next spectrogram frame. */
    public boolean wantsFrame(long nowMs) {
        // At FRAME_MS = 66 this gives about 15 frames per second, whatever the read rate.
        return nowMs - lastFrameMs >= FRAME_MS;
    }

    public boolean canLabel() {
        // MIN_FRAMES = 8 means about 0.5 s of history (8 x 66 ms) before labeling.
        return RfSpectrogram2dCnn.modelLoaded() && count >= MIN_FRAMES;
    }

    /** CNN input patch built from the current spectrogram history and a signal's bin range. */
    public float[] patch(RfSignalDetector.Signal s) {
        return RfSpectrogram2dCnn.buildPatch(ring, count, head, bins, s.loBin, s.hiBin, (float) s.noiseDb);
    }

    public static int argmax(float[] a) {
        int b = 0;
        for (int i = 1; i < a.length; i++) if (a[i] > a[b]) b = i;
        // Ties go to the first maximum. The clamp keeps a classifier output longer than CLASSES
        // from indexing past the label table.
        return Math.min(b, RfSpectrogram2dCnn.CLASSES.length - 1);
    }

    /** CNN class labels aligned 1:1 with {@code signals}; empty list when labeling is unavailable. */
    public List<String> label(List<RfSignalDetector.Signal> signals) {
        List<String> out = new ArrayList<>();
        if (!canLabel()) return out;
        for (RfSignalDetector.Signal s : signals) {
            out.add(RfSpectrogram2dCnn.CLASSES[argmax(RfSpectrogram2dCnn.classify(patch(s)))]);
        }
        return out;
    }

    public int frames() {
        return count;
    }

    private void push(float[] pw) {
        // A change in bin count drops the whole history, so patches never mix spectra of different
        // widths.
        if (ring == null || bins != pw.length) {
            bins = pw.length;
            ring = new float[CAPACITY][];
            head = 0;
            count = 0;
        }
        // This is a copy, because the same array is handed out as Frame.pw and a caller could
        // change it.
        ring[head] = pw.clone();
        head = (head + 1) % CAPACITY;
        // head is the next write slot. Once count reaches CAPACITY, head also points at the oldest
        // spectrum.
        if (count < CAPACITY) count++;
    }

    /** Hann window coefficients. */
    static float[] hann(int n) {
        float[] w = new float[n];
        for (int i = 0; i < n; i++) {
            // The denominator n - 1 makes the window symmetric, so w[0] and w[n-1] are both 0.
            w[i] = (float) (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / (n - 1))));
        }
        return w;
    }
}

/*
 * Captures mono 16-bit microphone audio on a background thread and, at most once every 200 ms,
 * runs a window of up to 8192 samples through spectral analysis to judge whether a tonal,
 * harmonic, rotor-like sound is present. start() builds the Mel filter bank and DCT table, then
 * launches captureLoop, which calls analyze() on each chunk it keeps. analyze() derives a dB power
 * spectrum, cleans it with an adaptive noise estimate, and extracts peaks, harmonic series, MFCC
 * statistics, periodicity and flatness; it then fuses three sub-scores into a Detection.
 * captureLoop applies hard gates to that result and notifies the listener only on the third or
 * later positive window in a row. The noise estimate, ambient profile, recent-window flags and
 * reported history all carry over between analyses; start() resets the first three.
 */
package com.valbeno.dronehunter.detection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Enhanced acoustic drone detection using phone microphone.
 *
 * Detection pipeline:
 *   1. Spectral subtraction — remove ambient noise profile from spectrum before analysis
 *   2. Harmonic Product Spectrum (HPS) — fundamental frequency estimation
 *   3. High-resolution FFT (8192-pt) for sharp frequency peaks (5.4 Hz resolution)
 *   4. MFCC fingerprinting — compute Mel-Frequency Cepstral Coefficients as feature vector
 *   5. Harmonic Series search — find BPF candidates whose integer multiples exist
 *   6. Periodicity analysis — autocorrelation to confirm periodic rotor blade-pass signatures
 *   7. Spectral flatness & tonality — drones are NOT white noise; need tonal dominance
 *   8. Temporal accumulator — require consecutive positive analysis windows
 *   9. MFCC classifier — heuristic score from periodicity, flatness, MFCC variance and HNR
 *
 * Notes:
 *   Estimated RPM assumes two-blade propellers (RPM = BPF × 60 / 2).
 *   Mains hum at 50/60Hz + harmonics is excluded via notch and ambient profiling.
 */
public class AcousticDroneDetector {
    private static final String TAG = "DH_Acoustic";

    // ── Audio config ─────────────────────────────────────────────────────────
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Must stay a power of two because fft() derives its bit count from the highest one bit; 44100
     * / 8192 ≈ 5.383 Hz per bin, and analyze() uses at most this many samples.
     */
    private static final int FFT_SIZE = 8192;           // Higher res: 5.4Hz per bin
    /**
     * Also a power of two for fft(); with a 512-sample hop, an 8192-sample window yields (8192 −
     * 2048) / 512 + 1 = 13 MFCC frames.
     */
    private static final int MFCC_FFT_SIZE = 2048;      // Smaller FFT for per-frame MFCC
    private static final int MFCC_HOP = 512;            // 75% overlap for MFCC frames
    private static final int NUM_MEL_BANKS = 128;
    private static final int NUM_MFCC = 20;
    /**
     * Minimum spacing between analyses; chunks read sooner than this after the previous analysis
     * are consumed and dropped.
     */
    private static final int ANALYSIS_INTERVAL_MS = 200;

    // ── Detection thresholds ─────────────────────────────────────────────────
    private static final double BPF_MIN_HZ = 80.0;
    private static final double BPF_MAX_HZ = 2600.0;
    /**
     * Per-peak level that findSpectralPeaks requires above the raw-spectrum median.
     */
    private static final double SNR_THRESHOLD_DB = 9.0;
    /**
     * This and the next three constants are the hard per-window gates that captureLoop applies
     * before it considers the fused confidence.
     */
    private static final double MIN_DETECT_SNR_DB = 12.0;
    private static final double MIN_DETECT_HNR_DB = 6.0;
    private static final double TONAL_FLATNESS_MAX = 0.6;
    /**
     * Minimum matched harmonics, fundamental included, for a BPF candidate; the comb score also
     * reuses it as MIN_HARMONICS × 2 = 6 dB above the median.
     */
    private static final int MIN_HARMONICS = 3;
    private static final int MIN_PROP_SIGNATURES = 2;
    /**
     * Fused confidence a window needs to count as positive.
     */
    private static final double FUSION_REPORT_THRESHOLD = 0.62;
    private static final double MIN_COMB_SCORE = 0.32;
    /**
     * Relative half-width of each comb search window: ±4% around h × base frequency.
     */
    private static final double COMB_TOLERANCE = 0.04;
    private static final int COMB_MAX_HARMONIC = 12;

    // ── Temporal accumulation ────────────────────────────────────────────────
    private static final int TEMPORAL_CONSISTENCY_WINDOWS = 3;
    /**
     * Number of newest window flags kept; the run count in getConsecutivePositiveCount can never
     * exceed it.
     */
    private static final int RECENT_WINDOW = 5;
    /**
     * Only reported detections newer than this count toward getTemporalConfidence().
     */
    private static final long HISTORY_WINDOW_MS = 5000;
    private static final int HISTORY_MAX = 50;

    // ── Confidence fusion ────────────────────────────────────────────────────
    private static final double FUSION_HARMONIC_WEIGHT = 0.4;
    /**
     * The three weights sum to 1.0 and each sub-score lies in [0, 1], so the fused confidence also
     * stays in [0, 1].
     */
    private static final double FUSION_MFCC_WEIGHT = 0.4;
    private static final double FUSION_TEMPORAL_WEIGHT = 0.2;

    // ── Spectral subtraction ─────────────────────────────────────────────────
    private static final double SPECTRAL_SUB_ALPHA = 1.5; // Over-subtraction factor
    /**
     * With α = 1.5, a bin equal to the noise estimate is clamped to this floor, 10·log10(0.02) ≈
     * −17 dB relative to the noise.
     */
    private static final double SPECTRAL_SUB_BETA = 0.02; // Spectral floor (avoid zero)
    /**
     * Each update moves the estimate 2% toward the current frame, so it follows changes over
     * roughly 50 analyses.
     */
    private static final double NOISE_EMA_ALPHA = 0.02;   // Slow noise profile update

    // ── Harmonic Product Spectrum ────────────────────────────────────────────
    private static final int HPS_DOWNSAMPLE_ORDERS = 5;   // HPS1..HPS5
    /**
     * Upper frequency used for the peak search, harmonic series and comb matching.
     */
    private static final double HARMONIC_SEARCH_MAX_HZ = 8000.0;

    // ── Mains hum rejection ──────────────────────────────────────────────────
    private static final double MAINS_NOTCH_HZ = 2.5;     // Bandwidth around 50/60Hz
    /**
     * Once learning is complete, a bin must exceed the learned ambient level by this much.
     */
    private static final double AMBIENT_MARGIN_DB = 6.0;
    /**
     * Number of frames averaged with equal weight before the ambient profile switches to a slow 1%
     * update.
     */
    private static final int AMBIENT_LEARNING_FRAMES = 25;

    // ── Mel filter bank range ────────────────────────────────────────────────
    private static final double MEL_FREQ_MIN = 100.0;
    private static final double MEL_FREQ_MAX = 8000.0;

    // ── Tonal band classifier ────────────────────────────────────────────────
    private static final double CLASSIFIER_HIGH_PERIODICITY = 0.30;
    private static final double CLASSIFIER_MED_PERIODICITY = 0.20;
    private static final double CLASSIFIER_HIGH_FLATNESS = 0.40;
    private static final double CLASSIFIER_MED_FLATNESS = 0.30;
    /**
     * Compared against an integer count, so it means two or more BPF candidates.
     */
    private static final double CLASSIFIER_HIGH_HARMONIC = 2.0;

    // ── Audio components ─────────────────────────────────────────────────────
    private AudioRecord audioRecord;
    /**
     * Volatile because stop() clears it from another thread to end the capture loop.
     */
    private volatile boolean running = false;
    private Thread captureThread;
    private final Context context;
    private DetectionListener listener;

    /**
     * Counts completed analyses across all start/stop cycles; start() does not reset it.
     */
    private int analysisCount = 0;

    // ── Ambient noise profile (learned during first analysis frames) ─────────
    private double[] ambientSpectrum;
    /**
     * Frames folded into ambientSpectrum; findSpectralPeaks rejects bins against the profile only
     * once this reaches AMBIENT_LEARNING_FRAMES.
     */
    private int ambientSamples = 0;

    // ── Spectral subtraction noise model ─────────────────────────────────────
    private double[] noiseEstimate;
    /**
     * False until the first spectrum seeds noiseEstimate; start() clears both.
     */
    private boolean noiseInitialized = false;

    // ── Detection history for temporal accumulation ──────────────────────────
    private final LinkedList<Detection> history = new LinkedList<>();
    /**
     * Holds one pass/fail flag per analysed window, newest last. history above holds only reported
     * detections, capped at HISTORY_MAX. Each list is guarded by its own monitor because start()
     * and getTemporalConfidence() can touch them from outside the capture thread.
     */
    private final LinkedList<Boolean> recentDetections = new LinkedList<>();

    // ── MFCC: Mel filter bank ────────────────────────────────────────────────
    private double[][] melFilterBank;
    /**
     * Guards initMelFilters so each instance builds the bank once, even across restarts.
     */
    private boolean melFiltersInitialized = false;
    /**
     * NUM_MFCC × NUM_MEL_BANKS cosine table for the DCT-II; initDCT() rebuilds it on every
     * start().
     */
    private double[][] dctMatrix;

    // ── Latest analysis results (for spectrogram UI) ─────────────────────────
    private volatile double[] lastMelSpectrum;
    /**
     * Written by the capture thread and read by the spectrogram push and getLastMfccFingerprint();
     * volatile publishes each new array reference.
     */
    private volatile double[] lastMfccVector;
    private volatile List<Double> lastHarmonicFreqs;
    private volatile SpectrogramView spectrogramView;

    // ── Detection result ─────────────────────────────────────────────────────
    public static class Detection {
        /**
         * analyze() fills these fields; when there is no propeller cluster and no HPS fundamental,
         * the BPF, RPM and signal fields stay at 0.
         */
        public double dominantBpfHz;
        public double estimatedRpm;
        public int propCount;
        public double signalDb;
        /**
         * Fused score in [0, 1]; both threatLevel and the reporting gate derive from it.
         */
        public double confidence;
        /**
         * One of critical, high, medium, low or none, chosen by the confidence cut-offs 0.85, 0.7,
         * 0.55 and 0.4.
         */
        public String threatLevel;
        public String droneClass;
        public double harmonicConfidence;
        public double mfccConfidence;
        public double temporalScore;
        public String details;
        public long timestamp;
        public double spectralFlatness;
        public double periodicityScore;
        public double hnrDb;
        /**
         * Highest per-peak SNR in dB relative to the raw-spectrum median; 0 when no peak was
         * found.
         */
        public double peakSnrDb;
        public double combScore;
        public double tonalFlatness;
        /**
         * Mean MFCC vector over the window's frames; the same array is also kept in
         * lastMfccVector.
         */
        public double[] mfccFingerprint;

        @Override
        public String toString() {
            // threatLevel must be non-null here, and analyze() always assigns it; numbers use the
            // default locale, unlike details.
            return String.format(
                    "[ACOUSTIC] %s conf=%.0f%% props=%d BPF=%.0fHz RPM=%.0f %s",
                    threatLevel.toUpperCase(), confidence * 100,
                    propCount, dominantBpfHz, estimatedRpm, details);
        }
    }

    /**
     * Callbacks from captureLoop run on the capture thread; errors raised inside start() arrive on
     * the caller's thread.
     */
    public interface DetectionListener {
        void onAcousticDetection(Detection detection);
        void onAcousticError(String error);
        /**
         * Sent once per analysis, before any gating, with the raw-spectrum median and the number
         * of peaks found.
         */
        void onAcousticUpdate(double ambientDb, int peakCount);
    }

    public AcousticDroneDetector(Context context) {
        this.context = context;
    }

    /**
     * Set this before start() so that permission and setup failures reach the listener.
     */
    public void setListener(DetectionListener l) { this.listener = l; }

    /** Wire a spectrogram visualization view to receive frame data. */
    public void setSpectrogramView(SpectrogramView view) { this.spectrogramView = view; }

    /**
     * Returns true if capture is already running or has just begun. Returns false on a missing
     * permission, a failed AudioRecord setup or any exception, and reports each of these through
     * onAcousticError when a listener is set.
     */
    public boolean start() {
        if (running) return true;

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null)
                listener.onAcousticError("Microphone permission not granted");
            return false;
        }

        // The filters and DCT table must exist before the capture thread starts, since analyze()
        // reads them without checks.
        initMelFilters();
        initDCT();

        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        // The size argument is in bytes: 8192 × 4 = 32768 bytes, room for two chunks of 8192
        // 16-bit samples, unless the platform minimum is larger.
        int bufSize = Math.max(minBuf, FFT_SIZE * 4);

        try {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, CHANNEL, ENCODING, bufSize);

            // AudioRecord can be constructed in an uninitialized state instead of throwing, so the
            // state is checked explicitly.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                if (listener != null) listener.onAcousticError("Failed to initialize AudioRecord");
                return false;
            }

            // running is set before the thread starts so that captureLoop's first check passes;
            // the learned noise and ambient state is dropped so each session learns afresh.
            running = true;
            ambientSamples = 0;
            ambientSpectrum = null;
            noiseEstimate = null;
            noiseInitialized = false;
            synchronized (recentDetections) {
                recentDetections.clear();
            }
            audioRecord.startRecording();

            // The thread runs captureLoop until running turns false.
            captureThread = new Thread(this::captureLoop, "AcousticDetector-Enhanced");
            captureThread.setPriority(Thread.MAX_PRIORITY - 1);
            captureThread.start();

            Log.i(TAG, "Enhanced acoustic detection started: " + SAMPLE_RATE
                    + " Hz, FFT " + FFT_SIZE + " (" + String.format(Locale.US, "%.1f", (double)SAMPLE_RATE/FFT_SIZE) + "Hz res)"
                    + ", " + NUM_MEL_BANKS + " Mel banks, " + NUM_MFCC + " MFCCs");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to start audio capture", e);
            if (listener != null) listener.onAcousticError("Audio capture failed: " + e.getMessage());
            return false;
        }
    }

    public void stop() {
        // Clears the flag, waits up to 2 s for the capture thread to finish its current read and
        // analysis, then stops and releases the recorder; any failure during release is swallowed.
        running = false;
        if (captureThread != null) {
            try { captureThread.join(2000); } catch (InterruptedException ignored) {}
        }
        if (audioRecord != null) {
            try { audioRecord.stop(); audioRecord.release(); } catch (Exception ignored) {}
            audioRecord = null;
        }
        Log.i(TAG, "Enhanced acoustic detection stopped. Analyses: " + analysisCount);
    }

    public boolean isRunning() { return running; }
    public int getAnalysisCount() { return analysisCount; }

    /** Get current MFCC fingerprint for external ML or debugging */
    public double[] getLastMfccFingerprint() { return lastMfccVector; }

    /**
     * Reads chunks of up to FFT_SIZE samples in a loop. An analysis result must pass every hard
     * gate and the fused-confidence threshold, and also be the third or later positive window in a
     * row, before it is stored in history and sent to the listener.
     */
    private void captureLoop() {
        final int AUDIO_CHUNK = FFT_SIZE;
        short[] buffer = new short[AUDIO_CHUNK];
        long lastAnalysisTime = 0;

        while (running) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // A zero or negative read (an error code) just retries; analyze() uses only the first
            // 'read' samples of the reused buffer.
            if (read <= 0) continue;

            long now = System.currentTimeMillis();
            // A full chunk is about 186 ms of audio at 44.1 kHz, so chunks that arrive within 200
            // ms of the last analysis are read and discarded.
            if (now - lastAnalysisTime < ANALYSIS_INTERVAL_MS) continue;
            lastAnalysisTime = now;

            try {
                Detection raw = analyze(buffer, read);
                analysisCount++;
                // Example: a window with peak SNR 15 dB, HNR 7 dB, comb score 0.4 and tonal
                // flatness 0.3 passes these gates, but it still needs confidence ≥ 0.62 and a
                // threat level other than none.
                boolean windowDetection = raw.peakSnrDb >= MIN_DETECT_SNR_DB
                        && raw.hnrDb >= MIN_DETECT_HNR_DB
                        && raw.combScore >= MIN_COMB_SCORE
                        && raw.tonalFlatness <= TONAL_FLATNESS_MAX;
                windowDetection = windowDetection && raw.confidence >= FUSION_REPORT_THRESHOLD
                        && !"none".equals(raw.threatLevel);

                // Track recent windows for strict detection output.
                synchronized (recentDetections) {
                    // Keep only the latest RECENT_WINDOW flags; the run count below reads from the
                    // newest end.
                    recentDetections.add(windowDetection);
                    while (recentDetections.size() > RECENT_WINDOW) recentDetections.removeFirst();
                }

                // The current flag is already appended, so a result is reported only if it and the
                // two windows before it are positive; for example, flags F,T,T,T qualify while
                // T,F,T,T do not.
                if (windowDetection && getConsecutivePositiveCount() >= TEMPORAL_CONSISTENCY_WINDOWS) {
                    synchronized (history) {
                        // Only reported detections enter history, which feeds the temporal score
                        // of later analyses.
                        history.add(raw);
                        while (history.size() > HISTORY_MAX) history.removeFirst();
                    }
                    if (listener != null) listener.onAcousticDetection(raw);
                }

                // Feed spectrogram view
                SpectrogramView sv = spectrogramView;
                // The local copy of the volatile field keeps the check and the use on the same
                // view even if another thread swaps it.
                if (sv != null) {
                    // Pushed for every analysed window, detected or not, using the arrays that
                    // analyze() just stored.
                    sv.pushFrame(lastMelSpectrum, lastMfccVector, lastHarmonicFreqs);
                }
            } catch (Exception e) {
                // An exception in one window is logged and the loop continues with the next chunk.
                Log.e(TAG, "Analysis error", e);
            }
        }
    }

    /**
     * Walks backwards from the newest flag, counts the run of true values, and stops at the first
     * false; returns 0 if the newest window failed.
     */
    private int getConsecutivePositiveCount() {
        int count = 0;
        synchronized (recentDetections) {
            for (ListIterator<Boolean> it = recentDetections.listIterator(recentDetections.size());
                 it.hasPrevious(); ) {
                if (it.previous()) count++;
                else break;
            }
        }
        return count;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Enhanced FFT Analysis Engine
    // ══════════════════════════════════════════════════════════════════════════
    private Detection analyze(short[] pcm, int samples) {
        // Runs the full per-window pipeline and always returns a Detection; the caller does the
        // gating. Order matters here: spectral subtraction and the ambient update both run before
        // the peak search, so peaks are found on the cleaned spectrum and compared against a
        // profile that already includes this frame.
        Detection det = new Detection();
        det.timestamp = System.currentTimeMillis();

        // Convert to float
        float[] signal = new float[Math.min(samples, FFT_SIZE)];
        // Samples are scaled from the 16-bit range to [−1, 1); after a short read the array is
        // shorter, and later steps either zero-pad or use fewer frames.
        for (int i = 0; i < signal.length; i++) {
            signal[i] = pcm[i] / 32768.0f;
        }

        // ── High-resolution FFT (for harmonic/periodicity analysis) ──────────
        double[] powerSpectrumDb = computePowerSpectrum(signal, FFT_SIZE);
        // About 5.383 Hz per bin, so bin i sits at i × 5.383 Hz.
        double freqResolution = (double) SAMPLE_RATE / FFT_SIZE;

        // Raw acoustic gate statistics (before subtraction)
        double ambientDb  = medianValue(powerSpectrumDb);
        // Works from the raw dB spectrum; the first call after start() returns it unchanged while
        // seeding the noise estimate.
        double[] cleanSpectrum = spectralSubtract(powerSpectrumDb);
        // Called after subtraction and before the peak search, so findSpectralPeaks sees a profile
        // that already includes the current frame.
        updateAmbientProfile(powerSpectrumDb);

        // ── MFCC fingerprint (for spectral signature matching) ───────────────
        double[] mfccVector = computeMFCC(signal);
        // Recomputes the per-frame MFCCs separately from computeMFCC in order to measure their
        // spread across frames.
        double mfccTemporalVariance = computeMfccVariance(signal);
        lastMfccVector = mfccVector;
        det.mfccFingerprint = mfccVector;

        // ── Tonal vs noise flatness ──────────────────────────────────────────
        double flatness = computeSpectralFlatness(powerSpectrumDb);
        double tonalCentroid = computeSpectralCentroid(powerSpectrumDb, freqResolution);
        double zcr = computeZeroCrossingRate(signal);
        det.spectralFlatness = flatness;

        // ── Harmonic Product Spectrum for F0 estimation ──────────────────────
        double[] hps = computeHarmonicProductSpectrum(powerSpectrumDb);
        // The strongest HPS bin between about 75 and 2595 Hz, or 0 when that range is empty.
        double hpsF0 = findHPSFundamental(hps, freqResolution);

        // ── Spectral peaks on spectral-subtracted clean spectrum ─────────────
        List<double[]> peaks = findSpectralPeaks(cleanSpectrum, freqResolution, ambientDb);

        if (listener != null) listener.onAcousticUpdate(ambientDb, peaks.size());

        // ── Periodicity analysis (autocorrelation) ───────────────────────────
        double periodicityScore = computePeriodicityScore(signal);
        det.periodicityScore = periodicityScore;

        // ── Harmonic series search with rotor-family clustering ──────────────
        List<double[]> bpfCandidates = findHarmonicSeries(peaks);
        // Candidate fundamentals are published for the spectrogram before clustering.
        List<Double> harmonicFreqList = new ArrayList<>();
        for (double[] bpf : bpfCandidates) harmonicFreqList.add(bpf[0]);
        lastHarmonicFreqs = harmonicFreqList;

        // Each cluster groups candidates within 15% of its first member and counts as one
        // propeller signature.
        List<List<double[]>> propSignatures = clusterPropellers(bpfCandidates);
        det.propCount = propSignatures.size();

        // Peak-domain quality metrics (stricter drone criteria)
        double hnr = computeHNR(powerSpectrumDb, peaks, ambientDb);
        // Starts at 0, so with no peaks the peak SNR is 0 and the SNR gate in captureLoop fails.
        double peakSnr = 0.0;
        for (double[] p : peaks) {
            peakSnr = Math.max(peakSnr, p[2]);
        }
        det.peakSnrDb = peakSnr;
        det.hnrDb = hnr;

        // Strongest BPF candidate by summed harmonic power; fallback to HPS
        double dominantBcf = 0.0;
        // Picks the candidate with the largest summed dB of its matched peaks; with no candidates
        // it falls back to the HPS fundamental.
        double maxRotorPower = Double.NEGATIVE_INFINITY;
        for (double[] bpf : bpfCandidates) {
            if (bpf[2] > maxRotorPower) {
                maxRotorPower = bpf[2];
                dominantBcf = bpf[0];
            }
        }
        if (dominantBcf <= 0.0 && hpsF0 > 0.0) dominantBcf = hpsF0;

        // With neither a candidate nor an HPS estimate the comb score is 0, which fails the
        // MIN_COMB_SCORE gate.
        double combScore = dominantBcf > 0.0
                ? computeHarmonicCombScore(powerSpectrumDb, freqResolution, dominantBcf, ambientDb)
                : 0.0;
        double tonalFlatness = computeTonalBandFlatness(powerSpectrumDb, freqResolution);
        det.combScore = combScore;
        det.tonalFlatness = tonalFlatness;

        // ── Harmonic-series confidence (rotor pattern confidence) ────────────
        double harmonicConf = 0.0;
        // Example: a best candidate with 6 matched harmonics gives 0.75 and two clusters give
        // 0.667, so 0.75·0.6 + 0.667·0.4 ≈ 0.717; a comb score of 0.5 then scales this by 0.725,
        // to about 0.52.
        if (det.propCount > 0) {
            double maxHarmonics = 0;
            for (double[] bpf : bpfCandidates) maxHarmonics = Math.max(maxHarmonics, bpf[1]);
            // Eight matched harmonics saturate this factor; three clusters saturate the agreement
            // factor.
            double harmonicFactor = Math.min(1.0, maxHarmonics / 8.0);
            double propAgreement = Math.min(1.0, det.propCount / 3.0);
            harmonicConf = harmonicFactor * 0.6 + propAgreement * 0.4;
            // Harmonic features cannot override absent harmonic structure
            harmonicConf *= (0.45 + 0.55 * combScore);
        }
        det.harmonicConfidence = harmonicConf;

        // ── MFCC-based classification ────────────────────────────────────────
        double mfccConf = classifyWithMFCC(bpfCandidates.size(), periodicityScore,
                flatness, mfccTemporalVariance, hnr);
        // The classifier receives the candidate count, not the cluster count.
        det.mfccConfidence = mfccConf;

        // ── Temporal accumulation bonus ──────────────────────────────────────
        double tempScore = getTemporalConfidence();
        // Based only on earlier reported detections, because this window is not yet in history.
        det.temporalScore = tempScore;

        // ── Weighted confidence fusion ───────────────────────────────────────
        det.confidence = harmonicConf * FUSION_HARMONIC_WEIGHT
                + mfccConf * FUSION_MFCC_WEIGHT
                + tempScore * FUSION_TEMPORAL_WEIGHT;

        // ── Populate detection ───────────────────────────────────────────────
        if (det.propCount > 0) {
            // Scans every candidate in every cluster for the largest summed dB and reports that
            // candidate's frequency.
            double dominantBpf = 0;
            double dominantPeak = Double.NEGATIVE_INFINITY;
            for (List<double[]> prop : propSignatures) {
                for (double[] bpf : prop) {
                    if (bpf[2] > dominantPeak) {
                        dominantPeak = bpf[2];
                        dominantBpf = bpf[0];
                    }
                }
            }
            // Example: a 200 Hz BPF gives 200 × 60 / 2 = 6000 RPM under the two-blade assumption.
            det.dominantBpfHz = dominantBpf;
            // RPM assumes two blades per propeller
            det.estimatedRpm = (dominantBpf * 60.0) / 2.0;
            // signalDb reuses the peak SNR rather than an absolute level.
            det.signalDb = peakSnr;
        } else if (hpsF0 > 0) {
            det.dominantBpfHz = hpsF0;
            det.estimatedRpm = (hpsF0 * 60.0) / 2.0;
            det.signalDb = peakSnr;
        }

        // Threat level
        if (det.confidence >= 0.85) det.threatLevel = "critical";
        else if (det.confidence >= 0.7) det.threatLevel = "high";
        else if (det.confidence >= 0.55) det.threatLevel = "medium";
        else if (det.confidence >= 0.4) det.threatLevel = "low";
        else det.threatLevel = "none";

        // The class follows the cluster count: 7 or more is octocopter, 5–6 hexacopter, 3–4
        // quadcopter, 1–2 multirotor.
        if (det.propCount >= 7) det.droneClass = "octocopter";
        else if (det.propCount >= 5) det.droneClass = "hexacopter";
        else if (det.propCount >= 3) det.droneClass = "quadcopter";
        else if (det.propCount >= 1) det.droneClass = "multirotor";
        else det.droneClass = "unknown";

        // Locale.US keeps a dot as the decimal separator in the details string whatever the device
        // locale.
        det.details = String.format(Locale.US,
                "%d props BPF=%.0fHz ~%dRPM %.0fdB | H:%.0f%% M:%.0f%% T:%.0f%% comb:%.2f flat:%.2f F:%.0f%%",
                det.propCount, det.dominantBpfHz, (int) det.estimatedRpm,
                det.signalDb, harmonicConf * 100, mfccConf * 100, tempScore * 100,
                det.combScore, det.tonalFlatness, det.confidence * 100);

        // Store Mel spectrum for spectrogram
        lastMelSpectrum = computeMelSpectrum(powerSpectrumDb, freqResolution);

        return det;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // FFT: Power spectrum computation (dB) with Hanning windowing
    // ══════════════════════════════════════════════════════════════════════════
    private double[] computePowerSpectrum(float[] signal, int size) {
        // Applies a Hann window across the len real samples, zero-pads to size, and returns the
        // first size/2 bins in dB, so the Nyquist bin is dropped.
        int len = Math.min(signal.length, size);
        double[] re = new double[size];
        double[] im = new double[size];

        // Hanning window + zero-pad
        for (int i = 0; i < len; i++) {
            // The window spans the actual sample count, so a short read is tapered over its own
            // length before padding.
            double hann = 0.5 * (1 - Math.cos(2 * Math.PI * i / (len - 1)));
            re[i] = signal[i] * hann;
        }

        // size must be a power of two for fft().
        fft(re, im, size);

        double[] powerDb = new double[size / 2];
        for (int i = 0; i < size / 2; i++) {
            double mag2 = re[i] * re[i] + im[i] * im[i];
            // The 1e-30 offset maps silent bins to −300 dB instead of −∞.
            powerDb[i] = 10.0 * Math.log10(mag2 + 1e-30);
        }
        return powerDb;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Spectral Subtraction — remove ambient noise profile from spectrum
    // ══════════════════════════════════════════════════════════════════════════
    private double[] spectralSubtract(double[] powerSpectrumDb) {
        // Subtraction happens in linear power, so each dB bin is converted up and the result
        // converted back.
        int n = powerSpectrumDb.length;
        double[] clean = new double[n];

        // Convert dB to linear power
        double[] powerLin = new double[n];
        for (int i = 0; i < n; i++) {
            powerLin[i] = Math.pow(10.0, powerSpectrumDb[i] / 10.0);
        }

        // The first frame only seeds the noise estimate and passes the spectrum through unchanged,
        // so the first analysis after start() sees no subtraction.
        if (!noiseInitialized) {
            noiseEstimate = Arrays.copyOf(powerLin, n);
            noiseInitialized = true;
            return Arrays.copyOf(powerSpectrumDb, n);
        }

        // Update noise estimate with slow EMA
        for (int i = 0; i < n; i++) {
            // The EMA takes in the current frame before subtracting, so a steady tone slowly
            // raises its own noise estimate and is gradually suppressed.
            noiseEstimate[i] = noiseEstimate[i] * (1.0 - NOISE_EMA_ALPHA)
                    + powerLin[i] * NOISE_EMA_ALPHA;
        }

        // Subtract noise estimate (power spectral subtraction)
        for (int i = 0; i < n; i++) {
            // Example: power 10 with noise 2 gives 10 − 3 = 7, above the floor of 0.04, so the bin
            // becomes 8.45 dB; power 2 with noise 2 gives −1, which is clamped to 0.04, about −14
            // dB.
            double subtracted = powerLin[i] - SPECTRAL_SUB_ALPHA * noiseEstimate[i];
            double floor = SPECTRAL_SUB_BETA * noiseEstimate[i];
            double result = Math.max(subtracted, floor);
            clean[i] = 10.0 * Math.log10(result + 1e-30);
        }
        return clean;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Harmonic Product Spectrum (HPS) — fundamental estimation
    // ══════════════════════════════════════════════════════════════════════════
    private double[] computeHarmonicProductSpectrum(double[] powerSpectrumDb) {
        int n = powerSpectrumDb.length;
        // Convert to linear magnitude
        double[] mag = new double[n];
        for (int i = 0; i < n; i++) {
            // Dividing by 20 yields amplitudes rather than powers.
            mag[i] = Math.pow(10.0, powerSpectrumDb[i] / 20.0);
        }

        // HPS = product of spectrum and downsampled versions
        int hpsLen = n / HPS_DOWNSAMPLE_ORDERS;
        // A length of n/5 keeps i × 5 inside the spectrum: 4096 / 5 = 819 bins, up to about 4.4
        // kHz.
        double[] hps = new double[hpsLen];
        for (int i = 0; i < hpsLen; i++) {
            hps[i] = mag[i];
            for (int h = 2; h <= HPS_DOWNSAMPLE_ORDERS; h++) {
                int idx = i * h;
                // Each bin multiplies the amplitudes at 1×, 2×, 3×, 4× and 5× its frequency, so a
                // fundamental with strong harmonics stands out in the product.
                if (idx < n) hps[i] *= mag[idx];
            }
        }
        return hps;
    }

    private double findHPSFundamental(double[] hps, double freqResolution) {
        // Bins 14 to 482 span about 75 to 2595 Hz; index 0 is excluded, and maxIdx stays −1 only
        // when the range is empty.
        int minBin = (int) (BPF_MIN_HZ / freqResolution);
        int maxBin = Math.min((int) (BPF_MAX_HZ / freqResolution), hps.length - 1);

        double maxVal = Double.NEGATIVE_INFINITY;
        int maxIdx = -1;
        for (int i = Math.max(1, minBin); i <= maxBin; i++) {
            if (hps[i] > maxVal) {
                maxVal = hps[i];
                maxIdx = i;
            }
        }
        // Returns the bin's frequency, e.g. bin 37 gives 199.2 Hz.
        if (maxIdx > 0) return maxIdx * freqResolution;
        return 0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Mel Filter Bank (128 banks, 100–8000 Hz, on MFCC frame bins)
    // ══════════════════════════════════════════════════════════════════════════
    private void initMelFilters() {
        // Builds 128 triangular filters over the 1025 bins of a 2048-point spectrum, spaced evenly
        // on the mel scale between 100 and 8000 Hz.
        if (melFiltersInitialized) return;
        int numBins = MFCC_FFT_SIZE / 2 + 1;
        melFilterBank = new double[NUM_MEL_BANKS][numBins];

        double melMin = hzToMel(MEL_FREQ_MIN);
        double melMax = hzToMel(MEL_FREQ_MAX);

        double[] melPoints = new double[NUM_MEL_BANKS + 2];
        for (int i = 0; i < melPoints.length; i++) {
            // There are 130 points; each filter uses three consecutive points as its left edge,
            // peak and right edge.
            melPoints[i] = melMin + i * (melMax - melMin) / (NUM_MEL_BANKS + 1);
        }

        double[] hzPoints = new double[melPoints.length];
        int[] binPoints = new int[melPoints.length];
        for (int i = 0; i < melPoints.length; i++) {
            hzPoints[i] = melToHz(melPoints[i]);
            // Maps Hz to a bin with (MFCC_FFT_SIZE + 1) / SAMPLE_RATE, e.g. 100 Hz gives floor(100
            // × 2049 / 44100) = 4.
            binPoints[i] = (int) Math.floor(hzPoints[i] * (MFCC_FFT_SIZE + 1) / SAMPLE_RATE);
        }

        for (int m = 0; m < NUM_MEL_BANKS; m++) {
            int left = binPoints[m];
            int center = binPoints[m + 1];
            int right = binPoints[m + 2];

            for (int k = left; k < center && k < numBins; k++) {
                // Low filters can have neighbouring points that floor to the same bin; the
                // equality checks skip those zero-width slopes instead of dividing by zero.
                if (center != left)
                    melFilterBank[m][k] = (double) (k - left) / (center - left);
            }
            for (int k = center; k < right && k < numBins; k++) {
                // The descending slope reaches 0 at the right edge, and the peak bin itself gets
                // weight 1.
                if (right != center)
                    melFilterBank[m][k] = (double) (right - k) / (right - center);
            }
        }
        melFiltersInitialized = true;
        Log.i(TAG, "Mel filter bank initialized: " + NUM_MEL_BANKS + " banks, "
                + MEL_FREQ_MIN + "-" + MEL_FREQ_MAX + " Hz");
    }

    private void initDCT() {
        // Unnormalised DCT-II basis: row i holds cos(π·i·(j + 0.5)/128), so row 0 is all ones and
        // coefficient 0 is the sum of the log energies.
        dctMatrix = new double[NUM_MFCC][NUM_MEL_BANKS];
        for (int i = 0; i < NUM_MFCC; i++) {
            for (int j = 0; j < NUM_MEL_BANKS; j++) {
                dctMatrix[i][j] = Math.cos(Math.PI * i * (j + 0.5) / NUM_MEL_BANKS);
            }
        }
    }

    private double[] computeMFCC(float[] signal) {
        // Frames of 2048 samples every 512 samples; 8192 samples give 13 frames, and the loop
        // stops early at any frame that would run past the end.
        int numFrames = Math.max(1, (signal.length - MFCC_FFT_SIZE) / MFCC_HOP + 1);
        double[] avgMfcc = new double[NUM_MFCC];
        int frameCount = 0;

        for (int f = 0; f < numFrames; f++) {
            int start = f * MFCC_HOP;
            // With fewer than 2048 samples no frame fits, and an all-zero vector is returned.
            if (start + MFCC_FFT_SIZE > signal.length) break;

            // Windowed frame
            double[] re = new double[MFCC_FFT_SIZE];
            double[] im = new double[MFCC_FFT_SIZE];
            for (int i = 0; i < MFCC_FFT_SIZE; i++) {
                double hann = 0.5 * (1 - Math.cos(2 * Math.PI * i / (MFCC_FFT_SIZE - 1)));
                re[i] = signal[start + i] * hann;
            }

            fft(re, im, MFCC_FFT_SIZE);

            // Power spectrum (magnitude squared)
            int numBins = MFCC_FFT_SIZE / 2 + 1;
            double[] powerSpec = new double[numBins];
            for (int i = 0; i < numBins; i++) {
                powerSpec[i] = re[i] * re[i] + im[i] * im[i];
            }

            // Mel filter bank energies (128 banks, 100-8000Hz)
            double[] melEnergies = new double[NUM_MEL_BANKS];
            for (int m = 0; m < NUM_MEL_BANKS; m++) {
                double sum = 0;
                for (int k = 0; k < numBins; k++) {
                    sum += melFilterBank[m][k] * powerSpec[k];
                }
                // Natural log of each filter energy; the offset keeps empty filters finite.
                melEnergies[m] = Math.log(sum + 1e-30);
            }

            // DCT-II to get 20 MFCCs
            double[] mfcc = new double[NUM_MFCC];
            for (int i = 0; i < NUM_MFCC; i++) {
                double sum = 0;
                for (int j = 0; j < NUM_MEL_BANKS; j++) {
                    sum += dctMatrix[i][j] * melEnergies[j];
                }
                mfcc[i] = sum;
            }

            // Coefficients are summed across frames and averaged at the end, giving one vector per
            // window.
            for (int i = 0; i < NUM_MFCC; i++) avgMfcc[i] += mfcc[i];
            frameCount++;
        }

        if (frameCount > 0) {
            for (int i = 0; i < NUM_MFCC; i++) avgMfcc[i] /= frameCount;
        }
        return avgMfcc;
    }

    private double computeMfccVariance(float[] signal) {
        int numFrames = Math.max(1, (signal.length - MFCC_FFT_SIZE) / MFCC_HOP + 1);
        // Keeps every frame's coefficients so their spread can be measured after the loop; the
        // per-frame steps mirror computeMFCC.
        double[][] framesMfcc = new double[numFrames][NUM_MFCC];

        int frameCount = 0;
        for (int f = 0; f < numFrames; f++) {
            int start = f * MFCC_HOP;
            if (start + MFCC_FFT_SIZE > signal.length) break;

            double[] re = new double[MFCC_FFT_SIZE];
            double[] im = new double[MFCC_FFT_SIZE];
            for (int i = 0; i < MFCC_FFT_SIZE; i++) {
                double hann = 0.5 * (1 - Math.cos(2 * Math.PI * i / (MFCC_FFT_SIZE - 1)));
                re[i] = signal[start + i] * hann;
            }
            fft(re, im, MFCC_FFT_SIZE);

            int numBins = MFCC_FFT_SIZE / 2 + 1;
            double[] powerSpec = new double[numBins];
            for (int i = 0; i < numBins; i++) {
                powerSpec[i] = re[i] * re[i] + im[i] * im[i];
            }

            double[] melEnergies = new double[NUM_MEL_BANKS];
            for (int m = 0; m < NUM_MEL_BANKS; m++) {
                double sum = 0;
                for (int k = 0; k < numBins; k++) sum += melFilterBank[m][k] * powerSpec[k];
                melEnergies[m] = Math.log(sum + 1e-30);
            }
            for (int i = 0; i < NUM_MFCC; i++) {
                double sum = 0;
                for (int j = 0; j < NUM_MEL_BANKS; j++) sum += dctMatrix[i][j] * melEnergies[j];
                framesMfcc[f][i] = sum;
            }
            frameCount++;
        }

        // With fewer than two frames, that is under 2560 samples, spread is undefined and 1.0 is
        // returned.
        if (frameCount < 2) return 1.0;

        // Mean variance of first few MFCC coefficients (excluding C0 energy term)
        double totalVar = 0;
        int checkCount = Math.min(8, NUM_MFCC);
        // Uses coefficients 1 to 7 only, since coefficient 0 tracks overall loudness.
        for (int i = 1; i < checkCount; i++) {
            double mean = 0;
            for (int f = 0; f < frameCount; f++) mean += framesMfcc[f][i];
            mean /= frameCount;
            double var = 0;
            for (int f = 0; f < frameCount; f++) {
                double d = framesMfcc[f][i] - mean;
                var += d * d;
            }
            // Population variance for each coefficient; the result is the mean over the seven
            // coefficients.
            totalVar += var / frameCount;
        }
        return totalVar / (checkCount - 1);
    }

    private double[] computeMelSpectrum(double[] powerSpectrumDb, double freqResolution) {
        double[] melSpec = new double[NUM_MEL_BANKS];
        int numBins = MFCC_FFT_SIZE / 2 + 1;
        // Converts the first 1025 bins of the passed dB spectrum to linear power, applies the
        // filter-bank weights, and returns 128 values in dB for display.
        int maxK = Math.min(numBins, powerSpectrumDb.length);

        for (int m = 0; m < NUM_MEL_BANKS; m++) {
            double sum = 0;
            for (int k = 0; k < maxK; k++) {
                double linPower = Math.pow(10.0, powerSpectrumDb[k] / 10.0);
                sum += melFilterBank[m][k] * linPower;
            }
            melSpec[m] = 10.0 * Math.log10(sum + 1e-30);
        }
        return melSpec;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Spectral Flatness Measure (Wiener entropy)
    // ══════════════════════════════════════════════════════════════════════════
    private double computeSpectralFlatness(double[] powerSpectrumDb) {
        double meanLog = 0;
        double arithMean = 0;
        int count = 0;
        double freqRes = (double) SAMPLE_RATE / FFT_SIZE;
        int minBin = (int) (1000 / freqRes);
        // Ratio of the geometric to the arithmetic mean of linear power over bins 185 to 927,
        // about 1 to 5 kHz: near 1 for flat noise, near 0 when a few tones dominate.
        int maxBin = Math.min((int) (5000 / freqRes), powerSpectrumDb.length);

        for (int i = minBin; i < maxBin; i++) {
            double lin = Math.pow(10.0, powerSpectrumDb[i] / 10.0);
            meanLog += Math.log(lin + 1e-30);
            arithMean += lin;
            count++;
        }
        // An empty range returns 1.0, which treats the window as noise-like.
        if (count == 0 || arithMean == 0) return 1.0;

        double geoMean = Math.exp(meanLog / count);
        arithMean /= count;
        return geoMean / (arithMean + 1e-30);
    }

    private double computeTonalBandFlatness(double[] powerSpectrumDb, double freqRes) {
        // The same measure, restricted to bins 14 to 481 of the BPF search band; captureLoop
        // requires it to be at most 0.6.
        int minBin = Math.max(1, (int) (BPF_MIN_HZ / freqRes));
        int maxBin = Math.min((int) (BPF_MAX_HZ / freqRes), powerSpectrumDb.length);

        double meanLog = 0;
        double arithMean = 0;
        int count = 0;
        for (int i = minBin; i < maxBin; i++) {
            double lin = Math.pow(10.0, powerSpectrumDb[i] / 10.0);
            meanLog += Math.log(lin + 1e-30);
            arithMean += lin;
            count++;
        }
        if (count == 0 || arithMean == 0) return 1.0;

        double geoMean = Math.exp(meanLog / count);
        arithMean /= count;
        return geoMean / (arithMean + 1e-30);
    }

    private double computeHarmonicCombScore(double[] powerSpectrumDb, double freqRes,
                                            double baseHz, double noiseDb) {
        // For each multiple of baseHz up to the 12th and below 8 kHz, takes the loudest bin within
        // ±4% and counts the harmonic if that bin is at least 6 dB above noiseDb.
        if (baseHz <= 0) return 0;

        double expected = 0;
        double matched = 0;
        int observedHarmonicCount = 0;

        for (int h = 1; h <= COMB_MAX_HARMONIC; h++) {
            double targetHz = h * baseHz;
            if (targetHz > HARMONIC_SEARCH_MAX_HZ) break;
            // Weights of 1/√h make lower harmonics count more; for 200 Hz all 12 multiples fit and
            // the weights sum to about 5.61.
            double weight = 1.0 / Math.sqrt(h); // typical rotor harmonic decay
            expected += weight;

            // Example: the 200 Hz harmonic covers bins floor(192 / 5.383) = 35 through ceil(208 /
            // 5.383) = 39.
            int startBin = Math.max(1, (int) Math.floor((1.0 - COMB_TOLERANCE) * targetHz / freqRes));
            int endBin = Math.min(powerSpectrumDb.length - 1,
                    (int) Math.ceil((1.0 + COMB_TOLERANCE) * targetHz / freqRes));

            double maxPower = Double.NEGATIVE_INFINITY;
            for (int i = startBin; i <= endBin; i++) {
                if (powerSpectrumDb[i] > maxPower) maxPower = powerSpectrumDb[i];
            }
            if (maxPower == Double.NEGATIVE_INFINITY) continue;
            if (maxPower - noiseDb >= MIN_HARMONICS * 2.0) {
                matched += weight;
                observedHarmonicCount++;
            }
        }
        // Fewer than two matched harmonics gives 0, even if the fundamental alone is strong.
        if (expected <= 0 || observedHarmonicCount < 2) return 0.0;

        double weightedCoverage = matched / expected;
        double observedCoverage = Math.min(1.0, observedHarmonicCount / 6.0);
        // Example at 200 Hz with h = 1 to 4 matched: coverage 2.78 / 5.61 ≈ 0.50 and observed 4/6
        // ≈ 0.67, so the score is 0.6·0.50 + 0.4·0.67 ≈ 0.56.
        return Math.min(1.0, 0.6 * weightedCoverage + 0.4 * observedCoverage);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Spectral Centroid
    // ══════════════════════════════════════════════════════════════════════════
    private double computeSpectralCentroid(double[] powerSpectrumDb, double freqResolution) {
        // Power-weighted mean frequency over bins 1 and up; returns 0 only if the total power is
        // 0.
        double weighted = 0, total = 0;
        for (int i = 1; i < powerSpectrumDb.length; i++) {
            double lin = Math.pow(10.0, powerSpectrumDb[i] / 10.0);
            weighted += i * freqResolution * lin;
            total += lin;
        }
        return total > 0 ? weighted / total : 0;
    }

    /**
     * Counts sign changes between adjacent samples and divides by the sample count.
     */
    private double computeZeroCrossingRate(float[] signal) {
        int crossings = 0;
        for (int i = 1; i < signal.length; i++) {
            if ((signal[i] >= 0 && signal[i - 1] < 0)
                    || (signal[i] < 0 && signal[i - 1] >= 0)) crossings++;
        }
        return (double) crossings / signal.length;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Periodicity Analysis via Autocorrelation
    // ══════════════════════════════════════════════════════════════════════════
    private double computePeriodicityScore(float[] signal) {
        // Lags of 16 to 550 samples correspond to periods from about 2756 Hz down to 80 Hz.
        int minLag = (int) (SAMPLE_RATE / BPF_MAX_HZ);
        int maxLag = (int) (SAMPLE_RATE / BPF_MIN_HZ);
        // Capped at half the signal so every lag still correlates at least half the samples; a
        // very short signal empties the range and returns 0.
        maxLag = Math.min(maxLag, signal.length / 2);

        if (minLag >= maxLag || maxLag >= signal.length) return 0;

        double energy = 0;
        int acLen = Math.min(signal.length, FFT_SIZE);
        for (int i = 0; i < acLen; i++) {
            energy += signal[i] * signal[i];
        }
        if (energy < 1e-10) return 0;

        // Starts at 0, so a window where every lag correlates negatively scores 0.
        double maxCorr = 0;
        for (int lag = minLag; lag < maxLag; lag++) {
            double corr = 0;
            int len = Math.min(acLen - lag, acLen);
            for (int i = 0; i < len; i++) {
                corr += signal[i] * signal[i + lag];
            }
            // Dividing by the full-window energy rather than the overlap length lowers longer lags
            // slightly: a pure tone with a 100-sample period scores about (8192 − 100) / 8192 ≈
            // 0.99.
            corr /= energy;
            if (corr > maxCorr) maxCorr = corr;
        }
        return Math.min(1.0, maxCorr);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Harmonic-to-Noise Ratio
    // ══════════════════════════════════════════════════════════════════════════
    private double computeHNR(double[] powerSpectrumDb, List<double[]> peaks, double noiseFloorDb) {
        // Adds the linear power of each peak's cleaned-spectrum level and divides it by the median
        // power spread over every bin of the spectrum.
        if (peaks.isEmpty()) return 0;

        double harmonicPower = 0;
        for (double[] p : peaks) {
            harmonicPower += Math.pow(10.0, p[1] / 10.0);
        }

        // With 4096 bins, a single peak 30 dB above the median gives 10·log10(1000 / 4096) ≈ −6.1
        // dB; reaching the 6 dB gate needs combined peak power about 42 dB above the median.
        double noisePower = Math.pow(10.0, noiseFloorDb / 10.0) * powerSpectrumDb.length;
        if (noisePower < 1e-30) return 0;

        return 10.0 * Math.log10(harmonicPower / noisePower + 1e-30);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Peak detection with adaptive noise floor + mains rejection
    // ══════════════════════════════════════════════════════════════════════════
    private List<double[]> findSpectralPeaks(double[] powerSpectrumDb, double freqResolution, double noiseFloorDb) {
        // Collects cleaned-spectrum bins that beat both neighbours on each side and lie between 40
        // Hz and 8 kHz. They must also avoid mains multiples, clear the learned ambient profile by
        // 6 dB, and sit more than 9 dB above the raw median passed as noiseFloorDb.
        List<double[]> peaks = new ArrayList<>();

        // Starts at 2 and stops two short of the end so that the ±2-bin comparisons stay in range.
        for (int i = 2; i < powerSpectrumDb.length - 2; i++) {
            double freq = i * freqResolution;
            if (freq < BPF_MIN_HZ * 0.5 || freq > HARMONIC_SEARCH_MAX_HZ) continue;
            if (isMainsHarmonic(freq)) continue;

            // Reject bins that do not rise above the learned ambient profile
            if (ambientSpectrum != null && ambientSamples >= AMBIENT_LEARNING_FRAMES
                    && i < ambientSpectrum.length) {
                // Compared against the ambient average of raw dB spectra, and only after 25 frames
                // have been learned.
                if (powerSpectrumDb[i] - ambientSpectrum[i] < AMBIENT_MARGIN_DB) continue;
            }

            double snr = powerSpectrumDb[i] - noiseFloorDb;
            if (snr > SNR_THRESHOLD_DB
                    && powerSpectrumDb[i] > powerSpectrumDb[i - 1]
                    && powerSpectrumDb[i] > powerSpectrumDb[i + 1]
                    && powerSpectrumDb[i] > powerSpectrumDb[i - 2]
                    && powerSpectrumDb[i] > powerSpectrumDb[i + 2]) {
                // Each peak is {frequency Hz, level dB, SNR dB}, and peaks come out in ascending
                // frequency.
                peaks.add(new double[]{freq, powerSpectrumDb[i], snr});
            }
        }
        return peaks;
    }

    /**
     * True when freq lies within 2.5 Hz of a nonzero multiple of 50 or 60 Hz. For example, 148 Hz
     * rounds to 3 × 50 = 150, 2 Hz away, so it is rejected; 205 Hz is 5 Hz from 200 and 25 Hz from
     * 180, so it passes.
     */
    private static boolean isMainsHarmonic(double freq) {
        for (int base = 50; base <= 60; base += 10) {
            // The nearest > 0 test excludes frequencies below 25 or 30 Hz, which round to zero.
            double nearest = Math.round(freq / base) * base;
            if (nearest > 0 && Math.abs(freq - nearest) <= MAINS_NOTCH_HZ) {
                return true;
            }
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Harmonic series search (rotor BPF candidates)
    // ══════════════════════════════════════════════════════════════════════════
    private List<double[]> findHarmonicSeries(List<double[]> peaks) {
        // Treats each peak between 80 and 2600 Hz as a possible fundamental and counts multiples 2
        // to 15, up to 8 kHz, that match some peak within 3%; each multiple counts at most once.
        List<double[]> bpfCandidates = new ArrayList<>();
        for (double[] peak : peaks) {
            double f0 = peak[0];
            if (f0 < BPF_MIN_HZ || f0 > BPF_MAX_HZ) continue;

            int matchedHarmonics = 1;
            // Sums dB levels, not linear power; the total is used only to rank candidates.
            double totalPower = peak[1];

            for (int h = 2; h <= 15; h++) {
                double expected = f0 * h;
                if (expected > HARMONIC_SEARCH_MAX_HZ) break;
                for (double[] p2 : peaks) {
                    if (Math.abs(p2[0] - expected) / expected < 0.03) {
                        matchedHarmonics++;
                        totalPower += p2[1];
                        break;
                    }
                }
            }
            // Needs the fundamental plus at least two matched multiples. For example, peaks at
            // 200, 400 and 600 Hz make 200 a candidate with count 3, while 400 also qualifies only
            // if two of its own multiples appear.
            if (matchedHarmonics >= MIN_HARMONICS) {
                bpfCandidates.add(new double[]{f0, matchedHarmonics, totalPower});
            }
        }
        return bpfCandidates;
    }

    /**
     * Greedy grouping in input order: each candidate joins the first cluster whose first member is
     * within 15% of it, otherwise it starts a new cluster. For example, 200, 220 and 240 Hz give
     * {200, 220}, since 20/200 = 0.10, then {240}, since 40/200 = 0.20.
     */
    private List<List<double[]>> clusterPropellers(List<double[]> bpfList) {
        List<List<double[]>> clusters = new ArrayList<>();
        for (double[] bpf : bpfList) {
            boolean found = false;
            for (List<double[]> cluster : clusters) {
                double clusterBpf = cluster.get(0)[0];
                if (Math.abs(bpf[0] - clusterBpf) / clusterBpf < 0.15) {
                    cluster.add(bpf);
                    found = true;
                    break;
                }
            }
            if (!found) {
                List<double[]> newCluster = new ArrayList<>();
                newCluster.add(bpf);
                clusters.add(newCluster);
            }
        }
        return clusters;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // MFCC-based classifier — score drone likelihood from spectral signature
    // ══════════════════════════════════════════════════════════════════════════
    private double classifyWithMFCC(int propCount, double periodicityScore,
                                     double spectralFlatness, double mfccVariety, double hnr) {
        // Drone heuristic scoring based on physical acoustic signatures:
        //   1. Strong periodicity (autocorrelation > 0.3)
        //   2. Low spectral flatness (tonal, not noise)
        //   3. MFCC variety (drones have consistent spectral shape, not random)
        //   4. HNR > 8 dB (drone signal clear above noise)
        //   5. Harmonic series present (already checked via propCount)

        double score = 0;

        // All tonal criteria must agree to reach high confidence.
        boolean periodicityOk = periodicityScore > CLASSIFIER_HIGH_PERIODICITY;
        // Three tiers. All five checks passing gives 0.91 to 1.0 before the HNR bonus. At least
        // one candidate with moderate periodicity or flatness gives 0.4 plus up to 0.3. Weak
        // tonality alone gives 0.15 to 0.3, and anything else gives 0.
        boolean flatnessOk = spectralFlatness < CLASSIFIER_HIGH_FLATNESS;
        // Applies to the mean frame-to-frame variance of MFCCs 1 to 7 from computeMfccVariance.
        boolean variabilityOk = mfccVariety < 50.0; // Relatively tight spread
        boolean hnrOk = hnr > 8.0;
        boolean harmonicOk = propCount >= CLASSIFIER_HIGH_HARMONIC;

        if (harmonicOk && periodicityOk && flatnessOk && variabilityOk && hnrOk) {
            // Example: 3 candidates, periodicity 0.35, flatness 0.25, variance 30 and HNR 10 dB
            // give 0.85 + 0.15·0.6 = 0.94; adding the HNR bonus of 0.1·0.5 = 0.05 brings it to
            // 0.99.
            score = 0.85 + 0.15 * Math.min(1.0, propCount / 5.0);
        } else if (propCount >= 1 && (periodicityScore > CLASSIFIER_MED_PERIODICITY
                || spectralFlatness < CLASSIFIER_MED_FLATNESS)) {
            score = 0.4 + 0.2 * Math.min(1.0, periodicityScore)
                    + 0.1 * (1.0 - spectralFlatness);
        } else if (periodicityScore > 0.15 && spectralFlatness < 0.5) {
            score = 0.15 + periodicityScore * 0.15;
        }

        // Bonus for HNR
        if (hnr > 5.0) {
            // HNR above 5 dB adds up to 0.1, saturating at 20 dB; the final clamp keeps the score
            // at or below 1.
            score += 0.1 * Math.min(1.0, hnr / 20.0);
        }

        return Math.min(1.0, score);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Cooley-Tukey FFT (iterative, radix-2)
    // ══════════════════════════════════════════════════════════════════════════
    private static void fft(double[] re, double[] im, int n) {
        // In-place forward transform without normalisation; n must be a power of two and both
        // arrays at least n long, because bits = log2(n).
        int bits = Integer.numberOfTrailingZeros(Integer.highestOneBit(n));

        for (int i = 0; i < n; i++) {
            // Bit-reversal permutation, e.g. for n = 8 index 1 (001) swaps with index 4 (100); the
            // j > i test swaps each pair only once.
            int j = Integer.reverse(i) >>> (32 - bits);
            if (j > i) {
                double tmp = re[i]; re[i] = re[j]; re[j] = tmp;
                tmp = im[i]; im[i] = im[j]; im[j] = tmp;
            }
        }

        // Butterfly stages of size 2, 4, … up to n; the twiddle factor advances by complex
        // rotation instead of calling cos and sin for each element.
        for (int len = 2; len <= n; len <<= 1) {
            int halfLen = len / 2;
            double angle = -2.0 * Math.PI / len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);

            for (int i = 0; i < n; i += len) {
                double curRe = 1, curIm = 0;
                for (int j = 0; j < halfLen; j++) {
                    double uRe = re[i + j + halfLen] * curRe - im[i + j + halfLen] * curIm;
                    double uIm = re[i + j + halfLen] * curIm + im[i + j + halfLen] * curRe;

                    re[i + j + halfLen] = re[i + j] - uRe;
                    im[i + j + halfLen] = im[i + j] - uIm;
                    re[i + j] += uRe;
                    im[i + j] += uIm;

                    double newRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = newRe;
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Utility
    // ══════════════════════════════════════════════════════════════════════════
    private static double hzToMel(double hz) {
        // Standard mel-scale mapping; melToHz below is its exact inverse.
        return 2595.0 * Math.log10(1.0 + hz / 700.0);
    }

    private static double melToHz(double mel) {
        return 700.0 * (Math.pow(10.0, mel / 2595.0) - 1.0);
    }

    private double medianValue(double[] arr) {
        double[] sorted = Arrays.copyOf(arr, arr.length);
        Arrays.sort(sorted);
        // Upper median for even lengths: index 2048 of the 4096 sorted bins.
        return sorted[sorted.length / 2];
    }

    /**
     * The first frame seeds the profile. Frames 2 to 25 keep an equal-weight running mean in dB,
     * and after that each frame moves the profile 1% toward the current spectrum.
     */
    private void updateAmbientProfile(double[] powerSpectrumDb) {
        if (ambientSpectrum == null) {
            ambientSpectrum = Arrays.copyOf(powerSpectrumDb, powerSpectrumDb.length);
            ambientSamples = 1;
        } else if (ambientSamples < AMBIENT_LEARNING_FRAMES) {
            for (int i = 0; i < Math.min(ambientSpectrum.length, powerSpectrumDb.length); i++) {
                // Example: with 3 frames averaged at −60 dB, a −54 dB frame gives (−180 − 54) / 4
                // = −58.5 dB.
                ambientSpectrum[i] = (ambientSpectrum[i] * ambientSamples + powerSpectrumDb[i])
                        / (ambientSamples + 1);
            }
            ambientSamples++;
        } else {
            for (int i = 0; i < Math.min(ambientSpectrum.length, powerSpectrumDb.length); i++) {
                ambientSpectrum[i] = ambientSpectrum[i] * 0.99 + powerSpectrumDb[i] * 0.01;
            }
        }
    }

    /**
     * Counts reported detections from the last 5 s with confidence ≥ 0.4 and maps 0 to 5 of them
     * linearly onto 0 to 1. Each report adds to history, so sustained detection raises this score
     * over later analyses and feeds back into the fused confidence.
     */
    public double getTemporalConfidence() {
        long now = System.currentTimeMillis();
        int recentDetections = 0;
        synchronized (history) {
            for (Detection d : history) {
                if (now - d.timestamp < HISTORY_WINDOW_MS && d.confidence >= 0.4) {
                    recentDetections++;
                }
            }
        }
        // Example: three recent entries give 0.6, which adds 0.12 to the fused confidence.
        return Math.min(1.0, recentDetections / 5.0);
    }
}

package com.valbeno.dronehunter.detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ESC RF Detector — electronic speed controller RF signal detection.
 *
 * Detection approach:
 *   This passively looks for RF emissions from brushless motor speed
 *   controllers (ESCs).  Switching ESCs produce a comb of narrow spectral
 *   lines at multiples of their PWM carrier, with sidebands at the
 *   commutation rate.
 *
 * Signal characteristics used:
 *   1. Harmonic comb structure — peaks at integer multiples of a candidate
 *      PWM frequency.  Fewer than 3 harmonics = NOT ESC.
 *   2. Commutation sidebands — lines spaced 150–1500 Hz around a peak.
 *   3. Persistence filtering — steady peaks without sidebands and with low
 *      SNR are treated as background and dropped.
 *   4. Multi-motor fingerprinting — signatures are clustered by commutation
 *      frequency to estimate a motor count and drone class
 *      (multirotor / quadcopter / hexacopter / octocopter).
 */
public class ESCRFDetector {

    /** Detected spectral peak with metadata. */
    public static class SpectralPeak {
        public double freqHz;
        public double powerDb;
        public double snrDb;
        /** Whether this peak has commutation sidebands (ESC fingerprint). */
        public boolean hasSidebands;
        public double sidebandSpacingHz;
        public int sidebandCount;
    }

    /** A motor signature: harmonic series of spectral lines. */
    public static class MotorSignature {
        /** Harmonic comb peaks matched to the PWM frequency. */
        public List<SpectralPeak> harmonics = new ArrayList<>();
        /** Fundamental PWM frequency estimate (Hz). */
        public double estimatedPwmHz;
        /** Commutation frequency estimate (Hz), averaged sideband spacing. */
        public double commutationHz;
        /** Motor mechanical RPM estimate (from commutation Hz, assuming 14 poles). */
        public double estimatedRpm;
        /** Confidence score 0.0–1.0 that this is a real ESC signature. */
        public double confidence;
    }

    /** Detection event. */
    public static class Detection {
        public long timestamp;
        public String threatLevel;   // "none", "low", "medium", "high", "confirmed"
        public String droneClass;    // "multirotor", "quadcopter", "hexacopter", "octocopter", "unknown"
        public String profile;       // "DJI Consumer", "FPV Racing (DSHOT600)", etc.
        public String band;          // scan band label
        public int motorCount;       // number of distinct motor signatures
        public double estimatedPwmHz;
        public double estimatedRpm;
        public double confidence;    // 0.0–1.0 overall
        public double signalDb;      // strongest harmonic power (dB)
        public String details;

        @Override
        public String toString() {
            // A null threatLevel prints as NONE, as for the empty Detection from processScan.
            return String.format("[%s] %s conf=%.0f%% motors=%d class=%s %s",
                    band, threatLevel != null ? threatLevel.toUpperCase() : "NONE", confidence * 100,
                    motorCount, droneClass, details);
        }
    }

    /** Listener interface. */
    public interface DetectionListener {
        void onDetection(Detection detection);
        void onScanUpdate(String band, int peakCount, double noiseFloorDb);
        void onError(String message);
    }

    // ── DSP parameters ────────────────────────────────────────────────────

    private static final String TAG = "DroneHunter_ESC_RF";

    /** FFT size for spectral analysis.  4096 gives ~586 Hz/bin at 2.4 MSPS. */
    private static final int FFT_SIZE = 4096;
    /** Sample rate assumed for incoming I/Q data. */
    private static final double SAMPLE_RATE = 2_400_000.0;

    /** Power threshold above noise floor to declare a peak (dB). */
    private static final double THRESHOLD_DB = 8.0;
    /** Minimum number of harmonic peaks to declare a motor signature. */
    private static final int MIN_HARMONICS = 3;
    /** Commutation sideband search range (Hz). */
    private static final double COMM_MIN = 150.0;
    private static final double COMM_MAX = 1500.0;
    /** Minimum number of motors (ESC signatures) to declare multi-rotor. */
    private static final int MIN_MOTORS = 2;

    /** Time window for temporal confidence, and maximum stored detections. */
    private static final long HISTORY_WINDOW_MS = 5000;
    private static final int HISTORY_MAX = 50;

    // ── State ─────────────────────────────────────────────────────────────

    private DetectionListener listener;
    private final LinkedList<Detection> detectionHistory = new LinkedList<>();
    private final Map<String, Map<Long, Integer>> persistentSignals = new HashMap<>();
    private volatile boolean running = false;
    private int scanCount = 0;

    // ── Band definitions ──────────────────────────────────────────────────
    // Each entry: { centre frequency (MHz), per-band parameter }.

    public static final double[][] SCAN_BANDS = {
        {  27.0, 200.0 },
        {  35.0, 200.0 },
        {  48.0, 200.0 },
        {  72.0, 200.0 },
        {  96.0, 200.0 },
        { 120.0, 150.0 },
        { 144.0, 150.0 },
        { 200.0, 150.0 },
        { 250.0, 150.0 },
    };

    // ── Harmonic comb candidates ──────────────────────────────────────────
    // Candidate ESC PWM carrier frequencies (Hz) tested for harmonic combs.

    private static final int[] PWM_CANDIDATES = {
        8000, 16000, 24000, 32000, 48000, 96000
    };

    // ── DSP engine ────────────────────────────────────────────────────────

    /**
     * Compute power spectrum from I/Q samples.
     *
     * Uses up to FFT_SIZE samples, applies a Blackman-Harris window to
     * reduce spectral leakage, then computes the FFT.  Power is
     * magnitude² in dB.
     *
     * The FFT is done in-place using a simple radix-2 Cooley-Tukey
     * implementation to avoid external dependencies.
     *
     * @param iSamples   In-phase samples.
     * @param qSamples   Quadrature samples.
     * @param sampleRate Sample rate in Hz.
     * @return [freqBins, powerDbPerBin] arrays.
     */
    public static double[][] computeSpectrum(float[] iSamples, float[] qSamples, double sampleRate) {
        // qSamples must hold at least n values. The FFT expects n to be a power of two, which
        // holds when 4096 or more samples are given.
        int n = Math.min(iSamples.length, FFT_SIZE);

        // Apply window and prepare FFT input
        double[] real = new double[n];
        double[] imag = new double[n];

        for (int i = 0; i < n; i++) {
            // Four-term Blackman-Harris window over n points. It scales every bin alike, and
            // thresholds are taken relative to the median, so the absolute dB level does not
            // matter.
            double w = 0.35875
                    - 0.48829 * Math.cos(2 * Math.PI * i / n)
                    + 0.14128 * Math.cos(4 * Math.PI * i / n)
                    - 0.01168 * Math.cos(6 * Math.PI * i / n);
            real[i] = iSamples[i] * w;
            imag[i] = qSamples[i] * w;
        }

        // In-place Cooley-Tukey FFT
        fft(real, imag, n);

        // Compute power spectrum in dB
        double[] freqBins = new double[n];
        double[] powerDb = new double[n];

        for (int i = 0; i < n; i++) {
            double mag2 = real[i] * real[i] + imag[i] * imag[i];
            // The epsilon keeps an all-zero bin at −300 dB instead of negative infinity, which
            // would otherwise enter the median and the threshold.
            powerDb[i] = 10.0 * Math.log10(mag2 + 1e-30); // add small epsilon
            // Frequency offset from the band center, stored at the fftshifted index.
            int shiftedIdx = (i + n / 2) % n;
            // freqBins[k] holds the offset of natural FFT bin k, so it lines up with powerDb[k].
            // With n = 4096 at 2.4 MSPS, k = 1 is +585.9 Hz, k = 2047 is about +1.1994 MHz and k =
            // 2048 is −1.2 MHz.
            freqBins[shiftedIdx] = (i - n / 2.0) * sampleRate / n;
        }

        return new double[][] { freqBins, powerDb };
    }

    /**
     * Cooley-Tukey radix-2 in-place FFT for complex input.
     * Operates on separate real[] and imag[] arrays (must have power-of-2 length).
     */
    private static void fft(double[] real, double[] imag, int n) {
        // Bit-reversal permutation
        int log2n = Integer.numberOfTrailingZeros(Integer.highestOneBit(n));
        for (int i = 0; i < n; i++) {
            // For n = 4096, log2n = 12, so the 32-bit reverse is shifted right by 20 to give a
            // 12-bit index. Swapping only when j > i keeps each pair from being swapped back.
            int j = Integer.reverse(i) >>> (32 - log2n);
            if (j > i) {
                double tr = real[i]; real[i] = real[j]; real[j] = tr;
                double ti = imag[i]; imag[i] = imag[j]; imag[j] = ti;
            }
        }

        // Butterfly stages
        for (int size = 2; size <= n; size *= 2) {
            int halfSize = size / 2;
            // The negative angle gives the forward transform. The twiddle advances by repeated
            // multiplication, and no 1/n scaling is applied.
            double angle = -2.0 * Math.PI / size;
            double wReal = Math.cos(angle);
            double wImag = Math.sin(angle);

            for (int i = 0; i < n; i += size) {
                double cReal = 1.0;
                double cImag = 0.0;
                for (int j = 0; j < halfSize; j++) {
                    double tReal = cReal * real[i + j + halfSize] - cImag * imag[i + j + halfSize];
                    double tImag = cReal * imag[i + j + halfSize] + cImag * real[i + j + halfSize];
                    real[i + j + halfSize] = real[i + j] - tReal;
                    imag[i + j + halfSize] = imag[i + j] - tImag;
                    real[i + j] += tReal;
                    imag[i + j] += tImag;
                    double nextReal = cReal * wReal - cImag * wImag;
                    cImag = cReal * wImag + cImag * wReal;
                    cReal = nextReal;
                }
            }
        }
    }

    // ── Peak detection & classification ───────────────────────────────────

    /** Estimate noise floor via median of spectrum. */
    private double estimateNoiseFloor(double[] powerDb) {
        double[] sorted = Arrays.copyOf(powerDb, powerDb.length);
        Arrays.sort(sorted);
        // Sorting a copy keeps powerDb in bin order, which freqBins relies on. For an even length
        // this takes the upper of the two middle values.
        return sorted[sorted.length / 2]; // median
    }

    /** Find spectral peaks above threshold. */
    private List<SpectralPeak> findPeaks(double[] freqBins, double[] powerDb, double noiseFloorDb) {
        List<SpectralPeak> peaks = new ArrayList<>();
        double threshold = noiseFloorDb + THRESHOLD_DB;

        // Simple local-maximum peak detection
        for (int i = 2; i < powerDb.length - 2; i++) {
            if (powerDb[i] > threshold &&
                powerDb[i] > powerDb[i - 1] &&
                powerDb[i] > powerDb[i + 1] &&
                powerDb[i] > powerDb[i - 2] &&
                powerDb[i] > powerDb[i + 2] &&
                freqBins[i] > 0) // positive offsets only
            {
                SpectralPeak peak = new SpectralPeak();
                peak.freqHz = Math.abs(freqBins[i]);
                peak.powerDb = powerDb[i];
                peak.snrDb = powerDb[i] - noiseFloorDb;
                checkSidebands(peak, freqBins, powerDb, i, noiseFloorDb);
                peaks.add(peak);
            }
        }

        return peaks;
    }

    /**
     * Check for commutation sidebands around a peak, spaced COMM_MIN–COMM_MAX Hz.
     */
    private void checkSidebands(SpectralPeak peak, double[] freqBins, double[] powerDb, int peakIdx, double noiseFloorDb) {
        double binRes = Math.abs(freqBins[1] - freqBins[0]);
        if (binRes <= 0) return;

        // At 2.4 MSPS and 4096 points binRes is about 585.9 Hz. That makes minBins = 0 and maxBins
        // = 2, so the loop below tests offsets 1 and 2, spacings of about 586 and 1172 Hz.
        int minBins = (int) (COMM_MIN / binRes);
        int maxBins = (int) (COMM_MAX / binRes);

        double sidebandThreshold = noiseFloorDb + 3.0; // sidebands weaker than carrier

        int bestSidebandCount = 0;
        double bestSidebandSpacing = 0;

        // Offsets are capped at a quarter of the spectrum. A step whose upper or lower position
        // falls outside the array is not counted, so peaks near either edge score fewer sidebands.
        for (int offset = Math.max(1, minBins); offset < Math.min(maxBins + 1, powerDb.length / 4); offset++) {
            int sidebandCount = 0;
            // Check upper and lower sidebands at this offset, for harmonics 1–4
            for (int h = 1; h <= 4; h++) {
                int upperIdx = peakIdx + offset * h;
                int lowerIdx = peakIdx - offset * h;
                // Only counted when both sideband positions lie inside the spectrum
                if (upperIdx >= 0 && upperIdx < powerDb.length && lowerIdx >= 0 && lowerIdx < powerDb.length) {
                    boolean upperHit = powerDb[upperIdx] > sidebandThreshold;
                    boolean lowerHit = powerDb[lowerIdx] > sidebandThreshold;
                    // Need at least one sideband at this harmonic (weak signal may only
                    // have one side visible).
                    if (upperHit && lowerHit) sidebandCount++;
                    else if (upperHit || lowerHit) sidebandCount++;
                }
            }

            if (sidebandCount >= 2 && sidebandCount > bestSidebandCount) {
                bestSidebandCount = sidebandCount;
                bestSidebandSpacing = offset * binRes;
            }
        }

        peak.hasSidebands = (bestSidebandCount >= 2);
        peak.sidebandSpacingHz = bestSidebandSpacing;
        peak.sidebandCount = bestSidebandCount;
    }

    /**
     * Find harmonic series: groups of peaks at integer multiples of a
     * candidate PWM frequency.
     */
    private List<MotorSignature> findHarmonicSeries(List<SpectralPeak> peaks, double bandCenterHz) {
        if (peaks.size() < MIN_HARMONICS) return Collections.emptyList();

        List<MotorSignature> signatures = new ArrayList<>();
        Set<Integer> usedPeaks = new HashSet<>();

        // Candidates run in ascending order. Peaks are claimed by the first candidate that reaches
        // MIN_HARMONICS, so later candidates see only the leftovers.
        for (int pwmFreq : PWM_CANDIDATES) {
            List<SpectralPeak> harmonics = new ArrayList<>();
            List<Integer> harmIndices = new ArrayList<>();

            for (int i = 0; i < peaks.size(); i++) {
                if (usedPeaks.contains(i)) continue;
                // Harmonics are matched on absolute frequency, the band centre plus the positive
                // offset.
                double absFreq = bandCenterHz + peaks.get(i).freqHz;
                if (absFreq <= 0) continue;

                double harmonicNum = absFreq / pwmFreq;
                int nearestHarm = (int) Math.round(harmonicNum);
                if (nearestHarm <= 0) continue;

                // Distance in Hz to the nearest harmonic. A peak's frequency is known only to
                // half a bin (about 293 Hz), so the 2% window is never narrower than that.
                double errorHz = Math.abs(harmonicNum - nearestHarm) * pwmFreq;
                if (errorHz < Math.max(0.02 * pwmFreq, SAMPLE_RATE / FFT_SIZE / 2.0)) {
                    harmonics.add(peaks.get(i));
                    harmIndices.add(i);
                }
            }

            if (harmonics.size() >= MIN_HARMONICS) {
                MotorSignature sig = new MotorSignature();
                sig.harmonics = harmonics;
                sig.estimatedPwmHz = pwmFreq;

                // Estimate commutation frequency from sidebands
                double avgSidebandSpacing = 0;
                int sidebandHits = 0;
                for (SpectralPeak h : harmonics) {
                    if (h.hasSidebands) {
                        avgSidebandSpacing += h.sidebandSpacingHz;
                        sidebandHits++;
                    }
                }
                sig.commutationHz = sidebandHits > 0 ? avgSidebandSpacing / sidebandHits : 0;
                // Estimate RPM: commutation_hz = RPM * pole_pairs / 60,
                // assuming 7 pole pairs (14 poles).
                sig.estimatedRpm = sig.commutationHz > 0 ? (sig.commutationHz * 120.0 / 14.0) : 0;
                // Harmonic count over 8, times a factor from 0.8 (no sidebands) to 1.0 (all with
                // sidebands). Example: 4 harmonics with 2 sidebanded give 0.5 × 0.9 = 0.45. 3
                // harmonics without sidebands give 0.3, the lowest possible.
                sig.confidence = Math.min(1.0, (double) harmonics.size() / 8.0
                        * (sidebandHits * 0.2 / Math.max(1, harmonics.size()) + 0.8));

                signatures.add(sig);
                usedPeaks.addAll(harmIndices);
            }
        }

        return signatures;
    }

    /**
     * Persistence filter: tracks how often each frequency recurs per band and
     * drops steady background peaks that lack sidebands and strong SNR.
     */
    private List<SpectralPeak> filterPersistent(List<SpectralPeak> peaks, String bandLabel) {
        if (!persistentSignals.containsKey(bandLabel)) {
            persistentSignals.put(bandLabel, new HashMap<>());
        }
        Map<Long, Integer> bandPeaks = persistentSignals.get(bandLabel);

        // Track which frequencies appeared this scan
        Set<Long> currentFreqs = new HashSet<>();
        for (SpectralPeak p : peaks) {
            // Offsets round to the nearest kHz: 586 Hz and 1465 Hz both map to key 1000. Nearby
            // peaks share one counter, and two of them in one scan add 2.
            long key = Math.round(p.freqHz / 1000.0) * 1000L; // 1kHz granularity
            currentFreqs.add(key);
            bandPeaks.put(key, bandPeaks.getOrDefault(key, 0) + 1);
        }

        // Decay: frequencies not seen this scan lose persistence
        Iterator<Map.Entry<Long, Integer>> it = bandPeaks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> entry = it.next();
            if (!currentFreqs.contains(entry.getKey())) {
                // A key gains one per scan it appears in, loses one per scan it is missing, and is
                // dropped at zero. A line seen for 10 scans needs 10 absent scans to vanish.
                entry.setValue(entry.getValue() - 1);
                if (entry.getValue() <= 0) it.remove();
            }
        }

        // Filter: a peak seen 8+ times passes only with sidebands or SNR above 15 dB
        List<SpectralPeak> filtered = new ArrayList<>();
        for (SpectralPeak p : peaks) {
            long key = Math.round(p.freqHz / 1000.0) * 1000L;
            int persistence = bandPeaks.getOrDefault(key, 0);
            // The count already includes this scan. A line seen in 8 consecutive scans is
            // therefore filtered on the 8th, unless it has sidebands or more than 15 dB SNR.
            if (persistence < 8 || p.hasSidebands || p.snrDb > 15.0) {
                filtered.add(p);
            }
        }

        return filtered;
    }

    /**
     * Classify motor signatures into a drone class and threat level.
     */
    private Detection classify(List<MotorSignature> sigs, String bandLabel) {
        Detection det = new Detection();
        det.timestamp = System.currentTimeMillis();
        det.band = bandLabel;

        if (sigs.isEmpty()) {
            det.threatLevel = "none";
            det.droneClass = "unknown";
            det.motorCount = 0;
            det.confidence = 0.0;
            return det;
        }

        // Count distinct motor signatures (cluster by commutation frequency)
        List<Double> commFreqs = new ArrayList<>();
        for (MotorSignature s : sigs) {
            if (s.commutationHz > 0) commFreqs.add(s.commutationHz);
        }
        Collections.sort(commFreqs);

        // Count clusters: a new cluster starts when the frequency is 50% or more above the previous
        int motorCount = 1;
        if (commFreqs.size() > 1) {
            List<List<Double>> clusters = new ArrayList<>();
            clusters.add(new ArrayList<>(Collections.singletonList(commFreqs.get(0))));
            for (int i = 1; i < commFreqs.size(); i++) {
                List<Double> lastCluster = clusters.get(clusters.size() - 1);
                double lastFreq = lastCluster.get(lastCluster.size() - 1);
                // Each frequency is compared with the previous member, not the cluster's first, so
                // 500, 700, 1000 Hz stays one cluster. 500, 600, 1000 gives {500, 600} and {1000},
                // so motorCount = 2.
                if (commFreqs.get(i) < lastFreq * 1.5) {
                    lastCluster.add(commFreqs.get(i));
                } else {
                    clusters.add(new ArrayList<>(Collections.singletonList(commFreqs.get(i))));
                }
            }
            for (List<Double> c : clusters) {
                motorCount = Math.max(motorCount, c.size());
            }
        }

        det.motorCount = motorCount;
        // PWM and RPM come from the first signature only, which is the lowest candidate that
        // matched.
        det.estimatedPwmHz = sigs.get(0).estimatedPwmHz;
        det.estimatedRpm = sigs.get(0).estimatedRpm;

        // Classify based on motor count & characteristics
        det.profile = matchProfile(sigs, motorCount);

        // Compute overall confidence from best signature
        double avgConfidence = 0;
        for (MotorSignature s : sigs) avgConfidence = Math.max(avgConfidence, s.confidence);
        double motorFactor = Math.min(1.0, motorCount / 3.0);
        // Commutation sidebands raise confidence; without them the factor is reduced
        boolean hasSidebands = sigs.stream().flatMap(s -> s.harmonics.stream()).anyMatch(h -> h.hasSidebands);
        double sidebandFactor = hasSidebands ? 1.0 : 0.6;
        // The weights sum to 1.0. Every signature has at least 3 harmonics, so the result is at
        // least 0.15 + 0.1 + 0.12 = 0.37, and a non-empty list is never "none". With one motor the
        // result is at most 0.5 + 0.1 + 0.2 = 0.8.
        det.confidence = avgConfidence * 0.5 + motorFactor * 0.3 + sidebandFactor * 0.2;

        // Signal strength from max harmonic power
        double maxPower = Double.NEGATIVE_INFINITY;
        for (MotorSignature s : sigs)
            for (SpectralPeak h : s.harmonics)
                maxPower = Math.max(maxPower, h.powerDb);
        det.signalDb = maxPower;

        // Threat level
        if (det.confidence >= 0.85 && motorCount >= 3)
            det.threatLevel = "confirmed";
        else if (det.confidence >= 0.7 && motorCount >= 2)
            det.threatLevel = "high";
        else if (det.confidence >= 0.5)
            det.threatLevel = "medium";
        else if (det.confidence >= 0.3)
            det.threatLevel = "low";
        else
            det.threatLevel = "none";

        // motorCount is at least 1 here, so "unknown" comes only from the empty branch above.
        det.droneClass = motorCount >= 7 ? "octocopter" :
                         motorCount >= 5 ? "hexacopter" :
                         motorCount >= 3 ? "quadcopter" :
                         motorCount >= 1 ? "multirotor" : "unknown";

        // The integer cast truncates, so 8000 prints as "8kHz".
        det.details = String.format("%d motors, PWM ~%dkHz, %s",
                motorCount, (int)(det.estimatedPwmHz / 1000), det.profile);

        return det;
    }

    /** Match signature to known drone profiles. */
    private String matchProfile(List<MotorSignature> sigs, int motorCount) {
        double pwm = sigs.get(0).estimatedPwmHz;
        double comm = sigs.get(0).commutationHz;

        if (Math.abs(pwm - 48000) < 5000) {
            // A commutation from 500 up to 900 Hz is caught by the first test, so the DSHOT600
            // label is reached only at 900 Hz or more. Zero commutation falls through to the
            // generic 48 kHz label.
            if (comm > 0 && comm < 900) return "DJI Consumer";
            if (comm >= 500) return "FPV Racing (DSHOT600)";
            return "48kHz PWM Drone";
        }
        if (Math.abs(pwm - 24000) < 3000) return "FPV Freestyle (DSHOT300)";
        if (Math.abs(pwm - 96000) < 10000) return "High-Freq ESC";
        return "Unknown Profile";
    }

    // ── Public API ────────────────────────────────────────────────────────

    public void setListener(DetectionListener listener) {
        this.listener = listener;
    }

    /**
     * Process a single scan of I/Q data and return a Detection.
     *
     * @param iSamples     In-phase samples.
     * @param qSamples     Quadrature samples.
     * @param bandCenterHz Center frequency of the scanned band (Hz).
     * @param bandLabel    The band label this scan was taken in.
     * @return Detection; an empty Detection if no peaks survive filtering.
     */
    public Detection processScan(float[] iSamples, float[] qSamples, double bandCenterHz, String bandLabel) {
        scanCount++;

        // Step 1: FFT → power spectrum
        double[][] spectrum = computeSpectrum(iSamples, qSamples, SAMPLE_RATE);
        double[] freqBins = spectrum[0];
        double[] powerDb = spectrum[1];

        // Step 2: Noise floor & peak detection
        double noiseFloor = estimateNoiseFloor(powerDb);
        List<SpectralPeak> peaks = findPeaks(freqBins, powerDb, noiseFloor);

        // Step 3: Persistence filter
        peaks = filterPersistent(peaks, bandLabel);

        // Notify listener of scan results
        if (listener != null) {
            // The count is taken after the persistence filter. This fires on every scan, before
            // any detection callback.
            listener.onScanUpdate(bandLabel, peaks.size(), noiseFloor);
        }

        // This Detection has null threatLevel, droneClass, profile and band, zero numbers and
        // timestamp 0. It is not stored in history or sent to onDetection.
        if (peaks.isEmpty()) return new Detection();

        // Step 4: Harmonic series detection (motor fingerprinting)
        List<MotorSignature> signatures = findHarmonicSeries(peaks, bandCenterHz);

        // Step 5: Classification
        Detection det = classify(signatures, bandLabel);

        // Step 6: Append to history
        if (det.threatLevel != null && !det.threatLevel.equals("none")) {
            synchronized (detectionHistory) {
                detectionHistory.add(det);
                // The oldest entries go first once more than 50 are stored. Only this list is read
                // and written under a lock, and the listener is called outside it.
                while (detectionHistory.size() > HISTORY_MAX) {
                    detectionHistory.removeFirst();
                }
            }
            if (listener != null) listener.onDetection(det);
        }

        return det;
    }

    /** Confidence from recent medium-or-higher detections across bands. */
    public double getTemporalConfidence() {
        long now = System.currentTimeMillis();
        int significantCount = 0;
        Set<String> bands = new HashSet<>();
        synchronized (detectionHistory) {
            for (Detection d : detectionHistory) {
                // Age is measured against the current clock, so entries older than 5 s stay stored
                // but stop counting.
                if (now - d.timestamp < HISTORY_WINDOW_MS &&
                    ("medium".equals(d.threatLevel) || "high".equals(d.threatLevel)
                     || "confirmed".equals(d.threatLevel))) {
                    significantCount++;
                    bands.add(d.band);
                }
            }
        }
        // Multi-band detection is weighted higher
        double temporal = Math.min(1.0, significantCount / 5.0) *
                          (bands.size() >= 2 ? 1.2 : 0.8);
        return Math.min(1.0, temporal);
    }

    public int getScanCount() { return scanCount; }
    public boolean isRunning() { return running; }
    public void setRunning(boolean running) { this.running = running; }
    /**
     * This returns the shared array itself, so a change by one caller is seen by every later
     * reader.
     */
    public static double[][] getScanBands() { return SCAN_BANDS; }
}

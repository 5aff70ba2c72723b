package com.valbeno.dronehunter.detection;

import android.util.Log;

import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Processes raw IQ samples for spectrum analysis and signal detection.
 * Implements FFT, RSSI calculation, and detection algorithms.
 */
public class SignalProcessor {
    private static final String TAG = "SignalProcessor";

    private static final int FFT_SIZE = 1024;
    private static final int RSSI_HISTORY_SIZE = 20;
    private static final int NOISE_AVG_FRAMES = 10;
    // Spectrum smoothing: average N consecutive FFT frames.
    static final int AVG_FRAMES = 8;

    private static final float DETECTION_THRESHOLD_DB = 10.0f;
    private static final long DETECTION_COOLDOWN_MS = 2000;

    private long centerFrequency;
    private int sampleRate;

    // FFT data buffers
    private final float[] fftReal = new float[FFT_SIZE];
    private final float[] fftImag = new float[FFT_SIZE];
    private final float[] powerSpectrum = new float[FFT_SIZE];
    private final float[] frameDb = new float[FFT_SIZE];       // per-frame scratch (avg in linear domain)
    private final double[] avgLin = new double[FFT_SIZE];      // block-average accumulator
    private double avgPower = 0;
    private int avgCount = 0;
    private final float[] windowCoeffs = new float[FFT_SIZE];

    // Signal level tracking
    private final LinkedList<float[]> noiseHistory = new LinkedList<>();
    private float noiseFloorDb = -90.0f;

    private final LinkedList<Float> rssiHistory = new LinkedList<>();
    private float currentRssi = -999.0f;
    private float peakRssi = -999.0f;

    // Detection state
    private long lastDetectionTime = 0;

    // Raw IQ sample accumulator
    private final byte[] sampleAccumulator = new byte[FFT_SIZE * 2];
    private int accumulatorPos = 0;

    private SignalCallback callback;

    public interface SignalCallback {
        void onSpectrumUpdate(float[] powerSpectrum, float noiseFloor, long centerFreq, int sampleRate);
        void onRssiUpdate(float rssi, long frequency);
        void onSignalDetected(Detection detection);
    }

    public SignalProcessor() {
        // Pre-compute Hanning window coefficients
        for (int i = 0; i < FFT_SIZE; i++) {
            // Symmetric Hann window over N-1, so the first and last coefficients are 0.
            windowCoeffs[i] = (float)(0.5 * (1 - Math.cos(2 * Math.PI * i / (FFT_SIZE - 1))));
        }
    }

    public void setCallback(SignalCallback callback) {
        this.callback = callback;
    }

    /**
     * Configure the processor with the current tuner settings.
     */
    public void configure(long centerFrequency, int sampleRate) {
        this.centerFrequency = centerFrequency;
        this.sampleRate = sampleRate;
        noiseHistory.clear();
        noiseFloorDb = -90.0f;
        Arrays.fill(avgLin, 0.0);
        avgPower = 0;
        avgCount = 0;
        logger.accept("Configured: " + (centerFrequency / 1e6) + " MHz, " + sampleRate + " SPS");
    }

    /**
     * Process raw IQ bytes.
     * Converts from unsigned bytes to normalized float.
     * Buffers samples until we have enough for FFT.
     */
    public void processIqSamples(byte[] buffer, int length) {
        int offset = 0;
        while (offset < length) {
            // Copies only as much as the current frame still needs, and leftover input carries
            // into the next frame. One frame is 2048 bytes, which is 1024 interleaved I/Q samples.
            int copyLen = Math.min(sampleAccumulator.length - accumulatorPos, length - offset);
            System.arraycopy(buffer, offset, sampleAccumulator, accumulatorPos, copyLen);
            accumulatorPos += copyLen;
            offset += copyLen;

            if (accumulatorPos >= sampleAccumulator.length) {
                processOneFrame();
                accumulatorPos = 0;
            }
        }
    }

    private void processOneFrame() {
        // Convert bytes to complex float with Hanning window
        for (int i = 0; i < FFT_SIZE; i++) {
            int byteIdx = i * 2;
            // Maps unsigned bytes onto [-1, 1] around a midpoint of 127.5, so 0 becomes -1 and 255
            // becomes +1.
            float iVal = (sampleAccumulator[byteIdx] & 0xFF) - 127.5f;
            float qVal = (sampleAccumulator[byteIdx + 1] & 0xFF) - 127.5f;
            iVal /= 127.5f;
            qVal /= 127.5f;

            fftReal[i] = iVal * windowCoeffs[i];
            fftImag[i] = qVal * windowCoeffs[i];
        }

        // Compute FFT
        computeFFT(fftReal, fftImag, FFT_SIZE);

        double framePow = shiftedPowerDb(fftReal, fftImag, frameDb);
        // Average in the linear domain so the dB spectrum is the true mean power;
        // RSSI likewise accumulates each frame's total linear power and converts
        // once per window below.
        for (int i = 0; i < FFT_SIZE; i++) avgLin[i] += Math.pow(10, frameDb[i] / 10.0f);
        avgPower += framePow;
        // A spectrum, RSSI, noise-floor update and detection pass run only once every AVG_FRAMES
        // frames. With 8 frames of 1024 samples, that is once per 8192 samples.
        if (++avgCount < AVG_FRAMES) return;
        for (int i = 0; i < FFT_SIZE; i++) {
            powerSpectrum[i] = (float)(10 * Math.log10(avgLin[i] / AVG_FRAMES + 1e-20));
            avgLin[i] = 0;
        }
        float meanFramePow = (float)(avgPower / AVG_FRAMES);
        avgPower = 0;
        avgCount = 0;
        // Dividing by FFT_SIZE makes this the mean per-bin power. The 1e-20 keeps log10 finite
        // when the input is silent, giving a floor of -200 dB.
        float rssi = (float)(10 * Math.log10(meanFramePow / FFT_SIZE + 1e-20));
        currentRssi = rssi;
        updateRssiHistory(rssi);
        updateNoiseFloor();
        detectSignals();

        // Notify listeners
        if (callback != null) {
            // Sends a copy so listeners can keep it while the next average overwrites
            // powerSpectrum.
            callback.onSpectrumUpdate(powerSpectrum.clone(), noiseFloorDb, centerFrequency, sampleRate);
            callback.onRssiUpdate(currentRssi, centerFrequency);
        }
    }

    /**
     * Per-frame power from the FFT output, written into {@code outDb} as a
     * DC-centered dBFS spectrum (bin n/2 = center frequency). Returns the
     * linear power sum for RSSI accumulation.
     */
    static float shiftedPowerDb(float[] real, float[] imag, float[] outDb) {
        int n = outDb.length;
        float pow = 0;
        for (int i = 0; i < n; i++) {
            float p = real[i] * real[i] + imag[i] * imag[i];
            // Rotates by n/2 so the output is DC-centered. With n = 1024, FFT bin 0 (DC) lands at
            // index 512, and FFT bin 512 (the Nyquist bin) lands at index 0.
            outDb[(n / 2 + i) % n] = (float)(10 * Math.log10(p + 1e-20));
            pow += p;
        }
        return pow;
    }

    /**
     * Map a bin of the DC-centered spectrum to an absolute frequency:
     * center frequency + (bin - N/2) * (sample_rate / N).
     */
    static long binToFrequency(int displayBin, int fftSize, long centerFreq, int sampleRate) {
        // For example, with center 915 MHz at 2,048,000 SPS, the bin width is 2 kHz. Bin 612 maps
        // to 915.2 MHz and bin 0 maps to center minus rate/2.
        return centerFreq + (long)((double)(displayBin - fftSize / 2) * sampleRate / fftSize);
    }

    // Package-private for testing: compute FFT on the given buffers
    void fftForTest(float[] real, float[] imag) {
        computeFFT(real, imag, real.length);
    }

    /**
     * Compute FFT in-place using Cooley-Tukey algorithm.
     */
    private void computeFFT(float[] real, float[] imag, int n) {
        // Bit-reversal permutation
        int j = 0;
        for (int i = 0; i < n; i++) {
            if (j > i) {
                float tempR = real[j];
                real[j] = real[i];
                real[i] = tempR;
                float tempI = imag[j];
                imag[j] = imag[i];
                imag[i] = tempI;
            }
            int m = n >> 1;
            while (m >= 1 && j >= m) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }

        // Butterfly computations
        for (int half = 1; half < n; half <<= 1) {
            double angle = -Math.PI / half;
            for (int k = 0; k < half; k++) {
                double theta = k * angle;
                float wReal = (float) Math.cos(theta);
                float wImag = (float) Math.sin(theta);
                for (int idx1 = k; idx1 < n; idx1 += half << 1) {
                    int idx2 = idx1 + half;
                    float tempReal = wReal * real[idx2] - wImag * imag[idx2];
                    float tempImag = wReal * imag[idx2] + wImag * real[idx2];
                    real[idx2] = real[idx1] - tempReal;
                    imag[idx2] = imag[idx1] - tempImag;
                    real[idx1] += tempReal;
                    imag[idx1] += tempImag;
                }
            }
        }
    }

    /**
     * Update noise floor using rolling average of spectrum medians.
     */
    private void updateNoiseFloor() {
        float[] sorted = powerSpectrum.clone();
        Arrays.sort(sorted);
        // With an even N this takes the upper of the two middle values, index 512.
        float median = sorted[FFT_SIZE / 2];

        // The floor is the mean of the last NOISE_AVG_FRAMES spectrum medians. Until the history
        // fills, it averages whatever entries are present.
        noiseHistory.add(new float[]{ median });
        if (noiseHistory.size() > NOISE_AVG_FRAMES) {
            noiseHistory.removeFirst();
        }

        float sum = 0;
        for (float[] n : noiseHistory) {
            sum += n[0];
        }
        noiseFloorDb = sum / noiseHistory.size();
    }

    /**
     * Detect individual signals in the spectrum by finding contiguous peak regions.
     * Reports multiple detections if multiple signals are found.
     */
    private void detectSignals() {
        float threshold = noiseFloorDb + DETECTION_THRESHOLD_DB;

        long now = clock.getAsLong();
        // The cooldown is checked once per spectrum, so every qualifying region in this spectrum
        // is still reported, even after the first one sets lastDetectionTime.
        if (now - lastDetectionTime < DETECTION_COOLDOWN_MS) {
            return;
        }

        // Find contiguous regions above threshold
        // Note: DC is at FFT_SIZE/2 (center) in the shifted spectrum, not at index 0
        List<int[]> regions = new ArrayList<>(); // Each entry: {startBin, endBin}
        int regionStart = -1;

        for (int i = 0; i < FFT_SIZE; i++) {
            if (powerSpectrum[i] > threshold) {
                if (regionStart < 0) {
                    regionStart = i;
                }
            } else if (regionStart >= 0) {
                regions.add(new int[]{ regionStart, i - 1 });
                regionStart = -1;
            }
        }
        // Close final region
        if (regionStart >= 0) {
            regions.add(new int[]{ regionStart, FFT_SIZE - 1 });
        }

        // Process each region as a potential signal
        for (int[] region : regions) {
            int start = region[0];
            int end = region[1];
            int width = end - start + 1;
            // Regions narrower than 3 bins are ignored.
            if (width < 3) continue;

            // Skip regions centered on the DC/LO-leakage bins at the spectrum center.
            int peakIdx = (start + end) / 2;
            // Uses the region midpoint, before peakIdx is replaced by the true peak below. Regions
            // whose midpoint is within bins 510 to 514 are skipped.
            if (Math.abs(peakIdx - FFT_SIZE / 2) < 3) continue;
            float peakPower = -999;
            for (int i = start; i <= end; i++) {
                if (powerSpectrum[i] > peakPower) {
                    peakPower = powerSpectrum[i];
                    peakIdx = i;
                }
            }

            long freq = binToFrequency(peakIdx, FFT_SIZE, centerFrequency, sampleRate);
            // Bandwidth estimation from the region width
            float bw = (float) width * sampleRate / FFT_SIZE;

            // A null type rejects the signal
            Detection.Type type = classifySignal(freq, bw, peakPower);
            if (type == null) continue;

            Detection detection = new Detection(type)
                    .frequency(freq)
                    .signalPower(peakPower)
                    .bandwidth(bw);

            // Add modulation info
            if (bw < 20000) {
                detection.modulation("Narrowband (OOK/FSK)");
                detection.setNotes("Narrow signal - possible control/telemetry");
            } else if (bw < 200000) {
                detection.modulation("Medium BW (GFSK/DSSS)");
                detection.setNotes("Medium bandwidth - possible drone data link");
            } else {
                detection.modulation("Wideband (OFDM/Spread)");
                detection.setNotes("Wideband - possible video/high-rate data");
            }

            lastDetectionTime = now;
            logger.accept(String.format("Signal detected: %.3f MHz, %.1f dBm, BW=%.0f kHz, type=%s",
                    freq / 1e6, peakPower, bw / 1000.0, type));
            if (callback != null) callback.onSignalDetected(detection);
        }
    }

    // Injectable time source and log sink
    public LongSupplier clock = System::currentTimeMillis;
    public Consumer<String> logger = msg -> Log.i(TAG, msg);

    /**
     * Classifies a signal based on frequency and bandwidth. A null return
     * rejects the signal entirely.
     */
    private Detection.Type classifySignal(long freq, float bandwidth, float power) {
        double freqMhz = freq / 1e6;

        // Within amateur radio 70cm (420-440 MHz)
        if (freqMhz >= 420 && freqMhz <= 440) {
            // Could be drone control but also normal amateur operation
            return Detection.Type.SDR_SIGNAL;
        }

        // Within SRD (Short Range Devices) 863-870 MHz band
        if (freqMhz >= 863 && freqMhz <= 870) {
            return Detection.Type.SDR_SIGNAL;
        }

        // ISM 902-928 MHz band
        if (freqMhz >= 902 && freqMhz <= 928) {
            return Detection.Type.SDR_SIGNAL;
        }

        // 1088-1092 MHz band
        if (freqMhz >= 1088 && freqMhz <= 1092) {
            return Detection.Type.SDR_SIGNAL;
        }

        // General SDR capture - not classified
        return Detection.Type.SDR_SIGNAL;
    }

    private void updateRssiHistory(float rssi) {
        rssiHistory.add(rssi);
        if (rssiHistory.size() > RSSI_HISTORY_SIZE) {
            rssiHistory.removeFirst();
        }
        if (rssi > peakRssi) {
            peakRssi = rssi;
        }
    }

    // Getters for state
    public float getAverageRssi() {
        // -999 is the same "no reading" sentinel that currentRssi and peakRssi start with.
        if (rssiHistory.isEmpty()) return -999;
        float sum = 0;
        for (float r : rssiHistory) sum += r;
        return sum / rssiHistory.size();
    }

    public float getRssiTrend() {
        // Returns positive if signal is strengthening, negative if weakening
        if (rssiHistory.size() < 4) return 0;
        int half = rssiHistory.size() / 2;
        float firstAvg = 0, lastAvg = 0;
        int i = 0;
        for (float r : rssiHistory) {
            if (i < half) firstAvg += r;
            else lastAvg += r;
            i++;
        }
        // With an odd count, the later half gets the extra entry. For example, 5 entries are split
        // 2 and 3.
        firstAvg /= half;
        lastAvg /= (rssiHistory.size() - half);
        return lastAvg - firstAvg;
    }

    public float getCurrentRssi() { return currentRssi; }
    public float getPeakRssi() { return peakRssi; }
    public float getNoiseFloor() { return noiseFloorDb; }
    public float[] getLastSpectrum() { return powerSpectrum.clone(); }

    public void resetPeakRssi() {
        peakRssi = -999;
    }
}

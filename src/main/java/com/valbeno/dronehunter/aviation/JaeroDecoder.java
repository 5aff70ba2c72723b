package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.AeroRx;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JaeroDecoder — ricezione Inmarsat Aero (L-band 1545-1559 MHz).
 *
 * Architettura (a buffer):
 *  - Scansione della banda a passi da 2 MHz, dwell di 2000 ms per finestra.
 *  - Integra i campioni; a fine finestra misura l'energia per cella da 1.5 kHz.
 *  - Ogni cella attiva viene portata in baseband e passata ad AeroRx; solo i
 *    messaggi restituiti da AeroRx vengono pubblicati sul DetectionBus.
 */
public class JaeroDecoder {

    private static final String TAG = "JaeroDecoder";

    private static final long   BAND_START    = 1_545_000_000L;
    private static final long   BAND_END      = 1_559_000_000L;
    private static final int    STEP_HZ       = 2_000_000;   // passo di scansione
    private static final int    DWELL_MS      = 2000;        // durata di ogni finestra
    private static final int    SAMPLE_RATE   = 2_048_000;
    private static final double CELL_BW       = 1_500.0;     // larghezza di una cella
    private static final double DETECT_DB     = 6.0;         // energia sopra il piano rumore
    private static final int    MIN_HIT_MS    = 50;          // durata minima del run sopra soglia
    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private volatile Thread worker;

    // Buffer per-finestra (armato durante un dwell, analizzato a fine).
    private final Object bufLock = new Object();
    // Capacita' ~2 s a SAMPLE_RATE.
    private float[]   iSamples = new float[0];
    private float[]   qSamples = new float[0];
    private int       sampleCount = 0;
    private long      currentCenter;

    public void start(RtlSdrManager radioManager) {
        // A second start() while running returns here, so the callback and worker thread are
        // installed only once.
        if (running.getAndSet(true)) return;
        this.radio = radioManager;
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String name) { }
            @Override public void onDeviceReady(int freq, long sampleRate) { }
            @Override public void onDeviceDetached() { }
            @Override public void onError(String error) { Log.w(TAG, "Radio: " + error); }
            @Override public void onSamplesReceived(byte[] samples, int length) {
                // Samples arrive on the radio's callback thread, not the worker, so appendSamples
                // takes bufLock before touching the buffer.
                appendSamples(samples, length);
            }
        });
        worker = new Thread(this::cycleLoop, "JaeroDecoder-Cycle");
        // Daemon, so the sweep thread does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "JaeroDecoder started - sweep " + (BAND_START / 1_000_000) + "." + ((BAND_START / 100_000) % 10)
                + "-" + (BAND_END / 1_000_000) + "." + ((BAND_END / 100_000) % 10) + " MHz");
    }

    public void stop() {
        // Clearing running first lets cycleLoop and the dwell wait exit; the join waits at most 2
        // s, then streaming is stopped either way.
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) {
            try { radio.stopStreaming(); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "JaeroDecoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ── ciclo ──────────────────────────────────────────────────────────────

    private void cycleLoop() {
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get() && Thread.currentThread() == worker) {
            // Centri finestra da BAND_START + 1 MHz a BAND_END + 1 MHz.
            for (long c = BAND_START + STEP_HZ / 2; c <= BAND_END + STEP_HZ / 2 && running.get()
                    && Thread.currentThread() == worker; c += STEP_HZ) {
                // A failure in one window is logged and the sweep moves on to the next center.
                try {
                    captureWindow(c);
                    analyzeWindow(c);
                } catch (Throwable t) {
                    Log.e(TAG, "Error @ " + c + ": " + t.getMessage(), t);
                }
            }
        }
    }

    private void captureWindow(long centerHz) {
        synchronized (bufLock) {
            // This evaluates to 4,000,000 samples per channel, about 1.95 s at 2.048 MS/s; samples
            // past that in a 2000 ms dwell are dropped.
            int cap = Math.min(4_000_000, 8_200_192);
            // Fresh arrays and a zero count for each window, so analysis only sees samples taken
            // after this retune.
            iSamples = new float[cap];
            qSamples = new float[cap];
            sampleCount = 0;
            currentCenter = centerHz;
        }
        try {
            // A failed tune is only logged; the dwell still runs, and analyzeWindow skips the
            // window if too few samples came in.
            radio.setFrequency(centerHz);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.w(TAG, "tune fallito @ " + centerHz + ": " + t.getMessage());
        }

        long deadline = System.currentTimeMillis() + DWELL_MS;
        // Polling every 50 ms lets stop() end a dwell within about 50 ms rather than 2 s.
        while (running.get() && System.currentTimeMillis() < deadline) {
            sleep(50);
        }
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void appendSamples(byte[] raw, int len) {
        synchronized (bufLock) {
            if (sampleCount >= iSamples.length) return;
            // Input is interleaved unsigned 8-bit I/Q; an odd trailing byte is ignored.
            int n = len / 2;
            for (int i = 0; i < n && sampleCount < iSamples.length; i++) {
                int ii = raw[i * 2]     & 0xFF;
                int qq = raw[i * 2 + 1] & 0xFF;
                // Maps 0..255 onto -1..+1 around 127.5: 0 gives -1.0, 255 gives +1.0 and 128 gives
                // about 0.0039.
                iSamples[sampleCount] = (ii - 127.5f) / 127.5f;
                qSamples[sampleCount] = (qq - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    // ── analisi ────────────────────────────────────────────────────────────

    private void analyzeWindow(long centerHz) {
        int n;
        float[] i, q;
        synchronized (bufLock) {
            n = sampleCount;
            // Fewer than 512,000 samples (0.25 s) means no analysis for this window.
            if (n < SAMPLE_RATE / 4) return;
            // Copying under the lock lets the heavy processing run without holding bufLock.
            i = new float[n];
            q = new float[n];
            System.arraycopy(iSamples, 0, i, 0, n);
            System.arraycopy(qSamples, 0, q, 0, n);
        }

        // Piano di rumore stimato dall'energia totale.
        double totalPow = 0;
        for (int s = 0; s < n; s++) totalPow += i[s] * i[s] + q[s] * q[s];
        // The floor is the mean power of the whole window, signals included, as the share one
        // 1.5 kHz cell holds of it (the cell envelope is compared, not the wideband power); +6 dB
        // gives a threshold of about 3.98 times that.
        double noiseFloor = totalPow / n * CELL_BW / SAMPLE_RATE;
        double threshold  = noiseFloor * Math.pow(10, DETECT_DB / 10.0);

        // Celle da 1.5 kHz entro la finestra centrata su centerHz, limitate alla banda.
        long spanLo = centerHz - SAMPLE_RATE / 2;
        long spanHi = centerHz + SAMPLE_RATE / 2;
        // Cells are 1500 Hz apart, start one cell inside the captured span and are clipped to the
        // band. For center 1,546,000,000 they run from 1,545,000,000 up to below 1,547,022,500.
        for (long freq = Math.max(BAND_START, spanLo + (long) CELL_BW);
             freq < Math.min(BAND_END,   spanHi - (long) CELL_BW);
             freq += (long) CELL_BW) {

            // Inviluppo di potenza di questa cella.
            double offHz = (double) (freq - centerHz);
            double[] seq = cellPowerEnvelope(i, q, n, offHz);
            int hitStart = -1;
            double hitPow = 0;
            int longestRun = 0;
            int curRun     = 0;
            for (int s = 0; s < seq.length; s++) {
                double pw = seq[s];
                hitPow += pw;
                if (pw > threshold) {
                    if (hitStart < 0) hitStart = s;
                    curRun++;
                    if (curRun > longestRun) longestRun = curRun;
                } else {
                    curRun = 0;
                }
            }
            double avgPow = hitPow / seq.length;

            // Each envelope value covers 64 samples, so there are 32,000 per second; 50 ms needs a
            // run of 1600 consecutive blocks above threshold.
            double msRun = (1000.0 * longestRun) / (SAMPLE_RATE / 64.0);
            if (msRun < MIN_HIT_MS) continue;
            // The whole-window average must also exceed half the threshold.
            if (avgPow <= 0.5 * threshold) continue;

            float snrDb = (float) (10 * Math.log10(Math.max(1e-9, avgPow)) - 30);

            // Porta la cella in baseband per il decoder: ruota la finestra cosi' la cella
            // si trova al centro.
            float[] bbI = new float[n];
            float[] bbQ = new float[n];
            // This negative phase step moves the cell at offHz down to 0 Hz. For example, offHz =
            // +300,000 gives about -0.920 rad per sample.
            double dPhi = -2 * Math.PI * offHz / SAMPLE_RATE;
            double phi  = 0;
            for (int s = 0; s < n; s++) {
                double cs = Math.cos(phi), sn = Math.sin(phi);
                bbI[s] = (float) (i[s] * cs - q[s] * sn);
                bbQ[s] = (float) (i[s] * sn + q[s] * cs);
                phi += dPhi;
            }

            // Decodifica live della cella in baseband.
            String msg = AeroRx.decodeLive(bbI, bbQ, n);
            if (msg != null && !msg.isEmpty()) {
                BusDetection d = new BusDetection(BusDetection.Type.ACARS_MESSAGE)
                    .label(String.format(Locale.US, "Inmarsat Aero ACARS on %.3f MHz", freq / 1_000_000.0))
                    .summary("Aero-L SATCOM ACARS (CRC-valid): " + msg)
                    .from(TAG)
                    .freq(freq)
                    .rssi(snrDb)
                    .bandwidth((float) CELL_BW)
                    .modulation("A-BPSK, Viterbi, CRC-16")
                    .notes(msg)
                    .severity(BusDetection.Severity.MEDIUM);
                DetectionBus.get().post(d);
                Log.i(TAG, "JAERO-DECODED @ " + String.format(Locale.US, "%.3f MHz: ", freq / 1_000_000.0) + msg);
            }
        }
    }

    /**
     * Inviluppo di potenza per-cella: la cella viene traslata a baseband, filtrata con un
     * LP a singolo polo e la potenza viene mediata su blocchi di 64 campioni (~32 kHz).
     */
    private double[] cellPowerEnvelope(float[] i, float[] q, int n, double offHz) {
        // Filtro LP a singolo polo a ~CELL_BW/2 di taglio.
        double dPhi = 2 * Math.PI * offHz / SAMPLE_RATE;
        // The smoothing factor is 2π·750/2,048,000 ≈ 0.00230, and alphaA ≈ 0.00230 is used in y +=
        // alphaA·(x − y).
        double alpha = (2 * Math.PI * (CELL_BW / 2)) / SAMPLE_RATE;
        double alphaA = alpha / (1 + alpha);

        double lpI = 0, lpQ = 0;
        // The NCO starts at phase 0 and is advanced by rotating cos/sin, avoiding a cos/sin call
        // per sample.
        double cs0 = 1, sn0 = 0;
        // Step di cos/sin dPhi.
        double csD = Math.cos(dPhi), snD = Math.sin(dPhi);

        // 2,048,000 / 32,000 = 64 samples per block, so n = 4,000,000 gives 62,500 entries; a
        // trailing partial block is dropped.
        int envelopeSamples = n / (SAMPLE_RATE / 32000);
        double[] env = new double[envelopeSamples];

        int envI = 0;
        double accPow = 0;
        int accN = 0;
        for (int s = 0; s < n; s++) {
            float bbI = i[s], bbQ = q[s];

            // Derotazione (moltiplica per e^-j*phi) e LP inline a singolo polo.
            lpI += (bbI * cs0 + bbQ * sn0 - lpI) * alphaA;
            lpQ += alphaA * (bbQ * cs0 - bbI * sn0 - lpQ);
            accPow += lpI * lpI + lpQ * lpQ;
            accN++;

            if (accN * 32000 >= SAMPLE_RATE) {
                // The bound check keeps a final full block from writing past the array.
                if (envI < envelopeSamples) env[envI] = accPow / accN;
                envI++;
                accPow = 0;
                accN = 0;
            }
            // Ruota il NCO.
            double nCs = cs0 * csD - sn0 * snD;
            double nSn = sn0 * csD + cs0 * snD;
            cs0 = nCs;
            sn0 = nSn;
        }

        return env;
    }

    private void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}

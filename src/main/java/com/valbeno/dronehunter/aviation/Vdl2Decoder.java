package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.bus.SicilyAirports;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.Vdl2Phy;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Round-robin decoder for VDL Mode 2 D8PSK bursts on the Sicily airport channels.
 *
 * Architecture:
 *  - Cycles through SicilyAirports.VDL2_CHANNELS_EU, dwelling DWELL_MS on each.
 *  - For each channel: tune RtlSdrManager to the channel center, capture IQ,
 *    find the burst (energy detector), check its envelope for a symbol-rate
 *    line, sample it at 10.5 kSym/s and hand the symbols to Vdl2Phy, which
 *    delimits AVLC frames and validates the FCS.
 *  - Valid frames produce a BusDetection(VDL2_FRAME) including the 24-bit ICAO
 *    address of the transmitter.
 */
public class Vdl2Decoder {

    private static final String TAG = "Vdl2Decoder";

    /**
     * Dividing by 48 in analyzeWindow gives 50 kS/s, which is about 4.76 samples per 10.5 kSym/s
     * symbol.
     */
    private static final int    SAMPLE_RATE   = 2400000;
    private static final double SYMBOL_RATE   = 10500.0;
    private static final double BIT_RATE      = 31500.0;
    private static final int    DWELL_MS      = 4000;
    private static final int    AUDIO_SR      = 50000;   // not used
    private static final int    CYCLE_GAP_MS  = 200;

    private RtlSdrManager       radio;
    private volatile Thread     worker;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Guards the buffers and sampleCount. The radio callback thread fills them while the worker
     * thread reallocates and copies them.
     */
    private final Object bufLock = new Object();
    private float[]  iSamples = new float[0];
    private float[]  qSamples = new float[0];
    private int      sampleCount = 0;
    private long     currentFreq;

    public void start(RtlSdrManager sdr) {
        // getAndSet makes a second start a no-op while already running.
        if (running.getAndSet(true)) return;
        this.radio = sdr;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] buf, int n) { appendSamples(buf, n); }
            @Override public void onDeviceReady(int fd, long sfd) { }
            @Override public void onDeviceAttached(String n) { }
            @Override public void onDeviceDetached() { }
            @Override public void onError(String msg) { Log.w(TAG, "Radio: " + msg); }
        });
        worker = new Thread(this::cycleLoop, "Vdl2Decoder-Cycle");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "Vdl2Decoder started - " + SicilyAirports.VDL2_CHANNELS_EU.size()
              + " channels incl. 136.975 CSC @ 2.4 MS/s");
    }

    public void stop() {
        // Clearing the flag first lets the worker leave its 50 ms wait loop promptly.
        if (!running.getAndSet(false)) return;
        // The join waits at most 2 s, so streaming is stopped here whether or not the worker has
        // finished.
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        Log.i(TAG, "Vdl2Decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void cycleLoop() {
        /* Channels are handled one at a time: tune, capture DWELL_MS,
           demodulate + FCS-check, then move on.                              */
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}

        while (running.get() && Thread.currentThread() == worker) {
            for (long f : SicilyAirports.VDL2_CHANNELS_EU) {
                if (!running.get() || Thread.currentThread() != worker) break;
                // Catching Throwable per channel keeps one failing channel from ending the loop.
                // The gap sleep still runs after a failure.
                try { captureWindow(f); analyzeWindow(f); }
                catch (Throwable t) { Log.e(TAG, "Error on " + f + ": " + t.getMessage(), t); }
                sleep(CYCLE_GAP_MS);
            }
        }
    }

    private void captureWindow(long freq) {
        synchronized (bufLock) {
            // Worked numbers: DWELL_MS / 1000 * SAMPLE_RATE * 2 + 8192 = 4 * 2,400,000 * 2 + 8192
            // = 19,208,192, so the 4,000,000 cap always applies. At 2.4 MS/s that holds about 1.67
            // s of the 4 s dwell, and appendSamples drops everything after that.
            int n = Math.min(4_000_000, DWELL_MS / 1000 * SAMPLE_RATE * 2 + 8192);   // hard cap = 4 M samples
            iSamples = new float[n]; qSamples = new float[n];
            // Reset before tuning so each window's analysis sees only this capture.
            sampleCount = 0; currentFreq = freq;
        }
        // A failed tune is only logged. The window still waits out the dwell, and analyzeWindow
        // sees whatever arrived.
        try { radio.setFrequency(freq); radio.startStreaming(); }
        catch (Throwable t) { Log.w(TAG, "tune fallito @ " + freq + ": " + t.getMessage()); }

        long deadline = System.currentTimeMillis() + DWELL_MS;
        while (running.get() && System.currentTimeMillis() < deadline) sleep(50);
        try { radio.stopStreaming(); } catch (Throwable ignored) {}
    }

    private void appendSamples(byte[] buf, int len) {
        synchronized (bufLock) {
            // Once the buffer is full, later callbacks are discarded rather than wrapping.
            if (sampleCount >= iSamples.length) return;
            // Input is interleaved unsigned 8-bit I,Q pairs. An odd trailing byte is ignored.
            int n = len / 2;
            for (int i = 0; i < n && sampleCount < iSamples.length; i++) {
                int iu = (buf[i * 2]     & 0xFF);
                int qu = (buf[i * 2 + 1] & 0xFF);
                // Centering on 127.5 maps 0..255 onto -1.0..+1.0.
                iSamples[sampleCount] = (iu - 127.5f) / 127.5f;
                qSamples[sampleCount] = (qu - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    /**
     * Detect a burst in the decimated stream, check its envelope for a line at
     * the symbol rate (or twice it), decode AVLC frames via Vdl2Phy, and emit a
     * BusDetection per FCS-validated message.
     */
    private void analyzeWindow(long freq) {
        int n;
        float[] iLocal, qLocal;
        synchronized (bufLock) {
            // Copying under the lock lets the DSP below run without blocking the callback thread.
            n = sampleCount;
            iLocal = new float[n]; qLocal = new float[n];
            System.arraycopy(iSamples, 0, iLocal, 0, n);
            System.arraycopy(qSamples, 0, qLocal, 0, n);
        }
        // 600,000 samples is 250 ms at 2.4 MS/s.
        if (n < SAMPLE_RATE / 4) return;

        /* 1) Decimate by 48 to 50 kS/s (boxcar average, also a crude low-pass). */
        int decim = 48;
        // The n % 48 leftover samples are dropped.
        int m = n / decim;
        float[] iD = new float[m]; float[] qD = new float[m];
        for (int i = 0; i < m; i++) {
            float si = 0, sq = 0;
            for (int j = 0; j < decim; j++) {
                si += iLocal[i * decim + j];
                sq += qLocal[i * decim + j];
            }
            iD[i] = si / decim; qD[i] = sq / decim;
        }
        double decRate = (double) SAMPLE_RATE / decim;

        /* 2) Power envelope + burst detection. */
        float[] env = new float[m];
        double sumPower = 0;
        for (int i = 0; i < m; i++) { env[i] = iD[i]*iD[i] + qD[i]*qD[i]; sumPower += env[i]; }
        double meanPower = sumPower / m;
        // The threshold is relative to the window's own mean, so an evenly loud window yields no
        // burst.
        double thr = meanPower * 3.0;
        int burstStart = -1, burstEnd = -1;
        double burstEnergy = 0; int burstLen = 0;
        for (int i = 0; i < m; i++) {
            // burstStart is the first above-threshold sample in the window and burstEnd the last.
            // The span between them can cover gaps or several bursts, while burstLen counts only
            // the samples above the threshold.
            if (env[i] > thr) { if (burstStart < 0) burstStart = i; burstEnergy += env[i]; burstLen++; burstEnd = i; }
        }
        // 0.005 * 50,000 = 250 decimated samples.
        if (burstLen < 0.005 * decRate) return;   // sub-5 ms blips ignored

        /* 3) Symbol-rate check: the mean-removed magnitude across the burst
              span must show a Goertzel line at the symbol rate or twice it.  */
        int burstSpan = burstEnd - burstStart + 1;
        float[] mag = new float[burstSpan];
        for (int i = 0; i < burstSpan; i++) {
            float si = iD[burstStart + i], sq = qD[burstStart + i];
            mag[i] = (float) Math.sqrt(si*si + sq*sq);
        }
        double magSum = 0;
        for (int i = 0; i < burstSpan; i++) magSum += mag[i];
        double magMean = magSum / burstSpan;
        // Removing the mean keeps the DC term out of both Goertzel bins and the rms.
        for (int i = 0; i < burstSpan; i++) mag[i] -= (float) magMean;
        double symLine  = goertzelMag(mag, decRate, SYMBOL_RATE);
        // 21 kHz stays below the 25 kHz Nyquist of the decimated stream.
        double symLine2 = goertzelMag(mag, decRate, 2 * SYMBOL_RATE);
        double magRms   = rms(mag);
        // The check passes if either line clears its fraction of the rms. Both Goertzel values and
        // the rms are per-sample scaled, so they are comparable.
        if (!(symLine > 0.5 * magRms) && !(symLine2 > magRms * 0.3)) return;

        double burstMs = 1000.0 * burstSpan / decRate;
        double burstPwr = burstEnergy / burstLen;
        // Power is measured on full-scale-normalized samples. The 1e-9 floor keeps log10 finite.
        float rssiDb = (float) (10.0 * Math.log10(Math.max(1e-9, burstPwr)) - 30.0);  /* fixed 30 dB offset */

        /* 4) Symbol demod on the decimated burst. */
        Vdl2Phy.Frame good = decodeBurst(iD, qD, burstStart, burstSpan, decRate);
        if (good == null || !good.fcsOk) return;

        String summary = String.format(Locale.US,
            "ICAO %s via VDL Mode 2 (D8PSK 31.5 kbps, AVLC FCS-valid), burst ~%.0f ms",
            String.format("%06X", good.icao), burstMs);
        String label = String.format(Locale.US,
            "VDL2 aircraft %s on %.3f MHz", String.format("%06X", good.icao), freq / 1e6);

        BusDetection det = new BusDetection(BusDetection.Type.VDL2_FRAME)
            .label(label)
            .summary(summary)
            .from(TAG)
            .freq(freq)
            .rssi(rssiDb)
            .bandwidth(25_000f)
            .identifier(String.format("%06X", good.icao))
            .modulation("D8PSK 31.5 kbps AVLC")
            .severity(BusDetection.Severity.MEDIUM);
        DetectionBus.get().post(det);
        Log.i(TAG, "VDL2-DECODED " + String.format("%06X", good.icao)
              + " @ " + String.format(Locale.US, "%.3f MHz", freq / 1e6));
    }

    private Vdl2Phy.Frame decodeBurst(float[] iB, float[] qB, int start, int n, double sr) {
        /* Brute-force phase alignment: try each integer sample offset within
           one symbol period; the FCS check picks the right one.             */
        double symPeriod = sr / SYMBOL_RATE;
        // At 50 kS/s the period is about 4.76 samples.
        if (symPeriod < 1.5) return null;
        int numSym = (int) (n / symPeriod);
        if (numSym < 16) return null;
        // ceil(4.76) = 5 offsets are tried, and the first frame that passes the FCS wins.
        for (int phaseOffset = 0; phaseOffset < (int) Math.ceil(symPeriod); phaseOffset++) {
            double[] iSym = new double[numSym]; double[] qSym = new double[numSym];
            for (int s = 0; s < numSym; s++) {
                int idx = start + phaseOffset + (int) Math.round(s * symPeriod);
                // Indices past the end are zero-filled so every offset yields numSym symbols.
                if (idx < iB.length) { iSym[s] = iB[idx]; qSym[s] = qB[idx]; }
                else { iSym[s] = 0; qSym[s] = 0; }
            }
            Vdl2Phy.Frame f = Vdl2Phy.decode(iSym, qSym);
            if (f != null && f.fcsOk) return f;
        }
        return null;
    }

    /* ── DSP utilities ──────────────────────────────────────────────────── */
    private double goertzelMag(float[] x, double sr, double f) {
        int n = x.length;
        double w = 2 * Math.PI * (f / sr);
        double coeff = 2 * Math.cos(w);
        double s1 = 0, s2 = 0;
        for (double sample : x) { double s = sample + coeff * s1 - s2; s2 = s1; s1 = s; }
        double real = s1 - s2 * Math.cos(w);
        double imag = s2 * Math.sin(w);
        // Dividing by n puts the result on the scale of rms(). n is at least 250 here.
        return Math.sqrt(real * real + imag * imag) / n;
    }
    /**
     * max(1, length) returns 0 for an empty array instead of NaN.
     */
    private double rms(float[] a) { double s = 0; for (float x : a) s += x*x; s /= Math.max(1, a.length); return Math.sqrt(s); }
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}

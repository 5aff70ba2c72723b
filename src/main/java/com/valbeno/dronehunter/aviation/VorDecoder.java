package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.MorseDecoder;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sweeping decoder for VOR (VHF Omnidirectional Range) stations in the
 * 108.0–117.95 MHz frequency band.
 *
 * VOR signal architecture:
 *  • Carrier with AM at the station frequency.
 *  • A 30 Hz tone on the AM envelope.
 *  • A 30 Hz tone as FM on a 9.960 kHz subcarrier.
 *  • Morse Ident keyed as a 1020 Hz tone.
 *
 * Per channel we:
 *   1. Probe the carrier for PROBE_MS; skip the channel if the mean envelope
 *      is below CARRIER_FLOOR.
 *   2. Capture DWELL_MS of IQ, envelope-detect (√(I² + Q²)) and decimate.
 *   3. Bearing = Goertzel phase of the 30 Hz tone recovered from the 9960 Hz
 *      subcarrier minus Goertzel phase of the 30 Hz tone on the envelope.
 *   4. Decode the Morse ident from the 1020 Hz tone; a detection is posted
 *      only when an ident is found.
 *
 * Channels are at 50 kHz spacing from 108.000 to 117.950 MHz.
 */
public class VorDecoder {

    private static final String TAG = "VorDecoder";

    /* VOR AM band — 50 kHz spacing from 108.000 to 117.950 MHz. */
    private static final long  VOR_LO_HZ      = 108_000_000L;
    private static final long  VOR_HI_HZ      = 117_950_000L;
    /**
     * (117.95 - 108.0) / 0.05 = 199 steps, so each sweep covers 200 channels including both ends.
     */
    private static final long  VOR_STEP_HZ    =    50_000L;

    /* Capture parameters */
    private static final int    SAMPLE_RATE   = 2_048_000;        /* SDR rate Hz */
    private static final int    DWELL_MS      = 4000;              /* per VOR channel */
    private static final int    PROBE_MS      = 250;               /* fast carrier probe */
    /**
     * Compared against the probe's mean IQ magnitude on the -1..+1 sample scale.
     */
    private static final double CARRIER_FLOOR = 0.02;              /* mean envelope amplitude */
    private static final double SUBCARRIER_HZ = 9960.0;
    /**
     * This sets band-pass edges of 9720 Hz and 10200 Hz.
     */
    private static final double SUBCARRIER_BW = 480.0;             /* ±240 Hz */
    private static final double BEARING_HZ    = 30.0;
    private static final double MORSE_TONE_HZ = 1_020.0;

    private RtlSdrManager radio;
    private volatile Thread worker;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /* IQ buffers, reallocated for each capture window. */
    private final Object bufLock = new Object();
    private float[]  iSamples = new float[0];
    private float[]  qSamples = new float[0];
    private int      sampleCount = 0;
    private long     currentFreq;

    /* ── Public API ─────────────────────────────────────────────────────── */

    public void start(RtlSdrManager sdr) {
        if (running.getAndSet(true)) return;
        this.radio = sdr;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] buf, int n) { appendSamples(buf, n); }
            @Override public void onDeviceReady(int fd, long sfd) { }
            @Override public void onDeviceAttached(String n) { }
            @Override public void onDeviceDetached() { }
            @Override public void onError(String msg) { Log.w(TAG, "Radio: " + msg); }
        });
        worker = new Thread(this::cycleLoop, "VorDecoder-Cycle");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "VorDecoder started — sweeping 108.0–117.95 MHz VOR band");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        Log.i(TAG, "VorDecoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    /* ── Frequency-sweep loop ───────────────────────────────────────────── */

    private void cycleLoop() {
        try { radio.setSampleRate(SAMPLE_RATE); }
        catch (Throwable t) { Log.w(TAG, "setSampleRate failed: " + t.getMessage()); }

        while (running.get() && Thread.currentThread() == worker) {
            // running is checked on every channel, so stop ends a sweep part-way through.
            // Below-floor channels move on with no pause, so an empty sweep takes about 200 * 250
            // ms = 50 s.
            for (long f = VOR_LO_HZ; f <= VOR_HI_HZ && running.get() && Thread.currentThread() == worker; f += VOR_STEP_HZ) {
                try {
                    // The probe and the dwell are separate captures. The dwell re-tunes and
                    // refills the buffers from empty.
                    double env = captureWindow(f, PROBE_MS);
                    if (env < CARRIER_FLOOR) continue;
                    captureWindow(f, DWELL_MS);
                    analyzeWindow(f);
                } catch (Throwable t) {
                    Log.e(TAG, "Error @ " + f + ": " + t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Tune to @p freq, capture @p ms of IQ, return the mean envelope amplitude
     * (Euclidean magnitude). Result lets the caller skip empty channels.
     */
    private double captureWindow(long freq, int ms) {
        synchronized (bufLock) {
            // Worked numbers: the probe gives (0 + 1) * 2,048,000 * 2 + 4096 = 4,100,096, and the
            // dwell gives 5 * 2,048,000 * 2 + 4096 = 20,484,096. Both hit the 4,000,000 cap, about
            // 1.95 s at 2.048 MS/s. The 250 ms probe fills only about 512,000 samples.
            int n = Math.min(4_000_000, (ms / 1000 + 1) * SAMPLE_RATE * 2 + 4096);
            this.iSamples = new float[n];
            this.qSamples = new float[n];
            this.sampleCount = 0;
            this.currentFreq = freq;
        }
        try { radio.setFrequency(freq); radio.startStreaming(); }
        catch (Throwable t) { Log.w(TAG, "tune/start failed @ " + freq + ": " + t.getMessage()); }

        long deadline = System.currentTimeMillis() + ms;
        while (running.get() && System.currentTimeMillis() < deadline) sleep(30);
        try { radio.stopStreaming(); } catch (Throwable ignored) {}

        // The mean covers only samples actually received. With none received it returns 0, which
        // falls below CARRIER_FLOOR and skips the channel.
        synchronized (bufLock) {
            int n = sampleCount;
            double sum = 0;
            for (int i = 0; i < n; i++) {
                float ii = iSamples[i], qq = qSamples[i];
                sum += Math.sqrt(ii*ii + qq*qq);
            }
            return n > 0 ? sum / n : 0;
        }
    }

    private void appendSamples(byte[] buf, int len) {
        synchronized (bufLock) {
            // Once the buffer is full, later callbacks are discarded.
            if (sampleCount >= iSamples.length) return;
            int n = len / 2;
            for (int i = 0; i < n && sampleCount < iSamples.length; i++) {
                int iu = (buf[i * 2]     & 0xFF);
                int qu = (buf[i * 2 + 1] & 0xFF);
                iSamples[sampleCount] = (iu - 127.5f) / 127.5f;
                qSamples[sampleCount] = (qu - 127.5f) / 127.5f;
                sampleCount++;
            }
        }
    }

    /**
     * Run the VOR demodulator on the just-completed dwell window and, if a
     * bearing + Morse ident can be extracted, post a BusDetection.
     */
    private void analyzeWindow(long freq) {
        int n;
        float[] iLocal, qLocal;
        synchronized (bufLock) {
            n = sampleCount;
            // 512,000 samples is 250 ms. Returning inside synchronized still releases the lock.
            if (n < SAMPLE_RATE / 4) return;
            iLocal = new float[n]; qLocal = new float[n];
            System.arraycopy(iSamples, 0, iLocal, 0, n);
            System.arraycopy(qSamples, 0, qLocal, 0, n);
        }

        /* 1) Envelope (AM) — carries the 30-Hz envelope tone, the subcarrier
              and the Morse tone.                                               */
        float[] envelope = new float[n];
        double meanAmp = 0, peakAmp = 0;
        for (int i = 0; i < n; i++) {
            float ii = iLocal[i], qq = qLocal[i];
            float mag = (float) Math.sqrt(ii*ii + qq*qq);
            envelope[i] = mag;
            meanAmp += mag;
            peakAmp = Math.max(peakAmp, mag);
        }
        meanAmp /= n;

        /* 2) Detrend the envelope so Goertzel can detect the 30-Hz mod cleanly. */
        float meanF = (float) meanAmp;
        // Removing DC keeps the carrier level out of the Goertzel bins.
        for (int i = 0; i < n; i++) envelope[i] -= meanF;

        // 20*log10 is used because meanF is an amplitude, not a power. The 1e-6 floor bottoms out
        // at -150 dB.
        float rssi = (float) (20 * Math.log10(Math.max(1e-6, meanF)) - 30);

        /* 3) Audio extraction: decimate by 40 (boxcar average) to 51.2 kHz. */
        int    decim = 40;
        // The n % 40 leftover samples are dropped.
        int    m = n / decim;
        double decimateRate = (double) SAMPLE_RATE / decim;
        float[] audio = new float[m];
        for (int i = 0; i < m; i++) {
            float sum = 0;
            for (int j = 0; j < decim; j++) sum += envelope[i * decim + j];
            audio[i] = sum / decim;
        }

        // The bearing is computed even without an ident, but it is only posted alongside one.
        double bearing = bearingFromAudio(audio, decimateRate);

        /* Morse ID:  the 1020 Hz tone on the envelope keys each dit/dah; gate
           the tone magnitude per 10 ms block, then hand the sequence to the
           shared MorseDecoder. Returns "" if no call sign can be parsed.      */
        String ident = decodeMorseId(audio, decimateRate);

        // Only idents of two or more characters are posted.
        if (ident.isEmpty() || ident.length() < 2) return;

        BusDetection det = new BusDetection(BusDetection.Type.VOR_STATION)
            .label(String.format(Locale.US,
                "VOR %s — radial %.0f°", ident, bearing))
            .summary(String.format(Locale.US,
                "VOR %s @ %.2f MHz, bearing %.0f° (30 Hz REF/VAR via 9960 Hz subcarrier), Morse ID decoded",
                ident, freq / 1e6, bearing))
            .from(TAG)
            .freq(freq)
            .rssi(rssi)
            .bearing(bearing)
            .modulation("AM + FM-on-9960Hz")
            .identifier(ident)
            .severity(BusDetection.Severity.INFO);
        DetectionBus.get().post(det);
        Log.i(TAG, String.format(Locale.US,
            "VOR %s @ %.3f MHz bearing=%.1f rssi=%.1f dBm",
            ident, freq / 1e6, bearing, rssi));
    }

    /** Decode the Morse Ident carried on the AM envelope. */
    private String decodeMorseId(float[] envelope, double sr) {
        /* 10 ms blocks = 100 Hz Morse envelope sampling rate.       */
        int blockN = (int)(sr * 0.010);
        if (blockN < 8) blockN = 8;
        int n = envelope.length;
        int blocks = n / blockN;
        if (blocks < 4) return "";
        double[] m = new double[blocks];
        double   peak = 0;
        for (int k = 0; k < blocks; k++) {
            float[] block = new float[blockN];
            System.arraycopy(envelope, k * blockN, block, 0, blockN);
            double mk = goertzelMag(block, sr, MORSE_TONE_HZ);
            m[k] = mk;
            peak = Math.max(peak, mk);
        }
        if (peak <= 0) return "";
        boolean[] bits = new boolean[blocks];
        // The threshold is relative to the window's strongest block, so keying does not depend on
        // absolute signal level.
        for (int k = 0; k < blocks; k++) bits[k] = m[k] > 0.4 * peak;
        String s = MorseDecoder.decode(bits, 2);
        // Spaces are removed so the ident is a single token.
        return s.replace(" ", "");
    }

    /**
     * Bearing in degrees [0, 360): Goertzel phase of the 30 Hz tone recovered
     * from the 9960 Hz subcarrier minus that of the 30 Hz envelope tone.
     */
    static double bearingFromAudio(float[] audio, double sr) {
        // The 6 Hz width gives band edges of 27 Hz and 33 Hz.
        double refPhase = goertzelPhase(bandpass(audio, sr, BEARING_HZ, 6), sr, BEARING_HZ);
        /* FM-demod around 9960 Hz: bandpass + product discriminator, then a
           narrow band-pass around 30 Hz.                                     */
        float[] subband = bandpass(audio, sr, SUBCARRIER_HZ, SUBCARRIER_BW);
        float[] demod   = fmDiscriminator(subband);
        float[] loc     = bandpass(demod, sr, BEARING_HZ, 6);
        double varPhase = goertzelPhase(loc, sr, BEARING_HZ);
        // Both phases come from length-m arrays starting at the same sample, so the difference
        // falls in (-360, 360) degrees.
        double bearing  = Math.toDegrees(varPhase - refPhase);
        // Java's % keeps the dividend's sign, so both steps are needed. For example, -90 % 360 =
        // -90, then (-90 + 360) % 360 = 270.
        return (bearing % 360 + 360) % 360;
    }

    /* ── DSP utilities (cheap one-pole filters) ─────────────────────────── */

    /** Band-pass as a one-pole high-pass followed by a one-pole low-pass. */
    private static float[] bandpass(float[] x, double sr, double centerHz, double bwHz) {
        // max(1.0, ...) keeps the high-pass cutoff positive when the bandwidth exceeds twice the
        // center.
        float[] hp = highpassOnePole(x, sr, Math.max(1.0, centerHz - bwHz / 2));
        float[] lp = lowpassOnePole(hp, sr, centerHz + bwHz / 2);
        return lp;
    }
    private static float[] lowpassOnePole(float[] x, double sr, double cutoffHz) {
        // At 33 Hz and 51.2 kHz: rc is about 0.00482 s, dt is about 1.95e-5 s, and a is about
        // 0.004.
        double rc = 1.0 / (2 * Math.PI * cutoffHz);
        double dt = 1.0 / sr;
        double a  = dt / (rc + dt);
        float[] out = new float[x.length];
        if (x.length == 0) return out;
        // Seeding with the first input avoids a startup step from zero.
        out[0] = x[0];
        for (int i = 1; i < x.length; i++) out[i] = (float)(a * x[i] + (1 - a) * out[i-1]);
        return out;
    }
    private static float[] highpassOnePole(float[] x, double sr, double cutoffHz) {
        double rc = 1.0 / (2 * Math.PI * cutoffHz);
        double dt = 1.0 / sr;
        double a  = rc / (rc + dt);
        float[] out = new float[x.length];
        if (x.length == 0) return out;
        out[0] = 0;
        for (int i = 1; i < x.length; i++) out[i] = (float)(a * (out[i-1] + x[i] - x[i-1]));
        return out;
    }
    /** Simple product discriminator: -x[n]·x[n-1]. */
    private static float[] fmDiscriminator(float[] x) {
        float[] out = new float[x.length];
        // out[0] stays 0 because it has no previous sample.
        for (int i = 1; i < x.length; i++) out[i] = -(x[i] * x[i-1]);
        return out;
    }
    /** Goertzel phase at a single frequency. */
    private static double goertzelPhase(float[] x, double sr, double f) {
        double w = 2 * Math.PI * (f / sr);
        double coeff = 2 * Math.cos(w);
        double s1 = 0, s2 = 0;
        for (double sample : x) { double s = sample + coeff * s1 - s2; s2 = s1; s1 = s; }
        double real = s1 - s2 * Math.cos(w);
        double imag = s2 * Math.sin(w);
        // atan2 returns a phase in (-pi, pi], measured relative to the first sample of x.
        return Math.atan2(imag, real);
    }
    /** Goertzel magnitude at a single frequency (used for morse decode). */
    private double goertzelMag(float[] x, double sr, double f) {
        int n = x.length;
        double w = 2 * Math.PI * (f / sr);
        double coeff = 2 * Math.cos(w);
        double s1 = 0, s2 = 0;
        for (double sample : x) { double s = sample + coeff * s1 - s2; s2 = s1; s1 = s; }
        double real = s1 - s2 * Math.cos(w);
        double imag = s2 * Math.sin(w);
        // Dividing by n keeps block results comparable. blockN is at least 8, so n is never 0
        // here.
        return Math.sqrt(real * real + imag * imag) / n;
    }
    private double rmsEnergy(float[] x) { double s = 0; for (float v : x) s += v*v; return Math.sqrt(s / Math.max(1, x.length)); }
    private void   sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}

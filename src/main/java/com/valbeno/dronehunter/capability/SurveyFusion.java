package com.valbeno.dronehunter.capability;

import com.valbeno.dronehunter.dsp.HarmonicComb;
import com.valbeno.dronehunter.dsp.RfFingerprint;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Continuous survey fusion — the always-on layer that feeds the survey
 * engine's raw per-dwell IQ + detections through the {@link CapabilitySuite}
 * heuristics over time.
 *
 * <p>The caller hands it the complex float buffers it already has. All state
 * is guarded by the instance monitor.</p>
 *
 * <p>It synthesises slower-cadence detections (GPS tracker, FHSS, bearing,
 * OcuSync burst, ISM census) into the stream and feeds every ingested
 * detection into the {@link TargetTracker}, firing a geofence-breach
 * detection on entry.</p>
 */
public final class SurveyFusion {

    private static final int ENV_CAP  = 256;
    private static final int HOP_CAP  = 128;
    private static final int DF_CAP   = 96;
    private static final int ANALYZE_EVERY = 8;
    /** A dwell's strongest bin must clear this × the array median to call it a carrier. */
    static final float PEAK_OVER_MEDIAN = 31.6f; // ≈15 dB

    // Per-dwell energy envelope (for GPS tracker) — ring buffer.
    private final double[] env = new double[ENV_CAP];
    /**
     * Counts every push and is not capped; the ring slot is envN % ENV_CAP.
     */
    private int envN;
    /**
     * Used until setDwellPeriodSec supplies a positive value; zero or negative values are ignored.
     */
    private double dwellSec = 0.75;

    // Per-dwell (time, frequency) hop trail (for FHSS) — FIFO buffer.
    private long[] hopT = new long[HOP_CAP];
    private long[] hopF = new long[HOP_CAP];
    /**
     * Stops at HOP_CAP; after that pushHop shifts the arrays instead.
     */
    private int hopN;

    // Direction-finder heading + RSSI buffer (for bearing).
    private final double[] dfHead = new double[DF_CAP];
    private final double[] dfRssi = new double[DF_CAP];
    private int dfN;

    private int dwellCount;
    private boolean geofenceOn;

    private final TargetTracker tracker;
    private final EmitterIdBook idBook;

    /**
     * The same TTL governs both target tracks and emitter clusters.
     */
    public SurveyFusion(long trackTtlMs) {
        this.tracker = new TargetTracker(trackTtlMs);
        this.idBook  = new EmitterIdBook(trackTtlMs);
    }

    // ─── Configuration ──────────────────────────────────────────────────────

    /** Set so the GPS-tracker envelope test is evaluated at the right rate. */
    public synchronized void setDwellPeriodSec(double s) { if (s > 0) dwellSec = s; }

    public synchronized void setGeofence(double lat, double lon, double radiusM) {
        // geofenceOn only gates breach reporting in ingest; the tracker is updated either way.
        tracker.setGeofence(lat, lon, radiusM); geofenceOn = true; }
    public synchronized void clearGeofence() { geofenceOn = false; tracker.clearGeofence(); }
    public synchronized boolean geofenceActive() { return geofenceOn; }

    public synchronized int trackCount() { return tracker.trackCount(); }
    public synchronized List<TargetTracker.Track> activeTracks(long nowMs) {
        return tracker.activeTracks(nowMs); }

    // ─── EmitterID enrolment / live emitter clusters ────────────────────────

    /**
     * Enrol one known-good dwell under {@code label}. Call a few times per
     * vendor for a stable centroid. Dwells with fewer than 256 burst samples
     * are ignored.
     */
    public synchronized void enrollEmitter(String label, float[] re, float[] im,
                                           double fs) {
        RfFingerprint.Fingerprint fp = RfFingerprint.extract(toD(re), toD(im), fs);
        // Extraction always runs; the result is dropped below 256 burst samples.
        if (fp.burstSamples >= 256) idBook.enroll(label, fp);
    }
    public synchronized int enrolledEmitters() { return idBook.enrolledCount(); }
    public synchronized int emitterClusters()  { return idBook.clusterCount(); }

    // ─── Hot path: called after each dwell ──────────────────────────────────

    /**
     * @param hopCenterFreq frequency the dwell was tuned to
     * @param dfHeading     direction-finder heading, used only when dfValid
     * @return continuous-fusion detections to merge into the scan cycle
     */
    public synchronized List<Detection> onDwell(float[] re, float[] im, double fs,
                                                long hopCenterFreq, long nowMs,
                                                double dfHeading, boolean dfValid) {
        List<Detection> out = new ArrayList<>();
        dwellCount++;

        // 1. Envelope sample → GPS tracker.
        double power = meanPower(re, im);
        pushEnv(power);
        // Floor of 1e-12 keeps log10 finite (-120). A mean power of 0.01 gives -20.
        double rssiDbm = 10.0 * Math.log10(Math.max(power, 1e-12));
        if (dfValid) pushDf(dfHeading, rssiDbm);

        // 1b. Track every dwell's carrier peak in (time, freq) → FHSS hop trail.
        //     Feeding ONLY strong-peak dwells means a steady-tone emitter yields
        //     a constant frequency and noise dwells are excluded, while a hopper
        //     yields a wide span.
        long peakF = peakFrequency(re, im, fs, hopCenterFreq);
        // -1 means noise; a computed frequency of 0 or below is also skipped.
        if (peakF > 0) pushHop(nowMs, peakF);

        // 2. Per-dwell control/census fusion (runs every dwell).
        Detection census = ookCensus(re, im, fs, hopCenterFreq);
        if (census != null) out.add(census);
        // The double copies are made once and shared by the OcuSync test and the fingerprint.
        double[] dre = toD(re), dim = toD(im);
        Detection ocuSync = CapabilitySuite.ocusyncBurst(dre, dim, fs, hopCenterFreq);
        if (ocuSync != null) {
            out.add(ocuSync);
            // OcuSync-class RF recognised → give it an EmitterID fingerprint.
            Detection fp = CapabilitySuite.fingerprint(dre, dim, fs,
                    hopCenterFreq, idBook, nowMs);
            if (fp != null) out.add(fp);
        }
        // Modulation-class reading on any dwell where a census or OcuSync burst
        // fired — done here so it runs on every such dwell, not just the
        // every-Nth analyze.
        if (census != null || ocuSync != null)
            { Detection mm = CapabilitySuite.modulation(re, im, hopCenterFreq);
              if (mm != null) out.add(mm); }

        // 3. Slower fusion every ANALYZE_EVERY dwells.
        if (dwellCount % ANALYZE_EVERY == 0) {
            Detection gps = gpsTrackerFromEnvelope(hopCenterFreq);
            if (gps != null) out.add(gps);
            Detection fhss = fhssFromHops(hopCenterFreq);
            if (fhss != null) out.add(fhss);
            Detection homing = bearingFromDf(hopCenterFreq);
            if (homing != null) out.add(homing);
        }
        return out;
    }

    // ─── Hot path: called for every detection ───────────────────────────────

    /**
     * Feed a detection into the target tracker; returns a geofence-breach
     * detection on zone entry, else null.
     */
    public synchronized Detection ingest(Detection in, long nowMs) {
        if (in == null) return null;
        tracker.update(in, nowMs);
        if (!geofenceOn) return null;
        // Only the first track returned is turned into a detection per call.
        List<TargetTracker.Track> br = tracker.drainBreaches();
        if (br.isEmpty()) return null;
        TargetTracker.Track b = br.get(0);
        Detection d = new Detection(Detection.Type.SDR_SIGNAL)
                .name("⚠ GEOFENCE BREACH: "
                        + (b.label != null ? b.label : b.type))
                .threat(Detection.ThreatLevel.CRITICAL)
                .confirm();
        if (b.hasPosition) d.location(b.lat, b.lon);
        d.setNotes("track " + b.key + " entered the defended zone (score "
                + b.score + ")");
        return d;
    }

    // ─── Heuristics ─────────────────────────────────────────────────────────

    /**
     * Build on/off run lengths from the dwell and census ISM bursty devices.
     */
    private Detection ookCensus(float[] re, float[] im, double fs, long center) {
        double[] runUs = ookRunLengths(re, im, fs);
        if (runUs == null) return null;
        return CapabilitySuite.ismDevice(runUs, center);
    }

    /** Energy envelope → GPS-tracker periodicity test. */
    private Detection gpsTrackerFromEnvelope(long centerHz) {
        // 32 samples is about 24 s of history at the default 0.75 s dwell.
        if (envN < 32) return null; // need real history first
        return CapabilitySuite.gpsTracker(orderedEnv(), dwellSec, centerHz);
    }

    /** Recent hop events → FHSS cycle test. */
    private Detection fhssFromHops(long centerHz) {
        if (hopN < 12) return null;
        // Copies exactly hopN entries so consumers never see unfilled slots.
        long[] t = new long[hopN], f = new long[hopN];
        System.arraycopy(hopT, 0, t, 0, hopN);
        System.arraycopy(hopF, 0, f, 0, hopN);
        return CapabilitySuite.fhss(t, f, 40_000L, centerHz);
    }

    /** Heading/RSSI history → strongest-emitter bearing, or null if none. */
    private Detection bearingFromDf(long centerHz) {
        if (dfN < 12) return null;
        double[] h = new double[dfN], r = new double[dfN];
        System.arraycopy(dfHead, 0, h, 0, dfN);
        System.arraycopy(dfRssi, 0, r, 0, dfN);
        Detection base = new Detection(Detection.Type.SDR_SIGNAL)
                .name("Strongest emitter bearing")
                .frequency(centerHz)
                .threat(Detection.ThreatLevel.INFO);
        Detection out = CapabilitySuite.bearing(base, h, r);
        // An exact 0 bearing is treated as no result.
        return out.getBearing() != 0 ? out : null;
    }

    // ─── Pure signal helpers ────────────────────────────────────────────────

    private static double meanPower(float[] re, float[] im) {
        int n = Math.min(re.length, im.length);
        double p = 0;
        for (int i = 0; i < n; i++) p += (double) (re[i] * re[i] + im[i] * im[i]);
        // Max(1, n) avoids a divide by zero; empty buffers give 0.
        return p / Math.max(1, n);
    }

    /**
     * Frequency (Hz) of the dwell's strongest spectrum bin, or -1 if no strong
     * carrier (peak not meaningfully above the array median → noise).
     */
    static long peakFrequency(float[] re, float[] im, double fs, long centerHz) {
        int n = Math.min(re.length, im.length);
        // E.g. n=3000 uses 2048 samples; the rest are ignored.
        int size = Integer.highestOneBit(n);   // largest power-of-two ≤ n
        if (size < 256) return -1;
        float[] a = new float[size], b = new float[size];
        System.arraycopy(re, 0, a, 0, size);
        System.arraycopy(im, 0, b, 0, size);
        float[] spec = HarmonicComb.powerSpectrum(a, b);
        float peak = -1; int k = 0;
        for (int i = 0; i < spec.length; i++) if (spec[i] > peak) { peak = spec[i]; k = i; }
        // Noise-floor guard: a real carrier rises well above the median bin.
        // Below the threshold → none.
        float[] sorted = spec.clone();
        java.util.Arrays.sort(sorted);
        float median = sorted[sorted.length / 2];
        // A median of 0 skips the guard, so any peak passes.
        if (median > 0 && peak < median * PEAK_OVER_MEDIAN) return -1;
        // Signed FFT bin → baseband offset in Hz.
        int signed = (k >= size / 2) ? k - size : k;
        long bbHz = Math.round(signed * fs / (double) size);
        return centerHz + bbHz;
    }

    /**
     * Convert the dwell into a binary (on/off) run-length sequence in µs by
     * thresholding instantaneous magnitude halfway between the 10th and 99th
     * percentiles. Returns null when there's no usable bimodal activity (so
     * dense continuous + broadband signals aren't censused as ISM).
     */
    static double[] ookRunLengths(float[] re, float[] im, double sampleRateHz) {
        int n = Math.min(re.length, im.length);
        // Fewer than 512 samples is too short to census.
        if (n < 512) return null;
        double[] mag = new double[n];
        for (int i = 0; i < n; i++) mag[i] = Math.hypot(re[i], im[i]);
        double bk = percentile(mag, 0.10), hi = percentile(mag, 0.99);
        if (hi < 3.0 * bk) return null;           // no real contrast
        // E.g. bk=0.1 and hi=0.9 (ratio 9, above 3) give thr=0.5.
        double thr = bk + 0.5 * (hi - bk);
        int above = 0;
        for (double v : mag) if (v > thr) above++;
        double duty = above / (double) n;
        if (duty < 0.05 || duty > 0.80) return null; // continuous or sparse junk

        List<Double> runs = new ArrayList<>();
        // Runs alternate on/off, starting with the state of sample 0.
        boolean state = mag[0] > thr;
        int len = 1;
        double usPerSample = 1e6 / sampleRateHz;
        for (int i = 1; i < n; i++) {
            boolean s = mag[i] > thr;
            if (s == state) { len++; continue; }
            // At 2 MHz each sample is 0.5 µs, so a 40-sample run records 20 µs.
            runs.add(len * usPerSample);
            state = s; len = 1;
        }
        runs.add(len * usPerSample);
        if (runs.size() < 8) return null;
        double[] out = new double[runs.size()];
        for (int i = 0; i < out.length; i++) out[i] = runs.get(i);
        return out;
    }

    private static double percentile(double[] v, double q) {
        double[] s = v.clone();
        java.util.Arrays.sort(s);
        // Nearest rank: for 1000 values, q=0.99 gives index round(989.01) = 989.
        int idx = (int) Math.round(q * (s.length - 1));
        return s[Math.max(0, Math.min(s.length - 1, idx))];
    }

    private static double[] toD(float[] a) {
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) d[i] = a[i];
        return d;
    }

    private void pushEnv(double v) {
        env[envN % ENV_CAP] = v;
        envN++;
    }

    /** Return the envelope in chronological order (oldest → newest). */
    private double[] orderedEnv() {
        int count = Math.min(envN, ENV_CAP);
        double[] out = new double[count];
        // Once wrapped, the oldest value sits at envN % ENV_CAP, e.g. envN=300 gives start 44.
        int start = envN <= ENV_CAP ? 0 : envN % ENV_CAP;
        for (int i = 0; i < count; i++) out[i] = env[(start + i) % ENV_CAP];
        return out;
    }

    private void pushHop(long t, long f) {
        // Keep the most recent HOP_CAP hop events (FIFO trim of the oldest).
        int count = Math.min(hopN, HOP_CAP);
        // Once full, each push shifts HOP_CAP-1 entries left to drop the oldest.
        if (hopN < HOP_CAP) { hopT[hopN] = t; hopF[hopN] = f; hopN++; }
        else { System.arraycopy(hopT, 1, hopT, 0, HOP_CAP - 1); System.arraycopy(hopF, 1, hopF, 0, HOP_CAP - 1);
               hopT[HOP_CAP - 1] = t; hopF[HOP_CAP - 1] = f; }
    }

    private void pushDf(double heading, double rssi) {
        // Same FIFO rule as pushHop: once DF_CAP is reached, the oldest heading/RSSI pair is
        // dropped.
        if (dfN < DF_CAP) { dfHead[dfN] = heading; dfRssi[dfN] = rssi; dfN++; }
        else { System.arraycopy(dfHead, 1, dfHead, 0, DF_CAP - 1); System.arraycopy(dfRssi, 1, dfRssi, 0, DF_CAP - 1);
               dfHead[DF_CAP - 1] = heading; dfRssi[DF_CAP - 1] = rssi; }
    }
}

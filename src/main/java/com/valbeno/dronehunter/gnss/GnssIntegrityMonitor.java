package com.valbeno.dronehunter.gnss;

import android.content.Context;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.Dsp;
import com.valbeno.dronehunter.dsp.GnssJammerDetector;
import com.valbeno.dronehunter.dsp.GnssSpoofDetector;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.feed.Health;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background GNSS L-band integrity monitor driven by an RTL-SDR dongle.
 *
 * Watches one L-band at a time (L1 / L2 / L5 in rotation), runs
 * {@link GnssJammerDetector} and {@link GnssSpoofDetector} against that band's
 * noise floor, and posts to {@link DetectionBus} via {@link RepostThrottle} +
 * {@link Health}. {@link GnssJammerDetector} + {@link GnssSpoofDetector} are
 * heuristic; see their class docs.
 *
 * {@link #stop} clears the Health entry so nothing lingers after the monitor
 * is stopped.
 */
public class GnssIntegrityMonitor {

    private static final String TAG = "GnssIntegrityMonitor";

    /**
     * These are parallel to BAND_NAME and to the index order in seedAnomaly and the seed alert
     * (0=L1, 1=L2, 2=L5).
     */
    private static final long[] BAND_HZ = {
            1575420000L, 1227600000L, 1176450000L
    };
    private static final String[] BAND_NAME = {"L1", "L2", "L5"};

    private static final int FRAME = 128;
    /**
     * Frames overlap by 50%.
     */
    private static final int HOP = FRAME / 2;
    private static final int DWELL_MS = 300;

    private static final int SAMPLE_RATE = 2_048_000;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread worker;
    private RtlSdrManager radio;

    private final double[] floorPower = {1e-6, 1e-6, 1e-6};
    private final boolean[] floorSeeded = {false, false, false};
    private long cleanDwells = 0;
    private int bandIdx = 0;

    // Baseline-seeding anomaly check (runs once, after all 3 bands' floors
    // have a forced initial seed) — see seedAnomaly().
    static final double SEED_ANOMALY_DB = 10.0;
    static final int SEED_DWELLS = 5;
    private boolean seedChecked = false;
    private final int[] seedCount = {0, 0, 0};

    private final RepostThrottle repost = new RepostThrottle(30_000);

    public GnssIntegrityMonitor(Context ctx) {}

    /**
     * Compares each band's seeded noise floor against the lowest-power band's.
     * Returns the index (0=L1, 1=L2, 2=L5) of a band that sits more than
     * {@link #SEED_ANOMALY_DB} above the minimum — a sign that a jammer was
     * already on when that band was seeded, which a level-jump alarm can never
     * catch — or -1 if none, or if not all bands are seeded yet.
     */
    static int seedAnomaly(double[] seedMin, boolean[] seeded) {
        double lowest = Double.MAX_VALUE;
        for (int band = 0; band < seedMin.length; band++) {
            if (!seeded[band]) return -1; // not all bands seeded yet
            lowest = Math.min(lowest, seedMin[band]);
        }
        for (int band = 0; band < seedMin.length; band++) {
            // The 1e-30 guard keeps a zero lowest floor from dividing by zero. 10 dB is a power
            // factor of 10: floors of 1e-4 and 2e-3 differ by 13 dB, so the second band is
            // returned.
            double db = 10.0 * Math.log10(seedMin[band] / Math.max(1e-30, lowest));
            if (db > SEED_ANOMALY_DB) return band;
        }
        return -1;
    }

    public boolean isRunning() { return running.get(); }

    public void runSelfTest() {
        new Thread(() -> {
            try {
                // A fixed seed makes the self-test deterministic from run to run.
                Random rng = new Random(11);
                // clean noise -> neither detector fires
                int n = FRAME * 32;
                float[] cleanI = new float[n], cleanQ = new float[n];
                for (int i = 0; i < n; i++) {
                    // Each component has variance 0.0001, which matches the floor power passed to
                    // the detectors.
                    cleanI[i] = (float) (rng.nextGaussian() * Math.sqrt(0.0001));
                    cleanQ[i] = (float) (rng.nextGaussian() * Math.sqrt(0.0001));
                }
                GnssJammerDetector.Result clean = GnssJammerDetector.analyze(
                        cleanI, cleanQ, SAMPLE_RATE, FRAME, HOP, 0.0001);
                GnssSpoofDetector.Result cleanSpoof = GnssSpoofDetector.analyze(
                        cleanI, cleanQ, FRAME, HOP, 0.0001);
                boolean quiet = !clean.jammerPresent && !cleanSpoof.spoofSuspected;

                // narrowband CW injected high above floor -> jammer fires
                double floor = Math.sqrt(0.0001);
                float[] jamI = new float[n], jamQ = new float[n];
                // 20 × amplitude is 20·log10(20) ≈ 26 dB. The tone sits at fs/5, about 409.6 kHz.
                double amp = floor * 20; // ~26 dB above floor
                double w = 2 * Math.PI / 5;
                for (int i = 0; i < n; i++) {
                    jamI[i] = (float) (amp * Math.cos(w * i));
                    jamQ[i] = (float) (amp * Math.sin(w * i));
                }
                GnssJammerDetector.Result jammed = GnssJammerDetector.analyze(
                        jamI, jamQ, SAMPLE_RATE, FRAME, HOP, 0.0001);
                boolean cwFires = jammed.jammerPresent && jammed.type == GnssJammerDetector.Type.CW;

                // spread-spectrum-shaped -> spoof fires
                float[] ssI = new float[n], ssQ = new float[n];
                int chip = FRAME / 16; // 8 samples per chip
                double ssAmp = floor * 8;
                for (int s = 0; s < n / chip; s++) {
                    double pn = rng.nextBoolean() ? 1 : -1;
                    for (int c = 0; c < chip; c++) {
                        ssI[s * chip + c] = (float) (pn * ssAmp + rng.nextGaussian() * ssAmp * 0.05);
                        ssQ[s * chip + c] = (float) (rng.nextGaussian() * ssAmp * 0.05);
                    }
                }
                GnssSpoofDetector.Result ss = GnssSpoofDetector.analyze(
                        ssI, ssQ, FRAME, HOP, 0.0001);

                boolean pass = quiet && cwFires && ss.spoofSuspected;
                String msg = String.format(Locale.US,
                        "GNSS integrity self-test: quiet=%s jam(CW)=%s spoof=%s",
                        quiet ? "clean" : "FAIL", cwFires ? "*** DETECTED ***" : "FAIL",
                        ss.spoofSuspected ? "*** SUSPECTED ***" : "FAIL");
                DetectionBus.get().post(new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                        .from("GnssIntegrityMonitor").label("GNSS integrity self-test").summary(msg)
                        .severity(pass ? BusDetection.Severity.INFO : BusDetection.Severity.LOW)
                        .selfTest());
                Log.i(TAG, msg);
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "GnssIntegrityMonitor-SelfTest").start();
    }

    public void start(RtlSdrManager mgr) {
        // getAndSet lets only one caller start a worker, and a second start while running is a
        // no-op.
        if (running.getAndSet(true)) return;
        this.radio = mgr;
        // Only the band index is reset. Floors, seed state, the seed check and cleanDwells carry
        // over from a previous start.
        this.bandIdx = 0;
        worker = new Thread(this::loop, "GnssIntegrityMonitor-Cycle");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "GNSS integrity monitor started — cycling L1/L2/L5");
    }

    public void stop() {
        // Clearing running first ends capture()'s wait loop within about 20 ms, so the join
        // usually returns well before 2 s.
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        try { if (radio != null) radio.stopStreaming(); } catch (Throwable ignored) {}
        Health.clear("gnss_monitor");
        Log.i(TAG, "GNSS integrity monitor stopped");
    }

    private void loop() {
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}

        while (running.get()) {
            long f = BAND_HZ[bandIdx];
            String bandName = BAND_NAME[bandIdx];
            try {
                byte[] cu8 = capture(f);
                analyze(cu8, bandIdx, f, bandName);
                // Loop iterations also happen where there's nothing to analyze
                // (e.g. dropped stream) — don't count those as healthy dwells.
                if (cu8.length >= FRAME * 32) {
                    cleanDwells++;
                    Health.ok("gnss_monitor", 30_000, cleanDwells
                            + " dwells analysed, last " + bandName + " " + cu8.length + " B");
                } else {
                    Log.w(TAG, bandName + " dwell delivered "
                            + cu8.length + " B — not analysed (no samples)");
                }
            } catch (Throwable t) {
                Log.e(TAG, "cycle error: " + t.getMessage(), t);
            }
            // Advances even after an error, so one failing band never stalls the L1/L2/L5
            // rotation.
            bandIdx = (bandIdx + 1) % BAND_HZ.length;
        }
    }

    private byte[] capture(long freqHz) {
        // A one-element array lets the callback replace the buffer. The lock orders the callback's
        // writes against the final read.
        final byte[][] buf = {new byte[0]};
        final Object lock = new Object();
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] data, int length) {
                synchronized (lock) {
                    // The cap is in bytes. cu8 is two bytes per complex sample, so 2,048,000 B is
                    // 1,024,000 samples, or 0.5 s at 2.048 Msps. A 300 ms dwell yields about
                    // 1,228,800 B, which is under the cap.
                    if (buf[0].length < SAMPLE_RATE) { // cap at ~0.5 s of cu8 samples
                        int take = Math.min(length, SAMPLE_RATE - buf[0].length);
                        byte[] wider = new byte[buf[0].length + take];
                        System.arraycopy(buf[0], 0, wider, 0, buf[0].length);
                        System.arraycopy(data, 0, wider, buf[0].length, take);
                        buf[0] = wider;
                    }
                }
            }
            @Override public void onDeviceAttached(String model) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int sampleRate, long freq) {}
            @Override public void onError(String message) {}
        });
        // Tuning or start failures are swallowed. The dwell then returns a short or empty buffer
        // and is logged as not analysed.
        try {
            radio.setFrequency(freqHz);
            radio.startStreaming();
        } catch (Throwable ignored) {}

        long deadline = System.currentTimeMillis() + DWELL_MS;
        // Polls every 20 ms so stop() can cut a dwell short. A short dwell then yields fewer
        // bytes.
        while (running.get() && System.currentTimeMillis() < deadline) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
        try { radio.stopStreaming(); } catch (Throwable ignored) {}

        synchronized (lock) { return buf[0]; }
    }

    private void analyze(byte[] cu8, int band, long f, String bandName) {
        if (cu8.length < FRAME * 32) return;
        float[][] iqSample = Dsp.cu8ToComplex(cu8, cu8.length);
        float[] I = iqSample[0], Q = iqSample[1];

        // Mean power of this dwell, used to track the band's noise floor.
        double meanPower = 0;
        for (int i = 0; i < I.length; i++) meanPower += (double) (I[i] * I[i] + Q[i] * Q[i]);
        meanPower /= Math.max(1, I.length);
        // Each band min-holds over its first SEED_DWELLS dwells. The first dwell overwrites the
        // 1e-6 placeholder.
        if (seedCount[band] < SEED_DWELLS) {
            // Forced min-hold over the first few dwells. A jammer turned on
            // BEFORE monitoring started would inflate a seed-once floor — and
            // then that jammed level is the very floor every future reading is
            // measured against, so its own jam would be invisible. Min-hold
            // starts from whatever is quiet at seeding time instead.
            floorPower[band] = floorSeeded[band] ? Math.min(floorPower[band], meanPower) : meanPower;
            floorSeeded[band] = true;
            seedCount[band]++;
        }
        // Min-hold still cannot reveal a jammer that was already transmitting
        // during seeding: that band's floor rides the jammed level. Once all
        // bands are seeded, compare their floors once; a band far above the
        // lowest one suggests such a jammer.
        if (!seedChecked) {
            int suspect = seedAnomaly(floorPower, floorSeeded);
            // suspect >= 0 can only happen once all three bands are seeded, so this latches after
            // the first dwell in which all three are seeded, which is the first L5 dwell. The
            // anomaly alert posts at most once per instance, and it compares single-dwell seeds
            // before the five-dwell min-hold has finished.
            if (suspect >= 0 || (floorSeeded[0] && floorSeeded[1] && floorSeeded[2])) {
                seedChecked = true;
            }
            if (suspect >= 0) {
                String[] bandNames = {"L1", "L2", "L5"};
                DetectionBus.get().post(new BusDetection(
                        BusDetection.Type.SDR_SIGNAL_GENERIC)
                        .from("GnssIntegrityMonitor")
                        .label("GNSS " + bandNames[suspect] + " elevated from the start")
                        .summary("GNSS " + bandNames[suspect] + " floor learned at start is more than "
                                + (int) SEED_ANOMALY_DB + " dB above the other bands: a jammer may "
                                + "already have been on when monitoring began, which a level baseline "
                                + "cannot see.")
                        .freq(f).modulation("GNSS jamming")
                        .severity(BusDetection.Severity.HIGH));
            }
        }

        GnssJammerDetector.Result jam = GnssJammerDetector.analyze(
                I, Q, SAMPLE_RATE, FRAME, HOP, floorPower[band]);
        GnssSpoofDetector.Result spoof = GnssSpoofDetector.analyze(
                I, Q, FRAME, HOP, floorPower[band]);

        // Decay the floor slowly toward the quiet-airtime we just measured so
        // a genuine environment change (not just a jammer) eventually becomes
        // the new normal.
        if (!jam.jammerPresent && !spoof.spoofSuspected) {
            // This is an exponential average with weight 0.1, applied only on quiet dwells so that
            // a jammer never drags the floor up. For example, a floor of 1e-4 with a mean of 2e-4
            // becomes 1.1e-4. About 22 quiet dwells on one band close 90% of a gap, and each band
            // gets every third dwell.
            floorPower[band] = floorPower[band] * 0.9 + meanPower * 0.1;
        }

        boolean fire = jam.jammerPresent || spoof.spoofSuspected;
        // The throttle key is per band and per kind. When both detectors fire, the key is "|spoof"
        // and only the spoof is reported.
        if (!fire || !repost.dueToPost(bandName + (spoof.spoofSuspected ? "|spoof" : "|jam"),
                System.currentTimeMillis())) {
            return;
        }

        // A spoof is a block more than 6 dB over the floor, which also makes jammerPresent true,
        // so a suspected spoof is reported as spoofing, and a jammer only when no spoof is.
        if (jam.jammerPresent && !spoof.spoofSuspected) {
            BusDetection det = new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                    .from("GnssIntegrityMonitor")
                    .label("GNSS " + bandName + " JAMMER: " + jam.type)
                    .summary(String.format(Locale.US,
                            "GNSS %s jammer: %s, %.1f dB over floor",
                            bandName, jam.type, jam.powerRatioDb))
                    .freq(f).modulation("GNSS jamming")
                    .severity(BusDetection.Severity.CRITICAL);
            DetectionBus.get().post(det);
            Log.w(TAG, det.getSummary());
        } else if (spoof.spoofSuspected) {
            BusDetection det = new BusDetection(BusDetection.Type.SDR_SIGNAL_GENERIC)
                    .from("GnssIntegrityMonitor")
                    .label("GNSS " + bandName + " SPOOF SUSPECTED")
                    .summary(String.format(Locale.US,
                            "GNSS %s possible spoofing: %.1f dB over floor, spread-spectrum-shaped "
                                    + "(flatness %.2f, confidence %.0f%% — heuristic, not confirmed; see class doc)",
                            bandName, spoof.powerRatioDb, spoof.spectralFlatness, spoof.confidence * 100.0))
                    .freq(f).modulation("GNSS spoofing (heuristic)")
                    .severity(BusDetection.Severity.HIGH);
            DetectionBus.get().post(det);
            Log.w(TAG, det.getSummary());
        }
    }
}

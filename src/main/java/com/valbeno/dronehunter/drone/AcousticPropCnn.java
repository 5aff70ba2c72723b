package com.valbeno.dronehunter.drone;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.AcousticEvidenceFuser;
import com.valbeno.dronehunter.detection.AcousticFlightRecorder;
import com.valbeno.dronehunter.detection.AcousticTriggerCapture;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passive acoustic drone monitor. Captures microphone audio in 250 ms hops, runs the YAMNet
 * transfer classifier plus the engine, platform and trained drone detectors over a rolling
 * window, and posts advisory acoustic detections to the {@link DetectionBus}.
 *
 * <p>All YAMNet code lives in {@link #runYamnet} so the heuristic-only path still works
 * (e.g. model file missing).
 */
public class AcousticPropCnn {

    private static final String TAG = "AcousticPropCnn";

    // ----- Audio params -----

    private static final int SAMPLE_RATE = 48000;
    /** Rolling window length in samples. */
    private static final int WINDOW_SAMPLES = 48000; // 1 s

    private static final int HOP_SAMPLES = 12000;   // 250 ms

    private static final int YAMNET_SR = 16000;
    private static final int YAMNET_WIN = 15600;

    // ----- Inference throttling -----
    private static final long EMIT_COOLDOWN_MS = 1000L;
    // Require sustained output before alerting: N consecutive over-threshold windows.
    private static final int PERSIST_WINDOWS = 3;
    // Minimum gap between two posts from the trained detector for a sustained target.
    private static final long DET_EMIT_COOLDOWN_MS = 10000L;

    // RMS below which a window counts as silence.
    private static final double SILENCE_RMS = 40.0;
    // Run inference at least this often, even on silent windows.
    private static final long FORCE_INFER_MS = 2000L;

    private static final float DRONE_THRESH = 0.55f;

    private Context ctx;
    private AudioRecord recorder;
    // Mic capture together with its audio effects.
    private RawAudioCapture capture;
    private Thread workerThread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /** Mic state surfaced to the UI: the capture description once the mic is open. */
    private volatile String micStatus = "mic not opened";

    // ----- Inference queue -----
    private static final String MODEL_ASSET_PATH = "models/prop_classifier.tflite";
    private Thread processThread;
    private final ArrayBlockingQueue<short[]> hopQueue = new ArrayBlockingQueue<>(40);
    private final AtomicBoolean detBusy = new AtomicBoolean(false);
    private final AtomicBoolean lmBusy = new AtomicBoolean(false);
    /** Test seam: run the v2/LM detectors inline on the ingest thread instead of the
     *  executors, so an instrumentation test can assert on a fire deterministically. */
    private volatile boolean syncDetectorsForTest;
    // Diagnostics: hops captured vs dropped vs skipped-by-busy.
    private volatile long hopsCaptured;
    private volatile long hopsQueueDropped;
    private volatile long detSkippedBusy;
    private volatile long lmSkippedBusy;
    /** Cumulative wall-time (ms) of each detector's inference, for CPU budgeting. */
    private volatile long v2RunMs, lmRunMs;
    private Object tfliteInterpreter;
    private Method yamnetRun;

    private boolean modelLoaded = false;
    /** Precomputed MEL filterbank ([mel][fftSize/2]) — computed once, reused per window. */
    private final float[] melFilterCache = buildMelFilterbank();

    // Evidence fusion (YAMNet-thread only): rotor structure, modulation and physics
    // corroboration independent of the classification threshold.
    private final AcousticEvidenceFuser fuser = new AcousticEvidenceFuser();
    private long structCount, structOverThreshold, structCorroborating;
    private boolean lastEngineAdvisory;
    private float lastEngineScore = Float.NaN, lastTurbineScore = Float.NaN;
    private double structSum, structMax, windSum;
    private final long[] structHist = new long[20];
    private long lastStructReportMs;

    private static final int THREAT_CLASSES = 3;
    private static final String THREAT_MODEL_ASSET = "models/threat_classifier.tflite";
    private static final String[] CLASS_LABELS = {"multirotor drone", "aircraft", "non-target"};
    private Object threatInterpreter;   // engine-gate classifier
    private Method threatRun;

    private static final int PLATFORM_CLASSES = 5;
    private static final String PLATFORM_MODEL_ASSET = "models/platform_classifier.tflite";
    private static final int PLAT_PISTON_IDX = 3;   // piston attributed to the 2-stroke
    private static final int PLAT_TURBINE_IDX = 4;   // turbine attributed to jet / turboprop
    private static final int PLAT_ABSENT = -1;   // platform classifier missing or failed
    private static final int PLAT_VETO = -2;   // a non-engine class beat both (speech, music, …)
    private Object platformInterpreter;
    private Method platformRun;
    private static final float ENGINE_THRESH = 0.85F;   // engine probability threshold
    private static final int ENGINE_PERSIST_WINDOWS = 5;   // ~1.25 s of sustained engine score
    private static final long ENGINE_COOLDOWN_MS = 30_000L;
    // Upper bound on one engine episode so a tripped gate auto-clears.
    private static final long ENGINE_MAX_FLYBY_MS = 45_000L;
    // Disarm shortly after the sustained-duration trip rather than at the flyby cap.
    private static final long ENGINE_DEPART_MS = 4_000L;
    private final EngineAircraftGate engineGate = new EngineAircraftGate(
            ENGINE_THRESH, ENGINE_PERSIST_WINDOWS, ENGINE_COOLDOWN_MS,
            ENGINE_MAX_FLYBY_MS, ENGINE_DEPART_MS);
    private long gatedWindows;
    private long totalWindows;
    private long vehicleSuppressions;   // blocked for traffic-like amplitude drift/modulation
    private long unconfirmedByPhysics;   // classifier fired but no drone-structure signature
    private long lastScoreReportMs;

    private static final int N_FRAMES = 40;   // FFT frames spread evenly over the window
    private static final int N_MEL = 64;
    private static final int THREAT_ENGINE_IDX = 2;   // engine class of the threat classifier
    private static final long LM_EMIT_COOLDOWN_MS = 15_000L;   // per class
    /**
     * Indexed by the class that DroneDetectorLmTflite.firing returns; three entries.
     */
    private final long[] lmFires = new long[3];
    private final long[] lastLmEmitMs = new long[3];

    private int writeIdx;
    private final short[] window = new short[WINDOW_SAMPLES];
    private final short[] ordered = new short[WINDOW_SAMPLES];
    private ByteBuffer yamnetIn;

    // ----- Fallback heuristic state -----
    private static final int FFT_N = 1024;
    private static final float FUND_MIN_HZ = 90f;
    private static final float FUND_MAX_HZ = 300f;
    private static final int MIN_HARMONICS = 3;
    private static final float HARMONIC_ACCEPT = 0.30f;
    private static final float MIN_TONAL_RATIO = 12f;
    private static final float FUND_PWR_FLOOR = 4.0e-4f;
    private static final float MEL_MIN_HZ = 50f;
    private static final float MEL_MAX_HZ = 8000f;
    private long lastEmitMs = 0;

    private int droneStreak = 0;
    private int qualifyStreak = 0;
    private float lastFundHz = 0;

    private static boolean isMainsHum(float hz) {
        float[] h = {50f, 60f, 100f, 120f};
        for (float h0 : h) if (Math.abs(hz - h0) < 3.5f) return true;
        return false;
    }
    private final float[] det16k = new float[YAMNET_WIN];

    private AcousticFlightRecorder flightRecorder;
    private AcousticTriggerCapture triggerCapture;

    /** Trained drone detector on the 16 kHz YAMNet input; null if absent. */
    private DroneDetectorTflite droneDetector;
    private long detWindows, detFires;
    /** Trained v2 detector (log-frequency spectrogram). One uncorroborated acoustic source is
     *  advisory, never a lock. */
    private DroneDetectorV2Tflite droneDetectorV2;
    private final Decimator3 det2Decim = new Decimator3();
    private final float[] det2Buf = new float[4002];
    private long det2Windows, det2Fires;
    private long lastDet2InferMs, lastDet2EmitMs;
    /** Consecutive firing windows the trained detector needs before posting. */
    private static final int DET_PERSIST_WINDOWS = 3;
    private static final long DET2_EMIT_COOLDOWN_MS = 15_000L;
    private int detStreak;
    private long lastDetEmitMs;

    private static final int DECIM = 3;

    // Loitering-munition detector (advisory), fed from the v2 spectrogram window.
    private DroneDetectorLmTflite droneDetectorLm;
    private long lmWindows;
    private long lastLmInferMs, lastLmSubmitMs;
    private ExecutorService detExec, lmExec;

    /** Start capture + worker. Idempotent. */
    public void start(Context ctx) {
        // getAndSet makes a second start() a no-op. Every failure path below sets running back to
        // false, so start() can be tried again.
        if (running.getAndSet(true)) return;
        this.ctx = ctx;
        // Models load before the mic opens; a load failure only changes which path processWindow
        // takes.
        tryLoadModel();

        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The size is in bytes: twice the platform minimum, or one second's worth if that query
        // fails, but never below 384000 bytes. That floor is 192000 16-bit mono samples, or 4 s at
        // 48 kHz.
        int bufSize = Math.max((minBuf > 0 ? minBuf : SAMPLE_RATE) * 2, SAMPLE_RATE * 8);

        try {
            capture = new RawAudioCapture();
            recorder = capture.open(ctx, SAMPLE_RATE, bufSize);
            if (recorder == null) {
                Log.e(TAG, "AudioRecord not initialized on any source (RECORD_AUDIO permission?)");
                running.set(false);
                return;
            }
            micStatus = capture.describe();
            recorder.startRecording();
        } catch (SecurityException e) {
            Log.e(TAG, "RECORD_AUDIO permission missing", e);
            running.set(false);
            return;
        } catch (Throwable t) {
            // Any other mic-open failure: release what was opened and degrade gracefully
            // instead of letting the exception escape start().
            Log.e(TAG, "AudioRecord failed to start: " + t, t);
            try { if (capture != null) capture.releaseEffects(); } catch (Throwable ignored) {}
            try { if (recorder != null) recorder.release(); } catch (Throwable ignored) {}
            recorder = null;
            capture = null;
            running.set(false);
            return;
        }
        fuser.reset();

        try {
            File base = ctx.getExternalFilesDir(null);
            if (base != null) {
                flightRecorder = new AcousticFlightRecorder(
                        new File(base, "acoustic"), SAMPLE_RATE);
                triggerCapture = new AcousticTriggerCapture(
                        new File(base, "acoustic"), SAMPLE_RATE);
                Log.i(TAG, flightRecorder.status());
                Log.i(TAG, triggerCapture.status());
            }
        } catch (Throwable t) {
            Log.w(TAG, "flight recorder unavailable", t);
            flightRecorder = null;
        }

        det2Decim.reset();
        if (droneDetectorV2 != null) droneDetectorV2.reset();
        hopQueue.clear();
        detExec = Executors.newSingleThreadExecutor(r -> new Thread(r, "AcousticDet"));
        lmExec = Executors.newSingleThreadExecutor(r -> new Thread(r, "AcousticLm"));
        // The processing thread starts before capture, so it is already polling when the first hop
        // arrives.
        processThread = new Thread(this::processLoop, "AcousticProc");
        processThread.start();
        workerThread = new Thread(this::audioLoop, "AcousticPropCnn");
        // The capture thread must keep up with AudioRecord; classifiers run on other threads.
        workerThread.setPriority(Thread.MAX_PRIORITY);
        workerThread.start();
        Log.i(TAG, "Acoustic prop CNN started (modelLoaded=" + modelLoaded + ")");
    }

    /** Mic state: the capture description once {@link AudioRecord} opened. */
    public String micStatus() { return micStatus; }

    public void stop() {
        if (!running.getAndSet(false)) return;
        // Both loop threads are joined before the executors shut down, and each join is bounded at
        // 2 s.
        if (workerThread != null) {
            try { workerThread.join(2000); } catch (InterruptedException ignored) {}
            workerThread = null;
        }
        boolean idle = true;
        if (processThread != null) {
            try { processThread.join(2000); } catch (InterruptedException ignored) {}
            idle = !processThread.isAlive();
            processThread = null;
        }
        ExecutorService[] pools = new ExecutorService[] {detExec, lmExec};
        for (ExecutorService pool : pools) {
            if (pool == null) continue;
            pool.shutdown();
            try { idle &= pool.awaitTermination(3, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
        }
        detExec = null;
        lmExec = null;
        // start() loads the interpreters again. One that a thread past its wait may still be
        // running is left open.
        if (idle) {
            TfliteInterp.close(tfliteInterpreter);
            TfliteInterp.close(threatInterpreter);
            TfliteInterp.close(platformInterpreter);
            if (droneDetector != null) droneDetector.close();
            if (droneDetectorV2 != null) droneDetectorV2.close();
            if (droneDetectorLm != null) droneDetectorLm.close();
        }
        tfliteInterpreter = null;
        threatInterpreter = null;
        platformInterpreter = null;
        // The recorder is stopped only after the capture thread has been joined or its 2 s wait
        // has run out.
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            // Release the audio effects before the recorder itself.
            try { if (capture != null) capture.releaseEffects(); } catch (Exception ignored) {}
            try { recorder.release(); } catch (Exception ignored) {}
            recorder = null;
            capture = null;
        }
        if (flightRecorder != null) {
            try { flightRecorder.close(); } catch (Throwable ignored) {}
            flightRecorder = null;
        }
        if (triggerCapture != null) {
            try { triggerCapture.close(); } catch (Throwable ignored) {}
            triggerCapture = null;
        }
        Log.i(TAG, "Acoustic prop CNN stopped");
    }

    public boolean isRunning() { return running.get(); }

    public boolean modelLoaded() { return modelLoaded; }

    /** Per-model load summary for the on-device verification report. */
    public String modelStatus() {
        return "YAMNet " + (modelLoaded ? "ok" : "MISSING")
                + ", v1 " + state(droneDetector == null ? null : droneDetector.isLoaded())
                + ", v2 " + state(droneDetectorV2 == null ? null : droneDetectorV2.isLoaded())
                + ", LM " + state(droneDetectorLm == null ? null : droneDetectorLm.isLoaded());
    }

    private static String state(Boolean loaded) {
        // null means the detector was dropped because construction or load threw. false means it
        // exists but isLoaded() reports false.
        return loaded == null ? "unavailable" : (loaded ? "ok" : "loading");
    }

    private void tryLoadModel() {
        try {
            // openFd works only on assets stored uncompressed in the APK. The model is
            // memory-mapped read-only at the asset's offset inside the package.
            MappedByteBuffer mb;
            try (AssetFileDescriptor fd = ctx.getAssets().openFd(MODEL_ASSET_PATH);
                 FileInputStream fis = new FileInputStream(fd.getFileDescriptor())) {
                mb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY,
                        fd.getStartOffset(), fd.getDeclaredLength());
            }
            // The interpreter is reached by reflection. Without the TensorFlow Lite class this
            // throws, and the outer catch selects heuristic mode.
            Class<?> interp = Class.forName("org.tensorflow.lite.Interpreter");
            Constructor<?> ctor = interp.getConstructor(ByteBuffer.class);
            tfliteInterpreter = ctor.newInstance(mb);
            modelLoaded = true;
            Log.i(TAG, "TFLite model loaded: " + MODEL_ASSET_PATH);

            // Threat classifier (engine gate)
            try {
                MappedByteBuffer tmb;
                try (AssetFileDescriptor tfd = ctx.getAssets().openFd(THREAT_MODEL_ASSET);
                     FileInputStream tfis = new FileInputStream(tfd.getFileDescriptor())) {
                    tmb = tfis.getChannel().map(FileChannel.MapMode.READ_ONLY,
                            tfd.getStartOffset(), tfd.getDeclaredLength());
                }
                threatInterpreter = ctor.newInstance(tmb);
                Log.i(TAG, "Threat classifier (engine gate) loaded: " + THREAT_MODEL_ASSET);
            } catch (Throwable t) {
                threatInterpreter = null;
                Log.w(TAG, "threat classifier unavailable: " + t.getMessage());
            }

            // Platform classifier (piston vs turbine; advisory engine-aircraft corroboration)
            try {
                MappedByteBuffer pmb;
                try (AssetFileDescriptor pfd = ctx.getAssets().openFd(PLATFORM_MODEL_ASSET);
                     FileInputStream pfis = new FileInputStream(pfd.getFileDescriptor())) {
                    pmb = pfis.getChannel().map(FileChannel.MapMode.READ_ONLY,
                            pfd.getStartOffset(), pfd.getDeclaredLength());
                }
                platformInterpreter = ctor.newInstance(pmb);
                Log.i(TAG, "Platform classifier (piston/turbine) loaded: " + PLATFORM_MODEL_ASSET);
            } catch (Throwable t) {
                platformInterpreter = null;   // engine alerts stay generic
                Log.w(TAG, "platform classifier unavailable: " + t.getMessage());
            }
        } catch (Throwable t) {
            modelLoaded = false;
            Log.w(TAG, "TFLite unavailable, heuristic mode: " + t.getMessage());
        }
        // The trained drone detectors are independent of YAMNet's availability, so load them
        // regardless of `modelLoaded`.
        try {
            droneDetector = new DroneDetectorTflite();
            droneDetector.load(ctx);
        } catch (Throwable t) {
            droneDetector = null;
            Log.w(TAG, "drone detector unavailable: " + t.getMessage());
        }
        try {
            droneDetectorV2 = new DroneDetectorV2Tflite();
            droneDetectorV2.load(ctx);
        } catch (Throwable t) {
            droneDetectorV2 = null;
            Log.w(TAG, "drone detector v2 unavailable: " + t.getMessage());
        }
        try {
            droneDetectorLm = new DroneDetectorLmTflite();
            droneDetectorLm.load(ctx);
        } catch (Throwable t) {
            droneDetectorLm = null;
            Log.w(TAG, "loitering-munition detector unavailable: " + t.getMessage());
        }
    }

    /** Reorder src[writeIdx..] into dst[0.. src.length) with src's tail after rotate point. */
    static void deRotate(short[] src, int writeIdx, short[] dst) {
        // Example: with length 48000 and writeIdx 6000, src[6000..48000) lands at dst[0..42000)
        // and src[0..6000) follows it, so the output is oldest sample first.
        int tail = src.length - writeIdx;
        System.arraycopy(src, writeIdx, dst, 0, tail);
        System.arraycopy(src, 0, dst, tail, writeIdx);
    }

    private void audioLoop() {
        // This reset runs before the first hop is offered, and the queue hand-off orders it before
        // processHop reads writeIdx on the other thread.
        writeIdx = 0;
        Arrays.fill(window, (short) 0);

        // Hop smaller than window for overlap (250 ms hop, 1 s window => 75% overlap).
        final int hop = HOP_SAMPLES;

        while (running.get()) {
            // A fresh buffer per hop, trimmed only on short reads.
            short[] buf = new short[hop];
            int read = recorder.read(buf, 0, hop);
            // A zero or error return just retries; the loop ends only when running is cleared.
            if (read <= 0) continue;
            // Trimming keeps buf.length equal to the samples actually read, because processLoop
            // passes buf.length as the read count.
            if (read < hop) buf = Arrays.copyOf(buf, read);
            // flight recorder — source of the trigger-capture pre-roll
            record(buf, read);
            // Detectors run on their own executors.
            feedDetectors(buf, read);
            // 40 slots hold 10 s of 250 ms hops. Only this thread offers and the consumer only
            // removes, so the second offer after poll always finds room.
            if (!hopQueue.offer(buf)) {
                hopQueue.poll();   // queue full: drop the oldest hop
                hopQueue.offer(buf);
                hopsQueueDropped++;
            }
            hopsCaptured++;
            if ((hopsCaptured % 400) == 0) {
                Log.i(TAG, String.format(Locale.US,
                        "capture: %d hops, %d dropped from the per-hop queue, skipped busy v2 %d lm %d, queue %d",
                        hopsCaptured, hopsQueueDropped, detSkippedBusy, lmSkippedBusy, hopQueue.size()));
            }
        }
    }

    /** Drains the hop queue and runs the rolling-window classifiers on each hop. */
    private void processLoop() {
        while (running.get()) {
            short[] buf;
            try {
                // The 250 ms timeout lets the loop notice running going false within about one hop
                // after stop().
                buf = hopQueue.poll(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (buf != null) {
                processHop(buf, buf.length);
            }
        }
    }

    /** Test entry point: recorder, detectors and classifiers together on the caller's thread,
     *  the way an {@link android.media.AudioRecord} read drives the loop. */
    void onAudio(short[] buf, int read) {
        record(buf, read);
        // Without start() the executors are null, so feedDetectors runs the detectors inline here.
        feedDetectors(buf, read);
        processHop(buf, read);
    }

    private void record(short[] buf, int read) {
        try {
            if (flightRecorder != null) flightRecorder.appendAudio(buf, read);
        } catch (Throwable ignored) { }
    }

    private void processHop(short[] buf, int read) {
        // shift into rolling window
        int toCopy = Math.min(read, WINDOW_SAMPLES);
        int firstSeg = Math.min(toCopy, WINDOW_SAMPLES - writeIdx);
        System.arraycopy(buf, 0, window, writeIdx, firstSeg);
        int secondSeg = toCopy - firstSeg;
        if (secondSeg > 0) {
            System.arraycopy(buf, firstSeg, window, 0, secondSeg);
            writeIdx = secondSeg;
        } else {
            // The modulo wraps writeIdx back to 0 when a hop ends exactly at the array end.
            writeIdx = (writeIdx + firstSeg) % WINDOW_SAMPLES;
        }

        // produce a yamnet-aligned contiguous view
        deRotate(window, writeIdx, ordered);

        try {
            processWindow(ordered);
        } catch (Throwable t) {
            Log.w(TAG, "processWindow failed", t);
        }
    }

    /** Test seam: loads all models from the APK assets. */
    void loadModelsForTest(Context c) {
        this.ctx = c;
        tryLoadModel();
    }

    /** Test seam: unloads the v2 model so {@link #detectorsReadyForTest} reports the
     *  partial-load condition. */
    void dropV2ModelForTest() {
        if (droneDetectorV2 != null) droneDetectorV2.unloadForTest();
    }

    /** Test check: YAMNet plus the v2 and LM detectors are all loaded. */
    boolean detectorsReadyForTest() {
        return modelLoaded
                && droneDetectorV2 != null && droneDetectorV2.isLoaded()
                && droneDetectorLm != null && droneDetectorLm.isLoaded();
    }

    /**
     * Root mean square of the 16-bit PCM samples. Used to gate out silent windows before
     * the heavier classifiers run.
     *
     * @param buf the raw audio PCM 16-bit short signal array.
     * @return the RMS amplitude; below {@code SILENCE_RMS} the window counts as silence.
     */
    static double rms(short[] buf) {
        double sum = 0;
        for (short s : buf) sum += (double) s * s;
        // Math.max keeps an empty buffer from dividing by zero. The result is 0, which counts as
        // silence.
        return Math.sqrt(sum / Math.max(1, buf.length));
    }

    private void processWindow(short[] buf) {
        // Silence gate: model and heuristic both bail before any inference.
        totalWindows++;
        double level = rms(buf);
        lastRms = level;
        long now = System.currentTimeMillis();
        long since = now - lastInferMs;
        // lastInferMs starts at 0, so the first window always runs.
        if (shouldSkip(level, since)) {
            gatedWindows++;
            if (gatedWindows % 400 == 0) {
                Log.d(TAG, String.format(Locale.US,
                        "silence gate: skipped %d of %d windows (%.0f%%), last rms %.0f",
                        gatedWindows, totalWindows, 100.0 * gatedWindows / totalWindows, level));
            }
            return;
        }
        lastInferMs = now;

        if (modelLoaded && tfliteInterpreter != null) {
            runYamnet(buf);
        } else {
            // heuristic fallback (harmonic-structure algorithm)
            runHeuristic(buf, computeLogMelSpectrogram(buf));
        }
    }

    /** Silence-gate accounting for the verification report. */
    public double gatedFraction() {
        return totalWindows == 0 ? 0.0 : (double) gatedWindows / totalWindows;
    }

    // ----- Drone-score distribution instrumentation (FP-tuning visibility) -----
    private static final int SCORE_BINS = 20;
    private final long[] scoreHist = new long[SCORE_BINS];
    private long scoreCount;
    private float scoreMax;
    private static final long SCORE_REPORT_MS = 60_000L;

    /** Record one inference's drone-class score into a 20-bin histogram over [0,1]. */
    private void observeScore(float droneScore) {
        // A score of 1.0 gives bin 20 and is clamped into the top bin; a NaN score casts to 0.
        int bin = (int) (droneScore * SCORE_BINS);
        if (bin < 0) bin = 0;
        if (bin >= SCORE_BINS) bin = SCORE_BINS - 1;
        scoreHist[bin]++;
        scoreCount++;
        if (droneScore > scoreMax) scoreMax = droneScore;

        long now = System.currentTimeMillis();
        // lastScoreReportMs starts at 0, so the first report comes once 20 scores exist, then at
        // most once a minute. The percentages count whole bins by their lower edge.
        if ((now - lastScoreReportMs) >= SCORE_REPORT_MS && scoreCount >= SCORE_BINS) {
            lastScoreReportMs = now;
            double pOver40 = 0, pOver55 = 0;
            for (int i = 0; i < SCORE_BINS; i++) {
                double lo = i / (double) SCORE_BINS;
                if (lo >= DRONE_THRESH) pOver55 += scoreHist[i];
                if (lo >= 0.40) pOver40 += scoreHist[i];
            }
            pOver40 /= scoreCount;
            pOver55 /= scoreCount;
            // tuning signal: P(drone-class raw score > k). Tune DRONE_THRESH from this distribution.
            Log.i(TAG, String.format(Locale.US,
                    "drone-score dist over %d inferences: max=%.2f  p(>=0.40)=%.3f%%  p(>=%.2f)=%.3f%%  hist=%s",
                    scoreCount, scoreMax, pOver40 * 100, DRONE_THRESH, pOver55 * 100,
                    histString()));
        }
    }

    private String histString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SCORE_BINS; i++) {
            if (scoreHist[i] == 0) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%.2f:%d", i / (double) SCORE_BINS, scoreHist[i]));
        }
        return sb.toString();
    }

    /**
     * Runs the threat classifier on the YAMNet input to score the engine class. When the engine
     * gate trips, the platform classifier tells piston from turbine engines and an advisory is
     * posted.
     *
     * @param feat the YAMNet input buffer of the current window.
     * @param buf the current audio window.
     */
    private void runThreatClassifier(ByteBuffer feat, short[] buf) {
        // These are cleared first so the flight recorder never pairs this window with scores from
        // an earlier one when the classifier is missing or throws.
        lastEngineScore = Float.NaN;
        lastTurbineScore = Float.NaN;
        lastEngineAdvisory = false;
        if (threatInterpreter == null) return;
        try {
            // The YAMNet run has already read this buffer, so it is rewound before reuse.
            feat.rewind();
            float[][] out = new float[1][THREAT_CLASSES];
            if (threatRun == null) {
                Class<?> interp = threatInterpreter.getClass();
                threatRun = interp.getMethod("run", Object.class, Object.class);
            }
            threatRun.invoke(threatInterpreter, feat, out);
            float engineScore = out[0][THREAT_ENGINE_IDX];
            lastEngineScore = engineScore;
            // Engine gate trips on a sustained engine score; then the platform classifier
            // picks the advisory type.
            if (engineGate.offer(engineScore, System.currentTimeMillis())) {
                // The platform classifier runs only on windows where the gate trips.
                int platform = classifyPlatform(feat);
                if (platform == PLAT_PISTON_IDX) {
                    postEnginePlatform(true, engineScore);
                    lastEngineAdvisory = true;
                } else if (platform == PLAT_TURBINE_IDX) {
                    postEnginePlatform(false, engineScore);
                    lastEngineAdvisory = true;
                } else if (platform == PLAT_ABSENT) {
                    // No platform verdict available: generic engine-aircraft advisory.
                    postEngineAircraftGeneric(engineScore);
                    lastEngineAdvisory = true;
                }
                // PLAT_VETO (a non-engine class won): nothing is posted.
            }
        } catch (Throwable t) {
            Log.w(TAG, "threat classifier run failed", t);
        }
    }

    /**
     * Runs the platform classifier. Only an engine class winning the argmax yields a platform;
     * any other winner vetoes the call.
     *
     * @return PLAT_PISTON_IDX / PLAT_TURBINE_IDX / PLAT_ABSENT / PLAT_VETO
     */
    private int classifyPlatform(ByteBuffer feat) {
        if (platformInterpreter == null) return PLAT_ABSENT;
        try {
            feat.rewind();
            float[][] out = new float[1][PLATFORM_CLASSES];
            if (platformRun == null) {
                platformRun = platformInterpreter.getClass()
                        .getMethod("run", Object.class, Object.class);
            }
            platformRun.invoke(platformInterpreter, feat, out);
            lastTurbineScore = out[0][PLAT_TURBINE_IDX];
            // Ties keep the lower index, and an equal piston and turbine score resolves to piston
            // below.
            int best = 0;
            for (int i = 1; i < PLATFORM_CLASSES; i++) {
                if (out[0][i] > out[0][best]) best = i;
            }
            if (best != PLAT_PISTON_IDX && best != PLAT_TURBINE_IDX) {
                return PLAT_VETO;
            }
            // engine-vs-engine: the larger of the two engine scores decides
            return out[0][PLAT_PISTON_IDX] >= out[0][PLAT_TURBINE_IDX]
                    ? PLAT_PISTON_IDX : PLAT_TURBINE_IDX;
        } catch (Throwable t) {
            // Any failure counts as no verdict, which still yields the generic engine advisory
            // rather than a veto.
            return PLAT_ABSENT;
        }
    }

    /** Generic engine-aircraft advisory (no platform verdict): air-vs-ground is ambiguous on
     *  sound alone, so this corroborates — it never claims an airborne threat. */
    private void postEngineAircraftGeneric(float score) {
        try {
            DetectionBus.get().post(new BusDetection(BusDetection.Type.ACOUSTIC_ENGINE_AIRCRAFT)
                    .from("AcousticPropCnn")
                    .identifier("engine_aircraft/acoustic")
                    .label("Engine-aircraft (acoustic): piston or turbine engine")
                    .summary(String.format(Locale.US,
                            "Aircraft-engine acoustic signature (score %.2f) \u2014 distinct"
                                    + " from an electric multirotor. Air-vs-ground ambiguous;"
                                    + " advisory \u2014 corroborate with RF / Remote-ID / fleet"
                                    + " before treating as an airborne threat.", score))
                    .severity(BusDetection.Severity.MEDIUM)
                    .confidence(score));
            Log.i(TAG, String.format(Locale.US,
                    "engine-aircraft acoustic advisory score=%.2f", score));
        } catch (Throwable t) { /* advisory posting is best-effort */ }
    }

    /** Engine advisory by platform class — piston (Shahed/Geran-type) or turbine
     *  (jet/turboprop): air-vs-ground ambiguous on sound alone, so they corroborate
     *  (RF/RemoteID/fleet) rather than imply an airborne threat. */
    private void postEnginePlatform(boolean piston, float score) {
        try {
            BusDetection.Type t = piston
                    ? BusDetection.Type.ACOUSTIC_PISTON_UAV
                    : BusDetection.Type.ACOUSTIC_TURBINE_UAV;
            String label = piston
                    ? "Piston UAV (acoustic): Shahed/Geran-type 2-stroke engine"
                    : "Turbine UAV (acoustic): jet / turboprop engine";
            String ident = piston ? "piston_uav/acoustic" : "turbine_uav/acoustic";
            String summary = piston
                    ? "Piston (2-stroke) aircraft-engine acoustic signature (score %.2f) — Shahed/"
                      + "Geran-type, distinct from an electric multirotor. "
                    : "Turbine (jet/turboprop) aircraft-engine acoustic signature (score %.2f). ";
            DetectionBus.get().post(new BusDetection(t)
                    .from("AcousticPropCnn")
                    .identifier(ident)
                    .label(label)
                    .summary(String.format(Locale.US, summary
                            + "Air-vs-ground ambiguous on sound alone; advisory — corroborate with RF "
                            + "/ Remote-ID / fleet before treating as an airborne threat.", score))
                    .severity(BusDetection.Severity.MEDIUM)
                    .confidence(score));
            Log.i(TAG, String.format(Locale.US, "%s acoustic advisory score=%.2f",
                    piston ? "piston-UAV" : "turbine-UAV", score));
        } catch (Throwable t) { /* advisory posting is best-effort */ }
    }

    /** Run the trained drone detector and emit a single, modest-confidence advisory
     *  {@link BusDetection} when it fires persistently. One uncorroborated acoustic source is
     *  not a lock-on: severity is MEDIUM and the confidence is the model's probability. */
    private void runDroneDetector() {
        if (droneDetector == null || !droneDetector.isLoaded()) return;
        float logit;
        try {
            logit = droneDetector.logit(det16k);   // det16k filled by runYamnet's decimation
        } catch (Throwable t) {
            return;
        }
        if (Float.isNaN(logit)) return;
        detWindows++;
        // Any non-firing window resets the streak; a NaN logit returns above and leaves it
        // unchanged.
        detStreak = DroneDetectorTflite.fires(logit) ? detStreak + 1 : 0;
        long now = System.currentTimeMillis();
        // The streak is not cleared after a post, so a sustained target re-posts every 10 s.
        if (detStreak >= DET_PERSIST_WINDOWS && (now - lastDetEmitMs) >= DET_EMIT_COOLDOWN_MS) {
            lastDetEmitMs = now;
            detFires++;
            float prob = DroneDetectorTflite.probability(logit);
            try {
                DetectionBus.get().post(new BusDetection(BusDetection.Type.ACOUSTIC_DRONE)
                        .from("AcousticPropCnn")
                        .identifier("acoustic-detector")
                        .label(String.format(Locale.US, "Drone (acoustic detector, %.0f%%)", prob * 100))
                        .summary(String.format(Locale.US,
                                "Trained acoustic detector fired (logit %.1f). Single uncorroborated "
                                        + "source — confirm with RF / Remote-ID before acting.", logit))
                        .severity(BusDetection.Severity.MEDIUM)
                        .confidence(prob)
                        .modulation("detector.tflite"));
                Log.i(TAG, String.format(Locale.US, "drone-detector FIRE logit=%.2f p=%.3f (%d fires / %d windows)",
                        logit, prob, detFires, detWindows));
            } catch (Throwable t) {
                // keep inferring; detection bus posting is advisory
            }
        }
        if ((detWindows % 400) == 0) {
            Log.d(TAG, String.format(Locale.US, "drone-detector: %d windows, %d fires, last logit=%.2f",
                    detWindows, detFires, logit));
        }
    }

    /** Decimate the fresh hop into the v2 spectrogram and trigger the v2 and LM detectors on
     *  their own executors, skipping a detector that is still busy. */
    private void feedDetectors(short[] buf, int read) {
        if (droneDetectorV2 == null) return;
        // This runs on the capture thread for every hop, so the spectrogram input stays continuous
        // while inference is throttled or busy.
        int n = det2Decim.process(buf, read, 1f / 32768f, det2Buf);
        droneDetectorV2.push(det2Buf, n);
        boolean v1Ready = droneDetectorV2.isLoaded();
        boolean lmReady = droneDetectorLm != null && droneDetectorLm.isLoaded();
        // Audio is pushed above even when neither detector is ready.
        if (!v1Ready && !lmReady) return;
        if (!droneDetectorV2.spectrogramReady()) return;
        long now = System.currentTimeMillis();
        // v2 runs at most once per second, and LM is submitted at most every 2.5 s.
        boolean wantV2 = v1Ready && (now - lastDet2InferMs) >= 1000L;
        boolean wantLm = lmReady && (now - lastLmSubmitMs) >= 2500L;
        if (!wantV2 && !wantLm) return;

        // The inline path is also taken whenever start() has not created the executors, as when
        // onAudio drives the pipeline.
        if (syncDetectorsForTest || detExec == null || lmExec == null) {
            // Inline path (tests, or no executors): one snapshot shared by both detectors.
            DroneDetectorV2Tflite.Window frozen = droneDetectorV2.captureWindow();
            if (frozen == null) return;
            if (wantV2) {
                lastDet2InferMs = now;
                timedV2(now, frozen);
            }
            if (wantLm) {
                lastLmSubmitMs = now;
                timedLm(now, frozen);
            }
            return;
        }

        // Skip only the detector that is still running.
        if (wantV2 && detBusy.get()) {
            detSkippedBusy++;
            wantV2 = false;
        }
        if (wantLm && lmBusy.get()) {
            lmSkippedBusy++;
            wantLm = false;
        }
        if (!wantV2 && !wantLm) return;

        // One captured window is handed to both tasks.
        DroneDetectorV2Tflite.Window frozen = droneDetectorV2.captureWindow();
        if (frozen == null) return;
        if (wantV2) {
            lastDet2InferMs = now;
            submit(detExec, detBusy, () -> timedV2(now, frozen));
        }
        if (wantLm) {
            lastLmSubmitMs = now;
            submit(lmExec, lmBusy, () -> timedLm(now, frozen));
        }
    }

    private void submit(ExecutorService exec, AtomicBoolean busy, Runnable task) {
        // busy is set before the hand-off, so the next hop already sees the detector as busy while
        // its task is still queued.
        busy.set(true);
        try {
            exec.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.w(TAG, "detector run failed", t);
                } finally {
                    busy.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            busy.set(false);   // stopped mid-handoff
        }
    }

    private void timedV2(long now, DroneDetectorV2Tflite.Window w) {
        long t0 = SystemClock.elapsedRealtime();
        scoreV2(now, w);
        v2RunMs += SystemClock.elapsedRealtime() - t0;
        // This logs every 120 v2 windows, at least 2 minutes apart, since v2 runs at most once a
        // second.
        if (det2Windows > 0 && det2Windows % 120 == 0) {
            Log.i(TAG, String.format(Locale.US,
                    "detector timing: v2 %.0f ms avg over %d, lm %.0f ms avg over %d",
                    v2RunMs / (double) det2Windows, det2Windows,
                    lmRunMs / (double) Math.max(1, lmWindows), lmWindows));
        }
    }

    private void timedLm(long now, DroneDetectorV2Tflite.Window w) {
        long t0 = SystemClock.elapsedRealtime();
        long before = lmWindows;
        runLmDetector(now, w);
        // runLmDetector has its own 2.5 s throttle and may return without inferring. Time is added
        // only when lmWindows grew, so the average covers real inferences.
        if (lmWindows > before) lmRunMs += SystemClock.elapsedRealtime() - t0;
    }

    /** Instrumentation-test barrier: block until both detector executors have gone idle. */
    void awaitDetectorsForTest() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Returns silently after 10 s even if a detector is still busy.
        while ((detBusy.get() || lmBusy.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private void scoreV2(long now, DroneDetectorV2Tflite.Window win) {
        float logit;
        try {
            logit = droneDetectorV2.logitOf(win);
        } catch (Throwable t) {
            return;
        }
        if (Float.isNaN(logit)) return;
        det2Windows++;
        boolean fire = droneDetectorV2.accept(logit)
                && (now - lastDet2EmitMs) >= DET2_EMIT_COOLDOWN_MS;
        try {
            if (flightRecorder != null) {
                flightRecorder.appendDetector(System.currentTimeMillis(), "v2",
                        win.levelDb, new float[] {logit}, fire ? 0 : -1);
            }
        } catch (Throwable ignored) { }
        if (!fire) {
            if ((det2Windows % 120) == 0) {
                Log.d(TAG, String.format(Locale.US, "drone-detector-v2: %d windows, %d fires, last logit=%.2f",
                        det2Windows, det2Fires, logit));
            }
            return;
        }
        lastDet2EmitMs = now;
        det2Fires++;
        float prob = DroneDetectorV2Tflite.probability(logit);
        try {
            DetectionBus.get().post(new BusDetection(BusDetection.Type.ACOUSTIC_DRONE)
                    .from("AcousticPropCnn")
                    .identifier("acoustic-detector-v2")
                    .label(String.format(Locale.US, "Drone (acoustic v2, %.0f%%)", prob * 100))
                    .summary(String.format(Locale.US,
                            "Log-frequency detector fired over 9.75 s (logit %.1f). Measured "
                                    + "64.5%% of drones within 50 m at ~1 false alarm/hour on held-out "
                                    + "outdoor audio. Still one acoustic source — confirm with RF / "
                                    + "Remote-ID.", logit))
                    .severity(BusDetection.Severity.MEDIUM)
                    .confidence(prob)
                    .modulation("detector_v2.tflite"));
            Log.i(TAG, String.format(Locale.US, "drone-detector-v2 FIRE logit=%.2f p=%.3f level=%.1f dBFS (%d fires / %d windows)",
                    logit, prob, win.levelDb, det2Fires, det2Windows));
        } catch (Throwable t) {
            // advisory posting is best-effort
        }
        if ((det2Windows % 120) == 0) {
            Log.d(TAG, String.format(Locale.US, "drone-detector-v2: %d windows, %d fires, last logit=%.2f",
                    det2Windows, det2Fires, logit));
        }
    }

    /** Runs the loitering-munition detector on the shared spectrogram window and posts an
     *  advisory when a class fires outside its per-class cooldown. */
    private void runLmDetector(long now, DroneDetectorV2Tflite.Window win) {
        if (droneDetectorLm == null || !droneDetectorLm.isLoaded()) return;
        // This second throttle sits on the inference itself, so it covers both the executor and
        // inline paths.
        if ((now - lastLmInferMs) < 2500L || win.spec == null) return;
        lastLmInferMs = now;
        float[] logits;
        try {
            logits = droneDetectorLm.logits(win.spec);
        } catch (Throwable t) {
            return;
        }
        if (logits == null) return;
        lmWindows++;

        int firing = DroneDetectorLmTflite.firing(logits);
        // firing is a class index, or negative when none fires. The cooldown is kept per class, so
        // one class posting does not hold back another.
        boolean fire = firing >= 0 && (now - lastLmEmitMs[firing]) >= LM_EMIT_COOLDOWN_MS;
        try {
            if (flightRecorder != null) {
                flightRecorder.appendDetector(System.currentTimeMillis(), "lm",
                        win.levelDb, logits, fire ? firing : -1);
            }
        } catch (Throwable ignored) { }
        if (fire) {
            lastLmEmitMs[firing] = now;
            lmFires[firing]++;
            float prob = DroneDetectorLmTflite.probability(logits[firing]);
            // Index 1 maps to the turbine type and every other index to piston; only index 2 gets
            // MEDIUM severity.
            BusDetection.Type type = firing == 1
                    ? BusDetection.Type.ACOUSTIC_TURBINE_UAV : BusDetection.Type.ACOUSTIC_PISTON_UAV;
            BusDetection.Severity severity = firing == 2
                    ? BusDetection.Severity.MEDIUM : BusDetection.Severity.HIGH;
            try {
                DetectionBus.get().post(new BusDetection(type)
                        .from("AcousticPropCnn")
                        .identifier("acoustic-lm/" + DroneDetectorLmTflite.CLASS_NAMES[firing])
                        .label(DroneDetectorLmTflite.DISPLAY[firing])
                        .summary(String.format(Locale.US,
                                "Loitering-munition acoustic detector fired over 9.75 s (logit %.1f, "
                                        + "threshold %.1f), %s. %s Acoustic only - corroborate with RF / "
                                        + "Remote-ID / visual.",
                                logits[firing], DroneDetectorLmTflite.THRESHOLD_LOGIT[firing],
                                DroneDetectorLmTflite.EVIDENCE[firing],
                                DroneDetectorLmTflite.MEASURED[firing]))
                        .severity(severity)
                        .confidence(prob)
                        .modulation("detector_lm.tflite"));
                Log.i(TAG, String.format(Locale.US,
                        "lm-detector FIRE %s logit=%.2f p=%.3f (%d fires / %d windows)",
                        DroneDetectorLmTflite.CLASS_NAMES[firing], logits[firing], prob,
                        lmFires[firing], lmWindows));
            } catch (Throwable t) {
                // advisory posting is best-effort
            }
        }
        // This reads logits[0..2], so the model output needs at least three entries. 48 windows at
        // 2.5 s is at least 2 minutes.
        if ((lmWindows % 48) == 0) {
            Log.d(TAG, String.format(Locale.US, "lm-detector: %d windows, fires %d/%d/%d, last %.2f/%.2f/%.2f",
                    lmWindows, lmFires[0], lmFires[1], lmFires[2], logits[0], logits[1], logits[2]));
        }
    }

    private void runYamnet(short[] buf) {
        try {
            if (yamnetIn == null) {
                // TFLite takes a raw float input as a direct buffer in native byte order. 15600
                // floats at 4 bytes is 62400 bytes, allocated once and reused for every window.
                yamnetIn = ByteBuffer.allocateDirect(YAMNET_WIN * 4).order(ByteOrder.nativeOrder());
            }
            yamnetIn.clear();
            // keep latest 48k samples; YAMNet wants 16k mono PCM (decimate by 3)
            for (int i = 0; i < YAMNET_WIN; i++) {
                // Reads samples 0 to 46799 of the oldest-first window, which is 15600 outputs
                // times 3 inputs: the oldest 975 ms. The newest 1200 samples are not read.
                int src = i * 3;
                // box: average 3 samples & normalize
                float v = ((float) buf[src] + (float) buf[src + 1] + (float) buf[src + 2]) / 3.0f;
                v /= 32768.0f;
                yamnetIn.putFloat(v);
                // same 16 kHz input for the trained drone detector
                det16k[i] = v;
            }
            yamnetIn.rewind();

            float[][] outputScores = new float[1][3];
            if (yamnetRun == null) {
                Class<?> interp = tfliteInterpreter.getClass();
                yamnetRun = interp.getMethod("run", Object.class, Object.class);
            }
            yamnetRun.invoke(tfliteInterpreter, yamnetIn, outputScores);

            // engine-gate threat classifier on the same window
            runThreatClassifier(yamnetIn, buf);
            // dedicated trained detector on the same window
            runDroneDetector();

            int bestClass = 0;
            float bestScore = outputScores[0][0];
            for (int i = 1; i < 3; i++) {
                float s = outputScores[0][i];
                if (s > bestScore) {
                    bestScore = s;
                    bestClass = i;
                }
            }

            // The score distribution is recorded before the persistence and physics gates.
            observeScore(outputScores[0][0]);   // P(drone-class) on the multirotor column

            // Evidence fusion: physics confirmations and vehicle suppression gate the drone alert.
            AcousticEvidenceFuser.Verdict v =
                    fuser.observe(outputScores[0][0], buf, SAMPLE_RATE, System.currentTimeMillis());
            observeStructure(v);

            // The streak follows column 0 alone, whatever class wins. A window skipped by the
            // silence gate neither extends nor resets it. Three in a row is 750 ms of hops when
            // every window runs.
            if (outputScores[0][0] > DRONE_THRESH) {
                droneStreak++;
            } else {
                droneStreak = 0;
            }

            // Multirotor alerting requires at least one physics confirmation.
            boolean persistedDrone = droneStreak >= PERSIST_WINDOWS;
            boolean physicsConfirmed = v.physicsConfirmations >= 1;
            boolean emittedDetection;
            // Alerting needs four things: column 0 wins, it beats 0.55, it has held for
            // PERSIST_WINDOWS windows, and there is at least one physics confirmation. A fuser
            // suppress verdict still blocks it after that.
            if (bestClass == 0 && bestScore > DRONE_THRESH && persistedDrone && physicsConfirmed) {
                if (v.suppress) {
                    vehicleSuppressions++;
                    Log.i(TAG, "vehicle-suppressed acoustic detection: " + v.explain());
                    emittedDetection = false;
                } else {
                    emit(CLASS_LABELS[0], bestScore, "YAMNet", v);
                    emittedDetection = true;
                }
            } else if (bestClass == 0 && bestScore > DRONE_THRESH && persistedDrone) {
                // neural-only hit: the classifier fired but no physics line
                // corroborates it. Logged, never surfaced.
                unconfirmedByPhysics++;
                if ((unconfirmedByPhysics % 50) == 1) {
                    Log.i(TAG, String.format(Locale.US,
                            "unconfirmed classifier hit #%d (%.2f) - no physics signature (comb %.2f, cepstrum %.2f, modulation %.2f)",
                            unconfirmedByPhysics, bestScore, v.structureScore,
                            v.cepstralStrength, v.modulationStrength));
                }
                emittedDetection = false;
            } else if (bestClass == 1 && bestScore > 0.65f) {
                emit(CLASS_LABELS[1], bestScore, "YAMNet", v);
                emittedDetection = true;
            } else {
                emittedDetection = false;
            }

            if (flightRecorder != null) {
                flightRecorder.appendFeatures(System.currentTimeMillis(), lastRms,
                        outputScores[0], v, emittedDetection,
                        lastEngineScore, lastTurbineScore, lastEngineAdvisory);
            }
            if (triggerCapture != null) {
                // Every inferred window is offered, whether or not a detection was posted.
                triggerCapture.offer(buf, buf.length, outputScores[0][0],
                        outputScores[0], v, System.currentTimeMillis());
            }

        } catch (Throwable t) {
            // Clearing modelLoaded sends every later window to the heuristic until start() loads
            // the models again.
            Log.w(TAG, "YAMNet inference failed, switching to heuristic", t);
            modelLoaded = false;
        }
    }

    private void runHeuristic(short[] buf, float[][] mel) {
        // Fundamental-band FFT search + harmonic structure + tonal contrast (rotors hum at a single
        // blade-pass frequency with integer harmonics; the room is broadband).
        float[] re = new float[FFT_N];
        float[] im = new float[FFT_N];
        // ordered is oldest-first, so this takes the newest 1024 samples, about 21 ms.
        int start = Math.max(0, buf.length - FFT_N);
        for (int i = 0; i < FFT_N; i++) {
            float w = 0.5f * (1f - (float) Math.cos(2 * Math.PI * i / (FFT_N - 1)));
            re[i] = (buf[start + i] / 32768f) * w;
            im[i] = 0f;
        }
        fftRadix2(re, im, FFT_N);
        // 48000/1024 is 46.875 Hz per bin, so lo is 1 and hi is 6: bins 1 to 6, 46.9 to 281 Hz,
        // are searched.
        float hzPerBin = (float) SAMPLE_RATE / FFT_N;   // 46.9 Hz/bin @ 48 kHz
        int lo = (int) (FUND_MIN_HZ / hzPerBin);
        int hi = (int) (FUND_MAX_HZ / hzPerBin);
        int peakBin = -1;
        float peakPow = 0f;
        for (int b = lo; b <= hi && b < FFT_N / 2; b++) {
            float p = re[b] * re[b] + im[b] * im[b];
            if (p > peakPow) {
                peakPow = p;
                peakBin = b;
            }
        }
        if (peakBin < 0 || peakPow < FUND_PWR_FLOOR) {
            qualifyStreak = 0;
            return;
        }
        float fundHz = peakBin * hzPerBin;
        // With 46.875 Hz bins, only bin 1 falls inside the 3.5 Hz hum tolerance: it sits at 46.9
        // Hz, 3.1 Hz from 50.
        if (isMainsHum(fundHz)) {   // mains-coupled electro-acoustic hum, not a rotor
            qualifyStreak = 0;
            return;
        }

        int harmonics = 0;
        // Harmonics 2 to 4 are checked, so at most 3 can count and MIN_HARMONICS of 3 needs all of
        // them. Each is searched over ±2 bins.
        for (int h = 2; h <= 4; h++) {
            int hb = peakBin * h;
            if (hb >= FFT_N / 2) break;
            float ph = 0f;
            for (int j = -2; j <= 2; j++) {
                int bb = hb + j;
                if (bb < 0 || bb >= FFT_N / 2) continue;
                float pp = re[bb] * re[bb] + im[bb] * im[bb];
                if (pp > ph) ph = pp;
            }
            if (ph > HARMONIC_ACCEPT * peakPow) harmonics++;
        }
        float floorEnergy = 0f;
        // At this bin width flo is 21 and fhi is 85.
        int flo = (int) (1000f / hzPerBin), fhi = (int) (4000f / hzPerBin);   // ~1–4 kHz broadband reference
        for (int b = flo; b <= fhi && b < FFT_N / 2; b++) {
            floorEnergy += re[b] * re[b] + im[b] * im[b];
        }
        float floorMean = floorEnergy / Math.max(1, fhi - flo);
        float tonalRatio = (floorEnergy > 1e-9f) ? (peakPow / floorMean) : 0f;

        boolean qualifies = harmonics >= MIN_HARMONICS && tonalRatio > MIN_TONAL_RATIO;
        if (!qualifies) {
            qualifyStreak = 0;
            return;
        }
        // A 10% tolerance is narrower than the 46.9 Hz bin step at every searched fundamental, for
        // example 28 Hz at 281 Hz. Only the same peak bin continues the streak.
        boolean sameCarrier = lastFundHz > 0 && Math.abs(fundHz - lastFundHz) <= lastFundHz * 0.10f;
        qualifyStreak = sameCarrier ? qualifyStreak + 1 : 1;
        lastFundHz = fundHz;
        if (qualifyStreak < PERSIST_WINDOWS) return;

        // This is a logistic centered on MIN_TONAL_RATIO with scale 4. A ratio of 20 gives 0.88,
        // before the 0.70 cap. Qualifying ratios exceed 12, so conf always lands between 0.5 and
        // 0.70.
        float p = (float) (1.0 / (Math.exp(-(tonalRatio - MIN_TONAL_RATIO) / 4.0) + 1.0));
        float conf = Math.min(0.70f, Math.max(0.45f, p));
        String label = String.format(Locale.US, "possible multirotor (f0=%.0fHz, %d harmonics)",
                fundHz, harmonics);
        emit(label, conf, "heuristic");
    }

    private double lastRms;   // RMS of the most recent evaluated window (for flight-recorder meta)
    private long lastInferMs;

    private void emit(String label, float conf, String mod) {
        emit(label, conf, mod, null);
    }

    /** Acoustic detection kind: multirotor/drone labels map to ACOUSTIC_DRONE, everything else
     *  to ACOUSTIC_ENGINE_AIRCRAFT. */
    static BusDetection.Type busTypeFor(String label) {
        // Matching is by substring, so the heuristic's "possible multirotor" label maps to
        // ACOUSTIC_DRONE and "aircraft" maps to ACOUSTIC_ENGINE_AIRCRAFT.
        return (label != null && (label.contains("drone") || label.contains("multirotor")))
                ? BusDetection.Type.ACOUSTIC_DRONE : BusDetection.Type.ACOUSTIC_ENGINE_AIRCRAFT;
    }

    private void emit(String label, float conf, String mod,
                      AcousticEvidenceFuser.Verdict v) {
        long now = System.currentTimeMillis();
        // One cooldown is shared by all labels, so a drone post suppresses an aircraft post within
        // the same second, and the reverse.
        if (now - lastEmitMs < EMIT_COOLDOWN_MS) return;
        lastEmitMs = now;
        boolean isDrone = label.contains("drone") || label.contains("multirotor");
        boolean corroborated = v != null && v.corroboratingLines >= 2;
        // Non-drone labels are always LOW. For drone labels, two corroborating lines plus conf
        // above 0.7 gives HIGH, either one alone gives MEDIUM, and neither gives LOW.
        BusDetection.Severity sev = !isDrone
                ? BusDetection.Severity.LOW
                : (corroborated && conf > 0.7f) ? BusDetection.Severity.HIGH
                : (corroborated || conf > 0.7f) ? BusDetection.Severity.MEDIUM
                : BusDetection.Severity.LOW;
        String msg = corroborated
                ? String.format(Locale.US, "Acoustic: %s (%.0f%%, corroborated)", label, conf * 100)
                : String.format(Locale.US, "Acoustic: %s (%.0f%%)", label, conf * 100);
        String notes = ("YAMNet".equals(mod)
                ? "YAMNet acoustic model (AudioSet transfer)" : "heuristic fallback (model not loaded)");
        if (v != null) notes = notes + " \u00b7 " + v.explain();
        DetectionBus.get().post(new BusDetection(busTypeFor(label))
                .from("AcousticPropCnn")
                .label(msg)
                .severity(sev)
                .confidence(conf)
                .modulation(mod)
                .notes(notes));
    }

    /** Distribution tuning for the rotor-structure evidence line, mirroring the
     *  drone-score instrumentation. Telemetry only; no alert control. */
    private void observeStructure(AcousticEvidenceFuser.Verdict v) {
        structCount++;
        structSum += v.structureScore;
        windSum += v.windIndex;
        if (v.structureScore > structMax) structMax = v.structureScore;
        if (v.corroboratingLines >= 2) structCorroborating++;
        // 0.45 is a reporting cut for this log only.
        if (v.structureScore >= 0.45) structOverThreshold++;
        int bin = (int) (v.structureScore * SCORE_BINS);
        structHist[Math.max(0, Math.min(SCORE_BINS - 1, bin))]++;
        long now = System.currentTimeMillis();
        if ((now - lastStructReportMs) >= SCORE_REPORT_MS && structCount >= SCORE_BINS) {
            lastStructReportMs = now;
            StringBuilder hist = new StringBuilder();
            for (int i = 0; i < SCORE_BINS; i++) {
                if (structHist[i] == 0) continue;
                if (hist.length() > 0) hist.append(' ');
                hist.append(String.format(Locale.US, "%.2f:%d", i / (double) SCORE_BINS, structHist[i]));
            }
            // The usable, background, cepstrum and modulation figures come from the latest
            // verdict, not from running totals.
            Log.i(TAG, String.format(Locale.US,
                    "rotor-structure over %d windows: mean=%.3f max=%.3f single-window>=thresh=%.2f%% corroborating(persisted)=%.2f%% wind=%.3f vehicle-suppressed=%d structure-usable=%s (background %.0f%%, persistent-source %.0f Hz) cep=%.2f mod=%.2f unconfirmed=%d hist=%s",
                    structCount, structSum / structCount, structMax,
                    100.0 * structOverThreshold / structCount,
                    100.0 * structCorroborating / structCount,
                    windSum / structCount, vehicleSuppressions,
                    v.structureUsable ? "yes" : "NO", 100.0 * v.backgroundRate, v.onBackgroundToneHz,
                    v.cepstralStrength, v.modulationStrength, unconfirmedByPhysics, hist));
        }
    }

    /** Vehicle passages blocked by the evidence fuser. */
    public long vehicleSuppressionCount() { return vehicleSuppressions; }
    /** Neural-only over-threshold hits with no physics corroboration (never surfaced). */
    public long unconfirmedCount() { return unconfirmedByPhysics; }

    // ----- MEL spectrogram + simple radix-2 Cooley-Tukey FFT helpers (used by the heuristic path) -----

    private float[][] computeLogMelSpectrogram(short[] buf) {
        float[][] mel = new float[N_FRAMES][N_MEL];
        float[] re = new float[FFT_N];
        float[] im = new float[FFT_N];
        // This spreads 40 frames evenly. For 48000 samples the step is 46976/39 = 1204, so the
        // last frame starts at 46956 and ends at 47980.
        int step = Math.max(1, (buf.length - FFT_N) / Math.max(1, N_FRAMES - 1));

        for (int t = 0; t < N_FRAMES; t++) {
            int start = t * step;
            // The clamp keeps the last frame inside shorter buffers.
            if (start + FFT_N > buf.length) start = buf.length - FFT_N;
            // Hann window
            for (int i = 0; i < FFT_N; i++) {
                float w = 0.5f * (1f - (float) Math.cos(2 * Math.PI * i / (FFT_N - 1)));
                re[i] = (buf[start + i] / 32768f) * w;
                im[i] = 0f;
            }
            fftRadix2(re, im, FFT_N);

            for (int m = 0; m < N_MEL; m++) {
                float sum = 0;
                for (int k = 0; k < FFT_N / 2; k++) {
                    float p = re[k] * re[k] + im[k] * im[k];
                    sum += p * melFilterCache[m * (FFT_N / 2) + k];
                }
                // Adding 1e-10 keeps log10 finite on an all-zero frame.
                mel[t][m] = (float) Math.log10(sum + 1e-10);
            }
        }
        return mel;
    }

    private float[] buildMelFilterbank() {
        float[] filters = new float[N_MEL * (FFT_N / 2)];
        float minMel = hzToMel(MEL_MIN_HZ);
        float maxMel = hzToMel(MEL_MAX_HZ);

        float[] centers = new float[N_MEL + 2];
        for (int i = 0; i < centers.length; i++) {
            // There are N_MEL+2 points evenly spaced in mel between 50 and 8000 Hz. Filter m rises
            // from point m to m+1 and falls to m+2.
            centers[i] = minMel + (maxMel - minMel) * i / (N_MEL + 1);
        }
        float[] hz = new float[centers.length];
        for (int i = 0; i < hz.length; i++) hz[i] = melToHz(centers[i]);

        for (int m = 0; m < N_MEL; m++) {
            float lo = hz[m] / ((float) SAMPLE_RATE / FFT_N);
            float ce = hz[m + 1] / ((float) SAMPLE_RATE / FFT_N);
            float hi = hz[m + 2] / ((float) SAMPLE_RATE / FFT_N);
            for (int k = 0; k < FFT_N / 2; k++) {
                float kf = k;
                float w = 0;
                // Bin positions are fractional. Math.max(1, ...) keeps each slope's divisor at
                // least one bin wide.
                if (kf >= lo && kf <= ce) w = (kf - lo) / Math.max(1, ce - lo);
                else if (kf > ce && kf <= hi) w = (hi - kf) / Math.max(1, hi - ce);
                filters[m * (FFT_N / 2) + k] = w < 0 ? 0 : w;
            }
        }
        return filters;
    }

    private static float hzToMel(float hz) {
        // This is the common 2595·log10(1 + f/700) mel formula, and melToHz is its inverse: 700 Hz
        // maps to about 781 mel.
        return 2595f * (float) Math.log10(1f + hz / 700f);
    }

    private static float melToHz(float mel) {
        return 700f * ((float) Math.pow(10, mel / 2595f) - 1f);
    }

    /** In-place radix-2 Cooley-Tukey FFT. Dims must be a power of 2. */
    private void fftRadix2(float[] re, float[] im, int n) {
        // Bit reversal
        int j = 0;
        // This is the bit-reversal permutation. n must be a power of two, and FFT_N is 1024.
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float tr = re[i]; re[i] = re[j]; re[j] = tr;
                float ti = im[i]; im[i] = im[j]; im[j] = ti;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            float wlenRe = (float) Math.cos(ang);
            float wlenIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float wRe = 1f;
                float wIm = 0f;
                for (int k = 0; k < len / 2; k++) {
                    int u = i + k;
                    int v = i + k + len / 2;
                    float vRe = re[v] * wRe - im[v] * wIm;
                    float vIm = re[v] * wIm + im[v] * wRe;
                    re[v] = re[u] - vRe;
                    im[v] = im[u] - vIm;
                    re[u] += vRe;
                    im[u] += vIm;
                    // The twiddle factor advances by one complex multiply per k instead of a
                    // cos/sin call.
                    float nRe = wRe * wlenRe - wIm * wlenIm;
                    wIm = wRe * wlenIm + wIm * wlenRe;
                    wRe = nRe;
                }
            }
        }
    }

    /** Visible-for-test: capture hop size in samples. */
    static int hopSamples() { return HOP_SAMPLES; }

    /** Class 0 of the 3-class output is multirotor / drone. */
    private static boolean isDroneClass(int classIdx) { return classIdx == 0; }

    /** Visible-for-test: capture sample rate. */
    static int sampleRate() { return SAMPLE_RATE; }

    /**
     * Returns true when quiet-window gating should skip the expensive inference: the window is
     * below {@code SILENCE_RMS} and the last inference is less than {@code FORCE_INFER_MS} ago.
     * Visible-for-test so the silence-gate policy can be unit-tested without
     * bringing up the AudioRecord plumbing.
     */
    static boolean shouldSkip(double rms, long sinceInferMs) {
        // Example: rms 30 with the last inference 1500 ms ago is skipped, but at 2000 ms it runs
        // anyway. Inference therefore happens at least every 2 s, even in silence.
        if (sinceInferMs >= FORCE_INFER_MS) return false;
        return rms < SILENCE_RMS;
    }
}

/*
 * Receives STD-C EGC messages from an RTL-SDR stream and publishes them as detections. start tunes
 * the radio and installs a callback whose feed converts each buffer to complex samples, decimates
 * it by 16 and then by 8 to 16 kS/s, and appends the result to a shared buffer under bufLock. Once
 * WINDOW samples accumulate, a copy goes to decodeWindow, and the last OVERLAP samples are kept so
 * a frame spanning the boundary appears whole in the next window. postFrame parses the decoded
 * frames, drops repeats using the recent queue, grades severity and posts to DetectionBus;
 * runSelfTest feeds synthetic noisy frames into the same path.
 */
package com.valbeno.dronehunter.maritime;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inmarsat STD-C Enhanced Group Call decoder. Streams baseband from an
 * {@link RtlSdrManager}, decimates to a 16 kS/s channel rate, demodulates and
 * decodes frames, parses each frame, and posts decoded messages to {@link DetectionBus}.
 **/
public class StdcDecoder {

    private static final String TAG = "StdcDecoder";

    /** RTL-SDR sample rate (S/s). */
    private static final int SAMPLE_RATE = 2_048_000;
    /** Decimation: D1*D2 = 128 -> 16 kS/s channel rate. */
    private static final int D1 = 16, D2 = 8;
    /**
     * 2,048,000 / 16 = 128,000, then / 8 = 16,000 samples per second.
     */
    private static final double CHANNEL_RATE = SAMPLE_RATE / (double) (D1 * D2); // 16000
    /** Sliding decode window + overlap (samples at the 16 kS/s channel rate). */
    private static final int WINDOW = 179712;
    /**
     * At 16 kS/s the window spans about 11.2 s and the retained overlap about 3.0 s.
     */
    private static final int OVERLAP = 48384;
    public static final long DEFAULT_CHANNEL_HZ = 1_541_450_000L;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    /**
     * The tuner uses this value only in start, so setChannel while running changes the frequency
     * reported on detections but does not retune.
     */
    private long channelHz = DEFAULT_CHANNEL_HZ;

    private MaritimeFrontEnd.Decimator dec1, dec2;
    private final Object bufLock = new Object();
    private double[] bufR = new double[0], bufI = new double[0];
    private int fill = 0;

    /** Recent decoded-message keys so consecutive overlapping windows don't double-post. */
    private final ArrayDeque<String> recent = new ArrayDeque<>();

    public void setChannel(long hz) { this.channelHz = hz; }

    /** Begin streaming from the given radio. Idempotent. */
    public void start(RtlSdrManager radioManager) {
        // Only the first call after construction or after stop proceeds; later calls return
        // without touching the radio.
        if (running.getAndSet(true)) return;
        this.radio = radioManager;
        // New decimators are created on each start, so filter state from an earlier run is not
        // carried over.
        dec1 = new MaritimeFrontEnd.Decimator(MaritimeFrontEnd.antiAlias(D1, 255), D1);
        dec2 = new MaritimeFrontEnd.Decimator(MaritimeFrontEnd.antiAlias(D2, 127), D2);
        // The buffer starts larger than WINDOW so typical appends do not need to grow it; grow
        // handles larger bursts.
        bufR = new double[245248];
        bufI = new double[245248];
        fill = 0;

        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] buffer, int length) { feed(buffer, length); }
            @Override public void onDeviceReady(int sampleRate, long frequencyHz) {}
            @Override public void onDeviceAttached(String usbPath) {}
            @Override public void onDeviceDetached() {}
            @Override public void onError(String message) { Log.w(TAG, "Radio: " + message); }
        });
        // Failures to tune or stream are logged and not rethrown, and running stays set.
        try {
            radio.setSampleRate(SAMPLE_RATE);
            radio.setFrequency(channelHz);
            radio.startStreaming();
        } catch (Throwable t) {
            Log.e(TAG, "tune/start failed: " + t.getMessage(), t);
        }
        Log.i(TAG, String.format(java.util.Locale.US, "StdcDecoder started @ %.3f MHz", channelHz / 1e6));
    }

    public void stop() {
        // Only a running decoder stops the radio; feed also checks running, so samples that arrive
        // afterwards are ignored.
        if (!running.getAndSet(false)) return;
        if (radio != null) {
            try { radio.stopStreaming(); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "StdcDecoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    /** Radio-callback thread: decimate to 16 kS/s and slide the decode window. */
    private void feed(byte[] cu8, int length) {
        if (!running.get()) return;
        // Conversion and decimation run outside the lock; only the shared buffer is guarded.
        double[][] iq = MaritimeFrontEnd.cu8ToComplex(cu8, length);
        double[][] mid = dec1.process(iq[0], iq[1]);
        double[][] out = dec2.process(mid[0], mid[1]);
        double[] r = out[0], i = out[1];

        double[] decR, decI;
        synchronized (bufLock) {
            // Both arrays grow together, so the real and imaginary parts keep the same indices.
            if (fill + r.length > bufR.length) {
                bufR = grow(bufR, fill + r.length);
                bufI = grow(bufI, fill + r.length);
            }
            System.arraycopy(r, 0, bufR, fill, r.length);
            System.arraycopy(i, 0, bufI, fill, r.length);
            fill += r.length;
            // Below WINDOW samples nothing is decoded, and returning releases the lock.
            if (fill < WINDOW) return;
            // Copies out the whole fill, which can exceed WINDOW, so decoding works on private
            // arrays after the lock is released.
            decR = new double[fill]; decI = new double[fill];
            System.arraycopy(bufR, 0, decR, 0, fill);
            System.arraycopy(bufI, 0, decI, 0, fill);
            // keep OVERLAP samples for frame continuity
            int keep = Math.min(OVERLAP, fill);
            // Moves the newest samples to the front; fill is at least WINDOW here, so keep is
            // always OVERLAP.
            System.arraycopy(bufR, fill - keep, bufR, 0, keep);
            System.arraycopy(bufI, fill - keep, bufI, 0, keep);
            fill = keep;
        }
        // Decoding runs on the calling thread after the lock has been released.
        decodeWindow(decR, decI);
    }

    private static double[] grow(double[] a, int need) {
        int n = a.length;
        while (n < need) n += n / 2 + 1;
        double[] b = new double[n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private void decodeWindow(double[] r, double[] i) {
        try {
            // Any exception in demodulation or publishing is caught here, so none reaches the
            // radio callback.
            List<Stdc.Frame> frames = StdcDemod.receive(r, i, CHANNEL_RATE, 1200.0, 30, true);
            for (Stdc.Frame f : frames) postFrame(f, false);
        } catch (Throwable t) {
            Log.e(TAG, "decode error: " + t.getMessage(), t);
        }
    }

    // ---------------- position parsing ----------------
    private static final Pattern POS = Pattern.compile(
            "([NS])\\s*(\\d{1,2}(?:\\.\\d+)?)[^EW\\d]{0,4}([EW])\\s*(\\d{1,3}(?:\\.\\d+)?)");

    /**
     * Example: "POS N37.5 E013.2" gives {37.5, 13.2} and "S12 W045" gives {-12, -45}. Up to four
     * characters that are neither digits nor E or W may separate latitude from longitude.
     */
    static double[] parseLatLon(String text) {
        if (text == null) return null;
        // Upper-casing lets lowercase hemisphere letters match; only the first match in the text
        // is used.
        Matcher m = POS.matcher(text.toUpperCase(java.util.Locale.US));
        if (!m.find()) return null;
        try {
            double lat = Double.parseDouble(m.group(2));
            double lon = Double.parseDouble(m.group(4));
            if (m.group(1).equals("S")) lat = -lat;
            if (m.group(3).equals("W")) lon = -lon;
            // Out-of-range values such as N95 give null instead of a position.
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
            return new double[]{lat, lon};
        } catch (NumberFormatException e) { return null; }
    }

    // ---------------- frame parse + dedupe + publish ----------------
    private void postFrame(Stdc.Frame frame, boolean selfTest) {
        List<StdcParser.Packet> msgs = StdcParser.messages(StdcParser.parseFrame(frame.bytes));
        for (StdcParser.Packet pkt : msgs) {
            // Line breaks become spaces so the key and the summary are single-line; blank texts
            // are then dropped.
            String text = pkt.text.replace("\r", " ").replace("\n", " ").trim();
            if (text.isEmpty()) continue;
            // The key pairs the message id, or 0 when it is absent, with the cleaned text, so the
            // same message decoded from two overlapping windows is posted once.
            String dedupe = (pkt.messageId != null ? pkt.messageId : 0) + "|" + text;
            // recent is used by both the radio thread and the self-test thread, hence the lock; it
            // keeps the 64 newest keys and drops the oldest first.
            synchronized (recent) {
                if (recent.contains(dedupe)) continue;
                recent.addLast(dedupe);
                while (recent.size() > 64) recent.removeFirst();
            }

            boolean distress = Boolean.TRUE.equals(pkt.isDistress);
            // Distress overrides priority; priority 2 maps to HIGH, 1 to MEDIUM, and anything else
            // or null to LOW, so priority 3 gives LOW unless isDistress is true.
            BusDetection.Severity sev = distress ? BusDetection.Severity.CRITICAL :
                    pkt.priority != null && pkt.priority == 2 ? BusDetection.Severity.HIGH :
                    pkt.priority != null && pkt.priority == 1 ? BusDetection.Severity.MEDIUM
                            : BusDetection.Severity.LOW;
            String label = (distress ? "DISTRESS: " : "") +
                    (pkt.service != null ? pkt.service : "EGC message");
            // Text longer than 160 characters is cut to 160 followed by "...".
            String summary = String.format(java.util.Locale.US, "%s%s: %s",
                    selfTest ? "STD-C self-test" : "Inmarsat-C EGC",
                    distress ? " *** DISTRESS ***" : "",
                    text.length() > 160 ? text.substring(0, 160) + "..." : text);

            BusDetection d = new BusDetection(
                    distress ? BusDetection.Type.STDC_DISTRESS : BusDetection.Type.STDC_EGC)
                    .label(label).summary(summary).from("StdcDecoder")
                    .freq(channelHz).bandwidth(1200f)
                    .modulation("BPSK 1200 sym/s, K=7 r=1/2 Viterbi").severity(sev);
            if (selfTest) d.selfTest();
            // A position is attached only when the text holds a parsable coordinate pair.
            double[] pos = parseLatLon(text);
            if (pos != null) d.position(pos[0], pos[1]);
            DetectionBus.get().post(d);
            Log.i(TAG, "EGC: " + summary);
        }
    }

    /**
     * Developer self-test: synthesize STD-C EGC frames, AWGN-corrupt them at a safe SNR,
     * and run them through the full decode pipeline.
     */
    public void runSelfTest() {
        // Runs on its own thread so the caller is not blocked by encoding, modulation and
        // decoding.
        new Thread(() -> {
            try {
                String[] texts = {
                        "NAVAREA III 042/26 GALE WARNING STRAIT OF SICILY WIND SW 30KT POS N37.5 E013.2",
                        "DISTRESS RELAY MAYDAY MV EXAMPLE TAKING WATER POS N36.8 E015.1 SOULS 12",
                        "SECURITE COASTAL WARNING UNLIT BUOY ADRIFT POS N38.1 E012.4"};
                // Parallel arrays: entry i gives the NAVAREA, priority and text of message i, and
                // its message id is 8192 + i.
                int[] navarea = {49, 20, 19};
                int[] prio = {2, 3, 1};
                List<Integer> coded = new ArrayList<>();
                for (int i = 0; i < 3; i++) {
                    List info = new ArrayList<>();
                    info.add(StdcParser.buildEgc(navarea[i], prio[i], texts[i], 8192 + i));
                    // Each message becomes one 10,368-symbol frame, so three frames make 31,104
                    // symbols.
                    int[] syms = Stdc.encodeFrame(StdcParser.buildFrame(info));
                    for (int s : syms) coded.add(s);
                }
                int[] bits = new int[coded.size()];
                for (int i = 0; i < bits.length; i++) bits[i] = coded.get(i);
                int sampleRate = 9600;
                double[][] burst = StdcDemod.modulateIq(bits, 8, 0.30);
                int n = burst[0].length;
                // AWGN at 6 dB Eb/N0 plus a fixed carrier offset and phase
                double foffHz = 120.0;
                // A fixed seed makes the noise sequence repeatable from run to run.
                Random rng = new Random(1);
                double[] r = burst[0];
                // The mean power of the real component serves as the signal energy reference.
                double eb = 0;
                for (double v : r) eb += v * v;
                eb /= n;
                double sigma = eb / Math.pow(10, 0.6);
                double[] noisyR = new double[n], noisyI = new double[n];
                for (int k = 0; k < n; k++) {
                    // Rotates the clean signal by 120 Hz at 9,600 S/s, which is 2π·120/9600 ≈
                    // 0.0785 rad per sample, starting at 0.4 rad, so the receiver must correct a
                    // carrier offset and phase.
                    double ang = foffHz / sampleRate * (2 * Math.PI) * k + 0.4;
                    noisyR[k] = r[k] * Math.cos(ang) + Math.sqrt(sigma / 2) * rng.nextGaussian();
                    noisyI[k] = r[k] * Math.sin(ang) + Math.sqrt(sigma / 2) * rng.nextGaussian();
                }
                // Uses the receive overload that takes only a sample rate, unlike the live path in
                // decodeWindow.
                List<Stdc.Frame> frames = StdcDemod.receive(noisyR, noisyI, sampleRate);
                Log.i(TAG, "self-test decoded " + frames.size() + " frames");
                // Frames go through the same publish path but are marked as self-test.
                for (Stdc.Frame f : frames) postFrame(f, true);
            } catch (Throwable t) {
                Log.e(TAG, "self-test error: " + t.getMessage(), t);
            }
        }, "StdcDecoder-SelfTest").start();
    }
}

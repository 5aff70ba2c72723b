package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.SameCodec;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * **SAME / EAS (NOAA Weather Radio) decoder** over the RTL-SDR.
 *
 * Pipeline:
 * <ol>
 *   <li>Continuous RTL-SDR IQ stream → instantaneous-frequency demod → block
 *       averaging down to an audio-rate stream.</li>
 *   <li>The audio-rate stream is fed to {@link SameCodec.Demod}, which returns a
 *       decoded header or end-of-message.</li>
 *   <li>Each decoded message is posted to the detection bus; a few event codes
 *       are raised to critical severity.</li>
 * </ol>
 *
 * Decodes only when a NOAA WX station is actually on-air on the tuned channel.
 */
public class SameEasDecoder {
    private static final String TAG = "SameEasDecoder";

    /** All seven US NOAA Weather Radio VHF channels (Hz). */
    public static final long[] NWR_CHANNELS = {
            162_400_000L, 162_425_000L, 162_450_000L, 162_475_000L,
            162_500_000L, 162_525_000L, 162_550_000L,
    };

    /**
     * 1,008,000 / 45 = 22,400 exactly, so the demod gets a whole-number audio rate.
     */
    private static final int SDR_RATE = 1_008_000;
    private static final int AUDIO_DECIM = 45;       // → 22.4 kHz

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private long channelHz = 162_550_000L;

    /** Select which NWR channel to tune when started. */
    public void setChannel(long hz) { this.channelHz = hz; }

    private float prevI = 0, prevQ = 0;
    private double decAccum = 0; private int decCount = 0;
    /**
     * Reused across sessions; start() resets it.
     */
    private final SameCodec.Demod demod = new SameCodec.Demod();

    public void start(RtlSdrManager rm) {
        if (running.getAndSet(true)) return;
        radio = rm;
        // Clears the last sample and any partial block left from a previous session.
        prevI = 0; prevQ = 0; decAccum = 0; decCount = 0;
        demod.reset();
        rm.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String d) { Log.i(TAG, "attached " + d); }
            @Override public void onDeviceReady(int fd, long a) { Log.i(TAG, "ready @ " + a); }
            @Override public void onSamplesReceived(byte[] data, int len) { processIq(data, len); }
            @Override public void onDeviceDetached() { Log.w(TAG, "detached"); }
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
        });
        rm.setSampleRate(SDR_RATE);
        rm.setFrequency(channelHz);
        rm.startStreaming();
        Log.i(TAG, "SAME/EAS decoder started @ " + channelHz + " Hz");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "SAME/EAS decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void processIq(byte[] iq, int len) {
        // Blocks delivered after stop() are ignored.
        if (!running.get()) return;
        for (int i = 0; i + 1 < len; i += 2) {
            float I = ((iq[i] & 0xFF) - 127.5f) / 127.5f;
            float Q = ((iq[i + 1] & 0xFF) - 127.5f) / 127.5f;
            // For the first sample after start the previous sample is (0,0), and atan2(0,0) yields
            // 0.
            float fInst = (float) Math.atan2(prevI * Q - prevQ * I, prevI * I + prevQ * Q);
            prevI = I; prevQ = Q;
            // Averaging 45 phase steps is both the low-pass filter and the decimation to one audio
            // sample.
            decAccum += fInst; decCount++;
            if (decCount >= AUDIO_DECIM) {
                double av = decAccum / decCount;
                decAccum = 0; decCount = 0;
                // push returns null until a full header or end-of-message has been decoded.
                SameCodec.Same s = demod.push(av);
                if (s != null) emit(s);
            }
        }
    }

    private void emit(SameCodec.Same s) {
        String text = s.eom ? "SAME end-of-message" : "SAME " + s.summary();
        BusDetection.Severity sev = BusDetection.Severity.MEDIUM;
        // End-of-message is never critical; only these header event codes are.
        if (!s.eom && ("EAN".equals(s.event) || "TOR".equals(s.event) || "EWW".equals(s.event)
                || "CDW".equals(s.event) || "EVI".equals(s.event) || "HUW".equals(s.event))) {
            sev = BusDetection.Severity.CRITICAL;
        }
        BusDetection d = new BusDetection(BusDetection.Type.SAME_ALERT)
                .from(TAG).freq(channelHz)
                .modulation("SAME AFSK 520.833 baud")
                .label(text).severity(sev);
        // Only headers carry originator, event and areas. The event code stands in when no name is
        // known, and the station is optional.
        if (!s.eom) {
            d.identifier(s.originator + "/" + s.event);
            d.notes((s.eventName != null ? s.eventName : s.event)
                            + " — areas " + s.areas
                            + (s.station != null ? " [" + s.station.trim() + "]" : ""));
        }
        DetectionBus.get().post(d);
        Log.i(TAG, "SAME-DECODED " + text);
    }
}

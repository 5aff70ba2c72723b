/*
 * Drives AnalogVoiceScanner with an RtlSdrManager subclass that synthesises FM IQ for whichever
 * frequency was last tuned. The signal is a 1 kHz tone at 3 kHz deviation, plus a 100 Hz tone at
 * 500 Hz deviation on 146.52 MHz only. The test feeds 0.1 s blocks until two NFM_VOICE detections
 * are on the bus. It then checks that the first channel's label names the PL tone and the second's
 * does not.
 */
package com.valbeno.dronehunter.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalogVoiceScannerTest {

    /** A radio that hears FM voice (a 1 kHz tone) on every channel, with a 100.0 Hz PL on 146.52 MHz only. */
    static class FmRadio extends RtlSdrManager {
        RtlSdrCallback cb;
        long freq;
        /**
         * Phase and the sample counter persist between feeds, so the waveform stays continuous
         * across blocks.
         */
        double phase;
        long t;
        FmRadio() { super(RuntimeEnvironment.getApplication()); }
        @Override public void setCallback(RtlSdrCallback c) { cb = c; }
        @Override public boolean setSampleRate(int r) { return true; }
        @Override public boolean setFrequency(long f) { freq = f; return true; }
        @Override public boolean startStreaming() { return true; }
        @Override public void stopStreaming() { }

        /** 0.1 s of IQ at 1.008 MS/s. */
        void feed() {
            // 1 008 000 / 10 = 100 800 samples, or 201 600 bytes per block.
            int fs = 1_008_000, n = fs / 10;
            // Adds 500 Hz of deviation for the subaudible tone on the calling channel and none
            // elsewhere.
            double pl = freq == 146_520_000L ? 500.0 : 0.0;
            byte[] iq = new byte[2 * n];
            for (int i = 0; i < n; i++, t++) {
                double dev = 3000.0 * Math.sin(2 * Math.PI * 1000.0 * t / fs) + pl * Math.sin(2 * Math.PI * 100.0 * t / fs);
                // FM integrates the instantaneous deviation into phase, adding 2π·dev/fs per
                // sample.
                phase += 2 * Math.PI * dev / fs;
                // An amplitude of 100 around 127.5 keeps samples between about 27 and 228.
                iq[2 * i] = (byte) Math.round(127.5 + 100 * Math.cos(phase));
                iq[2 * i + 1] = (byte) Math.round(127.5 + 100 * Math.sin(phase));
            }
            cb.onSamplesReceived(iq, iq.length);
        }
    }

    @Test public void plToneIsTaggedOnlyOnTheChannelThatCarriesIt() throws Exception {
        DetectionBus.get().clear();
        FmRadio radio = new FmRadio();
        AnalogVoiceScanner scanner = new AnalogVoiceScanner();
        scanner.start(radio, new AnalogVoiceScanner.Channel[] {
                new AnalogVoiceScanner.Channel("2m calling", 146_520_000L, AnalogVoiceScanner.Mode.NFM),
                new AnalogVoiceScanner.Channel("PMR 1", 446_006_250L, AnalogVoiceScanner.Mode.NFM) });
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.NFM_VOICE);
        // Up to 60 blocks with a 100 ms pause after each, stopping once two detections are on the
        // bus.
        for (int i = 0; i < 60 && seen.size() < 2; i++) {
            radio.feed();
            Thread.sleep(100);
            seen = DetectionBus.get().snapshotByType(BusDetection.Type.NFM_VOICE);
        }
        // The scanner stops before the assertions, so no further detections arrive while they run.
        scanner.stop();
        assertEquals(2, seen.size());
        assertTrue(seen.get(0).getLabel(), seen.get(0).getLabel().contains("2m calling") && seen.get(0).getLabel().contains("PL 100.0 Hz"));
        assertTrue(seen.get(1).getLabel(), seen.get(1).getLabel().contains("PMR 1") && !seen.get(1).getLabel().contains("PL"));
    }
}

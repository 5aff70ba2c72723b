/*
 * Checks that VorDecoder, started on a simulated receiver, posts a VOR station whose ident matches
 * Morse code keyed onto a carrier. OneVor builds the whole capture up front in its constructor.
 * VorDecoder registers a callback, tunes and calls startStreaming, which delivers the buffer once,
 * and only when tuned to 108 MHz. The test then polls DetectionBus for a VOR_STATION entry and
 * stops the decoder before asserting.
 */
package com.valbeno.dronehunter.aviation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VorDecoderTest {

    /** A radio that hears one VOR on 108.00 MHz: a carrier AM-keyed with a 1020 Hz ident tone. */
    static class OneVor extends RtlSdrManager {
        final byte[] iq;
        RtlSdrCallback cb;
        long freq;
        OneVor(String ident, double ditS) {
            super(RuntimeEnvironment.getApplication());
            // Only the letters A, B and C can be keyed, because each character indexes this table
            // by c - 'A'.
            String[] codes = { ".-", "-...", "-.-." };   // A, B, C
            int fs = 2_048_000, n = 3_990_000;
            iq = new byte[2 * n];
            boolean[] key = new boolean[n];
            // Keying starts 0.2 s in. With a 0.04 s dit at 2.048 MS/s, one dit is 81920 samples,
            // and "ABC" spans 34 dits, ending near 1.56 s, inside the 3.99 M-sample (about 1.95 s)
            // buffer.
            int t = (int) (0.2 * fs), dit = (int) (ditS * fs);
            for (char c : ident.toCharArray()) {
                for (char e : codes[c - 'A'].toCharArray()) {
                    int len = e == '-' ? 3 * dit : dit;
                    for (int i = 0; i < len; i++) key[t + i] = true;
                    // Each element is followed by a one-dit gap, and each letter gets two more, so
                    // letters are three dits apart.
                    t += len + dit;
                }
                t += 2 * dit;
            }
            for (int i = 0; i < n; i++) {
                // Keyed samples carry 30 % AM at 1020 Hz on a carrier of amplitude 0.5; unkeyed
                // samples are the bare carrier.
                double a = 0.5 * (1 + (key[i] ? 0.3 * Math.sin(2 * Math.PI * 1020.0 * i / fs) : 0));
                iq[2 * i] = (byte) Math.round(127.5 + 127 * a);
                iq[2 * i + 1] = (byte) 127;
            }
        }
        @Override public void setCallback(RtlSdrCallback c) { cb = c; }
        @Override public boolean setSampleRate(int r) { return true; }
        @Override public boolean setFrequency(long f) { freq = f; return true; }
        /**
         * Delivers the capture only at 108 MHz and only inside this call, so any other tuning sees
         * no samples.
         */
        @Override public boolean startStreaming() { if (freq == 108_000_000L) cb.onSamplesReceived(iq, iq.length); return true; }
        @Override public void stopStreaming() { }
    }

    @Test public void keyedIdentOnTheCarrierIsPostedAsTheStationIdent() throws Exception {
        DetectionBus.get().clear();
        VorDecoder vor = new VorDecoder();
        vor.start(new OneVor("ABC", 0.04));
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.VOR_STATION);
        // Polls up to 150 times at 100 ms, about 15 s, because the station may be posted after
        // start returns.
        for (int i = 0; i < 150 && seen.isEmpty(); i++) {
            Thread.sleep(100);
            seen = DetectionBus.get().snapshotByType(BusDetection.Type.VOR_STATION);
        }
        vor.stop();
        assertFalse(seen.isEmpty());
        assertEquals("ABC", seen.get(0).getIdentifier());
    }
}

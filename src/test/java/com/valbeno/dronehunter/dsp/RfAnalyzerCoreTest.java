/*
 * Builds a synthetic cu8 IQ capture with a strong complex tone at +300 kHz and a weak one at -500
 * kHz over Gaussian noise. It passes the capture once through RfAnalyzerCore.onRead and checks
 * that the frame's signal list holds both tones at their absolute frequencies, strongest first.
 */
package com.valbeno.dronehunter.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RfAnalyzerCoreTest {

    @Test public void readWithTwoCarriersFramesBothSignalsStrongestFirst() {
        // The capture spans four FFT lengths at the analyzer's own sample rate.
        int fs = RfAnalyzerCore.RATE, n = 4 * RfAnalyzerCore.FFT;
        long centre = 433_920_000L;
        // A fixed seed keeps the noise, and so the result, the same on every run.
        Random rnd = new Random(7);
        byte[] cu8 = new byte[2 * n];
        for (int t = 0; t < n; t++) {
            double a1 = 2 * Math.PI * 300_000.0 * t / fs, a2 = 2 * Math.PI * -500_000.0 * t / fs;
            double i = 0.3 * Math.cos(a1) + 0.05 * Math.cos(a2) + 0.02 * rnd.nextGaussian();
            double q = 0.3 * Math.sin(a1) + 0.05 * Math.sin(a2) + 0.02 * rnd.nextGaussian();
            // Unsigned 8-bit IQ puts zero at mid-scale 127.5 with a gain of 127; peaks here stay
            // near 0.35 plus noise, well inside 0..255. The byte cast stores values above 127 as
            // negatives, which is the raw cu8 bit pattern.
            cu8[2 * t] = (byte) Math.round(127.5 + 127 * i);
            cu8[2 * t + 1] = (byte) Math.round(127.5 + 127 * q);
        }
        RfAnalyzerCore.Frame f = new RfAnalyzerCore().onRead(cu8, cu8.length, centre, fs, 1000);
        List<RfSignalDetector.Signal> sig = f.signals;
        assertEquals(2, sig.size());
        assertEquals(centre + 300_000, sig.get(0).centerHz, 2_000);
        assertEquals(centre - 500_000, sig.get(1).centerHz, 2_000);
        // The amplitude ratio 0.3/0.05 = 6 is about 15.6 dB, so a margin of more than 10 dB is
        // expected.
        assertTrue(sig.get(0).snrDb > sig.get(1).snrDb + 10);
        // The strong signal's bin span must cover bin 1024 + 256, the bin the test expects for the
        // +300 kHz tone.
        assertTrue(sig.get(0).loBin <= 1024 + 256 && sig.get(0).hiBin >= 1024 + 256);
    }
}

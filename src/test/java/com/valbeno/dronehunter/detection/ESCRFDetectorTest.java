/*
 * Checks that ESCRFDetector counts one motor for a single 8 kHz PWM harmonic comb and none for
 * carriers unrelated to it. scan feeds the same detector three noisy captures and returns the
 * detection from the third, so any state the detector builds over scans is in place.
 */
package com.valbeno.dronehunter.detection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Random;

public class ESCRFDetectorTest {

    /** Three scans at 72 MHz of carriers at the given offsets (Hz) in light noise. */
    private static ESCRFDetector.Detection scan(double... offsets) {
        // The buffers are reused, and every sample is rewritten on each scan.
        float[] re = new float[4096], im = new float[4096];
        ESCRFDetector esc = new ESCRFDetector();
        ESCRFDetector.Detection d = null;
        // The seeded generator keeps running across scans, so each scan gets fresh noise.
        Random noise = new Random(3);
        for (int scan = 0; scan < 3; scan++) {
            for (int n = 0; n < re.length; n++) {
                re[n] = (float) (noise.nextGaussian() * 0.005);
                im[n] = (float) (noise.nextGaussian() * 0.005);
                for (double f : offsets) {
                    // Offsets are relative to the 72 MHz tune at 2.4 MS/s. 4096 samples give bins
                    // of about 586 Hz, so 8 kHz is about 13.65 bins, and the harmonics land at
                    // varied positions inside their bins.
                    double ph = 2 * Math.PI * f * n / 2_400_000.0;
                    re[n] += (float) (0.01 * Math.cos(ph));
                    im[n] += (float) (0.01 * Math.sin(ph));
                }
            }
            d = esc.processScan(re, im, 72_000_000.0, "72MHz");
        }
        return d;
    }

    /** One ESC's 8 kHz PWM comb, whose lines fall anywhere within their FFT bins, is one motor;
     *  carriers halfway between its harmonics are none. */
    @Test public void onePwmCombIsOneMotorAndUnrelatedCarriersAreNone() {
        double[] comb = new double[40];
        // Harmonics 1 to 40 of 8 kHz, reaching 320 kHz.
        for (int k = 1; k <= 40; k++) comb[k - 1] = k * 8000.0;
        ESCRFDetector.Detection d = scan(comb);
        assertEquals(d.toString(), 1, d.motorCount);
        // 52, 300 and 612 kHz are 6.5, 37.5 and 76.5 times 8 kHz, so each lies halfway between
        // harmonics.
        d = scan(52_000, 300_000, 612_000);
        assertEquals(d.toString(), 0, d.motorCount);
    }
}

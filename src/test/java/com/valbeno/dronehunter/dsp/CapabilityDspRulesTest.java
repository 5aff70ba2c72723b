package com.valbeno.dronehunter.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CapabilityDspRulesTest {

    /** A weak target 24 bins from a 22 dB stronger carrier, which sits in the target's training cells. */
    @Test public void osCfarFindsATargetBesideStrongClutterAndNothingInNoiseAlone() {
        Random rng = new Random(4);
        float[] re = new float[4096], im = new float[4096], nre = new float[4096], nim = new float[4096];
        for (int t = 0; t < 4096; t++) {
            nre[t] = (float) rng.nextGaussian(); nim[t] = (float) rng.nextGaussian();
            re[t] = nre[t] + (float) (0.8 * Math.cos(2 * Math.PI * 700 * t / 4096) + 10 * Math.cos(2 * Math.PI * 724 * t / 4096));
            im[t] = nim[t] + (float) (0.8 * Math.sin(2 * Math.PI * 700 * t / 4096) + 10 * Math.sin(2 * Math.PI * 724 * t / 4096));
        }
        assertEquals(List.of(700, 724), OsCfar.detect(HarmonicComb.powerSpectrum(re, im), 4, 16, 24, 8.0));
        assertEquals(List.of(), OsCfar.detect(HarmonicComb.powerSpectrum(nre, nim), 4, 16, 24, 8.0));
    }

    /** 20 random-QPSK 64-point OFDM symbols at samples 500.. of 2600, with or without a 16-sample prefix. */
    static double[][] ofdm(boolean prefix) {
        Random rng = new Random(11);
        double[] re = new double[2600], im = new double[2600];
        for (int i = 0; i < re.length; i++) { re[i] = rng.nextGaussian() * 0.02; im[i] = rng.nextGaussian() * 0.02; }
        int off = 500, cp = prefix ? 16 : 0;
        for (int s = 0; s < 20; s++) {
            float[] fr = new float[64], fi = new float[64];
            for (int k = 0; k < 64; k++) { fr[k] = rng.nextBoolean() ? 1 : -1; fi[k] = rng.nextBoolean() ? 1 : -1; }
            Fft.fft(fr, fi, true);
            for (int t = -cp; t < 64; t++, off++) { re[off] = fr[(t + 64) % 64] * 8; im[off] = fi[(t + 64) % 64] * 8; }
        }
        return new double[][] { re, im };
    }

    @Test public void ocuSyncBurstIsOfdmOnlyWithACyclicPrefix() {
        double[][] cp = ofdm(true), bare = ofdm(false);
        OcuSyncBurst.Burst b = OcuSyncBurst.detect(cp[0], cp[1], 15.36e6, 0.0);
        assertTrue(b.present && b.ofdmConfirmed);
        assertEquals(1600 / 15.36e3, b.durationMs, 0.01);
        OcuSyncBurst.Burst nb = OcuSyncBurst.detect(bare[0], bare[1], 15.36e6, 0.0);
        assertTrue(nb.present);
        assertFalse(nb.ofdmConfirmed);
    }

    @Test public void musicResolvesTwoSourcesOnALineArray() {
        Random rng = new Random(2);
        double[] truth = { -20, 30 };
        double[][] re = new double[8][200], im = new double[8][200];
        for (int t = 0; t < 200; t++) {
            for (double deg : truth) {
                double sr = rng.nextGaussian(), si = rng.nextGaussian();
                for (int m = 0; m < 8; m++) {
                    double psi = Math.PI * m * Math.sin(Math.toRadians(deg));
                    re[m][t] += sr * Math.cos(psi) - si * Math.sin(psi);
                    im[m][t] += sr * Math.sin(psi) + si * Math.cos(psi);
                }
            }
            for (int m = 0; m < 8; m++) { re[m][t] += rng.nextGaussian() * 0.1; im[m][t] += rng.nextGaussian() * 0.1; }
        }
        double[] a = MusicDoa.estimate(re, im, 2, 0.5).anglesDeg.clone();
        Arrays.sort(a);
        assertEquals(-20, a[0], 1.0);
        assertEquals(30, a[1], 1.0);
    }

    @Test public void meshtasticHeaderShorterThan16BytesIsRefused() {
        assertNull(MeshtasticParser.parse(new byte[15]));
        byte[] p = new byte[16];
        p[4] = (byte) 0xC3; p[5] = (byte) 0xB2; p[6] = (byte) 0xA1; p[7] = 0x33; p[12] = (byte) 0xAB;
        MeshtasticParser.Header h = MeshtasticParser.parse(p);
        assertEquals(0x33A1B2C3L, h.sender);
        assertEquals(3, h.hopLimit);
        assertEquals(5, h.hopStart);
        assertFalse(h.broadcast);
    }
}

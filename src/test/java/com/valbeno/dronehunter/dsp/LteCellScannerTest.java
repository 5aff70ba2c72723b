/*
 * Synthesises an LTE SSS symbol followed by a PSS symbol, resamples them to 2.048 MS/s and embeds
 * them in noise as unsigned 8-bit IQ. It checks that LteCellScanner.decodeDwell reports the
 * physical cell ID and band, or nothing when the signal amplitude is zero. symbol builds one
 * unit-power symbol with its cyclic prefix from either frequency bins or time samples. capture
 * places the two symbols back to back, using LteCellRx's own sequence generators.
 */
package com.valbeno.dronehunter.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LteCellScannerTest {

    /** One OFDM symbol (CP + 128) at 1.92 MS/s, unit power, from the 62 centre bins. */
    static float[][] symbol(float[] bre, float[] bim, boolean timeDomain) {
        float[] re = bre.clone(), im = bim.clone();
        if (!timeDomain) Fft.fft(re, im, true);
        double p = 0;
        for (int i = 0; i < 128; i++) p += re[i] * re[i] + im[i] * im[i];
        // g scales the 128 samples to a mean power of 1 per sample, so amp alone sets the level
        // above the noise.
        float g = (float) Math.sqrt(128 / p);
        float[][] s = new float[2][137];
        for (int i = 0; i < 137; i++) {
            // For i from 0 to 8 this reads samples 119 to 127, the symbol's tail, as a 9-sample
            // cyclic prefix; i = 9 starts the symbol itself at sample 0, giving 137 samples.
            int k = (i + 128 - 9) % 128;
            s[0][i] = re[k] * g; s[1][i] = im[k] * g;
        }
        return s;
    }

    /** SSS then PSS of cell 3*nid1+nid2 (subframe 0), at 2.048 MS/s in noise, as cu8. */
    static byte[] capture(int nid1, int nid2, double amp) {
        double[] sss = LteCellRx.sssSeq(nid1, nid2, 0);
        float[] sre = new float[128], sim = new float[128];
        int idx = 0;
        // The 62 SSS values go on subcarriers -31..-1 and 1..31, with the negative ones wrapped to
        // bins 97..127, leaving DC empty.
        for (int k = -31; k <= 31; k++) if (k != 0) sre[k < 0 ? k + 128 : k] = (float) sss[idx++];
        float[][] a = symbol(sre, sim, false);
        // The PSS reference is already in the time domain, so symbol only normalises it and adds
        // the prefix.
        float[][] pss = LteCellRx.pssTimeRef(nid2);
        float[][] b = symbol(pss[0], pss[1], true);
        float[] re = new float[274], im = new float[274];
        System.arraycopy(a[0], 0, re, 0, 137); System.arraycopy(a[1], 0, im, 0, 137);
        System.arraycopy(b[0], 0, re, 137, 137); System.arraycopy(b[1], 0, im, 137, 137);
        // 274 samples at 1.92 MS/s become about 292 at 2.048 MS/s.
        float[][] up = Dsp.resampleComplex(re, im, 1_920_000d, 2_048_000d);
        int n = 6000, at = 2000;
        Random rng = new Random(11);
        byte[] iq = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            double r = rng.nextGaussian() * 0.03, q = rng.nextGaussian() * 0.03;
            // The symbol pair starts at sample 2000 of 6000, over noise of standard deviation
            // 0.03.
            if (i >= at && i - at < up[0].length) { r += amp * up[0][i - at]; q += amp * up[1][i - at]; }
            iq[2 * i] = (byte) Math.round(127.5 + 127 * r);
            iq[2 * i + 1] = (byte) Math.round(127.5 + 127 * q);
        }
        return iq;
    }

    @Test public void cellOfKnownPciIsReported() {
        DetectionBus.get().clear();
        // The cell ID is 3·100 + 1 = 301, reported as LTE-301.
        byte[] iq = capture(100, 1, 0.3);
        new LteCellScanner().decodeDwell(iq, iq.length, 751_000_000L);
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.CELL_TOWER_FIX);
        assertEquals(seen.toString(), 1, seen.size());
        assertEquals("LTE-301", seen.get(0).getIdentifier());
        assertEquals(751_000_000L, seen.get(0).getFrequencyHz());
        // 751 MHz lies in band 13, which the summary must name.
        assertTrue(seen.get(0).getSummary(), seen.get(0).getSummary().contains("band 13"));
    }

    @Test public void noiseWithoutPssReportsNoCell() {
        DetectionBus.get().clear();
        byte[] iq = capture(100, 1, 0.0);
        // With amp 0 only noise remains, so decodeDwell must return null and post nothing.
        assertNull(new LteCellScanner().decodeDwell(iq, iq.length, 751_000_000L));
        assertTrue(DetectionBus.get().snapshotByType(BusDetection.Type.CELL_TOWER_FIX).isEmpty());
    }
}

/*
 * Exercises several signal-processing capabilities on synthetic inputs: CapabilitySelfTest's
 * report, the OS-CFAR occupancy count, OcuSync burst classification with and without a cyclic
 * prefix, MUSIC direction finding, the super-resolution survey, the Meshtastic header length check
 * and LoRa error correction. Every generator uses a fixed Random seed, so each run sees the same
 * samples.
 */
package com.valbeno.dronehunter.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.dsp.Fft;
import com.valbeno.dronehunter.dsp.MeshtasticParser;
import com.valbeno.dronehunter.dsp.MusicDoa;
import com.valbeno.dronehunter.dsp.SemtechLoRaPhy;
import com.valbeno.dronehunter.model.Detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CapabilitySuiteTest {

    /** Every item of the first commit's own acceptance suite passes, but the one whose weights are absent. */
    @Test public void selfTestItemsPass() {
        CapabilitySelfTest.Report r = CapabilitySelfTest.run();
        for (String line : r.lines)
            if (!line.contains("AMC transformer")) assertTrue(line, line.startsWith("PASS"));
        // The total stays at 28 whether or not the unchecked item passed.
        assertEquals(28, r.total);
    }

    /** A weak target 24 bins from a 22 dB stronger carrier, which reaches into the target's training cells. */
    @Test public void osCfarFindsATargetBesideStrongClutterAndNothingInNoiseAlone() {
        Random rng = new Random(4);
        float[] re = new float[4096], im = new float[4096], nre = new float[4096], nim = new float[4096];
        for (int t = 0; t < 4096; t++) {
            nre[t] = (float) rng.nextGaussian(); nim[t] = (float) rng.nextGaussian();
            // The tones sit at bins 700 and 724 of 4096 with amplitudes 0.8 and 10.
            // 20·log10(10/0.8) is about 22 dB. Each component also carries unit-variance Gaussian
            // noise.
            re[t] = nre[t] + (float) (0.8 * Math.cos(2 * Math.PI * 700 * t / 4096) + 10 * Math.cos(2 * Math.PI * 724 * t / 4096));
            im[t] = nim[t] + (float) (0.8 * Math.sin(2 * Math.PI * 700 * t / 4096) + 10 * Math.sin(2 * Math.PI * 724 * t / 4096));
        }
        // Both tones must count as emitters, so the strong one must not hide the weak one 24 bins
        // away.
        assertEquals("Occupancy: 2 emitter(s)", CapabilitySuite.cfarOccupancy(re, im, 915_000_000L, "ISM").getDeviceName());
        // The same noise with no tones must give no result at all.
        assertNull(CapabilitySuite.cfarOccupancy(nre, nim, 915_000_000L, "ISM"));
    }

    /** 20 random-QPSK 64-point OFDM symbols at samples 500.. of 2600, with or without a 16-sample prefix. */
    static double[][] ofdm(boolean prefix) {
        Random rng = new Random(11);
        double[] re = new double[2600], im = new double[2600];
        for (int i = 0; i < re.length; i++) { re[i] = rng.nextGaussian() * 0.02; im[i] = rng.nextGaussian() * 0.02; }
        // Symbols are written from sample 500. Twenty symbols of 80 samples end at 2100 with the
        // prefix, and twenty of 64 end at 1780 without; both fit inside 2600.
        int off = 500, cp = prefix ? 16 : 0;
        for (int s = 0; s < 20; s++) {
            float[] fr = new float[64], fi = new float[64];
            for (int k = 0; k < 64; k++) { fr[k] = rng.nextBoolean() ? 1 : -1; fi[k] = rng.nextBoolean() ? 1 : -1; }
            // Turns the random ±1 bins into one time-domain symbol.
            Fft.fft(fr, fi, true);
            // Starting t at -16 copies the symbol's last 16 samples ahead of it as the cyclic
            // prefix. Scaling by 8 lifts the burst far above the 0.02 noise.
            for (int t = -cp; t < 64; t++, off++) { re[off] = fr[(t + 64) % 64] * 8; im[off] = fi[(t + 64) % 64] * 8; }
        }
        return new double[][] { re, im };
    }

    @Test public void ocuSyncBurstWithoutCyclicPrefixIsNotConfirmedOfdm() {
        double[][] cp = ofdm(true), bare = ofdm(false);
        Detection yes = CapabilitySuite.ocusyncBurst(cp[0], cp[1], 15.36e6, 2_440_000_000L);
        assertEquals("Possible DJI drone (OcuSync burst)", yes.getDeviceName());
        // Twenty 80-sample symbols at 15.36 MS/s last 1600/15.36e6, about 0.104 ms, and the notes
        // must begin with that duration.
        assertTrue(yes.getNotes(), yes.getNotes().startsWith("0.104 ms"));
        // The same burst without prefixes must be reported only as an unconfirmed OFDM burst.
        assertEquals("RF burst (unconfirmed OFDM)", CapabilitySuite.ocusyncBurst(bare[0], bare[1], 15.36e6, 2_440_000_000L).getDeviceName());
    }

    @Test public void musicResolvesTwoSourcesOnALineArray() {
        Random rng = new Random(2);
        double[] truth = { -20, 30 };
        double[][] re = new double[8][200], im = new double[8][200];
        for (int t = 0; t < 200; t++) {
            for (double deg : truth) {
                double sr = rng.nextGaussian(), si = rng.nextGaussian();
                for (int m = 0; m < 8; m++) {
                    // The phase step per element is pi·sin(angle), as for a line array with
                    // half-wavelength spacing, which matches the 0.5 passed to estimate.
                    double psi = Math.PI * m * Math.sin(Math.toRadians(deg));
                    re[m][t] += sr * Math.cos(psi) - si * Math.sin(psi);
                    im[m][t] += sr * Math.sin(psi) + si * Math.cos(psi);
                }
            }
            // Each snapshot draws fresh, independent source samples and adds noise of standard
            // deviation 0.1 per component.
            for (int m = 0; m < 8; m++) { re[m][t] += rng.nextGaussian() * 0.1; im[m][t] += rng.nextGaussian() * 0.1; }
        }
        double[] a = MusicDoa.estimate(re, im, 2, 0.5).anglesDeg.clone();
        // The angles are sorted because their order from the estimator is not relied on; each must
        // lie within 1 degree of the truth.
        Arrays.sort(a);
        assertEquals(-20, a[0], 1.0);
        assertEquals(30, a[1], 1.0);
    }

    /** Two plain carriers 450 kHz apart in receiver noise, as an RF survey dwell sees them: never a sub-bin pair "NaN Hz apart". */
    @Test public void superResolutionGivesNoNanSeparation() {
        Random rng = new Random(5);
        for (int w = 0; w < 30; w++) {
            float[] re = new float[512], im = new float[512];
            for (int t = 0; t < 512; t++) {
                // The carriers sit at +150 kHz and -300 kHz, 450 kHz apart, and bins are 2.048
                // MHz/512 = 4 kHz wide. Offsetting t by 512·w keeps phase continuous across the 30
                // dwells.
                double a = 2 * Math.PI * 150_000 * (t + 512 * w) / 2_048_000, b = -2 * a;
                re[t] = (float) (0.3 * (Math.cos(a) + Math.cos(b)) + 0.024 * rng.nextGaussian());
                im[t] = (float) (0.3 * (Math.sin(a) + Math.sin(b)) + 0.024 * rng.nextGaussian());
            }
            Detection d = CapabilitySuite.superResolution(re, im, 2_048_000, 433_920_000L);
            // A null result is allowed; only a name containing NaN fails.
            assertTrue(d == null ? "none" : d.getDeviceName(), d == null || !d.getDeviceName().contains("NaN"));
        }
    }

    @Test public void meshtasticHeaderShorterThan16BytesIsRefused() {
        assertNull(MeshtasticParser.parse(new byte[15]));
    }

    /** A LoRa symbol demodulated one bin off flips one bit of each codeword, which Hamming 8/4 corrects. */
    @Test public void loraFrameWithOneSymbolOneBinOffStillPassesItsCrc() {
        int[] s = SemtechLoRaPhy.encode("hello mesh".getBytes(), 8, 4, true, false);
        // The modulo keeps the symbol within 0..255 when it is shifted up one bin.
        s[9] = (s[9] + 1) % 256;
        assertTrue(SemtechLoRaPhy.decode(s, 8, false).crcOk);
    }
}

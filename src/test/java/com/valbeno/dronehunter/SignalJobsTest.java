/*
 * Tests the Tools tab's LTE, NOAA APT, GNSS-integrity and Iridium jobs through RtlTcpJobRig. Each
 * test synthesises or borrows IQ, serves it with serve, switches the job on and then polls the
 * DetectionBus, or the Iridium registry, with runUntil until the expected result appears. posted
 * reads the bus snapshot for one type and returns the first post matching a predicate, or null. On
 * failure the collected log is printed as the assertion message.
 */
package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.AptDecoder;
import com.valbeno.dronehunter.satcom.IridiumRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Predicate;

/** The Tools tab's cellular, weather and satellite SDR jobs, each fed its signal by the rtl_tcp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignalJobsTest extends RtlTcpJobRig {

    private static BusDetection posted(BusDetection.Type type, Predicate<BusDetection> p) {
        // This returns the first match in snapshot order, or null when the type has no posts or
        // none pass the predicate.
        for (BusDetection d : DetectionBus.get().snapshotByType(type)) if (p.test(d)) return d;
        return null;
    }

    @Test public void lteCellScanReportsTheCellOfItsSyncSignals() throws Exception {
        // The IQ comes from a static helper in the LTE scanner's own test class, reached by
        // reflection because that helper is package-private.
        byte[] iq = (byte[]) call("com.valbeno.dronehunter.dsp.LteCellScannerTest", "capture",
                new Class<?>[] {int.class, int.class, double.class}, 100, 1, 0.3);
        serve(iq).toggleLte();
        assertTrue(engine.lteOn());
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.CELL_TOWER_FIX, d -> "LTE-301".equals(d.getIdentifier())) != null, 10));
    }

    @Test public void noaaAptReportsARealSyncFromTheFirstSatellite() throws Exception {
        int[][] lines = new int[6][];
        int[] a = new int[AptDecoder.IMAGE_A], b = new int[AptDecoder.IMAGE_A];
        // Image A is a rising ramp from 0 and image B is its inverse. Integer division keeps a[p]
        // below 255; for example p = 0 gives 0 for A and 255 for B.
        for (int p = 0; p < a.length; p++) { a[p] = p * 255 / a.length; b[p] = 255 - a[p]; }
        for (int l = 0; l < lines.length; l++) lines[l] = AptDecoder.buildLine(a, b);
        serve(AptDecoder.modulateApt(lines, 2_048_000)).toggleApt();
        assertEquals("NOAA APT", engine.activeSdr());
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.SDR_SIGNAL_GENERIC,
                d -> "APT NOAA-15".equals(d.getLabel()) && d.getSummary().matches(".*strength \\d\\.\\d\\d \\(sync looks real\\).*")) != null, 15));
    }

    @Test public void gnssIntegrityReportsACwJammerAboveTheLearnedFloor() throws Exception {
        int n = 1_228_800;   // 0.3 s of quiet band, then 0.3 s with a carrier 400 kHz off centre
        // 1,228,800 samples at 2.048 MHz is 0.6 s. After the first half is zeroed, the 0.5
        // amplitude carrier sits at about ±63 counts against a noise sigma of 3.
        float[][] t = tone(400_000, 2_048_000, n, 0.5);
        for (int i = 0; i < n / 2; i++) { t[0][i] = 0; t[1][i] = 0; }
        serve(cu8(t[0], t[1], 3, 6)).toggleGnssIntegrity();
        assertEquals("GNSS integrity", engine.activeSdr());
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.SDR_SIGNAL_GENERIC,
                d -> String.valueOf(d.getLabel()).contains("JAMMER: CW")) != null, 15));
    }

    @Test public void gnssIntegrityReportsASpreadSpectrumSignalOverTheFloorAsSpoofing() throws Exception {
        int n = 2_048_000;   // 0.5 s of quiet band, then 0.5 s of random QPSK chips at 512 kchip/s, about 10 dB over it
        float[][] s = new float[2][n];
        java.util.Random chips = new java.util.Random(9);
        for (int i = n / 2; i < n; i += 4) for (float[] c : s) Arrays.fill(c, i, i + 4, chips.nextBoolean() ? 0.07f : -0.07f);
        serve(cu8(s[0], s[1], 3, 6)).toggleGnssIntegrity();
        assertTrue(log.toString(), runUntil(() -> posted(BusDetection.Type.SDR_SIGNAL_GENERIC,
                d -> String.valueOf(d.getLabel()).contains("SPOOF SUSPECTED")) != null, 15));
    }

    @Test public void iridiumRecordsTheSatelliteOfARingAlert() throws Exception {
        // The registry is a process-wide singleton, so it is cleared first, which makes the one
        // entry checked below come from this dwell.
        IridiumRegistry.get().clear();
        // The ring-alert bits and the dwell IQ come from package-private helpers in the Iridium
        // scanner's test class. The expected satellite 42 and beam 17 are whatever those helpers
        // encode.
        int[] bits = (int[]) call("com.valbeno.dronehunter.dsp.iridium.IridiumScannerTest", "ringAlertBits", new Class<?>[0]);
        byte[] iq = (byte[]) call("com.valbeno.dronehunter.dsp.iridium.IridiumScannerTest", "dwell", new Class<?>[] {int[].class}, bits);
        serve(iq).toggleIridium();
        assertTrue(engine.iridiumOn());
        assertTrue(log.toString(), runUntil(() -> !IridiumRegistry.get().snapshot().isEmpty(), 10));
        IridiumRegistry.Entry sat = IridiumRegistry.get().snapshot().get(0);
        assertEquals("SAT-42", sat.key);
        assertEquals(17, sat.beamId);
    }
}

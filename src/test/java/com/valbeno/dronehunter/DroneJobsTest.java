/*
 * Runs the Drones tab's SDR jobs against IQ passed to serve, then polls with runUntil for what
 * each job reports. That may be the status text, the engine's detection list, the log, the saved
 * calibration value, or detections on the DetectionBus. engine, status, log, app, tone, cu8, call
 * and serve are inherited from RtlTcpJobRig. Each test starts one job through the object serve
 * returns and checks that the engine names it active or has it switched on.
 */
package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.model.Detection;
import com.valbeno.dronehunter.tuning.FieldCalibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The Drones tab's SDR jobs, each fed its signal by the rtl_tcp stand-in and read back as the app reports it. */
@RunWith(RobolectricTestRunner.class)
public class DroneJobsTest extends RtlTcpJobRig {

    /**
     * Scans engine.detections() in order and stops at the first match; an empty list gives false.
     */
    private boolean detected(java.util.function.Predicate<Detection> p) {
        for (Detection d : engine.detections()) if (p.test(d)) return true;
        return false;
    }

    @Test public void directionReportsTheLevelRisingAsTheEmitterNears() throws Exception {
        int n = 2_048_000;
        float[] re = new float[n], im = new float[n];
        for (int i = 0; i < n; i++) {   // 26 dB louder over the second, 250 kHz off the locked centre
            // The amplitude grows from 0.02 to 0.4, a factor of 20 (20 log10 20 ≈ 26 dB). The
            // phase advances at 250 kHz for 2.048 MS/s.
            double a = 0.02 * Math.pow(20, (double) i / n), ph = 2 * Math.PI * 250_000.0 * i / 2_048_000;
            re[i] = (float) (a * Math.cos(ph)); im[i] = (float) (a * Math.sin(ph));
        }
        serve(cu8(re, im, 1, 2)).startDirection();
        assertEquals("direction", engine.activeSdr());
        assertTrue(status.toString(), runUntil(() -> status.toString().contains("▲ closer"), 8));
        // The centre must still be 433.92 MHz: the job follows the rising level without retuning.
        assertEquals(433_920_000L, engine.sdr().getCenterFrequency());
    }

    @Test public void rfSurveyReportsTheOccupiedChannel() throws Exception {
        float[][] t = tone(200_000, 2_048_000, 204_800, 0.3);
        serve(cu8(t[0], t[1], 3, 3)).startRfSurvey();
        assertEquals("RF survey", engine.activeSdr());
        // String.valueOf turns a null device name into "null", so startsWith cannot throw.
        assertTrue(log.toString(), runUntil(() -> detected(d -> String.valueOf(d.getDeviceName()).startsWith("Occupancy")
                && d.getFrequencyHz() >= 24_000_000L), 10));   // the bands are in MHz
        assertFalse(log.toString(), log.toString().contains("null") || log.toString().contains("-999"));   // only what it carries
    }

    @Test public void fieldCalibrationSetsTheOokMarginFromTheMeasuredFloor() throws Exception {
        float[][] t = tone(10_000, 1_000_000, 100_000, 0.1);   // a -20 dBFS floor: 6 + (-20 + 40) / 10 = 8 dB
        serve(cu8(t[0], t[1], 0.3, 4)).runFieldCalibration();
        assertTrue(log.toString(), runUntil(() -> log.toString().contains("Field calibration done"), 15));
        // A tolerance of 0.2 dB around the 8 dB worked out above.
        assertEquals(8.0, FieldCalibrator.savedOokMarginDb(app), 0.2);
    }

    @Test public void mavlinkReportsTheDronePositionFromItsTelemetry() throws Exception {
        // Bursts after silence, as the radio sends them: sys 7, sys 42, then a CRC without the CRC extra.
        ByteArrayOutputStream iq = new ByteArrayOutputStream();
        // Each pair is a system id and a second argument to MavlinkDecoderTest.frame. Per the
        // comment above, the third frame's CRC omits the CRC extra, so only systems 7 and 42 are
        // expected.
        for (int[] s : new int[][] {{7, 104}, {42, 104}, {99, -1}}) {
            byte[] frame = (byte[]) call("com.valbeno.dronehunter.drone.MavlinkDecoderTest", "frame", new Class<?>[] {int.class, int.class}, s[0], s[1]);
            // Layout: 64 zero bits, 32 alternating bits, the frame, then 64 trailing zero bits.
            int[] bits = new int[64 + 32 + frame.length * 8 + 64];
            for (int i = 64; i < 96; i++) bits[i] = i & 1;
            // Frame bytes are sent most significant bit first.
            for (int i = 0; i < frame.length * 8; i++) bits[96 + i] = (frame[i / 8] >> (7 - i % 8)) & 1;
            byte[] burst = FskDemod.modulateFsk(bits, 1_024_000, 64_000, 32_000);
            // The first 1024 I/Q pairs of each burst are overwritten with the constant 254/127
            // level.
            for (int i = 0; i < 64 * 16 * 2; i += 2) { burst[i] = (byte) 254; burst[i + 1] = 127; }
            // 50,000 zero-amplitude samples come before each burst, giving the silence the comment
            // describes.
            iq.write(cu8(new float[50_000], new float[50_000], 1, s[0]));
            iq.write(burst);
        }
        serve(iq.toByteArray()).toggleMavlink();
        assertTrue(engine.mavlinkOn());
        java.util.Set<String> ids = new java.util.TreeSet<>();
        // A TreeSet keeps each identifier once, sorted as strings, so "MAV-42/1" sorts before
        // "MAV-7/1" ('4' < '7'), which fixes the expected text.
        runUntil(() -> {
            for (BusDetection d : DetectionBus.get().snapshotByType(BusDetection.Type.MAVLINK_FRAME)) ids.add(d.getIdentifier());
            return ids.size() > 1;
        }, 10);
        assertEquals(log.toString(), "[MAV-42/1, MAV-7/1]", ids.toString());
        BusDetection d = DetectionBus.get().snapshotByType(BusDetection.Type.MAVLINK_FRAME).get(0);
        // Reads the first MAVLINK_FRAME detection in the snapshot and expects its latitude to
        // within 1e-7 degree.
        assertEquals(37.5123456, d.getDroneLat(), 1e-7);
    }

    @Test public void fpvLinkReportsTheHoppingControlLink() throws Exception {
        // The synthesiser is looked up by name with explicit parameter types, so the argument list
        // must match its signature exactly.
        float[][] f = (float[][]) call("com.valbeno.dronehunter.drone.CrossfireFhssDetector", "synthFhss",
                new Class<?>[] {long.class, double.class, int.class, double.class, int.class, double.class, double.class, double.class},
                12345L, 2.4e6, 250, 250.0, 10, 0.6, 15.0, 1.4e6);
        // Both rails are scaled to 40 % before cu8 quantises them.
        for (int i = 0; i < f[0].length; i++) { f[0][i] *= 0.4f; f[1][i] *= 0.4f; }
        serve(cu8(f[0], f[1], 0, 5)).toggleCrossfire();
        assertTrue(engine.crossfireOn());
        assertTrue(log.toString(), runUntil(() -> !DetectionBus.get().snapshotByType(BusDetection.Type.CROSSFIRE_FHSS).isEmpty(), 10));
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.CROSSFIRE_FHSS);
        assertTrue(seen.get(0).getSummary(), seen.get(0).getSummary().contains("10 channels"));
    }
}

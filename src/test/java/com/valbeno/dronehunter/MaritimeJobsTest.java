/*
 * Runs each maritime decoder end to end: a known message is built and modulated with the decoder
 * classes' own encoders, scaled into cu8 IQ by the base class's place helper, served over rtl_tcp
 * with serve(), and the matching job is started. decoded() then waits on the DetectionBus for a
 * detection of the given type that matches a predicate, within a timeout in seconds, and returns
 * it for further checks. One test calls AisRx.decodeLive directly on the samples instead. Two
 * tests corrupt a frame on purpose and check that it shows up only as a burst, never as a decoded
 * message.
 */
package com.valbeno.dronehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.AeroRx;
import com.valbeno.dronehunter.dsp.AisRx;
import com.valbeno.dronehunter.dsp.Dsp;
import com.valbeno.dronehunter.maritime.Stdc;
import com.valbeno.dronehunter.maritime.StdcDemod;
import com.valbeno.dronehunter.maritime.StdcParser;
import com.valbeno.dronehunter.radio.DscDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Each maritime-tab decoder button, fed by the rtl_tcp stand-in serving IQ built from a known message. */
@RunWith(RobolectricTestRunner.class)
public class MaritimeJobsTest extends SdrJobTestBase {

    /** Inmarsat STD-C: one EGC frame (8.64 s of 1200 sym/s BPSK, looped seamlessly) 125 Hz off the channel. */
    @Test public void inmarsatEgcTextIsDecoded() throws Exception {
        String text = "NAVAREA III 042/26 GALE WARNING STRAIT OF SICILY POS N37.5 E013.2";
        // The frame carries exactly one EGC message holding the text, and Stdc.encodeFrame turns
        // it into the symbol stream. The numeric arguments are passed through as they stand.
        int[] syms = Stdc.encodeFrame(StdcParser.buildFrame(Collections.singletonList(StdcParser.buildEgc(49, 2, text, 8192))));
        // modulateIq is called at 8 samples per symbol, and only its first output row is kept. The
        // quadrature row handed to place below is all zeros.
        double[] y = StdcDemod.modulateIq(syms, 8, 0.30)[0];
        // loop holds exactly one frame, syms.length * 8 samples. Any samples modulateIq yields
        // beyond that are wrapped back onto the start.
        double[] loop = new double[syms.length * 8];   // circular, so the file loops without a seam
        double peak = 0;
        // The modulo folds the tail onto the head, so the sample at index loop.length + 3 is added
        // into loop[3]. Repeats then join without a gap or a jump.
        for (int j = 0; j < y.length; j++) loop[j % loop.length] += y[j];
        for (double v : loop) peak = Math.max(peak, Math.abs(v));
        // Dividing by the largest magnitude scales the loop to a peak of 1. The level place
        // applies is then the same whatever the modulator's output scale.
        for (int j = 0; j < loop.length; j++) loop[j] /= peak;
        // Both rows get one extra zero sample. The period argument, syms.length * 8 * 640 / 3, is
        // the frame's 9600-sample length rescaled to 2.048 MS/s (2_048_000 / 9600 = 640 / 3 ≈
        // 213.3), so repeats abut exactly. The multiplication runs before the integer division, so
        // only the final result is truncated.
        byte[] iq = place(new double[][] { Arrays.copyOf(loop, loop.length + 1), new double[loop.length + 1] },
                9600, 2_048_000, 0.5, 125, 0, syms.length * 8 * 640 / 3, 0.01);
        serve(iq).startInmarsat(1_541_450_000L);
        // This is the longest wait in the class, since each frame repeat alone lasts several
        // seconds.
        BusDetection d = decoded(BusDetection.Type.STDC_EGC, x -> x.getSummary().contains(text), 120);
        // The expected 37.5 is the N37.5 inside the message text, so this checks that the position
        // comes out of the EGC text itself.
        assertEquals(37.5, d.getLat(), 1e-9);
    }

    /** AIS: a type 1 position report (MMSI 247123456), GMSK at 9600 Bd, 500 Hz off, once a second at 2.048 MS/s. */
    @Test public void aisShipMmsiAndPositionAreDecoded() throws Exception {
        // The order matters: the CRC covers the raw payload, bit stuffing is applied over payload
        // plus CRC, and framing and NRZI come last, matching what the receiver undoes in reverse.
        int[] air = AisRx.nrziEncode(AisRx.frame(AisRx.bitStuff(AisRx.appendCrc(
                AisRx.buildType1(247123456L, 37.5, 13.2, 12.3, 145.6, 146, 0)))), 1);
        // The modulator runs at 8 samples per bit, which is why place is told 76_800, that is 8 ×
        // 9600 Bd.
        double[][] burst = AisRx.gmskModulate(air, 8, 0.4);
        // The burst starts at sample 300_000 and repeats every 2_048_000 samples, one second at
        // 2.048 MS/s. toggleAis starts the AIS job on that stream.
        serve(place(burst, 76_800, 2_048_000, 0.6, 500, 300_000, 2_048_000, 0.01)).toggleAis();
        BusDetection d = decoded(BusDetection.Type.AIS_POSITION, x -> x.getSummary().contains("MMSI 247123456"), 15);
        // The tolerance is 1e-4 degrees because AIS coordinates are coarsely quantized in the type
        // 1 report.
        assertEquals(13.2, d.getLon(), 1e-4);
    }

    /** A chance CRC match on a frame too short for a position report, ahead of a ship's report in the same dwell. */
    @Test public void aShortFrameDoesNotLoseTheDwellsReport() throws Exception {
        // The payload is cut to its first 100 bits before appendCrc, so this frame checks out by
        // CRC yet is too short for a position report.
        int[] shortBits = AisRx.appendCrc(Arrays.copyOf(AisRx.buildType1(247123456L, 37.5, 13.2, 12.3, 145.6, 146, 0), 100));
        byte[] iq = place(AisRx.gmskModulate(AisRx.nrziEncode(AisRx.frame(AisRx.bitStuff(shortBits)), 1), 8, 0.4),
                76_800, 2_048_000, 0.6, 500, 300_000, 2_048_000, 0.01);
        int[] air = AisRx.nrziEncode(AisRx.frame(AisRx.bitStuff(AisRx.appendCrc(
                AisRx.buildType1(247123456L, 37.5, 13.2, 12.3, 145.6, 146, 0)))), 1);
        // The full report is placed at sample 900_000, later in the same 2_048_000-sample second
        // than the short frame at 300_000.
        byte[] report = place(AisRx.gmskModulate(air, 8, 0.4), 76_800, 2_048_000, 0.6, 500, 900_000, 2_048_000, 0.01);
        // cu8 stores two bytes per complex sample, so byte offset 2 * 850_000 is sample 850_000.
        // Everything from there on is taken from the report buffer, which keeps the short frame
        // earlier in the buffer and puts the report after it.
        System.arraycopy(report, 2 * 850_000, iq, 2 * 850_000, iq.length - 2 * 850_000);
        float[][] c = Dsp.cu8ToComplex(iq, iq.length);
        // decodeLive runs straight over the whole buffer, with no server or job involved. Its
        // first result must be the full report, so the earlier short frame must not end the
        // dwell's decoding.
        assertEquals(247123456L, AisRx.decodeLive(c[0], c[1], c[0].length).get(0).mmsi);
    }

    /** A report whose CRC fails is never posted as a decoded ship, only as an unverified burst. */
    @Test public void aisFrameWithABadCrcIsOnlyABurst() throws Exception {
        int[] bits = AisRx.appendCrc(AisRx.buildType1(247123456L, 37.5, 13.2, 12.3, 145.6, 146, 0));
        bits[100] ^= 1;   // a latitude bit, after the CRC was computed
        double[][] burst = AisRx.gmskModulate(AisRx.nrziEncode(AisRx.frame(AisRx.bitStuff(bits)), 1), 8, 0.4);
        // The corrupted frame is served exactly like the good one in the previous test, so only
        // the failed CRC differs.
        serve(place(burst, 76_800, 2_048_000, 0.6, 500, 300_000, 2_048_000, 0.01)).toggleAis();
        // The detection is first awaited as an unverified burst. Every AIS_POSITION entry in the
        // bus snapshot is then checked to make sure none claims a decoded message.
        decoded(BusDetection.Type.AIS_POSITION, x -> x.getLabel().startsWith("AIS burst"), 15);
        for (BusDetection x : DetectionBus.get().snapshotByType(BusDetection.Type.AIS_POSITION))
            assertFalse(x.getSummary(), x.getSummary().contains("DECODED"));
    }

    /** Aero: one 30-character Aero burst (MSK 1200 sym/s) on the channel once a second. */
    @Test public void aeroMessageIsDecoded() throws Exception {
        String msg = "AERO TEST .N123AB POS N37 E015";
        double[][] burst = AeroRx.modulateBurst(AeroRx.buildCodedBlock(msg), 8);
        // Channel offset is 0 and the level is 0.5. The burst starts at sample 200_000 and repeats
        // every second at 2.048 MS/s.
        serve(place(burst, 9600, 2_048_000, 0.5, 0, 200_000, 2_048_000, 0.012)).toggleAero();
        decoded(BusDetection.Type.ACARS_MESSAGE, x -> x.getSummary().contains(msg), 15);
    }

    /** Aero: a weak burst 1 kHz off the channel, whose bits the carrier-offset estimate must not take for offset. */
    @Test public void weakAeroMessageOffTheChannelIsDecoded() throws Exception {
        String msg = "AERO TEST .N123AB POS N37 E015";
        double[][] burst = AeroRx.modulateBurst(AeroRx.buildCodedBlock(msg), 8);
        // Compared with the previous test, the level drops from 0.5 to 0.1, the offset rises to
        // 1000 Hz and the last argument goes from 0.012 to 0.5. The timeout is doubled to 30 s.
        serve(place(burst, 9600, 2_048_000, 0.1, 1000, 200_000, 2_048_000, 0.5)).toggleAero();
        decoded(BusDetection.Type.ACARS_MESSAGE, x -> x.getSummary().contains(msg), 30);
    }

    /** DSC: a distress call from MMSI 366123456 (1200 Bd FSK at 240 kS/s) with quiet carrier around it. */
    @Test public void dscDistressCallIsDecoded() throws Exception {
        // The DscDecoder build and modulate methods are reached through the call reflection
        // helper. Their result is cu8 IQ at 240 kS/s.
        byte[] frame = (byte[]) call(DscDecoder.class, "modulateFrameIq",
                call(DscDecoder.class, "buildCall", 112, 112, 366_123_456L), 240_000.0);
        // This buffer is one second of cu8, 240_000 complex samples at two bytes each.
        byte[] iq = new byte[2 * 240_000];
        // Around cu8's mid-scale of about 127.5, I = 254 sits near full scale and Q = 127 sits
        // near zero, so the background is a steady unmodulated carrier rather than silence.
        for (int i = 0; i < iq.length; i += 2) { iq[i] = (byte) 254; iq[i + 1] = 127; }
        // The frame begins at sample 72_000, which is 0.3 s into the second.
        System.arraycopy(frame, 0, iq, 2 * 72_000, frame.length);
        for (int i = 2 * 72_000 + frame.length; i < iq.length; i += 2) {   // the carrier holds the frame's last phase
            iq[i] = frame[frame.length - 2];
            iq[i + 1] = frame[frame.length - 1];
        }
        serve(iq).toggleDsc();
        // The call is matched by identifier, which the decoder builds as MMSI- followed by the
        // nine-digit number.
        BusDetection d = decoded(BusDetection.Type.DSC_CALL, x -> "MMSI-366123456".equals(x.getIdentifier()), 10);
        // A distress call must raise CRITICAL severity, and the MMSI must also appear in the
        // human-readable label.
        assertEquals(BusDetection.Severity.CRITICAL, d.getSeverity());
        assertTrue(d.getLabel(), d.getLabel().contains("366123456"));
    }

    /** Aero: a burst that fills half of each second but fails its CRC is still reported as a burst. */
    @Test public void undecodableAeroBurstIsReported() throws Exception {
        int[] coded = AeroRx.buildCodedBlock("AERO TEST .N123AB POS N37 E015");
        // The fixed seed gives the same 200 flips on every run. A position can be drawn twice and
        // flip back, so fewer than 200 bits may end up changed.
        java.util.Random rng = new java.util.Random(5);
        for (int i = 0; i < 200; i++) coded[rng.nextInt(coded.length)] ^= 1;
        serve(place(AeroRx.modulateBurst(coded, 8), 9600, 2_048_000, 0.5, 0, 200_000, 2_048_000, 0.012)).toggleAero();
        // A failed block surfaces as a JAERO_BURST detection with this label, never as an
        // ACARS_MESSAGE.
        decoded(BusDetection.Type.JAERO_BURST, x -> x.getLabel().startsWith("Inmarsat Aero-L burst"), 15);
    }
}

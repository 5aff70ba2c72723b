/*
 * Tests the UAT decoder with a hand-built basic frame. `basicFrame` packs the address, position,
 * altitude and velocity fields and appends Reed-Solomon parity. `iq` frames the bytes with the
 * sync word and FSK-modulates them. `feed` splits that IQ into two chunks, runs a new decoder over
 * them and returns what reached the bus. One test checks every decoded field; the other expects a
 * corrupted frame to yield nothing.
 */
package com.valbeno.dronehunter.aviation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.ReedSolomon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UatDecoderTest {

    /** Basic frame of A1B2C3 at 37.5 N 122.25 W, 5000 ft, 100 kt north + 50 kt east, with RS parity. */
    static int[] basicFrame() {
        int[] f = new int[18];
        f[1] = 0xA1; f[2] = 0xB2; f[3] = 0xC3;
        // Positions are scaled so that 360° spans 2^24. West longitude is written as 360 − 122.25
        // = 237.75°, which gives about 11,080,090.
        int lat = (int) Math.round(37.5 * 16777216 / 360), lon = (int) Math.round((360 - 122.25) * 16777216 / 360);
        // Latitude fills 23 bits, across f[4], f[5] and the top seven bits of f[6]. The low bit of
        // f[6] holds longitude's top bit, and the other 23 longitude bits run through f[7] to
        // f[9].
        f[4] = lat >> 15 & 0xFF; f[5] = lat >> 7 & 0xFF; f[6] = (lat << 1 & 0xFE) | (lon >> 23 & 1);
        f[7] = lon >> 15 & 0xFF; f[8] = lon >> 7 & 0xFF; f[9] = lon << 1 & 0xFE;
        // The raw values are 241 for altitude, 101 north-south and 51 east-west. The asserts
        // expect the decoder to read them as 5,000 ft, 100 kt north and 50 kt east.
        int alt = 6000 / 25 + 1, ns = 101, ew = 51;
        f[10] = alt >> 4; f[11] = (alt & 0xF) << 4;
        f[12] = ns >> 6; f[13] = (ns & 0x3F) << 2 | ew >> 9; f[14] = ew >> 1 & 0xFF; f[15] = (ew & 1) << 7;
        // The 18 data bytes are returned as a codeword with parity attached.
        return new ReedSolomon(0x187, 120, 1, 12).codeword(f);
    }

    /** Sync and frame as 2-FSK (h = 0.6) at 2 samples a bit, with quiet carrier around it. */
    static byte[] iq(int[] frame) {
        // 300 lead-in bits, 36 sync bits, the frame, then 500 trailing bits.
        int[] bits = new int[300 + 36 + frame.length * 8 + 500];
        // The sync word is sent most significant bit first.
        for (int k = 0; k < 36; k++) bits[300 + k] = (int) (UatDecoder.SYNC >>> (35 - k)) & 1;
        for (int i = 0; i < frame.length * 8; i++) bits[336 + i] = frame[i / 8] >> (7 - i % 8) & 1;
        byte[] out = FskDemod.modulateFsk(bits, UatDecoder.SAMPLE_RATE, 1_041_667, 312_500);
        // The first 600 samples cover exactly the 300 lead-in bits at two samples a bit, so the
        // sync that follows is left intact.
        for (int i = 0; i < 600 * 2; i += 2) { out[i] = (byte) 254; out[i + 1] = 127; }
        return out;
    }

    static List<BusDetection> feed(int[] frame) {
        AircraftLookup.setEnabled(false);
        DetectionBus.get().clear();
        UatDecoder dec = new UatDecoder();
        byte[] iq = iq(frame);
        // Split inside the frame so it straddles two blocks.
        int cut = 2 * 800;
        dec.decodeChunk(Arrays.copyOf(iq, cut), cut);
        dec.decodeChunk(Arrays.copyOfRange(iq, cut, iq.length), iq.length - cut);
        return DetectionBus.get().snapshotByType(BusDetection.Type.UAT_ADSB);
    }

    @Test public void basicFrameGivesAddressPositionAltitudeAndVelocity() {
        List<BusDetection> seen = feed(basicFrame());
        // Exactly one detection is expected.
        assertEquals(seen.toString(), 1, seen.size());
        BusDetection d = seen.get(0);
        assertEquals("A1B2C3", d.getIdentifier());
        assertEquals(37.5, d.getLat(), 1e-4);
        assertEquals(-122.25, d.getLon(), 1e-4);
        // Feet are converted to metres.
        assertEquals(5000 * 0.3048, d.getAltMeters(), 1e-6);
        // Knots are converted to metres per second.
        assertEquals(Math.hypot(100, 50) * 0.514444, d.getSpeed(), 1e-3);
        // The heading is measured from north toward east, with 100 kt north and 50 kt east.
        assertEquals(Math.toDegrees(Math.atan2(50, 100)), d.getHeading(), 1e-3);
    }

    @Test public void frameFailingReedSolomonIsRefused() {
        int[] bad = basicFrame();
        // One bit of a latitude byte is flipped after the parity was computed, and the test
        // expects no detection at all.
        bad[5] ^= 0x10;
        assertTrue(feed(bad).isEmpty());
    }
}

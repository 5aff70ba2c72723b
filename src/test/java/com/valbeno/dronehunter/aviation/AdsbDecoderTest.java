/*
 * Tests Mode S decoding. `ppm` turns a hex frame into pulse-position IQ and is shared with the
 * test-control tests. One test feeds that IQ to `AdsbDecoder` and expects the callsign KLM1023 on
 * the bus. The other decodes a Comm-B reply and expects a negative vertical rate.
 */
package com.valbeno.dronehunter.aviation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.ModeSCommB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsbDecoderTest {

    /** A DF17 ident frame as pulse-position IQ at 2 MS/s: preamble pulses at 0/2/7/9, 2 samples a bit. */
    public static byte[] ppm(String hex, int gapSamples) {
        byte[] frame = new byte[hex.length() / 2];
        // Each byte comes from two hex characters.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // 16 preamble samples plus 16 samples per byte; a 14-byte frame gives 16 + 224 = 240
        // samples.
        int n = 16 + frame.length * 16;
        boolean[] on = new boolean[n];
        for (int p : new int[] { 0, 2, 7, 9 }) on[p] = true;
        for (int b = 0; b < frame.length * 8; b++) {
            boolean one = ((frame[b / 8] >> (7 - b % 8)) & 1) != 0;
            // A 1 bit pulses in the first sample of its pair, a 0 bit in the second.
            on[16 + 2 * b + (one ? 0 : 1)] = true;
        }
        byte[] iq = new byte[2 * (n + gapSamples)];
        for (int i = 0; i < iq.length; i += 2) {
            int s = i / 2;
            iq[i] = (byte) (s < n && on[s] ? 127 + 80 : 127);
            iq[i + 1] = (byte) 127;
        }
        return iq;
    }

    @Test public void identFrameIsDecodedToItsCallsignOnTheBus() {
        // Lookup is off and the bus is emptied, so only this decode's callsign can be found.
        AircraftLookup.setEnabled(false);
        DetectionBus.get().clear();
        AdsbDecoder dec = new AdsbDecoder();
        byte[] burst = ppm("8D4840D6202CC371C32CE0576098", 400);
        // The same burst is fed five times as separate chunks.
        for (int i = 0; i < 5; i++) dec.decodeChunk(burst, burst.length);
        List<BusDetection> seen = DetectionBus.get().snapshotByType(BusDetection.Type.ADSB_CALLSIGN);
        boolean found = false;
        for (BusDetection d : seen) found |= (d.getLabel() + " " + d.getSummary()).contains("KLM1023");
        assertTrue("KLM1023 on the bus: " + seen, found);
    }

    /** A Comm-B heading and speed reply (BDS 6,0): IAS 250 kt, descending 512 ft/min in two's complement. */
    @Test public void commBDescentRateIsTwosComplement() {
        byte[] df20 = new byte[14];
        String hex = "A00000000009F4003F8000000000";
        for (int i = 0; i < df20.length; i++) df20[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The expected rate is −512 ft/min.
        assertEquals(Integer.valueOf(-512), ModeSCommB.decode(df20).baroVsFpm);
    }
}

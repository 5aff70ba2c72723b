/*
 * Checks Rs41Decoder end to end, from a built frame through modulation and decodeIq, and
 * frame-only, where a one-bit change must make decode return null. It also runs ReedSolomon with a
 * second parameter set.
 */
package com.valbeno.dronehunter.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.dsp.ReedSolomon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Rs41DecoderTest {

    @Test public void modulatedFramePassesTheReedSolomonCheckAndDecodes() {
        byte[] iq = Rs41Decoder.modulateFrameIq(Rs41Decoder.buildFrame("S3210987", 47.25, 11.4, 8000.0));
        Rs41Decoder.Sonde s = Rs41Decoder.decodeIq(iq, Rs41Decoder.SDR_RATE);
        assertNotNull(s);
        assertEquals("S3210987", s.serial);
        assertEquals(47.25, s.lat, 1e-4);
        assertEquals(11.4, s.lon, 1e-4);
    }

    @Test public void aCorruptedSymbolFailsTheSyndromes() {
        byte[] frame = Rs41Decoder.buildFrame("S3210987", 47.25, 11.4, 8000.0);
        // One flipped bit makes one wrong byte, which is enough for decode to refuse the frame.
        frame[frame.length - 30] ^= 0x04;
        assertNull(Rs41Decoder.decode(frame));
        // The UAT 978 parameters (field 0x187, fcr 120), shortened to RS(30,18): clean passes, one slip fails.
        ReedSolomon uat = new ReedSolomon(0x187, 120, 1, 12);
        // 18 data symbols plus 12 parity symbols make the 30-symbol shortened codeword; one
        // changed symbol leaves nonzero syndromes.
        int[] cw = uat.codeword(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0xFF, 0, 0x80, 7, 7, 7, 9 });
        assertTrue(uat.syndromesZero(cw));
        cw[5] ^= 1;
        assertFalse(uat.syndromesZero(cw));
    }
}

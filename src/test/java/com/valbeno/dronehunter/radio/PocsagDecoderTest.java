/*
 * Builds POCSAG1200 IQ from a hand-assembled batch and checks what PocsagDecoder posts to the
 * shared DetectionBus. batch lays out the 16 codewords, and iq frames and modulates them. feed
 * clears the bus, decodes in 16384-byte chunks and reads back the POCSAG_PAGER detections. RadioIq
 * reuses batch and iq.
 */
package com.valbeno.dronehunter.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskDemod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocsagDecoderTest {

    /** One batch holding an alphanumeric page: address in frame ric&7, 7-bit LSB-first text. */
    static int[] batch(int ric, String text) {
        // Two message words carry 20 data bits each, so 40 bits hold five 7-bit characters;
        // "HELLO" fills 35 and the rest stay zero.
        int[] bits = new int[40];
        for (int c = 0; c < text.length(); c++)
            for (int k = 0; k < 7; k++) bits[c * 7 + k] = (text.charAt(c) >> k) & 1;
        int[] cw = new int[16];
        Arrays.fill(cw, PocsagDecoder.IDLE);
        // For RIC 1234561 the frame is 1234561 & 7 = 1, so the address lands in cw[2] and the text
        // in cw[3] and cw[4]. The address field is (1234561 >>> 3) << 2 | 3 = 617283, and function
        // bits 3 show as F3 in the label.
        int f = ric & 7;
        cw[2 * f] = FlexDecoder.encodeWord(((ric >>> 3) << 2) | 3);
        for (int m = 0; m < 2; m++) {
            // Bit 20 set marks a message word; the 20 data bits fill bits 19 down to 0 in sending
            // order.
            int v = 1 << 20;
            for (int k = 0; k < 20; k++) v |= bits[m * 20 + k] << (19 - k);
            cw[2 * f + 1 + m] = FlexDecoder.encodeWord(v);
        }
        return cw;
    }

    /** Carrier, preamble, sync, the batch, carrier; "1" sent on the lower tone as POCSAG does. */
    static byte[] iq(int[] cw) {
        int[] bits = new int[200 + 576 + 17 * 32 + 200];
        int p = 200;
        for (int i = 0; i < 576; i++) bits[p++] = i & 1;
        for (int k = 31; k >= 0; k--) bits[p++] = (PocsagDecoder.SYNC >>> k) & 1;
        for (int w : cw) for (int k = 31; k >= 0; k--) bits[p++] = (w >>> k) & 1;
        for (int i = 0; i < bits.length; i++) bits[i] ^= 1;
        byte[] out = FskDemod.modulateFsk(bits, PocsagDecoder.SDR_RATE, 1200, PocsagDecoder.DEV_HZ);
        // Steady carrier at both ends instead of alternating tones.
        for (int i = 0; i < 200 * 200 * 2; i += 2) { out[i] = (byte) 254; out[i + 1] = 127; }
        // Each end spans 200 bits of 200 samples (240 kS/s at 1200 Bd), two bytes per sample.
        // I=254 and Q=127, beside the 127.5 midpoint, hold one phase, so the frequency offset is
        // zero.
        for (int i = out.length - 200 * 200 * 2; i < out.length; i += 2) { out[i] = (byte) 254; out[i + 1] = 127; }
        return out;
    }

    static List<BusDetection> feed(int[] cw) {
        DetectionBus.get().clear();
        PocsagDecoder dec = new PocsagDecoder();
        byte[] iq = iq(cw);
        for (int o = 0; o < iq.length; o += 16384) dec.decodeChunk(Arrays.copyOfRange(iq, o, Math.min(iq.length, o + 16384)), Math.min(16384, iq.length - o));
        return DetectionBus.get().snapshotByType(BusDetection.Type.POCSAG_PAGER);
    }

    @Test public void alphanumericPageIsDecodedOntoTheBus() {
        List<BusDetection> seen = feed(batch(1234561, "HELLO"));
        assertEquals(seen.toString(), 1, seen.size());
        assertEquals("RIC-1234561", seen.get(0).getIdentifier());
        assertTrue(seen.get(0).getLabel(), seen.get(0).getLabel().contains("POCSAG1200 RIC 1234561 F3: \"HELLO\""));
    }

    @Test public void codewordsFailingBchAreRefused() {
        // Two flipped bits keep the parity even, so only the BCH check can catch them.
        int[] badAddr = batch(1234561, "HELLO");
        // cw[2] is the address word, and 0x00300000 flips its bits 20 and 21.
        badAddr[2] ^= 0x00300000;
        assertTrue(feed(badAddr).isEmpty());
        int[] badText = batch(1234561, "HELLO");
        // 0x600 flips bits 9 and 10 of cw[3], the first text word: the whole page is dropped, not
        // posted with damaged text.
        badText[3] ^= 0x00000600;
        assertTrue(feed(badText).isEmpty());
    }
}

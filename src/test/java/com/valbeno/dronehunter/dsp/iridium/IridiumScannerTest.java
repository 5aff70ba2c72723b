/*
 * Builds ring-alert frames bit by bit: BCH(31,21) codewords with an even-parity bit, interleaved,
 * mapped to DQPSK symbols behind a preamble and downlink unique word, then modulated, shifted 300
 * kHz and buried in noise as cu8 IQ. IridiumScanner.decodeDwell demodulates that dwell. The first
 * test checks the registry entry and the ring-alert and page detections on the bus, and the second
 * damages one block and checks that nothing is recorded. Both tests clear the shared
 * IridiumRegistry and DetectionBus singletons first, because results accumulate across tests.
 */
package com.valbeno.dronehunter.dsp.iridium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.satcom.IridiumRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class IridiumScannerTest {

    /** k BCH(31,21)+parity words interleaved the way IridiumScanner.deinterleave reads them. */
    static int[] interleave(long[] data21) {
        // Each 32-bit word becomes 16 two-bit symbols, so k words give 16k symbols and 32k bits.
        int k = data21.length, nsym = 16 * k;
        int[] bits = new int[32 * k];
        int[] fill = new int[k];
        // Walks the symbols from last to first and hands them round-robin to the words, so symbol
        // nsym-1 draws from word 0, nsym-2 from word 1, and so on. fill[w] counts the bits of word
        // w already placed. With k = 3, symbols 47, 46 and 45 take the top two bits of words 0, 1
        // and 2.
        for (int s = nsym - 1; s >= 0; s--) {
            int w = (nsym - 1 - s) % k;
            long cw = Bch.encode(IridiumConstants.RA_IBC_BCH_POLY, data21[w], 31);
            // The parity of the 31-bit codeword becomes bit 0 of a 32-bit word.
            long word = (cw << 1) | (Long.bitCount(cw) & 1);
            // Shifting by 31 - fill reads from the top down: fill 0 takes bit 31 and fill 31 takes
            // bit 0.
            bits[2 * s] = (int) (word >>> (31 - fill[w]++)) & 1;
            bits[2 * s + 1] = (int) (word >>> (31 - fill[w]++)) & 1;
        }
        return bits;
    }

    /** Ring alert from sat 42 beam 17 at x/y/z = (1000, 500, 1200) x 4 km, paging TMSI 0xCAFE0123. */
    static int[] ringAlertBits() {
        // Packs the fields by shift position (satellite at bit 56, beam at 50, x at 37, y at 25, z
        // at 13) into 63 bits. These are then cut into three 21-bit data words, top word first.
        long ra = (42L << 56) | (17L << 50) | (1000L << 37) | (500L << 25) | (1200L << 13);
        int[] blocks = interleave(new long[]{ra >>> 42, (ra >>> 21) & 0x1FFFFF, ra & 0x1FFFFF});
        // The paging identifier sits above bit 10, with a small field at bit 4; the 42-bit value
        // splits into a high and a low 21-bit word.
        long page = (0xCAFE0123L << 10) | (3 << 4);
        int[] pg = interleave(new long[]{page >>> 21, page & 0x1FFFFF});
        // The ring-alert blocks come first, then the page blocks, and each group is interleaved on
        // its own.
        int[] out = new int[blocks.length + pg.length];
        System.arraycopy(blocks, 0, out, 0, blocks.length);
        System.arraycopy(pg, 0, out, blocks.length, pg.length);
        return out;
    }

    /** Preamble, downlink unique word and the frame, DQPSK at 2 MS/s, 300 kHz off centre, in noise. */
    static byte[] dwell(int[] frameBits) {
        int[] data = IridiumDemod.bitsToSymbols(frameBits);
        // Symbols 0..15 stay zero as the preamble, 16..27 hold the unique word, and the frame data
        // starts at 28.
        int[] syms = new int[16 + 12 + data.length];
        System.arraycopy(IridiumConstants.UW_DOWNLINK_DELTA, 0, syms, 16, 12);
        System.arraycopy(data, 0, syms, 28, data.length);
        double[][] b = IridiumDemod.modulateSymbols(syms, 80, 2_000_000);
        // 60 000 samples is 30 ms at 2 MS/s, and the burst starts 10 ms in, so there is noise on
        // both sides.
        int n = 60_000, at = 20_000;
        Random rng = new Random(5);
        byte[] iq = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            double re = rng.nextGaussian() * 0.02, im = rng.nextGaussian() * 0.02;
            int k = i - at;
            if (k >= 0 && k < b[0].length) {
                // Rotates the baseband burst up by 300 kHz with a complex multiply, 0.15 cycle per
                // sample at 2 MS/s, so the scanner has to find the carrier off centre.
                double ph = 2 * Math.PI * 300_000.0 * i / 2_000_000;
                re += 0.6 * (b[0][k] * Math.cos(ph) - b[1][k] * Math.sin(ph));
                im += 0.6 * (b[0][k] * Math.sin(ph) + b[1][k] * Math.cos(ph));
            }
            iq[2 * i] = (byte) Math.round(127.5 + 127 * re);
            iq[2 * i + 1] = (byte) Math.round(127.5 + 127 * im);
        }
        return iq;
    }

    @Test public void ringAlertRecordsTheSatelliteAndItsPage() {
        IridiumRegistry.get().clear();
        DetectionBus.get().clear();
        byte[] iq = dwell(ringAlertBits());
        // The dwell is tuned to 1 626 200 000 Hz, so the +300 kHz shift puts the burst at the 1
        // 626 500 000 Hz that the freqHz check expects within 2 kHz.
        assertEquals(1, new IridiumScanner().decodeDwell(iq, iq.length, 1_626_200_000L));
        IridiumRegistry.Entry sat = IridiumRegistry.get().snapshot().get(0);
        assertEquals("SAT-42", sat.key);
        assertEquals(17, sat.beamId);
        assertTrue(sat.hasPosition);
        // Latitude is atan2(z, hypot(x, y)); for (1000, 500, 1200), hypot is about 1118.0, giving
        // roughly 47.0°.
        assertEquals(Math.toDegrees(Math.atan2(1200, Math.hypot(1000, 500))), sat.lat, 1e-6);
        assertTrue(sat.freqHz + "", Math.abs(sat.freqHz - 1_626_500_000L) < 2_000);
        assertEquals(1, DetectionBus.get().snapshotByType(BusDetection.Type.IRIDIUM_RING_ALERT).size());
        assertEquals("TMSI-CAFE0123",
                DetectionBus.get().snapshotByType(BusDetection.Type.IRIDIUM_PAGE).get(0).getIdentifier());
    }

    @Test public void blockWithThreeBitErrorsIsRefused() {
        IridiumRegistry.get().clear();
        DetectionBus.get().clear();
        int[] bits = ringAlertBits();
        // Beyond the two errors BCH repairs; the parity bit exposes the miscorrection.
        for (int i : new int[]{94, 88, 82}) bits[i] ^= 1;
        byte[] iq = dwell(bits);
        // The burst itself is still found, but its corrupt block must leave the registry and bus
        // empty.
        assertEquals(1, new IridiumScanner().decodeDwell(iq, iq.length, 1_626_200_000L));
        assertTrue(IridiumRegistry.get().snapshot().isEmpty());
        assertTrue(DetectionBus.get().snapshotByType(BusDetection.Type.IRIDIUM_RING_ALERT).isEmpty());
    }
}

/*
 * Builds a MAVLink v2 GLOBAL_POSITION_INT frame, modulates it as 2-FSK IQ and runs
 * MavlinkDecoder.decodeChunk on it. It checks the posted MAVLINK_FRAME position and that frames
 * with a bad CRC are dropped. frame computes the checksum with the decoder's own crcAccumulate,
 * and feed clears DetectionBus before decoding so each call returns only its own result.
 */
package com.valbeno.dronehunter.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.dsp.FskDemod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MavlinkDecoderTest {

    /** A MAVLink v2 GLOBAL_POSITION_INT frame from {@code sys}; the CRC takes {@code extra}. */
    static byte[] frame(int sys, int extra) {
        ByteBuffer p = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // The payload holds boot time, latitude and longitude in 1e-7 degrees, altitude 152000 mm,
        // relative altitude, vx 300 and vy 400 cm/s, vz 0 and heading 9000. The asserted 5.0 m/s
        // is the 500 cm/s magnitude of (300, 400), and the heading 90.0 is 9000/100.
        p.putInt(123456).putInt(375123456).putInt(-1224567890).putInt(152_000).putInt(40_000)
                .putShort((short) 300).putShort((short) 400).putShort((short) 0).putShort((short) 9000);
        ByteBuffer f = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // The 10-byte header holds the start byte, payload length 28, two flag bytes, sequence,
        // system ID, component 1 and the three-byte message ID 33. With the 28-byte payload and 2
        // CRC bytes, the frame is 40 bytes.
        f.put(new byte[]{(byte) 0xFD, 28, 0, 0, 5, (byte) sys, 1, 33, 0, 0}).put(p.array());
        int crc = 0xFFFF;
        // The CRC covers bytes 1 to 37: everything after the start byte up to the CRC itself.
        for (int i = 1; i < 38; i++) crc = MavlinkDecoder.crcAccumulate(f.get(i) & 0xFF, crc);
        // A negative extra leaves the message's extra byte out of the CRC; 104 is the value the
        // decoder accepts for this message.
        if (extra >= 0) crc = MavlinkDecoder.crcAccumulate(extra, crc);
        f.putShort((short) crc);
        return f.array();
    }

    /** Carrier, alternating preamble, the frame MSB first, tail; unshaped 2-FSK at 64 kbaud
     *  (FskDemod's DC tracker misreads a lone GFSK bit late in a mostly-zero frame). */
    static List<BusDetection> feed(byte[] frame) {
        // The bit stream is 64 lead-in bits, 32 preamble bits, the frame and 64 tail bits; the
        // lead-in and tail stay 0.
        int[] bits = new int[64 + 32 + frame.length * 8 + 64];
        // Bits 64 to 95 alternate 0, 1 through i & 1.
        for (int i = 64; i < 96; i++) bits[i] = i & 1;
        for (int i = 0; i < frame.length * 8; i++) bits[96 + i] = (frame[i / 8] >> (7 - i % 8)) & 1;
        byte[] iq = FskDemod.modulateFsk(bits, MavlinkDecoder.SDR_RATE, MavlinkDecoder.BAUD, 32_000);
        // The first 1024 IQ pairs are overwritten with one constant value, an unmodulated carrier,
        // ahead of the preamble.
        for (int i = 0; i < 64 * 16 * 2; i += 2) { iq[i] = (byte) 254; iq[i + 1] = 127; }
        DetectionBus.get().clear();
        new MavlinkDecoder().decodeChunk(iq, iq.length);
        return DetectionBus.get().snapshotByType(BusDetection.Type.MAVLINK_FRAME);
    }

    @Test public void globalPositionIntGivesTheDronePosition() {
        List<BusDetection> seen = feed(frame(7, 104));
        assertEquals(seen.toString(), 1, seen.size());
        BusDetection d = seen.get(0);
        assertEquals("MAV-7/1", d.getIdentifier());
        // 375123456 and -1224567890 scaled by 1e-7 degrees.
        assertEquals(37.5123456, d.getDroneLat(), 1e-7);
        assertEquals(-122.4567890, d.getDroneLon(), 1e-7);
        assertEquals(152.0, d.getDroneAlt(), 1e-3);
        assertEquals(5.0, d.getSpeed(), 1e-3);
        assertEquals(90.0, d.getHeading(), 1e-3);
    }

    @Test public void framesFailingTheCrcAreRefused() {
        byte[] corrupt = frame(7, 104);
        // Flips one bit of byte 15, which lies inside the latitude field (payload bytes 14 to 17).
        corrupt[15] ^= 0x01;
        assertTrue(feed(corrupt).isEmpty());
        // A CRC that leaves out the message's CRC extra does not pass either.
        assertTrue(feed(frame(7, -1)).isEmpty());
    }
}

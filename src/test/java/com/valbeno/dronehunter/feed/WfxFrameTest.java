/*
 * Assembles a type-2 WX frame by hand: a header, a fixed-size Remote ID payload and a CRC16 over
 * everything before it. It hex-encodes the frame and checks that WfxFrame decodes its fields. It
 * also checks that WfxFrame rejects a line with one hex digit flipped, a truncated line and a JSON
 * line.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class WfxFrameTest {

    /** A type-2 frame from gateway 0x0a0b0c0d, as a hex line. */
    private static String ridLine() {
        ByteBuffer p = ByteBuffer.allocate(WfxFrame.RID_PAYLOAD);
        // Payload order: six MAC bytes, RSSI −67, then four single-byte fields.
        p.put(new byte[] {0x60, 0x60, 0x1f, 0x11, 0x22, 0x33}).put((byte) -67).put((byte) 2).put((byte) 1).put((byte) 2);
        // 375 000 000 in units of 1e-7° is latitude 37.5, and 150 800 000 is longitude 15.08.
        // Altitude is stored as (120 + 1000) × 2 = 2240, which decodes to 120 m.
        p.putInt(375_000_000).putInt(150_800_000).putShort((short) ((120 + 1000) * 2));
        p.putInt(374_990_000).putInt(150_790_000);
        p.put("1581F5FKD229400DF".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer f = ByteBuffer.allocate(WfxFrame.HEADER + WfxFrame.RID_PAYLOAD + 2);
        // Header bytes: 'W', 'X', a 1, the type 2, the gateway id that decodes as src !0a0b0c0d,
        // the int 42, and the payload length.
        f.put((byte) 'W').put((byte) 'X').put((byte) 1).put((byte) 2).putInt(0x0a0b0c0d).putInt(42)
                .put((byte) WfxFrame.RID_PAYLOAD).put(p.array());
        // The CRC covers every byte written so far and is appended big-endian, the ByteBuffer
        // default.
        f.putShort((short) WfxFrame.crc16(f.array(), f.position()));
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte make the line twice the frame's length.
        for (byte b : f.array()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Test public void intactFrameDecodesAndDamagedOnesAreRefused() {
        String line = ridLine();
        WfxFrame.Frame f = WfxFrame.decodeHexLine(line);
        assertNotNull(f);
        assertEquals(2, f.type);
        assertEquals("!0a0b0c0d", f.src);
        assertEquals("1581F5FKD229400DF", WfxFrame.basicId(f));
        assertEquals("60:60:1F:11:22:33", WfxFrame.mac(f));
        assertEquals(-67, WfxFrame.rssi(f));
        assertEquals(37.5, WfxFrame.droneLat(f), 1e-7);
        assertEquals(120, WfxFrame.altM(f), 1e-9);
        assertEquals("F3411-22a", WfxFrame.astmVersion(f));

        // Hex character 60 is the high digit of byte 30; changing it must make the CRC check fail.
        char c = line.charAt(60);
        assertNull(WfxFrame.decodeHexLine(line.substring(0, 60) + (c == '0' ? '1' : '0') + line.substring(61)));
        // Cutting the last four hex digits removes the two CRC bytes.
        assertNull(WfxFrame.decodeHexLine(line.substring(0, line.length() - 4)));
        assertFalse(WfxFrame.isWfxLine("{\"type\":\"status\",\"sensor_id\":\"a\"}"));
    }
}

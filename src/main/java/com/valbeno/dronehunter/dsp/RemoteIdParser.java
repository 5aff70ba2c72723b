/*
 * Turns Open Drone ID message bytes into Message objects. BLE data first passes through
 * bleServiceDataToMessage, which strips the service-data header. Messages then go through
 * parsePack or parseMessage: a pack is validated as a whole and cut into 25-byte slices, each
 * passed to parseMessage. parseMessage switches on the type nibble and fills only that type's
 * fields. Location and System decoding turn scaled raw integers into degrees, m/s and metres, and
 * set a Known flag beside each value from the encoding's "unknown" sentinels. All methods are
 * static and keep no state.
 */
package com.valbeno.dronehunter.dsp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ASTM F3411 (Open Drone ID) broadcast Remote ID message parser.
 * <p>
 * Every message is 25 bytes: byte 0 carries the message type in its high nibble and the
 * protocol version in its low nibble; the layout of bytes 1..24 depends on the type. A
 * message pack (type 0xF) bundles up to nine of them. Multi-byte fields are little-endian.
 * Pure logic, no Android APIs: the BLE and Wi-Fi detectors unwrap their transports and
 * hand the message bytes here.</p>
 */
public final class RemoteIdParser {

    /** Length of one message, also the only message size a pack may declare. */
    private static final int MSG_LEN = 25;
    /** Most messages one pack may carry. */
    private static final int MAX_PACK = 9;
    /** Application code that starts the 0xFFFA service data of an Open Drone ID advert. */
    private static final int BLE_APP_CODE = 0x0D;
    /** Altitude encoding: raw 0 is the "unknown" value, −1000 m. */
    private static final double ALT_UNKNOWN = -1000.0;

    private RemoteIdParser() {}

    /** Message types by their type nibble (AUTH is recognised but carries nothing the app uses). */
    public enum MessageType { BASIC_ID, LOCATION, AUTH, SELF_ID, SYSTEM, OPERATOR_ID, MESSAGE_PACK, UNKNOWN }

    /** One decoded message; only the fields of its {@link #type} are filled in. */
    public static final class Message {
        /**
         * Stays UNKNOWN for unrecognised type nibbles, and then nothing else is filled.
         */
        public MessageType type = MessageType.UNKNOWN;
        // Basic ID
        public int idType, uaType;
        /**
         * Up to 20 ASCII bytes from bytes 2..21, cut at the first NUL.
         */
        public String uasId;
        // Location/Vector
        public boolean positionKnown, geoAltKnown, speedKnown, trackKnown;
        /**
         * Each value is set even when its Known flag is false, so callers check the flag first.
         */
        public double latDeg, lonDeg, speedMs, trackDeg;
        /** Geodetic altitude in metres; −1000 when the sender marks it unknown. */
        public double geoAltM = ALT_UNKNOWN;
        // System
        public boolean operatorPositionKnown;
        /**
         * Degrees, from signed raw values × 1e-7.
         */
        public double operatorLatDeg, operatorLonDeg;
        /** Self-ID description or Operator ID, NUL padding removed. */
        public String text;
    }

    /** The type of a message from the high nibble of its first byte. */
    public static MessageType typeOf(int typeNibble) {
        // Nibbles 6..0xE have no type here and map to UNKNOWN.
        switch (typeNibble) {
            case 0x0: return MessageType.BASIC_ID;
            case 0x1: return MessageType.LOCATION;
            case 0x2: return MessageType.AUTH;
            case 0x3: return MessageType.SELF_ID;
            case 0x4: return MessageType.SYSTEM;
            case 0x5: return MessageType.OPERATOR_ID;
            case 0xF: return MessageType.MESSAGE_PACK;
            default: return MessageType.UNKNOWN;
        }
    }

    /**
     * Unwraps 0xFFFA service data {@code [0x0D app code][counter][message or pack]} to the
     * message bytes; null when it is not Open Drone ID data.
     */
    public static byte[] bleServiceDataToMessage(byte[] serviceData) {
        // Needs the app code, the counter and at least one message byte.
        if (serviceData == null || serviceData.length < 3) return null;
        if ((serviceData[0] & 0xFF) != BLE_APP_CODE) return null;
        // Drops the app code and the counter byte; the rest is one message or a pack, for
        // parsePack or parseMessage to tell apart.
        return Arrays.copyOfRange(serviceData, 2, serviceData.length);
    }

    /**
     * The messages of a pack {@code [0xF?][size 25][count][count × 25 bytes]}. A malformed pack
     * (wrong size byte, too many messages, fewer bytes than declared) gives an empty list.
     */
    public static List<Message> parsePack(byte[] pack) {
        List<Message> out = new ArrayList<>();
        // The high nibble of byte 0 must be 0xF; the low nibble is not checked.
        if (pack == null || pack.length < 3 || typeOf((pack[0] & 0xFF) >> 4) != MessageType.MESSAGE_PACK) return out;
        int size = pack[1] & 0xFF, count = pack[2] & 0xFF;
        // With count 3 the pack needs at least 3 + 75 = 78 bytes, and bytes past that are ignored;
        // a count of 0 gives an empty list.
        if (size != MSG_LEN || count > MAX_PACK || pack.length < 3 + count * MSG_LEN) return out;
        for (int i = 0; i < count; i++) {
            // Each slice holds exactly 25 bytes, so parseMessage never returns null here.
            Message m = parseMessage(Arrays.copyOfRange(pack, 3 + i * MSG_LEN, 3 + (i + 1) * MSG_LEN));
            // A pack inside a pack is not a valid F3411 layout; keep the rest of the pack.
            if (m.type != MessageType.MESSAGE_PACK) out.add(m);
        }
        return out;
    }

    /** Decodes one 25-byte message; an unknown type gives type UNKNOWN, a short array null. */
    public static Message parseMessage(byte[] m) {
        // Longer arrays are accepted; bytes past the 25th are ignored.
        if (m == null || m.length < MSG_LEN) return null;
        Message msg = new Message();
        msg.type = typeOf((m[0] & 0xFF) >> 4);
        switch (msg.type) {
            case BASIC_ID:
                // The high nibble of byte 1 is the ID type, the low nibble the UA type.
                msg.idType = (m[1] & 0xF0) >> 4;
                msg.uaType = m[1] & 0x0F;
                msg.uasId = text(m, 2, 20);
                break;
            case LOCATION: parseLocation(m, msg); break;
            // Self-ID text fills bytes 2..24.
            case SELF_ID: msg.text = text(m, 2, 23); break;
            case SYSTEM:
                // Operator latitude sits at bytes 2..5 and longitude at 6..9, both signed, in 1e-7
                // degrees.
                msg.operatorLatDeg = le32(m, 2) * 1e-7;
                msg.operatorLonDeg = le32(m, 6) * 1e-7;
                msg.operatorPositionKnown = validPosition(msg.operatorLatDeg, msg.operatorLonDeg);
                break;
            case OPERATOR_ID: msg.text = text(m, 2, 20); break;
            // AUTH, UNKNOWN and MESSAGE_PACK get only their type, so a pack passed here is not
            // expanded.
            default: break;
        }
        return msg;
    }

    private static void parseLocation(byte[] m, Message msg) {
        int flags = m[1] & 0xFF;
        // Bit 0 of the flags selects the high speed range; bit 1 adds 180° to the direction.
        boolean speedMult = (flags & 0x01) != 0, eastWest = (flags & 0x02) != 0;
        // Direction is 0..179 plus 180 when the E/W bit is set; 361 (raw 181 + E/W) is "unknown".
        int dir = (m[2] & 0xFF) + (eastWest ? 180 : 0);
        // Raw 90 with E/W set gives 270°, known; raw 181 with E/W gives 361, unknown. trackDeg
        // keeps the value either way.
        msg.trackKnown = dir < 360;
        msg.trackDeg = dir;
        int sp = m[3] & 0xFF;
        // Raw 40 without the multiplier is 10 m/s; raw 100 with it is 75 + 63.75 = 138.75 m/s.
        msg.speedMs = speedMult ? sp * 0.75 + 63.75 : sp * 0.25;
        // 255 m/s is the "unknown" speed; with the multiplier it encodes as raw 254 and above.
        msg.speedKnown = sp != 255 && !(speedMult && sp >= 254);
        // Signed little-endian values in 1e-7 degrees at bytes 5..8 and 9..12: raw 515000000 is
        // 51.5°.
        msg.latDeg = le32(m, 5) * 1e-7;
        msg.lonDeg = le32(m, 9) * 1e-7;
        msg.positionKnown = validPosition(msg.latDeg, msg.lonDeg);
        // Unsigned 16-bit altitude at bytes 15..16, in 0.5 m steps from −1000 m: raw 2000 is 0 m.
        int geo = le16(m, 15);
        msg.geoAltKnown = geo != 0;
        // Set even when unknown, in which case it equals ALT_UNKNOWN.
        msg.geoAltM = geo * 0.5 + ALT_UNKNOWN;
    }

    /** Lat/lon both 0 is the "unknown" encoding; anything off the globe is not a position either. */
    private static boolean validPosition(double lat, double lon) {
        return !(lat == 0 && lon == 0) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    private static int le32(byte[] b, int o) {
        // The top byte shifts into bit 31, so the result is signed, as southern and western
        // coordinates need.
        return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    /**
     * Unsigned: the result is 0..65535.
     */
    private static int le16(byte[] b, int o) { return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8; }

    /** ASCII field, cut at its first NUL (the padding). */
    private static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        // Non-ASCII bytes decode to the replacement character rather than throwing.
        return new String(b, off, end - off, StandardCharsets.US_ASCII);
    }
}

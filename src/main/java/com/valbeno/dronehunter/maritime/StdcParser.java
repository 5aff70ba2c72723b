package com.valbeno.dronehunter.maritime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inmarsat STD-C EGC decoder: CRC-16, the 640-byte frame walk, medium EGC packet
 * extraction and multi-frame reassembly for both IA5 (7-bit ASCII) and ITA-2
 * (5-bit Baudot) presentations.
 */
public final class StdcParser {

    public static final int FRAME_LEN = 640;
    public static final int PRESENTATION_IA5 = 0;
    public static final int PRESENTATION_ITA2 = 6;
    public static final int PRESENTATION_BINARY = 7;

    static final Map<Integer, String> DESCRIPTOR_NAMES = new HashMap<>();
    static final Map<Integer, String> SAT_NAMES = new HashMap<>();
    static final Map<Integer, String> PRIORITY_NAMES = new HashMap<>();
    // EGC message type -> service name.
    static final Map<Integer, String> SERVICE_NAMES = new HashMap<>();
    // EGC message type -> address field length in octets (3 when unknown).
    static final Map<Integer, Integer> ADDRESS_LEN = new HashMap<>();
    static final Map<Integer, String> ITA2_LTRS = new HashMap<>();
    static final Map<Integer, String> ITA2_FIGS = new HashMap<>();

    static final int ITA2_FIGS_SHIFT = 27;
    static final int ITA2_LTRS_SHIFT = 31;

    static {
        for (int[] e : new int[][]{
                {0x27, 0}, {0x2A, 1}, {0x08, 2}, {0x6C, 3}, {0x7D, 4},
                {0x81, 5}, {0x83, 6}, {0x91, 7}, {0x92, 8}, {0x9A, 9},
                {0xA0, 10}, {0xA3, 11}, {0xA8, 12}, {0xAA, 13}, {0xAB, 14},
                {0xAC, 15}, {0xAD, 16}, {0xB1, 17}, {0xB2, 18}, {0xBD, 19},
                {0xBE, 20},
        }) {
            DESCRIPTOR_NAMES.put(e[0], new String[]{
                    "Logical Channel Clear", "Inbound Message Ack",
                    "Acknowledgement Request", "Signalling Channel", "Bulletin Board",
                    "Announcement", "Logical Channel Assignment",
                    "Distress Alert Ack", "Login Ack", "Enhanced Data Report Ack",
                    "Distress Test Request", "Individual Poll", "Confirmation",
                    "Message", "LES List", "Request Status", "Test Result",
                    "EGC double header, part 1", "EGC double header, part 2",
                    "Multiframe Packet Start", "Multiframe Packet Continue",
            }[e[1]]);
        }
        SAT_NAMES.put(0, "Atlantic Ocean Region West (AOR-W)");
        SAT_NAMES.put(1, "Atlantic Ocean Region East (AOR-E)");
        SAT_NAMES.put(2, "Pacific Ocean Region (POR)");
        SAT_NAMES.put(3, "Indian Ocean Region (IOR)");
        SAT_NAMES.put(0x09, "All Ocean Regions Covered by the LES");
        PRIORITY_NAMES.put(-1, "Message");
        PRIORITY_NAMES.put(0, "Routine");
        PRIORITY_NAMES.put(1, "Safety");
        PRIORITY_NAMES.put(2, "Urgency");
        PRIORITY_NAMES.put(3, "Distress");
        SERVICE_NAMES.put(0x00, "System, All ships (general call)");
        SERVICE_NAMES.put(0x02, "FleetNET, Group Call");
        SERVICE_NAMES.put(0x04, "SafetyNET, Nav/Met/Piracy Warning to a Rectangular Area");
        SERVICE_NAMES.put(0x11, "System, Inmarsat System Message");
        SERVICE_NAMES.put(0x13, "SafetyNET, Nav/Met/Piracy Coastal Warning");
        SERVICE_NAMES.put(0x14, "SafetyNET, Shore-to-Ship Distress Alert to Circular Area");
        SERVICE_NAMES.put(0x23, "System, EGC System Message");
        SERVICE_NAMES.put(0x24, "SafetyNET, Nav/Met/Piracy Warning to a Circular Area");
        SERVICE_NAMES.put(0x31, "SafetyNET, NAVAREA/METAREA Warning or Forecast");
        SERVICE_NAMES.put(0x33, "System, Download Group Identity");
        SERVICE_NAMES.put(0x34, "SafetyNET, SAR Coordination to a Rectangular Area");
        SERVICE_NAMES.put(0x44, "SafetyNET, SAR Coordination to a Circular Area");
        SERVICE_NAMES.put(0x72, "FleetNET, Chart Correction Service");
        SERVICE_NAMES.put(0x73, "SafetyNET, Chart Correction Service for Fixed Areas");
        for (int[] a : new int[][]{{0x00, 3}, {0x11, 4}, {0x31, 4}, {0x02, 5}, {0x72, 5},
                {0x13, 6}, {0x23, 6}, {0x33, 6}, {0x73, 6},
                {0x04, 7}, {0x14, 7}, {0x24, 7}, {0x34, 7}, {0x44, 7}}) {
            ADDRESS_LEN.put(a[0], a[1]);
        }
    }

    // ITA-2 tables (code 0x1F = LTRS, 0x1B = FIGS).
    private static void ltr(int code, String ch) { ITA2_LTRS.put(code, ch); }
    private static void fig(int code, String ch) { ITA2_FIGS.put(code, ch); }
    static {
        ltr(0x00, "\u0000"); ltr(0x01, "E"); ltr(0x02, "\n"); ltr(0x03, "A");
        ltr(0x04, " "); ltr(0x05, "S"); ltr(0x06, "I"); ltr(0x07, "U");
        ltr(0x08, "\r"); ltr(0x09, "D"); ltr(0x0A, "R"); ltr(0x0B, "J");
        ltr(0x0C, "N"); ltr(0x0D, "F"); ltr(0x0E, "C"); ltr(0x0F, "K");
        ltr(0x10, "T"); ltr(0x11, "Z"); ltr(0x12, "L"); ltr(0x13, "W");
        ltr(0x14, "H"); ltr(0x15, "Y"); ltr(0x16, "P"); ltr(0x17, "Q");
        ltr(0x18, "O"); ltr(0x19, "B"); ltr(0x1A, "G"); ltr(0x1C, "M");
        ltr(0x1D, "X"); ltr(0x1E, "V");
        fig(0x00, "\u0000"); fig(0x01, "3"); fig(0x02, "\n"); fig(0x03, "-");
        fig(0x04, " "); fig(0x05, "'"); fig(0x06, "8"); fig(0x07, "7");
        fig(0x08, "\r"); fig(0x0A, "4"); fig(0x0C, ","); fig(0x0D, "!");
        fig(0x0E, ":"); fig(0x0F, "("); fig(0x10, "5"); fig(0x11, "+");
        fig(0x12, ")"); fig(0x13, "2"); fig(0x14, "$"); fig(0x15, "6");
        fig(0x16, "0"); fig(0x17, "1"); fig(0x18, "9"); fig(0x19, "?");
        fig(0x1A, "&"); fig(0x1C, "."); fig(0x1D, "/"); fig(0x1E, ";");
    }

    private StdcParser() {
    }

    // ----------------------------------------------------------------- payload decoding

    static String decodeIta2(byte[] payload) {
        StringBuilder out = new StringBuilder();
        Map<Integer, String> table = ITA2_LTRS;
        for (byte bv : payload) {
            int code = bv & 0x1F;
            if (code == ITA2_LTRS_SHIFT) { table = ITA2_LTRS; continue; }
            if (code == ITA2_FIGS_SHIFT) { table = ITA2_FIGS; continue; }
            String ch = table.get(code);
            if (ch != null) out.append(ch);
        }
        return out.toString();
    }

    static String decodeIa5(byte[] payload) {
        StringBuilder out = new StringBuilder();
        for (byte bv : payload) {
            out.append((char) (bv & 0x7F));  // strip 8th parity bit
        }
        return out.toString();
    }

    static String decodeText(byte[] payload, int presentation) {
        return (presentation == PRESENTATION_ITA2) ? decodeIta2(payload) : decodeIa5(payload);
    }

    // ------------------------------------------------------------------------------ crc

    static int crc(byte[] data, int start, int length) {
        int a = 0, b = 0;
        for (int i = 0; i < length; i++) {
            a = (a + ((i < length - 2) ? (data[start + i] & 0xFF) : 0)) & 0xFFFF;
            b = (b + a) & 0xFFFF;
        }
        // Upper byte = a - b, lower byte = b - 2a; the last two octets count as zero.
        return (((a - b) & 0xFF) << 8) | ((b - a * 2) & 0xFF);
    }

    // ------------------------------------------------------------------- packet walking

    static int packetLength(byte[] frame, int pos) {
        int b = frame[pos] & 0xFF;
        if ((b >> 7) == 0) return (b & 0x0F) + 1;            // short
        if ((b >> 6) == 2) {                                  // medium
            if (pos + 1 < frame.length) {
                return (frame[pos + 1] & 0xFF) + 2;
            }
        }
        return frame.length - pos;  // consume rest of the frame
    }

    static String satName(int code) {
        String n = SAT_NAMES.get(code);
        return (n != null) ? n : "Unknown";
    }

    /** True if any of the first 13 octets is a control code other than
     *  STX/ETX/EOT/HT/LF/CR, or a '$'. */
    static boolean isBinary(byte[] p) {
        for (int i = 0; i < Math.min(13, p.length); i++) {
            int c = p[i] & 0x7F;
            if (c >= 0x01 && c < 0x20 && c != 0x02 && c != 0x03 && c != 0x04
                    && c != 0x09 && c != 0x0A && c != 0x0D) return true;
            if (c == 0x24) return true;
        }
        return false;
    }

    /** Copies {@code src[start..end)}, clamping both ends to the array; a reversed range
     *  yields an empty result. */
    private static byte[] slice(byte[] src, int start, int end) {
        if (start > src.length) start = src.length;
        if (end < start) end = start;
        int len = ((end > src.length) ? src.length : end) - start;
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }

    /** Fills in the decoded fields of a CRC-valid packet: medium EGC messages
     *  (0xB1/0xB2), bulletin/message text (0xAA), and satellite/LES ids of the
     *  signalling packets. */
    static void extract(Packet p, byte[] data, int pos, int length, int desc, boolean crcOk) {
        if (!crcOk) return;
        if (desc == 0xB1 || desc == 0xB2) {
            if (length < 8) return;
            int b2 = data[pos + 2] & 0xFF, b3 = data[pos + 3] & 0xFF;
            int cont = (b3 & 0x80) != 0 ? 1 : 0;
            int priority = (b3 & 0x60) >> 5;
            Integer al = ADDRESS_LEN.get(b2);
            int addrlen = (al != null) ? al : 3;
            int presentation = data[pos + 7] & 0xFF;
            byte[] text = slice(data, pos + 8 + addrlen, pos + length - 2);
            p.messageType = b2;
            p.service = SERVICE_NAMES.getOrDefault(b2, "Unknown");
            p.priority = priority;
            p.priorityText = PRIORITY_NAMES.getOrDefault(priority, "Unknown");
            p.isDistress = priority == 3;
            p.messageId = ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
            p.packetNo = data[pos + 6] & 0xFF;
            p.presentation = presentation;
            p.continuation = cont != 0;
            p.text = decodeText(text, presentation);
            return;
        }
        if (desc == 0xAA) {
            int at = pos + 2;
            int sat = (data[at] >> 6) & 0x03;
            byte[] body = slice(data, pos + 5, pos + length - 2);
            boolean binary = isBinary(body);
            p.sat = sat;
            p.satName = satName(sat);
            p.lesId = data[at] & 0x3F;
            p.presentation = binary ? PRESENTATION_BINARY : PRESENTATION_IA5;
            p.text = binary ? "" : decodeIa5(body);
            return;
        }
        int off;
        if (desc == 0x7D && length >= 12) {
            p.sat = (data[pos + 7] >> 6) & 0x03;
            p.satName = satName(p.sat);
            p.lesId = data[pos + 7] & 0x3F;
            return;
        }
        if (desc == 0x27 || desc == 0x08 || desc == 0x81 || desc == 0x83) {
            off = (desc == 0x27) ? 4 : (desc == 0x08) ? 1 : 5;
        } else {
            return;
        }
        if (length <= off) return;
        p.sat = (data[pos + off] >> 6) & 0x03;
        p.satName = satName(p.sat);
        p.lesId = data[pos + off] & 0x3F;
    }

    // ----------------------------------------------------------------------- packet

    public static final class Packet {
        public int descriptor;
        public String name;
        public int length;
        public boolean crcOk;
        public int pos;
        public List<Packet> packets;
        public String multiframe;
        public Integer sat;
        public String satName;
        public Integer lesId;
        public Integer messageType;
        public String service;
        public Integer priority;
        public String priorityText;
        public Boolean isDistress;
        public Integer messageId;
        public Integer packetNo;
        public Integer presentation;
        public Boolean continuation;
        public String text;
    }

    /** Stateful parser (multi-frame reassembly state). */
    public static final class Parser {

        private int mfpTarget = -1;
        private ByteArrayOutputStream mfp;

        public List<Packet> parseFrame(byte[] frame) {
            if (frame.length != FRAME_LEN) throw new IllegalArgumentException("frame must be 640 bytes");
            List<Packet> packets = new ArrayList<>();
            int pos = 0;
            while (pos < FRAME_LEN) {
                int desc = frame[pos] & 0xFF;
                if (desc == 0) break;
                int length = packetLength(frame, pos);
                if (length < 3 || pos + length > FRAME_LEN) break;
                int crcField = ((frame[pos + length - 2] & 0xFF) << 8) | (frame[pos + length - 1] & 0xFF);
                boolean crcOk = (crcField == 0) || (crcField == crc(frame, pos, length));
                Packet p = new Packet();
                p.descriptor = desc;
                p.name = DESCRIPTOR_NAMES.getOrDefault(desc, "Unknown");
                p.length = length;
                p.crcOk = crcOk;
                p.pos = pos;
                handle(p, frame, pos, length, desc, crcOk);
                packets.add(p);
                pos += length;
            }
            return packets;
        }

        private void handle(Packet p, byte[] data, int pos, int length, int desc, boolean crcOk) {
            if (desc == 0xBD && crcOk && length >= 4) {
                int b0 = data[pos + 2] & 0xFF;
                int target = (b0 >> 7) == 0 ? (b0 & 0x0F) + 1
                        : ((b0 >> 6) == 2 ? (data[pos + 3] & 0xFF) + 2 : 0);
                mfpTarget = target;
                mfp = new ByteArrayOutputStream();
                mfp.write(data, pos + 2, (pos + length - 2) - (pos + 2));
                p.multiframe = "start";
                return;
            }
            if (desc == 0xBE && crcOk && mfp != null && length >= 4) {
                mfp.write(data, pos + 2, (pos + length - 2) - (pos + 2));
                if (mfp.size() >= mfpTarget - 2 && mfpTarget - 2 > 0) {
                    byte[] assembled = new byte[FRAME_LEN];
                    byte[] buf = mfp.toByteArray();
                    System.arraycopy(buf, 0, assembled, 0, Math.min(buf.length, FRAME_LEN));
                    mfp = null;
                    mfpTarget = -1;
                    p.multiframe = "complete";
                    p.packets = new Parser().parseFrame(assembled);
                } else {
                    p.multiframe = "continue";
                }
                return;
            }
            extract(p, data, pos, length, desc, crcOk);
        }
    }

    /** Top-level parse with a fresh {@link Parser}. */
    public static List<Packet> parseFrame(byte[] frame) {
        return new Parser().parseFrame(frame);
    }

    /** Packets, including reassembled inner ones, that carry non-empty text. */
    public static List<Packet> messages(List<Packet> packets) {
        List<Packet> result = new ArrayList<>();
        for (Packet p : packets) {
            if (p.text != null && !p.text.isEmpty()) {
                result.add(p);
            }
            if (p.packets != null) {
                for (Packet ip : p.packets) {
                    if (ip.text != null && !ip.text.isEmpty()) {
                        result.add(ip);
                    }
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------- shore-to-ship build

    /** Wrap a body in a medium packet: descriptor(1), length = body+2(1), body,
     *  then CRC(2). */
    static byte[] buildMediumPacket(int descriptor, byte[] body) {
        byte[] data = new byte[body.length + 4];
        data[0] = (byte) descriptor;
        data[1] = (byte) (data.length - 2);
        System.arraycopy(body, 0, data, 2, body.length);
        int check = crc(data, 0, data.length);
        data[data.length - 2] = (byte) (check >> 8);
        data[data.length - 1] = (byte) (check & 0xFF);
        return data;
    }

    /** Build a single Inmarsat EGC packet (descriptor 0xB1) in the layout read by
     *  extract(). */
    public static byte[] buildEgc(int messageType, int priority, String text, int presentation,
                                  int messageId, int packetNo) {
        Integer al = ADDRESS_LEN.get(messageType);
        int addrlen = (al != null) ? al : 3;
        byte[] enc = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[6 + addrlen + enc.length];
        body[0] = (byte) messageType;
        body[1] = (byte) ((priority & 0x03) << 5);
        body[2] = (byte) ((messageId >> 8) & 0xFF);
        body[3] = (byte) (messageId & 0xFF);
        body[4] = (byte) (packetNo & 0xFF);
        body[5] = (byte) presentation;
        System.arraycopy(enc, 0, body, 6 + addrlen, enc.length);
        return buildMediumPacket(0xB1, body);
    }

    /** Convenience form: IA5 presentation (0x00), packet number 1. */
    public static byte[] buildEgc(int messageType, int priority, String text, int messageId) {
        return buildEgc(messageType, priority, text, 0x00, messageId, 1);
    }

    /** Concatenate packets into a zero-padded 640-byte STD-C frame. */
    public static byte[] buildFrame(List<byte[]> packets) {
        int used = 0;
        for (byte[] p : packets) used += p.length;
        if (used > FRAME_LEN) {
            throw new IllegalArgumentException("packets exceed frame length");
        }
        byte[] frame = new byte[FRAME_LEN];
        int pos = 0;
        for (byte[] p : packets) {
            System.arraycopy(p, 0, frame, pos, p.length);
            pos += p.length;
        }
        return frame;
    }

}

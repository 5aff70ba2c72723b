package com.valbeno.dronehunter.ble;

import java.nio.charset.StandardCharsets;

/**
 * SensorCmdCodec — кодек команд для сенсора.
 * ============================================================
 *
 * Пакет CMD_PACKET (32 байта):
 *   [MSG_TYPE u8]   = 0x05
 *   [SRC u16 BE]    = 0xFFFF (broadcast)
 *   [DST u16 BE]    = id целевого сенсора
 *   [CMD_ID u8]     = CMD_FOCUS_FREQ / CMD_SET_THRESHOLD / ...
 *   [FLAGS u8]      = bit0: требовать ACK
 *   [PARAM_LEN u8]  = 0..20
 *   [PARAMS[20]]
 *   [CRC32_BZIP2]   u32 BE — CRC32/BZIP2 от байтов [0..28)
 *
 * ACK-пакет (16 байт):
 *   [MSG_TYPE u8]      = 0x06
 *   [SENSOR_ID u16 BE]
 *   [CMD_ID u16 BE]
 *   [STATUS u8]        = 0 OK, 1 rejected, 2 invalid, 3 failed, 4 busy
 *   [RESULT_CODE u8]
 *   [RESULT_DATA[5]]
 *   [CRC32_BZIP2]      u32 BE — по байтам [0..12)
 *
 * CRC32/BZIP2: poly=0x04C11DB7, init=0xFFFFFFFF, refIn=false,
 *              refOut=false, xorOut=0xFFFFFFFF.
 */
public final class SensorCmdCodec {

    /**
     * The class has no instances; all members are static.
     */
    private SensorCmdCodec() {}

    // ── Тип → маркер начала пакета ──────────────────────────────────────────
    public static final int MSG_TYPE_COMMAND = 0x05;
    public static final int MSG_TYPE_CMD_ACK = 0x06;

    // ── Размеры пакетов ──────────────────────────────────────────────────────
    public static final int CMD_PACKET_SIZE  = 32;
    public static final int CMD_PARAMS_SIZE  = 20;
    public static final int CMD_ACK_PACKET_SIZE = 16;
    public static final int CMD_ACK_RESULT_SIZE = 5;

    // ── Флаги команды ────────────────────────────────────────────────────────
    public static final int FLAG_REQUIRE_ACK = 0x01;

    // ── ID команд ────────────────────────────────────────────────────────────
    /** Сменить частоту фокус-канала: params[0..3]=float LE (MHz), params[4]=lna_mask, params[5]=if_gain */
    public static final int CMD_FOCUS_FREQ         = 0x01;
    /** Порог детектора канала: params[0]=ch_idx, params[1]=threshold (0..100) */
    public static final int CMD_SET_THRESHOLD      = 0x02;
    /** Войти в stealth: params[0], params[1] — индексы каналов */
    public static final int CMD_ENTER_STEALTH      = 0x03;
    /** Выйти из stealth */
    public static final int CMD_EXIT_STEALTH       = 0x04;
    /** TX-мощность: params[0]=dBm */
    public static final int CMD_SET_TX_POWER       = 0x0A;
    /** Запросить статус сенсора */
    public static final int CMD_REPORT_STATUS      = 0x0C;

    // ── Interop-команды ──────────────────────────────────────────────────────
    /** Передать текстовое сообщение через interop-протокол */
    public static final int CMD_INTEROP_SEND             = 0x16;
    /** Запросить дамп сетевого скана */
    public static final int CMD_NETWORK_SCAN_DUMP        = 0x15;
    public static final int INTEROP_PROTO_MESHTASTIC     = 0x01;
    public static final int INTEROP_PROTO_RNODE          = 0x02;
    /** Максимальная длина текста для Meshtastic-сообщения, байт */
    public static final int INTEROP_MT_MAX_TEXT_BYTES    = 19;

    // ── Result codes ─────────────────────────────────────────────────────────
    public static final int ACK_OK          = 0;
    public static final int ACK_REJECTED    = 1;
    public static final int ACK_INVALID     = 2;
    public static final int ACK_FAILED      = 3;
    public static final int ACK_BUSY        = 4;

    /** Broadcast-адрес, записывается в поле SRC. */
    public static final int BROADCAST_SENSOR_ID = 0xFFFF;

    // ── CRC32/BZIP2 ──────────────────────────────────────────────────────────

    /**
     * CRC-32/BZIP2 (poly=0x04C11DB7, init=0xFFFFFFFF, no-reflect, xorOut=0xFFFFFFFF).
     * Возвращает результат как unsigned 32-битное значение, упакованное в long.
     */
    public static long crc32Bzip2(byte[] data, int length) {
        // The CRC state lives in a long and is masked to 32 bits after each shift, because Java
        // has no unsigned int. Without the mask, bits above 31 would build up and wreck the MSB
        // test.
        long crc = 0xFFFFFFFFL;
        // The first length bytes of data are read; a length greater than data.length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; i++) {
            // The variant is non-reflected, so each input byte is XORed into the top 8 bits and
            // shifted out MSB first.
            crc ^= ((long) (data[i] & 0xFF)) << 24;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80000000L) != 0L) {
                    crc = ((crc << 1) ^ 0x04C11DB7L) & 0xFFFFFFFFL;
                } else {
                    crc = (crc << 1) & 0xFFFFFFFFL;
                }
            }
        }
        // The result is always in 0..0xFFFFFFFF, so it compares directly with getU32BE, which is
        // also a non-negative long.
        return (crc ^ 0xFFFFFFFFL) & 0xFFFFFFFFL;
    }

    // ── Построение CMD_PACKET ────────────────────────────────────────────────

    /**
     * Собирает 32-байтный CMD_PACKET.
     *
     * @param sensorId    id целевого сенсора
     * @param cmdId       одна из CMD_* констант
     * @param params      до 20 байт — параметры команды; null → без params
     * @param requireAck  true → запросить ACK
     * @return 32-байтный пакет
     */
    public static byte[] buildPacket(int sensorId, int cmdId,
                                     byte[] params, boolean requireAck) {
        // Null params counts as empty and sends PARAM_LEN = 0.
        if (params == null) params = new byte[0];
        // The limit is what keeps params out of the CRC field: 8 header bytes + 20 params = 28,
        // where the CRC starts.
        if (params.length > CMD_PARAMS_SIZE) {
            throw new IllegalArgumentException(
                "params too long: " + params.length + " > " + CMD_PARAMS_SIZE);
        }
        // A new array is zero-filled, so unused param bytes go out as 0 and are still covered by
        // the CRC.
        byte[] pkt = new byte[CMD_PACKET_SIZE];
        pkt[0] = (byte) MSG_TYPE_COMMAND;
        putU16BE(pkt, 1, BROADCAST_SENSOR_ID);   // SRC = broadcast
        // Only the low 16 bits of sensorId are sent, e.g. 0x12345 goes out as 0x2345.
        putU16BE(pkt, 3, sensorId & 0xFFFF);     // DST = целевой сенсор
        // cmdId is one byte on the wire; higher bits are dropped.
        pkt[5] = (byte) (cmdId & 0xFF);
        pkt[6] = (byte) (requireAck ? FLAG_REQUIRE_ACK : 0);
        pkt[7] = (byte) (params.length & 0xFF);
        System.arraycopy(params, 0, pkt, 8, params.length);
        // CRC от байтов [0..28)
        long crc = crc32Bzip2(pkt, 28);
        // The CRC is big-endian in bytes 28..31.
        putU32BE(pkt, 28, crc);
        return pkt;
    }

    // ── Разбор ACK-пакета ────────────────────────────────────────────────────

    public static final class Ack {
        public final int sensorId;
        /**
         * Read as u16 from bytes 3..4, while buildPacket writes CMD_ID as a single byte.
         */
        public final int cmdId;       // echo CMD_ID
        public final int status;
        public final int resultCode;
        public final byte[] resultData;

        /**
         * Package-private; instances come only from parseAck.
         */
        Ack(int sensorId, int cmdId, int status, int resultCode, byte[] resultData) {
            this.sensorId   = sensorId;
            this.cmdId      = cmdId;
            this.status     = status;
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public boolean ok() { return status == ACK_OK; }

        public String statusName() {
            switch (status) {
                case ACK_OK:       return "OK";
                case ACK_REJECTED: return "REJECTED";
                case ACK_INVALID:  return "INVALID";
                case ACK_FAILED:   return "FAILED";
                case ACK_BUSY:     return "BUSY";
                default:           return "UNKNOWN(" + status + ")";
            }
        }
    }

    /**
     * Разбирает 16-байтный CMD_ACK_PACKET.
     * Возвращает null при неверном размере, типе или CRC.
     */
    public static Ack parseAck(byte[] data) {
        // Any length other than exactly 16 is rejected, including a buffer with trailing bytes.
        if (data == null || data.length != CMD_ACK_PACKET_SIZE) return null;
        if ((data[0] & 0xFF) != MSG_TYPE_CMD_ACK) return null;
        // CRC
        long expected = getU32BE(data, 12);
        // The CRC covers bytes 0..11 and is compared with the big-endian u32 in bytes 12..15.
        if (crc32Bzip2(data, 12) != expected) return null;
        int sensorId    = getU16BE(data, 1);
        int cmdId       = getU16BE(data, 3);
        // Status is not range-checked; values above 4 still parse, and statusName reports them as
        // UNKNOWN(n).
        int status      = data[5] & 0xFF;
        int resultCode  = data[6] & 0xFF;
        // Copying means the Ack does not share the caller's buffer.
        byte[] resData  = new byte[CMD_ACK_RESULT_SIZE];
        System.arraycopy(data, 7, resData, 0, CMD_ACK_RESULT_SIZE);
        return new Ack(sensorId, cmdId, status, resultCode, resData);
    }

    // ── Хелперы для упаковки типовых параметров ──────────────────────────────

    /**
     * Сборка params для CMD_FOCUS_FREQ.
     * @param freqMhz  float MHz (LE, 4 байта)
     * @param lnaMask  маска LNA (записывается как uint8)
     * @param ifGain   усиление IF (uint8)
     */
    public static byte[] focusFreqParams(float freqMhz, int lnaMask, int ifGain) {
        byte[] p = new byte[6];
        // The frequency is little-endian while header fields are big-endian. Example: 433.0f has
        // bits 0x43D88000 and is written as 00 80 D8 43.
        putLeFloat(p, 0, freqMhz);
        // lnaMask and ifGain keep only their low byte.
        p[4] = (byte) (lnaMask & 0xFF);
        p[5] = (byte) (ifGain & 0xFF);
        return p;
    }

    /**
     * Сборка params для CMD_SET_THRESHOLD.
     * @param chIdx      индекс канала
     * @param threshold  0..100
     */
    public static byte[] setThresholdParams(int chIdx, int threshold) {
        // Threshold is clamped (150 gives 100, -5 gives 0); chIdx is only truncated to a byte.
        return new byte[]{
            (byte) (chIdx & 0xFF),
            (byte) (clamp(threshold, 0, 100) & 0xFF)
        };
    }

    /** Параметры для CMD_ENTER_STEALTH — два индекса каналов (uint8). */
    public static byte[] enterStealthParams(int uhfIdx, int ismIdx) {
        return new byte[]{ (byte) (uhfIdx & 0xFF), (byte) (ismIdx & 0xFF) };
    }

    /** Параметры для CMD_EXIT_STEALTH — пустой. */
    public static byte[] exitStealthParams() { return new byte[0]; }
    /**
     * Params for CMD_NETWORK_SCAN_DUMP are empty.
     */
    public static byte[] networkScanDumpParams() { return new byte[0]; }

    /** Параметры для CMD_REPORT_STATUS — пустой. */
    public static byte[] reportStatusParams() { return new byte[0]; }

    /** Параметры для CMD_SET_TX_POWER. */
    public static byte[] setTxPowerParams(int dbm) {
        // dBm goes out as a two's-complement byte, e.g. -10 becomes 0xF6; values outside -128..127
        // wrap.
        return new byte[]{ (byte) (dbm & 0xFF) };
    }

    /**
     * Формирует payload для CMD_INTEROP_SEND с текстовым сообщением Meshtastic.
     * Структура: [proto u8][text ASCII...], непечатные символы отбрасываются.
     */
    public static byte[] interopMeshtasticTextParams(String text) {
        if (text == null) text = "";
        StringBuilder ascii = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only printable ASCII 0x20..0x7E is kept; other characters are dropped, not replaced.
            if (ch >= 0x20 && ch < 0x7F) ascii.append(ch);
        }
        byte[] textBytes = ascii.toString().getBytes(StandardCharsets.US_ASCII);
        // Longer text is cut to 19 bytes without error; 1 proto byte + 19 = 20 = CMD_PARAMS_SIZE,
        // so the result always fits buildPacket.
        int len = Math.min(textBytes.length, INTEROP_MT_MAX_TEXT_BYTES);
        // Thrown for null, empty, or all-filtered text.
        if (len <= 0) throw new IllegalArgumentException("message is empty after removing non-ASCII characters");
        byte[] out = new byte[1 + len];
        out[0] = (byte) INTEROP_PROTO_MESHTASTIC;
        System.arraycopy(textBytes, 0, out, 1, len);
        return out;
    }

    /**
     * This is stricter than interopMeshtasticTextParams: it rejects instead of filtering or
     * truncating, so true means the text is sent unchanged. Counting chars equals counting bytes
     * here because every accepted char is ASCII.
     */
    public static boolean interopTextFits(String text) {
        if (text == null) return false;
        int len = text.length();
        if (len <= 0 || len > INTEROP_MT_MAX_TEXT_BYTES) return false;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch < 0x20 || ch >= 0x7F) return false;
        }
        return true;
    }

    /**
     * Same mapping as Ack.statusName; the two must change together.
     */
    public static String ackStatusName(int status) {
        switch (status) {
            case ACK_OK:       return "OK";
            case ACK_REJECTED: return "REJECTED";
            case ACK_INVALID:  return "INVALID";
            case ACK_FAILED:   return "FAILED";
            case ACK_BUSY:     return "BUSY";
            default:           return "UNKNOWN(" + status + ")";
        }
    }

    // ── Low-level helpers ────────────────────────────────────────────────────

    private static void putU16BE(byte[] buf, int off, int val) {
        // Only the low 16 bits of val are written.
        buf[off]     = (byte) ((val >> 8) & 0xFF);
        buf[off + 1] = (byte) (val & 0xFF);
    }

    private static void putU32BE(byte[] buf, int off, long val) {
        buf[off]     = (byte) ((val >> 24) & 0xFF);
        buf[off + 1] = (byte) ((val >> 16) & 0xFF);
        buf[off + 2] = (byte) ((val >> 8)  & 0xFF);
        buf[off + 3] = (byte) (val & 0xFF);
    }

    /**
     * The result is always in 0..65535.
     */
    private static int getU16BE(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 8) | (buf[off + 1] & 0xFF);
    }

    private static long getU32BE(byte[] buf, int off) {
        return ((long)(buf[off] & 0xFF)     << 24)
             | ((long)(buf[off + 1] & 0xFF) << 16)
             | ((long)(buf[off + 2] & 0xFF) << 8)
             | ((long) (buf[off + 3] & 0xFF));
    }

    private static void putLeFloat(byte[] buf, int off, float val) {
        int bits = Float.floatToIntBits(val);
        buf[off]     = (byte) (bits & 0xFF);
        buf[off + 1] = (byte) ((bits >> 8)  & 0xFF);
        buf[off + 2] = (byte) ((bits >> 16) & 0xFF);
        buf[off + 3] = (byte) ((bits >> 24) & 0xFF);
    }

    /**
     * Assumes lo <= hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}

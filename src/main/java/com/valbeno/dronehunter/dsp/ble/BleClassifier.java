/*
 * Turns raw BLE advertisement payloads into a Kind plus a readable detail string, with one entry
 * point per payload source: manufacturer-specific data keyed by company id, and two kinds of
 * service-data payload. Each classifier checks leading type bytes and the payload length, then
 * formats fields at fixed offsets using Locale.US, so the hex and number output is the same on
 * every device locale. Only classifyManufacturerData can return null; the other two always return
 * a Result and fall back to a catch-all kind when the frame is not recognised.
 */
package com.valbeno.dronehunter.dsp.ble;

import java.util.Locale;
import java.util.UUID;

/**
 * Payload-level BLE advertisement classifiers.
 * Output: a label + human detail string.
 */
public final class BleClassifier {

    /**
     * This is compared with the company id the caller passes in; any other id makes
     * classifyManufacturerData return null.
     */
    public static final int APPLE_COMPANY_ID = 0x004C;
    public static final UUID EDDYSTONE_SERVICE_UUID =
            UUID.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");       // Google Eddystone
    public static final UUID FASTPAIR_SERVICE_UUID =
            UUID.fromString("0000FE2C-0000-1000-8000-00805F9B34FB");       // Google Fast Pair

    public enum Kind {
        IBEACON, EDDYSTONE_UID, EDDYSTONE_URL, EDDYSTONE_TLM, EDDYSTONE_OTHER,
        FASTPAIR, APPLE_FINDMY, APPLE_OTHER, VENDOR_ONLY, UNKNOWN
    }

    /**
     * All three classifiers return this immutable pair, and its package-private constructor means
     * only this package creates instances.
     */
    public static final class Result {
        public final Kind kind;
        public final String detail;

        Result(Kind kind, String detail) {
            this.kind = kind;
            this.detail = detail;
        }
    }

    private BleClassifier() {}

    /**
     * @param companyId manufacturer company identifier
     * @param data      manufacturer data bytes after the two company bytes
     * @return the classification, or null for non-Apple or too short data
     */
    public static Result classifyManufacturerData(int companyId, byte[] data) {
        // Two bytes is the minimum because the type byte and the byte after it are read
        // unconditionally below.
        if (companyId != APPLE_COMPANY_ID || data == null || data.length < 2) return null;
        int atype = data[0] & 0xFF;
        int val = data[1] & 0xFF;
        // This layout needs 23 bytes: a 16-byte UUID at offsets 2..17, major at 18..19, minor at
        // 20..21 and a power byte at 22. A shorter frame with the same two leading bytes falls
        // through to the generic continuity-type result.
        if (atype == 0x02 && val == 0x15 && data.length >= 23) {
            UUID uuid = uuidFromBytes(data, 2);
            // These are big-endian 16-bit reads, so bytes 0x01, 0x2C give major 256 + 44 = 300.
            int major = ((data[18] & 0xFF) << 8) | (data[19] & 0xFF);
            int minor = ((data[20] & 0xFF) << 8) | (data[21] & 0xFF);
            // Assigning the byte directly keeps Java's sign extension, so 0xC5 reads as -59 rather
            // than 197.
            int tx = data[22];                                    // signed measured power
            return new Result(Kind.IBEACON, String.format(Locale.US,
                    "iBeacon %s major=%d minor=%d tx=%ddBm@1m", uuid, major, minor, tx));
        }
        if (atype == 0x12) {                                      // Find My network broadcast
            // The status byte is optional; -1 marks that it is absent, and the suffix is then left
            // off.
            int status = data.length > 2 ? data[2] & 0xFF : -1;
            return new Result(Kind.APPLE_FINDMY, "Apple Find My network broadcast"
                    + (status >= 0 ? " (status 0x" + Integer.toHexString(status) + ")" : ""));
        }
        return new Result(Kind.APPLE_OTHER, "Apple continuity type 0x"
                + Integer.toHexString(atype));
    }

    /** Service-Data payload (UUID16 already stripped; first byte = frame type). */
    public static Result classifyEddystone(byte[] data) {
        if (data == null || data.length < 1) return new Result(Kind.EDDYSTONE_OTHER, "Eddystone (empty frame)");
        int frame = data[0] & 0xFF;
        // A UID frame needs 18 bytes. Bytes 2..11 print as the namespace and bytes 12..17 as the
        // instance, each byte as two lowercase hex digits; byte 1 is never read.
        if (frame == 0x00 && data.length >= 18) {
            StringBuilder ns = new StringBuilder();
            for (int i = 2; i < 12; i++) ns.append(String.format(Locale.US, "%02x", data[i]));
            StringBuilder inst = new StringBuilder();
            for (int i = 12; i < 18; i++) inst.append(String.format(Locale.US, "%02x", data[i]));
            return new Result(Kind.EDDYSTONE_UID, "Eddystone-UID ns=" + ns + " instance=" + inst);
        }
        // At least 3 bytes are needed so that the scheme byte at index 2 exists; the URL text
        // itself starts at index 3.
        if (frame == 0x10 && data.length >= 3) {
            String url = decodeEddystoneUrl(data);
            return new Result(Kind.EDDYSTONE_URL, "Eddystone-URL " + url);
        }
        // Telemetry frames get a label only; none of their fields are parsed.
        if (frame == 0x20) return new Result(Kind.EDDYSTONE_TLM, "Eddystone-TLM (telemetry)");
        return new Result(Kind.EDDYSTONE_OTHER, "Eddystone frame type 0x" + Integer.toHexString(frame));
    }

    /**
     * Indexed by the scheme byte (0..3); any larger value prints as ?://.
     */
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * Indexed by URL bytes 0..13; the first seven entries end in a slash and the last seven do
     * not.
     */
    private static final String[] URL_EXPANSIONS = {
            ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private static String decodeEddystoneUrl(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int b2 = data[2] & 0xFF;
        sb.append(b2 < URL_SCHEMES.length ? URL_SCHEMES[b2] : "?://");
        for (int i = 3; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (b < URL_EXPANSIONS.length) sb.append(URL_EXPANSIONS[b]);
            else if (b >= 0x20 && b < 0x7F) sb.append((char) b);
        }
        return sb.toString();
    }

    /** Service-Data payload for 0xFE2C (bytes after UUID16). 3-byte = discoverable model id. */
    public static Result classifyFastPair(byte[] data) {
        // Only a payload of exactly 3 bytes is read as a model id, packed big-endian into 24 bits
        // and printed as six uppercase hex digits. A null payload or any other length gets the
        // generic FASTPAIR result.
        if (data != null && data.length == 3) {
            int model = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            return new Result(Kind.FASTPAIR,
                    String.format(Locale.US, "Fast Pair model 0x%06X", model));
        }
        return new Result(Kind.FASTPAIR, "Fast Pair (extended/account-filter frame)");
    }

    /**
     * Reads 16 bytes starting at off as two big-endian longs, most significant half first, which
     * is the order UUID(long, long) expects; the caller has already checked that off+16 is in
     * range.
     */
    private static UUID uuidFromBytes(byte[] data, int off) {
        long hi = 0, lo = 0;
        for (int i = 0; i < 8; i++) hi = (hi << 8) | (data[off + i] & 0xFF);
        for (int i = 8; i < 16; i++) lo = (lo << 8) | (data[off + i] & 0xFF);
        return new UUID(hi, lo);
    }
}

package com.valbeno.dronehunter.dsp.wifi;

import java.util.Arrays;

/**
 * Wi-Fi Remote ID (Open Drone ID) vendor-specific IE parsing/stripping.
 *
 * Pure logic, no Android APIs. Callers provide the already-extracted IE payload bytes
 * (TLV parsing stays the responsibility of whatever produced them).
 */
public final class WifiRemoteId {
    private WifiRemoteId() {}

    public static final int IE_ID_VENDOR_SPECIFIC = 0xDD;
    public static final int OUI_TYPE_OPEN_DRONE_ID = 0x0D;
    /** FA:0B:BC — OUI carrying Open Drone ID. */
    public static final byte[] ASD_STAN_OUI = {(byte) 0xFA, 0x0B, (byte) 0xBC};

    /**
     * @param elementId  Information Element ID (0xDD for vendor-specific)
     * @param payload    the IE's data bytes after the ID and length octets, i.e. the
     *                   vendor-specific payload starting with the 3-byte OUI
     * @return the Open Drone ID payload (message-counter byte included, per
     *         {@link #stripMessageCounter}), or null if not an Open Drone ID IE
     */
    public static byte[] extractOdidPayload(int elementId, byte[] payload) {
        // Only vendor-specific elements can carry Open Drone ID.
        if (elementId != IE_ID_VENDOR_SPECIFIC) return null;
        // At least the 3-byte OUI plus the type byte must be present.
        if (payload == null || payload.length < 4) return null;
        // Byte compare is signed on both sides, which is why the OUI constants are cast to byte.
        if (payload[0] != ASD_STAN_OUI[0] || payload[1] != ASD_STAN_OUI[1] || payload[2] != ASD_STAN_OUI[2])
            return null;
        // Masking makes the type byte unsigned before comparing.
        if ((payload[3] & 0xFF) != OUI_TYPE_OPEN_DRONE_ID) return null;
        // payload[4] is the message counter; the rest is the ODID message fragment
        return Arrays.copyOfRange(payload, 4, payload.length);
    }

    /**
     * Strip the leading message-counter byte from an Open Drone ID payload, leaving the
     * actual message bytes.
     */
    public static byte[] stripMessageCounter(byte[] odidPayload) {
        // Returns null for null or empty input. A 1-byte payload gives an empty array.
        if (odidPayload == null || odidPayload.length < 1) return null;
        return Arrays.copyOfRange(odidPayload, 1, odidPayload.length);
    }
}

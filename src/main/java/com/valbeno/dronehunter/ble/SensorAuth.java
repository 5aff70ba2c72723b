package com.valbeno.dronehunter.ble;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <b>Phone-side AuthResp helpers</b>.
 *
 * <p>The PIN-HMAC key is {@code SHA-256(ASCII bytes of the PIN)}; the phone
 * writes {@code AuthResp = callsign[16] (zero-padded) || HMAC-SHA-256(key,
 * nonce)[32]} to the AuthResp characteristic.
 *
 * <p>Nothing is persisted here.
 *
 * <ul>
 *   <li>{@link #DEFAULT_PIN} — default operator PIN.</li>
 *   <li>{@link #CALLSIGN_LEN} = 16 — callsign field length.</li>
 *   <li>{@link #NONCE_LEN} = 32 — challenge nonce length.</li>
 * </ul>
 *
 * No external dependencies — uses {@link java.security.MessageDigest} +
 * {@link javax.crypto.Mac} from the platform's default provider.
 */
public final class SensorAuth {

    /**
     * These lengths fix the 48-byte AuthResp layout: callsign at bytes 0-15, HMAC at bytes 16-47.
     */
    public static final int CALLSIGN_LEN = 16;
    public static final int NONCE_LEN    = 32;
    public static final int HMAC_LEN     = 32;
    public static final int AUTHRESP_LEN = CALLSIGN_LEN + HMAC_LEN;  // 48

    /** Default operator PIN. */
    public static final String DEFAULT_PIN = "000000";

    private SensorAuth() {}

    /**
     * SHA-256(ASCII bytes of {@code pin}); a null PIN is treated as empty.
     * Returned length is always 32.
     *
     * @throws IllegalStateException if the SHA-256 algorithm is missing
     *                               from the platform.
     */
    public static byte[] pinHmacKey(String pin) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A null PIN hashes the same as an empty one. Under US_ASCII, characters outside ASCII
            // are replaced by '?' before hashing.
            return sha.digest((pin == null ? "" : pin).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Compute HMAC-SHA-256(key, data); key + data must be non-null. */
    public static byte[] hmacSha256(byte[] key, byte[] data) {
        // Every exception here is rethrown as IllegalStateException, including those caused by a
        // null or empty key, not only a missing algorithm.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * Build the 48-byte AuthResp characteristic write payload from the
     * operator's pilot callsign + PIN + the sensor's nonce.
     *
     * <p>The UTF-8 bytes of {@code callsign} are clipped to
     * {@link #CALLSIGN_LEN} bytes and zero-padded on the right.
     *
     * @throws IllegalArgumentException if {@code nonce} is null.
     */
    public static byte[] authResponse(String callsign, String pin, byte[] nonce) {
        // Checked up front so a null nonce is reported as IllegalArgumentException rather than as
        // the IllegalStateException that hmacSha256 wraps everything in.
        if (nonce == null) throw new IllegalArgumentException("null nonce");
        byte[] key = pinHmacKey(pin);
        byte[] mac = hmacSha256(key, nonce);

        byte[] out = new byte[AUTHRESP_LEN];
        // callsign clip + zero-pad
        byte[] csBytes = (callsign == null ? "" : callsign).getBytes(StandardCharsets.UTF_8);
        // Clipping counts bytes, not characters: a 20-byte callsign keeps bytes 0-15, and a
        // multi-byte UTF-8 character can be cut at byte 16.
        int toCopy = Math.min(csBytes.length, CALLSIGN_LEN);
        // Only toCopy bytes are written. For "AB", bytes 0-1 are set and bytes 2-15 stay zero.
        System.arraycopy(csBytes, 0, out, 0, toCopy);
        // The `out` array is zero-initialized, so the callsign field is already padded.
        System.arraycopy(mac, 0, out, CALLSIGN_LEN, HMAC_LEN);
        return out;
    }
}

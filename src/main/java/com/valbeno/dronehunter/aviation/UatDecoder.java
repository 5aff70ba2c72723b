/*
 * Decodes UAT frames from RTL-SDR samples into the aircraft registry and the detection bus. start
 * installs a sample callback, then tunes and streams. Each block goes to decodeChunk, which turns
 * IQ into phase steps and hunts the sync on both sample phases. frame slices the bits and keeps
 * only Reed-Solomon-clean long or basic frames, and report unpacks them into an Aircraft and posts
 * a detection. A carry buffer and the last IQ sample join consecutive blocks.
 */
package com.valbeno.dronehunter.aviation;

import android.util.Log;

import com.valbeno.dronehunter.bus.Aircraft;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.ReedSolomon;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UAT (978 MHz) ADS-B downlink decoder.
 *
 *   RTL-SDR 2.083334 MS/s (2 samples per 1.041667 Mbit/s bit) -> FM discriminator
 *       -> 36-bit downlink sync 0xEACDDA4E2 (up to 4 bit errors) on either sample phase
 *       -> slice at the sync's own 1/0 midpoint
 *       -> long frame (34 + 14 RS) or basic frame (18 + 12 RS), RS over GF(2^8) 0x187, fcr 120
 *       -> header (address), state vector (position, altitude, velocity), mode status (callsign).
 *
 * Only frames whose Reed-Solomon syndromes are all zero are used. Aircraft go into the same
 * {@link Aircraft} registry as 1090 MHz ADS-B and are posted as UAT_ADSB with the fields
 * AdsbDecoder's position posts carry, through its enrichment.
 */
public class UatDecoder {
    private static final String TAG = "UatDecoder";

    public static final long FREQ_HZ = 978_000_000L;
    public static final int SAMPLE_RATE = 2_083_334;
    static final long SYNC = 0xEACDDA4E2L;
    private static final long MASK36 = (1L << 36) - 1;
    private static final int MAX_SYNC_ERRORS = 4;
    static final int BASIC_BYTES = 30, LONG_BYTES = 48;
    /** Samples from a sync start to the end of a long frame. */
    private static final int SPAN = 2 * (36 + LONG_BYTES * 8) + 2;
    private static final String BASE40 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ  ..";

    private final ReedSolomon rsBasic = new ReedSolomon(0x187, 120, 1, 12);
    private final ReedSolomon rsLong = new ReedSolomon(0x187, 120, 1, 14);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong frames = new AtomicLong();
    private RtlSdrManager sdr;

    // discriminator output not yet searched, and the last IQ sample
    private float[] carry = new float[0];
    /**
     * The previous IQ sample survives across blocks, so the first discriminator output of a block
     * is a real phase step. primed is false only before the very first sample.
     */
    private float pI, pQ;
    private boolean primed;

    public synchronized void start(RtlSdrManager manager) {
        if (running.getAndSet(true)) return;
        sdr = manager;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int length) { if (running.get()) decodeChunk(iq, length); }
            @Override public void onDeviceAttached(String name) {}
            @Override public void onDeviceReady(int status, long freq) {}
            @Override public void onDeviceDetached() { running.set(false); }
            @Override public void onError(String message) { Log.e(TAG, "RTL-SDR err: " + message); }
        });
        sdr.setFrequency(FREQ_HZ);
        sdr.setSampleRate(SAMPLE_RATE);
        sdr.startStreaming();
        Log.i(TAG, "UAT decoder started @ 978 MHz");
    }

    public synchronized void stop() {
        if (!running.getAndSet(false)) return;
        if (sdr != null) sdr.stopStreaming();
        Log.i(TAG, "UAT decoder stopped, " + frames.get() + " frames");
    }

    public boolean isRunning() { return running.get(); }

    /** Decode one block of cu8 IQ at {@link #SAMPLE_RATE}; a frame may straddle blocks. */
    public synchronized void decodeChunk(byte[] iq, int len) {
        int n = len / 2;
        float[] d = new float[carry.length + n];
        System.arraycopy(carry, 0, d, 0, carry.length);
        int w = carry.length;
        for (int i = 0; i + 1 < len; i += 2) {
            float si = (iq[i] & 0xFF) - 127.5f, sq = (iq[i + 1] & 0xFF) - 127.5f;
            // Multiplying the current sample by the conjugate of the previous one gives the angle,
            // in radians, turned in one sample. It is positive for a frequency above the tuning.
            d[w++] = primed ? (float) Math.atan2(pI * sq - pQ * si, pI * si + pQ * sq) : 0f;
            pI = si; pQ = sq; primed = true;
        }
        // Sync starts at or past limit leave too few samples for a long frame, so they stay for
        // the next block.
        int limit = d.length - SPAN;
        long[] reg = new long[2];
        int next = 0;
        for (int e = 0; e < d.length; e++) {
            int ph = e & 1;
            // Each register takes the sign of every second sample. At sample e it holds the 36
            // bits ending at e, which began at e - 70.
            reg[ph] = ((reg[ph] << 1) | (d[e] > 0 ? 1 : 0)) & MASK36;
            int s = e - 70;
            if (s < next) continue;
            if (s >= limit) break;
            if (Long.bitCount(reg[ph] ^ SYNC) > MAX_SYNC_ERRORS) continue;
            int used = frame(d, s);
            if (used > 0) next = s + used;
        }
        // The carry starts at limit, or after the last decoded frame if that ends later, so no
        // frame is decoded twice. With fewer than SPAN samples, limit is negative and the whole
        // buffer is kept.
        int keep = Math.max(Math.max(0, limit), next);
        carry = java.util.Arrays.copyOfRange(d, Math.min(keep, d.length), d.length);
    }

    /** Slice and check the frame whose sync starts at sample s; samples used, or 0. */
    private int frame(float[] d, int s) {
        // The sync's own tones set the slicing level, which absorbs a carrier offset.
        double one = 0, zero = 0;
        int n1 = 0;
        for (int k = 0; k < 36; k++) {
            if (((SYNC >>> (35 - k)) & 1) != 0) { one += d[s + 2 * k]; n1++; } else zero += d[s + 2 * k];
        }
        // The threshold is the average of the mean 1-level and the mean 0-level over the sync.
        // SYNC has both bit values, so neither divisor is zero.
        double mid = (one / n1 + zero / (36 - n1)) / 2;
        int[] bytes = new int[LONG_BYTES];
        // Data bit b is the sample at s + 72 + 2b, just after the 72 sync samples. All 48 bytes
        // are always sliced, which is enough for either frame length.
        for (int b = 0; b < LONG_BYTES * 8; b++)
            if (d[s + 72 + 2 * b] > mid) bytes[b / 8] |= 0x80 >> (b % 8);
        if (rsLong.syndromesZero(bytes)) {
            report(bytes, true);
            return SPAN;
        }
        // If the long check fails, the first 30 bytes are tried as a basic frame, which uses 2 ×
        // (36 + 240) = 552 samples.
        int[] basic = java.util.Arrays.copyOf(bytes, BASIC_BYTES);
        if (rsBasic.syndromesZero(basic)) {
            report(basic, false);
            return 2 * (36 + BASIC_BYTES * 8);
        }
        return 0;
    }

    private void report(int[] f, boolean isLong) {
        frames.incrementAndGet();
        int type = f[0] >> 3;
        String icao = String.format("%02X%02X%02X", f[1], f[2], f[3]);
        Aircraft a = Aircraft.getOrCreate(icao);
        a.touch();
        // Latitude and longitude are 24-bit fields packed from bytes 4–9. When both are zero there
        // is no position, and the summary prints whatever lat/lon the Aircraft already had.
        int rawLat = (f[4] << 15) | (f[5] << 7) | (f[6] >> 1);
        int rawLon = ((f[6] & 1) << 23) | (f[7] << 15) | (f[8] << 7) | (f[9] >> 1);
        boolean hasPos = rawLat != 0 || rawLon != 0;
        if (hasPos) {
            double lat = rawLat * 360.0 / 16777216.0, lon = rawLon * 360.0 / 16777216.0;
            // The scale is 360/2^24 degrees per step: a raw longitude of 12582912 gives 270°,
            // which is shifted to -90°.
            a.lat = lat > 90 ? lat - 180 : lat;
            a.lon = lon > 180 ? lon - 360 : lon;
            a.posTimeMs = System.currentTimeMillis();
        }
        int rawAlt = (f[10] << 4) | (f[11] >> 4);
        // Altitude counts 25 ft steps from -1000 ft, so raw 41 gives 40 × 25 − 1000 = 0 ft. A raw
        // value of 0 leaves the altitude unchanged.
        if (rawAlt != 0) a.altitudeMeters = ((rawAlt - 1) * 25 - 1000) * 0.3048;
        int ag = (f[12] >> 6) & 3;
        a.onGround = ag == 2;
        // Ground state 0 or 1 decodes airborne velocity, with 1 meaning supersonic. State 2 marks
        // on ground, and state 3 sets neither velocity nor ground.
        if (ag < 2) velocity(a, f, ag == 1);
        // Call signs come only from long frames of type 1 or 3, and an all-blank field sets the
        // call sign to null.
        if (isLong && (type == 1 || type == 3)) a.callsign = callsign(f);
        String name = a.callsign != null ? a.callsign : icao;
        BusDetection det = new BusDetection(BusDetection.Type.UAT_ADSB).from(TAG)
                .label("Position " + name)
                .summary(String.format(Locale.US, "%s @ %.5f,%.5f alt %.0fm", name, a.lat, a.lon, a.altitudeMeters))
                .identifier(icao).altitude(a.altitudeMeters).velocity(a.speedKts, a.headingDeg)
                .modulation("UAT " + (isLong ? "long" : "basic") + " frame, type " + type)
                .freq(FREQ_HZ);
        if (hasPos) det.position(a.lat, a.lon);
        // The 1090 MHz enrichment (registration, operator, speed in m/s) applies alike.
        DetectionBus.get().post(AdsbDecoder.enrich(det));
        Log.i(TAG, "UAT " + icao + " " + det.getSummary());
    }

    /** Airborne north/east velocity (kt, x4 when supersonic) and vertical rate. */
    private static void velocity(Aircraft a, int[] f, boolean supersonic) {
        int rawNs = ((f[12] & 0x1F) << 6) | (f[13] >> 2);
        int rawEw = ((f[13] & 0x03) << 9) | (f[14] << 1) | (f[15] >> 7);
        if ((rawNs & 0x3FF) != 0 && (rawEw & 0x3FF) != 0) {
            // Both components must be non-zero, and bit 0x400 is the sign. North raw 101 and east
            // raw 0x400|101 give 100 kt and -100 kt, so the result is 141.4 kt at heading 315°.
            double ns = ((rawNs & 0x3FF) - 1) * (supersonic ? 4 : 1) * ((rawNs & 0x400) != 0 ? -1 : 1);
            double ew = ((rawEw & 0x3FF) - 1) * (supersonic ? 4 : 1) * ((rawEw & 0x400) != 0 ? -1 : 1);
            a.speedKts = (float) Math.hypot(ns, ew);
            a.headingDeg = (float) ((Math.toDegrees(Math.atan2(ew, ns)) + 360) % 360);
        }
        int rawVv = ((f[15] & 0x7F) << 4) | (f[16] >> 4);
        // A raw magnitude of 11 gives 10 × 64 = 640 ft/min, and times 0.00508 that is 3.25 m/s;
        // bit 0x200 makes it negative.
        if ((rawVv & 0x1FF) != 0)
            a.verticalRateMs = (float) (((rawVv & 0x1FF) - 1) * 64 * ((rawVv & 0x200) != 0 ? -1 : 1) * 0.00508);
    }

    /** Mode status call sign: three base-40 words after the emitter category. */
    private static String callsign(int[] f) {
        int[] w = {(f[17] << 8) | f[18], (f[19] << 8) | f[20], (f[21] << 8) | f[22]};
        StringBuilder sb = new StringBuilder();
        // The first word holds two characters and the other two words three each, as base-40
        // digits, for eight characters before trimming.
        sb.append(BASE40.charAt((w[0] / 40) % 40)).append(BASE40.charAt(w[0] % 40));
        for (int i = 1; i < 3; i++)
            sb.append(BASE40.charAt((w[i] / 1600) % 40)).append(BASE40.charAt((w[i] / 40) % 40))
                    .append(BASE40.charAt(w[i] % 40));
        String cs = sb.toString().trim();
        return cs.isEmpty() ? null : cs;
    }
}

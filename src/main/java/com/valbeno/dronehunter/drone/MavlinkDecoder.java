/*
 * Tunes an RTL-SDR through a list of telemetry channels and turns each MAVLink position or
 * heartbeat frame heard there into a detection on the bus. start installs the sample callback and
 * a hopper thread that retunes after every dwell. decodeChunk splits the IQ stream at bursts and
 * feeds the FSK demodulator, whose bit callback assembles candidate frames from a ring of recent
 * bits. parse checks each candidate, and report posts throttled detections. freqHz is shared
 * between the hopper and report.
 */
package com.valbeno.dronehunter.drone;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.model.OperatingRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MAVLink telemetry sniffer for SiK-style telemetry radios (GFSK, 64 kbit/s).
 *
 *   RTL-SDR 1.024 MS/s on a channel of {@link OperatingRegion#sikHopsHz}
 *       -> FskDemod at 64 kbaud -> bit stream
 *       -> MAVLink v1 (0xFE) / v2 (0xFD) frames at any bit alignment
 *       -> X.25 CRC over the frame plus the message's CRC extra
 *       -> GLOBAL_POSITION_INT / GPS_RAW_INT position, HEARTBEAT as link presence.
 *
 * A frame whose message id has no known CRC extra cannot be checked and is ignored, as is
 * any frame whose CRC fails. The radio hops, so each channel gets a dwell in turn.
 */
public class MavlinkDecoder {
    private static final String TAG = "MavlinkDecoder";

    /**
     * 1.024 MS/s at 64 kbaud gives 16 samples per symbol.
     */
    static final int SDR_RATE = 1_024_000;
    static final double BAUD = 64_000.0;
    /**
     * Time spent on each channel before the hopper moves on.
     */
    private static final long DWELL_MS = 2000;
    private static final long REPOST_MS = 5_000L;
    /** Longest v2 frame: 10 header + 255 payload + 2 CRC + 13 signature bytes. */
    private static final int MAX_FRAME = 280;

    /**
     * Message ids of the three messages read here; crcExtra and report know only these.
     */
    static final int MSG_HEARTBEAT = 0, MSG_GPS_RAW_INT = 24, MSG_GLOBAL_POSITION_INT = 33;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);
    /**
     * Built with this::bit, so every demodulated bit arrives in bit().
     */
    private final FskDemod demod = new FskDemod(SDR_RATE, BAUD, this::bit);
    /**
     * Written by the hopper thread and read when a detection is reported, hence volatile.
     */
    private volatile long freqHz;
    private RtlSdrManager radio;
    private Thread hopper;

    // bit history and the frames being collected at each candidate alignment
    private final byte[] hist = new byte[MAX_FRAME * 8 * 2];
    /**
     * Count of all bits received; bitPos % hist.length is the next ring slot.
     */
    private long bitPos;
    /**
     * The last eight bits, newest in the lowest bit, used to spot the start markers.
     */
    private int last8;
    /**
     * Each entry is {start bit, frame length in bytes}, with the length -1 until the length byte
     * has arrived.
     */
    private final List<long[]> pending = new ArrayList<>();
    // power of the silence between bursts, and whether the last block was part of a burst
    private double floor;
    /**
     * floor is 0 until the first block seeds it, and only quiet blocks update it afterwards.
     */
    private boolean inBurst;

    public void start(RtlSdrManager sdr) {
        // A second start while running does nothing.
        if (running.getAndSet(true)) return;
        radio = sdr;
        // Channels always come from the Americas region table; the first one is tuned before
        // streaming starts.
        final long[] hops = OperatingRegion.sikHopsHz(OperatingRegion.americas());
        freqHz = hops[0];
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int length) { if (running.get()) decodeChunk(iq, length); }
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int g, long f) {}
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
        });
        sdr.setSampleRate(SDR_RATE);
        sdr.setFrequency(freqHz);
        sdr.startStreaming();
        hopper = new Thread(() -> {
            int i = 0;
            while (running.get()) {
                // The hopper sleeps first, so hops[0] gets a full dwell before the first retune;
                // the interrupt from stop ends the thread.
                try { Thread.sleep(DWELL_MS); } catch (InterruptedException e) { return; }
                if (!running.get()) return;
                // The index wraps around: with three channels the order is 0, 1, 2, 0, 1, ...
                i = (i + 1) % hops.length;
                freqHz = hops[i];
                radio.setFrequency(freqHz);
            }
        }, "MavlinkDecoder-Hop");
        hopper.setDaemon(true);
        hopper.start();
        Log.i(TAG, "MAVLink decoder started, dwelling on " + hops.length + " telemetry channels");
    }

    public void stop() {
        // Only the call that turns running from true to false does the teardown.
        if (!running.getAndSet(false)) return;
        if (hopper != null) { hopper.interrupt(); hopper = null; }
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "MAVLink decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    /**
     * Decode one block of cu8 IQ at {@link #SDR_RATE}; state carries to the next block. The radio
     * sends bursts with silence between them, and noise in the silence drags the demodulator's slow
     * DC tracker off, so the demodulation starts afresh where a 32-sample block rises 6 dB over
     * the silence's power.
     */
    public synchronized void decodeChunk(byte[] iq, int len) {
        int from = 0;
        // Steps 64 bytes, that is 32 IQ pairs, at a time; the last block may be shorter.
        for (int o = 0; o + 1 < len; o += 64) {
            int end = Math.min(len, o + 64);
            double p = 0;
            for (int i = o; i + 1 < end; i += 2) p += sq(iq[i]) + sq(iq[i + 1]);
            // Mean power per IQ pair. The loop guard makes end - o at least 2, so the divisor is
            // never 0.
            p /= (end - o) / 2;
            // Four times the power is the 6 dB rise; until the floor has been seeded, no block
            // counts as a burst.
            boolean on = floor > 0 && p > 4 * floor;
            // On a rising edge the samples before the burst are finished in the old demodulator
            // state, then the reset makes the burst start from scratch.
            if (on && !inBurst) { demod.pushIq(Arrays.copyOfRange(iq, from, o), o - from); demod.reset(); from = o; }
            inBurst = on;
            // Only quiet blocks move the floor, by 1/16 of the difference: a floor of 100 and a
            // block at 116 give 101.
            if (!on) floor = floor > 0 ? floor + (p - floor) / 16 : p;
        }
        // Pushes the rest of the block, from the last burst start to the end, or the whole block
        // when no burst began.
        demod.pushIq(from == 0 ? iq : Arrays.copyOfRange(iq, from, len), len - from);
    }

    /**
     * Centres the unsigned cu8 sample on 127.5 and squares it.
     */
    private static double sq(byte b) { double v = (b & 0xFF) - 127.5; return v * v; }

    private void bit(int b) {
        // hist holds 4480 bits, twice the 2240 bits of the longest frame, so a pending frame's
        // bits are still present when it completes.
        hist[(int) (bitPos % hist.length)] = (byte) b;
        bitPos++;
        last8 = ((last8 << 1) | b) & 0xFF;
        // Any bit position may start a frame: the radio's own framing is not parsed.
        if (last8 == 0xFE || last8 == 0xFD) pending.add(new long[]{bitPos - 8, -1});
        for (Iterator<long[]> it = pending.iterator(); it.hasNext(); ) {
            long[] c = it.next();
            long have = (bitPos - c[0]) / 8;
            // After two bytes the length byte is known. A v1 frame is 6 header + n + 2 CRC = 8 + n
            // bytes; a v2 frame is 10 + n + 2 = 12 + n, with any signature left out.
            if (c[1] < 0 && have >= 2) {
                int stx = byteAt(c[0]), n = byteAt(c[0] + 8);
                c[1] = stx == 0xFE ? 8 + n : 12 + n;
            }
            // Candidates can overlap; each one finishes on its own once all its bytes are in,
            // whether or not its CRC later holds.
            if (c[1] < 0 || have < c[1]) continue;
            it.remove();
            byte[] f = new byte[(int) c[1]];
            for (int k = 0; k < f.length; k++) f[k] = (byte) byteAt(c[0] + 8L * k);
            Frame fr = parse(f, f.length);
            if (fr != null) report(fr);
        }
    }

    private int byteAt(long start) {
        int v = 0;
        // The first bit received becomes the most significant, the same order that last8 uses.
        for (int k = 0; k < 8; k++) v = (v << 1) | hist[(int) ((start + k) % hist.length)];
        return v;
    }

    // ---------------------------------------------------------------------
    // MAVLink framing
    // ---------------------------------------------------------------------

    /** A checked frame: header fields and the payload (v2 zero-truncation undone). */
    static final class Frame {
        int version, sysId, compId, msgId;
        byte[] payload;
    }

    /** CRC extra of the messages read here, or -1. */
    static int crcExtra(int msgId) {
        switch (msgId) {
            case MSG_HEARTBEAT: return 50;
            case MSG_GPS_RAW_INT: return 24;
            case MSG_GLOBAL_POSITION_INT: return 104;
            default: return -1;
        }
    }

    /** X.25 (MCRF4XX) CRC accumulate of one byte. */
    static int crcAccumulate(int b, int crc) {
        // One step of the CRC-16/MCRF4XX update. Starting from 0xFFFF and running over bytes 1
        // onward and then the CRC extra gives the MAVLink checksum.
        int tmp = (b ^ crc) & 0xFF;
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    /** Parse a v1/v2 frame starting at f[0]; null unless its CRC (with CRC extra) holds. */
    static Frame parse(byte[] f, int len) {
        // 8 bytes is the smallest v1 frame, one with an empty payload.
        if (len < 8) return null;
        int stx = f[0] & 0xFF, n = f[1] & 0xFF;
        boolean v2 = stx == 0xFD;
        if (!v2 && stx != 0xFE) return null;
        int hdr = v2 ? 10 : 6;
        if (len < hdr + n + 2) return null;
        Frame fr = new Frame();
        fr.version = v2 ? 2 : 1;
        fr.sysId = f[v2 ? 5 : 3] & 0xFF;
        fr.compId = f[v2 ? 6 : 4] & 0xFF;
        // v2 carries a 24-bit little-endian message id in bytes 7 to 9; v1 carries a single byte
        // at 5.
        fr.msgId = v2 ? (f[7] & 0xFF) | (f[8] & 0xFF) << 8 | (f[9] & 0xFF) << 16 : f[5] & 0xFF;
        int extra = crcExtra(fr.msgId);
        if (extra < 0) return null;
        int crc = 0xFFFF;
        // The STX byte is left out of the CRC. The CRC extra is folded in last, so a frame whose
        // message layout differs but whose id matches fails.
        for (int i = 1; i < hdr + n; i++) crc = crcAccumulate(f[i] & 0xFF, crc);
        crc = crcAccumulate(extra, crc);
        // The CRC is little-endian and follows the payload directly. Example: a v1 heartbeat with
        // n = 9 has its CRC at bytes 15 and 16.
        int got = (f[hdr + n] & 0xFF) | (f[hdr + n + 1] & 0xFF) << 8;
        if (crc != got) return null;
        // v2 drops trailing zero bytes of the payload; 40 covers every message read here.
        fr.payload = new byte[Math.max(n, 40)];
        System.arraycopy(f, hdr, fr.payload, 0, n);
        return fr;
    }

    private static long u32(byte[] p, int o) { return s32(p, o) & 0xFFFFFFFFL; }
    private static int s32(byte[] p, int o) {
        // Little-endian; the top byte is not masked, so its sign carries into the int.
        return (p[o] & 0xFF) | (p[o + 1] & 0xFF) << 8 | (p[o + 2] & 0xFF) << 16 | p[o + 3] << 24;
    }
    private static int u16(byte[] p, int o) { return (p[o] & 0xFF) | (p[o + 1] & 0xFF) << 8; }
    private static int s16(byte[] p, int o) { return (short) u16(p, o); }

    private void report(Frame fr) {
        byte[] p = fr.payload;
        double lat, lon, altM;
        float speed, heading;
        String msg;
        if (fr.msgId == MSG_GLOBAL_POSITION_INT) {
            // Values are in degrees ×1e7 and millimetres: 515000000 reads as 51.5° and 120000 as
            // 120 m.
            lat = s32(p, 4) / 1e7; lon = s32(p, 8) / 1e7; altM = s32(p, 12) / 1000.0;
            double vx = s16(p, 20) / 100.0, vy = s16(p, 22) / 100.0;
            speed = (float) Math.hypot(vx, vy);
            int hdg = u16(p, 26);
            // 0xFFFF marks an unknown heading and is shown as 0; otherwise the value is in
            // centidegrees, so 9000 is 90°.
            heading = hdg == 0xFFFF ? 0f : hdg / 100f;
            msg = String.format(Locale.US, "GLOBAL_POSITION_INT rel alt %.1f m", s32(p, 16) / 1000.0);
        } else if (fr.msgId == MSG_GPS_RAW_INT) {
            lat = s32(p, 8) / 1e7; lon = s32(p, 12) / 1e7; altM = s32(p, 16) / 1000.0;
            int vel = u16(p, 24), cog = u16(p, 26);
            speed = vel == 0xFFFF ? 0f : vel / 100f;
            heading = cog == 0xFFFF ? 0f : cog / 100f;
            msg = String.format(Locale.US, "GPS_RAW_INT fix %d, %d sats", p[28] & 0xFF, p[29] & 0xFF);
        } else {
            // HEARTBEAT has no position, so geo below is false and no location is attached.
            lat = lon = altM = 0; speed = heading = 0;
            msg = String.format(Locale.US, "HEARTBEAT type %d autopilot %d mode %d",
                    p[4] & 0xFF, p[5] & 0xFF, u32(p, 0));
        }
        String id = "MAV-" + fr.sysId + "/" + fr.compId;
        // Throttled per sender and message id, so a drone's position and heartbeat messages are
        // paced separately.
        if (!throttle.dueToPost(id + "|" + fr.msgId, System.currentTimeMillis())) return;
        // A position of 0,0 counts as none.
        boolean geo = lat != 0 || lon != 0;
        String s = String.format(Locale.US, "MAVLink v%d sys %d comp %d: %s%s", fr.version,
                fr.sysId, fr.compId, msg,
                geo ? String.format(Locale.US, " @ %.6f,%.6f alt %.0f m", lat, lon, altM) : "");
        BusDetection d = new BusDetection(BusDetection.Type.MAVLINK_FRAME).from(TAG)
                .label("MAVLink drone sys " + fr.sysId).summary(s).identifier(id)
                .freq(freqHz).modulation("GFSK 64k, MAVLink v" + fr.version)
                .severity(BusDetection.Severity.HIGH);
        if (geo) d.droneLocation(lat, lon, altM).position(lat, lon).altitude(altM).velocity(speed, heading);
        DetectionBus.get().post(d);
        Log.i(TAG, "MAVLINK " + s);
    }
}

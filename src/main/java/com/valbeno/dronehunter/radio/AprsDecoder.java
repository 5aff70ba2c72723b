/*
 * Decodes APRS packets received over an RTL-SDR, and can also run a self-test that synthesizes a
 * packet and decodes it. Live IQ bytes go through processIq, which turns phase steps into an audio
 * rate of 13200 samples per second. AfskRx turns that audio into bits, then into frames. Frames
 * with a valid FCS go to emit, which parses the APRS info and posts a BusDetection. The self-test
 * uses buildUiPositionFrame, hdlcEncode and afskModulate to create audio, then feeds it to a fresh
 * AfskRx instead of the live one.
 */
package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native, dependency-free APRS/AX.25 decoder (Bell-202 AFSK 1200). Supports live SDR
 * monitoring of APRS frequencies. Includes a self-test that synthesizes and decodes a real packet.
 *
 * <p>AFSK demod is a non-coherent dual-tone correlator + software PLL; the bit stream is
 * then de-framed per AX.25 (FLAGs, bit-unstuffing, FCS-16) and UI frames are parsed for
 * uncompressed APRS position reports.</p>
 */
public class AprsDecoder {

    private static final String TAG = "AprsDecoder";

    // APRS NA / EU channel centres.
    public static final long FREQ_US_HZ = 144_390_000L;
    public static final long FREQ_EU_HZ = 144_800_000L;

    static final double BAUD = 1200.0;
    static final double MARK_HZ = 1200.0;
    static final double SPACE_HZ = 2200.0;

    /**
     * 1,003,200 / 13,200 = 76, so AUDIO_DECIM is the exact integer 76. Each audio sample averages
     * 76 IQ phase steps.
     */
    private static final int SDR_RATE = 1_003_200;   // multiple of 1200 -> integer sps
    /**
     * 13200 / 1200 = 11 audio samples per bit. Both the receiver correlator window and the PLL
     * step depend on this whole number.
     */
    static final int AUDIO_FS = 13_200;              // exact 11 samples/bit
    private static final int AUDIO_DECIM = SDR_RATE / AUDIO_FS;

    /**
     * Makes start and stop idempotent. processIq also checks it, so buffers that arrive after stop
     * are dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private long channelHz = FREQ_US_HZ;
    private RtlSdrManager radio;

    /**
     * Demodulator state carried between sample buffers, so the first phase step of a new buffer
     * uses the last sample of the previous one. start resets it.
     */
    private float prevI = 0f, prevQ = 0f;
    private double decAccum = 0;
    private int decCount = 0;
    private final AfskRx rx = new AfskRx();
    // Suppresses reposting the same packet (source + info) within 60 s.
    private final RepostThrottle repost = new RepostThrottle(60_000);

    /**
     * Only applied to the radio in start. While running it only changes the frequency reported on
     * detections.
     */
    public void setChannel(long hz) { this.channelHz = hz; }

    /**
     * Returns immediately if already running. Otherwise it clears the demodulator and receiver
     * state so nothing is left from an earlier session.
     */
    public void start(RtlSdrManager r) {
        if (running.getAndSet(true)) return;
        radio = r;
        prevI = prevQ = 0f; decAccum = 0; decCount = 0; rx.reset();

        // The callback is installed before the rate, frequency and streaming are set, so the first
        // sample buffers already reach processIq.
        radio.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceAttached(String n) { Log.i(TAG, "attached " + n); }
            @Override public void onDeviceReady(int rate, long hz) { Log.i(TAG, "ready @ " + hz + " " + rate + " Hz"); }
            @Override public void onSamplesReceived(byte[] iq, int n) { AprsDecoder.this.processIq(iq, n); }
            @Override public void onDeviceDetached() { Log.w(TAG, "detached"); }
            @Override public void onError(String e) { Log.e(TAG, "err " + e); }
        });
        radio.setSampleRate(SDR_RATE);
        radio.setFrequency(channelHz);
        radio.startStreaming();
        Log.i(TAG, "APRS/AX.25 AFSK1200 decoder started @ " + channelHz + " Hz");
    }

    /**
     * Streaming is stopped but the callback is left in place. Late buffers are ignored through the
     * running check in processIq.
     */
    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "APRS decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    // ===== live IQ -> AFSK demod + software-PLL bit clock =====
    private void processIq(byte[] iq, int n) {
        if (!running.get()) return;
        // Bytes are interleaved I,Q pairs. A trailing odd byte is skipped by the i + 1 < n bound.
        for (int i = 0; i + 1 < n; i += 2) {
            // Unsigned 8-bit samples are centred at 127.5 and scaled to about -1..1.
            float I = ((iq[i] & 0xFF) - 127.5f) / 127.5f;
            float Q = ((iq[i + 1] & 0xFF) - 127.5f) / 127.5f;
            // Angle of the current sample times the conjugate of the previous one. This is the
            // phase step between samples, which is proportional to instantaneous frequency (an FM
            // discriminator).
            float angle = (float) Math.atan2(prevI * Q - prevQ * I, prevI * I + prevQ * Q);
            prevI = I; prevQ = Q;
            decAccum += angle;
            decCount++;
            if (decCount >= AUDIO_DECIM) {
                double sample = decAccum / AUDIO_DECIM; // average phase step over the decimation block
                decAccum = 0; decCount = 0;
                // Each audio sample can finish zero or more frames, and each one is handed to
                // emit.
                for (Frame f : rx.push(sample)) emit(f);
            }
        }
    }

    private void emit(Frame f) {
        if (f == null || !f.fcsOk) return; // require a valid AX.25 FCS (drops random groups)
        // Key is source plus info text, so the same packet heard again within the throttle window
        // is skipped.
        if (!repost.dueToPost(f.source + "|" + (f.info == null ? "" : new String(f.info)), System.currentTimeMillis())) return;
        String src = f.source;
        Aprs a = parseAprs(f.info);

        // Example: dest APCGDH with digipeaters WIDE1-1 and WIDE2-1 gives "APCGDH via
        // WIDE1-1,WIDE2-1".
        String hdr = f.dest + (f.digis.isEmpty() ? "" : " via " + String.join(",", f.digis));

        BusDetection b = new BusDetection(BusDetection.Type.APRS_POSITION)
                .from("AprsDecoder")
                .freq(channelHz)
                .modulation("Bell-202 AFSK 1200, AX.25 HDLC, FCS CRC-16")
                .identifier(src);

        final String msg;
        // A parsed position gives a MEDIUM detection with coordinates. Anything else is posted as
        // LOW with the raw info text.
        if (a != null && a.hasPosition) {
            String sym = a.symbol != 0 ? " '" + a.symbol + "'" : "";
            String cmt = a.comment != null && !a.comment.isEmpty() ? " — " + a.comment : "";
            msg = String.format(Locale.US, "APRS %s @ %.5f,%.5f%s%s", src, a.lat, a.lon, sym, cmt);
            b.label(msg).severity(BusDetection.Severity.MEDIUM).position(a.lat, a.lon)
                    .notes((a.comment != null ? a.comment : "") + " [" + hdr + "]");
        } else {
            String info = (f.info != null) ? new String(f.info).trim() : "";
            msg = String.format(Locale.US, "APRS %s: %s", src, info);
            b.label(msg).severity(BusDetection.Severity.LOW).notes("[" + hdr + "]");
        }
        DetectionBus.get().post(b);
        Log.i(TAG, "APRS-DECODED " + msg);
    }

    // ===== self-test: build a real APRS position frame, HDLC+AFSK+noise, decode =====
    public void runSelfTest() {
        // Runs on its own thread so synthesis and decoding do not block the caller.
        new Thread(() -> {
            try {
                // 38.5820N, 78.1450W, symbol '>'
                double[] afsk = afskModulate(hdlcEncode(buildUiPositionFrame("CGDH", 9, 38.5820, -78.1450, '>', "CG Drone Hunter APRS self-test")), AUDIO_FS);
                // mild additive noise
                Random r = new Random(7);
                // A fixed seed makes the noise, and so the outcome, the same on every run.
                for (int i = 0; i < afsk.length; i++) afsk[i] += r.nextGaussian() * 0.05;

                AfskRx rx = new AfskRx();
                List<Frame> out = new ArrayList<>();
                for (double s : afsk) out.addAll(rx.push(s));
                // flush always returns an empty list, so only frames finished inside push count.
                out.addAll(rx.flush());

                Frame hit = null;
                for (Frame f : out) if (f.fcsOk) { hit = f; break; }

                if (hit != null) {
                    Aprs a = parseAprs(hit.info);
                    // Compares only the callsign before any "-SSID". Position must be within 0.001
                    // degrees, which allows for the two-decimal minutes in encodeLatLon.
                    boolean ok = "CGDH".equals(hit.source.split("-")[0]) && a != null && a.hasPosition
                            && Math.abs(a.lat - 38.5820) < 0.001 && Math.abs(a.lon + 78.1450) < 0.001;
                    DetectionBus.get().post(new BusDetection(BusDetection.Type.APRS_POSITION)
                            .from("AprsDecoder").freq(channelHz)
                            .label(String.format(Locale.US, "APRS self-test %s: %s @ %.4f,%.4f (FCS %s)",
                                    ok ? "*** DECODED ***" : "decoded", hit.source,
                                    a != null ? a.lat : 0, a != null ? a.lon : 0, hit.fcsOk ? "OK" : "FAIL"))
                            .severity(BusDetection.Severity.LOW)
                            .modulation("Bell-202 AFSK 1200, AX.25 HDLC, FCS CRC-16")
                            .selfTest());
                    Log.i(TAG, "self-test decoded " + hit.source + " fcsOk=" + hit.fcsOk);
                } else {
                    Log.w(TAG, "self-test: no FCS-valid frame recovered (" + out.size() + " candidates)");
                }
            } catch (Throwable t) {
                Log.e(TAG, "self-test failed: " + t, t);
            }
        }, "AprsDecoder-SelfTest").start();
    }

    // ============================ AX.25 ============================

    /** AX.25 FCS-16: reflected CCITT, poly 0x8408 (0x1021 reflected), init 0xFFFF, final invert. */
    static int ax25Fcs(byte[] data, int len) {
        // Bitwise CRC that processes each byte least significant bit first, matching the LSB-first
        // bit order on air.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                int bit = (crc & 1) ^ ((b >> j) & 1);
                crc >>= 1;
                if (bit != 0) crc ^= 0x8408;
            }
        }
        // Inverted result. buildUiPositionFrame writes it low byte first, and deframe reads it
        // back the same way.
        return (~crc) & 0xFFFF;   // low byte = FCS-Lo, high byte = FCS-Hi
    }

    private static void putAddr(byte[] b, int off, String call, int ssid, boolean last) {
        // Callsigns are space-padded to six characters, and characters beyond six are dropped.
        // Each character is shifted left one bit so bit 0 is free for the extension flag written
        // next.
        for (int i = 0; i < 6; i++) {
            char c = i < call.length() ? call.charAt(i) : ' ';
            b[off + i] = (byte) (((c & 0x7F) << 1));
        }
        // SSID byte: SSID(bit1-bit4), reserved=11(bits5-6), extension(bit0)
        b[off + 6] = (byte) (0x60 | ((ssid & 0x0F) << 1) | (last ? 1 : 0));
    }

    /** Builds a UI frame without digipeaters carrying the !position uncompressed APRS info field. */
    static byte[] buildUiPositionFrame(String src, int srcSsid, double lat, double lon, char sym, String comment) {
        // Example: 38.5820, -78.1450, '>' gives "3834.92N/07808.70W>".
        String latStr = encodeLatLon(lat, lon, sym);
        byte[] info = ("!" + latStr + (comment == null ? "" : comment)).getBytes();
        int hdr = 14;                                  // dest 7 + source 7
        // Layout: bytes 0-6 destination, 7-13 source, 14 control, 15 PID, then info, then two FCS
        // bytes appended below.
        byte[] body = new byte[hdr + 2 + info.length];
        putAddr(body, 0, "APCGDH", 0, false);          // destination: APCGDH-0
        // Source is last address for direct receive.
        putAddr(body, 7, src, srcSsid, true);
        body[14] = 0x03;                               // control: UI
        body[15] = (byte) 0xF0;                        // PID: no layer 3
        System.arraycopy(info, 0, body, 16, info.length);
        int fcs = ax25Fcs(body, body.length);
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 0, body.length);
        frame[body.length] = (byte) (fcs & 0xFF);          // FCS-Lo
        frame[body.length + 1] = (byte) ((fcs >> 8) & 0xFF); // FCS-Hi
        return frame;
    }

    /** APRS DDMM.MMN/DDDMM.MMW + symbol-code, e.g. 3834.92N/07808.70W> */
    static String encodeLatLon(double lat, double lon, char sym) {
        char ns = lat >= 0 ? 'N' : 'S', ew = lon >= 0 ? 'E' : 'W';
        lat = Math.abs(lat); lon = Math.abs(lon);
        // Whole degrees plus decimal minutes: 0.5820 * 60 = 34.92, and 0.1450 * 60 = 8.70.
        int ld = (int) lat; double lm = (lat - ld) * 60;
        int lod = (int) lon; double lom = (lon - lod) * 60;
        // Degrees are zero-padded to two digits for latitude and three for longitude. Minutes are
        // padded to five characters, so 8.70 becomes "08.70".
        return String.format(Locale.US, "%02d%05.2f%c/%03d%05.2f%c%c", ld, lm, ns, lod, lom, ew, sym);
    }

    // ============================ APRS info parsing ============================

    static final class Aprs { boolean hasPosition; double lat, lon; char symbol; String comment; }

    /** Parse an uncompressed-position APRS info field (!, = and timestamped /, @ report types). */
    static Aprs parseAprs(byte[] info) {
        // Returns null only for null or empty input. Every other path returns an Aprs, with
        // hasPosition false when no position is found.
        if (info == null || info.length < 1) return null;
        Aprs a = new Aprs();
        String p = new String(info);
        char dti = p.charAt(0);
        int i = 0;
        // For '/' and '@', index 8 skips the type character plus a seven-character timestamp.
        if (dti == '!' || dti == '=') i = 1;
        else if (dti == '/' || dti == '@') i = 8;      // skip timestamp
        else { a.hasPosition = false; a.comment = p.trim(); return a; }
        // A position needs 19 characters: 8 latitude, 1 table, 9 longitude, 1 symbol.
        if (i + 19 > p.length()) { a.comment = p.substring(Math.min(i, p.length())).trim(); return a; }
        try {
            String lat = p.substring(i, i + 8);
            char table = p.charAt(i + 8);              // symbol table id
            String lon = p.substring(i + 9, i + 18);
            char sym = p.charAt(i + 18);
            // "3834.92N" gives 38 + 34.92 / 60 = 38.582. Longitude uses three degree digits, so
            // "07808.70W" gives -(78 + 8.70 / 60) = -78.145.
            double la = Integer.parseInt(lat.substring(0, 2)) + Double.parseDouble(lat.substring(2, 7)) / 60.0;
            if (lat.charAt(7) == 'S') la = -la;
            double lo = Integer.parseInt(lon.substring(0, 3)) + Double.parseDouble(lon.substring(3, 8)) / 60.0;
            if (lon.charAt(8) == 'W') lo = -lo;
            // Out-of-range values return with hasPosition false and a null comment.
            if (Math.abs(la) > 90 || Math.abs(lo) > 180) return a;   // garbage guard
            a.hasPosition = true; a.lat = la; a.lon = lo; a.symbol = sym;
            a.comment = p.substring(Math.min(i + 19, p.length())).trim();
        } catch (Exception ex) { a.hasPosition = false; a.comment = p.trim(); }
        return a;
    }

    // ================= HDLC + AFSK modulator (test TX side, mirrors rx) =================

    static int[] hdlcEncode(byte[] frame) {
        List<Integer> raw = new ArrayList<>();
        // Eight leading flags give the receiver's discriminator and PLL time to settle before
        // data.
        for (int i = 0; i < 8; i++) appendFlag(raw);
        int ones = 0;
        for (byte B : frame) for (int j = 0; j < 8; j++) {
            int bit = (B >> j) & 1;
            raw.add(bit);
            // After five consecutive ones a zero is inserted, so data never looks like a flag.
            // Flags are appended separately and are never stuffed.
            if (bit == 1) { if (++ones == 5) { raw.add(0); ones = 0; continue; } }
            else ones = 0;
        }
        for (int i = 0; i < 3; i++) appendFlag(raw);
        // NRZI: input 0 -> toggle line, input 1 -> keep line
        int[] out = new int[raw.size()];
        // The line starts at 1. Each raw 0 flips it and each 1 leaves it, which the receiver
        // undoes by comparing line levels at successive bit boundaries.
        int line = 1;
        for (int i = 0; i < raw.size(); i++) {
            if (raw.get(i) == 0) line ^= 1;
            out[i] = line;
        }
        return out;
    }
    private static void appendFlag(List<Integer> a) { int[] f = {0,1,1,1,1,1,1,0}; for (int b : f) a.add(b); }

    static double[] afskModulate(int[] bits, int fs) {
        // At 13200 Hz this is 11 samples per bit, the same window AfskRx uses.
        int spb = (int) Math.round(fs / BAUD);
        double[] s = new double[bits.length * spb];
        double phase = 0; int k = 0;
        for (int b : bits) {
            double f = (b == 1) ? AprsDecoder.MARK_HZ : AprsDecoder.SPACE_HZ;
            double inc = 2 * Math.PI * f / fs;
            // Phase carries across bits, so tone changes are continuous with no jumps. Line level
            // 1 is mark (1200 Hz) and 0 is space (2200 Hz).
            for (int i = 0; i < spb; i++) { s[k++] = Math.sin(phase); phase += inc; }
        }
        return s;
    }

    // ================= AFSK 1200 correlator + software-PLL bit clock =================

    static final class Frame { String source, dest; final List<String> digis = new ArrayList<>(); byte[] info; boolean fcsOk; }

    /**
     * Per-sample receiver. A sliding one-bit correlator decides mark or space, a PLL picks one
     * decision per bit cell, NRZI decoding and HDLC unstuffing collect bits, and a flag ends each
     * frame.
     */
    static final class AfskRx {
        private final int spb = (int) Math.round((double) AUDIO_FS / BAUD);
        /**
         * mc/ms and sc/ss hold one bit-length of cosine and sine references for mark and space.
         * hist is a ring buffer holding the last spb audio samples.
         */
        private final double[] mc = new double[spb], ms = new double[spb], sc = new double[spb], ss = new double[spb], hist = new double[spb];
        private int hp = 0, hist2fill = 0, pll = 0, prevDemod = 0, prevLine = -1;
        private int shift = 0, nbits = 0, ones = 0; private boolean inFrame = false;
        private final List<Integer> fb = new ArrayList<>();
        /**
         * 2^32 / 11, rounded. The 32-bit phase wraps from positive to negative about once every 11
         * samples, which is one bit.
         */
        private final int pstep = (int) Math.round(4294967296.0 / spb);

        AfskRx() {
            for (int k = 0; k < spb; k++) {
                double wm = 2 * Math.PI * MARK_HZ * k / AUDIO_FS, ws = 2 * Math.PI * SPACE_HZ * k / AUDIO_FS;
                mc[k] = Math.cos(wm); ms[k] = Math.sin(wm); sc[k] = Math.cos(ws); ss[k] = Math.sin(ws);
            }
        }
        void reset() { hist2fill = hp = pll = prevDemod = 0; prevLine = -1; shift = nbits = ones = 0; inFrame = false; fb.clear(); }

        List<Frame> push(double s) {
            List<Frame> out = new ArrayList<>();
            hist[hp] = s; hp = (hp + 1) % spb;
            // The first spb samples only fill the window, so decisions start on sample spb + 1.
            if (hist2fill < spb) { hist2fill++; return out; }
            double mr = 0, mi = 0, sr = 0, si = 0;
            for (int k = 0; k < spb; k++) {
                // After the write, hp points at the oldest sample, so k runs from oldest to
                // newest.
                double x = hist[(hp + k) % spb];
                mr += x * mc[k]; mi += x * ms[k]; sr += x * sc[k]; si += x * ss[k];
            }
            // Compares squared magnitudes of the mark and space correlations. Using both the
            // cosine and sine sums means the decision depends on tone energy rather than tone
            // phase.
            int demod = (mr * mr + mi * mi - (sr * sr + si * si) >= 0) ? 1 : 0;
            // Scaling toward zero moves the phase toward the point half a cycle away from the
            // wrap. Repeated tone transitions therefore push sampling toward the middle of each
            // bit cell.
            if (demod != prevDemod) pll = (int) (pll * 0.75); // nudge toward transition
            prevDemod = demod;
            int before = pll; pll += pstep;
            // Fires only on the signed overflow from positive to negative, so once per PLL cycle.
            if (before >= 0 && pll < 0) {                      // bit-cell boundary
                // The first boundary only records the line level. After that, an unchanged level
                // is a 1 and a change is a 0 (NRZI).
                if (prevLine < 0) { prevLine = demod; }
                else { int b = (demod == prevLine) ? 1 : 0; prevLine = demod; onBit(b, out); }
            }
            return out;
        }
        List<Frame> flush() { return new ArrayList<>(); }

        private void onBit(int bit, List<Frame> out) {
            // New bits enter at bit 7. Because bits arrive LSB first, after eight bits the
            // register holds the byte as sent, so a flag reads as 0x7E.
            shift = (shift >> 1) | (bit << 7); shift &= 0xFF;
            if (shift == 0x7E) {
                // A flag ends the current frame if at least 17 bytes were gathered. The flag also
                // starts a new frame, so back-to-back flags just clear the buffer.
                if (inFrame && fb.size() >= 17 * 8) { Frame f = deframe(fb); if (f != null) out.add(f); }
                inFrame = true; fb.clear(); nbits = ones = 0; return;
            }
            // Seven ones in a row cannot occur inside a stuffed frame, so this drops the partial
            // frame. It is checked after the flag test, since 0x7E does not match this mask.
            if ((shift & 0x7F) == 0x7F) { inFrame = false; fb.clear(); ones = 0; return; } // abort
            if (!inFrame) return;
            // A zero right after five ones is a stuffed bit and is dropped, not stored.
            if (bit == 1) { ones++; }
            else { if (ones == 5) { ones = 0; return; } ones = 0; }
            fb.add(bit);
        }

        private Frame deframe(List<Integer> bits) {
            // Integer division drops a trailing partial byte, such as buffered bits of the closing
            // flag.
            int nbytes = bits.size() / 8;
            if (nbytes < 17) return null;
            byte[] d = new byte[nbytes];
            // Rebuilds each byte with the first received bit as bit 0.
            for (int i = 0; i < nbytes; i++) { int v = 0; for (int j = 0; j < 8; j++) v |= bits.get(i * 8 + j) << j; d[i] = (byte) v; } // LSB first
            int infoLen = nbytes - 2;
            int calc = ax25Fcs(d, infoLen);
            // received FCS, low byte first
            int flo = d[infoLen] & 0xFF, fhi = d[nbytes - 1] & 0xFF;
            int rx = (fhi << 8) | flo;
            Frame f = new Frame(); f.fcsOk = (calc == rx);
            // addresses
            List<String> addrs = new ArrayList<>(); int i = 0;
            // Addresses are 7 bytes each. Reading stops at the address whose extension bit is set,
            // or when fewer than 7 bytes remain before the FCS.
            while (i + 7 <= infoLen) {
                StringBuilder c = new StringBuilder();
                for (int z = 0; z < 6; z++) { char ch = (char) ((d[i + z] & 0xFF) >> 1); if (ch != ' ') c.append(ch); }
                int ssid = (d[i + 6] & 0x1E) >> 1;
                addrs.add(c.toString() + (ssid != 0 ? "-" + ssid : ""));
                boolean ext = (d[i + 6] & 0x01) != 0; i += 7;
                if (ext) break;
            }
            // With fewer than two addresses the frame comes back with only fcsOk set, and source,
            // dest and info are left null.
            if (addrs.size() < 2) return f;
            f.dest = addrs.get(0); f.source = addrs.get(1);
            for (int z = 2; z < addrs.size(); z++) f.digis.add(addrs.get(z));
            // control + PID, then info
            int info0 = i + 2;
            if (info0 < infoLen) { f.info = new byte[infoLen - info0]; System.arraycopy(d, info0, f.info, 0, f.info.length); }
            else f.info = new byte[0];
            return f;
        }
    }
}

/*
 * Converts between SAME text and FSK audio sampled at AUDIO_FS. modulate turns a header string
 * into a continuous-phase tone waveform. Demod takes FM-demodulated samples one at a time, decides
 * one bit per symbol, locks byte alignment on the 0xAB preamble and collects printable characters.
 * After each new character Demod runs parse over its buffer, which picks out an NNNN end marker or
 * a full ZCZC header into a Same record whose summary gives a one-line readout. A Demod instance
 * holds mutable stream state and clears it after every message it returns.
 */
package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SAME/EAS — the modulator (ZCZC header tones) and a streaming demodulator that
 * decides bits AND parses the SAME ASCII out.
 */
public final class SameCodec {

    /**
     * At these rates a symbol lasts 22400 / 520.833333 ≈ 43.008 samples, which Demod rounds to 43.
     */
    public static final double MARK_HZ = 2083.333333, SPACE_HZ = 1562.5, BAUD = 520.833333;
    public static final int AUDIO_FS = 22400;

    private SameCodec() {}

    /** SAME ASCII → mono PCM @ AUDIO_FS: 16 × 0xAB preamble + bytes, FSK (1=mark 0=space). Unity amplitude. */
    public static double[] modulate(String msg) {
        List<Integer> bits = new ArrayList<>();
        // Sixteen preamble bytes go ahead of the message, each sent LSB first as 1,1,0,1,0,1,0,1;
        // message characters are cut to their low 8 bits.
        for (int i = 0; i < 16; i++) pushByteLsb(bits, 0xAB);
        for (int i = 0; i < msg.length(); i++) pushByteLsb(bits, msg.charAt(i) & 0xFF);
        // Total length in samples is bits × 43.008, rounded; for example "NNNN" gives 160 bits and
        // 6881 samples.
        int n = (int) Math.round(bits.size() * AUDIO_FS / BAUD);
        double[] out = new double[n];
        // Phase carries across samples instead of restarting per bit, so the waveform stays
        // continuous where the tone switches between mark and space.
        double phase = 0;
        for (int i = 0; i < n; i++) {
            // Symbol index is the floor of elapsed time in bit periods; the clamp covers final
            // samples that rounding of n can push past the last bit.
            int b = (int) (i * BAUD / AUDIO_FS);
            if (b >= bits.size()) b = bits.size() - 1;
            double f = bits.get(b) == 1 ? MARK_HZ : SPACE_HZ;
            phase += 2 * Math.PI * f / AUDIO_FS;
            out[i] = Math.sin(phase);
        }
        return out;
    }

    private static void pushByteLsb(List<Integer> bits, int b) {
        for (int k = 0; k < 8; k++) bits.add((b >> k) & 1);           // LSB first
    }

    // ── Parser ───────────────────────────────────────────────────────────────
    private static final Pattern SAME_RE = Pattern.compile(
            "ZCZC-([A-Z]{3})-([A-Z0-9]{3})((?:-\\d{6})+)\\+(\\d{4})-(\\d{7})-([\\x20-\\x2F\\x30-\\x7E]{8})-");
    /**
     * Event codes with no entry here leave eventName null, and summary then shows the raw code
     * instead.
     */
    private static final Map<String, String> EVENTS = new HashMap<>();
    static {
        EVENTS.put("TOR","Tornado Warning");EVENTS.put("SVR","Severe Thunderstorm Warning");
        EVENTS.put("FFW","Flash Flood Warning");EVENTS.put("FFA","Flash Flood Watch");
        EVENTS.put("SVA","Severe Thunderstorm Watch");EVENTS.put("TOA","Tornado Watch");
        EVENTS.put("EWW","Extreme Wind Warning");EVENTS.put("HUW","Hurricane Warning");
        EVENTS.put("TRW","Tropical Storm Warning");EVENTS.put("WSW","Winter Storm Warning");
        EVENTS.put("BZW","Blizzard Warning");EVENTS.put("FLW","Flood Warning");
        EVENTS.put("EAN","Emergency Action Notification");EVENTS.put("NPT","National Periodic Test");
        EVENTS.put("RWT","Required Weekly Test");EVENTS.put("RMT","Required Monthly Test");
        EVENTS.put("DMO","Practice/Demo Warning");EVENTS.put("CAE","Child Abduction Emergency");
        EVENTS.put("CDW","Civil Danger Warning");EVENTS.put("EVI","Evacuation Immediate");
        EVENTS.put("LEW","Law Enforcement Warning");EVENTS.put("SPS","Special Weather Statement");
    }

    public static final class Same {
        public String originator, event, eventName, purge, issued, station, raw;
        public boolean eom;
        public final List<String> areas = new ArrayList<>();
        public String summary() {
            if (eom) return "SAME end-of-message";
            StringBuilder s = new StringBuilder();
            s.append(originator).append(' ').append(eventName == null ? event : eventName)
             .append(" — ").append(areas.size()).append(" area(s) ");
            // Only the first area is printed, followed by an ellipsis when more areas follow.
            if (!areas.isEmpty()) s.append(areas.get(0)).append(areas.size() > 1 ? "…" : "");
            if (purge != null) s.append(" +").append(purge);
            if (station != null) s.append(" [").append(station.trim()).append(']');
            return s.toString();
        }
    }

    /** Parse a complete ZCZC or NNNN within concatenated SAME ASCII; null if none. */
    public static Same parse(String ascii) {
        if (ascii == null) return null;
        // An NNNN anywhere in the input wins over any ZCZC header also present, and yields a
        // record with only eom and raw set.
        if (ascii.contains("NNNN")) { Same s = new Same(); s.eom = true; s.raw = "NNNN"; return s; }
        Matcher m = SAME_RE.matcher(ascii);
        if (!m.find()) return null;
        Same x = new Same();
        x.raw = m.group(0);
        x.originator = m.group(1);
        x.event = m.group(2);
        x.eventName = EVENTS.get(x.event);
        // Group 3 looks like "-012345-012346", so the split yields a leading empty string, which
        // is skipped.
        for (String a : m.group(3).split("-")) if (!a.isEmpty()) x.areas.add(a);
        x.purge = m.group(4);
        x.issued = m.group(5);
        x.station = m.group(6);
        return x;
    }

    /**
     * Streaming demodulator: noncoherent mark/space correlation over a symbol window,
     * crude transition-based clock recovery, bit-sync onto the 0xAB (1010_1011 LSB-first)
     * pattern, byte assembly, ASCII accumulation and ZCZC/NNNN parsing.
     * Feed FM-demod audio via push(); returns a parsed Same the instant one completes, else null.
     */
    public static final class Demod {
        /**
         * Samples per symbol, 43 at the shared rates; it sizes both the history ring and the four
         * reference tables.
         */
        private final int spb = (int) Math.round(AUDIO_FS / BAUD);
        private final double[] hist = new double[spb];
        private int histFill = 0, histPos = 0;
        private final double[] mi, mq, si, sq;
        private final double clkInc = BAUD / AUDIO_FS;
        private double clk = 0;
        private int prevBit = 0;
        /**
         * win holds the last 8 decided bits with the newest in bit 7; sinceAb counts bits since
         * the last 0xAB match and starts at 99 so the first match can never count as consecutive.
         */
        private int win = 0, preRun = 0, sinceAb = 99;
        private boolean locked = false;
        private int bitsInByte = 0;
        private final StringBuilder ascii = new StringBuilder();

        /**
         * Cosine and sine tables for each tone let the correlation measure tone energy whatever
         * the phase of the incoming signal.
         */
        public Demod() {
            mi = new double[spb]; mq = new double[spb]; si = new double[spb]; sq = new double[spb];
            double fm = MARK_HZ, fs = SPACE_HZ;
            for (int n = 0; n < spb; n++) {
                mi[n] = Math.cos(2 * Math.PI * fm * n / AUDIO_FS);
                mq[n] = Math.sin(2 * Math.PI * fm * n / AUDIO_FS);
                si[n] = Math.cos(2 * Math.PI * fs * n / AUDIO_FS);
                sq[n] = Math.sin(2 * Math.PI * fs * n / AUDIO_FS);
            }
        }

        public void reset() {
            histFill = histPos = 0; clk = 0; prevBit = 0; bitsInByte = 0;
            preRun = 0; win = 0; sinceAb = 99; locked = false; ascii.setLength(0);
        }

        public String debugBuffer() { return ascii.toString(); }
        public boolean debugLocked() { return locked; }

        /** Feed one FM-demod sample; returns a Same when one parses out, else null. */
        public Same push(double s) {
            hist[histPos] = s;
            histPos = (histPos + 1) % spb;
            // No decisions are made until the ring holds a full symbol of samples.
            if (histFill < spb) { histFill++; return null; }
            double m1 = 0, m2 = 0, s1 = 0, s2 = 0;
            // After the write, histPos points at the oldest sample, so n walks the window from
            // oldest to newest in step with the tables.
            for (int n = 0; n < spb; n++) {
                double x = hist[(histPos + n) % spb];
                m1 += x * mi[n]; m2 += x * mq[n]; s1 += x * si[n]; s2 += x * sq[n];
            }
            // Compares mark energy with space energy; a tie decides 1.
            int bit = ((m1 * m1 + m2 * m2) - (s1 * s1 + s2 * s2)) >= 0 ? 1 : 0;
            // On a transition clk is pulled 20% of the way toward 0.5, so bits get sampled about
            // half a symbol after edges; for example clk 0.9 becomes 0.82.
            if (bit != prevBit) clk += (0.5 - clk) * 0.2;   // lock clock to transitions
            prevBit = bit;
            clk += clkInc;
            // clk advances about 0.0233 per sample and wraps roughly every 43 samples, emitting
            // one bit per wrap.
            if (clk >= 1.0) { clk -= 1.0; return onBit(bit); }
            return null;
        }

        private Same onBit(int bit) {
            // Shifting right and inserting at bit 7 leaves the first-received of the last 8 bits
            // in bit 0, matching the LSB-first order modulate uses.
            win = ((win >> 1) | (bit << 7)) & 0xFF;
            sinceAb++;
            if (!locked) {                                   // hunting for the preamble byte 0xAB
                if (win == 0xAB) {
                    // A match adds to the run only when it lands exactly 8 bits after the previous
                    // match; otherwise the run restarts at 1.
                    preRun = (sinceAb == 8) ? (preRun + 1) : 1;
                    sinceAb = 0;
                    // Two back-to-back 0xAB bytes lock byte alignment, after which win is read
                    // once every 8 bits.
                    if (preRun >= 2) { locked = true; bitsInByte = 0; }
                }
                return null;
            }
            bitsInByte++;                                    // byte-aligned: take every 8th bit
            if (bitsInByte < 8) return null;
            bitsInByte = 0;
            int b = win & 0xFF;
            if (b == 0xAB) return null;                      // preamble filler — not part of the msg
            // Bytes outside 0x20–0x7E are dropped without ending the message.
            if (b < 0x20 || b > 0x7E) return null;          // non-printable garbage
            ascii.append((char) b);
            // Keeps only the newest 300 characters, so parse always runs on a bounded buffer.
            if (ascii.length() > 300) ascii.delete(0, ascii.length() - 300);
            Same msg = parse(ascii.toString());
            // A successful parse resets all state, so the next message must again be preceded by a
            // preamble.
            if (msg != null) { reset(); return msg; }
            return null;
        }
    }
}

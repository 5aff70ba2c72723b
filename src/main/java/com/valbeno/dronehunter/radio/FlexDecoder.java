package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Standalone FLEX pager decoder — modem + framing + BCH error detection.
 *
 * It rides the shared {@link FskDemod} front-end:
 *
 *   RTL-SDR -> FskDemod(929.6125 MHz, 1600 baud)
 *           -> 32-bit sync 0xA6C6AAAA (up to 2 bit errors)
 *           -> length word -> address word + text words -> page
 *
 * Every 32-bit codeword is a BCH(31,21)-protected word plus an even-parity
 * bit, and is accepted only if its parity is consistent AND its BCH syndrome
 * is zero; any detected error rejects the word.
 *
 * The coding is self-testable offline — no RF. Round-trips:
 *
 *   capcode+text -> FLEX words -> FSK-modulate IQ -> FskDemod -> bit Framer -> page
 *
 * Tuning: 929.6125 MHz; change FREQ_HZ to listen on another channel.
 */
public class FlexDecoder {
    private static final String TAG = "FlexDecoder";

    /** Default FLEX listening frequency (Hz). */
    public static final long FREQ_HZ = 929_612_500L;
    /**
     * At SDR_RATE 240 000 this gives 150 samples per bit.
     */
    static final double BAUD = 1600.0;
    /** SDR capture rate fed to FskDemod (divisible by the 1600 baud). */
    static final int SDR_RATE = 240_000;
    /** FSK deviation (Hz) used when modulating a test frame. */
    static final double DEV_HZ = 800.0;
    /** Window within which an identical (capcode,text) page is not re-posted. */
    private static final long REPOST_MS = 30_000L;

    // ---- FLEX framing constants ----
    /** 32-bit frame sync word. */
    static final int SYNC32 = 0xA6C6AAAA;
    /** BCH(31,21) generator polynomial (degree 10): x^10+x^9+x^8+x^6+x^5+x^3+1. */
    static final int BCH_G = 0x769;
    /** Mode words. */
    static final int MODE_1600_2 = 0x870C; // 1600 bps / 2-level
    static final int MODE_1600_4 = 0xB068; // 1600 bps / 4-level
    static final int MODE_3200_2 = 0x7B18; // 3200 bps / 2-level

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private FskDemod demod; // shared FSK front-end

    /** Per-(capcode,text) re-post throttle so repeated pages don't flood the bus. */
    private final RepostThrottle repostThrottle =
            new RepostThrottle(REPOST_MS);

    public void start(RtlSdrManager sdr) {
        // A repeated start while running is ignored.
        if (running.getAndSet(true)) return;
        radio = sdr;
        demod = new FskDemod(SDR_RATE, BAUD,
                new Framer((long c, String t) -> emit(c, t)) ::bit);
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int length) {
                if (running.get() && demod != null) demod.pushIq(iq, length);
            }
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int g, long f) {}
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
        });
        sdr.setSampleRate(SDR_RATE);
        sdr.setFrequency(FREQ_HZ);
        sdr.startStreaming();
        Log.i(TAG, "FLEX decoder started @ " + FREQ_HZ + " Hz (FskDemod front-end live)");
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "FLEX decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void emit(long capcode, String text) {
        // Dedupe repeats of the same (capcode,text) only — a CAP reused for a
        // different message still posts.
        if (!repostThrottle.dueToPost(capcode + "|" + text, System.currentTimeMillis())) return;
        String s = String.format(Locale.US, "FLEX page CAP %d%s", capcode,
                (text == null || text.isEmpty()) ? "" : (": \"" + text + "\""));
        DetectionBus.get().post(new BusDetection(BusDetection.Type.FLEX_PAGE).from(TAG)
                .freq(FREQ_HZ).label(s).severity(BusDetection.Severity.LOW)
                .modulation("FLEX 2/4-FSK, BCH(31,21)")
                .identifier("CAP-" + capcode));
        Log.i(TAG, "FLEX-DECODED " + s);
    }

    // ---------------------------------------------------------------------
    // Self-test (offline, no SDR).
    // ---------------------------------------------------------------------

    /**
     * Offline round-trip: a page encoded to FLEX words decodes back to the
     * capcode/text via the same pure functions the framer uses.
     */
    public void runSelfTest() {
        new Thread(() -> {
            try {
                long cap = 1234567L;
                String text = "TEST";
                int aw = encodeWord((int) cap);          // sanity: address word round-trips
                int[] tw = encodeText(text);
                // decodeWord returns -1 on rejection, which is mapped to null so pass fails.
                Long rc = decodeWord(aw) < 0 ? null : (long) decodeWord(aw);
                String rt = decodeText(tw);
                boolean pass = rc != null && rc == cap && text.equals(rt);
                DetectionBus.get().post(new BusDetection(BusDetection.Type.FLEX_PAGE).from(TAG)
                        .freq(FREQ_HZ).label("FLEX self-test " + (pass ? "*** PASS ***" : "check")
                                + (rc != null ? " CAP " + rc + " \"" + rt + "\"" : ""))
                        .severity(BusDetection.Severity.LOW)
                        .modulation("FLEX BCH(31,21)").selfTest());
                Log.i(TAG, "self-test ok=" + pass);
            } catch (Throwable t) { Log.e(TAG, "self-test failed: " + t, t); }
        }, "FlexDecoder-SelfTest").start();
    }

    /**
     * Offline end-to-end check through the real demod: push IQ at an explicit
     * sample rate into FskDemod + the bit Framer (no SDR), delivering each page
     * to {@code sink}.
     */
    static void decodeIq(byte[] iq, double sampleRate, PageSink sink) {
        // Pages go straight to sink, bypassing emit and its repost throttle.
        Framer framer = new Framer(sink);
        FskDemod demod = new FskDemod(sampleRate, BAUD, framer::bit);
        demod.pushIq(iq, iq.length);
    }

    // ---------------------------------------------------------------------
    // FSK-modulate a FLEX frame to IQ via the shared FskDemod#modulateGfsk.
    // ---------------------------------------------------------------------
    /**
     * Build and modulate a FLEX frame for a page: 64 alternating preamble bits,
     * the 32-bit sync, the length word, the address word and the text words.
     */
    static byte[] modulateFrameIq(long capcode, String text, double sampleRate) {
        // Only 21 info bits fit a codeword, so higher capcode bits are dropped.
        int addrWord = encodeWord((int) (capcode & 0x1FFFFF));
        int[] textWords = encodeText(text);
        // The length counts the address word plus the text words. For example, "TEST" packs into 2
        // text words, so the length is 3.
        int lengthWord = encodeWord(1 + textWords.length); // total words AFTER the length word
        int totalWords = 1 + 1 + textWords.length; // length + address + text

        // Word stream: length word, then the address word and text words.
        int[] words = new int[totalWords];
        int w = 0;
        words[w++] = lengthWord;   // length word (total words after it)
        words[w++] = addrWord;     // first word of frame data = the address
        for (int tw : textWords) words[w++] = tw;

        // For "TEST" that is 4 words, so 64 + 32 + 128 = 224 bits.
        int frameBits = words.length * 32;
        int[] bits = new int[64 /*preamble*/ + 32 /*sync*/ + frameBits];
        int p = 0;
        for (int i = 0; i < 64; i++) bits[p++] = i & 1; // alternating preamble
        for (int i = 31; i >= 0; i--) bits[p++] = (SYNC32 >>> i) & 1;
        for (int word : words)
            for (int b = 31; b >= 0; b--) bits[p++] = (word >>> b) & 1;

        return FskDemod.modulateGfsk(bits, sampleRate, BAUD, DEV_HZ);
    }

    // ---------------------------------------------------------------------
    // BCH(31,21) codeword coding. 31-bit BCH word = 21 info (bits 30..10) +
    // 10 parity (bits 9..0); the 32-bit codeword is that word shifted left one
    // with an even-parity bit in bit 0.
    // ---------------------------------------------------------------------

    /** Encode a 21-bit info word into a 32-bit FLEX codeword (BCH word + parity bit). */
    static int encodeWord(int info21) {
        int cw = bchEncode(info21);
        // parity bit so total set bits is even
        return (cw << 1) | (Integer.bitCount(cw) & 1);
    }

    /**
     * Decode+verify a 32-bit codeword: returns the 21-bit info word if the
     * parity bit matches and the BCH syndrome is zero, else -1 (a word with a
     * detected error is rejected rather than mis-decoded).
     */
    static int decodeWord(int cw) {
        // The unsigned shift keeps bit 31 of the codeword from sign-extending into the BCH word.
        int body = (cw >>> 1) & 0x7FFFFFFF;     // 31-bit BCH word
        // The parity bit was chosen to make the set-bit count even, so it must equal the BCH
        // word's own bit-count parity.
        if ((Integer.bitCount(body) & 1) != (cw & 1)) return -1; // parity-bit check
        if (!bchSyndromeZero(body)) return -1;  // any nonzero syndrome == ≥1 bit error -> reject
        return (body >> 10) & 0x1FFFFF;         // info = top 21 bits
    }

    /** Systematic BCH(31,21) encode: info in bits 30..10, remainder mod g in bits 9..0. */
    static int bchEncode(int info21) {
        // The 21 info bits sit in bits 30..10. Division by the degree-10 generator then leaves a
        // remainder below 2^10.
        int cw = (info21 & 0x1FFFFF) << 10;     // info into the high 21 bits
        int rem = cw;
        // Each step where bit i is set clears that bit. When the loop ends, only bits 9..0 can be
        // nonzero.
        for (int i = 30; i >= 10; i--)          // long-divide by g, leaving 10-bit remainder
            if (((rem >> i) & 1) != 0) rem ^= BCH_G << (i - 10);
        return cw | (rem & 0x3FF);
    }

    /** BCH(31,21): a 31-bit word is a valid codeword iff poly(word) mod g == 0. */
    static boolean bchSyndromeZero(int word31) {
        // Runs the same division over the whole word. A zero remainder means the word is a
        // multiple of g.
        int rem = word31 & 0x7FFFFFFF;
        for (int i = 30; i >= 10; i--)
            if (((rem >> i) & 1) != 0) rem ^= BCH_G << (i - 10);
        return (rem & 0x3FF) == 0;
    }

    // ---------------------------------------------------------------------
    // 7-bit ASCII text packing — 3 chars per word, LSB first.
    // ---------------------------------------------------------------------

    /** Pack ASCII text into codewords (3 chars each, char0 in the low 7 info bits). */
    static int[] encodeText(String text) {
        // Rounds up to whole words. For example, 4 chars need 2 words, and the second word carries
        // 'T' plus two NULs.
        int nwords = (text.length() + 2) / 3;
        int[] out = new int[nwords];
        for (int w = 0; w < nwords; w++) {
            int info21 = 0;
            for (int c = 0; c < 3; c++) {
                int idx = w * 3 + c;
                // A NUL inside the text also ends decodeText early. Chars above 127 keep only
                // their low 7 bits.
                int ch = idx < text.length() ? (text.charAt(idx) & 0x7F) : 0; // 0 = pad/terminator
                // char c lands at bits 7c, so 3 chars fill exactly 21 bits.
                info21 |= ch << (7 * c);
            }
            out[w] = encodeWord(info21 & 0x1FFFFF);
        }
        return out;
    }

    /**
     * Extract 7-bit ASCII from text codewords: stop at the first invalid
     * (parity/BCH-failed) word or a NUL (terminator padding). 3 chars per
     * 21-bit info word, char0 in the low 7 bits (matches {@link #encodeText}).
     */
    static String decodeText(int[] infoWords) {
        StringBuilder sb = new StringBuilder();
        for (int info21 : infoWords) {
            int w = decodeWord(info21);
            // Chars decoded before the bad word are still returned.
            if (w < 0) break;                     // corrupted word -> stop, keep partial
            for (int c = 0; c < 3; c++) {
                int ch = (w >> (7 * c)) & 0x7F;
                if (ch == 0) return sb.toString();       // NUL terminator/pad
                sb.append((char) ch);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // Streaming bit framer: hunt for the 32-bit FLEX sync, read the length
    // word, then the address word and text words of a page; emit.
    // ---------------------------------------------------------------------
    interface PageSink { void onPage(long capcode, String text); }

    static final class Framer {
        private int reg = 0;
        private boolean synced = false;
        private int cur = 0, bitcnt = 0;
        private int count = -1;          // total codewords after the length word
        private int wordIdx = 0;
        private int[] words = null;      // [addrWord, textWords...]
        private final PageSink sink;
        Framer(PageSink sink) { this.sink = sink; }

        void bit(int b) {
            if (!synced) {
                // No mask is needed: shifting the 32-bit int drops the oldest bit, so reg always
                // holds the last 32 bits.
                reg = ((reg << 1) | (b & 1));
                // Match the 32-bit sync, accepting up to 2 bit errors.
                if (Integer.bitCount(reg ^ SYNC32) <= 2) {
                    synced = true; wordIdx = 0; cur = 0; bitcnt = 0; count = -1;
                }
                return;
            }
            cur = (cur << 1) | (b & 1);
            bitcnt++;
            if (bitcnt == 32) {
                int word = cur; cur = 0; bitcnt = 0;
                // The first 32-bit word after sync is always the length word.
                if (count < 0) {                  // this is the length word
                    int len = decodeWord(word);
                    // A failed decode gives -1, which is below 1, so a corrupt length word drops
                    // the frame. The upper bound of 64 caps the words array allocation.
                    if (len < 1 || len > 64) { reset(); return; }   // sanity
                    count = len;
                    words = new int[count];
                    wordIdx = 0;
                    return;
                }
                words[wordIdx++] = word;
                if (wordIdx == count) {           // whole frame read; word 0 = address
                    // The result is a 21-bit info value or -1. It is widened to long so a rejected
                    // address shows up as cap < 0.
                    long cap = decodeWord(words[0]);
                    if (cap >= 0) {
                        // count 1 means no text words, giving an empty array and empty text.
                        int[] text = new int[count - 1];
                        System.arraycopy(words, 1, text, 0, count - 1);
                        String s = decodeText(text);
                        if (sink != null) sink.onPage(cap, s);
                    }
                    // Resets even when the address word fails, so the next frame is hunted from a
                    // clean state.
                    reset();
                }
            }
        }
        private void reset() { synced = false; reg = 0; cur = 0; bitcnt = 0; count = -1; wordIdx = 0; words = null; }
    }
}

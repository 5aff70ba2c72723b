package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.BandPlan;
import com.valbeno.dronehunter.dsp.FskDemod;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POCSAG pager decoder on the shared {@link FskDemod} slicer:
 *
 *   RTL-SDR 240 kS/s -> box decimate x10 -> FM discriminator
 *       -> FskDemod at 512, 1200 and 2400 baud in parallel
 *       -> sync codeword 0x7CD215D8 (either FSK polarity) -> batches of 16 codewords
 *       -> address (21-bit RIC + function) and numeric or 7-bit alphanumeric message.
 *
 * Each 32-bit codeword is BCH(31,21) plus even parity (the same code FLEX uses, so the
 * checks are {@link FlexDecoder#decodeWord}); a word failing either is refused, and a
 * message that loses a word is dropped rather than posted garbled.
 *
 * {@link #start} hops the pager plan (466.05 MHz, then the 929–932 MHz paging band of
 * {@link BandPlan} at 25 kHz), staying on a channel while it carries traffic;
 * {@link #startLocked} stays on one frequency.
 */
public class PocsagDecoder {
    private static final String TAG = "PocsagDecoder";

    /** Capture rate; a x10 box decimation brings it to 24 kS/s for the discriminator. */
    static final int SDR_RATE = 240_000;
    private static final int DECIM = 10;
    static final int[] BAUDS = {512, 1200, 2400};
    static final int SYNC = 0x7CD215D8;
    static final int IDLE = 0x7A89C197;
    /** POCSAG deviation (Hz), used when modulating a test batch. */
    static final double DEV_HZ = 4500.0;
    /** The channel FieldCalibrator measures as the POCSAG anchor. */
    static final long UHF_PAGER_HZ = 466_050_000L;
    private static final long DWELL_MS = 1500;
    private static final long REPOST_MS = 30_000L;
    /** Numeric page digits by BCD value. */
    private static final String NUMERIC = "0123456789*U -)(";

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong codewords = new AtomicLong(), messages = new AtomicLong();
    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);
    private final Framer[] framers = new Framer[BAUDS.length];
    private final FskDemod[] demods = new FskDemod[BAUDS.length];
    private volatile long freqHz = UHF_PAGER_HZ;
    private RtlSdrManager radio;
    private Thread hopper;
    // decimator / discriminator state, carried across chunks
    private double accI, accQ, pI, pQ;
    private int accN;
    private boolean primed;

    public PocsagDecoder() {
        for (int k = 0; k < BAUDS.length; k++) {
            final int baud = BAUDS[k];
            framers[k] = new Framer(baud);
            demods[k] = new FskDemod((double) SDR_RATE / DECIM, baud, framers[k]::bit);
        }
    }

    /** Hop the pager plan. */
    public void start(RtlSdrManager sdr) {
        if (running.getAndSet(true)) return;
        open(sdr, plan()[0]);
        hopper = new Thread(this::hopLoop, "PocsagDecoder-Hop");
        hopper.setDaemon(true);
        hopper.start();
    }

    /** Stay on {@code hz}. */
    public void startLocked(RtlSdrManager sdr, long hz) {
        if (running.getAndSet(true)) return;
        open(sdr, hz);
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        if (hopper != null) { hopper.interrupt(); hopper = null; }
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "POCSAG decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    public String status() {
        return String.format(Locale.US, "POCSAG %.4f MHz, %d codewords, %d messages",
                freqHz / 1e6, codewords.get(), messages.get());
    }

    private void open(RtlSdrManager sdr, long hz) {
        radio = sdr;
        freqHz = hz;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int length) { if (running.get()) decodeChunk(iq, length); }
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
            @Override public void onDeviceReady(int g, long f) {}
            @Override public void onError(String m) { Log.e(TAG, "err " + m); }
        });
        sdr.setSampleRate(SDR_RATE);
        sdr.setFrequency(hz);
        sdr.startStreaming();
        Log.i(TAG, "POCSAG decoder started @ " + hz + " Hz");
    }

    /** 466.05 MHz, then the paging band of the band plan on a 25 kHz raster. */
    static long[] plan() {
        BandPlan.Allocation band = BandPlan.lookup(930_000_000L);
        int n = (int) ((band.hiHz - band.loHz) / 25_000L);
        long[] p = new long[1 + n];
        p[0] = UHF_PAGER_HZ;
        for (int i = 0; i < n; i++) p[1 + i] = band.loHz + 12_500L + 25_000L * i;
        return p;
    }

    private void hopLoop() {
        long[] plan = plan();
        int i = 0;
        while (running.get()) {
            long before = codewords.get();
            try { Thread.sleep(DWELL_MS); } catch (InterruptedException e) { return; }
            // A channel that produced valid codewords this dwell keeps the receiver.
            if (codewords.get() != before || !running.get()) continue;
            i = (i + 1) % plan.length;
            freqHz = plan[i];
            radio.setFrequency(freqHz);
        }
    }

    /**
     * Decode one block of cu8 IQ at {@link #SDR_RATE}, carrying all state to the next block;
     * the live callback and tests both come in here.
     */
    public synchronized void decodeChunk(byte[] iq, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            accI += (iq[i] & 0xFF) - 127.5;
            accQ += (iq[i + 1] & 0xFF) - 127.5;
            if (++accN < DECIM) continue;
            double si = accI, sq = accQ;
            accI = accQ = 0; accN = 0;
            if (!primed) { pI = si; pQ = sq; primed = true; continue; }
            double d = Math.atan2(pI * sq - pQ * si, pI * si + pQ * sq);
            pI = si; pQ = sq;
            for (FskDemod dm : demods) dm.pushDiscriminated(d);
        }
    }

    private void emit(int baud, int ric, int function, String text) {
        messages.incrementAndGet();
        if (!throttle.dueToPost(ric + "|" + function + "|" + text, System.currentTimeMillis())) return;
        String s = String.format(Locale.US, "POCSAG%d RIC %d F%d%s", baud, ric, function,
                text.isEmpty() ? " (tone)" : ": \"" + text + "\"");
        DetectionBus.get().post(new BusDetection(BusDetection.Type.POCSAG_PAGER).from(TAG)
                .freq(freqHz).label(s).severity(BusDetection.Severity.LOW)
                .modulation("POCSAG " + baud + " 2-FSK, BCH(31,21)")
                .identifier("RIC-" + ric));
        Log.i(TAG, "POCSAG-DECODED " + s);
    }

    // ---------------------------------------------------------------------
    // Message text. Numeric: 4-bit BCD, alphanumeric: 7-bit ASCII; both sent LSB first.
    // ---------------------------------------------------------------------

    static String decodeNumeric(int[] bits, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= n; i += 4) {
            int v = 0;
            for (int k = 0; k < 4; k++) v |= bits[i + k] << k;
            sb.append(NUMERIC.charAt(v));
        }
        return sb.toString().trim();
    }

    static String decodeAlpha(int[] bits, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 7 <= n; i += 7) {
            int v = 0;
            for (int k = 0; k < 7; k++) v |= bits[i + k] << k;
            // NUL and EOT pad the last codeword.
            if (v == 0 || v == 4) break;
            sb.append((char) v);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // Bit framer: sync hunt, batch of 16 codewords, message assembly.
    // ---------------------------------------------------------------------

    final class Framer {
        private final int baud;
        private int reg, cur, nbits, index;
        private boolean synced, inverted, expectSync;
        private int ric = -1, function;
        private int[] msg = new int[2000];
        private int msgBits;
        private boolean msgBroken;

        Framer(int baud) { this.baud = baud; }

        void bit(int b) {
            if (!synced) {
                reg = (reg << 1) | (b & 1);
                // Either FSK polarity is accepted: a transmitter's "1" may be either tone.
                if (Integer.bitCount(reg ^ SYNC) <= 2) begin(false);
                else if (Integer.bitCount(~reg ^ SYNC) <= 2) begin(true);
                return;
            }
            cur = (cur << 1) | ((inverted ? b ^ 1 : b) & 1);
            if (++nbits < 32) return;
            int word = cur;
            cur = 0; nbits = 0;
            if (expectSync) {
                // A transmission continues only while a sync follows each batch.
                if (Integer.bitCount(word ^ SYNC) <= 2) { expectSync = false; index = 0; }
                else { flush(); synced = false; reg = 0; }
                return;
            }
            codeword(word, index);
            if (++index == 16) expectSync = true;
        }

        private void begin(boolean inv) {
            synced = true; inverted = inv; expectSync = false;
            index = 0; cur = 0; nbits = 0; ric = -1;
        }

        private void codeword(int word, int idx) {
            if (word == IDLE) { flush(); return; }
            int info = FlexDecoder.decodeWord(word);
            if (info < 0) {
                // A refused word breaks the message it falls in.
                if (ric >= 0) msgBroken = true;
                return;
            }
            codewords.incrementAndGet();
            if ((info & (1 << 20)) == 0) {
                flush();
                // The frame (codeword pair) carries the low 3 bits of the address.
                ric = (((info >>> 2) & 0x3FFFF) << 3) | (idx >>> 1);
                function = info & 3;
                msgBits = 0; msgBroken = false;
            } else if (ric >= 0 && msgBits + 20 <= msg.length) {
                for (int k = 19; k >= 0; k--) msg[msgBits++] = (info >>> k) & 1;
            }
        }

        private void flush() {
            if (ric >= 0 && !msgBroken) {
                String text = msgBits == 0 ? ""
                        : function == 0 ? decodeNumeric(msg, msgBits) : decodeAlpha(msg, msgBits);
                emit(baud, ric, function, text);
            }
            ric = -1; msgBits = 0; msgBroken = false;
        }
    }
}

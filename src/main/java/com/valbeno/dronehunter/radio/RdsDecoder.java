package com.valbeno.dronehunter.radio;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.RepostThrottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RDS (Radio Data System) decoder — extracts the Program Service string
 * (station name) and RadioText from broadcast FM stations.
 *
 * Pipeline:
 *   1. FM quadrature discriminator on the RTL-SDR IQ stream, averaged and
 *      decimated by 6 to get MPX baseband.
 *   2. Multiply MPX with a 57 kHz oscillator to mix RDS down to baseband.
 *   3. First-order low-pass on the mixed I/Q pair.
 *   4. Symbol clock at 1187.5 Hz; a sign change of the I channel between
 *      symbols gives one differential bit.
 *   5. Block sync using the offset-word syndromes (A, B, C, C', D).
 *   6. Group parsing (0A PS, 2A RadioText); posts the PI, PS and RT.
 *
 * A self-test synthesises an RDS group stream with the block encoder and
 * runs it through the block sync and group parser, checking the PI and
 * PS round-trip with no SDR attached.
 */
public class RdsDecoder {
    private static final String TAG = "RdsDecoder";

    /**
     * After decimation by 6 the MPX rate is 190,000 Hz. The oscillator and symbol-clock steps both
     * divide by this figure.
     */
    private static final int RF_RATE = 1_140_000;
    private static final int MPX_DECIM = 6;
    private static final double SUBCARRIER = 57_000.0;
    private static final double RDS_BAUD = 1187.5;
    private static final int GPOLY = 0x5B9;     // x^10 + x^8 + x^7 + x^5 + x^4 + x^3 + 1

    /**
     * These offset words are XORed into each block's check bits. matchOffset reports them as 0
     * (A), 1 (B), 2 (C), 3 (C'), 4 (D), and the sync machine depends on those indices.
     */
    private static final int OFF_A = 0x0FC;
    private static final int OFF_B = 0x198;
    private static final int OFF_C = 0x168;
    private static final int OFF_CP = 0x350;
    private static final int OFF_D = 0x1B4;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private RtlSdrManager radio;
    private long stationHz = 100_100_000L;

    private float prevI = 0f, prevQ = 0f;
    private double mpxAccum = 0.0;
    private int mpxCount = 0;

    private double oscPhase = 0.0;
    private double iLp = 0.0, qLp = 0.0;

    private final BlockSync sync = new BlockSync();

    private final RepostThrottle repost = new RepostThrottle(60_000L);

    public void setStation(long freqHz) { this.stationHz = freqHz; }

    public void start(RtlSdrManager mgr) {
        if (running.getAndSet(true)) return;
        this.radio = mgr;
        // The sync machine is cleared before streaming so the first samples start a fresh hunt for
        // A.
        sync.reset();
        mgr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onDeviceReady(int i, long f) { }
            @Override public void onSamplesReceived(byte[] s, int l) { processIq(s, l); }
            @Override public void onError(String e) { Log.e(TAG, "err " + e); }
            @Override public void onDeviceAttached(String d) { }
            @Override public void onDeviceDetached() { }
        });
        mgr.setSampleRate(RF_RATE);
        mgr.setFrequency(stationHz);
        mgr.startStreaming();
        Log.i(TAG, "RDS decoder started @ " + stationHz + " Hz");
    }

    public void stop() {
        // Only the call that flips running to false stops streaming. processIq drops samples that
        // arrive afterwards.
        if (!running.getAndSet(false)) return;
        if (radio != null) radio.stopStreaming();
        Log.i(TAG, "RDS decoder stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void processIq(byte[] buf, int len) {
        if (!running.get()) return;
        // Input is interleaved unsigned 8-bit I/Q and an odd trailing byte is ignored. Subtracting
        // 127.5 centres each value to roughly ±1.
        for (int i = 0; i + 1 < len; i += 2) {
            float I = ((buf[i] & 0xFF) - 127.5f) / 127.5f;
            float Q = ((buf[i + 1] & 0xFF) - 127.5f) / 127.5f;
            // FM quadrature discriminator: angle of (cur · prev*). Add the
            // resulting phase to a running accumulator that captures MPX.
            double d = Math.atan2(prevI * Q - prevQ * I, I * prevI + Q * prevQ);
            prevI = I; prevQ = Q;
            mpxAccum += d;
            if (++mpxCount >= MPX_DECIM) {
                double mpx = mpxAccum / MPX_DECIM;
                mpxAccum = 0; mpxCount = 0;
                demodMpx(mpx);
            }
        }
    }

    /**
     * Take one MPX sample, mix with a complex 57 kHz oscillator and low-pass
     * filter the I/Q pair to baseband. Each symbol carries one differential
     * bit; we hand it to the block-sync machine which can find the group
     * boundaries straight from the bitstream.
     */
    private void demodMpx(double mpx) {
        // 2π · 57,000 / 190,000 = 0.6π, about 1.885 rad per MPX sample.
        double step = 2 * Math.PI * SUBCARRIER / (RF_RATE / MPX_DECIM);
        oscPhase += step;
        // This keeps the phase in (−π, π]; a single subtraction is enough because the step is
        // below 2π.
        if (oscPhase > Math.PI) oscPhase -= 2 * Math.PI;
        double cosv = Math.cos(oscPhase);
        double sinv = Math.sin(oscPhase);
        double mI = mpx * cosv, mQ = mpx * sinv;

        // First-order LP over the mixed baseband → DBPSK symbol.
        // Cheap; we depend on block-sync to find the group boundaries
        // instead of a tight carrier loop or matched filter.
        double lp = 0.02;
        // With α = 0.02 at 190 kHz the corner sits near 600 Hz, about half the symbol rate.
        iLp += (mI - iLp) * lp;
        qLp += (mQ - qLp) * lp;

        // Symbol clock
        pll += RDS_BAUD / (RF_RATE / MPX_DECIM);
        // The symbol clock runs free, not steered by the signal: it adds 1187.5 / 190,000 =
        // 0.00625 per sample, giving one symbol every 160 MPX samples.
        if (pll < 1.0) return;
        pll -= 1.0;

        boolean symbolDifferent = ((iLp * lastSymbol) < 0) ? true : false;
        lastSymbol = iLp;
        Group g = sync.push(symbolDifferent ? 1 : 0);
        if (g != null) {
            emit(g);
        }
    }

    private double lastSymbol = 0.0;
    private double pll = 0.0;


    private void emit(Group g) {
        String ps = sync.ps();
        String rt = sync.rt();
        StringBuilder sb = new StringBuilder();
        sb.append("RDS PI ").append(String.format(Locale.US, "%04X", g.pi));
        if (ps != null && !ps.trim().isEmpty()) {
            sb.append(" \"").append(ps.trim()).append("\"");
        }
        if (rt != null && !rt.trim().isEmpty()) {
            sb.append(" — ").append(rt.trim());
        }
        String label = sb.toString();
        // The key pairs the frequency with the full label, so changed PS or RadioText forms a new
        // key.
        if (!repost.dueToPost(stationHz + "|" + label, System.currentTimeMillis())) return;
        DetectionBus.get().post(new BusDetection(BusDetection.Type.RDS_STATION)
                .from("RdsDecoder")
                .freq(stationHz)
                .label(label)
                .severity(BusDetection.Severity.LOW)
                .modulation("RDS 57 kHz DBPSK 1187.5 bps")
                .identifier(String.format(Locale.US, "PI-%04X", g.pi)));
        Log.i(TAG, "RDS-DECODED " + label);
    }

    /**
     * Pushes a known PI + 8-char PS group stream through the same
     * block-sync and group parser used by the live decoder, verifying
     * round-trip correctness. Posts a low-severity alert summarising
     * pass/fail.
     */
    public void runSelfTest() {
        Thread t = new Thread(() -> {
            try {
                int pi = 0x1234;
                String psText = "CGDH-FM ";
                // 6 full PS sweeps; the first bits are skipped so the sync
                // machine has to hunt for an offset-A boundary.
                int[] bits = encodePsGroups(pi, psText, 6);
                BlockSync s = new BlockSync();
                Integer foundPi = null;
                // Starting at bit 7 breaks the first group's block A, so lock must come from a
                // later A. Six sweeps of 4 groups × 104 bits give 2,496 bits, enough to fill all
                // four PS segments after lock.
                for (int i = 7; i < bits.length; i++) {
                    Group g = s.push(bits[i]);
                    if (g != null) foundPi = g.pi;
                }
                String foundPs = s.ps();
                boolean ok = foundPi != null && foundPi == pi && foundPs != null &&
                        foundPs.startsWith("CGDH-FM");
                DetectionBus.get().post(new BusDetection(BusDetection.Type.RDS_STATION)
                        .from("RdsDecoder")
                        .freq(stationHz)
                        .label("RDS self-test " + (ok ? "*** PASS ***" : "check") +
                                String.format(Locale.US, " PI=%s PS=\"%s\"",
                                        foundPi == null ? "?" : String.format("%04X", foundPi),
                                        foundPs == null ? "" : foundPs.trim()))
                        .severity(BusDetection.Severity.LOW)
                        .modulation("RDS group decoder")
                        .selfTest());
                Log.i(TAG, "self-test PI=" + foundPi + " PS=" + foundPs);
            } catch (Throwable e) {
                Log.e(TAG, "self-test failed: " + e, e);
            }
        }, "RdsDecoder-SelfTest");
        t.start();
    }

    // ---- Group / block sync; classes package-private so a self-test
    // can drive them without going through the live IQ pipeline. ----
    static final class Group {
        int pi;
        int type;          // (group type << 1) | version: 0A=0, 0B=1, 2A=4, 2B=5, etc
        int[] info = new int[4];   // 4 raw 16-bit info words (A, B, C, D)
    }

    /**
     * This is a bit-level block synchroniser and group parser. blockInGroup is -1 while hunting
     * for block A; otherwise it is the slot (0..3) expected in the next 26-bit window.
     */
    static final class BlockSync {
        private int reg = 0;
        private int bitsIn = 0;
        private int blockInGroup = -1;
        private int sinceLast = 0;
        private final int[] groupInfo = new int[4];
        private final char[] psBuf = new char[8];
        private final char[] rtBuf = new char[64];
        private int lastPi = -1;

        void reset() {
            reg = 0; bitsIn = 0; blockInGroup = -1; sinceLast = 0;
            lastPi = -1; Arrays.fill(psBuf, ' '); Arrays.fill(rtBuf, ' ');
        }

        Group push(int bit) {
            // Only the latest 26 bits are kept, one block's width, with the newest bit at bit 0.
            reg = ((reg << 1) | (bit & 1)) & 0x3FFFFFF;
            bitsIn++;
            sinceLast++;
            if (bitsIn < 26) return null;
            int off = matchOffset(reg);
            // While hunting, every bit position is tested, because sinceLast stays at 26 or more
            // until an A is accepted.
            if (blockInGroup < 0) {
                // Hunt phase — only accept offset A
                if (off == 0 && sinceLast >= 26) {
                    groupInfo[0] = (reg >> 10) & 0xFFFF;
                    blockInGroup = 1;
                    sinceLast = 0;
                }
                return null;
            }
            // Lock phase — only accept next-block-in-expected-position.
            // Special case for Block C vs C' (0x350): both can appear in
            // the C slot.
            if (sinceLast < 26) return null;
            sinceLast = 0;
            boolean match = (off == expectedOffset(blockInGroup)) ||
                            (blockInGroup == 2 && off == 3);
            if (!match) {
                // An unexpected A restarts the group from it. Any other mismatch drops back to
                // hunting, and with sinceLast just cleared no new A is accepted for another 26
                // bits.
                if (off == 0) {
                    groupInfo[0] = (reg >> 10) & 0xFFFF;
                    blockInGroup = 1;
                } else {
                    blockInGroup = -1;
                }
                return null;
            }
            groupInfo[blockInGroup] = (reg >> 10) & 0xFFFF;
            if (blockInGroup == 3) {
                // Slot 0 after a complete group means the next block must be A, exactly 26 bits
                // on.
                blockInGroup = 0;
                return finishGroup();
            }
            blockInGroup++;
            return null;
        }

        /**
         * Maps a slot to a matchOffset index. Slot 3 expects D, which is index 4 because index 3
         * is C'.
         */
        private static int expectedOffset(int b) {
            switch (b) {
                case 0: return 0;
                case 1: return 1;
                case 2: return 2;
                case 3: return 4;
                default: return 4;
            }
        }

        private Group finishGroup() {
            Group g = new Group();
            g.pi = groupInfo[0];
            lastPi = g.pi;
            System.arraycopy(groupInfo, 0, g.info, 0, 4);
            int g1 = groupInfo[1];
            // The group type is bits 15..12 of block B, and the version (A = 0) is bit 11.
            int type = (g1 >> 12) & 0xF;
            int ver = (g1 >> 11) & 0x1;
            g.type = (type << 1) | ver;

            if (type == 0 && ver == 0) {
                // In group 0A the low 2 bits of B select PS position 0, 2, 4 or 6. Block D holds
                // the pair high byte first, and each byte becomes one char by value.
                int idx = (groupInfo[1] & 3) * 2;
                psBuf[idx] = (char) ((groupInfo[3] >> 8) & 0xFF);
                psBuf[idx + 1] = (char) (groupInfo[3] & 0xFF);
            } else if (type == 2 && ver == 0) {
                // In group 2A the 4-bit address × 4 gives 0..60, so all four chars fit in 64.
                int idx = (groupInfo[1] & 0xF) * 4;
                if (idx + 3 < rtBuf.length) {
                    rtBuf[idx] = (char) ((groupInfo[2] >> 8) & 0xFF);
                    rtBuf[idx + 1] = (char) (groupInfo[2] & 0xFF);
                    rtBuf[idx + 2] = (char) ((groupInfo[3] >> 8) & 0xFF);
                    rtBuf[idx + 3] = (char) (groupInfo[3] & 0xFF);
                }
            }
            return g;
        }

        String ps() { return new String(psBuf); }
        String rt() { return new String(rtBuf); }
        int pi() { return lastPi; }
    }

    // ---- Block encode / syndrome helpers ----
    static int block(int info, int offset) {
        int check = rdsCrc(info & 0xFFFF);
        // The block is 26 bits: 16 info bits, then the 10-bit CRC XORed with the offset word.
        return (((info & 0xFFFF) << 10) | ((check ^ offset) & 0x3FF));
    }

    static int matchOffset(int reg) {
        int check = reg & 0x3FF;
        int info = (reg >> 10) & 0xFFFF;
        // For an intact block the syndrome equals its offset word. Any other syndrome returns -1.
        int syn = check ^ rdsCrc(info);
        if (syn == OFF_A) return 0;
        if (syn == OFF_B) return 1;
        if (syn == OFF_C) return 2;
        if (syn == OFF_CP) return 3;
        if (syn == OFF_D) return 4;
        return -1;
    }

    /**
     * Builds the group bitstream for repeated full PS sweeps:
     *   block A = PI, block B = group type 0A + position, block C = 0xCDCD,
     *   block D = two PS chars. Returns one bit per element, MSB first.
     */
    static int[] encodePsGroups(int pi, String ps, int repeats) {
        char[] psArr = new char[8];
        // PS is padded or cut to 8 chars, and only each char's low byte is sent.
        for (int i = 0; i < 8; i++) psArr[i] = i < ps.length() ? ps.charAt(i) : ' ';
        int blocksPerSweep = 4;
        List<Integer> bits = new ArrayList<>();
        for (int sweep = 0; sweep < repeats; sweep++) {
            for (int g = 0; g < blocksPerSweep; g++) {
                int A = block(pi, OFF_A);
                // Type and version bits are zero, so this is group 0A with segment address g.
                int B = block((0 & 0xF) | (g & 0x3), OFF_B);
                int C = block(0xCDCD, OFF_C);  // arbitrary
                int D = block((psArr[g * 2] & 0xFF) << 8 | (psArr[g * 2 + 1] & 0xFF), OFF_D);
                pushBits(bits, A); pushBits(bits, B); pushBits(bits, C); pushBits(bits, D);
            }
        }
        int[] out = new int[bits.size()];
        for (int i = 0; i < out.length; i++) out[i] = bits.get(i);
        return out;
    }

    private static void pushBits(List<Integer> out, int block) {
        for (int i = 25; i >= 0; i--) out.add((block >> i) & 1);
    }

    // ---- 10-bit CRC (RDS poly) ----
    static int rdsCrc(int info) {
        // Long division of info·x^10 by the generator. Each set bit from 25 down to 10 is cleared
        // by XORing GPOLY aligned under it, leaving the 10-bit remainder.
        int x = (info & 0xFFFF) << 10;
        for (int i = 25; i >= 10; i--) if (((x >> i) & 1) != 0) x ^= GPOLY << (i - 10);
        return x & 0x3FF;
    }
}

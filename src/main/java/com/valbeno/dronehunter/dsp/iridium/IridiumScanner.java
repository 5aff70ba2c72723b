/*
 * Decodes Iridium bursts from RTL-SDR dwells. decodeDwell scales each capture to floats, cuts it
 * into bursts and runs burst on each. burst mixes a burst to baseband at its spectral peak,
 * decimates it by 8 and removes the residual carrier. It keeps the symbol phase with the fewest
 * unique-word errors and hands the bits to messaging, ringAlert or channel. All reports share one
 * RepostThrottle, so a repeated key reaches the bus at most once per REPOST_MS, while every report
 * is still logged.
 */
package com.valbeno.dronehunter.dsp.iridium;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;
import com.valbeno.dronehunter.dsp.DwellScanner;
import com.valbeno.dronehunter.dsp.Fft;
import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.valbeno.dronehunter.satcom.IridiumRegistry;

import java.util.List;
import java.util.Locale;

/**
 * Iridium L-band scanner: dwells on each of {@link IridiumConstants#SCAN_DWELL_CENTERS_HZ},
 * cuts the capture into bursts ({@link IridiumBurstDetector}), tunes each burst to baseband
 * from its spectral peak, then demodulates it ({@link IridiumDemod}) and reads the frame
 * behind the unique word:
 * <ul>
 *   <li>ring alert: three interleaved BCH(31,21)+parity blocks giving satellite, beam and
 *       satellite position, then paged TMSIs, into {@link IridiumRegistry} and the bus;</li>
 *   <li>messaging (pager) frame: the messaging header, then RIC / format blocks;</li>
 *   <li>any other burst with a unique word: channel activity (downlink or handset uplink).</li>
 * </ul>
 * A block is accepted when BCH repairs it (at most two bit errors) and its parity bit then
 * holds; a ring alert or page with a refused block is dropped.
 */
public class IridiumScanner extends DwellScanner {
    private static final String TAG = "IridiumScanner";

    /** 80 samples per 25 kBd symbol. */
    static final int SAMPLE_RATE = 2_000_000;
    /** Burst decimation to 250 kS/s, 10 samples per symbol. */
    private static final int DECIM = 8;
    /**
     * Decimated samples per symbol: 2,000,000 / 8 = 250,000 S/s divided by the 25,000 Bd rate
     * gives 10; integer division truncates if a changed rate does not divide evenly.
     */
    private static final int SPS = SAMPLE_RATE / DECIM / (int) IridiumConstants.SYMBOL_RATE_HZ;
    private static final int DWELL_MS = 400;
    private static final long REPOST_MS = 10_000L;
    /** Earth radius the 4 km position grid is measured from. */
    private static final double EARTH_KM = 6378.0;

    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);

    /** Each dwell streams 100 ms past its capture, so the capture is whole when the stream stops. */
    public IridiumScanner() { super(TAG, SAMPLE_RATE, SAMPLE_RATE / 1000 * DWELL_MS * 2, DWELL_MS + 100); }

    @Override protected long[] centers(RtlSdrManager radio) {
        long[] c = new long[IridiumConstants.SCAN_DWELL_CENTERS_HZ.length];
        for (int i = 0; i < c.length; i++) c[i] = (long) IridiumConstants.SCAN_DWELL_CENTERS_HZ[i];
        return c;
    }

    @Override protected void decode(byte[] iq, int len, long centerHz) { decodeDwell(iq, len, centerHz); }

    /**
     * Decode one dwell of cu8 IQ at {@link #SAMPLE_RATE} centred on {@code centerHz}; returns
     * the number of bursts that carried a unique word.
     */
    public int decodeDwell(byte[] iq, int len, long centerHz) {
        int n = len / 2;
        float[] re = new float[n], im = new float[n];
        for (int i = 0; i < n; i++) {
            // Unsigned bytes centred on 127.5 map to -1..+1: 0 gives -1.0 and 255 gives +1.0.
            re[i] = ((iq[2 * i] & 0xFF) - 127.5f) / 127.5f;
            im[i] = ((iq[2 * i + 1] & 0xFF) - 127.5f) / 127.5f;
        }
        int found = 0;
        // The fifth argument is the short preamble in full-rate samples, 80 per symbol (10
        // decimated samples times DECIM).
        List<IridiumBurstDetector.Burst> bursts = IridiumBurstDetector.detect(re, im, n, 10.0,
                IridiumConstants.PREAMBLE_SHORT_SYMBOLS * SPS * DECIM, 64, 64);
        for (IridiumBurstDetector.Burst b : bursts) if (burst(re, im, b, centerHz)) found++;
        return found;
    }

    /** Tune, demodulate and read one burst; true when its unique word was found. */
    private boolean burst(float[] re, float[] im, IridiumBurstDetector.Burst b, long centerHz) {
        // This is a coarse offset from the full-rate spectrum; the preamble estimate below removes
        // what is left.
        double off = peakOffsetHz(re, im, b.start, b.end);
        int m = (b.end - b.start) / DECIM;
        double[] r = new double[m], q = new double[m];
        // A negative rotation moves the peak at off to 0 Hz. The phase runs on the absolute index
        // i, so it stays continuous across groups.
        double w = -2 * Math.PI * off / SAMPLE_RATE;
        for (int k = 0; k < m; k++) {
            double sr = 0, si = 0;
            // Each output is the sum, not the mean, of 8 mixed samples: a boxcar low-pass and
            // decimation in one step.
            for (int j = 0; j < DECIM; j++) {
                int i = b.start + k * DECIM + j;
                double c = Math.cos(w * i), s = Math.sin(w * i);
                sr += re[i] * c - im[i] * s;
                si += re[i] * s + im[i] * c;
            }
            r[k] = sr; q[k] = si;
        }
        // The unmodulated preamble gives the residual carrier offset.
        int pre = Math.min(m, (IridiumConstants.PREAMBLE_SHORT_SYMBOLS + 1) * SPS);
        double cfo = IridiumDemod.estimateCfoRad(java.util.Arrays.copyOfRange(r, SPS, pre),
                java.util.Arrays.copyOfRange(q, SPS, pre));
        IridiumDemod.derotate(r, q, cfo);
        IridiumDemod.UwMatch best = null;
        int[] bestSyms = null;
        // All 10 sample phases are tried; strict less-than keeps the earliest phase among equal
        // error counts.
        for (int ph = 0; ph < SPS; ph++) {
            int[] syms = IridiumDemod.demodSymbols(r, q, SPS, ph);
            IridiumDemod.UwMatch u = IridiumDemod.findUniqueWord(syms, IridiumConstants.PREAMBLE_LONG_SYMBOLS + 8);
            if (u != null && (best == null || u.errors < best.errors)) { best = u; bestSyms = syms; }
        }
        if (best == null) return false;
        // cfo is in radians per decimated sample, so 0.01 rad adds 0.01 × 250,000 / 2π ≈ 398 Hz to
        // off.
        long freq = centerHz + Math.round(off + cfo * SAMPLE_RATE / DECIM / (2 * Math.PI));
        // Bits start right after the unique word, whose length is taken from the downlink word for
        // both directions.
        int from = best.offset + IridiumConstants.UW_DOWNLINK.length;
        int[] bits = IridiumDemod.symbolsToBits(java.util.Arrays.copyOfRange(bestSyms, from, bestSyms.length));
        float rssi = (float) (10 * Math.log10(power(re, im, b.start, b.end) + 1e-12));
        // A downlink burst is tried as messaging, then as ring alert. An uplink burst, or a
        // refused ring alert, becomes channel activity. ringAlert returns false only before it
        // records anything, so each burst is reported once.
        if (best.downlink && isMessaging(bits)) messaging(bits, freq, rssi);
        else if (!best.downlink || !ringAlert(bits, freq, rssi)) channel(best.downlink, freq, rssi);
        return true;
    }

    /** Burst carrier offset from the strongest 4 kHz-smoothed bin of its spectrum. */
    private static double peakOffsetHz(float[] re, float[] im, int a, int b) {
        // The FFT size is the largest power of two not above the clamped length: 5000 samples give
        // 4096, and 30 samples give 64, zero-padded below.
        int nfft = Integer.highestOneBit(Math.max(64, Math.min(16384, b - a)));
        float[] fr = new float[nfft], fi = new float[nfft];
        for (int i = 0; i < nfft && a + i < b; i++) { fr[i] = re[a + i]; fi[i] = im[a + i]; }
        Fft.fft(fr, fi, false);
        double[] p = new double[nfft];
        for (int i = 0; i < nfft; i++) p[i] = fr[i] * fr[i] + fi[i] * fi[i];
        // For 4096 points, 4000 × 4096 / 2e6 = 8.19 truncates to 8, a 17-bin sum of about ±3.9
        // kHz. Short FFTs still get one bin on each side.
        int half = Math.max(1, (int) (4000.0 * nfft / SAMPLE_RATE));
        double bestV = -1; int bestBin = 0;
        for (int k = 0; k < nfft; k++) {
            double s = 0;
            for (int j = -half; j <= half; j++) s += p[(k + j + nfft) % nfft];
            if (s > bestV) { bestV = s; bestBin = k; }
        }
        // Upper bins are negative: with 4096 points, bin 4000 becomes -96, which is -46,875 Hz.
        // Ties keep the lowest bin.
        int signed = bestBin < nfft / 2 ? bestBin : bestBin - nfft;
        return (double) signed * SAMPLE_RATE / nfft;
    }

    private static double power(float[] re, float[] im, int a, int b) {
        double s = 0;
        for (int i = a; i < b; i++) s += re[i] * re[i] + im[i] * im[i];
        return s / Math.max(1, b - a);
    }

    // ---------------------------------------------------------------------
    // Frame contents
    // ---------------------------------------------------------------------

    /**
     * Split {@code k * 32} bits into k words: symbol (bit pair) s goes to word
     * {@code (nsym-1-s) % k}, each word read from the last symbol backwards.
     */
    static int[][] deinterleave(int[] bits, int at, int k) {
        // The input needs at + 32k bits. For k = 2, symbol 31 goes to word 0, symbol 30 to word 1
        // and symbol 29 to word 0, so each word fills exactly 32 bits.
        int nsym = 16 * k;
        int[][] out = new int[k][32];
        int[] fill = new int[k];
        for (int s = nsym - 1; s >= 0; s--) {
            int w = (nsym - 1 - s) % k;
            out[w][fill[w]++] = bits[at + 2 * s];
            out[w][fill[w]++] = bits[at + 2 * s + 1];
        }
        return out;
    }

    /** The 21 data bits of a 32-bit BCH(31,21)+parity word, or -1 when refused. */
    static long block(int[] word) {
        long w31 = Bch.bitsToLong(word, 0, 31);
        Bch.Result r = Bch.repair(IridiumConstants.RA_IBC_BCH_POLY, w31, IridiumConstants.RA_IBC_BCH_N,
                IridiumConstants.RA_IBC_BCH_T);
        if (!r.ok) return -1;
        // This rebuilds the repaired 31-bit codeword, with the 21 data bits above the 10 check
        // bits.
        long fixed = (r.dataBits << 10) | r.parityBits;
        // The parity bit catches the third error a two-error repair would miscorrect.
        if (((Long.bitCount(fixed) + word[31]) & 1) != 0) return -1;
        return r.dataBits;
    }

    private static boolean isMessaging(int[] bits) {
        if (bits.length < IridiumConstants.MESSAGING_HEADER_BITS) return false;
        int[] h = IridiumConstants.messagingHeaderChips();
        int diff = 0;
        for (int i = 0; i < h.length; i++) diff += bits[i] ^ h[i];
        return diff <= IridiumConstants.MESSAGING_HEADER_MAX_BITDIFF;
    }

    /** Ring alert: satellite/beam/position blocks, then TMSI pages; false if refused. */
    private boolean ringAlert(int[] bits, long freq, float rssi) {
        int blocks = IridiumConstants.RA_IBC_BLOCK_COUNT;
        if (bits.length < blocks * 32) return false;
        long data = 0;
        for (int[] wd : deinterleave(bits, 0, blocks)) {
            long d = block(wd);
            if (d < 0) return false;
            // Blocks are joined first-most-significant, 21 bits each, so three blocks give 63
            // bits. One refused block drops the whole alert.
            data = (data << 21) | d;
        }
        // 63 bits: sat 7, beam 6, pad 1, x/y/z 12 each (signed, 4 km units), 13 more.
        int sat = (int) (data >>> 56) & 0x7F, beam = (int) (data >>> 50) & 0x3F;
        int x = signed12(data >>> 37), y = signed12(data >>> 25), z = signed12(data >>> 13);
        double lat = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
        double lon = Math.toDegrees(Math.atan2(y, x));
        // The position is in 4 km grid units: x = y = 0, z = 1770 gives 7080 − 6378 = 702 km at
        // latitude 90°. All zeros give -6378 km.
        double altKm = Math.sqrt((double) x * x + (double) y * y + (double) z * z) * 4 - EARTH_KM;
        // Outside 100..2000 km the position is left out, but the satellite and beam are still
        // recorded and posted.
        boolean hasPos = altKm > 100 && altKm < 2000;
        long now = System.currentTimeMillis();
        IridiumRegistry.get().recordSatellite(sat, beam, lat, lon, altKm, hasPos, freq, rssi, now);
        String s = String.format(Locale.US, "Iridium ring alert sat %d beam %d", sat, beam)
                + (hasPos ? String.format(Locale.US, " @ %.2f,%.2f %.0f km", lat, lon, altKm) : "");
        if (throttle.dueToPost("SAT-" + sat + "/" + beam, now)) {
            BusDetection d = new BusDetection(BusDetection.Type.IRIDIUM_RING_ALERT).from(TAG)
                    .label("Iridium SAT-" + sat).summary(s).identifier("SAT-" + sat).freq(freq)
                    .rssi(rssi).modulation("DQPSK 25 kBd").severity(BusDetection.Severity.INFO);
            if (hasPos) d.position(lat, lon).altitude(altKm * 1000);
            DetectionBus.get().post(d);
        }
        Log.i(TAG, s);
        // Pages are pairs of interleaved words, 64 bits each. The first refused pair ends the
        // list, and pages already posted stay.
        for (int at = blocks * 32; at + 64 <= bits.length; at += 64) {
            int[][] w = deinterleave(bits, at, 2);
            long a = block(w[0]), c = block(w[1]);
            if (a < 0 || c < 0) break;
            long page = (a << 21) | c;
            // The 42-bit page carries the TMSI in its top 32 bits and the MSC in the 5 bits above
            // the low 4.
            long tmsi = page >>> 10;
            // An all-ones TMSI fills the rest of the frame.
            if (tmsi == 0xFFFFFFFFL) break;
            int msc = (int) (page >>> 4) & 0x1F;
            post(BusDetection.Type.IRIDIUM_PAGE, String.format(Locale.US, "TMSI-%08X", tmsi),
                    String.format(Locale.US, "Iridium page TMSI %08X MSC %d via sat %d", tmsi, msc, sat), freq, rssi);
        }
        return true;
    }

    /** Messaging (pager) frame: after the header, RIC / format blocks. */
    private void messaging(int[] bits, long freq, float rssi) {
        for (int at = IridiumConstants.MESSAGING_HEADER_BITS; at + 64 <= bits.length; at += 64) {
            int[][] w = deinterleave(bits, at, 2);
            long a = block(w[0]), c = block(w[1]);
            if (a < 0 || c < 0) break;
            long v = (a << 21) | c;
            // The RIC is bits 41..20 and the format is bits 19..15 of the 42-bit value. Every
            // block reaches the registry, even when the post is throttled.
            int ric = (int) (v >>> 20) & 0x3FFFFF, fmt = (int) (v >>> 15) & 0x1F;
            IridiumRegistry.get().recordPaging(ric, fmt, freq, rssi, System.currentTimeMillis());
            post(BusDetection.Type.IRIDIUM_PAGE, "RIC-" + ric,
                    String.format(Locale.US, "Iridium pager RIC %d format %d", ric, fmt), freq, rssi);
        }
    }

    private void channel(boolean downlink, long freq, float rssi) {
        // The key rounds down to whole kHz: 1,626,270,400 Hz gives CH-1626270, so bursts within
        // one kHz share a throttle slot.
        post(BusDetection.Type.IRIDIUM_VOICE_DATA, "CH-" + freq / 1000,
                String.format(Locale.US, "Iridium %s burst @ %.4f MHz", downlink ? "downlink" : "handset uplink",
                        freq / 1e6), freq, rssi);
    }

    private void post(BusDetection.Type t, String id, String s, long freq, float rssi) {
        Log.i(TAG, s);
        // The key joins type and id, so the same id under two types is throttled separately.
        if (!throttle.dueToPost(t + "|" + id, System.currentTimeMillis())) return;
        DetectionBus.get().post(new BusDetection(t).from(TAG).label(s).identifier(id).freq(freq)
                .rssi(rssi).modulation("DQPSK 25 kBd").severity(BusDetection.Severity.LOW));
    }

    /**
     * This is 12-bit two's complement: 0x7FF gives 2047, 0x800 gives -2048 and 0xFFF gives -1.
     */
    private static int signed12(long v) { int x = (int) (v & 0xFFF); return x >= 0x800 ? x - 0x1000 : x; }
}

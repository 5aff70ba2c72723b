package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * AIS receive path (GMSK): IQ -> DC removal -> CFO de-rotation -> low-pass
 * -> resample -> FM discriminate -> high-pass -> symbol sampling -> NRZI decode
 * -> HDLC deframe -> CRC-16 check -> payload byte-mirror -> Type 1/2/3 decode.
 *
 * Also contains the transmit-side helpers (payload packing, CRC append,
 * bit stuffing, framing, NRZI encode, GMSK modulation).
 */
public final class AisRx {

    public static final int SAMPLE_RATE = 2_048_000;  // complex IQ input rate
    public static final int SYMBOL_RATE = 9_600;      // 8 samples/symbol
    public static final int SPS = 8;
    public static final double BT = 0.4;
    /**
     * 60 minutes × 10000 = 600000 units per degree.
     */
    public static final double COORD = 600000.0;      // 1/10000 min -> degrees

    public static final int[] FLAG = {0, 1, 1, 1, 1, 1, 1, 0};

    private AisRx() {
    }

    // --- Live receive ---------------------------------------------------------

    /** A decoded AIS Class-A position message (subset). */
    public static final class Ais {
        public long mmsi;
        public double lat;
        public double lon;
        public double cog;
        public double sog;
        public int type;
    }

    /**
     * Receive a window of IQ (at SAMPLE_RATE) and return the distinct position
     * reports found, keyed by MMSI.
     */
    public static java.util.List<Ais> decodeLive(float[] i, float[] q, int len) {
        float[] xi = Arrays.copyOf(i, len);
        float[] xq = Arrays.copyOf(q, len);
        Dsp.removeDc(xi, xq, len);
        // De-rotating before the narrow low-pass keeps an off-frequency signal inside the ±15 kHz
        // passband.
        Dsp.derotate(xi, xq, Dsp.estimateCfo(xi, xq, len));
        // Low-pass +/-15 kHz before the FM discriminator, applied three times.
        Dsp.lowPassComplex(xi, xq, 15000, SAMPLE_RATE);
        Dsp.lowPassComplex(xi, xq, 15000, SAMPLE_RATE);
        Dsp.lowPassComplex(xi, xq, 15000, SAMPLE_RATE);
        float[][] c = Dsp.resampleComplex(xi, xq, SAMPLE_RATE, SYMBOL_RATE * (double) SPS);
        double[] rx = Dsp.fmDiscriminate(c[0], c[1]);
        // Remove the DC offset of the discriminator output by subtracting a
        // moving average (+/-160 samples).
        rx = highPass(rx, 160);
        int nSym = rx.length / SPS;
        // Fewer than 40 symbols gives an empty list, never null.
        if (nSym < 40) {
            return new java.util.ArrayList<Ais>();
        }
        // Sweep 16 sub-symbol timing offsets (half-sample steps); the CRC gate
        // rejects wrong timings.
        LinkedHashMap<Long, Ais> out = new LinkedHashMap<Long, Ais>();
        for (int fr = 0; fr < 16; fr++) {
            // Offsets run 0, 0.5, …, 7.5 samples, which covers one 8-sample symbol.
            double off = fr * 0.5;
            int[] bits = new int[nSym];
            for (int k = 0; k < nSym; k++) {
                double p = k * (double) SPS + off;
                int base = (int) Math.floor(p);
                double fac = p - base;
                double v;
                // Linear interpolation between neighbours. The last sample is used alone, and
                // positions past the end read as 0.
                if (base >= 0 && base + 1 < rx.length) {
                    v = rx[base] * (1.0 - fac) + rx[base + 1] * fac;
                } else if (base >= 0 && base < rx.length) {
                    v = rx[base];
                } else {
                    v = 0.0;
                }
                bits[k] = v > 0 ? 1 : 0;
            }
            // The line level before the first bit is assumed to be 1; a wrong guess can only
            // corrupt the first bit.
            for (int[] frame : scanFrames(nrziDecode(bits, 1))) {
                // 54 bits is the 16-bit CRC plus the 38 payload bits up to the end of the MMSI
                // field.
                if (frame.length < 54 || !crcOk(frame)) {
                    continue;   // too short or CRC mismatch
                }
                int[] air = payloadFromAir(frame);
                long ty = getUint(air, 0, 6);
                // parseType1 reads up to the end of the COG field (bit 128).
                if (ty != 1 && ty != 2 && ty != 3 || air.length < 128) {
                    continue;
                }
                Ais a = parseType1(air);   // Class-A Type 1/2/3 share this layout
                out.put(a.mmsi, a);
            }
        }
        return new java.util.ArrayList<Ais>(out.values());
    }

    /**
     * Scan for flags and return each destuffed frame payload (bits after one
     * flag, up to the next flag, at most 2000 bits).
     */
    public static java.util.List<int[]> scanFrames(int[] bits) {
        java.util.List<Integer> flags = new java.util.ArrayList<Integer>();
        // Every position is tested, so overlapping or back-to-back flags are all recorded.
        for (int p = 0; p + 8 <= bits.length; p++) {
            if (flagAt(bits, p)) {
                flags.add(p);
            }
        }
        java.util.List<int[]> frames = new java.util.ArrayList<int[]>();
        for (int i = 0; i + 1 < flags.size(); i++) {
            int a = flags.get(i) + 8;
            int b = flags.get(i + 1);
            // Adjacent flags (b == a) and spans over 2000 bits are skipped.
            if (b <= a || b - a > 2000) {
                continue;
            }
            frames.add(bitDestuff(Arrays.copyOfRange(bits, a, b)));
        }
        return frames;
    }

    // --- Signal chain ------------------------------------------------------------

    /**
     * High-pass by subtracting a centred moving average spanning {@code win}
     * samples on each side (prefix sums, O(n)).
     */
    static double[] highPass(double[] x, int win) {
        int n = x.length;
        double[] pre = new double[n + 1];
        for (int i = 0; i < n; i++) {
            pre[i + 1] = pre[i] + x[i];
        }
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            // Near the ends the window shrinks; at i = 0 with win 160 it averages 161 samples. b −
            // a ≥ 1, so there is no division by zero.
            int a = Math.max(0, i - win);
            int b = Math.min(n, i + win + 1);
            double avg = (pre[b] - pre[a]) / (b - a);
            y[i] = x[i] - avg;
        }
        return y;
    }

    /**
     * Writes the low n bits of v MSB-first; higher bits are ignored.
     */
    public static void putUint(int[] bits, int p, int n, long v) {
        for (int k = 0; k < n; k++) {
            bits[p + k] = (int) ((v >> (n - 1 - k)) & 1L);
        }
    }

    /**
     * n must be at most 63 to fit the long.
     */
    public static long getUint(int[] bits, int p, int n) {
        long v = 0L;
        for (int k = 0; k < n; k++) {
            v = (v << 1) | (bits[p + k] & 1);
        }
        return v;
    }

    public static void putInt(int[] bits, int p, int n, long v) {
        // The mask stores a negative value as n-bit two's complement.
        putUint(bits, p, n, v & ((1L << n) - 1));
    }

    public static long getInt(int[] bits, int p, int n) {
        long u = getUint(bits, p, n);
        // Sign-extends: with n = 8, 0xFF reads as −1.
        if ((u & (1L << (n - 1))) != 0) {
            u -= 1L << n;
        }
        return u;
    }

    /**
     * Build MSB-first Position Report (Type 1) payload bits (168).
     * Field layout:
     * msgtype(6) repeat(2) mmsi(30) status(4) turn(8) sog(10) acc(1) lon(28)
     * lat(27) cog(12) hdg(9) sec(6) maneuver(2) spare(3) raim(1) radio(19).
     */
    public static int[] buildType1(long mmsi, double lat, double lon, double sog,
                                   double cog, int heading, int status) {
        int[] b = new int[168];
        putUint(b, 0, 6, 1);        // msgtype
        putUint(b, 6, 2, 0);
        putUint(b, 8, 30, mmsi);
        putUint(b, 38, 4, status);  // nav status
        putInt(b, 42, 8, 0);        // ROT no turn
        putUint(b, 50, 10, Math.round(sog * 10));
        putUint(b, 60, 1, 1);       // position accuracy flag
        // Example: 10.5° × 600000 = 6300000 in 1/10000-minute units.
        putInt(b, 61, 28, Math.round(lon * COORD));
        putInt(b, 89, 27, Math.round(lat * COORD));
        putUint(b, 116, 12, Math.round(cog * 10));
        putUint(b, 128, 9, heading);
        putUint(b, 137, 6, 30);     // timestamp second
        putUint(b, 143, 2, 0);      // maneuver
        putUint(b, 145, 3, 0);      // spare
        putUint(b, 148, 1, 0);      // RAIM
        putUint(b, 149, 19, 0);     // radio-status
        return b;
    }

    /** Decode a Type 1/2/3 payload. */
    public static Ais parseType1(int[] b) {
        Ais a = new Ais();
        // Heading, status and accuracy are not decoded.
        a.type = (int) getUint(b, 0, 6);
        a.mmsi = getUint(b, 8, 30);
        a.sog = getUint(b, 50, 10) / 10.0;
        a.lon = getInt(b, 61, 28) / COORD;
        a.lat = getInt(b, 89, 27) / COORD;
        a.cog = getUint(b, 116, 12) / 10.0;
        return a;
    }

    /**
     * CRC-16 with the reflected 0x8408 polynomial, init 0xFFFF and a complemented
     * result (CRC-16/X-25), fed bit by bit.
     */
    public static int crc16(int[] bits, int lengthBits) {
        int fcs = 0xFFFF;
        for (int i = 0; i < lengthBits; i++) {
            int bit = bits[i] & 1;
            int feed = (bit ^ (fcs & 1)) & 1;
            // Bits are fed LSB-first, which is why the reflected polynomial is used.
            fcs >>= 1;
            if (feed != 0) {
                fcs ^= 0x8408;
            }
        }
        return ~fcs & 0xFFFF;
    }

    /** Reverse the bit order within each 8-bit group (partial last group included). */
    public static int[] byteMirror(int[] bits, int length) {
        int[] out = new int[length];
        for (int i = 0; i < length; i++) {
            int base = (i / 8) * 8;
            // Example with length 13: bits 0–7 are reversed as a byte, and bits 8–12 are reversed
            // as a 5-bit group, so out[8] = bits[12].
            int width = Math.min(8, length - base);  // clamp partial last byte
            out[i] = bits[base + (width - 1 - (i - base))];
        }
        return out;
    }

    /**
     * Byte-mirror the payload, then append its CRC-16 LSB-first.
     */
    public static int[] appendCrc(int[] bits) {
        int[] mirrored = byteMirror(bits, bits.length);
        // The CRC is taken over the mirrored bits, the same order crcOk sees after reception.
        int crc = crc16(mirrored, mirrored.length);
        int[] out = new int[mirrored.length + 16];
        System.arraycopy(mirrored, 0, out, 0, mirrored.length);
        for (int i = 0; i < 16; i++) {
            out[mirrored.length + i] = (crc >> i) & 1;
        }
        return out;
    }

    public static boolean crcOk(int[] bits) {
        int n = bits.length - 16;
        // At least 17 bits are required: one payload bit plus the 16 CRC bits.
        if (n <= 0) {
            return false;
        }
        int calc = crc16(bits, n);
        int got = 0;
        for (int k = 0; k < 16; k++) {
            // The received CRC is reassembled LSB-first, matching the order appendCrc writes.
            got |= (bits[n + k] & 1) << k;
        }
        return calc == got;
    }

    /**
     * On-air frame bits -> MSB-first payload bits for the field decoders:
     * drop the 16 CRC bits and byte-mirror the rest back.
     */
    public static int[] payloadFromAir(int[] air) {
        // air must hold at least 16 bits, or the negative length throws.
        return byteMirror(air, air.length - 16);
    }

    // --- HDLC bit stuffing ----------------------------------------------------

    public static int[] bitStuff(int[] bits) {
        List<Integer> out = new ArrayList<Integer>();
        int ones = 0;
        for (int b : bits) {
            out.add(b);
            if (b == 1) {
                ones++;
                // After five consecutive 1s a 0 is inserted and the count restarts, so the stuffed
                // stream never contains the six 1s of a flag.
                if (ones == 5) {
                    out.add(0);
                    ones = 0;
                }
            } else {
                ones = 0;
            }
        }
        return toArr(out);
    }

    public static int[] bitDestuff(int[] bits) {
        List<Integer> out = new ArrayList<Integer>();
        int ones = 0;
        for (int b : bits) {
            // The bit after five 1s is dropped whatever its value; corrupted input surfaces later
            // as a CRC mismatch.
            if (ones == 5) {
                ones = 0;      // skip the stuffed zero (do NOT emit it)
                continue;
            }
            out.add(b);
            if (b == 1) {
                ones++;
            } else {
                ones = 0;
            }
        }
        return toArr(out);
    }

    // --- Framing: flag + payload + flag ----------------------------------------

    public static int[] frame(int[] payload) {
        // No stuffing is done here, so the payload must already be bit-stuffed.
        int[] out = new int[8 + payload.length + 8];
        System.arraycopy(FLAG, 0, out, 0, 8);
        System.arraycopy(payload, 0, out, 8, payload.length);
        System.arraycopy(FLAG, 0, out, 8 + payload.length, 8);
        return out;
    }

    public static boolean flagAt(int[] bits, int pos) {
        if (pos + 8 > bits.length) {
            return false;
        }
        for (int k = 0; k < 8; k++) {
            if (bits[pos + k] != FLAG[k]) {
                return false;
            }
        }
        return true;
    }

    /** Extract one destuffed payload frame from raw bits; null if no closed flag pair. */
    public static int[] deframe(int[] bits) {
        int p = 0;
        int start = -1;
        while (p + 8 <= bits.length) {
            if (flagAt(bits, p)) {
                start = p;
                break;
            }
            p++;
        }
        if (start < 0) {
            return null;
        }
        int s = start + 8;
        int e = -1;
        // The search starts after the opening flag, so back-to-back flags yield an empty payload.
        for (int q = s; q + 8 <= bits.length; q++) {
            if (flagAt(bits, q)) {
                e = q;
                break;
            }
        }
        if (e < 0) {
            return null;
        }
        int[] stuffed = new int[e - s];
        System.arraycopy(bits, s, stuffed, 0, stuffed.length);
        return bitDestuff(stuffed);
    }

    // --- NRZI: 1 = no change, 0 = toggle ---------------------------------------

    public static int[] nrziEncode(int[] bits, int level) {
        // level is the line level before the first bit. Example: bits 1,0,0 from level 1 give
        // 1,0,1.
        int[] out = new int[bits.length];
        for (int k = 0; k < bits.length; k++) {
            if (bits[k] == 0) {
                level = 1 - level;
            }
            out[k] = level;
        }
        return out;
    }

    /** Decode given the line level preceding bits[0]. */
    public static int[] nrziDecode(int[] line, int prevLevel) {
        int[] out = new int[line.length];
        int prev = prevLevel;
        for (int k = 0; k < line.length; k++) {
            // This decodes correctly only when prevLevel matches the encoder's starting level.
            out[k] = line[k] == prev ? 1 : 0;
            prev = line[k];
        }
        return out;
    }

    // --- GMSK = FSK + Gaussian pre-filter --------------------------------------

    public static double[] gaussianPulse(double bt, int sps) {
        // Gaussian pulse spanning 4 symbols (4*sps+1 taps).
        int TL = 4 * sps + 1;
        // alpha is the Gaussian standard deviation in symbol periods; for BT 0.4 it is about 0.83
        // / 2.51 ≈ 0.33.
        double alpha = Math.sqrt(Math.log(2)) / (bt * 2.0 * Math.PI);
        double[] h = new double[TL];
        double sum = 0;
        for (int k = 0; k < TL; k++) {
            // t runs over ±2 symbols; sps 8 gives 33 taps.
            double t = (k - (TL - 1) / 2.0) / (double) sps;
            h[k] = Math.exp(-t * t / (2 * alpha * alpha)) / (Math.sqrt(2 * Math.PI) * alpha);
            sum += h[k];
        }
        for (int k = 0; k < TL; k++) {
            h[k] /= sum;        // unity DC gain: phase advance stays +/-pi/2
        }
        return h;
    }

    public static double[] convolveSame(double[] x, double[] h) {
        // The output is centred and the same length as x, with samples outside x taken as zero.
        int n = x.length, m = h.length, c = (m - 1) / 2;
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0;
            for (int k = 0; k < m; k++) {
                int j = i + k - c;
                if (j >= 0 && j < n) {
                    s += x[j] * h[k];
                }
            }
            y[i] = s;
        }
        return y;
    }

    /** Gaussian-filtered MSK modulator; returns {I, Q}. */
    public static double[][] gmskModulate(int[] bits, int sps, double bt) {
        int n = bits.length, len = n * sps;
        double[][] iq = new double[2][len];
        double[] x = new double[len];
        for (int k = 0; k < n; k++) {
            double v = (2 * bits[k] - 1);
            for (int s = 0; s < sps; s++) {
                x[k * sps + s] = v;
            }
        }
        double[] h = gaussianPulse(bt, sps);
        double[] b = convolveSame(x, h);
        // A symbol held at ±1 advances the phase by exactly ±π/2 over its sps samples. A 1 bit
        // raises the phase.
        double mod = (Math.PI / 2.0) / sps;
        double phase = 0;
        for (int i = 0; i < len; i++) {
            phase += b[i] * mod;
            iq[0][i] = Math.cos(phase);
            iq[1][i] = Math.sin(phase);
        }
        return iq;
    }

    /** Phase-difference demodulator deciding each symbol around its centre. */
    public static int[] gmskDemod(double[] re, double[] im, int sps, int nbits) {
        int len = re.length;
        double[] x = new double[len];
        for (int i = 1; i < len; i++) {
            // The wrap into [−π, π] stops atan2 jumps from appearing as large frequency spikes.
            double angle = Math.atan2(im[i], re[i]) - Math.atan2(im[i - 1], re[i - 1]);
            while (angle > Math.PI) {
                angle -= 2 * Math.PI;
            }
            while (angle < -Math.PI) {
                angle += 2 * Math.PI;
            }
            x[i] = angle;
        }
        double mean = 0;
        for (double v : x) {
            mean += v;
        }
        // x[0] stays 0 but still counts in the mean.
        mean /= len;    // CFO compensation (carrier offset adds this constant)
        int[] y = new int[nbits];
        // Average the three samples around each symbol centre and compare to the mean.
        for (int k = 0; k < nbits; k++) {
            int c = k * sps + sps / 2;
            double s = 0;
            int cnt = 0;
            for (int j = c - 1; j <= c + 1; j++) {
                // j ≥ 1 skips x[0], which has no phase difference. A centre beyond the input
                // leaves cnt 0; 0/0 is NaN and decodes as 0.
                if (j >= 1 && j < len) {
                    s += x[j];
                    cnt++;
                }
            }
            s /= cnt;
            y[k] = s > mean ? 1 : 0;
        }
        return y;
    }

    public static int[] toArr(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }
}

package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Brute-force burst discovery for 2-FSK remotes:
 *
 * <ol>
 *   <li>Envelope-detect the stream into bursts above the noise floor.</li>
 *   <li>FM-demodulate each burst (phase difference of adjacent IQ samples).</li>
 *   <li>Estimate the symbol rate from the run lengths of the frequency
 *       deviations, then refine it because the deviations are noisy.</li>
 *   <li>Block-integrate into chip sequences and line-decode them
 *       (NRZ / Manchester / Differential Manchester), using TPMS framing
 *       to lock down the data where a vendor decoder accepts it.</li>
 * </ol>
 */
public final class FskBurstAnalyzer {

    // Longest dropout tolerated inside a burst.
    private static final double MAX_DROPOUT_US = 60;
    //  minimum burst to qualify
    private static final double MIN_BURST_US = 200;

    // Offset scan resolution, in steps per symbol.
    private static final int OFFSETS_PER_CHIP = 16;

    private static final String NISSAN_PREAMBLE = "111101010101010101010101010101011110";
    // Data chips start this many chips before the end of the preamble.
    private static final int NISSAN_FRAME_CHIP_ADJ = -2;
    // Bit offset at which the Nissan frame is packed into bytes.
    private static final int NISSAN_FRAME_BIT_OFFSET = 1;

    /**
     * These codes are only switch keys for tryVendor and must stay distinct.
     */
    private static final int V_TOYOTA = 0;
    private static final int V_RENAULT = 1;
    private static final int V_FORD = 2;
    private static final int V_PMV107J = 3;
    private static final int V_HYUNDAI = 4;

    /**
     * Static utility, so there are no instances.
     */
    private FskBurstAnalyzer() {}

    /**
     * iq holds len bytes of interleaved unsigned 8-bit I,Q; sampleRate is in Hz. Bursts are
     * reported in order of their start.
     */
    public static Report analyze(byte[] iq, int len, double sampleRate) {
        Report report = new Report();
        // Samples are interleaved I,Q byte pairs, so an odd trailing byte is ignored.
        int n = len / 2;
        // This is too short to estimate a floor, so the report is empty with noiseFloor and peak
        // left at 0.
        if (n < 128) return report;

        // Cheap envelope: |I| + |Q| around the 8-bit midpoint.
        int[] mag = new int[n];
        for (int i = 0, j = 0; i < n; i++, j += 2) {
            int a = (iq[j] & 0xFF) - 127;
            int b = (iq[j + 1] & 0xFF) - 127;
            if (a < 0) a = -a;
            if (b < 0) b = -b;
            mag[i] = a + b;
        }
        int[] sorted = mag.clone();
        Arrays.sort(sorted);
        // For example, n = 1000 takes indices 250 and 999.
        double floor = sorted[(int) (n * 0.25)];
        double top = sorted[(int) (n * 0.999)];
        report.noiseFloor = floor;
        report.peak = top;
        // The top must be at least 20 envelope counts above the floor. Otherwise the report has no
        // bursts but still carries floor and peak.
        if (top < floor + 20) return report;

        // Hysteresis: enter a burst above half the range, leave below a quarter.
        double range = top - floor;
        double thrHigh = 0.5 * range + floor;
        double thrLow = floor + range * 0.25;
        // For example, at 2 MS/s a burst needs 400 samples and may drop out for up to 120.
        int minBurst = (int) (MIN_BURST_US * 1e-6 * sampleRate);
        int maxDropout = (int) (MAX_DROPOUT_US * 1e-6 * sampleRate);

        boolean inBurst = false;
        int dropout = 0;
        int start = 0;
        for (int i = 0; i < n; i++) {
            if (!inBurst) {
                if (!(mag[i] > thrHigh)) continue;
                inBurst = true;
                start = i;
            } else if (mag[i] < thrLow) {
                dropout++;
                if (dropout > maxDropout) {
                    // The dropout run is cut off: end is the first sample of that run and is
                    // exclusive.
                    int end = i - dropout;
                    if (end - start >= minBurst) addBurst(report, iq, start, end, sampleRate);
                    inBurst = false;
                }
                continue;
            }
            // This is reached both when a burst starts here and on any sample at or above thrLow.
            // So a new burst always begins with a zero dropout count, and mid-level samples keep a
            // burst alive.
            dropout = 0;
        }
        // A burst still open at the end is closed at n, keeping any dropout shorter than the
        // limit.
        if (inBurst && n - start >= minBurst) addBurst(report, iq, start, n, sampleRate);
        return report;
    }

    /**
     * One decoded burst; it is only kept when baseBits has at least 8 chars.
     */
    public static final class Burst {
        public int startSample;
        public int lenSamples;
        public double baud;
        public String bits = "";        // baud-rate bit decisions (with preamble / repeats)
        public String manchester = "";  // Manchester decode of bits
        public String baseBits = "";    // bits after removing logical repeats
        public String lineCode = "NRZ"; // NRZ | Manchester | Diff-Manchester - line code that produced baseBits
        public int repeats = 1;         // number of logical repeats of the capture
        public String hex = "";         // baseBits grouped into hex nibbles
        public String protocol = "";    // "TPMS Toyota" / "TPMS Renault" / ""
        public String info = "";        // parsed fields ("id=.. bat=.. sens=.. kpa")

        /**
         * The local info shadows the field, which is read as this.info.
         */
        public String summary() {
            String info = "";
            if (!protocol.isEmpty()) {
                info = "  " + protocol + (this.info.isEmpty() ? "" : " " + this.info);
            }

            String repeatInfo = "";
            if (this.repeats > 1) {
                repeatInfo = " ×" + this.repeats;
            }
            // Gives for example "FSK Manchester  ~19200 baud  16-bit 0xA5F0 ×3".
            return String.format(Locale.US, "FSK %s  ~%.0f baud  %d-bit 0x%s%s%s", lineCode, baud, baseBits.length(), hex, repeatInfo, info);
        }
    }

    /** The bursts found in one capture plus stream-wide diagnostics: {@code noiseFloor}/{@code peak} describe the whole capture, so they belong on the {@link Report}, not each {@link Burst}. */
    public static final class Report {
        public final List<Burst> bursts = new ArrayList<>();
        /** 25th-percentile magnitude (≈ noise floor) of the capture. */
        public double noiseFloor;
        /** ~99.9th-percentile magnitude (≈ carrier level) of the capture. */
        public double peak;
    }

    /**
     * start and end are sample indices, not byte offsets; end is exclusive.
     */
    private static void addBurst(Report report, byte[] rawCapture, int start, int end, double sampleRate) {
        Burst burst = demodBurst(rawCapture, start, end, sampleRate);
        // Drop fragments on step edges: require a non-trivial bit stream.
        if (burst == null || burst.baseBits.length() < 8) {
            return;
        }
        report.bursts.add(burst);
    }

    /**
     * Returns null when the rate estimate fails, the burst holds fewer than 8 symbols, or no
     * framing yields a bit stream.
     */
    private static Burst demodBurst(byte[] raw, int start, int end, double sampleRate) {
        int n = end - start;
        // phase diffs are frequency-difference, not absolute freq --> no drift hell
        double[] phase = new double[n];

        float prevI = ((raw[2 * start] & 0xFF) - 127.5f) / 127.5f;
        float prevQ = ((raw[2 * start + 1] & 0xFF) - 127.5f) / 127.5f;
        int k = 0;
        // This leaves k = n - 1 differences, so the last slot of phase stays unused.
        for (int i = start + 1; i < end; i++, k++) {
            float ii = ((raw[2 * i] & 0xFF) - 127.5f) / 127.5f;
            float qq = ((raw[2 * i + 1] & 0xFF) - 127.5f) / 127.5f;
            // The angle of conj(previous) × current sample is the phase advance per sample in
            // radians, within [-π, π]. Its sign tells the two FSK tones apart whatever the carrier
            // phase.
            phase[k] = Math.atan2(prevI * qq - prevQ * ii, prevI * ii + prevQ * qq);
            prevI = ii;
            prevQ = qq;
        }

        double baud = estimateBaud(phase, k, sampleRate);//ESTIMATION, not the truth yet
        if (baud <= 0) {
            return null;
        }
        double samplesPerBit = sampleRate / baud;
        // Below 2 samples per symbol there is nothing to integrate, and fewer than 8 symbols
        // cannot form a bit stream.
        if (samplesPerBit < 2 || k < samplesPerBit * 8) {
            return null;
        }

        // FSK midpoint ~ average of the two clusters.
        double[] sorted = Arrays.copyOf(phase, k);
        Arrays.sort(sorted);
        // For example, k = 1000 averages the 250 lowest and the 250 highest differences.
        int tail = Math.max(1, k / 4);//pick the outer quarters as the two clusters, avoiding any dropout noise
        double lo = 0, hi = 0;
        for (int i = 0; i < tail; i++) {
            lo += sorted[i];
            hi += sorted[k - 1 - i];
        }
        double center = (lo / tail + hi / tail) * 0.5f;

        Burst out = new Burst();
        out.startSample = start;
        out.lenSamples = n;

        // ---- Protocol-aware path: TPMS demands a specific (very precise) baud ----
        TpmsLock tp = refineTpms(phase, k, sampleRate, baud, center);
        // The TPMS path replaces the estimated baud with the refined rate and skips the generic
        // match below.
        if (tp != null) {
            String chips = tp.chips;
            out.baud = tp.rate;
            out.bits = chips;
            String man = manchesterDecode(chips);
            out.manchester = man != null ? man : "";
            out.protocol = "TPMS " + tp.reading.vendor;
            out.info = tp.reading.summary();
            //note how the chips differ from the data in these two cases
            out.lineCode = tp.lineCode;
            out.baseBits = shortestRepeat(tp.dataBits);
            // Integer division, so a partial trailing copy does not count as a repeat.
            out.repeats = tp.dataBits.length() / Math.max(1, out.baseBits.length());
            out.hex = binToHex(out.baseBits);
            return out;
        }

        // ---- Generic path: bursty/glitchy streams have a poor eye, so block-
        //      integrate over candidate framing offsets and keep the framing
        //      with the most decisive bit decisions.
        String bits = blockDemodBestEye(phase, k, sampleRate, baud, center);
        if (bits == null || bits.length() < 8) {
            return null;
        }
        out.baud = baud;
        out.bits = bits;
        String man = manchesterDecode(bits);
        String dm = diffManchesterDecode(bits);
        out.manchester = man != null ? man : "";
        out.baseBits = shortestRepeat(bits);
        out.lineCode = "NRZ";
        out.repeats = bits.length() / Math.max(1, out.baseBits.length());
        out.hex = binToHex(out.baseBits);
        match(out, man, dm);
        return out;
    }

    // Fractional-symbol-period block integrator: robust when a symbol spans a
    // non-integer number of samples.
    private static String blockDemodFractional(double[] phase, int n, double center,
                                               double symPeriod, double startSamplesSymbol) {
        // Fewer than 8 whole symbols after the start offset gives null.
        int nSym = (int) ((n - startSamplesSymbol) / symPeriod);
        if (nSym < 8) return null;
        StringBuilder bits = new StringBuilder(nSym);
        for (int b = 0; b < nSym; b++) {
            double a = startSamplesSymbol + b * symPeriod;
            double m = startSamplesSymbol + (b + 1) * symPeriod;
            // Rounded edges make consecutive blocks abut with no gap or overlap. For example,
            // period 2.5 from 0 gives [0,3), [3,5), [5,8), with lengths alternating 3 and 2.
            int k0 = (int) Math.round(a);
            int k1 = (int) Math.round(m);
            if (k1 > n) k1 = n;
            double s = 0;
            for (int i = k0; i < k1; i++) s += phase[i] - center;
            // A zero sum decides '1'.
            bits.append(s >= 0 ? '1' : '0');
        }
        return bits.toString();
    }

    /** Try candidate framing offsets and return the bit stream whose decisions are most
     *  decisive (largest mean |integrated phase|). */
    private static String blockDemodBestEye(double[] phase, int n, double fs, double baud, double center) {
        // Block length here is a whole number of samples, unlike the fractional integrator.
        int spb = (int) Math.round(fs / baud);
        String best = null;
        double bestScore = -1;
        // For example, spb = 10 gives step 2 and offsets 0, 2, 4, 6, 8.
        int step = Math.max(1, spb / 4);       // try 4 framings within one symbol
        for (int start = 0; start < spb; start += step) {
            int nSym = (n - start) / spb;
            if (nSym < 8) continue;
            StringBuilder bits = new StringBuilder(nSym);
            double score = 0;
            for (int b = 0; b < nSym; b++) {
                double s = 0;
                int base = start + b * spb;
                for (int i = 0; i < spb; i++) s += phase[base + i] - center;
                bits.append(s >= 0 ? '1' : '0');
                score += Math.abs(s);
            }
            score /= nSym;                     // normalise across candidates
            // Strict comparison keeps the earliest offset on ties. The result is null if no offset
            // yields 8 symbols.
            if (score > bestScore) { bestScore = score; best = bits.toString(); }
        }
        return best;
    }

    /** Result of refining around the candidate baud: the best symbol rate found,
     *  the chip string it framed, and the vendor decode it revealed. */
    private static final class TpmsLock {
        double rate;
        String chips;          // block-integrated chips, as framed
        String lineCode;       // which coding won: "Diff-Manchester" / "Manchester" / "NRZ"
        String dataBits;       // the decoded payload bits the vendor decoder consumed
        TpmsDecoder.Reading reading;   // first structural match (quality unknown)
    }


    /** Score candidate symbol rates (±18% around the estimate) by block-integration
     *  cleanliness, then try the best framings' line decodes against the vendor decoders. */
    private static TpmsLock refineTpms(double[] phase, int n, double fs, double baud, double center) {
        // A 0.6% step over ±18% gives about 61 candidate rates.
        double rMin = baud * 0.82, rMax = baud * 1.18, rStep = baud * 0.006;
        // Keep the top-N by in-burst eye score, then truth-test their line decodes.
        final int TOP = 12;
        double[] topScore = new double[TOP];
        double[] topRate = new double[TOP];
        double[] topStart = new double[TOP];
        Arrays.fill(topScore, -1);

        for (double r = rMin; r <= rMax; r += rStep) {
            double spb = fs / r;
            double stepSym = offsetStep(spb);
            for (double off = 0; off < spb; off += stepSym) {
                int nBits = (int) ((n - off) / spb);
                // Framings shorter than 64 symbols are not scored, so short bursts never lock
                // here.
                if (nBits < 64) continue;
                double eye = 0;
                for (int b = 0; b < nBits; b++) {
                    int a = (int) Math.round(off + b * spb), z = (int) Math.round(off + (b + 1) * spb);
                    if (z > n) z = n;
                    double s = 0;
                    for (int i = a; i < z; i++) s += phase[i] - center;
                    eye += Math.abs(s);
                }
                eye /= nBits;
                int j = 0;
                // Find the weakest slot (empty slots hold -1) and replace it if this framing beats
                // it. The kept 12 are not sorted, so the passes below try them in slot order, not
                // score order.
                for (int q = 1; q < TOP; q++) if (topScore[q] < topScore[j]) j = q;
                if (eye > topScore[j]) { topScore[j] = eye; topRate[j] = r; topStart[j] = off; }
            }
        }

        // Pass 0: Diff-Manchester / NRZ (Toyota, PMV-107J) and Manchester (Renault, Hyundai),
        //         both polarities (vendors invert).
        // Pass 1: only if pass 0 found nothing, Ford Manchester both ways.
        for (int pass = 0; pass < 2; pass++) {
            for (int c = 0; c < TOP; c++) {
                if (topScore[c] < 0) continue;
                String chips = blockDemodFractional(phase, n, center, fs / topRate[c], topStart[c]);
                if (chips == null || chips.length() < 64) continue;
                String chipsInv = invertBits(chips);
                String dmOrig = diffManchesterDecode(chips);
                String mOrig  = manchesterDecode(chips);
                String dmInv  = diffManchesterDecode(chipsInv);
                String mInv   = manchesterDecode(chipsInv);

                Object[][] cands;
                if (pass == 0) {
                    // Row order decides precedence when several decoders accept. The first
                    // accepting row returns, with no comparison of reading quality.
                    cands = new Object[][]{
                            {Integer.valueOf(V_TOYOTA),  dmOrig, "Diff-Manchester"},
                            {Integer.valueOf(V_TOYOTA),  dmInv,  "Diff-Manchester"},
                            {Integer.valueOf(V_TOYOTA),  chips,  "NRZ"},
                            {Integer.valueOf(V_PMV107J), dmOrig, "Diff-Manchester"},
                            {Integer.valueOf(V_PMV107J), dmInv,  "Diff-Manchester"},
                            {Integer.valueOf(V_PMV107J), chips,  "NRZ"},
                            {Integer.valueOf(V_RENAULT), mInv,   "Manchester"},
                            {Integer.valueOf(V_RENAULT), mOrig,  "Manchester"},
                            {Integer.valueOf(V_HYUNDAI), mInv,   "Manchester"},
                            {Integer.valueOf(V_HYUNDAI), mOrig,  "Manchester"},
                    };
                } else {
                    cands = new Object[][]{
                            {Integer.valueOf(V_FORD), mInv,  "Manchester"},
                            {Integer.valueOf(V_FORD), mOrig, "Manchester"},
                    };
                }
                for (Object[] cd : cands) {
                    String bits = (String) cd[1];
                    // Manchester halves the length, so those candidates need at least 128 chips.
                    if (bits == null || bits.length() < 64) continue;
                    TpmsDecoder.Reading rr = tryVendor(((Integer) cd[0]).intValue(), bits);
                    if (rr != null) {
                        TpmsLock lk = new TpmsLock();
                        lk.rate = topRate[c];
                        lk.chips = chips;
                        lk.lineCode = (String) cd[2];
                        lk.dataBits = bits;
                        lk.reading = rr;  // quality unknown here
                        return lk;
                    }
                }
            }
        }

        // Nissan uses a preamble-synced Manchester frame — its own scan.
        TpmsLock lk = refineNissan(phase, n, fs, baud, center);
        if (lk != null) return lk;

        return null;    // not TPMS
    }

    /** Nissan frames start with preamble {@code 111101010101010101010101010101011110} followed
     *  by Manchester data. Scans rates ±20% around the estimate and every framing offset,
     *  letting {@link #nissanFromChips} sync on the preamble. */
    private static TpmsLock refineNissan(double[] phase, int n, double fs, double baud, double center) {
        // A 0.5% step over ±20% gives about 81 rates, each decoded at every offset.
        double rMin = baud * 0.80, rMax = baud * 1.20, rStep = baud * 0.005;
        for (double r = rMin; r <= rMax; r += rStep) {
            double spb = fs / r, stepSym = offsetStep(spb);
            for (double off = 0; off < spb; off += stepSym) {
                String chips = blockDemodFractional(phase, n, center, spb, off);
                if (chips == null || chips.length() < 74) continue;

                TpmsDecoder.Reading rr = nissanFromChips(chips);
                if (rr != null) {
                    TpmsLock lk = new TpmsLock();
                    lk.rate = r;
                    lk.chips = chips;
                    lk.lineCode = "Manchester (preamble-synced)";
                    String mb = manchesterDecode(chips);
                    // The whole chip string may fail to pair up because of the preamble; the raw
                    // chips are kept then.
                    lk.dataBits = mb != null ? mb : chips;
                    lk.reading = rr;
                    return lk;
                }
            }
        }
        return null;
    }

    /** Decode candidate bits with the vendor's bit decoder. */
    private static TpmsDecoder.Reading tryVendor(int vendor, String chips) {
        switch (vendor) {
            case V_TOYOTA:   return TpmsDecoder.decodeToyotaFromBits(chips);
            case V_RENAULT:  return TpmsDecoder.decodeRenaultFromBits(chips);
            case V_FORD:     return TpmsDecoder.decodeFordFromBits(chips);
            case V_PMV107J:  return TpmsDecoder.decodePmv107jFromBits(chips);
            case V_HYUNDAI:  return TpmsDecoder.decodeHyundaiVdoFromBits(chips);
            default: return null;
        }
    }

    /** Framing-offset scan step: 1/16 of a symbol, but never finer than half a sample. */
    private static double offsetStep(double spb) {
        // For example, 4 samples per symbol gives 0.5 and 32 gives 2.
        return Math.max(0.5f, spb / OFFSETS_PER_CHIP);
    }

    private static double estimateBaud(double[] phase, int n, double fs) {
        // Centre the frequency on its mean so the runs measure the symbol, not the bias.
        double sum = 0;
        for (int i = 0; i < n; i++) sum += phase[i];
        double center = sum / Math.max(1, n);

        List<Integer> runs = new ArrayList<>();
        int prev = phase.length > 0 && phase[0] - center >= 0 ? 1 : 0;
        // Starting at -1 means the run before the first transition and the one after the last are
        // never counted, since the burst edges may cut them short.
        int runStart = -1;
        for (int i = 1; i < n; i++) {
            int s = phase[i] - center >= 0 ? 1 : 0;
            if (s != prev) {
                if (runStart >= 0) runs.add(i - runStart);
                runStart = i;
                prev = s;
            }
        }
        // Fewer than 4 complete runs gives no estimate.
        if (runs.size() < 4) return -1;
        int[] r = new int[runs.size()];
        for (int i = 0; i < r.length; i++) r[i] = runs.get(i);
        Arrays.sort(r);
        // The shortest quarter of the runs approximates one symbol.
        double spb = 0;
        // Longer runs are several equal symbols in a row, so the shortest come nearest one symbol.
        // For example, 20 runs average the 5 shortest.
        int lo = Math.max(1, r.length / 4);
        for (int i = 0; i < lo; i++) spb += r[i];
        spb /= lo;
        // Under 1.5 samples per run is rejected as too short to be a symbol.
        if (spb < 1.5f) return -1;
        return fs / spb;
    }

    static String manchesterDecode(String bits) {
        // Manchester: '10' -> '1', '01' -> '0'. Returns the
        // pair-aligned phase with the FEWEST invalid pairs; require <=5%.

        String best = null;
        int bestInvalid = Integer.MAX_VALUE;
        // Strict < below keeps phase 0 on a tie.
        for (int phase = 0; phase < 2; phase++) {
            int usable = bits.length() - phase;
            // This counts chips rounded down to even, so 16 chips means at least 8 decoded bits.
            int nPairs = usable / 2 * 2;
            if (nPairs < 16) continue;
            StringBuilder out = new StringBuilder(nPairs / 2);
            int invalid = 0;
            for (int i = phase; i + 1 < phase + nPairs; i += 2) {
                char a = bits.charAt(i), b = bits.charAt(i + 1);
                if (a == '1' && b == '0')      out.append('1');
                else if (a == '0' && b == '1') out.append('0');
                else                           invalid++;
            }
            if (invalid < bestInvalid) {
                bestInvalid = invalid;
                best = out.toString();
            }
        }
        // Invalid pairs are skipped rather than emitted, so later bits shift. The tolerance is 5%
        // of decoded bits with a minimum of 1, e.g. 100 bits allow 5 invalid pairs.
        if (best != null && bestInvalid <= Math.max(1, best.length() / 20)) return best;
        return null;
    }

    static String shortestRepeat(String bits) {
        int n = bits.length();
        // Periods run upward from 12, so the first that fits is the shortest. At least 3 whole
        // copies are needed, so strings under 36 chars come back unchanged, and a trailing partial
        // copy is ignored.
        for (int p = 12; p <= n / 3; p++) {
            int reps = n / p;
            if (reps < 3) continue;
            int agree = 0, total = 0;
            for (int i = p; i < reps * p; i++) {
                total++;
                if (bits.charAt(i) == bits.charAt(i - p)) agree++;
            }
            if (total > 0 && agree >= total * 0.85) {
                // Majority vote per column across the repeats.
                StringBuilder base = new StringBuilder(p);
                for (int col = 0; col < p; col++) {
                    int ones = 0;
                    for (int r = 0; r < reps; r++) if (bits.charAt(r * p + col) == '1') ones++;
                    // With an even repeat count, a tie goes to '1'.
                    base.append(ones * 2 >= reps ? '1' : '0');
                }
                return base.toString();
            }
        }
        return bits;
    }

    private static String binToHex(String bits) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 4) {
            int nib = 0, bitsLeft = 0;
            for (int j = 0; j < 4 && i + j < bits.length(); j++, bitsLeft++) {
                nib = (nib << 1) | (bits.charAt(i + j) - '0');
            }
            // A short last group is padded with zeros on the right, e.g. "101" becomes A.
            nib <<= (4 - bitsLeft);
            out.append(Integer.toHexString(nib & 0xF).toUpperCase(Locale.US));
        }
        return out.toString();
    }

    private static void match(Burst b, String man, String dm) {
        // This is only a generic tag, set for at least 48 Manchester bits at 8000 to 45000 baud.
        // Otherwise protocol and info stay empty.
        if (man != null && man.length() >= 48 &&
                b.baud >= 8000 && b.baud <= 45000) {
            b.protocol = "TPMS?";
            b.info = "Manchester burst, vendor not identified";
            return;
        }
    }



    /** Differential Manchester: bit = 1 if NO transition vs the previous
     *  bit's last chip. Invariant to global chip inversion. Picks the aligned pair
     *  phase with the fewest pairs lacking a mid-bit transition (segmentation error
     *  misaligns pairs). Null if more than ~10% of pairs lack it or nothing decoded. */
    static String diffManchesterDecode(String bits) {
        String best = null;
        int bestActivity = Integer.MAX_VALUE;
        for (int phase = 0; phase < 2; phase++) {
            int usable = bits.length() - phase;
            int nPairs = usable / 2 * 2;
            if (nPairs < 18) continue;
            StringBuilder out = new StringBuilder();
            int activity = 0;
            // Decoding starts at the second pair because each bit compares its first chip with the
            // previous pair's last chip. The first pair only serves as the reference.
            for (int i = phase + 2; i + 1 < phase + nPairs; i += 2) {
                // A pair whose two chips match has no mid-bit transition.
                if (bits.charAt(i) == bits.charAt(i + 1)) activity++;
                out.append(bits.charAt(i) == bits.charAt(i - 1) ? '1' : '0');
            }
            if (activity < bestActivity) {
                bestActivity = activity;
                best = out.toString();
            }
        }
        // Require ~90% mid-bit transitions (misaligned pairs give ~50%).
        if (best != null && bestActivity <= Math.max(2, best.length() / 10)) return best;
        return null;
    }

    private static long binToLong(String s, int off) {
        long v = 0;
        for (int i = 0; i < off && i < s.length(); i++) v = (v << 1) | (s.charAt(i) - '0');
        return v;
    }

    static String invertBits(String s) {
        char[] c = s.toCharArray();
        // Any character other than '1' becomes '1'.
        for (int i = 0; i < c.length; i++) c[i] = c[i] == '1' ? '0' : '1';
        return new String(c);
    }

    /**
     * Nissan-aware structural decode: find {@code 111101010101010101010101010101011110}
     * (up to 2 chip errors), start the data two chips before the end of the preamble,
     * Manchester-decode at least 37 data bits and hand them to the Nissan decoder.
     * Tries both polarities.
     */
    static TpmsDecoder.Reading nissanFromChips(String chips) {
        // The chips are tried as given, then inverted; the first polarity that decodes wins.
        for (int invPass = 0; invPass < 2; invPass++) {
            String line = invPass == 1 ? invertBits(chips) : chips;
            // The first position with at most 2 of 36 chips wrong wins.
            int np = findPreamble(line, NISSAN_PREAMBLE, 2);
            if (np < 0) continue;

            // With the 36-chip preamble, data starts 34 chips after the match, e.g. at 39 for a
            // match at 5.
            int start = np + NISSAN_PREAMBLE.length() + NISSAN_FRAME_CHIP_ADJ;
            if (start < 0 || start + 74 > line.length()) continue;       // need 37 data bits (74 chips)
            String dataLine = line.substring(start);
            String manPair = manchesterDecode(dataLine);
            if (manPair == null || manPair.length() < 37) continue;
            // data repeated back to back before packing 5 bytes from the frame bit offset
            byte[] raw = TpmsDecoder.pack(manPair + manPair, NISSAN_FRAME_BIT_OFFSET, 5);
            if (raw == null) continue;
            TpmsDecoder.Reading rr = TpmsDecoder.decodeNissan(raw);
            if (rr != null) return rr;
        }
        return null;
    }

    /** Find {@code pat} in {@code line} allowing up to {@code maxErr} mismatches. */
    private static int findPreamble(String line, String pat, int maxErr) {
        int pl = pat.length();
        // Returns the leftmost match; cost grows with line length times pattern length.
        for (int i = 0; i + pl <= line.length(); i++) {
            int e = 0;
            for (int k = 0; k < pl; k++) {
                if (line.charAt(i + k) != pat.charAt(k)) {
                    e++;
                    if (e > maxErr) break;
                }
            }
            if (e <= maxErr) return i;
        }
        return -1;
    }

    // ---------------------- synthetic burst ------------------------

    /** bits repeated nRepeats times, framed 2-FSK, with noise lead/trail
     *  so activity detection has to work for it. */
    public static byte[] modulateBurst(String bits, int nRepeats, double sampleRate,
                                       double deviation, double center,
                                       int leadSamples, int trailSamples, long seed) {
        StringBuilder sb = new StringBuilder(bits.length() * nRepeats);
        for (int r = 0; r < nRepeats; r++) sb.append(bits);
        int[] bitArr = new int[sb.length()];
        for (int i = 0; i < bitArr.length; i++) bitArr[i] = sb.charAt(i) - '0';
        byte[] burst = FskDemod.modulateFsk(bitArr, sampleRate, deviation, center);

        // Layout is lead noise, the modulated burst, then trail noise, all as interleaved I,Q byte
        // pairs.
        byte[] out = new byte[(burst.length / 2 + leadSamples + trailSamples) * 2];
        Random rng = new Random(seed);
        int p = 0;
        for (int i = 0; i < leadSamples; i++) { out[p++] = noise(rng); out[p++] = noise(rng); }
        System.arraycopy(burst, 0, out, p, burst.length);
        p += burst.length;
        for (int i = 0; i < trailSamples; i++) { out[p++] = noise(rng); out[p++] = noise(rng); }
        return out;
    }

    private static byte noise(Random rng) {
        // Noise has a sigma of 3 counts around 127, clamped to a byte. This is small next to the
        // 20-count swing analyze requires, so the lead and trail stay outside the burst.
        int v = (int) Math.round(rng.nextGaussian() * 3) + 127;
        if (v < 0) v = 0; else if (v > 255) v = 255;
        return (byte) v;
    }
}

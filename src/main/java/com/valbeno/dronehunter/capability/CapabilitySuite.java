/*
 * Turns receiver output (IQ blocks, magnitude envelopes, BLE service data, Wi-Fi identity strings,
 * pulse timings, LoRa symbol streams, array snapshots) into Detection findings, with one static
 * entry point per analysis that returns null when there is nothing to report. analyzeIq is the
 * per-dwell entry point. It runs a fixed sequence of IQ analyses, uses the centre frequency to
 * decide whether the GNSS, cellular and LoRa analyses run, and keeps only the non-null results.
 * The GNSS floor and wideband-streak maps are shared mutable state: they are keyed by centre MHz,
 * persist across dwells and are read and written only by gnssJammerLearned. modulation shares one
 * transformer model instance across calls, and fingerprint passes each fingerprint to the caller's
 * EmitterIdBook.
 */
package com.valbeno.dronehunter.capability;

import com.valbeno.dronehunter.dsp.AmcCumulants;
import com.valbeno.dronehunter.dsp.AmcTransformerModel;
import com.valbeno.dronehunter.dsp.CellularDroneHeuristic;
import com.valbeno.dronehunter.dsp.Cyclostationary;
import com.valbeno.dronehunter.dsp.DirectionFinder;
import com.valbeno.dronehunter.dsp.DjiDroneIdParser;
import com.valbeno.dronehunter.dsp.EscRpmTracker;
import com.valbeno.dronehunter.dsp.FhssTracker;
import com.valbeno.dronehunter.dsp.FpvOsdKeyhole;
import com.valbeno.dronehunter.dsp.FpvWifiClassifier;
import com.valbeno.dronehunter.dsp.GnssJammerDetector;
import com.valbeno.dronehunter.dsp.GpsTrackerDetector;
import com.valbeno.dronehunter.dsp.HarmonicComb;
import com.valbeno.dronehunter.dsp.LoRaCssRx;
import com.valbeno.dronehunter.dsp.LoRaPhy;
import com.valbeno.dronehunter.dsp.LteCellRx;
import com.valbeno.dronehunter.dsp.LteMib;
import com.valbeno.dronehunter.dsp.MeshtasticParser;
import com.valbeno.dronehunter.dsp.MusicDoa;
import com.valbeno.dronehunter.dsp.OcuSyncBurst;
import com.valbeno.dronehunter.dsp.OfdmStandardId;
import com.valbeno.dronehunter.dsp.OsCfar;
import com.valbeno.dronehunter.dsp.RemoteIdParser;
import com.valbeno.dronehunter.dsp.RfFingerprint;
import com.valbeno.dronehunter.dsp.Rtl433Census;
import com.valbeno.dronehunter.dsp.SemtechLoRaPhy;
import com.valbeno.dronehunter.dsp.SparseRecovery;
import com.valbeno.dronehunter.dsp.SuperResolution;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map from "have IQ" to "a finding". Each static method runs one analysis, decides if
 * there's a finding, and builds the {@link com.valbeno.dronehunter.model.Detection}, or
 * returns null when there is none.
 */
public final class CapabilitySuite {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private CapabilitySuite() {}

    /** GPS L1 centre frequency in Hz. */
    public static final long GNSS_L1 = 1575420000L;
    /** GPS L2 centre frequency in Hz. */
    public static final long GNSS_L2 = 1227600000L;
    /** GPS L5 centre frequency in Hz. */
    public static final long GNSS_L5 = 1176450000L;
    /** How far from a GNSS centre a tuned frequency may lie and still count as GNSS. */
    private static final long GNSS_TOL = 30000000L;

    /**
     * A single instance is shared by every modulation call, which checks isLoaded on each call to
     * choose between the transformer and the cumulant classifier.
     */
    private static final AmcTransformerModel AMC_TRANSFORMER = new AmcTransformerModel();

    // Per-centre GNSS noise floor (mean power), keyed by centre frequency in MHz and updated
    // only from dwells where no jammer is flagged. Jammer power is judged relative to the
    // centre's own floor. Persists for the process lifetime.
    private static final Map<Long, Double> GNSS_FLOOR = new ConcurrentHashMap<>();
    /** Consecutive wideband jammer dwells per centre. */
    private static final Map<Long, Integer> GNSS_WIDE_STREAK = new ConcurrentHashMap<>();
    /**
     * After this many consecutive wideband dwells on one GNSS centre, the finding is only
     * surfaced every this-many dwells, downgraded to MEDIUM as a possible lasting level change
     * rather than a permanent CRITICAL.
     */
    static final int GNSS_REBASELINE_AFTER = 20;
    /** Exponential-moving-average weight for updating the floor from clean dwells. */
    private static final double GNSS_FLOOR_ALPHA = 0.1;
    /** Default pole count passed to the ESC RPM estimator. */
    private static final int DEFAULT_POLES = 14;

    /**
     * Run the IQ-domain analyses on one dwell and collect the findings.
     */
    public static List<com.valbeno.dronehunter.model.Detection> analyzeIq(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz,
            String label) {
        // Results appear in the list in the order the analyses run below, starting with CFAR
        // occupancy, and each analysis sees the whole block.
        List<com.valbeno.dronehunter.model.Detection> out = new ArrayList<>();
        add(out, cfarOccupancy(iRe, iIm, centerFrequencyHz, label));
        // Example: a 1575.42 MHz tune qualifies and so does 1600 MHz, which is 24.58 MHz from L1.
        // A 1610 MHz tune is 34.58 MHz away and skips the jammer check.
        if (nearGnss(centerFrequencyHz)) add(out, gnssJammerLearned(iRe, iIm, sampleRateHz, centerFrequencyHz));
        add(out, escRpm(iRe, iIm, sampleRateHz, DEFAULT_POLES, centerFrequencyHz));
        add(out, ofdmStandard(iRe, iIm, sampleRateHz, centerFrequencyHz));
        add(out, superResolution(iRe, iIm, sampleRateHz, centerFrequencyHz));
        add(out, sparseSpectrum(iRe, iIm, sampleRateHz, centerFrequencyHz));
        if (cellularBand(centerFrequencyHz)) add(out, lteCell(iRe, iIm, centerFrequencyHz));
        // The sample count passed in is iRe.length, so iIm must be at least that long.
        if (loraBand(centerFrequencyHz)) add(out, loraMeshLive(iRe, iIm, iRe.length, centerFrequencyHz));
        return out;
    }

    /** A band where LoRa/Meshtastic runs: 433/868/915 MHz. */
    private static boolean loraBand(long f) {
        // The tolerances differ per band, giving inclusive windows of 431–435, 865–871 and 907–923
        // MHz.
        return near(f, 433_000_000L, 2_000_000L)
                || near(f, 868_000_000L, 3_000_000L)
                || near(f, 915_000_000L, 8_000_000L);
    }
    /**
     * The bound is inclusive: a frequency exactly tol away still counts as near.
     */
    private static boolean near(long f, long center, long tol) { return Math.abs(f - center) <= tol; }

    /**
     * Live LoRa/Meshtastic decode over this block: for each candidate preset, demodulate the
     * symbol stream, then run the Semtech frame decoder over it. Header checksum, payload CRC
     * and a minimum payload length must all hold before a node is reported; any preset fault
     * yields no finding for that preset.
     */
    public static com.valbeno.dronehunter.model.Detection loraMeshLive(
            float[] iRe, float[] iIm, int n, long freqHz) {
        // {sf, bwHz, implicitHeader}: candidate presets, tried in order.
        final int[][] MESH_PRESETS = {
            { 11, 250_000, 0 },
            { 12, 125_000, 1 },
            {  9, 250_000, 0 },
            {  7, 250_000, 0 },
        };
        // The first preset that produces a valid frame is returned and later presets are not
        // tried, so the order of MESH_PRESETS sets the priority.
        for (int[] p : MESH_PRESETS) {
            final int sf = p[0];
            final double bw = p[1];
            final boolean implicit = p[2] == 1;
            int[] syms;
            try {
                // Throwable is caught rather than Exception, so errors thrown inside the
                // demodulator also just move on to the next preset.
                syms = LoRaCssRx.decodeLiveAll(iRe, iIm, n, sf, 8, bw);
            } catch (Throwable t) {
                continue; // a preset-specific failure must never kill the capture
            }
            // Fewer than 16 demodulated symbols is treated as no frame, and the frame decoder is
            // not run.
            if (syms.length < 16) continue;
            SemtechLoRaPhy.Frame f = SemtechLoRaPhy.decode(syms, sf, implicit);
            // The 16-byte minimum also guarantees that MeshtasticParser.parse has that many bytes
            // to read the header from.
            if (!f.headerOk || !f.crcOk || f.payload.length < 16) continue; // the false-positive bar
            MeshtasticParser.Header h = MeshtasticParser.parse(f.payload);
            // The frequency is the dwell centre, not a per-preset channel. confirm() is reached
            // only after the header and CRC checks above have passed.
            com.valbeno.dronehunter.model.Detection d =
                    new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                    .name(String.format(Locale.US, "Meshtastic node %08X", h.sender))
                    .frequency(freqHz).modulation("LoRa CSS")
                    .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.LOW)
                    .confirm(); // header checksum and CRC verified
            // Example: sf 11 with bw 250000 prints "SF11/BW250k". The destination is shown only
            // for non-broadcast packets, as an arrow and eight hex digits.
            d.setNotes(String.format(Locale.US,
                    "SF%d/BW%.0fk, %s, hop %d/%d, chan 0x%02X, %d B payload — CRC-valid",
                    sf, bw / 1000.0,
                    h.broadcast ? "broadcast" : String.format("→%08X", h.destination),
                    h.hopLimit, h.hopStart, h.channelHash, f.payloadLen));
            return d;
        }
        return null;
    }

    // --- OS-CFAR occupancy: anything above a local noise floor, no SNR knob to set wrong -----
    public static com.valbeno.dronehunter.model.Detection cfarOccupancy(
            float[] iRe, float[] iIm, long centerFrequencyHz, String label) {
        // Use the largest power-of-2 prefix we can fit; the FFT needs a power-of-2 length.
        float[] spec = powerSpectrumPow2(iRe, iIm);
        // The result is null when fewer than 256 samples are available, so short blocks never
        // report occupancy.
        if (spec == null) return null;
        List<?> dets = OsCfar.detect(spec, 4, 16, 24, 8.0);
        // A single CFAR hit is enough for a finding; the count of hits becomes part of both the
        // name and the notes.
        if (dets.isEmpty()) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("Occupancy: " + dets.size() + " emitter(s)")
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // A null label is replaced by an empty string, so the notes never contain the text "null".
        d.setNotes("OS-CFAR " + (label == null ? "" : label) + " — " + dets.size() + " slices above CFAR threshold");
        return d;
    }

    // --- GNSS jammer detection ---
    /** True if a centre lies within the tolerance of GPS L1, L2 or L5. */
    public static boolean nearGnss(long f) {
        // Example: 1227.6 MHz matches L2 exactly. 1200 MHz is 27.6 MHz below L2 and still counts.
        // 1150 MHz is 26.45 MHz below L5 and counts as well.
        return within(f, GNSS_L1) || within(f, GNSS_L2) || within(f, GNSS_L5);
    }
    private static boolean within(long f, long center) { return Math.abs(f - center) <= GNSS_TOL; }

    /**
     * This is package-private so tests can clear both maps and start each case with no learned
     * floor and no streak.
     */
    static void resetGnssFloorForTest() {
        GNSS_FLOOR.clear();
        GNSS_WIDE_STREAK.clear();
    }

    /**
     * GNSS jammer detection against this centre's own learned floor. The floor is only
     * updated on dwells with no jammer flagged, so a sustained jammer can't fold itself into
     * the baseline.
     */
    static com.valbeno.dronehunter.model.Detection gnssJammerLearned(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz) {
        // Integer division truncates to whole MHz: 1575420000 Hz becomes key 1575, so every tune
        // from 1575.000 to 1575.999 MHz shares one floor and one streak.
        long ch = centerFrequencyHz / 1_000_000L;
        double meanNow = meanPower(iRe, iIm);
        Double floor = GNSS_FLOOR.get(ch);
        // The first dwell on a centre seeds the floor with its own power. Whatever is present on
        // that first dwell, jammer or not, becomes the initial reference.
        if (floor == null) { floor = meanNow; GNSS_FLOOR.put(ch, floor); }
        com.valbeno.dronehunter.model.Detection det =
                gnssJammer(iRe, iIm, sampleRateHz, centerFrequencyHz, floor);
        if (det == null) {
            // Example of the moving average: with floor 1.0 and meanNow 2.0 the new floor is
            // 1.0·0.9 + 2.0·0.1 = 1.1. A clean dwell also ends any wideband streak.
            GNSS_FLOOR.put(ch, floor * (1 - GNSS_FLOOR_ALPHA) + meanNow * GNSS_FLOOR_ALPHA);
            GNSS_WIDE_STREAK.remove(ch);
            return null;
        }
        // Wideband findings are recognised only by "WIDEBAND" appearing in the name that
        // gnssJammer builds from the detector's type. A change to that type text changes this
        // branch.
        if (det.getDeviceName() != null && det.getDeviceName().contains("WIDEBAND")) {
            // merge starts the count at 1 on the first wideband dwell and adds 1 on each dwell
            // after it.
            int streak = GNSS_WIDE_STREAK.merge(ch, 1, Integer::sum);
            // Trace with a limit of 20: streaks 1–20 return the CRITICAL finding unchanged, 21–39
            // return null, 40 returns it downgraded to MEDIUM, 41–59 return null, 60 surfaces
            // again, and so on.
            if (streak > GNSS_REBASELINE_AFTER) {
                if (streak % GNSS_REBASELINE_AFTER == 0) {
                    // Persistent wideband-only flags past the limit: a lasting gain/level
                    // change or a sustained jammer. Surface it, downgraded off CRITICAL.
                    det.threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.MEDIUM);
                    // threat, name and setNotes modify the detection that gnssJammer just built
                    // and return it, so no copy is made.
                    det.name("GNSS L-band elevated (jammer or level change?)");
                    det.setNotes(det.getNotes() + " — still elevated after " + streak
                            + " dwells with no tonal structure: a sustained wideband jammer,"
                            + " or a lasting gain/level change");
                    return det;
                }
                // Between surfacings: report nothing.
                return null;
            }
            // Up to the limit every wideband dwell is reported as is.
            return det;
        }
        // Not wideband: the wideband streak ends here.
        GNSS_WIDE_STREAK.remove(ch);
        // A non-wideband finding is returned at CRITICAL, and the floor is left unchanged because
        // only clean dwells update it.
        return det;
    }

    /** Mean IQ-magnitude power across a block — the per-centre floor's measurement unit. */
    public static double meanPower(float[] iRe, float[] iIm) {
        double sum = 0;
        // Only the overlapping length is read, so arrays of unequal length do not throw.
        int n = Math.min(iRe.length, iIm.length);
        for (int i = 0; i < n; i++) {
            float re = iRe[i], im = iIm[i];
            // Each product is computed in float and then added to the double sum.
            sum += re * re + im * im;
        }
        // Math.max(1, n) avoids dividing by zero on an empty block. The 1e-9 lower bound keeps an
        // empty or all-zero block from giving a zero floor.
        return Math.max(1e-9, sum / Math.max(1, n));
    }

    public static com.valbeno.dronehunter.model.Detection gnssJammer(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz, double noiseFloor) {
        // The floor is clamped again here, because public callers can pass any noiseFloor,
        // including zero or a negative value.
        GnssJammerDetector.Result r = GnssJammerDetector.analyze(
                iRe, iIm, sampleRateHz, 256, 128, Math.max(1e-9, noiseFloor));
        // No finding is made unless the detector itself reports a jammer; the power ratio on its
        // own does not decide.
        if (!r.jammerPresent) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("GNSS JAMMER: " + r.type)
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.CRITICAL)
                .confirm();
        // The notes report the detector's power ratio against the floor that was passed in, so a
        // learned floor that drifts changes this figure.
        d.setNotes(String.format(Locale.US,
                "%s, %.1f dB over floor, sweep-linearity %.2f",
                r.type, r.powerRatioDb, r.chirpLinearity));
        return d;
    }

    // --- ESC RPM via comb peak spacing on I/Q ---
    public static com.valbeno.dronehunter.model.Detection escRpm(
            float[] iRe, float[] iIm, double sampleRateHz, int poles, long centerFrequencyHz) {
        // The labelled arguments ask the estimator for its top 10 peaks and a 300-point search
        // grid.
        EscRpmTracker.Rpm r = EscRpmTracker.estimate(
                iRe, iIm, sampleRateHz, poles, /*top*/ 10, /*gridPts*/ 300);
        // All four gates must pass: a nonzero comb spacing, confidence of at least 0.18, and RPM
        // from 3,000 to 60,000 inclusive. For example, 2,999 RPM is dropped.
        if (r.spacingBins == 0 || r.confidence < 0.18
                || r.rpm < 3_000 || r.rpm > 60_000) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(String.format(Locale.US, "ESC motor ~%.0f RPM", r.rpm))
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH);
        d.setNotes(String.format(Locale.US,
                "comb f_e=%.0f Hz, RPM=%.0f, conf=%.2f", r.feHz, r.rpm, r.confidence));
        return d;
    }

    // --- OFDM detection + standard ID ---
    public static com.valbeno.dronehunter.model.Detection ofdmStandard(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz) {
        // The candidate periods run from 64 to 1024 in powers of two, and the detector returns the
        // period and its related value nu.
        Cyclostationary.Ofdm ofdm = Cyclostationary.detectOfdm(
                iRe, iIm, new int[]{ 64, 128, 256, 512, 1024 }, 16, 6.0);
        if (!ofdm.present) return null;
        // The standard is identified from the detected nu and the sample rate, using the same 16
        // that was passed to the detector.
        OfdmStandardId.Result std = OfdmStandardId.identify(ofdm.nu, 16, sampleRateHz);
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("OFDM: " + std.standard)
                .frequency(centerFrequencyHz)
                .modulation("OFDM")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        d.setNotes(String.format(Locale.US, "period %d, Δf=%.0f Hz, standard %s",
                ofdm.period, std.subcarrierHz, std.standard));
        return d;
    }

    // --- Super-resolution: report two carriers <1 bin apart as two emitters ---
    public static com.valbeno.dronehunter.model.Detection superResolution(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz) {
        // Blocks shorter than 32 samples are not analysed.
        if (iRe.length < 32) return null;
        // Use at most the first 512 samples.
        int n = Math.min(iRe.length, 512);
        // The copies give the estimator arrays of exactly n samples; k = 2 requests two frequency
        // estimates.
        SuperResolution.Result sr = SuperResolution.estimate(
                Arrays.copyOf(iRe, n), Arrays.copyOf(iIm, n), /*k*/ 2);
        if (sr == null || sr.freqs == null || sr.freqs.length < 2) return null;
        // Both estimated magnitudes must be at least 0.85; a weak second component means there is
        // no split to report.
        if (sr.magz.length < 2 || sr.magz[0] < 0.85 || sr.magz[1] < 0.85) return null;
        double sep = Math.abs(sr.freqs[1] - sr.freqs[0]);     // cycles/sample
        // Example: n = 512 gives a bin of about 0.00195 cycles/sample, which is about 4,688 Hz at
        // 2.4 MS/s. Two carriers 3 kHz apart would pass.
        double minableBin = 1.0 / n;                            // a plain FFT bin
        if (!(sep < minableBin)) return null;    // not actually closer than one bin, or NaN
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(String.format(Locale.US, "Sub-bin resolve: 2 carriers %.0f Hz apart", sep * sampleRateHz))
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // Estimates are normalised offsets in cycles/sample, so absolute frequency = centre +
        // offset × sample rate. At 2.4 MS/s, an offset of 0.01 is 24 kHz above the centre.
        double f1 = centerFrequencyHz + sr.freqs[0] * sampleRateHz;
        double f2 = centerFrequencyHz + sr.freqs[1] * sampleRateHz;
        d.setNotes(String.format(Locale.US,
                "%.4f / %.4f MHz — closer than one FFT bin, would merge into a single occupied bin in a plain spectrum view",
                f1 / 1e6, f2 / 1e6));
        return d;
    }

    // --- Sparse spectrum recovery: see what's in the band from a third of the samples ---
    public static com.valbeno.dronehunter.model.Detection sparseSpectrum(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz) {
        // A new unseeded Random is created on each call, so two calls on the same block can keep
        // different samples and give different results.
        return sparseSpectrum(iRe, iIm, sampleRateHz, centerFrequencyHz, new Random());
    }

    /**
     * Seam for tests: the random source for the sample thinning is injectable.
     */
    static com.valbeno.dronehunter.model.Detection sparseSpectrum(
            float[] iRe, float[] iIm, double sampleRateHz, long centerFrequencyHz, Random rng) {
        // At most the first 300 samples are used, and a third of them are kept. For example, 300
        // samples keep 100, and at least 24 samples are needed to keep 8.
        int n = Math.min(iRe.length, 300);
        int keep = n / 3;
        if (keep < 8) return null;
        // Random subset of keep distinct sample indices.
        boolean[] keepMask = new boolean[n];
        // Rejection sampling: a repeated index is drawn again without advancing k. This ends
        // because keep is at most a third of n.
        for (int k = 0; k < keep; ) { int i = rng.nextInt(n); if (!keepMask[i]) { keepMask[i] = true; k++; } }
        int[] idx = new int[keep];
        double[] xr = new double[keep], xi = new double[keep];
        int j = 0;
        // Scanning the mask in order leaves idx in ascending sample order, with xr and xi aligned
        // to it.
        for (int i = 0; i < n; i++) if (keepMask[i]) { idx[j] = i; xr[j] = iRe[i]; xi[j] = iIm[i]; j++; }
        // Recovery grid: 256 cell midpoints spanning (-0.5, 0.5) cycles/sample.
        double[] grid = new double[256];
        // The cells run from -0.498046875 at g = 0 to 0.498046875 at g = 255.
        for (int g = 0; g < 256; g++) grid[g] = (g + 0.5) / 256 - 0.5;
        SparseRecovery.Result r = SparseRecovery.omp(idx, xr, xi, grid, 3);
        if (r.freqs.length == 0) return null;
        // Require the recovered tones to explain at least half of the sampled energy.
        double ssRes = 0, ssSig = 0;
        for (int q = 0; q < keep; q++) {
            ssSig += xr[q] * xr[q] + xi[q] * xi[q];
            double[] s = SparseRecovery.synth(r, idx[q]);
            double er = xr[q] - s[0], ei = xi[q] - s[1];
            ssRes += er * er + ei * ei;
        }
        // The near-zero energy check stops a division by zero. Example: ssRes/ssSig = 0.6 explains
        // only 40% and is dropped.
        if (ssSig < 1e-9 || 1.0 - ssRes / ssSig < 0.50) return null;
        double top = 0;
        double[] mag = new double[r.freqs.length];
        for (int i = 0; i < r.freqs.length; i++) {
            double re = r.ampRe[i], im = r.ampIm[i];
            mag[i] = Math.hypot(re, im);
            top = Math.max(top, mag[i]);
        }
        StringBuilder s = new StringBuilder();
        int strong = 0;
        for (int i = 0; i < r.freqs.length; i++) {
            // Keep tones within 12 dB of the strongest
            if (mag[i] < 0.25 * top) continue;
            if (strong > 0) s.append(", ");
            s.append(String.format(Locale.US, "%.4f MHz", (centerFrequencyHz + r.freqs[i] * sampleRateHz) / 1e6));
            strong++;
        }
        if (strong == 0) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("Sparse spectrum: " + strong + " tone(s) from " + 100 * keep / n + "% of samples")
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        d.setNotes("OMP-recovered: " + s + " — partial-sample spectrum estimate");
        return d;
    }

    // --- LTE cell detection + PCI (PSS/SSS) ---
    public static com.valbeno.dronehunter.model.Detection lteCell(
            float[] iRe, float[] iIm, long centerFrequencyHz) {
        // The whole block is searched, and 0.30 is passed to the detector as its threshold
        // argument.
        LteCellRx.Cell c = LteCellRx.detectCell(iRe, iIm, iRe.length, 0.30);
        if (!c.present) return null;
        boolean fullCell = c.pci >= 0; // SSS matched → N_ID1 known → PCI exists
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(fullCell ? "LTE cell PCI " + c.pci : "LTE cell sector " + c.nid2)
                .frequency(centerFrequencyHz)
                .modulation("LTE")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // When SSS is missing, only the PSS sector N_ID2 is reported and the MIB step below is
        // skipped.
        String notes = fullCell
                ? String.format(Locale.US, "PCI %d (N_ID1=%d, N_ID2=%d), subframe %d — cell census / rogue-cell watch",
                        c.pci, c.nid1, c.nid2, c.subframe)
                : "PSS N_ID2=" + c.nid2 + " (SSS not captured this dwell) — cell census / rogue-cell watch";
        // The MIB is decoded only when there is a full PCI and at least 120 PBCH bits; only the
        // first 120 bits are passed on. On success the name is overwritten and the MIB summary is
        // added to the notes.
        if (fullCell && c.pbchBits != null && c.pbchBits.length >= 120) {
            LteMib.Result mib = LteMib.decodePbch(Arrays.copyOf(c.pbchBits, 120), c.pci);
            if (mib.valid) {
                d.name("LTE cell PCI " + c.pci + " — MIB decoded");
                notes += " | MIB: " + mib.mib.summary();
            }
        }
        d.setNotes(notes);
        return d;
    }

    // --- Modulation classification: transformer model or cumulants ---
    public static com.valbeno.dronehunter.model.Detection modulation(
            float[] iRe, float[] iIm, long centerFrequencyHz) {
        // The transformer AMC is used when its model is loaded; the cumulant classifier is
        // the fallback.
        String name, source;
        float confidence = 0;
        // The transformer path needs double input, so the float samples are widened into new
        // arrays. The cumulant path takes the float arrays directly.
        if (AMC_TRANSFORMER.isLoaded()) {
            // Both arrays are filled over iRe.length, so iIm must be at least that long.
            double[] fi = new double[iRe.length], fq = new double[iIm.length];
            for (int i = 0; i < iRe.length; i++) { fi[i] = iRe[i]; fq[i] = iIm[i]; }
            AmcTransformerModel.Prediction p = AMC_TRANSFORMER.classify(fi, fq);
            name = p.mod.name();
            confidence = p.confidence;
            source = "transformer";
        } else {
            name = AmcCumulants.classify(iRe, iIm).name();
            source = "cumulants";
        }
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("Modulation " + name)
                .frequency(centerFrequencyHz)
                .modulation(name)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // Only the transformer path sets confidence. A transformer confidence of exactly 0
        // therefore prints the same short form as the cumulant path.
        d.setNotes(confidence > 0
                ? String.format(Locale.US, "%s (%s, conf %.2f)", name, source, confidence)
                : name + " (" + source + ")");
        return d;
    }

    // --- WiFi-drone classifier from MAC and SSID ---
    public static com.valbeno.dronehunter.model.Detection wifiAp(
            String mac, String ssid, int rssi, long freqHz) {
        // Nothing is reported unless the classifier judges the device likely to be a drone.
        FpvWifiClassifier.Result r = FpvWifiClassifier.classify(mac, ssid);
        if (!r.likelyDrone) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.WIFI_DRONE)
                .mac(mac).name(ssid).rssi(rssi)
                .frequency(freqHz)
                .manufacturer(r.vendor.isEmpty() ? "Unknown" : r.vendor)
                .threat(r.confidence >= 0.9
                        ? com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH
                        : com.valbeno.dronehunter.model.Detection.ThreatLevel.MEDIUM);
        if (r.confidence >= 0.9) d.confirm();
        d.setNotes(String.format(Locale.US, "conf %.2f — %s", r.confidence, r.reason));
        return d;
    }

    // --- Remote ID: single message or message pack ---
    /** BLE service data path. */
    public static com.valbeno.dronehunter.model.Detection remoteId(byte[] serviceData,
                                                                    String mac, int rssi) {
        // Service data that cannot be converted, or that is shorter than 25 bytes, gives no
        // finding.
        byte[] msg = RemoteIdParser.bleServiceDataToMessage(serviceData);
        if (msg == null || msg.length < 25) return null;
        List<RemoteIdParser.Message> msgs = new ArrayList<>();
        // The protocol type is the top nibble of the first byte. For example, 0xF1 gives 15;
        // masking with 0xF0 first keeps sign extension out.
        int proto = (msg[0] & 0xF0) >> 4;
        if (RemoteIdParser.typeOf(proto) == RemoteIdParser.MessageType.MESSAGE_PACK) {
            msgs.addAll(RemoteIdParser.parsePack(msg));
        } else {
            msgs.add(RemoteIdParser.parseMessage(msg));
        }
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.BLE_REMOTE_ID)
                .mac(mac).rssi(rssi)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH)
                .confirm();
        // any becomes true only when a message adds something to the detection. A detection with
        // nothing mapped is dropped even though it was already built and confirmed.
        boolean any = false;
        for (RemoteIdParser.Message m : msgs) {
            if (m == null) continue;
            switch (m.type) {
                case BASIC_ID:
                    if (m.uasId != null && !m.uasId.isEmpty()) {
                        d.applyRemoteId(m.uasId, m.idType); any = true;
                    }
                    break;
                case LOCATION:
                    if (m.positionKnown) {
                        // A position without a known geodetic altitude is stored at altitude 0.
                        d.droneLocation(m.latDeg, m.lonDeg, m.geoAltKnown ? m.geoAltM : 0);
                    }
                    if (m.speedKnown && m.trackKnown) {
                        d.droneVelocity((float) m.speedMs, (float) m.trackDeg);
                    }
                    // A LOCATION message counts as mapped even when it has neither a position nor
                    // a velocity.
                    any = true;
                    break;
                case SYSTEM:
                    if (m.operatorPositionKnown) {
                        d.operatorLocation(m.operatorLatDeg, m.operatorLonDeg);
                        any = true;
                    }
                    break;
                case OPERATOR_ID:
                    if (m.text != null) { d.operatorId(m.text); any = true; }
                    break;
                default: // other message types contribute nothing mappable
                    break;
            }
        }
        if (!any) return null;
        return d;
    }

    // --- Meshtastic decode: LoRa CSS demod feeds this with symbols ---
    public static com.valbeno.dronehunter.model.Detection meshtastic(
            int[] symbols, int sf, int codingRate, String caption) {
        // FEC-decode the symbol stream, then hand the bytes to the parser.
        LoRaPhy.DecodeResult dec = LoRaPhy.decode(symbols, sf, codingRate);
        // A failed CRC or a payload shorter than 16 bytes gives no finding. Unlike loraMeshLive,
        // this path sets no frequency and does not confirm.
        if (!dec.crcOk) return null;
        if (dec.payload.length < 16) return null;
        MeshtasticParser.Header h = MeshtasticParser.parse(dec.payload);
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(String.format(Locale.US, "Meshtastic node %08X", h.sender))
                .modulation("LoRa CSS")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.LOW);
        d.setNotes(String.format(Locale.US, "%s, hop %d/%d, chan 0x%02X, %d FEC fixes%s",
                h.broadcast ? "broadcast" : String.format("→%08X", h.destination),
                h.hopLimit, h.hopStart, h.channelHash, dec.corrected,
                caption == null ? "" : " (" + caption + ")"));
        return d;
    }

    // --- DJI DroneID parser: SDR decode of the OcuSync broadcast ---
    public static com.valbeno.dronehunter.model.Detection djiDroneId(
            byte[] payload, String mac, int rssi) {
        // Payloads that are null or shorter than 53 bytes are rejected before the parser sees
        // them.
        if (payload == null || payload.length < 53) return null;
        DjiDroneIdParser.Info d = DjiDroneIdParser.parse(payload);
        com.valbeno.dronehunter.model.Detection det =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_REMOTE_ID)
                .mac(mac).rssi(rssi)
                .name("DJI DroneID " + d.serial)
                .droneLocation(d.droneLatDeg, d.droneLonDeg, d.droneAltM)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH)
                .confirm();
        // The serial number field is set only for a non-empty serial, but the name above always
        // includes d.serial.
        if (d.serial != null && !d.serial.isEmpty()) det.setSerialNumber(d.serial);
        if (d.hasPilotLocation) det.operatorLocation(d.pilotLatDeg, d.pilotLonDeg);
        // The pilot and home coordinates are always printed in the notes, even when
        // hasPilotLocation is false.
        det.setNotes(String.format(Locale.US,
                "drone %.5f,%.5f alt %.0fm; pilot %.5f,%.5f; home %.5f,%.5f",
                d.droneLatDeg, d.droneLonDeg, d.droneAltM,
                d.pilotLatDeg, d.pilotLonDeg, d.homeLatDeg, d.homeLonDeg));
        return det;
    }

    // --- Direction finding: bearing on an I/Q block ---
    public static com.valbeno.dronehunter.model.Detection bearing(
            com.valbeno.dronehunter.model.Detection base, double[] iRe, double[] iIm) {
        // A null base gives null, so this call can be chained after analyses that return null.
        if (base == null) return null;
        DirectionFinder.Bearing b = DirectionFinder.estimate(iRe, iIm);
        // The check is written in negated form so that a NaN confidence also fails. In that case
        // base is returned unchanged, with no bearing set.
        if (!(b.confidence > 0.5)) return base; // not good enough to claim a bearing
        base.setBearing((float) b.bearingDeg);
        // The bearing text is added to any existing notes with "; " between them, so earlier notes
        // are kept.
        base.setNotes((base.getNotes() == null ? "" : base.getNotes() + "; ")
                + String.format(Locale.US, "bearing %.0f° (conf %.2f)", b.bearingDeg, b.confidence));
        return base;
    }

    // --- Tracker-tag detector: periodic burst beacon ---
    public static com.valbeno.dronehunter.model.Detection gpsTracker(
            double[] magnitude, double sampleRateHz, long centerFrequencyHz) {
        GpsTrackerDetector.Result r = GpsTrackerDetector.analyze(magnitude, sampleRateHz);
        // Only a periodic burst pattern counts; isolated bursts give no finding.
        if (!r.periodicBurst) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_GPS_TRACKER);
        d.name(String.format(Locale.US, "Tracker beacon ~%.0fs", r.periodSec))
         .frequency(centerFrequencyHz)
         .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.MEDIUM);
        d.setNotes(String.format(Locale.US,
                "period %.1fs, duty %.2f, stability %.2f, %d bursts",
                r.periodSec, r.dutyCycle, r.periodStability, r.burstCount));
        return d;
    }

    // --- FHSS / frequency-agile emitter ---
    public static com.valbeno.dronehunter.model.Detection fhss(
            long[] channelFreqsHz, long[] onsetTimesNs, long dwellNs,
            long centerFrequencyHz) {
        // The tracker makes the hopping decision; this method only formats the channel count and
        // band span.
        FhssTracker.Result r = FhssTracker.analyze(channelFreqsHz, onsetTimesNs, dwellNs);
        if (!r.hopping) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(String.format(Locale.US, "FHSS / frequency-agile emitter, %d ch", r.channelCount))
                .frequency(centerFrequencyHz)
                .modulation("FHSS")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH);
        // Example: a bandSpanHz of 80,000,000 prints as "80.0 MHz".
        d.setNotes(String.format(Locale.US,
                "%d channels over %.1f MHz, seen across %.0f observations/s (observation cadence, not the link's hop rate)",
                r.channelCount, r.bandSpanHz / 1e6, r.hopRateHz));
        return d;
    }

    // --- ISM-device census: rtl_433 timing-preamble classifier ---
    public static com.valbeno.dronehunter.model.Detection ismDevice(
            double[] pulseTimesUs, long centerFrequencyHz) {
        Rtl433Census.Result r = Rtl433Census.analyze(pulseTimesUs);
        // A pulse train the census cannot classify gives no finding.
        if (r.coding == Rtl433Census.Coding.UNKNOWN) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("ISM device (" + r.coding + ")")
                .frequency(centerFrequencyHz)
                .modulation(r.coding.name())
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // The rolling-code remark appears only when the census flags it likely.
        d.setNotes(String.format(Locale.US,
                "%s, base %.0fµs, ~%.0f baud%s",
                r.coding, r.shortUs, r.baudEstimate,
                r.rollingCodeLikely ? ", rolling-code likely" : ""));
        return d;
    }

    // --- MUSIC DoA (ULA) ---
    public static com.valbeno.dronehunter.model.Detection doa(
            double[][] iRe, double[][] iIm, int k, double spacingWl, long centerFrequencyHz) {
        // iRe needs at least three rows; anything smaller, or a null array, gives no finding.
        if (iRe == null || iRe.length < 3) return null;
        MusicDoa.Result r = MusicDoa.estimate(iRe, iIm, k, spacingWl);
        if (r.anglesDeg.length == 0) return null;
        StringBuilder s = new StringBuilder();
        // The separator is added after every angle except the last, which gives a list such as
        // "12°, -40°".
        for (int i = 0; i < r.anglesDeg.length; i++) {
            s.append(String.format(Locale.US, "%.0f°%s", r.anglesDeg[i],
                    i < r.anglesDeg.length - 1 ? ", " : ""));
        }
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("DoA " + s)
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        // The first MUSIC angle becomes the detection's bearing; the rest appear only in the name
        // and the notes.
        d.setBearing((float) r.anglesDeg[0]);
        d.setNotes("MUSIC bearings: " + s);
        return d;
    }

    // --- OcuSync burst detector (DJI) ---
    public static com.valbeno.dronehunter.model.Detection ocusyncBurst(
            double[] iRe, double[] iIm, double sampleRateHz, long centerFrequencyHz) {
        // The fourth argument is passed as 0.0.
        OcuSyncBurst.Burst r = OcuSyncBurst.detect(iRe, iIm, sampleRateHz, 0.0);
        if (!r.present) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(r.ofdmConfirmed ? "Possible DJI drone (OcuSync burst)" : "RF burst (unconfirmed OFDM)")
                .frequency(centerFrequencyHz)
                .modulation("OFDM")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.MEDIUM);
        d.setNotes(String.format(Locale.US,
                "%.3f ms, SNR %.1f dB, OFDM=%s — burst shape only, DroneID identity/pilot/home payload needs wideband SDR",
                r.durationMs, r.snrDb, r.ofdmConfirmed));
        return d;
    }

    // --- Analog FPV video presence ---
    public static com.valbeno.dronehunter.model.Detection fpvVideo(
            double[] magnitude, double sampleRateHz, long centerFrequencyHz) {
        FpvOsdKeyhole.Result r = FpvOsdKeyhole.analyze(magnitude, sampleRateHz);
        // No finding is made unless the analyser reports analog video present.
        if (!r.analogVideoPresent) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("Analog FPV video (" + r.standard + ")")
                .frequency(centerFrequencyHz)
                .modulation("FM-video")
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.HIGH);
        d.setNotes(String.format(Locale.US, "%s, line rate %.0f Hz, conf %.2f",
                r.standard, r.lineRateHz, r.confidence));
        return d;
    }

    // --- Cellular-drone heuristic ---
    public static com.valbeno.dronehunter.model.Detection cellularDrone(
            CellularDroneHeuristic.Evidence ev, long centerFrequencyHz) {
        CellularDroneHeuristic.Result r = CellularDroneHeuristic.assess(ev);
        // A suspicion of 0.6 or more is required. For example, 0.75 is shown as "(75%)".
        if (r.suspicion < 0.6) return null;
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name(String.format(Locale.US, "Cellular drone? (%.0f%%)", r.suspicion * 100))
                .frequency(centerFrequencyHz)
                .threat(com.valbeno.dronehunter.model.Detection.ThreatLevel.MEDIUM);
        d.setNotes(r.rationale + " — " + r.recommendation);
        return d;
    }

    // --- Per-emitter RF fingerprinting and recurrence ---
    public static com.valbeno.dronehunter.model.Detection fingerprint(
            double[] iRe, double[] iIm, double sampleRateHz, long centerFrequencyHz,
            EmitterIdBook book, long nowMs) {
        RfFingerprint.Fingerprint fp = RfFingerprint.extract(iRe, iIm, sampleRateHz);
        // Fingerprints built from fewer than 256 burst samples are dropped before the book is
        // consulted.
        if (fp.burstSamples < 256) return null;
        // Match against enrolled emitters before observing this fingerprint.
        EmitterIdBook.Match known =
                book.enrolledCount() > 0 ? book.identify(fp) : null;
        // observe runs for every fingerprint that passes the size check, including those that are
        // not reported below.
        EmitterIdBook.Match seen = book.observe(fp, nowMs);
        boolean recognized = (known != null && known.confident);
        // A finding is reported only for an emitter the book sees as new, or for a confident match
        // to an enrolled emitter.
        if (!seen.newEmitter && !recognized) return null; // nothing new to report
        // A confident enrolled match takes priority for both the label and the similarity;
        // otherwise the observe result is used.
        String label = recognized ? known.label : seen.label;
        double sim = recognized ? known.similarity : seen.similarity;
        // The threat is LOW for a new emitter and INFO for a recognised one that is not new.
        com.valbeno.dronehunter.model.Detection d =
                new com.valbeno.dronehunter.model.Detection(com.valbeno.dronehunter.model.Detection.Type.SDR_SIGNAL)
                .name("SEI: " + label)
                .frequency(centerFrequencyHz)
                .threat(seen.newEmitter
                        ? com.valbeno.dronehunter.model.Detection.ThreatLevel.LOW
                        : com.valbeno.dronehunter.model.Detection.ThreatLevel.INFO);
        d.setNotes(String.format(Locale.US,
                "%s%s (sim %.2f) — same-session/same-receiver aid, not a cross-session ID",
                label, seen.newEmitter ? " [new]" : "", sim));
        return d;
    }

    // --- Helpers ---

    /** Power spectrum of the largest power-of-2 prefix, or null if shorter than 256. */
    static float[] powerSpectrumPow2(float[] iRe, float[] iIm) {
        int n = Math.min(iRe.length, iIm.length);
        // highestOneBit gives the largest power of two not above n. For example, n = 1000 gives p
        // = 512, and n = 255 gives 128, which is rejected; n = 0 gives 0.
        int p = Integer.highestOneBit(n);
        if (p < 256) return null;
        float[] re = new float[p], im = new float[p];
        System.arraycopy(iRe, 0, re, 0, p);
        System.arraycopy(iIm, 0, im, 0, p);
        // Only the first p samples are passed to the FFT; samples beyond the power-of-two prefix
        // are ignored.
        return HarmonicComb.powerSpectrum(re, im);
    }

    private static void add(
            List<com.valbeno.dronehunter.model.Detection> out, com.valbeno.dronehunter.model.Detection d) {
        // Null results are dropped here, so analyzeIq returns only real findings.
        if (d != null) out.add(d);
    }

    public static boolean cellularBand(long f) {
        // Both ranges are inclusive: 700–960 MHz, and 1452–1496 MHz for the second band.
        boolean lte = f >= 700_000_000L && f <= 960_000_000L;
        boolean l1800 = f >= 1_452_000_000L && f <= 1_496_000_000L;
        return lte || l1800;
    }
}

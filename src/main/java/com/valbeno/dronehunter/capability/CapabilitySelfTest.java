/*
 * Builds a deterministic synthetic input for each of 28 detection and estimation routines and runs
 * it through CapabilitySuite or straight into a dsp class. Each check then records one PASS/FAIL
 * line in the shared Report. run() calls the checks in a fixed order, and each check calls
 * Report.add exactly once. Checks that need noise create their own fixed-seed Random, so inputs
 * repeat from run to run and one check's draws never shift another's. Pass rules mix three tests:
 * whether a Detection comes back at all, substrings in its device name or modulation, and numeric
 * tolerances against the truth used to build the signal.
 */
package com.valbeno.dronehunter.capability;

import com.valbeno.dronehunter.dsp.AmcCumulants;
import com.valbeno.dronehunter.dsp.AmcTransformerModel;
import com.valbeno.dronehunter.dsp.CellularDroneHeuristic;
import com.valbeno.dronehunter.dsp.Cyclostationary;
import com.valbeno.dronehunter.dsp.Dsp;
import com.valbeno.dronehunter.dsp.Fft;
import com.valbeno.dronehunter.dsp.HarmonicComb;
import com.valbeno.dronehunter.dsp.LoRaCssRx;
import com.valbeno.dronehunter.dsp.LoRaPhy;
import com.valbeno.dronehunter.dsp.LteCellRx;
import com.valbeno.dronehunter.dsp.Multilateration;
import com.valbeno.dronehunter.dsp.RfFingerprint;
import com.valbeno.dronehunter.dsp.SparseRecovery;
import com.valbeno.dronehunter.dsp.SuperResolution;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Synthesizes a representative signal for every capability and drives it
 * through {@link CapabilitySuite}, reporting pass/fail. Pure synthetic, no SDR
 * or radio required. Emits readable PASS/FAIL lines, one per capability.
 */
public final class CapabilitySelfTest {

    /**
     * Only static members; the private constructor stops the class from being instantiated.
     */
    private CapabilitySelfTest() { }

    /**
     * Mutable tally that all checks share during one run(); lines keeps entries in the order add
     * is called, so the report follows the call order in run().
     */
    public static final class Report {
        public final List<String> lines = new ArrayList<>();
        public int passed;
        public int total;
        /**
         * Each call counts one capability: it bumps total, bumps passed on success, and appends a
         * line such as "PASS  Harmonic comb — spacing 40 (true 40)", with the detail stored
         * verbatim.
         */
        void add(String cap, boolean pass, String detail) {
            total++; if (pass) passed++;
            lines.add((pass ? "PASS  " : "FAIL  ") + cap + " — " + detail);
        }
        /**
         * Compares counters only, so a Report with no entries also answers true (0 == 0).
         */
        public boolean allPass() { return passed == total; }
        /**
         * After a full run with one failure this reads "27/28 capabilities OK".
         */
        public String summary() { return passed + "/" + total + " capabilities OK"; }
    }

    /**
     * Leaves total at 28 on return. Nothing here catches exceptions, so a check that throws skips
     * every check after it.
     */
    public static Report run() {
        Report r = new Report();
        osCfar(r);
        gnssJammer(r);
        escRpm(r);
        ofdmStandard(r);
        lteCell(r);
        amc(r);
        loRaCss(r);
        meshtastic(r);
        superRes(r);
        sparse(r);
        cyclostatBaud(r);
        harmonicComb(r);
        remoteId(r);
        fpvWifi(r);
        djiDroneId(r);
        directionFinder(r);
        gpsTracker(r);
        fhss(r);
        ismCensus(r);
        musicDoa(r);
        ocusyncBurst(r);
        fpvVideo(r);
        cellularDrone(r);
        multilateration(r);
        targetTracker(r);
        amcTransformer(r);
        surveyFusionWiring(r);
        rfFingerprintSei(r);
        return r;
    }

    // --- sweep-based --------------------------------------------------------

    private static void osCfar(Report r) {
        Random rng = new Random(21);
        float[] re = new float[4096], im = new float[4096];
        for (int i = 0; i < 4096; i++) { re[i] = (float) rng.nextGaussian(); im[i] = (float) rng.nextGaussian(); }
        // Unit-variance complex noise plus four tones. Each frequency bins[k]/4096 completes a
        // whole number of cycles in 4096 samples; bin 300, for example, gives 300 cycles.
        // Amplitudes step down from 3.0 to 0.8, so the weakest tone sits near the noise level.
        int[] bins = {300, 900, 1500, 2600};
        double[] amp = {3.0, 2.0, 1.2, 0.8};
        for (int k = 0; k < 4; k++) {
            double f = (double) bins[k] / 4096;
            for (int t = 0; t < 4096; t++) {
                double ph = 2 * Math.PI * f * t;
                re[t] += (float) (amp[k] * Math.cos(ph)); im[t] += (float) (amp[k] * Math.sin(ph));
            }
        }
        // Pass needs only a non-null Detection; the check does not look at which of the four tones
        // were found.
        Detection d = CapabilitySuite.cfarOccupancy(re, im, 915_000_000L, "ISM");
        r.add("OS-CFAR occupancy", d != null, d != null ? d.getDeviceName() : "no detection");
    }

    private static void gnssJammer(Report r) {
        Random rng = new Random(3);
        int fft = 16384;
        float[] nre = new float[fft], nim = new float[fft];
        for (int k = 0; k < fft; k++) { nre[k] = (float) rng.nextGaussian(); nim[k] = (float) rng.nextGaussian(); }
        // The floor is measured on the same arrays that are later passed back as the quiet case,
        // so that case has to stay below the detector's threshold relative to itself.
        double floor = CapabilitySuite.meanPower(nre, nim);
        // chirp: linear sweep across ±0.3 of the sample rate, repeating every 4000 samples
        float[] cre = new float[fft], cim = new float[fft];
        double rate = 0.30, ph = 0, period = 4000;
        for (int t = 0; t < fft; t++) {
            // Instantaneous frequency climbs from -0.3 to +0.3 cycles per sample over each
            // 4000-sample period. At t = 2000 it is -0.3 + 0.6·0.5 = 0, and at t = 4000 it jumps
            // back to -0.3. Phase is accumulated, so it stays continuous across the jump.
            double f = -rate + 2 * rate * ((t % period) / period);
            ph += 2 * Math.PI * f; cre[t] = (float) (6 * Math.cos(ph) + rng.nextGaussian()); cim[t] = (float) (6 * Math.sin(ph) + rng.nextGaussian());
        }
        Detection chirp = CapabilitySuite.gnssJammer(cre, cim, 2_048_000d, 1_575_420_000L, floor);
        float[] wre = new float[fft], wim = new float[fft];
        // Standard deviation 3.2 per component gives about 3.2² = 10.24 times the floor power,
        // roughly 10 dB up, with no tone or sweep structure.
        for (int k = 0; k < fft; k++) { wre[k] = (float) (rng.nextGaussian() * 3.2); wim[k] = (float) (rng.nextGaussian() * 3.2); }
        Detection wide = CapabilitySuite.gnssJammer(wre, wim, 2_048_000d, 1_575_420_000L, floor);
        Detection clean = CapabilitySuite.gnssJammer(nre, nim, 2_048_000d, 1_575_420_000L, floor);
        // All three outcomes are required: the chirp labelled CHIRP, the noise labelled WIDEBAND,
        // and no detection on the quiet input.
        boolean ok = chirp != null && chirp.getDeviceName().contains("CHIRP") && wide != null && wide.getDeviceName().contains("WIDEBAND") && clean == null;
        r.add("GNSS jammer detect", ok, "chirp=" + (chirp == null ? "miss" : chirp.getDeviceName()) + " wideband=" + (wide == null ? "miss" : wide.getDeviceName()) + " quiet=" + (clean == null ? "clean" : "FALSE ALARM"));
    }

    private static void escRpm(Report r) {
        Random rng = new Random(5);
        int fft = 4096; double fs = 200_000.0; double shaft = 2500.0; int poles = 14;
        float[] re = new float[fft], im = new float[fft];
        for (int t = 0; t < fft; t++) { re[t] = (float) (rng.nextGaussian() * 0.3); im[t] = (float) (rng.nextGaussian() * 0.3); }
        // Eight harmonics of 2500 Hz with amplitude 1/h and random phase. The 8th lands at 20 kHz,
        // inside the 200 kHz sample rate, and bins are 200000/4096 ≈ 48.8 Hz apart.
        for (int h = 1; h <= 8; h++) {
            double amp = 1.0 / h; double phi = rng.nextDouble() * 2 * Math.PI;
            for (int t = 0; t < fft; t++) { double ph = 2 * Math.PI * h * shaft * t / fs + phi; re[t] += (float) (amp * Math.cos(ph)); im[t] += (float) (amp * Math.sin(ph)); }
        }
        Detection d = CapabilitySuite.escRpm(re, im, fs, poles, 915_000_000L);
        // 300000/poles equals shaft·60/(poles/2) for this shaft and pole count: 2500·60/7 ≈ 21428.
        // The value only appears in the detail text.
        double truth = 300_000.0 / poles;
        r.add("ESC RPM tracker", d != null, d != null ? d.getDeviceName() + " (true ~" + (int) truth + ")" : "no motor");
    }

    // --- iq-based -----------------------------------------------------------

    private static void ofdmStandard(Report r) {
        Random rng = new Random(999);
        // 24 symbols, each a 64-sample body behind a 16-sample cyclic prefix: 80 samples per
        // symbol, 1920 in all.
        int nfft = 64, cp = 16, nsym = 24;
        float[] re = new float[(nfft + cp) * nsym], im = new float[re.length];
        int off = 0;
        for (int s = 0; s < nsym; s++) {
            float[] fr = new float[nfft], fi = new float[nfft];
            for (int k = 0; k < nfft; k++) { fr[k] = rng.nextBoolean() ? 1 : -1; fi[k] = rng.nextBoolean() ? 1 : -1; }
            // Random ±1 subcarrier values are transformed in place with the flag set true, then
            // scaled by √64 = 8.
            Fft.fft(fr, fi, true);
            float sc = (float) Math.sqrt(nfft);
            for (int t = 0; t < nfft; t++) { fr[t] *= sc; fi[t] *= sc; }
            // The prefix copies the last 16 body samples. Noise is drawn separately for prefix and
            // body, so the repeat is close but not exact.
            for (int t = 0; t < cp; t++) { re[off] = fr[nfft - cp + t] + (float) (rng.nextGaussian() * 0.3); im[off] = fi[nfft - cp + t] + (float) (rng.nextGaussian() * 0.3); off++; }
            for (int t = 0; t < nfft; t++) { re[off] = fr[t] + (float) (rng.nextGaussian() * 0.3); im[off] = fi[t] + (float) (rng.nextGaussian() * 0.3); off++; }
        }
        Detection d = CapabilitySuite.ofdmStandard(re, im, 20_000_000d, 2_412_000_000L);
        // Pass requires the device name to contain "WIFI" for this 20 MS/s capture at 2.412 GHz.
        boolean wifi = d != null && d.getDeviceName() != null && d.getDeviceName().contains("WIFI");
        r.add("OFDM standard-ID", wifi, d != null ? d.getDeviceName() : "no OFDM");
    }

    private static void lteCell(Report r) {
        float[][] pss = LteCellRx.pssTimeRef(1);
        float[] segRe = new float[137], segIm = new float[137];
        // Builds one symbol with a 9-sample cyclic prefix: the last 9 of the 128 reference samples
        // first, then all 128, giving 137.
        for (int i = 0; i < 9; i++) { segRe[i] = pss[0][128 - 9 + i]; segIm[i] = pss[1][128 - 9 + i]; }
        for (int i = 0; i < 128; i++) { segRe[9 + i] = pss[0][i]; segIm[9 + i] = pss[1][i]; }
        double pwr = 0; for (int i = 0; i < 137; i++) pwr += (double) (segRe[i] * segRe[i] + segIm[i] * segIm[i]);
        // Scales the symbol to unit mean power with g = √(137/energy). The 1e-12 floor keeps a
        // zero reference from dividing by zero.
        float g = (float) Math.sqrt(137 / Math.max(1e-12, pwr));
        for (int i = 0; i < 137; i++) { segRe[i] *= g; segIm[i] *= g; }
        // Resamples from 1.92 MS/s to 2.048 MS/s, stretching the burst by about 1.067 to roughly
        // 146 samples.
        float[][] up = Dsp.resampleComplex(segRe, segIm, 1_920_000d, 2_048_000d);
        // The burst starts at sample 1500 and is followed by 300 noise-only samples. Noise of σ
        // 0.05 per component is far below the unit-power burst.
        int burst = up[0].length, off = 1500, total = off + burst + 300;
        Random rng = new Random(7);
        float[] re = new float[total], im = new float[total];
        for (int i = 0; i < total; i++) { re[i] = (float) (rng.nextGaussian() * 0.05); im[i] = (float) (rng.nextGaussian() * 0.05); }
        for (int i = 0; i < burst; i++) { re[off + i] += up[0][i]; im[off + i] += up[1][i]; }
        Detection d = CapabilitySuite.lteCell(re, im, 806_000_000L);
        r.add("LTE cell (PSS)", d != null, d != null ? d.getDeviceName() : "no PSS");
    }

    private static void amc(Report r) {
        Random rng = new Random(55); int n = 1024;
        // A small fixed phase step per sample slowly rotates the constellation, so the classifier
        // has to tolerate a carrier offset.
        float[] re = new float[n], im = new float[n]; double dphi = 0.0006283185307179586; double phi = 0;
        for (int t = 0; t < n; t++) {
            double iq = (rng.nextBoolean() ? 1 : -1) / Math.sqrt(2), qq = (rng.nextBoolean() ? 1 : -1) / Math.sqrt(2);
            phi += dphi; double c = Math.cos(phi), s = Math.sin(phi);
            re[t] = (float) (iq * c - qq * s + rng.nextGaussian() * 0.1); im[t] = (float) (iq * s + qq * c + rng.nextGaussian() * 0.1);
        }
        // classify runs twice, once for the pass test and once for the detail text.
        r.add("AMC modulation", AmcCumulants.classify(re, im) == AmcCumulants.Mod.QPSK, "QPSK stream → " + AmcCumulants.classify(re, im));
    }

    private static void loRaCss(Report r) {
        int sf = 7, os = 8;
        // Twelve symbols at spreading factor 7. They include both ends of the 0..127 range and the
        // neighbours 63 and 64.
        int[] tx = {0, 1, 5, 42, 63, 64, 99, 120, 127, 7, 33, 88};
        double[][] bb = LoRaCssRx.modulate(tx, sf, os);
        // demodAligned is told the symbol count, so frame search is not exercised here. Pass needs
        // every symbol to match, in order.
        int[] rxSyms = LoRaCssRx.demodAligned(bb[0], bb[1], sf, os, tx.length);
        boolean ok = Arrays.equals(tx, rxSyms);
        r.add("LoRa CSS demod", ok, ok ? tx.length + " symbols exact" : "symbol mismatch");
    }

    private static void meshtastic(Report r) {
        // 40-byte payload: three little-endian 32-bit words at offsets 0, 4 and 8 and two bytes at
        // 12–13 are set; the rest stay zero.
        byte[] payload = new byte[20 + 20];
        le32(payload, 0, 0xFFFFFFFF);
        le32(payload, 4, 0x33A1B2C3);
        le32(payload, 8, 0xABCD);
        payload[12] = (byte) 0xab; payload[13] = (byte) 0x2e;
        int[] tx = LoRaPhy.encode(payload, 8);
        Random rng = new Random(3);
        // Flips one random bit in one random symbol of each group of 8 encoded symbols. Decoding
        // therefore passes only if the coding corrects those errors.
        for (int i = 0; i < tx.length / 8; i++) { int b = i * 8 + rng.nextInt(8); tx[b] ^= 1 << rng.nextInt(8); }
        Detection d = CapabilitySuite.meshtastic(tx, 8, 40, "self-test");
        // Pass requires the hex of the word written at offset 4 to appear in the device name.
        boolean ok = d != null && d.getDeviceName() != null && d.getDeviceName().contains("33A1B2C3");
        r.add("LoRa-PHY + Meshtastic", ok, d != null ? d.getDeviceName() : "CRC fail");
    }

    private static void superRes(Report r) {
        // The tones are 0.4 of a DFT bin apart over 64 samples: 0.4/64 = 0.00625 cycles per
        // sample.
        int n = 64; double f1 = 0.1, f2 = f1 + 0.4 * (1.0 / n);
        Random rng = new Random(7); float[] re = new float[n], im = new float[n];
        for (int t = 0; t < n; t++) {
            double x = Math.cos(0.3 + 2 * Math.PI * f1 * t) + 0.9 * Math.cos(1.1 + 2 * Math.PI * f2 * t) + rng.nextGaussian() * 0.02;
            double y = Math.sin(0.3 + 2 * Math.PI * f1 * t) + 0.9 * Math.sin(1.1 + 2 * Math.PI * f2 * t) + rng.nextGaussian() * 0.02;
            re[t] = (float) x; im[t] = (float) y;
        }
        SuperResolution.Result res = SuperResolution.estimate(re, im, 2);
        double e1 = nearest(res.freqs, f1), e2 = nearest(res.freqs, f2);
        // Each tone needs some estimate within 0.15/64 ≈ 0.0023 cycles per sample. nearest lets
        // any returned frequency match either tone.
        boolean ok = e1 < (1.0 / n) * 0.15 && e2 < (1.0 / n) * 0.15;
        r.add("Super-resolution", ok, ok ? "2 sub-bin tones split" : "not resolved");
    }

    private static void sparse(Report r) {
        // Three on-grid tones from a 512-point grid with step 1/512, over 256 samples. Only 64
        // randomly chosen samples (25%) reach OMP.
        int n = 512, m = 256, k = 3;
        double[] grid = new double[n];
        for (int i = 0; i < n; i++) grid[i] = i / (double) n;
        int[] gBins = {51, 140, 300}; double[] truth = new double[k];
        for (int i = 0; i < k; i++) truth[i] = grid[gBins[i]];
        Random rng = new Random(42); double[] re = new double[m], im = new double[m];
        double[] are = new double[k], aim = new double[k];
        for (int i = 0; i < k; i++) { are[i] = rng.nextDouble() + 0.5; aim[i] = rng.nextGaussian() * 0.5; }
        for (int t = 0; t < m; t++) for (int i = 0; i < k; i++) {
            double ph = 2 * Math.PI * truth[i] * t; double c = Math.cos(ph), s = Math.sin(ph);
            re[t] += are[i] * c - aim[i] * s; im[t] += are[i] * s + aim[i] * c;
        }
        boolean[] chosen = new boolean[m]; int cnt = 0;
        // Rejection loop that collects 64 distinct indices; it finishes because 64 < 256.
        while (cnt < 64) { int c = rng.nextInt(m); if (!chosen[c]) { chosen[c] = true; cnt++; } }
        int[] idx = new int[64]; double[] sre = new double[64], sim = new double[64]; int j = 0;
        // Scanning t upward leaves idx in ascending order. Noise of σ 0.05 is added only to the
        // kept samples.
        for (int t = 0; t < m; t++) if (chosen[t]) { idx[j] = t; sre[j] = re[t] + rng.nextGaussian() * 0.05; sim[j] = im[t] + rng.nextGaussian() * 0.05; j++; }
        SparseRecovery.Result rec = SparseRecovery.omp(idx, sre, sim, grid, k);
        int found = 0; double bw = 1.5 / n;
        // A tone counts once if any recovered frequency lies within 1.5/512 ≈ 0.0029 of it, i.e.
        // 1.5 grid steps. All 3 tones are required.
        for (int i = 0; i < k; i++) { double t = truth[i]; for (double q : rec.freqs) if (Math.abs(t - q) < bw) { found++; break; } }
        r.add("Sparse recovery (OMP)", found == k, found + "/" + k + " tones from 25% of samples");
    }

    private static void cyclostatBaud(Report r) {
        Random rng = new Random(708); int sps = 8, nsym = 400, n = sps * nsym;
        float[] re = new float[n], im = new float[n];
        for (int s = 0; s < nsym; s++) {
            double i0 = (rng.nextBoolean() ? 1 : -1) / Math.sqrt(2), q0 = (rng.nextBoolean() ? 1 : -1) / Math.sqrt(2);
            // Each symbol is held for 8 samples (rectangular pulses), so the symbol rate is 1/8 =
            // 0.125 cycles per sample.
            for (int j = 0; j < sps; j++) { int t = s * sps + j; re[t] = (float) (i0 + rng.nextGaussian() * 0.3); im[t] = (float) (q0 + rng.nextGaussian() * 0.3); }
        }
        Cyclostationary.Cyclic c = Cyclostationary.estimateBaud(re, im, new int[]{1, 2, 3}, 0.030, 0.450, 800, 0.35);
        double truth = 1.0 / sps;
        // Relative error must be under 5%, so the estimate has to lie between 0.11875 and 0.13125.
        boolean ok = Math.abs(c.alpha - truth) / truth < 0.05;
        r.add("Cyclostationary baud", ok, String.format(Locale.US, "est %.4f (true %.4f)", c.alpha, truth));
    }

    private static void harmonicComb(Report r) {
        int fft = 4096, sep = 40;
        Random rng = new Random(11);
        float[] re = new float[fft], im = new float[fft];
        // Real-only signal: the imaginary part is zero, so the spectrum is mirrored about DC.
        for (int t = 0; t < fft; t++) { re[t] = (float) (rng.nextGaussian() * 0.5); im[t] = 0; }
        // Adds cosines at every multiple of 40 bins below 2048, h = 1..51, the last at bin 2040.
        for (int h = 1; h * sep < fft / 2; h++) { double f = h * sep / (double) fft; for (int t = 0; t < fft; t++) re[t] += (float) Math.cos(2 * Math.PI * f * t); }
        int find = HarmonicComb.combAutocorrSpacing(HarmonicComb.powerSpectrum(re, im), 10, 200);
        // A spacing within ±1 bin of 40 passes.
        boolean ok = Math.abs(find - sep) <= 1;
        r.add("Harmonic comb", ok, "spacing " + find + " (true " + sep + ")");
    }

    // --- broadcast-based ----------------------------------------------------

    private static void remoteId(Report r) {
        // First 25-byte message: a 20-character serial copied to offset 2.
        byte[] basic = new byte[25]; basic[0] = 0x02; basic[1] = 0x12; byte[] ser = "1581F6EK230600A1B2C3".getBytes();
        System.arraycopy(ser, 0, basic, 2, 20);
        byte[] loc = new byte[25];
        loc[0] = 0x12; loc[1] = 32; loc[2] = 90; loc[3] = (byte) Math.round(60);
        // Latitude and longitude are stored as degrees×1e7 in little-endian order at offsets 5 and
        // 9; 45.1234567 becomes 451234567.
        le32(loc, 5, (int) Math.round(45.1234567 * 1e7)); le32(loc, 9, (int) Math.round(12.7654321 * 1e7));
        le16(loc, 17, Math.round(120 + 2000));
        // A 53-byte container holds a 3-byte header and both messages back to back at offsets 3
        // and 28. The frame adds two leading bytes, 55 in all.
        byte[] msg = new byte[53]; msg[0] = (byte) 0xF2; msg[1] = 25; msg[2] = 2;
        System.arraycopy(basic, 0, msg, 3, 25); System.arraycopy(loc, 0, msg, 28, 25);
        byte[] frame = new byte[55]; frame[0] = 0x0D; frame[1] = 7; System.arraycopy(msg, 0, frame, 2, 53);
        Detection d = CapabilitySuite.remoteId(frame, "AA:BB:CC:DD:EE:FF", -70);
        // The serial must round-trip exactly and latitude must be within 1e-5 degrees; longitude
        // and the other fields are not checked.
        boolean ok = d != null && "1581F6EK230600A1B2C3".equals(d.getSerialNumber()) && Math.abs(d.getDroneLat() - 45.1234567) < 1e-5;
        r.add("Remote-ID (ASTM F3411)", ok, d != null ? "serial " + d.getSerialNumber() : "no decode");
    }

    private static void fpvWifi(Report r) {
        // Classification uses only the MAC, the SSID, RSSI and frequency. Pass requires the
        // manufacturer to equal the expected vendor string.
        Detection d = CapabilitySuite.wifiAp("60:60:1F:AA:BB:CC", "Mavic Air 2-1A2B3C", -55, 2_412_000_000L);
        r.add("FPV Wi-Fi classifier", d != null && "DJI".equals(d.getManufacturer()), d != null ? "drone AP, vendor " + d.getManufacturer() : "not flagged");
    }

    private static void djiDroneId(Report r) {
        // Writes a 16-character serial at offset 1 of a 53-byte payload.
        byte[] p = new byte[53]; p[0] = 0x02; String sn = "1581F5DKA23400AB"; for (int i = 0; i < 16; i++) p[1 + i] = (byte) sn.charAt(i);
        int dlat = (int) Math.round(41.8902 * 1e7), dlon = (int) Math.round(12.4924 * 1e7), dh = 1200;
        // The drone position is written longitude first (offset 17), then latitude (offset 21),
        // both degrees×1e7, followed by two 16-bit fields.
        le32(p, 17, dlon); le32(p, 21, dlat); le16(p, 25, dh); le16(p, 27, 800);
        int hlat = (int) Math.round((41.8902 - 0.0014) * 1e7), hlon = (int) Math.round(12.49 * 1e7);
        // Two more coordinate pairs follow, latitude first this time, at offsets 29/33 and 37/41.
        le32(p, 29, hlat); le32(p, 33, hlon); le32(p, 37, (int) Math.round((41.8902 - 0.0013) * 1e7)); le32(p, 41, (int) Math.round(12.4901 * 1e7));
        Detection d = CapabilitySuite.djiDroneId(p, "AA:BB:CC:00:11:22", -60);
        // The operator check expects the pair at offset 29: 41.8902 − 0.0014 = 41.8888, within
        // 1e-4 degrees.
        boolean ok = d != null && "1581F5DKA23400AB".equals(d.getSerialNumber()) && Math.abs(d.getDroneLat() - 41.8902) < 1e-4 && Math.abs(d.getOperatorLat() - 41.8888) < 1e-4;
        r.add("DJI DroneID parse", ok, d != null ? "serial " + d.getSerialNumber() + ", pilot loc" : "no decode");
    }

    private static void directionFinder(Report r) {
        Random rng = new Random(1); double truth = 110;
        double[] headings = new double[24], rssi = new double[24];
        // 24 headings 15° apart. RSSI peaks at −52 toward 110° (−60 + 8·cos 0), drops to −68 at
        // 290°, and carries Gaussian noise of σ 1.
        for (int i = 0; i < 24; i++) { headings[i] = 360.0 * i / 24; rssi[i] = -60 + 8 * Math.cos(Math.toRadians(headings[i] - truth)) + rng.nextGaussian(); }
        Detection det = new Detection(Detection.Type.WIFI_DRONE).mac("60:60:1F:00:00:01");
        det = CapabilitySuite.bearing(det, headings, rssi);
        // Wraps the difference into −180..180 before taking its magnitude. Bearing 355 against
        // truth 5 gives (355 − 5 + 540) % 360 − 180 = −10, an error of 10. Errors under 8° pass.
        double err = Math.abs((det.getBearing() - truth + 540) % 360 - 180);
        r.add("Direction finder", err < 8, String.format(Locale.US, "bearing %.0f° (true %.0f°)", det.getBearing(), truth));
    }

    // --- activity-based -----------------------------------------------------

    private static void gpsTracker(Report r) {
        Random rng = new Random(3); double dt = 1.0; int n = (int) (300 / dt);
        // 300 one-second samples of background power 0.02 plus a small non-negative jitter.
        double[] power = new double[n]; for (int i = 0; i < n; i++) power[i] = 0.02 + Math.abs(rng.nextGaussian()) * 0.01;
        int period = 15 * 2;
        // Two-sample bursts near power 1.0 every 30 samples from sample 5 (5, 35, …, 275), ten in
        // all.
        for (int i = 5; i < n; i += period) for (int k = 0; k < 2 && i + k < n; k++) power[i + k] = 1.0 + rng.nextGaussian() * 0.05;
        Detection d = CapabilitySuite.gpsTracker(power, dt, 915_000_000L);
        r.add("GPS tracker beacon", d != null, d != null ? d.getDeviceName() : "no beacon");
    }

    private static void fhss(Report r) {
        Random rng = new Random(3);
        long[] centers = {2_400_000_000L, 2_410_000_000L, 2_425_000_000L, 2_440_000_000L, 2_455_000_000L};
        // Hops visit the channels in the order 0, 2, 4, 1, 3 and then repeat, so 60 hops cover 12
        // cycles.
        int[] seq = {0, 2, 4, 1, 3};
        long t = 0; int n = 60;
        long[] ts = new long[n]; long[] freqs = new long[n];
        // Each step is 4 plus a rounded Gaussian of σ 0.2, which rounds to 0 unless the draw
        // reaches ±2.5σ. Each hop frequency gets σ 50 kHz jitter.
        for (int i = 0; i < n; i++) { ts[i] = t; t += Math.round(rng.nextGaussian() * 0.2) + 4L; freqs[i] = centers[seq[i % seq.length]] + (long) (rng.nextGaussian() * 50_000); }
        Detection d = CapabilitySuite.fhss(ts, freqs, 2_000_000L, 2_440_000_000L);
        r.add("FHSS control link", d != null, d != null ? d.getDeviceName() : "not hopping");
    }

    private static void ismCensus(Report r) {
        int n = 40; double[] pulses = new double[n]; int on = 200, gap = 400;
        // 20 pulse/gap pairs: pulses alternate between 200 and 600 with a fixed 400 gap. Pass
        // requires the reported modulation to contain PWM.
        for (int i = 0; i < n / 2; i++) { pulses[2 * i] = (i % 2 == 0) ? on : 3 * on; pulses[2 * i + 1] = gap; }
        Detection d = CapabilitySuite.ismDevice(pulses, 433_920_000L);
        r.add("ISM census (rtl_433)", d != null && d.getModulationType() != null && d.getModulationType().contains("PWM"), d != null ? d.getModulationType() : "unknown coding");
    }

    // --- simulation-based ---------------------------------------------------

    private static void musicDoa(Report r) {
        // Eight-element line array with 0.5-wavelength spacing and two sources at −20° and 30°,
        // over 300 snapshots.
        int m = 8, snaps = 300, k = 2; double dTrue = 0.5;
        double[] truthDeg = {-20, 30}; Random rng = new Random(11);
        int M = m, T = snaps;
        double[][] xre = new double[M][T], xim = new double[M][T];
        for (int t = 0; t < T; t++) {
            double[] sre = new double[k], sim = new double[k];
            for (int s = 0; s < k; s++) { sre[s] = rng.nextGaussian(); sim[s] = rng.nextGaussian(); }
            for (int mm = 0; mm < M; mm++) {
                double rr = 0, ri = 0;
                for (int s = 0; s < k; s++) {
                    // Per-element phase is 2π·d·m·sin θ. For 30°, sin θ = 0.5, so each element
                    // adds π/2.
                    double psi = 2 * Math.PI * dTrue * mm * Math.sin(Math.toRadians(truthDeg[s]));
                    double c = Math.cos(psi), si = Math.sin(psi);
                    // Multiplies each source's complex amplitude by its steering phase and sums
                    // the sources at this element.
                    rr += sre[s] * c - sim[s] * si; ri += sre[s] * si + sim[s] * c;
                }
                xre[mm][t] = rr + rng.nextGaussian() * 0.05; xim[mm][t] = ri + rng.nextGaussian() * 0.05;
            }
        }
        Detection d = CapabilitySuite.doa(xre, xim, k, dTrue, 2_440_000_000L);
        // Passes if the single reported bearing matches either source within 3°.
        boolean ok = d != null && (Math.abs(d.getBearing() - (-20f)) < 3 || Math.abs(d.getBearing() - 30f) < 3);
        r.add("MUSIC DoA (array)", ok, d != null ? d.getDeviceName() : "no bearing");
    }

    private static void ocusyncBurst(Report r) {
        Random rng = new Random(11);
        int n = 2600; double bw = 15_360_000d;
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++) { re[i] = rng.nextGaussian() * 0.02; im[i] = rng.nextGaussian() * 0.02; }
        int fft = 64, cp = 16, nbursts = 20;
        for (int b = 0; b < nbursts; b++) {
            float[] fr = new float[fft], fi = new float[fft];
            for (int k = 0; k < fft; k++) { fr[k] = rng.nextBoolean() ? 1 : -1; fi[k] = rng.nextBoolean() ? 1 : -1; }
            Fft.fft(fr, fi, true);
            float sc = (float) Math.sqrt(fft);
            // 20 OFDM symbols of 80 samples placed back to back from sample 500. The last ends at
            // 2100, inside the 2600-sample record.
            int off = 500 + b * 80;
            // Symbol samples overwrite the noise instead of adding to it, so the burst region
            // holds no noise.
            for (int t = 0; t < cp; t++) { re[off + t] = fr[fft - cp + t] * sc; im[off + t] = fi[fft - cp + t] * sc; }
            for (int t = 0; t < fft; t++) { re[off + cp + t] = fr[t] * sc; im[off + cp + t] = fi[t] * sc; }
        }
        Detection d = CapabilitySuite.ocusyncBurst(re, im, bw, 2_440_000_000L);
        boolean ok = d != null && d.getDeviceName() != null && d.getDeviceName().contains("DJI drone");
        r.add("OcuSync burst extract", ok, d != null ? d.getDeviceName() : "no burst");
    }

    private static void fpvVideo(Report r) {
        // 15 ms at 8 MS/s is 120000 samples.
        Random rng = new Random(11); double fs = 8_000_000d; int n = (int) (fs * 0.015);
        double spacing = 508.45303165120123; // NTSC H-sync spacing in samples
        double[] power = new double[n]; for (int i = 0; i < n; i++) power[i] = rng.nextGaussian() * 0.1;
        for (int line = 0; line * spacing < n; line++) { int c = (int) Math.round(line * spacing); for (int k = 0; k < 3 && c + k < n; k++) power[c + k] -= 1.0; }
        Detection d = CapabilitySuite.fpvVideo(power, fs, 5_800_000_000L);
        boolean ok = d != null && d.getDeviceName() != null && d.getDeviceName().contains("NTSC");
        r.add("Analog FPV video", ok, d != null ? d.getDeviceName() : "no video");
    }

    private static void cellularDrone(Report r) {
        CellularDroneHeuristic.Evidence e = new CellularDroneHeuristic.Evidence();
        // All four evidence flags are set and the duty cycle is 0.9. Pass only checks that a
        // detection comes back.
        e.corroboratingDroneId = true; e.emitterAirborne = true; e.persistentUplink = true; e.cellDetectedNearby = true; e.uplinkDutyCycle = 0.9;
        Detection d = CapabilitySuite.cellularDrone(e, 800_000_000L);
        r.add("Cellular-drone heuristic", d != null, d != null ? d.getDeviceName() : "below threshold");
    }

    private static void multilateration(Report r) {
        // Sensors sit at the corners of a 1000-unit square, with the source at (640, 380).
        double[][] sensors = {{0, 0}, {1000, 0}, {0, 1000}, {1000, 1000}};
        double srcX = 640, srcY = 380, c = 299_792_458.0;
        double[] tdoa = new double[4];
        double d0 = Math.hypot(srcX - sensors[0][0], srcY - sensors[0][1]);
        // Differences are taken against sensor 0, so tdoa[0] is 0. For sensor 1, hypot(360, 380) ≈
        // 523.45 minus d0 ≈ 744.31 gives −220.86 m, about −737 ns.
        for (int i = 0; i < 4; i++) tdoa[i] = (Math.hypot(srcX - sensors[i][0], srcY - sensors[i][1]) - d0) / c;
        Multilateration.Fix fix = Multilateration.solveTdoa(sensors, tdoa);
        double err = Math.hypot(fix.x - srcX, fix.y - srcY);
        // The inputs have no noise, so pass requires convergence and a position error under 1 m.
        r.add("Multilateration (TDOA)", fix.converged && err < 1.0, String.format(Locale.US, "fix (%.0f,%.0f)", fix.x, fix.y));
    }

    private static void targetTracker(Report r) {
        TargetTracker t = new TargetTracker(60_000);
        t.setGeofence(41.89, 12.492, 300);
        for (int i = 0; i < 3; i++) {
            Detection d = new Detection(Detection.Type.BLE_REMOTE_ID).threat(Detection.ThreatLevel.HIGH);
            // Three reports share serial DRONE-A and step south 0.01° at a time, 5000 apart in
            // time: 41.91, 41.90, 41.89. Only the last sits on the fence centre; the first two are
            // about 2.2 km and 1.1 km north of it.
            d.setSerialNumber("DRONE-A"); d.droneLocation(41.910000000000004 - 0.01 * i, 12.492, 100);
            t.update(d, 1000 + i * 5000);
        }
        int breaches = t.drainBreaches().size();
        // Expects the three updates to share one track and drainBreaches to return exactly one
        // entry.
        r.add("Target tracker + geofence", t.trackCount() == 1 && breaches == 1, t.trackCount() + " track, " + breaches + " breach");
    }

    // --- learned models -----------------------------------------------------

    private static void amcTransformer(Report r) {
        AmcTransformerModel model = new AmcTransformerModel();
        // Without loaded weights the check is recorded as FAIL and no samples are drawn.
        if (!model.isLoaded()) {
            r.add("AMC transformer", false, "weights not bundled (falls back to cumulants)");
            return;
        }
        Random rng = new Random(2026);
        int correct = 0, total = 400;
        for (int k = 0; k < total; k++) {
            int cls = rng.nextInt(4);
            double[][] s = amcSample(cls, rng);
            // The class index must equal the ordinal of the returned modulation, so the order of
            // the cases in amcSample has to match the enum's order.
            if (model.classify(s[0], s[1]).mod.ordinal() == cls) correct++;
        }
        double acc = correct * 100.0 / total;
        // The threshold acc > 90 means at least 361 correct out of 400; 360 gives exactly 90 and
        // fails.
        r.add("AMC transformer", acc > 90, String.format(Locale.US, "%.0f%% on 4-class synthetic", acc));
    }

    // One synthetic 384-sample window of BPSK (0), QPSK (1), 8PSK (2) or 16QAM (3)
    // with random carrier offset, phase, gain and noise level.
    private static double[][] amcSample(int mod, Random rng) {
        int n = 384;
        // Carrier offset is up to ±0.02 cycles per sample.
        double cfo = (rng.nextDouble() * 2 - 1) * 0.02, phi0 = rng.nextDouble() * 2 * Math.PI;
        // Noise σ per component is 10^(−snr/20)/√2, with snr drawn from 4 to 20 dB; 10 dB gives
        // 0.316/1.414 ≈ 0.224. The gain of 0.6 to 1.4 then moves the effective SNR.
        double nstd = Math.pow(10, -(4 + rng.nextDouble() * 16) / 20.0) / Math.sqrt(2), gain = 0.6 + rng.nextDouble() * 0.8;
        double[] re = new double[n], im = new double[n];
        for (int t = 0; t < n; t++) {
            double sr, si;
            if (mod == 0) { sr = (rng.nextInt(2) == 0) ? 1.0 : -1.0; si = 0; }
            else if (mod == 1) { sr = ((rng.nextInt(2) * 2 - 1)) / Math.sqrt(2); si = ((rng.nextInt(2) * 2 - 1)) / Math.sqrt(2); }
            else if (mod == 2) {
                double a = 2 * Math.PI * rng.nextInt(8) / 8.0; sr = Math.cos(a); si = Math.sin(a);
            } else {
                // Levels ±1 and ±3 average a power of 5 per axis and 10 over both axes, so
                // dividing by √10 gives unit mean power, like the other constellations.
                double[] lv = {-3, -1, 1, 3}; sr = lv[rng.nextInt(4)] / Math.sqrt(10); si = lv[rng.nextInt(4)] / Math.sqrt(10);
            }
            double ph = phi0 + 2 * Math.PI * cfo * t, c = Math.cos(ph), s = Math.sin(ph);
            // Rotates the symbol by the running phase before applying gain and noise.
            double xr = sr * c - si * s, xi = sr * s + si * c;
            re[t] = xr * gain + rng.nextGaussian() * nstd; im[t] = xi * gain + rng.nextGaussian() * nstd;
        }
        return new double[][] { re, im };
    }

    // --- cross-feature live wiring ------------------------------------------

    private static void surveyFusionWiring(Report r) {
        // (1) off-net detection -> tracker -> geofence, via the fusion chokepoint.
        SurveyFusion fusion = new SurveyFusion(60_000);
        fusion.setGeofence(41.89, 12.492, 300);
        Detection d = new Detection(Detection.Type.BLE_REMOTE_ID).threat(Detection.ThreatLevel.HIGH);
        // 41.8905 is about 56 m north of the fence centre, so this first ingest alone is expected
        // to return a GEOFENCE-named detection and create one track.
        d.setSerialNumber("WIRE-A"); d.droneLocation(41.8905, 12.492, 100);
        Detection printed = fusion.ingest(d, 1000);
        boolean geofenceWired = printed != null && printed.getDeviceName().contains("GEOFENCE") && fusion.trackCount() == 1;

        // (2) OOK pulse train -> dwell analysis -> ISM device chain.
        float[] re = new float[2048], im = new float[2048];
        int pos = 0; boolean active = false;
        // Trace of this loop: on 0–99, off to 299; on 300–599, off to 799; on 800–899, off to
        // 1099; on 1100–1399, off to 1599. At 1600 the loop stops, leaving four pulses of 100 and
        // 300 samples separated by 200-sample gaps.
        while (pos < 1348) {
            int len = active ? 300 : 100; active = !active;
            for (int i = 0; i < len && pos < 2048; i++, pos++) { re[pos] = 2f; im[pos] = 0f; }
            for (int i = 0; i < 200 && pos < 2048; i++, pos++) { re[pos] = 0f; im[pos] = 0f; }
        }
        SurveyFusion fusion2 = new SurveyFusion(60_000);
        boolean chainFired = false;
        // Passes if any detection from the dwell has a name containing "ISM device"; other
        // detections are ignored.
        for (Detection x : fusion2.onDwell(re, im, 2_048_000.0, 433_920_000L, 0L, 0.0, false)) if (x.getDeviceName() != null && x.getDeviceName().contains("ISM device")) chainFired = true;
        r.add("Live wiring (SurveyFusion)", geofenceWired && chainFired, "geofence breach + OOK→ISM feeder");
    }

    // --- RF fingerprinting / SEI --------------------------------------------

    private static void rfFingerprintSei(Report r) {
        // Two bursts from the same emitter model (the second with a slightly different
        // carrier offset) and one burst from a clearly different emitter model.
        Random rng = new Random(5);
        // a and a2 share every parameter except df (0.0001 vs 0.00012), while b differs in all the
        // others. All three draw from one Random, so reordering these calls changes every later
        // burst.
        double[][] a = seiBurst(0.0012, 20, 1.0, 0.010, 0.060, 0.10, rng, 0.0001);
        double[][] a2 = seiBurst(0.0012, 20, 1.0, 0.010, 0.060, 0.10, rng, 0.00012);
        double[][] b = seiBurst(-0.0018, 40, 2.0, 0.030, 0.180, 0.04, rng, 0.0001);
        RfFingerprint.Fingerprint fa = RfFingerprint.extract(a[0], a[1], 2_048_000);
        RfFingerprint.Fingerprint fa2 = RfFingerprint.extract(a2[0], a2[1], 2_048_000);
        RfFingerprint.Fingerprint fb = RfFingerprint.extract(b[0], b[1], 2_048_000);
        double same = RfFingerprint.similarity(fa, fa2);
        double diff = RfFingerprint.similarity(fa, fb);
        // (1) ranking AND (2) absolute-floor gate: enroll the reference emitter, then a
        // same-unit second visit must identify confidently while a different unit must not.
        EmitterIdBook book = new EmitterIdBook(120_000);
        // Only A is enrolled, so identify on fb has to come back not confident.
        book.enroll("A", fa);
        boolean gated = book.identify(fa2).confident && !book.identify(fb).confident;
        // Pass requires the same-unit score to beat the different-unit score by more than 0.08,
        // and the gate to hold as well.
        boolean pass = same > diff + 0.08 && gated;
        r.add("RF fingerprint / SEI", pass, String.format(Locale.US,
                "same %.2f > diff %.2f, enrolled-ID gated (same-session)", same, diff));
    }

    // QPSK burst: power-law ramp over the first `decay` samples (exponent L), then
    // 3000 samples with linear droop, phase random walk and cubic amplitude distortion.
    private static double[][] seiBurst(double f0, int decay, double L, double phaseRms, double w3,
                                       double droop, Random rng, double df) {
        int n = decay + 3000; double[] re = new double[n], im = new double[n];
        // Noise σ = 10^−0.9/√2 ≈ 0.089 per component, a total noise power of 10^−1.8 ≈ 0.016,
        // about 18 dB below the unit-power signal.
        double sigma = Math.pow(10, -0.9) / Math.sqrt(2), walk = 0, cr = 0, ci = 0;
        for (int t = 0; t < n; t++) {
            // Draws a new QPSK symbol every 4 samples; cr and ci hold their values in between.
            if (t % 4 == 0) { cr = (rng.nextInt(2) * 2 - 1) / Math.sqrt(2); ci = (rng.nextInt(2) * 2 - 1) / Math.sqrt(2); }
            double env = (t < decay) ? Math.pow((double) t / decay, L) : 1.0;
            // Droop lowers the envelope linearly from 1 toward 1 − droop at the last sample, e.g.
            // about 0.90 for droop 0.10.
            if (t >= decay) env *= 1.0 - (t - decay) * droop / 3000;
            walk += rng.nextGaussian() * phaseRms;
            double ph = 2 * Math.PI * (f0 + df) * t + walk, co = Math.cos(ph), si = Math.sin(ph);
            double xr = cr * co - ci * si, xi = cr * si + ci * co, mag2 = xr * xr + xi * xi;
            // QPSK symbols have unit magnitude and the rotation keeps it, so mag2 is 1 and this
            // step scales by 1 + w3: 1.06 with the first emitter's settings and 1.18 with the
            // second's.
            double yr = xr + w3 * mag2 * xr, yi = xi + w3 * mag2 * xi;
            re[t] = yr * env + rng.nextGaussian() * sigma; im[t] = yi * env + rng.nextGaussian() * sigma;
        }
        return new double[][] { re, im };
    }

    // --- helpers ------------------------------------------------------------

    private static double nearest(double[] arr, double t) {
        // Returns the smallest absolute distance from t to any entry. An empty array yields 1e9,
        // which fails the tolerance in superRes.
        double best = 1e9; for (double v : arr) best = Math.min(best, Math.abs(v - t)); return best;
    }
    /**
     * Writes low byte first: 0xABCD becomes CD AB 00 00. The byte casts keep only the low 8 bits
     * of each shift.
     */
    private static void le32(byte[] buf, int off, int v) {
        buf[off] = (byte) v; buf[off + 1] = (byte) (v >> 8); buf[off + 2] = (byte) (v >> 16); buf[off + 3] = (byte) (v >> 24);
    }
    /**
     * Writes the two-byte little-endian form; any bits of v above 16 are dropped.
     */
    private static void le16(byte[] buf, int off, int v) {
        buf[off] = (byte) v; buf[off + 1] = (byte) (v >> 8);
    }
}

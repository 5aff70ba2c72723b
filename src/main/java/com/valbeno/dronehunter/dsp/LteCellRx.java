package com.valbeno.dronehunter.dsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Standalone LTE cell search: PSS time-domain slide -> SSS frequency check -> CRS-based
// channel estimate -> PBCH hard-bit extraction. Also yields the cell identity
// (PCI = 3*NID1 + NID2).
public final class LteCellRx {
    private LteCellRx() {}

    public static final double LTE_RATE = 1.92e6;     // LTE FFT-128 rate
    public static final int FFT = 128, CP = 9;
    public static final int SAMPLE_RATE = 2_048_000;  // SDR clock; resamples to LTE_RATE

    public static final int[] ZC_ROOT = {25, 29, 34}; // LTE PSS NID2=0,1,2 root indices

    // ----- m-sequences (for the SSS) -----
    private static final int[] S_SEQ = mSeq(2);
    private static final int[] C_SEQ = mSeq(4);
    private static final int[] Z_SEQ = mSeq(11);

    /** FFT bin for PBCH-band subcarrier index k in [0,72): DC is skipped, negatives wrap to N+k. */
    private static int windowBin(int k) {
        // Example: k=0 maps to bin 92, k=35 to bin 127, k=36 to bin 1; bin 0 (DC) is never used.
        int f = (k < 36) ? k - 36 : k - 35;
        return (f < 0) ? f + FFT : f;
    }

    // ----- PSS time-domain reference: 62 ZC bins mapped to the FFT window -----
    /** Per-NID2 time-domain PSS FFT windows (real re, im), each length FFT. */
    public static float[][] pssTimeRef(int nid2Idx) {
        int zc = ZC_ROOT[nid2Idx];
        double[] fre = new double[62], fim = new double[62];
        for (int k = 0; k < 62; k++) {
            double arg;
            // For k >= 31 the sequence index is k+1, so index 31 is dropped and 62 of the 63
            // values remain.
            if (k <= 30)
                arg = -Math.PI * zc * k * (k + 1) / 63.0;          // LTE ZC formula
            else
                arg = -Math.PI * zc * (k + 1) * (k + 2) / 63.0;
            fre[k] = Math.cos(arg); fim[k] = Math.sin(arg);
        }
        float[] re = new float[FFT], im = new float[FFT];
        for (int k = 0; k < 62; k++) {
            // This fills bins -31..-1 and 1..31 and leaves DC at zero, the same layout detectCell
            // uses to pull the SSS bins.
            int bin = (k < 31) ? (k - 31) : (k - 30);              // ZC centre -> DC, wrap
            if (bin < 0) bin += FFT;
            re[bin] = (float) fre[k]; im[bin] = (float) fim[k];    // ZC centre bin = DC
        }
        Fft.fft(re, im, true);                                     // inverse FFT
        return new float[][]{re, im};
    }

    public static final class Pss {
        public boolean present;
        public int nid2 = -1, position = -1;   // position = index of first PSS IFFT sample
        public double metric;
    }

    /**
     * Slide the 3 time-domain PSS references over the 1.92 Msps baseband and
     * return the best correlation (normalized |corr|^2/(Ep*Es)).
     */
    public static Pss detectPss(float[] i, float[] q, int n, double minMetric) {
        // Copying keeps DC removal and resampling off the caller's arrays; an n beyond the input
        // length pads with zeros.
        float[] ri = Arrays.copyOf(i, n), rq = Arrays.copyOf(q, n);
        Dsp.removeDc(ri, rq, n);                        // strip the DC spike
        float[][] rf = Dsp.resampleComplex(ri, rq, SAMPLE_RATE, LTE_RATE);
        float[] si = rf[0], sq = rf[1];
        int len = si.length;
        Pss best = new Pss();
        // Too short for one window: present stays false and nid2 and position stay -1.
        if (len < FFT + 1) return best;
        float[][] refI = new float[3][], refQ = new float[3][];
        double[] ep = new double[3];
        for (int r = 0; r < 3; r++) {
            float[][] rf2 = pssTimeRef(r);
            refI[r] = rf2[0]; refQ[r] = rf2[1];
            double e = 0;
            for (int k = 0; k < FFT; k++) e += refI[r][k] * refI[r][k] + refQ[r][k] * refQ[r][k];
            ep[r] = e;
        }
        for (int k = 0; k + FFT <= len; k++) {
            double es = 0;
            for (int j = 0; j < FFT; j++) es += si[k + j] * si[k + j] + sq[k + j] * sq[k + j];
            // An all-zero window would divide by zero, so it is skipped.
            if (es <= 0) continue;
            for (int r = 0; r < 3; r++) {
                double cr = 0, ci = 0;
                for (int j = 0; j < FFT; j++) {          // corr = sum(sig * conj(ref))
                    float sa = si[k + j], sb = sq[k + j], ra = refI[r][j], rb = refQ[r][j];
                    cr += sa * ra + sb * rb;
                    ci += sb * ra - sa * rb;
                }
                // By Cauchy-Schwarz the metric lies in [0,1], independent of signal level and of
                // the inverse FFT's scaling.
                double m = (cr * cr + ci * ci) / (ep[r] * es);
                // Strict > keeps the earliest offset and lowest NID2 on ties; if nothing exceeds
                // 0, nid2 and position stay -1.
                if (m > best.metric) {
                    best.metric = m; best.nid2 = r; best.position = k;
                }
            }
        }
        // With minMetric at or below 0 this is true even when nid2 stayed -1.
        best.present = best.metric >= minMetric;
        return best;
    }

    // ----- SSS (m-sequences over the 62 subcarriers) -----

    /** Length-31 {-1,+1} m-sequence; the low 4 bits of poly select the feedback taps. */
    private static int[] mSeq(int poly) {
        int[] x = new int[31];
        int[] init = {0, 0, 0, 0, 1};
        System.arraycopy(init, 0, x, 0, 5);
        // x(i+5) is x(i) XOR the selected taps: poly 2 adds x(i+2), poly 4 adds x(i+3), poly 11
        // adds x(i+1), x(i+2) and x(i+4).
        for (int i = 0; i < 26; i++) {
            int v = x[i];
            if ((poly & (1 << 0)) != 0) v ^= x[i + 1];
            if ((poly & (1 << 1)) != 0) v ^= x[i + 2];
            if ((poly & (1 << 2)) != 0) v ^= x[i + 3];
            if ((poly & (1 << 3)) != 0) v ^= x[i + 4];
            x[i + 5] = v & 1;
        }
        int[] s = new int[31];
        for (int i = 0; i < 31; i++) s[i] = 1 - 2 * x[i];   // 0->+1, 1->-1
        return s;
    }

    /** 62-element SSS reference for (NID1, NID2, subframe in {0,5}) at even/odd positions. */
    public static double[] sssSeq(int nid1, int nid2, int subframe) {
        // Example: nid1 = 30 gives qAll 1, mPrime 31, m0 0, m1 2; nid1 = 0 gives m0 0, m1 1.
        int qAll = (nid1 + ((nid1 / 30) * ((nid1 / 30) + 1) / 2)) / 30;
        int qpp = qAll * (qAll + 1) / 2;
        int mPrime = nid1 + qpp;
        int m0 = mPrime % 31;
        int m1 = (m0 + mPrime / 31 + 1) % 31;
        double[] d = new double[62];
        for (int n = 0; n < 31; n++) {
            int s0 = S_SEQ[(n + m0) % 31], s1 = S_SEQ[(n + m1) % 31];
            int c0 = C_SEQ[(n + nid2) % 31], c1 = C_SEQ[(n + nid2 + 3) % 31];
            int z0 = Z_SEQ[(n + (m0 % 8)) % 31], z1 = Z_SEQ[(n + (m1 % 8)) % 31];
            // Any subframe other than 0 takes the subframe-5 ordering.
            if (subframe == 0) {
                d[2 * n] = s0 * c0;
                d[2 * n + 1] = s1 * c1 * z0;
            } else {
                d[2 * n] = s1 * c0;
                d[2 * n + 1] = s0 * c1 * z1;
            }
        }
        return d;
    }

    public static final class Sss {
        public int nid1 = -1, subframe = -1;
        public double metric;
    }

    /** Best-matching NID1 + subframe over both subframe hypotheses. */
    public static Sss detectSss(float[] raI, float[] raQ, int nid2) {
        Sss best = new Sss();
        double re = 0;
        for (int k = 0; k < 62; k++) re += raI[k] * raI[k] + raQ[k] * raQ[k];
        // Zero energy in the 62 bins leaves nid1 and subframe at -1.
        if (re <= 0) return best;
        // Ties keep the first hit: subframe 0 before 5, lower NID1 first.
        for (int sf : new int[]{0, 5}) {
            for (int nid1 = 0; nid1 < 168; nid1++) {
                double[] ref = sssSeq(nid1, nid2, sf);
                double cr = 0, ci = 0, er = 0;
                for (int k = 0; k < 62; k++) {
                    cr += raI[k] * ref[k];
                    ci += raQ[k] * ref[k];
                    er += ref[k] * ref[k];
                }
                double m = (cr * cr + ci * ci) / (er * re);
                if (m > best.metric) {
                    best.metric = m; best.nid1 = nid1; best.subframe = sf;
                }
            }
        }
        return best;
    }

    /**
     * NID1 0..167 and NID2 0..2 give 0..503, e.g. nid1 30 and nid2 2 give 92; a nid1 of -1 gives a
     * negative result.
     */
    public static int pci(int nid1, int nid2) { return 3 * nid1 + nid2; }

    // ----- full cell search -----

    public static final class Cell {
        public boolean present;
        public double pssMetric;
        public int nid2 = -1, nid1 = -1, pci = -1, subframe = -1;
        public double sssMetric;
        public int[] pbchBits;     // hard PBCH/MIB channel bits (null if unavailable)
    }

    /** PSS detect (on 1.92M baseband) -> SSS (frequency domain) -> PCI. */
    public static Cell detectCell(float[] i, float[] q, int n, double minMetric) {
        Cell cell = new Cell();
        float[] ri = Arrays.copyOf(i, n), rq = Arrays.copyOf(q, n);
        Dsp.removeDc(ri, rq, n);
        float[][] rf = Dsp.resampleComplex(ri, rq, SAMPLE_RATE, LTE_RATE);
        float[] si = rf[0], sq = rf[1];
        int len = si.length;
        if (len < FFT + 1) return cell;
        // PSS over the (DC-flattened) signal
        float[][] refI = new float[3][], refQ = new float[3][];
        double[] ep = new double[3];
        for (int r = 0; r < 3; r++) {
            float[][] rf2 = pssTimeRef(r);
            refI[r] = rf2[0]; refQ[r] = rf2[1];
            double e = 0;
            for (int k = 0; k < FFT; k++) e += refI[r][k] * refI[r][k] + refQ[r][k] * refQ[r][k];
            ep[r] = e;
        }
        // This repeats the detectPss search inline so bestK is kept for the SSS and PBCH steps.
        int bestNid2 = -1, bestK = -1; double metric = 0;
        for (int k = 0; k + FFT <= len; k++) {
            double es = 0;
            for (int j = 0; j < FFT; j++) es += si[k + j] * si[k + j] + sq[k + j] * sq[k + j];
            if (es <= 0) continue;
            for (int r = 0; r < 3; r++) {
                double cr = 0, ci = 0;
                for (int j = 0; j < FFT; j++) {
                    float sa = si[k + j], sb = sq[k + j], ra = refI[r][j], rb = refQ[r][j];
                    cr += sa * ra + sb * rb;
                    ci += sb * ra - sa * rb;
                }
                double m = (cr * cr + ci * ci) / (ep[r] * es);
                if (m > metric) { metric = m; bestNid2 = r; bestK = k; }
            }
        }
        cell.nid2 = bestNid2; cell.pssMetric = metric;
        cell.present = metric >= minMetric;
        if (!cell.present) return cell;
        // SSS symbol: one OFDM symbol (FFT + CP) before the PSS
        int st = bestK - (FFT + CP);
        // Too close to the buffer start: the cell stays present, but nid1 and pci stay -1 and
        // pbchBits stays null.
        if (st < 0) return cell;
        float[] rwI = new float[FFT], rwQ = new float[FFT];
        for (int j = 0; j < FFT; j++) { rwI[j] = si[st + j]; rwQ[j] = sq[st + j]; }
        Fft.fft(rwI, rwQ, false);
        float[] raI = new float[62], raQ = new float[62];
        int idx = 0;
        // Same bin layout as pssTimeRef: k=-31 maps to bin 97, DC is skipped, and 62 bins are
        // taken.
        for (int k = -31; k <= 31; k++) {
            if (k == 0) continue;
            int b = (k < 0) ? k + FFT : k;
            raI[idx] = rwI[b]; raQ[idx] = rwQ[b]; idx++;
        }
        Sss sss = detectSss(raI, raQ, bestNid2);
        cell.nid1 = sss.nid1; cell.subframe = sss.subframe; cell.sssMetric = sss.metric;
        cell.pci = pci(sss.nid1, bestNid2);
        // PBCH demod (channel from CRS) -> hard channel bits
        if (cell.subframe == 0 && bestK + (5 * (FFT + CP)) <= len) {
            cell.pbchBits = extractPbchBits(si, sq, bestK, cell.pci);
        }
        return cell;
    }

    // ----- CRS / PBCH (MIB) -----

    /** LTE QPSK CRS values (re, im) for sequence indices start..start+count-1. */
    static float[][] crsRef(int cellId, int nslot, int lsym, int start, int count) {
        int cinit = crsCinit(cellId, nslot, lsym);
        // Each QPSK value uses two sequence bits, so the sequence must cover 2*(start+count) bits.
        int[] c = LteMib.goldSeq(cinit, 2 * (start + count));
        float[] re = new float[count], im = new float[count];
        float a = (float) (1.0 / Math.sqrt(2));
        for (int k = 0; k < count; k++) {
            re[k] = a * (1 - 2 * c[2 * (start + k)]);
            im[k] = a * (1 - 2 * c[2 * (start + k) + 1]);
        }
        return new float[][]{re, im};
    }

    // CRS sequence offset of the 12 reference signals inside the central 72 subcarriers
    private static final int CRS_M_CENTER_START = 104;
    private static int crsCinit(int cellId, int nslot, int lsym) {
        // The products are taken in long, then masked to 31 bits so the init is never negative.
        return (int) ((((7 * (nslot + 1) + lsym + 1) * (2 * (long) cellId + 1)) * 1024
                + 2 * (long) cellId + 1) & 0x7FFFFFFFL);
    }

    /**
     * Hard PBCH channel bits (signs of the equalized QPSK symbols) from the four symbols
     * after the PSS; the port-0 CRS in the first symbol give the channel estimate.
     */
    static int[] extractPbchBits(float[] sr, float[] si, int timing, int cellId) {
        // The double modulo keeps shift in 0..5 for a negative cellId, e.g. -1 gives 5.
        int nre = 72, shift = (cellId % 6 + 6) % 6, ncrs = 12, nEst = 1;
        float[] estRe = new float[ncrs], estIm = new float[ncrs];
        boolean[] hasEst = new boolean[ncrs];
        for (int lt = 0; lt < nEst; lt++) {
            int start = timing + 137 * (1 + lt);      // slot1 symbol 0 (port-0 CRS)
            if (start + FFT > sr.length) continue;
            float[] raI = new float[FFT], raQ = new float[FFT];
            for (int x = 0; x < FFT; x++) { raI[x] = sr[start + x]; raQ[x] = si[start + x]; }
            Fft.fft(raI, raQ, false);
            float[][] ref = crsRef(cellId, 1, lt, CRS_M_CENTER_START, ncrs);
            for (int c = 0; c < ncrs; c++) {
                // One port-0 CRS per 6-subcarrier block: shift 2 puts it at c*6+2, and it
                // feeds block c's estimate.
                int[] pos = {c * 6 + shift};
                double er = 0, ei = 0;
                for (int p = 0; p < pos.length; p++) {             // Y * conj(ref)
                    int b = windowBin(pos[p]);
                    double yr = raI[b], yi = raQ[b], rr = ref[0][c], ri = ref[1][c];
                    er += yr * rr + yi * ri;
                    ei += yi * rr - yr * ri;
                }
                estRe[c] += (float) (er / pos.length);
                estIm[c] += (float) (ei / pos.length);
                hasEst[c] = true;
            }
        }
        for (int i = 0; i < ncrs; i++) {
            estRe[i] /= nEst; estIm[i] /= nEst;      // average the estimate symbols
        }
        List<Integer> bits = new ArrayList<>();
        for (int lt = 0; lt < 4; lt++) {          // PBCH spans slot1 symbols 0..3
            int start = timing + 137 * (1 + lt);
            // A symbol running past the buffer ends extraction, so fewer bits come back.
            if (start + FFT > sr.length) break;
            float[] raI = new float[FFT], raQ = new float[FFT];
            for (int x = 0; x < FFT; x++) { raI[x] = sr[start + x]; raQ[x] = si[start + x]; }
            Fft.fft(raI, raQ, false);
            boolean crsSym = (lt == 0 || lt == 1);
            for (int re = 0; re < nre; re++) {
                // Those CRS positions carry no PBCH data, so symbols 0 and 1 yield 48 REs each
                // while symbols 2 and 3 yield 72.
                if (crsSym && (re % 6 == shift || re % 6 == (shift + 3) % 6)) continue;   // CRS
                int bIdx = re / 6;
                int b = windowBin(re);
                double yr = raI[b], yi = raQ[b];
                if (hasEst[bIdx]) {
                    double hr = estRe[bIdx], hi = estIm[bIdx], den = hr * hr + hi * hi;
                    // Y*conj(H)/|H|^2; the guard leaves a near-zero estimate unequalized instead
                    // of dividing by it.
                    if (den > 1e-9) {                  // zero-forcing equalize
                        double nr = (yr * hr + yi * hi) / den;
                        yi = (yi * hr - yr * hi) / den;
                        yr = nr;
                    }
                }
                bits.add(yr >= 0 ? 0 : 1);
                bits.add(yi >= 0 ? 0 : 1);
            }
        }
        int[] out = new int[bits.size()];
        for (int idx = 0; idx < out.length; idx++) out[idx] = bits.get(idx);
        return out;
    }
}

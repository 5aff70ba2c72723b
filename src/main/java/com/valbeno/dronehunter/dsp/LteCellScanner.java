package com.valbeno.dronehunter.dsp;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * LTE cell census: dwells on every LTE downlink channel of {@link EarfcnTable} the radio can
 * tune, runs the {@link LteCellRx} cell search (PSS, SSS, then PBCH/{@link LteMib}) on each
 * capture and reports every cell found (PCI, frequency, strength) to the bus, whose log
 * keeps them. The PSS sits on the carrier centre, so only exact 100 kHz-raster channels are
 * dwelt on.
 */
public class LteCellScanner extends DwellScanner {
    private static final String TAG = "LteCellScanner";

    static final int SAMPLE_RATE = LteCellRx.SAMPLE_RATE;
    /** Capture per channel: a PSS repeats every 5 ms, so two or more land in it. */
    private static final int CAPTURE_MS = 12;
    private static final int DWELL_MS = 40;
    /** Same PSS acceptance as the RF survey's cell check. */
    private static final double MIN_METRIC = 0.30;
    private static final long REPOST_MS = 120_000L;

    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);

    public LteCellScanner() { super(TAG, SAMPLE_RATE, SAMPLE_RATE / 1000 * CAPTURE_MS * 2, DWELL_MS); }

    @Override protected long[] centers(RtlSdrManager radio) { return channels(radio.minFrequencyHz(), radio.maxFrequencyHz()); }

    @Override protected void decode(byte[] iq, int len, long centerHz) { decodeDwell(iq, len, centerHz); }

    /** Distinct downlink centres of the EARFCN table within [lo, hi]. */
    static long[] channels(long lo, long hi) {
        Set<Long> out = new LinkedHashSet<>();
        for (int e = 0; e <= 70_000; e++) {
            long f = EarfcnTable.dlHz(e);
            if (f >= lo && f <= hi) out.add(f);
        }
        long[] a = new long[out.size()];
        int i = 0;
        for (long f : out) a[i++] = f;
        Arrays.sort(a);
        return a;
    }

    /**
     * Run the cell search over one capture of cu8 IQ at {@link #SAMPLE_RATE} on
     * {@code centerHz}; posts and returns the cell, or null when no PSS was found.
     */
    public LteCellRx.Cell decodeDwell(byte[] iq, int len, long centerHz) {
        int n = len / 2;
        if (n < LteCellRx.FFT * 4) return null;
        float[] re = new float[n], im = new float[n];
        double pw = 0;
        for (int i = 0; i < n; i++) {
            re[i] = ((iq[2 * i] & 0xFF) - 127.5f) / 127.5f;
            im[i] = ((iq[2 * i + 1] & 0xFF) - 127.5f) / 127.5f;
            pw += re[i] * re[i] + im[i] * im[i];
        }
        LteCellRx.Cell c = LteCellRx.detectCell(re, im, n, MIN_METRIC);
        if (!c.present) return null;
        float dbfs = (float) (10 * Math.log10(pw / n + 1e-12));
        boolean full = c.pci >= 0;
        String mib = "";
        if (full && c.pbchBits != null && c.pbchBits.length >= 120) {
            LteMib.Result r = LteMib.decodePbch(Arrays.copyOf(c.pbchBits, 120), c.pci);
            if (r.valid) mib = " | MIB: " + r.mib.summary();
        }
        String id = full ? "PCI " + c.pci : "sector " + c.nid2;
        String s = String.format(Locale.US, "LTE cell %s @ %.1f MHz (band %s), %.1f dBFS, PSS %.2f%s",
                id, centerHz / 1e6, bandName(centerHz), dbfs, c.pssMetric, mib);
        Log.i(TAG, s);
        if (throttle.dueToPost(centerHz + "|" + id, System.currentTimeMillis())) {
            DetectionBus.get().post(new BusDetection(BusDetection.Type.CELL_TOWER_FIX).from(TAG)
                    .label("LTE cell " + id).summary(s).identifier("LTE-" + (full ? c.pci : "S" + c.nid2))
                    .freq(centerHz).rssi(dbfs).confidence((float) Math.min(1.0, c.pssMetric))
                    .modulation("LTE OFDM").severity(BusDetection.Severity.INFO)
                    .notes(full ? String.format(Locale.US, "N_ID1=%d N_ID2=%d subframe %d",
                            c.nid1, c.nid2, c.subframe) : "SSS not captured this dwell"));
        }
        return c;
    }

    /** Band of the first EARFCN on this centre, for the report. */
    private static String bandName(long hz) {
        for (int e = 0; e <= 70_000; e++) if (EarfcnTable.dlHz(e) == hz) return String.valueOf(EarfcnTable.bandOf(e));
        return "?";
    }
}

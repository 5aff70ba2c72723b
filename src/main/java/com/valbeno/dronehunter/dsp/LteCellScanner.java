package com.valbeno.dronehunter.dsp;

import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LTE cell census: dwells on every LTE downlink channel of {@link EarfcnTable} the radio can
 * tune, runs the {@link LteCellRx} cell search (PSS, SSS, then PBCH/{@link LteMib}) on each
 * capture and reports every cell found (PCI, frequency, strength) to the bus, whose log
 * keeps them. The PSS sits on the carrier centre, so only exact 100 kHz-raster channels are
 * dwelt on.
 */
public class LteCellScanner {
    private static final String TAG = "LteCellScanner";

    static final int SAMPLE_RATE = LteCellRx.SAMPLE_RATE;
    /** Capture per channel: a PSS repeats every 5 ms, so two or more land in it. */
    private static final int CAPTURE_MS = 12;
    private static final int DWELL_MS = 40;
    /** Same PSS acceptance as the RF survey's cell check. */
    private static final double MIN_METRIC = 0.30;
    private static final long REPOST_MS = 120_000L;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);
    private final Object bufLock = new Object();
    private byte[] buf = new byte[0];
    private int bufLen;
    private RtlSdrManager radio;
    private Thread worker;

    public void start(RtlSdrManager sdr) {
        if (running.getAndSet(true)) return;
        radio = sdr;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int len) { append(iq, len); }
            @Override public void onError(String m) { Log.w(TAG, "radio: " + m); }
            @Override public void onDeviceReady(int sr, long f) {}
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
        });
        worker = new Thread(this::dwellLoop, "LteCellScanner-Dwell");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        Log.i(TAG, "LTE cell scan stopped");
    }

    public boolean isRunning() { return running.get(); }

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

    private void dwellLoop() {
        long[] chans = channels(radio.minFrequencyHz(), radio.maxFrequencyHz());
        Log.i(TAG, "LTE cell scan started — " + chans.length + " downlink channels");
        try { radio.setSampleRate(SAMPLE_RATE); } catch (Throwable ignored) {}
        while (running.get()) {
            for (long hz : chans) {
                if (!running.get()) break;
                synchronized (bufLock) { buf = new byte[SAMPLE_RATE / 1000 * CAPTURE_MS * 2]; bufLen = 0; }
                try { radio.setFrequency(hz); radio.startStreaming(); } catch (Throwable t) {
                    Log.w(TAG, "tune failed @ " + hz + ": " + t.getMessage());
                }
                long end = System.currentTimeMillis() + DWELL_MS;
                while (running.get() && System.currentTimeMillis() < end) {
                    try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                }
                try { radio.stopStreaming(); } catch (Throwable ignored) {}
                byte[] cap; int n;
                synchronized (bufLock) { cap = buf; n = bufLen; }
                try { decodeDwell(cap, n, hz); } catch (Throwable t) { Log.e(TAG, "dwell @ " + hz + ": " + t, t); }
            }
        }
    }

    private void append(byte[] iq, int len) {
        synchronized (bufLock) {
            int k = Math.min(len, buf.length - bufLen);
            System.arraycopy(iq, 0, buf, bufLen, k);
            bufLen += k;
        }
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

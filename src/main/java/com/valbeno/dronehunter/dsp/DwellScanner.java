package com.valbeno.dronehunter.dsp;

import android.util.Log;

import com.valbeno.dronehunter.detection.RtlSdrManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A receiver that dwells on each of its centres in turn: it tunes, captures a fixed number of cu8
 * bytes while the radio streams, stops the stream and hands the capture to {@link #decode}. The
 * decode runs on the dwell thread, so the SDR callback only copies.
 */
public abstract class DwellScanner {
    private final String tag;
    private final int sampleRate, captureBytes;
    private final long dwellMs;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Object bufLock = new Object();
    private byte[] buf = new byte[0];
    private int bufLen;
    private RtlSdrManager radio;
    private Thread worker;

    /** dwellMs is how long each centre streams; the capture keeps its first captureBytes. */
    protected DwellScanner(String tag, int sampleRate, int captureBytes, long dwellMs) {
        this.tag = tag; this.sampleRate = sampleRate; this.captureBytes = captureBytes; this.dwellMs = dwellMs;
    }

    /** The centres to dwell on, in order, for the radio's tuning range. */
    protected abstract long[] centers(RtlSdrManager radio);

    /** Decode one capture of len cu8 bytes taken at centerHz. */
    protected abstract void decode(byte[] iq, int len, long centerHz);

    public void start(RtlSdrManager sdr) {
        if (running.getAndSet(true)) return;
        radio = sdr;
        sdr.setCallback(new RtlSdrManager.RtlSdrCallback() {
            @Override public void onSamplesReceived(byte[] iq, int len) { append(iq, len); }
            @Override public void onError(String m) { Log.w(tag, "radio: " + m); }
            @Override public void onDeviceReady(int sr, long f) {}
            @Override public void onDeviceAttached(String n) {}
            @Override public void onDeviceDetached() {}
        });
        worker = new Thread(this::dwellLoop, tag + "-Dwell");
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        if (!running.getAndSet(false)) return;
        try { if (worker != null) worker.join(2000); } catch (InterruptedException ignored) {}
        if (radio != null) { try { radio.stopStreaming(); } catch (Throwable ignored) {} }
        Log.i(tag, "scan stopped");
    }

    public boolean isRunning() { return running.get(); }

    private void dwellLoop() {
        long[] centers = centers(radio);
        Log.i(tag, "scan started — " + centers.length + " dwells");
        try { radio.setSampleRate(sampleRate); } catch (Throwable ignored) {}
        while (running.get()) {
            for (long hz : centers) {
                if (!running.get()) break;
                synchronized (bufLock) { buf = new byte[captureBytes]; bufLen = 0; }
                try { radio.setFrequency(hz); radio.startStreaming(); } catch (Throwable t) {
                    Log.w(tag, "tune failed @ " + hz + ": " + t.getMessage());
                }
                long end = System.currentTimeMillis() + dwellMs;
                while (running.get() && System.currentTimeMillis() < end) {
                    try { Thread.sleep(10); } catch (InterruptedException e) { return; }
                }
                try { radio.stopStreaming(); } catch (Throwable ignored) {}
                byte[] cap; int n;
                synchronized (bufLock) { cap = buf; n = bufLen; }
                try { decode(cap, n, hz); } catch (Throwable t) { Log.e(tag, "dwell @ " + hz + ": " + t, t); }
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
}

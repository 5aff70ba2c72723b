package com.valbeno.dronehunter.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valbeno.dronehunter.dsp.RfSignalDetector;

import java.util.List;
import java.util.Locale;

/**
 * Live panadapter + scrolling waterfall for the RF analyzer. Top = spectrum line with the
 * peak marker, bottom = scrolling waterfall (newest row at the bottom).
 *
 * Tap a point to report its frequency (click-to-tune) via {@link OnTuneListener}.
 */
public class RfSpectrumView extends View {

    /** Tap-to-tune callback — `frequencyHz` is the absolute frequency under the tap. */
    public interface OnTuneListener { void onTune(long frequencyHz); }

    private final Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint();
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float[] spectrum;
    private long centerHz;
    /**
     * Used by tick labels and tap-to-tune until the first push() supplies the real rate.
     */
    private double sampleRate = 2.048e6;

    /** Detected narrowband signals to draw as on-screen markers over the trace. */
    private List<RfSignalDetector.Signal> signals;

    // Smoothed dB range so the scale doesn't jump every frame.
    private float dbMin = -20f, dbMax = 40f;

    private OnTuneListener tuneListener;

    // Waterfall ring: newest row at the bottom. Bitmap is bins × WF_ROWS.
    private static final int WF_ROWS = 256;
    /**
     * 256 opaque colours indexed by the level scaled to 0..255 over the current dB range.
     */
    private static final int[] COLORMAP = buildColorMap();
    /**
     * Row-major: row r starts at r × wfBins, and row WF_ROWS-1 is the newest.
     */
    private int[] wfPixels;
    private Bitmap wfBitmap;
    private int wfBins;

    public RfSpectrumView(Context c) { super(c); init(); }

    private void init() {
        trace.setColor(Color.parseColor("#7CFFB0"));
        trace.setStrokeWidth(2f);
        trace.setStyle(Paint.Style.STROKE);
        grid.setColor(Color.parseColor("#2A3550"));
        grid.setStrokeWidth(1f);
        text.setColor(Color.parseColor("#B8C4DA"));
        text.setTextSize(22f);
        marker.setColor(Color.parseColor("#FF7043"));
        marker.setStrokeWidth(1.5f);
        fill.setStyle(Paint.Style.FILL);
        setBackgroundColor(Color.parseColor("#0B1020"));
    }

    public void setOnTuneListener(OnTuneListener l) { this.tuneListener = l; }

    /**
     * Feed a new spectrum frame.
     * @param mag        per-bin level in dB, index 0 = -fs/2 … index N-1 = +fs/2
     * @param center     absolute center frequency in Hz
     * @param fs         sample rate in Hz
     */
    public void push(float[] mag, long center, double fs, List<RfSignalDetector.Signal> sigs) {
        // Kept by reference, not copied, so onDraw draws whatever these hold at draw time.
        spectrum = mag; centerHz = center; sampleRate = fs; signals = sigs;

        // Track the frame's min and peak and move the display range towards them.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : mag) { if (v < min) min = v; if (v > max) max = v; }
        // An empty frame leaves the range and waterfall unchanged.
        if (min == Float.MAX_VALUE) return;
        float targetMin = min;
        // A range of at least 6 dB keeps a flat frame from collapsing the scale.
        float targetMax = Math.max(max, min + 6f);
        // 10% step per frame towards the target, e.g. dbMax 40 with a target of 10 becomes 37.
        dbMin = dbMin * 0.9f + targetMin * 0.1f;
        dbMax = dbMax * 0.9f + targetMax * 0.1f;

        // A change in bin count reallocates the ring and so discards the waterfall history.
        ensureWaterfall(mag.length);
        // Scroll the ring up by one row and write the new row at the end.
        System.arraycopy(wfPixels, wfBins, wfPixels, 0, wfBins * (WF_ROWS - 1));
        int base = wfBins * (WF_ROWS - 1);
        float span = Math.max(1f, dbMax - dbMin);
        for (int i = 0; i < wfBins; i++) {
            float norm = (mag[i] - dbMin) / span;          // 0..1
            // Levels outside the smoothed range saturate to the ends of the colour map.
            int ci = Math.max(0, Math.min(255, (int) (norm * 255f)));
            wfPixels[base + i] = COLORMAP[ci];
        }
        postInvalidateOnAnimation();
    }

    private void ensureWaterfall(int bins) {
        if (wfBitmap != null && wfBins == bins) return;
        wfBins = bins;
        wfPixels = new int[wfBins * WF_ROWS];
        wfBitmap = Bitmap.createBitmap(wfBins, WF_ROWS, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (spectrum == null || w == 0 || h == 0) {
            canvas.drawText("RF Analyzer — connect RTL-SDR and press Start", 24, h / 2f, text);
            return;
        }

        // E.g. h = 1000 gives a spectrum panel of rows 0..420 and a waterfall from 421 to the
        // bottom.
        int specH = (int) (h * 0.42f);            // top panel: spectrum line
        int wfTop = specH + 1;                    // bottom panel: waterfall

        float span = Math.max(1f, dbMax - dbMin);
        int n = spectrum.length;

        // --- grid + dB scale ---
        int steps = 4;
        for (int s = 0; s <= steps; s++) {
            float y = (float) specH * s / steps;
            canvas.drawLine(0, y, w, y, grid);
            float db = dbMax - (span * s / steps);
            canvas.drawText(String.format(Locale.US, "%.0f dB", db), 6, y + 18, text);
        }

        // --- spectrum trace + peak ---
        float xPrev = 0, yPrev = specH;
        int peakIdx = 0; float peakV = -1e9f;
        for (int i = 0; i < n; i++) {
            // Dividing by n-1 puts the first and last bins on the left and right edges.
            float x = (float) i / (n - 1) * w;
            float norm = (spectrum[i] - dbMin) / span;
            float y = specH - Math.max(0f, Math.min(1f, norm)) * specH;
            if (i > 0) canvas.drawLine(xPrev, yPrev, x, y, trace);
            xPrev = x; yPrev = y;
            if (spectrum[i] > peakV) { peakV = spectrum[i]; peakIdx = i; }
        }

        // --- waterfall ---
        if (wfBitmap != null) {
            // The whole ring is copied into the bitmap each frame, then stretched to the view
            // width and waterfall height.
            wfBitmap.setPixels(wfPixels, 0, wfBins, 0, 0, wfBins, WF_ROWS);
            canvas.drawBitmap(wfBitmap, new Rect(0, 0, wfBins, WF_ROWS),
                    new Rect(0, wfTop, w, h), null);
        }

        // --- center + scale + peak labels ---
        canvas.drawLine(w / 2f, 0, w / 2f, h, grid);
        // frequency ticks (MHz) along the bottom of the view
        for (int t = 0; t <= 4; t++) {
            // t = 0..4 spans centre − fs/2 to centre + fs/2, e.g. centre 100 MHz and fs 2.048 MHz
            // give 98.976 to 101.024.
            double f = centerHz + ((double) t / 4 - 0.5) * sampleRate;
            String lbl = String.format(Locale.US, "%.3f", f / 1e6);
            float lx = (float) w * t / 4;
            // keep labels inside the view
            float tw = text.measureText(lbl);
            lx = Math.max(2, Math.min(w - tw - 2, lx - tw / 2));
            canvas.drawText(lbl, lx, h - 8, text);
        }
        double peakHz = centerHz + ((double) peakIdx / n - 0.5) * sampleRate;
        float peakX = (float) peakIdx / (n - 1) * w;
        canvas.drawLine(peakX, 0, peakX, specH, marker);
        String info = String.format(Locale.US,
                "peak %.4f MHz  %.1f dB   |   center %.4f MHz  span %.2f MHz",
                peakHz / 1e6, peakV, centerHz / 1e6, sampleRate / 1e6);
        // The text paint is shared, so its colour is restored right after.
        text.setColor(Color.parseColor("#FFD54F"));
        canvas.drawText(info, 6, specH - 10, text);
        text.setColor(Color.parseColor("#B8C4DA"));

        // --- detected signal markers ---
        if (signals != null && !signals.isEmpty()) {
            // Both paints are recoloured for markers and reset to their normal colours after the
            // loop.
            marker.setColor(Color.parseColor("#FF9800"));
            text.setColor(Color.parseColor("#FFCC80"));
            int row = 0;
            for (RfSignalDetector.Signal s : signals) {
                float x0 = (float) s.loBin / (n - 1) * w;
                float x1 = (float) s.hiBin / (n - 1) * w;
                // Widened to 4 px around the middle so a one-bin signal stays visible.
                if (x1 - x0 < 3f) { float mid = (x0 + x1) / 2; x0 = mid - 2; x1 = mid + 2; }
                // highlight band in the spectrum panel
                canvas.drawRect(x0, 2, x1, specH, marker);
                // vertical spike in the waterfall panel
                float cx = (x0 + x1) / 2;
                canvas.drawLine(cx, wfTop, cx, wfTop + 14, marker);
                // label near the top, cycling through three rows so adjacent labels don't overlap
                String lbl = String.format(Locale.US, "%s  %.3f  %.0fdB", s.label, s.centerHz / 1e6, s.snrDb);
                float tw = text.measureText(lbl);
                float lx = Math.max(2, Math.min(w - tw - 2, cx - tw / 2));
                // Label baselines cycle through y = 16, 38, 60.
                canvas.drawText(lbl, lx, 16 + (row % 3) * 22, text);
                row++;
            }
            marker.setColor(Color.parseColor("#FF7043"));
            text.setColor(Color.parseColor("#B8C4DA"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Acts only on lift. Returning true for every event is what keeps the view receiving the
        // UP after a DOWN.
        if (e.getAction() == MotionEvent.ACTION_UP && tuneListener != null && getWidth() > 0) {
            float x = e.getX();
            // Maps the full width to ±fs/2: a tap at mid-width gives centerHz, the left edge gives
            // centre − fs/2.
            double f = centerHz + (x / getWidth() - 0.5) * sampleRate;
            tuneListener.onTune(Math.round(f));
            // Reports the tap as a click for accessibility services.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Opaque waterfall color map: dark blue → blue → cyan → yellow → red, built once. */
    private static int[] buildColorMap() {
        // Four equal segments over i = 0..255: blue rises from 60 to 255, then green, then red
        // rises as blue falls, then green falls. i = 0 is dark blue and i = 255 pure red.
        final int alpha = 0xFF;
        int[] map = new int[256];
        for (int i = 0; i < 256; i++) {
            float t = i / 255f;
            int r, g, b;
            if      (t < 0.25f) { float s = t / 0.25f; r = 0; g = 0; b = (int) (60f + 195f * s); }
            else if (t < 0.50f) { float s = (t - 0.25f) / 0.25f; r = 0; g = (int) (255f * s); b = 255; }
            else if (t < 0.75f) { float s = (t - 0.50f) / 0.25f; r = (int) (255f * s); g = 255; b = (int) (255f * (1f - s)); }
            else                { float s = (t - 0.75f) / 0.25f; r = 255; g = (int) (255f * (1f - s)); b = 0; }
            map[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
        }
        return map;
    }
}

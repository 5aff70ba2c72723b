package com.valbeno.dronehunter.detection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Real-time Mel/MFCC spectrogram visualization.
 *
 * Top section: mel spectrogram scrolling right-to-left over time.
 * Bottom strip: per-band MFCC bar chart (green = first 8 coefficients, cyan = higher-order).
 *
 * Harmonic frequencies are marked with horizontal lines placed on a mel scale (100–8000 Hz).
 *
 * Color LUT is pre-computed at static init.
 */
public class SpectrogramView extends View {
    private static final String TAG = "ValbeNo_Spectrogram";

    // Number of mel filter bins (used to render the Y axis)
    private static final int NUM_MEL_BANKS = 128;
    // Number of MFCC coefficients to display in bar chart
    private static final int NUM_MFCC = 20;
    // Maximum columns kept in the spectrogram history
    private static final int MAX_TIME_COLUMNS = 200;
    // Frequency range used to place harmonic markers on the mel axis
    private static final double MEL_FREQ_MIN   = 100.0;
    private static final double MEL_FREQ_MAX   = 8000.0;
    // Height percentage allocated to spectrogram vs MFCC bar chart
    private static final int SPECTROGRAM_HEIGHT_RATIO = 75;
    private static final int MFCC_BAR_HEIGHT_RATIO    = 25;

    // Color map: dark blue(quiet) → cyan → green → yellow → red(loud)
    private static final int[] COLOR_MAP = buildColorMap(256);

    // History of spectrogram frames, one per column
    private final List<double[]> spectrogramHistory = new ArrayList<>();

    // Latest MFCC coefficients
    private double[] currentMfcc;

    // Latest harmonic frequencies to annotate
    private java.util.List<Double> currentHarmonics;

    // Paints
    private final Paint specPaint   = new Paint();
    private final Paint textPaint   = new Paint();
    private final Paint harmonicPaint = new Paint();
    private final Paint mfccPaint   = new Paint();
    private final Paint bgPaint     = new Paint();
    private final Paint axisPaint   = new Paint();

    // Auto-gain: track running min/max for normalization
    private double specMin = -80.0;
    private double specMax = -10.0;

    public SpectrogramView(Context context) {
        super(context);
        init();
    }

    public SpectrogramView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        specPaint.setStyle(Paint.Style.FILL);
        specPaint.setAntiAlias(false);

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(20f);
        textPaint.setAntiAlias(true);

        harmonicPaint.setColor(Color.parseColor("#FF4081")); // pink for harmonic markers
        harmonicPaint.setStrokeWidth(2f);
        harmonicPaint.setStyle(Paint.Style.STROKE);
        harmonicPaint.setAntiAlias(false);

        mfccPaint.setStyle(Paint.Style.FILL);
        mfccPaint.setAntiAlias(false);

        bgPaint.setColor(Color.parseColor("#0A0A1A"));
        bgPaint.setStyle(Paint.Style.FILL);

        axisPaint.setColor(Color.parseColor("#444466"));
        axisPaint.setStrokeWidth(1f);
        axisPaint.setTextSize(16f);
        axisPaint.setAntiAlias(true);
    }

    /**
     * Pushes new spectrogram column and MFCC data, triggers redraw.
     */
    public void pushFrame(double[] linearMagnitude, double[] mfcc,
                          java.util.List<Double> harmonics) {
        if (linearMagnitude == null) return;

        synchronized (spectrogramHistory) {
            // The history keeps its own copy, so the caller may reuse or overwrite its array after
            // this returns.
            spectrogramHistory.add(linearMagnitude.clone());
            // Drop oldest column when history is full
            while (spectrogramHistory.size() > MAX_TIME_COLUMNS) {
                // Keeps at most MAX_TIME_COLUMNS frames, evicting the oldest first, so the newest
                // column is always last.
                spectrogramHistory.remove(0);
            }
        }

        // Each frame replaces these fields with fresh copies that are never mutated afterwards.
        // That lets onDraw iterate them from a local reference without locking.
        currentMfcc      = mfcc != null ? mfcc.clone() : null;
        currentHarmonics = harmonics != null ? new ArrayList<>(harmonics) : null;

        // Update auto-gain range from this frame
        for (double v : linearMagnitude) {
            // The range only ever widens, because each bound moves only when a value passes it.
            // The ceiling jumps 90% of the way to a louder value (max -10, v 0 gives -1), but the
            // floor moves only 10% toward a quieter one (min -80, v -100 gives -82).
            if (v > specMax) specMax = v * 0.9 + specMax * 0.1;  // fast-rising ceiling
            if (v < specMin) specMin = specMin * 0.9 + v * 0.1;
        }

        postInvalidate();  // thread-safe; queues redraw on UI thread
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;

        canvas.drawRect(0, 0, w, h, bgPaint);

        // Integer split, so h=400 gives a 300 px spectrogram and MFCC bars starting at 302, below
        // a 2 px gap.
        int specH = h * SPECTROGRAM_HEIGHT_RATIO / 100;
        int mfccTop = specH + 2;

        // ── Spectrogram ──
        drawSpectrogram(canvas, 0, 0, w, specH);

        // ── Harmonic markers ──
        drawHarmonicMarkers(canvas, 0, 0, w, specH);

        // ── MFCC bars ──
        drawMfccBars(canvas, 0, mfccTop, w, h - mfccTop);

        // ── Divider line ──
        axisPaint.setColor(Color.parseColor("#666688"));
        canvas.drawLine(0, specH, w, specH, axisPaint);

        // ── Labels ──
        textPaint.setTextSize(14f);
        textPaint.setColor(Color.parseColor("#88AAFF"));
        canvas.drawText("MEL SPECTROGRAM", 4, 14, textPaint);
        canvas.drawText("MFCC [1-" + NUM_MFCC + "]", 4, mfccTop + 14, textPaint);

        // ── Mel frequency axis labels (right side) ──
        axisPaint.setColor(Color.parseColor("#8888AA"));
        axisPaint.setTextSize(12f);
        String[] freqLabels = {"8k", "4k", "2k", "1k", "500", "100"};
        // Labels sit at fixed fractions of the height and are not computed with mel().
        float[] labelFracs = {0.0f, 0.2f, 0.4f, 0.55f, 0.7f, 0.95f};
        for (int i = 0; i < freqLabels.length; i++) {
            float py = labelFracs[i] * specH;
            canvas.drawText(freqLabels[i], w - 28, py + 10, axisPaint);
        }
    }

    private void drawSpectrogram(Canvas canvas, int x, int y, int w, int h) {
        // spectrogramHistory may be written from another thread while the UI reads.
        // Copy under lock to avoid ConcurrentModificationException.
        List<double[]> snapshot;
        synchronized (spectrogramHistory) {
            if (spectrogramHistory.isEmpty()) return;
            snapshot = new ArrayList<>(spectrogramHistory);
        }

        int cols = snapshot.size();
        // Column width depends on MAX_TIME_COLUMNS, not on how many frames exist, so columns keep
        // a fixed width while the history fills. With w=400 each column is 2 px.
        float colW = (float) w / MAX_TIME_COLUMNS;  // fixed column width
        float binH = (float) h / NUM_MEL_BANKS;     // pixels per mel bin

        for (int col = 0; col < cols; col++) {
            double[] frame = snapshot.get(col);
            // Right-aligns the newest frame against the right edge. With 50 frames, the oldest is
            // drawn at slot 150 of 200.
            float px = x + (MAX_TIME_COLUMNS - cols + col) * colW;  // right-align

            // Draw the first NUM_MEL_BANKS values of the frame, lowest at the bottom
            for (int melBin = 0; melBin < NUM_MEL_BANKS && melBin < frame.length; melBin++) {
                // Bin 0 sits at the bottom. Frames shorter than NUM_MEL_BANKS leave the top empty,
                // and longer frames are cut off.
                float py = y + h - (melBin + 1) * binH;

                // Map magnitude to color index
                double mag = frame[melBin];
                int colorIdx = mapToColorIndex(mag);
                specPaint.setColor(COLOR_MAP[colorIdx]);

                // The extra pixel overlaps neighbouring cells so fractional widths leave no
                // hairline gaps.
                canvas.drawRect(px, py, px + colW + 1, py + binH + 1, specPaint);
            }
        }
    }

    private void drawHarmonicMarkers(Canvas canvas, int x, int y, int w, int h) {
        List<Double> harmonics = currentHarmonics;
        if (harmonics == null || harmonics.isEmpty()) return;

        for (double hz : harmonics) {
            // Frequencies outside the marked range are skipped rather than drawn off-axis.
            if (hz < MEL_FREQ_MIN || hz > MEL_FREQ_MAX) continue;

            double mel  = mel(hz);
            double mel0 = mel(MEL_FREQ_MIN);
            double mel1 = mel(MEL_FREQ_MAX);
            // Fraction of the mel range from 100 Hz (about 150 mel) to 8000 Hz (about 2840 mel).
            // For example, 1000 Hz is 1000 mel, giving about 0.316 of the height up from the
            // bottom.
            double frac = (mel - mel0) / (mel1 - mel0);
            float py    = (float) (y + h) - (float) (frac * h);

            canvas.drawLine(x, py, x + w, py, harmonicPaint);

            // Label the frequency
            axisPaint.setColor(Color.parseColor("#FF4081"));
            axisPaint.setTextSize(11f);
            canvas.drawText(String.format("%.0fHz", hz), x + 4, py - 2, axisPaint);
        }
    }

    private void drawMfccBars(Canvas canvas, int x, int y, int w, int h) {
        double[] mfcc = currentMfcc;
        if (mfcc == null) return;

        float barW = (float) w / NUM_MFCC;
        float midY  = y + h / 2f;  // 0 line at vertical center

        // Draws only the first min(NUM_MFCC, length) coefficients.
        for (int i = 0; i < NUM_MFCC && i < mfcc.length; i++) {
            // Normalize MFCC value to ±(h/2) pixels
            double val = mfcc[i];
            float maxVal = 30f;  // normalization scale
            // Scales by 30 and clamps to ±1, so 15 fills half the upward space and -45 fills the
            // whole downward space.
            float barH = (float)(Math.max(-1.0, Math.min(1.0, val / maxVal)) * (h / 2.0));

            float px = x + i * barW;
            // Green = first 8 MFCCs, cyan = high-order
            int color = Color.parseColor(i < 8 ? "#00E676" : "#40C4FF");
            mfccPaint.setColor(color);

            if (barH >= 0) {
                canvas.drawRect(px + 1, midY - barH, px + barW - 1, midY, mfccPaint);
            } else {
                // Negative heights swap the edges so the rectangle's top stays above its bottom.
                canvas.drawRect(px + 1, midY, px + barW - 1, midY - barH, mfccPaint);
            }
        }

        // Center line
        axisPaint.setColor(Color.parseColor("#555577"));
        canvas.drawLine(x, midY, x + w, midY, axisPaint);
    }

    // Map a magnitude (auto-gain range) to a color index 0..255
    private int mapToColorIndex(double magDb) {
        double range = specMax - specMin;
        // Keeps the range at least 1 so the division stays finite when min and max are close
        // together.
        if (range < 1.0) range = 1.0;   // guard against div/0
        // Values outside the auto-gain range clamp to the first or last color. With min -80 and
        // max -10, -45 maps to 0.5, giving index 127.
        double norm  = (magDb - specMin) / range;
        norm = Math.max(0, Math.min(1, norm));
        return (int)(norm * 255);
    }

    // Mel scale
    private static double mel(double hz) {
        return 2595.0 * Math.log10(1.0 + hz / 700.0);
    }

    // Pre-computed color map for the spectrogram
    // Scheme: dark blue → blue → cyan → green → yellow → red
    private static int[] buildColorMap(int steps) {
        int[] map = new int[steps];
        for (int i = 0; i < steps; i++) {
            // Spreads the indices from 0 to 1. Index 128 gives t≈0.50, which is in the
            // cyan-to-green band with blue ≈125.
            float t = (float) i / (steps - 1);
            int r, g, b;
            if (t < 0.2f) {
                // Dark blue → blue
                r = 0; g = 0; b = (int)(t / 0.2f * 215 + 40);
            } else if (t < 0.4f) {
                // Blue → cyan
                float s = (t - 0.2f) / 0.2f;
                r = 0; g = (int)(s * 255); b = 255;
            } else if (t < 0.6f) {
                // Cyan → green
                float s = (t - 0.4f) / 0.2f;
                r = 0; g = 255; b = (int)((1 - s) * 255);
            } else if (t < 0.8f) {
                // Green → yellow
                float s = (t - 0.6f) / 0.2f;
                r = (int)(s * 255); g = 255; b = 0;
            } else {
                // Yellow → red
                float s = (t - 0.8f) / 0.2f;
                r = 255; g = (int)((1 - s) * 255); b = 0;
            }
            // Clamping keeps every channel within 0..255.
            map[i] = Color.rgb(Math.max(0,Math.min(255,r)),
                               Math.max(0,Math.min(255,g)),
                               Math.max(0,Math.min(255,b)));
        }
        return map;
    }
}

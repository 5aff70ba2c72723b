/*
 * Builds a full-screen spectrum analyzer in code and drives the shared HunterEngine's analyzer
 * slot. onResume starts streaming with a callback that pushes each frame to RfSpectrumView and
 * refreshes the labels on the UI thread; onPause stops the stream. Every manual tune (waterfall
 * tap, preset, step button, typed MHz) goes through tuneTo, which turns auto-scan off, clamps to
 * 24–1766 MHz and sends the frequency to the engine. centerHz is written both by tuneTo and by the
 * stream callback, so the readout also follows frequency changes the engine makes itself. Export
 * writes the engine's discovery captures to an app-specific file and offers it to a share chooser.
 */
package com.valbeno.dronehunter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valbeno.dronehunter.detection.RfSpectrumView;
import com.valbeno.dronehunter.dsp.UnknownSignalDiscovery;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** RF Spectrum Analyzer: full-screen live waterfall of the RTL-SDR's 24–1766 MHz range.
 *  Tap anywhere to tune there; preset buttons for common targets. Built entirely in code
 *  (no layout XML). Streams from HunterEngine's analyzer slot. */
public class RfAnalyzerActivity extends Activity {

    private HunterEngine engine;
    private RfSpectrumView spectrum;
    private TextView freqLabel, statusLabel;
    private Button autoBtn;

    /**
     * Replaced in onCreate by the engine's remembered analyzer frequency when that is in range,
     * and afterwards by the center frequency of every received frame.
     */
    private long centerHz = 433_920_000L;     // start tuned to the 433.92 MHz shared band
    private long stepHz = 1_000_000L;         // 1 MHz default tune step
    /**
     * Mirrors the slider position (0–49); the engine only receives a gain value from the slider's
     * change listener.
     */
    private int gainIdx = 30;                  // default gain index

    /**
     * STEPS and STEP_LBL are parallel arrays indexed by stepSel, so they must keep the same length
     * and order.
     */
    private static final long[]   STEPS   = { 100_000L, 1_000_000L, 10_000_000L };
    private static final String[] STEP_LBL= { "100 kHz", "1 MHz", "10 MHz" };
    /**
     * onCreate casts column 0 to String and column 1 to long, so every row must hold a String and
     * a Long literal or building the screen throws ClassCastException.
     */
    private static final Object[][] PRESETS = {  // {label, hz}
        {"FM 100.1",  100_100_000L},
        {"433.92",    433_920_000L},
        {"868",       868_000_000L},
        {"915",       915_000_000L},
        {"ADS-B 1090",1_090_000_000L},
        {"AIS 162",   161_975_000L}
    };
    /**
     * Must agree with the stepHz default: index 1 is the 1 MHz entry.
     */
    private int stepSel = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The screen is kept awake only when the current operating mode asks for it.
        if (OperatingMode.keepScreenOn(OperatingMode.current(this)))
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        engine = HunterEngine.get();
        long saved = engine.analyzerFrequency();
        // An out-of-range saved value, such as 0 from an analyzer that was never tuned, is ignored
        // and the 433.92 MHz default stays.
        if (saved >= 24_000_000L && saved <= 1_766_000_000L) centerHz = saved;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#0B1020"));

        // Top bar: frequency readout + close
        LinearLayout top = row(); top.setPadding(16, 14, 16, 6);
        freqLabel = new TextView(this); freqLabel.setTextColor(Color.WHITE); freqLabel.setTextSize(20);
        // Zero width with weight 1 lets the label take all spare width, which pushes the buttons
        // to the right edge.
        freqLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(freqLabel);
        // The click listener is attached separately because autoBtn must already be stored in its
        // field when updateAutoBtn runs.
        autoBtn = smallButton("\uD83D\uDD04 Auto", "#37474F", null);
        autoBtn.setOnClickListener(v -> toggleAutoScan());
        top.addView(autoBtn);
        top.addView(smallButton("\u2B07 Export", "#00695C", v -> exportCaptures()));
        top.addView(smallButton("\u2715 Close", "#455A64", v -> finish()));
        root.addView(top);

        statusLabel = new TextView(this); statusLabel.setTextColor(Color.parseColor("#80DEEA"));
        statusLabel.setTextSize(12); statusLabel.setPadding(16, 0, 16, 6);
        root.addView(statusLabel);

        // Spectrum view — takes all remaining space
        spectrum = new RfSpectrumView(this);
        // Zero height with weight 1 makes the spectrum fill whatever vertical space the
        // fixed-height rows leave.
        spectrum.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
        // Taps go through tuneTo, so they are clamped and cancel auto-scan like every other manual
        // tune.
        spectrum.setOnTuneListener(hz -> tuneTo(hz));
        root.addView(spectrum);

        // Preset buttons + step controls
        LinearLayout presets = row(); presets.setPadding(8, 6, 8, 0);
        for (Object[] p : PRESETS) {
            // The row's frequency is copied into a final local so each button's lambda captures
            // its own value.
            final long target = (long)p[1];
            presets.addView(smallButton((String)p[0], "#263238", v -> tuneTo(target)));
        }
        root.addView(presets);

        LinearLayout step = row(); step.setPadding(8, 6, 8, 0);
        // Steps from the current centerHz; tuneTo clamps the result, e.g. 24.5 MHz minus a 1 MHz
        // step gives 23.5 MHz, which becomes 24 MHz.
        step.addView(smallButton("\u25C0 \u2212", "#37474F", v -> tuneTo(centerHz - stepHz)));
        Button stepBtn = smallButton("step " + STEP_LBL[stepSel], "#4E342E", null);
        // Cycles 0→1→2→0, updating both the step size and the button's own text.
        stepBtn.setOnClickListener(v -> {
            stepSel = (stepSel + 1) % STEPS.length;
            stepHz = STEPS[stepSel];
            stepBtn.setText("step " + STEP_LBL[stepSel]);
        });
        step.addView(stepBtn);
        step.addView(smallButton("+ \u25B6", "#37474F", v -> tuneTo(centerHz + stepHz)));
        root.addView(step);

        // Type-a-frequency row — for jumping straight to a known target without
        // stepping/dragging across 1740 MHz. Opens the keyboard on tap, tunes on Go.
        LinearLayout entry = row(); entry.setPadding(8, 4, 8, 0);
        final EditText freqInput = new EditText(this);
        freqInput.setHint("enter MHz"); freqInput.setTextColor(Color.WHITE);
        freqInput.setHintTextColor(Color.parseColor("#607D8B"));
        freqInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        freqInput.setTextSize(16); freqInput.setMinHeight(dp(48));
        freqInput.setPadding(dp(12), dp(6), dp(12), dp(6));
        freqInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        freqInput.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // Converts MHz text to Hz, e.g. "433.92" → 433,920,000. Empty or non-numeric text throws,
        // the exception is ignored, and the tuning stays as it was.
        final Runnable animateTune = () -> {
            try {
                double mhz = Double.parseDouble(freqInput.getText().toString().trim());
                tuneTo(Math.round(mhz * 1_000_000L));
            } catch (Exception ignored) {}
        };
        // Consumes only the Go action; other editor actions return false and keep their default
        // handling.
        freqInput.setOnEditorActionListener((tv, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_GO) { animateTune.run(); return true; }
            return false;
        });
        entry.addView(freqInput);
        Button go = smallButton("Go \u25B6", "#00695C", v -> animateTune.run());
        go.setMinHeight(dp(48)); entry.addView(go);
        root.addView(entry);

        // Gain slider (0..49)
        LinearLayout gainRow = row(); gainRow.setPadding(16, 8, 16, 12);
        TextView gl = new TextView(this); gl.setTextColor(Color.parseColor("#B8C4DA"));
        gl.setTextSize(12); gl.setText("Gain ");
        gainRow.addView(gl);
        // The progress is set before the listener is attached, so no change callback fires during
        // setup.
        SeekBar gain = new SeekBar(this); gain.setMax(49); gain.setProgress(gainIdx);
        gain.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        TextView gainVal = new TextView(this); gainVal.setTextColor(Color.parseColor("#FFD54F"));
        gainVal.setTextSize(12); gainVal.setText("  " + gainIdx);
        gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                gainIdx = p; gainVal.setText("  " + p);
                // Every change is forwarded to the engine, whether or not the user made it.
                engine.setAnalyzerGain(p);
            }
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}
        });
        gainRow.addView(gain); gainRow.addView(gainVal);
        root.addView(gainRow);

        setContentView(root);
        // Shows the starting frequency before the first frame arrives.
        updateFreqLabel();
    }

    @Override protected void onResume() {
        super.onResume();
        // The frame callback touches views, so its work is posted to the UI thread.
        engine.startAnalyzer(centerHz, (rate, cHz, sp, n) -> runOnUiThread(() -> {
            spectrum.push(rate, cHz, sp, n);
            centerHz = cHz;     // tracks auto-advance too, not just manual taps
            updateFreqLabel();
            updateDiscoveryStatus();
        }));
        // Set once on resume; once frames arrive, updateDiscoveryStatus replaces this text at most
        // every 500 ms.
        statusLabel.setText(engine.sdrConnected()
                ? "Live \u2014 tap the waterfall to tune. Unknown signals (\u2753) are auto-catalogued."
                : "No RTL-SDR detected \u2014 connect one via USB-OTG.");
        updateAutoBtn();
    }
    @Override protected void onPause() {
        super.onPause();
        // Streaming stops while the screen is hidden; onResume restarts it at centerHz, which is
        // the last frequency tuned or reported.
        engine.stopAnalyzer();
    }

    private void tuneTo(long hz) {
        // Manual tunes/presets/step taps all force manual mode — if auto was on, turn it off.
        if (engine.autoScan()) { engine.setAutoScan(false); updateAutoBtn(); }
        // Keeps the tune inside the receiver's range, e.g. 2,000,000,000 Hz becomes 1,766,000,000
        // Hz.
        long clamped = Math.max(24_000_000L, Math.min(1_766_000_000L, hz));
        // Updating the field before the engine call lets the readout change at once instead of
        // waiting for the next frame.
        centerHz = clamped;     // reflect immediately
        engine.setAnalyzerFrequency(clamped);
        updateFreqLabel();
    }

    private void toggleAutoScan() {
        // Flips only the engine's auto-scan flag; the frequency is left unchanged.
        engine.setAutoScan(!engine.autoScan());
        updateAutoBtn();
    }

    private void updateAutoBtn() {
        boolean on = engine.autoScan();
        autoBtn.setText(on ? "\uD83D\uDD04 Auto \u2713" : "\uD83D\uDD04 Auto");
        autoBtn.setBackgroundColor(Color.parseColor(on ? "#00695C" : "#37474F"));
    }
    private void updateFreqLabel() {
        // E.g. 433,920,000 Hz shows as "433.9200 MHz"; Locale.US keeps the decimal point a dot.
        freqLabel.setText(String.format(Locale.US, "%.4f MHz", centerHz / 1_000_000.0));
    }

    private void exportCaptures() {
        int n = engine.discoveryCaptureCount();
        // With no captures, nothing is written and only a toast is shown.
        if (n == 0) {
            Toast.makeText(this, "No novel captures yet — let it run on live signals first.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String json = engine.exportDiscoveryCaptures();
            // The second-resolution timestamp gives each export its own file name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dir = getExternalFilesDir(null);
            File out = new File(dir, "rf_captures_" + stamp + ".ndjson");
            // try-with-resources closes the writer; any write failure falls through to the outer
            // catch and its "Export failed" toast.
            try (FileWriter fw = new FileWriter(out)) { fw.write(json); }
            statusLabel.setText(String.format(Locale.US, "Exported %d capture%s → %s  (adb pull from %s)",
                    n, n==1?"":"s", out.getName(), dir));
            Toast.makeText(this, n + " capture(s) saved to " + out.getName(), Toast.LENGTH_LONG).show();
            // The file is already saved and reported before this point, so a failure in sharing,
            // caught as any Throwable, does not undo the export.
            try {   // hand the file off for download — best-effort, never crash on FileProvider edge cases
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider" that covers this directory, otherwise getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName()+".fileprovider", out);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/x-ndjson");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.putExtra(Intent.EXTRA_SUBJECT, "CG Drone Hunter RF captures " + stamp);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "Share RF captures"));
            } catch (Throwable ignored) {}
        } catch (Exception e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private long lastStatusUpdate = 0L;   // throttles the status readout
    /** Live readout of the discovery progress. */
    private void updateDiscoveryStatus() {
        long now = System.currentTimeMillis();
        // Frames can arrive many times a second, so the counts are rebuilt at most every 500 ms;
        // at 10 frames per second, roughly one frame in five updates the text.
        if (now - lastStatusUpdate < 500L) return;
        lastStatusUpdate = now;
        int emitters = 0;
        // Counts only emitters seen at least twice.
        for (UnknownSignalDiscovery.Emitter e : engine.discoveredEmitters()) if (e.count >= 2) emitters++;
        int species = engine.signalSpecies().size();
        int systems = engine.associatedSystems().size();
        int weak = engine.weakSignals().size();
        int named = engine.analyzerVerifiedCount();
        // The singular form is used only when a count is exactly 1, and the aircraft and auto
        // parts appear only when relevant.
        statusLabel.setText(String.format(Locale.US,
                "Zoo: %d emitter%s · %d species · %d system%s · ⚡%d weak%s%s",
                emitters, emitters==1?"":"s", species, systems, systems==1?"":"s", weak,
                named > 0 ? " · ✓" + named + " aircraft" : "",
                engine.autoScan() ? " · \uD83D\uDD04auto" : ""));
    }

    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * Converts dp to pixels by display density, e.g. 48 dp at density 2.75 gives 132 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * A null click listener is allowed for buttons whose listener is attached later, such as
     * autoBtn and the step button.
     */
    private Button smallButton(String label, String color, View.OnClickListener click) {
        Button b = new Button(this); b.setText(label); b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.parseColor(color)); b.setTextSize(12); b.setAllCaps(false);
        b.setPadding(10, 6, 10, 6);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(5, 3, 5, 3); b.setLayoutParams(lp);
        if (click != null) b.setOnClickListener(click);
        return b;
    }
}

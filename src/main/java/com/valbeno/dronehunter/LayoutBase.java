/*
 * Abstract base for activities that show HunterEngine output: it implements the engine's UiBridge
 * and builds the buttons, panels and dialogs that drive the engine. initEngine must run first,
 * because it assigns the engine field that every button handler uses without a null check. The
 * bridge callbacks log, status and sensor hop onto the UI thread and write only to views a
 * subclass has built: the log pane from buildLog, the statusBar field, and entries in sensorLines.
 * onResume re-attaches the bridge and starts a main-thread timer that redraws the fusion chip
 * every 2 s. onPause stops that timer.
 */
package com.valbeno.dronehunter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared UI plumbing + reusable widgets for activities driven by HunterEngine.
 * Shared button handlers (actionBar, help, mission, voice) live here so the tab views can wire them in.
 */
public abstract class LayoutBase extends AppCompatActivity implements HunterEngine.UiBridge {
    /**
     * Null until initEngine runs. onResume and fusionTick check for null, but the button lambdas
     * below call it directly, so a subclass must call initEngine before any button can be tapped.
     */
    protected HunterEngine engine;

    /**
     * Written by status(). makeStatusBar only returns a view and does not set this field, so the
     * subclass must assign it or status updates are dropped.
     */
    protected TextView statusBar;
    protected TextView fusionChip;
    protected ScrollView logScroll;
    protected LinearLayout logView;
    /**
     * sensor() updates only keys already present here. The subclass must put its labels in before
     * the engine reports, or those reports are lost.
     */
    protected final Map<String, TextView> sensorLines = new HashMap<>();
    /**
     * Bound to the main looper, so fusionTick runs on the UI thread and may touch fusionChip
     * directly.
     */
    private final Handler fusionH = new Handler(Looper.getMainLooper());
    private final Runnable fusionTick = new Runnable() { @Override public void run() {
        // Skips the redraw but still reschedules while the chip or engine is missing, so the chip
        // fills in once both exist.
        if (fusionChip != null && engine != null) fusionChip.setText(engine.fusionChipText());
        // Reposts itself, so one post starts an endless 2000 ms chain that only removeCallbacks in
        // onPause or onResume stops.
        fusionH.postDelayed(this, 2000);
    }};

    /** Acquire the shared engine and attach this activity as bridge. */
    protected void initEngine() {
        // get() supplies the engine instance, init hands it this activity, and setBridge routes
        // its log, status and sensor callbacks to this activity's overrides.
        engine = HunterEngine.get();
        engine.init(this);
        engine.setBridge(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-attach as the bridge every time we come to the foreground, then rescan the SDR.
        if (engine != null) {
            engine.setBridge(this);
            engine.rescanSdrIfNeeded();
        }
        // Removing first keeps repeated resumes from stacking parallel tick chains. post() runs
        // the first refresh at once rather than after 2 s.
        fusionH.removeCallbacks(fusionTick);
        fusionH.post(fusionTick);          // refresh the "🧠 Fusion" chip every 2 s
    }
    @Override protected void onPause() {
        super.onPause();
        // Stops the chain while in the background. The next onResume restarts it.
        fusionH.removeCallbacks(fusionTick);
    }

    /** Small, tappable "🧠 Fusion" chip — click opens the fusion dialog. */
    protected TextView buildFusionChip() {
        // Kept in a field so fusionTick can replace this placeholder text with
        // engine.fusionChipText().
        fusionChip = new TextView(this);
        fusionChip.setText("🧠 Fusion");
        fusionChip.setTextColor(android.graphics.Color.parseColor("#B0BEC5"));
        fusionChip.setTextSize(12f);
        fusionChip.setPadding(16, 10, 16, 10);
        fusionChip.setBackgroundColor(android.graphics.Color.parseColor("#12203A"));
        fusionChip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        fusionChip.setOnClickListener(v -> showFusionDialog());
        return fusionChip;
    }

    // ===================== UI bridge =====================
    @Override public void log(String text, int color) {
        // Every view change happens inside runOnUiThread, so the engine may call this bridge
        // method from any thread.
        runOnUiThread(() -> {
            // Lines logged before buildLog has created the pane are dropped, not queued.
            if (logView == null) return;
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(color);
            tv.setTextSize(12f);
            tv.setPadding(8, 2, 8, 2);
            // The line is added before trimming, so the 201st child pushes out index 0 and the
            // pane holds 200 lines after each call.
            logView.addView(tv);
            // Posting the scroll lets the new line be laid out first, so FOCUS_DOWN reaches the
            // true bottom.
            if (logScroll != null) logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
            // Trim oldest lines so a long session can't grow the view without bound.
            if (logView.getChildCount() > 200) logView.removeViewAt(0);
        });
    }

    @Override public void status(String text, int color) {
        runOnUiThread(() -> {
            // Without an assigned statusBar the update is silently ignored.
            if (statusBar != null) {
                statusBar.setText(text);
                statusBar.setBackgroundColor(color);
            }
        });
    }

    @Override public void sensor(String key, String text) {
        runOnUiThread(() -> {
            // Keys with no entry in sensorLines are ignored.
            TextView tv = sensorLines.get(key);
            if (tv != null) tv.setText(text);
        });
    }

    // ===================== widget helpers =====================
    protected TextView makeStatusBar(String text) {
        // Starts green with the given text. Later status() calls overwrite both text and
        // background on whatever view the subclass stores in statusBar.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14f);
        tv.setPadding(16, 18, 16, 18);
        tv.setBackgroundColor(Color.parseColor("#388E3C"));
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return tv;
    }

    protected Button makeButton(String text, int color, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(color);
        b.setTextSize(12f);
        b.setAllCaps(false);
        b.setPadding(6, 6, 6, 6);
        b.setOnClickListener(l);
        // Width 0 with weight 1 makes the buttons in a horizontal row share its width equally, so
        // each of the six action-bar buttons gets one sixth.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(6, 6, 6, 6);
        b.setLayoutParams(lp);
        return b;
    }

    protected LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        return r;
    }

    protected ScrollView buildLog(float weight) {
        // Replaces the logScroll and logView fields that log() writes to. Calling this again sends
        // new lines only to the newest pane.
        logScroll = new ScrollView(this);
        // layout_weight is read from LayoutParams, NOT the view -> must be set here.
        logScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, weight));
        logScroll.setBackgroundColor(Color.parseColor("#0F0F1E"));
        logView = new LinearLayout(this);
        logView.setOrientation(LinearLayout.VERTICAL);
        logView.setPadding(8, 8, 8, 8);
        logScroll.addView(logView);
        return logScroll;
    }

    /** Compact action bar: Start/Stop/Map/RF/Voice/Rec. */
    protected LinearLayout buildActionBar() {
        // Each handler dereferences engine directly, so this bar is safe to tap only after
        // initEngine.
        LinearLayout r = row();
        r.setPadding(6, 2, 6, 6);
        r.addView(makeButton("▶ START ALL", Color.parseColor("#4CAF50"), v -> engine.startAll(this)));
        r.addView(makeButton("■ STOP", Color.parseColor("#F44336"), v -> engine.stopAll(this)));
        r.addView(makeButton("🗺 MAP", Color.parseColor("#5E35B1"), v -> engine.openMap(this)));
        r.addView(makeButton("📊 RF", Color.parseColor("#00838F"),
                v -> startActivity(new Intent(this, RfAnalyzerActivity.class))));
        r.addView(makeButton("🎤 Voice", Color.parseColor("#00695C"), v -> startVoice()));
        r.addView(makeButton("⏺ REC", Color.parseColor("#C62828"),
                v -> startActivity(new Intent(this, FieldRecordActivity.class))));
        return r;
    }

    // ===================== voice assistant =====================
    private static final int REQ_MIC = 2589;

    /**
     * One-shot voice listen: check speech support, toast the listening state and the
     * recognized phrase + reply (or the error).
     * Requests RECORD_AUDIO first if it hasn't been granted.
     */
    protected void startVoice() {
        com.valbeno.dronehunter.voice.VoiceAssistant va =
                com.valbeno.dronehunter.voice.VoiceAssistant.get(this, engine);
        // Returns before any listener or permission work when recognition is unavailable.
        if (!va.recognitionAvailable()) {
            voiceToast("Speech recognition isn't available on this device.");
            return;
        }
        // Every callback goes through voiceToast, which uses runOnUiThread, so it does not matter
        // which thread the assistant reports on.
        va.setListener(new com.valbeno.dronehunter.voice.VoiceAssistant.Listener() {
            @Override public void onListeningStateChanged(boolean listening) {
                if (listening) voiceToast("🎤 Listening…");
            }
            @Override public void onExchange(String heard, String reply) {
                voiceToast("“" + heard + "”  →  " + reply);
            }
            @Override public void onError(String message) {
                voiceToast(message);
            }
        });
        // Without the permission, listening is left to onRequestPermissionsResult once the user
        // grants it. The return below keeps startListening from running without it.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        va.startListening();
    }

    private void voiceToast(String s) {
        // LENGTH_LONG so the recognized phrase and reply stay readable.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    /** Start a named mission and toast its confirmation line (or the failure). */
    protected void missionTap(String mission) {
        // Catching Throwable turns any failure, errors included, into a short toast rather than a
        // crash. The toast text may read "null" when the throwable has no message.
        try {
            String msg = engine.startMission(mission);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Mission failed: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                      @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the user denies, or results come back empty because the dialog was cancelled, nothing
        // happens and Voice must be tapped again.
        if (requestCode == REQ_MIC && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Granted — kick off listening immediately.
            com.valbeno.dronehunter.voice.VoiceAssistant.get(this, engine).startListening();
        }
    }

    // ===================== section-grid helpers =====================
    protected LinearLayout vbox() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    protected int dp(int value) {
        // Converts dp to pixels with the screen density, rounded. At density 2.625, dp(6) = 15.75,
        // which rounds to 16 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Styled section header label. */
    protected TextView sectionHeader(String text) {
        TextView h = new TextView(this);
        h.setText(text);
        h.setTextColor(Color.parseColor("#8FA6C0"));
        h.setTextSize(13f);
        h.setPadding(dp(14), dp(10), dp(14), dp(6));
        return h;
    }

    /**
     * Coloured accent strip + title + small subtitle:
     * a thin coloured bar on the left, bold mission name, dim short description.
     */
    protected View makeMissionCard(String title, String subtitle, int accentColor,
                                   View.OnClickListener l) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        // Full width with dp margins, so cards stack vertically with equal spacing at any screen
        // density.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(10), dp(5), dp(10), dp(5));
        card.setLayoutParams(lp);
        card.setBackgroundColor(Color.parseColor("#16233D"));
        // The whole card takes taps, not only its text.
        card.setClickable(true);
        card.setOnClickListener(l);

        View accent = new View(this);
        // Fixed 6 dp wide, and MATCH_PARENT height makes the strip as tall as the text block
        // beside it.
        accent.setLayoutParams(new LinearLayout.LayoutParams(dp(6),
                LinearLayout.LayoutParams.MATCH_PARENT));
        accent.setBackgroundColor(accentColor);
        card.addView(accent);

        LinearLayout texts = vbox();
        texts.setPadding(dp(16), dp(14), dp(16), dp(14));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Color.WHITE);
        t.setTextSize(17f);
        // Passing the current typeface keeps its font family and only adds bold.
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        texts.addView(t);
        TextView s = new TextView(this);
        s.setText(subtitle);
        s.setTextColor(Color.parseColor("#9FB3C8"));
        s.setTextSize(13f);
        s.setPadding(0, dp(3), 0, 0);
        texts.addView(s);
        card.addView(texts);
        return card;
    }

    // ===================== 📡 DRONES =====================
    protected View catDrones() {
        // Each row splits its width among its buttons through makeButton's weight, so the
        // one-button RF Survey row is full width.
        LinearLayout s = vbox();
        LinearLayout r1 = row();
        r1.addView(makeButton("📡 WiFi", Color.parseColor("#2196F3"), v -> engine.ensureWifi()));
        r1.addView(makeButton("📶 BLE", Color.parseColor("#9C27B0"), v -> engine.ensureBle()));
        s.addView(r1);
        LinearLayout r2 = row();
        r2.addView(makeButton("🔄 ISM Sweep", Color.parseColor("#795548"), v -> engine.startIsmSweep()));
        r2.addView(makeButton("🧭 Direction", Color.parseColor("#009688"), v -> engine.startDirection()));
        s.addView(r2);
        LinearLayout r4 = row();
        r4.addView(makeButton("🛰 RF Survey", Color.parseColor("#6D4C41"), v -> engine.startRfSurvey()));
        s.addView(r4);
        LinearLayout r5 = row();
        r5.addView(makeButton("📟 MAVLink GPS", Color.parseColor("#00897B"), v -> engine.toggleMavlink()));
        r5.addView(makeButton("🎮 FPV Link", Color.parseColor("#5D4037"), v -> engine.toggleCrossfire()));
        s.addView(r5);
        return s;
    }

    private void acousticTap(View v) { engine.toggleAcoustic(); }

    // ===================== ✈ AIRCRAFT =====================
    protected View catAircraft() {
        LinearLayout s = vbox();
        LinearLayout r = row();
        // The single ADS-B button fills its row alone.
        r.addView(makeButton("✈ ADS-B 1090 MHz", Color.parseColor("#1565C0"), v -> engine.toggleAdsb()));
        s.addView(r);
        LinearLayout r2 = row();
        r2.addView(makeButton("📨 ACARS 131", Color.parseColor("#0277BD"), v -> engine.toggleAcars()));
        r2.addView(makeButton("🆘 ELT 406", Color.parseColor("#C62828"), v -> engine.toggleElt()));
        s.addView(r2);
        LinearLayout r3 = row();
        // The boolean passed to toggleVoice is true here and false for the VHF/UHF button in
        // catTools.
        r3.addView(makeButton("🎙 Airband Voice", Color.parseColor("#0097A7"), v -> engine.toggleVoice(true)));
        r3.addView(makeButton("✈ UAT 978", Color.parseColor("#1565C0"), v -> engine.toggleUat()));
        s.addView(r3);
        return s;
    }

    // ===================== 🌊 MARITIME / SATELLITE =====================
    protected View catMaritime() {
        LinearLayout s = vbox();
        LinearLayout r = row();
        // Inmarsat goes through tInmarsat, because starting it needs a frequency argument, unlike
        // the other toggles.
        r.addView(makeButton("📻 Inmarsat", Color.parseColor("#00838F"), v -> tInmarsat()));
        r.addView(makeButton("⚓ AIS Ships", Color.parseColor("#0277BD"), v -> engine.toggleAis()));
        r.addView(makeButton("🛰 Aero", Color.parseColor("#00695C"), v -> engine.toggleAero()));
        s.addView(r);
        LinearLayout r2 = row();
        r2.addView(makeButton("📞 DSC Ch70", Color.parseColor("#00838F"), v -> engine.toggleDsc()));
        s.addView(r2);
        return s;
    }

    // ===================== 🧰 TOOLS =====================
    protected View catTools() {
        LinearLayout s = vbox();
        LinearLayout r = row();
        // Mission buttons go through missionTap, so a failure appears as a toast instead of
        // crashing the tap handler.
        r.addView(makeButton("🎯 Drone", Color.parseColor("#C62828"), v -> missionTap("drone")));
        r.addView(makeButton("📡 Meshtastic", Color.parseColor("#00838F"), v -> missionTap("meshtastic")));
        s.addView(r);
        LinearLayout r2 = row();
        r2.addView(makeButton("✈ Aviation", Color.parseColor("#1565C0"), v -> missionTap("aviation")));
        r2.addView(makeButton("⚓ Maritime", Color.parseColor("#0277BD"), v -> missionTap("maritime")));
        s.addView(r2);
        LinearLayout r3 = row();
        r3.addView(makeButton("📶 Cellular", Color.parseColor("#3949AB"), v -> missionTap("cellular")));
        r3.addView(makeButton("🌐 Spectrum", Color.parseColor("#6D4C41"), v -> missionTap("spectrum")));
        s.addView(r3);
        LinearLayout r4 = row();
        r4.addView(makeButton("🛰 RF Survey", Color.parseColor("#6D4C41"), v -> engine.startRfSurvey()));
        r4.addView(makeButton("? Help", Color.parseColor("#546E7A"), v -> showHelp()));
        s.addView(r4);
        LinearLayout rCal = row();
        rCal.addView(makeButton("📏 Field Calibration", Color.parseColor("#6D4C41"), v -> engine.runFieldCalibration()));
        s.addView(rCal);
        LinearLayout r5 = row();
        r5.addView(makeButton("🔧 rtl_433 ISM", Color.parseColor("#795548"), v -> engine.toggleRtl433()));
        r5.addView(makeButton("📟 POCSAG", Color.parseColor("#455A64"), v -> engine.togglePocsag()));
        s.addView(r5);
        LinearLayout r6 = row();
        r6.addView(makeButton("📡 APRS 144", Color.parseColor("#00695C"), v -> engine.toggleAprs()));
        r6.addView(makeButton("🎙 VHF/UHF Voice", Color.parseColor("#5D4037"), v -> engine.toggleVoice(false)));
        s.addView(r6);
        LinearLayout r7 = row();
        r7.addView(makeButton("📻 RDS FM", Color.parseColor("#6A1B9A"), v -> engine.toggleRds()));
        r7.addView(makeButton("🎈 RS41 Sonde", Color.parseColor("#00796B"), v -> engine.toggleRs41()));
        s.addView(r7);
        LinearLayout r8 = row();
        r8.addView(makeButton("📟 FLEX Pager", Color.parseColor("#455A64"), v -> engine.toggleFlex()));
        r8.addView(makeButton("💧 wM-Bus 868", Color.parseColor("#5D4037"), v -> engine.toggleWmbus()));
        s.addView(r8);
        LinearLayout r9 = row();
        r9.addView(makeButton("· − CW/Morse", Color.parseColor("#37474F"), v -> engine.toggleCw()));
        r9.addView(makeButton("⌨ RTTY", Color.parseColor("#3E2723"), v -> engine.toggleRtty()));
        s.addView(r9);
        LinearLayout r10 = row();
        r10.addView(makeButton("🌩 NWR/EAS Alerts", Color.parseColor("#00695C"), v -> engine.toggleSame()));
        r10.addView(makeButton("📡 VDL2 Aircraft", Color.parseColor("#1565C0"), v -> engine.toggleVdl2()));
        s.addView(r10);
        LinearLayout rv1 = row();
        rv1.addView(makeButton("🧭 VOR Navaid", Color.parseColor("#00838F"), v -> engine.toggleVor()));
        rv1.addView(makeButton("🛰 Aero-L ACARS", Color.parseColor("#00695C"), v -> engine.toggleJaero()));
        s.addView(rv1);
        LinearLayout rDig = row();
        rDig.addView(makeButton("🔊 DMR Radio", Color.parseColor("#5E35B1"), v -> engine.toggleDmr()));
        rDig.addView(makeButton("🛡 P25 Radio", Color.parseColor("#4527A0"), v -> engine.toggleP25()));
        s.addView(rDig);
        LinearLayout rTetra = row();
        rTetra.addView(makeButton("📻 TETRA Radio", Color.parseColor("#311B92"), v -> engine.toggleTetra()));
        s.addView(rTetra);
        LinearLayout r11 = row();
        r11.addView(makeButton("📶 LTE Cell", Color.parseColor("#3949AB"), v -> engine.toggleLte()));
        r11.addView(makeButton("📇 MAC List", Color.parseColor("#455A64"),
                v -> startActivity(new Intent(this, MacListActivity.class))));
        s.addView(r11);
        LinearLayout r12 = row();
        r12.addView(makeButton("🛰 NOAA APT (137MHz)", Color.parseColor("#00695C"), v -> engine.toggleApt()));
        s.addView(r12);
        LinearLayout rGnss = row();
        rGnss.addView(makeButton("🛰 GNSS Integrity (Jam+Spoof)", Color.parseColor("#4527A0"),
                v -> engine.toggleGnssIntegrity()));
        s.addView(rGnss);
        LinearLayout r13 = row();
        r13.addView(makeButton("🛰 Iridium Scan", Color.parseColor("#00838F"), v -> {
            // Before starting, warn that real decode needs an RHCP antenna.
            if (!engine.iridiumOn()) {
                // Checked before toggleIridium, so the warning appears only on the tap that turns
                // Iridium on, not on the tap that turns it off.
                Toast.makeText(this,
                        "Iridium needs an RHCP antenna (QFH/helical) pointed at open sky for real decode — the stock whip picks up energy but won't reliably lock frames.",
                        Toast.LENGTH_LONG).show();
            }
            engine.toggleIridium();
        }));
        r13.addView(makeButton("🛰 Iridium List", Color.parseColor("#455A64"),
                v -> startActivity(new Intent(this, IridiumListActivity.class))));
        s.addView(r13);
        return s;
    }

    protected void tInmarsat() {
        // Acts as a toggle by asking the engine for its current state. Starting passes a fixed
        // frequency in Hz.
        if (engine.inmarsatOn()) engine.stopInmarsat();
        else engine.startInmarsat(1541450000L);
    }
    /**
     * Unlike makeButton, this is full width with no weight and an 8 px top margin only, for
     * stacking buttons vertically inside the dialog.
     */
    protected Button fullButton(String t, int c, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(t);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(c);
        b.setTextSize(13f);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    // ===================== 🧠 FUSION dialog =====================
    /**
     * Shows the engine's fusion summary, a toggle to enable/disable fusion, and buttons
     * to mark detected ISM / unknown emitters benign (or clear that list).
     */
    protected void showFusionDialog() {
        // Everything is built into this box, which is wrapped in a ScrollView at the end so long
        // emitter lists can scroll.
        final LinearLayout box = vbox();
        box.setPadding(40, 24, 40, 8);

        final TextView body = new TextView(this);
        body.setTextColor(android.graphics.Color.parseColor("#B0BEC5"));
        body.setTextSize(12f);
        box.addView(body);

        // Created grey with no listener. redraw sets its real text and colour, and the listener is
        // attached just below.
        final Button toggle = fullButton("", android.graphics.Color.parseColor("#616161"), null);
        // Refresh the summary text and toggle state from the engine.
        final Runnable redraw = () -> {
            // Reads summary and state fresh from the engine each time, so the text reflects the
            // engine after a toggle.
            body.setText(engine.fusionSummary());
            boolean on = engine.fusionEnabled();
            toggle.setText(on ? "Fusion ON — tap to disable" : "Fusion OFF — tap to enable");
            toggle.setBackgroundColor(on ? android.graphics.Color.parseColor("#2E7D32")
                    : android.graphics.Color.parseColor("#616161"));
        };
        // Inverts the engine flag and redraws in place. The dialog is not rebuilt, so the emitter
        // list below keeps its state from when the dialog opened.
        toggle.setOnClickListener(v -> {
            engine.setFusionEnabled(!engine.fusionEnabled());
            redraw.run();
        });
        box.addView(toggle);
        // Initial draw. Without it the summary and toggle would stay blank until the first tap.
        redraw.run();

        // --- mark ISM / unknown emitters benign ---
        TextView ismHeader = new TextView(this);
        ismHeader.setTextColor(android.graphics.Color.parseColor("#90A4AE"));
        ismHeader.setTextSize(12f);
        ismHeader.setPadding(0, 18, 0, 4);
        ismHeader.setText("Mark an ISM / unknown emitter benign (subtract from map):");
        box.addView(ismHeader);
        // Unique noise frequencies from the bus, 25 kHz-bucketed so re-hits merge.
        final java.util.LinkedHashMap<Long, String> noise = new java.util.LinkedHashMap<>();
        // Reads one snapshot when the dialog opens. LinkedHashMap keeps the emitters in first-seen
        // order.
        for (com.valbeno.dronehunter.bus.BusDetection d : com.valbeno.dronehunter.bus.DetectionBus.get().snapshot()) {
            long f = d.getFrequencyHz();
            // Detections without a positive frequency cannot be bucketed, so they are skipped.
            if (f <= 0) continue;
            switch (d.getType()) {
                case RTL433_SIGNAL: case SDR_SIGNAL_GENERIC:
                case FUSION_UNKNOWN_EMITTER: case POCSAG_PAGER:
                    // Integer division rounds down to a 25 kHz step. 433,920,000 Hz gives 17356 ×
                    // 25000 = 433,900,000 as the key, while the label keeps the first hit's exact
                    // 433.920 MHz. putIfAbsent keeps that first label for later hits in the same
                    // bucket.
                    noise.putIfAbsent((f / 25000) * 25000, String.format(java.util.Locale.US,
                            "%.3f MHz — %s", f / 1e6,
                            d.getLabel() != null ? d.getLabel() : d.getType().name()));
                    break;
                // Other detection types are not offered for benign marking.
                default:
            }
        }
        // With nothing detected only the hint is shown, so "Clear benign list" is unavailable
        // until at least one emitter appears.
        if (noise.isEmpty()) {
            TextView none = new TextView(this);
            none.setTextColor(android.graphics.Color.parseColor("#607D8B"));
            none.setTextSize(12f);
            none.setText("(none yet — ISM / unknown emitters appear here once detected)");
            box.addView(none);
        } else {
            for (java.util.Map.Entry<Long, String> n : noise.entrySet()) {
                final long f = n.getKey();
                final String label = n.getValue();
                // Marks the bucketed key, not the raw frequency shown in the label. The dialog
                // stays open, and the confirmation goes to this activity's log pane.
                box.addView(fullButton("🚫  " + label, android.graphics.Color.parseColor("#5D4037"), v -> {
                    engine.markFusionBenignFreq(f);
                    log("Fusion: " + label + " marked benign — subtracted from the map.",
                            android.graphics.Color.parseColor("#FF8A65"));
                }));
            }
            // Clears the engine's benign list and logs a confirmation. The emitter buttons above
            // stay in place.
            box.addView(fullButton("Clear benign list", android.graphics.Color.parseColor("#455A64"), v -> {
                engine.clearFusionBenign();
                log("Fusion: benign list cleared.", android.graphics.Color.parseColor("#FFD54F"));
            }));
        }

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(box);
        // A null listener on the positive button just dismisses the dialog. All engine changes
        // have already been applied by the buttons inside it.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("🧠 Fusion — cooperative subtraction + ISM noise gate")
                .setView(sv)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Writes to the log pane through log(), so nothing is visible until buildLog has created that
     * pane.
     */
    protected void showHelp() {
        log("=== HOW TO USE ===", Color.parseColor("#FFD54F"));
        log("1) START ALL → WiFi + BLE + acoustic drone detection (no dongle).", Color.WHITE);
        log("2) Plug an RTL-SDR (OTG) to unlock the radio decoders.", Color.WHITE);
        log("3) Pick ONE radio decoder at a time — they share the single dongle.", Color.WHITE);
        log("4) MAP shows drones, aircraft, ships + operators live.", Color.WHITE);
        log("5) SELF-TEST proves the decoders work with no hardware attached.", Color.WHITE);
    }
}

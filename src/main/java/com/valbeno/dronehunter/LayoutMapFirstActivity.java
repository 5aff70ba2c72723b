/*
 * Builds the detector's map-first main screen: a status bar, three status strips refreshed every
 * two seconds from the engine and the feed services, the map or a tap-to-open placeholder, a
 * scrollable panel of mission cards, a log and an action bar. Mission cards open dialogs that do
 * one of three things: save link settings to the "cgdh_relay" preferences and restart the ingest
 * and uplink services, task a remote sensor over a C2 command queue, the LAN or Bluetooth LE, or
 * send a picked file for known-CVE assessment. Sensor and Bluetooth I/O runs on a small background
 * pool, and the file assessment runs on its own thread. Completions return through runOnUiThread
 * and check uiGone before touching views. The status ticker runs only between onResume and
 * onPause, and the control pool is shut down in onDestroy.
 */
package com.valbeno.dronehunter;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.valbeno.dronehunter.assess.ArtifactAssessClient;
import com.valbeno.dronehunter.ble.SensorBleController;
import com.valbeno.dronehunter.ble.SensorCmdCodec;
import com.valbeno.dronehunter.feed.C2Ingest;
import com.valbeno.dronehunter.feed.C2Publisher;
import com.valbeno.dronehunter.feed.FeedIngest;
import com.valbeno.dronehunter.feed.SensorCommand;
import com.valbeno.dronehunter.feed.SensorIdentity;
import com.valbeno.dronehunter.feed.SensorStatusIngest;
import com.valbeno.dronehunter.feed.TakUplink;
import com.valbeno.dronehunter.feed.Watchdog;
import com.valbeno.dronehunter.fusion.ThreatPicture;
import com.valbeno.dronehunter.fusion.ThreatRanker;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Builds on LayoutBase, which supplies engine, statusBar, log, vbox, row, dp, fullButton,
 * makeButton and the category panels used below; onCreate must call initEngine before anything
 * reads engine.
 */
public class LayoutMapFirstActivity extends LayoutBase {

    /**
     * The guided container is rebuilt by renderSimple and renderAdvanced, which each start with
     * removeAllViews so only one view's cards are ever shown at a time.
     */
    private LinearLayout guided;
    /**
     * Created once in onCreate but attached to guided only by renderAdvanced, which empties it and
     * refills it with the chosen category on each tab tap.
     */
    private LinearLayout catPanel;  // advanced decoder panel
    private TextView sensorStrip;   // always-visible: which sensors are live + their status
    private TextView threatStrip;   // plain-language "what is being tracked" from the threat picture
    private TextView linkStrip;     // C2 fleet feed + outbound sink health, and self-heal count
    /**
     * Set to false by renderSimple and true by renderAdvanced, recording which of the two views
     * guided currently holds.
     */
    private boolean advancedMode = false;
    // Accent colors for the mission cards.
    private static final int DRONE = Color.parseColor("#EF5350"), AIR = Color.parseColor("#42A5F5"),
            SEA = Color.parseColor("#26C6DA"), CELL = Color.parseColor("#5C6BC0"),
            MESH = Color.parseColor("#26A69A"), ALLC = Color.parseColor("#8D6E63"),
            TEAM = Color.parseColor("#2E9BFF"), ADV = Color.parseColor("#546E7A");

    // The picker for loading an artifact and sending it for CVE assessment.
    private ActivityResultLauncher<String[]> assessPicker;

    // Cycles only the sensor strip + threat picture + link health, every 2s.
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread. It is set in handleAssessPick and cleared in that
     * method's runOnUiThread completion, so a second pick that arrives while a scan is running is
     * dropped.
     */
    private boolean assessInFlight = false;   // one assessment at a time
    /**
     * The runnable re-posts itself after each refresh, so a single post starts a loop that keeps
     * running until removeCallbacks in onPause removes the pending copy.
     */
    private final Runnable statusTick = new Runnable() {
        @Override public void run() { refreshSensorStrip(); refreshThreatStrip(); refreshLinkStrip(); statusHandler.postDelayed(this, 2000); }
    };

    // Per-sensor-base done-set so the mesh-reporting bootstrap fires at most once
    // per sensor (not every 2-second telemetry tick).
    private final java.util.Set<String> meshReportConfigured = new java.util.HashSet<>();

    // Sensor tasking is network I/O; never block the UI thread on a sensor reply.
    private java.util.concurrent.ExecutorService controlExec;

    /**
     * The order matters. initEngine comes first because the strips and renderSimple read engine.
     * The activity-result launcher is registered here because AndroidX requires registration
     * before the activity reaches STARTED.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEngine();
        // Pick a file for CVE assessment; the document picker needs no storage permission.
        assessPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // A null uri means the user backed out of the picker, so nothing is scanned.
            if (uri != null) handleAssessPick(uri);
        });
        // Keep the screen on only when the operating mode asks for it.
        if (OperatingMode.keepScreenOn(OperatingMode.current(this)))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout is a vertical stack. The map (0.42), guided cards (0.34) and log (0.14) use
        // zero height with weights, so they split the space left after the fixed-height strips,
        // chip and action bar in those proportions.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.parseColor("#1A1A2E"));

        // statusBar is inherited, which lets base-class code update the engine status line.
        statusBar = makeStatusBar("🎯 CG Drone Hunter — live");   // engine status (compact)
        root.addView(statusBar);
        sensorStrip = new TextView(this);   // which sensors are live
        sensorStrip.setTextSize(12); sensorStrip.setPadding(16, 8, 16, 8); sensorStrip.setGravity(Gravity.CENTER);
        sensorStrip.setBackgroundColor(Color.parseColor("#0F1B2E"));
        sensorStrip.setText("starting sensors…"); sensorStrip.setTextColor(Color.parseColor("#B0BEC5"));
        root.addView(sensorStrip);

        // The ranked "watching" line — which contacts matter most, in one plain
        // sentence. Fed by the threat picture, which is started here.
        ThreatPicture.get().start();
        threatStrip = new TextView(this);
        threatStrip.setTextSize(12); threatStrip.setPadding(16, 4, 16, 8); threatStrip.setGravity(Gravity.START);
        threatStrip.setBackgroundColor(Color.parseColor("#0F1B2E"));
        threatStrip.setTextColor(Color.parseColor("#CFD8DC"));
        threatStrip.setText("Watching: starting…");
        root.addView(threatStrip);

        // C2 fleet feed + outbound sinks + self-heal. Hidden until any of them
        // is actually running, so a stock install doesn't show an empty status bar.
        linkStrip = new TextView(this);
        linkStrip.setTextSize(11); linkStrip.setPadding(16, 0, 16, 8); linkStrip.setGravity(Gravity.CENTER);
        linkStrip.setBackgroundColor(Color.parseColor("#0F1B2E"));
        // The view stays GONE until refreshLinkStrip finds at least one running link service or a
        // nonzero restart count.
        linkStrip.setVisibility(View.GONE);
        root.addView(linkStrip);

        // Build the map right away, or show a placeholder panel that builds it on tap.
        if (OperatingMode.buildMapEagerly(OperatingMode.current(this))) {
            // Eager mode creates the map immediately and gives it the same 0.42 weight the
            // placeholder would use, so both modes lay out alike.
            View map = MapWeb.create(this);
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.42f);
            map.setLayoutParams(mp); root.addView(map);
        } else {
            // The placeholder takes the map's weighted slot so that swapping the map in on tap
            // does not resize the rest of the screen.
            LinearLayout field = new LinearLayout(this);
            field.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.42f));
            field.setOrientation(LinearLayout.VERTICAL);
            field.setGravity(Gravity.CENTER);
            field.setBackgroundColor(Color.parseColor("#0D1420"));
            TextView hint = new TextView(this);
            hint.setText("FIELD MODE - tap to open map. Detecting and reporting normally.");
            hint.setTextColor(Color.parseColor("#5A7A9A"));
            hint.setTextSize(12);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(14, 18, 14, 18);
            field.addView(hint);
            // The first tap swaps the hint for a real map that fills the placeholder. The listener
            // is then removed so that later taps cannot stack a second map on top.
            field.setOnClickListener(v -> {
                field.removeAllViews();
                View map = MapWeb.create(this);
                map.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                field.addView(map);
                field.setOnClickListener(null);
            });
            root.addView(field);
        }

        root.addView(buildFusionChip());

        // catPanel is built now but not added to any parent; renderAdvanced adds it to guided on
        // demand.
        catPanel = vbox(); catPanel.setPadding(dp(1), 0, dp(1), 0);

        // The cards sit inside a ScrollView because the full list of cards is taller than their
        // 0.34 share on most screens.
        ScrollView guidedScroll = new ScrollView(this);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.34f);
        guidedScroll.setLayoutParams(gp);
        guided = vbox(); guided.setPadding(dp(2), dp(4), dp(2), dp(6));
        guidedScroll.addView(guided); root.addView(guidedScroll);

        // The log panel gets the smallest weighted share; buildLog comes from the base class.
        root.addView(buildLog(0.14f));
        root.addView(buildActionBar());
        setContentView(root);

        // renderSimple is safe to call here because guided has already been created above.
        renderSimple();

        // Start only if the engine isn't already running.
        if (!engine.running) engine.startAll(this);
    }

    /**
     * The tick is posted with no delay so the strips update as soon as the screen returns, not two
     * seconds later.
     */
    @Override protected void onResume() {
        super.onResume();
        statusHandler.post(statusTick); // sensor strip every 2s
    }
    /**
     * Removing the pending tick stops all three refreshes while the activity is hidden; the next
     * onResume starts the loop again.
     */
    @Override protected void onPause() { super.onPause(); statusHandler.removeCallbacks(statusTick); }

    /**
     * Both views are null-checked because the tick may run before layout or engine setup has
     * finished.
     */
    private void refreshSensorStrip() {
        if (sensorStrip == null || engine == null) return;
        // All five sensor flags are read each tick. The strip shows WiFi, BLE, GPS and SDR;
        // acoustic only affects the text colour.
        boolean w = engine.wifiOn(), b = engine.bleOn(), g = engine.hasFix(),
                s = engine.acousticOn(), u = engine.sdrConnected();
        if (s) engine.acousticSource();   // queried, but not shown on the strip
        // Example: WiFi on, BLE off, no GPS fix and no SDR gives "● 📶 WiFi   ○ 📡 BLE   ○ 📍 GPS   ○
        // 🛰 SDR (plug in)". The "(plug in)" suffix appears only while the SDR is disconnected.
        String line = chip("📶 WiFi", w) + "   " + chip("📡 BLE", b) + "   " + chip("📍 GPS", g)
                + "   " + chip(u ? "🛰 SDR" : "🛰 SDR (plug in)", u);   // hint-to-connect when off
        sensorStrip.setText(line);
        // The text turns green when WiFi, BLE, GPS or acoustic is on. A connected SDR alone leaves
        // it grey.
        sensorStrip.setTextColor(Color.parseColor((w || b || g || s) ? "#8BE0B0" : "#B0BEC5"));
    }
    /**
     * A filled dot marks an active source and a hollow dot an inactive one; the label passes
     * through unchanged.
     */
    private String chip(String label, boolean on) { return (on ? "● " : "○ ") + label; }

    /** Ranks the current threats and renders the top three against the live sensor
     *  coverage; the text turns amber/red as the top priority rises. */
    private void refreshThreatStrip() {
        if (threatStrip == null || engine == null) return;
        // Coverage is rebuilt from live state on each tick. BLE and WiFi together count as one
        // radio source, and C2 coverage follows whether the fleet ingest is running.
        ThreatRanker.Coverage base = new ThreatRanker.Coverage(
                engine.acousticOn(),
                engine.sdrConnected(),
                engine.bleOn() || engine.wifiOn(),
                C2Ingest.isRunning(),
                false);
        // The base coverage is passed through degraded (given the GPS fix state) and
        // acousticFitted before rendering, so the text reflects the current fix.
        ThreatRanker.Coverage coverage = base.degraded(engine.hasFix(), false).acousticFitted(false);
        long now = System.currentTimeMillis();
        // A single timestamp is taken and used for the whole picture, so every threat in this
        // render is evaluated at the same instant.
        List<ThreatRanker.Threat> threats = ThreatPicture.get().threats(now);
        threatStrip.setText(ThreatPicture.render(threats, coverage, 3));
        // The first list element's priority drives the colour. An empty list counts as priority 0
        // and keeps the neutral grey.
        double topPriority = threats.isEmpty() ? 0 : threats.get(0).priority;
        // The thresholds are 60 or more for red, 35 or more for amber, and grey below that. For
        // example, a top priority of 47 gives amber and 60 gives red.
        int color = topPriority >= 60 ? Color.parseColor("#FF6E6E")
                : topPriority >= 35 ? Color.parseColor("#FFC078")
                : Color.parseColor("#CFD8DC");
        threatStrip.setTextColor(color);
    }

    /** C2 ingest health + outbound sink health + self-heal restart count. */
    private void refreshLinkStrip() {
        // Only static service state is read here, so no engine check is needed.
        if (linkStrip == null) return;
        StringBuilder sb = new StringBuilder();
        // degraded becomes true when any running link reports trouble, and that turns the whole
        // line amber. A service that is not running adds nothing and never marks the line
        // degraded.
        boolean degraded = false;
        if (C2Ingest.isRunning()) {
            boolean healthy = C2Ingest.healthy();
            if (!healthy) degraded = true;
            // Example: a healthy ingest with 4 fleet units appends "● C2 4 fleet"; an unhealthy
            // one appends "○ C2 4 fleet" and marks the line degraded.
            append(sb, (healthy ? "● " : "○ ") + "C2 " + C2Ingest.fleetCount() + " fleet");
        }
        // Peer sensors polled over the LAN. "reachable/configured" so a sensor that
        // stopped answering is visible, not silently absent.
        if (SensorStatusIngest.isRunning()) {
            // The two counts come from separate calls, so they are a near-simultaneous pair rather
            // than one atomic snapshot.
            int reachable = SensorStatusIngest.reachableSensors().size();
            int configured = SensorStatusIngest.configuredCount();
            // Zero reachable sensors counts as degraded. "Sensors 2/3" stays green, while "Sensors
            // 0/3" turns amber.
            if (reachable <= 0) degraded = true;
            append(sb, (reachable > 0 ? "● " : "○ ") + "Sensors " + reachable + "/" + configured);
        }
        if (C2Publisher.isRunning()) {
            // The publisher shows only its sent count and never marks the line degraded.
            append(sb, "▲ C2 " + C2Publisher.postedCount() + " sent");
        }
        if (TakUplink.isRunning()) {
            boolean live = TakUplink.isConnected();
            if (!live) degraded = true;
            append(sb, (live ? "● " : "○ ") + "TAK " + TakUplink.sentCount());
        }
        int restarts = Watchdog.restartCount();
        // The plural depends on the count: 1 gives "⟳ 1 self-heal" and 3 gives "⟳ 3 self-heals". A
        // zero count adds nothing.
        if (restarts > 0) append(sb, "⟳ " + restarts + " self-heal" + (restarts == 1 ? "" : "s"));

        // An empty builder means nothing is running and nothing has restarted, so the strip is
        // hidden instead of shown blank.
        if (sb.length() == 0) {
            linkStrip.setVisibility(View.GONE);
            return;
        }
        linkStrip.setVisibility(View.VISIBLE);
        linkStrip.setText(sb.toString());
        linkStrip.setTextColor(Color.parseColor(degraded ? "#E0A030" : "#8BE0B0"));
    }

    /**
     * A four-space separator goes only between parts, so the line never starts with a gap.
     */
    private static void append(StringBuilder sb, String part) {
        if (sb.length() > 0) sb.append("    ");
        sb.append(part);
    }

    // ── Link Sensors & Friendly Forces ─────────────────────────────────────
    // Settings for peer sensor ingest, the C2 fleet, LAN sensor telemetry,
    // the TAK uplink and LAN feed sharing.
    private static int parsePort(String raw, int fallback) {
        // The input is trimmed and parsed, and only 1 to 65535 is accepted. For example, "8089 "
        // gives 8089, while "70000", "abc" or a null raw (whose trim throws) all give the
        // fallback.
        try { int p = Integer.parseInt(raw.trim()); return (p > 0 && p < 65536) ? p : fallback; }
        catch (Throwable t) { return fallback; }
    }

    /**
     * Builds the link-settings dialog from the saved "cgdh_relay" values. Nothing is written until
     * Save, and Cancel discards every edit.
     */
    private void openSensorLink() {
        android.content.SharedPreferences p =
                getSharedPreferences("cgdh_relay", MODE_PRIVATE);

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(8));

        // ── Operating mode ────────────────────────────────────────────────
        // Save applies a changed mode and rebuilds the activity.
        android.widget.CheckBox fieldMode = new android.widget.CheckBox(this);
        fieldMode.setText("Field mode — no resident map, screen not kept on, no voice; vibrate on HIGH+ threats");
        fieldMode.setTextColor(Color.parseColor("#ECEFF1"));
        // The mode at the moment the dialog opens is captured so Save can tell whether the
        // checkbox actually changed.
        boolean wasField = OperatingMode.isField(this);
        fieldMode.setChecked(wasField);
        root.addView(fieldMode);

        // ── Peer sensor ingest ─────────────────────────────────────────────
        final android.widget.CheckBox sIngest = new android.widget.CheckBox(this);
        sIngest.setText("Ingest peer sensors onto my map");
        sIngest.setTextColor(Color.parseColor("#ECEFF1"));
        // Every enable flag defaults to false when the key has never been saved, except tak_self
        // further down.
        sIngest.setChecked(p.getBoolean("ingest_enabled", false));
        root.addView(sIngest);

        android.widget.TextView sHelp = new android.widget.TextView(this);
        sHelp.setText("One sensor per line. LAN example:  ws://192.168.1.50:8091/feed\n"
                + "A bare  192.168.1.50  also works (defaults to :8091/feed).");
        sHelp.setTextColor(Color.parseColor("#90A4AE"));
        sHelp.setTextSize(12);
        sHelp.setPadding(0, dp(8), 0, dp(6));
        root.addView(sHelp);

        final android.widget.EditText sEdit = new android.widget.EditText(this);
        sEdit.setHint("ws://192.168.1.50:8091/feed");
        // The multi-line text is stored as typed, trimmed only at its ends; splitting it into
        // sensors happens outside this activity.
        sEdit.setText(p.getString("ingest_sensors", ""));
        sEdit.setTextColor(Color.parseColor("#ECEFF1"));
        sEdit.setHintTextColor(Color.parseColor("#607D8B"));
        sEdit.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        sEdit.setMinLines(3);
        sEdit.setSingleLine(false);
        sEdit.setHorizontallyScrolling(false);
        root.addView(sEdit);

        // Connection status as of when the dialog opens.
        int goodIngest = FeedIngest.connectedCount();
        // Both counts are read once when the dialog opens, so the status line does not update
        // while the dialog stays open.
        int totalIngest = FeedIngest.linkedCount();
        android.widget.TextView status = new android.widget.TextView(this);
        // With no linked peers the line says so; otherwise it reads, for example, "1 of 3 peer
        // sensor(s) connected.", shown green only when at least one is connected.
        status.setText(totalIngest == 0 ? "No peers linked yet."
                : goodIngest + " of " + totalIngest + " peer sensor(s) connected.");
        status.setTextColor(goodIngest > 0 ? Color.parseColor("#8BE0B0") : Color.parseColor("#B0BEC5"));
        status.setTextSize(12);
        status.setPadding(0, dp(8), 0, 0);
        root.addView(status);

        // ── C2 fleet ingest ────────────────────────────────────────────────
        android.widget.TextView h2 = new android.widget.TextView(this);
        h2.setText("— OpenForge C2 sensor fleet —");
        h2.setTextColor(Color.parseColor("#78909C"));
        h2.setTextSize(12);
        h2.setPadding(0, dp(18), 0, dp(4));
        root.addView(h2);

        final android.widget.CheckBox c2Ingest = new android.widget.CheckBox(this);
        c2Ingest.setText("Pull RID fleet detections from C2");
        c2Ingest.setTextColor(Color.parseColor("#ECEFF1"));
        c2Ingest.setChecked(p.getBoolean("c2_enabled", false));
        root.addView(c2Ingest);

        android.widget.TextView c2Help = new android.widget.TextView(this);
        c2Help.setText("Fleet units report to C2 over HTTPS, not to a local port — this is how they "
                + "reach the map. Example:  c2.example");
        c2Help.setTextColor(Color.parseColor("#90A4AE"));
        c2Help.setTextSize(12);
        c2Help.setPadding(0, dp(6), 0, dp(6));
        root.addView(c2Help);

        final android.widget.EditText c2Base = new android.widget.EditText(this);
        c2Base.setHint("c2.example");
        c2Base.setText(p.getString("c2_base", ""));
        c2Base.setTextColor(Color.parseColor("#ECEFF1"));
        c2Base.setHintTextColor(Color.parseColor("#607D8B"));
        c2Base.setSingleLine(true);
        root.addView(c2Base);

        final android.widget.EditText c2Token = new android.widget.EditText(this);
        c2Token.setHint("bearer token (optional)");
        // The password input type masks the token on screen; on Save it is trimmed and stored
        // under c2_token.
        c2Token.setText(p.getString("c2_token", ""));
        c2Token.setTextColor(Color.parseColor("#ECEFF1"));
        c2Token.setHintTextColor(Color.parseColor("#607D8B"));
        c2Token.setSingleLine(true);
        c2Token.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(c2Token);

        // ── Publish MY detections to C2 ────────────────────────────────────
        // Off by default; sends only this phone's own detections.
        final android.widget.CheckBox c2Publish = new android.widget.CheckBox(this);
        c2Publish.setText("Also report MY detections to C2 (be a fleet sensor)");
        c2Publish.setTextColor(Color.parseColor("#ECEFF1"));
        c2Publish.setChecked(p.getBoolean("c2_publish", false));
        root.addView(c2Publish);

        android.widget.TextView pubHelp = new android.widget.TextView(this);
        pubHelp.setText("Off by default. Sends only what THIS phone detects — drones, jammers, "
                + "network threats, unexplained RF — never anything it received from the fleet. "
                + "Rate-limited, and your own position is used when a contact cannot be geolocated.");
        pubHelp.setTextColor(Color.parseColor("#90A4AE"));
        pubHelp.setTextSize(12);
        pubHelp.setPadding(0, dp(4), 0, dp(6));
        root.addView(pubHelp);

        android.widget.TextView pubStatus = new android.widget.TextView(this);
        // When reporting is on, the line turns amber once C2Publisher has counted any rejected
        // post, and stays green otherwise.
        if (!C2Publisher.isRunning()) {
            pubStatus.setText("Reporting off.");
            pubStatus.setTextColor(Color.parseColor("#B0BEC5"));
        } else {
            pubStatus.setText("Reporting as " + C2Publisher.sensorId()
                    + " · " + C2Publisher.status());
            pubStatus.setTextColor(C2Publisher.rejectedCount() > 0
                    ? Color.parseColor("#E0A030") : Color.parseColor("#8BE0B0"));
        }
        pubStatus.setTextSize(12);
        pubStatus.setPadding(0, 0, 0, dp(4));
        root.addView(pubStatus);

        // Connection status for the fleet link.
        android.widget.TextView c2Status = new android.widget.TextView(this);
        // The fleet link has three states: off, healthy with fleet and ingested counts, or
        // unreachable with the last error text.
        if (!C2Ingest.isRunning()) {
            c2Status.setText("C2 fleet ingest off.");
            c2Status.setTextColor(Color.parseColor("#B0BEC5"));
        } else if (C2Ingest.healthy()) {
            c2Status.setText(C2Ingest.fleetCount() + " sensor(s) in fleet · "
                    + C2Ingest.injectedCount() + " detection(s) ingested.");
            c2Status.setTextColor(Color.parseColor("#8BE0B0"));
        } else {
            c2Status.setText("C2 unreachable: " + C2Ingest.lastError());
            c2Status.setTextColor(Color.parseColor("#E0A030"));
        }
        c2Status.setTextSize(12);
        c2Status.setPadding(0, dp(8), 0, 0);
        root.addView(c2Status);

        // ── Peer sensor status poll (same LAN, full telemetry) ─────────────
        // SensorStatusIngest reads each peer sensor's /status for telemetry
        // C2 does not carry.
        android.widget.TextView hStatus = new android.widget.TextView(this);
        hStatus.setText("— Nearby sensors: full telemetry —");
        hStatus.setTextColor(Color.parseColor("#78909C"));
        hStatus.setTextSize(12);
        hStatus.setPadding(0, dp(18), 0, dp(4));
        root.addView(hStatus);

        final android.widget.CheckBox statusOn = new android.widget.CheckBox(this);
        statusOn.setText("Read /status from sensors on my network");
        statusOn.setTextColor(Color.parseColor("#ECEFF1"));
        statusOn.setChecked(p.getBoolean("status_enabled", false));
        root.addView(statusOn);

        android.widget.TextView statusHelp = new android.widget.TextView(this);
        statusHelp.setText("One sensor address per line, e.g.  192.168.0.136\n"
                + "Adds Find My followers, attack tools, deauth, DJI/Remote-ID and LoRaWAN alerts "
                + "that C2 does not carry.");
        statusHelp.setTextColor(Color.parseColor("#90A4AE"));
        statusHelp.setTextSize(12);
        statusHelp.setPadding(0, dp(6), 0, dp(6));
        root.addView(statusHelp);

        final android.widget.EditText statusHosts = new android.widget.EditText(this);
        statusHosts.setHint("192.168.0.136");
        statusHosts.setText(p.getString("status_sensors", ""));
        statusHosts.setTextColor(Color.parseColor("#ECEFF1"));
        statusHosts.setHintTextColor(Color.parseColor("#607D8B"));
        statusHosts.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        statusHosts.setMinLines(2);
        statusHosts.setSingleLine(false);
        statusHosts.setHorizontallyScrolling(false);
        root.addView(statusHosts);

        final android.widget.EditText statusToken = new android.widget.EditText(this);
        statusToken.setHint("sensor bearer token (optional)");
        statusToken.setText(p.getString("status_token", ""));
        statusToken.setTextColor(Color.parseColor("#ECEFF1"));
        statusToken.setHintTextColor(Color.parseColor("#607D8B"));
        statusToken.setSingleLine(true);
        statusToken.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(statusToken);

        // Operator PIN for BLE sensor tasking; left blank, the factory default
        // 000000 is used.
        final android.widget.EditText blePin = new android.widget.EditText(this);
        blePin.setHint("BLE operator PIN (default 000000 — change for your deployment)");
        // A blank entry is saved as an empty string; blePin() then substitutes the factory default
        // at use time.
        blePin.setText(p.getString("ble_pin", ""));
        blePin.setTextColor(Color.parseColor("#ECEFF1"));
        blePin.setHintTextColor(Color.parseColor("#607D8B"));
        blePin.setSingleLine(true);
        blePin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        root.addView(blePin);

        android.widget.TextView statusStatus = new android.widget.TextView(this);
        // When the poller is running, the reachable sensors are listed by name, joined with ", ".
        // The line turns amber when none answer.
        if (!SensorStatusIngest.isRunning()) {
            statusStatus.setText("Sensor telemetry off.");
            statusStatus.setTextColor(Color.parseColor("#B0BEC5"));
        } else {
            java.util.List<String> reachable = SensorStatusIngest.reachableSensors();
            statusStatus.setText(reachable.isEmpty() ? "No sensors answering on this network."
                    : reachable.size() + " of " + SensorStatusIngest.configuredCount()
                    + " answering: " + android.text.TextUtils.join(", ", reachable));
            statusStatus.setTextColor(reachable.isEmpty() ? Color.parseColor("#E0A030")
                    : Color.parseColor("#8BE0B0"));
        }
        statusStatus.setTextSize(12);
        statusStatus.setPadding(0, dp(8), 0, 0);
        root.addView(statusStatus);

        // ── TAK uplink ─────────────────────────────────────────────────────
        // Contacts go out as Cursor-on-Target events to a TAK server. Off by default.
        android.widget.TextView hTak = new android.widget.TextView(this);
        hTak.setText("— Publish to ATAK / TAK —");
        hTak.setTextColor(Color.parseColor("#78909C"));
        hTak.setTextSize(12);
        hTak.setPadding(0, dp(18), 0, dp(4));
        root.addView(hTak);

        final android.widget.CheckBox takOn = new android.widget.CheckBox(this);
        takOn.setText("Send my detections to a TAK server");
        takOn.setTextColor(Color.parseColor("#ECEFF1"));
        takOn.setChecked(p.getBoolean("tak_enabled", false));
        root.addView(takOn);

        android.widget.TextView takHelp = new android.widget.TextView(this);
        takHelp.setText("Publishes every contact — mine, the fleet's, and fused fixes — as "
                + "Cursor-on-Target, so ATAK/WinTAK operators see them on their own map. "
                + "Example:  takserver.example");
        takHelp.setTextColor(Color.parseColor("#90A4AE"));
        takHelp.setTextSize(12);
        takHelp.setPadding(0, dp(6), 0, dp(6));
        root.addView(takHelp);

        final android.widget.EditText takHost = new android.widget.EditText(this);
        takHost.setHint("takserver.example");
        takHost.setText(p.getString("tak_host", ""));
        takHost.setTextColor(Color.parseColor("#ECEFF1"));
        takHost.setHintTextColor(Color.parseColor("#607D8B"));
        takHost.setSingleLine(true);
        root.addView(takHost);

        final android.widget.EditText takPort = new android.widget.EditText(this);
        takPort.setHint("port (default 8087)");
        // The port field is prefilled with the saved int, or 8087. On Save it goes back through
        // parsePort, so bad text restores 8087.
        takPort.setText(String.valueOf(p.getInt("tak_port", 8087)));
        takPort.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        takPort.setTextColor(Color.parseColor("#ECEFF1"));
        takPort.setHintTextColor(Color.parseColor("#607D8B"));
        takPort.setSingleLine(true);
        root.addView(takPort);

        final android.widget.CheckBox takSelf = new android.widget.CheckBox(this);
        takSelf.setText("Also publish my own position (blue force)");
        takSelf.setTextColor(Color.parseColor("#ECEFF1"));
        // Unlike the other switches, publishing the phone's own position defaults to on.
        takSelf.setChecked(p.getBoolean("tak_self", true));
        root.addView(takSelf);

        android.widget.TextView takStatus = new android.widget.TextView(this);
        // The TAK line shows one of three states. The dropped count is appended only when it is
        // above zero.
        if (!TakUplink.isRunning()) {
            takStatus.setText("TAK publishing off.");
            takStatus.setTextColor(Color.parseColor("#B0BEC5"));
        } else if (TakUplink.isConnected()) {
            takStatus.setText("Connected · " + TakUplink.sentCount() + " event(s) sent"
                    + (TakUplink.droppedCount() > 0 ? ", " + TakUplink.droppedCount() + " dropped" : ""));
            takStatus.setTextColor(Color.parseColor("#8BE0B0"));
        } else {
            takStatus.setText("Not connected: " + TakUplink.lastError());
            takStatus.setTextColor(Color.parseColor("#E0A030"));
        }
        takStatus.setTextSize(12);
        takStatus.setPadding(0, dp(8), 0, 0);
        root.addView(takStatus);

        // ── Sensor feed serving (LAN) ──────────────────────────────────────
        // Off by default: the served feed has no password, so this is opt-in
        // and says what it shares.
        android.widget.TextView hFeed = new android.widget.TextView(this);
        hFeed.setText("— Share my feed —");
        hFeed.setTextColor(Color.parseColor("#78909C"));
        hFeed.setTextSize(12);
        hFeed.setPadding(0, dp(18), 0, dp(4));
        root.addView(hFeed);

        final android.widget.CheckBox feedOn = new android.widget.CheckBox(this);
        feedOn.setText("Serve my map to other devices on this network");
        feedOn.setTextColor(Color.parseColor("#ECEFF1"));
        feedOn.setChecked(p.getBoolean("feed_lan_enabled", false));
        root.addView(feedOn);

        android.widget.TextView feedHelp = new android.widget.TextView(this);
        feedHelp.setText("Off by default: the feed carries your full detection history and every "
                + "sensor position, with no password. Turn this on only on a network you trust — "
                + "anyone on it will be able to read it at http://<this phone>:8091.  "
                + "Restart scanning to apply.");
        feedHelp.setTextColor(Color.parseColor("#90A4AE"));
        feedHelp.setTextSize(12);
        feedHelp.setPadding(0, dp(6), 0, 0);
        root.addView(feedHelp);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(root);

        // All the controls captured above are read only inside the Save callback, once the user
        // confirms.
        new AlertDialog.Builder(this)
                .setTitle("🛰  Link Sensors & Friendly Forces")
                .setView(sv)
                .setPositiveButton("Save", (d, w) -> {
                    // Operating mode first: a mode flip rebuilds the activity.
                    if (fieldMode.isChecked() != wasField) {
                        // A changed mode is applied first and the activity is recreated. recreate
                        // does not end this callback, so the preference writes and service
                        // restarts below still run.
                        FieldModeController.apply(getApplicationContext(),
                                fieldMode.isChecked()
                                        ? OperatingMode.Mode.FIELD : OperatingMode.Mode.BENCH);
                        recreate();
                    }
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads of the same preferences in this process see the
                    // new values.
                    p.edit()
                            .putBoolean("ingest_enabled", sIngest.isChecked())
                            .putString("ingest_sensors", sEdit.getText().toString().trim())
                            .putBoolean("c2_enabled", c2Ingest.isChecked())
                            .putString("c2_base", c2Base.getText().toString().trim())
                            .putString("c2_token", c2Token.getText().toString().trim())
                            .putBoolean("c2_publish", c2Publish.isChecked())
                            .putBoolean("status_enabled", statusOn.isChecked())
                            .putString("status_sensors", statusHosts.getText().toString().trim())
                            .putString("status_token", statusToken.getText().toString().trim())
                            .putString("ble_pin", blePin.getText().toString().trim())
                            .putBoolean("feed_lan_enabled", feedOn.isChecked())
                            .putBoolean("tak_enabled", takOn.isChecked())
                            .putString("tak_host", takHost.getText().toString().trim())
                            .putInt("tak_port", parsePort(takPort.getText().toString(), 8087))
                            .putBoolean("tak_self", takSelf.isChecked())
                            .apply();
                    // Restart the uplink and ingest services so changes take effect now.
                    try { TakUplink.restart(getApplicationContext()); } catch (Throwable ignored) {}
                    // Each restart has its own try, so one service that throws does not stop the
                    // others from restarting.
                    try { FeedIngest.restart(getApplicationContext()); } catch (Throwable ignored) {}
                    try { C2Ingest.restart(getApplicationContext()); } catch (Throwable ignored) {}
                    try { C2Publisher.restart(getApplicationContext()); } catch (Throwable ignored) {}
                    try { SensorStatusIngest.restart(getApplicationContext()); } catch (Throwable ignored) {}

                    // The linked count is read right after FeedIngest.restart returns and goes
                    // into the toast as is.
                    int linked = FeedIngest.linkedCount();
                    String msg = (sIngest.isChecked()
                            ? "Peer sensor link ON — " + linked + " sensor(s) linked."
                            : "Peer sensor link OFF.")
                            + (c2Ingest.isChecked() ? "  C2 fleet ingest ON." : "  C2 fleet ingest OFF.");
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The cards are rebuilt from scratch on each call. Each card's tap either calls missionTap
     * with a mission key or opens one of the dialogs in this class.
     */
    private void renderSimple() {
        advancedMode = false; guided.removeAllViews();
        guided.addView(sectionHeader("What do you want to find?  Tap one — it sets everything up for you."));

        guided.addView(makeMissionCard("🎯  Find Drones",
                "WiFi, Bluetooth & radio signatures around you", DRONE, v -> missionTap("drone")));
        guided.addView(makeMissionCard("✈  Find Aircraft",
                "Planes broadcasting their position · needs the antenna", AIR, v -> missionTap("aviation")));
        guided.addView(makeMissionCard("⚓  Find Ships",
                "Boats broadcasting AIS · needs the antenna", SEA, v -> missionTap("maritime")));
        guided.addView(makeMissionCard("📶  Find Phones & Cell Towers",
                "Cellular signals nearby + the device MAC/ID list", CELL, v -> missionTap("cellular")));
        guided.addView(makeMissionCard("📡  Find Mesh Radios",
                "Meshtastic / LoRa traffic on 915 MHz · needs the antenna", MESH, v -> missionTap("meshtastic")));
        guided.addView(makeMissionCard("🌐  Scan Everything",
                "Every sensor at once — the full sweep", ALLC, v -> missionTap("spectrum")));
        guided.addView(makeMissionCard("🛰  Link Sensors & Friendly Forces",
                "Show other RID sensors' detections + blue-force nodes on your map", TEAM,
                v -> openSensorLink()));

        guided.addView(makeMissionCard("🎮  Task a Sensor (RID Control)",
                "Command a RID sensor — status, scan, stealth, reboot — over C2, LAN or Bluetooth", TEAM,
                v -> openSensorControl()));

        // SEC is declared further down as a static field. It is initialised when the class loads,
        // so it is ready before any instance method runs.
        guided.addView(makeMissionCard("🧪  Assess an Artifact (CVE scan)",
                "Pick an app or firmware file — check it for known vulnerabilities; results land on the C2 /vuln page", SEC,
                v -> openArtifactAssess()));

        guided.addView(sectionHeader("Already scanning — the map above fills in as signals are found."));
        // Advanced view opens on category 0, the drone decoders.
        guided.addView(makeMissionCard("⚙  Advanced — individual decoders",
                "For operators: pick a single receiver by hand", ADV, v -> renderAdvanced(0)));
    }

    /**
     * Accent colour for the artifact-assessment card.
     */
    private static final int SEC = Color.parseColor("#AB47BC");

    // ── Artifact assessment: pick a file and send it for known-CVE matching ──

    private void openArtifactAssess() {
        // Both assess_base and assess_token must be non-empty. If either is missing, the user gets
        // an explanatory dialog and the picker is not opened.
        android.content.SharedPreferences p = getSharedPreferences("cgdh_relay", MODE_PRIVATE);
        String base = p.getString("assess_base", "");
        String token = p.getString("assess_token", "");
        if (base.isEmpty() || token.isEmpty()) {
            // These values arrive in a setup link, not typed in.
            new AlertDialog.Builder(this)
                    .setTitle("Not set up for assessment")
                    .setMessage("Open your setup link from Dana again — it turns this on. "
                            + "Nothing to type.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        try {
            assessPicker.launch(new String[] { "*/*" });   // any file type the OS can hand us
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Can't open the file picker")
                    .setMessage(String.valueOf(e.getMessage()))
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Runs on the main thread from the picker callback. The in-flight flag lets only one scan run
     * at a time.
     */
    private void handleAssessPick(android.net.Uri uri) {
        if (assessInFlight) return;
        assessInFlight = true;

        android.content.SharedPreferences p = getSharedPreferences("cgdh_relay", MODE_PRIVATE);
        String base = p.getString("assess_base", "");
        String token = p.getString("assess_token", "");
        // The callsign falls back in order: c2_op_callsign, then operator_name, then the literal
        // "CGDH operator".
        String callsign = p.getString("c2_op_callsign",
                p.getString("operator_name", "CGDH operator"));

        String filename = displayName(uri);

        // The progress dialog cannot be cancelled, so it stays up until the worker's completion
        // dismisses it.
        AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("Scanning " + filename)
                .setMessage("Reading the file and checking it for known vulnerabilities. "
                        + "This can take a moment.")
                .setCancelable(false)
                .create();
        progress.show();

        // The assessment runs on its own named thread rather than the sensor-control pool, so a
        // long upload does not hold up sensor tasking.
        new Thread(() -> {
            // The cap is 200 × 1024 × 1024 = 209,715,200 bytes, computed as a long. An unreadable
            // or oversized file gives null.
            byte[] artifact = readAllBytes(uri, 200L * 1024 * 1024);   // 200 MB cap
            final com.valbeno.dronehunter.assess.ArtifactAssessClient.Result result = artifact == null ? null
                    : ArtifactAssessClient.assess(base, token, filename, artifact, callsign);
            runOnUiThread(() -> {
                // The flag is cleared before the result dialog appears, so the next pick is
                // accepted as soon as this one is shown.
                assessInFlight = false;
                progress.dismiss();
                showAssessResult(filename, result);
            });
        }, "artifact-assess").start();
    }

    /**
     * There are four outcomes: null means the file could not be read, !ok means the scan failed,
     * blind means no inventory was found, and otherwise the counts are summarised.
     */
    private void showAssessResult(String filename,
            com.valbeno.dronehunter.assess.ArtifactAssessClient.Result result) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (result == null) {
            b.setTitle("Couldn't read that file")
                    .setMessage("Pick a file on the phone (an app .apk or a firmware image) "
                            + "and try again. If it is very large it may be over the 200 MB limit.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        if (!result.ok) {
            b.setTitle("Scan didn't finish")
                    .setMessage(result.error == null ? "Unknown error." : result.error)
                    .setPositiveButton("OK", null).show();
            return;
        }

        String msg;
        // A blind result is shown as a warning and deliberately not as zero findings, because an
        // empty inventory tells nothing about vulnerabilities.
        if (result.blind) {
            msg = "Couldn't read an inventory from " + result.artifact
                    + ", so this is NOT a clean bill — the scanner saw nothing to check. "
                    + "Try a different file (an app .apk or a firmware image).";
        } else {
            StringBuilder sb = new StringBuilder();
            // Example: 42 components with 1 finding gives "42 components, 1 known CVE." With 5
            // findings, 2 critical and 1 known-exploited it gives "42 components, 5 known CVEs  ·
            // 2 critical  ·  1 known-exploited."
            sb.append(result.components).append(" components, ")
              .append(result.findings).append(result.findings == 1 ? " known CVE" : " known CVEs");
            if (result.critical > 0) sb.append("  ·  ").append(result.critical).append(" critical");
            if (result.kev > 0) sb.append("  ·  ").append(result.kev).append(" known-exploited");
            sb.append(".\n\n");
            sb.append(result.pushed
                    ? "Sent to the command server — open the vulnerability page to see each one."
                    : "Scanned, but the command server did not confirm receipt.");
            msg = sb.toString();
        }
        b.setTitle("Assessed " + filename).setMessage(msg);

        // The page base comes from c2_base, and the shown default is used only when that key was
        // never saved. "/vuln" is appended to it directly.
        String base = getSharedPreferences("cgdh_relay", MODE_PRIVATE)
                .getString("c2_base", "https://c2.example");
        b.setPositiveButton("Open /vuln page", (d, w) -> {
            // Failing to start a viewer, for example when no browser is installed, is silently
            // ignored.
            try {
                startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(base + "/vuln")));
            } catch (Exception ignored) {}
        });
        b.setNegativeButton("Done", null).show();
    }

    /**
     * The name is taken from the provider's DISPLAY_NAME column first. The uri's last path segment
     * is the next fallback, and "artifact" is the last.
     */
    private String displayName(android.net.Uri uri) {
        String name = null;
        try (android.database.Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = c.getString(idx);
            }
        } catch (Exception ignored) {}
        if (name == null || name.trim().isEmpty()) {
            String seg = uri.getLastPathSegment();
            // Only the text after the last '/' in the segment is kept. For example,
            // "primary:Download/fw.bin" becomes "fw.bin".
            name = (seg != null) ? seg.substring(seg.lastIndexOf('/') + 1) : "artifact";
        }
        // Flatten control whitespace and cap the length.
        name = name.replaceAll("[\\r\\n\\t]", " ").trim();
        // The name is capped at 80 characters so dialog titles stay short. A name that is empty
        // after trimming becomes "artifact".
        if (name.length() > 80) name = name.substring(0, 80);
        return name.isEmpty() ? "artifact" : name;
    }

    /** Read the artifact, bounded. Returns null if it exceeds the cap or cannot be read. */
    private byte[] readAllBytes(android.net.Uri uri, long maxBytes) {
        // try-with-resources closes both the input and output streams on every return path,
        // including the early nulls.
        try (java.io.InputStream in = getContentResolver().openInputStream(uri);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            // openInputStream can return null for some providers, and that is treated as
            // unreadable.
            if (in == null) return null;
            // The file is read in 64 KiB chunks, and the running total is kept as a long so byte
            // counts past 2 GiB cannot overflow.
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The cap is checked before writing, so the buffer never grows past maxBytes. The
                // first chunk that pushes the total over the cap returns null instead of a partial
                // file.
                if (total > maxBytes) return null;   // refuse rather than truncate a scan
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    // ── RID sensor control ─────────────────────────────────────────────────
    // Task a sensor through its C2 command queue OR directly over its LAN API.

    // A small pool for sensor I/O so dialog handlers never touch the network on
    // the UI thread.
    private java.util.concurrent.ExecutorService control() {
        // The pool is created lazily, and a fresh one is made whenever none exists or the previous
        // one has been shut down.
        if (controlExec == null || controlExec.isShutdown()) {
            // Two daemon threads named "sensor-control" run all sensor I/O. Tasks submitted from
            // inside another task, like the mesh-reporting check, share the same two threads.
            controlExec = java.util.concurrent.Executors.newFixedThreadPool(2,
                    r -> { Thread t = new Thread(r, "sensor-control"); t.setDaemon(true); return t; });
        }
        return controlExec;
    }

    /** True once the activity is finishing or destroyed — completions must not touch it then. */
    private boolean uiGone() { return isFinishing() || isDestroyed(); }

    // Stop the sensor-control pool with the activity.
    @Override protected void onDestroy() {
        // The field is copied and cleared before shutdown, so a later control() call builds a new
        // pool instead of submitting to a dead one.
        java.util.concurrent.ExecutorService exec = controlExec;
        controlExec = null;
        // shutdownNow interrupts running tasks and drops queued ones; any completion that still
        // reaches the UI is stopped by uiGone.
        if (exec != null) exec.shutdownNow();
        super.onDestroy();
    }

    private String controlIssuer() {
        // C2 commands carry this identity with a "CGDH-" prefix; bleCommand uses the same identity
        // with no prefix.
        return SensorIdentity.prefixed(this, "CGDH-");
    }

    /** The BLE operator PIN: the saved value, or the factory default when none is set. */
    private String blePin() {
        android.content.SharedPreferences p =
                getSharedPreferences("cgdh_relay", MODE_PRIVATE);
        String pin = p.getString("ble_pin", "");
        // A null or blank saved value gives the factory default; otherwise the trimmed value is
        // returned.
        return (pin == null || pin.trim().isEmpty()) ? "000000" : pin.trim();
    }

    /**
     * Lists every sensor known from either source. The TreeSet removes duplicates and sorts names
     * alphabetically.
     */
    private void openSensorControl() {
        // Discovered = seen via C2 fleet ingest OR LAN /status polling.
        java.util.TreeSet<String> discovered = new java.util.TreeSet<>();
        // Example: C2 fleet {B, A} and LAN {A, C} give buttons A, B and C in that order.
        discovered.addAll(C2Ingest.fleetNames());
        discovered.addAll(SensorStatusIngest.reachableSensors());

        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        android.widget.TextView hint = new android.widget.TextView(this);
        hint.setTextColor(Color.parseColor("#90A4AE"));
        hint.setTextSize(12);
        hint.setPadding(0, 0, 0, 8);
        col.addView(hint);

        // With nothing discovered, only the hint and the Bluetooth button are shown.
        if (discovered.isEmpty()) {
            hint.setText("No sensors visible yet. Turn on the C2 fleet and/or LAN sensor "
                    + "discovery in “Link Sensors” and give it a poll — then reopen this. "
                    + "You can also task a sensor directly over Bluetooth below.");
        } else {
            // The hint counts each source separately, so a sensor seen both ways counts in both.
            // With A in both lists it reads "2 via C2, 2 on your LAN" over three buttons.
            hint.setText("Tap a sensor to task it. "
                    + C2Ingest.fleetNames().size() + " via C2, "
                    + SensorStatusIngest.reachableSensors().size() + " on your LAN.");
            for (String name : discovered) {
                // A name that resolves to a LAN host gets the LAN label, even if C2 also knows it.
                boolean onLan = SensorStatusIngest.hostForName(name) != null;
                col.addView(fullButton("📡  " + name + (onLan ? "   · LAN" : "   · C2"),
                        Color.parseColor("#37474F"), v -> openSensorActions(name)));
            }
        }
        // Bluetooth path — task a sensor nearby without C2 or LAN discovery.
        col.addView(fullButton("📶  Task a sensor over Bluetooth…", Color.parseColor("#1565C0"),
                v -> openBleScan()));

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(col);
        new AlertDialog.Builder(this)
                .setTitle("🎮 RID Sensor Control")
                .setView(sv)
                .setPositiveButton("Close", null)
                .show();
    }

    private void openSensorActions(String name) {
        // A null host means the sensor is reachable only through C2, so the LAN-only buttons are
        // left out.
        String host = SensorStatusIngest.hostForName(name);
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        android.widget.TextView head = new android.widget.TextView(this);
        head.setTextColor(Color.parseColor("#B0BEC5"));
        head.setTextSize(12);
        head.setPadding(0, 0, 0, 8);
        head.setText(host != null
                ? "Sensor " + name + " — reachable on the LAN at " + host
                : "Sensor " + name + " — via C2 (not on this network)");
        col.addView(head);

        // The button lambdas are created before the dialog exists. This one-element array lets
        // them reach it once it is assigned further down.
        android.app.AlertDialog[] selfRef = new android.app.AlertDialog[1];

        // Commands sent through the C2 queue.
        col.addView(fullButton("📋  Report status (C2)", Color.parseColor("#2E7D32"), v -> {
            // The action menu is closed before the command is queued, so its result appears in the
            // log or a new dialog instead.
            dismiss(selfRef);
            // Each C2 command is stamped with the current time in epoch seconds and issued under
            // the prefixed identity from controlIssuer.
            runC2(name, SensorCommand.reportStatus(name, controlIssuer(), nowS()), "Report status");
        }));
        col.addView(fullButton("📡  Scan networks (C2)", Color.parseColor("#00695C"), v -> {
            dismiss(selfRef);
            runC2(name, SensorCommand.networkScanDump(name, controlIssuer(), nowS()), "Scan networks");
        }));
        col.addView(fullButton("🥷  Enter stealth (C2)", Color.parseColor("#4527A0"), v -> {
            dismiss(selfRef);
            runC2(name, SensorCommand.setStealth(name, controlIssuer(), nowS(), true, 5, 10), "Enter stealth");
        }));
        col.addView(fullButton("☀  Exit stealth (C2)", Color.parseColor("#5E35B1"), v -> {
            dismiss(selfRef);
            runC2(name, SensorCommand.setStealth(name, controlIssuer(), nowS(), false, 0, 0), "Exit stealth");
        }));
        // Direct LAN actions — only when the sensor is on the same network right now.
        if (host != null) {
            // LAN actions go straight to the sensor's own address, not through C2.
            col.addView(fullButton("🔬  Telemetry & capability (LAN)", Color.parseColor("#455A64"), v -> {
                dismiss(selfRef);
                openSensorTelemetry(name, host);
            }));
            col.addView(fullButton("📍  Set sensor location… (LAN)", Color.parseColor("#00838F"), v -> {
                dismiss(selfRef);
                promptSetLocation(name, host);
            }));
            col.addView(fullButton("♻  Reboot sensor (LAN)", Color.parseColor("#B71C1C"), v -> {
                dismiss(selfRef);
                confirmReboot(name, host);
            }));
        }

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(col);
        // The array slot is filled before show(), so any button tap after the dialog appears finds
        // the dialog to dismiss.
        selfRef[0] = new AlertDialog.Builder(this)
                .setTitle("Task — " + name)
                .setView(sv)
                .setPositiveButton("Close", null)
                .create();
        selfRef[0].show();
    }

    private void dismiss(android.app.AlertDialog[] ref) {
        // A null array, an unset slot, or a throwing dismiss are all tolerated.
        if (ref != null && ref[0] != null) { try { ref[0].dismiss(); } catch (Throwable ignored) {} }
    }

    /**
     * Milliseconds are divided by 1000 with truncation; for example, 12,999 ms becomes 12 s.
     */
    private long nowS() { return System.currentTimeMillis() / 1000L; }

    // ── Direct LAN telemetry ───────────────────────────────────────────────
    // Read the sensor's own /status.

    private void openSensorTelemetry(String name, String host) {
        // This log line is written on the main thread before the network call is queued.
        log("Reading " + name + " telemetry…", Color.parseColor("#4FC3F7"));
        // The /status request runs on the pool thread, using a client configured from saved
        // preferences.
        control().submit(() -> {
            com.valbeno.dronehunter.feed.SensorControlClient.Result r =
                    com.valbeno.dronehunter.feed.SensorControlClient.fromPrefs(this).status(host);
            // JSON is parsed only when the request succeeded; the error text is kept for the
            // failure log.
            final JsonObject st = r.ok ? r.json() : null;
            final String err = r.error;
            // Once the sensor answers, make sure its mesh reporting is on (in the background).
            if (st != null) control().submit(() -> autoEnableMeshReporting(host));
            // The mesh-reporting attempt, queued just before this step when status came back, runs
            // as its own pool task, so it does not delay the telemetry dialog.
            runOnUiThread(() -> {
                if (uiGone()) return;
                if (st == null) {
                    log(name + ": couldn't read /status — " + err, Color.parseColor("#FF7043"));
                    return;
                }
                showTelemetry(name, host, st);
            });
        });
    }

    /** Turn on this sensor's mesh reporting. Settles each sensor at most once per
     *  run; a failure is logged and retried on the next telemetry pull. Never throws. */
    private void autoEnableMeshReporting(String host) {
        // A null or empty host is ignored, since there is nothing to configure or remember.
        if (host == null || host.isEmpty()) return;
        // The set is shared across pool threads, so every check and add holds its lock. The lock
        // covers only those steps, not the network call between them.
        synchronized (meshReportConfigured) {
            if (meshReportConfigured.contains(host)) return;   // already decided this run
        }
        try {
            com.valbeno.dronehunter.feed.SensorControlClient.Result r =
                    com.valbeno.dronehunter.feed.SensorControlClient.enableMeshReporting(this, host);
            // A host is recorded only after the sensor confirms mesh reporting. A result that is
            // neither confirmed nor a failure with an error stays unrecorded and is tried again on
            // the next pull.
            if (com.valbeno.dronehunter.feed.SensorControlClient.meshReportingConfirmed(r)) {
                synchronized (meshReportConfigured) { meshReportConfigured.add(host); }
            } else if (r != null && !r.ok && r.error != null) {
                // A real failure: surface the reason and leave it unmarked so the
                // next telemetry pull retries.
                String why = r.error;
                // The failure is logged on the main thread, and only while the activity is still
                // alive.
                runOnUiThread(() -> {
                    if (uiGone()) return;
                    log("Mesh reporting for a sensor isn't on yet (" + why + ") — will retry.",
                            Color.parseColor("#FF7043"));
                });
            }
        } catch (Throwable ignored) { /* best-effort */ }
    }

    /**
     * Shows a threat summary line, then one titled section per telemetry group, then the
     * capability, raw forensics and refresh buttons.
     */
    private void showTelemetry(String name, String host, JsonObject st) {
        android.widget.LinearLayout col = vbox();
        col.setPadding(36, 12, 36, 8);

        String summary = com.valbeno.dronehunter.feed.SensorTelemetry.activeSummary(st);
        android.widget.TextView sum = new android.widget.TextView(this);
        sum.setTextSize(13);
        sum.setPadding(0, 0, 0, 8);
        // An empty summary string means no active threats, shown in green; anything else is
        // prefixed with a warning sign in orange.
        if (summary.isEmpty()) {
            sum.setText("No active threats detected right now.");
            sum.setTextColor(Color.parseColor("#81C784"));
        } else {
            sum.setText("⚠  " + summary);
            sum.setTextColor(Color.parseColor("#FFB74D"));
        }
        col.addView(sum);

        // Telemetry groups come from SensorTelemetry.groups; each item becomes one indented
        // "label:  value" row.
        for (com.valbeno.dronehunter.feed.SensorTelemetry.Group g
                : com.valbeno.dronehunter.feed.SensorTelemetry.groups(st, true)) {
            android.widget.TextView gh = new android.widget.TextView(this);
            gh.setText(g.title);
            gh.setTextColor(Color.parseColor("#90A4AE"));
            gh.setTextSize(12);
            gh.setPadding(0, 12, 0, 2);
            col.addView(gh);
            for (com.valbeno.dronehunter.feed.SensorTelemetry.Item it : g.items) {
                android.widget.TextView row = new android.widget.TextView(this);
                row.setText("   " + it.label + ":  " + it.value);
                // Rows flagged as alerts are shown in red and all others in light grey.
                row.setTextColor(Color.parseColor(it.alert ? "#EF5350" : "#CFD8DC"));
                row.setTextSize(12.5f);
                col.addView(row);
            }
        }

        // The capability report goes through runLan, so its outcome appears only as a log line
        // with the HTTP status.
        col.addView(fullButton("🔬  Run capability report", Color.parseColor("#00695C"),
                v -> runLan(name, "Capability report",
                        () -> com.valbeno.dronehunter.feed.SensorControlClient.fromPrefs(this)
                                .capabilityReport(host, null, "phone-triggered"))));
        // The forensics call returns a raw body, which showLanRaw shows verbatim in a monospace
        // dialog.
        col.addView(fullButton("📻  RF forensics (raw)", Color.parseColor("#455A64"),
                v -> showLanRaw(name + " — RF forensics",
                        () -> com.valbeno.dronehunter.feed.SensorControlClient.fromPrefs(this)
                                .rfForensics(host))));
        // Refresh re-reads /status and opens a new dialog when it returns; this dialog stays open
        // beneath it.
        col.addView(fullButton("🔁  Refresh", Color.parseColor("#37474F"),
                v -> openSensorTelemetry(name, host)));

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(col);
        new AlertDialog.Builder(this)
                .setTitle("🔬 " + name + " — capability")
                .setView(sv)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Runs the supplied call on the pool and shows its body in a scrollable dialog.
     */
    private void showLanRaw(String title,
                            java.util.concurrent.Callable<com.valbeno.dronehunter.feed.SensorControlClient.Result> call) {
        log(title + "…", Color.parseColor("#4FC3F7"));
        control().submit(() -> {
            String body;
            // A failed result or a thrown exception is turned into its error text in parentheses,
            // so the dialog always has something to show.
            try { com.valbeno.dronehunter.feed.SensorControlClient.Result r = call.call();
                  body = r.ok ? r.body : "(" + r.error + ")"; }
            catch (Exception e) { body = "(" + e.getMessage() + ")"; }
            // A null or empty body is shown as "(empty)".
            final String shown = body == null || body.isEmpty() ? "(empty)" : body;
            runOnUiThread(() -> {
                if (uiGone()) return;
                android.widget.TextView tv = new android.widget.TextView(this);
                // Bodies longer than 6,000 characters are cut with an ellipsis; a 10,000-character
                // body shows its first 6,000.
                tv.setText(shown.length() > 6000 ? shown.substring(0, 6000) + "…" : shown);
                tv.setTextColor(Color.parseColor("#CFD8DC"));
                tv.setTextSize(11);
                tv.setPadding(30, 12, 30, 8);
                tv.setTypeface(android.graphics.Typeface.MONOSPACE);
                android.widget.ScrollView sv = new android.widget.ScrollView(this);
                sv.addView(tv);
                new AlertDialog.Builder(this).setTitle(title).setView(sv)
                        .setPositiveButton("Close", null).show();
            });
        });
    }

    /**
     * Sends one command through the C2 queue and reports the result as a log line and a dialog.
     */
    private void runC2(String name, com.valbeno.dronehunter.feed.SensorCommand cmd, String action) {
        com.valbeno.dronehunter.feed.C2CommandClient client =
                com.valbeno.dronehunter.feed.C2CommandClient.fromPrefs(this);
        // fromPrefs returns null when C2 is not configured, and then nothing is queued.
        if (client == null) {
            log("C2 is not configured — set the C2 base URL in “Link Sensors” first.",
                    Color.parseColor("#FF7043"));
            return;
        }
        control().submit(() -> {
            // The "waiting" log is posted from the worker, so it appears just before the blocking
            // task call starts.
            runOnUiThread(() -> {
                if (!uiGone()) log("→ " + action + " → " + name + " (via C2, waiting for the sensor to pick it up…)",
                        Color.parseColor("#4FC3F7"));
            });
            // task blocks this pool thread until the C2 client returns.
            com.valbeno.dronehunter.feed.C2CommandClient.Result r = client.task(cmd);
            runOnUiThread(() -> {
                if (uiGone()) return;
                // When C2 requires sign-in, the user is prompted and the same command is sent
                // again only after a successful login; each new auth failure prompts again.
                if (r.authRequired) {
                    // C2 wants an operator session: prompt once, then retry.
                    log("C2 requires operator sign-in for tasking.", Color.parseColor("#FFD54F"));
                    promptOperatorLogin(() -> runC2(name, cmd, action));
                    return;
                }
                reportC2(name, action, r);
            });
        });
    }

    /**
     * Collects callsign and PIN and logs in on the pool; onSuccess runs on the main thread only
     * after a successful login.
     */
    private void promptOperatorLogin(Runnable onSuccess) {
        android.widget.EditText call = new android.widget.EditText(this);
        call.setHint("callsign (e.g. N0CALL)");
        // The callsign field is prefilled from C2Session.callsign so a returning operator need
        // only enter the PIN.
        call.setText(com.valbeno.dronehunter.feed.C2Session.callsign(this));
        call.setSingleLine(true);
        call.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        android.widget.EditText pin = new android.widget.EditText(this);
        pin.setHint("PIN (4–8 digits)");
        pin.setSingleLine(true);
        pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        col.addView(call);
        col.addView(pin);
        new AlertDialog.Builder(this)
                .setTitle("Operator sign-in")
                .setMessage("C2 requires an operator session to task sensors.")
                .setView(col)
                .setPositiveButton("Sign in", (d, w) -> {
                    // Both fields are read on the main thread before the background login is
                    // queued.
                    String c = call.getText().toString(), p = pin.getText().toString();
                    log("Signing in to C2…", Color.parseColor("#4FC3F7"));
                    control().submit(() -> {
                        com.valbeno.dronehunter.feed.C2Session.Result lr =
                                com.valbeno.dronehunter.feed.C2Session.login(this, c, p);
                        runOnUiThread(() -> {
                            if (uiGone()) return;
                            if (lr.ok) {
                                // The callsign is upper-cased with Locale.US so the result does
                                // not change with the device language.
                                log("Signed in as " + c.trim().toUpperCase(java.util.Locale.US) + ".",
                                        Color.parseColor("#81C784"));
                                if (onSuccess != null) onSuccess.run();
                            } else {
                                log("Sign-in failed: " + lr.error, Color.parseColor("#EF5350"));
                            }
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * There are four outcomes: not accepted (red), accepted but not finished (yellow), finished
     * successfully (green with a data summary), and finished with a failure (orange with its
     * status).
     */
    private void reportC2(String name, String action,
                          com.valbeno.dronehunter.feed.C2CommandClient.Result r) {
        String line;
        int color;
        if (!r.accepted) {
            line = action + " → " + name + ": not sent — " + r.error;
            color = Color.parseColor("#EF5350");
        } else if (!r.terminal) {
            line = action + " → " + name + ": accepted (id " + r.commandId
                    + ") but the sensor hasn't completed it yet.";
            color = Color.parseColor("#FFD54F");
        } else if (r.sensorOk) {
            StringBuilder sb = new StringBuilder(action + " → " + name + ": DONE.");
            // A summary is appended only when the sensor returned result data.
            if (r.resultData != null) sb.append("  ").append(summariseResult(r.resultData));
            line = sb.toString();
            color = Color.parseColor("#81C784");
        } else {
            line = action + " → " + name + ": " + r.status + (r.error != null ? " — " + r.error : "");
            color = Color.parseColor("#FF7043");
        }
        log(line, color);
        // The log line is always written; the dialog is skipped when the activity is already gone.
        if (uiGone()) return;
        new AlertDialog.Builder(this)
                .setTitle(action + " — " + name)
                .setMessage(line)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Example: {"battery_pct":87,"uptime_s":3600} builds "batt 87%  up 3600s  ", and the trim
     * gives "batt 87%  up 3600s". Absent keys add nothing.
     */
    private String summariseResult(JsonObject data) {
        StringBuilder sb = new StringBuilder();
        appendField(sb, data, "battery_pct", "batt ", "%  ");
        appendField(sb, data, "wifi_rssi_dbm", "rssi ", "dBm  ");
        appendField(sb, data, "uptime_s", "up ", "s  ");
        appendField(sb, data, "free_heap_bytes", "heap ", "B");
        return sb.toString().trim();
    }

    private void appendField(StringBuilder sb, JsonObject data, String key, String pre, String post) {
        // Only primitive values are printed; a missing key, object or array is skipped instead of
        // throwing.
        if (data.has(key) && data.get(key).isJsonPrimitive()) {
            sb.append(pre).append(data.get(key).getAsString()).append(post);
        }
    }

    private void promptSetLocation(String name, String host) {
        android.widget.EditText lat = new android.widget.EditText(this);
        lat.setHint("latitude e.g. 38.5824");
        // The input type allows signed decimals, which covers negative longitudes such as the
        // hint's.
        lat.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        android.widget.EditText lon = new android.widget.EditText(this);
        lon.setHint("longitude e.g. -78.1449");
        lon.setInputType(lat.getInputType());
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        col.addView(lat);
        col.addView(lon);
        new AlertDialog.Builder(this)
                .setTitle("Set location — " + name)
                .setView(col)
                .setPositiveButton("Set", (d, w) -> {
                    // Both fields are parsed before any network call. A blank or non-numeric entry
                    // logs a message and returns, leaving the sensor unchanged.
                    final double la, lo;
                    try {
                        la = Double.parseDouble(lat.getText().toString().trim());
                        lo = Double.parseDouble(lon.getText().toString().trim());
                    } catch (Exception e) {
                        log("Set location: enter valid numbers.", Color.parseColor("#FF7043"));
                        return;
                    }
                    runLan(name, "Set location",
                            () -> com.valbeno.dronehunter.feed.SensorControlClient.fromPrefs(this)
                                    .setLocation(host, la, lo));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Asks for confirmation before rebooting, because the sensor goes offline while it restarts.
     */
    private void confirmReboot(String name, String host) {
        new AlertDialog.Builder(this)
                .setTitle("Reboot " + name + "?")
                .setMessage("The sensor drops off the air for about a minute while it restarts. Continue?")
                .setPositiveButton("Reboot", (d, w) ->
                        runLan(name, "Reboot",
                                () -> com.valbeno.dronehunter.feed.SensorControlClient
                                        .fromPrefs(this).reboot(host, true)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Runs one direct LAN call on the pool and reduces it to a single log line. A successful call
     * is green with its HTTP code, an error is orange, and a thrown exception is red.
     */
    private void runLan(String name, String action,
                        java.util.concurrent.Callable<com.valbeno.dronehunter.feed.SensorControlClient.Result> call) {
        control().submit(() -> {
            runOnUiThread(() -> {
                if (!uiGone()) log("→ " + action + " → " + name + " (direct on the LAN…)",
                        Color.parseColor("#4FC3F7"));
            });
            String line;
            int color;
            try {
                com.valbeno.dronehunter.feed.SensorControlClient.Result r = call.call();
                if (r.ok) {
                    line = action + " → " + name + ": OK (HTTP " + r.http + ")";
                    color = Color.parseColor("#81C784");
                } else {
                    line = action + " → " + name + ": " + r.error;
                    color = Color.parseColor("#FF7043");
                }
            } catch (Exception e) {
                line = action + " → " + name + ": " + e.getMessage();
                color = Color.parseColor("#EF5350");
            }
            final String fLine = line;
            final int fColor = color;
            runOnUiThread(() -> {
                if (!uiGone()) log(fLine, fColor);
            });
        });
    }

    // ── Task over Bluetooth LE ─────────────────────────────────────────────
    // Needs no C2 or LAN: scan for the sensor's advertisement, connect, sign in
    // with the operator PIN, then send a command.

    private void openBleScan() {
        // Checks that Bluetooth is ready and, on newer Android, that scan and connect permissions
        // are granted. It then scans on the pool and lists the sensors it finds.
        SensorBleController ble = new SensorBleController(this);
        if (!ble.bluetoothReady()) {
            log("Bluetooth is off — turn it on to task a sensor over BLE.", Color.parseColor("#FF7043"));
            return;
        }
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from Android 12 (API 31)
        // on; older versions do not have them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            java.util.List<String> missing = new java.util.ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) missing.add(android.Manifest.permission.BLUETOOTH_SCAN);
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) missing.add(android.Manifest.permission.BLUETOOTH_CONNECT);
            if (!missing.isEmpty()) {
                log("Bluetooth permission is needed to task a sensor over BLE — grant it and tap again.",
                        Color.parseColor("#FF7043"));
                // The missing permissions are requested, and the method returns without scanning;
                // the log tells the user to tap again after granting.
                requestPermissions(missing.toArray(new String[0]), 42);
                return;
            }
        }
        log("Scanning for Orbis sensors over Bluetooth…", Color.parseColor("#4FC3F7"));
        control().submit(() -> {
            // The scan blocks this pool thread for up to 6000 ms.
            java.util.List<com.valbeno.dronehunter.ble.SensorBleController.Found> found = ble.scan(6000);
            runOnUiThread(() -> {
                if (uiGone()) return;
                if (found.isEmpty()) {
                    // Distinguish a permission denial or a failed scan start from
                    // an empty RF environment.
                    int err = ble.scanError();
                    // An empty result is explained by scanError: -1 means permission was denied, a
                    // positive value means the scan failed to start with that code, and anything
                    // else means nothing was in range.
                    String why;
                    if (err == -1) why = "Bluetooth permission was denied.";
                    else if (err > 0) why = "Bluetooth scan couldn't start (code " + err
                            + ") — try again in a few seconds.";
                    else why = "No Orbis sensors advertising over Bluetooth in range.";
                    log(why, Color.parseColor("#FF7043"));
                    return;
                }
                android.widget.LinearLayout col = vbox();
                col.setPadding(40, 16, 40, 8);
                // The same one-element array pattern as the sensor action menu, so a device button
                // can close this list before opening its actions.
                android.app.AlertDialog[] sref = new android.app.AlertDialog[1];
                for (com.valbeno.dronehunter.ble.SensorBleController.Found f : found) {
                    // Each button shows the sensor's name and the signal strength seen during the
                    // scan.
                    col.addView(fullButton(f.sensorName() + "   · " + f.rssi + " dBm",
                            Color.parseColor("#1565C0"), v -> {
                                if (sref[0] != null) sref[0].dismiss();
                                openBleActions(f);
                            }));
                }
                android.widget.ScrollView sv = new android.widget.ScrollView(this);
                sv.addView(col);
                sref[0] = new AlertDialog.Builder(this)
                        .setTitle("Bluetooth sensors in range — tap one to task it")
                        .setView(sv).setPositiveButton("Close", null).create();
                sref[0].show();
            });
        });
    }

    private void openBleActions(com.valbeno.dronehunter.ble.SensorBleController.Found target) {
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        android.widget.TextView head = new android.widget.TextView(this);
        head.setTextColor(Color.parseColor("#B0BEC5"));
        head.setTextSize(12);
        head.setPadding(0, 0, 0, 8);
        // The header warns when the factory default PIN is in use, comparing with the value
        // blePin() returns.
        boolean defaultPin = "000000".equals(blePin());
        head.setText(target.sensorName() + " — over Bluetooth (" + target.rssi + " dBm). "
                + (defaultPin
                ? "Using the FACTORY PIN — set your operator PIN in Link Sensors."
                : "Signs in with your operator PIN."));
        col.addView(head);

        android.app.AlertDialog[] ref = new android.app.AlertDialog[1];
        col.addView(fullButton("📋  Report status", Color.parseColor("#2E7D32"), v -> {
            dismiss(ref);
            // Each button closes this menu, then passes a fixed command id and the matching
            // SensorCmdCodec parameter bytes to bleCommand.
            bleCommand(target, 12, SensorCmdCodec.reportStatusParams(), "Report status");
        }));
        col.addView(fullButton("📡  Scan networks", Color.parseColor("#00695C"), v -> {
            dismiss(ref);
            bleCommand(target, 21,
                    SensorCmdCodec.networkScanDumpParams(), "Scan networks");
        }));
        col.addView(fullButton("🥷  Enter stealth (5 dBm, 10 min)", Color.parseColor("#4527A0"), v -> {
            dismiss(ref);
            bleCommand(target, 3,
                    SensorCmdCodec.enterStealthParams(5, 10), "Enter stealth");
        }));
        col.addView(fullButton("☀  Exit stealth", Color.parseColor("#5E35B1"), v -> {
            dismiss(ref);
            bleCommand(target, 4,
                    SensorCmdCodec.exitStealthParams(), "Exit stealth");
        }));
        col.addView(fullButton("📻  Focus frequency…", Color.parseColor("#00838F"), v -> {
            dismiss(ref);
            // Prefilled with 915. Values from 150 to 960 inclusive are sent: 433 passes, while 100
            // or text that doesn't parse is logged and dropped.
            promptNumber("Focus frequency", "MHz (150–960)", "915", mhz -> {
                float f;
                try { f = Float.parseFloat(mhz); }
                catch (Exception e) { log("Focus: enter a number.", Color.parseColor("#FF7043")); return; }
                if (f < 150 || f > 960) { log("Focus: 150–960 MHz.", Color.parseColor("#FF7043")); return; }
                bleCommand(target, 1,
                        SensorCmdCodec.focusFreqParams(f, 30, 0), "Focus " + f + " MHz");
            });
        }));
        col.addView(fullButton("📶  Set TX power…", Color.parseColor("#5D4037"), v -> {
            dismiss(ref);
            // Prefilled with 14. Whole numbers from 2 to 22 inclusive are sent; a decimal such as
            // "1.5", which the number field allows, fails parseInt and is logged.
            promptNumber("Set TX power", "dBm (2–22)", "14", s -> {
                int dbm;
                try { dbm = Integer.parseInt(s); }
                catch (Exception e) { log("TX power: enter a number.", Color.parseColor("#FF7043")); return; }
                if (dbm < 2 || dbm > 22) { log("TX power: 2–22 dBm.", Color.parseColor("#FF7043")); return; }
                bleCommand(target, 10,
                        SensorCmdCodec.setTxPowerParams(dbm), "Set TX power " + dbm);
            });
        }));
        // Short printable-ASCII text message (at most 19 characters) sent through the sensor.
        col.addView(fullButton("💬  Send a radio message", Color.parseColor("#1B5E20"), v -> {
            dismiss(ref);
            promptText("Send a message", "Short message (up to 19 letters)", "", s -> {
                String text = s == null ? "" : s.trim();
                // interopTextFits makes the decision. The message then picks a reason: empty text,
                // characters outside printable ASCII (0x20–0x7E), or otherwise too long.
                if (!SensorCmdCodec.interopTextFits(text)) {
                    String why = text.isEmpty() ? "Message: type something to send."
                            : !text.matches("[\\x20-\\x7E]+")
                                    ? "Message: plain letters and numbers only (no accents or emoji)."
                                    : "Message: keep it to 19 characters for the radio.";
                    log(why, Color.parseColor("#FF7043"));
                    return;
                }
                bleCommand(target, 22,
                        SensorCmdCodec.interopMeshtasticTextParams(text),
                        "Message \"" + text + "\"");
            });
        }));

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(col);
        ref[0] = new AlertDialog.Builder(this)
                .setTitle("Task over Bluetooth — " + target.sensorName())
                .setView(sv).setPositiveButton("Close", null).create();
        ref[0].show();
    }

    /**
     * The entry is trimmed before it is handed to onAccept. Cancel closes the dialog without
     * calling it.
     */
    private void promptNumber(String title, String hint, String prefill, java.util.function.Consumer<String> onAccept) {
        android.widget.EditText e = new android.widget.EditText(this);
        e.setHint(hint);
        e.setText(prefill);
        e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        col.addView(e);
        new AlertDialog.Builder(this)
                .setTitle(title).setView(col)
                .setPositiveButton("Send", (d, w) -> onAccept.accept(e.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    /** As {@link #promptNumber} but free text, capped to 19 characters. */
    private void promptText(String title, String hint, String prefill, java.util.function.Consumer<String> onAccept) {
        android.widget.EditText e = new android.widget.EditText(this);
        e.setHint(hint);
        e.setText(prefill);
        e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // LengthFilter stops typed or pasted text at 19 characters in the field itself.
        e.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(19) });
        android.widget.LinearLayout col = vbox();
        col.setPadding(40, 16, 40, 8);
        col.addView(e);
        new AlertDialog.Builder(this)
                .setTitle(title).setView(col)
                .setPositiveButton("Send", (d, w) -> onAccept.accept(e.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Connects, signs in with the PIN, sends one command and always disconnects, then reports the
     * outcome in both the log and a dialog.
     */
    private void bleCommand(com.valbeno.dronehunter.ble.SensorBleController.Found target,
                            int commandId, byte[] params, String action) {
        log("→ " + action + " → " + target.sensorName() + " (Bluetooth, connecting…)",
                Color.parseColor("#4FC3F7"));
        // Identity the sensor checks the operator PIN against.
        final String issuer = com.valbeno.dronehunter.feed.SensorIdentity.prefixed(this, "");
        // The PIN is read on the main thread and captured before the task is queued.
        final String pin = blePin();
        control().submit(() -> {
            // Each command uses a new controller, separate from the one used for scanning.
            com.valbeno.dronehunter.ble.SensorBleController ble =
                    new com.valbeno.dronehunter.ble.SensorBleController(this);
            String line;
            int color;
            boolean ok = false;
            try {
                com.valbeno.dronehunter.ble.SensorBleController.Session s =
                        ble.connectAndAuthorize(target.address, issuer, pin, 20000);
                if (!s.ok) {
                    line = "Couldn't connect: " + s.error;
                    color = Color.parseColor("#EF5350");
                } else if (!s.authorized) {
                    line = "Connected, but the PIN was rejected — set the right operator PIN in Link Sensors.";
                    color = Color.parseColor("#FF7043");
                } else {
                    com.valbeno.dronehunter.ble.SensorCmdCodec.Ack ack =
                            ble.sendCommand(commandId, params, 15000);
                    // The "PIN not confirmed" suffix is used only in the no-reply message.
                    String suffix = s.pinConfirmed ? "" : " (PIN not confirmed by the sensor)";
                    if (ack == null) {
                        line = action + ": connected" + suffix + ", but no reply.";
                        color = Color.parseColor("#FF7043");
                    } else if (ack.ok()) {
                        line = action + ": OK — the sensor answered.";
                        color = Color.parseColor("#81C784");
                        ok = true;
                    } else {
                        line = action + ": sensor rejected it — " + ack.statusName()
                                + " (code " + ack.resultCode + ")";
                        color = Color.parseColor("#FF7043");
                    }
                }
            } catch (Throwable t) {
                line = action + ": Bluetooth error — " + t.getMessage();
                color = Color.parseColor("#EF5350");
            } finally {
                // The disconnect in finally runs on every path, including exceptions and rejected
                // PINs, so no link is left open.
                ble.disconnect();
            }
            final String fline = line;
            final int fcolor = color;
            final boolean fok = ok;
            runOnUiThread(() -> {
                if (uiGone()) return;   // never show a dialog on a finished activity
                log(target.sensorName() + " (BLE): " + fline, fcolor);
                // Always surface the outcome as a dialog (success OR failure) so the
                // operator sees it even when the log panel is scrolled off-screen.
                new AlertDialog.Builder(this)
                        .setTitle((fok ? "✓ " : "") + target.sensorName() + " — Bluetooth")
                        .setMessage(fline)
                        .setPositiveButton("OK", null)
                        .show();
            });
        });
    }

    /**
     * Shows the tab row and one decoder category. Categories 1–3 select aircraft, maritime and
     * tools; 0 or any other value falls through to drones.
     */
    private void renderAdvanced(int category) {
        // removeAllViews also detaches catPanel from guided. That detachment is required before
        // catPanel can be added again below, since a view may have only one parent.
        advancedMode = true; guided.removeAllViews();
        LinearLayout top = row(); top.setPadding(dp(6), dp(4), dp(6), 0);
        top.addView(makeButton("← Simple view", Color.parseColor("#37474F"), v -> renderSimple()));
        guided.addView(top);
        LinearLayout tabs = row(); tabs.setPadding(dp(4), dp(4), dp(4), 0);
        // The selected tab uses the darker colour; the others use the lighter one.
        int on = Color.parseColor("#263238"), off = Color.parseColor("#37474F");
        tabs.addView(makeButton("Drones",   category == 0 ? on : off, v -> renderAdvanced(0)));
        tabs.addView(makeButton("Aircraft", category == 1 ? on : off, v -> renderAdvanced(1)));
        tabs.addView(makeButton("Maritime", category == 2 ? on : off, v -> renderAdvanced(2)));
        tabs.addView(makeButton("Tools",    category == 3 ? on : off, v -> renderAdvanced(3)));
        guided.addView(tabs);
        catPanel.removeAllViews();
        View panel;
        switch (category) {
            case 1: panel = catAircraft(); break;
            case 2: panel = catMaritime(); break;
            case 3: panel = catTools(); break;
            default: panel = catDrones();
        }
        catPanel.addView(panel); guided.addView(catPanel);
    }
}

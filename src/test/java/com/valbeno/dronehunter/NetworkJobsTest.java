/*
 * Launches the main screen under Robolectric against local server processes and drives it as an
 * operator would. A test taps buttons by their text, fills dialog fields found by hint, then polls
 * with runUntil until the link strip, the showing dialog or the servers' logged request lines
 * reflect the expected outcome. start() launches a named server, records its Process for tearDown
 * and returns its port. Every server appends its request lines to the shared out list, which
 * assertions search. The feed server is checked over real HTTP and WebSocket on port 8091. setUp
 * and tearDown reset the engine and stop every ingest or uplink service, so state does not leak
 * between tests.
 */
package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valbeno.dronehunter.feed.C2Ingest;
import com.valbeno.dronehunter.feed.C2Publisher;
import com.valbeno.dronehunter.feed.FeedIngest;
import com.valbeno.dronehunter.feed.SensorStatusIngest;
import com.valbeno.dronehunter.feed.TakUplink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main screen's network jobs as the app joins them, against the stand-ins of stubs/servers/:
 * the link dialog, sensor tasking over C2 and the LAN, artifact assessment, a setup link and the
 * app's own feed server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Every server process started by start(), destroyed at the end of each test.
     */
    private final List<Process> servers = new ArrayList<>();
    /**
     * Request lines logged by the servers. A copy-on-write list lets assertions stream over it
     * while new lines are appended.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Application app;

    @Before public void setUp() throws Exception {
        // Resets the engine before the activity is launched, so no service from an earlier test is
        // still running.
        EngineTestSupport.freshEngine();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        // Discovery would sweep the machine's /24 on port 80; the stand-ins are listed by hand.
        prefs().edit().putBoolean("status_autodiscover", false).commit();
    }

    @After public void tearDown() throws Exception {
        // Each service is stopped on its own and any throwable is swallowed, so one failing stop
        // cannot skip the rest or leave server processes alive.
        for (Runnable stop : new Runnable[] { FeedIngest::stop, C2Ingest::stop, C2Publisher::stop, SensorStatusIngest::stop, TakUplink::stop })
            try { stop.run(); } catch (Throwable ignored) { }
        EngineTestSupport.dropEngineListeners();
        EngineTestSupport.freshEngine();
        // Processes are destroyed last, after the services that talk to them have stopped.
        for (Process p : servers) p.destroy();
    }

    private android.content.SharedPreferences prefs() { return app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE); }

    /**
     * Returns the port the named server listens on. The extra arguments pass straight through to
     * it.
     */
    private int start(String name, String... args) throws Exception { return EngineTestSupport.server(name, servers, out, args); }

    private LayoutMapFirstActivity launch() {
        // setup() carries the activity through create, start and resume, so its views and services
        // are live.
        return Robolectric.buildActivity(LayoutMapFirstActivity.class).setup().get();
    }

    /** The link strip's text (a private view of the screen). */
    private static String strip(LayoutMapFirstActivity a) {
        try {
            // The strip is a private field, so it is read by reflection. A missing or renamed
            // field fails the test as an AssertionError.
            java.lang.reflect.Field f = LayoutMapFirstActivity.class.getDeclaredField("linkStrip");
            f.setAccessible(true);
            return String.valueOf(((TextView) f.get(a)).getText());
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null means no dialog is showing. find and texts then return nothing for that root.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /**
     * Depth-first search that skips invisible views and their subtrees and returns the first match
     * in child order. kind must be a TextView subtype, since a match is cast to TextView, and
     * either the text or the hint may hold the sought string.
     */
    private static View find(View v, String text, Class<?> kind) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(v)) {
            TextView t = (TextView) v;
            if (String.valueOf(t.getText()).contains(text) || (t.getHint() != null && String.valueOf(t.getHint()).contains(text))) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, kind);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view (in the showing dialog first, then the screen) whose text holds {@code text}. */
    private static void tap(Activity a, String text) {
        // The dialog is searched before the screen, so a dialog button wins over a screen view
        // with the same text. Idling the main looper runs the work the click posts before the
        // caller checks the result.
        for (View root : new View[] { dialogRoot(), a.getWindow().getDecorView() }) {
            View v = EngineTestSupport.clickable(root, text);
            if (v != null) { v.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); return; }
        }
        // A failed tap prints all visible text, which shows what was on screen instead.
        throw new AssertionError("nothing to tap: " + text + "\n" + screen(a));
    }
    /** This run's feed server: another run on the machine may hold its port for a while. */
    private void ownFeedServer() throws InterruptedException {
        // startServer is retried for up to 90 s because the port may still be held from another
        // run.
        assertTrue("feed server port 8091 stays taken", runUntil(() -> {
            com.valbeno.dronehunter.feed.FeedServer.startServer(app);
            return com.valbeno.dronehunter.feed.FeedServer.isRunning();
        }, 90));
    }

    private static void type(String hint, String value) {
        // The field is found by its hint, so only visible fields in the showing dialog count.
        EditText e = (EditText) find(dialogRoot(), hint, EditText.class);
        assertTrue("no field " + hint, e != null);
        e.setText(value);
    }

    private static void check(String text) {
        CheckBox c = (CheckBox) find(dialogRoot(), text, CheckBox.class);
        assertTrue("no checkbox " + text, c != null);
        c.setChecked(true);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Text is collected dialog first, then screen, one line per visible TextView, which also
        // covers buttons and edit fields.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The showing dialog's text (with its message), then the screen's. */
    private static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(dialogRoot(), sb);
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * The status code comes back through code[0], set to -1 when the request throws, in which case
     * the exception's text is returned as the body.
     */
    private static String get(String url, String bearer, int[] code) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Each request waits at most 3 s to connect and 3 s to read, so a dead server fails
            // fast inside runUntil.
            c.setConnectTimeout(3000); c.setReadTimeout(3000);
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            // A bearer argument starting with "{" is not a token but a JSON body. It is sent with
            // the server's fixed token, and writing output makes HttpURLConnection send a POST.
            if (bearer != null && bearer.startsWith("{")) {   // a JSON body to POST with the stand-in's static token
                c.setRequestProperty("Authorization", "Bearer c2-token");
                c.setDoOutput(true);
                c.getOutputStream().write(bearer.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request. For codes 400 and up, the error stream holds the
            // body.
            code[0] = c.getResponseCode();
            java.io.InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            code[0] = -1;
            return e.toString();
        }
    }

    /** Fills the link dialog for the given stand-ins (0 = leave that part off) and saves it. */
    private void link(LayoutMapFirstActivity a, int peer, int c2, String c2Token, int lan, String lanToken, int tak) {
        // The dialog fields are found by their hint text. A zero port skips that part entirely,
        // leaving its checkbox unticked.
        tap(a, "Link Sensors");
        if (peer > 0) { check("Ingest peer sensors"); type("ws://192.168.1.50", "127.0.0.1:" + peer); }
        if (c2 > 0) {
            check("Pull RID fleet"); check("report MY detections");
            type("c2.example", "http://127.0.0.1:" + c2); type("bearer token", c2Token);
        }
        if (lan > 0) { check("Read /status"); type("192.168.0.136", "127.0.0.1:" + lan); type("sensor bearer", lanToken); }
        if (tak > 0) { check("TAK server"); type("takserver.example", "127.0.0.1"); type("port", String.valueOf(tak)); }
        tap(a, "Save");
    }

    /** A fleet sensor that has beaconed to the C2 stand-in, so commands for it complete. */
    private void fleetSensor(int c2) {
        // The JSON posted here sets the battery, RSSI and uptime that the Report status reply must
        // later show as batt 87%, rssi -61dBm and up 3600s.
        int[] code = new int[1];
        get("http://127.0.0.1:" + c2 + "/api/sensor/health", "{\"gateway_id\":\"GW-1\",\"sensors\":[{\"sensor_id\":\"ORBIS-7\","
                + "\"status\":\"ONLINE\",\"lat\":38.58,\"lon\":-78.14,\"battery_pct\":87,\"rssi_dbm\":-61,\"uptime_s\":3600}]}", code);
        assertEquals(200, code[0]);
    }

    // ── the jobs ───────────────────────────────────────────────────────────

    @Test public void saveInTheLinkDialogStartsEachServiceAndTheStripAndDialogShowIt() throws Exception {
        File det = File.createTempFile("peer", ".jsonl");
        det.deleteOnExit();
        Files.writeString(det.toPath(), "{\"kind\":\"remote_id\",\"id\":\"d1\",\"track_id\":\"t1\",\"label\":\"Peer drone\","
                + "\"alert_level\":\"threat\",\"rssi_dbm\":-61,\"position\":{\"lat\":38.583,\"lon\":-78.146},\"raw\":{\"id\":\"AA11\"}}\n");
        // The peer server replays the one-line JSONL detection file under the sensor name PEER-A
        // at the given position.
        int peer = start("PeerFeed", "PEER-A", "38.5824", "-78.1449", det.getPath(), "1");
        int c2 = start("C2Server", "c2-token", "1234");
        fleetSensor(c2);
        int lan = start("LanSensor", "sensor-token", "SENSOR-1", "38.5824", "-78.1449", "dji_drones=2");
        int tak = start("TakServer");
        LayoutMapFirstActivity a = launch();
        // The feed server must be owned before Save, so the link can report through it.
        ownFeedServer();
        link(a, peer, c2, "c2-token", lan, "sensor-token", tak);
        // All four strip markers and one connected peer must appear together. The C2 fleet count
        // of 1 depends on fleetSensor having already run.
        assertTrue(strip(a), runUntil(() -> {
            String s = strip(a);
            return s.contains("● C2 1 fleet") && s.contains("● Sensors 1/1") && s.contains("▲ C2") && s.contains("● TAK")
                    && FeedIngest.connectedCount() == 1;
        }, 15));
        // The TAK server must log the peer's track uid, which proves the detection went from peer
        // ingest through the app to the TAK uplink.
        assertTrue(out.toString(), runUntil(() -> out.stream().anyMatch(l -> l.contains("uid=CGDH.PEER-A/t1")), 10));
        // Opening the dialog again shows each service's live status lines, checked below.
        tap(a, "Link Sensors");
        String dialog = screen(a);
        for (String shown : new String[] { "1 of 1 peer sensor(s) connected", "1 sensor(s) in fleet", "Reporting as ",
                "1 of 1 answering: SENSOR-1", "Connected · " })
            assertTrue(shown + " in\n" + dialog, dialog.contains(shown));
    }

    @Test public void aPeersDetectionAppearsInTheSnapshot() throws Exception {
        File det = File.createTempFile("peer", ".jsonl");
        det.deleteOnExit();
        Files.writeString(det.toPath(), "{\"kind\":\"remote_id\",\"id\":\"d1\",\"track_id\":\"t1\",\"label\":\"Peer drone 1581F\","
                + "\"alert_level\":\"threat\",\"rssi_dbm\":-61,\"position\":{\"lat\":38.583,\"lon\":-78.146},\"raw\":{\"id\":\"AA11\"}}\n");
        int peer = start("PeerFeed", "PEER-A", "38.5824", "-78.1449", det.getPath(), "1");
        LayoutMapFirstActivity a = launch();
        link(a, peer, 0, null, 0, null, 0);
        ownFeedServer();
        String[] snap = new String[1];
        int[] code = new int[1];
        assertTrue(String.valueOf(snap[0]), runUntil(() -> {
            // The snapshot is fetched again on every poll, because the peer's detection arrives
            // after the link is saved.
            snap[0] = get("http://127.0.0.1:8091/api/snapshot", null, code);
            return snap[0].contains("Peer drone 1581F") && snap[0].contains("PEER-A");
        }, 10));
    }

    @Test public void aC2CommandIsPolledToCompleteAndShown() throws Exception {
        int c2 = start("C2Server", "c2-token", "1234");
        fleetSensor(c2);
        int[] code = new int[1];
        String login = get("http://127.0.0.1:" + c2 + "/api/operator/login", "{\"callsign\":\"ALPHA1\",\"pin\":\"1234\"}", code);
        // The regex pulls the hex token out of the login JSON. Storing it as the session means the
        // command goes through without a sign-in prompt.
        prefs().edit().putString("c2_op_session", login.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1")).commit();
        LayoutMapFirstActivity a = launch();
        link(a, 0, c2, "c2-token", 0, null, 0);
        assertTrue(runUntil(() -> C2Ingest.fleetNames().contains("ORBIS-7"), 10));
        tap(a, "Task a Sensor");
        tap(a, "ORBIS-7");
        tap(a, "Exit stealth");
        // The app polls the command until the server reports it done, then writes the outcome line
        // into the dialog.
        assertTrue(screen(a), runUntil(() -> screen(a).contains("Exit stealth → ORBIS-7: DONE."), 20));
        // The server log must show a command POST carrying SET_STEALTH, so the reply on screen
        // came from a real request.
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.startsWith("POST /api/sensor/command ") && l.contains("SET_STEALTH")));
    }

    /**
     * No operator session is stored here, so the command's 401 must open the sign-in dialog and
     * retry the command after signing in.
     */
    @Test public void a401LeadsToTheOperatorSignInAndARetry() throws Exception {
        int c2 = start("C2Server", "c2-token", "1234");
        fleetSensor(c2);
        LayoutMapFirstActivity a = launch();
        link(a, 0, c2, "c2-token", 0, null, 0);
        assertTrue(runUntil(() -> C2Ingest.fleetNames().contains("ORBIS-7"), 10));
        tap(a, "Task a Sensor");
        tap(a, "ORBIS-7");
        tap(a, "Report status");
        assertTrue(screen(a), runUntil(() -> dialogRoot() != null && screen(a).contains("Operator sign-in"), 10));
        type("callsign", "alpha1");
        type("PIN", "1234");
        tap(a, "Sign in");
        assertTrue(screen(a), runUntil(() -> screen(a).contains("Report status → ORBIS-7: DONE.  batt 87%  rssi -61dBm  up 3600s"), 20));
        assertTrue(screen(a).contains("Signed in as ALPHA1."));
        // The callsign was typed as alpha1, but both the greeting and the saved pref use ALPHA1.
        assertEquals("ALPHA1", prefs().getString("c2_op_callsign", ""));
    }

    @Test public void aLanSensorsTelemetryIsShownAndItsActionsRun() throws Exception {
        // The extra reading sec_deauth_60s=40 must come through as a warning mark showing 40 on
        // the capability screen.
        int lan = start("LanSensor", "sensor-token", "SENSOR-1", "38.5824", "-78.1449", "dji_drones=2", "sec_deauth_60s=40");
        LayoutMapFirstActivity a = launch();
        link(a, 0, 0, null, lan, "sensor-token", 0);
        // Taking a command waits until the status poll has reached the sensor, since the picker
        // lists only reachable sensors.
        assertTrue(runUntil(() -> SensorStatusIngest.reachableSensors().contains("SENSOR-1"), 10));
        tap(a, "Task a Sensor");
        tap(a, "SENSOR-1");
        tap(a, "Telemetry & capability");
        assertTrue(screen(a), runUntil(() -> screen(a).contains("SENSOR-1 — capability"), 10));
        String shown = screen(a);
        assertTrue(shown, shown.contains("⚠") && shown.contains("40"));
        tap(a, "Run capability report");
        assertTrue(screen(a), runUntil(() -> screen(a).contains("Capability report → SENSOR-1: OK (HTTP 200)"), 10));
    }

    @Test public void thePickedArtifactsVerdictIsShown() throws Exception {
        int assess = start("AssessServer", "assess-token");
        prefs().edit().putString("assess_base", "http://127.0.0.1:" + assess).putString("assess_token", "assess-token").commit();
        File fw = File.createTempFile("firmware", ".bin");
        fw.deleteOnExit();
        // The file names two components, two CVEs, one of them critical and one marked KEV, which
        // gives the summary expected below.
        Files.writeString(fw.toPath(), "openssl-1.1.1k busybox/1.36.1\nCVE-2023-0286 critical KEV\nCVE-2022-4304\n");
        LayoutMapFirstActivity a = launch();
        tap(a, "Assess an Artifact");
        // The tap must ask for a document picker. The file is then handed back as that request's
        // result.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fw)));
        assertTrue(screen(a), runUntil(() -> screen(a).contains("2 components, 2 known CVEs  ·  1 critical  ·  1 known-exploited"), 10));
    }

    @Test public void aSetupLinksSettingsAreWrittenAndItsSensorsPolled() throws Exception {
        int c2 = start("C2Server", "c2-token", "1234");
        int lan = start("LanSensor", "sensor-token", "SENSOR-9", "38.5824", "-78.1449");
        int[] code = new int[1];
        String login = get("http://127.0.0.1:" + c2 + "/api/operator/login", "{\"callsign\":\"ALPHA1\",\"pin\":\"1234\"}", code);
        // The session is taken from a real login, so the setup link carries a token the C2 server
        // accepts.
        String session = login.replaceAll(".*\"token\":\"([0-9a-f]+)\".*", "$1");
        String link = "cgdh://setup?c2_base=http://127.0.0.1:" + c2 + "&c2_op_callsign=alpha1&c2_op_session=" + session
                + "&status_token=sensor-token&status_sensors=127.0.0.1:" + lan;
        ConfigureActivity setup = Robolectric.buildActivity(ConfigureActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, ConfigureActivity.class)).setup().get();
        // The setup screen shows the callsign from the link in upper case before anything is
        // written.
        assertTrue(screen(setup), screen(setup).contains("Sign in as ALPHA1"));
        tap(setup, "Set up");
        assertTrue(screen(setup), runUntil(() -> screen(setup).contains("You're signed in and connected"), 10));
        // Only after Set up are the link's sensor hosts and token written to prefs.
        assertEquals("127.0.0.1:" + lan, prefs().getString("status_sensors", ""));
        assertEquals("sensor-token", prefs().getString("status_token", ""));
        tap(setup, "Start");
        // Start launches the main screen. It is built from that very intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        LayoutMapFirstActivity a = Robolectric.buildActivity(LayoutMapFirstActivity.class, next).setup().get();
        // With discovery off (it would sweep the machine's LAN) the poll is switched on by hand; the
        // link's hosts and key are already in the dialog.
        tap(a, "Link Sensors");
        check("Read /status");
        tap(a, "Save");
        assertTrue(strip(a), runUntil(() -> strip(a).contains("● Sensors 1/1"), 10));
        // The logged request line proves the poll sent the token that came from the link.
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.equals("GET /status [Bearer sensor-token]")));
    }

    @Test public void theFeedServerServesItsRoutes() throws Exception {
        launch();
        ownFeedServer();
        int[] code = new int[1];
        String[] health = new String[1];   // the server's row comes with its first heartbeat, 5 s in
        assertTrue(String.valueOf(health[0]), runUntil(() ->
                (health[0] = get("http://127.0.0.1:8091/api/health", null, code)).contains("feed_server"), 10));
        assertTrue(get("http://127.0.0.1:8091/feed", null, code).contains("WebSocket"));
        // The root path serves an HTML page with status 200, while /feed over plain HTTP answers
        // with text mentioning WebSocket.
        assertTrue(get("http://127.0.0.1:8091/", null, code).contains("<html") && code[0] == 200);
        assertTrue(get("http://127.0.0.1:8091/api/picture", null, code).contains("\"threats\""));
        List<String> frames = new CopyOnWriteArrayList<>();
        // A real OkHttp WebSocket client collects text frames. It is cancelled in finally so it
        // never outlives the test.
        okhttp3.WebSocket ws = new okhttp3.OkHttpClient().newWebSocket(new okhttp3.Request.Builder().url("ws://127.0.0.1:8091/feed").build(),
                new okhttp3.WebSocketListener() {
                    @Override public void onMessage(okhttp3.WebSocket w, String text) { frames.add(text); }
                });
        try {
            assertTrue(runUntil(() -> frames.stream().anyMatch(f -> f.contains("\"type\":\"status\"")), 8));
        } finally { ws.cancel(); }
    }

    @Test public void aBluetoothSensorAcksACommandWithTheRightPinAndRefusesAWrongOne() throws Exception {
        android.bluetooth.BluetoothAdapter ad = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        // The BleSensor helper answers as an in-range sensor that accepts only PIN 1234. The loop
        // tries the right PIN, then a wrong one.
        android.bluetooth.BluetoothDevice dev = ad.getRemoteDevice("AA:BB:CC:00:00:03");
        shadowOf(dev).setName("PDL-ORBIS-3");
        com.valbeno.dronehunter.stubs.BleSensor.inRange(dev, "1234");
        LayoutMapFirstActivity a = launch();
        for (String[] pinShown : new String[][] { { "1234", "Report status: OK — the sensor answered." },
                { "4321", "Connected, but the PIN was rejected — set the right operator PIN in Link Sensors." } }) {
            prefs().edit().putString("ble_pin", pinShown[0]).commit();
            tap(a, "Task a Sensor");
            tap(a, "over Bluetooth");
            // The sensor advertises until the scan lists it.
            assertTrue(screen(a), runUntil(() -> {
                // The scan result is injected again on every poll, since the picker lists the
                // sensor only after a scan delivers it.
                com.valbeno.dronehunter.detection.BleDroneDetectorTest.scan(new android.bluetooth.le.ScanResult(dev, null, -52, 0));
                return screen(a).contains("ORBIS-3   · -52 dBm");
            }, 10));
            tap(a, "ORBIS-3");
            tap(a, "Report status");
            assertTrue(screen(a), runUntil(() -> screen(a).contains(pinShown[1]), 10));
        }
    }

    // ── the rules the jobs rest on ─────────────────────────────────────────

    @Test public void aWrongBearerIsRefused() throws Exception {
        int c2 = start("C2Server", "c2-token", "1234");
        fleetSensor(c2);
        int lan = start("LanSensor", "sensor-token", "SENSOR-1", "38.5824", "-78.1449");
        LayoutMapFirstActivity a = launch();
        link(a, 0, c2, "wrong-token", lan, "wrong-token", 0);
        // Both servers must log requests made with the wrong token, so the hollow markers below
        // reflect refusals rather than requests never sent.
        assertTrue(runUntil(() -> out.stream().anyMatch(l -> l.startsWith("GET /api/sensor/fleet")), 10));
        assertTrue(runUntil(() -> out.stream().anyMatch(l -> l.equals("GET /status [Bearer wrong-token]")), 10));
        // The condition is never true, so this just waits 1.5 s for the strip to take in the
        // refusals.
        runUntil(() -> false, 1.5);
        String strip = strip(a);
        // Hollow circles with zero counts mean neither service is treated as connected.
        assertTrue(strip, strip.contains("○ C2 0 fleet") && strip.contains("○ Sensors 0/1"));
        tap(a, "Link Sensors");
        assertTrue(screen(a), screen(a).contains("C2 unreachable: "));
    }

    @Test public void anUnapprovedC2HostGetsNoMeshReporting() throws Exception {
        int lan = start("LanSensor", "sensor-token", "SENSOR-1", "38.5824", "-78.1449");
        // This C2 address is set directly in prefs and is never approved, so it must not trigger
        // any interop-config request.
        prefs().edit().putString("c2_base", "http://127.0.0.1:9").commit();
        LayoutMapFirstActivity a = launch();
        link(a, 0, 0, null, lan, "sensor-token", 0);
        assertTrue(runUntil(() -> SensorStatusIngest.reachableSensors().contains("SENSOR-1"), 10));
        tap(a, "Task a Sensor");
        tap(a, "SENSOR-1");
        tap(a, "Telemetry & capability");
        assertTrue(runUntil(() -> screen(a).contains("SENSOR-1 — capability"), 10));
        // Waits one more second, so a late request would still show up in the log before the
        // check.
        runUntil(() -> false, 1);
        assertFalse(out.toString(), out.stream().anyMatch(l -> l.contains("/interop-config")));
        tap(a, "Link Sensors");   // an approved one does
        type("c2.example", "https://c2.example");
        tap(a, "Save");
        // After saving a host through the dialog, an interop-config request naming that host must
        // appear in the log.
        assertTrue(out.toString(), runUntil(() -> out.stream().anyMatch(l -> l.startsWith("GET /interop-config?host=c2.example")), 10));
    }

    @Test public void thePictureRefusesAWrongToken() throws Exception {
        // Once feed_token is set, every picture request must carry that key.
        prefs().edit().putString("feed_token", "feed-key").commit();
        launch();
        ownFeedServer();
        int[] code = new int[1];
        assertTrue(get("http://127.0.0.1:8091/api/picture", "other", code).contains("unauthorized"));
        assertEquals(401, code[0]);
        get("http://127.0.0.1:8091/api/picture?token=feed-ke", null, code);
        // The previous request passed the key as a token query parameter with its last character
        // missing. It must also get 401, so a prefix of the key is not accepted.
        assertEquals(401, code[0]);
        assertTrue(get("http://127.0.0.1:8091/api/picture", "feed-key", code).contains("\"threats\""));
        assertEquals(200, code[0]);
    }
}

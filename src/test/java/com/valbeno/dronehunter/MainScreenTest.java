/*
 * Launches the main activity under Robolectric on a freshly reset engine and drives it through its
 * views. The tests tap buttons found by their text, read the log view or the whole view tree as
 * text, and check the engine state behind them. setUp grants location, Bluetooth and audio
 * permissions and enables the shadow Wi-Fi and Bluetooth adapters so the sensors can start. SDR
 * tests start the local rtl_tcp server before launching, so the engine links to it at startup.
 * tearDown resets the engine and destroys every process recorded in servers.
 */
package com.valbeno.dronehunter;

import static com.valbeno.dronehunter.EngineTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbeno.dronehunter.aviation.AdsbDecoderTest;
import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.detection.BleDroneDetectorTest;
import com.valbeno.dronehunter.fusion.FusionEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The main screen as the app joins it: the engine behind its buttons, with the rtl_tcp stand-in as the dongle. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Server processes started by rtlTcp, destroyed in tearDown.
     */
    private final List<Process> servers = new ArrayList<>();
    private Application app;

    @Before public void setUp() throws Exception {
        EngineTestSupport.freshEngine();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After public void tearDown() throws Exception {
        // The engine is reset first, then the server processes it used are killed.
        EngineTestSupport.freshEngine();
        for (Process p : servers) p.destroy();
    }

    private LayoutMapFirstActivity launch() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(LayoutMapFirstActivity.class).setup().get();
    }

    /** The rtl_tcp stand-in serving ADS-B ident frames, named in the app's setting. */
    private void adsbOverRtlTcp() throws Exception {
        ByteArrayOutputStream iq = new ByteArrayOutputStream();
        // Ten copies of one ADS-B frame back to back.
        for (int i = 0; i < 10; i++) iq.write(AdsbDecoderTest.ppm("8D4840D6202CC371C32CE0576098", 20_000));
        // Runs before launch in every caller, so the server address is already in the preferences
        // when the engine starts.
        EngineTestSupport.rtlTcp(iq.toByteArray(), servers);
    }

    private static void tap(LayoutMapFirstActivity a, String text) {
        View v = EngineTestSupport.clickable(a.getWindow().getDecorView(), text);
        // Fails naming the missing button rather than with a NullPointerException.
        assertTrue("no button " + text, v != null);
        v.performClick();
    }

    private static String log(LayoutMapFirstActivity a) {
        StringBuilder sb = new StringBuilder();
        // Each log line is a TextView child of logView.
        for (int i = 0; i < a.logView.getChildCount(); i++) sb.append(((TextView) a.logView.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Depth-first text of every TextView, with no visibility check, unlike clickable.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test public void mainScreenStartsTheSensorsAndShowsItsStrips() throws Exception {
        LayoutMapFirstActivity a = launch();
        assertTrue(HunterEngine.get().running);
        StringBuilder screen = new StringBuilder();
        // A condition that never holds just pumps the looper and waits the full 2.5 s.
        runUntil(() -> false, 2.5);
        texts(a.getWindow().getDecorView(), screen);
        assertTrue(screen.toString(), screen.toString().contains("● 📶 WiFi") && screen.toString().contains("● 📡 BLE"));
        assertTrue(screen.toString(), screen.toString().contains("Watching"));
    }

    @Test public void startAllPutsAWifiDroneAndARemoteIdDroneOnTheLogAndTheFeed() throws Exception {
        LayoutMapFirstActivity a = launch();
        tap(a, "START ALL");
        android.net.wifi.ScanResult w = new android.net.wifi.ScanResult();
        w.SSID = "DJI-MAVIC3-4F2A"; w.BSSID = "60:60:1F:AA:BB:CC"; w.level = -55; w.frequency = 2437;
        // ScanResult.timestamp is in microseconds since boot, so elapsedRealtime() * 1000 makes
        // the result current.
        w.capabilities = "[WPA2-PSK-CCMP][ESS]"; w.timestamp = android.os.SystemClock.elapsedRealtime() * 1000;
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(java.util.Collections.singletonList(w));
        // The broadcast is what tells the app's Wi-Fi scanner that new results are ready.
        app.sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_RESULTS_UPDATED, true));
        BleDroneDetectorTest.scan(BleDroneDetectorTest.advert("12:34:56:78:9A:BC",
                BleDroneDetectorTest.pack("1581F6EK230600A1B2C3", 37.5, 15.08)));
        assertTrue(log(a), runUntil(() -> log(a).contains("DJI-MAVIC3-4F2A") && log(a).contains("1581F6EK230600A1B2C3"), 5));
        String[] snapshot = new String[1];
        assertTrue(runUntil(() -> {
            // Polls the feed's snapshot endpoint on port 8091; the "\\A" delimiter reads the whole
            // body as one token.
            try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:8091/api/snapshot").openStream(), "UTF-8")) {
                snapshot[0] = in.useDelimiter("\\A").next();
            } catch (Exception e) { snapshot[0] = e.toString(); }
            return snapshot[0].contains("DJI-MAVIC3-4F2A") && snapshot[0].contains("1581F6EK230600A1B2C3");
        }, 5));
    }

    @Test public void adsbFromTheAdvancedPanelDecodesWhatTheRtlTcpStandInServes() throws Exception {
        adsbOverRtlTcp();
        LayoutMapFirstActivity a = launch();
        // The buttons are tapped only after the engine has linked to the server.
        assertTrue("rtl_tcp linked", runUntil(() -> HunterEngine.get().sdrConnected(), 10));
        tap(a, "Advanced");
        tap(a, "Aircraft");
        tap(a, "ADS-B 1090");
        assertEquals("ADS-B", HunterEngine.get().activeSdr());
        assertTrue("KLM1023 decoded", runUntil(() -> log(a).contains("KLM1023"), 15));
        tap(a, "STOP");
        // STOP must leave no SDR job active.
        assertEquals("idle", HunterEngine.get().activeSdr());
    }

    @Test public void theRfAnalyzerScreenCataloguesACarrierFromTheRtlTcpStandIn() throws Exception {
        byte[] iq = new byte[2 * 8 * 20_000];
        java.util.Random noise = new java.util.Random(1);
        for (int i = 0; i < iq.length / 2; i++) {   // a carrier 300 kHz above the centre at 2.4 MS/s, over a little noise
            // cos and sin of 2πi/8 give a tone at fs/8, 300 kHz at 2.4 MS/s. Amplitude 50 around
            // 127.5 plus noise with σ 3 stays well inside 0..255 before the byte cast.
            iq[2 * i] = (byte) Math.round(127.5 + 50 * Math.cos(2 * Math.PI * i / 8) + 3 * noise.nextGaussian());
            iq[2 * i + 1] = (byte) Math.round(127.5 + 50 * Math.sin(2 * Math.PI * i / 8) + 3 * noise.nextGaussian());
        }
        RfAnalyzerActivity rf = analyzerOn(iq);
        StringBuilder screen = new StringBuilder();
        boolean shown = runUntil(() -> {
            screen.setLength(0);
            texts(rf.getWindow().getDecorView(), screen);
            // Waits until the analyzer reports exactly one emitter for the single carrier.
            return screen.toString().contains("Zoo: 1 emitter ");
        }, 10);
        assertTrue(screen.toString(), shown);
    }

    /** The RF analyzer screen over the rtl_tcp stand-in serving this IQ. */
    private RfAnalyzerActivity analyzerOn(byte[] iq) throws Exception {
        EngineTestSupport.rtlTcp(iq, servers);
        launch();
        assertTrue(runUntil(() -> HunterEngine.get().sdrConnected(), 10));
        // Built only after the engine is connected, so the analyzer starts on a live SDR.
        return Robolectric.buildActivity(RfAnalyzerActivity.class).setup().get();
    }

    @Test public void theRfAnalyzerCountsEachAircraftOnceAt1090() throws Exception {
        ByteArrayOutputStream iq = new ByteArrayOutputStream();
        for (String frame : new String[] { "8DA1B2C320385534513520D2DE72", "8DD4E5F62058F631CB3820D6D49A" }) {
            byte[] at2 = AdsbDecoderTest.ppm(frame, 20_000);   // made at 2 MS/s, averaged down to the analyzer's 2.4 MS/s
            for (int j = 0; j < at2.length / 2 * 6 / 5 - 1; j++) {
                int sum = 0;
                for (int k = 0; k < 5; k++) sum += at2[2 * ((5 * j + k) / 6)] & 0xFF;
                // write(int) keeps the low byte, and the average is always 0..255.
                iq.write(sum / 5);
                iq.write(127);
            }
        }
        RfAnalyzerActivity rf = analyzerOn(iq.toByteArray());
        EngineTestSupport.clickable(rf.getWindow().getDecorView(), "ADS-B 1090").performClick();
        StringBuilder screen = new StringBuilder();
        runUntil(() -> {   // the first verified aircraft, however slow the analyzer is to start
            screen.setLength(0);
            texts(rf.getWindow().getDecorView(), screen);
            return screen.toString().contains(" aircraft");
        }, 20);
        runUntil(() -> false, 4);   // then dozens more frames of each aircraft
        screen.setLength(0);
        texts(rf.getWindow().getDecorView(), screen);
        // After dozens more frames of each aircraft, the count must still be two.
        assertTrue(screen.toString(), screen.toString().contains("✓2 aircraft"));
    }

    @Test public void aSecondSdrStartStopsTheFirst() throws Exception {
        adsbOverRtlTcp();
        launch();
        HunterEngine e = HunterEngine.get();
        assertTrue(runUntil(e::sdrConnected, 10));
        // Starting AIS while ADS-B runs must switch ADS-B off: only one SDR job is active at a
        // time.
        e.toggleAdsb();
        e.toggleAis();
        assertFalse(e.adsbOn());
        assertTrue(e.aisOn());
        assertEquals("AIS", e.activeSdr());
    }

    @Test public void aMissionCardToastsItsLine() {
        LayoutMapFirstActivity a = launch();
        tap(a, "Find Aircraft");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ADS-B"));
    }

    @Test public void theFusionDialogMarksAFrequencyBenign() throws Exception {
        LayoutMapFirstActivity a = launch();
        // Posted straight to the bus, then the looper is pumped briefly so the screen picks it up.
        DetectionBus.get().post(new BusDetection(BusDetection.Type.RTL433_SIGNAL).label("Acurite").identifier("Acurite-Tower-77").freq(433_920_000L));
        runUntil(() -> false, 0.3);
        a.fusionChip.performClick();
        // The mark control is looked up in the latest dialog, the one the fusion chip just opened.
        View mark = EngineTestSupport.clickable(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "🚫");
        mark.performClick();
        assertTrue(log(a), runUntil(() -> log(a).contains("marked benign"), 2));
        // The device's next report is held off the map too: fusion passes decoded devices by id.
        assertEquals(FusionEngine.Verdict.SUPPRESS, FusionEngine.get().evaluate(
                new BusDetection(BusDetection.Type.RTL433_SIGNAL).label("Acurite").identifier("Acurite-Tower-77").freq(433_920_000L)));
        // FusionEngine.get() is not reset by freshEngine, so the benign mark is cleared here to
        // keep it out of later tests.
        FusionEngine.get().clearBenign();
    }

    @Test public void theEngineToleratesCallsBeforeInit() {
        HunterEngine e = HunterEngine.get();
        // These calls come before any activity launch and must not throw. Afterwards the engine
        // must be idle and unconnected, and startMission must still return non-empty text.
        e.toggleAdsb();
        e.startIsmSweep();
        e.stopAllSdrConsumers("test");
        assertEquals("idle", e.activeSdr());
        assertFalse(e.sdrConnected());
        assertTrue(e.startMission("aviation").length() > 0);
    }
}

/*
 * Starts each mission card through engine.startMission while an rtl_tcp server from RtlTcpJobRig
 * serves a steady tone. Each start checks the toast line it returns, which radios are on and which
 * SDR job is active.
 */
package com.valbeno.dronehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.valbeno.dronehunter.model.OperatingRegion;
import com.valbeno.dronehunter.voice.Missions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mission cards: each starts the jobs its blurb names and returns the line the toast shows. */
@RunWith(RobolectricTestRunner.class)
public class MissionsTest extends RtlTcpJobRig {

    /**
     * The returned line must be exactly "▶ ", then the spoken name, ": " and the blurb, taken from
     * the same Missions entry.
     */
    private String start(String id) {
        String line = engine.startMission(id);
        Missions.Mission m = Missions.byId(id);
        assertEquals("▶ " + m.spokenName + ": " + m.blurb, line);
        return line;
    }

    @Test public void eachMissionStartsWhatItSays() throws Exception {
        // Permissions, Wi-Fi and Bluetooth are granted and enabled up front, so the drone mission
        // can turn on its Wi-Fi, BLE and acoustic scans.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        ((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        float[][] t = tone(100_000, 2_048_000, 20_480, 0.1);
        serve(cu8(t[0], t[1], 2, 11));

        start("drone");
        assertTrue(engine.wifiOn() && engine.bleOn() && engine.acousticOn());
        assertEquals("RF survey", engine.activeSdr());
        start("aviation");
        assertEquals("ADS-B", engine.activeSdr());
        start("maritime");
        assertEquals("AIS", engine.activeSdr());
        start("cellular");
        assertEquals("LTE", engine.activeSdr());
        start("meshtastic");
        assertEquals("Meshtastic", engine.activeSdr());
        // The expected Meshtastic centre frequency depends on the operating region.
        long mesh = OperatingRegion.americas() ? 906_875_000L : 869_525_000L;
        assertTrue(EngineTestSupport.runUntil(() -> engine.sdr().getCenterFrequency() == mesh, 5));
        // stopAll clears the earlier missions, so the Wi-Fi and BLE checks that follow show what
        // the spectrum mission turned on itself.
        engine.stopAll(null);
        start("spectrum");
        assertTrue(engine.wifiOn() && engine.bleOn());
        assertEquals("ISM sweep", engine.activeSdr());
        // An unknown id returns a message rather than throwing.
        assertEquals("Unknown mission: nope", engine.startMission("nope"));
    }
}

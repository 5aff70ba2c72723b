/*
 * Checks that WifiDroneDetector turns a beacon carrying a Remote ID vendor element into a
 * WIFI_REMOTE_ID detection with serial and position. The test registers a collecting callback and
 * starts the detector. It then plants one scan result in the shadow WifiManager, broadcasts that
 * results are ready and runs the main looper, so the detector handles the result before the
 * assertions.
 */
package com.valbeno.dronehunter.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.valbeno.dronehunter.model.Detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiDroneDetectorTest {

    @Test public void beaconWithTheRemoteIdVendorElementYieldsADroneWithSerialAndPosition() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // Collects every detection the callback reports.
        List<Detection> found = new ArrayList<>();
        WifiDroneDetector det = new WifiDroneDetector(app);
        det.setCallback(new WifiDroneDetector.WifiDetectionCallback() {
            @Override public void onDroneDetected(Detection d) { found.add(d); }
            @Override public void onError(String error) { }
            @Override public void onScanComplete(int networks, int drones) { }
        });
        assertTrue(det.start());

        // Vendor element body: the ASD-STAN OUI FA:0B:BC, type 0x0D, a message counter, then the pack.
        byte[] pack = BleDroneDetectorTest.pack("1581F6EK230600A1B2C3", 37.5, 15.08);
        // Five bytes (OUI, type and counter) precede the pack reused from BleDroneDetectorTest.
        byte[] body = new byte[5 + pack.length];
        body[0] = (byte) 0xFA; body[1] = 0x0B; body[2] = (byte) 0xBC; body[3] = 0x0D; body[4] = 7;
        System.arraycopy(pack, 0, body, 5, pack.length);
        ScanResult r = new ScanResult();
        r.SSID = "RID-beacon"; r.BSSID = "02:11:22:33:44:55"; r.level = -62; r.frequency = 2437;
        // The timestamp is in microseconds since boot, so elapsedRealtime in milliseconds is
        // scaled by 1000.
        r.capabilities = "[ESS]"; r.timestamp = SystemClock.elapsedRealtime() * 1000;
        java.lang.reflect.Field ies = ScanResult.class.getDeclaredField("informationElements");
        ies.setAccessible(true);
        // Element ID 221 is the 802.11 vendor-specific element. Because the result is built
        // directly rather than by a scan, its elements are set through the private
        // informationElements field.
        ies.set(r, new ScanResult.InformationElement[] { new ScanResult.InformationElement(221, 0, body) });
        shadowOf(wm).setScanResults(Collections.singletonList(r));
        // EXTRA_RESULTS_UPDATED set to true marks the planted results as fresh.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        // Runs the pending broadcast so the detector reads the planted result now.
        shadowOf(Looper.getMainLooper()).idle();

        Detection rid = null;
        // Keeps the last Remote ID detection; if none arrived, rid stays null and the next line
        // fails.
        for (Detection d : found) if (d.getType() == Detection.Type.WIFI_REMOTE_ID) rid = d;
        assertEquals("1581F6EK230600A1B2C3", rid.getSerialNumber());
        assertEquals(37.5, rid.getDroneLat(), 1e-6);
        assertEquals(15.08, rid.getDroneLon(), 1e-6);
    }
}

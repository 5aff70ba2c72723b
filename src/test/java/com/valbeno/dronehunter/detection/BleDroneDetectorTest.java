/*
 * Builds Remote ID message packs and BLE advertisements by hand and feeds them to BleDroneDetector
 * through Robolectric's shadow LE scanner. pack and advert are public so WifiDroneDetectorTest can
 * reuse the same pack. scan hands results only to callbacks the detector registered in start, so
 * started must come first. The tests check the decoded serial and position, the refusal of frames
 * with a wrong application byte, message size or length, and that pruning the address dedup map
 * keeps Remote ID state.
 */
package com.valbeno.dronehunter.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.valbeno.dronehunter.model.Detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleDroneDetectorTest {

    /**
     * Writes v as four little-endian bytes at offset o.
     */
    static void le32(byte[] b, int o, int v) { for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i)); }

    /** A message pack: Basic ID (serial) + Location (lat/lon, geodetic altitude 150 m). */
    public static byte[] pack(String serial, double lat, double lon) {
        // A 3-byte pack header followed by two 25-byte messages.
        byte[] p = new byte[3 + 50];
        // p[1] is the per-message size and p[2] the message count;
        // corruptedRemoteIdFramesAreRefused alters the size byte.
        p[0] = (byte) 0xF2; p[1] = 25; p[2] = 2;
        p[3] = 0x02; p[4] = 0x12;
        // The serial is copied as raw bytes from offset 5 and must end before offset 28, where the
        // Location message starts.
        System.arraycopy(serial.getBytes(), 0, p, 5, serial.length());
        p[28] = 0x12; p[29] = 0x20; p[30] = 90; p[31] = 40;
        // Latitude and longitude are stored as degrees times 1e7, rounded, so 45.1234567 becomes
        // 451234567.
        le32(p, 28 + 5, (int) Math.round(lat * 1e7)); le32(p, 28 + 9, (int) Math.round(lon * 1e7));
        // Stores the raw little-endian altitude value 2300, which the decoder must turn into the
        // 150 m asserted below.
        p[28 + 15] = (byte) 2300; p[28 + 16] = (byte) (2300 >> 8);
        return p;
    }

    /** The advertisement bytes: 0xFFFA service data [0x0D][counter][pack]. */
    public static ScanResult advert(String mac, byte[] pack) {
        // The buffer holds a 3-byte flags structure, the service-data length and type (2), the
        // UUID (2), the application byte and counter (2), then the pack.
        byte[] adv = new byte[3 + 4 + 2 + pack.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        // The length byte counts the type, the two UUID bytes, the application and counter bytes
        // and the pack. 0x16 is the BLE service-data type for 16-bit UUIDs, and 0xFFFA is written
        // little-endian.
        adv[3] = (byte) (3 + 2 + pack.length); adv[4] = 0x16; adv[5] = (byte) 0xFA; adv[6] = (byte) 0xFF;
        adv[7] = 0x0D; adv[8] = 1;
        System.arraycopy(pack, 0, adv, 9, pack.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(adv), -60, System.nanoTime());
    }

    /** Delivers adverts to the detector's scan callback, as the system scanner does. */
    public static void scan(ScanResult... results) {
        // Results reach only callbacks that are already registered, so the detector must be
        // started before scan.
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            for (ScanResult r : results) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    static BleDroneDetector started() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleDroneDetector det = new BleDroneDetector(RuntimeEnvironment.getApplication());
        assertTrue(det.start());
        return det;
    }

    @Test public void remoteIdPackAdvertYieldsDroneWithSerialAndPosition() {
        BleDroneDetector det = started();
        scan(advert("60:60:1F:00:00:01", pack("1581F6EK230600A1B2C3", 45.1234567, -7.5)));
        Detection d = det.getActiveRemoteIds().get("60:60:1F:00:00:01");
        assertNotNull(d);
        assertEquals("1581F6EK230600A1B2C3", d.getSerialNumber());
        assertEquals(45.1234567, d.getDroneLat(), 1e-6);
        assertEquals(-7.5, d.getDroneLon(), 1e-6);
        assertEquals(150.0, d.getDroneAlt(), 1e-6);
    }

    @Test public void corruptedRemoteIdFramesAreRefused() {
        byte[] good = pack("SN1", 1.0, 2.0);
        byte[] sd = new byte[2 + good.length]; sd[0] = 0x0D; System.arraycopy(good, 0, sd, 2, good.length);
        // sd mimics the service data after the UUID: the application byte, a zero counter, then
        // the pack. Both messages decode.
        assertEquals(2, BleDroneDetector.decodeRemoteId(sd).size());
        byte[] wrongApp = sd.clone(); wrongApp[0] = 0x0C;
        // sd[3] is the pack's message-size byte, because the pack starts at sd[2].
        byte[] wrongSize = sd.clone(); wrongSize[3] = 24;
        // This copy is one byte shorter than the two full messages.
        byte[] truncated = Arrays.copyOf(sd, sd.length - 1);
        for (byte[] bad : new byte[][] { wrongApp, wrongSize, truncated })
            assertTrue(BleDroneDetector.decodeRemoteId(bad).isEmpty());
    }

    @Test public void pruneOfTheDedupMapKeepsLiveRemoteIdState() {
        BleDroneDetector det = started();
        scan(advert("60:60:1F:00:00:02", pack("SN-LIVE", 10.0, 20.0)));
        byte[] plain = { 2, 0x01, 0x06 };
        // Over 4096 other addresses at once make the dedup map prune itself.
        for (int i = 0; i < 4100; i++)
            scan(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    String.format("02:00:00:00:%02X:%02X", i >> 8, i & 0xFF)), ScanRecord.parseFromBytes(plain), -80, 0));
        // The Remote ID entry seen before the flood must still be present.
        assertNotNull(det.getActiveRemoteIds().get("60:60:1F:00:00:02"));
    }
}

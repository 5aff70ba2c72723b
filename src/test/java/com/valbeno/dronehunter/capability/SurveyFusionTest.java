/*
 * Feeds timed BLE drone detections to SurveyFusion with a 300 m geofence and checks breach
 * reporting and track expiry. ingest returns a breach detection only when a track enters the fence
 * or first appears inside it. activeTracks takes the current time and leaves out tracks not seen
 * within the 60 s TTL.
 */
package com.valbeno.dronehunter.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbeno.dronehunter.model.Detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyFusionTest {

    static Detection drone(String mac, double lat) {
        // Longitude is fixed, so only latitude moves the drone relative to the fence centre.
        return new Detection(Detection.Type.BLE_DRONE).mac(mac).location(lat, 12.492);
    }

    /** Fence of 300 m at 41.89 N; 0.01 degree of latitude is about 1.1 km. */
    @Test public void geofenceBreachesOnEntryAndTracksExpireAfterTheirTtl() {
        SurveyFusion f = new SurveyFusion(60_000);
        f.setGeofence(41.89, 12.492, 300);
        // 41.90 is about 1.1 km north of the centre, outside the 300 m radius, so there is no
        // breach.
        assertNull(f.ingest(drone("60:60:1F:00:00:01", 41.90), 0));
        // 41.8901 is about 11 m from the centre, so this sighting breaches and the breach carries
        // the reported position.
        Detection b = f.ingest(drone("60:60:1F:00:00:01", 41.8901), 5_000);
        assertTrue(b.getDeviceName(), b.getDeviceName().startsWith("⚠ GEOFENCE BREACH"));
        assertEquals(41.8901, b.getLatitude(), 1e-9);
        assertNull(f.ingest(drone("60:60:1F:00:00:01", 41.8902), 10_000));   // still inside: no repeat
        // The track was last seen at 10 s with a 60 s TTL, so it is still active at exactly 70 s
        // and gone 1 ms later.
        assertEquals(1, f.activeTracks(70_000).size());
        assertEquals(0, f.activeTracks(70_001).size());
        // Seen again after expiry, inside: a new track, first seen inside, breaches again.
        assertTrue(f.ingest(drone("60:60:1F:00:00:01", 41.8902), 80_000) != null);
        // Only one track is counted, so the expired track is not kept beside the new one.
        assertEquals(1, f.trackCount());
    }
}

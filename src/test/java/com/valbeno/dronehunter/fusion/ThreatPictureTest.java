/*
 * Feeds the shared ThreatPicture singleton pairs of detections and counts threats by label. It
 * checks that near-equal bearings across a bucket edge, and repeated reports with no bearing, each
 * collapse into one threat. Each case uses its own label because the singleton keeps earlier
 * detections.
 */
package com.valbeno.dronehunter.fusion;

import static org.junit.Assert.assertEquals;

import com.valbeno.dronehunter.bus.BusDetection;

import org.junit.Test;

public class ThreatPictureTest {

    private static long threatsLabelled(String label) {
        // Counts the current threats whose best detection carries the given label.
        return ThreatPicture.get().threats(System.currentTimeMillis()).stream()
                .filter(t -> label.equals(t.best.label)).count();
    }

    @Test public void oneEmitterIsOneThreatAcrossABearingBucketEdgeOrWithNoBearing() {
        // 7.4° and 7.6° merge as one target, though they round to different 15° buckets.
        ThreatPicture.get().onDetection(new BusDetection(BusDetection.Type.CROSSFIRE_FHSS).label("U1").bearing(7.4));
        ThreatPicture.get().onDetection(new BusDetection(BusDetection.Type.CROSSFIRE_FHSS).label("U1").bearing(7.6));
        assertEquals(1, threatsLabelled("U1"));
        // Repeats without a bearing fold on their type and label.
        ThreatPicture.get().onDetection(new BusDetection(BusDetection.Type.ACOUSTIC_DRONE).label("U2"));
        ThreatPicture.get().onDetection(new BusDetection(BusDetection.Type.ACOUSTIC_DRONE).label("U2"));
        assertEquals(1, threatsLabelled("U2"));
    }
}

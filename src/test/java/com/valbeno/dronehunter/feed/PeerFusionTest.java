/*
 * Places three peers on a 400 m right triangle and feeds PeerFusion the RSSI that its own
 * path-loss model predicts for an emitter at (150, 220) m. The test checks that only the third
 * located peer yields a result, that the result lands near the emitter, and that hits older than
 * WINDOW_MS stop combining.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeerFusionTest {

    private static final double LAT0 = 37.5, LON0 = 15.0;
    /**
     * On a 6 371 km sphere a degree of latitude is about 111 195 m; longitude degrees shrink by
     * cos 37.5° ≈ 0.793, to about 88 216 m.
     */
    private static final double M_PER_DEG_LAT = Math.toRadians(1) * 6_371_000.0;
    private static final double M_PER_DEG_LON = M_PER_DEG_LAT * Math.cos(Math.toRadians(LAT0));

    /** RSSI the path-loss model gives at {@code d} metres. */
    private static double rssiAt(double d) {
        // Inverts the log-distance model: each tenfold increase in distance drops 10·PATH_LOSS_EXP
        // dB below RSSI_AT_1M_DBM.
        return PeerFusion.RSSI_AT_1M_DBM - 10 * PeerFusion.PATH_LOSS_EXP * Math.log10(d);
    }

    @Test public void threeLocatedPeersGiveAFixAndTwoDoNot() {
        double[][] peers = {{0, 0}, {400, 0}, {0, 400}};   // east, north metres from LAT0/LON0
        double ex = 150, ey = 220;                          // the emitter
        PeerFusion f = new PeerFusion();
        for (int i = 0; i < 3; i++) {
            // Converts the east/north metre offsets to latitude and longitude with the flat scales
            // above.
            f.onPeerNode("p" + i, LAT0 + peers[i][1] / M_PER_DEG_LAT, LON0 + peers[i][0] / M_PER_DEG_LON);
        }
        long t = 1_000_000;
        // Ranges from the emitter are about 266.3 m to p0, 333.0 m to p1 and 234.3 m to p2.
        assertNull(f.observe("p0", "rid/ABC", rssiAt(Math.hypot(ex, ey)), t));
        assertNull(f.observe("p1", "rid/ABC", rssiAt(Math.hypot(ex - 400, ey)), t + 1000));
        // A peer whose own position is unknown adds nothing.
        assertNull(f.observe("unplaced", "rid/ABC", -60, t + 1500));

        PeerFusion.Fix fix = f.observe("p2", "rid/ABC", rssiAt(Math.hypot(ex, ey - 400)), t + 2000);
        assertNotNull(fix);
        assertEquals(3, fix.sensorCount);
        // Converts the result back to metres and measures its distance from the true emitter.
        double errM = Math.hypot((fix.lon - LON0) * M_PER_DEG_LON - ex, (fix.lat - LAT0) * M_PER_DEG_LAT - ey);
        assertTrue("fix " + errM + " m off", errM < 30);
        assertTrue(fix.residualM < 20);

        // Past the window the first two hits no longer pair with a new one.
        assertNull(f.observe("p2", "rid/ABC", -70, t + 2000 + PeerFusion.WINDOW_MS + 1));
    }
}

/*
 * Sets FIELD mode, initialises RemoteAlerter, starts FeedServer on a free port and injects peer
 * detection frames marked remote. From RemoteAlerter's log lines, the test checks three things. A
 * repeated threat on one track alerts once, a caution frame does not alert, and a second track's
 * threat is logged but held back.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbeno.dronehunter.OperatingMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;

/** Threat frames injected into the feed from peers raise the phone's own alert. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAlerterTest {

    /**
     * Builds a minimal cgdh.detection.v1 frame by concatenation. Track and level are inserted
     * unescaped, so they must not contain quotes.
     */
    private static String frame(String track, String level) {
        return "{\"schema\":\"cgdh.detection.v1\",\"type\":\"detection\",\"sensor_id\":\"android-peer\",\"kind\":\"remote_id\","
                + "\"track_id\":\"" + track + "\",\"label\":\"Drone " + track + "\",\"alert_level\":\"" + level + "\",\"remote\":true}";
    }

    @Test public void peerThreatAlertsOncePerTrackWithinTheGap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        OperatingMode.set(app, OperatingMode.Mode.FIELD);
        RemoteAlerter.init(app);
        int port;
        // Binds port 0 to learn a free port and releases it at once; the port stays free only
        // until something else claims it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        FeedServer.startServer(app, port);
        try {
            FeedServer.injectRemote(frame("peer/7", "threat"));
            FeedServer.injectRemote(frame("peer/7", "threat"));
            FeedServer.injectRemote(frame("peer/8", "caution"));
            FeedServer.injectRemote(frame("peer/9", "threat"));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RemoteAlerter");
            // Alerts are logged asynchronously, so the test polls for up to 5 s until two lines
            // appear.
            for (int i = 0; i < 50 && logs.size() < 2; i++) {
                Thread.sleep(100);
                logs = ShadowLog.getLogsForTag("RemoteAlerter");
            }
            // Exactly two lines: the repeated peer/7 frame and the caution frame for peer/8 log
            // nothing.
            assertEquals(2, logs.size());
            // Only the prefix is fixed; the rest of the first message varies.
            assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("remote threat Drone peer/7: "));
            // A new track still passes this gate; the phone's own 15 s alert gap holds it back.
            assertEquals("remote threat Drone peer/9 (alert held back)", logs.get(1).msg);
        } finally {
            // Stopping in finally releases the port and server threads even on failure.
            FeedServer.stopServer();
        }
    }
}

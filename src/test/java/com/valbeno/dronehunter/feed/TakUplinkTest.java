/*
 * Listens on a loopback ServerSocket, points TakUplink at it through the cgdh_relay preferences,
 * publishes feed frames built by FeedJson.fromBus and reads the CoT XML that arrives. The first
 * connection checks the event's uid, type and point, plus the sent counter. Closing that socket
 * makes the uplink dial again. A second frame, edited to carry a null position_is, must then
 * arrive on the new connection.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbeno.dronehunter.bus.BusDetection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The CoT stream to a TAK server's TCP input, stood in by a loopback listener. */
@RunWith(RobolectricTestRunner.class)
public class TakUplinkTest {

    @After public void tearDown() { TakUplink.stop(); }

    @Test public void deliversFeedDetectionsAsCotEventsAcrossAReconnect() throws Exception {
        // Backlog 1 on loopback, with a 10 s accept timeout, so a connection that never comes
        // fails the test instead of hanging it.
        try (ServerSocket tak = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            tak.setSoTimeout(10_000);
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit()
                    .putBoolean("tak_enabled", true).putString("tak_host", "127.0.0.1")
                    .putInt("tak_port", tak.getLocalPort()).putBoolean("tak_self", false).commit();
            TakUplink.start(app);
            BusDetection rid = new BusDetection(BusDetection.Type.BLE_REMOTE_ID).identifier("RID-77")
                    .label("DJI Mini").severity(BusDetection.Severity.HIGH).position(37.5, 15.08);
            // FeedServer hands the uplink the frame FeedJson serialises, with its spool offset.
            TakUplink.publish(FeedJson.fromBus(rid, "android-test"), 0);

            // The uplink dials after start, so accept waits for that connection.
            try (Socket s = tak.accept()) {
                s.setSoTimeout(10_000);
                String ev = readEvent(s.getInputStream());
                assertTrue(ev, ev.contains("uid=\"CGDH.RID-77\""));
                assertTrue(ev, ev.contains("type=\"a-h-A-M-F-Q\""));
                assertTrue(ev, ev.contains("<point lat=\"37.5\" lon=\"15.08\""));
                // The sent counter can trail the bytes on the wire, so the test waits up to 5 s.
                for (int i = 0; i < 50 && TakUplink.sentCount() < 1; i++) Thread.sleep(100);
                assertEquals(1, TakUplink.sentCount());
                assertTrue(TakUplink.isConnected());
            }
            // The server hung up: the uplink dials again and the next contact arrives there.
            try (Socket s = tak.accept()) {
                s.setSoTimeout(10_000);
                // A peer's frame may carry an explicit null for the position's provenance.
                TakUplink.publish(FeedJson.fromBus(rid.identifier("RID-78"), "android-test")
                        .replace("\"raw\":{", "\"raw\":{\"position_is\":null,"), 1);
                assertTrue(readEvent(s.getInputStream()).contains("uid=\"CGDH.RID-78\""));
            }
        }
    }

    private static String readEvent(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[4096];
        // Reads until the closing event tag appears or the stream ends, then returns whatever has
        // arrived.
        while (sb.indexOf("</event>") < 0) {
            int n = in.read(b);
            if (n < 0) break;
            sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}

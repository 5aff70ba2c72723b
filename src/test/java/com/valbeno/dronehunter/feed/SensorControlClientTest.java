/*
 * Serves fixed JSON from a loopback HttpServer and records the path and query of each request.
 * /status returns sensor fields, /interop-config confirms a token and any other path returns {}.
 * The tests check two things: that SensorControlClient reads status through its preference-built
 * client, and that enableMeshReporting sends the interop-config request only when c2_base is
 * approved. That request must carry the C2 host, port, receive path and the stored status_token.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A LAN sensor's HTTP API, stood in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SensorControlClientTest {

    private HttpServer sensor;
    private String host;
    /** Path and query of every request the sensor received. */
    private final List<String> got = new CopyOnWriteArrayList<>();
    private Context app;

    @Before public void setUp() throws Exception {
        sensor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sensor.createContext("/", ex -> {
            // The URI's toString keeps the query string, which the mesh test compares exactly.
            got.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/status")
                    ? "{\"sensor_name\":\"PDL-NORTH\",\"sensor_uid\":\"a1b2\",\"lat\":37.5,\"lon\":15.1,\"dji_drones\":2}"
                    : path.equals("/interop-config") ? "{\"token_set\":true}" : "{}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Declares the exact byte length before writing the body.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        sensor.start();
        host = "127.0.0.1:" + sensor.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // The stored token is expected to come back as the token query parameter.
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit().putString("status_token", "k3y").commit();
    }

    @After public void tearDown() { sensor.stop(0); }

    @Test public void readsTheSensorStatus() {
        SensorControlClient.Result r = SensorControlClient.fromPrefs(app).status(host);
        assertTrue(r.ok);
        assertEquals("PDL-NORTH", r.json().get("sensor_name").getAsString());
        assertEquals(2, r.json().get("dji_drones").getAsInt());
    }

    @Test public void meshReportingOnlyPointsTheSensorAtAnApprovedC2() {
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit()
                .putString("c2_base", "https://c2.elsewhere.example").commit();
        // With an unapproved c2_base the call is refused before any request reaches the sensor, as
        // the empty list shows.
        SensorControlClient.Result refused = SensorControlClient.enableMeshReporting(app, host);
        assertFalse(refused.ok);
        assertTrue(refused.error.contains("not an approved"));
        assertTrue(got.isEmpty());

        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit()
                .putString("c2_base", "https://c2.example").commit();
        SensorControlClient.Result r = SensorControlClient.enableMeshReporting(app, host);
        assertTrue(SensorControlClient.meshReportingConfirmed(r));
        // An https base with no port maps to 443, and the receive path is percent-encoded into the
        // query.
        assertEquals("/interop-config?host=c2.example&port=443&path=%2Fapi%2Fsensor%2Finterop-rx&token=k3y", got.get(0));
    }
}

/*
 * Runs a JDK HttpServer on an ephemeral loopback port as the C2 endpoint and points the app's
 * cgdh_relay preferences at it. Each test then starts C2Publisher or C2SensorBeacon and checks the
 * JSON that service posts. Every request is queued as "path body", so a test can wait for it with
 * a timeout. tearDown stops both statically started services and then the server, so neither runs
 * on into the next test.
 */
package com.valbeno.dronehunter.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbeno.dronehunter.bus.BusDetection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The phone's reports to a C2 server on loopback: detections and the sensor health beacon. */
@RunWith(RobolectricTestRunner.class)
public class C2UplinkTest {

    private HttpServer c2;
    /** "path body" of every request the stand-in C2 received. */
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    private Context app;

    @Before public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the default.
        c2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        c2.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                // The handler runs on the server's thread while the test thread polls, which is
                // why the queue is a blocking, thread-safe one.
                got.add(ex.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 means no response body, and close ends the exchange.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        c2.start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the base URL and sensor id are stored before any service
        // starts and reads them.
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit()
                .putString("c2_base", "http://127.0.0.1:" + c2.getAddress().getPort())
                .putString("c2_sensor_id", "CGDH-TEST").commit();
    }

    @After public void tearDown() {
        C2Publisher.stop();
        C2SensorBeacon.stop();
        c2.stop(0);
    }

    @Test public void publisherPostsAFeedDetectionWithItsFrequencyAndCountsIt() throws Exception {
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit().putBoolean("c2_publish", true).commit();
        C2Publisher.start(app);
        BusDetection rid = new BusDetection(BusDetection.Type.BLE_REMOTE_ID).identifier("1581F5FKD229400DF")
                .label("Remote ID drone").severity(BusDetection.Severity.HIGH).confidence(0.9f)
                .position(37.5, 15.08).freq(2_440_000_000L).bandwidth(2_000_000f).rssi(-70);
        // FeedServer hands C2Publisher the frame FeedJson serialises.
        C2Publisher.offerLocal(FeedJson.fromBus(rid, "android-test"));

        // Waits up to 10 s; poll returns null on timeout, and the null check turns that into an
        // assertion failure.
        String req = got.poll(10, TimeUnit.SECONDS);
        assertTrue(req != null && req.startsWith("/api/sensor/detection "));
        // The body starts after the first space, because the request path contains none.
        JsonObject body = JsonParser.parseString(req.substring(req.indexOf(' ') + 1)).getAsJsonObject();
        // A BLE Remote ID detection must come out as DRONE_RF, with its frequency and bandwidth
        // carried into freq_hz and bandwidth_hz.
        assertEquals("DRONE_RF", body.get("classification").getAsString());
        assertEquals(2.44e9, body.get("freq_hz").getAsDouble(), 1);
        assertEquals(2e6, body.get("bandwidth_hz").getAsDouble(), 1);
        assertEquals("1581F5FKD229400DF", body.get("platform_id").getAsString());
        // The counter can trail the request's arrival, so the test waits up to 5 s (50 × 100 ms)
        // for it.
        for (int i = 0; i < 50 && C2Publisher.postedCount() < 1; i++) Thread.sleep(100);
        assertEquals(1, C2Publisher.postedCount());
    }

    @Test public void beaconSendsItsHealthReport() throws Exception {
        app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE).edit().putBoolean("c2_beacon", true).commit();
        C2SensorBeacon.start(app);

        // The beacon gets a longer 15 s window for its first report.
        String req = got.poll(15, TimeUnit.SECONDS);
        assertTrue(req != null && req.startsWith("/api/sensor/health "));
        JsonObject sensor = JsonParser.parseString(req.substring(req.indexOf(' ') + 1)).getAsJsonObject()
                .getAsJsonArray("sensors").get(0).getAsJsonObject();
        assertEquals("CGDH-TEST", sensor.get("sensor_id").getAsString());
        // The test sets no location, so the sensor reports NO_FIX.
        assertEquals("NO_FIX", sensor.get("status").getAsString());
        // The c2_beacon Health row appears only after the post, so the test waits for its key
        // before reading the state.
        for (int i = 0; i < 50 && !Health.report().toString().contains("c2_beacon"); i++) Thread.sleep(100);
        assertEquals("fresh", Health.report().getAsJsonObject("services")
                .getAsJsonObject("c2_beacon").get("state").getAsString());
    }
}

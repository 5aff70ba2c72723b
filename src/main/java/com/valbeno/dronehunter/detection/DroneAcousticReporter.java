/*
 * Turns acoustic drone detections into JSON strings and sends each one twice, as an HTTP POST to a
 * fixed sensor endpoint and as a UDP broadcast on the local network. reportDetection builds the
 * JSON on the caller's thread and drops it into a bounded queue. A daemon thread started by
 * start() takes strings from that queue and hands both sends to a single-thread executor, so sends
 * run one at a time in queue order. stop() clears the running flag and interrupts that thread, and
 * the getters expose running counts and the queue length.
 */
package com.valbeno.dronehunter.detection;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DroneAcousticReporter — Reports acoustic drone detections.
 * Features:
 *   1. HTTP POST of a JSON payload to the sensor API endpoint
 *   2. UDP broadcast of the same payload on the local network
 *   3. Bounded queue that drops the oldest report when full
 */
public class DroneAcousticReporter {

    private static final String TAG = "Skywatch_AcousticReport";
    private static final String ICARUS_ENDPOINT = "https://sensor-hub.example/api/drone-sensor";
    private static final int UDP_PORT = 8484;
    private static final int UDP_BROADCAST_PORT = 8484;
    private static final int HTTP_TIMEOUT_MS = 5000;
    /**
     * With 100 strings already waiting, each new report pushes out the oldest one rather than
     * blocking the caller.
     */
    private static final int MAX_QUEUE_SIZE = 100;

    private final Context context;
    private final String sensorId;

    private final LinkedBlockingQueue<String> reportQueue;
    /**
     * Volatile so the loop thread sees stop() clear the flag without any locking.
     */
    private volatile boolean running = false;
    private Thread reportThread;
    private final ExecutorService executor;

    /**
     * totalReports is updated on the caller's thread, while successfulPosts and udpBroadcasts are
     * updated on the executor thread.
     */
    private int totalReports = 0;
    private int successfulPosts = 0;
    private int udpBroadcasts = 0;

    public DroneAcousticReporter(Context context) {
        this.context = context;
        // Sensor ID from device model and serial
        this.sensorId = Build.MODEL + "-" +
                Build.SERIAL.substring(0, Math.min(8, Build.SERIAL.length()));
        // A single worker thread means a report's POST always finishes before its broadcast
        // starts, and one report's sends finish before the next report's sends start.
        this.executor = Executors.newSingleThreadExecutor();
        this.reportQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
    }

    public void start() {
        // A repeated call while running is ignored, so at most one loop thread is created until
        // stop() runs.
        if (running) return;
        running = true;
        reportThread = new Thread(this::reportLoop, "AcousticReporter");
        // As a daemon, the loop thread does not keep the process alive on its own.
        reportThread.setDaemon(true);
        reportThread.start();
        Log.i(TAG, "Acoustic reporter started. Sensor ID: " + sensorId);
    }

    public void stop() {
        running = false;
        if (reportThread != null) {
            // The interrupt wakes the loop from its blocking take(), which would otherwise wait
            // forever on an empty queue, and the join waits at most 2 seconds.
            reportThread.interrupt();
            try { reportThread.join(2000); } catch (InterruptedException ignored) {}
        }
        Log.i(TAG, String.format("Reporter stopped. Total: %d, HTTP OK: %d, UDP: %d",
                totalReports, successfulPosts, udpBroadcasts));
    }

    /**
     * Queue a detection for reporting.
     */
    public void reportDetection(AcousticDroneDetector.Detection det,
                                 double lat, double lon, double gpsAccuracy) {
        try {
            String json = buildReportJson(det, lat, lon, gpsAccuracy);
            // offer() returns false instead of waiting when the queue is full; poll() then removes
            // the head, the oldest string, so the new one fits and the size stays at 100.
            if (!reportQueue.offer(json)) {
                // Queue full — drop oldest
                reportQueue.poll();
                reportQueue.offer(json);
            }
            // Counts every accepted report, including ones later pushed out of the queue unsent.
            totalReports++;
        } catch (Exception e) {
            Log.e(TAG, "Failed to build report", e);
        }
    }

    private String buildReportJson(AcousticDroneDetector.Detection det,
                                    double lat, double lon, double gpsAccuracy) {
        JSONObject json = new JSONObject();
        try {
            // Top-level
            json.put("sensor_id", sensorId);
            // These keys make up the payload that both the POST and the broadcast send unchanged.
            json.put("timestamp_ms", det.timestamp);
            json.put("gps_lat", lat);
            json.put("gps_lon", lon);
            json.put("gps_accuracy_m", gpsAccuracy);
            json.put("detection_type", "acoustic");

            // Detection details
            json.put("confidence", det.confidence);
            json.put("drone_class", det.droneClass);
            json.put("dominant_bpf_hz", det.dominantBpfHz);
            json.put("estimated_rpm", det.estimatedRpm);
            json.put("signal_db", det.signalDb);
            json.put("propeller_count", det.propCount);
            // Locale.US keeps the uppercase form independent of the device language, where some
            // locales map letters such as i differently.
            json.put("threat_level", det.threatLevel.toUpperCase(Locale.US));

            // Method-specific scores
            json.put("harmonic_confidence", det.harmonicConfidence);
            json.put("mfcc_confidence", det.mfccConfidence);
            json.put("temporal_score", det.temporalScore);
            json.put("spectral_flatness", det.spectralFlatness);
            json.put("periodicity_score", det.periodicityScore);

            // MFCC fingerprint
            if (det.mfccFingerprint != null) {
                JSONArray mfccArray = new JSONArray();
                for (double v : det.mfccFingerprint) mfccArray.put(v);
                json.put("mfcc_fingerprint", mfccArray);
            }

            return json.toString();
        } catch (Exception e) {
            Log.e(TAG, "JSON build error", e);
            // A failed put still yields a string, "{}", which is queued and sent like a normal
            // report.
            return "{}";
        }
    }

    // ── BACKGROUND REPORT LOOP ──────────────────────────────────────────

    private void reportLoop() {
        while (running) {
            try {
                // Both sends are queued on the executor, and waiting on the second one's future
                // also waits for the POST ahead of it.
                String json = reportQueue.take(); // blocks until available

                // Send via HTTP
                executor.submit(() -> postToIcarus(json));

                // Broadcast via UDP on the local network. Waiting for it (and so for the POST
                // before it) keeps pending reports in the bounded queue.
                executor.submit(() -> udpBroadcast(json)).get();

            } catch (ExecutionException e) {
                // Both send methods catch and log their own exceptions, so this handles only what
                // escapes the broadcast task.
                Log.d(TAG, "Report send error: " + e.getMessage());
            } catch (InterruptedException e) {
                // An interrupt while still running is ignored and the loop goes back to take().
                if (!running) break;
            }
        }
    }

    /**
     * Opens a new connection for each report with no retry, so a failed POST is simply lost while
     * the broadcast still goes out.
     */
    private void postToIcarus(String json) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ICARUS_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Sensor-Type", "acoustic");
            conn.setRequestProperty("X-App", "CGDroneHunter");
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);
            // Required before getOutputStream() so the connection sends a request body.
            conn.setDoOutput(true);

            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
                os.flush();
            }

            // Reading the response code completes the request; only 2xx counts, so 201 increments
            // successfulPosts while 302 or 500 only logs a warning.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                successfulPosts++;
                Log.d(TAG, "ICARUS POST OK: " + responseCode);
            } else {
                Log.w(TAG, "ICARUS POST failed: HTTP " + responseCode);
            }

        } catch (Exception e) {
            // Only logged at debug level; the UDP broadcast is sent independently
            Log.d(TAG, "ICARUS POST error (expected if offline): " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void udpBroadcast(String json) {
        DatagramSocket socket = null;
        try {
            // Each broadcast uses a fresh socket on an ephemeral local port, which the finally
            // block closes.
            socket = new DatagramSocket();
            // Sending to a broadcast address fails unless broadcast is enabled on the socket
            // first.
            socket.setBroadcast(true);

            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            // The limited broadcast address reaches hosts on the local network segment only and is
            // not forwarded by routers.
            InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");

            // The whole JSON payload goes into a single datagram with no splitting.
            DatagramPacket packet = new DatagramPacket(
                    data, data.length, broadcastAddr, UDP_BROADCAST_PORT);
            socket.send(packet);

            udpBroadcasts++;
            Log.d(TAG, "UDP broadcast sent (" + data.length + " bytes)");

        } catch (Exception e) {
            Log.d(TAG, "UDP broadcast error: " + e.getMessage());
        } finally {
            if (socket != null && !socket.isClosed()) socket.close();
        }
    }

    // ── GETTERS ──────────────────────────────────────────────────────────

    public int getTotalReports() { return totalReports; }
    public int getSuccessfulPosts() { return successfulPosts; }
    public int getUdpBroadcasts() { return udpBroadcasts; }
    /**
     * Counts reports still waiting for the loop thread, not ones already sent or being sent.
     */
    public int getQueueSize() { return reportQueue.size(); }
}

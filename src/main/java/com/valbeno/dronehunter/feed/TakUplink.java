/*
 * Holds at most one running uplink in INSTANCE: start always stops the previous one, then launches
 * a daemon worker that owns the socket. publish parses on the caller's thread and appends CoT text
 * to a bounded deque. The worker connects and starts a reader that discards inbound data; stream
 * then writes events until a write fails or the socket closes. stop flags the instance, closes its
 * socket and interrupts the worker. sent and dropped belong to the instance, so they restart at
 * zero with each start.
 */
package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streams every detection the feed egresses to a TAK server as Cursor-on-Target over plain TCP
 * (the server's streaming input, port {@value #DEFAULT_PORT} by default), so TAK clients see the
 * contacts on their own map.
 *
 * <p>Config from the {@code cgdh_relay} prefs: {@code tak_enabled}, {@code tak_host},
 * {@code tak_port}, {@code tak_self}. {@link #publish} turns a detection into a CoT event
 * ({@link CotEvent}) and queues it; one thread keeps the connection, writes the queue and
 * reconnects with a backoff of 1 to 30 s. A full queue sheds its oldest event (counted as
 * dropped). With {@code tak_self} the phone's own last known fix goes out once a minute as a
 * friendly ground unit.
 */
public final class TakUplink {

    private static final String TAG = "TakUplink";
    static final int DEFAULT_PORT = 8087;
    private static final int QUEUE_CAP = 500;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long SELF_EVERY_MS = 60_000;
    /** The Health row stays fresh this long after the last moment the link was up. */
    private static final long STALE_MS = 90_000;
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    /**
     * This is set and cleared only inside the synchronized start and stop; readers copy it to a
     * local once before use.
     */
    private static TakUplink INSTANCE;

    private final Context app;
    private final String host;
    private final int port;
    private final boolean self;
    private final LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<>(QUEUE_CAP);
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final Thread worker;
    /**
     * Both flags are written and read on different threads, so they are volatile.
     */
    private volatile boolean stopped, connected;
    private volatile String lastError;
    /**
     * The socket is published so that stop can close one the worker is blocked on.
     */
    private volatile Socket socket;

    private TakUplink(Context app, String host, int port, boolean self) {
        this.app = app;
        this.host = host;
        this.port = port;
        this.self = self;
        this.worker = new Thread(this::run, "TakUplink");
        worker.setDaemon(true);
    }

    /** Start (or restart) per the prefs; stays off unless enabled with a host. */
    public static synchronized void start(Context ctx) {
        // Stopping first keeps at most one worker. A start with the uplink disabled or no host
        // leaves it off.
        stop();
        Context app = ctx.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        if (!p.getBoolean("tak_enabled", false)) return;
        String host = p.getString("tak_host", "").trim();
        if (host.isEmpty()) return;
        int port = p.getInt("tak_port", DEFAULT_PORT);
        // An out-of-range stored port, such as 0 or 70000, falls back to 8087.
        if (port < 1 || port > 65535) port = DEFAULT_PORT;
        TakUplink t = new TakUplink(app, host, port, p.getBoolean("tak_self", true));
        INSTANCE = t;
        t.worker.start();
        Log.i(TAG, "TAK uplink starting — " + host + ":" + port);
    }

    public static synchronized void stop() {
        TakUplink t = INSTANCE;
        if (t == null) return;
        INSTANCE = null;
        // The flag is set before the close, so the worker's catch sees stopped and logs no error
        // for the close it causes.
        t.stopped = true;
        // Closing the socket breaks a blocked connect or write; the interrupt ends a queue wait.
        try { Socket s = t.socket; if (s != null) s.close(); } catch (Throwable ignored) {}
        t.worker.interrupt();
        Health.clear("tak_uplink");
        Log.i(TAG, "TAK uplink stopped");
    }

    public static synchronized void restart(Context ctx) { start(ctx); }

    public static boolean isRunning() { return INSTANCE != null; }
    public static boolean isConnected() { TakUplink t = INSTANCE; return t != null && t.connected; }
    /** Events written since the last start. */
    public static long sentCount() { TakUplink t = INSTANCE; return t == null ? 0 : t.sent.get(); }
    /** Events shed from a full queue since the last start. */
    public static long droppedCount() { TakUplink t = INSTANCE; return t == null ? 0 : t.dropped.get(); }
    public static String lastError() { TakUplink t = INSTANCE; return t == null ? null : t.lastError; }

    /**
     * Queue one egressed detection (cgdh.detection.v1 JSON) for the TAK server. Detections CoT
     * cannot place (no position) are skipped. {@code spoolSeq} is the frame's place in the feed
     * spool; the uplink is live-only, since a CoT event is stale five minutes after it happened.
     */
    public static void publish(String json, long spoolSeq) {
        TakUplink t = INSTANCE;
        // With no running instance, the frame is not even parsed.
        if (t == null || json == null || json.isEmpty()) return;
        String ev;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // Malformed JSON or a failed conversion drops the frame silently.
            ev = CotEvent.fromDetection(o, System.currentTimeMillis());
        } catch (Throwable bad) {
            return;
        }
        if (ev != null) t.enqueue(ev);
    }

    private void enqueue(String ev) {
        // Each failed offer sheds the head and retries. A null poll means the worker emptied the
        // queue meanwhile, so nothing is counted.
        while (!queue.offerLast(ev)) {
            if (queue.pollFirst() != null) dropped.incrementAndGet();
        }
    }

    // -- connection thread ---------------------------------------------------

    private void run() {
        // The backoff doubles after each failure: 1, 2, 4, 8, 16, then 30 s.
        long backoff = 1000;
        while (!stopped) {
            try (Socket s = new Socket()) {
                socket = s;
                // This is checked again after the socket is published, because a stop that ran
                // just before the assignment found no socket to close.
                if (stopped) break;
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                connected = true;
                lastError = null;
                // The reset means a server that accepts and then hangs up at once is retried every
                // second.
                backoff = 1000;
                Log.i(TAG, "connected to " + host + ":" + port);
                // The reader starts before any write, so inbound traffic never backs up.
                drainReplies(s);
                stream(s, s.getOutputStream());
            } catch (IOException e) {
                if (!stopped) {
                    lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    Log.w(TAG, "TAK link to " + host + ":" + port + " down: " + lastError);
                }
            } catch (InterruptedException e) {
                break;
            }
            connected = false;
            socket = null;
            if (stopped) break;
            // An interrupt from stop during the backoff ends the thread.
            try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
            backoff = Math.min(backoff * 2, 30_000);
        }
        connected = false;
    }

    /**
     * A TAK server's streaming port also sends other clients' events: they are read and
     * discarded so its buffers never fill. Its hang-up closes the socket, which ends
     * {@link #stream} and brings the reconnect.
     */
    private static void drainReplies(Socket s) {
        Thread rx = new Thread(() -> {
            byte[] buf = new byte[4096];
            try (InputStream in = s.getInputStream()) {
                while (in.read(buf) >= 0) { /* not ours to show */ }
            } catch (IOException ignored) { }
            try { s.close(); } catch (IOException ignored) { }
        }, "TakUplink-rx");
        rx.setDaemon(true);
        rx.start();
    }

    /** Writes queued events until the link breaks (IOException) or the uplink stops. */
    private void stream(Socket s, OutputStream out) throws IOException, InterruptedException {
        long nextSelf = 0;
        while (!stopped) {
            // This is checked once per pass, so with the 1 s poll a hang-up is noticed within
            // about a second.
            if (s.isClosed()) throw new IOException("server closed the connection");
            long now = System.currentTimeMillis();
            // nextSelf starts at 0, so a self event goes out right after every connect. It is not
            // counted in sent, and a missing fix still waits a full minute.
            if (self && now >= nextSelf) {
                String me = selfEvent(now);
                if (me != null) write(out, me);
                nextSelf = now + SELF_EVERY_MS;
            }
            // The timeout wakes an idle loop so that the closure check, the self event and the
            // Health refresh still run.
            String ev = queue.pollFirst(1, TimeUnit.SECONDS);
            if (ev != null) {
                try {
                    write(out, ev);
                } catch (IOException e) {
                    // Back at the head, so it is the first event after the reconnect.
                    if (!queue.offerFirst(ev)) dropped.incrementAndGet();
                    throw e;
                }
                sent.incrementAndGet();
            }
            // The row is refreshed on every pass, about once a second when idle. While the link is
            // down nothing refreshes it, so it reads stale after 90 s.
            Health.ok("tak_uplink", STALE_MS, host + ":" + port + ", " + sent.get() + " sent");
        }
    }

    private static void write(OutputStream out, String event) throws IOException {
        // Each event is a whole XML document with its own declaration, ends with a newline and is
        // flushed at once.
        out.write((XML_HEAD + event + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The phone's newest last-known fix as a friendly node event, or null without one. */
    private String selfEvent(long now) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                for (String prov : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(prov);
                    // The newest fix by timestamp wins across all enabled providers.
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
            }
        } catch (SecurityException noPermission) {
            // Without location permission there is no self event.
            return null;
        }
        if (best == null) return null;
        String id = SensorIdentity.feedId(app);
        JsonObject det = new JsonObject();
        det.addProperty("kind", "node");
        det.addProperty("track_id", "self/" + id);
        det.addProperty("label", id);
        det.addProperty("alert_level", "friendly");
        JsonObject pos = new JsonObject();
        pos.addProperty("lat", best.getLatitude());
        pos.addProperty("lon", best.getLongitude());
        if (best.hasAltitude()) pos.addProperty("alt_m", best.getAltitude());
        det.add("position", pos);
        return CotEvent.fromDetection(det, now);
    }
}

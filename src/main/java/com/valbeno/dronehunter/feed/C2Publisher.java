package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valbeno.dronehunter.dsp.RepostThrottle;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Pushes this device's own detections to C2 as DETECTION reports
 * (POST {@code /api/sensor/detection}, one JSON per POST).
 *
 * <p>The detection analog of {@link C2SensorBeacon}'s SENSOR_HEALTH posts: one
 * sensor id for the app ({@code CGDH-…} by default), bounded queue, per-minute
 * rate ceiling, re-queue on 408/429/5xx and transport failures, and a Health row.
 * Reads its config from the {@code cgdh_relay} prefs.
 *
 * <p>{@link #offerLocal} takes a decoded local detection, builds a C2 payload from
 * it, throttles re-reports of the same emitter, and enqueues; a background worker
 * drains the queue every two seconds.
 */
public class C2Publisher {

    private static final String TAG = "C2Publisher";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // -- tunables -------------------------------------------------------------
    private static final int    QUEUE_CAP        = 200;
    private static final int    MAX_PER_MINUTE   = 20;
    private static final long   REPOST_MS        = 5 * 60_000L;   // same emitter no faster than every 5 min
    private static final long   PUBLISH_STALE_MS = 60_000L;

    private static C2Publisher INSTANCE;

    private final String base;
    private final String token;
    private final String sensorId;
    private final OkHttpClient client;
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "C2Publisher"); t.setDaemon(true); return t;
    });

    /** Latest own position, handed to the payload builder. 0/0 = none. */
    private volatile double selfLat = 0, selfLon = 0;

    private final RepostThrottle throttle = new RepostThrottle(REPOST_MS);
    private final Deque<JsonObject> pending = new ArrayDeque<>();
    /** Counters for the Health/status display: success, permanent rejects,
     *  rate/cap drops, transient re-queues. */
    private final AtomicInteger posted = new AtomicInteger();
    private final AtomicInteger rejected = new AtomicInteger();
    private final AtomicInteger droppedRate = new AtomicInteger();
    private final AtomicInteger droppedQueue = new AtomicInteger();
    private final AtomicInteger requeued = new AtomicInteger();
    private int windowCount;
    private long windowStartMs;
    /** True after a 401/403 until the next successful post; suppresses the idle
     *  Health report meanwhile. */
    private volatile boolean authBroken;
    private volatile String lastError;

    C2Publisher(String base, String token, String sensorId) {
        this.base = base;
        this.token = token;
        this.sensorId = sensorId;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Start (or restart) publishing when enabled and configured; idempotent. */
    public static synchronized void start(Context ctx) {
        // Tearing down any running instance first is what makes repeated calls safe. Counters,
        // queue and throttle state start from zero on every start.
        stop();
        Context app = ctx.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // Publishing is off unless the pref is set. After the stop() above, INSTANCE stays null,
        // so every static accessor reports "off".
        if (!p.getBoolean("c2_publish", false)) return;
        String base = C2Ingest.normalizeBase(p.getString("c2_base", "https://c2.example"));
        // An empty base from normalizeBase leaves publishing off rather than posting to a bad URL.
        if (base.isEmpty()) return;
        String sid = p.getString("c2_sensor_id", "");
        // A blank or whitespace-only configured id falls back to a generated "CGDH-" id.
        if (sid == null || sid.trim().isEmpty()) sid = SensorIdentity.prefixed(app, "CGDH-");
        C2Publisher pub = new C2Publisher(base, p.getString("c2_token", ""), sid.trim());
        INSTANCE = pub;
        // Fixed delay counts from the end of each drain, so drains never overlap and the next one
        // starts 2 s after the previous pass returns.
        pub.sched.scheduleWithFixedDelay(SafeTask.wrap("c2-publish", pub::drain), 2, 2, TimeUnit.SECONDS);
        Log.i(TAG, "C2 publishing starting — " + base + " as " + sid);
    }

    public static synchronized void stop() {
        C2Publisher old = INSTANCE;
        if (old == null) return;
        INSTANCE = null;
        try { Health.clear("c2_publish"); } catch (Throwable ignored) {}
        // shutdownNow also interrupts a drain that is mid-POST. The item it held is neither posted
        // nor re-queued.
        try { old.sched.shutdownNow(); } catch (Throwable ignored) {}
        // Releases this client's OkHttp dispatcher threads and pooled connections, since a restart
        // builds a fresh client.
        try { old.client.dispatcher().executorService().shutdown();
              old.client.connectionPool().evictAll(); } catch (Throwable ignored) {}
        Log.i(TAG, "C2 publishing stopped");
    }

    public static synchronized void restart(Context ctx) { start(ctx); }

    public static boolean isRunning() { return INSTANCE != null; }
    /**
     * Counters live on the instance, so they read 0 when off and restart from zero after each
     * start.
     */
    public static int postedCount() { C2Publisher p = INSTANCE; return p == null ? 0 : p.posted.get(); }
    /** Permanent rejects (non-retryable HTTP errors); transient re-queues are
     *  {@link #requeuedCount()}. */
    public static int rejectedCount() { C2Publisher p = INSTANCE; return p == null ? 0 : p.rejected.get(); }
    public static int shedCount() {
        C2Publisher p = INSTANCE;
        return p == null ? 0 : p.droppedRate.get() + p.droppedQueue.get();
    }
    public static String lastError() { C2Publisher p = INSTANCE; return p == null ? null : p.lastError; }
    /**
     * ArrayDeque is not thread-safe. Every access goes through the pending lock because offerLocal
     * callers and the publisher thread both touch it.
     */
    public int queueDepth() { synchronized (pending) { return pending.size(); } }

    /** Pending queue size; 0 when off. */
    public static int backlogDepth() { C2Publisher p = INSTANCE; return p == null ? 0 : p.queueDepth(); }
    public static int requeuedCount() { C2Publisher p = INSTANCE; return p == null ? 0 : p.requeued.get(); }

    /** The sensor id detections publish under, or null when off. */
    public static String sensorId() { C2Publisher p = INSTANCE; return p == null ? null : p.sensorId; }

    /** Cache the latest own-position fix. */
    public static void setSelfPosition(double lat, double lon) {
        C2Publisher pub = INSTANCE;
        if (pub == null) return;
        // Unlike the beacon, 0/0 is stored as-is and passed to the payload builder as "no
        // position".
        pub.selfLat = lat;
        pub.selfLon = lon;
    }

    // -- feed wiring ----------------------------------------------------------

    /**
     * Offer a decoded local detection (JSON). Records the payload builder turns
     * down, and re-reports inside the throttle window, are dropped; malformed
     * input is ignored.
     */
    public static void offerLocal(String json) {
        C2Publisher pub = INSTANCE;
        if (pub == null || json == null || json.isEmpty()) return;
        try {
            // Non-object or unparsable JSON throws here and is swallowed by the catch below.
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            JsonObject payload = C2Payload.payload(o, pub.sensorId, pub.selfLat, pub.selfLon);
            if (payload == null) return;
            // The throttle is consulted only after the builder accepts the record, so rejected
            // records never reach it.
            if (!pub.throttle.dueToPost(C2Payload.throttleKey(o), System.currentTimeMillis())) return;
            pub.enqueue(payload);
        } catch (Throwable t) { /* malformed record — skip quietly */ }
    }

    void enqueue(JsonObject payload) {
        synchronized (pending) {
            // When full, the oldest entries are shed to make room. At 200 queued, one offer
            // removes the head and bumps droppedQueue once.
            while (pending.size() >= QUEUE_CAP) { pending.removeFirst(); droppedQueue.incrementAndGet(); }
            pending.addLast(payload);
        }
    }

    // -- drain (publisher thread) ---------------------------------------------

    void drain() {
        // A pass ends on an empty queue, an exhausted rate window, or a transient failure. OK,
        // PERMANENT and AUTH results move straight on to the next item.
        while (true) {
            JsonObject item;
            synchronized (pending) { item = pending.pollFirst(); }
            if (item == null) {
                // The idle report is withheld while auth is broken, so Health does not show "ok"
                // while the token is being refused.
                if (!authBroken) Health.ok("c2_publish", PUBLISH_STALE_MS, "idle, " + posted.get() + " posted");
                return;
            }
            if (!rateAllows()) {
                // Putting the item back at the head keeps send order. rateAllows took no slot when
                // it returned false.
                synchronized (pending) { pending.addFirst(item); }
                return;
            }
            Send r = sender.apply(item);
            // post() has already counted this in rejected. The record is dropped, not retried, and
            // the loop keeps trying the remaining items.
            if (r == Send.AUTH) {
                // Auth failure: drop the record and flag the token as broken.
                authBroken = true;
                continue;
            }
            // A successful post clears the auth flag.
            if (r == Send.OK) authBroken = false;
            if (r == Send.TRANSIENT) {
                // Transient failure: give back the rate slot, re-queue at the head
                // if the queue has room (otherwise shed it), and end this pass.
                refundRate();
                boolean fits;
                synchronized (pending) {
                    // The queue may have refilled from offerLocal since the poll, so room is
                    // checked again under the lock.
                    fits = pending.size() < QUEUE_CAP;
                    if (fits) pending.addFirst(item);
                }
                if (fits) requeued.incrementAndGet();
                else droppedQueue.incrementAndGet();
                // Stopping the pass means the retry waits at least the 2 s scheduling delay.
                return;
            }
            // Reached after OK or PERMANENT only.
            Health.ok("c2_publish", PUBLISH_STALE_MS,
                    posted.get() + " posted, " + rejected.get() + " rejected");
        }
    }

    /** Give back one slot of the current rate window. */
    private synchronized void refundRate() {
        // Keeps the count non-negative if the window was reset between taking the slot and
        // refunding it.
        if (windowCount > 0) windowCount--;
    }

    /**
     * This is a fixed window, not a sliding one. Up to 20 posts can land at the end of one window
     * and 20 more just after, so 40 within a few seconds.
     */
    private synchronized boolean rateAllows() {
        long now = System.currentTimeMillis();
        // windowStartMs starts at 0, so the first call always opens a fresh window.
        if (now - windowStartMs >= 60_000L) { windowStartMs = now; windowCount = 0; }
        if (windowCount >= MAX_PER_MINUTE) return false;
        windowCount++;
        return true;
    }

    enum Send { OK, PERMANENT, AUTH, TRANSIENT }

    /**
     * The exchange, behind a seam: by default posts over HTTP and classifies the
     * response ({@link #post}); package-private so it can be replaced.
     */
    Function<JsonObject, Send> sender = this::post;

    /**
     * 408, 429 and the 5xx range are transient; other non-2xx codes are
     * permanent rejects.
     */
    static boolean isRetryable(int code) {
        // Example: 503 and 429 retry, while 404 or 400 is a permanent reject. Only called for
        // non-2xx responses.
        return code == 408 || code == 429 || code >= 500;
    }

    private Send post(JsonObject payload) {
        try {
            Request.Builder b = new Request.Builder()
                    .url(base + "/api/sensor/detection")
                    .post(RequestBody.create(payload.toString(), JSON));
            // Bearer token header, omitted when no token is set.
            if (token != null && !token.isEmpty()) {
                b.header("Authorization", "Bearer " + token);
            }
            // try-with-resources closes the response so its connection returns to the pool on
            // every path.
            try (Response resp = client.newCall(b.build()).execute()) {
                if (resp.isSuccessful()) {
                    // posted is counted here rather than in drain(), so any sender replacement
                    // must keep its own counts.
                    posted.incrementAndGet();
                    lastError = null;
                    return Send.OK;
                }
                if (isRetryable(resp.code())) {
                    // 408 / 429 / 5xx: transient — re-queue.
                    lastError = "HTTP " + resp.code() + " (will retry)";
                    return Send.TRANSIENT;
                }
                // Other non-2xx: a permanent reject.
                rejected.incrementAndGet();
                String body;
                // A failure to read the body only changes the error text, never the outcome.
                try { body = C2CommandClient.readCapped(resp, 1_000_000L); }
                catch (Throwable t) { body = "(unreadable body)"; }
                lastError = "HTTP " + resp.code() + " " + body;
                Log.w(TAG, "C2 rejected a detection: " + lastError + "  payload=" + C2Payload.describe(payload));
                // 401/403 are reported as AUTH.
                return (resp.code() == 401 || resp.code() == 403) ? Send.AUTH : Send.PERMANENT;
            }
        } catch (Throwable t) {
            // Any exception, including transport failures, is treated as transient. A null message
            // becomes the text "null".
            lastError = String.valueOf(t.getMessage());
            Log.w(TAG, "C2 publish failed, will retry: " + t);
            return Send.TRANSIENT;
        }
    }

    /** Human one-liner status summary. */
    public static String status() {
        C2Publisher p = INSTANCE;
        if (p == null) return "off";
        // Locale.US keeps the numbers formatted the same on every device locale.
        return String.format(Locale.US, "%d posted, %d shed, %d rejected, %d retried, %d queued%s",
                p.posted.get(), p.droppedRate.get() + p.droppedQueue.get(),
                p.rejected.get(), p.requeued.get(), p.queueDepth(),
                p.lastError == null ? "" : " · " + p.lastError);
    }
}

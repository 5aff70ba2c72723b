package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Optional C2 ingest. When enabled, polls the C2 sensor API and injects the
 * results into the local {@link FeedServer} via
 * {@link FeedServer#injectRemote(String)}.
 *
 * <p>Ingest is pure polling over GETs (with a bearer header when a token is
 * configured):
 * <ol>
 *   <li>{@code GET /api/sensor/fleet} every poll \u2192 the contributing sensors
 *       (ids, for display) plus a fleet node frame per sensor built by
 *       {@link C2Mapper#fleetNode}.</li>
 *   <li>{@code GET /api/sensor/detections?hours=H&limit=200} where H is 6 on
 *       the first poll (backfill after (re)start) and 1 afterwards. The page
 *       is walked back-to-front and deduplicated on the detection {@code id}
 *       through a bounded insertion-ordered set.</li>
 * </ol>
 *
 * <p>A full page (200 detections in the polled window) after the backfill
 * means the fleet is producing faster than this client polls; older
 * detections in that window are skipped. It logs and increments
 * {@link #truncatedPolls}.
 *
 * <p>Thread model: one scheduled executor ticks every {@code pollSeconds}
 * (default 30 s); OkHttp does the actual request on the same thread.
 */
public class C2Ingest {

    private static final String TAG = "C2Ingest";
    /**
     * Used when "c2_base" has never been set. An explicitly stored blank value normalizes to ""
     * and disables the client.
     */
    public static final String DEFAULT_C2_BASE = "https://c2.example";
    public static final int DEFAULT_POLL_S = 30;
    /** Detection window (hours) for the first poll after (re)start. */
    private static final int BACKFILL_HOURS = 6;

    /** Singleton lifecycle. {@link #start(Context)} reads prefs; a start with
     *  C2 disabled or no base URL set is a no-op shutdown of any existing
     *  ingest. */
    private static C2Ingest INSTANCE;

    /** Seen-set capacity. After this, the oldest entry evicts \u2014 bounds memory. */
    private static final int SEEN_CAP = 4096;
    /** Steady-state poll window in hours. Overlap is absorbed by the seen set. */
    private static final int TAIL_HOURS = 1;
    /** Per-request detection page size. A full page after the backfill is
     *  treated as "the fleet is producing faster than we poll" and logged
     *  \u2014 see class javadoc. */
    private static final int BACKFILL_LIMIT = 200;
    private static final int TAIL_LIMIT = 200;

    /** Single daemon thread; polls run wrapped in {@code SafeTask.wrap}. */
    private final ScheduledExecutorService sched =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "C2Ingest");
                t.setDaemon(true);
                return t;
            });
    private final OkHttpClient client;

    private final String base;
    private final String token;
    private final int pollSeconds;

    /** The phone's own feed id, passed to {@link C2Mapper}. */
    private final String myId;

    /** Detection ids already injected \u2014 keyed by C2's {@code id} field, NOT
     *  serial: one drone serial emits many detections, so a serial-only key
     *  would drop legit unique rows. Bounded by {@link #SEEN_CAP} with
     *  insertion-order eviction. */
    private final Set<String> seen = new HashSet<>();
    /** Companion queue so we can evict the oldest insertion in O(1). */
    private final Deque<String> seenOrder = new ArrayDeque<>();

    private final AtomicInteger injected = new AtomicInteger();
    /** Number of polls (after the backfill) that returned a full detection page. */
    private final AtomicInteger truncatedPolls = new AtomicInteger();
    private final AtomicInteger polls = new AtomicInteger();
    /** Number of sensors reported by the last {@code /api/sensor/fleet} response. */
    private volatile int fleetSize;
    /** Names of the sensors reported by the last fleet poll. */
    private volatile List<String> fleetNames = new ArrayList<>();
    /** Latest poll succeeded ({@code false} on any HTTP / parse / network error). */
    private volatile boolean lastPollOk;
    /** Last error string from the most recent failing poll. Null when healthy. */
    private volatile String lastError;
    /** First backfill pass completed \u2014 the next poll drops to the short tail
     *  window. Written on the scheduler thread, read from others \u2014 hence
     *  {@code volatile}. */
    private volatile boolean backfillDone;

    private C2Ingest(String myId, String base, String token, int pollSeconds) {
        this.myId = myId;
        this.base = base;
        this.token = token;
        this.pollSeconds = pollSeconds;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    // \u2500\u2500 Static API \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500

    /** Idempotent. Reads prefs; (re)starts the ingest if enabled + base URL set,
     *  else stops any running instance. */
    public static synchronized void start(Context ctx) {
        // The running instance is always shut down first, so every early return below leaves the
        // ingest stopped.
        stop();
        SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("c2_enabled", false)) return;
        String base = normalizeBase(prefs.getString("c2_base", DEFAULT_C2_BASE));
        if (base.isEmpty()) return;
        // This reads only the static "c2_token" pref, not the session token that
        // C2CommandClient.fromPrefs prefers.
        String token = prefs.getString("c2_token", "");
        // Intervals below 10 s are raised to 10 s. For example, a stored 5 becomes 10, and the
        // default is 30.
        int pollSeconds = Math.max(10, prefs.getInt("c2_poll_s", DEFAULT_POLL_S));
        String myId = SensorIdentity.feedId(ctx);
        C2Ingest i = new C2Ingest(myId, base, token, pollSeconds);
        INSTANCE = i;
        // Initial delay 0 polls immediately. With a fixed delay, the next poll starts pollSeconds
        // after the previous one finishes, so polls never overlap.
        i.sched.scheduleWithFixedDelay(SafeTask.wrap("c2-ingest", i::poll),
                0, pollSeconds, TimeUnit.SECONDS);
        Log.i(TAG, "C2 ingest starting \u2014 " + base + " every " + pollSeconds + "s");
    }

    /** Idempotent. Cancels the scheduled poller. Safe to call when not running. */
    public static synchronized void stop() {
        C2Ingest i = INSTANCE;
        if (i == null) return;
        // Cleared before shutdown, so isRunning() and the static getters report "stopped" while
        // teardown runs.
        INSTANCE = null;
        // The executor and OkHttp pool are released for good here;
        // {@link #start(Context)} always allocates a fresh instance.
        try { i.sched.shutdownNow(); } catch (Throwable ignored) {}
        try {
            i.client.dispatcher().executorService().shutdown();
            i.client.connectionPool().evictAll();
        } catch (Throwable ignored) {}
        Health.clear("c2_ingest");
        Log.i(TAG, "C2 ingest stopped");
    }

    /** Stop then start (call after Settings prefs change). */
    public static synchronized void restart(Context ctx) {
        // No explicit stop() is needed because start() begins with one.
        start(ctx);
    }

    /** Whether the ingest thread is currently scheduled (not whether the last
     *  poll succeeded). */
    public static boolean isRunning() {
        return INSTANCE != null;
    }

    /** Total detections injected since the most recent start. */
    public static int injectedCount() {
        C2Ingest i = INSTANCE;
        return i == null ? 0 : i.injected.get();
    }

    /** Sensor count from the last {@code /api/sensor/fleet} poll. */
    public static int fleetCount() {
        C2Ingest i = INSTANCE;
        return i == null ? 0 : i.fleetSize;
    }

    /** Names of the contributing sensors from the last fleet poll. */
    public static List<String> fleetNames() {
        C2Ingest i = INSTANCE;
        // Returns a copy, so callers cannot alter the list that pollFleet replaces.
        return i == null ? Collections.<String>emptyList() : new ArrayList<>(i.fleetNames);
    }

    /** Latest poll succeeded. */
    public static boolean healthy() {
        C2Ingest i = INSTANCE;
        return i != null && i.lastPollOk;
    }

    /** Number of polls that hit a full 200-detection page (see class javadoc)
     *  since the most recent start. */
    public static int truncatedPolls() {
        C2Ingest i = INSTANCE;
        return i == null ? 0 : i.truncatedPolls.get();
    }

    /** Most recent failure message, or null when the last poll was clean. */
    public static String lastError() {
        C2Ingest i = INSTANCE;
        return i == null ? null : i.lastError;
    }

    // \u2500\u2500 Polling \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500

    private void poll() {
        boolean anyFailed = false;
        boolean detectionsOk = false;
        String err = null;
        try {
            // A fleet failure does not skip the detection poll. Each half records its own error.
            pollFleet();
        } catch (Throwable t) {
            anyFailed = true;
            err = "fleet: " + t.getMessage();
            Log.w(TAG, "C2 fleet poll failed: " + t);
        }
        try {
            pollDetections();
            detectionsOk = true;
        } catch (Throwable t) {
            anyFailed = true;
            String m = err == null ? "" : err + "; ";
            // When both fail, the errors are joined, for example "fleet: …; detections: …".
            err = m + "detections: " + t.getMessage();
            Log.w(TAG, "C2 detection poll failed: " + t);
        }
        lastPollOk = !anyFailed;
        lastError = err;
        if (detectionsOk) {
            // Freshness window of three poll intervals (at least 90 s), so one
            // slow or lost poll doesn't flap the health readout.
            Health.ok("c2_ingest", Math.max(90_000L, pollSeconds * 3000L),
                    fleetSize + " fleet, " + injected.get() + " injected");
        }
    }

    private void pollFleet() throws Exception {
        JsonObject body = getJson(base + "/api/sensor/fleet");
        // A body without "sensors" leaves fleetSize and fleetNames from the previous poll
        // untouched.
        if (body == null || !body.has("sensors")) return;
        JsonArray sensors = body.getAsJsonArray("sensors");
        // This counts every array entry, including non-objects that get skipped below, so it can
        // exceed the number of names.
        fleetSize = sensors.size();
        List<String> names = new ArrayList<>(sensors.size());
        for (JsonElement se : sensors) {
            if (!se.isJsonObject()) continue;
            JsonObject s = se.getAsJsonObject();
            if (s.has("sensor_id") && !s.get("sensor_id").isJsonNull()) {
                String id = s.get("sensor_id").getAsString();
                // Names are de-duplicated and empty ids dropped. Order follows first appearance in
                // the response.
                if (!id.isEmpty() && !names.contains(id)) names.add(id);
            }
            JsonObject selfId = C2Mapper.fleetNode(s, myId);
            // One frame is injected per sensor object, independent of whether it had a usable
            // sensor_id.
            if (selfId != null) FeedServer.injectRemote(selfId.toString());
        }
        fleetNames = names;
    }

    private void pollDetections() throws Exception {
        // Backfill window on first poll; tail window thereafter.
        boolean firstPoll = !backfillDone;
        // Counted on every attempt, including ones whose request then fails.
        polls.incrementAndGet();
        int hours = firstPoll ? BACKFILL_HOURS : TAIL_HOURS;
        String url = base + "/api/sensor/detections?hours=" + hours
                + "&limit=" + (firstPoll ? BACKFILL_LIMIT : TAIL_LIMIT);
        JsonObject body = getJson(url);
        if (body == null || !body.has("detections")) return;
        // Set only after a body with "detections" arrives. A failed or empty first poll therefore
        // retries the 6 h window next time.
        backfillDone = true;
        JsonArray arr = body.getAsJsonArray("detections");
        // Truncation canary: a full page means the fleet is producing detections
        // faster than this poll fetches them \u2014 older ones in the window are lost.
        // The first/backfill poll is exempt: fetching a big window is its job.
        if (arr.size() >= (firstPoll ? BACKFILL_LIMIT : TAIL_LIMIT) && !firstPoll) {
            Log.w(TAG, "C2 returned a full page (" + arr.size()
                    + " detections in the last " + hours
                    + "h) \u2014 the fleet is producing faster than this poll"
                    + " fetches. Older detections in this interval were skipped.");
            truncatedPolls.incrementAndGet();
        }
        // Walk the page back-to-front and dedup through our seen set.
        for (JsonObject out : mapNewDetections(arr, myId, this::markSeen)) {
            FeedServer.injectRemote(out.toString());
            injected.incrementAndGet();
        }
    }

    /**
     * Detection selection and mapping for one poll page. Iterates
     * {@code newestFirst} back-to-front, drops rows without a usable {@code id}
     * (the dedup key, never the serial), drops rows for which
     * {@code alreadySeen} returns false, and maps the survivors through
     * {@link C2Mapper#detection(JsonObject, String)}. Per-detection map
     * failures are skipped, not thrown (this runs in the poll loop).
     *
     * <p>{@code alreadySeen} is the caller's seen-set side effect (returns
     * true and records the id if new).
     * @return mapped frames in back-to-front page order; never null.
     */
    static List<JsonObject> mapNewDetections(JsonArray newestFirst, String myId,
            Predicate<String> alreadySeen) {
        List<JsonObject> out = new ArrayList<>();
        // Walks from the last element to the first, so frames come out in the reverse of page
        // order.
        for (int i = newestFirst.size() - 1; i >= 0; i--) {
            JsonElement e = newestFirst.get(i);
            if (e == null || !e.isJsonObject()) continue;
            JsonObject shaped = e.getAsJsonObject();
            String id = null;
            if (shaped.has("id") && !shaped.get("id").isJsonNull()) {
                id = shaped.get("id").getAsString();
            }
            // The id is recorded as seen before mapping. A row that fails to map is not retried on
            // later polls while its id stays in the set.
            if (id == null || !alreadySeen.test(id)) continue;
            try {
                JsonObject cot = C2Mapper.detection(shaped, myId);
                if (cot != null) out.add(cot);
            } catch (Throwable ignored) {
                // one malformed detection must not abort the page.
            }
        }
        return out;
    }

    /** Track a detection id. Returns true if new (caller should inject);
     *  false if already seen (caller should skip). Evicts the oldest entries
     *  once {@link #SEEN_CAP} is exceeded. */
    private boolean markSeen(String id) {
        // A duplicate returns here without touching seenOrder, so each id appears in the queue
        // exactly once.
        if (!seen.add(id)) return false;
        seenOrder.addLast(id);
        // This runs only when a new id pushes the size past SEEN_CAP. It normally evicts exactly
        // one entry, the oldest.
        while (seenOrder.size() > SEEN_CAP) {
            String evict = seenOrder.removeFirst();
            seen.remove(evict);
        }
        return true;
    }

    // \u2500\u2500 HTTP \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500

    /** Blocking GET that returns the response body parsed as a JsonObject, or
     *  null on an empty/non-object body. Throws on HTTP or I/O failures
     *  so the caller's {@link #poll()} can record the error. */
    private JsonObject getJson(String url) throws Exception {
        Request.Builder b = new Request.Builder().url(url).get();
        if (token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        try (Response r = client.newCall(b.build()).execute()) {
            // The status is checked before any body read, so error bodies are never read here.
            if (!r.isSuccessful()) {
                throw new IllegalStateException("HTTP " + r.code() + " for " + url);
            }
            // The response is closed via try-with-resources on every path.
            String body = C2CommandClient.readCapped(r, C2CommandClient.MAX_BODY_BYTES);
            if (body.isEmpty()) return null;
            // Unlike C2CommandClient.asObject, malformed JSON throws here, and poll() records it
            // as a failure.
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        }
    }

    /** Normalize a user-entered C2 base URL: trim, drop trailing slashes, default
     *  scheme to https when omitted. */
    static String normalizeBase(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty()) return t;
        String lower = t.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            t = "https://" + t;
        }
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }
}

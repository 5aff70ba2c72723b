package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Periodically polls every configured sensor's {@code GET /status} and
 * injects the result into the local {@link FeedServer} bus (via
 * {@link FeedServer#injectRemote}).
 *
 * <p>Sensors are configured manually (one {@code status_sensors} preference,
 * comma/newline/semicolon separated, optional {@code :port}) and/or autodiscovered
 * by sweeping the phone's own /24 (see {@link SensorDiscovery}). Discovered hosts
 * are remembered for the app's lifetime (capped) and unioned with the static list,
 * so a sensor whose IP is outside the swept /24 can still be pinned manually.
 *
 * <p>It also asks each answering sensor to enable mesh reporting until the sensor
 * confirms, and posts a coordinated-sensor-blackout
 * {@link BusDetection.Type#NETWORK_THREAT} (possible deauth / WiFi jamming)
 * to the bus when several sensors that were up go silent together.
 */
public class SensorStatusIngest {

    private static final String TAG = "SensorStatusIngest";

    /** Default poll cadence in seconds. Overridable via the {@code status_poll_s}
     *  preference (floored at 15 s so a misconfigured value can't hammer the sensors). */
    public static final int DEFAULT_POLL_S = 60;

    /** Default autodiscovery cadence in seconds. The sweep is the expensive part —
     *  254 connect-probes — so it runs sparsely; the much cheaper status poll keeps
     *  data fresh between sweeps. Overridable via {@code status_discover_s}
     *  (floored at 60 s). */
    public static final int DEFAULT_DISCOVER_S = 300;

    /** Rapid re-sweeps fired right after start(), so sensors that come up a few
     *  seconds after the phone appear without waiting a full
     *  {@link #DEFAULT_DISCOVER_S} interval. */
    private static final int INITIAL_SWEEPS = 3;
    private static final int INITIAL_SWEEP_GAP_S = 20;

    /** Bound on the discovered-sensor cache so a runaway subnet can't grow it
     *  without limit over the app's lifetime. */
    private static final int DISCOVERED_CAP = 64;

    /** Simultaneous sensors dropping off in one poll cycle that reads as a
     *  coordinated blackout (deauth / jamming) rather than one sensor rebooting. */
    static final int BLACKOUT_MIN = 4;

    private static SensorStatusIngest INSTANCE;

    private final Context appCtx;
    private final OkHttpClient client;
    private final ScheduledExecutorService sched;
    private final String myId;
    private final String token;
    private final boolean autodiscover;
    private final int discoverSeconds;

    /** Static (manually configured) hosts — the discovery merge base, immutable
     *  after start. */
    private final List<String> staticHosts;
    /** Current poll set: static hosts ∪ the hosts discovered this run (capped).
     *  The scheduled poller iterates this and the discovery task swaps it, so the
     *  poller always sees a complete, consistent list. Volatile for the swap-publish
     *  handoff to the poller. */
    private volatile List<String> hosts;

    /**
     * Written once in start() before any task is scheduled; pollAll reads it for the Health
     * staleness window.
     */
    private volatile int pollSeconds = DEFAULT_POLL_S;
    /** Sensors we've confirmed mesh reporting enabled on this ingest run — so
     *  we stop re-requesting it every poll. Empty again after a restart(). */
    private final Set<String> meshReportDone =
            Collections.synchronizedSet(new HashSet<String>());

    /** Unique sensors found by autodiscovery this run, oldest first. Writes are
     *  guarded by its own lock. */
    private final LinkedHashSet<String> discoveredEver = new LinkedHashSet<>();
    /** Hosts that answered the previous poll cycle, for coordinated-blackout
     *  detection. */
    private final Set<String> prevOnline = new HashSet<>();
    private long lastBlackoutMs;

    private final AtomicInteger injected = new AtomicInteger();
    /** Sensor names (or hosts, when unnamed) that answered the most recent poll.
     *  A CopyOnWriteArrayList so the background poll thread can mutate/clear it
     *  while another thread iterates it. */
    private final List<String> reachable = new CopyOnWriteArrayList<>();
    /** sensor_name → host we polled it on. A ConcurrentHashMap for the same
     *  reason as reachable: written by the poll thread, read from other threads
     *  via hostForName. */
    private final ConcurrentHashMap<String, String> nameToHost = new ConcurrentHashMap<>();

    private SensorStatusIngest(Context ctx, String myId, List<String> hosts,
                               String token, boolean autodiscover, int discoverSeconds) {
        this.appCtx = ctx;
        this.myId = myId;
        // Kept as the exact configured strings: getStatus sends the token only to hosts equal to
        // one of them.
        this.staticHosts = new ArrayList<>(hosts);
        // Until the first sweep finishes, the poll set is just the static hosts.
        this.hosts = Collections.unmodifiableList(new ArrayList<>(hosts));
        this.token = token;
        this.autodiscover = autodiscover;
        this.discoverSeconds = discoverSeconds;
        // Short LAN timeouts — a reply is fast or the sensor is unreachable, and a
        // dead host must not stall the whole poll cycle.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
        // One thread runs sweeps and polls one at a time, so pollAll and rediscover never overlap;
        // prevOnline and lastBlackoutMs rely on that and have no lock of their own.
        this.sched = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SensorStatusIngest");
            t.setDaemon(true);
            return t;
        });
    }

    /** Start (or restart) the poller per current config. Idempotent — tears down
     *  any prior instance first. Does nothing unless polling is enabled or
     *  autodiscovery is on, and there is something to poll (a static host or
     *  autodiscovery turned on). */
    public static synchronized void start(Context ctx) {
        // Tearing the old instance down also discards its discovered hosts, meshReportDone set and
        // blackout baseline.
        stop();
        Context app = ctx.getApplicationContext();
        SharedPreferences prefs =
                app.getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // Discovery can run without the manual list, so autodiscovery alone is
        // reason to start.
        boolean autodiscover = prefs.getBoolean("status_autodiscover", true);
        // With defaults (status_enabled false, status_autodiscover true) the ingest still starts,
        // on discovery alone. Static hosts are polled whenever it starts, even with status_enabled
        // off.
        if (!prefs.getBoolean("status_enabled", false) && !autodiscover) return;
        List<String> hosts = parseHosts(prefs.getString("status_sensors", ""));
        if (hosts.isEmpty() && !autodiscover) return;
        // Floors: a stored 5 becomes 15 s; a stored 30 for discovery becomes 60 s.
        int pollSeconds = Math.max(15, prefs.getInt("status_poll_s", DEFAULT_POLL_S));
        int discoverSeconds = Math.max(60,
                prefs.getInt("status_discover_s", DEFAULT_DISCOVER_S));
        // The phone's own node id, handed to the status mapper.
        String myId = SensorIdentity.feedId(ctx);
        SensorStatusIngest ing = new SensorStatusIngest(app, myId, hosts,
                prefs.getString("status_token", ""), autodiscover, discoverSeconds);
        ing.pollSeconds = pollSeconds;
        INSTANCE = ing;
        if (autodiscover) {
            // Catch-up burst for sensors that come up just after the phone, then the
            // slow steady-state sweep. New hosts are probed on the NEXT poll cycle
            // (the scheduled poller always reads the merged `hosts`, never waits on
            // a sweep), so discovery never delays data.
            for (int i = 0; i < INITIAL_SWEEPS; i++) {
                // Delays of 0, 20 and 40 s; the long cast keeps the multiply in long. The steady
                // sweep first runs a full discoverSeconds later, 300 s by default.
                ing.sched.schedule(SafeTask.wrap("sensor-discover-init", ing::rediscover),
                        i * (long) INITIAL_SWEEP_GAP_S, TimeUnit.SECONDS);
            }
            // Fixed delay counts from the end of the previous sweep, so slow sweeps never pile up.
            ing.sched.scheduleWithFixedDelay(SafeTask.wrap("sensor-discover", ing::rediscover),
                    discoverSeconds, discoverSeconds, TimeUnit.SECONDS);
        }
        // First poll with no delay, over whatever set hosts holds when it runs.
        ing.sched.scheduleWithFixedDelay(SafeTask.wrap("status-ingest", ing::pollAll),
                0, pollSeconds, TimeUnit.SECONDS);
        Log.i(TAG, "Sensor /status ingest starting — " + hosts.size() + " static host(s), "
                + "autodiscover=" + autodiscover + ", poll " + pollSeconds + "s, discover "
                + discoverSeconds + "s");
    }

    public static synchronized void stop() {
        SensorStatusIngest ing = INSTANCE;
        if (ing == null) return;
        INSTANCE = null;
        // shutdownNow interrupts a sweep or poll in flight; the client is shut down too, since
        // each instance owns one.
        try { ing.sched.shutdownNow(); } catch (Throwable ignored) {}
        try {
            ing.client.dispatcher().executorService().shutdown();
            ing.client.connectionPool().evictAll();
        } catch (Throwable ignored) {}
        Health.clear("sensor_status");
        Log.i(TAG, "Sensor /status ingest stopped");
    }

    public static synchronized void restart(Context ctx) { start(ctx); }

    /** True iff a poller is currently armed. */
    public static boolean isRunning() { return INSTANCE != null; }
    /** Sensors that answered the last poll. */
    public static int reachableCount() { SensorStatusIngest i = INSTANCE; return i == null ? 0 : i.reachable.size(); }
    /** Total sensors being polled: static hosts ∪ everything autodiscovery has
     *  found this run. */
    public static int configuredCount() { SensorStatusIngest i = INSTANCE; return i == null ? 0 : i.hosts.size(); }
    /** Cumulative status-derived detection records injected this run. */
    public static int injectedCount() { SensorStatusIngest i = INSTANCE; return i == null ? 0 : i.injected.get(); }

    /** Names of the sensors that answered the last poll (a snapshot, safe to
     *  iterate). Empty when no ingest is running. */
    public static List<String> reachableSensors() {
        SensorStatusIngest i = INSTANCE;
        return i == null ? Collections.<String>emptyList() : new ArrayList<>(i.reachable);
    }

    /** The host (IP) the running ingest polls for {@code sensorName}, or null when
     *  no ingest is running / the sensor is unknown. */
    public static String hostForName(String sensorName) {
        SensorStatusIngest i = INSTANCE;
        return (i == null || sensorName == null) ? null : i.nameToHost.get(sensorName);
    }

    /** One autodiscovery sweep: find sensors on the local /24, merge them into the
     *  poll set. Runs on the scheduler thread (SafeTask-wrapped). The merged set is
     *  what the poller picks up on its next cycle. */
    private void rediscover() {
        List<String> found = SensorDiscovery.discover(token);
        synchronized (discoveredEver) {
            discoveredEver.addAll(found);
            // Eviction is oldest-first by first discovery: re-adding a known host doesn't move it,
            // so a host still answering can be the one dropped. Example: 64 known plus 3 new drops
            // the 3 found earliest.
            while (discoveredEver.size() > DISCOVERED_CAP) {
                discoveredEver.remove(discoveredEver.iterator().next());
            }
            // Static hosts first, discovered ones after; an address in both appears once. A fresh
            // list is published rather than mutating the one the poller may be iterating.
            LinkedHashSet<String> merged = new LinkedHashSet<>(staticHosts);
            merged.addAll(discoveredEver);
            hosts = Collections.unmodifiableList(new ArrayList<>(merged));
        }
        Log.i(TAG, "sensor set refreshed — " + found.size() + " found this sweep, "
                + discoveredEver.size() + " known, " + hosts.size() + " total poll set");
    }

    /** One poll cycle over all configured hosts. A host that misses gets one
     *  immediate retry; a second miss is logged and the host skipped this cycle. */
    private void pollAll() {
        // ok holds sensor names (the host when unnamed), onlineNow holds hosts. Blackout detection
        // is keyed by host; reachable and nameToHost by name.
        List<String> ok = new ArrayList<>();
        Set<String> onlineNow = new HashSet<>();
        List<String> misses = new ArrayList<>();
        // hosts is read once here; a list published by a sweep mid-cycle takes effect next cycle.
        for (String host : hosts) {
            if (pollOne(host, ok)) onlineNow.add(host); else misses.add(host);
        }
        // One quick retry for the misses, to tell a transient hiccup from a sensor
        // that is actually unreachable before logging it.
        for (String host : misses) {
            // A host that stays dead costs two attempts per cycle, each up to 8 s (3 s connect
            // plus 5 s read).
            if (pollOne(host, ok)) {
                onlineNow.add(host);
            } else {
                Log.w(TAG, "status poll failed twice for " + host + " — sensor unreachable this cycle");
            }
        }
        reachable.clear();
        reachable.addAll(ok);
        // Forget sensor_name→host mappings for sensors that are no longer answering,
        // so callers aren't pointed at the address of a sensor that has dropped off.
        nameToHost.keySet().retainAll(new HashSet<>(ok));
        // Runs after the retries, so a host that recovered on retry doesn't count as dropped.
        checkBlackout(onlineNow);
        // Scale the staleness window with the poll interval so a deliberately long
        // cadence doesn't flip the row amber between polls.
        Health.ok("sensor_status", pollSeconds * 2_000L,
                ok.size() + "/" + hosts.size() + " sensors answering");
    }

    /** True when the previous poll cycle had ≥{@code minDrop} sensors
     *  online and this cycle lost at least that many of them — the shape of a
     *  coordinated blackout (deauth / jamming) as opposed to one node rebooting. */
    static boolean isCoordinatedBlackout(Set<String> prev, Set<String> now, int minDrop) {
        // A baseline smaller than minDrop can never trip. Example with minDrop 4: 5 up then 1 up
        // gives 4 dropped and true; 3 up then 0 up gives false. Newly online hosts don't offset
        // drops, and a null now counts every previous host as dropped.
        if (prev == null || prev.size() < minDrop) return false;
        int dropped = 0;
        for (String h : prev) if (now == null || !now.contains(h)) dropped++;
        return dropped >= minDrop;
    }

    /** IPv4 /24 prefix of "x.y.z.w" (or of "x.y.z.w:port"), or null when it
     *  isn't a dotted quad. Pure — feeds the LAN co-location check. */
    static String subnet24(String hostOrIp) {
        if (hostOrIp == null) return null;
        String h = hostOrIp;
        if (h.startsWith("http://")) h = h.substring("http://".length());
        int colon = h.indexOf(':');
        if (colon >= 0) h = h.substring(0, colon);
        // split takes a regex; the character class makes the dot literal.
        String[] parts = h.split("[.]");
        if (parts.length != 4) return null;
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /** IPv4 /24 prefixes of the phone's own non-loopback interfaces. */
    private static Set<String> localSubnets() {
        Set<String> subnets = new HashSet<>();
        try {
            // Any exception ends the scan and returns what was collected so far, possibly nothing.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address)) continue;
                    String p = subnet24(addr.getHostAddress());
                    if (p != null) subnets.add(p);
                }
            }
        } catch (Throwable ignored) {}
        return subnets;
    }

    /** True when the phone shares any configured sensor's LAN /24 — i.e. a
     *  sensors-vanished signal can plausibly be jamming/deauth rather than the
     *  phone having left the network. An unparseable host counts as co-located. */
    static boolean phoneOnSensorLan(Set<String> hosts, Set<String> phoneSubnets) {
        if (hosts == null || phoneSubnets == null) return false;
        for (String h : hosts) {
            String p = subnet24(h);
            if (p == null) return true;
            if (phoneSubnets.contains(p)) return true;
        }
        return false;
    }

    /** Raise an alert on a coordinated sensor blackout, at most once a minute,
     *  then remember this cycle's answering hosts for the next comparison. */
    private void checkBlackout(Set<String> onlineNow) {
        // prevOnline starts empty, so the first cycle after start never alerts.
        if (isCoordinatedBlackout(prevOnline, onlineNow, BLACKOUT_MIN)) {
            long now = System.currentTimeMillis();
            // lastBlackoutMs starts at 0, so the first blackout always passes this gate.
            if (now - lastBlackoutMs > 60_000L) {
                lastBlackoutMs = now;
                int droppedCount = 0;
                for (String h : prevOnline) if (!onlineNow.contains(h)) droppedCount++;
                raiseBlackout(droppedCount, prevOnline.size(),
                        phoneOnSensorLan(prevOnline, localSubnets()));
            }
        }
        // The baseline moves every cycle, even when the alert was suppressed. After a blackout the
        // survivors become the baseline, so the same outage isn't reported again next cycle.
        prevOnline.clear();
        prevOnline.addAll(onlineNow);
    }

    /** Post the blackout detection. When the phone is no longer on the sensors'
     *  subnet the alert is worded for that case and raised at lower severity. */
    private void raiseBlackout(int dropped, int wasUp, boolean onSensorLan) {
        try {
            // Confidence example: 4 dropped gives 0.5 + 0.4 = 0.9; 5 or more is capped at 0.95.
            DetectionBus.get().post(new BusDetection(BusDetection.Type.NETWORK_THREAT)
                    .from("SensorStatusIngest")
                    .identifier("sensor_blackout/deauth")
                    .label(onSensorLan
                            ? "Possible deauth / WiFi jamming — sensor cluster went dark"
                            : "Phone and sensor cluster lost together — deauth/jamming, or phone left the network")
                    .summary(String.format(Locale.US,
                            "%d of %d sensors that were up went unreachable in the same poll cycle%s. "
                            + "A deauth or WiFi jamming attack knocks sensors off the network so "
                            + "their own alert cannot get out — this is the out-of-band signal. "
                            + "(A router reboot or AP outage looks similar.)",
                            dropped, wasUp,
                            onSensorLan ? "" : ", and this phone is no longer on their subnet"))
                    .severity(onSensorLan ? BusDetection.Severity.HIGH : BusDetection.Severity.MEDIUM)
                    .confidence(Math.min(0.95f, 0.5f + dropped * 0.1f)));
            Log.w(TAG, "COORDINATED SENSOR BLACKOUT — " + dropped + "/" + wasUp
                    + " sensors dark in one cycle — possible deauth/jamming");
        } catch (Throwable ignored) {}
    }

    /** Poll one host; returns true if it responded. On success, builds a node
     *  snapshot + detection records and injects them into the feed bus. */
    private boolean pollOne(String host, List<String> ok) {
        try {
            JsonObject st = getStatus(host);
            if (st == null) return false;
            // A sensor_name that isn't a JSON primitive makes getAsString throw, and the poll
            // counts as a miss.
            String sensorName = st.has("sensor_name") ? st.get("sensor_name").getAsString() : host;
            ok.add(sensorName);
            // Unnamed sensors appear by host in ok but are never mapped.
            if (st.has("sensor_name")) nameToHost.put(sensorName, host);

            // Telemetry node.
            JsonObject node = SensorStatusMapper.node(st, myId, host);
            if (node != null) FeedServer.injectRemote(node.toString());

            // Detection records — only when the sensor reported something to say.
            for (JsonObject rec : SensorStatusMapper.detections(st, myId, host)) {
                FeedServer.injectRemote(rec.toString());
                injected.incrementAndGet();
            }

            // Requested on every successful poll until the sensor confirms.
            maybeEnableMeshReporting(host);
            return true;
        } catch (Throwable t) {
            Log.d(TAG, "status poll miss for " + host + ": " + t.getMessage());
            return false;
        }
    }

    /** Ask the sensor to enable mesh reporting until it confirms; a confirmed
     *  host is remembered for this run so later polls skip it. */
    private void maybeEnableMeshReporting(String host) {
        if (host == null || host.isEmpty() || meshReportDone.contains(host)) return;
        try {
            SensorControlClient.Result result = SensorControlClient.enableMeshReporting(appCtx, host);
            if (SensorControlClient.meshReportingConfirmed(result)) {
                meshReportDone.add(host);
                Log.i(TAG, "mesh reporting enabled on " + host);
            } else {
                Log.d(TAG, "mesh reporting not yet confirmed on " + host
                        + (result != null ? " (" + result.error + ")" : "") + " — will retry");
            }
        } catch (Throwable t) {
            Log.d(TAG, "mesh reporting attempt errored for " + host + ": " + t.getMessage());
        }
    }

    private JsonObject getStatus(String rawHost) throws Exception {
        // An empty host gives the URL "/status", which the request builder rejects; pollOne turns
        // that into a miss. parseHosts never yields blanks.
        String url = normalizeHost(rawHost) + "/status";
        Request.Builder rb = new Request.Builder().url(url).get();
        // The token goes only to manually configured hosts; autodiscovered hosts were
        // found answering /status without it, so they are polled the same way.
        if (token != null && !token.isEmpty() && staticHosts.contains(rawHost)) {
            rb.header("Authorization", "Bearer " + token);
        }
        try (Response r = client.newCall(rb.build()).execute()) {
            if (!r.isSuccessful()) return null;
            String body = C2CommandClient.readCapped(r, 1_000_000L);
            if (body.isEmpty()) return null;
            JsonElement el = JsonParser.parseString(body);
            if (!el.isJsonObject()) return null;
            // Discovery also requires sensor_uid; a host polled here needs only sensor_name.
            JsonObject o = el.getAsJsonObject();
            // Only a reply carrying sensor_name is treated as a sensor status.
            return o.has("sensor_name") ? o : null;
        }
    }

    /** Split the sensors setting on commas/newlines/semicolons into a clean list of
     *  host[:port] entries (trimmed, blanks dropped, duplicates collapsed). */
    static List<String> parseHosts(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // LinkedHashSet: collapses duplicates but keeps insertion order.
        Set<String> clean = new LinkedHashSet<>();
        // A run of separators counts as one; spaces are not separators. Example: "a, b;;\nc,a"
        // gives [a, b, c].
        for (String tok : raw.split("[,\\n\\r;]+")) {
            String t = tok.trim();
            if (!t.isEmpty()) clean.add(t);
        }
        out.addAll(clean);
        return out;
    }

    /** Accept a bare host/IP, an IP:port, or a full http(s):// URL, and return a
     *  base URL with a scheme and no trailing slash. Pure — only string munging. */
    static String normalizeHost(String raw) {
        String h = raw == null ? "" : raw.trim();
        if (h.isEmpty()) return h;
        String lower = h.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) h = "http://" + h;
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        return h;
    }
}

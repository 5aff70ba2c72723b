package com.valbeno.dronehunter.feed;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Live LAN discovery for sensors. We sweep the phone's own /24, probe each
 * candidate host's {@code /status} concurrently, and keep the hosts that answer a
 * sensor status payload (the same shape the ingest consumes — see
 * {@link SensorStatusMapper}).
 *
 * <p>Bounded by design:
 * <ul>
 *   <li>only our own /24,</li>
 *   <li>a small fixed thread pool and short connect/read timeouts so a /24 sweep finishes
 *       in seconds instead of serializing 254 timeouts,</li>
 *   <li>the caller schedules it sparsely plus a short initial catch-up burst (see
 *       {@link SensorStatusIngest}) — the status poll is what keeps data fresh; this only
 *       needs to find sensors that are new to the subnet.</li>
 * </ul>
 */
public final class SensorDiscovery {

    private static final String TAG = "SensorDiscovery";

    /** Worker fan-out for the sweep. */
    private static final int CONCURRENCY = 8;
    /** Per-host probe timeouts. Tight: a live LAN host answers in milliseconds, and every
     *  dead host on the subnet costs up to this long, so this bounds the whole sweep. */
    private static final int CONNECT_TIMEOUT_MS = 1_200;
    private static final int MAX_HOSTS = 256;
    private static final int READ_TIMEOUT_MS = 3_500;

    private SensorDiscovery() {}

    /**
     * Sweep the phone's own /24 and return the address of every host running a
     * sensor. Blocks until the sweep completes (call from a background thread).
     *
     * @param token the ingest's configured access token (the probe is sent without it)
     * @return responding sensor hosts (possibly empty; never null)
     */
    public static List<String> discover(String token) {
        // Only the first matching interface counts, so on a phone with two private IPv4 LANs just
        // one /24 is swept. Null means no up, non-loopback, non-virtual interface had a site-local
        // IPv4 address.
        Subnet subnet = localSubnet();
        if (subnet == null) {
            Log.i(TAG, "no usable IPv4 LAN — skipping discovery");
            return Collections.emptyList();
        }
        List<String> hosts = subnet.hostAddresses();
        if (hosts.isEmpty()) return Collections.emptyList();

        // A new client per sweep, torn down in the finally block. With retries off, a dead host
        // costs one connect timeout rather than a second attempt.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // Daemon threads, so probes interrupted by shutdownNow can't keep the process alive. Worst
        // case for 253 silent hosts: 253 / 8 gives 32 waves, times 1.2 s of connect timeout is
        // about 38 s.
        ExecutorService pool = Executors.newFixedThreadPool(CONCURRENCY, r -> {
            Thread t = new Thread(r, "sensor-discover");
            t.setDaemon(true);
            return t;
        });

        // Eight workers add concurrently, hence the synchronized wrapper. Insertion order is the
        // order probes finished, not address order.
        Set<String> found = Collections.synchronizedSet(new LinkedHashSet<>());
        try {
            List<Future<?>> futures = new ArrayList<>(hosts.size());
            for (String host : hosts) {
                futures.add(pool.submit(() -> {
                    if (isSensor(client, host, token)) found.add(host);
                }));
            }
            // Collect rather than fire-and-forget: the caller wants a complete set, and
            // the per-host timeouts above already bound this.
            for (Future<?> f : futures) {
                // isSensor already turns every probe failure into false, so this only absorbs
                // executor-level failures and keeps the loop waiting on every host.
                try { f.get(); } catch (Throwable ignored) {}
            }
        } finally {
            // Every future has been waited on by now, so this normally just stops idle workers; a
            // probe still running is interrupted.
            pool.shutdownNow();
            try {
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            } catch (Throwable ignored) {}
        }

        List<String> result = new ArrayList<>(found);
        Log.i(TAG, "discovery swept " + hosts.size() + " host(s) on " + subnet.base
                + ".0/24 — found " + result.size() + " sensor(s): " + result);
        return result;
    }

    /** True iff {@code host} answers a sensor {@code /status}. */
    private static boolean isSensor(OkHttpClient client, String host, String token) {
        try {
            try (Response resp = client.newCall(
                    new Request.Builder().url("http://" + host + "/status").get().build()).execute()) {
                if (!resp.isSuccessful()) return false;
                // The second argument is the byte cap for the body read, 1,000,000 bytes.
                String body = C2CommandClient.readCapped(resp, 1_000_000L);
                if (body.isEmpty()) return false;
                JsonElement el = JsonParser.parseString(body);
                if (!el.isJsonObject()) return false;
                JsonObject o = el.getAsJsonObject();
                // Require the sensor-identifying fields so another LAN web server on the
                // subnet can't be mistaken for a sensor.
                return o.has("sensor_name") && o.has("sensor_uid");
            }
        } catch (Throwable ignored) {
            // Dead host / not HTTP / timeout — the common case on a /24, keep quiet.
            return false;
        }
    }

    /** Resolve this device's IPv4 /24 and its own host octet (so the sweep skips itself). */
    private static Subnet localSubnet() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                boolean up;
                // isUp and isLoopback can throw; one bad interface is skipped rather than ending
                // the whole search.
                try { up = iface.isUp() && !iface.isLoopback(); } catch (Throwable ignore) { continue; }
                if (!up) continue;
                // Skip virtual sub-interfaces.
                try { if (iface.isVirtual()) continue; } catch (Throwable ignore) { continue; }
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    // Site-local means the private ranges 10/8, 172.16/12 and 192.168/16; public
                    // and IPv6 addresses are never swept.
                    if (!(addr instanceof Inet4Address) || !addr.isSiteLocalAddress()) continue;
                    String ip = addr.getHostAddress();
                    int lastDot = ip.lastIndexOf('.');
                    if (lastDot <= 0) continue;
                    String base = ip.substring(0, lastDot);
                    int self;
                    // A self of -1 matches no octet in 1..254, so nothing is skipped.
                    try { self = Integer.parseInt(ip.substring(lastDot + 1)); }
                    catch (Exception e) { self = -1; }
                    return new Subnet(base, self);
                }
            }
        } catch (Throwable t) {
            Log.d(TAG, "localSubnet failed: " + t.getMessage());
        }
        return null;
    }

    /** A /24: the network prefix ("192.168.1") and this device's own host octet. */
    private static final class Subnet {
        final String base;
        final int self;
        Subnet(String base, int self) { this.base = base; this.self = self; }
        List<String> hostAddresses() {
            List<String> out = new ArrayList<>(256);
            for (int i = 1; i <= 254; i++) {
                if (i == self) continue;
                out.add(base + "." + i);
            }
            return out;
        }
    }
}

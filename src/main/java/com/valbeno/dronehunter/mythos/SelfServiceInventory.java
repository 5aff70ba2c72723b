package com.valbeno.dronehunter.mythos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registry of the services this agent itself advertises, exported in its posture report so the
 * intended surface can be compared with what is observed on the segment.
 *
 * <p>Also carries the service-access counters the detector consumes: every
 * query is a potential intrusion until proven otherwise.
 */
public final class SelfServiceInventory {

    /** Exposure claim of a registered service. */
    public enum Exposure { LOOPBACK, LAN, UNKNOWN }

    /** One self-advertised service. */
    public static final class ServiceRecord {
        public final String name;
        public final String product;
        public final String version;
        public final int port;
        public final String proto;
        public final Exposure exposure;

        ServiceRecord(String name, String product, String version, int port, String proto,
                Exposure exposure) {
            this.name = name;
            this.product = product;
            this.version = version;
            this.port = port;
            this.proto = proto;
            this.exposure = exposure;
        }

        public String describe() {
            return String.format(java.util.Locale.US, "%s (%s %s) %s/%d %s",
                    name, product, version, proto, port, exposure);
        }
    }

    private static final ConcurrentHashMap<String, ServiceRecord> SERVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger totalClients = new AtomicInteger();
    private static final AtomicInteger unexpectedClients = new AtomicInteger();
    private static final ConcurrentHashMap<String, java.util.ArrayDeque<Long>> perSource =
            new ConcurrentHashMap<>();

    private SelfServiceInventory() {}

    /** Register (or refresh) one advertised service. */
    public static void register(String name, String product, String version, int port, String proto,
            Exposure exposure) {
        // Keyed by proto/port, e.g. "tcp/8080". Registering the same pair replaces the record; the
        // same port under another proto is a separate entry.
        SERVICES.put(proto + "/" + port, new ServiceRecord(name, product, version, port, proto, exposure));
    }

    public static void unregister(int port, String proto) {
        SERVICES.remove(proto + "/" + port);
    }

    /** Snapshot of everything we advertise -- the operator's intended surface. */
    public static List<ServiceRecord> snapshot() {
        // Copies the values so the caller's list is unaffected by later register or unregister
        // calls.
        return new ArrayList<>(SERVICES.values());
    }

    /** The LAN-exposed subset. */
    public static List<ServiceRecord> exposedToLan() {
        List<ServiceRecord> out = new ArrayList<>();
        for (ServiceRecord r : SERVICES.values()) {
            if (r.exposure == Exposure.LAN) out.add(r);
        }
        return out;
    }

    // ---- access counters (detector input) ------------------------------------------------------

    public static final int ACCESS_RATE_SUSPICIOUS = 30;         // whole-service query burst size
    public static final long ACCESS_RATE_WINDOW_MS = 60_000L;     // per-source burst window

    /**
     * Record one service query; returns whether the caller should witness it as
     * suspicious. Any query from a host that is not a registered peer is
     * unexpected; so is a query burst above the rate threshold from any source
     * within {@link #ACCESS_RATE_WINDOW_MS}.
     */
    public static boolean noteAccess(String clientId, boolean fromRegisteredPeer) {
        return noteAccess(clientId, fromRegisteredPeer, System.currentTimeMillis());
    }

    /** Same as {@link #noteAccess(String, boolean)} with an explicit timestamp. */
    public static boolean noteAccess(String clientId, boolean fromRegisteredPeer, long now) {
        // Counts every query, suspicious or not.
        totalClients.incrementAndGet();
        // All queries without a client id share one "unknown" rate bucket.
        String id = (clientId == null) ? "unknown" : clientId;
        ArrayDeque<Long> q = perSource.computeIfAbsent(id, k -> new ArrayDeque<>());
        int n;
        // ArrayDeque is not thread-safe. computeIfAbsent hands concurrent callers for one id the
        // same deque, so locking it serialises their updates.
        synchronized (q) {
            while (!q.isEmpty() && now - q.peekFirst() > ACCESS_RATE_WINDOW_MS) q.pollFirst();
            q.addLast(now);
            n = q.size();
        }
        // A query from a non-peer is always suspicious. A registered peer becomes suspicious on
        // its 31st query within the window.
        boolean suspicious = !fromRegisteredPeer || n > ACCESS_RATE_SUSPICIOUS;
        if (suspicious) unexpectedClients.incrementAndGet();
        return suspicious;
    }

    public static int totalAccessCount() {
        return totalClients.get();
    }

    public static int unexpectedAccessCount() {
        return unexpectedClients.get();
    }

    /** For tests. */
    public static void reset() {
        SERVICES.clear();
        totalClients.set(0);
        unexpectedClients.set(0);
        perSource.clear();
    }

    /**
     * Posture payload (service-inventory export): what we deliberately advertise,
     * serialized as JSON. Authentication is always published as false.
     */
    public static String toPostureJson(String assetId) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"asset_id\":\"").append(esc(assetId)).append("\",\"kind\":\"android\",\"services\":[");
        boolean first = true;
        // Map iteration order is unspecified, so service order in the JSON can vary. With nothing
        // registered the array is empty.
        for (ServiceRecord r : SERVICES.values()) {
            if (!first) sb.append(',');
            first = false;
            // Exposure is lowercased with Locale.US, so "LAN" always becomes "lan" whatever the
            // device locale.
            sb.append("{\"product\":\"").append(esc(r.product))
                    .append("\",\"version\":\"").append(esc(r.version))
                    .append("\",\"port\":").append(r.port)
                    .append(",\"proto\":\"").append(esc(r.proto))
                    .append("\",\"exposure\":\"").append(r.exposure.name().toLowerCase(java.util.Locale.US))
                    .append("\",\"authenticated\":").append(isAuthenticated(r)).append('}');
        }
        return sb.append("]}").toString();
    }

    private static String esc(String s) {
        // Null fields are written as empty strings.
        if (s == null) return "";
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled.
        // Line breaks become spaces to keep each value on one line.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ");
    }

    /**
     * Per-service authentication fact. Records carry no auth fact yet, so every
     * service reports false (an unknown auth posture is treated as unauthenticated).
     */
    private static boolean isAuthenticated(ServiceRecord r) {
        // The default is the conservative (flag) side.
        return false;
    }

    /** One-line status summary. */
    public static String summary() {
        // Each count is read separately, so under concurrent updates the numbers may not match one
        // instant.
        return String.format(Locale.US, "self-services: %d (%d LAN-exposed) · access: %d clients, %d unexpected",
                SERVICES.size(), exposedToLan().size(), totalClients.get(), unexpectedClients.get());
    }
}

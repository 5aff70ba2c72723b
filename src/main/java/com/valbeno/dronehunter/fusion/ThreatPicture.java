package com.valbeno.dronehunter.fusion;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Singleton that passively listens to the DetectionBus, merges every source
 * into ONE threat list, ranks it via {@link ThreatRanker}, and can serialize
 * the ranked threats as JSON, plaintext, or Cursor-on-Target events.
 *
 * Merge rule: a pair merges on identical non-empty
 * {@link BusDetection#getIdentifier()}, or when the bearing agrees within
 * {@link #GEO_BEARING_TOL_DEG} AND (if both ranges are known) the distance
 * agrees within {@link #GEO_DIST_TOL_FRAC}.
 *
 * CoT points carry no altitude claim (hae=0) and ce/le are the no-claim
 * sentinel 9999999; estimated positions are flagged in the remarks.
 */
public final class ThreatPicture implements DetectionBus.Listener {

    private static final ThreatPicture INSTANCE = new ThreatPicture();
    public static ThreatPicture get() { return INSTANCE; }

    /** Sentinel: this modality never speaks for independence corroboration. */
    static final int NOT_A_WITNESS = -1;

    /** Minimum time span between the earliest and latest range samples
     * before a closing rate is reported. */
    static final long MIN_SPAN_MS = 2_000L;

    /** Same-target geometry tolerance when no shared identifier is present. */
    static final double GEO_BEARING_TOL_DEG = 15.0;
    static final double GEO_DIST_TOL_FRAC = 0.35;

    private static final long COT_STALE_MS = 90_000L;
    private static final int MAX_BUFFER = 256;

    private final List<BusDetection> recent = new ArrayList<>();
    private boolean subscribed = false;

    public synchronized void start() {
        // Repeated calls subscribe only once. This guard uses the instance lock, while the buffer
        // has its own lock.
        if (subscribed) return;
        // Include legacy topics so fusion is complete.
        DetectionBus.get().subscribeIncludingLegacy(this);
        subscribed = true;
    }

    @Override public void onDetection(BusDetection d) {
        // Self-test detections never enter the buffer, so they never appear as threats.
        if (d == null || d.isSelfTest()) return;
        synchronized (recent) {
            recent.add(d);
            while (recent.size() > MAX_BUFFER) {
                // Drop entries older than 60 s first, then lowest severity, else the oldest.
                long now = d.getTimestampMs();
                int drop = -1;
                // The loop stops before the last index, so the detection just added is never the
                // one dropped.
                for (int i = 0; i < recent.size() - 1 && drop < 0; i++) {
                    if (now - recent.get(i).getTimestampMs()
                            > 60_000L) drop = i;
                }
                for (int i = 0; i < recent.size() - 1 && drop < 0; i++) {
                    BusDetection.Severity s = recent.get(i).getSeverity();
                    if (s == null || s.value < BusDetection.Severity.MEDIUM.value) drop = i;
                }
                // With no old or low-severity entry, index 0 goes; entries are appended, so that
                // is the earliest received.
                recent.remove(drop >= 0 ? drop : 0);
            }
        }
    }

    /** -1 = not a witness (no modality or COOPERATIVE); else Independence ordinal. */
    static int independenceOrdinal(BusDetection.Type type) {
        CorroborationEngine.Modality m = TargetCorroborator.modalityFor(type);
        if (m == null || m.independence == CorroborationEngine.Independence.COOPERATIVE) {
            return NOT_A_WITNESS;
        }
        return m.independence.ordinal();
    }

    /** Current ranked threats over the last 60 s of buffered detections. */
    public List<ThreatRanker.Threat> threats(long nowMs) {
        List<BusDetection> copy;
        // Snapshot under the lock so clustering and ranking run without blocking onDetection.
        synchronized (recent) { copy = new ArrayList<>(recent); }
        // Time-bounded window.
        List<BusDetection> window = new ArrayList<>();
        // The window is inclusive at 60 s. Timestamps ahead of nowMs give a negative age and stay
        // in.
        for (BusDetection d : copy) if (nowMs - d.getTimestampMs() <= 60_000L) window.add(d);

        int n = window.size();
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        for (int i = 0; i < window.size(); i++) {
            for (int j = 0; j < i; j++) {
                // Pairs already in one cluster are skipped, and merging is transitive: A and C
                // share a cluster whenever each matches B, even if A and C fail the gate directly.
                if (find(parent, i) == find(parent, j)) continue;
                if (mergeable(window.get(i), window.get(j))) union(parent, i, j);
            }
        }

        // Fold clusters: modalities, best identifier, range samples.
        Map<Integer, Set<Integer>> clusterModalities = new LinkedHashMap<>();
        Map<Integer, String> clusterIdentifier = new LinkedHashMap<>();
        Map<Integer, List<double[]>> rfRangeSamples = new LinkedHashMap<>();
        for (int i = 0; i < window.size(); i++) {
            int r = find(parent, i);
            BusDetection d = window.get(i);
            Set<Integer> set = clusterModalities.computeIfAbsent(r, k -> new HashSet<>());
            int ind = independenceOrdinal(d.getType());
            // The set holds distinct independence classes, so two sensors of the same class count
            // once.
            if (ind != NOT_A_WITNESS) set.add(ind);
            String id = d.getIdentifier();
            if (id != null && !id.isEmpty()) {
                String cur = clusterIdentifier.get(r);
                // Keeps the lexicographically smallest identifier, so the cluster key does not
                // depend on arrival order.
                if (cur == null || id.compareTo(cur) < 0) clusterIdentifier.put(r, id);
            }
            double range = d.getDistanceMeters();
            // Zero or NaN ranges are not samples, so they never affect the closing rate.
            if (!Double.isNaN(range) && range > 0) {
                rfRangeSamples.computeIfAbsent(r, k -> new ArrayList<>())
                        .add(new double[]{ d.getTimestampMs(), range });
            }
        }

        // Closing rate per cluster with the span guard.
        Map<Integer, Double> clusterClosing = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<double[]>> e : rfRangeSamples.entrySet()) {
            clusterClosing.put(e.getKey(), closingRate(e.getValue()));
        }

        List<ThreatRanker.Contact> contacts = new ArrayList<>();
        Map<Integer, String> clusterGeoKey = new LinkedHashMap<>();
        Set<String> usedKeys = new HashSet<>(clusterIdentifier.values());
        for (int i = 0; i < window.size(); i++) {
            int r = find(parent, i);
            BusDetection d = window.get(i);
            // Used only as a source of per-detection fields; the contact is rebuilt with the
            // cluster key, source count and closing rate.
            ThreatRanker.Contact c = ThreatRanker.Contact.of(d, 1);
            String key = clusterIdentifier.get(r);
            if (key == null) key = clusterGeoKey.get(r);
            // No identifier: key once per cluster on its first member's bucketed bearing, or
            // type/label when the bearing is unknown; a second cluster with the same key gets its root appended.
            if (key == null) {
                boolean noBearing = Double.isNaN(d.getBearingOrNaN());
                String base = "geo@" + (noBearing
                        ? d.getType() + "/" + d.getLabel()
                        : (int) (Math.round(d.getBearingOrNaN() / GEO_BEARING_TOL_DEG) * (long) GEO_BEARING_TOL_DEG));
                // Bearing-less detections never merge on geometry; they keep the shared type/label
                // key so repeats of one sound or signal still fold into one threat.
                key = usedKeys.add(base) || noBearing ? base : base + "#" + r;
                clusterGeoKey.put(r, key);
            }
            Set<Integer> set = clusterModalities.getOrDefault(r, Collections.emptySet());
            // A cluster made only of non-witnesses still reports one source.
            int modalities = Math.max(1, set.size());
            double closing = clusterClosing.getOrDefault(r, Double.NaN);
            contacts.add(new ThreatRanker.Contact(key, c.type, c.severity,
                    c.confidence, modalities, c.bearingDeg, c.distanceM, closing,
                    c.timestampMs, c.label));
        }
        return ThreatRanker.rank(contacts, nowMs);
    }

    // ── Union-find ──────────────────────────────────────────────────────────
    private static int find(int[] p, int x) {
        // Path halving: each visited node is pointed at its grandparent, so later finds are
        // shorter.
        while (p[x] != x) { p[x] = p[p[x]]; x = p[x]; }
        return x;
    }
    /**
     * The root of a is attached under the root of b.
     */
    private static void union(int[] p, int a, int b) { p[find(p, a)] = find(p, b); }

    // ── Distance gate ───────────────────────────────────────────────────────
    static boolean mergeable(BusDetection a, BusDetection b) {
        String ia = a.getIdentifier(), ib = b.getIdentifier();
        if (ia != null && !ia.isEmpty() && ia.equals(ib)) return true;
        return sameTarget(a.getBearingOrNaN(), a.getDistanceMeters(),
                b.getBearingOrNaN(), b.getDistanceMeters());
    }

    /**
     * Anti-duplicate: same target only when bearing agrees within
     * {@link #GEO_BEARING_TOL_DEG}; if both ranges are sane they must agree
     * within {@link #GEO_DIST_TOL_FRAC}. A NaN bearing never matches; a NaN/0
     * range leaves the decision to the bearing. The bearing difference handles
     * the 350/10 wrap.
     */
    static boolean sameTarget(double bA, double dA, double bB, double dB) {
        if (Double.isNaN(bA) || Double.isNaN(bB)) return false;
        // The result always falls in 0..180: the signed gap is shifted into 0..360 and re-centred,
        // so either direction around the circle gives the same angle.
        double dBearing = Math.abs(((bA - bB) % 360.0 + 540.0) % 360.0 - 180.0); // 350 vs 10 = 20°
        if (dBearing > GEO_BEARING_TOL_DEG) return false;
        if (!Double.isNaN(dA) && dA > 0 && !Double.isNaN(dB) && dB > 0) {
            // The tolerance scales with the larger range. For 1000 m vs 700 m the gap of 300 m is
            // within 350 m and merges; 1000 m vs 600 m gives 400 m and does not.
            return Math.abs(dA - dB) <= Math.max(dA, dB) * GEO_DIST_TOL_FRAC;
        }
        return true; // range missing on ≥1 side → bearing decided (lenient)
    }

    // ── Closing rate with span guard ────────────────────────────────────────
    /**
     * Closing rate (m/s) between the earliest and latest range samples;
     * positive when the range shrinks. NaN if fewer than two samples OR the
     * span is below {@link #MIN_SPAN_MS}.
     */
    static double closingRate(List<double[]> rangeSamples) {
        if (rangeSamples == null || rangeSamples.size() < 2) return Double.NaN;
        double minT = Double.MAX_VALUE, maxT = -Double.MAX_VALUE;
        // Both start at element 0, so neither can stay null. With equal timestamps, the first
        // sample seen wins because the comparisons are strict.
        double[] first = rangeSamples.get(0), last = rangeSamples.get(0);
        for (double[] s : rangeSamples) {
            if (s[0] < minT) { minT = s[0]; first = s; }
            if (s[0] > maxT) { maxT = s[0]; last = s; }
        }
        double spanMs = last[0] - first[0];
        // This also covers samples that all share one timestamp, which would otherwise divide by
        // zero.
        if (spanMs < MIN_SPAN_MS) return Double.NaN;
        // Example: 1000 m at t=0 and 900 m at t=4000 ms gives 100 / 4 = 25 m/s closing.
        return (first[1] - last[1]) / (spanMs / 1000.0); // span in seconds
    }

    // ── Serialization ───────────────────────────────────────────────────────

    /** Minimal hand-rolled JSON. */
    public static String toJson(List<ThreatRanker.Threat> threats,
                                ThreatRanker.Coverage coverage, long nowMs) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"ts\":").append(nowMs).append(",\"coverage\":\"")
          .append(esc(ThreatRanker.coverageLine(coverage))).append("\",\"threats\":[");
        for (int i = 0; i < threats.size(); i++) {
            ThreatRanker.Threat t = threats.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"rank\":").append(i + 1)
              .append(",\"priority\":").append(t.priority)
              .append(",\"urgency\":\"").append(esc(t.urgency)).append("\"")
              .append(",\"headline\":\"").append(esc(t.headline)).append("\"")
              .append(",\"why\":\"").append(esc(t.why)).append("\"")
              .append(",\"action\":\"").append(esc(t.action)).append("\"")
              .append(",\"trend\":\"").append(esc(t.trend)).append("\"")
              .append(",\"effector\":\"").append(esc(t.effector)).append("\"")
              .append(",\"sources\":").append(t.best.corroboratingModalities)
              .append(",\"contacts\":").append(t.contactCount)
              .append("}");
        }
        sb.append("]}");
        return sb.toString();
    }

    /**
     * Build one CoT &lt;event&gt; XML string per ranked threat, positioned on the
     * observer + the top contact's bearing/range. ce/le are CoT's no-claim
     * 9999999; remarks flag estimates. Empty list when there is no observer.
     */
    public static List<String> toCot(List<ThreatRanker.Threat> threats,
                                     double observerLat, double observerLon,
                                     boolean hasObserver, long nowMs) {
        List<String> out = new ArrayList<>();
        // Returns an empty list, never null, when there is no observer or no threats.
        if (!hasObserver || threats == null) return out;
        String start = iso(nowMs);
        // Receivers treat the event as expired 90 s after it was generated.
        String stale = iso(nowMs + COT_STALE_MS);
        for (ThreatRanker.Threat t : threats) {
            ThreatRanker.Contact c = t.best;
            double lat = observerLat, lon = observerLon;
            String rangeNote = null;
            double[] pos;
            if (!Double.isNaN(c.bearingDeg)) {
                double dist = (!Double.isNaN(c.distanceM) && c.distanceM > 0)
                        ? c.distanceM : 500.0; // display-only fallback for the POINT
                pos = destPoint(lat, lon, c.bearingDeg, dist);
                if (Double.isNaN(c.distanceM)) rangeNote = "range estimated";
            } else {
                pos = new double[]{observerLat, observerLon};
                rangeNote = "bearing unknown — shown at observer";
            }
            String aff = String.valueOf(cotAffiliation(t));
            String type = "a-" + aff + "-A";
            // The key is fused data, so scrub it to a stable safe id.
            String uid = "cgdh-threat-" + esc(t.key).replaceAll("[^A-Za-z0-9_.-]", "_");
            StringBuilder remarks = new StringBuilder();
            // Headline before effector.
            remarks.append('[').append(t.urgency).append(' ').append(t.trend).append("] ")
                    .append(t.headline).append(" · ").append(t.why)
                    .append(" · ").append(t.action).append(" · effector: ").append(t.effector)
                    .append(" · priority ").append((int) Math.round(t.priority));
            if (rangeNote != null) remarks.append(" · ").append(rangeNote);
            StringBuilder x = new StringBuilder();
            x.append("<event version=\"2.0\" uid=\"").append(esc(uid))
             .append("\" type=\"").append(type)
             .append("\" how=\"m-g\" time=\"").append(start)
             .append("\" start=\"").append(start)
             .append("\" stale=\"").append(stale).append("\">")
             .append("<point lat=\"").append(fmt(pos[0]))
             .append("\" lon=\"").append(fmt(pos[1]))
             .append("\" hae=\"0\" ce=\"9999999\" le=\"9999999\"/>")
             .append("<detail><contact callsign=\"").append(xmlEsc(esc(ThreatRanker.shortLabel(c))))
             .append("\"/><remarks>").append(xmlEsc(esc(remarks.toString())))
             .append("</remarks></detail></event>");
            out.add(x.toString());
        }
        return out;
    }

    /** Great-circle destination: point at {@code bearingDeg} {@code distM} from origin. */
    static double[] destPoint(double lat, double lon, double bearingDeg, double distM) {
        // Spherical Earth with mean radius; the returned longitude is not wrapped into -180..180.
        final double R = 6_371_000.0;
        double ang = distM / R;
        double brg = Math.toRadians(bearingDeg);
        double la1 = Math.toRadians(lat), lo1 = Math.toRadians(lon);
        double la2 = Math.asin(Math.sin(la1) * Math.cos(ang)
                + Math.cos(la1) * Math.sin(ang) * Math.cos(brg));
        double lo2 = lo1 + Math.atan2(Math.sin(brg) * Math.sin(ang) * Math.cos(la1),
                Math.cos(ang) - Math.sin(la1) * Math.sin(la2));
        return new double[]{Math.toDegrees(la2), Math.toDegrees(lo2)};
    }

    /** Affiliation letter (h/s/u) from corroboration and urgency. */
    static char cotAffiliation(ThreatRanker.Threat t) {
        // Two or more independent sources counts as corroborated. Corroborated plus ATTEND gives
        // h, neither gives u, and either one alone gives s.
        boolean corr = t.best.corroboratingModalities >= 2;
        if (corr && "ATTEND".equals(t.urgency)) return 'h'; // hostile
        if (!corr && !"ATTEND".equals(t.urgency)) return 'u'; // unknown / uncorr
        return 's'; // suspect
    }

    /**
     * Locale.US keeps '.' as the decimal separator in the coordinates whatever the device locale
     * is.
     */
    private static String fmt(double v) { return String.format(Locale.US, "%.6f", v); }

    static String trendArrow(String trend) {
        if ("RISING".equals(trend)) return "↑";
        if ("FADING".equals(trend)) return "↓";
        return "→";
    }

    static String iso(long epochMs) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    static String esc(String s) {
        // A null becomes an empty string, so callers can pass optional fields straight in.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                case '\t': sb.append("\\t");  break;
                default:
                    if (c < 0x20) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes XML markup characters for CoT attribute and element text. */
    private static String xmlEsc(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    // ── Plaintext rendering ─────────────────────────────────────────────────
    /**
     * Render the ranked picture as a compact multi-line plaintext string.
     * Pure function (no Android deps).
     */
    public static String render(List<ThreatRanker.Threat> threats,
                                ThreatRanker.Coverage coverage, int maxLines) {
        StringBuilder sb = new StringBuilder();
        sb.append(ThreatRanker.coverageLine(coverage));
        if (threats.isEmpty()) {
            sb.append("\nNo active threats.");
            return sb.toString();
        }
        // If maxLines is 0 or less, no threat lines are printed, but the "+N more" count and the
        // top action still are.
        int n = Math.min(maxLines, threats.size());
        for (int i = 0; i < n; i++) {
            ThreatRanker.Threat t = threats.get(i);
            // Headline prominent, before effector.
            sb.append(String.format(Locale.US, "\n%d. %-7s %s %s  —  %s",
                    i + 1, "[" + t.urgency + "]", trendArrow(t.trend), t.headline, t.why));
        }
        if (threats.size() > n) {
            sb.append(String.format(Locale.US, "\n(+%d more)", threats.size() - n));
        }
        // Action and effector always come from the top-ranked threat, and only when the list is
        // non-empty.
        sb.append("\n→ ").append(threats.get(0).action);
        sb.append("\n⚙ ").append(threats.get(0).effector); // effector lane
        return sb.toString();
    }

    /** Single best threat, or null if quiet. */
    public ThreatRanker.Threat top(long nowMs) {
        // The full picture is rebuilt on every call.
        List<ThreatRanker.Threat> t = threats(nowMs);
        return t.isEmpty() ? null : t.get(0);
    }

    /** Clears the detection buffer. */
    void clear() { synchronized (recent) { recent.clear(); } }
}

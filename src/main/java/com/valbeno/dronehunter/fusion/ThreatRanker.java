package com.valbeno.dronehunter.fusion;

import com.valbeno.dronehunter.bus.BusDetection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Threat ranker and operator-advice engine: a pure, dependency-free function over the fused
 * contacts. It groups contacts by target, then scores, headlines, advises, trends and
 * recommends an effector for each target.
 *
 * <ul>
 *   <li><b>Severity</b> scales the base of the priority score.</li>
 *   <li><b>Confidence</b> is 0.0-1.0, or negative when the signal class has no confidence
 *       metric.</li>
 *   <li><b>Corroboration</b> is the count of distinct sensor modalities seen for a target;
 *       advice and effector recommendations only escalate when it is two or more.</li>
 * </ul>
 *
 * <p>The output is a list of {@link Threat}s sorted by priority, highest first.
 */
public final class ThreatRanker {

    /** Age (ms) beyond which a contact drops out of the picture. */
    static final long STALE_MS = 60_000L;

    private ThreatRanker() {}

    /**
     * One fused target as the ranker sees it: a thin, pure view over a {@link BusDetection}
     * plus the number of sensor modalities corroborating it.
     */
    public static final class Contact {
        /** Fused-target key: the detection's identifier when set. */
        public final String targetKey;
        /** The detection type; drives labels, advice and effector recommendation. */
        public final BusDetection.Type type;
        /** Current severity; {@code LOW} when none was given. */
        public final BusDetection.Severity severity;
        /** 0.0-1.0, or negative when the signal class has no confidence metric. */
        public final float confidence;
        /** Distinct sensor modalities corroborating this target (at least 1). */
        public final int corroboratingModalities;
        /** World bearing in degrees, or {@link Double#NaN} when unknown. */
        public final double bearingDeg;
        /** Estimated range in metres, or {@link Double#NaN}. */
        public final double distanceM;
        /** Measured radial closing speed in m/s, or {@link Double#NaN} when not tracked. */
        public final double closingMps;
        /** Most-recent event time for this target. */
        public final long timestampMs;
        /** Construct a contact view. */
        public Contact(String targetKey, BusDetection.Type type, BusDetection.Severity severity, float confidence,
                       int corroboratingModalities, double bearingDeg, double distanceM, double closingMps,
                       long timestampMs, String label) {
            // A missing severity becomes LOW, so priority() can always read severity.value.
            this.targetKey = targetKey; this.type = type; this.severity = severity == null ? BusDetection.Severity.LOW : severity;
            // A count below 1 is raised to 1, so every contact counts at least its own sensor.
            this.confidence = confidence; this.corroboratingModalities = Math.max(1, corroboratingModalities);
            this.bearingDeg = bearingDeg; this.distanceM = distanceM; this.closingMps = closingMps; this.timestampMs = timestampMs;
            this.label = label == null ? "" : label;
        }

        /** The operator-facing human label. */
        public final String label;

        /**
         * Build from a {@link BusDetection}, with the track's corroboration count. Without an
         * identifier the key falls back to the type plus the bearing rounded to 15 degrees.
         */
        public static Contact of(BusDetection d, int corroborating) {
            // Detections without an identifier share a key per type and 15-degree sector. For
            // example, a 100 degree bearing rounds to 105, giving "TYPE@105".
            final String key = (d.getIdentifier() != null && !d.getIdentifier().isEmpty())
                    ? d.getIdentifier()
                    : d.getType().name() + "@" + (Double.isNaN(d.getBearingOrNaN()) ? "?" : (int) (Math.round(d.getBearingOrNaN() / 15d) * 15));
            // Closing speed is always NaN here. Contacts built this way never get an ETA, a RISING
            // trend or a closing-speed score.
            return new Contact(key, d.getType(), d.getSeverity(), d.getConfidence(),
                    corroborating, d.getBearingOrNaN(), d.getDistanceMeters(), Double.NaN,
                    d.getTimestampMs(), d.getLabel() != null ? d.getLabel() : d.getSummary());
        }
    }

    /** One ranked threat card as the UI renders it — a pure, JVM-testable value. */
    public static final class Threat {
        public final String key;            // target key
        public final double priority;       // 0 (nominal) .. 100 (critical)
        public final String urgency;        // NOMINAL | WATCH | ATTEND
        public final String headline;       // "Drone control link · 250 m · NE · ETA 45s"
        public final String why;            // the heuristic's drivers, surfaced honestly
        public final String action;         // recommendation text
        public final String trend;          // STEADY | RISING | FADING
        public final String effector;       // recommended effector (see recommendEffector)
        public final Contact best;          // the contact this card describes
        public final int contactCount;      // how many events for this target
        Threat(String key, double priority, String urgency, String headline, String why,
               String action, String trend, String effector, Contact best, int contactCount) {
            this.key = key; this.priority = priority; this.urgency = urgency;
            this.headline = headline; this.why = why; this.action = action; this.trend = trend;
            this.effector = effector; this.best = best; this.contactCount = contactCount;
        }
    }

    /**
     * FADING if the latest event is more than 30 s old, RISING if the measured closing rate
     * exceeds 0.5 m/s, else STEADY.
     */
    static String trendOf(Contact c, long now) {
        // Checked first, so an old contact reads FADING even while closing. Contacts between 30 s
        // and 60 s old are still ranked.
        if (now - c.timestampMs > 30_000)                 return "FADING";
        // Uses the same 0.5 m/s threshold as timeToCloseSec, so a closing contact with a known
        // range shows both RISING and an ETA.
        if (!Double.isNaN(c.closingMps) && c.closingMps > 0.5) return "RISING";
        return "STEADY";
    }

    /**
     * The recommended effector for this contact. Control-link detections always get the RF
     * takedown advice; the other classes only escalate when {@code engagementAllowed}.
     */
    static String recommendEffector(Contact c, boolean engagementAllowed) {
        switch (c.type) {
            // Control-link types ignore engagementAllowed and always get the takedown advice.
            case CROSSFIRE_FHSS: case MAVLINK_FRAME:
                return "RF C2 takedown / directional jam (per ROE) — control link present";
            case BLE_REMOTE_ID: case WIFI_REMOTE_ID:
                return engagementAllowed ? "Locate pilot via Remote-ID; RF takedown (per ROE)" : "Confirm Remote-ID track; cue RF/optical";
            case ACOUSTIC_TURBINE_UAV: case ACOUSTIC_PISTON_UAV: case ACOUSTIC_ENGINE_AIRCRAFT:
                return engagementAllowed ? "Alert air defense; hand to EW/kinetic per ROE" : "Cue directional RF + optical to confirm before any action";
            case ACOUSTIC_DRONE:
                return engagementAllowed ? "Cue RF takedown; get visual ID" : "Cue directional RF/optical — do not act on sound alone";
            default:
                return "Observe; cue an independent sensor to confirm";
        }
    }

    /**
     * Heuristic operator advice — pure &amp; testable, branches on {@code (type, corroboration,
     * ETA-seconds)}. Single-modality acoustic is a cue to corroborate; corroborated + closing
     * is an action to attend.
     */
    static String recommend(Contact c, int corrob, double etaSec) {
        // An ETA of -1 (unknown) is never hot. Only arrival in under a minute counts.
        final boolean closingHot = etaSec > 0 && etaSec < 60;
        final boolean uncorroborated = corrob < 2;
        final boolean acousticOnly = (c.type == BusDetection.Type.ACOUSTIC_DRONE
                || c.type == BusDetection.Type.ACOUSTIC_ENGINE_AIRCRAFT
                || c.type == BusDetection.Type.ACOUSTIC_PISTON_UAV
                || c.type == BusDetection.Type.ACOUSTIC_TURBINE_UAV);
        // Must stay ahead of the generic single-source check, or acoustic cues would get the
        // weaker VERIFY advice.
        if (uncorroborated && acousticOnly) return "CORROBORATE — sound alone; cue RF / Remote-ID or get eyes on before acting";
        if (uncorroborated)                 return "VERIFY — single source; hold for a second sensor to confirm";
        if (closingHot)                     return "PRIORITISE — corroborated and closing; ready a response, get visual";
        if (etaSec > 0)                     return "TRACK — corroborated and approaching; confirm heading and altitude";
        return "TRACK — corroborated; monitor for movement";
    }

    /**
     * Build the ranked threat list from the fused contacts. Drops stale contacts, groups by
     * {@code targetKey}, scores each group and returns cards sorted by {@code priority}
     * descending.
     */
    public static List<Threat> rank(List<Contact> contacts, long now) {
        // Group events by fused target.
        final Map<String, List<Contact>> groups = new LinkedHashMap<>();
        for (Contact c : contacts) {
            // Null entries are skipped. A contact exactly 60 s old is still kept, with the full
            // 40% decay.
            if (c == null || now - c.timestampMs > STALE_MS) continue;   // gone from the picture
            groups.computeIfAbsent(c.targetKey, k -> new ArrayList<>()).add(c);
        }

        final List<Threat> out = new ArrayList<>();
        for (Map.Entry<String, List<Contact>> e : groups.entrySet()) {
            // The representative event for this target: highest priority among its events.
            Contact best = null; double bestScore = -1;
            int maxCorrob = 0;
            for (Contact c : e.getValue()) {
                final double s = priority(c, now);
                if (s > bestScore) { bestScore = s; best = c; }
                // The gate for advice and effector uses the highest corroboration among all of the
                // target's events, not just that of the best event. why() prints only the best
                // event's count.
                maxCorrob = Math.max(maxCorrob, c.corroboratingModalities);
            }
            if (best == null) continue;

            // Multi-event targets get a small boost (persistence), capped so it can't mask a
            // single fresh critical.
            final int n = e.getValue().size();
            // Persistence bonus of 3 per extra event, capped at 10: one event adds 0, two add 3,
            // four add 9, and five or more add 10.
            final double small = Math.min(10.0, (n - 1) * 3.0);
            final double priority = Math.min(100d, bestScore + small);

            final double eta = timeToCloseSec(best);
            final String action = recommend(best, maxCorrob, eta);
            final String trend = trendOf(best, now);
            // Non-control-link classes only get engagement advice once two or more modalities
            // agree.
            final String effector = recommendEffector(best, /* engagement allowed only with corroboration */ maxCorrob >= 2);
            // The card stores the rounded priority, while urgencyOf receives the unrounded value.
            out.add(new Threat(e.getKey(), round1(priority), urgencyOf(priority),
                    headline(best), why(best, n), action, trend, effector, best, n));
        }

        // Rank: highest priority first.
        out.sort((a, b) -> Double.compare(b.priority, a.priority));
        return out;
    }

    /**
     * Additive, capped priority — bounded [0,100] by construction.
     *
     * <pre>priority = decayed( severity(0-40) + confidence(0-20) + modality(0-24) + proximity(0-10 +0-6) )</pre>
     *
     * The decay is linear with age, lowering a contact by up to 40% at 60 s so fresh contacts
     * surface first.
     */
    static double priority(Contact c, long now) {
        final double severity      = (c.severity.value / 4.0) * 40.0;                        // 0..40
        // An unknown (negative) confidence scores a fixed 8, the same as a reported 0.4.
        final double confidence    = c.confidence >= 0 ? c.confidence * 20.0 : 8.0;          // 0..20 (8 when unknown)
        // Corroboration 1 gives 0, 2 gives 12, and 3 or more gives 24. The constructor's floor of
        // 1 keeps this term from going negative.
        final double modality      = Math.min(24.0, (c.corroboratingModalities - 1) * 12.0); // 0,12,24
        double proximity           = 0;
        if (!Double.isNaN(c.distanceM)) {
            // Linear inside 1 km: 250 m scores 7.5, and 1 km or more scores 0.
            proximity += Math.max(0, (1.0 - Math.min(1.0, c.distanceM / 1000.0)) * 10.0);    // 0..10 inside 1 km
        }
        if (!Double.isNaN(c.closingMps) && c.closingMps > 0) {
            // 2.5 m/s closing scores 3. Anything from 5 m/s up scores the full 6.
            proximity += Math.min(6.0, (c.closingMps / 5.0) * 6.0);                           // 0..6, saturates at 5 m/s
        }
        final double raw = severity + confidence + modality + proximity;
        // Age maps linearly to 0..1 and is clamped, so a future timestamp never boosts the score.
        // At 30 s, decay is 0.5 and the factor is 1 - 0.4*0.5 = 0.8.
        final double decay = Math.max(0.0, Math.min(1.0, (now - c.timestampMs) / 60_000.0));
        // Example: severity 40 + confidence 0.9*20 = 18 + two modalities 12 + 250 m proximity 7.5
        // gives a raw score of 77.5. At 30 s old that becomes 62.0.
        return Math.max(0d, Math.min(100d, raw * (1.0 - 0.4 * decay)));
    }

    /** label + range + compass bearing + ETA or closing. */
    static String headline(Contact c) {
        final StringBuilder sb = new StringBuilder(shortLabel(c));
        // A zero or negative range is left out. At 1 km and above the range switches to km with
        // one decimal: 1500 gives "1.5 km".
        if (!Double.isNaN(c.distanceM) && c.distanceM > 0) {
            sb.append(" · ").append(c.distanceM >= 1000
                    ? String.format(Locale.US, "%.1f km", c.distanceM / 1000.0)
                    : String.format(Locale.US, "%.0f m", c.distanceM));
        }
        if (!Double.isNaN(c.bearingDeg)) sb.append(" · ").append(compass(c.bearingDeg));
        final double eta = timeToCloseSec(c);
        // "closing" appears only when no ETA could be computed, which in practice means range is
        // unknown.
        if (eta > 0) sb.append(" · ETA ").append(etaStr(eta));
        else if (!Double.isNaN(c.closingMps) && c.closingMps > 0.5) sb.append(" · closing");
        return sb.toString();
    }

    /** Seconds until the contact reaches us, or -1 when range or closing speed is unknown or too low. */
    static double timeToCloseSec(Contact c) {
        // Speeds at or below 0.5 m/s count as not closing. Example: 250 m at 5 m/s gives an ETA of
        // 50 s.
        if (Double.isNaN(c.distanceM) || Double.isNaN(c.closingMps) || c.closingMps <= 0.5) return -1;
        return c.distanceM / c.closingMps;
    }

    static String etaStr(double sec) {
        // Under 90 s the ETA is shown in seconds, otherwise in whole minutes: 45 gives "45s" and
        // 300 gives "5 min".
        return sec < 90 ? String.format(Locale.US, "%.0fs", sec)
                        : String.format(Locale.US, "%.0f min", sec / 60.0);
    }

    /** Honest breakdown of the heuristic's drivers + evidence count. */
    static String why(Contact c, int n) {
        final StringBuilder sb = new StringBuilder();
        // Corroboration also gates the advice and effector recommendation.
        if (c.corroboratingModalities >= 2) {
            sb.append(c.corroboratingModalities).append(" independent sources");
        } else {
            sb.append("single source — uncorroborated");
        }
        // A negative confidence is omitted rather than printed as a percentage.
        if (c.confidence >= 0) sb.append(String.format(Locale.US, " · %.0f%%", c.confidence * 100.0));
        if (n > 1) sb.append(" · ").append(n).append(" hits");
        return sb.toString();
    }

    // ---------- sensor-coverage awareness ----------------------------------

    /**
     * Honest sensor-coverage summary for the operator — which sensing modalities the node covers,
     * which it is blind to, and the chief degrading conditions, stated plainly.
     * Pure &amp; testable: the caller supplies what the node really has/sees.
     */
    public static String coverageLine(Coverage c) {
        final List<String> have = new ArrayList<>();
        final List<String> missing = new ArrayList<>();
        // Acoustic is listed, as covered or blind, only when a microphone is fitted. RF, Remote-ID
        // and fleet are always listed one way or the other.
        if (c.acousticFitted) (c.acoustic ? have : missing).add("acoustic");
        (c.rf ? have : missing).add("RF");
        (c.remoteId ? have : missing).add("Remote-ID");
        (c.fleet ? have : missing).add("fleet");
        // Optical is only ever reported as covered, never as blind.
        if (c.optical) have.add("optical");
        final StringBuilder sb = new StringBuilder("Watching: ").append(have.isEmpty() ? "NOTHING" : String.join("+", have));
        if (!missing.isEmpty()) {
            sb.append("  ·  BLIND: ").append(String.join(", ", missing));
            // The sound hint is added only when a fitted microphone is not hearing.
            if (c.acousticFitted && !c.acoustic) sb.append(" (engine/rotor sound)");
        }
        final List<String> degraded = new ArrayList<>();
        if (!c.gpsFix) degraded.add("GPS no-fix (bearing/range unreliable)");
        // SDR noise is reported only when RF sensing is on.
        if (c.sdrNoisy && c.rf) degraded.add("RF noisy (reduced sensitivity)");
        if (!degraded.isEmpty()) sb.append("  ·  DEGRADED: ").append(String.join(", ", degraded));
        return sb.toString();
    }

    /** What the node has/sees + its condition. Defaults assume GPS fix, a quiet SDR and a fitted microphone. */
    public static final class Coverage {
        /**
         * Defaults give a clean line for GPS and RF, and include acoustic in the summary.
         */
        public boolean gpsFix = true, sdrNoisy = false, acousticFitted = true;
        public boolean acoustic, rf, remoteId, fleet, optical;
        public Coverage() {}
        public Coverage(boolean acoustic, boolean rf, boolean remoteId, boolean fleet, boolean optical) {
            this.acoustic = acoustic; this.rf = rf; this.remoteId = remoteId; this.fleet = fleet; this.optical = optical;
        }
        /** Whether a microphone is fitted; without one, acoustic is left out of the coverage line. */
        public Coverage acousticFitted(boolean fitted) { this.acousticFitted = fitted; return this; }
        public Coverage degraded(boolean gpsFix, boolean sdrNoisy) { this.gpsFix = gpsFix; this.sdrNoisy = sdrNoisy; return this; }
    }

    static String shortLabel(Contact c) {
        switch (c.type) {
            case CROSSFIRE_FHSS:  return "Drone control link";
            case MAVLINK_FRAME:   return "Drone control link";
            case BLE_REMOTE_ID:   return "Drone (Remote-ID)";
            case WIFI_REMOTE_ID:  return "Drone (Remote-ID)";
            case ACOUSTIC_DRONE:         return "Multirotor drone (acoustic)";
            case ACOUSTIC_TURBINE_UAV:   return "Turbine UAV (acoustic)";
            case ACOUSTIC_PISTON_UAV:    return "Piston UAV (acoustic)";
            case ACOUSTIC_ENGINE_AIRCRAFT: return "Engine aircraft (acoustic)";
            case NETWORK_THREAT:  return "Network threat";
            // Fallback for types without a fixed wording: the contact label, or else the enum
            // name.
            default: return (c.label != null && !c.label.isEmpty()) ? c.label : c.type.name();
        }
    }

    /** Bearing &rarr; 8-point compass word. */
    static String compass(double deg) {
        final String[] d = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Normalises negative and over-360 bearings into 0..360 first. Rounding can give 8 near
        // north, and the final % 8 wraps that to N: -10 becomes 350, 350/45 = 7.78, which rounds
        // to 8 and gives index 0, "N".
        final int idx = (int) Math.round((((deg % 360) + 360) % 360) / 45.0) % 8;
        return d[idx];
    }

    /**
     * Rounds to one decimal: 59.96 becomes 60.0.
     */
    static double round1(double v) { return Math.round(v * 10.0) / 10.0; }

    /** Map a priority to ATTEND / WATCH / NOMINAL — the UI's scannable shorthand. */
    public static String urgencyOf(double priority) {
        // Both thresholds are inclusive: exactly 60 is ATTEND, and exactly 35 is WATCH.
        return priority >= 60 ? "ATTEND" : priority >= 35 ? "WATCH" : "NOMINAL";
    }
}

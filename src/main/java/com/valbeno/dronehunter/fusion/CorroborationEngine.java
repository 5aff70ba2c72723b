package com.valbeno.dronehunter.fusion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Log-likelihood–ratio Bayesian fusion for ONE threat asset, with correlated
 * evidence discounted so corroboration is not inflated by shared signal chains.
 * Pure Java — no Android APIs.
 *
 * <h3>The corroboration model</h3>
 * Every sensor that reports on the asset contributes an observation of some
 * modality. Evidence is expressed as a log-likelihood ratio so updates are
 * additive:
 *
 * <pre>
 *   posterior_logit = prior_logit + Σ llr_i          (capped at ±MAX_ABS_LLR each)
 *   P(drone | evidence) = 1 / (1 + e^-posterior_logit)
 * </pre>
 *
 * <h3>Correlation discounting</h3>
 * Evidence is grouped by {@link Modality#independence} (which physically
 * independent channel it rides on — acoustic, RF-emission, network-report,
 * optical, cooperative). Within a class the contributions share a common mode,
 * so the effective sum is computed as a diminishing-returns sum (full weight for
 * the strongest report, geometrically attenuated for the rest, see
 * {@link #WITHIN_CLASS_DECAY}). Across classes there is NO discounting:
 * independent channels genuinely corroborate.
 *
 * <h3>Limits</h3>
 * LLRs and the discount weights are explicit, tunable ordering priors — not
 * measured likelihood ratios.
 *
 * <h3>Windowing</h3>
 * Evidence decays: entries older than {@link #WINDOW_MS} are dropped on every
 * {@link #add}/{@link #assess} so a stale burst cannot pin probability high.
 */
public final class CorroborationEngine {

    /** The independent channel classes we discount WITHIN only. */
    public enum Independence {
        ACOUSTIC,        // propeller / structure / engine signature
        RF_EMISSION,     // any RF radiation: control link, Remote ID, spectrum energy
        NETWORK_REPORT,  // a fleet phone / remote sensor's claimed contact
        OPTICAL,         // video tracker
        COOPERATIVE      // transponder with a claimed identity (ADS-B aircraft)
    }

    /** Concrete evidence sources, each mapped to an independence class. */
    public enum Modality {
        ACOUSTIC_ROTOR(Independence.ACOUSTIC),
        ACOUSTIC_MULTIROTOR_STRUCTURE(Independence.ACOUSTIC),
        ACOUSTIC_ENGINE(Independence.ACOUSTIC),
        RF_CONTROL_LINK(Independence.RF_EMISSION),     // control link telemetry
        RF_REMOTE_ID(Independence.RF_EMISSION),        // Remote ID broadcast
        RF_ENERGY(Independence.RF_EMISSION),           // unattributed spectrum energy
        FLEET_SENSOR(Independence.NETWORK_REPORT),     // fleet-phone / sensor contact
        C2_REPORT(Independence.NETWORK_REPORT),        // C2 report
        VISUAL(Independence.OPTICAL),
        ADSB_AIRCRAFT(Independence.COOPERATIVE);

        public final Independence independence;
        Modality(Independence i) { this.independence = i; }
    }

    /** One piece of evidence. */
    public static final class Evidence {
        public final Modality modality;
        /** Signed log-likelihood ratio, already capped at ±{@link #MAX_ABS_LLR}. */
        public final double llr;
        public final long timestampMs;
        public final String detail;

        public Evidence(Modality modality, double llr, long timestampMs, String detail) {
            this.modality = modality;
            this.llr = llr;
            this.timestampMs = timestampMs;
            this.detail = detail == null ? "" : detail;
        }
    }

    /** Result of an assessment pass. */
    public static final class Assessment {
        /** Posterior P(DRONE | evidence), 0..1. */
        public final double probability;
        /** Posterior logit (debug aid). */
        public final double totalLlr;
        /** Number of independence classes whose positive contribution reaches
         *  {@link #MIN_CLASS_LLR_TO_COUNT}. */
        public final int corroboratingClasses;
        /** True when any class has a net negative contribution. */
        public final boolean contradicted;
        /** One short token per contributing class, e.g. "acoustic+1.6(2)". */
        public final List<String> contributions;

        Assessment(double probability, double totalLlr, int corroboratingClasses,
                   boolean contradicted, List<String> contributions) {
            this.probability = probability;
            this.totalLlr = totalLlr;
            this.corroboratingClasses = corroboratingClasses;
            this.contradicted = contradicted;
            // assess hands over a fresh list and keeps no reference to it, so this read-only view
            // does not change after construction.
            this.contributions = Collections.unmodifiableList(contributions);
        }

        /** Single name-the-evidence string, e.g.
         *  "74% · 2 independent sources [acoustic+1.6(2), rf_emission+1.1(1)]". */
        public String explain() {
            StringBuilder sb = new StringBuilder();
            // Locale.US keeps the number format the same on every device locale; the percentage is
            // rounded to whole numbers.
            sb.append(String.format(Locale.US, "%.0f%%", probability * 100.0));
            if (contradicted) sb.append(" · CONTRADICTED");
            else if (corroboratingClasses >= 2) sb.append(String.format(Locale.US,
                    " · %d independent sources", corroboratingClasses));
            else sb.append(" · single source");
            if (!contributions.isEmpty()) {
                sb.append(" [").append(String.join(", ", contributions)).append(']');
            }
            return sb.toString();
        }
    }

    /** Freshness window — 30 s. */
    public static final long WINDOW_MS = 30_000L;

    /** Per-evidence cap, ±3 nats. */
    public static final double MAX_ABS_LLR = 3.0;

    /** Prior logit used when callers do not supply one: logit(0.02) ≈ −3.9. */
    public static final double PRIOR_UNCONDITIONAL = -3.9;

    /** Prior logit for an actual contact track: logit(0.18) ≈ −1.5, below 50 %
     *  so a one-modality contact is not called confident on its own. */
    public static final double PRIOR_CONTACT = -1.5;

    /** A class whose positive contribution is below this carries too little
     *  weight to count as a distinct corroborating source. */
    private static final double MIN_CLASS_LLR_TO_COUNT = 0.3;

    /** Within-class diminishing-returns decay. Sorted by strength descending,
     *  the k-th strongest same-class report contributes llr·γ^k. 0.5 means a
     *  second same-class report adds half, a third a quarter. */
    private static final double WITHIN_CLASS_DECAY = 0.5;

    private final List<Evidence> evidence = new ArrayList<>();
    private final double priorLlr;

    /** @param priorLlr the logit of the prior P(DRONE) before any evidence. */
    public CorroborationEngine(double priorLlr) {
        this.priorLlr = priorLlr;
    }

    public CorroborationEngine() {
        this(PRIOR_UNCONDITIONAL);
    }

    /** Confidence → capped LLR: llr = logit(conf) clamped to ±{@link #MAX_ABS_LLR}.
     *  A confidence below 0.5 maps to a NEGATIVE llr. */
    public static double confidenceToLlr(double confidence) {
        // Clamping to [1e-6, 1 − 1e-6] keeps the log finite at 0 and 1. Examples: 0.9 → ln 9 ≈
        // +2.2, 0.2 → ln 0.25 ≈ −1.4, and 0.99 → ln 99 ≈ 4.6, which is capped to 3.0. A NaN
        // confidence comes out as NaN and is then dropped by add.
        double c = Math.max(1e-6, Math.min(1.0 - 1e-6, confidence));
        double logit = Math.log(c / (1.0 - c));
        return Math.max(-MAX_ABS_LLR, Math.min(MAX_ABS_LLR, logit));
    }

    /** Add one piece of evidence. {@code llr} is capped at ±{@link #MAX_ABS_LLR}. */
    public synchronized void add(Modality modality, double llr, long nowMs, String detail) {
        // A null modality or NaN llr is dropped without error, so a NaN confidence or weight never
        // reaches the sum. An infinite llr is kept and clamped to ±MAX_ABS_LLR.
        if (modality == null || Double.isNaN(llr)) return;
        double capped = Math.max(-MAX_ABS_LLR, Math.min(MAX_ABS_LLR, llr));
        evidence.add(new Evidence(modality, capped, nowMs, detail));
        // Pruning on every add bounds the list to what arrived within WINDOW_MS of this call's
        // nowMs.
        prune(nowMs);
    }

    /** Add confidence evidence (maps through {@link #confidenceToLlr}). */
    public void addConfidence(Modality modality, double confidence, long nowMs, String detail) {
        add(modality, confidenceToLlr(confidence), nowMs, detail);
    }

    /** Trust-weighted confidence evidence. The weight (clamped to 0..1) scales
     *  the LLR before it is added. */
    public void addConfidence(Modality modality, double confidence, double weight,
                              long nowMs, String detail) {
        double w = Math.max(0.0, Math.min(1.0, weight));
        // The weight scales the logit, not the probability: confidence 0.9 at weight 0.5 gives
        // 2.2·0.5 ≈ 1.1, worth about 0.75. Weight 0 yields llr 0, which is stored but ignored by
        // assess.
        add(modality, confidenceToLlr(confidence) * w, nowMs, detail);
    }

    public synchronized void clear() { evidence.clear(); }

    /** Number of evidence entries currently retained (post-prune is not forced). */
    public synchronized int size() { return evidence.size(); }

    private void prune(long nowMs) {
        // The test is strictly greater, so an entry exactly WINDOW_MS old is kept. A timestamp
        // later than nowMs gives a negative age and is kept.
        evidence.removeIf(e -> nowMs - e.timestampMs > WINDOW_MS);
    }

    /**
     * Score the retained (fresh) evidence. Positive and negative llrs are summed
     * separately per independence class, each discounted within the class; a net
     * negative class marks the result as contradicted. The per-class tokens carry
     * the evidence count so "2 acoustic reports" is distinguishable from
     * "1 acoustic report".
     */
    public synchronized Assessment assess(long nowMs) {
        prune(nowMs);
        // Group evidence by independence class, split by sign.
        Map<Independence, List<Evidence>> byClass = new EnumMap<>(Independence.class);
        Map<Independence, List<Evidence>> negByClass = new EnumMap<>(Independence.class);
        for (Evidence e : evidence) {
            // An llr of exactly zero lands in neither map, so it affects no class, count or token.
            // Positive and negative entries of one class are discounted separately, so opposing
            // reports do not cancel inside the decay.
            if (e.llr > 0) byClass.computeIfAbsent(e.modality.independence, k -> new ArrayList<>()).add(e);
            else if (e.llr < 0) negByClass.computeIfAbsent(e.modality.independence, k -> new ArrayList<>()).add(e);
        }

        double totalLlr = priorLlr;
        List<String> tokens = new ArrayList<>();
        int classesWithPositive = 0;

        // Positive evidence: within-class discounted, cross-class additive.
        for (Map.Entry<Independence, List<Evidence>> en : byClass.entrySet()) {
            double contribution = discountedSum(en.getValue());
            if (contribution <= 0) continue;
            // A class below MIN_CLASS_LLR_TO_COUNT still adds its llr to the total but is not
            // counted, so two weak classes can still read as "single source".
            if (contribution >= MIN_CLASS_LLR_TO_COUNT) classesWithPositive++;
            totalLlr += contribution;
            tokens.add(describe(en.getKey(), en.getValue(), contribution));
        }

        // Negative evidence: discounted the same way, pulls the posterior down
        // and flags the assessment as contradicted.
        boolean contradicted = false;
        for (Map.Entry<Independence, List<Evidence>> en : negByClass.entrySet()) {
            double contribution = discountedSum(en.getValue());
            if (contribution >= 0) continue;
            // Any net negative class flags the result, even when positive classes outweigh it;
            // explain() then prints CONTRADICTED instead of the source count.
            contradicted = true;
            totalLlr += contribution;
            tokens.add(describe(en.getKey(), en.getValue(), contribution));
        }

        // Example with PRIOR_CONTACT: −1.5 + acoustic 1.5 + rf_emission 1.1 gives a logit of 1.1,
        // so 1/(1+e^−1.1) ≈ 0.75.
        double probability = 1.0 / (1.0 + Math.exp(-totalLlr));
        return new Assessment(probability, totalLlr, classesWithPositive, contradicted, tokens);
    }

    /** Diminishing-returns sum: sort by |llr| descending, geometrically decay. */
    private static double discountedSum(List<Evidence> group) {
        List<Evidence> sorted = new ArrayList<>(group);
        // Ordering by magnitude gives the strongest report full weight for either sign. Example:
        // [0.4, 1.0, 0.8] sorts to 1.0, 0.8, 0.4 and sums 1.0 + 0.8·0.5 + 0.4·0.25 = 1.5. The
        // weights add up to less than 2 and each entry is capped at ±MAX_ABS_LLR, so one class
        // stays within ±6.0.
        sorted.sort((a, b) -> Double.compare(Math.abs(b.llr), Math.abs(a.llr)));
        double sum = 0, weight = 1.0;
        for (Evidence e : sorted) {
            sum += e.llr * weight;
            weight *= WITHIN_CLASS_DECAY;
        }
        return sum;
    }

    /** e.g. "acoustic+1.6(2)" = 2 acoustic reports contributing +1.6 net. */
    private static String describe(Independence cls, List<Evidence> group, double net) {
        // "%+.1f" always prints the sign, so the positive and negative tokens of one class stay
        // distinct, e.g. acoustic+1.6(2) and acoustic-0.7(1). The count covers only that sign
        // group.
        return String.format(Locale.US, "%s%+.1f(%d)",
                cls.name().toLowerCase(Locale.US), net, group.size());
    }

    /** How many independent classes currently count as corroborating. */
    public synchronized int corroboratingSourceCount(long nowMs) {
        // This runs a full assess, pruning included; the monitor is reentrant, so calling the
        // synchronized assess from here does not block.
        return assess(nowMs).corroboratingClasses;
    }
}

package com.valbeno.dronehunter.fusion;

import com.valbeno.dronehunter.bus.BusDetection;
import com.valbeno.dronehunter.bus.DetectionBus;
import com.valbeno.dronehunter.model.Detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Observation fusion: collapses per-demodulator noise and corroborates across
 * modalities. Pure Java — no Android APIs — so the de-dup / corroboration logic
 * is unit-testable off-device.
 *
 * <p>Three layers:
 *
 * <ol>
 *   <li><b>De-dup / track fusion</b> — decoded devices are tracked on their
 *       stable identifier. Un-decoded spectrum energy is suppressed until the
 *       same frequency bucket has been seen {@link #ISM_MIN_SIGHTINGS} times
 *       within {@link #ISM_WINDOW_MS}; at that point an unknown-emitter event
 *       is posted.
 *   <li><b>Cross-modality corroboration</b> — drone control links seen while a
 *       Remote ID broadcast is recent are raised to at least MEDIUM; with no
 *       recent Remote ID they are escalated to HIGH and noted as uncooperative.
 *   <li><b>Learn the background</b> — repeated, long-stable energy below HIGH
 *       severity is added to a benign baseline that is then suppressed; HIGH and
 *       above is never auto-suppressed.
 * </ol>
 */
public final class FusionEngine {

    public enum Verdict { EMIT, SUPPRESS }

    public static FusionEngine get() { return INST; }

    // ── tunables ─────────────────────────────────────────────────────────────
    private static final long FREQ_BUCKET_HZ = 25_000L;
    /** An un-decoded energy blob is only passed on once it proves persistent. */
    private static final int  ISM_MIN_SIGHTINGS = 3;
    private static final long ISM_WINDOW_MS = 90_000L;
    /** A Remote ID / ADS-B sighting counts as recent for this long. */
    private static final long COOP_TTL_MS = 60_000L;
    /** 20 min of stable recurrence → promote a band to benign baseline. */
    private static final long BENIGN_STABLE_MS = 20 * 60_000L;
    private static final int  BENIGN_MIN_COUNT = 40;
    private static final long SWEEP_INTERVAL_MS = 60_000L;
    /** Bound on per-device tracks. */
    private static final int  MAX_DEVICES = 8_000;
    /** Sweep immediately (rather than wait a full interval) when the table grows
     *  past this size. */
    private static final int  DEVICE_HIGH_WATER = MAX_DEVICES + 1024;

    /**
     * A single shared instance: evaluate and evaluateLegacy read and write the same tables.
     */
    private static final FusionEngine INST = new FusionEngine();

    private volatile boolean enabled = true;
    /** Offset added to wall-clock time; advanced by tests to age tracks. */
    private volatile long clockOffset = 0L;
    private volatile long lastSweepMs = 0L;

    private final Map<String, Long> coopDrones = new ConcurrentHashMap<>();
    private final Map<String, Long> coopAircraft = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<Long, Energy> energy = new ConcurrentHashMap<>();
    private final Set<String> benignIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> benignFreq = ConcurrentHashMap.newKeySet();

    private final AtomicInteger suppressedNoise = new AtomicInteger();
    private final AtomicInteger unknownEmitters = new AtomicInteger();
    private final AtomicInteger uncooperative = new AtomicInteger();

    private FusionEngine() {}

    public void setEnabled(boolean on) { enabled = on; }
    public boolean isEnabled() { return enabled; }

    /** Effective fusion time (wall-clock + offset) — one timebase for everything. */
    private long now() { return System.currentTimeMillis() + clockOffset; }

    /**
     * Evaluate an event and return a {@link Verdict}; on {@link Verdict#EMIT} the
     * event MAY have had its {@link BusDetection.Severity} raised (uncooperative
     * control links escalate to HIGH). Never throws — on any internal error the
     * event is EMITTED so a bug here can never black out detection.
     */
    public synchronized Verdict evaluate(BusDetection d) {
        // A disabled engine or a null event is always emitted.
        if (!enabled || d == null) return Verdict.EMIT;
        // Throwable also covers Errors. Any failure in sweeping, gating or posting yields EMIT,
        // never SUPPRESS.
        try {
        // Every timestamp comes from now(), so advancing clockOffset ages all tables together.
        long now = now();
        maybeSweep(now);
        switch (d.getType()) {
            // Cooperative tier: Remote ID broadcasts.
            case WIFI_REMOTE_ID:
            case BLE_REMOTE_ID:
                // Null or empty identifiers share the single key "rid", so anonymous broadcasts
                // occupy one entry.
                coopDrones.put(key(d.getIdentifier(), "rid"), now);
                return Verdict.EMIT;
            case ADSB_POSITION:
            case ADSB_CALLSIGN:
            case ADSB_VELOCITY:
            case ADSB_SURVEILLANCE:
            case ADSB_TCAS_RA:
                // Civil transponder traffic: remember the aircraft as recently seen.
                coopAircraft.put(key(d.getIdentifier(), "acft"), now);
                return Verdict.EMIT;
            // Drone control links that carry no Remote ID of their own: escalate
            // unless a Remote ID broadcast has been seen recently.
            case MAVLINK_FRAME:
            case CROSSFIRE_FHSS:
                return subtractCooperativeDrone(d, now);
            // Decoded tier: decoded devices dedup on their identifier.
            case RTL433_SIGNAL:
            case POCSAG_PAGER:
            case ACARS_MESSAGE:
            case ELT_BURST:
            case MODE_S_MIL:
            case STDC_EGC:
            case STDC_DISTRESS:
                return decodedDevice(d, now);
            case SDR_SIGNAL_GENERIC: {
                // GNSS jammer/spoofer alerts are always emitted.
                if (isGnssAlert(d.getModulation(), d.getLabel()))
                    return Verdict.EMIT;
                final boolean highRail = d.getSeverity() != null
                        && d.getSeverity().value >= BusDetection.Severity.HIGH.value;
                // highRail only bypasses the benign baseline. A HIGH event on a bucket seen fewer
                // than ISM_MIN_SIGHTINGS times is still suppressed by the recurrence gate. A null
                // severity counts as below HIGH.
                return energyGate(d.getFrequencyHz(), d.getRssiDbm(), now, !highRail);
            }
            default:
                return Verdict.EMIT;
        }
        } catch (Throwable t) {
            return Verdict.EMIT; // fail open — detection outcomes are sacrosanct
        }
    }

    /**
     * Fusion path for the {@link Detection} event model. Same gating as
     * {@link #evaluate}, keyed by serial number.
     */
    public synchronized Verdict evaluateLegacy(Detection d) {
        if (!enabled || d == null) return Verdict.EMIT;
        try {
        long now = now();
        maybeSweep(now);
        switch (d.getType()) {
            case WIFI_REMOTE_ID:
            case BLE_REMOTE_ID:
            case SDR_REMOTE_ID:
                coopDrones.put(key(d.getSerialNumber(), "rid"), now);
                return Verdict.EMIT;
            case ADS_B:
                coopAircraft.put(key(d.getSerialNumber(), "acft"), now);
                return Verdict.EMIT;
            case SDR_SIGNAL:
            case SDR_GPS_TRACKER: {
                // GNSS jammer/spoofer alerts are always emitted.
                if (isGnssAlert(d.getModulationType(), d.getDeviceName()))
                    return Verdict.EMIT;
                // HIGH-or-above threats are never benign-suppressed.
                final boolean highRail = d.getThreatLevel() != null
                        && d.getThreatLevel().value >= Detection.ThreatLevel.HIGH.value;
                return energyGate(d.getFrequencyHz(), d.getRssi(), now, !highRail);
            }
            default:
                return Verdict.EMIT;
        }
        } catch (Throwable t) {
            return Verdict.EMIT; // fail open — detection outcomes are sacrosanct
        }
    }

    /**
     * True when a signal is a GNSS jammer/spoofer alert that the fusion layer
     * must never drop: a modulation starting with "GNSS", or a label starting
     * with "GNSS " that mentions JAMMER or SPOOF.
     */
    static boolean isGnssAlert(String modulation, String label) {
        if (modulation == null) modulation = "";
        if (label == null) label = "";
        // && binds tighter than ||. Any modulation starting with "GNSS" qualifies; a label needs
        // the "GNSS " prefix with its space and also JAMMER or SPOOF. Matching is case-sensitive.
        return modulation.startsWith("GNSS")
                || label.startsWith("GNSS ") && (label.contains("JAMMER") || label.contains("SPOOF"));
    }

    /**
     * Decide escalation for a drone-control emitter that carries no Remote ID
     * itself (MAVLink, Crossfire). With no recent Remote ID sighting it is
     * escalated to HIGH and flagged as uncooperative; otherwise it is raised to
     * at least MEDIUM.
     */
    private Verdict subtractCooperativeDrone(BusDetection d, long now) {
        // Any Remote ID entry from any identifier counts; nothing pairs it with this link. Recency
        // is tested against COOP_TTL_MS here, so the outcome does not depend on when the last
        // sweep ran.
        if (!anyRecent(coopDrones, now, COOP_TTL_MS)) {
            // This counts events, not distinct links.
            uncooperative.incrementAndGet();
            if (d.getSeverity() == null
                    || d.getSeverity().value < BusDetection.Severity.HIGH.value) {
                // The caller's event is changed in place; a severity already at or above HIGH is
                // left as it is.
                d.severity(BusDetection.Severity.HIGH);
            }
            d.notes(appendNote(d.getNotes(),
                    "UNCOOPERATIVE: drone control link with no Remote ID broadcast"));
        } else if (d.getSeverity() == null
                || d.getSeverity().value < BusDetection.Severity.MEDIUM.value) {
            d.severity(BusDetection.Severity.MEDIUM);
        }
        return Verdict.EMIT;
    }

    /** Dedup decoded-device tracks on a stable identifier; suppress learned ids. */
    private Verdict decodedDevice(BusDetection d, long now) {
        String id = d.getIdentifier();
        // With no identifier there is nothing to deduplicate on, so the event is emitted
        // untracked.
        if (id == null || id.isEmpty()) return Verdict.EMIT;
        // Learned ids are rejected before a track is created. Repeat sightings of tracked devices
        // are still emitted; the track only records counts, times and the latest label.
        if (benignIds.contains(id)) return Verdict.SUPPRESS;
        Device dev = devices.computeIfAbsent(id, k -> new Device());
        if (dev.count == 0) dev.first = now;
        dev.count++;
        dev.last = now;
        dev.label = d.getLabel();
        return Verdict.EMIT;
    }

    /**
     * Accumulate spectrum energy per coarse band; pass through only emitters that
     * have proven recurrence within a window. The first time a band reaches the
     * threshold an unknown-emitter event is posted.
     */
    private Verdict energyGate(long freqHz, float rssi, long now, boolean benignEligible) {
        // A non-positive frequency cannot be bucketed, so it is emitted without gating.
        if (freqHz <= 0) return Verdict.EMIT;
        // Integer division into 25 kHz buckets: 433 900 000 Hz and 433 920 000 Hz both map to
        // 17356 and share one counter.
        long key = freqHz / FREQ_BUCKET_HZ;
        // An already-learned benign band is suppressed before the counter is
        // touched, so it never inflates accumulators or trips the escalation.
        if (benignEligible && benignFreq.contains(key)) return Verdict.SUPPRESS;
        Energy e = energy.computeIfAbsent(key, kk -> new Energy());
        // A gap longer than ISM_WINDOW_MS restarts both the count and the first-seen time.
        // Promotion below therefore needs sightings with no gap over 90 s for more than 20 min.
        if (e.count == 0 || (now - e.last) > ISM_WINDOW_MS) { e.count = 0; e.first = now; }
        e.count++;
        e.last = now;
        e.rssi = rssi;

        if (e.count < ISM_MIN_SIGHTINGS) {
            suppressedNoise.incrementAndGet();
            return Verdict.SUPPRESS; // speculative recurrence → drop at the source
        }
        // The count passes ISM_MIN_SIGHTINGS only once per run, so one unknown-emitter event is
        // posted per band until its count restarts.
        if (e.count == ISM_MIN_SIGHTINGS) {
            postUnknownEmitter(freqHz, rssi); // persistent + undecoded = known-unknown
        }
        // Long-stable traffic below HIGH ages into the benign baseline.
        if (benignEligible && e.count >= BENIGN_MIN_COUNT
                && (now - e.first) > BENIGN_STABLE_MS) {
            // The promoting event itself is suppressed; later eligible events on this bucket stop
            // at the early benignFreq check, before the counter.
            benignFreq.add(key);
            return Verdict.SUPPRESS;
        }
        return Verdict.EMIT;
    }

    private void postUnknownEmitter(long freqHz, float rssi) {
        unknownEmitters.incrementAndGet();
        // Severity MEDIUM: a persistent but undecoded RF emission is worth a look,
        // not yet an alert.
        BusDetection u = new BusDetection(BusDetection.Type.FUSION_UNKNOWN_EMITTER)
                .label(String.format(Locale.US, "Unknown emitter %.3f MHz", freqHz / 1e6))
                .summary(String.format(Locale.US,
                        "Persistent RF on %.3f MHz that no demodulator decoded and no cooperative "
                                + "track explains — worth a look / direction-find.", freqHz / 1e6))
                .from("FusionEngine")
                .freq(freqHz).rssi(rssi)
                .modulation("undecoded")
                .identifier("unknown:" + (freqHz / FREQ_BUCKET_HZ))
                .severity(BusDetection.Severity.MEDIUM);
        // The post happens while this engine's monitor is held, because evaluate and
        // evaluateLegacy are synchronized.
        DetectionBus.get().post(u);
    }

    // ── maintenance ──────────────────────────────────────────────────────────

    /** Evict stale tracks. Returns the number of entries removed. Tests can call
     *  it to drive expiry deterministically. */
    public int sweep(long now) {
        lastSweepMs = now;
        int before = coopDrones.size() + coopAircraft.size() + devices.size() + energy.size();
        // Only these four tables are swept; benignIds and benignFreq persist until clearBenign.
        coopDrones.entrySet().removeIf(en -> now - en.getValue() > COOP_TTL_MS);
        coopAircraft.entrySet().removeIf(en -> now - en.getValue() > COOP_TTL_MS);
        // An idle bucket would restart its count on the next sighting anyway, so evicting it here
        // does not change verdicts.
        energy.entrySet().removeIf(en -> now - en.getValue().last > ISM_WINDOW_MS);
        // Devices are trimmed by count only, never by age; the least recently seen are removed
        // first.
        if (devices.size() > MAX_DEVICES) {
            // Drop the stalest devices down to the cap.
            List<Map.Entry<String, Device>> l = new ArrayList<>(devices.entrySet());
            l.sort((a, b) -> Long.compare(a.getValue().last, b.getValue().last));
            int excess = l.size() - MAX_DEVICES;
            for (int i = 0; i < excess; i++) devices.remove(l.get(i).getKey());
        }
        int after = coopDrones.size() + coopAircraft.size() + devices.size() + energy.size();
        return before - after;
    }

    private void maybeSweep(long now) {
        // lastSweepMs starts at 0, so the first evaluation sweeps. DEVICE_HIGH_WATER is 9 024
        // entries, and crossing it forces a sweep before the interval ends.
        if ((now - lastSweepMs) >= SWEEP_INTERVAL_MS || devices.size() > DEVICE_HIGH_WATER) {
            sweep(now);
        }
    }

    // ── receiver controls ────────────────────────────────────────────────────

    public void markBenignId(String id) { if (id != null) benignIds.add(id); }

    /**
     * Marking one frequency uses the same 25 kHz bucketing, so its whole bucket is silenced, but
     * only for events below HIGH.
     */
    public void markBenignFreq(long freqHz) { benignFreq.add(freqHz / FREQ_BUCKET_HZ); }

    public synchronized void clearBenign() { benignIds.clear(); benignFreq.clear(); }

    /** Drop the dedup/corroboration tables and counters; the benign baseline is kept. */
    public synchronized void reset() {
        // The benign sets are left intact; clearBenign empties them.
        coopDrones.clear();
        coopAircraft.clear();
        devices.clear();
        energy.clear();
        suppressedNoise.set(0);
        unknownEmitters.set(0);
        uncooperative.set(0);
    }

    public String summary() {
        // The benign figure adds learned ids and learned frequency buckets together.
        return String.format(Locale.US,
                "coop %d acft / %d drone \u00b7 devices %d \u00b7 noise-suppressed %d "
                        + "\u00b7 unknown %d \u00b7 uncoop %d \u00b7 benign %d",
                coopAircraft.size(), coopDrones.size(), devices.size(),
                suppressedNoise.get(), unknownEmitters.get(), uncooperative.get(),
                benignIds.size() + benignFreq.size());
    }

    public int suppressedNoiseCount() { return suppressedNoise.get(); }
    public int unknownEmitterCount() { return unknownEmitters.get(); }
    public int deviceCount() { return devices.size(); }

    // ── helpers ──────────────────────────────────────────────────────────────

    private static String key(String id, String fallback) {
        // Null or empty ids collapse into one shared entry per tier.
        return (id == null || id.isEmpty()) ? fallback : id;
    }

    private boolean anyRecent(Map<String, Long> m, long now, long ttl) {
        for (Long t : m.values()) if (now - t <= ttl) return true;
        return false;
    }

    /** Append a note without clobbering an existing one. */
    private static String appendNote(String existing, String note) {
        return (existing == null || existing.isEmpty()) ? note : existing + " · " + note;
    }

    /** Test seam: age all tracks by advancing the clock offset. */
    void advanceClockForTest(long ms) { clockOffset += ms; }

    // ── track records ────────────────────────────────────────────────────────

    static final class Device {
        int count; long first; long last; String label;
    }

    static final class Energy {
        int count; long first; long last; float rssi;
    }

}

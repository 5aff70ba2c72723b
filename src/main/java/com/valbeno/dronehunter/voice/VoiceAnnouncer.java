package com.valbeno.dronehunter.voice;

import com.valbeno.dronehunter.bus.BusDetection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Emergency-first, rate-limited spoken announcer.
 *
 * <p>It turns {@link BusDetection}s of the announceable types -- aircraft,
 * collision advisories, distress signals, drones, ships, pagers -- into text
 * to speak.
 *
 * <p>The class is pure Java (no Android) so the speak-policy -- after a quiet
 * gap, repeat-suppressed, never during mute -- is unit-testable; the caller
 * plugs a {@link Speaker} that drives Android TTS.
 */
public final class VoiceAnnouncer {

    /** Abstraction over the platform TTS engine. */
    public interface Speaker {
        void speak(String text);
    }

    /** Severity at which a detection skips the quiet gap. */
    private static final int URGENT = 3;

    /** Minimum silence between two non-urgent utterances. */
    private final long minGapMs;
    /** A given source stays quiet for this long after it was last spoken. */
    private final long dedupWindowMs;
    /**
     * Dedup key (type plus identity) mapped to the time it was last spoken.
     */
    private final Map<String, Long> seen = new HashMap<>();

    /**
     * Sentinel for never spoken. It is checked before subtracting, so nowMs minus it is never
     * computed.
     */
    private long lastSpokenAt = Long.MIN_VALUE;
    private boolean muted;

    public VoiceAnnouncer(long minGapMs, long dedupWindowMs) {
        this.minGapMs = minGapMs;
        this.dedupWindowMs = dedupWindowMs;
    }

    /** Defaults: 8 s between utterances, a source repeats no sooner than 2 min. */
    public VoiceAnnouncer() { this(8000, 120000); }

    /** Operator mute -- suppresses everything, including urgent speech. */
    public void setMuted(boolean muted) { this.muted = muted; }

    public boolean isMuted() { return muted; }

    /**
     * Offer a decoded detection. Returns the text that should be spoken, or
     * {@code null} if the announcer should stay quiet about it (muted, not an
     * announceable type, still in its post-speech gap, or this exact source was
     * already announced recently). Pure -- no Android, no speaking; {@code nowMs}
     * is injected so the gating is deterministic.
     */
    public String offer(BusDetection d, long nowMs) {
        // Mute is checked first, so even urgent detections are dropped. Nothing is recorded, so a
        // source can speak right after unmute.
        if (d == null || muted) return null;
        String text = describe(d);
        // Unspoken types never enter the dedup index.
        if (text == null) return null;

        String key = keyOf(d);
        Long last = seen.get(key);
        // Dedup runs before the urgency check, so an urgent source is also silent for the window.
        // At exactly dedupWindowMs it may speak again.
        if (last != null && (nowMs - last) < dedupWindowMs) return null; // repeat-suppressed

        boolean urgent = severityOf(d) >= URGENT; // urgent detections skip the quiet gap
        // Urgent speech still resets lastSpokenAt below, so the next non-urgent item waits a full
        // gap after it.
        if (!urgent && lastSpokenAt != Long.MIN_VALUE && (nowMs - lastSpokenAt) < minGapMs) {
            return null; // not urgent, still inside the quiet gap
        }

        // Times are recorded only when text is returned, so suppressed offers never extend a
        // window.
        seen.put(key, nowMs);
        lastSpokenAt = nowMs;
        if (seen.size() > 512) prune(nowMs); // bound the dedup index
        return text;
    }

    /** Map a detection to announceable text, or null for an unmonitored type. */
    String describe(BusDetection d) {
        if (d.isSelfTest()) return null; // never speak self-test synthetics
        switch (d.getType()) {
            case ADSB_TCAS_RA: {
                // TCAS Resolution Advisory -- collision avoidance.
                return "Aircraft collision avoidance advisory" + idPart(d) + ".";
            }
            case ELT_BURST: {
                // LOW or below is suppressed; below HIGH is phrased as unverified.
                if (d.getSeverity() != null && d.getSeverity().value <= com.valbeno.dronehunter.bus.BusDetection.Severity.LOW.value) {
                    return null; // suppressed
                }
                if (d.getSeverity() != null && d.getSeverity().value < com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value) {
                    // A frequency of zero or less, or 200 MHz and up, is phrased as the 406
                    // megahertz beacon.
                    return d.getFrequencyHz() > 0 && d.getFrequencyHz() < 200_000_000L
                        ? "Possible 121.5 megahertz beacon tone, not verified."
                        : "Possible 406 megahertz beacon, not verified.";
                }
                return "Distress signal detected" + idPart(d) + distancePart(d) + ".";
            }
            case STDC_DISTRESS:
            case DSC_CALL: {
                return "Distress signal detected" + idPart(d) + distancePart(d) + ".";
            }
            case ADSB_POSITION:
            case ADSB_CALLSIGN:
            case ADSB_VELOCITY:
            case ADSB_SURVEILLANCE:
            case UAT_ADSB:
            case MODE_S_MIL:
                return "Aircraft" + idPart(d) + distancePart(d) + ".";

            case AIS_POSITION:
                return "Ship detected" + idPart(d) + distancePart(d) + ".";

            case POCSAG_PAGER:
            case FLEX_PAGE:
                return "Pager message received.";

            case BLE_REMOTE_ID:
            case WIFI_REMOTE_ID:
            case ACOUSTIC_DRONE:
            case CROSSFIRE_FHSS:
            case MAVLINK_FRAME:
                // Drone detections are always treated as urgent.
                return "Drone detected" + makerPart(d) + distancePart(d) + bearingPart(d) + ".";

            // Acoustic aircraft classes: HIGH or better is confirmed airborne,
            // anything less is phrased as unconfirmed.
            case ACOUSTIC_ENGINE_AIRCRAFT:
                // A null severity takes the unconfirmed wording; the same holds for the two cases
                // below.
                return d.getSeverity() != null
                        && d.getSeverity().value >= com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value
                        ? "Airborne engine aircraft confirmed" + distancePart(d) + bearingPart(d) + "."
                        : "Possible engine aircraft, air or ground unconfirmed" + distancePart(d) + ".";
            case ACOUSTIC_PISTON_UAV:
                return d.getSeverity() != null
                        && d.getSeverity().value >= com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value
                        ? "Airborne piston drone confirmed, Shahed type" + distancePart(d) + bearingPart(d) + "."
                        : "Possible piston drone, Shahed type, air or ground unconfirmed" + distancePart(d) + ".";
            case ACOUSTIC_TURBINE_UAV:
                return d.getSeverity() != null
                        && d.getSeverity().value >= com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value
                        ? "Airborne turbine drone confirmed, jet or turboprop" + distancePart(d) + bearingPart(d) + "."
                        : "Possible turbine aircraft, air or ground unconfirmed" + distancePart(d) + ".";
            default:
                return null; // not a spoken type
        }
    }

    private int severityOf(BusDetection d) {
        // Unknown severity counts as 1.
        int sev = (d.getSeverity() != null) ? d.getSeverity().value : 1;
        // Boost drone/distress types so they always pass the quiet gap.
        switch (d.getType()) {
            case ELT_BURST:
                // Unknown or HIGH-or-better severity is treated as distress.
                return (d.getSeverity() == null || sev >= com.valbeno.dronehunter.bus.BusDetection.Severity.HIGH.value)
                    ? 4 : sev;
            case STDC_DISTRESS:
            case DSC_CALL:
                return 4;
            case BLE_REMOTE_ID:
            case WIFI_REMOTE_ID:
            case ACOUSTIC_DRONE:
            case CROSSFIRE_FHSS:
            case MAVLINK_FRAME:
                // Raised to at least URGENT, so drones always bypass the quiet gap.
                return Math.max(3, sev);
            default:
                return sev;
        }
    }

    private String keyOf(BusDetection d) {
        String id = d.getIdentifier();
        if (id == null || id.isEmpty()) id = d.getLabel();
        if (id == null || id.isEmpty()) {
            // Last resort is the display position rounded to three decimals, so unlabelled
            // detections of one type within that rounding share a key.
            id = String.format(Locale.US, "%.3f,%.3f", d.getDisplayLat(), d.getDisplayLon());
        }
        // Type is part of the key, so one identifier seen as two types is deduplicated separately.
        return d.getType() + "|" + id;
    }

    private static String idPart(BusDetection d) {
        String id = d.getIdentifier();
        if (id == null || id.isEmpty()) id = d.getLabel();
        return (id == null || id.isEmpty()) ? "" : ", " + id;
    }

    private static String makerPart(BusDetection d) {
        String m = d.getManufacturer();
        if (m != null && !m.isEmpty()) return ", " + m;
        // With no manufacturer, this falls back to identifier, then label.
        return idPart(d);
    }

    private static String distancePart(BusDetection d) {
        double m = d.getDistanceMeters();
        // Zero or negative distance is treated as unknown and omitted.
        if (m <= 0) return "";
        if (m < 950) return String.format(Locale.US, ", %.0f meters", m);
        // Example: 1234 m reads as "1.2 kilometers".
        return String.format(Locale.US, ", %.1f kilometers", m / 1000.0);
    }

    private static String bearingPart(BusDetection d) {
        double b = d.getBearingOrNaN();
        // NaN means no bearing; otherwise the bearing is rounded to a whole number.
        if (Double.isNaN(b)) return "";
        return String.format(Locale.US, ", bearing %.0f", b);
    }

    /**
     * Drops only entries older than the window, which no longer suppress anything. If all are
     * recent, the map stays above 512 and this runs on every spoken offer.
     */
    private void prune(long nowMs) {
        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
        while (it.hasNext()) {
            if (nowMs - it.next().getValue() > dedupWindowMs) it.remove();
        }
    }
}
